/*
 * Drives TawleActivity's splash, first-time, sign-up, login and password-recovery screens against
 * StandIns' web service and game server, checking which screen each step lands on and which alert
 * it raises. The static helpers are shared with other test classes: fresh makes a user name,
 * screen and alerted pump the main looper through AppHost.waitFor until a state or an alert
 * appears, and type and click act on views of the current fragment. Names from fresh keep one
 * test's accounts apart from another's in StandIns.accounts.
 */
package com.meldadex.narde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** The splash's config and the account screens, through the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * A "u" plus the nanosecond clock modulo 10^9, so at most ten characters; a nanoTime of
	 * 12345678901234 gives "u678901234".
	 */
	static String fresh() {
		return "u" + System.nanoTime() % 1000000000L;
	}

	/**
	 * Both the state string and a resumed fragment are required, so the type and click calls that
	 * follow find the fragment's views; false after 15 seconds of looper steps.
	 */
	static boolean screen(final TawleActivity a, final String state) throws Exception {
		return AppHost.waitFor(() -> a.state.equals(state) && a.currentFrag.isResumed(), 15000);
	}

	/** Whether an alert with this message has been shown. */
	static boolean alerted(TawleActivity a, int message) throws Exception {
		// Resolves the string resource so the comparison is on the text the dialog shows.
		return alerted(a.getString(message));
	}

	static boolean alerted(final String message) throws Exception {
		return AppHost.waitFor(() -> {
			// Scans every dialog shown so far, not only the latest, so an alert covered by a later
			// dialog still counts; String.valueOf turns a null message into "null" instead of
			// failing.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
					return true;
			return false;
		}, 10000);
	}

	static void type(TawleActivity a, int id, String text) {
		((EditText) a.currentFrag.getView().findViewById(id)).setText(text);
	}

	static void click(TawleActivity a, int id) {
		// performClick returns false when the view has no click listener, which fails the test
		// here.
		assertTrue(a.currentFrag.getView().findViewById(id).performClick());
	}

	@Test
	public void splashGoesToFirstTimeUpdateOrConnecting() throws Exception {
		TawleActivity a = AppHost.launch();
		assertTrue(screen(a, "firsttime"));
		// The splash's config must leave the port of StandIns.gameServer in the static
		// TawleActivity.serverport.
		assertEquals(StandIns.gameServer.getPort(), TawleActivity.serverport);
		// A minimum version of 11 must send a new launch to the update screen; the finally puts 1
		// back so later launches pass the check.
		StandIns.webService.minVersion = 11;
		try {
			assertTrue(screen(AppHost.launch(), "update"));
		} finally {
			StandIns.webService.minVersion = 1;
		}
		// no config while the web service is out of reach: an error with a retry that goes on
		TawleActivity b = AppHost.launch();
		// Setting http.proxyPort to 1 is what this test relies on to make the config request fail,
		// so the splash shows its reconnect button.
		System.setProperty("http.proxyPort", "1");
		assertTrue(AppHost.waitFor(() -> b.findViewById(R.id.reconnect) != null, 10000));
		// The retry must succeed and reach the first-time screen once StandIns.start has run
		// again.
		StandIns.start();
		assertTrue(b.findViewById(R.id.reconnect).performClick());
		assertTrue(screen(b, "firsttime"));
		assertTrue(screen(AppHost.login(fresh()), "lobby"));
	}

	@Test
	public void newUserRegistersOnceAName() throws Exception {
		String name = fresh();
		TawleActivity a = AppHost.launch();
		// Two rounds with one name: the first signs up, reaches the lobby and uses Settings'
		// forget-me to return to firsttime; the second tries the same name with another email.
		for (int time = 0; time < 2; time++) {
			assertTrue(screen(a, "firsttime"));
			click(a, R.id.newuser);
			assertTrue(screen(a, "newuser"));
			type(a, R.id.username, name);
			type(a, R.id.password, "password1");
			type(a, R.id.email, name + time + "@mail.example");
			click(a, R.id.signup);
			// The second signup is expected to be refused, so no lobby is awaited; the alert is
			// checked after the loop.
			if (time == 1)
				break;
			assertTrue(screen(a, "lobby"));
			assertEquals(name + "0@mail.example", StandIns.accounts.get(name).email);
			assertEquals(name, a.tusername);
			click(a, R.id.settings);
			assertTrue(screen(a, "settings"));
			// The confirm dialog's positive button does the forget; the next round's screen check
			// waits for firsttime.
			click(a, R.id.forgetme);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertTrue(alerted(a, R.string.usernamealready));
		// The stored email is still the first round's, so the refused signup changed nothing.
		assertEquals(name + "0@mail.example", StandIns.accounts.get(name).email);
	}

	@Test
	public void existingUserLogsInOrRecoversPassword() throws Exception {
		String name = fresh();
		StandIns.accounts.add(name, "password1", name + "@mail.example");
		TawleActivity a = AppHost.launch();
		assertTrue(screen(a, "firsttime"));
		click(a, R.id.existinguser);
		assertTrue(screen(a, "existinguser"));
		type(a, R.id.username, name);
		type(a, R.id.password, "wrongpass");
		click(a, R.id.login);
		// A wrong password keeps the user on the login screen with the invaliduserpass alert.
		assertTrue(alerted(a, R.string.invaliduserpass));

		click(a, R.id.forgot);
		assertTrue(screen(a, "forgotpass"));
		type(a, R.id.email, "nobody" + name + "@mail.example");
		click(a, R.id.recover);
		assertTrue(alerted(a, R.string.emailnotfound));
		type(a, R.id.email, name + "@mail.example");
		click(a, R.id.recover);
		assertTrue(alerted(a, R.string.emailsent));
		// Cancel returns to the login screen, where the right password then reaches the lobby.
		click(a, R.id.cancel);

		assertTrue(screen(a, "existinguser"));
		type(a, R.id.username, name);
		type(a, R.id.password, "password1");
		click(a, R.id.login);
		assertTrue(screen(a, "lobby"));
		// sfsManager.myname shows the game server accepted the login under this name.
		assertEquals(name, a.sfsManager.myname);
	}
}
