/* Part of the game-server stand-in: a game room of two players (player ids 1 and 2) and its
 * stake; the match in it is played by Match. */
package standin;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class GameRoom {
	public final int id;
	public final int stake;

	public GameRoom(int id, int stake) {
		this.id = id;
		this.stake = stake;
	}

	/** Sends an extensionResponse from this room to one player. */
	public void send(int playerId, String cmd, ISFSObject params) {
	}

	/** Sends an extensionResponse from this room to both players. */
	public void sendAll(String cmd, ISFSObject params) {
	}

	public String playerName(int playerId) {
		return null;
	}

	/** Records the finished match for the web service: the winner takes the stake. */
	public void recordMatch(int winnerPlayerId) {
	}
}
