/*
 * Runs the change-password screen. The change button reads the old and new passwords from the
 * layout and sends them, with the activity's tusername, as query parameters of the service's pass
 * command through an httpToJSON task. When the task completes, passwordChangeDone checks the JSON
 * result: "ok" saves the username with the new password on the activity, and any other result
 * shows an error alert. onResume stores "changepass" in TawleActivity.state.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_ChangePass extends MyFragment {

	View v;
	
	@Override
	public boolean backHandled() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		((TawleActivity)getActivity()).state = "changepass";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.screen_changepass, container, false);
		Button changepass = (Button) v.findViewById(R.id.changepass);
		Button cancel = (Button) v.findViewById(R.id.cancel);
		
		
		changepass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The fields are read through v at click time, so the text sent is what is typed
				// when the button is pressed.
				changePassword(((TawleActivity)getActivity()).tusername, 
						((TextView) v.findViewById(R.id.oldpass)).getText().toString(),
						((TextView) v.findViewById(R.id.newpass)).getText().toString());
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((TawleActivity)getActivity()).doBack();
			}
		});
		return v;
	}
	
	
	private void changePassword(String username, String oldpass, String newpass) {
		
		
		
		// The listener passes the task's callback, with the username and password given to
		// httpToJSON, on to passwordChangeDone.
		httpDoneListener myListener = new httpDoneListener() {
			@Override
			public void onHttpDone(JSONObject response, String username, String password) {
				 passwordChangeDone(response, username, password);
			}
		};
		
		// The task is given newpass, not oldpass, so the callback hands it back to be saved on
		// success.
		httpToJSON httpTask = new httpToJSON((TawleActivity)getActivity(), myListener, getActivity().getResources().getString(R.string.savingpass), username, newpass);
		String url="";
		
		// Each value is URL-encoded, so a password such as "a&b" is sent as a%26b and does not
		// split the query string.
		url = "http://"+TawleActivity.httpdomain+"/service.aspx?command=pass&username="+URLEncoder.encode(username)+"&oldpass="+URLEncoder.encode(oldpass)+"&newpass="+URLEncoder.encode(newpass);
		
		String [] strURIs = { url };
		httpTask.execute(strURIs);
	}
	
	
	private void passwordChangeDone(JSONObject response, String username, String newpass) {
		try {
			// A null response shows the unknown-error alert and stops.
			if (response== null) {
				((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.unknown));
				return;
			}
			
			
		String result = "";
		String message = "";
		
		// If result is missing, it stays empty and the failure branch runs; if only reason is
		// missing, result is already set.
		try {
			result = response.getString("result");
			message = response.getString("reason");
		} catch (JSONException e) {
			
			e.printStackTrace();
		}

		// Success only saves the new credentials; this method shows no alert and does not
		// navigate.
		if (result.equals("ok")) {
			
			((TawleActivity)getActivity()).saveUsernamePassword(username, newpass);
			
		}
		else {
			// Any reason containing "credentials" shows the wrongusepass string; every other
			// reason shows the unknown string.
			if (message.contains("credentials")) {
				message = getActivity().getResources().getString(R.string.wrongusepass);
			} else {
				message = getActivity().getResources().getString(R.string.unknown);
			}
			((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error), message);
		}
			
		} catch (Exception e){
			
		}
	}
}
