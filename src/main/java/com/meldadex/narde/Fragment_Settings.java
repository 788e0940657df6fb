/*
 * Builds the settings screen with the username, a language toggle and one of two sets of controls,
 * chosen by whether the activity's tusername is empty. When it is empty, the profile picture and
 * its checkbox show; otherwise the change-password and sign-out buttons show. Toggling the
 * checkbox saves the preference and sends clearProfile or updateProfile with the active session's
 * access token. Whatever the reply, done then reloads the profile picture. The language button's
 * tag holds the target language code, set in onResume.
 */
package com.meldadex.narde;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class Fragment_Settings extends MyFragment
{
	View v;
	
	/**
	 * Back returns to the lobby and is reported as consumed.
	 */
	@Override public boolean backHandled()
	{
		((TawleActivity)getActivity()).showLobbyView();
	    return(true);
	}
	@Override public void onResume()
	{
	    super.onResume();        
	    ((TawleActivity)getActivity()).state="settings";
	    // Reads "lang" from the "language" preferences, falling back to the device language. Only
	    // "en" offers the Arabic button ("ar"); any other value, such as "fr", offers English.
	    SharedPreferences languagepref=getActivity().getSharedPreferences("language",Context.MODE_PRIVATE);
	    String l=languagepref.getString("lang", Locale.getDefault().getLanguage());
	    if (l.equals("en"))
	    {
	    	((Button) v.findViewById(R.id.golang)).setTag("ar");
	    	((Button) v.findViewById(R.id.golang)).setText("عربي");
	    }
	    else
	    {
	    	((Button) v.findViewById(R.id.golang)).setTag("en");
	    	((Button) v.findViewById(R.id.golang)).setText("English");
	    }
	}
    @Override public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    v= inflater.inflate(R.layout.screen_settings, container, false);
    ((TextView)v.findViewById(R.id.username)).setText(((TawleActivity)getActivity()).sfsManager.myname);

    ((Button)v.findViewById(R.id.forgetme)).setOnClickListener(new View.OnClickListener() 
    {
    	public void onClick(View vv) 
        {
    		// Signing out only happens after confirmation; the negative button just closes the
    		// dialog.
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		
    		// Add the buttons
    		builder.setPositiveButton(getActivity().getResources().getString(R.string.signout), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) 
    		           {
    		        	  ((TawleActivity)getActivity()).signOut();
    		           }
    		       });
    		builder.setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) 
    		           {
    		               //User cancelled the dialog
    		           }
    		       });
    		// Set other dialog properties
    		builder.setMessage(getActivity().getResources().getString(R.string.signoutconfirm))
    		       .setTitle(getActivity().getResources().getString(R.string.confirm));

    		// Create the AlertDialog
    		AlertDialog dialog = builder.create();
    		dialog.show();
        }
	});
    ((Button)v.findViewById(R.id.changepass)).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View vv) {
        	((TawleActivity)getActivity()).showChangePassView();
        }
    });
    ((Button)v.findViewById(R.id.golang)).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View vv) {
        	// Saves the tag's language, reloads it and rebuilds settings, and onResume then flips
        	// the tag to the other language.
        	String ln=vv.getTag().toString();
        	((TawleActivity)getActivity()).saveLanguage(ln);
        	((TawleActivity)getActivity()).loadLanguage();
        	((TawleActivity)getActivity()).showSettingsView();
        }
    });

    // With no tusername, the checkbox is preset from the saved preference before its listener
    // exists, the picture for myname is loaded from the server, and the account buttons are
    // hidden.
    if (((TawleActivity)getActivity()).tusername.equals(""))
    {
    	((CheckBox)v.findViewById(R.id.checkBox1)).setChecked(((TawleActivity)getActivity()).getProfilePreference());
    	((TextView)v.findViewById(R.id.notice)).setVisibility(View.GONE);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://"+TawleActivity.httpdomain+"/getimage.ashx?targetuser="+ URLEncoder.encode(((TawleActivity)getActivity()).sfsManager.myname), ((ImageView)v.findViewById(R.id.profilepic)));
    	((Button)v.findViewById(R.id.authButton2)).setVisibility(View.GONE);
    	v.findViewById(R.id.r3).setVisibility(View.GONE);
    	((Button)v.findViewById(R.id.changepass)).setVisibility(View.GONE);
    	((Button)v.findViewById(R.id.forgetme)).setVisibility(View.GONE);
    }
    else
    {
    	// With a tusername, the profile row, picture, checkbox and authButton are hidden instead.
    	v.findViewById(R.id.r1).setVisibility(View.GONE);
    	((ImageView)v.findViewById(R.id.profilepic)).setVisibility(View.GONE);
    	((CheckBox)v.findViewById(R.id.checkBox1)).setVisibility(View.GONE);
    	((Button)v.findViewById(R.id.authButton)).setVisibility(View.GONE);
    }
    // set after the saved preference, so only the user's own toggles send a request
    ((CheckBox)v.findViewById(R.id.checkBox1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	((TawleActivity)getActivity()).setProfilePreference(isChecked);
        	// Checked asks the server to use the session's profile picture, and unchecked asks it
        	// to clear it.
        	if (isChecked==true)useFBProfilePic();
        	else removeFBProfilePic();
		}
	});
    ((Button)v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() 
    {
        @Override public void onClick(View v)
        {
        	((TawleActivity)getActivity()).doBack();
        }
    });
        return v;
    }
    
	/**
	 * Needs an active session: getAccessToken is called on Session.getActiveSession() with no null
	 * check.
	 */
	void removeFBProfilePic()
	{
		httpDoneListener myListener;
		httpToJSON httpTask;
		myListener= new httpDoneListener() 
		{
			@Override
			public void onHttpDone(JSONObject json, String u, String p) 
			{
				// The reply is not inspected; done just reloads the picture.
				done(json,null,null);
			}
		};
		httpTask=new httpToJSON((TawleActivity)getActivity(),myListener);
		httpTask.execute(new String[]{"http://"+TawleActivity.httpdomain+"/service.aspx?command=clearProfile&token="+Session.getActiveSession().getAccessToken()});
	}

	void useFBProfilePic()
	{
		httpDoneListener myListener;
		httpToJSON httpTask;
		myListener= new httpDoneListener() 
		{
			@Override
			public void onHttpDone(JSONObject json, String u, String p) 
			{
				done(json,null,null);
			}
		};
		httpTask=new httpToJSON((TawleActivity)getActivity(),myListener);
		httpTask.execute(new String[]{"http://"+TawleActivity.httpdomain+"/service.aspx?command=updateProfile&token="+Session.getActiveSession().getAccessToken()});
	}
	/**
	 * Ignores all three arguments and reloads the profile picture for myname; any failure, such as
	 * a missing view, is swallowed.
	 */
	private void done(JSONObject json,String username,String newpass)
	{
		try
		{
	        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://"+TawleActivity.httpdomain+"/getimage.ashx?targetuser="+ URLEncoder.encode(((TawleActivity)getActivity()).sfsManager.myname), ((ImageView)v.findViewById(R.id.profilepic)));
		}
		catch(Exception e)
		{
			
		}
	}

}
