/*
 * Shows the connecting screen with a retry panel in its subContent area and an optional message;
 * tapping reconnect swaps in the connecting panel and calls the activity's Connect. A message can
 * arrive before or after the view exists: setMessage stores it in mess while v is null, and
 * onCreateView reads it back from mess.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Fragment_Reconnect extends MyFragment
{
	/**
	 * Root view; it stays null until onCreateView runs, which is how setMessage tells whether the
	 * screen has been drawn.
	 */
	View v;
	String mess="";
	@Override public void onResume()
	{
	    super.onResume();        
	    ((TawleActivity)getActivity()).state="intro";        
	}
	/**
	 * Back never leaves this screen: it calls the activity's close warning and reports the event
	 * as consumed.
	 */
	@Override public boolean backHandled()
	{
		((TawleActivity)getActivity()).warnClose();
	    return(true);
	}
	public Fragment_Reconnect(String message)
	{
		mess=message;
	}
	@Override public View onCreateView(
	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	v= inflater.inflate(R.layout.screen_connecting, container, false);
	ViewGroup container2=(ViewGroup) v.findViewById(R.id.subContent);
	
	// With attachToRoot false, container2 only supplies layout params, so the panel must be added
	// by hand after the old panel is cleared.
	View subv= getActivity().getLayoutInflater().inflate(R.layout.part_retry, container2, false);
	container2.removeAllViews();	
	container2.addView(subv);
	// A null or empty message leaves textView1 at its layout default.
	if (mess!=null && mess.equals("")==false)
	{
		((TextView) v.findViewById(R.id.textView1)).setText(mess);
		((TextView) v.findViewById(R.id.textView1)).setVisibility(View.VISIBLE);
	}
	
	v.findViewById(R.id.reconnect).setOnClickListener(new View.OnClickListener() 
	{
	    @Override public void onClick(View _v)
	    {
			ViewGroup container2=(ViewGroup) v.findViewById(R.id.subContent);
			
			View subv= getActivity().getLayoutInflater().inflate(R.layout.part_connecting, container2, false);
			container2.removeAllViews();	
			container2.addView(subv);
	    	((TawleActivity)getActivity()).Connect();
	    }
	});
	return v;
	}
	protected void setMessage(String message)
	{
		// Before onCreateView, the message is only stored, and onCreateView shows it later.
		if (v==null)//not yet drawn
		{
			mess=message;
			return;
		}
		// A null or empty message on a drawn screen changes nothing.
		if (message!=null && message.equals("")==false)
		{
			ViewGroup container2=(ViewGroup) v.findViewById(R.id.subContent);
			
			View subv= getActivity().getLayoutInflater().inflate(R.layout.part_retry, container2, false);
			container2.removeAllViews();	
			container2.addView(subv);
			
			((TextView) v.findViewById(R.id.textView1)).setText(message);
			((TextView) v.findViewById(R.id.textView1)).setVisibility(View.VISIBLE);
			// The reconnect button belongs to the newly inflated retry panel, so its listener has
			// to be set again.
			v.findViewById(R.id.reconnect).setOnClickListener(new View.OnClickListener() 
			{
			    @Override public void onClick(View _v)
			    {
					ViewGroup container2=(ViewGroup) v.findViewById(R.id.subContent);
					
					View subv= getActivity().getLayoutInflater().inflate(R.layout.part_connecting, container2, false);
					container2.removeAllViews();	
					container2.addView(subv);
			    	((TawleActivity)getActivity()).Connect();
			    }
			});		
		}
	}
}
