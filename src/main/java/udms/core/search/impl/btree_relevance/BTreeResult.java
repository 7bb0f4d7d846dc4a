/*
 * Pairs one CDS id from a B-tree response with its key.
 */
package udms.core.search.impl.btree_relevance;

public class BTreeResult<V> {
	public String cdsId;
	public V value;
	
	public BTreeResult(String cdsId,V value){
		this.cdsId = cdsId;
		this.value = value;
	}
}
