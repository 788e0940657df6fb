/*
 * Holds one shared SmartFox client for the whole process and drives its connection sequence:
 * connect opens the socket on a worker thread, a successful CONNECTION event triggers a login
 * request to the tawle zone, and the LOGIN event triggers joining the Lobby room. Events are
 * handed to the UI thread of currentActivity, which must be set before the first event arrives.
 * destroy removes the same listeners and disconnects.
 */
package com.meldadex.narde;

import android.app.Activity;
import android.app.Application;

import com.smartfoxserver.v2.exceptions.SFSException;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Room;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LoginRequest;

public class SFSApplication extends Application implements IEventListener {

	/**
	 * Static and set from outside; dispatch posts every event to this activity's UI thread, so a
	 * null here fails each dispatch.
	 */
	public static Activity currentActivity;

	public static SmartFox sfsClient;

	@Override
	public void onCreate() {
		// Created once per process here; connect, destroy and dispatch all use this same static
		// client.
		sfsClient = new SmartFox(true);

		// Add event listeners
		sfsClient.addEventListener(SFSEvent.CONNECTION, this);
		sfsClient.addEventListener(SFSEvent.CONNECTION_LOST, this);
		sfsClient.addEventListener(SFSEvent.LOGIN, this);
		sfsClient.addEventListener(SFSEvent.ROOM_JOIN, this);
		sfsClient.addEventListener(SFSEvent.ROOM_ADD, this);

		sfsClient.addEventListener(SFSEvent.ROOM_REMOVE, this);
		sfsClient.addEventListener(SFSEvent.USER_ENTER_ROOM, this);
		sfsClient.addEventListener(SFSEvent.USER_EXIT_ROOM, this);

		sfsClient.addEventListener(SFSEvent.ROOM_VARIABLES_UPDATE, this);
		sfsClient.addEventListener(SFSEvent.HANDSHAKE, this);

		sfsClient.addEventListener(SFSEvent.USER_COUNT_CHANGE, this);
		sfsClient.addEventListener(SFSEvent.EXTENSION_RESPONSE, this);
	}

	/**
	 * Android forbids network I/O on the main thread, so the connect call runs on its own thread;
	 * the outcome arrives later as a CONNECTION event.
	 */
	public void connect() {
		new Thread() {
			@Override
			public void run() {
				// Connect with TCP/IP protocol
				sfsClient.connect(TawleActivity.serverdomain,TawleActivity.serverport);
			}
		}.start();
	}

	/**
	 * Removes the same twelve event types registered in onCreate, so this object stops receiving
	 * events before the disconnect.
	 */
	public void destroy() {
		if (sfsClient != null) {
			sfsClient.removeEventListener(SFSEvent.CONNECTION, this);
			sfsClient.removeEventListener(SFSEvent.CONNECTION_LOST, this);
			sfsClient.removeEventListener(SFSEvent.LOGIN, this);
			sfsClient.removeEventListener(SFSEvent.ROOM_JOIN, this);
			sfsClient.removeEventListener(SFSEvent.ROOM_ADD, this);
			sfsClient.removeEventListener(SFSEvent.ROOM_REMOVE, this);
			sfsClient.removeEventListener(SFSEvent.USER_ENTER_ROOM, this);
			sfsClient.removeEventListener(SFSEvent.USER_EXIT_ROOM, this);
			sfsClient.removeEventListener(SFSEvent.ROOM_VARIABLES_UPDATE, this);
			sfsClient.removeEventListener(SFSEvent.HANDSHAKE, this);
			sfsClient.removeEventListener(SFSEvent.USER_COUNT_CHANGE, this);
			sfsClient.removeEventListener(SFSEvent.EXTENSION_RESPONSE, this);

			sfsClient.disconnect();
		}
	}

	@Override
	public void dispatch(final BaseEvent event) throws SFSException {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				// The handlers below run on the UI thread, so each send is pushed to a new thread.
				if (event.getType().equalsIgnoreCase(SFSEvent.CONNECTION)) {
					// Only a successful connection leads to login; a failed one falls through with
					// nothing done.
					if (event.getArguments().get("success").equals(true)) {
						new Thread() {
							public void run() {
								// Login as Guest
								sfsClient.send(new LoginRequest("", "", "tawle"));
							}
						}.start();

					}
				} else if (event.getType().equalsIgnoreCase(SFSEvent.CONNECTION_LOST)) {
				} else if (event.getType().equalsIgnoreCase(SFSEvent.LOGIN)) {

					new Thread() {
						public void run() {
							// Join the default room
							sfsClient.send(new JoinRoomRequest("Lobby"));
						}
					}.start();

				} else if (event.getType().equalsIgnoreCase(SFSEvent.ROOM_ADD) ||
						event.getType().equalsIgnoreCase(SFSEvent.ROOM_REMOVE) ||
						event.getType().equalsIgnoreCase(SFSEvent.USER_ENTER_ROOM) ||
						event.getType().equalsIgnoreCase(SFSEvent.USER_EXIT_ROOM) ||
						event.getType().equalsIgnoreCase(SFSEvent.USER_COUNT_CHANGE)) {

				} else if (event.getType().equalsIgnoreCase(SFSEvent.ROOM_JOIN)) {
					Room joinedRoom = (Room) event.getArguments().get("room");
					if (joinedRoom.getName().equalsIgnoreCase("Lobby")) {
					}
				} else if (event.getType().equalsIgnoreCase(SFSEvent.ROOM_VARIABLES_UPDATE)) {

				} else if (event.getType().equalsIgnoreCase(SFSEvent.EXTENSION_RESPONSE)) {        
					String cmd = event.getArguments().get("cmd").toString();

					if (cmd.equals("STRT")) {
					}
				}
			}
		});
	}
}
