/*
 * Maps Java type names and suffix forms to primitive value type name constants.
 */
package udms.core.repository.impl;

public class PrimitiveValueTypeName {
	public static final String BLOB="BLOB";
	public static final String BOOLEAN="BOOLEAN";
	public static final String DATETIME="DATETIME";
	public static final String DATE="DATE";
	public static final String DECIMAL="DECIMAL";
	public static final String DOUBLE="DOUBLE";
	public static final String INTEGER="INTEGER";
	public static final String LINK="LINK";
	public static final String STRING="STRING";
	public static final String URI="URI";
	public static final String VECTOR="VECTOR";
	public static final String MATRIX = "MATRIX";
	public static final String FLOAT = "FLOAT";
	
	
	/**
	 * Tests run in order and the first match wins: "java.lang.Integer" or "xINTEGER" gives
	 * INTEGER, and anything ending in "String" gives STRING. Inputs such as "FLOAT" or "MATRIX"
	 * match no test and return null. A null argument throws NullPointerException.
	 */
	public static String convertType(String oldType){
		 if(oldType.equals("int")||oldType.equals("java.lang.Integer") || oldType.endsWith("INTEGER"))
		{
			return PrimitiveValueTypeName.INTEGER;
		}
		else if(oldType.equals("double")||oldType.equals("java.lang.Double") || oldType.endsWith("DOUBLE"))
		{
			return PrimitiveValueTypeName.DOUBLE;
		}
		else if(oldType.equals("bool")||oldType.equals("java.lang.Boolean") || oldType.endsWith("BOOLEAN"))
		{
			return PrimitiveValueTypeName.BOOLEAN;
		}
		else if(oldType.endsWith("String")||oldType.equals("java.lang.String") || oldType.endsWith("STRING"))
		{
			return PrimitiveValueTypeName.STRING;
		}
		else if(oldType.equals("Date")||oldType.equals("java.util.Date") || oldType.endsWith("DATE"))
		{
			return PrimitiveValueTypeName.DATE;
		}
		else if(oldType.endsWith("java.net.URI") || oldType.endsWith("URI"))
		{
			return PrimitiveValueTypeName.URI;
		}
		else if(oldType.equals("java.util.Vector")|| oldType.endsWith("VECTOR"))
		{
			return PrimitiveValueTypeName.VECTOR;
		}
		return null;

	}
}
