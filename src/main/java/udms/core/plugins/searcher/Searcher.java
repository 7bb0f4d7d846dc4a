/*
 * Base for searchers bound to one index definition, read through indexDef or getIndexDef;
 * subclasses must implement search and ping.
 */
package udms.core.plugins.searcher;

import udms.core.process.model.impl.IndexDefinition;
import udms.core.search.impl.QueryNode;

public abstract class  Searcher {
	
	protected IndexDefinition indexDef;
		
	public Searcher(IndexDefinition indexDef)
	{
		this.indexDef = indexDef;
	}
	
	public IndexDefinition getIndexDef() {
		return indexDef;
	}

	/**
	 * 
	 * @param queryNode
	 * @throws Exception 
	 */
	public abstract void search(QueryNode queryNode) throws Exception; 
	
	public abstract boolean ping();

}
