/* Replacement for the SmartFox client API (not served by any registry): the exception that
 * IEventListener.dispatch may throw. */
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {
	public SFSException(String message) {
		super(message);
	}
}
