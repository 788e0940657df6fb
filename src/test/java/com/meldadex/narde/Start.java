package com.meldadex.narde;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric against the server stand-ins for a while
 * (-Dnarde.seconds, 20 by default), prints each screen it reaches and saves a screenshot of each
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start {
	@Test
	public void run() throws Exception {
		final TawleActivity activity = AppHost.launch();
		// In ms: -Dnarde.seconds=30 gives 30000, and unset gives 20 s.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("narde.seconds", 20);
		String shown = null;
		while (System.currentTimeMillis() < end) {
			AppHost.run(100);
			// shown starts null, so the first state is always printed.
			if (!activity.state.equals(shown)) {
				shown = activity.state;
				System.out.println("screen: " + shown);
				// A second's run lets the new screen draw before its screenshot.
				AppHost.run(1000);
				AppHost.screenshot(activity, new File("target/screens/" + shown + ".png"));
			}
		}
	}
}
