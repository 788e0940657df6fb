/* Stand-in for the narde game server (a game's server, not rebuilt here): a TCP server on
 * 127.0.0.1 that speaks the SmartFox replacement's protocol (see sfs2x.client.SmartFox): login
 * against the shared account store, the Lobby and its user count, PING/PONG, the buddy list,
 * friend requests (BADD, BRMV, BLCK, BUCK), quick match (QPLY) and invitations (FPLY, AINV, DINV)
 * into GameRooms, and public chat. Tests steer it with refuseLogin, pongs, dropGrace and drop(). */
package standin;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GameServer {
	static final int LOBBY = 1;
	/** While not 0, every login gets this error code (1 old version, 300 maintenance). */
	public volatile short refuseLogin;
	/** While false, PING goes unanswered. */
	public volatile boolean pongs = true;
	/** How long (ms) a player who dropped out of a started match keeps the seat for a rejoin. */
	public volatile long dropGrace = 10000;
	private final AccountStore accounts;
	private final ServerSocket server;
	private final Timer timer = new Timer(true);
	/** Logged-in users by lower-case name. */
	private final Map<String, Client> online = new HashMap<String, Client>();
	private final Set<Client> lobby = new LinkedHashSet<Client>();
	private final Map<Integer, GameRoom> rooms = new HashMap<Integer, GameRoom>();
	/** The user waiting in each room's quick-match queue, by room name. */
	private final Map<String, Client> queues = new HashMap<String, Client>();
	private final Map<String, Integer> ids = new HashMap<String, Integer>();
	private int nextRoom = LOBBY + 1;

	/** One client connection and its user. */
	static class Client {
		final Socket socket;
		final ObjectOutputStream out;
		String name;
		int id;
		AccountStore.Account account;
		int version;
		final SFSObject vars = new SFSObject();

		Client(Socket socket) throws IOException {
			this.socket = socket;
			out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.flush();
		}

		synchronized void send(String type, ISFSObject data) {
			try {
				out.writeObject(new Object[] { type, data });
				out.reset();
				out.flush();
			} catch (IOException e) {}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {}
		}
	}

	public GameServer(AccountStore accounts) throws IOException {
		this.accounts = accounts;
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						daemon(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
					}
				} catch (IOException e) {}
			}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The game room of that id (for tests that steer its match), or null. */
	public synchronized GameRoom room(int id) {
		return rooms.get(id);
	}

	/** Closes the user's socket from the server's side, as a broken link does. */
	public synchronized void drop(String name) {
		Client c = online.get(name.toLowerCase());
		if (c != null)
			c.close();
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run, "game-server");
		thread.setDaemon(true);
		thread.start();
	}

	/** An SFSObject of the key/value pairs. */
	static SFSObject obj(Object... pairs) {
		SFSObject o = new SFSObject();
		for (int i = 0; i < pairs.length; i += 2) {
			String key = (String) pairs[i];
			Object value = pairs[i + 1];
			if (value instanceof Short)
				o.putShort(key, (Short) value);
			else if (value instanceof Integer)
				o.putInt(key, (Integer) value);
			else if (value instanceof Boolean)
				o.putBool(key, (Boolean) value);
			else if (value instanceof String)
				o.putUtfString(key, (String) value);
			else
				o.putSFSObject(key, (ISFSObject) value);
		}
		return o;
	}

	private void serve(Socket socket) {
		Client c = null;
		try {
			c = new Client(socket);
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				Object[] message = (Object[]) in.readObject();
				synchronized (this) {
					try {
						handle(c, (String) message[0], (SFSObject) message[1]);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			// the link closed
		}
		try {
			socket.close();
		} catch (IOException e) {}
		if (c != null)
			synchronized (this) {
				left(c);
			}
	}

	private void handle(Client c, String type, SFSObject d) {
		if (type.equals("login"))
			login(c, d.getUtfString("un"), d.getUtfString("pw"));
		else if (c.name == null)
			return;
		else if (type.equals("joinRoom"))
			join(c, d);
		else if (type.equals("ext"))
			ext(c, d.getUtfString("c"), d.getSFSObject("p"));
		else if (type.equals("publicMessage"))
			chat(c, d.getInt("r"), d.getUtfString("m"));
		else if (type.equals("initBuddyList")) {
			SFSObject list = new SFSObject();
			for (String friend : friends(c))
				list.putSFSObject(String.valueOf(list.getKeys().size()), buddy(friend));
			c.send("buddyListInit", obj("b", list));
		} else if (type.equals("setBuddyVariables")) {
			ISFSObject v = d.getSFSObject("v");
			for (String key : v.getKeys())
				c.vars.putUtfString(key, v.getUtfString(key));
			toFriends(c, "buddyVariablesUpdate");
		}
	}

	private void login(Client c, String un, String pw) {
		if (c.name != null)
			return;
		short ec = refuseLogin;
		AccountStore.Account account = null;
		if (ec == 0 && "FBLOGGINGPASS".equals(pw)) {
			account = accounts.byToken(un);
			if (account == null)
				ec = 200;
		} else if (ec == 0 && un != null && un.length() > 0) {
			account = accounts.get(un);
			if (account == null || !account.password.equals(pw))
				ec = 3;
		}
		if (ec != 0) {
			c.send("loginError", obj("ec", ec, "em", "login refused"));
			return;
		}
		c.account = account;
		c.name = account != null ? account.name : "Guest" + (ids.size() + 1);
		c.id = id(c.name);
		Client old = online.put(c.name.toLowerCase(), c);
		if (old != null)
			old.close();
		c.send("login", obj("id", c.id, "n", c.name));
		respond(c, "VERS", new SFSObject(), -1);
		toFriends(c, "buddyOnlineStateChange");
	}

	/** The user's connection closed: out of the Lobby, the queues and (after the grace) the rooms. */
	private void left(final Client c) {
		if (c.name == null)
			return;
		if (lobby.remove(c))
			count();
		queues.values().removeAll(Collections.singleton(c));
		if (online.get(c.name.toLowerCase()) == c) {
			online.remove(c.name.toLowerCase());
			toFriends(c, "buddyOnlineStateChange");
		}
		for (final GameRoom room : new ArrayList<GameRoom>(rooms.values()))
			for (int p = 1; p <= 2; p++) {
				final int pid = p;
				if (room.players[pid] != c)
					continue;
				if (!room.started || dropGrace <= 0)
					leave(room, pid);
				else
					timer.schedule(new TimerTask() {
						public void run() {
							synchronized (GameServer.this) {
								if (room.players[pid] == c)
									leave(room, pid);
							}
						}
					}, dropGrace);
			}
	}

	private void leave(GameRoom room, int pid) {
		room.players[pid] = null;
		if (room.started)
			room.match.playerLeft(pid);
		if (!room.started || room.players[3 - pid] == null)
			rooms.remove(room.id);
	}

	private void join(Client c, SFSObject d) {
		if (!d.containsKey("id")) {
			if (!"Lobby".equalsIgnoreCase(d.getUtfString("n"))) {
				c.send("roomJoinError", obj("em", "no such room"));
				return;
			}
			lobby.add(c);
			c.send("roomJoin", obj("id", LOBBY, "n", "Lobby", "v", new SFSObject(), "pid", 0));
			count();
			return;
		}
		GameRoom room = rooms.get(d.getInt("id"));
		for (int pid = 1; room != null && pid <= 2; pid++)
			if (room.players[pid] != null && c.name.equals(room.names[pid])) {
				room.players[pid] = c;
				joined(room, pid);
				return;
			}
		c.send("roomJoinError", obj("em", "no such seat"));
	}

	private void joined(GameRoom room, int pid) {
		room.players[pid].send("roomJoin", obj("id", room.id, "n", "Room" + room.id, "v", obj("pt", room.stake), "pid", pid));
	}

	private void count() {
		for (Client each : lobby)
			each.send("userCountChange", obj("id", LOBBY, "n", "Lobby", "uc", lobby.size()));
	}

	static void respond(Client c, String cmd, ISFSObject params, int room) {
		c.send("extensionResponse", obj("c", cmd, "p", params == null ? new SFSObject() : params, "r", room));
	}

	private void ext(Client c, String cmd, ISFSObject p) {
		if (cmd.equals("PING")) {
			if (pongs)
				respond(c, "PONG", null, -1);
		} else if (cmd.equals("VERS"))
			c.version = p.getInt("v");
		else if (cmd.equals("BADD") || cmd.equals("BRMV") || cmd.equals("BLCK") || cmd.equals("BUCK"))
			synchronized (accounts) {
				friendship(c, cmd, accounts.get(p.getUtfString("nm")));
			}
		else if (cmd.equals("QPLY")) {
			String rt = p.getUtfString("rt");
			int[] type = roomType(rt);
			if (admits(c, type)) {
				Client other = queues.remove(rt);
				if (other == null || other == c)
					queues.put(rt, c);
				else {
					GameRoom room = newRoom(type[0], other);
					seat(room, 2, c);
					joined(room, 1);
					joined(room, 2);
					start(room);
				}
			}
		} else if (cmd.equals("FPLY")) {
			Client friend = online.get(p.getUtfString("pnm").toLowerCase());
			int[] type = roomType(p.getUtfString("rt"));
			if (friend == null || friend == c)
				error(c, 0x0103);
			else if (admits(c, type)) {
				GameRoom room = newRoom(type[0], c);
				joined(room, 1);
				respond(friend, "INVT", obj("pnm", c.name, "rid", room.id), -1);
			}
		} else if (cmd.equals("AINV") || cmd.equals("DINV")) {
			GameRoom room = rooms.get(p.getInt("rid"));
			if (room == null || room.started)
				error(c, cmd.equals("AINV") ? 0x0102 : 0);
			else if (cmd.equals("DINV"))
				respond(room.players[1], "DINV", obj("pnm", c.name, "rid", room.id), -1);
			else if (score(c) < room.stake)
				error(c, 0x7702);
			else {
				seat(room, 2, c);
				joined(room, 2);
				start(room);
			}
		} else if (cmd.equals("LALL")) {
			queues.values().removeAll(Collections.singleton(c));
			for (GameRoom room : new ArrayList<GameRoom>(rooms.values()))
				for (int pid = 1; pid <= 2; pid++)
					if (room.players[pid] == c)
						leave(room, pid);
		} else
			for (GameRoom room : rooms.values())
				for (int pid = 1; pid <= 2; pid++)
					if (room.players[pid] == c && room.started)
						room.match.request(pid, cmd, p);
	}

	private void error(Client c, int ec) {
		if (ec != 0)
			respond(c, "ERRO", obj("ec", ec), -1);
	}

	/** BADD, BRMV, BLCK or BUCK from c about the account other (null when unknown). */
	private void friendship(Client c, String cmd, AccountStore.Account other) {
		AccountStore.Account me = c.account;
		if (me == null || other == null) {
			error(c, 0x0202);
			return;
		}
		Client them = online.get(other.name.toLowerCase());
		AccountStore.Request mine = accounts.request(me.name, other.name), theirs = accounts.request(other.name, me.name);
		if (cmd.equals("BLCK"))
			error(c, me.blocked.add(other.name) ? 0 : 0x0204);
		else if (cmd.equals("BUCK"))
			error(c, me.blocked.remove(other.name) ? 0 : 0x0205);
		else if (cmd.equals("BADD") && (other == me || me.friends.contains(other.name) || other.blocked.contains(me.name) || mine != null))
			error(c, 0x0201);
		else if (cmd.equals("BADD") && theirs != null) {
			accounts.befriend(me, other);
			c.send("buddyAdd", obj("b", buddy(other.name)));
			if (them != null)
				them.send("buddyAdd", obj("b", buddy(me.name)));
		} else if (cmd.equals("BADD")) {
			accounts.requests.add(new AccountStore.Request(me.name, other.name));
			respond(c, "RSLT", obj("ec", 0x5501), -1);
			if (them != null)
				respond(them, "RSLT", obj("ec", 0x5511), -1);
		} else if (me.friends.remove(other.name)) {
			other.friends.remove(me.name);
			c.send("buddyRemove", obj("n", other.name));
			if (them != null)
				them.send("buddyRemove", obj("n", me.name));
		} else if (mine != null || theirs != null) {
			accounts.requests.remove(mine != null ? mine : theirs);
			Client from = mine != null ? c : them, to = mine != null ? them : c;
			if (from != null)
				respond(from, "RSLT", obj("ec", 0x5503), -1);
			if (to != null)
				respond(to, "RSLT", obj("ec", 0x5513), -1);
		} else
			error(c, 0x0203);
	}

	/** The stake and the level needed of a room by its name ("00" is the free room), or null. */
	private static int[] roomType(String rt) {
		if ("00".equals(rt))
			return new int[] { 0, 0 };
		for (int[] type : WebService.ROOMS)
			if (String.valueOf(type[0]).equals(rt))
				return type;
		return null;
	}

	private int score(Client c) {
		return c.account == null ? 0 : c.account.score;
	}

	/** True when c may play in the room type; else sends c the error. */
	private boolean admits(Client c, int[] type) {
		int level = AccountStore.level(c.account == null ? 0 : c.account.xp);
		int ec = type == null ? 0x0101 : level < type[1] ? 0x7701 : score(c) < type[0] ? 0x7702 : 0;
		error(c, ec);
		return ec == 0;
	}

	private GameRoom newRoom(int stake, Client first) {
		GameRoom room = new GameRoom(nextRoom++, stake);
		room.accounts = accounts;
		seat(room, 1, first);
		rooms.put(room.id, room);
		return room;
	}

	private void seat(GameRoom room, int pid, Client c) {
		room.players[pid] = c;
		room.names[pid] = c.name;
	}

	private void start(GameRoom room) {
		room.started = true;
		room.sendAll("STRT", obj("p1", room.names[1], "p2", room.names[2]));
		room.match.start();
	}

	private void chat(Client c, int r, String m) {
		SFSObject d = obj("r", r, "sid", c.id, "sn", c.name, "m", m);
		GameRoom room = rooms.get(r);
		if (r == LOBBY)
			for (Client each : lobby)
				each.send("publicMessage", d);
		else if (room != null)
			for (int pid = 1; pid <= 2; pid++)
				if (room.players[pid] != null)
					room.players[pid].send("publicMessage", d);
	}

	private int id(String name) {
		Integer id = ids.get(name.toLowerCase());
		if (id == null)
			ids.put(name.toLowerCase(), id = ids.size() + 1);
		return id;
	}

	private List<String> friends(Client c) {
		synchronized (accounts) {
			return c.account == null ? new ArrayList<String>() : new ArrayList<String>(c.account.friends);
		}
	}

	/** A user as a buddy: id, name, online state and the variables it set. */
	private SFSObject buddy(String name) {
		Client c = online.get(name.toLowerCase());
		return obj("id", id(name), "n", name, "on", c != null, "v", c != null ? c.vars : new SFSObject());
	}

	private void toFriends(Client c, String type) {
		SFSObject b = obj("b", buddy(c.name));
		for (String friend : friends(c)) {
			Client f = online.get(friend.toLowerCase());
			if (f != null)
				f.send(type, b);
		}
	}
}
