package udms.core.search.impl.mtree_relevance.dist;

import Jama.Matrix;

import udms.core.search.impl.mtree_relevance.DistanceFunction;

/**
 * 这里用cos距离
 * 
 */
public class CosineDistFun implements DistanceFunction {
	public static String name = "COS_DIST";
	
	@Override
	public double getDistance(Object o1, Object o2) {
		if(o1 instanceof Matrix && o2 instanceof Matrix){
			// Uses only row 0 of each Matrix.
			double[] data1 = ((Matrix) o1).getArray()[0];
			double[] data2 = ((Matrix) o2).getArray()[0];
			
			if(data2.length != data1.length){
				throw new UnsupportedOperationException("Histogram lengths or color spaces do not match"); 
			}
			double result = 0;
	
	
			double tempCount1 = 0;
			double tempCount2 = 0;
			double tempCount3 = 0;
	
			for (int i = 0; i < data1.length; i ++) 
			{ 
				tempCount1 += data1[i]*data2[i];
				tempCount2 += data1[i]*data1[i]; 
				tempCount3 += data2[i]*data2[i]; 
			}
			// This is 1 minus cosine similarity, so smaller means more alike. [1,0] against [1,1] gives
			// 1 - 1/√2, about 0.293. A zero vector has distance 0 to another zero vector and 1 to any other.
			double denom = Math.sqrt(tempCount2)*Math.sqrt(tempCount3);
			if (denom == 0) {
				return (tempCount2 == 0 && tempCount3 == 0) ? 0 : 1;
			}
			result = 1 - tempCount1/denom;
			return result;
		}else{
			throw new UnsupportedOperationException("Must be Matrix Type for this distance.");
		}
	}
	
	@Override
	public String getName(){
		return name;
	}
}
