/* Replacement for the SmartFox client API (not served by any registry): a friend on the buddy list, with its online state and online variables. */
package sfs2x.client.entities;

import java.util.ArrayList;
import java.util.List;

import sfs2x.client.entities.variables.BuddyVariable;

public class Buddy {
	private final int id;
	private final String name;
	private boolean online;
	private List<BuddyVariable> onlineVariables = new ArrayList<BuddyVariable>();

	public Buddy(int id, String name, boolean online) {
		this.id = id;
		this.name = name;
		this.online = online;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public boolean isOnline() { return online; }
	public void setOnline(boolean online) { this.online = online; }
	public List<BuddyVariable> getOnlineVariables() { return onlineVariables; }
	public void setOnlineVariables(List<BuddyVariable> variables) { onlineVariables = variables; }
}
