/*
 * Checked base exception for the DIndex module, built from a message with an optional cause.
 */
package udms.core.DIndex.dexception;

public class DIndexException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public DIndexException(String message) {
		super(message);
	}
	
	public DIndexException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
