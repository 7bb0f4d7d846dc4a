/*
 * Models one node of a search query tree. A leaf carries a condition made of namespace, CTS,
 * feature, operator and value lists, and an inner node combines its children with
 * aggregateFunction. Every node also links to its parent, children and brother nodes and keeps its
 * own result, function and merge state. QueryParser and QueryOptimizer set and read the public
 * fields directly. clone duplicates the subtree below a node, while equals and hashCode compare
 * only the condition fields and brother nodes, never the parent, children or results.
 */
package udms.core.search.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import udms.core.repository.api.CDSId;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.search.api.ResultList;

public class QueryNode implements Cloneable {
	public String nodename = "";
	/**
	 * Multiplier for this node's contribution. When QueryOptimizer lifts a grandchild into its
	 * grandparent it multiplies the two weights, so a child weighted 0.5 under a node weighted 0.4
	 * becomes 0.2.
	 */
	public float weight = 1;//权值
	/**
	 * Compared as a plain string: QueryOptimizer flattens children whose value equals their
	 * parent's, folds comparison siblings only under "AND", and its OR pruning looks for "OR".
	 */
	public String aggregateFunction = "AND";
	public String namespace = "";
	public List<String> namespaceList = new ArrayList<String>(); //NSName
	public String ctsname = "";//CTSName
	public List<String> ctsnameList = new ArrayList<String>();
	public String elementvalue = "";//条件值
	public List<String> elementvalueList = new ArrayList<String>();
	public List<Float> elementweightList = new ArrayList<Float>();
	/**
	 * Sibling leaf conditions that QueryOptimizer took out of the parent's childList and attached
	 * here because their features share this node's definition ID.
	 */
	public List<QueryNode> brotherList = new ArrayList<QueryNode>();
	/**
	 * Null for a node without a parent, which isBTreeFliter checks; clone and combineRule reassign
	 * it when nodes are copied or moved.
	 */
	public QueryNode ParentNode;//父节点
	public List<QueryNode> childList = new ArrayList<QueryNode>(); //孩子链表
	public ResultList rl = new ResultList();
	public Object[] objects = null;
	/**
	 * Defaults to 20; QueryParser passes the root's value down through parserTopn.
	 */
	public int topn = 20;
	public String featurename = "";//featurename
	public List<String> featurenameList = new ArrayList<String>();
	public String blobfeaturename = "";
	/**
	 * Matched literally by the optimizer and parser against "CONTAIN", "LIKE", values ending in
	 * "NOT LIKE", and the comparisons =, !=, >, >=, <, <=.
	 */
	public String op1 = "";
	public String op2 = "";
	public boolean isFilterOperator = false;
	/**
	 * Nodes with this set are not folded into a brother by the CONTAIN and comparison rules.
	 */
	public boolean isLinkSearch = false;
	public boolean isFeedBackSearch = false;
	public PrimitiveValueType primitiveValueType;
	public int start, end;
	public int analysisItems = 0;
	public boolean haveFunction = false;
	public SearchFunction searchFunction;
	public List<SearchFunction> searchFucntionList;
	/**
	 * Null unless columns were given; QueryParser reads the first entry, so a non-null list must
	 * not be empty.
	 */
	public List<String> columnList = null;
	public List<String> orderbycolumnList = null;
	public List<String> viewfeatures = null;
	public List<Boolean> sort = null;
	public Object functionResult;

	public boolean isContainColumnFeature = false;
	public boolean isContainSortFeature = false;
	public boolean isContainOrderByFeature = false;
	public List<Object> queryParameters;
	@SuppressWarnings("unchecked")
	public Map<CDSId, Float>[] mergeMaps;
	public Integer mergeNumber;

	/**
	 * super.clone copies fields shallowly, so only the child and brother subtrees, the result
	 * list and the four string lists are copied here; copied children get the copy as their
	 * ParentNode. elementweightList, columnList, objects, mergeMaps and the other references stay
	 * shared with the original.
	 */
	protected Object clone() throws CloneNotSupportedException {
		QueryNode queryCloneNode = null;
		queryCloneNode = (QueryNode) super.clone();
		if (childList != null) {
			List<QueryNode> childListclone = new ArrayList<QueryNode>();
			for (QueryNode q : childList) {
				// Recursing through clone copies each child's own subtree, so the whole tree below
				// this node is duplicated.
				QueryNode childClone = (QueryNode) q.clone();
				childClone.ParentNode = queryCloneNode;
				childListclone.add(childClone);
			}
			queryCloneNode.childList = childListclone;
		}
		if (brotherList != null) {
			List<QueryNode> brotherListclone = new ArrayList<QueryNode>();
			for (QueryNode q : brotherList) {
				// Only child copies are re-parented; a brother copy keeps the ParentNode reference
				// its original held.
				brotherListclone.add((QueryNode) q.clone());
			}
			queryCloneNode.brotherList = brotherListclone;
		}
		if (rl != null)
			queryCloneNode.rl = (ResultList) this.rl.clone();
		if (namespaceList != null) {
			List<String> namespaceListClone = new ArrayList<String>();
			for (String s : namespaceList) {
				namespaceListClone.add(s);
			}
			queryCloneNode.namespaceList = namespaceListClone;
		}
		if (ctsnameList != null) {
			List<String> ctsnameListClone = new ArrayList<String>();
			for (String s : ctsnameList) {
				ctsnameListClone.add(s);
			}
			queryCloneNode.ctsnameList = ctsnameListClone;
		}
		if (featurenameList != null) {
			List<String> featurenameListClone = new ArrayList<String>();
			for (String s : featurenameList) {
				featurenameListClone.add(s);
			}
			queryCloneNode.featurenameList = featurenameListClone;
		}
		if (elementvalueList != null) {
			List<String> elementvalueListClone = new ArrayList<String>();
			for (String s : elementvalueList) {
				elementvalueListClone.add(s);
			}
			queryCloneNode.elementvalueList = elementvalueListClone;
		}

		return queryCloneNode;
	}

	/**
	 * Uses the same fields that equals compares, so equal nodes hash alike. brotherList hashing
	 * recurses into each brother, while ParentNode and childList stay out, so hashing never walks
	 * up or down the tree.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aggregateFunction == null) ? 0 : aggregateFunction.hashCode());
		result = prime * result + ((blobfeaturename == null) ? 0 : blobfeaturename.hashCode());
		result = prime * result + ((brotherList == null) ? 0 : brotherList.hashCode());
		result = prime * result + ((ctsname == null) ? 0 : ctsname.hashCode());
		result = prime * result + ((ctsnameList == null) ? 0 : ctsnameList.hashCode());
		result = prime * result + ((elementvalue == null) ? 0 : elementvalue.hashCode());
		result = prime * result + ((elementvalueList == null) ? 0 : elementvalueList.hashCode());
		result = prime * result + ((elementweightList == null) ? 0 : elementweightList.hashCode());
		result = prime * result + end;
		result = prime * result + ((featurename == null) ? 0 : featurename.hashCode());
		result = prime * result + ((featurenameList == null) ? 0 : featurenameList.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (isFeedBackSearch ? 1231 : 1237);
		result = prime * result + (isFilterOperator ? 1231 : 1237);
		result = prime * result + (isLinkSearch ? 1231 : 1237);
		result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
		result = prime * result + ((namespaceList == null) ? 0 : namespaceList.hashCode());
		result = prime * result + ((nodename == null) ? 0 : nodename.hashCode());
		result = prime * result + ((op1 == null) ? 0 : op1.hashCode());
		result = prime * result + ((op2 == null) ? 0 : op2.hashCode());
		result = prime * result + start;
		result = prime * result + topn;
		// floatToIntBits matches the bit comparison in equals, so two NaN weights are equal while
		// 0.0 and -0.0 are not.
		result = prime * result + Float.floatToIntBits(weight);
		return result;
	}

	/**
	 * A null field equals only a null field. Two nodes at different places in a tree compare equal
	 * when their conditions and brothers match, because position, children and results are
	 * ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so a subclass instance never equals a plain QueryNode.
		if (getClass() != obj.getClass())
			return false;
		QueryNode other = (QueryNode) obj;
		if (aggregateFunction == null) {
			if (other.aggregateFunction != null)
				return false;
		} else if (!aggregateFunction.equals(other.aggregateFunction))
			return false;
		if (blobfeaturename == null) {
			if (other.blobfeaturename != null)
				return false;
		} else if (!blobfeaturename.equals(other.blobfeaturename))
			return false;
		if (brotherList == null) {
			if (other.brotherList != null)
				return false;
		} else if (!brotherList.equals(other.brotherList))
			return false;
		if (ctsname == null) {
			if (other.ctsname != null)
				return false;
		} else if (!ctsname.equals(other.ctsname))
			return false;
		if (ctsnameList == null) {
			if (other.ctsnameList != null)
				return false;
		} else if (!ctsnameList.equals(other.ctsnameList))
			return false;
		if (elementvalue == null) {
			if (other.elementvalue != null)
				return false;
		} else if (!elementvalue.equals(other.elementvalue))
			return false;
		if (elementvalueList == null) {
			if (other.elementvalueList != null)
				return false;
		} else if (!elementvalueList.equals(other.elementvalueList))
			return false;
		if (elementweightList == null) {
			if (other.elementweightList != null)
				return false;
		} else if (!elementweightList.equals(other.elementweightList))
			return false;
		if (end != other.end)
			return false;
		if (featurename == null) {
			if (other.featurename != null)
				return false;
		} else if (!featurename.equals(other.featurename))
			return false;
		if (featurenameList == null) {
			if (other.featurenameList != null)
				return false;
		} else if (!featurenameList.equals(other.featurenameList))
			return false;
		if (isFeedBackSearch != other.isFeedBackSearch)
			return false;
		if (isFilterOperator != other.isFilterOperator)
			return false;
		if (isLinkSearch != other.isLinkSearch)
			return false;
		if (namespace == null) {
			if (other.namespace != null)
				return false;
		} else if (!namespace.equals(other.namespace))
			return false;
		if (namespaceList == null) {
			if (other.namespaceList != null)
				return false;
		} else if (!namespaceList.equals(other.namespaceList))
			return false;
		if (nodename == null) {
			if (other.nodename != null)
				return false;
		} else if (!nodename.equals(other.nodename))
			return false;
		if (op1 == null) {
			if (other.op1 != null)
				return false;
		} else if (!op1.equals(other.op1))
			return false;
		if (op2 == null) {
			if (other.op2 != null)
				return false;
		} else if (!op2.equals(other.op2))
			return false;
		if (start != other.start)
			return false;
		if (topn != other.topn)
			return false;
		if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
			return false;
		return true;
	}

}
