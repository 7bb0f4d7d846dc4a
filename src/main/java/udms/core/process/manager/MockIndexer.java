/*
 * Indexer test double that never touches an index: each add, update, delete, lifecycle and
 * maintenance call ignores its arguments and reports success with true, so callers go on as if
 * indexing worked. No state is kept, so no call order is enforced, such as open before add or
 * commit after updates.
 */
package udms.core.process.manager;

import java.util.Collection;

import udms.core.plugins.indexer.IndexUnit;
import udms.core.plugins.indexer.Indexer;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.CDS;

public class MockIndexer extends Indexer {
    
    /**
     * The definition goes straight to the Indexer superclass; nothing is stored here.
     */
    public MockIndexer(IndexDefinition indexDef) {
        super(indexDef);
    }

    @Override
    public boolean add(CDS record) {
        return true;
    }

    @Override
    public boolean add(Collection<CDS> records) {
        return true;
    }

    @Override
    public boolean update(CDS record, IndexUnit indexUnit) {
        return true;
    }

    @Override
    public boolean update(Collection<CDS> records) {
        return true;
    }

    @Override
    public boolean delete(String uid, IndexUnit indexUnit) {
        return true;
    }

    @Override
    public boolean delete(Collection<CDS> records) {
        return true;
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public boolean optimize() {
        return true;
    }

    @Override
    public boolean ping() {
        return true;
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public boolean close() {
        return true;
    }

    @Override
    public boolean clean() {
        return true;
    }

}
