/*
 * Maps booleans to and from one byte and the words true and false, and orders false before true.
 * It offers no arithmetic, so add and divide return null.
 */
package udms.core.repository.impl.primitivevaluetype;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

/**
 * Booleans are stored as HBase's one-byte encoding. An empty array stands for null.
 */
public class BooleanValueType implements PrimitiveValueType {
	private final String NAME = "BOOLEAN";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Boolean fromBytes(byte[] bytes) {
		if (bytes.length == 0)
			return null;
		return Bytes.toBoolean(bytes);
	}

	@Override
	public byte[] toBytes(Object value) {
		if (value == null)
			return new byte[0];
		return Bytes.toBytes(((Boolean) value).booleanValue());
	}

	@Override
	public Class getType() {
		return Boolean.class;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Boolean.compareTo orders false before true, which matches getMin and getMax.
		return ((Boolean) o1).compareTo((Boolean) o2);
	}

	@Override
	public Object getMax() {
		return Boolean.TRUE;
	}

	@Override
	public Object getMin() {
		return Boolean.FALSE;
	}

	@Override
	public int hashCode() {
		return NAME.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Every instance equals every other, and hashCode depends only on the constant name, so
		// the two agree.
		return obj != null && getClass() == obj.getClass();
	}

	@Override
	public String toString(Object value) {
		return ((Boolean) value).toString();
	}

	/**
	 * Only "true" and "false", in any case, are accepted.
	 */
	@Override
	public Object fromString(String str) throws ArgumentException {
		// Boolean.valueOf ignores case itself, so "TRUE" gives true. A null or any other word ends
		// in ArgumentException.
		if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
			return Boolean.valueOf(str);
		}
		throw new ArgumentException();
	}

	@Override
	public Object add(Object object1, Object object2) {
		return null;
	}

	@Override
	public Object divide(Object object, int count) {
		return null;
	}
}
