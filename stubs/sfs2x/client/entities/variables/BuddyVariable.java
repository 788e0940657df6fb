/* Replacement for the SmartFox client API (not served by any registry): a named value that a buddy shares. */
package sfs2x.client.entities.variables;

public interface BuddyVariable {
	String getName();
	Object getValue();
	String getStringValue();
}
