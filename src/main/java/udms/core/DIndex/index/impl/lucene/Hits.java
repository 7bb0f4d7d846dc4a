package udms.core.DIndex.index.impl.lucene;

import java.util.List;

/**
 * The hits of a search over all the shards asked, best first.
 */
public class Hits {

	private final List<Hit> _hits;

	public Hits(List<Hit> hits) {
		_hits = hits;
	}

	public List<Hit> getHits() {
		return _hits;
	}
}
