/*
 * Ships a Lucene query inside Hadoop RPC calls by turning it into bytes with ObjectUtils and
 * writing their length first. The length prefix lets readFields take exactly that many bytes
 * before rebuilding the query.
 */
package udms.core.DIndex.index.impl.lucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.lucene.search.Query;

import udms.core.utils.ObjectUtils;

/**
 * A Lucene query sent over Hadoop RPC, as its Java serialization.
 */
public class QueryWritable implements Writable {

	private Query _query;

	public QueryWritable() {
	}

	public QueryWritable(Query query) {
		_query = query;
	}

	public Query getQuery() {
		return _query;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		byte[] bytes = ObjectUtils.objectToByte(_query);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		_query = (Query) ObjectUtils.byteToObject(bytes);
	}
}
