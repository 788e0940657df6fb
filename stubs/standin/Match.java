/* Part of the game-server stand-in: the narde match played in a GameRoom. It keeps the board,
 * deals the dice and follows the players' requests (REDY, SHFL, MOVE, UNDO, SBMT, UPDT, FRFT).
 * Colour = player id - 1 (0 WHITE, 1 BLACK). The board uses the client's numbering: WHITE runs
 * 1..24 and bears off to 25; BLACK starts on 13, runs to 24, wraps to 1..12 and bears off to 0.
 * The move rules are the client's (GameController.isLegalMove, isPrimeIllegal, checkBearOff). */
package standin;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.LinkedList;
import java.util.Random;

public class Match {
	private static final int TURN_SECONDS = 60;
	private static final int TOTAL_SECONDS = 600;
	/** Rounds a player must win to win the match. */
	private static final int ROUNDS_TO_WIN = 1;
	private final GameRoom room;
	private final Random random = new Random();
	private final LinkedList<int[]> fixedDice = new LinkedList<int[]>();
	private int[][] nextPosition;
	private int[][] board = new int[2][26];
	private final int[] wins = new int[2];
	private final int[] usedSeconds = new int[2];
	private final boolean[] ready = new boolean[2];
	private final boolean[] firstRoll = new boolean[2];
	private int round;
	private boolean playing;
	private boolean over;
	private int turn;
	private boolean rolled;
	private boolean fr;
	private int d1, d2;
	private int[] dice = new int[4];
	private int head;
	private long turnStart;
	/** This turn's plays, each {steps, hits, dice before, head allowance before}. */
	private final LinkedList<Object[]> plays = new LinkedList<Object[]>();

	public Match(GameRoom room) {
		this.room = room;
	}

	/** Test hook: the next roll gives these dice (calls queue up). */
	public synchronized void fixDice(int d1, int d2) {
		fixedDice.add(new int[] { d1, d2 });
	}

	/** Test hook: the next round starts from this position (26 counts per colour). */
	public synchronized void setPosition(int[] whites, int[] blacks) {
		nextPosition = new int[][] { whites.clone(), blacks.clone() };
	}

	/** Called once both players have STRT. */
	public synchronized void start() {
		round = wins[0] + wins[1] + 1;
		ready[0] = ready[1] = false;
		ISFSObject o = new SFSObject();
		o.putShort("r", (short) round);
		o.putShort("a", (short) 0);
		o.putShort("t", (short) 0);
		room.sendAll("RNDR", o);
	}

	/** A game request from a player of the room. */
	public synchronized void request(int playerId, String cmd, ISFSObject params) {
		int c = playerId - 1;
		if (over)
			return;
		if (cmd.equals("REDY") && !playing) {
			ready[c] = true;
			if (ready[0] && ready[1])
				startRound();
		} else if (cmd.equals("UPDT")) {
			room.send(playerId, "UPDT", state());
		} else if (cmd.equals("FRFT")) {
			if (playing)
				matchWon(1 - c, "forfeit");
		} else if (!playing || c != turn) {
			return;
		} else if (cmd.equals("SHFL") && !rolled) {
			roll();
		} else if (cmd.equals("MOVE") && rolled) {
			move(params.getByteArray("p"), params.getByteArray("h"));
		} else if (cmd.equals("UNDO") && !plays.isEmpty()) {
			undo();
		} else if (cmd.equals("SBMT") && rolled) {
			usedSeconds[c] += (System.currentTimeMillis() - turnStart) / 1000;
			turn = 1 - c;
			shuffle();
		}
	}

	/** A player left the room or dropped. */
	public synchronized void playerLeft(int playerId) {
		if (over)
			return;
		over = true;
		if (playing)
			room.recordMatch(3 - playerId);
		playing = false;
		room.send(3 - playerId, "OLFT", new SFSObject());
	}

	private void startRound() {
		board = nextPosition != null ? nextPosition : new int[2][26];
		if (nextPosition == null)
			board[0][1] = board[1][13] = 15;
		nextPosition = null;
		playing = true;
		firstRoll[0] = firstRoll[1] = true;
		ISFSObject o = new SFSObject();
		o.putByteArray("ws", bytes(board[0]));
		o.putByteArray("bs", bytes(board[1]));
		room.sendAll("RNDS", o);
		turn = (round + 1) % 2;
		shuffle();
	}

	private void shuffle() {
		rolled = false;
		d1 = d2 = 0;
		dice = new int[4];
		plays.clear();
		turnStart = System.currentTimeMillis();
		ISFSObject o = new SFSObject();
		o.putByte("id", (byte) turn);
		o.putByte("t", (byte) TURN_SECONDS);
		o.putInt("tl1", TOTAL_SECONDS - usedSeconds[0]);
		o.putInt("tl2", TOTAL_SECONDS - usedSeconds[1]);
		room.sendAll("SHFL", o);
	}

	private void roll() {
		int[] fixed = fixedDice.poll();
		d1 = fixed != null ? fixed[0] : random.nextInt(6) + 1;
		d2 = fixed != null ? fixed[1] : random.nextInt(6) + 1;
		dice = d1 == d2 ? new int[] { d1, d1, d1, d1 } : new int[] { d1, d2, 0, 0 };
		rolled = true;
		fr = firstRoll[turn];
		firstRoll[turn] = false;
		head = fr ? 2 : 1;
		ISFSObject o = new SFSObject();
		o.putBool("fm", true);
		o.putBool("fr", fr);
		putDice(o, true);
		putStarts(o);
		room.send(turn + 1, "PLAY", o);
		o = new SFSObject();
		putDice(o, true);
		room.send(2 - turn, "DICE", o);
		submitIfDone();
	}

	private void move(byte[] steps, byte[] hits) {
		plays.add(new Object[] { steps, hits, dice.clone(), head });
		for (int i = 0; i < steps.length - 1; i++) {
			int f = steps[i], t = steps[i + 1];
			board[turn][f]--;
			board[turn][Math.max(0, Math.min(25, t))]++;
			if (f == (turn == 0 ? 1 : 13))
				head--;
			// the die of this hop, as GameController.deductDice counts it
			int value = Math.abs(f - t);
			if (turn == 1 && f >= 13 && t <= 12)
				value = 24 - f + t;
			else if (turn == 1 && f <= 12 && t <= 0)
				value = 12 - f + (1 - t);
			for (int j = 3; j >= 0; j--)
				if (dice[j] == value) {
					dice[j] = 0;
					break;
				}
		}
		ISFSObject o = new SFSObject();
		o.putByte("id", (byte) turn);
		o.putByteArray("pl", steps);
		o.putByteArray("ht", hits);
		putDice(o, false);
		room.sendAll("MOVE", o);
		if (board[turn][turn == 0 ? 25 : 0] == 15)
			roundWon(turn);
		else
			submitIfDone();
	}

	private void undo() {
		Object[] play = plays.removeLast();
		byte[] steps = (byte[]) play[0];
		for (int i = steps.length - 1; i > 0; i--) {
			board[turn][Math.max(0, Math.min(25, (int) steps[i]))]--;
			board[turn][steps[i - 1]]++;
		}
		dice = (int[]) play[2];
		head = (Integer) play[3];
		room.send(2 - turn, "MUND", undone(play));
		ISFSObject o = undone(play);
		o.putBool("fm", plays.isEmpty());
		o.putInt("hm", head);
		putStarts(o);
		room.send(turn + 1, "UNDO", o);
	}

	private ISFSObject undone(Object[] play) {
		ISFSObject o = new SFSObject();
		o.putByte("id", (byte) turn);
		o.putByteArray("pl", (byte[]) play[0]);
		o.putByteArray("uh", (byte[]) play[1]);
		putDice(o, false);
		return o;
	}

	/** True when the mover has no move left with the unused dice. */
	private boolean stuck() {
		return starts(dice[0]).length + starts(dice[1]).length == 0;
	}

	private void submitIfDone() {
		if (stuck()) {
			ISFSObject o = new SFSObject();
			o.putByte("d1", (byte) d1);
			o.putByte("d2", (byte) d2);
			room.send(turn + 1, "SBMT", o);
		}
	}

	private void roundWon(int c) {
		playing = false;
		wins[c]++;
		ISFSObject o = new SFSObject();
		o.putByte("id", (byte) c);
		o.putByte("p1", (byte) wins[0]);
		o.putByte("p2", (byte) wins[1]);
		room.sendAll("RNDW", o);
		if (wins[c] >= ROUNDS_TO_WIN)
			matchWon(c, "won");
		else
			start();
	}

	/** Ends the match; the room stays for a rematch, so a new match is readied at once. */
	private void matchWon(int c, String reason) {
		playing = false;
		ISFSObject o = new SFSObject();
		o.putByte("id", (byte) c);
		o.putByte("p1", (byte) wins[0]);
		o.putByte("p2", (byte) wins[1]);
		o.putUtfString("rs", reason);
		o.putBool("rm", true);
		room.sendAll("WINN", o);
		room.recordMatch(c + 1);
		wins[0] = wins[1] = 0;
		usedSeconds[0] = usedSeconds[1] = 0;
		start();
	}

	private ISFSObject state() {
		ISFSObject o = new SFSObject();
		o.putInt("tr", turn);
		o.putInt("tl1", TOTAL_SECONDS - usedSeconds[0]);
		o.putInt("tl2", TOTAL_SECONDS - usedSeconds[1]);
		o.putLong("rm", Math.max(0, TURN_SECONDS - (System.currentTimeMillis() - turnStart) / 1000));
		o.putByteArray("wh", bytes(board[0]));
		o.putByteArray("bl", bytes(board[1]));
		o.putBool("fm", plays.isEmpty());
		o.putBool("fr", fr);
		o.putInt("hm", head);
		o.putBool("as", !rolled);
		o.putBool("ab", rolled && stuck());
		putDice(o, true);
		putStarts(o);
		return o;
	}

	private void putDice(ISFSObject o, boolean rolledDice) {
		if (rolledDice) {
			o.putByte("d1", (byte) d1);
			o.putByte("d2", (byte) d2);
		}
		for (int i = 0; i < 4; i++)
			o.putByte("e" + (i + 1), (byte) dice[i]);
	}

	private void putStarts(ISFSObject o) {
		o.putByteArray("sd1", starts(dice[0]));
		o.putByteArray("sd2", starts(dice[1]));
		o.putBool("bo", bearOff());
	}

	/** The points the mover may start a move from with this die. */
	private byte[] starts(int die) {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i <= 24 && die > 0; i++) {
			int to = i + die;
			if (turn == 1 && i >= 13 && to > 24)
				to -= 24;
			if (turn == 1 && i <= 12 && to > 12)
				to = 13 - to;
			if (legal(i, to))
				s.append((char) i);
		}
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		return b;
	}

	private boolean legal(int from, int to) {
		int[] my = board[turn], his = board[1 - turn];
		if (my[from] == 0 || (from == (turn == 0 ? 1 : 13) && head < 1))
			return false;
		if (to <= 0 || to >= 25) {
			// bearing off: exactly, or beyond when no stone is farther from the exit
			if ((turn == 0) != (to >= 25) || !bearOff())
				return false;
			for (int i = from - 1; to != 0 && to != 25 && i >= (turn == 0 ? 19 : 7); i--)
				if (my[i] > 0)
					return false;
			return true;
		}
		return his[to] == 0 && !primeIllegal(from, to);
	}

	/** A six-point run in the mover's first half with no opposing stone ahead of it. */
	private boolean primeIllegal(int from, int to) {
		int[] my = board[turn].clone(), his = board[1 - turn];
		my[from]--;
		my[to]++;
		int first = turn == 0 ? 1 : 13, run = 0;
		for (int i = first; i < first + 12; i++) {
			run = my[i] > 0 ? run + 1 : 0;
			if (run == 6) {
				for (int j = i + 1; j < first + 12; j++)
					if (his[j] > 0 || his[turn == 0 ? 0 : 25] > 0)
						return false;
				return true;
			}
		}
		return false;
	}

	private boolean bearOff() {
		int[] my = board[turn];
		for (int i = 0; i <= 24; i++)
			if (my[i] != 0 && (turn == 0 ? i < 19 : i >= 13 || (i >= 1 && i <= 6)))
				return false;
		return true;
	}

	private static byte[] bytes(int[] a) {
		byte[] b = new byte[a.length];
		for (int i = 0; i < a.length; i++)
			b[i] = (byte) a[i];
		return b;
	}
}
