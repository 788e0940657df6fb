/* Replacement for the SmartFox client API (not served by any registry): a typed key/value
 * object, the payload of requests and responses. */
package com.smartfoxserver.v2.entities.data;

import java.util.Set;

public interface ISFSObject {
	Set<String> getKeys();
	boolean containsKey(String key);
	void putBool(String key, boolean value);
	void putByte(String key, byte value);
	void putShort(String key, short value);
	void putInt(String key, int value);
	void putLong(String key, long value);
	void putUtfString(String key, String value);
	void putByteArray(String key, byte[] value);
	void putSFSObject(String key, ISFSObject value);
	boolean getBool(String key);
	byte getByte(String key);
	short getShort(String key);
	int getInt(String key);
	long getLong(String key);
	String getUtfString(String key);
	byte[] getByteArray(String key);
	ISFSObject getSFSObject(String key);
}
