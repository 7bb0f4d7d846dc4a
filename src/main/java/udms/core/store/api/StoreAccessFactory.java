package udms.core.store.api;

import java.util.Collection;
import java.util.Map;

import udms.core.repository.api.CDS;
import udms.core.repository.api.CTS;

/**
 * StoreAccessFactory returns the registered store accesses for a CDS, a CTS
 * or a store access type.
 * <p>
 * 
 **/
public interface StoreAccessFactory {

	StoreAccess get(CDS cds);

	StoreAccess get(StoreAccessType type);

	Map<StoreAccessType, StoreAccess> getStoreAccessesByCTS(CTS cts);

	Map<StoreAccessType, StoreAccess> getStoreAccesses(CDS cds);

	Collection<StoreAccess> getAll();
	
	/**
	 * Adds a store access to those the lookup methods above return.
	 */
	void register(StoreAccess storeAccess);
}
