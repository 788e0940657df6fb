/*
 * Lets the player pick a stake room, then waits a delay taken from the server config before asking
 * TawleActivity to create a game, play with a named friend or accept an invite. With an empty
 * joinRoomID it lists a free room tagged "00" followed by one row per TawleActivity.rooms entry,
 * locked by level and checked against the player's score. Choosing a row stores its tag in
 * groupName and starts doJoinRoomProcess. With a joinRoomID it skips the list and starts joining
 * at once. The handler and myr hold the pending delayed callback, which backHandled cancels, and a
 * banner ad loads below.
 */
package com.meldadex.narde;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_SelectRoom extends MyFragment
{
	View v;
	AdView adView;	
	/**
	 * Tag of the tapped room row, read by the delayed callback; it stays "" on the invite path.
	 */
	private String groupName = "";
	String fname;
	Handler handler = new Handler();
	Runnable myr;
	/**
	 * busyM fills p2 during the wait and textM fills textView1; a non-empty joinRoomID means
	 * accept that invite instead of picking a room.
	 */
	String busyM,textM,joinRoomID;
    /**
     * Only joinRoomID is turned from null into ""; fname is later called with equals, so it must
     * not be null when joinRoomID is empty.
     */
    public Fragment_SelectRoom(String busyMessage,String textMessage,String joiningRID,String FriendName) {
	busyM=busyMessage;textM=textMessage;joinRoomID=joiningRID;fname=FriendName;
	if (joinRoomID==null)joinRoomID="";
    }
    @Override public void onResume() {
    super.onResume();   
	if (adView!=null)adView.resume();
	((TawleActivity)getActivity()).state="pregame";
    }
    @Override public void onPause() {
		if (adView!=null)adView.pause();
	    super.onPause();
    }
    @Override
    public void onStop() {
    super.onStop(); 
    }
    @Override
    public void onStart() {
    super.onStart();
    }
    
	/**
	 * Cancels any pending join callback, sets gameRoomId to -1 and leaves all rooms, then returns
	 * false, so the back event is reported as not consumed.
	 */
	@Override public boolean backHandled()
	{
		//if joining, leave this room
			try
			{
				handler.removeCallbacks(myr);
			}catch(Exception e){}
			((TawleActivity)getActivity()).gameRoomId=-1;
			((TawleActivity)getActivity()).leaveAllRooms();
	    return(false);
	}
	/**
	 * Each call adds 0.3 to the activity's showAd value, so three join attempts add about 0.9,
	 * then it shows busyM and queues the join callback.
	 */
	private void doJoinRoomProcess()
	{
		((TawleActivity)getActivity()).showAd+=0.3f;
		try
		{
			((TextView) v.findViewById(R.id.p2)).setText(busyM);
			((TextView) v.findViewById(R.id.p2)).setText(busyM);
			// The notice appears only when the busy text is exactly the searching string.
			if (busyM.equals(getActivity().getResources().getString(R.string.searching)))((TextView) v.findViewById(R.id.notice)).setVisibility(View.VISIBLE);
		}
		catch(Exception e){}
		// joinwait is filled by the splash screen from the config key "acct".
		int delay=TawleActivity.joinwait;
		try
		{
		// Removing the previous runnable first keeps at most one join callback from here queued,
		// so a second tap restarts the wait instead of joining twice.
		handler.removeCallbacks(myr);
		}catch(Exception e){}
		myr=new Runnable() 
		{
		    public void run() 
		    {
		    	try
	    		{
		    		// No invite and no friend creates a new game in groupName; no invite with
		    		// fname set plays that friend in groupName; an invite id accepts that invite
		    		// and ignores groupName.
		    		if (joinRoomID.equals("")==true)
		    		{
		    			if (fname.equals(""))
		    				((TawleActivity)getActivity()).createNewGameDelayedCallback(groupName);
		    			else 
		    				((TawleActivity)getActivity()).playClickedDelayedCallback(fname,groupName);
		    		}
		    		else ((TawleActivity)getActivity()).acceptInviteDelayedCallback(joinRoomID);
	    		}
	    		catch(Exception e){}
		    }
		};
		// Friend play waits invitewait (config "invt") instead of joinwait; both branches post the
		// same runnable, only the delay differs.
		if (joinRoomID.equals("")==true&&fname.equals("")==false)
		{
			delay=TawleActivity.invitewait;
			handler.postDelayed(myr, delay);
		}
		else handler.postDelayed(myr, delay);
		
	}
    @Override public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        v=inflater.inflate(R.layout.screen_select_game_room, container, false);
	((TextView)v.findViewById(R.id.textView1)).setText(textM);
	if (joinRoomID.equals("")==true)
	{
		v.findViewById(R.id.roomjoinpanel).setVisibility(View.GONE);
		v.findViewById(R.id.roomselectpanel).setVisibility(View.VISIBLE);
		LinearLayout vv=(LinearLayout) v.findViewById(R.id.roomcont);
		JSONObject aroom;
		int i=0;
		View aroomView;
		// The first row is a fixed free room: 0 coins, no level shown, no star or lock, tag "00",
		// and always open.
		aroomView=inflater.inflate(R.layout.gallery_item_room, vv, false);
		((TextView)aroomView.findViewById(R.id.coins)).setText("0");
		((TextView)aroomView.findViewById(R.id.levelneeded)).setVisibility(View.INVISIBLE);
		aroomView.findViewById(R.id.star).setVisibility(View.INVISIBLE);
		((TextView)aroomView.findViewById(R.id.roomdesc)).setText(getActivity().getResources().getString(R.string.forfun));
		aroomView.findViewById(R.id.room).setTag("00");
		aroomView.findViewById(R.id.room).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View vvv)
			{
				groupName=(String) vvv.getTag();
				doJoinRoomProcess();
				v.findViewById(R.id.roomjoinpanel).setVisibility(View.VISIBLE);
				v.findViewById(R.id.roomselectpanel).setVisibility(View.GONE);
			}
		});
		((ImageView) aroomView.findViewById(R.id.lock)).setVisibility(View.GONE);
		vv.addView(aroomView);
	// Each entry gives "v" as the coin value, "l" as the required level and "n" as the group name;
	// the description is the string resource named "r" plus v, so v "100" reads r100.
	for (i=0;i<TawleActivity.rooms.length();i++)
	{
		try {
			aroom=TawleActivity.rooms.getJSONObject(i);
			
			aroomView=inflater.inflate(R.layout.gallery_item_room, vv, false);
			((TextView)aroomView.findViewById(R.id.coins)).setText(aroom.getString("v"));
			((TextView)aroomView.findViewById(R.id.levelneeded)).setText(aroom.getString("l"));
			((TextView)aroomView.findViewById(R.id.roomdesc)).setText(getActivity().getResources().getString(getActivity().getResources().getIdentifier("r"+aroom.getString("v"), "string", getActivity().getPackageName())));
			
			// A row is open when its required level is no higher than the player's, both parsed as
			// ints: l "5" with level "7" is open, l "9" is locked.
			if (Integer.parseInt(aroom.getString("l"))<=Integer.parseInt(((TawleActivity)getActivity()).myData.level))
			{
				((ImageView) aroomView.findViewById(R.id.lock)).setVisibility(View.GONE);
				aroomView.findViewById(R.id.room).setTag(aroom.getString("n"));
				aroomView.findViewById(R.id.room).setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View vvv)
					{
						groupName=(String) vvv.getTag();
						int myscore=Integer.parseInt(((TawleActivity)getActivity()).myData.score);
						// The room name is parsed as the coin stake: with score 80 and room "100"
						// the credit warning shows and the list stays.
						if (myscore<Integer.parseInt(groupName))
						{
							((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.warning), getActivity().getResources().getString(R.string.creditwarning));
						}
						else
						{
							doJoinRoomProcess();
							v.findViewById(R.id.roomjoinpanel).setVisibility(View.VISIBLE);
							v.findViewById(R.id.roomselectpanel).setVisibility(View.GONE);
						}
					}
				});
			}
			else 
			{
				// Locked rows are greyed and only show the level warning, so they never start a
				// join.
				aroomView.findViewById(R.id.room).setBackgroundResource(R.drawable.roomselectorgray);
				aroomView.findViewById(R.id.room).setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View vvv)
					{
						((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.warning), getActivity().getResources().getString(R.string.levelwarning));
					}
				});
			}
			vv.addView(aroomView);
		} catch (JSONException e) {
			// A malformed entry is skipped without adding its row, and the loop moves on to the
			// next entry.
			e.printStackTrace();
		}
    }
	}
	else
	{
		// On the invite path no room is chosen, so the join panel shows at once and groupName
		// stays "".
		v.findViewById(R.id.roomjoinpanel).setVisibility(View.VISIBLE);
		v.findViewById(R.id.roomselectpanel).setVisibility(View.GONE);
		doJoinRoomProcess();
	}

	((Button)v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() 
    {
        @Override public void onClick(View v)
        {
        	((TawleActivity)getActivity()).doBack();
        }
    });
	
	
		    	// The whole ad setup sits in one try, so any failure leaves the screen without a
		    	// banner but still returns the view.
		    	try
		    	{
			    	RelativeLayout layout=(RelativeLayout)v.findViewById(R.id.banner);
					adView = new AdView(getActivity());
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
					layout.addView(adView);
					adView.setAdListener(new AdListener() {
					// Both callbacks only send an analytics event in category "ads", action
					// "banner" or "failed_banner"; errors are swallowed.
					public void onAdLoaded() 
					{
						try{
							EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
							easyTracker.send(MapBuilder.createEvent("ads",     // Event category (required)
								    "banner",  // Event action (required)
								    "",   // Event label
								    null)            // Event value
								    .build());
						    }catch(Exception e){}
						}
					@Override public void onAdFailedToLoad(int errorcode)
					{
						try{
							EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
							easyTracker.send(MapBuilder.createEvent("ads",     // Event category (required)
								    "failed_banner",  // Event action (required)
								    "",   // Event label
								    null)            // Event value
								    .build());
						    }catch(Exception e){}
					}
					});
					
					AdRequest req;
					req=new AdRequest.Builder()
					.build();
					
			adView.loadAd(req);
		    	}catch(Exception e){}
    return v;
    }
    /**
     * Masks the screen-size bits of the configuration and returns true for the large size class
     * and any larger one.
     */
    public static boolean isTablet(Context context) 
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Releases the AdView before the fragment is destroyed; onResume and onPause forward to it the
     * same way.
     */
    @Override 
    public void onDestroy() {
       if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
