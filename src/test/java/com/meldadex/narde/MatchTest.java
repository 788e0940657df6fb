/*
 * Drives two signed-in apps through whole matches on StandIns.gameServer, one test per flow:
 * moving by touch with undo, submit and resync, a forfeit, a round played to its end, and chat
 * followed by one player leaving. The static match(room, ...) helper brings two new users into the
 * same room and returns first the app that gets the roll button. The match(TawleActivity) overload
 * fetches that room's server-side Match, so a test can fix dice or a start position before
 * rolling. Board checks turn a point number into pixels with xy, draw the board into a bitmap with
 * frames and classify one pixel in stone, so each assertion reads what the board view actually
 * draws.
 */
package com.meldadex.narde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Match;
import standin.StandIns;

/** The match between two apps: ready, roll, moves by touch, undo, submit, resync, forfeit, round and match won, chat, opponent left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class MatchTest {
	/** GameController's stonespositionspercent: the x of each column of points. */
	private static final float[] COLUMNS = { 0.959f, 0.885f, 0.818f, 0.751f, 0.684f, 0.617f, 0.551f, 0.448f, 0.381f, 0.314f, 0.247f, 0.181f, 0.114f, 0.043f };

	@Test
	public void turnsByTouchWithUndoSubmitAndResync() throws Exception {
		TawleActivity[] p = match("00", null, null);
		final TawleActivity w = p[0], k = p[1];
		Match m = match(w);
		// fixDice is called twice before any roll: the 5 and 3 serve w's roll here, and the 4 and
		// 2 are what k moves with later (13 to 17 is a 4).
		m.fixDice(5, 3);
		m.fixDice(4, 2);
		w.findViewById(R.id.shuffle).performClick();
		assertTrue(AppHost.waitFor(() -> shown(w, R.id.d1) && shown(k, R.id.d1), 5000));
		// w plays colour 0: touching point 1 selects its stone and touching point 6 moves it five
		// pips, which spends the 5 and leaves the 3.
		touch(w, 0, 1);
		touch(w, 0, 6);
		assertTrue(shown(w, R.id.undo));
		// the other's dice fade as the move arrives; a resync puts the stone on 6 at once
		assertTrue(AppHost.waitFor(() -> ((ImageView) k.findViewById(R.id.d1)).getImageAlpha() == 70, 5000));
		k.gameController.requestUpdate();
		AppHost.run(500);
		// k plays colour 1, so point 6 is found through the mirrored mapping in xy, and only one
		// frame is drawn before the pixel is read.
		assertEquals(Color.WHITE, stone(k, 1, 6, 1));
		w.findViewById(R.id.undo).performClick();
		// the undo's answer hides the button (a sent undo only disables it); the other hears of it on its own connection
		assertTrue(AppHost.waitFor(() -> w.findViewById(R.id.undo).getVisibility() != View.VISIBLE, 5000));
		// Once 40 frames are drawn, point 6 on k's board must read as neither colour; 0 is what
		// stone returns for any other pixel.
		assertTrue(AppHost.waitFor(() -> stone(k, 1, 6, 40) == 0, 5000));
		// Moving from 1 to 9 uses both dice (5 + 3 = 8), and the test expects that to bring up
		// submit.
		touch(w, 0, 1);
		touch(w, 0, 9);
		assertTrue(AppHost.waitFor(() -> shown(w, R.id.submit), 5000));
		w.findViewById(R.id.submit).performClick();
		// Submitting passes the turn: k's roll button appears, and k's board then shows w's white
		// stone on point 9.
		assertTrue(AppHost.waitFor(() -> shown(k, R.id.shuffle), 5000));
		assertEquals(Color.WHITE, stone(k, 1, 9, 40));
		k.findViewById(R.id.shuffle).performClick();
		assertTrue(AppHost.waitFor(() -> shown(w, R.id.d1), 5000));
		// k's 13 to 17 shows up on w's board as a black stone on w's own point 17, read after 40
		// frames.
		touch(k, 1, 13);
		touch(k, 1, 17);
		assertTrue(AppHost.waitFor(() -> stone(w, 0, 17, 40) == Color.BLACK, 5000));
		AppHost.screenshot(k, new File("target/match.png"));
	}

	@Test
	public void forfeitEndsMatchForBoth() throws Exception {
		TawleActivity[] p = match("00", null, null);
		final TawleActivity w = p[0], k = p[1];
		k.findViewById(R.id.forfit).performClick();
		// getLatestAlertDialog returns the forfeit confirmation just opened by k's click; its
		// positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The outcome is read from the alerts each app has shown, through said: the win text must
		// appear on w and the loss text on k.
		assertTrue(AppHost.waitFor(() -> said(w).contains(w.getString(R.string.wonmatchfor)) && said(k).contains(k.getString(R.string.lostdescrematch)), 5000));
	}

	@Test
	public void roundToTheEndShowsResultsAndScore() throws Exception {
		// Arrays are indexed by point: white has one stone on 24 and fourteen on 25, black has all
		// fifteen on 12, so w's single move of 1 decides the round.
		int[] whites = new int[26], blacks = new int[26];
		whites[24] = 1;
		whites[25] = 14;
		blacks[12] = 15;
		// The room tagged "100" is joined, and the position is loaded onto its Match before either
		// player presses ready.
		TawleActivity[] p = match("100", whites, blacks);
		final TawleActivity w = p[0], k = p[1];
		match(w).fixDice(1, 2);
		w.findViewById(R.id.shuffle).performClick();
		assertTrue(AppHost.waitFor(() -> shown(w, R.id.d1), 5000));
		// With dice 1 and 2, touching 24 and then 25 moves white's last stone off 24.
		touch(w, 0, 24);
		touch(w, 0, 25);
		assertTrue(AppHost.waitFor(() -> said(w).contains(w.getString(R.string.wonmatch)) && said(k).contains(k.getString(R.string.lostdescrematch)), 5000));
		assertTrue(said(w).contains("You won this game!") && said(k).contains("You lost this game!"));
		// Leaves through w's result alert: each dialog owned by w that is still showing and has a
		// visible negative button gets that button clicked, and k's dialogs are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (owner(d) == w && d.isShowing() && ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE)
				((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// leaving passes the full-screen ad, whose back is blocked until its cancel button shows, then the lobby shows the stake won
		assertTrue(AppHost.waitFor(() -> w.state.equals("ad") && w.currentFrag instanceof Fragment_FullAd, 5000));
		// A back press while the ad's cancel button is still hidden must leave the ad on screen,
		// as the next assertion checks.
		w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(w.currentFrag instanceof Fragment_FullAd && !shown(w, R.id.cancel));
		assertTrue(AppHost.waitFor(() -> shown(w, R.id.cancel), 5000));
		w.findViewById(R.id.cancel).performClick();
		// The score is compared as the exact text of the lobby's score view.
		assertTrue(AppHost.waitFor(() -> w.state.equals("lobby") && "1100".equals(((TextView) w.findViewById(R.id.score)).getText().toString()), 5000));
	}

	@Test
	public void chatPhraseAndOpponentLeaving() throws Exception {
		TawleActivity[] p = match("00", null, null);
		final TawleActivity w = p[0], k = p[1];
		k.findViewById(R.id.chatmenu).performClick();
		ListView list = (ListView) k.findViewById(R.id.chatlist);
		// Row 1 of k's chat list is clicked with its own item id, as performItemClick expects; no
		// child view is passed.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		// The displayed phrase is the chats entry without its first two characters; it must show
		// as k's own line and as w's incoming line.
		final String phrase = TawleActivity.chats[1].substring(2);
		assertTrue(AppHost.waitFor(() -> shown(w, R.id.hisch) && text(w, R.id.hisch).equals(phrase) && text(k, R.id.mych).equals(phrase), 5000));
		// k leaves with the back key and confirms; w then shows the opponent-left text in place of
		// k's name and an alert with its description.
		k.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> text(w, R.id.hisname).equals(w.getString(R.string.opponentleft)) && said(w).contains(w.getString(R.string.opponentleftdesc)), 5000));
	}

	/** Two new users quick-match into the room and press ready (the round starts from the position when given); returns {white, black}. */
	private static TawleActivity[] match(String room, int[] whites, int[] blacks) throws Exception {
		// nanoTime in the names gives each call two new users, so no account carries over between
		// tests.
		final TawleActivity a = AppHost.login("ma" + System.nanoTime()), b = AppHost.login("mb" + System.nanoTime());
		for (final TawleActivity x : new TawleActivity[] { a, b }) {
			// A non-null level means the stats have arrived, which the room screen needs before
			// makegame is pressed.
			assertTrue(AppHost.waitFor(() -> x.myData.level != null, 5000));
			x.findViewById(R.id.makegame).performClick();
			assertTrue(AppHost.waitFor(() -> x.findViewById(R.id.roomcont) != null, 5000));
			// The room is picked by the view tag of its row inside roomcont.
			x.findViewById(R.id.roomcont).findViewWithTag(room).performClick();
		}
		assertTrue(AppHost.waitFor(() -> shown(a, R.id.iamready) && shown(b, R.id.iamready), 10000));
		if (whites != null)
			match(a).setPosition(whites, blacks);
		a.findViewById(R.id.iamready).performClick();
		b.findViewById(R.id.iamready).performClick();
		// Ready from both starts the round; the app that shows the enabled roll button first is
		// returned first and is treated by the tests as colour 0.
		assertTrue(AppHost.waitFor(() -> shown(a, R.id.shuffle) || shown(b, R.id.shuffle), 5000));
		return shown(a, R.id.shuffle) ? new TawleActivity[] { a, b } : new TawleActivity[] { b, a };
	}

	private static Match match(TawleActivity x) {
		// Looks the room up by the app's gameRoomId on StandIns.gameServer and returns the Match
		// held by that room.
		return StandIns.gameServer.room(x.gameRoomId).match;
	}

	private static boolean shown(TawleActivity x, int id) {
		View v = x.findViewById(id);
		// A view counts only when it exists, is visible and is enabled, so a disabled button such
		// as a sent undo reads as not shown.
		return v != null && v.getVisibility() == View.VISIBLE && v.isEnabled();
	}

	private static String text(TawleActivity x, int id) {
		return ((TextView) x.findViewById(id)).getText().toString();
	}

	/** Touches the point on x's board (x plays colour c) once the running animations are drawn. */
	private static void touch(TawleActivity x, int c, int position) {
		float[] p = xy(x, c, position);
		// 40 frames are drawn before the touch so that a stone still moving after an earlier touch
		// has settled; only an ACTION_DOWN at time 0 is dispatched, with no up event.
		frames(x, 40);
		x.findViewById(R.id.boardSurfaceView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
	}

	/** After drawing n frames: Color.WHITE or BLACK for the first stone of the point on x's board, else 0. */
	private static int stone(TawleActivity x, int c, int position, int n) {
		float[] p = xy(x, c, position);
		int pixel = frames(x, n).getPixel((int) p[0], (int) p[1]);
		// One pixel is classified: blue above 200 reads as white, otherwise red below 60 reads as
		// black, and anything else as 0; for example (250, 250, 250) gives WHITE, (20, 20, 20)
		// gives BLACK and (150, 120, 90) gives 0.
		return Color.blue(pixel) > 200 ? Color.WHITE : Color.red(pixel) < 60 ? Color.BLACK : 0;
	}

	/** The screen position of the point's first stone on x's board, as GameController.positionToXY gives it. */
	private static float[] xy(TawleActivity x, int c, int position) {
		View v = x.findViewById(R.id.boardSurfaceView);
		float width = v.getWidth(), height = v.getHeight();
		// Colour 1's point numbers are mirrored into colour 0's: 6 becomes 19 and then 25 - 19 +
		// 12 = 18; 13 becomes 12 and then 13 - 12 = 1; 0 and 25 only swap in the first step.
		if (c == 1) {
			position = 25 - position;
			if (position < 13 && position > 0)
				position = 13 - position;
			else if (position < 25 && position > 0)
				position = 25 - position + 12;
		}
		// Points 13 and above sit in the row near the bottom edge and the others near the top,
		// both inset by the same fractions of height and width.
		float y = position >= 13 ? height * (1 - 0.0202f) - width * 0.06316f / 2 : height * 0.0202f + width * 0.06316f / 2;
		// Column index is 25 - position for 13 to 25 (18 gives 7, so x is 0.448 of the width), the
		// point itself for 1 to 12, and 13 for point 0; point 25 maps to index 0.
		return new float[] { width * COLUMNS[position >= 13 ? 25 - position : position == 0 ? 13 : position], y };
	}

	private static Bitmap frames(TawleActivity x, int n) {
		View v = x.findViewById(R.id.boardSurfaceView);
		// All n draws go onto the same bitmap, so its pixels are those of the last draw; the view
		// must already have a nonzero size, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < n; i++)
			v.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static Activity owner(Dialog d) {
		Context c = d.getContext();
		// Unwraps ContextWrapper layers until an Activity is reached; if the chain ends in a
		// context that is not an Activity, the cast below throws ClassCastException.
		while (c instanceof ContextWrapper && !(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		return (Activity) c;
	}

	/** The titles and messages of the alerts x has shown. */
	private static String said(TawleActivity x) {
		String s = "";
		// Walks every dialog that ShadowDialog lists as shown, with no isShowing check, so alerts
		// that were already closed still add their "title: message" line.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (owner(d) == x && d instanceof AlertDialog)
				s += shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage() + "\n";
		return s;
	}
}
