/*
 * Checked exception for an operation the session may not perform, keyed by the session UUID with
 * an optional detail. The string constants are preset detail texts for the specific cases callers
 * report.
 */
package udms.core.security.accesscontrol.exception;

import java.util.UUID;

public class NoPermissionException extends Exception {

	private UUID sessionId;
	private String detail;
	
	private static final long serialVersionUID = 295702317032732667L;
	
	public static final String SUPERUSER = "A superuser must be operated by another superuser";
	public static final String CREATEROLE = "A 'createRole' role must be operated by another 'createRole' role ";
	public static final String NULLPRIV = "This Role ( User / Group ) has no privilege";
	public static final String ADMIN = "The 'admin' user could NOT be updated / droped";
	
	/**
	 * Leaves detail null, so getMessage prints only the session part.
	 */
	public NoPermissionException(UUID sessionId) {
		this.sessionId = sessionId;
	}
	
	public NoPermissionException(UUID sessionId, String detail) {
		this.sessionId = sessionId;
		this.detail = detail;
	}
	
	public UUID getSessionId() {
		return sessionId;
	}

	public String getDetail() {
		return detail;
	}
	
	@Override
	public String getMessage() {
		
		// A null or empty detail drops the " | detail" suffix, so no separator is left dangling at
		// the end.
		if(detail == null || detail.length() == 0)
			return new StringBuilder()
					.append("No Permission For This Operation, sessionId : ").append(sessionId)
					.toString();
		
		return new StringBuilder()
				.append("No Permission For This Operation, sessionId : ").append(sessionId)
				.append(" | ").append(detail)
				.toString();
	}
}
