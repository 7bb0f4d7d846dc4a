/*
 * Checked exception for a failed login, carrying the user id and a detail text. getMessage builds
 * "Login failed : <userId> | <detail>" from them, and the two constants are ready-made detail
 * texts.
 */
package udms.core.security.accesscontrol.exception;

public class LoginException extends Exception {

	private String userId;
	private String detail;
	
	private static final long serialVersionUID = 7240274038701023032L;
	
	public static final String GROUP = "Group-Level Role can NOT login";
	public static final String WRONGPWD = "Wrong Password";
	
	public LoginException(String userId, String detail) {
		this.userId = userId;
		this.detail = detail;
	}
	
	public String getUserId() {
		return userId;
	}

	public String getDetail() {
		return detail;
	}
	
	@Override
	public String getMessage() {
		return new StringBuilder()
				.append("Login failed : ").append(userId)
				.append(" | ").append(detail)
				.toString();
	}
}
