/*
 * Wraps one node's list of hits for an RPC answer. The list is written as a count followed by each
 * hit's own fields and read back in the same order into a new list.
 */
package udms.core.DIndex.index.impl.lucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Writable;

/**
 * The hits one content server found in the shards it was asked to search.
 */
public class HitsMapWritable implements Writable {

	private List<Hit> _hits;

	public HitsMapWritable() {
	}

	public HitsMapWritable(List<Hit> hits) {
		_hits = hits;
	}

	public List<Hit> getHits() {
		return _hits;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Needs a list: an instance from the no-argument constructor has none until readFields
		// fills it.
		out.writeInt(_hits.size());
		for (Hit hit : _hits) {
			hit.write(out);
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		int size = in.readInt();
		_hits = new ArrayList<Hit>(size);
		for (int i = 0; i < size; i++) {
			Hit hit = new Hit();
			hit.readFields(in);
			_hits.add(hit);
		}
	}
}
