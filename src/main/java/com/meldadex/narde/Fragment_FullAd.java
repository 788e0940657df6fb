/*
 * Shows a full-screen ad whose close button appears only after a delay. A background thread sleeps
 * 2.5 seconds and then posts enableQuit through a Handler, which sets canQuit and reveals the
 * cancel button. Until then backHandled returns true, so back presses are consumed.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment_FullAd extends MyFragment {
	
	View rootView;
	private boolean canQuit = false;
	
	public boolean backHandled()
	{
		// Before enableQuit runs this returns true and the back press is swallowed; afterwards it
		// returns false.
		return !(canQuit);
	}
	
	public void onResume()
	{
		super.onResume();
		((TawleActivity)getActivity()).state = "ad";
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	 	((TawleActivity)getActivity()).state = "ad";
		 rootView = inflater.inflate(R.layout.screen_fullad, container, false);
		 rootView.findViewById(R.id.cancel).setVisibility(View.GONE);
		 // show the close button after a short delay
		 final Handler handler = new Handler();
		 final Thread thread = new Thread() {
		      @Override
		      public void run() {
		         try {
		            Thread.sleep(2500);		               
		            handler.post(new Runnable(){
		            @Override
		            public void run() {
		            	// Any exception thrown by enableQuit is ignored.
		            	try
		            	{
		            	  enableQuit();
		            	}
		            	catch(Exception e)
		            	{}
		            }
		         });
		         } catch (InterruptedException e) {
		         }
		      }
		   };
		   thread.start();
		 	rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View view)
		    	{
		    		((TawleActivity)getActivity()).doBack();
		    	}
		    	});
	 return rootView;
	}
	
	private void enableQuit()
	{
		canQuit = true;
		rootView.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
	}
}
