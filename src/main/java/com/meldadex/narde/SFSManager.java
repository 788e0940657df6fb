/*
 * Wraps a SmartFox client for TawleActivity: it connects, logs in, keeps the link checked with
 * PING/PONG, and turns server events into calls on the activity. connect() throws away any old
 * client, builds a new one with this object as listener for each event type, and connects on a
 * background thread. On a successful connection it sends a login. A good login joins the Lobby and
 * starts a timer that sends PING at a fixed rate. Each PONG re-arms a watchdog that reports the
 * connection lost if the next PONG is late. The shared doreconnect flag decides whether joining
 * the Lobby shows the lobby or rejoins the last room, and whether a game room join starts a new
 * game view or refreshes the current game.
 */
package com.meldadex.narde;

import android.os.Handler;
import android.util.Log;

import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.buddylist.InitBuddyListRequest;
import sfs2x.client.util.ConfigData;

public class SFSManager implements IEventListener{ 
	/**
	 * Sends PING periodically. It is created on each login and cancelled on re-login and in
	 * destroy. It stays null until the first login, so the cancel calls on it are wrapped in try
	 * blocks that swallow the exception.
	 */
	Timer myTimer;
	/**
	 * This is replaced on every connect() and set to null by destroy(), so code running after
	 * destroy must not assume it is present.
	 */
	public SmartFox sfsClient;
	/**
	 * These error codes are compared with the "ec" int of an ERRO extension response in dispatch.
	 * Any code not listed here is ignored.
	 */
	final int QUICK_PLAY_ERR=0x0101;//257
	final int ACCEPT_INVITE_ERR=0x0102;//258
	final int SEND_INVITE_ERR=0x0103;//259
	final int ROOM_CREDIT_ERROR=0x7702;//30466
	final int ROOM_LEVEL_ERROR=0x7701;//30465
	final int FRIEND_ADD_ERR=0x0201;//513
	final int FRIEND_NOT_FOUND_ERR=0x0202;//514
	final int FRIEND_REMOVE_ERR=0x0203;//515
	final int FRIEND_BLOCK_ERR=0x0204;//516
	final int FRIEND_UNBLOCK_ERR=0x0205;//517
	final int PASS_CHANGE_WRONG=0x1001;//4097
	final int PASS_CHANGE_ERROR=0x1002;//4098

	
	/**
	 * Set from the logged-in User's name when the login event arrives.
	 */
	public String myname="";
	/**
	 * True while a reconnect is in progress. It arms the connect timeout and picks the rejoin path
	 * after login. A login error or rejoining the game room clears it.
	 */
	public boolean doreconnect=false;
	/**
	 * Holds the reconnect timeout posted by connect(). It is cleared by a connection or
	 * connectionResume event and by destroy().
	 */
	Handler connh=new Handler();
	/**
	 * Holds at most one pending pong-timeout runnable, because waitNextPong clears it before
	 * posting a new one.
	 */
	Handler pongwaiter=new Handler();
	private TawleActivity activity;
	
	/**
	 * The client and its listeners exist before activity is assigned. No events are delivered
	 * until connect() is called, so the ordering causes no null activity in dispatch.
	 */
	public SFSManager(TawleActivity activityref){
		createSFSInstance();
		   activity=activityref;
	}

	/**
	 * Boolean.compareTo puts false before true, so offline buddies sort ahead of online ones.
	 * Within the same state, buddies are ordered by case-sensitive name. Example: offline "Bob" vs
	 * online "Ann" gives Bob first, and online "ann" vs online "Ann" gives "Ann" first.
	 */
	public class CustomComparator implements Comparator<Buddy> {
	    @Override
	    public int compare(Buddy o1, Buddy o2) {
	    	if(o1.isOnline()!=o2.isOnline()){

		    	return Boolean.valueOf(o1.isOnline()).compareTo(Boolean.valueOf(o2.isOnline()));

	    	}
	    	else
	    	{
	    		return o1.getName().compareTo(o2.getName());
	    	}
	    	
	    }
	}

	/**
	 * Runs on the Timer's own thread, not the UI thread. Any failure to send, such as sfsClient
	 * being null after destroy, is swallowed, so the timer keeps firing.
	 */
	private class MyTimerTask extends TimerTask {

		   public void run() {
			   try{sfsClient.send(new ExtensionRequest("PING", null, null));}catch(Exception e){}
		}
	}
	/**
	 * Creates a fresh SmartFox(true) client and registers this manager for every event type that
	 * dispatch handles. It does not disconnect the previous client; connect() calls destroy()
	 * first for that.
	 */
	public	void createSFSInstance(){ 
		Log.i("tawle","initializing sfs");  
		   sfsClient=new SmartFox(true);
       
		   sfsClient.addEventListener("connection",this);
		   sfsClient.addEventListener("connectionLost",this);
		   sfsClient.addEventListener("login",this);
		   sfsClient.addEventListener("loginError",this);
		   sfsClient.addEventListener("roomJoin",this);
		   sfsClient.addEventListener("roomJoinError",this);
		   sfsClient.addEventListener("connectionRetry",this);
		   sfsClient.addEventListener("connectionResume",this);
		   sfsClient.addEventListener("publicMessage",this);
		   sfsClient.addEventListener("adminMessage",this);
		   sfsClient.addEventListener("buddyVariablesUpdate",this);
		   sfsClient.addEventListener("userEnterRoom",this);
		   sfsClient.addEventListener("userCountChange",this);
		   sfsClient.addEventListener("userExitRoom",this);
		   sfsClient.addEventListener("roomVariablesUpdate",this);
		   sfsClient.addEventListener("handshake",this);
		   sfsClient.addEventListener("extensionResponse",this);
		   sfsClient.addEventListener("buddyOnlineStateChange", this);
		   sfsClient.addEventListener("buddyAdd", this);
		   sfsClient.addEventListener("buddyRemove", this);
		   sfsClient.addEventListener("buddyError", this);
		   sfsClient.addEventListener("buddyListInit", this);
		
	
	}

	/**
	 * The steps run in order: tear down the old client, build a new one, drop any pending timeout,
	 * arm a timeout only when reconnecting, then connect off the UI thread. The result comes back
	 * as a "connection" event handled in dispatch.
	 */
	public void connect(){ 
		Log.i("weirdissue","sfs connn");  
		
		try{destroy();}catch(Exception e){}
		try{createSFSInstance();}catch(Exception e){}
	   
		try{connh.removeCallbacksAndMessages(null);}catch(Exception e){}
		Runnable endTry=new	 Runnable() {
			   public void run() {
			    		destroy();
			    		
			    		Log.i("tawle","Reconnecting Time Out");
	                	activity.showConnectionLost(activity.getResources().getString(R.string.connfailed));
			    }
			};
			if(doreconnect)
			{					
			// If no connection event clears connh within TawleActivity.firstrecon ms, endTry
			// destroys the client and shows the connfailed message. A normal first connect
			// (doreconnect false) has no such timeout.
			connh.postDelayed(endTry, TawleActivity.firstrecon); 
			}
				 new Thread() {
						public void run() {
							Log.i("tawle","connecting");
	
                    try {
                      
                            // Makes sure connectionLost is registered before connecting, because
                            // the loginError path removes that listener explicitly.
                            sfsClient.addEventListener("connectionLost",SFSManager.this);
                    } catch (Exception e) {
                     
                    }
                    // Host, port and zone all come from static settings on TawleActivity.
                    ConfigData d = new ConfigData(); 
                    d.setHost(TawleActivity.serverdomain);
                    d.setPort(TawleActivity.serverport);
                    d.setZone(TawleActivity.zone);
                    sfsClient.connect(d);
                    
                    Log.i("weirdissue","sfs connect");
						}
					}.start();
			 
		 
	} 

	/**
	 * Cancels the reconnect timeout, the PING timer and the pong watchdog first. It then removes
	 * all listeners before disconnecting, so events raised by the disconnect are not delivered to
	 * this manager. The null check makes repeated calls harmless.
	 */
	public void destroy(){
		Log.i("weirdissue","sfs detsory");  
		Log.i("tawle","destorying sfs");  


			try{connh.removeCallbacksAndMessages(null);}catch(Exception e){}
				try{ myTimer.cancel();}catch(Exception e){}
				try{pongwaiter.removeCallbacksAndMessages(null);}catch(Exception e){}
				try{  myTimer.cancel();	}catch(Exception e){}
			if(sfsClient != null){
				sfsClient.removeAllEventListeners();	
				try{
				
					sfsClient.disconnect();
				
					// If disconnect throws, the exception is swallowed and sfsClient keeps the old
					// reference.
					sfsClient=null;	
					Log.i("weirdissue","sfs diconnect");  
				}
				catch(Exception e){} 
			}


	}


 
	/**
	 * Refreshes both friendship request lists and rebuilds the friends list. It is used by every
	 * buddy event except online-state changes.
	 */
	private void updateBuddyList(){
		activity.refreshMyFriendShipRequests();	
		activity.refreshIncomingFriendShipRequests(); 
		activity.friendsAdapter.setList(); 

	}
	/**
	 * The buddy argument is not read; the whole friends list is rebuilt.
	 */
	private void buddyStatusChanged(Buddy b){
		activity.friendsAdapter.setList(); 
	}

	// Reports the connection as lost unless the next PONG arrives within the ping timeout
	protected void waitNextPong() { 
		Log.i("weirdissue","waiting pong");  
  
		try{
		// Removing the previous runnable means each PONG pushes the deadline pingtimeout ms
		// further out. As long as PONGs keep arriving sooner than pingtimeout apart, the
		// lost-connection message never appears.
		pongwaiter.removeCallbacksAndMessages(null);
		}
		catch(Exception e){}
		
	    Runnable runnable = new Runnable(){ 
	        public void run() {	
	try{
		Log.i("weirdissue","pong time out");  
		activity.showConnectionLost(activity.getResources().getString(R.string.connlost));
	}
	catch(Exception e)
	{ 
	}
	        }
	    };

		 
	    pongwaiter.postDelayed(runnable, TawleActivity.pingtimeout);


 
}
	
	
	/**
	 * Events arrive on a SmartFox thread and are all re-posted to the UI thread. There, the event
	 * type is matched case-insensitively in one if/else chain. Requests sent from within it are
	 * moved onto new threads.
	 */
	@Override
	public void dispatch(final BaseEvent event) throws SFSException {
		activity.runOnUiThread(new Runnable() {
	        public void run() {
        
	if(event.getType().equalsIgnoreCase("connection"))
	{ 

		// Any connection result, success or failure, cancels both the activity's reconnect handler
		// and the connect timeout.
		try{activity.reconnect.removeCallbacksAndMessages(null);}catch(Exception e){}
		try{connh.removeCallbacksAndMessages(null);}catch(Exception e){} 
		if(event.getArguments().get("success").equals(true)){
			// A successful connect resets the activity's attempt counter.
			activity.attempts=0;
			Log.i("tawle","conn success");
		if(doreconnect==true){
		try{EasyTracker easyTracker = EasyTracker.getInstance(activity);
		easyTracker.send(MapBuilder.createEvent("connections","my resume", "", null).build());}catch(Exception e){}
		}
		 new Thread() {
				public void run() {
					// With an open Facebook session, the access token is sent as the user name
					// with a fixed password string. Otherwise the stored username and password are
					// used.
					Session session = Session.getActiveSession();
					if(session!=null&&session.isOpened()){
						sfsClient.send(new LoginRequest(session.getAccessToken(),"FBLOGGINGPASS",TawleActivity.zone));
					}
					else
					{
					sfsClient.send(new LoginRequest(activity.tusername,activity.tpassword,TawleActivity.zone));
					}
				}
			}.start();
	
		 // The watchdog is armed right after connecting. The PING timer only starts after login,
		 // so login has to complete and produce a PONG within pingtimeout.
		 waitNextPong();
		}
		else
		{	
			Log.i("tawle","conn failed");
			activity.showConnectionLost(activity.getResources().getString(R.string.connfailed));
		 
		}
	}
	else
	if(event.getType().equalsIgnoreCase("connectionLost")){

 
	        Log.i("tawle","conn lost");
		activity.showConnectionLost(activity.getResources().getString(R.string.connlost));

	}
else
	if(event.getType().equalsIgnoreCase("connectionRetry")){

	        Log.i("tawle","conn rery");

	}
	else
	if(event.getType().equalsIgnoreCase("connectionResume")){

        Log.i("tawle","conn resumed");
		try{activity.reconnect.removeCallbacksAndMessages(null);}catch(Exception e){}
		try{connh.removeCallbacksAndMessages(null);}catch(Exception e){}
		try{
			EasyTracker easyTracker = EasyTracker.getInstance(activity); 
		easyTracker.send(MapBuilder.createEvent("connections","resumed", "", null).build());
                   }catch(Exception e){}  	
		// After a resume while the activity state is "ingame", the game controller is asked to
		// refresh its state.
		try{if(activity.state.equals("ingame")){activity.gameController.requestUpdate();}}catch(Exception e){}  	
		}
	else
	if(event.getType().equalsIgnoreCase("loginError")){

        Log.i("tawle","login failed");
		// A login error ends any reconnect, removes connectionLost, and destroys the client, so no
		// further events reach this manager. The message shown then depends on the errorCode.
		doreconnect=false;
		try{sfsClient.removeEventListener("connectionLost",SFSManager.this);}catch(Exception e){}
		destroy();
		
		
		// errorCode is read as a Short and unboxed for each comparison. Codes 300, 200, 3 and 1
		// each get their own screen, and any other code shows connfailed.
		if (((Short)event.getArguments().get("errorCode") )== 300) {
			Log.i("tawle","reason maintenance");
			
			activity.generalAlert( activity.getResources().getString( R.string.sorry),  activity.getResources().getString(R.string.maintenance));
		} else if (((Short)event.getArguments().get("errorCode") )== 200) {
			Log.i("tawle","reason FB setup firsttime");
			activity.showFBSetupView();
		} else if (((Short)event.getArguments().get("errorCode") )== 3) {
			 Log.i("tawle","reason username pass");
			Session session = Session.getActiveSession();
			if(session!=null&&session.isOpened()){
				// The Facebook session is closed and its token cleared, so the next login falls
				// back to stored credentials.
				session.closeAndClearTokenInformation();
				activity.generalToast(activity.getResources().getString(R.string.invalidfacebook));
			}
			else
			{
				activity.generalToast(activity.getResources().getString(R.string.invaliduserpass));
			}
			activity.showFirstTimeView();


		} else if (((Short)event.getArguments().get("errorCode") )== 1) {
			
			Log.i("tawle","reason update");
							
			{
				

				activity.showConnectionLost(activity.getResources().getString(R.string.newerversion));
			}

		}
		else
		{
			Log.i("tawle","reason netwrok");
			activity.showConnectionLost(activity.getResources().getString(R.string.connfailed));
		}
	}
	else
	if(event.getType().equalsIgnoreCase("login")){

        Log.i("tawle","login ok");

		User myUser = (User) event.getArguments().get("user");
		myname=myUser.getName();

		// join the lobby
		 new Thread() {
				public void run() {

					// Its roomJoin event is handled further down, in the Lobby branch.
					sfsClient.send(new JoinRoomRequest("Lobby"));
				}
			}.start();


		activity.refreshMyFriendShipRequests();	
		activity.refreshIncomingFriendShipRequests();


		// The old timer is cancelled first, so a second login does not leave two PING timers
		// running. The first PING goes out at once (delay 0) and then every pingtime ms.
		try{myTimer.cancel();}catch(Exception e){}

		myTimer = new Timer();
		  MyTimerTask myTimerTask = new MyTimerTask();
		  myTimer.scheduleAtFixedRate(myTimerTask,  
		          0, TawleActivity.pingtime);
	}
	else
	if(event.getType().equalsIgnoreCase("roomAdd")){
	}
	else
	if(event.getType().equalsIgnoreCase("roomRemove")){
	}
	else
 
	if(event.getType().equalsIgnoreCase("userEnterRoom")){
	}
	else
	if(event.getType().equalsIgnoreCase("userExitRoom")){
	}
	else
	
	if(event.getType().equalsIgnoreCase("publicMessage")){
		User sender = (User) event.getArguments().get("sender");
try{
		// Reference comparison with getMySelf() routes the player's own messages to goSelfChat and
		// others to goChat. Any exception here is swallowed.
		if(sender== sfsClient.getMySelf()){

			activity.goSelfChat((String) event.getArguments().get("message"));
		}else{
			activity.goChat((String) event.getArguments().get("message"));
		}
		 }catch(Exception e){}
	}
	else
	if(event.getType().equalsIgnoreCase("userCountChange")){
		Room joinedRoom = (Room) event.getArguments().get("room");
		// Only the Lobby's user count is shown; counts for other rooms are ignored.
		if(joinedRoom.getName().equalsIgnoreCase("Lobby")){
			 activity.setUsers((Integer) event.getArguments().get("uCount"));
		}
		
	}
	else
	if(event.getType().equalsIgnoreCase("roomJoin")){
		Room joinedRoom = (Room) event.getArguments().get("room");
		// Any room not named Lobby (case-insensitive) is treated as a game room.
		if(joinedRoom.getName().equalsIgnoreCase("Lobby")){
			
			//request buddylist

			new Thread() {
				public void run() {
        Log.i("tawle","sending buddy init");
					sfsClient.send(new InitBuddyListRequest() );
				}
			}.start();


			// On a fresh login, joining the lobby shows the lobby. On a reconnect, it rejoins the
			// room the player was in before.
			if(doreconnect==false){

				activity.joinedLobby();
				Log.i("tawle","going lobby");
			
			}
			else
			{
				Log.i("tawle","rejoining room");
				
			    
				activity.clearBusy();
				activity.rejoinLastRoom();
			}
		}
		else
		{

			Log.i("tawle","game room joined");
			if(doreconnect==false){

				activity.joinedGameRoom();
			}
			else
			{
				// This is the end of a reconnect. The flag is cleared and the game controller
				// refreshes its state, instead of calling joinedGameRoom.
				doreconnect=false;
				try{activity.gameController.requestUpdate();}catch(Exception e){}
			}
		}
	}
	else
	if(event.getType().equalsIgnoreCase("roomVariablesUpdate")){
	}
	else
	if(event.getType().equalsIgnoreCase("extensionResponse")) {
 
		// Commands named here are handled by this manager. Any other command goes to the game
		// controller, if one exists.
		String command = event.getArguments().get("cmd").toString();
		if (command.equals("STRT")) {
 Log.i("tawle","game started");
			// sourceRoom is the id of the room that sent the command. It is passed to startMatch
			// along with the params.
			int roomID= (Integer) event.getArguments().get("sourceRoom");
		ISFSObject params = (ISFSObject) event.getArguments().get("params");
activity.startMatch(params,roomID);

		}
		else
		if (command.equals("PONG")) {
			       waitNextPong();
		}
		else
			if (command.equals("INVT")) {
  
				 Log.i("tawle","invitation received");
			ISFSObject params = (ISFSObject) event.getArguments().get("params");
			// The invitation carries the inviter name under "pnm" and the room id under "rid".
			activity.receivedInvitation(params.getUtfString("pnm"),params.getInt("rid"));

			}
				
		else
			if (command.equals("VERS")) {
				
				// The reply carries the app versionCode (0 if the lookup throws) under "v" and the
				// device language code under "l".
				int v = 0;
				String lang = Locale.getDefault().getLanguage();
				try {
					v = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				}
				catch (Exception e) {
				}

				ISFSObject iso = new SFSObject();
				iso.putInt("v", v);
				iso.putUtfString("l", lang);
				sfsClient.send(new ExtensionRequest("VERS",iso,null));
				
			
			}
			else if (command.equals("IGOD")) {
			}		
		    else if (command.equals("DINV")) {
		    	
		    	  Log.i("tawle","opponent declined invitation");
				  ISFSObject params = (ISFSObject) event.getArguments().get("params");
				  activity.invitationDeclined(params.getUtfString("pnm"),params.getInt("rid"));

				 
				}
		    else if (command.equals("ERRO")) {
		    	
		    	ISFSObject params = (ISFSObject) event.getArguments().get("params");
		    
		         int errorcode=params.getInt("ec");	
		    	// Codes with no matching case fall through with no action.
		    	switch(errorcode)
				{
				case QUICK_PLAY_ERR:
					activity.joinGameError();
				break;
				case ACCEPT_INVITE_ERR:
					activity.joinGameError();
				break;
				case SEND_INVITE_ERR: 
					activity.invitationError();
				break;	
				case FRIEND_ADD_ERR: 
					activity.generalAlert( activity.getResources().getString(R.string.error),  activity.getResources().getString(R.string.friendaddfailed));
				break;		
				case FRIEND_NOT_FOUND_ERR: 
					activity.generalAlert( activity.getResources().getString(R.string.error),  activity.getResources().getString(R.string.usernotfound));
				break;
				case FRIEND_REMOVE_ERR: 
					activity.generalAlert( activity.getResources().getString(R.string.error),  activity.getResources().getString(R.string.friendremovefailed));
				break;
				case FRIEND_BLOCK_ERR: 
					activity.generalAlert( activity.getResources().getString(R.string.error),  activity.getResources().getString(R.string.friendblockfailed));
				break;
				case FRIEND_UNBLOCK_ERR: 
					activity.generalAlert( activity.getResources().getString(R.string.error),  activity.getResources().getString(R.string.friendunblockfailed));
				break;
				case ROOM_CREDIT_ERROR: 
					activity.roomCreditError();
				break;
				case ROOM_LEVEL_ERROR: 
					activity.roomLevelError();
				break;
				case PASS_CHANGE_WRONG: 
					activity.generalAlert( activity.getResources().getString(R.string.error),  activity.getResources().getString(R.string.wrongusepass));
				break;
				case PASS_CHANGE_ERROR: 
					activity.generalAlert( activity.getResources().getString(R.string.error),  activity.getResources().getString(R.string.unknown));
				break;
				}   
	 
				
			}
		    else if (command.equals("RSLT")) {
		    	
		    	ISFSObject params = (ISFSObject) event.getArguments().get("params");
				int ecode = params.getInt("ec");
				// 0x5501 shows a toast, refreshes outgoing requests and calls friendRequestSent.
				// 0x5511 shows a toast and refreshes incoming requests. Each other listed code
				// refreshes one request list, and unlisted codes are ignored.
				switch(ecode)
				{
				case 0x5501:
					activity.generalToast(activity.getResources().getString(R.string.friendrequestsent));
				activity.refreshMyFriendShipRequests(); 
				activity.friendRequestSent();
				break;
				
				case 0x5502:
				activity.refreshIncomingFriendShipRequests();	
				break;
				case 0x5503:
				activity.refreshMyFriendShipRequests();
				break;
				case 0x5511:
					activity.generalToast(activity.getResources().getString(R.string.newfriendrequest));
					activity.refreshIncomingFriendShipRequests();	
				break;	
				case 0x5512:
				activity.refreshMyFriendShipRequests();
				break;	
				case 0x5513:
				activity.refreshIncomingFriendShipRequests();	
				break;
				}
		    	
 }
			
			else {
				
		    	// With no game controller, unrecognized commands are dropped.
		    	if( activity.gameController != null)
				{
					
				activity.gameController.processCommand(command, (ISFSObject) event.getArguments().get("params"));
				}
				
			}
	}
	else
	if(event.getType().equalsIgnoreCase("buddyAdd")){
		Log.i("tawle","buddy added");
		activity.generalToast(activity.getResources().getString(R.string.friendadded));
		activity.friendAdded(); 
		updateBuddyList(); 
	}
	else
	if(event.getType().equalsIgnoreCase("adminMessage")){
		// The server's message text is shown as is, under the notice title.
		activity.generalAlert( activity.getResources().getString(R.string.notice),  event.getArguments().get("message").toString());
	}
	else
		if(event.getType().equalsIgnoreCase("buddyRemove")){
			Log.i("tawle","buddy removed");
			activity.generalToast(activity.getResources().getString(R.string.friendremoved));
			updateBuddyList(); 
		}
		else
		if(event.getType().equalsIgnoreCase("buddyVariablesUpdate")){
		
			Log.i("tawle","user variable update");
			updateBuddyList(); 
		}
	else
	if(event.getType().equalsIgnoreCase("buddyOnlineStateChange")){
		Log.i("tawle","buddy status changed");
		 buddyStatusChanged((Buddy)event.getArguments().get("buddy"));
	}
	else
	if(event.getType().equalsIgnoreCase("buddyListInit")){
		// This follows the InitBuddyListRequest sent when the Lobby is joined.
		Log.i("tawle","buddy inited");
		updateBuddyList(); 
	}

	}});}
}
