/*
 * Shows the add-friend screen and stores "addfriend" in TawleActivity.state on resume. The only
 * control wired here is the cancel button, which calls doBack, and backHandled returns false on
 * every call.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class Fragment_AddFriend extends MyFragment {

	View v;
	
	@Override
	public boolean backHandled() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		((TawleActivity)getActivity()).state = "addfriend";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.screen_add_friend, container, false);
		Button cancel = (Button) v.findViewById(R.id.cancel);
		
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((TawleActivity)getActivity()).doBack();
			}
		});
			
		return v;
	}
}
