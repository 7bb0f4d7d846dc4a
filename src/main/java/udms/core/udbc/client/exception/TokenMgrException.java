/*
 * Checked exception whose getMessage returns the constructor's message, not Exception's.
 */
package udms.core.udbc.client.exception;

public class TokenMgrException extends Exception {

	String message;
	
	public TokenMgrException(String message) {
		this.message = message;
	}
	public String getMessage() {
		return message;
	}
}
