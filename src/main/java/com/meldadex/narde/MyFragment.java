/*
 * Base for the app's screens: on resume each registers itself as the activity's current fragment
 * and, except for three named screens, asks the activity to check its ad; subclasses report
 * whether they consumed back.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class MyFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		
		((TawleActivity)getActivity()).currentFrag = this;
		if (!getClass().getName().equals("com.meldadex.narde.Fragment_Game") && !getClass().getName().equals("com.meldadex.narde.Fragment_SelectRoom") && !getClass().getName().equals("com.meldadex.narde.Fragment_FullAd"))
			((TawleActivity)getActivity()).checkAd();
		
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * With no super call, nothing is written into outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Return true if our fragment handled the back press.
	 */
	protected abstract boolean backHandled();

}
