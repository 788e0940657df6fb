/* Replacement for the SmartFox client API (not served by any registry): a room the client has joined, with its variables. */
package sfs2x.client.entities;

import java.util.HashMap;
import java.util.Map;

import sfs2x.client.entities.variables.RoomVariable;

public class Room {
	private final int id;
	private final String name;
	private final Map<String, RoomVariable> variables = new HashMap<String, RoomVariable>();

	public Room(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public RoomVariable getVariable(String name) { return variables.get(name); }

	public void setVariable(RoomVariable variable) {
		variables.put(variable.getName(), variable);
	}
}
