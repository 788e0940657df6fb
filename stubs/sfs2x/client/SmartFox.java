/* Replacement for the SmartFox client API (not served by any registry): a small client that
 * really talks TCP to the game server. Each message either way is an Object[]{String type,
 * SFSObject data}, written with Java serialization. Requests carry the fields their classes put
 * in; the server's events are turned into the entities and arguments that listeners read:
 *   login {id, n}                 -> "login" user
 *   loginError {ec, em}           -> "loginError" errorCode (Short), errorMessage
 *   roomJoin {id, n, v, pid}      -> "roomJoin" room (v: room variables, pid: own player id)
 *   roomJoinError {em}            -> "roomJoinError" errorMessage
 *   userCountChange {id, n, uc}   -> "userCountChange" room, uCount
 *   extensionResponse {c, p, r}   -> "extensionResponse" cmd, params, sourceRoom
 *   publicMessage {r, sid, sn, m} -> "publicMessage" sender (getMySelf() for own lines), message, room
 *   buddyListInit {b: {"0": buddy, ...}}, buddyAdd / buddyOnlineStateChange / buddyVariablesUpdate
 *   {b: buddy}, buddyRemove {n}   -> the same type with buddy (buddyList for the init);
 *   a buddy is {id, n, on, v: variables}
 *   adminMessage {m}              -> "adminMessage" message
 * "connection" (success) comes from the connect itself and "connectionLost" when the server
 * closes the socket. */
package sfs2x.client;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.managers.BuddyManager;
import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.entities.variables.RoomVariable;
import sfs2x.client.entities.variables.SFSBuddyVariable;
import sfs2x.client.requests.BaseRequest;
import sfs2x.client.util.ConfigData;

public class SmartFox {
	private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<String, List<IEventListener>>();
	private final Map<Integer, Room> rooms = new ConcurrentHashMap<Integer, Room>();
	private final BuddyManager buddyManager = new BuddyManager();
	private volatile Socket socket;
	private ObjectOutputStream out;
	private User mySelf;

	public SmartFox(boolean debug) {
	}

	public void addEventListener(String type, IEventListener listener) {
		List<IEventListener> list = listeners.get(type);
		if (list == null) {
			list = new CopyOnWriteArrayList<IEventListener>();
			listeners.put(type, list);
		}
		if (!list.contains(listener))
			list.add(listener);
	}

	public void removeEventListener(String type, IEventListener listener) {
		List<IEventListener> list = listeners.get(type);
		if (list != null)
			list.remove(listener);
	}

	public void removeAllEventListeners() {
		listeners.clear();
	}

	public void connect(ConfigData config) {
		connect(config.getHost(), config.getPort());
	}

	public void connect(String host, int port) {
		Socket s = new Socket();
		try {
			// This blocks the caller for up to 5000 ms, and CONNECTION fires before connect
			// returns; the SmartFox API connects in the background.
			s.connect(new InetSocketAddress(host, port), 5000);
			out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.flush();
			socket = s;
		} catch (Exception e) {
			fire(SFSEvent.CONNECTION, "success", false);
			return;
		}
		Thread reader = new Thread("sfs-reader") {
			public void run() {
				read(s);
			}
		};
		reader.setDaemon(true);
		reader.start();
		fire(SFSEvent.CONNECTION, "success", true);
	}

	public boolean isConnected() {
		return socket != null;
	}

	public void disconnect() {
		Socket s = socket;
		// Clearing the socket first makes the reader report nothing; the SmartFox API fires
		// CONNECTION_LOST with reason "manual" instead.
		socket = null;
		try {
			if (s != null)
				s.close();
		} catch (Exception e) {}
	}

	public synchronized void send(BaseRequest request) {
		if (socket == null)
			return;
		try {
			out.writeObject(new Object[] { request.getType(), request.getData() });
			out.reset();
			out.flush();
		} catch (Exception e) {}
	}

	public User getMySelf() { return mySelf; }
	public Room getRoomById(int id) { return rooms.get(id); }
	public BuddyManager getBuddyManager() { return buddyManager; }

	private void read(Socket s) {
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				Object[] message = (Object[]) in.readObject();
				handle((String) message[0], (SFSObject) message[1]);
			}
		} catch (Exception e) {
			// The server closed the link, or it broke; a disconnect() of our own reports nothing.
			if (socket == s) {
				socket = null;
				fire(SFSEvent.CONNECTION_LOST, "reason", "unknown");
			}
		}
	}

	private void handle(String type, SFSObject d) {
		if (type.equals("login")) {
			mySelf = new User(d.getInt("id"), d.getUtfString("n"));
			// The zone is always empty here; the SmartFox API passes the zone name.
			fire(type, "user", mySelf, "zone", "");
		} else if (type.equals("loginError")) {
			fire(type, "errorCode", d.getShort("ec"), "errorMessage", d.getUtfString("em"));
		} else if (type.equals("roomJoin")) {
			Room room = new Room(d.getInt("id"), d.getUtfString("n"));
			ISFSObject variables = d.getSFSObject("v");
			for (String key : variables.getKeys())
				room.setVariable(new RoomVariable(key, variables.getInt(key)));
			rooms.put(room.getId(), room);
			if (mySelf != null)
				mySelf.setPlayerId(d.getInt("pid"), room);
			fire(type, "room", room);
		} else if (type.equals("roomJoinError")) {
			fire(type, "errorMessage", d.getUtfString("em"));
		} else if (type.equals("userCountChange")) {
			Room room = rooms.get(d.getInt("id"));
			if (room == null)
				room = new Room(d.getInt("id"), d.getUtfString("n"));
			fire(type, "room", room, "uCount", d.getInt("uc"));
		} else if (type.equals("extensionResponse")) {
			fire(type, "cmd", d.getUtfString("c"), "params", d.getSFSObject("p"), "sourceRoom", d.getInt("r"));
		} else if (type.equals("publicMessage")) {
			User sender = mySelf != null && mySelf.getId() == d.getInt("sid") ? mySelf : new User(d.getInt("sid"), d.getUtfString("sn"));
			fire(type, "sender", sender, "message", d.getUtfString("m"), "room", rooms.get(d.getInt("r")));
		} else if (type.equals("buddyListInit")) {
			buddyManager.getBuddyList().clear();
			ISFSObject list = d.getSFSObject("b");
			for (String key : list.getKeys())
				buddyManager.getBuddyList().add(toBuddy(list.getSFSObject(key)));
			fire(type, "buddyList", buddyManager.getBuddyList());
		} else if (type.equals("buddyRemove")) {
			Buddy buddy = buddyManager.getBuddyByName(d.getUtfString("n"));
			if (buddy != null)
				buddyManager.getBuddyList().remove(buddy);
			fire(type, "buddy", buddy);
		} else if (type.startsWith("buddy")) {
			Buddy buddy = toBuddy(d.getSFSObject("b"));
			Buddy known = buddyManager.getBuddyByName(buddy.getName());
			if (known != null)
				buddyManager.getBuddyList().set(buddyManager.getBuddyList().indexOf(known), buddy);
			else
				buddyManager.getBuddyList().add(buddy);
			fire(type, "buddy", buddy);
		} else if (type.equals("adminMessage")) {
			fire(type, "message", d.getUtfString("m"));
		}
	}

	private static Buddy toBuddy(ISFSObject b) {
		Buddy buddy = new Buddy(b.getInt("id"), b.getUtfString("n"), b.getBool("on"));
		List<BuddyVariable> variables = new ArrayList<BuddyVariable>();
		ISFSObject v = b.getSFSObject("v");
		for (String key : v.getKeys())
			variables.add(new SFSBuddyVariable(key, v.getUtfString(key)));
		buddy.setOnlineVariables(variables);
		return buddy;
	}

	private void fire(String type, Object... arguments) {
		Map<String, Object> args = new HashMap<String, Object>();
		for (int i = 0; i < arguments.length; i += 2)
			args.put((String) arguments[i], arguments[i + 1]);
		List<IEventListener> list = listeners.get(type);
		if (list == null)
			return;
		BaseEvent event = new SFSEvent(type, args);
		for (IEventListener listener : list) {
			try {
				listener.dispatch(event);
			} catch (Exception e) {}
		}
	}
}
