/* Replacement for the SmartFox client API (not served by any registry): a buddy variable. */
package sfs2x.client.entities.variables;

public class SFSBuddyVariable implements BuddyVariable {
	private final String name;
	private final Object value;

	public SFSBuddyVariable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public Object getValue() { return value; }
	public String getStringValue() { return String.valueOf(value); }
}
