/*
 * Tests the Lobby's screens that use StandIns' web service: password change, the notice message,
 * free-coin claims and their countdown, the user-details popup, paged and friends leaderboards,
 * recent matches and the other-games list. Each test stores a fresh account through account and
 * logs in with lobby; fields of StandIns.webService and of stored accounts are set before the
 * screens read them, and shared service settings are put back afterwards. list waits until an
 * adapter holds a given number of rows not counting footers, and row builds a row view from the
 * adapter instead of reading laid-out children.
 */
package com.meldadex.narde;

import static com.meldadex.narde.AccountsTest.alerted;
import static com.meldadex.narde.AccountsTest.click;
import static com.meldadex.narde.AccountsTest.fresh;
import static com.meldadex.narde.AccountsTest.screen;
import static com.meldadex.narde.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountStore;
import standin.StandIns;

/** The lobby's jobs that the web-service stand-in answers, from a stored account's start. */
@RunWith(RobolectricTestRunner.class)
public class LobbyWebTest {

	static AccountStore.Account account(String name) throws Exception {
		// StandIns.start runs first; the password pw matches the one AppHost.login saves, so login
		// finds the account instead of adding one.
		StandIns.start();
		return StandIns.accounts.add(name, "pw", name + "@mail.example");
	}

	static TawleActivity lobby(String name) throws Exception {
		TawleActivity a = AppHost.login(name);
		assertTrue(screen(a, "lobby"));
		return a;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for the list to show count rows (footers aside). */
	static ListView list(final TawleActivity a, int id, final int count) throws Exception {
		final ListView lv = (ListView) a.currentFrag.getView().findViewById(id);
		// A ListView's adapter count includes footers, so they are subtracted; two results and a
		// "more" footer give 3 − 1 = 2.
		assertTrue(AppHost.waitFor(() -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == count, 10000));
		return lv;
	}

	static View row(ListView lv, int position) {
		// A null convertView asks the adapter for a new view, so the row exists even when the
		// ListView has not laid it out.
		return lv.getAdapter().getView(position, null, lv);
	}

	@Test
	public void changePasswordChecksTheOldOne() throws Exception {
		String name = fresh();
		account(name);
		final TawleActivity a = lobby(name);
		click(a, R.id.settings);
		assertTrue(screen(a, "settings"));
		click(a, R.id.changepass);
		assertTrue(screen(a, "changepass"));
		type(a, R.id.oldpass, "wrongpass");
		type(a, R.id.newpass, "password2");
		click(a, R.id.changepass);
		// A wrong old password gives the wrongusepass alert and changes nothing.
		assertTrue(alerted(a, R.string.wrongusepass));
		type(a, R.id.oldpass, "pw");
		click(a, R.id.changepass);
		// Success shows in a.tpassword, the saved password, and then in the store.
		assertTrue(AppHost.waitFor(() -> "password2".equals(a.tpassword), 10000));
		assertEquals("password2", StandIns.accounts.get(name).password);
	}

	@Test
	public void lobbyShowsMessageCoinsAndMyDetails() throws Exception {
		String name = fresh();
		AccountStore.Account me = account(name);
		// Wins 3 and losses 2 give the popup's total of 5; xp 250 is expected to show as level 3.
		me.wins = 3;
		me.losses = 2;
		me.xp = 250;
		final String message = "Today's table: " + name;
		StandIns.webService.message = message;
		final TawleActivity a = lobby(name);
		final View lobby = a.currentFrag.getView();
		assertTrue(AppHost.waitFor(() -> text(lobby, R.id.noticee).equals(message), 10000));

		// The claim button reads freechips once coins are due; coinsPeriod 3000 ms is set before
		// claiming so the next claim comes due within the test.
		assertTrue(AppHost.waitFor(() -> text(lobby, R.id.chipstimer).equals(a.getString(R.string.freechips)), 10000));
		StandIns.webService.coinsPeriod = 3000;
		// Two clicks in a row: the first collects 500 coins, the second finds nothing due and
		// fails.
		click(a, R.id.chipstimer);
		click(a, R.id.chipstimer);
		assertTrue(alerted(a.getString(R.string.collectok).replace("{0}", "500")));
		assertTrue(alerted(a, R.string.collectfail));
		// One claim of 500 leaves the stored score at 1500, which the lobby then shows.
		assertEquals(1500, me.score);
		assertTrue(AppHost.waitFor(() -> text(lobby, R.id.score).equals("1500"), 10000));
		// the countdown to the next coins ends in the claim again
		assertTrue(AppHost.waitFor(() -> !text(lobby, R.id.chipstimer).equals(a.getString(R.string.freechips)), 10000));
		assertTrue(AppHost.waitFor(() -> text(lobby, R.id.chipstimer).equals(a.getString(R.string.freechips)), 10000));
		// 24 hours in milliseconds, as a long, put back for later tests.
		StandIns.webService.coinsPeriod = 24L * 3600 * 1000;

		click(a, R.id.mydetailscont);
		// The popup is looked up in the window's decor view, not in the fragment.
		View popup = a.getWindow().getDecorView().findViewById(R.id.userpopup);
		assertEquals("1500", text(popup, R.id.score));
		assertEquals("3", text(popup, R.id.mylevel));
		assertEquals("3", text(popup, R.id.wins));
		assertEquals("2", text(popup, R.id.losses));
		assertEquals("5", text(popup, R.id.totalwins));
	}

	@Test
	public void leaderboardsPageAndShowAFriendsDetails() throws Exception {
		String name = fresh();
		AccountStore.Account me = account(name), top = account(fresh()), second = account(fresh());
		// 1 << 30 (1073741824) puts top first on the board.
		top.score = 1 << 30;
		top.wins = 7;
		top.losses = 4;
		top.xp = 420;
		for (AccountStore.Account friend : new AccountStore.Account[] { top, second }) {
			me.friends.add(friend.name);
			friend.friends.add(name);
		}
		// Two rows a page, so the first page ends with a "more" footer; the finally restores 10.
		StandIns.webService.pageSize = 2;
		try {
			TawleActivity a = lobby(name);
			click(a, R.id.leaderboard);
			assertTrue(screen(a, "leader"));
			ListView lv = list(a, R.id.listView1, 2);
			assertEquals(top.name, ((JSONObject) lv.getAdapter().getItem(0)).getString("nickname"));
			// Position 2 is the footer; its more button must load a third row.
			assertTrue(row(lv, 2).findViewById(R.id.more).performClick());
			list(a, R.id.listView1, 3);

			((TabHost) a.currentFrag.getView().findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
			// Tab 1 is the friends board: the two friends, with no footer.
			lv = list(a, R.id.listView1, 2);
			assertEquals(0, lv.getFooterViewsCount());
			assertEquals(top.name, ((JSONObject) lv.getAdapter().getItem(0)).getString("nickname"));

			// Clicking a friend's row fetches the details: 7 wins and 4 losses give 11 in total,
			// and xp 420 is expected as level 5.
			row(lv, 0).findViewById(R.id.usercont).performClick();
			final View popup = a.getWindow().getDecorView().findViewById(R.id.userpopup);
			assertTrue(AppHost.waitFor(() -> text(popup, R.id.wins).equals("7"), 10000));
			assertEquals("4", text(popup, R.id.losses));
			assertEquals("11", text(popup, R.id.totalwins));
			assertEquals("5", text(popup, R.id.mylevel));
		} finally {
			StandIns.webService.pageSize = 10;
		}
	}

	@Test
	public void recentMatchesListWinsAndLosses() throws Exception {
		String name = fresh(), other = fresh();
		account(name);
		// Match(name, other, 100, 1) must show as a win of "+ 100" and Match(other, name, 500, 2)
		// as a loss of "- 500", the second added showing first.
		StandIns.accounts.matches.add(new AccountStore.Match(name, other, 100, 1));
		StandIns.accounts.matches.add(new AccountStore.Match(other, name, 500, 2));
		TawleActivity a = lobby(name);
		click(a, R.id.recentbutton);
		assertTrue(screen(a, "recent"));
		ListView lv = list(a, R.id.listView1, 2);
		assertEquals(other, text(row(lv, 0), R.id.name));
		assertEquals(a.getString(R.string.loss), text(row(lv, 0), R.id.status));
		assertEquals("- 500", text(row(lv, 0), R.id.stake));
		assertEquals(a.getString(R.string.win), text(row(lv, 1), R.id.status));
		assertEquals("+ 100", text(row(lv, 1), R.id.stake));
	}

	@Test
	public void otherGamesAreListed() throws Exception {
		String name = fresh();
		account(name);
		TawleActivity a = lobby(name);
		click(a, R.id.othergames);
		assertTrue(screen(a, "webview"));
		// One row per game in webService.games, the first titled with its first field.
		ListView lv = list(a, R.id.othergameslist, StandIns.webService.games.size());
		assertEquals(StandIns.webService.games.get(0)[0], text(row(lv, 0), R.id.gamenames));
		// a link that no app opens leaves the list as it was
		shadowOf(a.getApplication()).checkActivities(true);
		assertTrue(row(lv, 0).findViewById(R.id.gameinstall).performClick());
		assertTrue(screen(a, "webview"));
	}
}
