/*
 * Computes the straight-line distance between the first rows of two Jama matrices, rejecting
 * non-matrix inputs or rows of unequal length.
 */
package udms.core.search.impl.mtree_relevance.dist;

import Jama.Matrix;

import udms.core.search.impl.mtree_relevance.DistanceFunction;

/**
 * 欧氏距离
 */
public class EuclideanDistFun implements DistanceFunction {

	public static String name = "EUCLIDEAN_DIST";
	
	@Override
	public double getDistance(Object o1, Object o2) {
		if(o1 instanceof Matrix && o2 instanceof Matrix){
			double[] data1 = ((Matrix) o1).getArray()[0];
			double[] data2 = ((Matrix) o2).getArray()[0];
			
			if(data2.length != data1.length){
				throw new UnsupportedOperationException("Histogram lengths or color spaces do not match"); 
			}
			double result = 0;

			// Sums squared differences before the square root: [0,0] against [3,4] sums to 25 and
			// returns 5.
			for (int i = 0; i < data1.length; i ++) 
			{ 
				result += (data1[i]-data2[i])*(data1[i]-data2[i]);
			}
			return Math.sqrt(result);
		}else{
			throw new UnsupportedOperationException("Must be Matrix Type for this distance.");
		}
	}

	@Override
	public String getName(){
		return name;
	}
}
