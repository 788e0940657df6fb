package com.meldadex.narde;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.facebook.Session;

import standin.StandIns;

/**
 * Plays the host's part for tests and the start: starts the server stand-ins, launches
 * TawleActivity, and runs the main looper with its clock kept in step with real time, so the
 * app's delays and the servers' answers interleave as on a device.
 */
public class AppHost {

	/**
	 * Kept across tests, like every static here, so that the next launch can end the activities of
	 * earlier tests.
	 */
	private static final List<ActivityController<TawleActivity>> launched = new ArrayList<ActivityController<TawleActivity>>();

	public static TawleActivity launch() throws Exception {
		StandIns.start();
		// Runs before the new activity is built, so old connections are closed before a new one
		// opens.
		endPreviousTests();
		ActivityController<TawleActivity> controller = Robolectric.buildActivity(TawleActivity.class).setup();
		launched.add(controller);
		return controller.get();
	}

	/**
	 * Launches TawleActivity with the user's credentials saved (registering the user, password
	 * "pw", when new) and runs it through the splash's connect and login until the Lobby shows.
	 */
	public static TawleActivity login(String user) throws Exception {
		final TawleActivity activity = launch();
		if (StandIns.accounts.get(user) == null)
			StandIns.accounts.add(user, "pw", user + "@mail.example");
		// An account that already exists must have the password "pw", or the lobby never shows.
		activity.saveUsernamePassword(user, "pw");
		// The result is not checked; callers that need the lobby check the state themselves.
		waitFor(() -> activity.state.equals("lobby"), 15000);
		return activity;
	}

	/**
	 * Robolectric gives each test a new application but keeps our statics: the activities of
	 * earlier tests are destroyed (closing their game-server connections) and a Facebook session
	 * an earlier test opened is closed.
	 */
	private static void endPreviousTests() {
		for (ActivityController<TawleActivity> old : new ArrayList<ActivityController<TawleActivity>>(launched)) {
			// Activities of the current test share its application and are left running.
			if (old.get().getApplication() == RuntimeEnvironment.getApplication())
				continue;
			launched.remove(old);
			try {
				// If the lifecycle teardown throws, the game-server connection is still closed
				// directly.
				old.pause().stop().destroy();
			} catch (Exception e) {
				old.get().sfsManager.destroy();
			}
			// Runs for every ended activity; after the first close the session is no longer open,
			// so it is skipped.
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened())
				session.closeAndClearTokenInformation();
		}
	}

	/** Runs the main looper for about ms milliseconds of real time. */
	public static void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			step();
	}

	/** Runs the main looper until the condition holds; false when it did not within timeoutMs. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			step();
			try {
				// A condition that throws, such as a view not there yet, counts as not yet true.
				// With a timeout of 0 or less no step runs and the result is false.
				if (Boolean.TRUE.equals(condition.call()))
					return true;
			} catch (Exception e) {}
		}
		return false;
	}

	private static long last;

	private static void step() throws InterruptedException {
		// The real sleep gives the servers' threads time to answer between looper runs.
		Thread.sleep(10);
		long now = System.currentTimeMillis();
		// The looper clock follows real time, but a gap over 200 ms advances it only 10 ms.
		// Example: steps 12 ms apart idle for 12 ms; a 500 ms gap idles for 10 ms.
		long elapsed = last == 0 || now - last > 200 ? 10 : now - last;
		last = now;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
	}

	/** Saves what the window shows as a PNG. */
	public static void screenshot(TawleActivity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Sized at least 1x1, because createBitmap rejects a zero width or height, as before
		// layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
