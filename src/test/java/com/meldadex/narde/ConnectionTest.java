package com.meldadex.narde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;
import standin.StandIns;

/** The game-server connection: login, the Lobby's user count, login errors, keep-alive, loss and reconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	@Test
	public void loginShowsLobbyAndUserCount() throws Exception {
		final TawleActivity a = AppHost.login("a" + System.nanoTime());
		assertEquals("lobby", a.state);
		final int alone = a.usersCount;
		TawleActivity b = AppHost.login("b" + System.nanoTime());
		assertEquals("lobby", b.state);
		assertTrue(AppHost.waitFor(() -> a.usersCount == alone + 1, 5000));
		b.signOut();
		assertTrue(AppHost.waitFor(() -> a.usersCount == alone, 5000));
	}

	@Test
	public void loginErrors() throws Exception {
		final TawleActivity a = AppHost.launch();
		String name = "w" + System.nanoTime();
		StandIns.accounts.add(name, "pw", "w@mail.example");
		a.saveUsernamePassword(name, "wrong");
		assertTrue(AppHost.waitFor(() -> a.state.equals("firsttime"), 15000));
		assertEquals(a.getString(R.string.invaliduserpass), ShadowToast.getTextOfLatestToast());
		GameServer server = StandIns.gameServer;
		a.saveUsernamePassword(name, "pw");
		try {
			server.refuseLogin = 1;
			a.Connect();
			assertTrue(AppHost.waitFor(() -> a.state.equals("intro"), 5000));
			assertEquals(a.getString(R.string.newerversion), ((TextView) a.findViewById(R.id.textView1)).getText().toString());
			server.refuseLogin = 300;
			a.findViewById(R.id.reconnect).performClick();
			assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.maintenance), shadowOf(alert).getMessage().toString());
		} finally {
			server.refuseLogin = 0;
		}
	}

	@Test
	public void pingKeepsConnectionAndLossLeadsToReconnect() throws Exception {
		final TawleActivity a = AppHost.launch();
		String name = "p" + System.nanoTime();
		StandIns.accounts.add(name, "pw", "p@mail.example");
		assertTrue(AppHost.waitFor(() -> a.state.equals("firsttime"), 15000));
		TawleActivity.pingtime = 300;
		TawleActivity.pingtimeout = 1500;
		a.saveUsernamePassword(name, "pw");
		a.Connect();
		assertTrue(AppHost.waitFor(() -> a.state.equals("lobby"), 5000));
		AppHost.run(3000);
		assertEquals("lobby", a.state);
		StandIns.gameServer.pongs = false;
		try {
			assertTrue(AppHost.waitFor(() -> a.state.equals("intro"), 5000));
		} finally {
			StandIns.gameServer.pongs = true;
		}
		assertEquals(a.getString(R.string.connlost), ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		a.findViewById(R.id.reconnect).performClick();
		assertTrue(AppHost.waitFor(() -> a.state.equals("lobby"), 5000));
		StandIns.gameServer.drop(name);
		assertTrue(AppHost.waitFor(() -> a.state.equals("intro"), 5000));
		a.findViewById(R.id.reconnect).performClick();
		assertTrue(AppHost.waitFor(() -> a.state.equals("lobby"), 5000));
	}

	@Test
	public void applicationGuestJoinsLobby() throws Exception {
		final TawleActivity a = AppHost.launch();
		assertTrue(AppHost.waitFor(() -> a.state.equals("firsttime"), 15000));
		SFSApplication.currentActivity = a;
		((SFSApplication) a.getApplication()).connect();
		assertTrue(AppHost.waitFor(() -> SFSApplication.sfsClient.getRoomById(1) != null, 5000));
		assertTrue(SFSApplication.sfsClient.getMySelf().getName().startsWith("Guest"));
		((SFSApplication) a.getApplication()).destroy();
	}
}
