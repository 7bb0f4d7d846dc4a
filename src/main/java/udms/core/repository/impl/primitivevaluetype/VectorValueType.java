/*
 * Converts int, float and double arrays to and from bytes and text for the repository's primitive
 * value types. The byte form is a MathType ordinal tag, an element count, and then each element,
 * all written with HBase Bytes; fromBytes reads that same sequence back with a running offset. The
 * text form from toString is a length followed by a parenthesised list, while fromString expects a
 * type prefix and a parenthesised list. Instances carry no state beyond a fixed name, and a static
 * helper compares two arrays by content.
 */
package udms.core.repository.impl.primitivevaluetype;

import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.MathType;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

public class VectorValueType implements PrimitiveValueType 
{
	/**
	 * NAME is the only field, and hashCode and equals depend on it alone, so any two instances are
	 * equal and hash alike.
	 */
	private final String NAME = "VECTOR";
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public Object fromBytes(byte[] bytes) {
		// The layout is a 4-byte tag, a 4-byte count, then count elements, with offset moving past
		// each one; for example int[]{7,8} reads as tag, 2, 7, 8, which is 16 bytes.
		int offset = 0;
		int t= Bytes.toInt(bytes);
		offset+=Bytes.SIZEOF_INT;
		// A tag of -1 is the marker toBytes writes for a null value, and nothing follows it.
		if(t==-1)
			return null;
		// The tag indexes MathType.values(), so it only decodes correctly while the enum order
		// matches the ordinals toBytes wrote.
		MathType type = MathType.values()[t];
		int length = Bytes.toInt(bytes, offset);
		offset+=Bytes.SIZEOF_INT;
		switch (type) {
		case INT: {
			int[] vectori = new int[length];
			for (int i=0;i<length;i++) {
				vectori[i] = Bytes.toInt(bytes,offset);
				offset+=Bytes.SIZEOF_INT;
			}
			return vectori;
		}
		case FLOAT: {
			float[] vectorf = new float[length];
			for (int i=0;i<length;i++) {
				vectorf[i] = Bytes.toFloat(bytes,offset);
				offset+=Bytes.SIZEOF_FLOAT;
			}
			return vectorf;
		}
		case DOUBLE: {
			double[] vectord = new double[length];
			for (int i=0;i<length;i++) {
				vectord[i] = Bytes.toDouble(bytes,offset);
				offset+=Bytes.SIZEOF_DOUBLE;
			}
			return vectord;
		}
		// Any MathType other than INT, FLOAT or DOUBLE decodes to null.
		default: return null;
	}
	}
	
	@Override
	public byte[] toBytes(Object value) {
		// The array starts empty and grows through Bytes.add, which builds a new array on each
		// call.
		byte[] bytes =  new byte[0];
		// A null value gets only the 4-byte -1 marker, because none of the instanceof checks below
		// match null, so control reaches the final return.
		if(value == null){
			bytes = Bytes.add(bytes, Bytes.toBytes(-1));
		}
		if(value instanceof int[]){
			bytes = Bytes.add(bytes, Bytes.toBytes(MathType.INT.ordinal()));
			int[] vector = (int[]) value;
			bytes = Bytes.add(bytes, Bytes.toBytes(vector.length));
			for(int i=0;i<vector.length;i++){
				bytes = Bytes.add(bytes, Bytes.toBytes(vector[i]));
			}
			return bytes;
		}
		if(value instanceof float[]){
			bytes = Bytes.add(bytes, Bytes.toBytes(MathType.FLOAT.ordinal()));
			float[] vector = (float[]) value;
			bytes = Bytes.add(bytes, Bytes.toBytes(vector.length));
			for(int i=0;i<vector.length;i++){
				bytes = Bytes.add(bytes, Bytes.toBytes(vector[i]));
			}
			return bytes;
		}
		if(value instanceof double[]){
			bytes = Bytes.add(bytes, Bytes.toBytes(MathType.DOUBLE.ordinal()));
			double[] vector = (double[]) value;
			bytes = Bytes.add(bytes, Bytes.toBytes(vector.length));
			for(int i=0;i<vector.length;i++){
				double d = vector[i];
				bytes = Bytes.add(bytes, Bytes.toBytes(d));
			}
			return bytes;
		}
		// A value that is not one of the three array types produces an empty array.
		return bytes;
	}

	@Override
	public Class getType() {
		// double[] is reported as the type even though int[] and float[] are encoded as well.
		return double[].class;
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
		VectorValueType other = (VectorValueType) obj;
		if (NAME == null) {
			if (other.NAME != null)
				return false;
		} else if (!NAME.equals(other.NAME))
			return false;
		return true;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return 0;
	}
	
	@Override
	public Object getMax() {
		return null;
	}

	@Override
	public Object getMin() {
		return null;
	}

	@Override
	public Object add(Object object1, Object object2) {
		return null;
	}

	@Override
	public Object divide(Object object, int count) {
		return null;
	}

	@Override
	public String toString(Object value) {
		// For example, int[]{1,2} becomes "2 (1,2)"; any other value gives "".
		String str = "";
		if(value instanceof int[]){
			int[] vector = (int[]) value;
			str += vector.length + " (";
			for(int i=0;i<vector.length;i++){
				str += vector[i];
				if(i != vector.length-1)
					str+=",";
			}
			str+=")";
			return str;
		}
		if(value instanceof float[]){
			float[] vector = (float[]) value;
			str += vector.length + " (";
			for(int i=0;i<vector.length;i++){
				str += vector[i];
				if(i != vector.length-1)
					str+=",";
			}
			str+=")";
			return str;
		}
		if(value instanceof double[]){
			double[] vector = (double[]) value;
			str += vector.length + " (";
			for(int i=0;i<vector.length;i++){
				str += vector[i];
				if(i != vector.length-1)
					str+=",";
			}
			str+=")";
			return str;
		}
		return str;
	}

	@Override
	public Object fromString(String str) throws ArgumentException {
		try {
			// The prefix picks the element type, and the text between the first "(" and the first
			// ")" is split on commas and trimmed, so "INT(1, 2)" gives int[]{1,2}. An unknown
			// prefix returns null.
			str = str.trim();
			if(str.startsWith("INT")){
				String[] payload = str.substring(str.indexOf("(")+1, str.indexOf(")")).split(",");
				int[] vector = new int[payload.length];
				int j = 0;
				for(String s : payload){
					vector[j++] = Integer.valueOf(s.trim());
				}
				return vector;
			}
			if(str.startsWith("DOUBLE")){
				String[] payload = str.substring(str.indexOf("(")+1, str.indexOf(")")).split(",");
				double[] vector = new double[payload.length];
				int j = 0;
				for(String s : payload){
					vector[j++] = Double.valueOf(s.trim());
				}
				return vector;
			}
			if(str.startsWith("FLOAT")){
				String[] payload = str.substring(str.indexOf("(")+1, str.indexOf(")")).split(",");
				float[] vector = new float[payload.length];
				int j = 0;
				for(String s : payload){
					vector[j++] = Float.valueOf(s.trim());
				}
				return vector;
			}
			return null;
		} catch (Exception e) {
			throw new ArgumentException();
		}
	}
	
	/**
	 * Contents are compared only when both arrays share an element type; mixed types or a null
	 * argument return false.
	 */
	public static boolean equals(Object o1, Object o2) {
		if(o1 instanceof int[] && o2 instanceof int[]) {
			return Arrays.equals((int[]) o1, (int[]) o2);
		}
		if(o1 instanceof float[] && o2 instanceof float[]) {
			return Arrays.equals((float[]) o1, (float[]) o2);
		}
		if(o1 instanceof double[] && o2 instanceof double[]) {
			return Arrays.equals((double[]) o1, (double[]) o2);
		}
		return false;
	}
}
