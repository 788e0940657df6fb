/*
 * Runs the client side of a two-player networked board game on one 26-slot board, where slots 1-24
 * are points and slots 0 and 25 hold stones that have left the points. Server commands reach
 * processCommand, which updates the stone counts, dice, clocks and a set of UI flags, then redraws
 * the dice and buttons. Taps flow through checkTouchDown, xyToPosition, trySelectSource and
 * trySelectTarget, which work out legal plays locally with iterateAllowedPlays and isLegalMove and
 * send each chosen play to the server as a MOVE request. Every move, local or remote, updates the
 * logical arrays at once and queues an animation that drawSelf plays frame by frame before
 * updating the render arrays. The view must be handed over through viewReady, and initSize must
 * have run before drawSelf can paint anything.
 */
package com.meldadex.narde;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.entities.variables.SFSBuddyVariable;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.buddylist.SetBuddyVariablesRequest;

/**
 * Holds all game state for one room and is driven from three sides: server commands, touch events
 * and per-frame drawing; network sends run on short-lived threads and timer ticks reach the UI
 * through runOnUiThread.
 */
public class GameController {

	/**
	 * WHITE and BLACK are both color constants and array indexes, for example into totalTimes, and
	 * they are compared directly with the player ids the server sends.
	 */
	private static int WHITE = 0;
	private static int BLACK = 1;
	
	private View UIView;
	/**
	 * bg is the board background scaled to the canvas; bc and wc are the black and white stone
	 * images scaled to one stone width; all three are decoded lazily in initSize and recycled in
	 * releaseObjects.
	 */
	private Bitmap bg,bc,wc;
	
	/**
	 * Stone counts per slot, indexed 0-25, that record the rules-level board; moves change them
	 * immediately, so legality checks never wait for an animation to finish.
	 */
	private int[] whites;
	private int[] blacks;
	
	/**
	 * Board points from which the first and second remaining die can be played; they are filled
	 * from the server's sd1/sd2 arrays or by populateAllowedStarts, and drawSelf marks them with
	 * green arrows.
	 */
	private ArrayList<Integer> allowedSourceDice1;
	private ArrayList<Integer> allowedSourceDice2;
	
	/**
	 * Faces of the two rolled dice; 0 means the roll is not known yet, and drawDice then hides
	 * every die image.
	 */
	private int d1,d2;
	
	/**
	 * Canvas size in pixels, set by initSize; every screen position is a ratio multiplied by one
	 * of these.
	 */
	private int width, height;
	/**
	 * Number of drawSelf frames spent on each queued move before it is committed to the render
	 * arrays.
	 */
	private final float MOVEFRAMES = 10;
	/**
	 * Milliseconds between playerTimer ticks; each tick takes 0.5 seconds off the clocks, which
	 * matches this 500 ms period.
	 */
	private final int CLOCKSTEP = 500;
	
	// ratios:
	private float sectionWidthPercent = 0.39815f;
	/**
	 * These ratios are fractions of the canvas width: the centers of the left and right board
	 * halves, the vertical margin as a fraction of height, one stone's diameter and the middle
	 * bar.
	 */
	private float centerSection1Percent = 0.281f;
	private float centerSection2Percent = 0.719f;
	private float heightBoundaryPercent = 0.0202f;
	private float stoneWidthPercent = 0.06316f;
	private float midBarPercent = 0.5f;
	
	// percentage of stone positions:
	private float[] stonespositionspercent = {0.959f, 0.885f, 0.818f, 0.751f, 0.684f, 0.617f, 0.551f, 0.448f,0.381f, 0.314f, 0.247f, 0.181f, 0.114f, 0.043f};
	
	/**
	 * Four die slots for the current turn; a slot holding 0 has been used, and all four are needed
	 * only for doubles.
	 */
	private int[] remainingDice;
	/**
	 * True once the player may move stones onto slot 0 or 25; set by the server or recomputed by
	 * checkBearOff after each local move.
	 */
	private boolean inBearOff;
	/**
	 * True until the player moves a stone this turn; it decides whether the undo button shows and
	 * how trySelectSource builds plays.
	 */
	private boolean isFirstMove = true;
	private boolean isFirstRoll = true;
	/**
	 * Both colors use +1 steps; black's wrap-around track is handled by remapping destinations
	 * instead of by direction.
	 */
	private int playDirection;
	/**
	 * Reset from the server for each turn and decremented by trySelectTarget whenever a step
	 * starts on the head point (1 for white, 13 for black); isLegalMove refuses head moves once it
	 * drops below 1.
	 */
	private int offHeadAllowance = 0; // how many stones may still leave the head this turn
	/**
	 * Board slot of the stone the player has picked up, or -1 when nothing is selected.
	 */
	private int selectedPosition;
	/**
	 * Every play, single or chained, that can start from selectedPosition; rebuilt on each
	 * selection and cleared by deSelect.
	 */
	private ArrayList<Play> allowedPlays;
	/**
	 * Stone counts as they are drawn; they trail whites and blacks while queued animations are
	 * pending and catch up as drawSelf finishes each move.
	 */
	private int[] renderWhites;
	private int[] renderBlacks;
	
	/**
	 * Set from the server's turn id; touches are processed only while it is true.
	 */
	private boolean isMyTurn;
	/**
	 * Pending stone animations in order; drawSelf animates only the head of the queue.
	 */
	private Queue<Move> animQueue;
	
	/**
	 * Owning activity, which supplies the network client, resources, dialogs, sounds and user
	 * data.
	 */
	private TawleActivity tawleClassRef;

	/**
	 * playerTimer ticks the current turn's clock and roundTimer counts down before a round starts;
	 * a null reference means that clock is not running.
	 */
	private Timer playerTimer;
	private Timer roundTimer;
	/**
	 * Remaining total seconds per player, indexed by color; they are loaded from the server's
	 * tl1/tl2 and reduced by playerTimer ticks.
	 */
	float totalTimes[] = {0,0};
	/**
	 * Length and remaining time of the current turn, used for the clock pie as currtime/maxtime;
	 * the playerTimer task writes both.
	 */
	private float maxtime;
	private float currtime;
	
	// UI variables
	private boolean UIawaitingSubmit = false;
	/**
	 * Each "awaiting" flag means a button should be shown; each "sent" flag means its request went
	 * out and the button stays disabled until a server message resets the flag.
	 */
	private boolean UIsubmitSent = false;
	private boolean UIforfitSent = false;
	private boolean UIundoSent = false;
	private boolean UIawaitingShuffle = false;
	private boolean UIshuffleSent = false;
	private boolean UIawaitingReady = false;
	private boolean UIreadySent = false;
	private boolean UIextended = false;
	protected boolean UIgameEnded = false;
	protected boolean UIroundStarted = false;
	
	/**
	 * Round number from the latest RNDR command.
	 */
	private int currentRound = 0;
	/**
	 * 0 for white and 1 for black, taken from the player's 1-based id in the game room.
	 */
	private int playerColor;
	/**
	 * p1 is the white player's name and p2 the black player's, as getOpponentName and
	 * drawPlayerNamesScores use them.
	 */
	private String p1;
	private String p2;
	/**
	 * When true, moves skip the animation queue and go straight to the render arrays, and most
	 * sounds are muted.
	 */
	protected boolean animationPaused = false;
	private int roundTimeLeft = 0;
	private Paint clockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint clockPaintBG = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF clockRect;
	/**
	 * Room stake read from the "pt" room variable; it is shown abbreviated and picks the win
	 * sound.
	 */
	protected int stake = 0;
	
	/**
	 * Resolves this player's color and the stake from the game room; if that fails it logs an
	 * analytics event and sends the activity back to the lobby, but it still goes on to load the
	 * dice.
	 */
	protected GameController(TawleActivity activityref, int playerid) {
		// Load objects and values
		tawleClassRef = activityref;
		try{
			Room thisroom = tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId);
			// The room gives 1-based player ids, so id 1 becomes WHITE (0) and id 2 becomes BLACK
			// (1).
			playerColor = tawleClassRef.sfsManager.sfsClient.getMySelf().getPlayerId(thisroom)-1;
			stake = thisroom.getVariable("pt").getIntValue();
		}catch (Exception e){
			try{
				EasyTracker easyTracker = EasyTracker.getInstance(tawleClassRef);
				easyTracker.send(MapBuilder.createEvent("matches", "PLAYERIDERROR", "", null).build());
			}catch (Exception e2){}
			try{
				tawleClassRef.gameRoomId = -1;
				tawleClassRef.leaveAllRooms();
				tawleClassRef.showLobbyView();
			}catch (Exception e2){}
		}
		Bitmap dz;
		// Dice art is decoded at full ARGB_8888 quality with density scaling off, so slicing by
		// pixel rows matches the image file exactly.
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig=Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        
        // Decoding is retried at half and then quarter resolution on OutOfMemoryError; a third
        // failure is not caught and leaves the constructor.
        try{
        	dz = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.dice, options);
        }catch (java.lang.OutOfMemoryError e){
        	options.inSampleSize = 2;
        	try{
        		dz = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.dice, options);
        	}catch (java.lang.OutOfMemoryError e2){
        		options.inSampleSize = 4;
            	dz = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.dice, options);
        	}
        }
        // The dice sheet is seven equal horizontal strips; with a 700-pixel-tall sheet faceHeight
        // is 100, so dz6 is rows 0-99 and dz0 rows 600-699.
        int faceHeight = dz.getHeight()/7;
		dz0 = Bitmap.createBitmap(dz,0,0+(0+faceHeight*6),dz.getWidth(),faceHeight);
		dz1 = Bitmap.createBitmap(dz,0,0+(0+faceHeight*5),dz.getWidth(),faceHeight);
		dz2 = Bitmap.createBitmap(dz,0,0+(0+faceHeight*4),dz.getWidth(),faceHeight);
		dz3 = Bitmap.createBitmap(dz,0,0+(0+faceHeight*3),dz.getWidth(),faceHeight);
		dz4 = Bitmap.createBitmap(dz,0,0+(0+faceHeight*2),dz.getWidth(),faceHeight);
		dz5 = Bitmap.createBitmap(dz,0,0+(0+faceHeight*1),dz.getWidth(),faceHeight);
		dz6 = Bitmap.createBitmap(dz,0,0+(0+faceHeight*0),dz.getWidth(),faceHeight);
        
		// The full sheet is recycled once all seven strips have been cut from it.
		if (dz!= null && !dz.isRecycled()) 
	    {
			dz.recycle();
	    }
		// The clock pie is a translucent green wedge over a translucent black disc.
		clockPaint.setStyle(Paint.Style.FILL);
		clockPaint.setColor(Color.argb(200, 0, 255, 0));
		clockPaintBG.setStyle(Paint.Style.FILL);
		clockPaintBG.setColor(Color.argb(120, 0, 0, 0));
		// Allocates the board and dice arrays; this must run before any server command arrives,
		// since processCommand writes into them.
		initialize();
	}
	
	
	/**
	 * Timers are cancelled first so no tick runs after the images are gone; every bitmap is then
	 * recycled and the dice fields are set to null, and any exception is swallowed.
	 */
	protected  void releaseObjects(){
		try{
			cancelRoundTimer();
			cancelPlayerTimer();
			if (bg != null && !bg.isRecycled()) 
		    {
		    	bg .recycle();
		    }
			if (bc != null && !bc.isRecycled()) 
		    {
		    	bc .recycle();
		    }
			if (wc != null && !wc.isRecycled()) 
		    {
		    	wc .recycle();
		    }
			
			if (dz0 != null && !dz0.isRecycled()) 
		    {
				dz0.recycle();
		    }
			if (dz1 != null && !dz1.isRecycled()) 
		    {
				dz1 .recycle();
		    }
			if (dz2 != null && !dz2.isRecycled()) 
		    {
				dz2.recycle();
		    }
			if (dz3 != null && !dz3.isRecycled()) 
		    {
				dz3 .recycle();
		    }
			if (dz4 != null && !dz4.isRecycled()) 
		    {
				dz4.recycle();
		    }
			if (dz5 != null && !dz5.isRecycled()) 
		    {
				dz5 .recycle();
		    }
			if (dz6 != null && !dz6.isRecycled()) 
		    {
				dz6.recycle();
		    }
			dz0 = null;
			dz1 = null;
			dz2 = null;
			dz3 = null;
			dz4 = null;
			dz5 = null;
			dz6 = null;
		}catch (Exception e){}
		
	}
	
	/**
	 * Forwards to the activity unless animations are paused; sound 6, played when the player's
	 * turn starts, is let through even then.
	 */
	public void playSound(int soundid, float fSpeed){
		if (soundid == 6 || animationPaused == false){
			tawleClassRef.playSound(soundid, fSpeed);
		}
	}
	
	/**
	 * All board arrays have 26 slots, for indexes 0 through 25.
	 */
	private void initialize(){
		whites = new int[26];
		blacks = new int[26];
		renderWhites = new int[26];
		renderBlacks = new int[26];
		allowedPlays = new ArrayList<Play>();
		allowedSourceDice1 = new ArrayList<Integer>();
		allowedSourceDice2 = new ArrayList<Integer>();
		animQueue = new LinkedList<Move>();
		remainingDice = new int[4];
		// Both colors get the same direction; black's different track is handled by the remapping
		// in populateAllowedStarts, iterateAllowedPlays and deductDice.
		if (playerColor == WHITE){
			playDirection = 1;
		}
		else{
			playDirection = 1;
			
		}
	}
	
	/**
	 * Called once the game layout exists; every later drawing method checks or uses UIView, so the
	 * buttons, dice and names can only be set up from here on.
	 */
	protected void viewReady(View view) {
		Log.i("tawle","game view ready");
		UIView = view;
		drawUIButtons();
		drawDice();
		drawPlayerNamesScores();
		startOpponentDataFetch();
	}
	
	/**
	 * Both avatars load asynchronously from the image service, with the user name URL-encoded into
	 * the query; the opponent's profile arrives through a callback that stores it on the activity
	 * and shows the level.
	 */
	private void startOpponentDataFetch(){
		ImageLoader.getInstance().displayImage("http://"+TawleActivity.httpdomain+"/getimage.ashx?targetuser="+URLEncoder.encode(getOpponentName()), (ImageView)UIView.findViewById(R.id.hisav));
		ImageLoader.getInstance().displayImage("http://"+TawleActivity.httpdomain+"/getimage.ashx?targetuser="+URLEncoder.encode(tawleClassRef.sfsManager.myname), (ImageView)UIView.findViewById(R.id.myav));
		tawleClassRef.fetchAUserData(getOpponentName(), new simpleCallbackObject(null){
			public void callback(Object result){
				UserData data = (UserData)result;
				tawleClassRef.hisData = data;
				opponentDataFetched();
			}
		});
	}
	
	/**
	 * Any failure, such as a missing profile or view, is swallowed so a late callback cannot crash
	 * the screen.
	 */
	private void opponentDataFetched(){
		try{
			((TextView)UIView.findViewById(R.id.hislevel)).setText(tawleClassRef.hisData.level);
		}catch (Exception e){}
	}
	
	/**
	 * Die face images, where dzN shows face N and dz0 stands for an unknown face.
	 */
	private Bitmap dz0,dz1,dz2,dz3,dz4,dz5,dz6;

	/**
	 * Shows or hides the four die images from d1, d2 and remainingDice: used dice are faded to
	 * alpha 70, doubles show the same face on all four, and other rolls show two; for a roll of 3
	 * and 3 with remainingDice {3,3,0,0}, the first two look normal and the last two are faded.
	 */
	private void drawDice(){
		if (UIView != null){
			ImageView d1image = (ImageView)UIView.findViewById(R.id.d1);
			ImageView d2image = (ImageView)UIView.findViewById(R.id.d2);
			ImageView d3image = (ImageView)UIView.findViewById(R.id.d3);
			ImageView d4image = (ImageView)UIView.findViewById(R.id.d4);
			// A zero first die means no roll is known, so every image is hidden.
			if (d1 == 0){
				d1image.setVisibility(View.INVISIBLE);
				d2image.setVisibility(View.INVISIBLE);
				d3image.setVisibility(View.INVISIBLE);
				d4image.setVisibility(View.INVISIBLE);
			}else{
				d1image.setVisibility(View.VISIBLE);
				d2image.setVisibility(View.VISIBLE);
				d3image.setVisibility(View.VISIBLE);
				d4image.setVisibility(View.VISIBLE);
				if (remainingDice[0] == 0 && d1 > 0){
					d1image.setAlpha(70);
				}else{
					d1image.setAlpha(255);
				}
				if (remainingDice[1] == 0 && d2 > 0){
					d2image.setAlpha(70);
				}else{
					d2image.setAlpha(255);
				}
				// The third and fourth slots matter only for doubles; in other rolls these images
				// are set to GONE further down anyway.
				if (remainingDice[2] == 0 ){
					d3image.setAlpha(70);
				}else{
					d3image.setAlpha(255);
				}
				if (remainingDice[3] == 0){
					d4image.setAlpha(70);
				}else{
					d4image.setAlpha(255);
				}
				if (d1 == d2 && d1 > 0){
					switch (d1){
					case 1:
						d1image.setImageBitmap(dz1);
						d2image.setImageBitmap(dz1);
						d3image.setImageBitmap(dz1);
						d4image.setImageBitmap(dz1);
						break;
					case 2:
						d1image.setImageBitmap(dz2);
						d2image.setImageBitmap(dz2);
						d3image.setImageBitmap(dz2);
						d4image.setImageBitmap(dz2);
						break;
					case 3:
						d1image.setImageBitmap(dz3);
						d2image.setImageBitmap(dz3);
						d3image.setImageBitmap(dz3);
						d4image.setImageBitmap(dz3);
						break;
					case 4:
						d1image.setImageBitmap(dz4);
						d2image.setImageBitmap(dz4);
						d3image.setImageBitmap(dz4);
						d4image.setImageBitmap(dz4);
						break;
					case 5:
						d1image.setImageBitmap(dz5);
						d2image.setImageBitmap(dz5);
						d3image.setImageBitmap(dz5);
						d4image.setImageBitmap(dz5);
						break;
					case 6:
						d1image.setImageBitmap(dz6);
						d2image.setImageBitmap(dz6);
						d3image.setImageBitmap(dz6);
						d4image.setImageBitmap(dz6);
						break;
					}
				}else{
					
					// Different faces are set one by one; a face outside 0-6 matches no case and
					// leaves the old image in place.
					switch (d1){
					case 0:
						d1image.setImageBitmap(dz0);
						break;
					case 1:
						d1image.setImageBitmap(dz1);
						break;
					case 2:
						d1image.setImageBitmap(dz2);
						break;
					case 3:
						d1image.setImageBitmap(dz3);
						break;
					case 4:
						d1image.setImageBitmap(dz4);
						break;
					case 5:
						d1image.setImageBitmap(dz5);
						break;
					case 6:
						d1image.setImageBitmap(dz6);
						break;
					}
					switch (d2){
					case 0:
						d2image.setImageBitmap(dz0);
						break;
					case 1:
						d2image.setImageBitmap(dz1);
						break;
					case 2:
						d2image.setImageBitmap(dz2);
						break;
					case 3:
						d2image.setImageBitmap(dz3);
						break;
					case 4:
						d2image.setImageBitmap(dz4);
						break;
					case 5:
						d2image.setImageBitmap(dz5);
						break;
					case 6:
						d2image.setImageBitmap(dz6);
						break;
					}
					// GONE instead of INVISIBLE so the dice container shrinks to two faces, which
					// fixDiePosition then re-centers.
					d4image.setVisibility(View.GONE);
					d3image.setVisibility(View.GONE);
				}
				fixDiePosition();
			}
		}
	}
	/**
	 * Called from the playerTimer thread, so the text update is posted to the UI thread; the float
	 * totals are cut to whole seconds before formatting.
	 */
	protected void updateTimersUI(){
		tawleClassRef.runOnUiThread(new Runnable(){
			public void run(){
				if (UIView != null){
					((TextView)UIView.findViewById(R.id.mytimer)).setText(secondsToMinuteSecond((int)totalTimes[playerColor]));
					((TextView)UIView.findViewById(R.id.histimer)).setText(secondsToMinuteSecond((int)totalTimes[1-playerColor]));
				}
			}
		});
	}

	/**
	 * Turns the flag fields into button visibility and enabled state; order matters because the
	 * central message is first set from the turn, then hidden while a submit is awaited, then
	 * replaced by the "your turn" text while a shuffle is awaited.
	 */
	private void drawUIButtons(){
		if (UIView != null){
			if (isMyTurn){
				UIView.findViewById(R.id.themessage).setVisibility(View.VISIBLE);
				((TextView)UIView.findViewById(R.id.themessage)).setText(tawleClassRef.getResources().getString(R.string.play));
				fixMessageLocation();
			}
			else if (UIroundStarted){
				UIView.findViewById(R.id.themessage).setVisibility(View.VISIBLE);
				((TextView)UIView.findViewById(R.id.themessage)).setText(tawleClassRef.getResources().getString(R.string.opponentturn));
				fixMessageLocation();
			}
			if (UIawaitingSubmit){
				((Button)UIView.findViewById(R.id.submit)).setVisibility(View.VISIBLE);
				UIView.findViewById(R.id.submitmessage).setVisibility(View.VISIBLE);
				UIView.findViewById(R.id.themessage).setVisibility(View.INVISIBLE);

			}else{
				((Button)UIView.findViewById(R.id.submit)).setVisibility(View.INVISIBLE);
				UIView.findViewById(R.id.submitmessage).setVisibility(View.INVISIBLE);
			}
			if (UIsubmitSent)
				((Button)UIView.findViewById(R.id.submit)).setEnabled(false);
			else
				((Button)UIView.findViewById(R.id.submit)).setEnabled(true);
			
			// Undo shows only after the player has moved at least one stone this turn.
			if (isMyTurn && !isFirstMove)
				((Button)UIView.findViewById(R.id.undo)).setVisibility(View.VISIBLE);
			else
				((Button)UIView.findViewById(R.id.undo)).setVisibility(View.INVISIBLE);
			if (UIundoSent)
				((Button)UIView.findViewById(R.id.undo)).setEnabled(false);
			else
				((Button)UIView.findViewById(R.id.undo)).setEnabled(true);
			
			if (UIawaitingReady)
				((Button)UIView.findViewById(R.id.iamready)).setVisibility(View.VISIBLE);
			else
				((Button)UIView.findViewById(R.id.iamready)).setVisibility(View.INVISIBLE);
			if (UIreadySent)
				((Button)UIView.findViewById(R.id.iamready)).setEnabled(false);
			else
				((Button)UIView.findViewById(R.id.iamready)).setEnabled(true);
			
			if (UIawaitingShuffle){
				((Button)UIView.findViewById(R.id.shuffle)).setVisibility(View.VISIBLE);
				UIView.findViewById(R.id.themessage).setVisibility(View.VISIBLE);
				((TextView)UIView.findViewById(R.id.themessage)).setText(tawleClassRef.getResources().getString(R.string.yourturn));
				fixMessageLocation();
			}else
				((Button)UIView.findViewById(R.id.shuffle)).setVisibility(View.INVISIBLE);
			if (UIshuffleSent)
				((Button)UIView.findViewById(R.id.shuffle)).setEnabled(false);
			else
				((Button)UIView.findViewById(R.id.shuffle)).setEnabled(true);
			
			if (UIroundStarted)
				((Button)UIView.findViewById(R.id.forfit)).setVisibility(View.VISIBLE);
			else
				((Button)UIView.findViewById(R.id.forfit)).setVisibility(View.INVISIBLE);
			if (UIforfitSent)
				((Button)UIView.findViewById(R.id.forfit)).setEnabled(false);
			else
				((Button)UIView.findViewById(R.id.forfit)).setEnabled(true);
		}
	}
	
	private void drawRoundInfo(){
	}
	/**
	 * White's opponent is p2 and black's is p1.
	 */
	protected String getOpponentName(){
		if (playerColor == WHITE)
			return p2;
		else
			return p1;
	}
	
	/**
	 * The "vs" label shows the stake through abbrNum, so a stake of 2500 reads "2.5k"; the names
	 * are placed by this player's color.
	 */
	private void drawPlayerNamesScores(){
		if (UIView != null){
			((ImageView)UIView.findViewById(R.id.hisav)).setVisibility(View.VISIBLE);
			((TextView)UIView.findViewById(R.id.vs)).setText(abbrNum(stake,1));
			if (playerColor == WHITE){
				((TextView)UIView.findViewById(R.id.myname)).setText(p1);
				((TextView)UIView.findViewById(R.id.hisname)).setText(p2);
			}
			else{
				((TextView)UIView.findViewById(R.id.myname)).setText(p2);
				((TextView)UIView.findViewById(R.id.hisname)).setText(p1);
			}
			updateStatsUI();
		}
	}

	/**
	 * Exceptions are swallowed because the player's own data may not have loaded yet.
	 */
	protected void updateStatsUI(){
		try{
			((TextView)UIView.findViewById(R.id.mypoints)).setText(tawleClassRef.myData.score);
			((TextView)UIView.findViewById(R.id.mylevel)).setText(tawleClassRef.myData.level);
		}catch (Exception e){}
	}
	
	/**
	 * Takes the canvas size and lazily decodes the board and stone images; images are decoded only
	 * when absent or recycled, so a later call with a new size keeps the earlier scaled images
	 * until releaseObjects recycles them.
	 */
	protected void initSize(int mwidth, int mheight){
		width = mwidth;
		height = mheight;
		// Stone diameter in pixels; an 800-pixel-wide canvas gives (int)(0.06316*800) = 50.
		int swidth = (int) (stoneWidthPercent*width);
		try{
			if (bc == null || bc.isRecycled()){
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig=Bitmap.Config.ARGB_8888;
				opt.inJustDecodeBounds = false;
				opt.inScaled = false;
				// A small target of 38 px or less lets the stone art decode at half resolution.
				if (swidth <= 38)
					opt.inSampleSize = 2;
				
				Bitmap bct;
				try{
					bct = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.checkblack,opt);
				}catch (java.lang.OutOfMemoryError e){
					// if we get an outofmemory exception, then resample
					opt.inSampleSize = Math.max(opt.inSampleSize, 1) * 2;
					// The retry doubles the sample size (1 or unset becomes 2, and 2 becomes 4); a
					// second OutOfMemoryError is an Error, so the catch of Exception below does
					// not stop it.
					bct = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.checkblack,opt);
				}
				try{
					// Scaled to an exact stone-sized square, after which the decoded source is
					// recycled; if scaling throws an Exception the unscaled image is used and
					// drawCircleOnXY stretches it into place.
					bc = Bitmap.createScaledBitmap(bct, swidth, swidth, true);
					    if (bct!= null && !bct.isRecycled()) 
					    {
					    	bct .recycle();
					    	
					    }
				}catch (Exception e){ // scaling failed, use the unscaled bitmap
					bc = bct;
				}
			}
		}catch (Exception e){}
		
		try{
			if (wc == null || wc.isRecycled()){
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig=Bitmap.Config.ARGB_8888;
				opt.inJustDecodeBounds = false;
				opt.inScaled = false;
				if (swidth <= 38)
					opt.inSampleSize = 2;
				Bitmap wct;
				try{
					wct = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.checkwhite,opt);
				}catch (java.lang.OutOfMemoryError e){
					// if we get an outofmemory exception, then resample
					opt.inSampleSize = Math.max(opt.inSampleSize, 1) * 2;
					wct = BitmapFactory.decodeResource(tawleClassRef.getResources(), R.drawable.checkwhite,opt);
				}
				try{
					wc = Bitmap.createScaledBitmap(wct, swidth, swidth, true);
					    if (wct!= null && !wct.isRecycled()) 
					    {
					    	wct .recycle();
					    	
					    }
				}catch (Exception e){ // scaling failed, use the unscaled bitmap
					wc = wct;
				}
				
			}
		}catch (Exception e){}
		
		try{
			if (bg == null || bg.isRecycled()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				// The board is opaque, so RGB_565 is enough and needs half the memory of
				// ARGB_8888.
				options.inPreferredConfig=Bitmap.Config.RGB_565;
	
				Bitmap tempbg;
				int boardResource;
				
				// Picks the board art nearest in height to avoid heavy scaling; a 600-pixel canvas
				// uses board720, and anything above 720 uses board980.
				if (height <= 350){
					boardResource = R.drawable.board350;
				}else if (height<= 500){
					boardResource = R.drawable.board500;
				}else if (height <= 720){
					boardResource = R.drawable.board720;
				}else{
					boardResource = R.drawable.board980;
				}
				
				try{
					tempbg = BitmapFactory.decodeResource(tawleClassRef.getResources(), boardResource,options);
				}catch (java.lang.OutOfMemoryError e1){
					try{
						options.inSampleSize=2;
		            	tempbg = BitmapFactory.decodeResource(tawleClassRef.getResources(), boardResource,options);
					}catch (java.lang.OutOfMemoryError e2){
						options.inSampleSize=4;
						tempbg = BitmapFactory.decodeResource(tawleClassRef.getResources(), boardResource,options);
					}
				}
				try{
					// Stretched to exactly the canvas size; on OutOfMemoryError the unscaled
					// (maybe subsampled) board is kept, and drawSelf's destination rectangle
					// stretches it at draw time.
					bg = Bitmap.createScaledBitmap(tempbg, width, height, true);
					    if (tempbg!= null && !tempbg.isRecycled()) 
					    {
					    	tempbg .recycle();
					    	
					    }
				}catch (OutOfMemoryError e1){ // if not enough memory, use the unscaled bitmap
					bg = tempbg;
				}
			}
		}catch (Exception e){}
			
		// Button placement needs both the view and the new size, so it only happens when viewReady
		// has already run.
		if (UIView != null){
			fixAllLocation();
		}
		
		// The clock is a square 1.5 stone widths across, centered on the middle bar; at width 800
		// that is about 75.8 px, spanning x 362.1 to 437.9.
		float clockWidthPercent = 1.5f*stoneWidthPercent;
		clockRect = new RectF(width*(midBarPercent-clockWidthPercent/2),height/2-width*clockWidthPercent/2,width*(midBarPercent+clockWidthPercent/2),height/2+width*clockWidthPercent/2);
	}
	
	/**
	 * Shows the player's own chat bubble beside their avatar for three seconds; a new message
	 * cancels the pending hide, so each message gets its full three seconds.
	 */
	protected void iChat(String m){
		if (UIView != null){
			final TextView v = (TextView) UIView.findViewById(R.id.mych);
			try{
			handler.removeCallbacks(myr);
			}catch (Exception e){}
			myr = new Runnable(){
				public void run(){
					v.setVisibility(View.INVISIBLE);
				}
			};
			handler.postDelayed(myr, 3000);
			
			// A numeric message is a code matched against the two-digit prefix of each entry in
			// TawleActivity.chats; "05" would show the rest of an entry "05Hello", while text that
			// is not a number throws inside the try and is shown as is.
			String[] vs = TawleActivity.chats;
			try{ // if chats is null, do nothing.
				for (int i = 0 ; i < vs.length ; i++){
					if (Integer.parseInt(m) == Integer.parseInt(vs[i].substring(0, 2))){
						m = vs[i].substring(2);
						break;
					}
				}
			}catch (Exception e){}
			v.setText(m);
			// The bubble is hidden while its layout changes, then given its avatar's on-screen y
			// as top margin and a negative right margin of 45 dp so it overlaps the menu side.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, tawleClassRef.getResources().getDisplayMetrics());
			v.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.LEFT_OF, R.id.gamemenu);
			final View targetV = UIView.findViewById(R.id.myav);
			int[] locs = new int[2];
			targetV.getLocationOnScreen(locs);
			params2.setMargins(0, locs[1], 0-((int)px), 0);
			v.setLayoutParams(params2);
			
			v.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Counts frames of the move currently being animated and is reset when that move commits.
	 */
	private int animFrame = 0;
	/**
	 * Posts the delayed bubble-hiding runnables; it is bound to the thread that built this
	 * controller.
	 */
	Handler handler = new Handler();
	/**
	 * The pending hide tasks for each bubble, kept so the next message can cancel them.
	 */
	Runnable myr;
	Runnable hisr;
	/**
	 * Same as iChat, but for the opponent's bubble next to their avatar.
	 */
	protected void heChat(String m){
		if (UIView != null){
			final TextView v = (TextView) UIView.findViewById(R.id.hisch);
			try{
			handler.removeCallbacks(hisr);
			}catch (Exception e){}
			hisr = new Runnable(){
				public void run(){
					v.setVisibility(View.INVISIBLE);
				}
			};
			handler.postDelayed(hisr, 3000);
			
			String vs[] = TawleActivity.chats;
			try{
				for (int i = 0 ; i< vs.length ; i++){
					if (Integer.parseInt(m) == Integer.parseInt(vs[i].substring(0, 2))){
						m = vs[i].substring(2);
						break;
					}
				}
			}catch (Exception e){}
			v.setText(m);
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, tawleClassRef.getResources().getDisplayMetrics());
			v.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.LEFT_OF, R.id.gamemenu);
			
			final View targetV = UIView.findViewById(R.id.hisav);
			int[] locs = new int[2];
			targetV.getLocationOnScreen(locs);
			
			params2.setMargins(0, locs[1], 0-((int)px), 0);
			v.setLayoutParams(params2);
			
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Places the buttons by board ratios using their current measured sizes: submit on the
	 * right-half center, shuffle on the left-half center, undo near the outermost column and ready
	 * on the middle bar; before the first layout pass the sizes are 0, so the offsets are only
	 * right after a later call.
	 */
	void fixAllLocation(){
		if (UIView != null){
			LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			Button b = (Button) UIView.findViewById(R.id.submit);
			params2.setMargins( (int)( (width*centerSection2Percent) -( b.getWidth()/2) ), height/2-b.getHeight()/2 , 0 ,0 );
			b.setLayoutParams(params2);
			
			Button b1 = (Button) UIView.findViewById(R.id.shuffle);
			params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.setMargins( (int)( (width*centerSection1Percent) -( b1.getWidth()/2) ), height/2-b1.getHeight()/2 , 0 ,0 );
			b1.setLayoutParams(params2);
			
			Button b2 = (Button) UIView.findViewById(R.id.undo);
			params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The undo button is pulled left by two thirds of its width so it stays on screen next
			// to the edge column.
			params2.setMargins( (int)( (width*stonespositionspercent[0]) -( b2.getWidth()/1.5) ), height/2-b2.getHeight()/2 , 0 ,0 );
			b2.setLayoutParams(params2);
			
			Button b3 = (Button) UIView.findViewById(R.id.iamready);
			params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.setMargins( (int)( (width*midBarPercent) -( b3.getWidth()/2) ), height/2-b3.getHeight()/2 , 0 ,0 );
			b3.setLayoutParams(params2);

			fixDiePosition();
			View dc = UIView.findViewById(R.id.dices);
			View v = UIView.findViewById(R.id.submitmessage);
			params2 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			// The submit hint sits above the dice container, lifted by the container's height.
			params2.setMargins( (int)( (width*centerSection1Percent) -( v.getWidth()/2) ), height/2-v.getHeight()/2-dc.getHeight(), 0 ,0 );
			v.setLayoutParams(params2);
		}
		fixMessageLocation();
	}
	
	/**
	 * Has no null check of its own; both callers check UIView first. The container is one board
	 * half wide and centered on the left half.
	 */
	void fixDiePosition(){
		View dc = UIView.findViewById(R.id.dices);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams( (int)(width*sectionWidthPercent) , LayoutParams.WRAP_CONTENT );
		params2.setMargins( (int)( (width*centerSection1Percent) -( dc.getWidth()/2) ), height/2-dc.getHeight()/2 , 0 ,0 );
		dc.setLayoutParams(params2);
	}
	
	/**
	 * The message box is one section wide and its left edge is the right-half center minus half a
	 * section; at width 800 that is (int)(800*(0.719-0.199075)) = 415.
	 */
	void fixMessageLocation(){
		if (UIView != null){
			View v = UIView.findViewById(R.id.themessage);
			LayoutParams params2 = new RelativeLayout.LayoutParams( (int)(width*sectionWidthPercent), LayoutParams.WRAP_CONTENT );
			params2.addRule(RelativeLayout.CENTER_VERTICAL);
			int location = (int)(width*((centerSection2Percent-(sectionWidthPercent/2))));
			params2.setMargins( location , 0 , 0 ,0 );
			v.setLayoutParams(params2);
		}
	}
	/**
	 * Dispatches on the four-letter command name from the server extension; each branch reads its
	 * fields from resObj and hands them to a handler or updates state directly.
	 */
	protected void processCommand(String command, ISFSObject resObj){
		if (command.equals("OLFT")){
			opponentLeft();
		}
		else if (command.equals("RNDR")){
			// An auto round carries a countdown t in seconds; otherwise the player must press
			// ready.
			short currentRound = resObj.getShort("r");
			short auto = resObj.getShort("a");
			short t = 0;
			if (auto==1)
				t = resObj.getShort("t");
			RoundReady(currentRound,auto,t);
		}
		else if (command.equals("RNDS")){
			// Carries the starting stone counts for both colors; showAd is a counter on the
			// activity bumped once per round started.
			byte[] ws = resObj.getByteArray("ws");
			byte[] bs = resObj.getByteArray("bs");
			try{
				tawleClassRef.showAd+=1.0f;
			}catch (Exception e){}
			
			RoundStarted(ws,bs);
		}
		else if (command.equals("RNDW")){
			int pid = resObj.getByte("id");
			int p1score = resObj.getByte("p1");
			int p2score = resObj.getByte("p2");
			RoundWon(pid,p1score,p2score);
		}
		else if (command.equals("WINN")){
			int pid = resObj.getByte("id");
			int p1score = resObj.getByte("p1");
			int p2score = resObj.getByte("p2");
			String reason = resObj.getUtfString("rs");
			boolean rematchAllowed = resObj.getBool("rm");
			MatchWon(pid, p1score, p2score, rematchAllowed, reason);
		}
		else if (command.equals("SHFL")){
			// The turn clocks are refreshed before shuffleRequest starts the player timer, so the
			// first tick shows current totals.
			int pid = resObj.getByte("id");
			int t = resObj.getByte("t");
			this.totalTimes[0] = resObj.getInt("tl1");
			this.totalTimes[1] = resObj.getInt("tl2");
			shuffleRequest(pid, t);
		}else if (command.equals("CRED")){
			tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.warning), tawleClassRef.getResources().getString(R.string.creditwarning));
		}else if (command.equals("FAIR")){
			tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.warning), tawleClassRef.getResources().getString(R.string.fairplay));
		}
		else if (command.equals("DICE")){
			// Only shows a roll and its remaining slots; the allowed sources come with PLAY.
			int d1 = resObj.getByte("d1");
			int d2 = resObj.getByte("d2");
			remainingDice[0] = resObj.getByte("e1");
			remainingDice[1] = resObj.getByte("e2");
			remainingDice[2] = resObj.getByte("e3");
			remainingDice[3] = resObj.getByte("e4");
			setDiceRequest(d1, d2);
		}
		else if (command.equals("PLAY")){
			// Starts this player's move phase: two head moves are allowed on the first roll and
			// one otherwise, and any pending undo is released.
			isFirstMove = resObj.getBool("fm");
			isFirstRoll = resObj.getBool("fr");
			if (isFirstRoll)
				offHeadAllowance = 2;
			else
				offHeadAllowance = 1;
			UIundoSent = false;
			int d1 = resObj.getByte("d1");
			int d2 = resObj.getByte("d2");
			byteArrayToIntegerList(allowedSourceDice1,resObj.getByteArray("sd1"));
			byteArrayToIntegerList(allowedSourceDice2,resObj.getByteArray("sd2"));
			remainingDice[0] = resObj.getByte("e1");
			remainingDice[1] = resObj.getByte("e2");
			remainingDice[2] = resObj.getByte("e3");
			remainingDice[3] = resObj.getByte("e4");
			inBearOff = resObj.getBool("bo");
			setDiceRequest(d1, d2);
			UIawaitingShuffle = false;
			drawUIButtons();
		}
		else if (command.equals("MOVE")){
			int id = resObj.getByte("id");
			// The player's own MOVE echo is ignored because trySelectTarget already applied and
			// animated it.
			if (id != playerColor){
				byte[] play = resObj.getByteArray("pl");
				byte[] hits = resObj.getByteArray("ht");
				received_moveRequest(id,play,hits,resObj);
			}
		}
		else if (command.equals("MOVC")){
			// move confirmation needs no handling
		}
		else if (command.equals("SBMT")){
			// Only reacts if not already awaiting a submit, so a repeated message does not
			// re-enable the button after it was pressed.
			if (!UIawaitingSubmit){
				enableSubmit();
				int d1 = resObj.getByte("d1");
				int d2 = resObj.getByte("d2");
				setDiceRequest(d1, d2);
			}
		}else if (command.equals("UPDT")){
			try{
				EasyTracker easyTracker = EasyTracker.getInstance(tawleClassRef);
				easyTracker.send(MapBuilder.createEvent("matches", "update_received", "", null).build());
				
			}catch (Exception e){}
			
			// A full resync: turn, clocks, dice and board are all overwritten, pending animations
			// are dropped and both logical and render arrays are set, so the screen matches the
			// server at once.
			int turn = resObj.getInt("tr");
			totalTimes[0] = resObj.getInt("tl1");
			totalTimes[1] = resObj.getInt("tl2");
			if (turn == playerColor){
				isMyTurn = true;
				
			}
			else{
				isMyTurn = false;
			}
			int d1 = resObj.getByte("d1");
			int d2 = resObj.getByte("d2");
			this.d1 = d1;
			this.d2 = d2;
			remainingDice[0] = resObj.getByte("e1");
			remainingDice[1] = resObj.getByte("e2");
			remainingDice[2] = resObj.getByte("e3");
			remainingDice[3] = resObj.getByte("e4");
			// Only currtime is taken from the server here; maxtime keeps the value the last
			// playerTimer set, so the pie's fraction is measured against that.
			currtime = resObj.getLong("rm");
			deSelect();
			
			byte[] inwhites = resObj.getByteArray("wh");
			byte[] inblacks = resObj.getByteArray("bl");

				// Clearing the queue means ignoreInput will not be reset by drawSelf, so it is
				// reset here.
				animQueue.clear();
				ignoreInput = false;

			// Expects both arrays to hold at least 26 entries.
			for (int i = 0 ; i <= 25 ; i++){
				whites[i] = inwhites[i];
				blacks[i] = inblacks[i];
				renderWhites[i] = inwhites[i];
				renderBlacks[i] = inblacks[i];
			}

			// Every button flag is reset, and only the ones that belong to the player's own turn
			// are restored from the message below.
			UIawaitingSubmit = false;
			UIsubmitSent = false;
			UIforfitSent = false;
			UIundoSent = false;
			UIawaitingShuffle = false;
			UIshuffleSent = false;
			UIawaitingReady = false;
			UIreadySent = false;
			if (isMyTurn){
				inBearOff = resObj.getBool("bo");
				isFirstMove = resObj.getBool("fm");
				isFirstRoll = resObj.getBool("fr");
				offHeadAllowance = resObj.getInt("hm");
				byteArrayToIntegerList(allowedSourceDice1,resObj.getByteArray("sd1"));
				byteArrayToIntegerList(allowedSourceDice2,resObj.getByteArray("sd2"));
				UIawaitingShuffle = resObj.getBool("as");
				UIawaitingSubmit = resObj.getBool("ab");
				// While awaiting a shuffle no roll exists yet, so the dice are zeroed and drawDice
				// hides them.
				if (UIawaitingShuffle){
					this.d1 = 0;
					this.d2 = 0;
				}
			}
			drawDice();
			drawUIButtons();
		}else if (command.equals("UNDO")){
			// UNDO answers this player's own undo request, and MUND reports the opponent's; each
			// handler ignores the other player's id.
			int id = resObj.getByte("id");
			if (id == playerColor){
				byte[] play = resObj.getByteArray("pl");
				byte[] unhits = resObj.getByteArray("uh");
				
				received_undoResult(id,play,unhits,resObj);
			}
		}
		else if (command.equals("MUND")){
			int id = resObj.getByte("id");
			if (id != playerColor){
				byte[] play = resObj.getByteArray("pl");
				byte[] unhits = resObj.getByteArray("uh");
				
				received_undoFromOpponent(id,play,unhits,resObj);
			}
		}
		
	}
	
	/**
	 * Formats seconds as mm:ss and drops whole hours, so 125 gives "02:05" and 3725 also gives
	 * "02:05".
	 */
	private String secondsToMinuteSecond(int tseconds){
		int minutes = (tseconds % 3600) / 60;
		int seconds = tseconds % 60;
		return String.format("%02d", minutes)+":"+String.format("%02d", seconds);
	}

	/**
	 * p1 must be the white player and p2 the black player, as the rest of the class reads them.
	 */
	protected void setPlayers(String p1,String p2){
		this.p1 = p1;
		this.p2 = p2;
	}
	
	/**
	 * Toggles the side menu; collapsing takes 200 ms.
	 */
	protected void menuClicked(){
		if (UIextended)
			collapse(200);
		else
			extend();
	}
	/**
	 * Asks the server for a full UPDT resync, only while a round runs; the reply is handled by
	 * processCommand.
	 */
	protected void requestUpdate(){
		if (UIroundStarted){
			// The send runs on its own thread, as for every request in this class, so the caller
			// is never blocked by networking.
			new Thread(){
				public void run(){
					tawleClassRef.sfsManager.sfsClient.send( new ExtensionRequest("UPDT", null, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId)) );
				}
			}.start();
		}
	}

	/**
	 * The flag is set before sending so the redraw disables the button at once; doMyTurn or an
	 * UPDT clears it.
	 */
	protected void shuffleClicked(){
		UIshuffleSent = true;
 		new Thread(){
			public void run(){
				tawleClassRef.sfsManager.sfsClient.send( new ExtensionRequest("SHFL", null, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId)) );
			}
		}.start();
		drawUIButtons();
	}
	/**
	 * Disables the ready button until showReady or an UPDT resets the flag.
	 */
	protected void sendReady(){
		UIreadySent = true;
		drawUIButtons();
		new Thread(){
			public void run(){
				tawleClassRef.sfsManager.sfsClient.send( new ExtensionRequest("REDY", null, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId)) );
			}
		}.start();
	}
	
	/**
	 * Disables submit until enableSubmit or an UPDT resets the flag.
	 */
	protected void sendSubmit(){
		UIsubmitSent = true;
		drawUIButtons();
		new Thread(){
			public void run(){
				tawleClassRef.sfsManager.sfsClient.send( new ExtensionRequest("SBMT", null, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId)) );
			}
		}.start();
	}
	
	/**
	 * The local selection is dropped at once; UIundoSent blocks new selections until
	 * received_undoResult or an UPDT clears it.
	 */
	protected void undo(){
		UIundoSent = true;
		selectedPosition = -1;
		allowedPlays.clear();
		drawUIButtons();
		new Thread(){
			public void run(){
				tawleClassRef.sfsManager.sfsClient.send( new ExtensionRequest("UNDO", null, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId)) );
			}
		}.start();
	}
	
	/**
	 * Marks the player as not busy through a buddy variable, resets the round flags and either
	 * shows the ready button (auto 0) or starts a countdown of t seconds; the menu is opened.
	 */
	private void RoundReady(short currentRound,short auto,short t) {
		try{
			List<BuddyVariable> vars = new ArrayList<BuddyVariable>();
			vars.add(new SFSBuddyVariable("busy", "0"));
			tawleClassRef.sfsManager.sfsClient.send(new SetBuddyVariablesRequest(vars));
		}catch (Exception e){}
		UIgameEnded = false;
		UIroundStarted = false;
		this.currentRound = currentRound;
		drawRoundInfo();
		if (auto == 0)
			showReady();
		else
			startRoundTimer(t);
		extend();
	}
	
	/**
	 * Shared end-of-round cleanup: the player is marked not busy, every turn and round flag is
	 * cleared and both clocks stop.
	 */
	private void roundEnded(){
		try{
			List<BuddyVariable> vars = new ArrayList<BuddyVariable>();
			vars.add(new SFSBuddyVariable("busy", "0"));
			tawleClassRef.sfsManager.sfsClient.send(new SetBuddyVariablesRequest(vars));
		}catch (Exception e){}
		UIawaitingShuffle = false;
		UIawaitingSubmit = false;
		UIroundStarted = false;
		
		UIawaitingReady = false;
		isMyTurn = false;
		drawUIButtons();
		cancelRoundTimer();
		cancelPlayerTimer();
	}

	/**
	 * Setting the reference to null is what hides the clock pie, since drawSelf draws it only
	 * while playerTimer is non-null.
	 */
	private void cancelPlayerTimer(){
		if (playerTimer != null)
			playerTimer.cancel();
		playerTimer = null;
	}
	private void cancelRoundTimer(){
		if (roundTimer != null)
			roundTimer.cancel();
		roundTimer = null;
		drawRoundInfo();
	}
	
	/**
	 * Counts down one second per tick and reports the value through updateRoundTime; it never
	 * stops itself and runs until cancelRoundTimer.
	 */
	private class roundTimer extends TimerTask{
		int maxtime;
		public roundTimer(short maxt){
			maxtime = maxt;
		}
		/**
		 * The first run is immediate, so the first value reported is the starting time minus one.
		 */
		public void run(){
			maxtime-- ;
			updateRoundTime((short) maxtime);
		}
	}
	
	/**
	 * Timer ticks run on a background thread, so the value is stored on the UI thread.
	 */
	protected void updateRoundTime(final short t){
		tawleClassRef.runOnUiThread(new Runnable(){
			public void run(){
				roundTimeLeft = t;
				drawRoundInfo();
			}
		});
	}
	
	/**
	 * Runs the current turn's clock by writing the shared maxtime and currtime fields instead of
	 * fields of its own.
	 */
	private class playerTimer extends TimerTask{

		public playerTimer(int maxt){
			maxtime = maxt;
			currtime = maxtime;
		}
		/**
		 * Each 500 ms tick refreshes the labels, then takes 0.5 s off the turn and off the active
		 * player's total; a 30 s turn lasts 60 ticks, after which the task stays scheduled but
		 * idle.
		 */
		public void run(){
			if (currtime > 0){
				updateTimersUI();
				currtime = currtime - 0.5f;
				if (isMyTurn)
					totalTimes[playerColor]-=0.5f;
				else
					totalTimes[1-playerColor]-=0.5f;
			}
		}
	}
	
	/**
	 * The timer is a daemon and fires at a fixed rate, with the first tick right away.
	 */
	private void startPlayerTimer(int t){
		playerTimer = new Timer("RoundWatcher",true);
		playerTimer.scheduleAtFixedRate(new playerTimer(t), 0, CLOCKSTEP);
	}
	
	private void startRoundTimer(short t){
		roundTimer = new Timer("RoundWatcher",true);
		roundTimer.scheduleAtFixedRate(new roundTimer(t), 0, 1000);
	}
	/**
	 * Logs a start event, stops the ready countdown, marks the player busy, sets the round flags,
	 * closes the menu and loads the starting stones.
	 */
	private void RoundStarted(byte[] ws,byte[] bs){
		
		try{
			EasyTracker easyTracker = EasyTracker.getInstance(tawleClassRef);
			easyTracker.send(MapBuilder.createEvent("matches", "start", "", null).build());
		}catch (Exception e){}
		
		cancelRoundTimer();
		try{
			List<BuddyVariable> vars = new ArrayList<BuddyVariable>();
			vars.add(new SFSBuddyVariable("busy", "1"));
			tawleClassRef.sfsManager.sfsClient.send(new SetBuddyVariablesRequest(vars));
		}catch (Exception e){}
		
		UIgameEnded = false;
		UIroundStarted = true;
		UIforfitSent = false;
		UIawaitingReady = false;
		collapse(200);
		newRound(ws,bs);
	}
	private void showReady() {
		UIawaitingReady = true;
		UIreadySent = false;
		drawUIButtons();
	}
	/**
	 * A null white array leaves the board untouched; the turn is not the player's until a SHFL
	 * says so.
	 */
	private void newRound(byte[] ws,byte[] bs) {
		inBearOff = false;
		selectedPosition = -1;
		isMyTurn = false;
		allowedPlays.clear();

		if (ws != null){
			initStones(ws,bs);
		}
	}
	
	/**
	 * Copies the starting counts into both the logical and render arrays so nothing is animated;
	 * both arrays must hold 26 entries.
	 */
	private void initStones(byte[] whiteStones,byte[] blackStones){
		for (int i = 0 ; i < 26 ; i ++){
			whites[i] = whiteStones[i];
			renderWhites[i] = whiteStones[i];
		}
		for (int i = 0 ; i < 26 ; i++){
			blacks[i] = blackStones[i];
			renderBlacks[i] = blackStones[i];
		}
	}
	
	/**
	 * Writes a fixed layout in both the logical and render arrays.
	 */
	private void initsStones(){
		for (int i = 0; i<26;i++){
			whites[i]=0;
			blacks[i]=0;
			renderWhites[i] = 0;
			renderBlacks[i] = 0;
		}

		
		whites[1]=15;
		blacks[13] = 15;
		
		//white: 15 stones in position 1 (head)
		// black: 15 stones in position 13 (head)
		renderWhites[1] = 15;
		renderBlacks[13] = 15;
	}
	/**
	 * Ends the round, plays win or loss sound 1 or 2 and shows a result alert.
	 */
	private void RoundWon(int winner,int p1score,int p2score) {
		roundEnded();
		updateScores(p1score,p2score);
		if (playerColor == winner){
			playSound(1,1.0f);
			tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.congrat), "You won this game!");
		}else{
			playSound(2,1.0f);
			tawleClassRef.generalAlert("You Lost", "You lost this game!");
		}
	}
	/**
	 * Logs the end reason as the analytics action, ends the round, refreshes both players'
	 * profiles and shows a result dialog; endGame runs right after the dialog is shown, not after
	 * it is answered.
	 */
	private void MatchWon(int winner,int p1score,int p2score, final boolean rematchAllowed, String reason) {
		
		try{
			EasyTracker easyTracker = EasyTracker.getInstance(tawleClassRef);
			easyTracker.send(MapBuilder.createEvent("matches", reason, "", null).build());
		}catch (Exception e){}
		
		roundEnded();
		tawleClassRef.startMyUserDataFetch();
		startOpponentDataFetch();
		updateScores(p1score,p2score);
		
		// Forfeit and leaving each have their own winning text; any other reason keeps the
		// default.
		String message = tawleClassRef.getResources().getString(R.string.wonmatch);
		if (reason.equals("forfeit")){
			message = tawleClassRef.getResources().getString(R.string.wonmatchfor);
		}else if (reason.equals("left")){
			message = tawleClassRef.getResources().getString(R.string.wonmatchleft);
		}

		if (playerColor == winner){
			// A win with a stake above zero plays sound 8 instead of sound 1.
			if (stake > 0)
				playSound(8,1.0f);
			else 
				playSound(1,1.0f);
			if (rematchAllowed)
				tawleClassRef.twoButtonPrompt(tawleClassRef.getResources().getString(R.string.congrat), message, tawleClassRef.getResources().getString(R.string.rematch) , tawleClassRef.getResources().getString(R.string.no) , new callbackInterface() {
					@Override
					public void yesCallback() {
						try{
							tawleClassRef.showFullAd();
						}catch (Exception e){}
					}
					
					@Override
					public void noCallback() {
						// Declining a rematch marks the game ended before the activity goes back.
						UIgameEnded = true;
						tawleClassRef.doBack();
					}
				});
				 
			else
				tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.congrat),message);
		}else{
			playSound(2,1.0f);
			if (rematchAllowed)
				tawleClassRef.twoButtonPrompt(tawleClassRef.getResources().getString(R.string.sorry), tawleClassRef.getResources().getString(R.string.lostdescrematch), tawleClassRef.getResources().getString(R.string.rematch) , tawleClassRef.getResources().getString(R.string.no) , new callbackInterface() {
					@Override
					public void yesCallback() {
					}
					
					@Override
					public void noCallback() {
						UIgameEnded = true;
						tawleClassRef.doBack();
					}
				});
			else
				tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.sorry), tawleClassRef.getResources().getString(R.string.lostdesc));
		}
		endGame();
	}
	
	private void updateScores(int p1score,int p2score){
	}
	
	/**
	 * Replaces the opponent's name with a notice, hides their avatar, alerts the player and ends
	 * the game.
	 */
	private void opponentLeft() {
		if (UIView != null){
			((TextView)UIView.findViewById(R.id.hisname)).setText(tawleClassRef.getResources().getString(R.string.opponentleft));
			((ImageView)UIView.findViewById(R.id.hisav)).setVisibility(View.INVISIBLE);
		}
		tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.opponentleft), tawleClassRef.getResources().getString(R.string.opponentleftdesc));
		endGame();
	}
	
	/**
	 * Opens the menu and hides turn controls; UIgameEnded tells other code the match is over.
	 */
	private void endGame() {
		UIgameEnded = true;
		UIawaitingReady = false;
		isMyTurn = false;
		extend();
		drawUIButtons();
	}
	/**
	 * Starts a new turn: the dice are hidden until the next roll, any submit prompt is withdrawn
	 * and the turn goes to whichever player pid names, with t as its time limit.
	 */
	private void shuffleRequest(int pid,int t){
		setDiceUnknown();
		UIawaitingSubmit = false;
		if (pid == playerColor){ // my request answered?
			doMyTurn(t);
		}
		else{
			doHisTurn(t);
		}
	}
	/**
	 * Resets isFirstMove, restarts the turn clock with t seconds and shows the shuffle button.
	 */
	private void doMyTurn(int t){
		playSound(6,1.0f);
		isMyTurn = true;
		isFirstMove = true;
		cancelPlayerTimer();
		startPlayerTimer(t);
		UIawaitingShuffle = true;
		UIshuffleSent = false;
		drawUIButtons();
	}
	/**
	 * Runs the opponent's turn clock so the pie and their total tick down.
	 */
	private void doHisTurn(int t){
		isMyTurn = false;
		cancelPlayerTimer();
		startPlayerTimer(t);
		UIawaitingShuffle = false;
		drawUIButtons();
	}
	/**
	 * Stores the faces and redraws; sound 7 is muted while animations are paused.
	 */
	private void setDiceRequest(int die1,int die2) {
		playSound(7,1.0f);
		d1=die1;
		d2=die2;
		drawDice();
	}
	/**
	 * Swaps the shuffle prompt for the submit button.
	 */
	private void enableSubmit(){
		UIawaitingSubmit = true;
		UIsubmitSent = false;
		UIawaitingShuffle = false;
		drawUIButtons();
	}

	private void setDiceUnknown() {
		d1 = 0;
		d2 = 0;
		drawDice();
	}

	/**
	 * Only sets the flag; the button is disabled at the next drawUIButtons call.
	 */
	protected void sendForfit() {
		UIforfitSent = true;
		new Thread(){
			public void run(){
				tawleClassRef.sfsManager.sfsClient.send( new ExtensionRequest("FRFT", null, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId)) );
			}
		}.start();
	}
	
	/**
	 * Taps on the player's turn drive a small state machine: with nothing selected a point is
	 * tried as a source, tapping the selected point drops it, another point is tried as a
	 * destination, and a tap off any point deselects.
	 */
	protected void checkTouchDown(float x, float y){
		if (isMyTurn){
			int pos = xyToPosition(x, y);
			if (pos > -1){
				if (selectedPosition == -1)
					trySelectSource(pos);
				else{
					if (pos == selectedPosition){
						playSound(4,1.0f);
						deSelect();
					}
					else{
						trySelectTarget(selectedPosition,pos);
					}
				}
			}else{
				playSound(4,1.0f);
				deSelect();
			}
		}
	}


	/**
	 * Clears the highlight and the destination list; the source lists are left alone.
	 */
	private void deSelect() {
		selectedPosition = -1;
		allowedPlays.clear();
	}
	
	/**
	 * Rebuilds the source lists after a local move from remainingDice[0] and [1] only, testing
	 * every point 1-24 against a copy of the board; if neither die can be played anywhere, submit
	 * is offered.
	 */
	private void populateAllowedStarts(){
		allowedSourceDice1.clear();
		allowedSourceDice2.clear();
		int[] whitesCopy = Arrays.copyOf(whites,whites.length);
		int[] blacksCopy = Arrays.copyOf(blacks,blacks.length);
		int die;
		die = remainingDice[0];
		if (die > 0)
		for (int i = 1; i <= 24; i++){
			
			int startPos = i;
			// Black's track runs 13 to 24, wraps to 1 and goes up to 12 before leaving; from 20
			// with a 6 the raw 26 becomes 2, and from 10 with a 5 the raw 15 becomes 13-15 = -2, a
			// move off the board.
			int destination = i + playDirection*die;
			
			// black's track wraps around the board
			if (playerColor == BLACK){
				if ((startPos >= 13 && destination > 24)){
					destination = destination-24;
				}
				if ((startPos <= 12 && destination > 12)){
					destination =  13 - destination;
				}
			}
			// fromisok is false, so points without the player's own stones are rejected.
			if (isLegalMove(whitesCopy, blacksCopy,startPos,destination,false) > 0)
				allowedSourceDice1.add(new Integer(startPos));
		}
		
		die = remainingDice[1];
		if (die > 0)
		for (int i = 1; i <= 24; i++){
			
			int startPos = i;
			int destination = i + playDirection*die;
			
			// black's track wraps around the board
			if (playerColor == BLACK){
				if ((startPos >= 13 && destination > 24)){
					destination = destination-24;
				}
				if ((startPos <= 12 && destination > 12)){
					destination =  13 - destination;
				}
			}
			if (isLegalMove(whitesCopy, blacksCopy,startPos,destination,false) > 0)
				allowedSourceDice2.add(new Integer(startPos));
		}
		
		if ((allowedSourceDice2.size() == 0) && (allowedSourceDice1.size() == 0)){
			enableSubmit();
			drawUIButtons();
		}
	}
	
	/**
	 * Ignored while an undo is pending; a point listed for neither die is rejected quietly,
	 * otherwise it becomes selected and every reachable play from it is collected into
	 * allowedPlays.
	 */
	private void trySelectSource(int pos) {
		if (!UIundoSent){
			if (allowedSourceDice1.indexOf(new Integer(pos)) > -1)
				selectedPosition = pos;
			else if (allowedSourceDice2.indexOf(new Integer(pos)) > -1)
				selectedPosition = pos;
			else
				return;
			playSound(3,1.0f);
			
			allowedPlays.clear();
			int[] whitesCopy = Arrays.copyOf(whites,whites.length);
			int[] blacksCopy = Arrays.copyOf(blacks,blacks.length);
			// On the first move the chain tries the first die and then the rest in slot order, so
			// doubles can chain up to four steps, and a separate chain starts from the second die
			// followed by the first.
			if (isFirstMove){
				if (allowedSourceDice1.indexOf(new Integer(pos)) > -1)
					iterateAllowedPlays(whitesCopy,blacksCopy,pos, remainingDice[0],remainingDice[1],remainingDice[2],remainingDice[3], null);
				if (allowedSourceDice2.indexOf(new Integer(pos)) > -1)
					iterateAllowedPlays(whitesCopy,blacksCopy,pos, remainingDice[1],remainingDice[0],0,0, null);
			}
			else{
				// On later moves the same chains are built from pos, once for each point holding
				// the player's stones; the second-die chain is skipped when both remaining values
				// are equal.
				for (int i = 1; i<= 24;i++){
					int[] mystones;
					if (playerColor == WHITE){
						mystones = whites;
					}
					else{
						mystones = blacks;
					}
					
					if (mystones[i] > 0){
						if (remainingDice[0] != 0)
							iterateAllowedPlays(whitesCopy,blacksCopy,pos, remainingDice[0],remainingDice[1],remainingDice[2],remainingDice[3], null);
						if (remainingDice[1] != 0 && remainingDice[1] != remainingDice[0])
							iterateAllowedPlays(whitesCopy,blacksCopy,pos, remainingDice[1],remainingDice[0],0,0, null);
					}
				}
			}
		}
	}

	/**
	 * Works out the pip length of each step of a play and zeroes the last die slot holding that
	 * value, scanning from slot 3 down so doubles use slots 3, 2, 1, 0 in that order.
	 */
	private void deductDice(byte[] steps) {
		for (int i = 0; i < steps.length - 1; i++){
			int value = -1;
			if (playerColor == BLACK){
				// Black's wraps: 22 to 3 is 24-22+3 = 5 pips, and leaving from 10 to -2 is
				// 12-10+(1-(-2)) = 5 pips.
				if ((steps[i] >= 13) && (steps[i+1] <= 12))
					value = 24-steps[i]+steps[i+1];
				else if ((steps[i] <= 12) && (steps[i+1] <= 0))
					value = 12-steps[i]+(1-steps[i+1]);
				else
					value = Math.abs(steps[i]-steps[i+1]);
			}else{
				value = Math.abs(steps[i]-steps[i+1]);
			}
			// A step whose length matches no slot clears nothing.
			if (value > 0)
				for ( int j = remainingDice.length-1;j >= 0;j-- )
					if (remainingDice[j] == value){
						remainingDice[j] = 0;
						break;
					}
		}
		drawDice();
	}
	
	/**
	 * White may bear off once slots 0-18 are empty, which leaves all its stones on 19-24 or 25;
	 * black may once 13-24 and 1-6 are empty, which leaves its stones on 7-12 or 0.
	 */
	private void checkBearOff(){
		boolean canBearOffTest = true;
		if (playerColor == WHITE){
			for (int i = 0; i <19 ;i++) // check to see if can bear off
				if (whites[i] != 0)
					canBearOffTest = false;
		}else{
			for (int i = 13; i <= 24 ;i++) // check to see if can bear off
				if (blacks[i] != 0)
					canBearOffTest = false;
			for (int i = 1; i <= 6 ;i++) // check to see if can bear off
				if (blacks[i] != 0)
					canBearOffTest = false;
		}
		inBearOff = canBearOffTest;
	}
	
	/**
	 * True while an animation is in progress; drawSelf sets and clears it, and trySelectTarget
	 * ignores taps while it is set.
	 */
	private boolean ignoreInput = false;
	/**
	 * Commits the first allowed play whose cleaned destination is the tapped point: dice are
	 * deducted, each step is animated and applied, head moves are counted, bear-off and sources
	 * are recomputed, and the play is sent as a MOVE request.
	 */
	private void trySelectTarget(int from, int to) {
		if (!ignoreInput){
			for (int i = 0;i<allowedPlays.size();i++)
				if (allowedPlays.get(i).getCleanDestination() == to){
				
					Play thisplay = allowedPlays.get(i);
					deductDice(allowedPlays.get(i).steps);
					for (int j = 0;j<thisplay.steps.length-1;j++){
						int f = thisplay.steps[j];
						int t = thisplay.steps[j+1];
						doAnimateLocalMove(f,t,playerColor);
						// A hit flag on a step sends the opponent's stone off its point, black
						// stones to slot 25 and white ones to slot 0.
						if (thisplay.getHitByte()[j+1] > 0)
							if (playerColor == WHITE)
								doAnimateLocalMove(t,25,BLACK);
							else
								doAnimateLocalMove(t,0,WHITE);
						// Each step that starts on the player's head uses up one of this turn's
						// head moves.
						if ((playerColor == BLACK) && (f == 13)){
							offHeadAllowance--;
						}
						if ((playerColor == WHITE) && (f == 1)){
							offHeadAllowance--;
						}
				
					}
					checkBearOff();
					// May call enableSubmit when no die is playable any more.
					populateAllowedStarts();
					// The request is built before deSelect, because deSelect clears allowedPlays
					// and the play at index i would be lost.
					ISFSObject params = new SFSObject();
					params.putByteArray("p", allowedPlays.get(i).steps);
					params.putByteArray("h", allowedPlays.get(i).getHitByte());
					deSelect();
					tawleClassRef.sfsManager.sfsClient.send( new ExtensionRequest("MOVE", params, tawleClassRef.sfsManager.sfsClient.getRoomById(tawleClassRef.gameRoomId)) );
					return;
				}
			
			// A tap on a point no allowed play reaches plays sound 4 and drops the selection.
			playSound(4,1.0f);
			deSelect();
		}
	}

	/**
	 * Replays the opponent's steps through the same animation path as local moves, then takes the
	 * remaining dice from the server.
	 */
	private void received_moveRequest(int pid,byte[] play,byte[] hits,ISFSObject resObj) {
		for (int j = 0;j<play.length-1;j++){
			int f = play[j];
			int t = play[j+1];

			doAnimateLocalMove(f,t,pid);
			if (hits[j+1] > 0)
				if (pid == WHITE)
					doAnimateLocalMove(t,25,BLACK);
				else
					doAnimateLocalMove(t,0,WHITE);
		}
		remainingDice[0] = resObj.getByte("e1");
		remainingDice[1] = resObj.getByte("e2");
		remainingDice[2] = resObj.getByte("e3");
		remainingDice[3] = resObj.getByte("e4");
		drawDice();
	}
	
	/**
	 * Walks the steps backward, so play [1,4,7] moves 7 to 4 and then 4 to 1; a captured stone
	 * flagged at a step comes back from slot 25 or 0 to that step's point.
	 */
	private void received_undoResult(int pid,byte[] play,byte[] unhits,ISFSObject resObj) {
		for (int j = play.length-1;j>0;j--){
			int f = play[j];
			int t = play[j-1];

			doAnimateLocalMove(f,t,pid);
			if (unhits[j] > 0)
				if (pid == WHITE)
					doAnimateLocalMove(25,f,BLACK);
				else
					doAnimateLocalMove(0,f,WHITE);
		}
		// The server's turn state is read after the animation calls because those calls set
		// isFirstMove to false; the server value overrides it.
		isFirstMove = resObj.getBool("fm");
		offHeadAllowance = resObj.getInt("hm");
		UIundoSent = false;
		byteArrayToIntegerList(allowedSourceDice1,resObj.getByteArray("sd1"));
		byteArrayToIntegerList(allowedSourceDice2,resObj.getByteArray("sd2"));
		remainingDice[0] = resObj.getByte("e1");
		remainingDice[1] = resObj.getByte("e2");
		remainingDice[2] = resObj.getByte("e3");
		remainingDice[3] = resObj.getByte("e4");
		inBearOff = resObj.getBool("bo");
		drawDice();
		UIawaitingSubmit = false;
		drawUIButtons();
	}
	
	/**
	 * Reverses the opponent's steps the same way, but touches only the dice, since none of the
	 * player's turn state changes.
	 */
	private void received_undoFromOpponent(int pid,byte[] play,byte[] unhits,ISFSObject resObj) {
		for (int j = play.length-1;j>0;j--){
			int f = play[j];
			int t = play[j-1];

			doAnimateLocalMove(f,t,pid);
			if (unhits[j] > 0)
				if (pid == WHITE)
					doAnimateLocalMove(25,f,BLACK);
				else
					doAnimateLocalMove(0,f,WHITE);
		}
		remainingDice[0] = resObj.getByte("e1");
		remainingDice[1] = resObj.getByte("e2");
		remainingDice[2] = resObj.getByte("e3");
		remainingDice[3] = resObj.getByte("e4");
			
		drawDice();
	}
	
	/**
	 * Clamps the target to 0-25, then either queues an animated move or, when paused, applies it
	 * straight to the render arrays; the logical arrays are always updated at once.
	 */
	private void doAnimateLocalMove(int from,int to,int player){
			if (to>25)
				to = 25;
			if (to<0)
				to = 0;
			// Any move of the player's own color counts as the turn's first move having happened,
			// which shows the undo button.
			if (player == playerColor){
				isFirstMove = false;
				drawUIButtons();
			}
			if (animationPaused == false){
				playSound(5,1.0f);
				Move m = new Move(from,to,player);
				// The start point is the top stone of the source stack, stack minus one, and the
				// end point is the next free place on the target stack, both measured on the
				// render arrays.
				XY fromPoint = positionToXY(from, stonesStack(from,player)-1,player);
				XY toPoint = positionToXY(to, stonesStack(to,player),player);
				m.fromx = fromPoint.x;
				m.fromy = fromPoint.y;
				m.tox = toPoint.x;
				m.toy = toPoint.y;
				animQueue.add(m);
			}
			else
			{
				doMove(renderWhites, renderBlacks, from, to, player);
			}
			doMove(whites, blacks, from, to, player);
	}
	
	/**
	 * does an actual LOCAL move command (from,to) by color (black,white)
	 * the target is clamped to 0-25
	 * @param from
	 * @param to
	 */
	private void doMove(int[] whites,int[] blacks,int from, int to, int player){
		if (to<0)
			to = 0;
		try{
			if (to>25)
				to = 25;
			// An unknown player id changes nothing; an out-of-range source throws before the
			// target is increased, and the exception is swallowed, so the arrays stay consistent.
			if (player == WHITE){
				whites[from]--;
				whites[to]++;
			}
			else if (player == BLACK){
				blacks[from]--;
				blacks[to]++;
			}
		}catch (Exception e){}
	}
	
	/**
	 * Depth-first search over the die sequence: each legal step becomes a Play, a new one or an
	 * extension of previousplay, is added to allowedPlays and is applied to fresh copies, and the
	 * search recurses with the remaining dice shifted left until a die value is 0.
	 */
	private void iterateAllowedPlays(int[] whites, int[] blacks,int startPos,int step1,int step2,int step3,int step4, Play previousplay){
		int destination;
		if (step1 == 0)
			return;
		// Only points 1-24 can start a step, so a chain stops once a stone has left the board.
		if (!( (startPos >= 1) && (startPos <= 24) ))
			return;
		destination = startPos + playDirection*step1;
		// Same remapping of black's wrap as in populateAllowedStarts.
		if (playerColor == BLACK){
			if ((startPos >= 13 && destination > 24)){
				destination -= 24;
			}
			if ((startPos <= 12 && destination > 12)){
				destination =  13 - destination;
			}
		}
		// Off-range destinations end only chained steps; a first step is still checked by
		// isLegalMove, which rejects it.
		if ((destination < 0 || destination > 25) && previousplay != null)
			return;
		// fromisok is true because the source of a chained step was filled only in the copies
		// passed down.
		int res = isLegalMove(whites, blacks, startPos, destination,true);
		
		if  (res > 0){
			
			// The hit flag is res minus one.
			int ishit = res-1;
			Play play;
			if (previousplay == null)
				play = new Play(startPos, destination, ishit);
			else
				play = new Play(previousplay, destination, ishit);
			
			allowedPlays.add(play);
			// Fresh copies per branch keep sibling branches from seeing each other's moves; the
			// caller's arrays are never changed here.
			int wc[] = new int[26];
			int bc[] = new int[26];
			for (int i = 0;i<26;i++){
				wc[i] = whites[i];
				bc[i] = blacks[i];
			}
			doMove(wc, bc, startPos, destination, playerColor);

			// With doubles of 4 from point 1 this yields 1→5, then 5→9, 9→13 and 13→17, each
			// stored as its own Play.
			iterateAllowedPlays(wc,bc,destination,step2,step3,step4,0, play);
		}
	}

	/**
	 * Returns 0 when blocked, 1 when free and 2 when the destination holds a single opposing
	 * stone; bearing off needs inBearOff, and a stone in the player's slot 0 or 25 must move
	 * first.
	 */
	private int DepreciatedcanMoveTo(int[] whites, int[] blacks,int destination,int from){
		if (destination>=25 && playerColor == WHITE) // bearing off
			return inBearOff ? 1 : 0;
		else if (destination<=0 && playerColor == BLACK) // bearing off
			return inBearOff ? 1 : 0;
		int[] myStones;
		int[] hisStones;
		
		if (playerColor == WHITE){
			myStones = whites;
			hisStones = blacks;
			if (myStones[0] > 0){ // head is occupied
				if (from != 0)
					return 0;
			}
		}
		else{
			myStones = blacks;
			hisStones = whites;
			if (myStones[25] > 0){ // head is occupied
				if (from != 25)
					return 0;
			}
		}
		
		if (myStones[destination] < 0){ // no stones  
			return 0;
		}else if ((hisStones[destination] > 1)){ // blocked
			return 0;
		}else if((hisStones[destination] == 1) && (destination < 25) && (destination > 0)){ // can hit
			return 2;
		}else{									 // can move
			return 1;
		}
	}
	
	/**
	 * Returns 1 when the player's stone can move from fromPosition to destination on the given
	 * arrays, and 0 otherwise.
	 */
	private int isLegalMove(int[] whites, int[] blacks,int fromPosition,int destination,boolean fromisok){
		int[] myStones;
		int[] hisStones;
		if ((fromPosition < 1) || (fromPosition > 24)){
			return 0; // out of range
		}
		if (playerColor == WHITE){
			myStones = whites;
			hisStones = blacks;
			// Head moves are limited by offHeadAllowance, which trySelectTarget counts down and
			// the server resets.
			if ( (fromPosition == 1) && (offHeadAllowance < 1) )
				return 0; // no more moves off the head allowed this turn
		}
		else{
			myStones = blacks;
			hisStones = whites;
			if ( (fromPosition == 13) && (offHeadAllowance < 1) )
				return 0; // no more moves off the head allowed this turn
		}
		
		if (myStones[fromPosition] == 0 && !fromisok)
			return 0; // cannot move from here
	    //from here on, we know we have stones to move from fromPosition
		
		if ((destination <= 0)){
			// Black may land exactly on 0 in bear-off; it may overshoot only if no black stones
			// sit on points 7 to from-1; from 11 with stones on 8, a 5 reaches -3 and is refused,
			// while from 8 with a 6 reaches -1 and is allowed when 7 is empty.
			if (playerColor == BLACK && inBearOff){
				if (destination == 0)
					return 1;
				for (int i = fromPosition-1;i>=7;i--)
					if (myStones[i] > 0)
						return 0;
				return 1;
				
			}
		}
		else if ((destination >= 25 )){
			// White lands exactly on 25 freely; an overshoot from 23 with a 6 is refused while any
			// white stone sits on 19-22.
			if (playerColor == WHITE && inBearOff){
				if (destination == 25)
					return 1;
				for (int i = fromPosition-1;i>18;i--)
					if (myStones[i] > 0)
						return 0;
				return 1;
			}
		}else if (myStones[destination] < 0){ // no stones  
			return 0;
		}else if ((hisStones[destination] > 0)){ // blocked
			// Any opposing stone, even a single one, blocks the point.
			return 0;
		}else if (isPrimeIllegal(whites, blacks, fromPosition, destination)){ // move would build an illegal prime
			return 0;
		}else{		// can move
			return 1;
		}
		// Reached by moves off the board while bear-off is not open to this color.
		return 0;
	}
	
	/**
	 * Plays the move on a copy of the player's own stones, then looks for six occupied points in a
	 * row in the first half of that color's track, points 1-12 for white and 13-24 for black; the
	 * block is illegal unless an opposing stone lies beyond it in that half or in the opponent's
	 * end slot.
	 */
	protected boolean isPrimeIllegal(int[] whites, int[] blacks,int potentialfrom, int potentialTo){
		int[] myStones;
		int[] hisStones;
		if (playerColor == WHITE){
			myStones = whites;
			hisStones = blacks;
		}
		else{
			myStones = blacks;
			hisStones = whites;
		}
		// a six-point prime is illegal unless an opponent stone lies ahead of it
		
		//copy position array
		int[] futurePositions = new int[26];
		for (int i = 0;i<myStones.length;i++)
			futurePositions[i] = myStones[i];
		
		// make a move with copied array:
		if (potentialTo > 24)
			potentialTo = 25;
		// Off-board targets are clamped to 0 or 25 so the copy can record them.
		if (potentialTo < 1)
			potentialTo = 0;
		futurePositions[potentialfrom]--;
		futurePositions[potentialTo]++;
		
		int inarow;
		if (playerColor == WHITE){
			inarow = 0;
			for (int i = 1; i<13 ; i++){
				if (futurePositions[i] > 0){
					inarow++;
				}
				else
					inarow = 0;
				// White holding 3-8 after the move reaches six at i=8; with no black on 9-12 and
				// none in slot 0 the move is refused.
				if (inarow == 6){
					// A block ending at point 12 (or 24) has nothing beyond it, so the loop is
					// skipped and the move is refused.
					for (int j = i+1 ;j < 13 ;j++){
						if (hisStones[j] > 0 || hisStones[0] > 0)
							return false;
					}
					return true;
				}
			}
			return false;
		}else{
			inarow = 0;
			for (int i = 13; i<25 ; i++){
				if (futurePositions[i] > 0){
					inarow++;
				}
				else
					inarow = 0;
				if (inarow == 6){
					for (int j = i+1 ;j < 25 ;j++){
						if (hisStones[j] > 0 || hisStones[25] > 0)
							return false;
					}
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * returns the board position that was touched
	 * return -1 if missed
	 * @param x
	 * @param y
	 * @return
	 */
	private int xyToPosition(float x, float y) {
		// Hit-tests the columns first: a tap counts when x is within half a stone width of a
		// column center; any x or y beyond the canvas gives -1.
		int touchPosition = -1;
		if (x > width || y>height)
			return -1;
		for (int i = 0 ; i < 14 ;i++){
			if ((x > width*(stonespositionspercent[i]-stoneWidthPercent/2)) && (x < width*(stonespositionspercent[i]+stoneWidthPercent/2))){
				touchPosition = i;
				break;
			}
		}
		// Column 13 is the head column; it becomes 0 here, so in the bottom band it reads as 25.
		if (touchPosition == 13) // head special position handling.
			touchPosition = 0;
		if (touchPosition == -1)
			return -1;
		
		// Only the top and bottom 35% bands hit points: the top band keeps the column number and
		// the bottom band gives 25 minus it, while the middle returns -1; for white, column 1 is
		// point 1 at the top and point 24 at the bottom.
		if (y > height*0.65)
			touchPosition = 25-touchPosition;
		else if (!(y < height*0.35))
			return -1;

		// Black sees the board turned around: a top tap on column 1 becomes 24 and then 37-24 =
		// 13, its head, and a bottom tap on column 1 becomes 1 and then 13-1 = 12.
		if (playerColor == BLACK){
			touchPosition = 25-touchPosition;
			if (touchPosition < 13 && touchPosition >  0)
				touchPosition =  13 - touchPosition;
			else if (touchPosition < 25 && touchPosition >  0)
				touchPosition = 25-touchPosition + 12;
		}
		return touchPosition;
	}
	
	/**
	 * converts a board position and stack height to screen coordinates
	 * 
	 * @param position
	 * @return
	 */
	private XY positionToXY(int position,int stack,int playerid){
		// Uses the same remapping as xyToPosition, which undoes itself on 1-24 and swaps 0 and 25,
		// so black's point 13 is drawn where white's point 1 is.
		if (playerColor == BLACK){
			position = 25-position;
			if (position < 13 && position >  0)
				position =  13 - position;
			else if (position < 25 && position >  0)
				position = 25-position + 12;
		}
		// Top-row stacks grow downward from the top edge and bottom-row stacks grow upward from
		// the bottom edge.
		int stackdirection = 1 ; // up
		if (position >= 13)
			stackdirection = -1	;// down
		int xposition;
		
		// Points 13-24 and slot 25 use column 25-position on the bottom row, slot 0 uses the head
		// column 13, and points 1-12 use their own column on the top row.
		if (position >= 13) // we are in 2nd section
			xposition =(int) (width*stonespositionspercent[25-position]);
		else if (position == 0)
			xposition =(int) (width*stonespositionspercent[13]);
		else
			xposition =(int) (width*stonespositionspercent[position]);

		int yposition;
		if (position >= 13)
			yposition =(int) (height*(1-heightBoundaryPercent));
		else
			yposition =(int) (height*heightBoundaryPercent);
		
		// Each stone is offset by one third of a diameter, so stones overlap; with width 800 and
		// height 480, position 5 stack 0 lands at x 547 and y (int)(9 + 25.26) = 34, and stack 2
		// at 67.
		yposition = (int) (yposition+(width*stackdirection*(stoneWidthPercent/2 + stack*stoneWidthPercent/3) ) );
		return new XY(xposition,yposition,stackdirection);
	}
	
	/**
	 * Advances by π/15 per frame, so the arrow bob repeats every 30 frames.
	 */
	private double signAngle = 0;
	
	// GRAPHICS
	protected void drawSelf(Canvas canvas){
		// Any exception, such as a null bg or clockRect before initSize, ends drawing for that
		// frame without a crash.
		try{
			int i;
			Rect source = new Rect(0,0,bg.getWidth(),bg.getHeight());
			Rect dest = new Rect(0,0,width,height);
			canvas.drawBitmap(bg, source, dest, null);
			this.signAngle += ((Math.PI)/15);
			
			// draw move if any:
			Move currentAnim = animQueue.peek();
			// Each frame the moving stone covers a quarter of its remaining distance; after
			// MOVEFRAMES frames about 0.75^10 ≈ 5.6% is still left, and the stone snaps to its
			// stack when the move commits.
			if (currentAnim != null){
				// Taps on destinations are ignored while any move is still animating.
				ignoreInput = true;
				animFrame++;
				currentAnim.fromx = (int) ( currentAnim.fromx + ( ((float)currentAnim.tox - currentAnim.fromx) /4f )      );
				currentAnim.fromy = (int) ( currentAnim.fromy + ( ((float)currentAnim.toy - currentAnim.fromy) /4f )      );
				if (currentAnim.player == WHITE)
					drawCircleOnXY(currentAnim.fromx, currentAnim.fromy,0xffffffff,canvas);
				else
					drawCircleOnXY(currentAnim.fromx, currentAnim.fromy,0xff000000,canvas);
				
				
				if (animFrame >= MOVEFRAMES){
					animFrame = 0;
					// Only now does the move reach the render arrays, so stacks drawn below grow
					// and shrink in the same order as the queued moves.
					doMove(renderWhites, renderBlacks, currentAnim.from, currentAnim.to, currentAnim.player);
					animQueue.remove();
					currentAnim = null;
					// The next move's end points are computed now rather than when it was queued,
					// so they reflect the stacks just committed.
					Move n = animQueue.peek();
					if (n != null){
						
						XY fromPoint = positionToXY(n.from, stonesStack(n.from,n.player)-1,n.player);
						XY toPoint = positionToXY(n.to, stonesStack(n.to,n.player),n.player);
						n.fromx = fromPoint.x;
						n.fromy = fromPoint.y;
						n.tox = toPoint.x;
						n.toy = toPoint.y;
						
					}
					else{
						ignoreInput = false;
					}
				}
			}
			
			for (i=0;i<renderWhites.length;i++){
				int addone = 0;
				// A render count of -1 draws one stone of the other color at the bottom of the
				// stack and pushes this color's stones up by one.
				if (renderBlacks[i] == -1){
					drawOnPosition(0xff000000,i,0,canvas,BLACK); // draw black one
					addone = 1;
				}
				// The stone in flight is left out of its source stack so it is not drawn twice.
				int deductOne = 0;
				if (currentAnim != null)
					if (i == (currentAnim.from) && (currentAnim.player == WHITE) )
						deductOne = 1;
				for (int j = 0;j< (renderWhites[i]) - deductOne;j++){
					drawOnPosition(0xffffffff,i, j+addone, canvas,WHITE);
					// At most max+1 stones are drawn; with a maximum of 7, a point holding 12
					// white stones shows eight stones and "12" on the top one.
					if (j+addone == getMaxStackForPosition(i,WHITE))
						break;
				}
				int total = renderWhites[i]+addone - deductOne;
				if (total > getMaxStackForPosition(i,WHITE))
					drawTextOnPosition(0xff000000, i, getMaxStackForPosition(i,WHITE), canvas, ""+(total),WHITE);
			}
		
						
			for (i=0;i<renderBlacks.length;i++){
				int addone = 0;
				if (renderWhites[i] == -1){
					drawOnPosition(0xffffffff,i,0,canvas,WHITE); // draw white one
					addone = 1;
				}
				
				int deductOne = 0;
				if (currentAnim != null)
					if (i == (currentAnim.from) && (currentAnim.player == BLACK) )
						deductOne = 1;
				for (int j = 0;j < (renderBlacks[i]) - deductOne;j++){
					drawOnPosition(0xff000000,i, j+addone, canvas,BLACK);
					if (j+addone == getMaxStackForPosition(i,BLACK))
						break;
				}
				int total = renderBlacks[i]+addone - deductOne;
				if (total > getMaxStackForPosition(i,BLACK))
					drawTextOnPosition(0xffffffff, i, getMaxStackForPosition(i,BLACK), canvas, ""+(total),BLACK);
				
			}
			// Highlights only on the player's turn and between animations: the picked stone and
			// red arrows at each destination, or green arrows at every playable source.
			if (isMyTurn && (currentAnim == null)){
				
				if (selectedPosition > -1){
					drawOnPosition(Color.argb(160, 0, 255, 0),selectedPosition,
							stonesStack(selectedPosition,playerColor)-1,canvas,playerColor);
					for (int t = 0; t < allowedPlays.size(); t++){
						drawArrowsOnPosition(Color.argb(160, 255, 0, 0),allowedPlays.get(t).getCleanDestination(),
								(stonesStack(allowedPlays.get(t).getCleanDestination(),playerColor)+1)-1,-1,canvas,2,3f,0,playerColor);
					}
					
				}
				else{
					if (allowedSourceDice1 != null){
						for ( int j = 0; j<allowedSourceDice1.size(); j++ ){
							int allowedPosition = allowedSourceDice1.get(j).intValue();
							drawArrowsOnPosition(Color.argb(160, 0, 255, 0),allowedPosition,
									stonesStack(allowedPosition,playerColor)-1,1,canvas,2,4f,0,playerColor);
						}
					}
					if (allowedSourceDice2 != null){
						for ( int j = 0; j<allowedSourceDice2.size(); j++ ){
							int allowedPosition = allowedSourceDice2.get(j).intValue();
							drawArrowsOnPosition(Color.argb(160, 0, 255, 0),allowedPosition,
									stonesStack(allowedPosition,playerColor)-1,1,canvas,2,4f,0,playerColor);
						}
					}
				}
			}
			if (playerTimer != null){
				// The background disc is drawn first, then the green wedge, sweeping
				// counterclockwise from twelve o'clock by 360·currtime/maxtime and shifted 2 px
				// up-left; the rectangle is shifted back for the next frame.
				canvas.drawArc(clockRect,-90, 360, true, clockPaintBG);
				clockRect.offset(-2, -2);
				float start = 360f*(currtime/maxtime);
				canvas.drawArc(clockRect, -90, 0-start, true, clockPaint);
				clockRect.offset(2, 2);
			}
		}catch (Exception e){}
	}
	
	/**
	 * Visual caps per slot: 7 on points, nothing of white in slot 0 or of black in slot 25, and 3
	 * for the other color there; with a cap of 0 one stone is still drawn, with its count whenever
	 * more than zero are there.
	 */
	private int getMaxStackForPosition(int position,int player){
		int max = 7;
		if (position == 0 && player == WHITE)
			max = 0;
		else if (position == 0 && player == BLACK)
			max = 3;
		else if (position == 25 && player == BLACK)
			max = 0;
		else if (position == 25 && player == WHITE)
			max = 3;
		return max;
	}
	/**
	 * Shortens numbers of 1000 or more to one decimal with a suffix: 2500 gives (2500*10)/1000 =
	 * 25, then 2.5 and "2.5k", while an exact 3000 gives "3.0k" and numbers under 1000 are
	 * returned as written.
	 */
	private static String abbrNum(int number, int decPlaces) {
	    String num = String.valueOf(number);

	    // Enumerate number abbreviations
	    String abbrev[] = {"k", "m", "b", "t"};

	    // Go in reverse order
	    for(int i = abbrev.length-1; i >= 0; i--){
	        int size = (int) Math.pow(10, (i+1)*3);
	        if(size <= number) {
	            // A remainder keeps one decimal by scaling by 10 before the integer division.
	            int decimalFactor = (int) Math.pow(10, ((number%size>0)?1:0));
	            double result = Math.round((number * decimalFactor) / size);
	            result = result / decimalFactor;

	            if((result == 1000) && (i < abbrev.length - 1)){
	                result = 1;
	                i++;
	            }
	            num = (result) + abbrev[i];
	            break;
	        }
	    }

	    return num;
	}
	/**
	 * Returns the draw height of a slot from the render arrays: both colors count on points, since
	 * a -1 entry draws the other color's stone there, but only the player's own color counts in
	 * slots 0 and 25; the result is capped at max+1 to match drawSelf.
	 */
	private int stonesStack(int position,int player){
		int stack;
		try{
			if (position == 0 || position == 25){
				if (player == WHITE)
					stack = Math.abs(renderWhites[position]);
				else
					stack = Math.abs(renderBlacks[position]);
			}else{
				stack = Math.abs(renderWhites[position])+Math.abs(renderBlacks[position]);
			}
			int maxStack = getMaxStackForPosition(position, player);
			if (stack > maxStack)
				stack = maxStack+1; // draw an extra stone for displaying numbers
		}catch (Exception e){
			stack = 0;
		}
		return stack;
	}
	
	/**
	 * Draws one stone at a board slot and stack height.
	 */
	private void drawOnPosition(int color,int position, int stack,Canvas canvas,int player){
		XY xy = positionToXY(position,stack,player);
		drawCircleOnXY(xy.x, xy.y, color, canvas);
	}
	/**
	 * Draws a bobbing triangle at a stack place: its size is one stone width over sizeFactor, and
	 * it moves up and down by sin(signAngle) times that size over rangeFactor.
	 */
	private void drawArrowsOnPosition(int color,int position, int stack,int direction,Canvas canvas, float sizeFactor, float rangeFactor, float offsetFactor,int player){
		XY xy = positionToXY(position,stack,player);
		int x = xy.x;
		int y = xy.y;
		float triangleWidth = (stoneWidthPercent*width) / sizeFactor;
		y += (int)( ( triangleWidth*offsetFactor ) + direction*( (Math.sin(signAngle)*triangleWidth / rangeFactor)) );
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// The direction is flipped for the bottom row and again for black, so the arrow follows
		// the screen row the slot is drawn on after black's remapping.
		if (position >= 13) 
			direction*=-1;
		if (playerColor == BLACK)
			direction*=-1;
		Path path = new Path();
		path.moveTo(x-triangleWidth/2, y-direction*triangleWidth / 3);
		path.lineTo(x+triangleWidth/2, y-direction*triangleWidth / 3);
		path.lineTo(x, y+direction*triangleWidth / 1.6f );
		path.lineTo(x-triangleWidth/2, y-direction*triangleWidth / 3);
		path.close();
		canvas.drawPath(path, paint);

	}

	/**
	 * Pure black and pure white draw the stone images; any other color draws a filled circle of
	 * stone size, which is how the selection highlight appears; if the stone image is null,
	 * nothing is drawn.
	 */
	private void drawCircleOnXY(int x, int y, int color, Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(color);
		Bitmap b = null;
		if (color == 0xff000000)
			b = bc;
		else if (color == 0xffffffff)
			b = wc;
		else
			canvas.drawCircle(x, y, ((stoneWidthPercent*width)/2), paint);
		
		if (b!=null){
			float radius = ((stoneWidthPercent*width)/2);
			
			// The image is stretched into a square one stone wide centered on x and y.
			Rect dest = new Rect( ( (int) (x-radius) ), ( (int) (y-radius) ), ( (int) (x+radius) ), ( (int) (y+radius) ) );
			canvas.drawBitmap(b, null, dest, null);
		}
	}
	
	/**
	 * Text is half a stone tall, centered horizontally on the stone, with its baseline on the
	 * stone's center.
	 */
	private void drawTextOnPosition(int color,int position, int stack,Canvas canvas,String text,int player){
		XY xy = positionToXY(position,stack,player);
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTextSize((width*stoneWidthPercent)/2);
		float twidth = paint.measureText(text);
		paint.getTextSize();
		canvas.drawText(text, xy.x-twidth/2, xy.y, paint);
	}
	
	/**
	 * Replaces the list with the array's bytes, each widened to an Integer.
	 */
	private void byteArrayToIntegerList(ArrayList<Integer> list, byte[] arr){
		list.clear();
		for (int i = 0 ; i< arr.length; i++){
			list.add(new Integer(arr[i]));
		}
	}
	
	// MENU UI
	private void collapse(long time){
		if (UIextended){
			UIextended = false;
			if (UIView != null){
				View iv = UIView.findViewById(R.id.gamemenu);
				int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230,tawleClassRef.getResources().getDisplayMetrics());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.rightMargin = 0-((int)(iv.getWidth()*0.565f));
				iv.setLayoutParams(params);
			
				TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,-0.565f, TranslateAnimation.RELATIVE_TO_SELF,0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				translate.setDuration(time);
				iv.clearAnimation();
				iv.startAnimation(translate);
			}
		}
	}
	/**
	 * Opens the side menu by restoring a zero margin and sliding it in from 56.5% of its width
	 * over a fixed 230 ms; nothing happens if it is already open.
	 */
	private void extend(){
		if (!UIextended){
			UIextended = true;
			if (UIView != null){
				View iv = UIView.findViewById(R.id.gamemenu);
				int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230,tawleClassRef.getResources().getDisplayMetrics());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.rightMargin = 0;
				iv.setLayoutParams(params);
			    
				TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.565f,TranslateAnimation.RELATIVE_TO_SELF,0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				translate.setDuration(230);
				iv.clearAnimation();
				iv.startAnimation(translate);
			}
		}
	}
}
