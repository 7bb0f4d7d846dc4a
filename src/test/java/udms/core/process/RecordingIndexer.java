package udms.core.process;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import udms.core.process.manager.MockIndexer;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.CDS;

/** Test index plugin: keeps the ids of the CDSs it is given to add. */
public class RecordingIndexer extends MockIndexer {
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
}
