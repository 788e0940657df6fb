/* Stand-ins for the narde client's servers, for runs and tests on this machine: starts the
 * game-server stand-in and the web-service stand-in on 127.0.0.1, sharing one account store, and
 * points the JVM's standard HTTP proxy setting at the web service, so the app's URLs stay as
 * written. */
package standin;

public class StandIns {
	public static AccountStore accounts;
	public static GameServer gameServer;
	public static WebService webService;

	public static synchronized void start() throws Exception {
		if (webService != null)
			return;
		accounts = new AccountStore();
		gameServer = new GameServer(accounts);
		webService = new WebService(accounts, gameServer.getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(webService.getPort()));
	}
}
