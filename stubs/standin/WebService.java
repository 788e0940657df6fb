/* Stand-in for the narde web service (nardeserver.php, service.aspx, getimage.ashx,
 * nardemessage.php, allgamesjson.html): an HTTP server on 127.0.0.1 that the app reaches as its
 * HTTP proxy, so it receives the app's absolute URLs and answers by path from the account store. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebService {
	/** The host name that the config hands the app for service.aspx and getimage.ashx. */
	public static final String HOST = "service.narde.example";
	/** The rooms of the config, read by both servers: stake (the room's name and value), level needed. */
	static final int[][] ROOMS = { { 100, 1 }, { 500, 2 }, { 1000, 4 }, { 5000, 8 } };
	/** Versions below this one are sent to the update screen. */
	public int minVersion = 1;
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
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		byte[] body;
		try {
			if (path.endsWith("/nardeserver.php"))
				body = config(q).toString().getBytes("UTF-8");
			else
				body = null;
		} catch (Exception e) {
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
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
