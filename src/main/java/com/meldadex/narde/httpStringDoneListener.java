/*
 * Callback interface receiving a single string through onHttpDone.
 */
package com.meldadex.narde;

public interface httpStringDoneListener{
	 void onHttpDone(String data);
}
