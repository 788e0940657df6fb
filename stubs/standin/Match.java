/* Part of the game-server stand-in: the narde match played in a GameRoom. It keeps the board,
 * deals the dice and follows the players' requests (REDY, SHFL, MOVE, UNDO, SBMT, UPDT, FRFT). */
package standin;

import com.smartfoxserver.v2.entities.data.ISFSObject;

public class Match {
	private final GameRoom room;

	public Match(GameRoom room) {
		this.room = room;
	}

	/** Called once both players have STRT. */
	public void start() {
	}

	/** A game request from a player of the room. */
	public void request(int playerId, String cmd, ISFSObject params) {
	}

	/** A player left the room or dropped. */
	public void playerLeft(int playerId) {
	}
}
