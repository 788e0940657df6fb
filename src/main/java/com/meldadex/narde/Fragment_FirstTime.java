/*
 * Entry screen that offers a choice between creating a new user and signing in as an existing one,
 * with each button delegating to the activity.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

public class Fragment_FirstTime extends MyFragment {
	
	/**
	 * Asks the activity to warn before closing and returns true so the back press is consumed
	 * here.
	 */
	public boolean backHandled()
	{
		((TawleActivity)getActivity()).warnClose();
		return true;
	}
	
	public void onResume()
	{
		super.onResume();
		((TawleActivity)getActivity()).state = "firsttime";
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {

		 View rootView = inflater.inflate(R.layout.screen_preconnect, container, false);
		 
		OnClickListener oc = new OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				((TawleActivity)getActivity()).showNewUserView();			
			}
		};
		rootView.findViewById(R.id.newuser).setOnClickListener(oc);
		OnClickListener oc2 = new OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				((TawleActivity)getActivity()).showExistingUserView("");			
			}
		};
		rootView.findViewById(R.id.existinguser).setOnClickListener(oc2);
		
	return rootView;
	 }
}
