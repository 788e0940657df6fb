/* Replacement for the SmartFox client API (not served by any registry): the event type names. */
package sfs2x.client.core;

import java.util.Map;

/**
 * Event type names that SmartFox listeners register for; this client never fires roomAdd,
 * roomRemove, userEnterRoom, userExitRoom, roomVariablesUpdate or handshake.
 */
public class SFSEvent extends BaseEvent {
	public static final String CONNECTION = "connection";
	public static final String CONNECTION_LOST = "connectionLost";
	public static final String LOGIN = "login";
	public static final String ROOM_JOIN = "roomJoin";
	public static final String ROOM_ADD = "roomAdd";
	public static final String ROOM_REMOVE = "roomRemove";
	public static final String USER_ENTER_ROOM = "userEnterRoom";
	public static final String USER_EXIT_ROOM = "userExitRoom";
	public static final String ROOM_VARIABLES_UPDATE = "roomVariablesUpdate";
	public static final String HANDSHAKE = "handshake";
	public static final String USER_COUNT_CHANGE = "userCountChange";
	public static final String EXTENSION_RESPONSE = "extensionResponse";

	public SFSEvent(String type, Map<String, Object> arguments) {
		super(type, arguments);
	}
}
