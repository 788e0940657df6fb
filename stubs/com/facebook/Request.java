/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): the "me" request answers, on the main
 * thread, with the user of the session it was made for (none when that session is closed). */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Returns nothing, unlike the SDK, which returns a RequestAsyncTask.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GraphUser user = null;
				if (session.isOpened())
					user = new GraphUser() {
						public String getId() { return session.userId; }
						public String getName() { return session.userName; }
					};
				callback.onCompleted(user, new Response());
			}
		});
	}
}
