/*
 * Reports a missing CDS. The message is built only from the stored id, quoted, e.g. "CDS 'x' not
 * found."
 */
package udms.core.store.exception;

import udms.core.repository.api.CDSId;
import udms.core.repository.exception.RepositoryException;

public class CDSNotFoundException extends RepositoryException {

	private final CDSId cdsId;

	public CDSNotFoundException(CDSId cdsId) {
		this.cdsId = cdsId;
	}

	public CDSId getCDSId() {
		return cdsId;
	}
	
	public String getMessage() {
		return new StringBuilder().append("CDS '").append(cdsId).append("' not found.").toString();
	}
    
    
    
}
