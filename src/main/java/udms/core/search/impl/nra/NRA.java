package udms.core.search.impl.nra;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import udms.core.repository.api.IdGenerator;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.search.api.ResultList;

/**
 * Combines several ranked score lists into one top-k list using sorted access only, keeping a
 * lower (worst) and upper (best) score bound per id.
 */
public class NRA {
	// find the worst node: the lowest when direction is true, the highest otherwise
	private static NRANode findWorstNode(ArrayList<NRANode> list, boolean direction){

		// Returns null for an empty list.
		NRANode node = null;
		
		if (list.size() > 0){
			node = list.get(0);
		}
		
		for (int i = 1; i < list.size(); i++){
			if (direction){

				// compareTo returns 1 when node ranks above the other, so direction true keeps the
				// lower node and false keeps the higher.
				if ( 1 == node.compareTo(list.get(i))){
					node = list.get(i);
				}
			}else{
				
				if (-1 == node.compareTo(list.get(i))){
					node = list.get(i);
				}
			}
			
		}

		return node;
	}	
	
	/**
	 * Picks the node with the largest best bound, first one winning ties, or null for an empty
	 * list.
	 */
	private static NRANode findBestNode(ArrayList<NRANode> list){
		NRANode node = null;
		
		if (list.size() > 0){
			node = list.get(0);
		}
		
		for (int i = 1; i < list.size(); i++){
			
			if (node.getBest() < list.get(i).getBest())
				node = list.get(i);
			
		}
		
		return node;
		
	}
	
	// find the max and min scores for Operation.OR and Operation.AND respectively.
	private static float findMax(ArrayList<Float> list, BitSet visited){
		float ff = 0;
		for (int i = 0; i < list.size(); i++){
			// Sources where the node was already seen are skipped, since only unseen sources can
			// still raise its OR score.
			if (ff < list.get(i) && ! visited.get(i))
				ff = list.get(i);
		}
		
		// Starts at 0, so 0 is returned when every source is visited.
		return ff;
	}
	private static float findMin(ArrayList<Float> list, BitSet visited){
		// Float.MAX_VALUE is returned when every source is visited.
		float ff = Float.MAX_VALUE;
		for (int i = 0; i < list.size(); i++){
			if (ff > list.get(i) && !visited.get(i))
				ff = list.get(i);
		}
		return ff;
	}
	
	
	/**
	 * Runs the NRA (no random access) top-k algorithm over the given sources.
	 * 
	 * @param resultSet is the list of source, each element should be a list of Results
	 * @param op is the operation required
	 * @param topk is the # of results
	 */
	public static ResultList execute(ResultList[] resultSet, Operation op, int topk){
				
		// Every source must hold at least one score, since get(0) below fails on an empty list.
		int colNum = resultSet.length;
		ResultList result = new ResultList(topk);
		
		HashMap<String, NRANode> source = new HashMap<String, NRANode>();
		
		ArrayList<NRANode> top = new ArrayList<NRANode>();
		ArrayList<NRANode> candidate = new ArrayList<NRANode>();
		ArrayList<Float> limits = new ArrayList<Float>(colNum);
		
		IdGenerator idGenerator = new IdGeneratorImpl();

		NRANode node = null;
		NRANode tnode = null;
		NRANode topWorstNode = null;
		NRANode canWorstNode = null;
		NRANode canBestNode = null;

		float best = 0;
		float max = 0;
		float min = 0;
		int rowNum = 0;
		
		for (int i = 0; i < colNum; i++){
			// Initial best is the weighted sum of each source's top score, e.g. tops 0.9 and 0.5
			// with weights 2 and 1 give 2.3.
			best += resultSet[i].getScoreList().get(0) * resultSet[i].getWeight();
			// limits holds each source's last read score, the ceiling for anything not yet seen
			// there.
			limits.add(resultSet[i].getScoreList().get(0));
			// rowNum is the longest list length; shorter lists are marked finished when they run
			// out.
			if (rowNum < resultSet[i].getScoreList().size())
				rowNum = resultSet[i].getScoreList().size();
		}

		
		// find the Min(TOP_K) and from top, generate candidate 
		BitSet finish = new BitSet(colNum);
		
		int i,j;
		boolean stop = false;
		
		// Reads the sources row by row, one entry per source per row.
		for (j = 0; j < rowNum; j++){
			stop = false;
			
			for ( i = 0; i < colNum; i++){
				
				// skip if finish reading the source 
				if (finish.get(i))
					continue;

				if (j < resultSet[i].getScoreList().size()){
					

					String rId = resultSet[i].getIdList().get(j).toString();
					float rScore = resultSet[i].getScoreList().get(j);
																	
					if (op == Operation.WEIGHT){
						// Lowers best by the weighted gap between the source's limit and this
						// score, e.g. limit 0.9, score 0.7 and weight 2 lower it by 0.4.
						best = best - (limits.get(i) - rScore) * resultSet[i].getWeight();
					}else{
						limits.set(i, rScore);
					}
					
					//check if the element is already in the list
					if (source.containsKey(rId)){
						
						node = source.get(rId);
						// Marked before the score update so the AND check below counts this
						// source.
						node.setVisit(i);
						
						// element is already in the pool
						// set the score
						if (op == Operation.OR){
							
							// in the case of OR, if the score is not the best, then it is the worst
							if (node.getBest() < rScore){
								node.setBest(rScore);
								node.setWorst(rScore);							
							}else if (node.getWorst() < rScore){
								node.setWorst(rScore);								
							}
							
						}else if (op == Operation.AND){
							
							if (node.getBest() > rScore){
								node.setBest(rScore);
							}
							
							// Once seen in every source the AND score is final, so worst equals
							// best.
							if (node.getVisits().cardinality() == resultSet.length)
								node.setWorst(node.getBest());
							
						}else{
							// WEIGHT
							node.setWorst(node.getWorst() + rScore * resultSet[i].getWeight());
						}
						
					}else{
						// A new node starts with worst and best equal to this score; best is then
						// adjusted per operation.
						node = new NRANode(rId, rScore, rScore);
						if (op == Operation.WEIGHT){
							node.setBest(best);
							node.setWorst(rScore * resultSet[i].getWeight());
							
						}else if (op == Operation.OR){
							
							// Visits are still empty here, so every source's limit is considered.
							max = findMax(limits, node.getVisits());
							if (max > rScore){
								node.setBest(max);						
							}
							
						}else{
							min = findMin(limits, node.getVisits());
							
							// in the case of AND, min(lowest of worst score of visits) is the best
							node.setWorst(0);
							node.setBest(min);
						}
						node.setVisit(i);
						source.put(rId, node);
						

						// The first topk distinct ids fill top, and later ones go to candidate.
						if (top.size() < topk) {
							top.add(node);
						}else{
							candidate.add(node);
						}
					}
					
					//sort/adjust the informed nodes
					if (candidate.size() > 0){

						// Swaps the lowest top node with the highest candidate when the
						// candidate's worst is higher, keeping top at topk entries.
						topWorstNode = findWorstNode(top, true);
						canWorstNode = findWorstNode(candidate, false);
						// Highest best bound among the candidates.
						canBestNode = findBestNode(candidate);
						
						if ( topWorstNode.getWorst() < canWorstNode.getWorst() ){
							top.remove(topWorstNode);
							top.add(canWorstNode);
							
							candidate.remove(canWorstNode);
							candidate.add(topWorstNode);
						}
					}
					
					
					if (op == Operation.OR){
						// for every node not yet seen in this source:
						// 1. the same node: raise best & worst to the node's worst
						// 2. another node: lower best to the node's best if it lies between worst and best
						for (Map.Entry<String, NRANode> element : source.entrySet()){
							tnode = element.getValue();
							if (!tnode.getVisit(i)){
								if (! tnode.equals(node)){								
									if ( tnode.getBest() > node.getBest() && tnode.getWorst() < node.getBest())
										tnode.setBest(node.getBest());
								}else{
									
									if (  tnode.getBest() < node.getWorst())
										tnode.setBest(node.getWorst());
									if ( tnode.getWorst() < node.getWorst())
										tnode.setWorst(node.getWorst());									
								}
								
							}
						}
					}else if (op == Operation.AND){
						// and
						for (Map.Entry<String, NRANode> element : source.entrySet()){
							tnode = element.getValue();
							if (!tnode.getVisit(i) && tnode.getBest() > limits.get(i))
								tnode.setBest(limits.get(i));
						}
						
					}else{
						// weight
						for (Map.Entry<String, NRANode> element : source.entrySet()){
							node = element.getValue();
							if (!node.getVisit(i)){
								// equals accepts a String, so this compares the node id with rId.
								if (! node.equals(rId)){
									node.setBest(node.getBest() - ((limits.get(i) - rScore) * resultSet[i].getWeight()));
								}else{
									node.setWorst(node.getWorst() + rScore * resultSet[i].getWeight());
								}
							}else{
								if (node.equals(rId)){
									// length() is one past the highest visited index, so it is 1
									// only when source 0 is the only one visited.
									if (node.getVisits().length() != 1)
										node.setBest( node.getBest() - ((limits.get(i) - rScore) * resultSet[i].getWeight()) );
								}
							}
						}
					}
					
				}else{
					// This list has run out; stop blocks the early exit for this row.
					stop = true;
					finish.set(i, true);
				}
			}

			// in the situation of weight, limits score has to be updated
			if (op == Operation.WEIGHT){
				// Limits are refreshed after every row; a finished list keeps its last score.
				limits.clear();
				for ( i = 0; i < colNum; i++){
					limits.add(resultSet[i].getScoreList().get(Math.min(j, resultSet[i].getScoreList().size() - 1)));
				}
			}
					
			if (candidate.size() > 0){
				topWorstNode = findWorstNode(top, true);
				canBestNode = findBestNode(candidate);
			}
			// check the condition
			if (candidate.size() !=0 && !stop && canBestNode.getBest() < topWorstNode.getWorst()) {
					System.out.println("top : " + top);
					System.out.println("candidate: " + candidate);					

					System.out.println("===================================================");
					System.out.println("execute at the line : " + j);
					break;
			} else {
				continue;
			}
		}
		
		// Results follow top's list order, each with its worst score.
		for (NRANode tn : top){
			result.getIdList().add(idGenerator.fromString(tn.getId()));
			result.getScoreList().add(tn.getWorst());
		}
				
		return result;
	}

	
}
