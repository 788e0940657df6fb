/* Stand-in for the narde web service (nardeserver.php, service.aspx, getimage.ashx,
 * nardemessage.php, allgamesjson.html): an HTTP server on 127.0.0.1 that the app reaches as its
 * HTTP proxy, so it receives the app's absolute URLs and answers by path from the account store. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebService {
	/** The host name that the config hands the app for service.aspx and getimage.ashx. */
	public static final String HOST = "service.narde.example";
	/** The rooms of the config, read by both servers: stake (the room's name and value), level needed. */
	static final int[][] ROOMS = { { 100, 1 }, { 500, 2 }, { 1000, 4 }, { 5000, 8 } };
	/** Versions below this one are sent to the update screen. */
	public int minVersion = 1;
	/** The lobby's message of the day. */
	public String message = "Welcome to Narde! Collect your free coins every day.";
	/** Daily coins: the amount, and how long (ms) after a collection the next one is refused. */
	public int coinsAmount = 500;
	public long coinsPeriod = 24L * 3600 * 1000;
	/** Rows in a page of the leaderboards. */
	public int pageSize = 10;
	/** Matches listed by recentmatches. */
	public int recentCount = 20;
	/** The other games: text, note and link of each; image and icon are avatars drawn from the text. */
	public final List<String[]> games = new ArrayList<String[]>(Arrays.asList(
			new String[] { "Checkers", "Crown your kings", "http://www.gamesite.example/checkers" },
			new String[] { "Dominoes", "Match the ends", "http://www.gamesite.example/dominoes" }));
	private final AccountStore accounts;
	private final int gamePort;
	private final HttpServer server;

	public WebService(AccountStore accounts, int gamePort) throws IOException {
		this.accounts = accounts;
		this.gamePort = gamePort;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String where = uri.getHost() + uri.getPath();
		Map<String, String> q = query(uri.getRawQuery());
		String type = "application/json";
		byte[] body;
		try {
			JSONObject json = null;
			if (where.equals("www.gameserver.example/nardeserver.php"))
				json = config(q);
			else if (where.equals(HOST + "/service.aspx"))
				synchronized (accounts) {
					json = service(q.get("command"), q);
				}
			else if (where.equals("www.messages.example/nardemessage.php"))
				json = new JSONObject().put("message", message);
			else if (where.equals("www.gamesite.example/allgamesjson.html"))
				json = otherGames();
			if (json != null)
				body = json.toString().getBytes("UTF-8");
			else if (where.equals(HOST + "/getimage.ashx")) {
				body = avatar(q.get("targetuser"));
				type = "image/png";
			} else
				body = null;
		} catch (Exception e) {
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private JSONObject service(String command, Map<String, String> q) throws Exception {
		AccountStore.Account account = accounts.get(q.get("username"));
		String password = q.get("password");
		String token = q.get("token");
		long now = System.currentTimeMillis();
		if ("register".equals(command)) {
			String name = q.get("username");
			String email = q.get("email");
			if (name == null || name.length() < 4 || name.length() > 20 || token == null && (password == null || password.length() < 8
					|| password.length() > 20 || email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
				return result(false, "Invalid username, password or email");
			if (account != null)
				return result(false, "Username already exists");
			if (accounts.byEmail(email) != null)
				return result(false, "Email already registered");
			if (token != null && accounts.byToken(token) != null)
				return result(false, "Facebook account already registered");
			account = accounts.add(name, token == null ? password : "", email);
			account.token = token;
			account.usePicture = !"false".equals(q.get("usepic"));
			return result(true, "");
		}
		if ("login".equals(command) || "link".equals(command)) {
			if (account == null || account.password.length() == 0 || !account.password.equals(password))
				return result(false, "Invalid username or password!");
			if ("link".equals(command)) {
				if (token == null || accounts.byToken(token) != null)
					return result(false, "Facebook account already linked");
				account.token = token;
			}
			return result(true, "");
		}
		if ("forgot".equals(command))
			return accounts.byEmail(q.get("email")) == null ? result(false, "Email not found") : result(true, "Email sent");
		if ("pass".equals(command)) {
			String newpass = q.get("newpass");
			if (account == null || account.password.length() == 0 || !account.password.equals(q.get("oldpass")))
				return result(false, "Invalid credentials");
			if (newpass == null || newpass.length() < 8 || newpass.length() > 20)
				return result(false, "Invalid new password");
			account.password = newpass;
			return result(true, "");
		}
		if ("clearProfile".equals(command) || "updateProfile".equals(command)) {
			account = accounts.byToken(token);
			if (account == null)
				return result(false, "Unknown token");
			account.usePicture = "updateProfile".equals(command);
			return result(true, "");
		}
		if ("allleaders".equals(command))
			return page(new ArrayList<AccountStore.Account>(accounts.accounts.values()), q.get("page"));
		if (account == null)
			return result(false, "User not found");
		if ("user".equals(command)) {
			int level = AccountStore.level(account.xp);
			JSONObject data = new JSONObject().put("level", level).put("wins", account.wins).put("losses", account.losses)
					.put("total", account.wins + account.losses).put("score", account.score).put("xp", AccountStore.levelXp(level))
					.put("myxp", account.xp).put("nextxp", AccountStore.levelXp(level + 1)).put("lastchip", account.nextChips).put("now", now);
			return result(true, "").put("data", data);
		}
		if ("coins".equals(command)) {
			if (now < account.nextChips)
				return result(false, "Coins already collected");
			account.score += coinsAmount;
			account.nextChips = now + coinsPeriod;
			return result(true, "").put("reason", coinsAmount);
		}
		if ("friendleaders".equals(command)) {
			List<AccountStore.Account> list = new ArrayList<AccountStore.Account>();
			list.add(account);
			for (String friend : account.friends)
				if (accounts.get(friend) != null)
					list.add(accounts.get(friend));
			return page(list, q.get("page"));
		}
		JSONArray data = new JSONArray();
		if ("recentmatches".equals(command)) {
			for (int i = accounts.matches.size() - 1; i >= 0 && data.length() < recentCount; i--) {
				AccountStore.Match match = accounts.matches.get(i);
				if (match.winner.equalsIgnoreCase(account.name) || match.loser.equalsIgnoreCase(account.name))
					data.put(new JSONObject().put("user1", match.winner).put("user2", match.loser).put("stake", match.stake));
			}
		} else if ("pendingrequests".equals(command) || "mypendingrequests".equals(command)) {
			boolean mine = "mypendingrequests".equals(command);
			for (AccountStore.Request request : accounts.requests)
				if ((mine ? request.from : request.to).equalsIgnoreCase(account.name))
					data.put(new JSONObject().put("username", request.from).put("buddyname", request.to));
		} else
			return result(false, "Unknown command");
		return result(true, "").put("data", data);
	}

	private static JSONObject result(boolean ok, String reason) throws Exception {
		return new JSONObject().put("result", ok ? "ok" : "error").put("reason", reason);
	}

	/** One page of the accounts by score, highest first. */
	private JSONObject page(List<AccountStore.Account> list, String page) throws Exception {
		Collections.sort(list, new Comparator<AccountStore.Account>() {
			public int compare(AccountStore.Account a, AccountStore.Account b) {
				return a.score != b.score ? b.score - a.score : a.name.compareTo(b.name);
			}
		});
		JSONArray data = new JSONArray();
		int first = pageSize * Integer.parseInt(page == null ? "0" : page);
		for (int i = first; i < list.size() && i < first + pageSize; i++)
			data.put(new JSONObject().put("nickname", list.get(i).name).put("score", list.get(i).score).put("level", AccountStore.level(list.get(i).xp)));
		return result(true, "").put("data", data);
	}

	private JSONObject otherGames() throws Exception {
		JSONArray data = new JSONArray();
		for (String[] game : games) {
			String image = "http://" + HOST + "/getimage.ashx?targetuser=" + URLEncoder.encode(game[0], "UTF-8");
			data.put(new JSONObject().put("text", game[0]).put("note", game[1]).put("link", game[2]).put("image", image).put("icon", image));
		}
		return new JSONObject().put("data", data);
	}

	/**
	 * A 64x64 PNG in a colour taken from the name; an account that uses its Facebook picture gets a
	 * light figure (head and shoulders) on it.
	 */
	private byte[] avatar(String name) throws Exception {
		AccountStore.Account account = accounts.get(name);
		boolean picture = account != null && account.token != null && account.usePicture;
		int colour = (name == null ? 0 : name.hashCode()) & 0x7f7f7f | 0x303030;
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++) {
				boolean figure = (x - 32) * (x - 32) + (y - 22) * (y - 22) < 144 || (x - 32) * (x - 32) + (y - 64) * (y - 64) < 576;
				image.setRGB(x, y, picture && figure ? 0xf0f0f0 : colour);
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private JSONObject config(Map<String, String> q) throws Exception {
		JSONObject c = new JSONObject();
		c.put("http", HOST);
		c.put("ip", "127.0.0.1");
		c.put("port", String.valueOf(gamePort));
		c.put("invt", "500");
		c.put("acct", "500");
		c.put("attd", "1000");
		c.put("tout", "15000");
		c.put("ping", "5000");
		c.put("att1", "10000");
		c.put("zone", "tawle");
		JSONArray chats = new JSONArray();
		String[] lines = { "01Hello!", "02Good luck!", "03Nice move!", "04Well played!", "05Thanks!", "06Bye!" };
		for (String line : lines)
			chats.put(new JSONObject().put("c", line));
		c.put("chats", chats);
		JSONArray rooms = new JSONArray();
		for (int[] stake : ROOMS)
			rooms.put(new JSONObject().put("n", String.valueOf(stake[0])).put("v", String.valueOf(stake[0])).put("l", String.valueOf(stake[1])));
		c.put("rooms", rooms);
		int version = Integer.parseInt(q.containsKey("vs") ? q.get("vs") : "0");
		c.put("update", version < minVersion ? "1" : "0");
		return c;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				try {
					if (eq > 0)
						q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (Exception e) {}
			}
		return q;
	}
}
