/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): the states of a session. */
package com.facebook;

/**
 * The SDK enum also has CREATED, OPENING and other states.
 */
public enum SessionState {
	OPENED, CLOSED;

	public boolean isOpened() { return this == OPENED; }
	public boolean isClosed() { return this == CLOSED; }
}
