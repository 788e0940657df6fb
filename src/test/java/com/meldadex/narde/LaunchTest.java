/*
 * Builds TawleActivity with Robolectric directly, without AppHost or StandIns, and checks that the
 * first screen is the splash fragment with its view and the subContent container in place.
 */
package com.meldadex.narde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsSplash() {
		ActivityController<TawleActivity> controller = Robolectric.buildActivity(TawleActivity.class).setup();
		TawleActivity activity = controller.get();
		// The state is "splash" right after setup, before any looper time passes.
		assertEquals("splash", activity.state);
		assertNotNull(activity.currentFrag);
		assertEquals(Fragment_Splash.class, activity.currentFrag.getClass());
		assertNotNull(activity.currentFrag.getView());
		assertNotNull(activity.findViewById(R.id.subContent));
	}
}
