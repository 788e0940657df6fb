package com.meldadex.narde;

/**
 * A simpleCallback that carries an object from the caller to the callback.
 */
public abstract class simpleCallbackObject implements simpleCallback {
	/**
	 * Protected so that a subclass's callback can read what the caller passed in.
	 */
	protected Object tag;

	public simpleCallbackObject(Object tag) {
		this.tag = tag;
	}
}
