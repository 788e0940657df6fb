/*
 * Runs the in-game screen: it inflates the board layout, wires its buttons to the GameController
 * held by TawleActivity, and hands the view to that controller on each resume. Leaving is decided
 * from the controller's UIgameEnded and UIroundStarted flags. An ended game leaves at once, a
 * running round asks for forfeit confirmation, and a round not yet started asks a lighter abandon
 * question. The back-press, confirm and dialog paths that leave the room all go through
 * quitGameRoom, which clears the busy buddy variable, logs an analytics event and leaves all
 * rooms. A pop-up list of canned chat items sends the picked row's id through the activity.
 */
package com.meldadex.narde;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.entities.variables.SFSBuddyVariable;
import sfs2x.client.requests.buddylist.SetBuddyVariablesRequest;

public class Fragment_Game extends MyFragment{
	View rootView;
	/**
	 * Wall-clock milliseconds of the latest onStart; onStop subtracts it from the current time to
	 * get the time spent on screen.
	 */
	long start = 0;
	@Override
	public void onStart (){
		super.onStart();
		start = System.currentTimeMillis();
		// Any exception from repositioning is swallowed so onStart always completes; onResume
		// repeats the same call without a guard.
		try {
			((TawleActivity)getActivity()).gameController.fixAllLocation();
		} catch (Exception e) {
		}
	}
	@Override
	public void onStop (){
		super.onStop();
		long end = System.currentTimeMillis();
		long gameTime = end - start;
		
	}
	@Override
	public boolean backHandled(){
		final GameController gc = ((TawleActivity)getActivity()).gameController;
		if(gc.UIgameEnded) {
			quitGameRoom();
			((TawleActivity)getActivity()).clearBackStack();
		}
		else if(gc.UIroundStarted){
			warnToLobby();
		}
		else{
			softWarnToLobby();
		}
		return true;
	}
	/**
	 * Returns true only when the game has not ended and a round is running; in both other cases it
	 * leaves the room first and returns false, with no dialog and no back-stack change.
	 */
	public boolean confirmAgain(){
		final GameController gc = ((TawleActivity)getActivity()).gameController;
		if(gc.UIgameEnded) {
			quitGameRoom();
			return false;
		}
		else if(gc.UIroundStarted){
			return true;
		}
		else{
			quitGameRoom();
			return false;
		}
	}
	/*	QUIT THE GAME ROOM */
	protected void quitGameRoom() {
		// Each of the three steps has its own try block, so a failed server send or analytics call
		// still lets the later steps run.
		try{
			final List <BuddyVariable> vars = new ArrayList <BuddyVariable>() ;
			vars.add(new SFSBuddyVariable("busy", "0")); 
			((TawleActivity)getActivity()).sfsManager.sfsClient.send(new SetBuddyVariablesRequest(vars));
		}
		catch (Exception e) {
		}
		try{
			//Google analytics
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			easyTracker.send(MapBuilder
					.createEvent("matches",     // Event category (required)
							"quitend",  // Event action (required)
							"",   // Event label
							null)            // Event value
					.build()
					);
		}
		catch(Exception e){}
		// These run in order inside one try, so if leaveAllRooms throws, refreshMyStats is already
		// true but gameRoomId keeps its old value.
		try{
			((TawleActivity)getActivity()).refreshMyStats = true;
			((TawleActivity)getActivity()).leaveAllRooms();
			((TawleActivity)getActivity()).gameRoomId = -1;
		}
		catch(Exception e){
		}
	}
	/**
	 * Used while a round is running: Quit leaves the room and clears the back stack, while Stay
	 * has a null listener and only dismisses the dialog.
	 */
	private void warnToLobby(){
		new AlertDialog.Builder( getActivity() )
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setTitle(getActivity().getResources().getString(R.string.forfeitwarning))
    	.setMessage(getActivity().getResources().getString(R.string.losswarning))
    	.setPositiveButton( getActivity().getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
        		quitGameRoom();
        		try{
        			((TawleActivity)getActivity()).clearBackStack();
        		}
        		catch(Exception e){}
    		}
    	})
    	.setNegativeButton( getActivity().getResources().getString(R.string.stay), null)
    	.show();
	}
	/**
	 * Same flow as warnToLobby with abandon wording and yes/no buttons, used before the round has
	 * started.
	 */
	private void softWarnToLobby(){
		new AlertDialog.Builder( getActivity() )
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setTitle(getActivity().getResources().getString(R.string.abandonwarning))
    	.setMessage(getActivity().getResources().getString(R.string.matchdidnotstart))
    	.setPositiveButton( getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
        		quitGameRoom();
        		try{
        			((TawleActivity)getActivity()).clearBackStack();
        		}
        		catch(Exception e){}
    		}
    	})
    	.setNegativeButton( getActivity().getResources().getString(R.string.no), null)
    	.show();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// gc is captured once here, so every listener below talks to the controller instance that
		// existed when this view was created.
		final GameController gc = ((TawleActivity)getActivity()).gameController;
		rootView = inflater.inflate( R.layout.screen_game_play, container, false);
		
		/* Hook up button controls */
		Button button = (Button) rootView.findViewById(R.id.submit);
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gc.sendSubmit();
			}
		});
		button = (Button) rootView.findViewById(R.id.undo);
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gc.undo();
			}
		});
		button = (Button) rootView.findViewById(R.id.iamready);
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gc.sendReady();
			}
		});
		
		// Tapping the opponent's area opens their details through the activity, looked up by the
		// name the controller reports.
		RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.usercont);
		rl.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TawleActivity)getActivity()).userDetails(gc.getOpponentName(),true,false);
			}
		});
		
		rootView.findViewById(R.id.myav).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TawleActivity)getActivity()).myDetails();
			}
		});
		// Yes only calls sendForfit; unlike the back-press paths it does not leave the room or
		// clear the back stack here.
		button = (Button) rootView.findViewById(R.id.forfit);
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder( getActivity() )
		    	.setIcon(android.R.drawable.ic_dialog_alert)
		    	.setTitle(getActivity().getResources().getString(R.string.forfeitwarning))
		    	.setMessage(getActivity().getResources().getString(R.string.losswarning))
		    	.setPositiveButton( getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			gc.sendForfit();
		    		}
		    	})
		    	.setNegativeButton( getActivity().getResources().getString(R.string.no), null)
		    	.show();
			}
		});
		
		
		ImageButton ib = (ImageButton)rootView.findViewById(R.id.chatmenu);
		ib.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View f = rootView.findViewById(R.id.chatcont);
				if(f.getVisibility() == View.VISIBLE)
					f.setVisibility(View.GONE);
				else{
					Resources r = getActivity().getResources();
					// The chat list width is 140 dp converted to pixels for this screen's density.
					float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, r.getDisplayMetrics());
					RelativeLayout.LayoutParams chatListParams = new RelativeLayout.LayoutParams((int) px, RelativeLayout.LayoutParams.WRAP_CONTENT);
					View chatList = rootView.findViewById(R.id.chatlist);
					chatListParams.addRule(RelativeLayout.CENTER_VERTICAL);
					// place the chat list to the left of the chat menu button
					int []xy = new int[2];
					rootView.findViewById(R.id.chatmenu).getLocationOnScreen(xy);
					px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
					// Left margin is the button's screen x minus 160 dp; for example at density
					// 2.0 with the button at x=600, width is 280 px and margin 600-320=280, so the
					// list spans 280 to 560, ending 40 px left of the button.
					chatListParams.setMargins((xy[0]-(int)px),0,0,0);
					chatList.setLayoutParams(chatListParams);
					f.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Tapping the chat container itself hides it again without sending anything.
		View chatcont = rootView.findViewById(R.id.chatcont);
		chatcont.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootView.findViewById(R.id.chatcont).setVisibility(View.GONE);
			}
		});
		
		ListView lv = (ListView)rootView.findViewById(R.id.chatlist);
		lv.setAdapter( new Adapter_ChatList(getActivity()));
		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The list is hidden before sending, and the row id is sent as a string; any
				// failure is ignored.
				try{
					rootView.findViewById(R.id.chatcont).setVisibility(View.GONE);
					((TawleActivity)getActivity()).sendChat(String.valueOf(id));
				}
				catch(Exception e){}
			}
		});
		
		
		ImageButton option = (ImageButton)rootView.findViewById(R.id.extendmenu);
		option.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gc.menuClicked();
			}
		});
		
		button = (Button) rootView.findViewById(R.id.shuffle);
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gc.shuffleClicked();
			}
		});
		friendListUpdated();
		return rootView;
	}
	protected void friendListUpdated(){
		// Scans the pending friend requests, then the SFS buddy list, returning as soon as either
		// holds the opponent's name; errors such as a null list or a missing buddyname key are
		// swallowed.
		final GameController gc = ((TawleActivity)getActivity()).gameController;
		try{
			TawleActivity activity = (TawleActivity)(this.getActivity());
			if( activity.mypendingFriendsRequests!= null){
				for(int i=0;i<activity.mypendingFriendsRequests.length();i++){
					JSONObject requestLine = activity.mypendingFriendsRequests.getJSONObject(i);
					if( gc.getOpponentName().equals(requestLine.getString("buddyname"))  ){
						return;
					}
				}
			}
			
			List<Buddy> buds =((TawleActivity)getActivity()).sfsManager.sfsClient.getBuddyManager().getBuddyList();
			for(Buddy b :buds){
				if(b.getName().equals(gc.getOpponentName()))
					return;
			}
		}
	    catch(Exception e){}
	}
	@Override
	public void onResume() {
		super.onResume();
		((TawleActivity)getActivity()).state = "ingame";
		((TawleActivity)getActivity()).gameController.viewReady(rootView);
		((TawleActivity)getActivity()).gameController.fixAllLocation();
	}
}
