package com.meldadex.narde;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a URL with an HTTP GET off the UI thread and hands the body, parsed as JSON, to the
 * listener on the UI thread (null on any failure). With a busy message the activity shows it
 * while the request runs.
 */
public class httpToJSON extends AsyncTask<String, Void, JSONObject> {

	private TawleActivity activity;
	private httpDoneListener listener;
	private String busyMessage;
	private String user;
	private String pass;

	public httpToJSON(TawleActivity activity, httpDoneListener listener) {
		this(activity, listener, null, null, null);
	}

	public httpToJSON(TawleActivity activity, httpDoneListener listener, String busyMessage, String user, String pass) {
		this.activity = activity;
		this.listener = listener;
		this.busyMessage = busyMessage;
		this.user = user;
		this.pass = pass;
	}

	@Override
	protected void onPreExecute() {
		if (busyMessage != null)
			activity.showBusy(busyMessage);
	}

	@Override
	protected JSONObject doInBackground(String... urls) {
		try {
			// Only the first URL is fetched. With none given, the index error is caught and the
			// listener gets null.
			InputStream in = new URL(urls[0]).openConnection().getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop stops when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			in.close();
			// The body is decoded as UTF-8. A body that is not a JSON object gives null, the same
			// as a network failure.
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// Busy is cleared only when it was shown, keeping showBusy and clearBusy paired.
		if (busyMessage != null)
			activity.clearBusy();
		// user and pass are not used here; they are handed through unchanged.
		listener.onHttpDone(json, user, pass);
	}
}
