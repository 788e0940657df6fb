/*
 * Opens each screen of TawleActivity on one app through its show methods, clicks and list
 * adapters, and asserts the fragment class, that the listed views are shown, and selected texts.
 * start launches the app, waits for the first-time screen and then sets the name, the saved
 * credentials and UserData directly in place of a real sign-in; stats sets that UserData again.
 * screen flushes fragment transactions before checking, popup searches the window's decor view for
 * the user popup, and shot waits and saves a screenshot. Lists are filled by calling setList or
 * the adapters' concatArray with JSON built in the test.
 */
package com.meldadex.narde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sfs2x.client.entities.Buddy;

/**
 * Every screen, popup and list row opens through TawleActivity's own show methods, clicks and
 * adapters, and shows the views its code fills. Screenshots of the lobby, the room selection
 * and the game go to target/shots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class ScreensTest {
	TawleActivity act;
	/**
	 * Each test instance gets its own user name from nanoTime.
	 */
	String me = "me" + System.nanoTime();

	/** Launches the app and signs in as far as the app needs: the config read, a name, stats. */
	void start() throws Exception {
		act = AppHost.launch();
		// The first-time screen is the sign that the app is far enough along for the name and
		// credentials to be set.
		assertTrue(AppHost.waitFor(() -> act.state.equals("firsttime"), 10000));
		act.sfsManager.myname = me;
		// The saved name is what the existing-user screen later shows in its username field.
		act.saveUsernamePassword(me, "secret123");
		stats();
	}

	void stats() {
		// Sets myData to a fixed UserData; the tests read "800" back as the lobby score and "3" as
		// the losses, and call this again before the clicks that read the stats.
		act.myData = new UserData(me, "800", "5", "3", "8", 150, 100, 200, "3");
	}

	/** The current screen after the pending fragment change: its class and the given views shown. */
	View screen(Class<?> fragment, int... ids) {
		// Fragment commits run asynchronously, so the pending ones are executed before currentFrag
		// and its views are checked.
		act.getSupportFragmentManager().executePendingTransactions();
		assertEquals(fragment, act.currentFrag.getClass());
		return shown(act.currentFrag.getView(), ids);
	}

	static View shown(View root, int... ids) {
		for (int id : ids)
			assertTrue(root.getResources().getResourceEntryName(id), root.findViewById(id).isShown());
		return root;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	View popup(int... ids) {
		// The user popup is looked up on the window's decor view, not inside the current
		// fragment's view.
		return shown(act.getWindow().getDecorView().findViewById(R.id.userpopup), ids);
	}

	void shot(String name) throws Exception {
		// Runs the main looper for 500 ms before capturing so that pending work is drawn.
		AppHost.run(500);
		AppHost.screenshot(act, new File("target/shots/" + name + ".png"));
	}

	@Test
	public void accountScreens() throws Exception {
		start();
		screen(Fragment_FirstTime.class, R.id.newuser, R.id.existinguser);
		act.showNewUserView();
		screen(Fragment_NewUser.class, R.id.username, R.id.password, R.id.email, R.id.signup, R.id.cancel);
		// The message passed in shows in textView1, and the username field is filled with the
		// saved name.
		act.showExistingUserView("Wrong password");
		View v = screen(Fragment_ExistingUser.class, R.id.textView1, R.id.username, R.id.password, R.id.login, R.id.forgot, R.id.cancel);
		assertEquals("Wrong password", text(v, R.id.textView1));
		assertEquals(me, text(v, R.id.username));
		act.showForgotPassView();
		screen(Fragment_ForgotPassword.class, R.id.email, R.id.recover, R.id.cancel);
		act.showChangePassView();
		screen(Fragment_ChangePass.class, R.id.oldpass, R.id.newpass, R.id.changepass, R.id.cancel);
		act.showFBSetupView();
		screen(Fragment_FacebookUser.class, R.id.profilepic, R.id.fbname, R.id.username, R.id.checkBox1, R.id.done, R.id.cancel);
		act.showUpdate();
		screen(Fragment_Update.class, R.id.updateapp);
		act.showConnectionLost("Lost it");
		// The reconnect screen shows the message passed to showConnectionLost.
		v = screen(Fragment_Reconnect.class, R.id.subContent, R.id.textView1, R.id.reconnect);
		assertEquals("Lost it", text(v, R.id.textView1));
	}

	@Test
	public void lobbyPopupsAndLists() throws Exception {
		start();
		act.showLobbyView();
		View v = screen(Fragment_Lobby.class, R.id.mydetailscont, R.id.avatar, R.id.username, R.id.score, R.id.totalwins, R.id.mylevel, R.id.xpmax, R.id.xpmeter, R.id.noticee,
				R.id.chipstimer, R.id.settings, R.id.help, R.id.makegame, R.id.makeFriendGame, R.id.leaderboard, R.id.recentbutton, R.id.othergames);
		assertEquals(me, text(v, R.id.username));
		assertEquals("800", text(v, R.id.score));
		shot("lobby");

		// myData is set again before the details popup opens, and the popup shows the losses as
		// "3".
		stats();
		v.findViewById(R.id.mydetailscont).performClick();
		View p = popup(R.id.avatar, R.id.username, R.id.score, R.id.totalwins, R.id.mylevel, R.id.wins, R.id.losses, R.id.xpmeter, R.id.closeuserdet);
		assertEquals("3", text(p, R.id.losses));
		p.findViewById(R.id.closeuserdet).performClick();
		// Closing the popup clears isUserPopup.
		assertFalse(act.isUserPopup);

		// a friend online, one own request pending, one request from another player
		act.sfsManager.sfsClient.getBuddyManager().getBuddyList().add(new Buddy(7, "pal", true));
		act.mypendingFriendsRequests = new JSONArray("[{\"buddyname\":\"asked\"}]");
		act.incomingFriendRequests = new JSONArray("[{\"username\":\"asker\"}]");
		act.friendsAdapter.setList();
		act.showFriendsView();
		v = screen(Fragment_Friends.class, R.id.tabhost, R.id.listView1);
		// The looper runs so that the list lays out its rows before getChildAt reads them.
		AppHost.run(300);
		ListView list = (ListView) v.findViewById(R.id.listView1);
		View row = shown(list.getChildAt(0), R.id.usercont, R.id.avatar, R.id.name, R.id.playbutton);
		assertEquals("pal", text(row, R.id.name));
		// Row 1 is the pending request, with pendingapproval as its status.
		assertEquals(act.getString(R.string.pendingapproval), text(shown(list.getChildAt(1), R.id.status), R.id.status));
		// hisData is set before the row click because the friend's popup shows it; its wins must
		// read "2".
		act.hisData = new UserData("pal", "10", "2", "1", "3", 0, 0, 0, "2");
		row.findViewById(R.id.usercont).performClick();
		assertEquals("2", text(popup(R.id.avatar, R.id.username, R.id.totalwins, R.id.mylevel, R.id.wins, R.id.losses, R.id.remfriend, R.id.closeuserdet), R.id.wins));
		act.hideDetails();
		// A stranger's popup shows addfriend where a friend's shows remfriend.
		act.userDetails("stranger", true, false);
		popup(R.id.avatar, R.id.username, R.id.mylevel, R.id.addfriend, R.id.closeuserdet);
		act.hideDetails();

		TabHost tabs = (TabHost) v.findViewById(R.id.tabhost);
		// The requests tab title carries "(+1)" for the single incoming request.
		assertEquals(act.getString(R.string.friendrequeststab) + " (+1)", text(tabs.getTabWidget().getChildAt(1), R.id.tabsText));
		tabs.setCurrentTab(1);
		AppHost.run(300);
		row = shown(((ListView) v.findViewById(R.id.listView2)).getChildAt(0), R.id.usercont, R.id.avatar, R.id.name, R.id.playbutton, R.id.rejbutton);
		// The play button of a request row holds the requester's name as its tag.
		assertEquals("asker", row.findViewById(R.id.playbutton).getTag());
		tabs.setCurrentTab(2);
		shown(v, R.id.fname, R.id.doaddfriend);
		tabs.setCurrentTab(0);
		stats();
		// Play from the friends list opens the room screen titled playafriend; picking room 0 then
		// waits for that friend by name.
		list.getChildAt(0).findViewById(R.id.playbutton).performClick();
		v = screen(Fragment_SelectRoom.class, R.id.roomselectpanel);
		assertEquals(act.getString(R.string.playafriend), text(v, R.id.textView1));
		((ViewGroup) v.findViewById(R.id.roomcont)).getChildAt(0).findViewById(R.id.room).performClick();
		assertEquals(act.getString(R.string.waitingfor) + "pal", text(shown(v, R.id.roomjoinpanel, R.id.progressBar1, R.id.p2), R.id.p2));

		act.showLeaderBoard();
		v = screen(Fragment_LeaderBoard.class, R.id.tabhost, R.id.taball, R.id.listView1);
		list = (ListView) v.findViewById(R.id.listView1);
		ListAdapter a = list.getAdapter();
		// Before any data arrives, the last row reads loading; the list wraps Adapter_LeaderList
		// in a HeaderViewListAdapter, so it is unwrapped to add rows.
		assertEquals(act.getString(R.string.loading), text(a.getView(a.getCount() - 1, null, list), R.id.tbox));
		((Adapter_LeaderList) ((HeaderViewListAdapter) a).getWrappedAdapter()).concatArray(new JSONArray("[{\"nickname\":\"top\",\"score\":\"9000\",\"level\":\"12\"}]"));
		AppHost.run(300);
		assertEquals("9000", text(shown(list.getChildAt(0), R.id.usercont, R.id.avatar, R.id.name, R.id.level, R.id.score), R.id.score));
		assertEquals(act.getString(R.string.allboard), text(((TabHost) v.findViewById(R.id.tabhost)).getTabWidget().getChildAt(1), R.id.tabsText));

		act.showRecentHist();
		list = (ListView) screen(Fragment_Recent.class, R.id.listView1, R.id.cancel).findViewById(R.id.listView1);
		((Adapter_Recent) list.getAdapter()).concatArray(new JSONArray("[{\"user1\":\"" + me + "\",\"user2\":\"pal\",\"stake\":\"100\"}]"));
		AppHost.run(300);
		row = shown(list.getChildAt(0), R.id.usercont, R.id.avatar, R.id.name, R.id.status, R.id.stake);
		assertEquals(act.getString(R.string.win), text(row, R.id.status));

		act.showOtherGamesView();
		list = (ListView) screen(Fragment_WebView.class, R.id.othergameslist, R.id.cancel).findViewById(R.id.othergameslist);
		((Adapter_OtherGames) list.getAdapter()).concatArray(new JSONArray("[{\"text\":\"Chess\",\"note\":\"Free\",\"link\":\"\",\"image\":\"\",\"icon\":\"\"}]"));
		AppHost.run(300);
		assertEquals("Chess", text(shown(list.getChildAt(0), R.id.gameicon, R.id.gamenames, R.id.gamenote, R.id.gameimage, R.id.gameinstall), R.id.gamenames));

		act.showSettingsView();
		v = screen(Fragment_Settings.class, R.id.username, R.id.golang, R.id.changepass, R.id.forgetme, R.id.r3, R.id.notice, R.id.authButton2, R.id.cancel);
		// Row r1 must not show on the settings screen.
		assertFalse(v.findViewById(R.id.r1).isShown());
		act.showHelpView();
		screen(Fragment_Help.class, R.id.webView1, R.id.cancel);
		act.showAddFriendView();
		screen(Fragment_AddFriend.class, R.id.cancel);
	}

	@Test
	public void roomsAndGame() throws Exception {
		start();
		act.createNewGame();
		View v = screen(Fragment_SelectRoom.class, R.id.textView1, R.id.roomselectpanel, R.id.roomcont, R.id.cancel);
		assertEquals(act.getString(R.string.playrandom), text(v, R.id.textView1));
		ViewGroup rooms = (ViewGroup) v.findViewById(R.id.roomcont);
		// One row for the free room plus one for each room in the config.
		assertEquals(1 + TawleActivity.rooms.length(), rooms.getChildCount());
		View room = shown(rooms.getChildAt(1), R.id.room, R.id.roomdesc, R.id.coins, R.id.levelneeded, R.id.star);
		assertEquals(act.getString(R.string.r100), text(room, R.id.roomdesc));
		// With these stats, the last room row shows its lock.
		shown(rooms.getChildAt(rooms.getChildCount() - 1), R.id.lock);
		shot("selectroom");
		rooms.getChildAt(0).findViewById(R.id.room).performClick();
		// Picking the free room shows the join panel with searching text.
		assertEquals(act.getString(R.string.searching), text(shown(v, R.id.roomjoinpanel, R.id.progressBar1, R.id.p2, R.id.notice), R.id.p2));

		// No room is known without the game server: the controller sends the app to the lobby and
		// the game screen follows it.
		SFSObject players = new SFSObject();
		players.putUtfString("p1", me);
		players.putUtfString("p2", "rival");
		// startMatch with p1 as this user and p2 as "rival" opens the game screen.
		act.startMatch(players, 5);
		AppHost.run(300);
		v = screen(Fragment_Game.class, R.id.boardSurfaceView, R.id.gamemenu, R.id.extendmenu, R.id.usercont, R.id.hisav, R.id.hisname, R.id.histimer, R.id.vs,
				R.id.myav, R.id.myname, R.id.mytimer, R.id.chatmenu);
		assertEquals("rival", text(v, R.id.hisname));
		GameController gc = act.gameController;
		SFSObject o = new SFSObject();
		// Arrays of 26 points give white 15 on point 1 and black 15 on point 13, sent through RNDS
		// to set the board.
		byte[] ws = new byte[26], bs = new byte[26];
		ws[1] = 15;
		bs[13] = 15;
		o.putByteArray("ws", ws);
		o.putByteArray("bs", bs);
		gc.processCommand("RNDS", o);
		o = new SFSObject();
		o.putByte("id", (byte) 0);
		o.putByte("t", (byte) 30);
		o.putInt("tl1", 300);
		o.putInt("tl2", 300);
		// SHFL with id 0 and both time fields at 300 makes the app show yourturn along with the
		// roll and forfeit buttons.
		gc.processCommand("SHFL", o);
		AppHost.run(300);
		assertEquals(act.getString(R.string.yourturn), text(shown(v, R.id.themessage, R.id.shuffle, R.id.forfit), R.id.themessage));
		o = new SFSObject();
		for (String k : new String[] { "d1", "e1", "e2" })
			o.putByte(k, (byte) 1);
		o.putByte("d2", (byte) 4);
		o.putByte("e3", (byte) 0);
		o.putByte("e4", (byte) 0);
		// DICE with d1 = 1 and d2 = 4 shows both dice views.
		gc.processCommand("DICE", o);
		shown(v, R.id.dices, R.id.d1, R.id.d2);
		shot("game");
		v.findViewById(R.id.chatmenu).performClick();
		AppHost.run(300);
		ListView chats = (ListView) shown(v, R.id.chatcont, R.id.chatlist).findViewById(R.id.chatlist);
		// The chat list's first row shows chats[0] without its first two characters.
		assertEquals(TawleActivity.chats[0].substring(2), text(chats.getChildAt(0), R.id.text));
	}
}
