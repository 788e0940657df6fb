/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a request for an ad; every load answers
 * ERROR_CODE_NO_FILL to the listener on the main thread. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	void answerNoFill(final AdListener listener) {
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			});
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
