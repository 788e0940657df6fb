/* Replacement for the SmartFox client API (not served by any registry): sets the user's buddy variables (v: name to string value) for the friends to see. */
package sfs2x.client.requests.buddylist;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.List;

import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.requests.BaseRequest;

public class SetBuddyVariablesRequest extends BaseRequest {
	public SetBuddyVariablesRequest(List<BuddyVariable> variables) {
		super("setBuddyVariables");
		SFSObject values = new SFSObject();
		for (BuddyVariable variable : variables)
			values.putUtfString(variable.getName(), variable.getStringValue());
		data.putSFSObject("v", values);
	}
}
