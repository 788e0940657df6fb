package com.meldadex.narde;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Runs the framework's own TabHost and TabSpec (Robolectric's default shadow keeps tabs in a list of its own,
 * looks the TabWidget up in the activity only and never shows the indicators). Named in
 * robolectric.properties for every run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/**
	 * No shadow methods, so TabSpec runs its framework code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
