/*
 * Ships a Lucene Sort to the search servers as a length-prefixed byte block made by ObjectUtils,
 * which readFields reads back whole before rebuilding the sort. For an unsorted search the client
 * sends null instead of an instance.
 */
package udms.core.DIndex.index.impl.lucene;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.lucene.search.Sort;

import udms.core.utils.ObjectUtils;

/**
 * A Lucene sort sent over Hadoop RPC, as its Java serialization.
 */
public class SortWritable implements Writable {

	private Sort _sort;

	public SortWritable() {
	}

	public SortWritable(Sort sort) {
		_sort = sort;
	}

	public Sort getSort() {
		return _sort;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		byte[] bytes = ObjectUtils.objectToByte(_sort);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		_sort = (Sort) ObjectUtils.byteToObject(bytes);
	}
}
