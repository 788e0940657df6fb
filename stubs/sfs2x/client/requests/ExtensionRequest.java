/* Replacement for the SmartFox client API (not served by any registry): an extension command (c) with its parameters (p), in a room (r, -1 for none). */
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import sfs2x.client.entities.Room;

public class ExtensionRequest extends BaseRequest {
	public ExtensionRequest(String extCmd, ISFSObject params, Room room) {
		super("ext");
		data.putUtfString("c", extCmd);
		data.putSFSObject("p", params == null ? new SFSObject() : params);
		data.putInt("r", room == null ? -1 : room.getId());
	}
}
