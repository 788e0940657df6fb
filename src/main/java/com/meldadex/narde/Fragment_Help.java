/*
 * Shows the help page in a WebView, tagging the request with the current time and the device
 * language, and offers a cancel button that goes back through the activity; on resume it marks the
 * activity state as help.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Date;
import java.util.Locale;

public class Fragment_Help extends MyFragment{
	View rootView;
	@Override
	public boolean backHandled(){
		return false;
	}
	@Override
	public void onResume() {
		super.onResume();
		((TawleActivity)getActivity()).state = "help";
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate( R.layout.screen_help, container, false);
		WebView wv = (WebView)rootView.findViewById(R.id.webView1); 
		// The millisecond timestamp makes every load's URL distinct, so a cached copy of an
		// earlier request is not reused.
		wv.loadUrl("http://www.help-site.example/nardehelp.php?t=" + String.valueOf( (new Date()).getTime() )+ "&loc="+Locale.getDefault().getLanguage()  );
		Button button = (Button) rootView.findViewById(R.id.cancel);
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TawleActivity)getActivity()).doBack();
			}
		});
		return rootView;
	}
	
}
