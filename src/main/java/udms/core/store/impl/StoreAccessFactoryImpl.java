/*
 * Keeps store-access implementations in a map keyed by StoreAccessType name and hands them out by
 * type, by CDS or by CTS. register files an instance under the HBASE or MYSQL key according to its
 * runtime class. The CDS and CTS lookups always include the HBase entry, and add the MySQL one
 * only when the CTS's access type is MYSQL and enableSql is set.
 */
package udms.core.store.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import udms.core.repository.api.CDS;
import udms.core.repository.api.CTS;
import udms.core.store.api.StoreAccess;
import udms.core.store.api.StoreAccessFactory;
import udms.core.store.api.StoreAccessType;

public class StoreAccessFactoryImpl implements StoreAccessFactory {

    /**
     * Replaces the whole map, dropping anything registered before.
     */
    public void setStoreAccesses(Map<String, StoreAccess> storeAccesses) {
        this.storeAccesses = storeAccesses;
    }

    public void setEnableSql(boolean enableSql) {
        this.enableSql = enableSql;
    }

    Map<String, StoreAccess> storeAccesses = new HashMap<String, StoreAccess>();
    boolean enableSql;

    @Override
    public StoreAccess get(CDS cds) {
        // Returns the HBase entry for any CDS, or null if none was registered.
        return this.storeAccesses.get(StoreAccessType.HBASE.name);
    }

    @Override
    public StoreAccess get(StoreAccessType storeAccessType) {

        return this.storeAccesses.get(storeAccessType.name);
    }

    @Override
    public Collection<StoreAccess> getAll() {
        return this.storeAccesses.values();
    }

    @Override
    public void register(StoreAccess storeAccess) {
        // A second registration of the same kind replaces the first; instances of any other class
        // are not stored.
        if (storeAccess instanceof HBaseStoreAccess) {
            this.storeAccesses.put(StoreAccessType.HBASE.name, storeAccess);
        } else if (storeAccess instanceof MySqlStoreAccess) {
            this.storeAccesses.put(StoreAccessType.MYSQL.name, storeAccess);
        }
    }

    @Override
    public Map<StoreAccessType, StoreAccess> getStoreAccesses(CDS cds) {
        Map<StoreAccessType, StoreAccess> storeAccessList = new HashMap<StoreAccessType, StoreAccess>();
        CTS cts = cds.getCTS();
        // Values in the returned map may be null when the matching type was never registered.
        if (cts.getAccessType().equals(StoreAccessType.MYSQL) && this.enableSql) {
            storeAccessList.put(StoreAccessType.MYSQL, this.storeAccesses.get(StoreAccessType.MYSQL.name));
        }
        storeAccessList.put(StoreAccessType.HBASE, this.storeAccesses.get(StoreAccessType.HBASE.name));
        return storeAccessList;
    }

    
    @Override
    public Map<StoreAccessType, StoreAccess> getStoreAccessesByCTS(CTS cts) {
        Map<StoreAccessType, StoreAccess> storeAccessList = new HashMap<StoreAccessType, StoreAccess>();
        if (cts.getAccessType().equals(StoreAccessType.MYSQL) && this.enableSql) {
            storeAccessList.put(StoreAccessType.MYSQL, this.storeAccesses.get(StoreAccessType.MYSQL.name));
        }
        storeAccessList.put(StoreAccessType.HBASE, this.storeAccesses.get(StoreAccessType.HBASE.name));
        return storeAccessList;
    }

}
