/* Stand-in for the narde servers' account store: the users, friendships, friend requests, blocks
 * and finished matches that the web-service stand-in and the game-server stand-in share. All
 * access is synchronized on the store. */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountStore {
	public static class Account {
		public String name;
		public String password;
		public String email;
		/** The Facebook access token of an account registered through Facebook, else null. */
		public String token;
		public boolean usePicture = true;
		/** Coins; the app shows them as the score and checks them against a room's stake. */
		public int score = 1000;
		public int wins;
		public int losses;
		public int xp;
		/** When the next daily coins may be collected (ms since the epoch). */
		public long nextChips;
		public final Set<String> friends = new LinkedHashSet<String>();
		public final Set<String> blocked = new LinkedHashSet<String>();
	}

	public static class Request {
		public final String from;
		public final String to;

		public Request(String from, String to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class Match {
		public final String winner;
		public final String loser;
		public final int stake;
		public final long time;

		public Match(String winner, String loser, int stake, long time) {
			this.winner = winner;
			this.loser = loser;
			this.stake = stake;
			this.time = time;
		}
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final List<Request> requests = new ArrayList<Request>();
	public final List<Match> matches = new ArrayList<Match>();

	public synchronized Account get(String name) {
		return name == null ? null : accounts.get(name.toLowerCase());
	}

	public synchronized Account byToken(String token) {
		for (Account account : accounts.values())
			if (token != null && token.equals(account.token))
				return account;
		return null;
	}

	/** The new account, or null when the name is taken. */
	public synchronized Account add(String name, String password, String email) {
		if (get(name) != null)
			return null;
		Account account = new Account();
		account.name = name;
		account.password = password;
		account.email = email;
		accounts.put(name.toLowerCase(), account);
		return account;
	}

	// web service

	/** The xp where a level starts (the inverse of level(xp) in the game server's section). */
	public static int levelXp(int level) {
		return 100 * (level - 1);
	}

	public synchronized Account byEmail(String email) {
		for (Account account : accounts.values())
			if (email != null && email.length() > 0 && email.equalsIgnoreCase(account.email))
				return account;
		return null;
	}

	// game server
	/** The level that xp gives: one level a hundred xp. */
	public static int level(int xp) {
		return 1 + xp / 100;
	}

	/** The pending friend request from one user to another, or null. */
	public synchronized Request request(String from, String to) {
		for (Request r : requests)
			if (r.from.equalsIgnoreCase(from) && r.to.equalsIgnoreCase(to))
				return r;
		return null;
	}

	/** Makes two users friends and drops the requests between them. */
	public synchronized void befriend(Account a, Account b) {
		a.friends.add(b.name);
		b.friends.add(a.name);
		requests.remove(request(a.name, b.name));
		requests.remove(request(b.name, a.name));
	}

	/** A finished match: the winner takes the stake from the loser; both gain xp. */
	public synchronized void recordMatch(String winner, String loser, int stake) {
		matches.add(new Match(winner, loser, stake, System.currentTimeMillis()));
		Account w = get(winner), l = get(loser);
		if (w != null) {
			w.score += stake;
			w.wins++;
			w.xp += 20;
		}
		if (l != null) {
			l.score -= stake;
			l.losses++;
			l.xp += 5;
		}
	}
}
