/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): ties the session's status callback
 * to the activity's life. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.callbacks.add(callback);
	}

	public void onResume() {}
	public void onPause() {}
	public void onSaveInstanceState(Bundle outState) {}
	/**
	 * Ignored here; the SDK passes the result to the active session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {}

	public void onDestroy() {
		Session.callbacks.remove(callback);
	}
}
