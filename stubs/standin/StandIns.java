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
		if (webService == null) {
			accounts = new AccountStore();
			gameServer = new GameServer(accounts);
			webService = new WebService(accounts, gameServer.getPort());
		}
		// Each Robolectric sandbox (class loader) has its own statics, so its own servers, while
		// the proxy setting is the JVM's: it points at this sandbox's web service on every start.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(webService.getPort()));
	}
}
