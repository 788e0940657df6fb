/*
 * Hosts every screen of the game client as fragments swapped into one root container, and routes
 * SmartFoxServer, HTTP and Facebook session events to whichever screen is current. The string
 * field state names the active screen, and most callbacks check it before casting currentFrag to a
 * specific fragment type, ignoring failures of the cast or view lookup. Outgoing actions become
 * sfsManager extension requests or httpToJSON tasks. Their listeners store results in fields such
 * as myData, hisData and the friend request arrays, then refresh the screen. A lost connection
 * during a started round schedules up to five delayed reconnects; otherwise the reconnect screen
 * is shown.
 */
package com.meldadex.narde;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sfs2x.client.entities.Buddy;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.PublicMessageRequest;

public class TawleActivity extends FragmentActivity  {
	
	static final int SPLASHVIEW = 1;
	static final int FIRSTTIME = 2;
	static final int NEWUSER = 3;
	static final int EXISTINGUSER = 4;
	static final int LOBBY = 5;
	static final int GAME = 6;
	static final int RECONNECT = 7 ;
	/**
	 * Connection settings start empty or zero. httpdomain is the host in every service, image and
	 * reset URL built below, and reconnectpause is the delay in milliseconds before a reconnect
	 * attempt, so both must hold real values before those paths run.
	 */
	public static String serverdomain="";
	public static String httpdomain="";
	public static int serverport=0;	
	public static int invitewait=0;	
	public static int joinwait=0;	
	public static int reconnectpause=0;
	public static int pingtimeout=0;
	public static int pingtime=0;
	public static int firstrecon=0;
	public static String zone="";
	
	public static JSONArray rooms=null;
	public static String [] chats=null;
	
	public static int WHITE=0;
	public static int BLACK=1;
	
	/**
	 * Only the most recently shown progress dialog is referenced; showBusy overwrites it, so
	 * clearBusy can dismiss only that one.
	 */
	private ProgressDialog busyDialog ;
	public String tusername;
	public String tpassword;
	public SFSManager sfsManager;
	
	public String servermessage="";
	/**
	 * Name of the current screen ("splash", "lobby", "ingame", "pregame", "friends", "settings",
	 * "intro" and so on). setFragment does not touch it, so each show method sets it itself, and
	 * every callback that casts currentFrag relies on it matching the fragment on screen.
	 */
	String state="";
	/**
	 * Commit id of the last transaction that setFragment put on the back stack.
	 */
	int popstate=0;
	/**
	 * True while a user details overlay is attached to the window's decor view; it blocks a second
	 * popup and makes the back key close the popup instead of the screen.
	 */
	protected boolean isUserPopup=false;
	/**
	 * Room of the running match, -1 before any match; startMatch accepts a new match only while
	 * this is not positive, and sendChat and rejoinLastRoom address this room.
	 */
	protected int gameRoomId=-1;
	protected boolean refreshMyStats=true; 
	protected boolean fetchServerMessage=true;
	protected int usersCount=0;
	/**
	 * Counter checked by checkAd; the full-screen ad is requested once it reaches 1.
	 */
	protected float showAd=0;
	
	/**
	 * Signed-in user's stats, filled by startMyUserDataFetch; a null myData or null level means
	 * the stats are not loaded yet, and play actions refuse to start.
	 */
	protected UserData myData;
	/**
	 * Last other user fetched for the details popup; userDetails also uses its username as a
	 * one-entry cache.
	 */
	protected UserData hisData;
	
	protected JSONArray incomingFriendRequests;
	/**
	 * Friend requests this user has sent; each entry carries the target name under "buddyname".
	 */
	protected JSONArray mypendingFriendsRequests;
	public Adapter_FriendList friendsAdapter;
	public Adapter_IncomingFriendList incomingAdapter;
	/**
	 * Holds the delayed reconnect runnable. Callbacks are removed before each new attempt and in
	 * onDestroy, so at most one connect is ever pending.
	 */
	Handler reconnect= new Handler();
	/**
	 * Consecutive in-game reconnect attempts, capped at five and reset to 0 when the activity
	 * gives up.
	 */
	protected int attempts=0;
	protected long nextdate=0;
	protected boolean tdone=false;
	int myPlayerId;
	public Typeface font;
	/**
	 * Local clock time at which the next free chips are due, derived in fetchAUserData.
	 */
	public Date chipsTime;
	protected UiLifecycleHelper uiHelper; 
	
	private SoundPool soundPool;
	/**
	 * Maps this class's sound numbers 1 to 8 to the sample ids SoundPool returned when loading;
	 * playSound looks ids up here.
	 */
	private HashMap<Integer, Integer> soundsMap;
	protected GameController gameController;

	protected MyFragment currentFrag;
	/**
	 * Passed to UiLifecycleHelper in onCreate; forwards every Facebook session change to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback facebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
	private InterstitialAd interstitial;
    
    /**
     * On the settings screen the open or close means a link or unlink of the signed-in account.
     * Elsewhere an opened session sends the user back to splash, where login restarts. The return
     * is skipped when already on splash or before any screen is set (state ""). States other than
     * opened or closed are ignored.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
      if (state.isOpened()) {
          Log.i("tawle", "FB Logged in... sending to server");
          // An empty tusername means no saved account (see loadUsernamePassword), so linking needs
          // a signed-in user.
          if ( this.state.equals("settings") && !tusername.equals("")) {
          	doLinkToFacebook();
          }
          else
          {
          	if ( !this.state.equals("splash") && !this.state.equals("")) {
          		showSplashView();
          	}
          }
      } else if (state.isClosed()) {
    	  // A close on settings with no saved username means the account was Facebook-only, so the
    	  // user is signed out.
    	  if ( this.state.equals("settings") && tusername.equals("")) {
    		  signOut();
    	  }
    	  Log.i("tawle", "FB Logged out...");
      }
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

	
    /**
     * Two-button prompts are collected here so generalAlert can dismiss any still showing before
     * it opens its own alert.
     */
    private Vector<AlertDialog> dialogs=new Vector<AlertDialog>();
    /**
     * Builds a new interstitial on every call and shows it as soon as it loads, logging an
     * analytics event. If loading fails, Fragment_FullAd is pushed onto the back stack instead and
     * the failure is logged. Any exception during setup is logged and ignored.
     */
    protected void loadAd()
    {
    	try
    	{
    		interstitial = new InterstitialAd(this);
    		interstitial.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
    		interstitial.setAdListener(new AdListener() {
    		    @Override
    		    public void onAdLoaded() {
    		    	interstitial.show();
                	try
                	{
                		EasyTracker easyTracker=EasyTracker.getInstance(TawleActivity.this);
                	    easyTracker.send(MapBuilder.createEvent("ads", "fullad", "", null).build());
                	}
                	catch(Exception e) {}
    		    	
    		    }

    		    @Override
    		    public void onAdClosed() {
    		    }
    		    
    		    @Override
    		    public void onAdFailedToLoad (int errorcode)
    		    {
    		    	setFragment(new Fragment_FullAd(),true);
    	        	try
    	        	{
    	        		EasyTracker easyTracker=EasyTracker.getInstance(TawleActivity.this);
    	        	    easyTracker.send(MapBuilder.createEvent("ads", "fail_fullad", "", null).build());
    	        	}
    	        	catch(Exception e) {}

    		    }
    		});
			AdRequest adRequest = new AdRequest.Builder().build();
    		interstitial.loadAd(adRequest);
    	}
    	catch(Exception e)
    	{
    		Log.d("dddd","dd");
    	}
    }
    /**
     * Example: with showAd at 1.0 the counter resets to 0 and an ad is requested; at 0.9 nothing
     * happens.
     */
    protected void checkAd()
    {
    	if (showAd>=1)
    	{
    		showAd=0;
    		showFullAd();
    	}
    }
    /**
     * Resetting first stops a later checkAd from requesting a second ad while this one is loading.
     */
    protected void showFullAd()
    {
		showAd=0;
    	loadAd();
    }
 

    @Override
	public void onStart() {
    	super.onStart();
    	try
    	{
	    	EasyTracker.getInstance(this).activityStart(this);
	    }
    	catch(Exception e) {}
	}
    
    /**
     * The saved language is reapplied on every resume, so a change saved through saveLanguage
     * takes effect here. Failures of the Facebook helper and app activation are ignored, so the
     * screen still resumes.
     */
    @Override
	public void onResume() {
    	super.onResume();
    	//Load locale language
    	loadLanguage();
    	try
    	{
    		uiHelper.onResume();
    	}
    	catch(Exception e) {}
    	
    	try
    	{
    		 AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
    	}
    	catch(Exception e) {}

    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }
    
	/**
	 * Pending reconnect runnables are removed before the connection is destroyed, so none can call
	 * sfsManager.connect on a finished activity.
	 */
	@Override
    protected void onDestroy() {
		try
		{
			reconnect.removeCallbacksAndMessages(null);
		}
		catch(Exception e){}
    	sfsManager.destroy();
        uiHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
  	public void onStop() {
        super.onStop();
        // Unlike onStart, this analytics call is not wrapped, so an exception here propagates.
        EasyTracker.getInstance(this).activityStop(this);
    }

    //Helper - Load locale language
    protected void loadLanguage()
    {
        // Reads "lang" from the "language" preferences, falling back to the device language when
        // nothing was saved.
        SharedPreferences languagepref = getSharedPreferences(
                "language", MODE_PRIVATE);
        
        
        String languageToLoad  = languagepref.getString("lang", Locale.getDefault().getLanguage());

            // Sets both the JVM default locale (read later by getServerMessage) and the base
            // context resources, so later getString calls and inflated layouts use this language.
            Locale locale = new Locale(languageToLoad); 
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());       
    }
    
    //Helper - Set server message available for lobby to display
    protected void setServerMessage(String m)
    {
    	servermessage=m;
    	try
    	{
	    	if (state.equals("lobby"))
	    	{
	    		((Fragment_Lobby)currentFrag).updateMarquee();
	    	}
    	}
    	catch(Exception e){
    		
    	}
    }
        
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of savedInstanceState, so previously attached fragments are never
        // recreated.
        super.onCreate(null);
        
        //Load locale language
        loadLanguage();

        setContentView(R.layout.rootview);
        // The image loader is initialised once here, before any popup calls displayImage for
        // avatars.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        
        // uiHelper is created before onResume and onPause, which call it unguarded.
        uiHelper = new UiLifecycleHelper(this, facebookCallback);
        uiHelper.onCreate(savedInstanceState);
        
        // sfsManager and both adapters must exist before any server or HTTP callback arrives,
        // since those callbacks use them without null checks.
        sfsManager=new SFSManager(this);
        friendsAdapter=new Adapter_FriendList(this);
        incomingAdapter=new Adapter_IncomingFriendList(this);
        font = Typeface.createFromAsset(getAssets(), "Roboto-BoldCondensed.ttf");
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Every start ends on the splash screen, which also loads the sound pool that playSound
		// needs.
		showSplashView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without inflating anything, so the options menu stays empty.
	    return true;
	}
	
	//Save current language under shared preferences
	protected void saveLanguage(String language)
	{
		// commit writes synchronously; the new language is applied by the next loadLanguage call,
		// in onResume.
		SharedPreferences languagepref = getSharedPreferences("language",MODE_PRIVATE);
		SharedPreferences.Editor editor = languagepref.edit();
		editor.putString("lang",language);
		editor.commit();
	}
	
	//Helper - Update UI for users count 
	protected void setUsers(int i)
	{
		usersCount=i;
    	if (state.equals("lobby"))
    	{
    		try
    		{
    			((Fragment_Lobby)currentFrag).refreshUsers();
    		}
    		catch(Exception e){}
    	}
	}


	//Using the Android back button
	protected void doBack()
	{
		if (isUserPopup)
		{
			try//Hide user details if open...
			{
				hideDetails();
			}
			catch(Exception e){}
		}
		else //Handle back press properly per fragment
		{
			if (!currentFrag.backHandled())
			{
				backOnce();
			}
		}
	}
	
	/**
	 * Pops up to and including the first entry, emptying the stack; example: stack [newuser, help]
	 * leaves nothing. With an empty stack getBackStackEntryAt throws, and that is ignored.
	 */
	protected void clearBackStack(){
		try {
			int rootFragment=getSupportFragmentManager().getBackStackEntryAt(0).getId();
			getSupportFragmentManager().popBackStack(rootFragment,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		catch(Exception e)
		{
			;
		}
	}
	
	//Go back to previous fragment (without backHandled)
	public void backOnce()
	{
		// Pops only the newest entry; with nothing on the stack nothing is popped.
		getSupportFragmentManager().popBackStack();
	}
	
	//Sets a fragment, keeps in back handled stack optionally
	private void setFragment(MyFragment frag,boolean keepInBackStack) {
		// Any busy dialog is dismissed first, so a screen change always ends a wait.
		clearBusy();
		FragmentTransaction transaction; 
	    transaction = getSupportFragmentManager().beginTransaction();

	    transaction.replace(R.id.rootv, frag);
	    if (keepInBackStack)
	    {
	    	transaction.addToBackStack(null);
	    }
	    if (keepInBackStack)
	    {
	    	popstate=transaction.commitAllowingStateLoss();
	    	
	    }
	    else
	    {
	    	transaction.commitAllowingStateLoss();
	    }

	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
	  super.onAttachFragment(fragment);
	}

	
	@SuppressLint("UseSparseArrays")
	private void showSplashView() {
		Log.i("tawle", "UI Splash");
		state="splash";
		clearBackStack();
		setFragment(new Fragment_Splash(),false);
		if (soundPool != null) soundPool.release();
		// The pool is rebuilt on every visit to splash, releasing the old one. Up to seven sounds
		// can play at once; sound 6 is the one played for invitations and match starts.
		soundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 100);
	    soundsMap = new HashMap<Integer, Integer>();
	    soundsMap.put(1, soundPool.load(this, R.raw.win3, 1));
	    soundsMap.put(2, soundPool.load(this, R.raw.lost, 1));
	    soundsMap.put(3, soundPool.load(this, R.raw.select, 1));
	    soundsMap.put(4, soundPool.load(this, R.raw.deselect, 1));
	    soundsMap.put(5, soundPool.load(this, R.raw.slide, 1));
	    soundsMap.put(6, soundPool.load(this, R.raw.turn, 1));
	    soundsMap.put(7, soundPool.load(this, R.raw.roll2, 1));
	    soundsMap.put(8, soundPool.load(this, R.raw.export, 1));
	}
	
	/**
	 * Volume follows the music stream setting; example: stream at 6 of 15 gives 0.4 on both
	 * channels. fSpeed is the SoundPool playback rate, where 1 means normal speed, and loop 0
	 * plays the sample once.
	 */
	protected void playSound(int sound,float fSpeed) {
        float streamVolumeCurrent;
        float streamVolumeMax;
        float volume;
        AudioManager mgr = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = streamVolumeCurrent / streamVolumeMax;       
    	soundPool.play(soundsMap.get(sound), volume, volume, 1, 0, fSpeed);
	}

	
	//Helper -  Show connection lost message (register custom reconnect when connection lost...)
	public void showConnectionLost(String message) {
		// The special reconnect applies only to a match screen whose round has started; any other
		// loss goes to the reconnect screen.
		boolean shallireconnect=false;
		try {
			if ( gameController != null && gameController.UIroundStarted && state.equals("ingame")) {
				shallireconnect=true;
			}
		} catch (Exception e) {
			
		}
		
		try
		{
			// The old connection is torn down on both paths before anything else.
			sfsManager.destroy();
		}
		catch (Exception e) {}
		
		// attempts goes 1, 2, 3, 4, 5 across consecutive losses; the sixth loss finds attempts at
		// 5, takes the else branch and resets it to 0. The busy text shows the string followed by
		// the attempt number, e.g. "...3".
		if (shallireconnect && attempts<5) {
			attempts++;
			Log.i("tawle", "Reconnecting Special");
			sfsManager.doreconnect = true;
			try {
				clearBusy();
			} catch (Exception e1) {
			}
			showBusy(
					getResources().getString(R.string.reconnmatch)
							+ attempts);
			try
			{
				// Any earlier scheduled connect is dropped so only one attempt is pending.
				reconnect.removeCallbacksAndMessages(null);
			}
			catch(Exception e){
			}
			Runnable startConn = new Runnable() {
				@Override
				public void run() {
					Log.i("tawle",
							"Reconnecting Started Connect");
					sfsManager.connect();
				}
			};
			reconnect.postDelayed(startConn, reconnectpause );
		} else {
			attempts=0;
			Log.i("tawle", "Not Reconnecting");
			
			try {
				reconnect.removeCallbacksAndMessages(null);
			} catch (Exception e) {
			}
			
			// The game controller is dropped so a later match starts with a new one.
			gameController = null;
			sfsManager.doreconnect = false;
			try {
				clearBusy();
			} catch (Exception e1) {
			}

			Log.i("tawle", "UI intro");
			// If the reconnect screen is already showing, its message is updated in place instead
			// of pushing a second screen.
			if (!state.equals("intro")) {
				state="intro";
				
				clearBackStack();
				Fragment_Reconnect f= new Fragment_Reconnect(message);
				setFragment(f,false);
			} else {
				try
				{
					((Fragment_Reconnect)currentFrag).setMessage(message);
				}
				catch(Exception e){}
			}

		}


	}
	protected void showFirstTimeView() {
		Log.i("tawle", "UI first time");
		state="firsttime";
		clearBackStack();
		setFragment(new Fragment_FirstTime(),false);
	}
	
	protected void showOtherGamesView() {
		Log.i("tawle", "UI first time");
		state="webview";
		setFragment(new Fragment_WebView(),true);
	}
	
	/**
	 * The message is handed to the fragment as argument "m".
	 */
	public void showExistingUserView(String mess) {
		Log.i("tawle", "UI existing");
		state="existinguser";
		Fragment_ExistingUser f=new Fragment_ExistingUser();
		Bundle b = new Bundle();
		b.putString("m", mess);
		f.setArguments(b);
		setFragment(f,true);
	}

	protected void showNewUserView() {
		Log.i("tawle", "UI new user");
		state="newuser";
		setFragment(new Fragment_NewUser(),true);
	}
	protected void showForgotPassView() {
		Log.i("tawle", "UI forgot pass");
		state="forgotpass";
		setFragment(new Fragment_ForgotPassword(),true);
	}
	void showUpdate() {
		Log.i("tawle", "UI update");
		state="update";
		clearBackStack();
		setFragment(new Fragment_Update(),false);
	}
	void showLobbyView() {
		Log.i("tawle", "UI lobby");
		state="lobby";
		clearBackStack();
		setFragment(new Fragment_Lobby(),false);
	}
	void showHelpView() {
		Log.i("tawle", "UI help");
		state="help";
		setFragment(new Fragment_Help(),true);
	}
	protected void showLeaderBoard() {
		Log.i("tawle", "UI LeaderBoard");
		state="leader";
		setFragment(new Fragment_LeaderBoard(),true);
	}
	
	protected void showFriendsView() {
		Log.i("tawle", "UI Friends");
		state="friends";
		setFragment(new Fragment_Friends(),true);
	}
	protected void showRecentHist() {
		Log.i("tawle", "UI recent hist");
		state="recent";
		setFragment(new Fragment_Recent(),true);
	}
	protected void showAddFriendView() {
		Log.i("tawle", "UI Add Friend");
		state="addfriend";
		setFragment(new Fragment_AddFriend(),true);
	}

	protected void showSettingsView() {
		Log.i("tawle", "UI settings");
		state="settings";
		setFragment(new Fragment_Settings(),true);
	}
	protected void showChangePassView() {
		Log.i("tawle", "Change pass view");
		state="changepass";
		setFragment(new Fragment_ChangePass(),true);
	}

	protected void showFBSetupView() {
		Log.i("tawle", "UI FB Setup");
		state="fbsetup";
		clearBackStack();
		setFragment(new Fragment_FacebookUser(),false);
	}
	
	/**
	 * Random-match variant: the invite room and friend name are empty.
	 */
	private void showPreGameView() {
		Log.i("tawle", "UI Game Room Selection");
		state="pregame";
		setFragment(new Fragment_SelectRoom(getResources().getString(R.string.searching),getResources().getString(R.string.playrandom),"",""),true);
	}
	
	protected void roomSelected(String busymessage,String nonbusymessage,String inviteRoom,String myFriendName) {
		Log.i("tawle", "UI Game Room Selected");
		state="pregame";
		setFragment(new Fragment_SelectRoom(busymessage,nonbusymessage,inviteRoom,myFriendName),true);
	}
	
	/**
	 * The room id is carried as a string in the invite-room argument.
	 */
	private void showPreGameViewInvited(String friendname,String invitedRoom) {
		Log.i("tawle", "UI Game Room - Friend Joining");
		state="pregame";
		setFragment(new Fragment_SelectRoom(getResources().getString(R.string.joining)+ friendname,getResources().getString(R.string.playafriend),invitedRoom,""),true);
	}
	
	//(Delayed) Actual callback for accepting an incoming invite
	protected void acceptInviteDelayedCallback(String rid) {
		ISFSObject inObject = new SFSObject();
		inObject.putInt("rid", Integer.valueOf(rid));
		sfsManager.sfsClient.send(new ExtensionRequest("AINV", inObject,null));
	}

	
	private void showPreGameView(String friendname) {
		Log.i("tawle", "UI Game Room - Friend");
		state="pregame";
		setFragment(new Fragment_SelectRoom(getResources().getString(R.string.waitingfor)+friendname,getResources().getString(R.string.playafriend),"",friendname),true);
	}
	
	
	//Helper - Connects to Smartfox server
	public void Connect()
	{
		sfsManager.connect();
	}

	//Helper - Handle adding a friend
	protected void addFriend(String name) {
		ISFSObject inObject = new SFSObject();
		inObject.putUtfString("nm",name);
		sfsManager.sfsClient.send(new ExtensionRequest("BADD", inObject,null));
	}
	
	//(Callback) Friend Request sent event
	protected void friendRequestSent() {
		if (state.equals("friends"))
		{
			try {
				((EditText)((Fragment_Friends)currentFrag).rootView.findViewById(R.id.fname)).setText("");
				((TabHost) ((Fragment_Friends)currentFrag).rootView.findViewById(R.id.tabhost)).setCurrentTab(0);
			
			} catch (Exception e) {
			}
		}
	}

	//(Callback) On new friend added Smartfox event
	protected void friendAdded() {
		if (state.equals("friends"))
		{
			try {

				((EditText)((Fragment_Friends)currentFrag).rootView.findViewById(R.id.fname)).setText("");
				((TabHost) ((Fragment_Friends)currentFrag).rootView.findViewById(R.id.tabhost)).setCurrentTab(0);
			} catch (Exception e) {
			}
		}
	}
	
	//Helper - (Callback) A friendship request rejected
	public void rejectFriendClicked(View v)
	{
		String bname=(String) v.getTag();
		removeFriend(bname);
	}

	//Helper- Confirmation dialog for removing a friend request
	protected void removeFriendConfirm(String name) {
		// The "{0}" placeholder in the string resource is replaced with the name. Cancel only
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		final String namen=name;
		builder.setMessage(getResources().getString(R.string.removefromfriends).replace("{0}", name))
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeFriend(namen);
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	//Helper - Actual removal of request delayed callback
	protected void removeFriend(String n) {
		ISFSObject inObject = new SFSObject();
		inObject.putUtfString("nm", n);
		sfsManager.sfsClient.send(new ExtensionRequest("BRMV", inObject,null));
	}

	//Helper - Handle blocking friend
	protected void blockFriend(String n) {
		ISFSObject inObject = new SFSObject();
		inObject.putUtfString("nm", n);
		sfsManager.sfsClient.send(new ExtensionRequest("BLCK", inObject,null));
	}

	//Helper - Handle unblocking a friend
	protected void unblockFriend(String n) {
		ISFSObject inObject = new SFSObject();
		inObject.putUtfString("nm", n);
		sfsManager.sfsClient.send(new ExtensionRequest("BUCK", inObject,null));
	}


	//(Callback) On User joined lobby event received
	public void joinedLobby() {
		showLobbyView();
	}
	
	//Rejoin the last game room (after reconnect)
	public void  rejoinLastRoom()
	{
		// Joins room gameRoomId as a player, not a spectator, using the fixed password string;
		// gameRoomId must still hold the room from the interrupted match.
		sfsManager.sfsClient.send(new JoinRoomRequest(gameRoomId, "123123", -1, false));

	}
	
	//(UI UX) On User clicked on "play with" friend button UI event
	public void playClicked(View v)
	{
		//If my stats are not loaded, no play.
		//This avoids a case for a player who is not yet logged on and SFS client
		//does not have data for him
		try
		{
			// A null myData throws here and is caught, so play is refused both before the stats
			// fetch and when it returned no level.
			if (myData.level==null)
				return;
		}
		catch(Exception e)
		{
			return;
		}
		// The button tag holds the buddy id, which is resolved to a name through the buddy
		// manager; an unknown id throws and is ignored.
		int pos = (Integer) v.getTag();
		try {
			
			String name=sfsManager.sfsClient.getBuddyManager().getBuddyById(pos).getName(); 
			showPreGameView(name);
			
		} catch (Exception e) {
		}



	}
	//(Delayed) On User clicked on "play with" friend button UI event - actual callback
	public void playClickedDelayedCallback(String friendname,String groupName){
		// Friend name goes under "pnm" and the room group under "rt".
		ISFSObject inObject = new SFSObject();
		inObject.putUtfString("pnm", friendname);
		inObject.putUtfString("rt", groupName);
		sfsManager.sfsClient.send(new ExtensionRequest("FPLY", inObject,null));

	}
	
	
	//Action - User clicked on add friend UI button
	public void addFriendClicked(View v)
	{
		String bname=(String) v.getTag();
		addFriend(bname);
	}
	
	//Sign out user
	protected void signOut() {
		//Clear saved username & password in shared preferences
		SharedPreferences settings = getSharedPreferences("creds", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("user", "");
		editor.putString("pass", "");
		tusername="";
		tpassword="";
		editor.commit();

		//Destroy sfs extension
		sfsManager.destroy();
		//Show splash view
		clearBackStack();
		showSplashView();
	}

	protected void loadUsernamePassword() {
		SharedPreferences settings = getSharedPreferences("creds", MODE_PRIVATE);
		// Missing keys give "", 0 and false, so a fresh install reads as signed out.
		tusername=settings.getString("user", "");
		tpassword=settings.getString("pass", "");
		nextdate=settings.getLong("nextdate", 0);
		tdone=settings.getBoolean("done",false);
	}
	
	protected void setProfilePreference(boolean useProfilePicture)
	{
		SharedPreferences settings = getSharedPreferences("fbpref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("usepic",useProfilePicture);
		editor.commit();
	}

	protected boolean getProfilePreference()
	{
		SharedPreferences settings = getSharedPreferences("fbpref", MODE_PRIVATE);
		// The profile picture option defaults to true when never set.
		return settings.getBoolean("usepic", true);


	}

	/**
	 * Storing empty strings here is how userLinked clears the saved account.
	 */
	protected void saveUsernamePassword(String user,String pass) {
		//Save username & password in shared preferences
		SharedPreferences settings = getSharedPreferences("creds", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("user", user);
		editor.putString("pass", pass);
		tusername=user;
		tpassword=pass;
		editor.commit();
	}
	
	//Starts fetching user's own data (points, rank etc)
	protected void startMyUserDataFetch()
	{

		// The callback runs only when the HTTP task produced JSON. It then refreshes whichever of
		// the lobby or game screen is showing; each lobby refresh is guarded separately so one
		// failure does not skip the others.
		fetchAUserData(sfsManager.myname, new simpleCallbackObject(null) {
			
			@Override
			public void callback(Object result) {
				UserData data = (UserData) result;
				myData = data;

				if ( state.equals("lobby") )
				{
					try
					{
						((Fragment_Lobby)currentFrag).checkTimer();
					}
					catch(Exception e) {}
					try
					{
						((Fragment_Lobby)currentFrag).updateStatsUI();
					}
					catch(Exception e) {}
					try
					{
						((Fragment_Lobby)currentFrag).ratePrompt();
					}
					catch(Exception e) {}
					
				}
				else
					if (state.equals("ingame"))
					{
						try
						{
							gameController.updateStatsUI();
						}
						catch(Exception e){}
					}
			}
		});
	}
	
	/**
	 * Pregame opens only once myData has a level; a null myData throws and is ignored, so nothing
	 * opens.
	 */
	public void createNewGame() {
		try
		{
			if (myData.level !=null)
			{
				showPreGameView();
			}
		}
		catch(Exception e) {}
	}
	public void createNewGameDelayedCallback(String groupName) {
		ISFSObject inObject = new SFSObject();
		inObject.putUtfString("rt", groupName);
		sfsManager.sfsClient.send(new ExtensionRequest("QPLY", inObject,null));
	}
	
	//(Callback) Joined game room event handler
	void joinedGameRoom() {
		Log.i("tawle", "Game Room ID Notified");
	}
	
	//Delayed leave all rooms requested.
	protected void leaveAllRooms() {
		ISFSObject inObject = new SFSObject();
		sfsManager.sfsClient.send(new ExtensionRequest("LALL", inObject,null));
	}
	
	//(Callback) Handle incoming game invitation. Show prompt
	public void receivedInvitation(String user,final int roomid) {

		if (state.equals("ingame") )
		{
	        EasyTracker easyTracker=EasyTracker.getInstance(this);
		    easyTracker.send(MapBuilder.createEvent("invitations", "whileplaying", "", null).build());

		    
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String username=user;
		
		builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (state.equals("ingame") )
				{
					if (((Fragment_Game)currentFrag).confirmAgain())
					{
				        new AlertDialog.Builder(TawleActivity.this)
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setTitle(getResources().getString(R.string.forfeitwarning))
				        .setMessage(getResources().getString(R.string.losswarning))
				        .setPositiveButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	((Fragment_Game)currentFrag).quitGameRoom();
				            	//Actually do the invite
					        	showPreGameViewInvited(username,String.valueOf(roomid));

				            }

				        })
				        .setNegativeButton(getResources().getString(R.string.stay), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	//Decline the incoming invite
				            	ISFSObject inObject = new SFSObject();
				        		inObject.putInt("rid", roomid);
				        		sfsManager.sfsClient.send(new ExtensionRequest("DINV", inObject,null));
							}
						})
				        .show();
					}
					else
					{
						//Allowed to move game room without additional confirmation (in certain game states)
						showPreGameViewInvited(username,String.valueOf(roomid));
					}

				}
				else
				{
					showPreGameViewInvited(username,String.valueOf(roomid));
				}
				
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.reject), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//If no => decline invitation from my friend
				ISFSObject inObject = new SFSObject();
				inObject.putInt("rid", roomid);
				sfsManager.sfsClient.send(new ExtensionRequest("DINV", inObject,null));


			}
		});
		builder.setMessage(user+getResources().getString(R.string.invitedyou)).setTitle(getResources().getString(R.string.invitation));
		AlertDialog dialog = builder.create();
		dialog.show();

		// Sound 6 plays whether or not the dialog is answered.
		playSound(6,1);
	}
	
	
	//Hide user detail popup
	protected void hideDetails() {
		if (isUserPopup)
		{
			// The flag is cleared before the view lookup, so a later popup is allowed even when
			// the view was already gone.
			isUserPopup=false;
			
			ViewGroup view = (ViewGroup) getWindow().getDecorView();
			if (view != null)
			{
				View v = view.findViewById(R.id.userpopup);
				if (v!=null)
				{
					view.removeView(v);	
				}
				
			}
		}
	}
	
	//Helper - Is user friendship is pending (did i send a request for him ?)
	protected boolean isUserFriendshipRequested(String username) {
		try
		{
			if ( mypendingFriendsRequests !=null)
			{
				for (int i=0;i<mypendingFriendsRequests.length();i++)
				{
					if ( username.equals(mypendingFriendsRequests.getJSONObject(i).getString("buddyname")) )
					{
						return true;
					}
				}
			}
		}
		catch(Exception e) {}
		return false;
	}
	
	//Helper - Is this user on my buddy list
	protected boolean isUserAFriend(String username) {
		
		// Compared by exact, case-sensitive name against the SmartFoxServer buddy list.
		List<Buddy> buddies = sfsManager.sfsClient.getBuddyManager().getBuddyList();

		for (Buddy buddy : buddies)
		{
			if (buddy.getName().equals(username))
			{
				return true;
			}
		}
		return false;
	}

	
	//Fetch server message
	void getServerMessage()
	{
		httpDoneListener myListener=new httpDoneListener() {
			
			@Override
			public void onHttpDone(JSONObject json, String u, String p) {
				serverMessageFetched(json);
				
			}
		};
		httpToJSON httpTask=new httpToJSON(TawleActivity.this, myListener);
    	// ts keeps only the low 32 bits of the millisecond clock, so it can be negative; it still
    	// differs between calls.
    	Long tsLong = Long.valueOf(new Date().getTime());
		int ts = tsLong.intValue();
		int versionCode=0;

		// The language comes from the default locale that loadLanguage set, so the message follows
		// the chosen app language.
		String lang = Locale.getDefault().getLanguage();
		try {
			// versionCode stays 0 if the package lookup fails.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
	    httpTask.execute("http://www.messages.example/nardemessage.php?vs="+URLEncoder.encode(String.valueOf(versionCode))+"&lc="+URLEncoder.encode(String.valueOf(lang))+"&username="+URLEncoder.encode(sfsManager.myname)+"&ts="+URLEncoder.encode(String.valueOf(ts)));


	}


	private void serverMessageFetched(JSONObject json) {
		//Get the latest sever message. If error occurred, do not do anything
		try
		{
			// A null json or a missing "message" key throws and is ignored, keeping the previous
			// message.
			setServerMessage(json.getString("message"));
		}
		catch(Exception e){}
		
	}

	//Fetch a user data by his name. Callback on complete
	protected void fetchAUserData(String targetuser ,final simpleCallback callback) {
		httpDoneListener myCallback=new httpDoneListener() {
			
			@Override
			public void onHttpDone(JSONObject json, String u, String p) {
				UserData userdata=new UserData(); 

				if (json!=null)
				{
					try
					{
						
						JSONObject vals=null;
						String res="";
						try
						{ 
							vals= json.getJSONObject("data");
							res= json.getString("result");
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}

						if (res.equals("ok") )
						{
							try
							{
								userdata.username=targetuser;
								userdata.score=vals.getString("score");
								userdata.wins=vals.getString("wins");
								userdata.total=vals.getString("total");
								userdata.losses=vals.getString("losses");
								userdata.myxp=vals.getInt("myxp");
								userdata.xp=vals.getInt("xp");
								userdata.nextxp=vals.getInt("nextxp");
								userdata.level=vals.getString("level");
								if ( targetuser.equals(sfsManager.myname) )
								{
									try
									{
										// The server's own clock converts the due time into an
										// offset, which is added to the local clock. Example:
										// lastchip 1,000,600,000 and now 1,000,000,000 give
										// 600,000 ms, so chipsTime is ten minutes after the local
										// time, whatever the device clock's skew.
										long nextchips = vals.getLong("lastchip");
										long serverNow = vals.getLong("now");
										long timeToNextChips = nextchips-serverNow;
										Date date=new Date();
										long now=date.getTime();
										chipsTime=new Date(now + timeToNextChips);
									}
									catch(JSONException e)
									{
										e.printStackTrace();
									}
									
								}

							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}

						}
					}
					catch(Exception e)
					{
					}
					callback.callback(userdata);
				}

			}
		};
		httpToJSON httpTask=new httpToJSON(TawleActivity.this, myCallback);
    	Long tsLong = Long.valueOf(new Date().getTime());
		// Unlike getServerMessage, ts here is the full millisecond value.
		httpTask.execute("http://"+httpdomain+"/service.aspx?command=user&ts="+URLEncoder.encode(String.valueOf(tsLong))+"&username="+URLEncoder.encode(targetuser));

	}

	/**
	 * Fill in user details popup with data
	 * @param isFriend - Wheter user is also my buddy
	 * @param v - Pointer to the view itself
	 */
	protected void userDetailsFillData(boolean isFriend,View v) {
			try
			{

				if (isFriend)
				{
					((TextView)v.findViewById(R.id.totalwins)).setText(hisData.total);
					((TextView)v.findViewById(R.id.mylevel)).setText(hisData.level);
					((TextView)v.findViewById(R.id.wins)).setText(hisData.wins);
					((TextView)v.findViewById(R.id.losses)).setText(hisData.losses);
				}
				else
				{
					((TextView)v.findViewById(R.id.mylevel)).setText(hisData.level); 
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

	}
	
	 protected void userDetails(final String username,boolean infoAlreadyLoaded,boolean hideAddFriend)
	 {
	        // Tapping one's own name shows the richer own-stats popup instead.
	        if ( username.equals(sfsManager.myname))
	        {
	        	myDetails();
	        }
	        else
	        {
		        if (!isUserPopup)
		        {
		        	
					try
					{
						ViewGroup view = (ViewGroup) getWindow().getDecorView();
						if (view != null)
						{
						
							isUserPopup=true;
							LayoutInflater inflater = LayoutInflater.from(this);
							View vt=null;
							boolean isFriend=false;
							if ( isUserAFriend(username) )
							{
								// Inflating with attach true adds the popup to the decor view, so
								// it overlays every fragment. The return value is the decor view,
								// hence the lookup of userpopup below.
								vt = inflater.inflate(R.layout.friendpopup, view, true);
								isFriend=true;
							}
							else
							{
								vt = inflater.inflate(R.layout.strangerpopup, view, true);
							}

					    	final View v=vt.findViewById(R.id.userpopup);
							
							((TextView)v.findViewById(R.id.username)).setText(username);
							
							// The add button is hidden only for strangers; the friend layout is
							// left untouched.
							if ( hideAddFriend && !isFriend)
							{
								((Button)v.findViewById(R.id.addfriend)).setVisibility(View.GONE); 
							}
							
							// When a request is already pending, add is swapped for a remove
							// button and the pending label is shown. Otherwise strangers get an
							// add handler.
							if ( isUserFriendshipRequested(username) )
							{
								((Button)v.findViewById(R.id.addfriend)).setVisibility(View.GONE); 
								((Button)v.findViewById(R.id.remfriend)).setVisibility(View.VISIBLE); 
								((Button)v.findViewById(R.id.remfriend)).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View target) {
										removeFriendConfirm(username);
										// Each button disables itself after one tap, so the
										// request is not sent twice.
										target.setEnabled(false);
									}
								});

								((TextView)v.findViewById(R.id.friendpending)).setVisibility(View.VISIBLE); 
								
							}
							else
							{
								if (!isFriend)
								{
									((Button)v.findViewById(R.id.addfriend)).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View target) {
											addFriend(username);
											target.setEnabled(false);
										}
									});
								}
							}
							
							if (isFriend)
							{
								((Button)v.findViewById(R.id.remfriend)).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View target) {
										removeFriendConfirm(username);
										target.setEnabled(false);
									}
								});
							}
							
							
							ImageLoader.getInstance().displayImage("http://"+httpdomain+"/getimage.ashx?targetuser="+URLEncoder.encode(username), (ImageView)v.findViewById(R.id.avatar));
							//Grab fresh user data unless already loaded
							//or cached as the last user viewed
							String lastusersaved="";
							try
							{
								lastusersaved=hisData.username;
							}
							catch(Exception e)
							{
								
							}
							// Fresh data is fetched unless the caller says hisData already holds
							// this user, or hisData is this same user from an earlier popup. The
							// friend flag travels as the callback's tag because the callback fills
							// the view later.
							if (!infoAlreadyLoaded && !lastusersaved.equals(username))
							{
								fetchAUserData(username, new simpleCallbackObject(isFriend) {
									
									@Override
									public void callback(Object result) {
										UserData data = (UserData) result;
										hisData = data;
										userDetailsFillData( (Boolean) tag, v);
									}
								});
							}
							else
							{
								userDetailsFillData( isFriend, v);
							}
							v.findViewById(R.id.closeuserdet).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View target) {
									hideDetails();								}
							});
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
		        }
	        }
	}
	    
	//Show my details popup
	protected void myDetails() {
		// Only one popup at a time; a second call while one is open does nothing.
		if (!isUserPopup)
		{
			try
			{
				ViewGroup view = (ViewGroup) getWindow().getDecorView();
				if (view != null)
				{
					isUserPopup=true;
					LayoutInflater inflater = LayoutInflater.from(this);
					View v= inflater.inflate(R.layout.userpopup, view, true);
			    	v=v.findViewById(R.id.userpopup);
			    	((TextView)v.findViewById(R.id.username)).setText(sfsManager.myname);
			    	((TextView)v.findViewById(R.id.score)).setText(myData.score);
			    	((TextView)v.findViewById(R.id.totalwins)).setText(myData.total);
			    	((TextView)v.findViewById(R.id.mylevel)).setText(myData.level);
			    	((TextView)v.findViewById(R.id.wins)).setText(myData.wins);
			    	((TextView)v.findViewById(R.id.losses)).setText(myData.losses);
			    	try
			    	{
				    	// Progress within the current level. Example: xp 100 (level start), nextxp
				    	// 300 and myxp 200 give 0.5, so the bar is 50 of its 100 dp. It is 10 dp
				    	// high and set 40 dp from the left and 15 dp from the top.
				    	float ratio = (float)(myData.myxp-myData.xp)/(float)(myData.nextxp-myData.xp);
	
				    	float totalWidth=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
				    	float theHeight=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics())/10;
				    	float W=totalWidth * ratio;
					    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int)W,(int)theHeight);
					    float left=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
					    float top=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
					    params.setMargins((int)left, (int)top, 0, 0);
		
					    v.findViewById(R.id.xpmeter).setLayoutParams(params);
			    	}
			    	catch(Exception e) {};

					ImageLoader.getInstance().displayImage("http://"+httpdomain+"/getimage.ashx?targetuser="+URLEncoder.encode(sfsManager.myname), (ImageView)v.findViewById(R.id.avatar));
					v.findViewById(R.id.closeuserdet).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View target) {
							hideDetails();
						}
					});
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}
	
	//(Callback) - Invitation declined.
	public void invitationDeclined(String user, int roomid) {
		// On pregame the spinner is hidden and the reason written in place; on any other screen an
		// alert is shown. The following invitation, level, credit and join error callbacks use the
		// same pattern with their own strings.
		if (state.equals("pregame") )
		{
			try
			{
				((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.p2)).setText(user+getResources().getString(R.string.invdeclineddesc));
			}
			catch(Exception e){
				
			}
		}
		else
		{
			generalAlert(getResources().getString(R.string.invdeclined),user+getResources().getString(R.string.invdeclineddesc));
		}
	}
	
	//(Callback) Invitation generic error 
	public void invitationError() {
		if (state.equals("pregame") )
		{
			try
			{
				((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.p2)).setText(getResources().getString(R.string.inverror));
			}
			catch(Exception e){
				
			}
		}
		else
		{
			generalAlert(getResources().getString(R.string.error),getResources().getString(R.string.inverror));
		}
	}

	//(Callback) Room level error
	public void roomLevelError() {
		if (state.equals("pregame") )
		{
			try
			{
				((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.p2)).setText(getResources().getString(R.string.levelerror));
			}
			catch(Exception e){
				
			}
		}
		else
		{
			generalAlert(getResources().getString(R.string.error),getResources().getString(R.string.levelerror));
		}
	}
	//(Callback) Chips error
	public void roomCreditError() {
		if (state.equals("pregame") )
		{
			try
			{
				((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.p2)).setText(getResources().getString(R.string.crediterror));
			}
			catch(Exception e){
				
			}
		}
		else
		{
			generalAlert(getResources().getString(R.string.error),getResources().getString(R.string.crediterror));
		}
	}
	
	//(Callback) Joinging game error from friend room
	public void joinGameError() {
		if (state.equals("pregame") )
		{
			try
			{
				((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.p2)).setText(getResources().getString(R.string.joinerror));
			}
			catch(Exception e){
				
			}
		}
		else
		{
			generalAlert(getResources().getString(R.string.error),getResources().getString(R.string.joinerror));
		}
	}
	
	//Organize user facebook accounts
	void doLinkToFacebook() {
		httpDoneListener myListener=new httpDoneListener() {
			
			@Override
			public void onHttpDone(JSONObject json, String u, String p) {
				userLinked(json, u, p);
				
			}
		};
		httpToJSON httpTask=new httpToJSON( TawleActivity.this, myListener ,getResources().getString(R.string.linking), tusername,tpassword);

	    httpTask.execute("http://"+httpdomain+"/service.aspx?command=link&username="+URLEncoder.encode(tusername)+"&password="+URLEncoder.encode(tpassword)+"&token="+Session.getActiveSession().getAccessToken() );
	}

	//Go self chat on game screen - check if screen still active chat event issued
	protected void goSelfChat(String m) {
		// Chat lines can arrive after leaving the game, so a missing controller is skipped and
		// errors ignored.
		if (gameController!=null)
		{
			try
			{
				gameController.iChat(m);
			}
			catch(Exception e){}
		}
	}
	
	//Do normal chat on game screen
	protected void goChat(String m) {
		gameController.heChat(m);
	}

	protected void sendChat(String message) {
		// The message goes to the room with id gameRoomId, so it reaches only players of the
		// current match.
		PublicMessageRequest req = new PublicMessageRequest(message,null,sfsManager.sfsClient.getRoomById(gameRoomId));
		sfsManager.sfsClient.send(req);
	}

	
	//After linking complete..
	private void userLinked(JSONObject json,String username,String password) {

		try
		{
			// A null json means the HTTP request failed, and is reported as an unknown error.
			if (json==null)
			{
				generalAlert(getResources().getString(R.string.error),getResources().getString(R.string.unknown));
			}
			else
			{
				String res="";
				try
				{ 
					res= json.getString("result");
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				// On success the saved password login is cleared and the app returns to splash. On
				// failure an alert is shown and the Facebook session is closed with its stored
				// token cleared.
				if (res.equals("ok") ) {
					// Clear saved username & password in shared preferences
					saveUsernamePassword("","");
					tusername="";
					tpassword="";
					showSplashView();
				} else {
					generalAlert(getResources().getString(R.string.error), getResources().getString(R.string.linkingerror));
					Session.getActiveSession().closeAndClearTokenInformation();

				}

			}
	    
		}
		catch(Exception e)
		{;}

	}
	
	//Real start match starting here
	void startMatch(ISFSObject params,int roomid) {
		Log.i("tawle", "UI Game Started");
		// A positive gameRoomId means a match is already held, so a second start is only logged as
		// a double invite; -1 or 0 lets the match begin.
		if (gameRoomId>0)
		{
			// Already in a game room: track the double invite
	        EasyTracker easyTracker = EasyTracker.getInstance(this);
		    easyTracker.send(MapBuilder
		    	      .createEvent("matches",     // Event category (required)
		    	                   "DoubleInvite",  // Event action (required)
		    	                   "",          // Event label
		    	                   null)            // Event value
		    	      .build()
		    	  );
		}
		else
		{
			state="ingame";
			gameRoomId=roomid;
			if (gameController!=null)
			{
				// The previous controller's objects are released before it is replaced; errors in
				// release are ignored.
				try{gameController.releaseObjects();}catch(Exception e){}
			}
			gameController=new GameController(TawleActivity.this,myPlayerId);
			// Player names come from "p1" and "p2" in the start parameters.
			gameController.setPlayers(params.getUtfString("p1"),params.getUtfString("p2"));
			setFragment(new Fragment_Game(),true);
			playSound(6,1);
		}
	}

	//Actually refresh my friendship requests upon event from server
	protected void refreshIncomingFriendShipRequests() {
		httpDoneListener myListener=new httpDoneListener() {
			
			@Override
			public void onHttpDone(JSONObject res, String u, String p) {
				requestsResult(res);
			}
		};
		httpToJSON httpTask=new httpToJSON(TawleActivity.this, myListener);
	    httpTask.execute("http://"+httpdomain+"/service.aspx?command=pendingrequests&username="+URLEncoder.encode(sfsManager.myname));
		
		
	}

	//Actually refresh users pending requests on login & appropriate events
	protected void refreshMyFriendShipRequests() {
		httpDoneListener myListener=new httpDoneListener() {
			
			@Override
			public void onHttpDone(JSONObject res, String u, String p) {
				myrequestsResult(res);
			}
		};
		httpToJSON httpTask=new httpToJSON(TawleActivity.this, myListener);
	    httpTask.execute("http://"+httpdomain+"/service.aspx?command=mypendingrequests&username="+URLEncoder.encode(sfsManager.myname));
	}
	
	/**
	 * An "ok" result replaces the list, and any other result sets it to null. A null json or parse
	 * error keeps the previous list and logs the message. The friends adapter and an open game
	 * screen are refreshed in every case.
	 */
	private void myrequestsResult(JSONObject json) {
			try
			{
				
				JSONArray vals=null;
				if (json.getString("result").equals("ok"))
				{
					vals= json.getJSONArray("data");
					mypendingFriendsRequests=vals;
				}
				else
				{
					mypendingFriendsRequests=null;
				}
			}
			catch(Exception e)
			{
				try
				{
					Log.d("tawle",e.getMessage());
				}
				catch(Exception f)
				{
					Log.d("tawle",f.getMessage());
				}
			}

			friendsAdapter.setList();
			
			try
			{
				if (state.equals("ingame"))
				{
					((Fragment_Game)currentFrag).friendListUpdated();
				}
			}
			catch(Exception e){}

	}

	
	/**
	 * Same result handling as myrequestsResult, for requests received. The mail alert refresh is
	 * posted to the UI thread and reaches the lobby or friends screen, whichever is showing.
	 */
	private void requestsResult(JSONObject json) {

		try
		{
			
			JSONArray vals=null;
			if (json.getString("result").equals("ok"))
			{
				vals= json.getJSONArray("data");
				incomingFriendRequests=vals;
			}
			else
			{
				incomingFriendRequests=null;
			}
		}
		catch(Exception e)
		{
			try
			{
				Log.d("tawle",e.getMessage());
			}
			catch(Exception f)
			{
				Log.d("tawle",f.getMessage());
			}
		}
		incomingAdapter.notifyDataSetChanged();

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					if (state.equals("lobby"))
					{
						((Fragment_Lobby)currentFrag).refreshMailAlert();
					}
					else
					if (state.equals("friends"))
					{
						((Fragment_Friends)currentFrag).refreshMailAlert();
					}
				}
				catch(Exception e){}

				
			}
		});

	}

	
	//General methods
	public void showBusy(String text)
	{
		// Indeterminate and not cancelable, so it stays until clearBusy or the next setFragment
		// dismisses it.
		busyDialog = ProgressDialog.show(TawleActivity.this, "", text, true, false);

	}
	
	public void clearBusy()
	{
		// The reference is kept after dismissal; dismissing an already closed dialog again does
		// nothing.
		if (busyDialog !=null )
			busyDialog.dismiss();
	}
	//Show general alert (used for server/sfs errors)
	public void generalAlert(String title,String text)
	{
		try
		{
			// Any two-button prompt still showing is closed first, so the alert is not stacked
			// over a stale question.
			for (AlertDialog dialog:dialogs)
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {								}
			});
			builder.setMessage(text).setTitle(title);
			// This alert is not added to dialogs; its OK button only closes it, and exceptions
			// while showing it are ignored.
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		catch(Exception e){}
	}

	//Show a two button prompt (Possitive/Negative callbacks)
	public void twoButtonPrompt(String title,String text,String yes,String no,final callbackInterface callback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				callback.yesCallback();
			}
		});
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				callback.noCallback();
			}
		});
		builder.setMessage(text).setTitle(title);
		AlertDialog dialog = builder.create();
		// Tracked so a later generalAlert can close it; the callbacks run on the button taps.
		this.dialogs.add(dialog);
		dialog.show();
	}

	//Show generic toast dialog (used when not sure in which screen upon for events arrive...)
	public void generalToast(String text)
	{
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}


	//Back key is always consumed and routed to doBack
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet=false;
		// The back key is always consumed here, so the framework's default back action never runs;
		// doBack decides instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//doBack shall be implemented by any fragment in chain to deal with back button press
			doBack();
			bRet=true;
		}
		else
		{
			bRet=super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	/**
	 * Warn user about closing in the middle of game
	 */
	protected void warnClose() {
		// Yes finishes the activity; No has a null listener and only closes the dialog.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getResources().getString(R.string.quitgame))
		.setMessage(getResources().getString(R.string.quitconfirm))
		.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    	TawleActivity.this.finish();
		    }

		})
		.setNegativeButton(getResources().getString(R.string.no), null)
		.show();
	}
	
	//(UX Event) - on reset password action clicked => go to web site
	public void resetPasswordClicked (View source)
	{
	  	// Opens the reset page on httpdomain in the browser instead of handling the reset in the
	  	// app.
	  	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+httpdomain+"/reset.aspx"));
	  	startActivity(browserIntent);
	}

	/**
	 * Helper - check an email address validity
	 */
	public static boolean isEmailValid(String email)
	{
		boolean isValid = false;
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches())
		{
			isValid = true;
		}
		return isValid;
	}

}
