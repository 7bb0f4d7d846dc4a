/*
 * Carries one search result between server and client as a Writable, in the fixed order node,
 * shard, score, document number, CDS id and sort values. LuceneServer builds hits and
 * HitsMapWritable serializes them. The client sorts them by score or by the sort values, which are
 * visible only inside this package.
 */
package udms.core.DIndex.index.impl.lucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

import udms.core.utils.ObjectUtils;

/**
 * One document found: the node ("host:port") and shard that hold it, its score, its document
 * number in the shard, its CDS id, and its sort values when the search was sorted.
 */
public class Hit implements Writable {

	private String _node;
	private String _shard;
	private float _score;
	private int _docId;
	private String _cdsId;
	private Object[] _sortFields;

	public Hit() {
	}

	public Hit(String node, String shard, float score, int docId, String cdsId, Object[] sortFields) {
		_node = node;
		_shard = shard;
		_score = score;
		_docId = docId;
		_cdsId = cdsId;
		_sortFields = sortFields;
	}

	public String getNode() {
		return _node;
	}

	public String getShard() {
		return _shard;
	}

	public float getScore() {
		return _score;
	}

	public int getDocId() {
		return _docId;
	}

	public String getCdsId() {
		return _cdsId;
	}

	Object[] getSortFields() {
		return _sortFields;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// writeUTF rejects null strings, so node and shard must be set before writing.
		out.writeUTF(_node);
		out.writeUTF(_shard);
		out.writeFloat(_score);
		out.writeInt(_docId);
		// A null CDS id goes out as an empty string and therefore reads back as empty, not null.
		out.writeUTF(_cdsId == null ? "" : _cdsId);
		// Sort values are serialized into a length-prefixed byte block. Length 0 means there are
		// no sort values, and readFields turns it back into null.
		byte[] sortFields = _sortFields == null ? new byte[0] : ObjectUtils.objectToByte(_sortFields);
		out.writeInt(sortFields.length);
		out.write(sortFields);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		_node = in.readUTF();
		_shard = in.readUTF();
		_score = in.readFloat();
		_docId = in.readInt();
		_cdsId = in.readUTF();
		byte[] sortFields = new byte[in.readInt()];
		in.readFully(sortFields);
		_sortFields = sortFields.length == 0 ? null : (Object[]) ObjectUtils.byteToObject(sortFields);
	}

	@Override
	public String toString() {
		return _cdsId + " (" + _shard + "/" + _docId + " on " + _node + ", score " + _score + ")";
	}
}
