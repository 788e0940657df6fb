/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a full-screen ad; a load answers no fill,
 * so there is never one to show. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener;

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String adUnitId) {}
	public void setAdListener(AdListener listener) { this.listener = listener; }
	public void loadAd(AdRequest request) { request.answerNoFill(listener); }
	public boolean isLoaded() { return false; }
	public void show() {}
}
