package com.meldadex.narde;

/**
 * Receives the result of an asynchronous fetch.
 */
public interface simpleCallback {
	/**
	 * The result is an Object, so the receiver must know which type the fetch delivers.
	 */
	void callback(Object result);
}
