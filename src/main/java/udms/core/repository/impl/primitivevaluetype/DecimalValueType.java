/*
 * Maps BigDecimal values to and from HBase byte arrays and strings, and supplies the ordering, the
 * bounds and the add and divide steps used on them. Values are stored as the UTF-8 text of
 * BigDecimal.toString, so fromBytes simply parses that text back. An empty array stands for null
 * in both directions. Instances hold no state beyond a constant name, so any two are
 * interchangeable.
 */
package udms.core.repository.impl.primitivevaluetype;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

public class DecimalValueType implements PrimitiveValueType {

    private final String NAME = "DECIMAL";

    // Large negative scale pushes the bounds far beyond any practical value
    public static final BigDecimal MIN_VALUE = new BigDecimal(new BigInteger(String.valueOf(Integer.MIN_VALUE)), -2147483637);
    /**
     * Each bound is its unscaled int times ten to the power 2147483637; for example, MAX_VALUE is
     * 2147483647 × 10^2147483637, so getMin and getMax give values below and above any decimal a
     * caller would store.
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal(new BigInteger(String.valueOf(Integer.MAX_VALUE)), -2147483637);

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public BigDecimal fromBytes(byte[] bytes) {
        if (bytes.length == 0) return null;
        // toString may use exponent form, such as 1E+3 for unscaled 1 with scale -3, and this
        // constructor reads that form back with the same scale.
        return new BigDecimal(Bytes.toString(bytes));
    }

    @Override
    public byte[] toBytes(Object value) {
        if (value == null) return new byte[0];
        return Bytes.toBytes(((BigDecimal) value).toString());
    }

    @Override
    public Class getType() {
        return BigDecimal.class;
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
        // NAME is the same constant in every instance, so equality comes down to this class check
        // and hashCode is identical for all instances.
        if (getClass() != obj.getClass())
            return false;
        DecimalValueType other = (DecimalValueType) obj;
        if (NAME == null) {
            if (other.NAME != null)
                return false;
        } else if (!NAME.equals(other.NAME))
            return false;
        return true;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // compareTo ignores scale, so 2.0 and 2.00 compare as equal; arguments that are not
        // BigDecimal throw ClassCastException.
        return ((BigDecimal) o1).compareTo((BigDecimal) o2);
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
    public String toString(Object value) {
        return ((BigDecimal) value).toString();
    }

    @Override
    public Object fromString(String str) throws ArgumentException {
        try {
            return new BigDecimal(str);
        } catch (Exception e) {
            // Any parse failure, such as the text "abc", is reported as ArgumentException without
            // the underlying exception.
            throw new ArgumentException();
        }
    }

    @Override
    public Object add(Object object1, Object object2) {
        if (object1 == null || object2==null) return null;
        if (object1 instanceof BigDecimal && object2 instanceof BigDecimal)
            return ((BigDecimal)object1).add((BigDecimal) object2);
        return null;
    }

    @Override
    public Object divide(Object object, int count) {
        if (object == null || count==0) return null;
        if (!(object instanceof BigDecimal))
            return null;
        // Exact quotients are returned as is, e.g. 10 / 4 gives 2.5. A quotient with no finite
        // expansion, such as 1 / 3, is rounded to DECIMAL128 precision.
        try {
            return ((BigDecimal)object).divide(new BigDecimal(count));
        } catch (ArithmeticException e) {
            return ((BigDecimal)object).divide(new BigDecimal(count), MathContext.DECIMAL128);
        }
    }
}
