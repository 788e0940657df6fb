package com.meldadex.narde;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Render loop that draws the game panel into the surface about FPS times a second until
 * setRunning(false).
 */
public class MainThread extends Thread {

	public static final long FPS = 30;
	// desired fps

	private SurfaceHolder surfaceHolder;
	// reference to surfaceview
	private GameSurfaceView gamePanel;

	private volatile boolean running;

	public void setRunning(boolean running) {
		this.running = running;
	}

	public MainThread(SurfaceHolder surfaceHolder, GameSurfaceView gamePanel) 
	{
		super();
		this.surfaceHolder = surfaceHolder;
		this.gamePanel = gamePanel;
	}
	@SuppressLint("WrongCall")
	@Override
	public void run() {

		long startTime;
		// Frame budget in whole milliseconds: 1000/30 gives 33.
		long targetMillis = 1000/FPS;
		long waitTime;

		Canvas canvas;

		while (running) {
			canvas = null;

			// try locking the canvas for exclusive pixel editing
			// in the surface
			startTime = System.currentTimeMillis();


			try {
				canvas = this.surfaceHolder.lockCanvas();
				// Drawing holds the holder's lock so other code that locks the same holder does
				// not change state mid frame.
				synchronized (surfaceHolder) {

					// draws the canvas on the panel
					this.gamePanel.onDraw(canvas);
				}
			} finally {
				// in case of an exception the surface is not left in 
				// an inconsistent state
				if (canvas != null) {
					// The canvas is posted even if drawing threw, so the surface is never left
					// locked.
					try {
						surfaceHolder.unlockCanvasAndPost(canvas);
					} catch (Exception e) {}
				}
			} // end finally

			//  calculate the time required to draw the frame in ms
			waitTime = targetMillis - (System.currentTimeMillis() - startTime);

			try {
				// A frame that overruns the budget still sleeps 10 ms so the loop yields to other
				// threads.
				if (waitTime > 0) // some time left in this cycle
					sleep(waitTime);
				else
					sleep(10);
			} catch (Exception e) {}


		}
	}

}
