/* Replacement for the SmartFox client API (not served by any registry): a request is a type and an SFSObject of its fields, as sent to the game server. */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public abstract class BaseRequest {
	private final String type;
	protected final SFSObject data = new SFSObject();

	protected BaseRequest(String type) {
		this.type = type;
	}

	public String getType() { return type; }
	public SFSObject getData() { return data; }
}
