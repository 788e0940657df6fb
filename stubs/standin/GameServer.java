/* Stand-in for the narde game server (a game's server, not rebuilt here): a TCP server on
 * 127.0.0.1 that speaks the SmartFox replacement's protocol (see sfs2x.client.SmartFox). */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class GameServer {
	private final AccountStore accounts;
	private final ServerSocket server;

	public GameServer(AccountStore accounts) throws IOException {
		this.accounts = accounts;
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}
}
