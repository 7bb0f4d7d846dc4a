/*
 * Stores text values as their HBase byte encoding, reads single-quoted literals and orders values
 * with String.compareTo. Null maps to an empty byte array and back.
 */
package udms.core.repository.impl.primitivevaluetype;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

public class StringValueType implements PrimitiveValueType {
	private final String NAME="STRING";
	/**
	 * Min and max are the extreme char values, so getMin and getMax return boxed Characters rather
	 * than Strings.
	 */
	public static final char MIN_VALUE=0;
	public static final char MAX_VALUE=65535;
	public static final int MAX_LENGTH=65536;
	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public String fromBytes(byte[] bytes) {
		// An empty array decodes to null, so an empty string, which toBytes also writes as zero
		// bytes, reads back as null.
		if(bytes.length==0){
			return null;
		}
		return Bytes.toString(bytes);
	}
	@Override
	public byte[] toBytes(Object value) {
		if(value==null){
			return new byte[0];
		}
		return Bytes.toBytes((String)value);
	}
	@Override
	public Class getType() {
		return String.class;
	}
	@Override
	public int compare(Object o1, Object o2) {
		// Orders by UTF-16 code units. Both arguments must be non-null Strings.
		return ((String)o1).compareTo((String)o2);
	}
	@Override
	public Object getMax() {
		return MAX_VALUE;
	}
	@Override
	public Object getMin() {
		return MIN_VALUE;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((NAME == null) ? 0 : NAME.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StringValueType other = (StringValueType) obj;
		if (NAME == null) {
			if (other.NAME != null)
				return false;
		} else if (!NAME.equals(other.NAME))
			return false;
		return true;
	}
	@Override
	public String toString(Object value) {
		return (String)value;
	}
	@Override
	public Object fromString(String str) throws ArgumentException {
		// Only the outer single quotes are stripped, with no unescaping, so "'it''s'" yields
		// "it''s". Unquoted text throws ArgumentException.
		if(str.startsWith("'")&&str.endsWith("'")){
			return str.substring(1, str.length()-1);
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
