/*
 * Converts calendar dates without a time to bytes, to text and back, and compares them; add and
 * divide return null.
 */
package udms.core.repository.impl.primitivevaluetype;

import org.apache.hadoop.hbase.util.Bytes;
import org.joda.time.LocalDate;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

/**
 * Dates are stored as the UTF-8 bytes of their ISO form (yyyy-MM-dd), which sorts like the dates
 * themselves. An empty array stands for null.
 */
public class DateValueType implements PrimitiveValueType {
	private final String NAME = "DATE";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public LocalDate fromBytes(byte[] bytes) {
		if (bytes.length == 0)
			return null;
		return new LocalDate(Bytes.toString(bytes));
	}

	@Override
	public byte[] toBytes(Object value) {
		if (value == null)
			return new byte[0];
		// LocalDate.toString gives yyyy-MM-dd, the form that fromBytes parses back.
		return Bytes.toBytes(value.toString());
	}

	@Override
	public Class getType() {
		return LocalDate.class;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Compares calendar dates only, with no time zone involved.
		return ((LocalDate) o1).compareTo((LocalDate) o2);
	}

	@Override
	public Object getMax() {
		// Together with getMin, bounds the range at the last day of year 9999 and the first day of
		// year 1.
		return new LocalDate(9999, 12, 31);
	}

	@Override
	public Object getMin() {
		return new LocalDate(1, 1, 1);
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
		return ((LocalDate) value).toString();
	}

	/**
	 * Takes the ISO form, optionally in single quotes like strings, e.g. "'2012-05-01'".
	 */
	@Override
	public Object fromString(String str) throws ArgumentException {
		try {
			// Quotes are stripped only when both ends have one. A lone "'" makes substring(1, 0)
			// throw, which ends in ArgumentException like any other parse failure, a null string
			// included.
			if (str.startsWith("'") && str.endsWith("'")) {
				str = str.substring(1, str.length() - 1);
			}
			return new LocalDate(str);
		} catch (Exception e) {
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
