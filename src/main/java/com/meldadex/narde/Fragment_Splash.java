/*
 * Shows the splash screen, and after 1800 ms fetches the server config over HTTP and stores it in
 * TawleActivity static fields. It then shows the update screen or starts up: it connects when a
 * session is open, shows the first-time view when no username is saved, and otherwise connects
 * with the saved name. A missing or malformed config replaces the connecting panel with a retry
 * panel whose button runs getIPPort again.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Splash extends MyFragment
{
	View v;
	Handler handler;
	@Override public void onResume()
	{
	    super.onResume();        
	    ((TawleActivity)getActivity()).state="splash";
	}
	@Override public boolean backHandled()
	{
		((TawleActivity)getActivity()).warnClose();
	    return(true);
	}
	@Override public View onCreateView(
	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	v= inflater.inflate(R.layout.screen_splash, container, false);
	handler=new Handler();
	Runnable getData=new Runnable(){
			public void run(){
				getIPPort();
			}
			};
		// getIPPort runs once, 1800 ms after the view is created, on this fragment's handler.
		handler.postDelayed(getData, 1800);
	return v;
	}
	private void getIPPort()
	{
		showConnectingMessage();
		{
			httpDoneListener myListener;
			httpToJSON httpTask;

			myListener= new httpDoneListener() 
			{
				@Override
				public void onHttpDone(JSONObject json, String u, String p) 
				{
					serverDataFetched(json);
				}
			};
			httpTask=new httpToJSON((TawleActivity)getActivity(),myListener);
			// The millisecond clock cast to int keeps only its low 32 bits, so ts can be negative;
			// versionCode stays 0 if the lookup fails.
			int i = (int) new Date().getTime();
			String s=Locale.getDefault().getLanguage();
			int versionCode = 0;
            try 
            {
                versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionCode;
            } 
            catch (Exception nnf) 
            {
            }
			httpTask.execute(new String[]{"http://www.gameserver.example/nardeserver.php?vs="+String.valueOf(versionCode)+"&lc="+s+"&ts="+String.valueOf(i)});
		}
	}
	private void serverDataFetched(JSONObject json)
	{
		try
		{
			// A missing key or non-numeric value throws and leads to the retry panel; fields
			// assigned before the failing one keep their new values.
			TawleActivity.httpdomain=json.getString("http");
			TawleActivity.serverdomain=json.getString("ip");
			TawleActivity.serverport=Integer.valueOf(json.getString("port"));
			TawleActivity.invitewait=Integer.valueOf(json.getString("invt"));
			TawleActivity.joinwait=Integer.valueOf(json.getString("acct"));
			TawleActivity.reconnectpause=Integer.valueOf(json.getString("attd"));
			TawleActivity.pingtimeout=Integer.valueOf(json.getString("tout"));
			TawleActivity.pingtime=Integer.valueOf(json.getString("ping"));
			TawleActivity.firstrecon=Integer.valueOf(json.getString("att1"));
			TawleActivity.zone=json.getString("zone");
			// Chats are parsed separately, so a missing or bad chats array is only logged and
			// startup goes on.
			try
			{
				JSONArray chats = json.getJSONArray("chats");
				int len=chats.length();
				// The array is sized first, so if an entry fails partway the remaining slots stay
				// null.
				TawleActivity.chats=new String[len];
				JSONObject achat;
				if (chats != null)
				{
					int i=0;
					for (i=0;i<len;i++)
					{
						achat=chats.getJSONObject(i);
						TawleActivity.chats[i]=achat.getString("c");
					}
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			TawleActivity.rooms=json.getJSONArray("rooms");
			// An "update" value of "1" shows the update screen and skips connecting.
			if (json.getString("update").equals("1"))
			{
				((TawleActivity)getActivity()).showUpdate();
			}
			else preConnectCheck();
		}
		catch(Exception e)
		{
			// no config: show the error with a retry in place of the connecting message
			ViewGroup container2=(ViewGroup) v.findViewById(R.id.subContent);
			container2.removeAllViews();
			// With attachToRoot true, subv is container2 itself, so the lookups below search the
			// retry panel inside it.
			View subv= LayoutInflater.from(v.getContext()).inflate(R.layout.part_retry, container2, true);
			((TextView) subv.findViewById(R.id.textView1)).setText(R.string.commerror);
			subv.findViewById(R.id.textView1).setVisibility(View.VISIBLE);
			subv.findViewById(R.id.reconnect).setOnClickListener(new View.OnClickListener()
			{
			    @Override public void onClick(View _v)
			    {
			    	getIPPort();
			    }
			});
		}
	};
	protected void preConnectCheck()
	{
		try
		{
			((TawleActivity)getActivity()).refreshMyStats=true;
			((TawleActivity)getActivity()).loadUsernamePassword();
			// An open session wins; otherwise an empty tusername shows the first-time view after
			// 320 ms, and any other name connects.
			Session session = Session.getActiveSession();
			if (session!=null && session.isOpened()==true)
			{
				showConnectingMessage();
				((TawleActivity)getActivity()).Connect();
			}
			else if (((TawleActivity)getActivity()).tusername.equals(""))
			{
				Handler h=new Handler();
				h.postDelayed(new Runnable(){
					public void run(){
						((TawleActivity)getActivity()).showFirstTimeView();
					}
				}, 320);
			}
			else
			{
				showConnectingMessage();
				((TawleActivity)getActivity()).Connect();
			}
		}
		catch(Exception e)
		{
			
		}
	};
	/**
	 * Replaces subContent with the connecting panel; failures, such as a missing view, are
	 * swallowed.
	 */
	protected void showConnectingMessage()
	{
		try
		{
			ViewGroup container2=(ViewGroup) v.findViewById(R.id.subContent);
			container2.removeAllViews();			
			View subv= getActivity().getLayoutInflater().inflate(R.layout.part_connecting, container2, true);
		}
		catch(Exception e)
		{
			
		}
	};
}
