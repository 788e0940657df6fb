/* Part of the game-server stand-in: a game room of two players (player ids 1 and 2) and its
 * stake; the match in it is played by Match. */
package standin;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class GameRoom {
	public final int id;
	public final int stake;
	/** The players' connections by player id (1, 2); null once the player left. */
	final GameServer.Client[] players = new GameServer.Client[3];
	final String[] names = new String[3];
	boolean started;
	AccountStore accounts;
	public final Match match = new Match(this);

	public GameRoom(int id, int stake) {
		this.id = id;
		this.stake = stake;
	}

	/** Sends an extensionResponse from this room to one player. */
	public void send(int playerId, String cmd, ISFSObject params) {
		GameServer.Client c = players[playerId];
		if (c != null)
			GameServer.respond(c, cmd, params, id);
	}

	/** Sends an extensionResponse from this room to both players. */
	public void sendAll(String cmd, ISFSObject params) {
		send(1, cmd, params);
		send(2, cmd, params);
	}

	public String playerName(int playerId) {
		return names[playerId];
	}

	/** Records the finished match for the web service: the winner takes the stake. */
	public void recordMatch(int winnerPlayerId) {
		accounts.recordMatch(names[winnerPlayerId], names[3 - winnerPlayerId], stake);
	}
}
