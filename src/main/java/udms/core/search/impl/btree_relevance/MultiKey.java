package udms.core.search.impl.btree_relevance;

import java.util.ArrayList;
import java.util.List;

import udms.core.repository.api.PrimitiveValueType;

/**
 * A composite B-tree key: objs and types are paired by position. types starts empty because
 * Converter.convertToList appends to it while decoding.
 */
public class MultiKey {
	public List<Object> objs;
	public List<PrimitiveValueType> types = new ArrayList<PrimitiveValueType>();
}
