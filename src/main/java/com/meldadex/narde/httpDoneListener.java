package com.meldadex.narde;

import org.json.JSONObject;

/**
 * Receives a parsed JSON response plus the user and password that the request was made with.
 */
public interface httpDoneListener {
	 void onHttpDone(JSONObject json,String user,String pass);
}
