/* Replacement for the SmartFox client API (not served by any registry): the buddy list that the server sent. */
package sfs2x.client.entities.managers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sfs2x.client.entities.Buddy;

public class BuddyManager {
	private final List<Buddy> buddies = new CopyOnWriteArrayList<Buddy>();

	public List<Buddy> getBuddyList() { return buddies; }

	public Buddy getBuddyById(int id) {
		for (Buddy buddy : buddies)
			if (buddy.getId() == id)
				return buddy;
		return null;
	}

	public Buddy getBuddyByName(String name) {
		for (Buddy buddy : buddies)
			if (buddy.getName().equals(name))
				return buddy;
		return null;
	}
}
