/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): app activation is not reported anywhere. */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	/**
	 * Empty here, while the SDK sends an activation event.
	 */
	public static void activateApp(Context context, String applicationId) {}
}
