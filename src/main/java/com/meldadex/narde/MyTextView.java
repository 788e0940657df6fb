package com.meldadex.narde;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that takes its typeface from the hosting activity, as MyButton does.
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout editor has no TawleActivity, so the cast is skipped there.
		if (!isInEditMode())
			setTypeface(((TawleActivity)getContext()).font);
	}
}
