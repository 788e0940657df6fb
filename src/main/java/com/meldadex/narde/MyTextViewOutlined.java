/*
 * A text view that paints its text in two centred passes: first an outline stroke in its own
 * color, then the normal text color on top. The outline color comes from an outcolor attribute in
 * the app's namespace, or black without attributes.
 */
package com.meldadex.narde;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextViewOutlined extends TextView {

	String outcolor;
	int color;
	private final Rect mTextBounds = new Rect();
	Paint strokePaint = new Paint(), textPaint = new Paint();

	Context context = null;
	String TAG = this.getClass().getName();

	public MyTextViewOutlined(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setupPaint();
		init();
		// Color.parseColor needs a form like #RRGGBB, so the layout attribute must hold such a
		// string.
		outcolor = attrs.getAttributeValue("http://schemas.android.com/apk/res/com.meldadex.narde", "outcolor");
		color = Color.parseColor(outcolor);
	}

	public MyTextViewOutlined(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupPaint();
		init();
		outcolor = attrs.getAttributeValue("http://schemas.android.com/apk/res/com.meldadex.narde", "outcolor");
		color = Color.parseColor(outcolor);
	}

	/**
	 * No attributes on this path: the outline is black, as in the layouts.
	 */
	public MyTextViewOutlined(Context context) {
		super(context);
		this.context = context;
		setupPaint();
		init();
		outcolor = "#000000";
		color = Color.parseColor(outcolor);
	}

	private void init()
	{
		if (!isInEditMode())
			setTypeface(((TawleActivity)getContext()).font);
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}


	private final void setupPaint() {
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(Canvas canvas) {

		final float textSize = super.getTextSize();
		final String text = super.getText().toString();
		//
		strokePaint.setColor(color);
		strokePaint.setTextSize(textSize);
		strokePaint.setTypeface(super.getTypeface());
		// The stroke is centred on the glyph edges, so at size 40 it is 8 px wide and shows 4 px
		// outside each letter.
		strokePaint.setStrokeWidth(0.2f * textSize);

		textPaint.setColor(super.getCurrentTextColor());
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(super.getTypeface());


		// Bounds come from the view's own paint, which shares size and typeface; height 100 and
		// text height 30 put the baseline at 65, centring the glyphs.
		super.getPaint().getTextBounds(text, 0, text.length(), mTextBounds);
		// super.draw is not called, so only these two passes appear; the stroke goes first so the
		// fill covers its inner half.
		canvas.drawText(text, super.getWidth() * 0.5f, (super.getHeight()
				+ mTextBounds.height()) * 0.5f, strokePaint);
		canvas.drawText(text, super.getWidth() * 0.5f, (super.getHeight()
				+ mTextBounds.height()) * 0.5f, textPaint);
	}

}
