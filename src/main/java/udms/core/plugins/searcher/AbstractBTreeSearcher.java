/*
 * Declares B-tree search entry points for range-bounded aggregates (max, min, count, distinct
 * count, sum and average), plain and paged range lookups, single-leaf searches and null-value
 * filters. The range methods share the same from/to bounds, separate inclusive flags and a list of
 * alternative IDs. Every method here returns null, search does nothing and ping reports false, so
 * a caller gets results only from a subclass that overrides the method it uses.
 */
package udms.core.plugins.searcher;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.search.impl.QueryNode;
import udms.core.search.impl.SearchFunction;

public abstract class AbstractBTreeSearcher extends Searcher {

	public AbstractBTreeSearcher(IndexDefinition indexDef) {
		super(indexDef);
	}

	@Override
	public void search(QueryNode queryNode) throws Exception {
	}

   /**
    * The six aggregate methods take the same parameters: the key's value type, the lower and upper
    * bound objects, whether each bound is itself included, and alternativeIDs.
    */
   public Object maxSearch(PrimitiveValueType primitiveValueType, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
        return null;

    }

    public Object minSearch(PrimitiveValueType primitiveValueType, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {

        return null;

    }

    public Object countSearch(PrimitiveValueType primitiveValueType, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
        return null;
    }
    
    public Object countDistinctSearch(PrimitiveValueType primitiveValueType, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
        return null;
    }

    public Object sumSearch(PrimitiveValueType primitiveValueType, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
        return null;
    }


    public Object avgSearch(PrimitiveValueType primitiveValueType, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
        return null;
    }


    public Object rangeSearch(PrimitiveValueType primitiveValueType, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws IOException {

        return null;

    }

	/**
	 * Unlike rangeSearch, this adds paging through start and limits and a sort direction through
	 * isAsc.
	 */
	public Object limitSearch(PrimitiveValueType primitiveValueType, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs, int start, int limits, boolean isAsc)
			throws IOException {

        return null;

	}
    
	public Object oneLeafSearch(QueryNode queryNode, SearchFunction searchFunction, List<String> alternativeIDs) throws Exception {
		return null;
	}
	
    @Override
	public boolean ping() {
		return false;
	}

    /**
     * The filter variants take and return a map from ID to a float value rather than a list, and
     * use a single limit in place of start and limits.
     */
    public  Map<String,Float> filterRangeSearch(PrimitiveValueType keyType, Object fromObj, Boolean fromInclude, Object toObj, Boolean toInclude, Map<String,Float> alternativeIDs, int limit) throws IOException{
         return null;

    }

    public  Object isnllSearch(boolean isNull, int start, int limits){
               return null;
    }

    public  Map<String,Float> filterIsNullSearch(boolean isNull, Map<String,Float> alternativeIDs, int limit) throws IOException{
               return null;
    }
}
