/* Replacement for the SmartFox client API (not served by any registry): a named value of a room. */
package sfs2x.client.entities.variables;

public class RoomVariable {
	private final String name;
	private final Object value;

	public RoomVariable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public Object getValue() { return value; }
	public int getIntValue() { return ((Number) value).intValue(); }
}
