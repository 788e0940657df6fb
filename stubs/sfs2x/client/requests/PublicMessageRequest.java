/* Replacement for the SmartFox client API (not served by any registry): a chat line (m) to everyone in a room (r). */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import sfs2x.client.entities.Room;

public class PublicMessageRequest extends BaseRequest {
	/**
	 * params is not sent here, unlike in SmartFox.
	 */
	public PublicMessageRequest(String message, ISFSObject params, Room room) {
		super("publicMessage");
		data.putUtfString("m", message);
		data.putInt("r", room == null ? -1 : room.getId());
	}
}
