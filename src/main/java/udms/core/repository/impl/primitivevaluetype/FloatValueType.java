/*
 * Stores Float values in HBase's 4-byte encoding and provides parsing, ordering, bounds and the
 * add and divide steps for them, with an empty byte array standing for null. The instanceof checks
 * and casts expect Float. A Double passed in therefore makes add and divide return null, and makes
 * toBytes and compare throw ClassCastException.
 */
package udms.core.repository.impl.primitivevaluetype;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

public class FloatValueType implements PrimitiveValueType {

    private final String NAME = "FLOAT";

    /**
     * The bounds are held as double, but getMax and getMin narrow them back to float so that they
     * box to Float and pass the Float casts in compare.
     */
    public static final double MIN_VALUE = -Float.MAX_VALUE;
    public static final double MAX_VALUE = Float.MAX_VALUE;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Float fromBytes(byte[] bytes) {
        if (bytes.length==0) return null;
        return Bytes.toFloat(bytes);
    }

    @Override
    public byte[] toBytes(Object value) {
        if (value == null) return new byte[0];
        return Bytes.toBytes((float) value);
    }

    @Override
    public Class getType() {
        return Float.class;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return ((Float) o1).compareTo((Float) o2);
    }

    @Override
    public Object getMax() {
        return (float) MAX_VALUE;
    }

    @Override
    public Object getMin() {
        return (float) MIN_VALUE;
    }

    @Override
    public String toString(Object value) {
        return ((Float) value).toString();
    }

    @Override
    public Object fromString(String str) throws ArgumentException {
        try {
            return Float.valueOf(str);
        } catch (Exception e) {
            throw new ArgumentException();
        }
    }

    @Override
    public Object add(Object object1, Object object2) {
        if (object1 == null || object2==null) return null;
        if (object1 instanceof Float && object2 instanceof Float)
            return (Float)object1 + (Float) object2;
        return null;
    }

    @Override
    public Object divide(Object object, int count) {
        if (object == null || count==0) return null;
        if (!(object instanceof Float))
            return null;
        // The quotient stays float, so 7f / 2 gives 3.5f.
        return (Float)object / count;
    }
}
