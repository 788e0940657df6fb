/*
 * Finishes signup for a user who arrived through an active Facebook session. On resume it asks the
 * Graph API for the current user, shows the name and downloads the small profile picture in the
 * background. The user then picks a username and whether to use that picture. doFBRegister checks
 * the length, and signUpAndSave sends a register command that carries an empty password and the
 * session's access token. userRegistered turns the JSON reply into a connect call or a localized
 * error alert, while back closes the session and returns to the first-time screen.
 */
package com.meldadex.narde;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_FacebookUser extends MyFragment {

	View rootView;
	
	/**
	 * Clears the session's token information, switches to the first-time view and returns true so
	 * the back press counts as consumed.
	 */
	public boolean backHandled()
	{
		
		// close the current session
		Session.getActiveSession().closeAndClearTokenInformation();

		((TawleActivity)getActivity()).showFirstTimeView();
		
		return true;
	}
	
	 /**
	  * The download runs in doInBackground off the main thread, and the bitmap is set in
	  * onPostExecute, which runs on the main thread where views may be changed.
	  */
	 private synchronized void downloadAvatar(final String fbID) {
		    AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
		        @Override
		        public Bitmap doInBackground(Void... voids) {
		            // Download the user's default thumbnail
		        	  Bitmap fbAvatarBitmap = null;
		        	  // Any failure while connecting or decoding is caught and the result stays
		        	  // null, and setImageBitmap(null) then leaves the picture empty.
		        	  try{
		            final URL fbAvatarUrl = new URL(
		               "https://graph.facebook.com/" + fbID +
		               "/picture?type=small&access_token=" +
		               Session.getActiveSession().getAccessToken());
		            InputStream in = fbAvatarUrl.openConnection().getInputStream();
		            fbAvatarBitmap = BitmapFactory.decodeStream(in);
		            in.close(); }
		        	  catch(Exception e)
		        	  {
		        		  e.printStackTrace();
		        	  }
		            return fbAvatarBitmap;    
		        }
		        @Override
		        protected void onPostExecute(Bitmap result) {
		        	Log.d("tawle","image post request");
		            ((ImageView)rootView.findViewById(R.id.profilepic)).setImageBitmap(result);
		        }
		    };
		    task.execute();
		}
	
	
	
	public void onResume()
	{
		super.onResume();
		
		((TawleActivity)getActivity()).state = "fbsetup";
		Session session = Session.getActiveSession();
		// With no active session nothing is requested, and the name and picture keep their layout
		// defaults.
		if (session != null) {
			
		// Create a new request for the current user ("me")
		Request request = Request.newMeRequest(session,
		        new Request.GraphUserCallback() {
		 @Override
		public void onCompleted(GraphUser user, Response response) {
		 
		    Log.d("tawle","me request done");
			// The callback gets a null user when the request fails, and then nothing on screen
			// changes.
			if(user!=null){
		    	
		        String fbId = user.getId();
		        
		        ((TextView)rootView.findViewById(R.id.fbname)).setText(user.getName());
		        
		        downloadAvatar(fbId);
		    }
		}
		});
		// Execute the request
		request.executeAsync();
		}
		
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {

		 rootView = inflater.inflate(R.layout.screen_fb_setup, container, false);
		 
		OnClickListener oc2 = new OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				((TawleActivity)getActivity()).doBack();			
			}
		};
		((Button)rootView.findViewById(R.id.cancel)).setOnClickListener(oc2);
		
		OnClickListener oc3 = new OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				doFBRegister();
			}
		};
		
		rootView.findViewById(R.id.done).setOnClickListener(oc3);
		
	return rootView;
	 }
	 
	 public void doFBRegister()
	 {
		 // The name is lowercased before checking and sending, so "Ali" registers as "ali".
		 String user = ((EditText)rootView.findViewById(R.id.username)).getText().toString().toLowerCase();
		 boolean profpic = ((CheckBox)rootView.findViewById(R.id.checkBox1)).isChecked();
		 
		// Bounds are inclusive and spaces count: "abc" (3) shows the help error, "abcd" (4) and a
		// 20-character name are sent, and a 21-character name is rejected.
		if(user.length()>=4 && user.length()<=20)
		{			
			signUpAndSave(user,profpic);
		}
		else
		{
			((EditText)rootView.findViewById(R.id.username)).setError(getActivity().getResources().getString(R.string.usernamehelp));
		}
		 
	 }
	 
	 private void signUpAndSave(final String username,final boolean profilePhoto)
	 { 
		 
		 	// The picture preference is stored before the request whatever its outcome, and a
		 	// failure while storing it is ignored.
		 	try
		    {
		    	((TawleActivity)getActivity()).setProfilePreference(profilePhoto);
		    }
		    catch(Exception e)
		    {}
		 
		 httpDoneListener myListener = new
				 httpDoneListener()
			{
				@Override
				public void onHttpDone(JSONObject resp, String un, String pp)
				{
					userRegistered(resp,un,pp);
				}
			};
			
			// The password slot is the empty string here and in the URL; the account is sent
			// alongside the session's access token.
			httpToJSON httpTask = new httpToJSON((TawleActivity)getActivity(), myListener, getActivity().getResources().getString(R.string.registeringuser),username,"");			
			
			String[] urls = new String[1];
			// String.valueOf turns the checkbox state into "true" or "false" for the usepic
			// parameter.
			urls[0] = "http://"+TawleActivity.httpdomain+"/service.aspx?command=register&username="+URLEncoder.encode(username)+"&password="+URLEncoder.encode("")+"&usepic="+String.valueOf(profilePhoto)+"&token="+URLEncoder.encode(Session.getActiveSession().getAccessToken());			
			httpTask.execute(urls);
	 }
	 
	 
	 private void userRegistered(JSONObject resp,String username, String password)
		{
			 try
			 {
				if(resp==null) // general error
				{	
					((TawleActivity)getActivity()).generalAlert(getActivity().getResources().getString(R.string.error),getActivity().getResources().getString(R.string.unknown));
				}
				else
				{
					String result="",reason="";
					try {
						result = resp.getString("result");
						reason = resp.getString("reason");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// On success this only calls Connect; unlike the existing-user login it saves
					// no credentials and shows no busy message first.
					if(result.equals("ok"))
					{
						((TawleActivity)getActivity()).Connect();
					}
					else
					{
						// Checked in order, so a reason containing both phrases gets the email
						// message.
						if(reason.contains("Email already"))
						{
							reason = getActivity().getResources().getString(R.string.emailalready);
						} 
						else if(reason.contains("Username already"))
						{
							reason = getActivity().getResources().getString(R.string.usernamealready);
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
