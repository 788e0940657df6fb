/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): banner sizes. */
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
