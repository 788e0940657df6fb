/*
 * Drives the lobby screen. onCreateView inflates the layout and wires each menu button to a
 * TawleActivity call, while onResume and the protected update methods repaint the stats, XP meter,
 * server notice and friend-request count from fields the activity holds. Free chips follow a
 * two-state cycle: checkTimer either counts down on the chipstimer button once per second through
 * a Handler, or, once the activity's chipsTime has passed, relabels the button so a tap calls
 * claimChips. The Handler is cancelled in onStop and onDestroy. ratePrompt shows a rating dialog
 * whose answers persist to the "creds" preferences.
 */
package com.meldadex.narde;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Lobby extends MyFragment {
	/**
	 * Created only when checkTimer finds chipsTime in the future, so it stays null until then;
	 * every removeCallbacks call is wrapped in try for that case.
	 */
	Handler	chipsTimer;
	Runnable	chipsRunnable;
	/**
	 * Whole seconds until the activity's chipsTime, shared by the countdown runnable, the button
	 * label and the remaining-time alert.
	 */
	private long	secondsLeft	= 0;
	/**
	 * Root of the inflated layout; every findViewById here goes through it, so methods that touch
	 * it assume onCreateView has already run.
	 */
	View view;
	
	@Override
	public void onDestroy() {
		try {
			// Stops a pending countdown tick so it does not run against the destroyed fragment; a
			// null chipsTimer throws here and is ignored.
			chipsTimer.removeCallbacks(chipsRunnable);
		}
		catch (Exception e) {
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		((TawleActivity)getActivity()).startMyUserDataFetch();
		
		
		// The flag is cleared before the fetch, so later onStart calls skip getServerMessage until
		// the activity sets it true again.
		if(((TawleActivity)getActivity()).fetchServerMessage )
		{
			((TawleActivity)getActivity()).fetchServerMessage  = false;
			((TawleActivity)getActivity()).getServerMessage();
		}
	}
	
	/**
	 * Picks the button's mode from chipsTime: a future time means countdown, otherwise a
	 * free-chips claim; the catch-all means a missing chipsTime or view leaves the button as it
	 * was.
	 */
	protected void checkTimer() 
	{
		try
		{
	        Date nows = new Date();
	        if(((TawleActivity)getActivity()).chipsTime.after(nows))
	        {
				// Integer division drops the fraction, so a chipsTime 90,500 ms ahead gives 90
				// seconds.
				secondsLeft = (((TawleActivity)getActivity()).chipsTime.getTime()-nows.getTime())/1000;
				((Button)view.findViewById(R.id.chipstimer)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						((TawleActivity)getActivity()).generalAlert(secondsToHMS(secondsLeft), getActivity().getResources().getString(R.string.timerem));
					}
				});
				
		        // Cancels any earlier runnable first so a repeated call does not leave two tick
		        // loops updating the same button.
		        try {
		        	chipsTimer.removeCallbacks(chipsRunnable);
		        } catch (Exception e) {
		        }
		
		        
				chipsTimer = new Handler();
		        chipsRunnable = new Runnable() 
		        {
		            @Override  public void run() 
		            { 
		            	// Recomputed from the clock on each tick instead of decremented, so a late
		            	// tick does not make the display drift from chipsTime.
		            	secondsLeft = (((TawleActivity)getActivity()).chipsTime.getTime()-new Date().getTime())/1000;
		            	updateTimerUI();
		            	// once the wait is over the button claims the free chips again
		            	if (((TawleActivity)getActivity()).chipsTime.after(new Date()))
		            		chipsTimer.postDelayed(chipsRunnable, 1000);
		            	else
		            		checkTimer();
		            }
		        };
		        // A zero delay runs the first tick on the next message-loop pass, so the label
		        // shows the time at once rather than a second later.
		        chipsTimer.postDelayed(chipsRunnable, 0);
	        }
	        else
	        {
	        	((Button)view.findViewById(R.id.chipstimer)).setText(R.string.freechips);
	        	((Button)view.findViewById(R.id.chipstimer)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						claimChips();
					}
				});
	        }
		}
		catch(Exception e){}
	}
	
	/**
	 * Writes the current secondsLeft as h/m/s text; errors such as a missing view are swallowed so
	 * a tick cannot throw out of the runnable.
	 */
	private void updateTimerUI()
	{
		try
		{
        	((Button)view.findViewById(R.id.chipstimer)).setText(secondsToHMS(secondsLeft));
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Splits a second count into zero-padded hours, minutes and seconds: 3725 gives 1, 2 and 5,
	 * shown as 01h 02m 05s. Hours are not capped at 24, so 90000 gives 25h 00m 00s.
	 */
	private String secondsToHMS(long tseconds)
	{
		int hours = (int) (tseconds / (3600));
		int minutes = (int) ((tseconds % (3600)) / 60);
		int seconds = (int) (tseconds % 60);
        
        String timelft = "";
        // For an Arabic default locale the h, m and s suffixes are replaced by the escaped
        // characters below; the numbers are formatted the same way.
        if(!Locale.getDefault().getLanguage().equals("ar"))
        {
        	timelft = String.format("%02d", hours)+"h "+String.format("%02d", minutes)+"m "+String.format("%02d", seconds)+"s";
        }
        else
        {
        	timelft = String.format("%02d", hours)+"\u0633 "+String.format("%02d", minutes)+"\u062f "+String.format("%02d", seconds)+"\u062b";
        }
        return timelft;
	}
	
	/**
	 * Sends the coins command for the current player name and reports the outcome in an alert from
	 * the reply callback.
	 */
	private void claimChips()
	{
		httpDoneListener myCallback = new httpDoneListener()
		{
			public void onHttpDone(JSONObject response, String username, String password)
			{
				new UserData();
		        if (response != null)
		        {
		    		try
		    		{
		    			String result = "";
		    			
		    			// If the reply lacks result or reason, the JSONException is only logged
		    			// and result stays empty, so the failure alert is shown.
		    			int amount= 0;
		        		try {
		        			result = response.getString("result");
		        			amount = response.getInt("reason");
		        		} catch (JSONException e) {
		        			e.printStackTrace();
		        		}
		        		
		        		// On ok the user data is fetched again so the new chip count can show; a
		        		// reason of 500, for example, puts 500 in place of {0} in the success
		        		// text.
		        		if(result.equals("ok"))
						{
		        			((TawleActivity)getActivity()).startMyUserDataFetch();
		        			((TawleActivity)getActivity()).playSound(8, 1.0f);
		        			((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.success), getActivity().getResources().getString(R.string.collectok).replace("{0}", String.valueOf(amount)));
						}
						else
						{
		        			((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.sorry), getActivity().getResources().getString(R.string.collectfail));
						}
		    		} 
		    		catch (Exception e1) 
		    		{
		    			((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.commerror));
					}
		        }
		        else
		        	((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.commerror));
			}
		};
		
        httpToJSON httpTask = new httpToJSON((TawleActivity)getActivity(), myCallback, getActivity().getResources().getString(R.string.collecting), null, null);
        // The player name is URL-encoded so spaces or symbols in it do not break the query string.
        httpTask.execute("http://"+TawleActivity.httpdomain+"/service.aspx?command=coins&username="+URLEncoder.encode(((TawleActivity)getActivity()).sfsManager.myname));
	}
        
	@Override
	public void onStop() 
	{
		// Same cancel as onDestroy, so the countdown stops while the screen is hidden; nothing in
		// onStart restarts it, so checkTimer has to run again to resume it.
		try {
			chipsTimer.removeCallbacks(chipsRunnable);
		}
		catch (Exception e) {
		}
		super.onStop();
	};
	
	
	/**
	 * Consumes the back press: asks the activity to warn before closing and reports it as handled.
	 */
	@Override
	public boolean backHandled() {
		((TawleActivity)getActivity()).warnClose();
		return true;
	}
		
	/**
	 * Shows the activity's servermessage; selecting the TextView is what lets a marquee-ellipsized
	 * label start scrolling.
	 */
	protected void updateMarquee() 
	{
		((TextView)view.findViewById(R.id.noticee)).setText(((TawleActivity)getActivity()).servermessage);
		((TextView)view.findViewById(R.id.noticee)).setSelected(true);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		((TawleActivity)getActivity()).state = "lobby";
		// The friend-request label refresh is guarded so a failure there still lets the notice and
		// stats update below.
		try
		{
			refreshMailAlert();
		}
		catch(Exception e)
		{}
		
		
		updateMarquee();
		
		
		
		updateStatsUI();
	}
	
	protected void updateStatsUI()
	{
		try
		{
			TawleActivity act = ((TawleActivity)getActivity());
	        ((TextView)view.findViewById(R.id.score)).setText(act.myData.score);
	        ((TextView)view.findViewById(R.id.totalwins)).setText(act.myData.total);
	        ((TextView)view.findViewById(R.id.mylevel)).setText(act.myData.level);
	
	        // Fraction of the way from the current level's XP threshold to the next one: xp 100,
	        // nextxp 200 and myxp 150 give (150-100)/(200-100) = 0.5. The float cast keeps the
	        // fraction instead of integer division.
	        float percentxp = (float)(act.myData.myxp-act.myData.xp)/(act.myData.nextxp-act.myData.xp);
	
	        		
	        // The meter's width is that fraction of the xpmax track's width; before layout
	        // getWidth returns 0, so the meter is drawn zero wide.
	        float maxwidthpx = percentxp*view.findViewById(R.id.xpmax).getWidth();
	        float maxheightpx = view.findViewById(R.id.xpmax).getHeight();
	        
	        android.widget.RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int)maxwidthpx, (int)maxheightpx);
	        // The 40 dp left and 15 dp top offsets are converted to pixels for the current screen
	        // density.
	        float leftpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getActivity().getResources().getDisplayMetrics());
	        float toppx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
	        params1.setMargins((int)leftpx, (int)toppx, 0, 0);
	        // Replacing the params discards any positioning rules the layout file gave xpmeter;
	        // only this size and these margins remain.
	        view.findViewById(R.id.xpmeter).setLayoutParams(params1);
		}
		catch(Exception e)
		{
			
		}
	}
	
	protected void refreshUsers() 
	{
		
	}
	
	/**
	 * Each button only forwards to a TawleActivity method; the lobby keeps no state of its own for
	 * them.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
    {
        // Inflate the layout for this fragment
		
        view = inflater.inflate(R.layout.screen_lobby, container, false);

        ((Button)view.findViewById(R.id.makegame)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				((TawleActivity)getActivity()).createNewGame();
			}
		});
        
        view.findViewById(R.id.mydetailscont).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				((TawleActivity)getActivity()).myDetails();
			}
		});
        
        ((Button)view.findViewById(R.id.makeFriendGame)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				((TawleActivity)getActivity()).showFriendsView();
			}
		});
        
        ((Button)view.findViewById(R.id.othergames)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				((TawleActivity)getActivity()).showOtherGamesView();
			}
		});
        
        ((Button)view.findViewById(R.id.settings)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				((TawleActivity)getActivity()).showSettingsView();
			}
		});
        
        ((Button)view.findViewById(R.id.help)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				((TawleActivity)getActivity()).showHelpView();
			}
		});
        
        ((Button)view.findViewById(R.id.recentbutton)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				((TawleActivity)getActivity()).showRecentHist();
			}
		});
        
        ((Button)view.findViewById(R.id.leaderboard)).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				((TawleActivity)getActivity()).showLeaderBoard();
			}
		});

        // The image loader fetches the avatar in the background from getimage.ashx, keyed by the
        // URL-encoded player name.
        ImageLoader.getInstance().displayImage("http://"+TawleActivity.httpdomain+"/getimage.ashx?targetuser="+URLEncoder.encode(((TawleActivity)getActivity()).sfsManager.myname), ((ImageView)view.findViewById(R.id.avatar)));
        
        // Without a Facebook session or a saved username, account features are disabled
        com.facebook.Session session = com.facebook.Session.getActiveSession();
        if ((session != null && session.isOpened())||(!((TawleActivity)getActivity()).tusername.equals("")))
        {
        }
        else
        {
			((Button)view.findViewById(R.id.settings)).setEnabled(false);
			((Button)view.findViewById(R.id.recentbutton)).setEnabled(false);
			((Button)view.findViewById(R.id.makeFriendGame)).setEnabled(false);
        }

        ((TextView)view.findViewById(R.id.username)).setText(((TawleActivity)getActivity()).sfsManager.myname);
        return view;
    }

	/**
	 * Labels the friend-game button with the pending request count: with 3 requests it reads the
	 * playafriend text plus " (+3)", while a null or empty list gives the plain label.
	 */
	protected void refreshMailAlert() 
	{
		if(((TawleActivity)getActivity()).incomingFriendRequests !=null)
		{
			if(((TawleActivity)getActivity()).incomingFriendRequests.length()==0)
			{
				Button t = ((Button)view.findViewById(R.id.makeFriendGame));
		        t.setText(R.string.playafriend);
			}
			else
			{
				Button t = ((Button)view.findViewById(R.id.makeFriendGame));
		        t.setText(getActivity().getResources().getString(R.string.playafriend)+" (+"+((TawleActivity)getActivity()).incomingFriendRequests.length()+")");
			}
		}
		else
		{
			Button t = ((Button)view.findViewById(R.id.makeFriendGame));
	        t.setText(R.string.playafriend);
		}
	}

	/**
	 * Shows the rating dialog only when all three hold: more than 5 wins, tdone false and the
	 * current time past nextdate. A wins value that is not an integer throws and is only logged.
	 */
	protected void ratePrompt() 
	{
		try
		{
			if(Integer.valueOf(((TawleActivity)getActivity()).myData.wins)>5)
			{
				if(!((TawleActivity)getActivity()).tdone)
				{
		            long now = new Date().getTime();
		            if(now>((TawleActivity)getActivity()).nextdate)
		            {
			            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			            builder.setTitle(getActivity().getResources().getString(R.string.ratetitle));
			            builder.setMessage(getActivity().getResources().getString(R.string.ratemessage));
			            builder.setPositiveButton(getActivity().getResources().getString(R.string.rateit), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                	// Persists done so the prompt stays off after a restart, and
			                	// mirrors it into the activity for the running session.
			                	SharedPreferences settings = getActivity().getSharedPreferences("creds", Context.MODE_PRIVATE);
			                	SharedPreferences.Editor editor = settings.edit();
			                	editor.putBoolean("done", true);
			                	editor.commit();
			                	((TawleActivity)getActivity()).tdone = true;
			                	getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meldadex.narde")));
			                	// cancel() also fires the cancel listener below, which writes a
			                	// 24-hour nextdate; once tdone is true this method never reaches
			                	// the date check.
			                	dialog.cancel();
			                }
			            });
			            builder.setNegativeButton(getActivity().getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                	SharedPreferences settings = getActivity().getSharedPreferences("creds", Context.MODE_PRIVATE);
			                	SharedPreferences.Editor editor = settings.edit();
			                	// 172800000 ms is 48 hours, so Later postpones the prompt by two
			                	// days.
			                	editor.putLong("nextdate", new Date().getTime()+172800000);
			                	editor.commit();
			                	((TawleActivity)getActivity()).nextdate = new Date().getTime()+172800000;
			                	// dismiss() does not fire the cancel listener, so the 48-hour date
			                	// is not overwritten by the 24-hour one.
			                	dialog.dismiss();
			                }
			            });
			            // Reached on a back press and by the cancel() calls in the other buttons;
			            // it postpones the prompt by 86400000 ms, which is 24 hours.
			            builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
			            {
							@Override
							public void onCancel(DialogInterface dialog) 
							{
			                	try
			                	{
				                	SharedPreferences settings = getActivity().getSharedPreferences("creds", Context.MODE_PRIVATE);
				                	SharedPreferences.Editor editor = settings.edit();
				                	editor.putLong("nextdate", new Date().getTime()+86400000);
				                	editor.commit();
				                	((TawleActivity)getActivity()).nextdate = new Date().getTime()+86400000;
				                	dialog.cancel();
			                	}
			                	catch(Exception e)
			                	{}
			                }
						});
			            // Never-rate sets done like the rate button but opens nothing.
			            builder.setNeutralButton(getActivity().getResources().getString(R.string.norate), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                	SharedPreferences settings = getActivity().getSharedPreferences("creds", Context.MODE_PRIVATE);
			                	SharedPreferences.Editor editor = settings.edit();
			                	editor.putBoolean("done", true);
			                	editor.commit();
			                	((TawleActivity)getActivity()).tdone = true;
			                	dialog.cancel();
			                }
			            });
			            
			            builder.show();
		            }
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
