/*
 * Lets the user request a password reset by email. The recover button reads the email field and
 * sends a forgot command through httpToJSON, and cancel goes back. The listener drops the username
 * and password it receives and passes only the JSON to requestDone. requestDone shows a success
 * alert on "ok" or a localized error otherwise.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_ForgotPassword extends MyFragment {

	View rootView;
	
	public boolean backHandled()
	{
		return false;
	}
	
	public void onResume()
	{
		super.onResume();
		((TawleActivity)getActivity()).state = "forgotpass";
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		 
		 	rootView = inflater.inflate(R.layout.screen_forgotpass, container, false);
		 	
			OnClickListener oc2 = new OnClickListener() {
				

				@Override
				public void onClick(View arg0) {
					resetPassword(((EditText)rootView.findViewById(R.id.email)).getText().toString());			
				}
			};
			((Button)rootView.findViewById(R.id.recover)).setOnClickListener(oc2);
			
			OnClickListener oc =new OnClickListener() {
				

				@Override
				public void onClick(View arg0) {
					((TawleActivity)getActivity()).doBack();			
				}
			};
			((Button)rootView.findViewById(R.id.cancel)).setOnClickListener(oc);
			
			return rootView;
	 }
	 
	 
	 private void resetPassword(final String email)
	 { 
		    httpDoneListener myListener = new
				 httpDoneListener()
			{
				@Override
				public void onHttpDone(JSONObject resp,String username, String password)
				{
					requestDone(resp,null,null);
				}
			};
			
			// No credentials belong to this request, so null is passed for both.
			httpToJSON httpTask = new httpToJSON((TawleActivity)getActivity(), myListener, getActivity().getResources().getString(R.string.sendingrequest),null,null);			
			
			String[] urls = new String[1];
			// The field is sent as typed, encoded: "a+b@x" becomes "a%2Bb%40x", and an empty field
			// sends an empty email value.
			urls[0] = "http://"+TawleActivity.httpdomain+"/service.aspx?command=forgot&email="+URLEncoder.encode(email);
			httpTask.execute(urls);
	 }
	 
	 private void requestDone(JSONObject resp,String username, String newpass)
		{
			 try
			 {
				if(resp==null) // general error
				{	
					((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error),getActivity().getResources().getString(R.string.unknown));
				}
				else
				{
					// Missing keys leave these as "", so a reply without "result" shows an error
					// alert.
					String result="",reason="";
					try {
						result = resp.getString("result");
						reason = resp.getString("reason");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(result.equals("ok"))
					{
						((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.success),getActivity().getResources().getString(R.string.emailsent));
					}
					else
					{
						// Only a reason containing "Email not found" gets a specific message;
						// everything else is reported as unknown.
						if(reason.contains("Email not found"))
						{
							reason = getActivity().getResources().getString(R.string.emailnotfound);
						} 
						else
						{
							reason = getActivity().getResources().getString(R.string.unknown);
						}
						((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error),reason);
					}
				}
			 }
			 catch(Exception e)
			 {}
		} 
}
