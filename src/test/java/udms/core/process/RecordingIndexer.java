package udms.core.process;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import udms.core.plugins.indexer.IndexUnit;
import udms.core.plugins.indexer.Indexer;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.CDS;

/** Test index plugin: keeps the ids of the CDSs it is given to add. */
public class RecordingIndexer extends Indexer {
	public static final Set<String> ADDED = new ConcurrentSkipListSet<String>();

	public RecordingIndexer(IndexDefinition definition) {
		super(definition);
	}

	@Override
	public boolean add(CDS cds) {
		return ADDED.add(cds.getId().toString());
	}

	@Override
	public boolean add(Collection<CDS> cdsList) {
		for (CDS cds : cdsList)
			add(cds);
		return true;
	}

	@Override
	public boolean update(CDS cds, IndexUnit indexUnit) {
		return true;
	}

	@Override
	public boolean update(Collection<CDS> cdsList) {
		return true;
	}

	@Override
	public boolean delete(String cdsId, IndexUnit indexUnit) {
		return true;
	}

	@Override
	public boolean delete(Collection<CDS> cdsList) {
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
