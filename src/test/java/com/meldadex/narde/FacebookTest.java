package com.meldadex.narde;

import static com.meldadex.narde.AccountsTest.click;
import static com.meldadex.narde.AccountsTest.fresh;
import static com.meldadex.narde.AccountsTest.screen;
import static com.meldadex.narde.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountStore;
import standin.StandIns;

/** Facebook jobs behind a session that the test opens on the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Test
	public void firstFacebookLoginSetsUpAndRegisters() throws Exception {
		final TawleActivity a = AppHost.launch();
		assertTrue(screen(a, "firsttime"));
		String name = fresh(), token = "token-" + name;
		// The game server has no account with this token, so the app must ask for a name.
		Session.openActiveSession(token, "id-" + name, "Fay Book");
		// the game server does not know the token yet: the setup screen asks for a name
		assertTrue(screen(a, "fbsetup"));
		// The Facebook name fills in asynchronously.
		assertTrue(AppHost.waitFor(() -> ((TextView) a.findViewById(R.id.fbname)).getText().toString().equals("Fay Book"), 5000));
		type(a, R.id.username, name);
		click(a, R.id.done);
		assertTrue(screen(a, "lobby"));
		assertEquals(name, a.sfsManager.myname);
		// Registering stores the session's token on the new account.
		assertEquals(token, StandIns.accounts.get(name).token);
	}

	@Test
	public void linkPictureInviteAndLogOut() throws Exception {
		String name = fresh(), token = "token-" + name;
		final TawleActivity a = AppHost.login(name);
		a.showSettingsView();
		assertTrue(screen(a, "settings"));
		// opening a session in Settings links it to the signed-in account, which then logs in by it
		Session.openActiveSession(token, "id-" + name, "Fay Book");
		// An empty tusername shows that the login now goes by the token, not by the saved name.
		assertTrue(AppHost.waitFor(() -> a.state.equals("lobby") && a.tusername.equals(""), 15000));
		AccountStore.Account account = StandIns.accounts.get(name);
		assertEquals(token, account.token);
		assertEquals(name, a.sfsManager.myname);

		a.showFriendsView();
		assertTrue(screen(a, "friends"));
		click(a, R.id.invitebutton);
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		// setAccessible lets the test read the fragment's field whatever its access.
		Field dialog = Fragment_Friends.class.getDeclaredField("dialog");
		dialog.setAccessible(true);
		assertNull(dialog.get(a.currentFrag));

		a.showSettingsView();
		assertTrue(screen(a, "settings"));
		CheckBox usePicture = (CheckBox) a.findViewById(R.id.checkBox1);
		usePicture.performClick();
		// The account starts with usePicture set, so the first click clears it and the second sets
		// it again.
		assertTrue(AppHost.waitFor(() -> !account.usePicture, 5000));
		usePicture.performClick();
		assertTrue(AppHost.waitFor(() -> account.usePicture, 5000));
		// logging out closes the session, which signs the Facebook user out
		click(a, R.id.authButton);
		assertFalse(Session.getActiveSession().isOpened());
		assertTrue(screen(a, "firsttime"));
	}
}
