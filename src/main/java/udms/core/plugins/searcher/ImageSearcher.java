/*
 * Combines Jama matrices from a feedback query into one weighted sum, each matrix weighted by its
 * share of elementweightList; non-feedback queries get null.
 */
package udms.core.plugins.searcher;

import Jama.Matrix;

import udms.core.process.model.impl.IndexDefinition;
import udms.core.search.impl.QueryNode;

public abstract class ImageSearcher extends Searcher{

	public ImageSearcher(IndexDefinition indexDef) {
		super(indexDef);
	}
	
	
	@Override
	public void search(QueryNode queryNode) throws Exception{
	}
	

	@Override
	public boolean ping() {
		return false;
	}
	
	/**
	 * 对matrix类型的结果按elementweightList中的权重加权后求和。
	 * @param queryNode
	 * @return
	 */
	public Matrix feedbackAggreation(QueryNode queryNode)
	{

		if (!queryNode.isFeedBackSearch)
			return null;
		
		// Zero matrix with the dimensions of the first matrix, used as the starting sum.
		Matrix matrixTemp = new Matrix(((Matrix)queryNode.objects[0]).getRowDimension(), ((Matrix)queryNode.objects[0]).getColumnDimension());
		
		// Weights are normalized by their total, so weights 1 and 3 scale the first matrix by 0.25
		// and the second by 0.75. The matrices in objects are scaled in place, and
		// elementweightList needs an entry for every object.
		float weightSum = 0;
		for(float i:queryNode.elementweightList){
			weightSum += i;
		}

		//所有匹配得到的结果按权重重新分配
		for(int j=0;j<queryNode.objects.length;j++)
		{
			Matrix matrix = (Matrix)queryNode.objects[j];
			
			for(int m=0;m<matrix.getRowDimension();m++){
				for(int n=0;n<matrix.getColumnDimension();n++){
					matrix.set(m,n,matrix.get(m,n)*queryNode.elementweightList.get(j)/weightSum);
				}
			}			
		}
		
		//所有加权后的结果整合
		for(int k=0;k<queryNode.objects.length;k++)
		{
			matrixTemp = matrixTemp.plus(((Matrix)queryNode.objects[k]));
		}
				
		return matrixTemp;
	}
	
}
