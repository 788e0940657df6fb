/*
 * Runs one or two signed-in apps against StandIns.gameServer through the room selection screen
 * into a game. The tests cover two users quick-matching into the same room with one of them
 * dropping mid-round, a player with too few coins being refused, and a friend invitation that is
 * declined once and then accepted. Static helpers return a user already in the lobby with its
 * stats loaded, pick a room by its row and read the activity's state and views, while
 * FriendsTest's helpers make and open the friendship. The same helpers are reused by other tests.
 */
package com.meldadex.narde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sfs2x.client.SmartFox;
import standin.StandIns;

/** Into a game room through the game server: quick match, the coins error, invitations, rejoin after a drop. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets two fresh user names.
	 */
	final String a = "a" + System.nanoTime(), b = "b" + System.nanoTime();

	/** The user in the Lobby with the stats that the room choice reads. */
	static TawleActivity player(String name) throws Exception {
		final TawleActivity act = AppHost.login(name);
		// Returns only after the stats have arrived, since the room choice reads them.
		assertTrue(AppHost.waitFor(() -> act.myData.level != null, 5000));
		return act;
	}

	/** Picks a room on the room selection screen: 0 the free room, then the config's rooms. */
	static void pickRoom(TawleActivity act, int index) {
		// Flushes the pending fragment change so that roomcont exists right after the click that
		// opened the room screen.
		act.getSupportFragmentManager().executePendingTransactions();
		((ViewGroup) act.findViewById(R.id.roomcont)).getChildAt(index).findViewById(R.id.room).performClick();
	}

	static boolean shown(TawleActivity act, int id) {
		// Checks only visibility; unlike MatchTest's helper, a disabled view still counts as
		// shown.
		return act.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static boolean inGame(TawleActivity act) {
		// The state string and the current fragment must both agree that a game is on.
		return act.state.equals("ingame") && act.currentFrag instanceof Fragment_Game;
	}

	static String text(TawleActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** The latest dialog, when it shows this message. */
	static AlertDialog dialog(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when there is no alert, when it is hidden or when its message differs; the
		// message must match exactly.
		return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString()) ? dialog : null;
	}

	@Test
	public void quickMatchAndRejoinAfterDrop() throws Exception {
		final TawleActivity al = player(a), bo = player(b);
		for (TawleActivity act : new TawleActivity[] { al, bo }) {
			act.findViewById(R.id.makegame).performClick();
			// Both users pick row 1, so the server can pair them in the same room, whose stake the
			// test then reads as 100.
			pickRoom(act, 1);
		}
		assertTrue(AppHost.waitFor(() -> inGame(al) && inGame(bo), 5000));
		assertEquals(b, al.gameController.getOpponentName());
		assertEquals(a, bo.gameController.getOpponentName());
		assertEquals(100, al.gameController.stake);

		// a drop in a started round: the app reconnects by itself and rejoins its seat, resyncs the
		// dice the other rolled meanwhile, and chat reaches both again
		al.findViewById(R.id.iamready).performClick();
		bo.findViewById(R.id.iamready).performClick();
		assertTrue(AppHost.waitFor(() -> shown(al, R.id.shuffle) || shown(bo, R.id.shuffle), 5000));
		// The app that holds the roll button stays connected, and the other one is dropped so that
		// the mover rolls while it is away.
		final TawleActivity mover = shown(al, R.id.shuffle) ? al : bo, dropped = mover == al ? bo : al;
		SmartFox before = dropped.sfsManager.sfsClient;
		// The seat is the player id in the game room before the drop; after the rejoin it must be
		// the same.
		int seat = before.getMySelf().getPlayerId(before.getRoomById(dropped.gameRoomId));
		StandIns.gameServer.drop(dropped.sfsManager.myname);
		mover.findViewById(R.id.shuffle).performClick();
		// A rejoin shows up as a new SmartFox object on the manager, compared by reference, which
		// knows the game room again.
		assertTrue(AppHost.waitFor(() -> dropped.sfsManager.sfsClient != before && dropped.sfsManager.sfsClient.getRoomById(dropped.gameRoomId) != null, 8000));
		SmartFox after = dropped.sfsManager.sfsClient;
		assertEquals(seat, after.getMySelf().getPlayerId(after.getRoomById(dropped.gameRoomId)));
		assertTrue(inGame(dropped));
		// The dice rolled during the drop must show on the rejoined app.
		assertTrue(AppHost.waitFor(() -> shown(dropped, R.id.d1), 3000));
		// al sends the chat whichever side was dropped; the expected text is chats[1] without its
		// first two characters.
		al.sendChat("2");
		final String luck = TawleActivity.chats[1].substring(2);
		assertTrue(AppHost.waitFor(() -> text(bo, R.id.hisch).equals(luck) && text(al, R.id.mych).equals(luck), 3000));
	}

	@Test
	public void notEnoughCoinsGivesTheRoomsError() throws Exception {
		final TawleActivity al = player(a);
		// The account's score is set to 50 after login, below room 1's stake of 100, so joining
		// ends with crediterror in the join panel's p2 text.
		StandIns.accounts.get(a).score = 50;
		al.findViewById(R.id.makegame).performClick();
		pickRoom(al, 1);
		assertTrue(AppHost.waitFor(() -> text(al, R.id.p2).equals(al.getString(R.string.crediterror)), 3000));
	}

	@Test
	public void invitationDeclinedThenAccepted() throws Exception {
		// The friendship is made before either user logs in.
		FriendsTest.befriend(a, b);
		final TawleActivity al = player(a), bo = player(b);
		View friends = FriendsTest.friends(al);
		final String invited = a + bo.getString(R.string.invitedyou);
		// The same invitation is sent twice, answered first with the negative button and then with
		// the positive one.
		for (int answer : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			((ListView) friends.findViewById(R.id.listView1)).getChildAt(0).findViewById(R.id.playbutton).performClick();
			// Row 0 is the free room.
			pickRoom(al, 0);
			// bo's invitation alert is found by its exact message: the inviter's name followed by
			// invitedyou.
			assertTrue(AppHost.waitFor(() -> dialog(invited) != null, 5000));
			dialog(invited).getButton(answer).performClick();
			if (answer == AlertDialog.BUTTON_NEGATIVE) {
				assertTrue(AppHost.waitFor(() -> text(al, R.id.p2).equals(b + al.getString(R.string.invdeclineddesc)), 3000));
				// After the decline, cancel leads back to the friends screen, so the next pass
				// clicks the play button again on the same friends view.
				al.findViewById(R.id.cancel).performClick();
				assertTrue(AppHost.waitFor(() -> al.state.equals("friends"), 3000));
			}
		}
		// Accepting puts both apps into the game, and al's opponent is bo.
		assertTrue(AppHost.waitFor(() -> inGame(al) && inGame(bo), 5000));
		assertEquals(b, al.gameController.getOpponentName());
	}
}
