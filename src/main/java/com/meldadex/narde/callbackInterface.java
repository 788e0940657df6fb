/*
 * Declares two callbacks, one for a yes answer and one for no.
 */
package com.meldadex.narde;

public interface callbackInterface {
	public void yesCallback();
	public void noCallback();
}
