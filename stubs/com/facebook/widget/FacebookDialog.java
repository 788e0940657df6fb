/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): the share dialog can be presented when
 * a session is open; presenting it hands back the pending call that UiLifecycleHelper tracks. */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;

import com.facebook.Session;

public class FacebookDialog {
	public enum ShareDialogFeature { SHARE_DIALOG }

	public static class PendingCall {
	}

	/**
	 * The SDK checks for a capable Facebook app, not for an open session.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	public PendingCall present() {
		return new PendingCall();
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {}
		public ShareDialogBuilder setPicture(String picture) { return this; }
		public ShareDialogBuilder setDescription(String description) { return this; }
		public ShareDialogBuilder setLink(String link) { return this; }
		public FacebookDialog build() { return new FacebookDialog(); }
	}
}
