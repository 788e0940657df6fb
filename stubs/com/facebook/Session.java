/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): no session is ever opened by the app,
 * a start or a setting; only a test's own call to openActiveSession(token, id, name) opens one.
 * State changes reach the callbacks that a UiLifecycleHelper registered. */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	static final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private static Session active;
	private final String accessToken;
	final String userId;
	final String userName;
	/**
	 * Sessions start opened here; SDK sessions start CREATED.
	 */
	private SessionState state = SessionState.OPENED;

	private Session(String accessToken, String userId, String userName) {
		this.accessToken = accessToken;
		this.userId = userId;
		this.userName = userName;
	}

	/** For tests only: opens the active session as the given Facebook user. */
	public static Session openActiveSession(String accessToken, String userId, String userName) {
		active = new Session(accessToken, userId, userName);
		active.changeState(SessionState.OPENED);
		return active;
	}

	public static Session getActiveSession() { return active; }
	public boolean isOpened() { return state.isOpened(); }
	public boolean isClosed() { return state.isClosed(); }
	public String getAccessToken() { return isOpened() ? accessToken : null; }

	public void closeAndClearTokenInformation() {
		changeState(SessionState.CLOSED);
	}

	private void changeState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : callbacks)
			callback.call(this, newState, null);
	}
}
