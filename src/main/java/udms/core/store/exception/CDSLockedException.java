/*
 * Reports that a CDS is already locked. The message is built only from the stored id, which is
 * printed without quotes.
 */
package udms.core.store.exception;

import udms.core.repository.api.CDSId;
import udms.core.repository.exception.RepositoryException;

public class CDSLockedException extends RepositoryException {
    
    private final CDSId cdsId;

	public CDSLockedException(CDSId cdsId) {
		this.cdsId = cdsId;
	}

	public CDSId getCDSId() {
		return cdsId;
	}
	
	public String getMessage() {
		return new StringBuilder().append("CDS ").append(cdsId).append(" is already locked.").toString();
	}

}
