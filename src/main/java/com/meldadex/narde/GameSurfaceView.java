package com.meldadex.narde;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The board: MainThread draws it through the activity's GameController while the surface exists,
 * and touches go to the controller.
 */
public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private MainThread thread;

	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		setFocusable(true);
		// Drawn by the view too, where no surface callbacks come (a screenshot of the window).
		setWillNotDraw(false);
	}

	private GameController controller() {
		// The hosting context must be a TawleActivity; the cast throws otherwise. Every callback
		// reads the controller afresh.
		return ((TawleActivity)getContext()).gameController;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread for each surface, since a Thread that has ended cannot be started again.
		thread = new MainThread(holder, this);
		thread.setRunning(true);
		thread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		controller().initSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.setRunning(false);
		try {
			// Waits until the draw loop has stopped before the surface goes. An interrupt ends the
			// wait early and is ignored.
			thread.join();
		} catch (InterruptedException e) {}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		controller().initSize(w, h);
	}

	@Override
	public void onDraw(Canvas canvas) {
		GameController gc = controller();
		// The controller may not be set yet when the window is drawn.
		if (canvas != null && gc != null)
			gc.drawSelf(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			controller().checkTouchDown(event.getX(), event.getY());
		// Returning true keeps the rest of the gesture coming to this view, though only
		// ACTION_DOWN is acted on.
		return true;
	}
}
