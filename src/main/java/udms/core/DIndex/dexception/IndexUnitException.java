/*
 * Checked exception for IndexUnit's field accessors, built from a message, a cause or both; it
 * does not extend DIndexException.
 */
package udms.core.DIndex.dexception;

public class IndexUnitException extends Exception {
	private static final long serialVersionUID = -4322354357670782465L;

	public IndexUnitException(String message) {
		super(message);
	}
	
	public IndexUnitException(Throwable cause) {
    		super(cause);
    	}
	
	public IndexUnitException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
