/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): a dialog the user cancelled. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
