/*
 * Tests TawleActivity's friends screen against StandIns' game server and account store: friends
 * listed with online, busy and offline state, friend requests sent and answered from the incoming
 * tab, and removing, blocking and unblocking. Several activities log in at once as different
 * users; friends opens the screen from the Lobby, status reads the activity's adapter data rather
 * than views, befriend links two accounts directly in the store, and blocks and alert are polled
 * by waitFor. Names a, b and c carry the nanosecond clock so each test's accounts are new.
 */
package com.meldadex.narde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.entities.variables.SFSBuddyVariable;
import sfs2x.client.requests.buddylist.SetBuddyVariablesRequest;
import standin.StandIns;

/** The friends screen against the game server: online state, friend requests, remove, block. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * Instance fields, so each test method gets its own three names.
	 */
	final String a = "a" + System.nanoTime(), b = "b" + System.nanoTime(), c = "c" + System.nanoTime();

	/** The user's friends screen, opened from the Lobby. */
	static View friends(TawleActivity act) throws Exception {
		// makeFriendGame leads from the Lobby to friends; the looper then runs 300 ms more before
		// the fragment's view is returned.
		act.findViewById(R.id.makeFriendGame).performClick();
		assertTrue(AppHost.waitFor(() -> act.state.equals("friends"), 3000));
		AppHost.run(300);
		return act.currentFrag.getView();
	}

	/** The friends list's status of a name ("online", "offline", "pending"), or null when not listed. */
	static String status(TawleActivity act, String name) {
		// Reads friendsAdapter.friendList, the data behind the list, so a name counts even when
		// its row is not laid out; the first match wins.
		for (Adapter_FriendList.Item item : act.friendsAdapter.friendList)
			if (item.name.equals(name))
				return item.status;
		return null;
	}

	static void befriend(String x, String y) throws Exception {
		// StandIns.start runs before the store is touched; missing accounts get password pw, the
		// one AppHost.login saves, so login finds them instead of adding them.
		StandIns.start();
		for (String name : new String[] { x, y })
			if (StandIns.accounts.get(name) == null)
				StandIns.accounts.add(name, "pw", name + "@mail.example");
		// Links the two accounts in the store, before either logs in.
		StandIns.accounts.befriend(StandIns.accounts.get(x), StandIns.accounts.get(y));
	}

	static void addByName(TawleActivity act, String name) {
		((EditText) act.findViewById(R.id.fname)).setText(name);
		act.findViewById(R.id.doaddfriend).performClick();
	}

	@Test
	public void friendsListShowsOnlineState() throws Exception {
		// b logs in before a, so a's list already shows b online, while c stays offline until its
		// own login.
		befriend(a, b);
		befriend(a, c);
		TawleActivity bo = AppHost.login(b);
		final TawleActivity al = AppHost.login(a);
		View v = friends(al);
		ListView list = (ListView) v.findViewById(R.id.listView1);
		// Row 0 is b with its play button shown; row 1 is c, still shown offline.
		assertEquals(b, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertTrue(list.getChildAt(0).findViewById(R.id.playbutton).isShown());
		assertEquals(al.getString(R.string.offline), ((TextView) list.getChildAt(1).findViewById(R.id.status)).getText().toString());
		AppHost.login(c);
		assertTrue(AppHost.waitFor(() -> "online".equals(status(al, c)), 5000));
		// a friend in a round sets "busy", as GameController does
		bo.sfsManager.sfsClient.send(new SetBuddyVariablesRequest(Arrays.<BuddyVariable> asList(new SFSBuddyVariable("busy", "1"))));
		assertTrue(AppHost.waitFor(() -> list.getChildAt(0).findViewById(R.id.isbusy).isShown(), 5000));
		bo.signOut();
		// b signing out must turn it offline in a's list.
		assertTrue(AppHost.waitFor(() -> "offline".equals(status(al, b)), 5000));
	}

	@Test
	public void requestAcceptedOrRejectedFromIncomingList() throws Exception {
		// Three users logged in with no friendship between them.
		final TawleActivity al = AppHost.login(a), bo = AppHost.login(b), ce = AppHost.login(c);
		friends(al);
		addByName(al, b);
		friends(ce);
		addByName(ce, b);
		// Each sender's list shows b as pending.
		assertTrue(AppHost.waitFor(() -> "pending".equals(status(al, b)) && "pending".equals(status(ce, b)), 5000));
		View v = friends(bo);
		((TabHost) v.findViewById(R.id.tabhost)).setCurrentTab(1);
		ListView incoming = (ListView) v.findViewById(R.id.listView2);
		assertTrue(AppHost.waitFor(() -> incoming.getChildCount() == 2, 5000));
		for (int i = 0; i < 2; i++) {
			View row = incoming.getChildAt(i);
			// Row order is not relied on: the play button's tag holds the requester's name, so a's
			// request is accepted and c's rejected with rejbutton.
			row.findViewById(a.equals(row.findViewById(R.id.playbutton).getTag()) ? R.id.playbutton : R.id.rejbutton).performClick();
		}
		assertTrue(AppHost.waitFor(() -> "online".equals(status(al, b)) && "online".equals(status(bo, a)), 5000));
		// The rejection removes b from c's list and empties b's incomingFriendRequests.
		assertTrue(AppHost.waitFor(() -> status(ce, b) == null && bo.incomingFriendRequests.length() == 0, 5000));
		assertEquals(null, status(bo, c));
		assertTrue(StandIns.accounts.get(b).friends.contains(a));
		// The store keeps no request from c to b after the rejection.
		assertEquals(null, StandIns.accounts.request(c, b));
	}

	@Test
	public void removeBlockUnblock() throws Exception {
		befriend(a, b);
		final TawleActivity al = AppHost.login(a), bo = AppHost.login(b);
		ListView list = (ListView) friends(al).findViewById(R.id.listView1);
		// A long click on row 0, which is b, opens a confirm whose positive button removes the
		// friendship on both sides and in the store.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> status(al, b) == null && status(bo, a) == null, 5000));
		assertFalse(StandIns.accounts.get(b).friends.contains(a));

		// the block and the add leave on two connections: the add waits until the block holds
		bo.blockFriend(a);
		assertTrue(AppHost.waitFor(() -> blocks(b, a), 5000));
		addByName(al, b);
		// While b blocks a, an add from a fails with friendaddfailed, and an unknown name with
		// usernotfound.
		assertTrue(AppHost.waitFor(() -> alert(al.getString(R.string.friendaddfailed)), 5000));
		addByName(al, "nobody" + System.nanoTime());
		assertTrue(AppHost.waitFor(() -> alert(al.getString(R.string.usernotfound)), 5000));
		bo.unblockFriend(a);
		assertTrue(AppHost.waitFor(() -> !blocks(b, a), 5000));
		addByName(al, b);
		// After the unblock, the same add goes through and shows pending.
		assertTrue(AppHost.waitFor(() -> "pending".equals(status(al, b)), 5000));
	}

	/** Whether the game server's account x blocks y. */
	static boolean blocks(String x, String y) {
		// Takes StandIns.accounts' monitor for the read, since waitFor polls this while the server
		// may be changing the account.
		synchronized (StandIns.accounts) {
			return StandIns.accounts.get(x).blocked.contains(y);
		}
	}

	static boolean alert(String message) {
		// Only the latest alert counts and it must still be showing; a null message throws, which
		// waitFor treats as not yet.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert != null && alert.isShowing() && message.equals(shadowOf(alert).getMessage().toString());
	}
}
