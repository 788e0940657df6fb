/* Replacement for the SmartFox client API (not served by any registry): joins a room by name (n) or id (id), with its password (pw). */
package sfs2x.client.requests;

public class JoinRoomRequest extends BaseRequest {
	public JoinRoomRequest(Object id) {
		this(id, "", -1, false);
	}

	/**
	 * roomIdToLeave and asSpectator are not sent, unlike in SmartFox.
	 */
	public JoinRoomRequest(Object id, String pass, Integer roomIdToLeave, boolean asSpectator) {
		super("joinRoom");
		if (id instanceof Number)
			data.putInt("id", ((Number) id).intValue());
		else
			data.putUtfString("n", String.valueOf(id));
		data.putUtfString("pw", pass);
	}
}
