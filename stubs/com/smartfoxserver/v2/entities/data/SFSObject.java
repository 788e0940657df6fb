/* Replacement for the SmartFox client API (not served by any registry): ISFSObject kept in a
 * map of boxed values; it is Serializable so that the client and the game-server stand-in can
 * send it over their TCP connection. Numeric getters widen whatever number was stored. */
package com.smartfoxserver.v2.entities.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SFSObject implements ISFSObject, Serializable {
	private final Map<String, Object> data = new LinkedHashMap<String, Object>();

	public static SFSObject newInstance() {
		return new SFSObject();
	}

	public Set<String> getKeys() { return data.keySet(); }
	public boolean containsKey(String key) { return data.containsKey(key); }

	public void putBool(String key, boolean value) { data.put(key, value); }
	public void putByte(String key, byte value) { data.put(key, value); }
	public void putShort(String key, short value) { data.put(key, value); }
	public void putInt(String key, int value) { data.put(key, value); }
	public void putLong(String key, long value) { data.put(key, value); }
	public void putUtfString(String key, String value) { data.put(key, value); }
	public void putByteArray(String key, byte[] value) { data.put(key, value); }
	public void putSFSObject(String key, ISFSObject value) { data.put(key, value); }

	public boolean getBool(String key) { return (Boolean) data.get(key); }
	public byte getByte(String key) { return ((Number) data.get(key)).byteValue(); }
	public short getShort(String key) { return ((Number) data.get(key)).shortValue(); }
	public int getInt(String key) { return ((Number) data.get(key)).intValue(); }
	public long getLong(String key) { return ((Number) data.get(key)).longValue(); }
	public String getUtfString(String key) { return (String) data.get(key); }
	public byte[] getByteArray(String key) { return (byte[]) data.get(key); }
	public ISFSObject getSFSObject(String key) { return (ISFSObject) data.get(key); }

	@Override
	public String toString() {
		return data.toString();
	}
}
