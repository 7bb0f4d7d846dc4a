/*
 * Reports an invalid CDS and keeps its own message text, apart from the parent's. getSelfMessage
 * returns that raw text, while getMessage adds the CDS id in front when one was given.
 */
package udms.core.store.exception;

import udms.core.repository.api.CDSId;
import udms.core.repository.exception.RepositoryException;

public class InvalidCDSException extends RepositoryException {
   
	private final CDSId cdsId;
	private final String message;

	/**
	 * Delegates with a null id, so getMessage returns the bare message.
	 */
	public InvalidCDSException(String message) {
		this (message, null);
	}
	
	public InvalidCDSException(String message, CDSId cdsId) {
		this.cdsId = cdsId;
		this.message = message;
	}

	public CDSId getCDSId() {
		return cdsId;
	}
	
	public String getSelfMessage() {
		return message;
	}
	
	public String getMessage() {
		// With id x and message "m", this yields "CDS 'x': m".
		if (cdsId != null)
			return new StringBuilder("CDS '").append(cdsId).append("': ").append(message).toString();
		else
			return message;
	}

}
