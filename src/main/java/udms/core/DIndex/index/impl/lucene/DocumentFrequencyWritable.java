/*
 * Accumulates per-term document counts and a document total, merging shard values by addition, so
 * a search can use frequencies summed over all shards. It travels between server and client
 * through Hadoop's Writable, whose readFields must read the fields in the order write puts them.
 */
package udms.core.DIndex.index.impl.lucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.apache.lucene.index.Term;

/**
 * Document frequencies of the terms of a query and the number of documents, summed over shards,
 * so that every shard scores with the same idf.
 */
public class DocumentFrequencyWritable implements Writable {

	private final Map<Term, Integer> _frequencies = new HashMap<Term, Integer>();
	private int _numDocs;

	public void add(Term term, int frequency) {
		Integer old = _frequencies.get(term);
		// Frequencies add up: add(t, 3) followed by add(t, 4) leaves 7 for t.
		_frequencies.put(term, old == null ? frequency : old + frequency);
	}

	public void addNumDocs(int numDocs) {
		_numDocs += numDocs;
	}

	public void addAll(DocumentFrequencyWritable other) {
		for (Map.Entry<Term, Integer> entry : other._frequencies.entrySet()) {
			add(entry.getKey(), entry.getValue());
		}
		_numDocs += other._numDocs;
	}

	public Integer get(Term term) {
		return _frequencies.get(term);
	}

	public int getNumDocs() {
		return _numDocs;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Layout: document total, entry count, then the field, text and frequency of each entry.
		out.writeInt(_numDocs);
		out.writeInt(_frequencies.size());
		for (Map.Entry<Term, Integer> entry : _frequencies.entrySet()) {
			out.writeUTF(entry.getKey().field());
			out.writeUTF(entry.getKey().text());
			out.writeInt(entry.getValue());
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// Clearing first lets an instance be reused for another read without keeping old terms;
		// the document total is overwritten rather than added.
		_frequencies.clear();
		_numDocs = in.readInt();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			_frequencies.put(new Term(in.readUTF(), in.readUTF()), in.readInt());
		}
	}
}
