/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): the web dialog (app requests) shows
 * and reports to its listener that it completed, with the parameters it was given, or that it
 * was cancelled when no session is open. */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Session session;
	private final Bundle params;
	private OnCompleteListener listener;

	WebDialog(Context context, Session session, Bundle params) {
		super(context);
		this.session = session;
		this.params = params;
	}

	@Override
	public void show() {
		super.show();
		// Dismissed at once and answered synchronously; the SDK waits for the user.
		dismiss();
		if (listener != null) {
			if (session != null && session.isOpened())
				listener.onComplete(params, null);
			else
				listener.onComplete(null, new FacebookOperationCanceledException("no session"));
		}
	}

	public static class Builder {
		private final WebDialog dialog;

		public Builder(Context context, Session session, String action, Bundle params) {
			dialog = new WebDialog(context, session, params);
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			dialog.listener = listener;
			return this;
		}

		public WebDialog build() {
			return dialog;
		}
	}
}
