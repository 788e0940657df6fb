/* Stand-in for Google Analytics v3 (an analytics service, not rebuilt here): accepts hits and activity starts and
 * stops, and sends nothing anywhere. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance(Context context) { return instance; }
	public void send(Map<String, String> params) {}
	public void activityStart(Activity activity) {}
	public void activityStop(Activity activity) {}
}
