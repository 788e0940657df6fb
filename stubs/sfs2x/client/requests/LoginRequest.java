/* Replacement for the SmartFox client API (not served by any registry): logs in to a zone: un (user name), pw (password), zn (zone). */
package sfs2x.client.requests;

public class LoginRequest extends BaseRequest {
	public LoginRequest(String userName, String password, String zoneName) {
		super("login");
		data.putUtfString("un", userName);
		data.putUtfString("pw", password);
		data.putUtfString("zn", zoneName);
	}
}
