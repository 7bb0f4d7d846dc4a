/*
 * Holds one candidate item's id with a lower score bound (worst), an upper score bound (best) and
 * a BitSet of the source indexes that have already reported it. Nodes order by worst, then best,
 * then id, and compare equal by id alone.
 */
package udms.core.search.impl.nra;

import java.util.BitSet;

import udms.core.search.impl.Result;

class NRANode implements Comparable<NRANode>{
	
	/**
	 * stored the id of the node
	 */
	private String id;
	private float worst;
	private float best;
	/**
	 * Bit i is set once source i has reported this node.
	 */
	private BitSet visited;
	
	public NRANode(String id){
		this(id, 0, 0);
	}
	
	public NRANode(String id, float worst, float best){
		this.id = id;
		this.worst = worst;
		this.best = best;
		this.visited = new BitSet();
	}
	
	public NRANode(Result r){
		this(r.getId().toString(), r.getScore(), r.getScore());
	}

	public void setVisit(int i){
		this.visited.set(i, true);
	}
	
	public boolean getVisit(int i){
		return this.visited.get(i);
	}
	
	public BitSet getVisits(){
		return this.visited;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public float getWorst() {
		return worst;
	}
	public void setWorst(float minValue) {
		this.worst = minValue;
	}
	public float getBest() {
		return best;
	}
	public void setBest(float value) {
		this.best = value;
	}
	
	@Override
	public int compareTo(NRANode node){
		
		// nodes are ordered by worst score first
		if (getWorst() > node.getWorst()){
			return 1;
		}else if (getWorst() == node.getWorst()){
			// ties on worst are broken by best, then by id
			if (getBest() > node.getBest()){
				return 1;
			}else if (getBest() == node.getBest()){				
				// Only when both bounds tie does id order decide, so nodes with distinct ids never
				// compare as 0.
				return getId().compareTo(node.getId());
			}else {
				return -1;
			}
		}else{
			return -1;
		}

	}
	
	@Override
	public boolean equals(Object o){
		
		if (o instanceof NRANode){
			return this.id.equals(((NRANode) o).id);
		}else if (o instanceof Result){
			return this.id.equals(((Result) o).getId());
		}else if (o instanceof String){
			return this.id.equals((String)o);
		}
			
		return false;
	}
	
	@Override
	public int hashCode(){
		// Hashing on id alone matches equals for two nodes.
		return id.hashCode();
	}
	
	@Override
	public String toString(){
		
		// Worst comes before best, e.g. "x=[1.0,2.0] : {0, 2}".
		return id + "=[" + worst + "," + best + "] : " + visited;
	}
}
