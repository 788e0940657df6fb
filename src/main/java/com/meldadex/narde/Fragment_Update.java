/*
 * Shows the update screen: its button opens this app's store listing, and while the screen is
 * resumed the back key is taken over to show the activity's close warning.
 */
package com.meldadex.narde;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment_Update extends MyFragment {

	View v;

	@Override
	public void onResume() {
		super.onResume();
		((TawleActivity)getActivity()).state = "update";
	}

	@Override
	public boolean backHandled() {
		((TawleActivity)getActivity()).warnClose();
		// Returning true tells the caller the back press was consumed, so back never pops this
		// screen.
		return true;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.screen_update,container,false);

		View b = v.findViewById(R.id.updateapp);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(Intent.ACTION_VIEW);  
				try {  
					i.setData(Uri.parse("market://details?id=com.meldadex.narde"));  
					getActivity().startActivity(i);  
				} catch (Exception exp) {  
					exp.printStackTrace();
				}
			}
		});

		return v;
	}

}
