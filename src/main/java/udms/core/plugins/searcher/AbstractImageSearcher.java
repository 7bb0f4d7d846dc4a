/*
 * Scores image feature vectors by Euclidean distance and reorders a query's results by that score.
 * exactRerank pairs each ID in queryNode.rl with the vector at the same position and scores it
 * against the query vector in objects[0] through calcScore. It then sorts highest first and writes
 * the IDs and scores back into rl. feedbackAggreation averages all vectors in objects for feedback
 * searches.
 */
package udms.core.plugins.searcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.CDSId;
import udms.core.search.impl.QueryNode;

public abstract class AbstractImageSearcher extends Searcher {

	public AbstractImageSearcher(IndexDefinition indexDef) {
		super(indexDef);
	}

	@Override
	public void search(QueryNode queryNode) throws Exception {
	}

	@Override
	public boolean ping() {
		return false;
	}

	/**
	 * rerank the results by exact score against the query vector, highest score first
	 * @param queryNode
	 * @param retrievaledVectors 当前特征向量 
	 * @throws Exception 
	 */
	public void exactRerank(QueryNode queryNode, List<Object> retrievaledVectors) throws Exception {
		// The query vector and every retrieved vector must be double arrays of equal length, or
		// the cast or calcScore throws.
		double[] queryVec = (double[]) queryNode.objects[0];
		List<ImageResult> irList = new ArrayList<ImageResult>();
		List<CDSId> cdsIds = queryNode.rl.getIdList();
		if (cdsIds.size() != retrievaledVectors.size()) {
			throw new UnsupportedOperationException("the size of ids does not match the retrieval vectors");
		}
		for (int i = 0; i < cdsIds.size(); i++) {
			double[] retVec = (double[]) retrievaledVectors.get(i);
			irList.add(new ImageResult(cdsIds.get(i), calcScore(queryVec, retVec)));
		}
		
		// Sorts by descending score: if left scores 0.2 and right 0.5, temp is -0.3 and the
		// comparator returns 1, so right comes first.
		Collections.sort(irList, new Comparator<ImageResult>() {

			@Override
			public int compare(ImageResult left,
					ImageResult right) {
				float temp = left.getScore()-right.getScore();
				if (temp < 0) {	
					return 1;		
				} else if(temp == 0) {
					return 0;
				} else {
					return -1;
				}
			}
		});
		
		queryNode.rl.getIdList().clear();;
		queryNode.rl.getScoreList().clear();
		
		for (ImageResult result : irList) {
			queryNode.rl.getIdList().add(result.id);
			queryNode.rl.getScoreList().add(result.score);
		}
	}
	
	public float calcScore(double[] vectorA, double[] vectorB) {
		if (vectorA.length != vectorB.length) {
			throw new UnsupportedOperationException("Histogram lengths or color spaces do not match");
		}
		float result = 0;
		for (int i = 0; i < vectorA.length; i++) {
			result += (vectorA[i] - vectorB[i]) * (vectorA[i] - vectorB[i]);
		}
		// For A = [0,0] and B = [3,4] the distance is 5 and the score 1/6; identical vectors score
		// 1.
		result = (float) Math.sqrt(result);//distance
		return 1 / (result + 1);//score. Note: distance is 0, the score is 1
	}
	
	
	class ImageResult {
		CDSId id;
		float score;
		
		public ImageResult(CDSId id, float score) {
			this.id = id;
			this.score = score;
		}

		public float getScore() {
			return score;
		}
		
	}
	
	
	public double[] feedbackAggreation(QueryNode queryNode)
	{
		if (queryNode.isFeedBackSearch == false)
			return null;
		
		// The sum accumulates into objects[0] itself, which ends up holding the average; for [2]
		// and [4] the sum is 6, divided by 2 gives 3.
		double[] vectorSum = (double[])queryNode.objects[0];
		double[] vectorNext = null;
		
		for (int j = 0; j < vectorSum.length; j++)
		for (int i = 1; i < queryNode.objects.length; i++) {
			vectorNext = (double[])queryNode.objects[i];
			vectorSum[j] += vectorNext[j];
		}
		
		int vectorLength = queryNode.objects.length;
		for (int k = 0; k < vectorSum.length; k++)
			vectorSum[k] /= vectorLength;
			
		return vectorSum;
	}
}
