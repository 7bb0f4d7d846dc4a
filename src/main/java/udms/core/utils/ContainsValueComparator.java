/*
 * HBase filter comparator that tests whether a stored cell value contains one key. Its argument
 * packs a 4-byte type code ahead of the key, and write and readFields carry that array to the
 * servers. compareTo returns 0 on a match and nonzero otherwise.
 */
package udms.core.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.hbase.filter.WritableByteArrayComparable;
import org.apache.hadoop.hbase.util.Bytes;

public class ContainsValueComparator extends WritableByteArrayComparable {

	private byte[] valueTypeAndValue;

	public ContainsValueComparator() {
	}

	public ContainsValueComparator(byte[] valueTypeAndValue) {
		this.valueTypeAndValue = valueTypeAndValue;
	}

	@Override
	public byte[] getValue() {
		return valueTypeAndValue;
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		this.valueTypeAndValue = Bytes.readByteArray(in);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		Bytes.writeByteArray(out, this.valueTypeAndValue);
	}

	/**
	 * HBase 0.94 passes the cell value as a range of a larger array; compares that range alone.
	 */
	@Override
	public int compareTo(byte[] value, int offset, int length) {
		return compareTo(Arrays.copyOfRange(value, offset, offset + length));
	}

	@Override
	public int compareTo(byte[] theirValue) {
		int offset = 0;
		int valueTypeCode = Bytes.toInt(valueTypeAndValue);
		// Keeps all bytes after the 4-byte type code, e.g. a 7-byte argument gives a 3-byte key.
		byte[] ourStoreKey = Bytes.tail(valueTypeAndValue, valueTypeAndValue.length - 4);
		if (theirValue == null && ourStoreKey == null)
			return 0;
		if (theirValue.length == 0 && ourStoreKey.length == 0)
			return 0;
		if (theirValue.length < ourStoreKey.length)
			return -1;
		// A leading flag byte of 1 counts as no match; any other flag is skipped.
		if (theirValue[offset] == 1)
			return -1;
		offset++;
		
		int compareTo = -1;
		// Type 2 walks groups, each a 4-byte group length followed by entries; each entry is a
		// 4-byte entry length, a 4-byte value length and the value. The entry length is counted
		// from just after its own field.
		if (2 == valueTypeCode) {
			while (offset < theirValue.length) {
				int multivalueKeyLength = Bytes.toInt(theirValue, offset);
				offset += 4;
				for (int stopIndex = offset + multivalueKeyLength; offset < stopIndex;) {
					int hierarchycalKeyLength = Bytes.toInt(theirValue, offset);
					offset += 4;
					int valueLength = Bytes.toInt(theirValue, offset);
					// A lexicographic byte comparison, so the key must equal the value exactly and
					// not just be a prefix of it.
					compareTo = Bytes.compareTo(ourStoreKey, 0, ourStoreKey.length, theirValue, offset + 4, valueLength);
					if (compareTo == 0)
						return 0;
					offset += hierarchycalKeyLength;
				}
			}
		} else if (1 == valueTypeCode|| 1 == valueTypeCode) {
			while (offset < theirValue.length) {
				int multiValueKeyLength = Bytes.toInt(theirValue, offset);
				offset += 4;
				int valueLength = Bytes.toInt(theirValue, offset);
				compareTo = Bytes.compareTo(ourStoreKey, 0, ourStoreKey.length, theirValue, offset + 4, valueLength);
				if (compareTo == 0)
					return 0;
				offset += multiValueKeyLength;
			}
			compareTo = -1;
		} else { // Single valued
			// Single-valued layout: the flag byte, a 4-byte length, then the value, compared once.
			int valueLength = Bytes.toInt(theirValue, offset);
			offset += 4;
			compareTo = Bytes.compareTo(ourStoreKey, 0, ourStoreKey.length, theirValue, offset, valueLength);
		}
		return compareTo;
	}

}
