/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): an error of a dialog or request. */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
