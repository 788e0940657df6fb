/*
 * Registers a new account. newLoginClicked reads the username, password and email fields and
 * checks their lengths, signUpAndSave sends a register request with the device id, and
 * userRegistered turns the JSON reply into either a saved login followed by a connect call or a
 * localized error alert. Device-id and unrecognised failures are also sent as analytics events.
 */
package com.meldadex.narde;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_NewUser extends MyFragment {
	
	View view;
	
	@Override
	public boolean backHandled() {
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((TawleActivity)getActivity()).state = "newuser";
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.screen_newuser, container, false);
        
        view.findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				newLoginClicked();
			}
		});
        
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((TawleActivity)getActivity()).doBack();
			}
		});
        return view;
    }
    
    public void newLoginClicked() {

    	// Lowercased before checking and sending, so the name is registered in lower case;
    	// password and email keep their case.
    	String tusername = ((EditText)view.findViewById(R.id.username)).getText().toString().toLowerCase();
    	String tpassword = ((EditText)view.findViewById(R.id.password)).getText().toString();
    	String temail = ((EditText)view.findViewById(R.id.email)).getText().toString();
    	
    	// Checks stop at the first bad field: a 3-letter name shows only the username error even
    	// if the password is short too. Email is not checked at all.
    	if(tusername.length()<4||tusername.length()>20)
    	{
    		((EditText)view.findViewById(R.id.username)).setError(getActivity().getResources().getString(R.string.usernamehelp));
    	}
    	else if(tpassword.length()<8||tpassword.length()>20)
    	{
    		((EditText)view.findViewById(R.id.password)).setError(getActivity().getResources().getString(R.string.passwordhelp));
    	}
    	else
    	{
	        signUpAndSave(tusername, tpassword, temail);
    	}
    }
    
	private void signUpAndSave(final String username, final String password, String email)
    {
        // Its username and password parameters shadow the outer finals, so userRegistered gets
        // whatever values the task passes to onHttpDone.
        httpDoneListener myListener = new httpDoneListener()
        {
			@Override
			public void onHttpDone(JSONObject response, String username, String password)
			{
				userRegistered(response, username, password);
			}
        };

        String id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
        // A missing ANDROID_ID is sent as the text null, so the id parameter is always present in
        // the request.
        if(id==null)
        {
        	id = "null";
        }
        
        httpToJSON httpTask = new httpToJSON((TawleActivity)getActivity(), myListener,  getActivity().getResources().getString(R.string.registeringuser), username, password);
        // Name, password and email are URL-encoded; the id is inserted as it is.
        httpTask.execute("http://"+TawleActivity.httpdomain+"/service.aspx?command=register&id="+id+"&username="+URLEncoder.encode(username)+"&password="+URLEncoder.encode(password)+"&email="+URLEncoder.encode(email));
    }

	private void userRegistered(JSONObject response, String username, String password)
    {
        try 
        {
            // A null reply shows the unknown-error alert.
            if (response == null)
            {
            	((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.unknown));
            }
            else
            {
            	String result="";
            	String message="";
            		
        		// A missing result or reason leaves it empty; an empty result falls through to the
        		// error branch, where an empty reason becomes the unknown message.
        		try {
        			result = response.getString("result");
        			message = response.getString("reason");
        			
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        		// On success the credentials are saved before Connect is called.
        		if (result.equals("ok"))
                {
    				((TawleActivity)getActivity()).saveUsernamePassword(username, password);
    				((TawleActivity)getActivity()).Connect();
                }
                else
                {
                	// Server reasons are matched by substring and replaced with localized text;
                	// anything unmatched, including an empty reason, becomes the unknown message.
                	if(message.contains("Email already"))
                	{
                		message = getActivity().getResources().getString(R.string.emailalready);
                	}
                	else if(message.contains("DeviceID"))
                	{
                		message = getActivity().getResources().getString(R.string.deviceid);
                		// Analytics failures are swallowed so the error alert below is still
                		// shown.
                		try
                		{
                			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                			easyTracker.send(MapBuilder
                					.createEvent("signup", "deviceid" , "", null)
                					.build());
                		}
                		catch(Exception e1) {}
                	}
                	else if (message.contains("Username already"))
                	{
                		message = getActivity().getResources().getString(R.string.usernamealready);
                	}
                	else
                	{
                		message = getActivity().getResources().getString(R.string.unknown);
                		try
                		{
                			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                			easyTracker.send(MapBuilder
                					.createEvent("signup", "unknownerror" , "", null)
                					.build());
                		}
                		catch(Exception e1) {}
                	}

        			((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error), message);
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
