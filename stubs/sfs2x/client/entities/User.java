/* Replacement for the SmartFox client API (not served by any registry): a user as the client knows it, with the player id it holds in each game room. */
package sfs2x.client.entities;

import java.util.HashMap;
import java.util.Map;

public class User {
	private final int id;
	private final String name;
	private final Map<Integer, Integer> playerIds = new HashMap<Integer, Integer>();

	public User(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() { return id; }
	public String getName() { return name; }

	public int getPlayerId(Room room) {
		Integer playerId = playerIds.get(room.getId());
		return playerId == null ? 0 : playerId;
	}

	public void setPlayerId(int playerId, Room room) {
		playerIds.put(room.getId(), playerId);
	}
}
