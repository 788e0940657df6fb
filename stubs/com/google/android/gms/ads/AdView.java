/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): an empty banner view; a load answers no fill. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {}
	public void setAdUnitId(String adUnitId) {}
	public void setAdListener(AdListener listener) { this.listener = listener; }
	public void loadAd(AdRequest request) { request.answerNoFill(listener); }
	public void resume() {}
	public void pause() {}
	public void destroy() {}
}
