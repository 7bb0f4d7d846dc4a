/*
 * Stores Double values in HBase's 8-byte encoding and provides parsing, ordering, bounds and the
 * add and divide steps for them. An empty byte array reads back as null, which matches the empty
 * array that toBytes writes for null. Two instances are equal whenever both are of this class,
 * since the name is a constant.
 */
package udms.core.repository.impl.primitivevaluetype;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

public class DoubleValueType implements PrimitiveValueType {

    private final String NAME = "DOUBLE";

    /**
     * The bounds are the largest finite magnitudes, not Double.MIN_VALUE, which is the smallest
     * positive double.
     */
    public static final double MIN_VALUE = -Double.MAX_VALUE;
    public static final double MAX_VALUE = Double.MAX_VALUE;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Double fromBytes(byte[] bytes) {
        if (bytes.length == 0) return null;
        return Bytes.toDouble(bytes);
    }

    @Override
    public byte[] toBytes(Object value) {
        if (value == null) return new byte[0];
        // Casting the Object to double unboxes a Double and throws ClassCastException for other
        // boxed types such as Integer.
        return Bytes.toBytes((double) value);
    }

    @Override
    public Class getType() {
        return Double.class;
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
        DoubleValueType other = (DoubleValueType) obj;
        if (NAME == null) {
            if (other.NAME != null)
                return false;
        } else if (!NAME.equals(other.NAME))
            return false;
        return true;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Double.compareTo places NaN above every other value and -0.0 below 0.0.
        return ((Double) o1).compareTo((Double) o2);
    }

    @Override
    public Object getMax() {
        return Double.MAX_VALUE;
    }

    @Override
    public Object getMin() {
        return -Double.MAX_VALUE;
    }

    @Override
    public String toString(Object value) {
        return ((Double) value).toString();
    }

    @Override
    public Object fromString(String str) throws ArgumentException {
        try {
            return Double.valueOf(str);
        } catch (Exception e) {
            throw new ArgumentException();
        }
    }

    @Override
    public Object add(Object object1, Object object2) {
        if (object1 == null || object2==null) return null;
        // Both operands must already be Double; an Integer paired with a Double gives null rather
        // than a sum.
        if (object1 instanceof Double && object2 instanceof Double)
            return (Double)object1 + (Double) object2;
        return null;
    }

    @Override
    public Object divide(Object object, int count) {
        if (object == null || count==0) return null;
        if (!(object instanceof Double))
            return null;
        // count is widened to double, so 7.0 / 2 gives 3.5.
        return (Double)object / count;
    }
}
