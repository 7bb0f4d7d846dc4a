/*
 * Reports that a CDS task is locked, possibly by an unfinished earlier task. The message is built
 * only from the stored id.
 */
package udms.core.store.exception;

import udms.core.repository.api.CDSId;
import udms.core.repository.exception.RepositoryException;

public class CDSTaskLockedException extends RepositoryException {
    
    private final CDSId cdsId;

	public CDSTaskLockedException(CDSId cdsId) {
		this.cdsId = cdsId;
	}

	public CDSId getCDSId() {
		return cdsId;
	}
	
	public String getMessage() {
		return new StringBuilder().append("CDS '").append(cdsId).append("' task locked, maybe previous task not finished.").toString();
	}

}
