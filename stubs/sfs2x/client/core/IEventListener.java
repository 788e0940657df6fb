/* Replacement for the SmartFox client API (not served by any registry): receives the client's events. */
package sfs2x.client.core;

import com.smartfoxserver.v2.exceptions.SFSException;

public interface IEventListener {
	void dispatch(BaseEvent event) throws SFSException;
}
