/*
 * Checked exception for a failed index deployment that carries an IndexDeployError.ErrorType
 * besides the message and optional cause.
 */
package udms.core.DIndex.dexception;

import udms.core.DIndex.protocol.metadata.IndexDeployError;

public class IndexDeployException extends Exception {

    private static final long serialVersionUID = 1L;
    
    /**
     * Final and set by both constructors, so getErrorType always returns the type given at
     * construction.
     */
    private final IndexDeployError.ErrorType _errorType;
    
    public IndexDeployException(IndexDeployError.ErrorType errorType, String message) {
        super(message);
        _errorType = errorType;
    }

    public IndexDeployException(IndexDeployError.ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        _errorType = errorType;
    }
    
    public IndexDeployError.ErrorType getErrorType() {
    	return _errorType;
    }

}
