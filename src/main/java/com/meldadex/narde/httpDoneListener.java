package com.meldadex.narde;

import org.json.JSONObject;

/**
 * Receives a parsed JSON response plus the request type and raw data.
 */
public interface httpDoneListener {
	 void onHttpDone(JSONObject jsonObject,String type,String data);
}
