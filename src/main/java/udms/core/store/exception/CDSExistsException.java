/*
 * Reports that a CDS already exists. The message is built entirely from the stored id, not from
 * any text passed in.
 */
package udms.core.store.exception;

import udms.core.repository.api.CDSId;
import udms.core.repository.exception.RepositoryException;

public class CDSExistsException extends RepositoryException {
    
    private final CDSId cdsId;

	public CDSExistsException(CDSId cdsId) {
		this.cdsId = cdsId;
	}

	public CDSId getCDSId() {
		return cdsId;
	}
	
	public String getMessage() {
		return new StringBuilder().append("CDS '").append(cdsId).append("' already exists.").toString();
	}

}
