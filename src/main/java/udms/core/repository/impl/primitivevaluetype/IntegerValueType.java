/*
 * Stores Integer values in HBase's 4-byte big-endian encoding and provides parsing, ordering,
 * bounds and the add and divide steps for them. An empty byte array reads back as null, which
 * matches the empty array that toBytes writes for null. Equality and hashing depend only on the
 * class, because the name is a constant.
 */
package udms.core.repository.impl.primitivevaluetype;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

public class IntegerValueType implements PrimitiveValueType {

    private final String NAME = "INTEGER";

    public static final int MIN_VALUE = Integer.MIN_VALUE;
    public static final int MAX_VALUE = Integer.MAX_VALUE;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Integer fromBytes(byte[] bytes) {
        if (bytes.length == 0) return null;
        // Reads the 4-byte form that toBytes writes.
        return Bytes.toInt(bytes);
    }

    @Override
    public byte[] toBytes(Object value) {
        if (value == null) return new byte[0];
        return Bytes.toBytes(((Integer) value).intValue());
    }

    @Override
    public Class getType() {
        return Integer.class;
    }

    @Override
    public int hashCode() {
        int prime = 31;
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
        IntegerValueType other = (IntegerValueType) obj;
        if (NAME == null) {
            if (other.NAME != null)
                return false;
        } else if (!NAME.equals(other.NAME))
            return false;
        return true;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return ((Integer) o1).compareTo((Integer) o2);
    }

    @Override
    public Object getMax() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getMin() {
        return Integer.MIN_VALUE;
    }

    @Override
    public String toString(Object value) {
        return ((Integer) value).toString();
    }

    @Override
    public Object fromString(String str) throws ArgumentException {
        try {
            // Text with a fraction, such as "3.5", or beyond the int range, such as "2147483648",
            // fails to parse and becomes ArgumentException.
            return Integer.valueOf(str);
        } catch (Exception e) {
            throw new ArgumentException();
        }
    }

    @Override
    public Object add(Object object1, Object object2) {
        if (object1 == null || object2==null) return null;
        if (object1 instanceof Integer && object2 instanceof Integer)
            return (Integer) object1 + (Integer) object2;
        return null;
    }

    @Override
    public Object divide(Object object, int count) {
        if (object == null || count==0) return null;
        if (!(object instanceof Integer))
            return null;
        // Integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3.
        return (Integer)object / count;
    }
}
