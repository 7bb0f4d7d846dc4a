/*
 * Computes a Tanimoto-based distance between the first rows of two Jama matrices, treating each
 * row as a histogram normalised to sum 1. The result is scaled to 0..100, where 0 means identical
 * proportions. Non-matrix inputs and rows of unequal length are rejected.
 */
package udms.core.search.impl.mtree_relevance.dist;

import Jama.Matrix;

import udms.core.search.impl.mtree_relevance.DistanceFunction;

public class CeddDistFun implements DistanceFunction{
	public static String name = "CEDD_DIST";
	
	@Override
	public double getDistance(Object o1, Object o2) {
		if(o1 instanceof Matrix && o2 instanceof Matrix){
			double[] data1 = ((Matrix) o1).getArray()[0];
			double[] data2 = ((Matrix) o2).getArray()[0];
			
			if(data2.length != data1.length){
				throw new UnsupportedOperationException("Histogram lengths or color spaces do not match"); 
			}
			
			double Result = 0;
			double Temp1 = 0;
			double Temp2 = 0;
			double TempCount1 = 0;
			double TempCount2 = 0;
			double TempCount3 = 0;
	
			// These sums are used to normalise each histogram before comparing.
			for (int i = 0; i < data2.length; i ++) 
			{ 
				Temp1 += data2[i];
				Temp2 += data1[i]; 
			} 
			
			// One empty histogram scores the maximum of 100; the next test overrides this with 0
			// when both are empty.
			if ((Temp1 == 0) || (Temp2 == 0))
			Result = 100;
	
			if ((Temp1 == 0) && (Temp2 == 0))
			Result = 0;
	
			if ((Temp1 > 0) && (Temp2 > 0))
			{ 
				for (int i = 0; i < data2.length; i ++) 
				{ 
					TempCount1 += (data2[i]/Temp1)*(data1[i]/Temp2);
					TempCount2 += (data1[i]/Temp2)*(data1[i]/Temp2); 
					TempCount3 += (data2[i]/Temp1)*(data2[i]/Temp1); 
				}
				
				// For [1,1] against [2,2], both normalise to [0.5,0.5], giving 0.5/(0.5+0.5−0.5)=1
				// and a distance of 0. For [1,0] against [0,1] the cross term is 0, so the
				// distance is 100.
				Result = 100 - 100*(TempCount1/(TempCount2+TempCount3-TempCount1)); 
			}

			return Result;
		}else{
			throw new UnsupportedOperationException("Must be Matrix Type for this distance.");
		}
	}

	@Override
	public String getName(){
		return name;
	}
}
