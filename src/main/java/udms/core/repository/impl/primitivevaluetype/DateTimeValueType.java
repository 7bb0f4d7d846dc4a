/*
 * Converts date-times to bytes, to text and back, and compares them as instants; add and divide
 * return null.
 */
package udms.core.repository.impl.primitivevaluetype;

import org.apache.hadoop.hbase.util.Bytes;
import org.joda.time.DateTime;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

/**
 * Date-times are stored as their 8-byte milliseconds and read back in the default time zone. An
 * empty array stands for null.
 */
public class DateTimeValueType implements PrimitiveValueType {
	private final String NAME = "DATETIME";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public DateTime fromBytes(byte[] bytes) {
		if (bytes.length == 0)
			return null;
		// Only the instant survives a round trip: a value written in another zone comes back as
		// the same instant in the default zone.
		return new DateTime(Bytes.toLong(bytes));
	}

	@Override
	public byte[] toBytes(Object value) {
		if (value == null)
			return new byte[0];
		return Bytes.toBytes(((DateTime) value).getMillis());
	}

	@Override
	public Class getType() {
		return DateTime.class;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// DateTime.compareTo compares milliseconds, so equal instants in different zones compare
		// equal.
		return ((DateTime) o1).compareTo((DateTime) o2);
	}

	@Override
	public Object getMax() {
		// Built in the default time zone, like getMin, so the millisecond values of both depend on
		// that zone.
		return new DateTime(9999, 12, 31, 23, 59, 59, 999);
	}

	@Override
	public Object getMin() {
		return new DateTime(1, 1, 1, 0, 0, 0, 0);
	}

	@Override
	public int hashCode() {
		return NAME.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass();
	}

	@Override
	public String toString(Object value) {
		return ((DateTime) value).toString();
	}

	/**
	 * Takes the ISO-8601 form, optionally in single quotes like strings.
	 */
	@Override
	public Object fromString(String str) throws ArgumentException {
		try {
			// A lone "'" passes both tests; substring(1, 0) then throws, and the catch turns that
			// into ArgumentException.
			if (str.startsWith("'") && str.endsWith("'")) {
				str = str.substring(1, str.length() - 1);
			}
			return new DateTime(str);
		} catch (Exception e) {
			// Any parse failure, including a null string, becomes an ArgumentException without its
			// cause.
			throw new ArgumentException();
		}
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
