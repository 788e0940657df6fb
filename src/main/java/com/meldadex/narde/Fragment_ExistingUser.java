/*
 * Runs the sign-in screen for an account that already exists. It prefills both fields from the
 * activity's stored username and password and shows an optional message passed in the "m"
 * argument. The login button sends a login command to the service through httpToJSON, and its
 * listener hands the JSON reply to userVerified. On "ok" the credentials are saved and the
 * activity is told to connect; otherwise the server's reason is turned into a localized alert. The
 * forgot-password and cancel buttons only delegate to the activity.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_ExistingUser extends MyFragment {
	View rootView;
	/**
	 * Message shown above the form; it stays "" when the fragment has no usable "m" argument.
	 */
	String mess = "";
	
	public boolean backHandled()
	{
		// Returns false, so this screen does no back handling of its own.
		return false;
	}
	
	public void onResume()
	{
		super.onResume();
		((TawleActivity)getActivity()).state = "existinguser";
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {

		 // If the fragment was created without arguments, getArguments returns null and the call
		 // below throws; the exception is caught and mess keeps its previous value.
		 try
		 {
		  Bundle bundle =this.getArguments();
          mess = bundle.getString("m");
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 rootView = inflater.inflate(R.layout.screen_existinguser, container, false);
		    
		 
		 // getString returns null when the "m" key is absent, so both null and "" leave textView1
		 // with its layout visibility.
		 if(mess!=null && !mess.equals(""))
		 {
			 ((TextView)rootView.findViewById(R.id.textView1)).setText(mess);
			((TextView)rootView.findViewById(R.id.textView1)).setVisibility(View.VISIBLE);
		 }
		 
		 ((EditText)rootView.findViewById(R.id.username)).setText(((TawleActivity)getActivity()).tusername);
		 ((EditText)rootView.findViewById(R.id.password)).setText(((TawleActivity)getActivity()).tpassword);
		OnClickListener oc = new OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				existingLoginClicked();			
			}
		};
		rootView.findViewById(R.id.login).setOnClickListener(oc);
		
		OnClickListener ocf = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((TawleActivity)getActivity()).showForgotPassView();
			}
		};
		rootView.findViewById(R.id.forgot).setOnClickListener(ocf);
		
		OnClickListener oca = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((TawleActivity)getActivity()).doBack();
			}
		};
		rootView.findViewById(R.id.cancel).setOnClickListener(oca);
		
	return rootView;
	 }
	 
	 public void existingLoginClicked()
	 {
		 String user = ((EditText)rootView.findViewById(R.id.username)).getText().toString();
		 String pass = ((EditText)rootView.findViewById(R.id.password)).getText().toString();
		 verifyAndConnect(user,pass); 
	 }
	 
	 
	 private void verifyAndConnect(final String username, final String password)
	 { 
		    httpDoneListener myListener = new
				 httpDoneListener()
			{
				@Override
				public void onHttpDone(JSONObject resp, String un, String pp)
				{
					userVerified(resp,un,pp);
				}
			};

		 // The typed username and password go to the task with the listener; userVerified later
		 // saves the un and pp values the listener receives.
		 httpToJSON httpTask = new httpToJSON((TawleActivity)getActivity(), myListener, getActivity().getResources().getString(R.string.verifying),username,password);			
			
			String[] urls = new String[1];
			// URLEncoder escapes reserved characters so a value such as "a&b" is sent as "a%26b"
			// and cannot split the query string into extra parameters.
			urls[0] = "http://"+TawleActivity.httpdomain+"/service.aspx?command=login&username="+URLEncoder.encode(username)+"&password="+URLEncoder.encode(password);			
			httpTask.execute(urls);
	 }
	 
	 private void userVerified(JSONObject resp, String username, String password)
		{
			 try
			 {
				// A null reply is treated as a general failure and gets the generic unknown-error
				// alert.
				if(resp==null) // general error
				{	
					((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error),getActivity().getResources().getString(R.string.unknown));
				}
				else
				{
					String result="",reason="";
					// getString throws when a key is missing; if "result" is present but "reason"
					// is not, result is kept and reason stays "", and a missing "result" leaves ""
					// and falls to the error branch.
					try {
						result = resp.getString("result");
						reason = resp.getString("reason");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(result.equals("ok"))
					{
						((TawleActivity)getActivity()).saveUsernamePassword(username, password);
						((TawleActivity)getActivity()).showBusy(getActivity().getResources().getString(R.string.connecting));
						((TawleActivity)getActivity()).Connect();
					}
					else
					{
						// The server's text is matched by substring, so any other reason,
						// including "", becomes the generic unknown message.
						if(reason.contains("username or password!"))
						{
							reason = getActivity().getResources().getString(R.string.invaliduserpass);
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
