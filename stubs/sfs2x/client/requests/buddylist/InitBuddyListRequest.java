/* Replacement for the SmartFox client API (not served by any registry): asks for the user's buddy list. */
package sfs2x.client.requests.buddylist;

import sfs2x.client.requests.BaseRequest;

public class InitBuddyListRequest extends BaseRequest {
	public InitBuddyListRequest() {
		super("initBuddyList");
	}
}
