/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): what an ad tells its listener. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdOpened() {}
	public void onAdClosed() {}
	public void onAdLeftApplication() {}
}
