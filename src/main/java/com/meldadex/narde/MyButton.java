/*
 * A button that, whichever constructor builds it, draws its label in the font held by the hosting
 * TawleActivity.
 */
package com.meldadex.narde;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButton extends Button {

	Context context = null;
	String TAG = this.getClass().getName();

	public MyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public MyButton(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init()
	{
		// The layout editor's host is not a TawleActivity, so the cast is skipped there; at run
		// time any other context fails the cast.
		if (!isInEditMode())
			setTypeface(((TawleActivity)getContext()).font);
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}

}
