/*
 * Converts two-dimensional int, float or double arrays to and from a binary record and a bracketed
 * text form. toBytes writes a 12-byte header (element type ordinal, row count, column count) and
 * then the cells row by row, and fromBytes reads that layout back into an array of the matching
 * element type, with a -1 type word standing for null. toString writes a lowercase type word with
 * the dimensions, while fromString reads an uppercase INT, FLOAT or DOUBLE prefix followed by rows
 * in parentheses.
 */
package udms.core.repository.impl.primitivevaluetype;

import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.MathType;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.udbc.server.exception.ArgumentException;

public class MatrixValueType implements PrimitiveValueType{
	/**
	 * NAME is the only input to hashCode and equals, so all instances hash alike and compare
	 * equal.
	 */
	private final String NAME="MATRIX";
	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public Object fromBytes(byte[] bytes) {
//		|type int                      |数据类型
//      |m  int                        |矩阵行
//      |n  int                        |矩阵列
//      |item int/float/double*(m*n)   |数据逐行扫描
		int offset=0;
		// Reads the type word at offset 0. The -1 check comes next so that a null record, which
		// toBytes writes as only these four bytes, stops before any further read.
		int t=Bytes.toInt( bytes);
		offset+=4;
		if(t==-1){
			return null;
		}
		// The word is a MathType ordinal written by toBytes, so reordering the enum constants
		// would change how stored records decode.
		MathType type=MathType.values()[t];
		// Row count and column count are 4-byte ints each, leaving offset at 12, where the cells
		// begin.
		int num=Bytes.toInt(bytes, offset);
		offset+=4;
		int length=Bytes.toInt(bytes, offset);
		offset+=4;
		switch(type){
			case INT:{
				// Cells are read row by row at four bytes each, so a 2 x 3 int matrix occupies 12
				// + 6*4 = 36 bytes.
				int[][] matrixi=new int[num][length];
				for(int i=0;i<num;i++){
					for(int j=0;j<length;j++){
						matrixi[i][j]=Bytes.toInt(bytes, offset);
						offset+=4;
					}
				}
				return matrixi;
			}
			case FLOAT:{
				float[][] matrixf=new float[num][length];
				for(int i=0;i<num;i++){
					for(int j=0;j<length;j++){
						matrixf[i][j]=Bytes.toFloat(bytes, offset);
						offset+=4;
					}
				}
				return  matrixf;
			}
			case DOUBLE:{
				double[][] matrixd=new double[num][length];
				for(int i=0;i<num;i++){
					for(int j=0;j<length;j++){
						// Double cells take eight bytes, so a 2 x 2 double matrix spans 12 + 4*8 =
						// 44 bytes.
						matrixd[i][j]=Bytes.toDouble(bytes, offset);
						offset+=8;
					}
				}
				return matrixd;
			}
		}
		return null;
	}

	@Override
	public byte[] toBytes(Object value) {
		// Each Bytes.add returns a new concatenated array, so the result grows by reassignment one
		// value at a time.
		byte[] bytes=new byte[0];
		// Null matches none of the instanceof tests below and falls through to the final return,
		// so it encodes as only the four-byte -1 marker.
		if(value==null){
			bytes=Bytes.add(bytes, Bytes.toBytes(-1));//null marker
		}
		if(value instanceof int[][]){
			bytes=Bytes.add(bytes, Bytes.toBytes( MathType.INT.ordinal()));//element type
			int[][] matrix=(int[][]) value;
			int num=matrix.length;
			int length=0;
			// The column count comes from row 0 and is applied to every row, so all rows are
			// expected to share that length. An empty matrix is written as 0 x 0 with no cells.
			if(num==0){
				length=0;
			}
			else{
				length=matrix[0].length;
			}
			bytes=Bytes.add(bytes, Bytes.toBytes(num));
			bytes=Bytes.add(bytes, Bytes.toBytes(length));
			for(int i=0;i<num;i++){
				for(int j=0;j<length;j++){
					bytes=Bytes.add(bytes, Bytes.toBytes(matrix[i][j]));
				}
			}
			return bytes;
		}
		// Same layout as the int branch; only the type ordinal and the cell width (four bytes)
		// differ, and the double branch below uses eight-byte cells.
		if(value instanceof float[][]){
			bytes=Bytes.add(bytes, Bytes.toBytes(MathType.FLOAT.ordinal()));//element type
			float[][] matrix=(float[][]) value;
			int num=matrix.length;
			int length=0;
			if(num==0){
				length=0;
			}
			else{
				length=matrix[0].length;
			}
			bytes=Bytes.add(bytes, Bytes.toBytes(num));
			bytes=Bytes.add(bytes, Bytes.toBytes(length));
			for(int i=0;i<num;i++){
				for(int j=0;j<length;j++){
					bytes=Bytes.add(bytes, Bytes.toBytes(matrix[i][j]));
				}
			}
			return bytes;
		}
		if(value instanceof double[][]){
			bytes=Bytes.add(bytes, Bytes.toBytes(MathType.DOUBLE.ordinal()));//element type
			double[][] matrix=(double[][]) value;
			int num=matrix.length;
			int length=0;
			if(num==0){
				length=0;
			}
			else{
				length=matrix[0].length;
			}
			bytes=Bytes.add(bytes, Bytes.toBytes(num));
			bytes=Bytes.add(bytes, Bytes.toBytes(length));
			for(int i=0;i<num;i++){
				for(int j=0;j<length;j++){
					bytes=Bytes.add(bytes, Bytes.toBytes(matrix[i][j]));
				}
			}
			return bytes;
		}
		// Any other non-null value yields an empty array.
		return bytes;
	}

	@Override
	public Class getType() {
		return double[][].class;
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
		MatrixValueType other = (MatrixValueType) obj;
		if (NAME == null) {
			if (other.NAME != null)
				return false;
		} else if (!NAME.equals(other.NAME))
			return false;
		return true;
	}
	@Override
	public String toString(Object value) {
		// For example, {{1,2,3},{4,5,6}} becomes "int 2 * 3 ( (1,2,3); (4,5,6))", with commas
		// between cells and semicolons between rows. Any other value, including null, yields the
		// empty string.
		String str="";
		if(value instanceof int[][])
		{
			int[][] vector=(int[][])value;
			int k;
			if(vector.length==0)
				k=0;
			else
				k=vector[0].length;
			
			str+="int "+vector.length+" * "+k+" (";
			for(int i=0;i<vector.length;i++)
			{
				str+=" (";
				for(int j=0;j<k;j++)
				{
					str+=String.valueOf(vector[i][j]);
					if(j!=k-1)
							str+=",";
				}
				str+=")";
				if(i!=vector.length-1)
					str+=";";
			}
			str+=")";
		}
		else if(value instanceof float[][])
		{
			float[][] vector=(float[][])value;
			int k;
			if(vector.length==0)
				k=0;
			else
				k=vector[0].length;
			
			str+="float "+vector.length+" * "+k+" (";
			for(int i=0;i<vector.length;i++)
			{
				str+=" (";
				for(int j=0;j<k;j++)
				{
					str+=String.valueOf(vector[i][j]);
					if(j!=k-1)
							str+=",";
				}
				str+=")";
				if(i!=vector.length-1)
					str+=";";
			}
			str+=")";
		}
		else if(value instanceof double[][])
		{
			double[][] vector=(double[][])value;
			int k;
			if(vector.length==0)
				k=0;
			else
				k=vector[0].length;
			
			str+="double "+vector.length+" * "+k+" (";
			for(int i=0;i<vector.length;i++)
			{
				str+=" (";
				for(int j=0;j<k;j++)
				{
					str+=String.valueOf(vector[i][j]);
					if(j!=k-1)
							str+=",";
				}
				str+=")";
				if(i!=vector.length-1)
					str+=";";
			}
			str+=")";
		}
		return str;
	}
	@Override
	public Object fromString(String str) throws ArgumentException {
		try {
			// Accepted input is a type prefix, then an outer bracket pair holding bracketed rows,
			// e.g. "INT ((1,2),(3,4))".
			str=str.trim();
			String format=str,com=str;
			int count=0;
			// count the rows by the opening brackets inside the outer pair
			com=com.substring(com.indexOf("(") + 1, com.lastIndexOf(")"));
			// For the example, the inner text "(1,2),(3,4)" holds two opening brackets. That gives
			// count 2, which sizes the outer array.
			while(com.indexOf("(") !=-1 )
			{
				com = com.substring(com.indexOf("(") + 1);
				count++;
			}
			// The prefix test is case-sensitive and runs on the trimmed text. Text matching none
			// of the three prefixes returns null.
			if(str.startsWith("INT"))
			{
				str = str.substring(str.indexOf("(") + 1, str.lastIndexOf(")"));
				int[][] matrix=new int[count][];
				int i=0;
                 // Splitting "(1,2),(3,4)" on "(" gives "", "1,2)," and "3,4)". The empty piece is
                 // skipped, and each other piece is cut at its ")" and split on commas, so rows
                 // may differ in length here.
                 for (String s : str.split("\\("))
                 {
                         if(s.length()>0)
                         {
                                 s = s.substring(0, s.indexOf(")"));
                                 String[] tmp = s.split(",");
                                 int[] vector = new int[tmp.length];
                                 int j = 0;
                                 for (String item : tmp)
                                 {
                                         // Items are trimmed, so spaces around commas are
                                         // accepted. A non-numeric item throws and becomes an
                                         // ArgumentException below.
                                         vector[j++] = Integer.valueOf((item.trim()));
                                         
                                 }
                                 matrix[i++] = vector;
                         }
                 }
                 return matrix;     	
			}
			else if(str.startsWith("DOUBLE"))
			{
				str = str.substring(str.indexOf("(") + 1, str.lastIndexOf(")"));
				double[][] matrix=new double[count][];
				int i=0;
                 for (String s : str.split("\\("))
                 {
                         if(s.length()>0)
                         {
                                 s = s.substring(0, s.indexOf(")"));
                                 String[] tmp = s.split(",");
                                 double[] vector = new double[tmp.length];
                                 int j = 0;
                                 for (String item : tmp)
                                 {
                                         vector[j++] = Double.valueOf((item.trim()));
                                         
                                 }
                                 matrix[i++] = vector;
                         }
                 }
                 return matrix;     
			}
			else if(str.startsWith("FLOAT"))
			{
				str = str.substring(str.indexOf("(") + 1, str.lastIndexOf(")"));
				float[][] matrix=new float[count][];
				int i=0;
                 for (String s : str.split("\\("))
                 {
                         if(s.length()>0)
                         {
                                 s = s.substring(0, s.indexOf(")"));
                                 String[] tmp = s.split(",");
                                 float[] vector = new float[tmp.length];
                                 int j = 0;
                                 for (String item : tmp)
                                 {
                                         vector[j++] = Float.valueOf((item.trim()));
                                         
                                 }
                                 matrix[i++] = vector;
                         }
                 }
                 return matrix;     
			}
			return null;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw new ArgumentException();
		}
	}
	/**
	 * Compares contents, not references. Both arguments must be matrices with the same element
	 * type and row count, and every pair of rows must match under Arrays.equals; mixed types,
	 * non-matrix values or null give false. For float and double rows, Arrays.equals compares bit
	 * patterns, so NaN equals NaN while 0.0 and -0.0 differ.
	 */
	public static boolean equals(Object o1,Object o2)
    {
        if((o1 instanceof int[][] )&&( o2 instanceof int[][]))
        {
                int[][] matrix1,matrix2;
                matrix1=(int[][])o1;
                matrix2=(int[][])o2;
                if(matrix1.length!=matrix2.length)
                        return false;
                for (int i = 0; i < matrix1.length; i++) 
                {
                        if(Arrays.equals(matrix1[i], matrix2[i])==false)
                                return false;
                }
                return true;
        }
        else if((o1 instanceof float[][]) &&(o2 instanceof float[][]))
        {
                float[][] matrix1,matrix2;
                matrix1=(float[][])o1;
                matrix2=(float[][])o2;
                if(matrix1.length!=matrix2.length)
                        return false;
                for (int i = 0; i < matrix1.length; i++) 
                {
                        if(Arrays.equals(matrix1[i], matrix2[i])==false)
                                return false;
                }
                return true;
        }
        else if( (o1 instanceof double[][] )&& (o2 instanceof double[][]))
        {
                double[][] matrix1,matrix2;
                matrix1=(double[][])o1;
                matrix2=(double[][])o2;
                if(matrix1.length!=matrix2.length)
                        return false;
                for (int i = 0; i < matrix1.length; i++) 
                {
                        if(Arrays.equals(matrix1[i], matrix2[i])==false)
                                return false;
                }
                return true;
        }
        return false;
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
