/*
 * Rewrites a QueryTree in place. optimize first flattens children whose aggregate function matches
 * their parent's. It then folds sibling CONTAIN leaves, and sibling comparison leaves under an AND
 * node, into the brotherList of the last matching sibling when their features share a definition
 * ID. Finally it marks comparison leaves that have a LIKE or CONTAIN sibling as filter operators
 * when their feature has a BTreeIndex searcher. The rules read the static featureDefinitionMap and
 * featurePluginMap of SearchEngine_Impl and may reorder the shared searcher lists. Call optimize
 * before getOptimizeResult, which returns the same tree object.
 */
package udms.core.search.impl;

import udms.core.plugins.searcher.Searcher;

public class QueryOptimizer {
	private QueryTree queryTree;

	public QueryOptimizer(QueryTree queryTree) {
		this.queryTree = queryTree;
	}

	public void setInitQueryTree(QueryTree queryTree) {
		this.queryTree = queryTree;
	}

	public QueryTree getOptimizeResult() {
		return queryTree;
	}

	/**
	 * Flattening runs first so that nested same-function conditions reach one level, where the
	 * sibling folding rules can see them.
	 */
	public void optimize() {
		traditionOptimizer();
		characteristicOptimizer();
	}

	private void linkOptimizer() {

	}

	private void traditionOptimizer() {
		combineRule(queryTree.root);
	}

	private void characteristicOptimizer() {
		cotainOperatorRule(queryTree.root);
		rangeRule(queryTree.root);
		bTreeFliter(queryTree.root);
	}

	@SuppressWarnings("unused")
	private void indexOptimizer() {
	}

	private void attributeOptimizer() {
	}

	/**
	 * 合并同层次相同的根
	 * 
	 * @param qNode
	 */
	private void combineRule(QueryNode qNode) {
		if (qNode.childList.isEmpty())
			return;
		// The bound is kept by hand because lifted grandchildren are appended to this same list.
		// Example: under an AND parent, [A(AND, kids a1 a2), B] has size 2. After A's kids are
		// appended the list is [A, B, a1, a2] and the size becomes 2 + 2 - 1 = 3. A is then
		// removed, leaving [B, a1, a2].
		int chilidlistSize = qNode.childList.size();
		for (int i = 0; i < chilidlistSize; i++) {
			// A same-function child that has children is replaced by them, and a same-function
			// leaf stays. A child with another function is optimized recursively. Lifted
			// grandchildren are visited later in this loop, so they are flattened or recursed into
			// in turn.
			if (qNode.childList.get(i).aggregateFunction.equals(qNode.aggregateFunction)) {
				if (!qNode.childList.get(i).childList.isEmpty()) {
					for (QueryNode q : qNode.childList.get(i).childList) {
						q.weight = q.weight * qNode.childList.get(i).weight;
						qNode.childList.add(q);
						q.ParentNode = qNode;
					}
					chilidlistSize = chilidlistSize + qNode.childList.get(i).childList.size() - 1;
					qNode.childList.remove(i);
					// Removal shifts the next child into slot i, so the index steps back to visit
					// it.
					i--;
				}
			} else {
				if (!qNode.childList.get(i).childList.isEmpty())
					combineRule(qNode.childList.get(i));
			}
		}
	}

	/**
	 * Post-order removal of a filter leaf under an OR parent whose siblings are not all filters. A
	 * true return tells the caller's loop that the list shrank, so its index steps back.
	 */
	@SuppressWarnings("unused")
	private boolean pruningORFilterRule(QueryNode queryNode) {
		if (!queryNode.childList.isEmpty()) {
			for (int i = 0; i < queryNode.childList.size(); i++) {
				if (pruningORFilterRule(queryNode.childList.get(i)))
					i--;
			}
			return false;
		} else {
			boolean flag = true;
			for (QueryNode q : queryNode.ParentNode.childList) {
				flag = flag && q.isFilterOperator;
			}
			if (queryNode.ParentNode.aggregateFunction.equals("OR") && queryNode.isFilterOperator && flag == false) {
				queryNode.ParentNode.childList.remove(queryNode);
				return true;
			}
		}
		return false;
	}

	private void cotainOperatorRule(QueryNode queryNode) {
		if (!queryNode.childList.isEmpty()) {
			int flag = 0;
			int last = 0;
			// Non-link CONTAIN children are counted and not recursed into, while every other child
			// is. last ends at the final such child, the target the others fold into.
			for (int i = 0; i < queryNode.childList.size(); i++) {
				if (queryNode.childList.get(i).op1.equals("CONTAIN") && !queryNode.childList.get(i).isLinkSearch) {
					flag++;
					last = i;
				} else
					cotainOperatorRule(queryNode.childList.get(i));
			}
			if (flag >= 2)
				cotainCombine(queryNode, last);
		}
	}

	private void cotainCombine(QueryNode queryNode, int last) {
		// Walks backwards so a removal at i never shifts a slot still to be visited, and last--
		// keeps pointing at the same target. Example: [c0, x, c2] with last = 2 skips x, folds c0
		// into c2 and leaves [x, c2] with last = 1.
		for (int i = last - 1; i >= 0; i--) {
			// Only leaf siblings are candidates.
			if (queryNode.childList.get(i).childList.isEmpty()) {
				String feature1 = queryNode.childList.get(i).ctsname + "_" + queryNode.childList.get(i).featurename;
				String feature2 = queryNode.childList.get(last).ctsname + "_" + queryNode.childList.get(last).featurename;
				// Distinct defaults keep two features that both lack a definition entry from
				// comparing equal. Only the first definition listed for a ctsname_featurename key
				// is compared.
				String definition1 = "definition1";
				String definition2 = "definition2";
				if (SearchEngine_Impl.featureDefinitionMap.get(feature1) != null
						&& !SearchEngine_Impl.featureDefinitionMap.get(feature1).isEmpty())
					definition1 = SearchEngine_Impl.featureDefinitionMap.get(feature1).get(0).getDefinitionID();
				if (SearchEngine_Impl.featureDefinitionMap.get(feature2) != null
						&& !SearchEngine_Impl.featureDefinitionMap.get(feature2).isEmpty())
					definition2 = SearchEngine_Impl.featureDefinitionMap.get(feature2).get(0).getDefinitionID();

				if (queryNode.childList.get(i).op1.equals("CONTAIN")
						&& !queryNode.childList.get(i).isLinkSearch && definition1.equals(definition2)) {
					queryNode.childList.get(last).brotherList.add(queryNode.childList.get(i));
					queryNode.childList.remove(i);
					last--;
				}
			}
		}
	}

	private void rangeRule(QueryNode queryNode) {
		if (!queryNode.childList.isEmpty()) {
			int flag = 0;
			int last = 0;
			for (int i = 0; i < queryNode.childList.size(); i++) {
				if (queryNode.childList.get(i).op1.equals("=")
						|| queryNode.childList.get(i).op1.equals("!=")
						|| queryNode.childList.get(i).op1.equals(">")
						|| queryNode.childList.get(i).op1.equals(">=")
						|| queryNode.childList.get(i).op1.equals("<")
						|| queryNode.childList.get(i).op1.equals("<=")) {
					if (!queryNode.childList.get(i).isLinkSearch) {
						flag++;
						last = i;
					} else
						rangeRule(queryNode.childList.get(i));

				} else
					rangeRule(queryNode.childList.get(i));
			}
			// Unlike CONTAIN, comparison siblings fold only under an AND parent, and their
			// operators need not match, so > and <= on one definition end up on one node.
			if (flag >= 2 && queryNode.aggregateFunction.equals("AND"))
				rangeCombine(queryNode, last);
		}
	}

	private void rangeCombine(QueryNode queryNode, int last) {
		for (int i = last - 1; i >= 0; i--) {
			if (queryNode.childList.get(i).childList.isEmpty()) {
				String feature1 = queryNode.childList.get(i).ctsname + "_" + queryNode.childList.get(i).featurename;
				String feature2 = queryNode.childList.get(last).ctsname + "_" + queryNode.childList.get(last).featurename;
				String definition1 = "definition1";
				String definition2 = "definition2";
				if (SearchEngine_Impl.featureDefinitionMap.get(feature1) != null
						&& !SearchEngine_Impl.featureDefinitionMap.get(feature1).isEmpty())
					definition1 = SearchEngine_Impl.featureDefinitionMap.get(feature1).get(0).getDefinitionID();
				if (SearchEngine_Impl.featureDefinitionMap.get(feature2) != null
						&& !SearchEngine_Impl.featureDefinitionMap.get(feature2).isEmpty())
					definition2 = SearchEngine_Impl.featureDefinitionMap.get(feature2).get(0).getDefinitionID();

				if ((queryNode.childList.get(i).op1.equals("=")
						|| queryNode.childList.get(i).op1.equals("!=")
						|| queryNode.childList.get(i).op1.equals(">")
						|| queryNode.childList.get(i).op1.equals(">=")
						|| queryNode.childList.get(i).op1.equals("<")
						|| queryNode.childList.get(i).op1.equals("<="))
						&& !queryNode.childList.get(i).isLinkSearch && definition1.equals(definition2)) {
					queryNode.childList.get(last).brotherList.add(queryNode.childList.get(i));
					queryNode.childList.remove(i);
					last--;
				}
			}
		}
	}

	/**
	 * Only leaves are marked. isBtreeIndex runs last in the && chain, so its searcher reordering
	 * happens only for comparison leaves that have a LIKE or CONTAIN sibling.
	 */
	private void bTreeFliter(QueryNode queryNode) {
		if (!queryNode.childList.isEmpty()) {
			for (QueryNode q : queryNode.childList) {
				bTreeFliter(q);
			}
		} else {
			if ((queryNode.op1.equals(">") || queryNode.op1.equals("<") || queryNode.op1.equals("=")
					|| queryNode.op1.equals(">=") || queryNode.op1.equals("<=") || queryNode.op1.equals("!="))
					&& isBTreeFliter(queryNode)
					&& isBtreeIndex(queryNode.ctsname + "_" + queryNode.featurename)) {
				queryNode.isFilterOperator = true;
			}
		}
	}

	private boolean isBtreeIndex(String ctsFeatureString) {
		boolean containBtree = false;
		if (SearchEngine_Impl.featureDefinitionMap.containsKey(ctsFeatureString)
				&& !SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers.isEmpty()) {
			// The list is shared with concurrent searches, so it is reordered under its own lock,
			// as SearchThread does.
			synchronized (SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers) {
			// Moving a match to slot 0 shifts the earlier entries right by one, so the next index
			// still lands past it and no entry is skipped; [a, b, BT] becomes [BT, a, b] at i = 2.
			// With several BTreeIndex searchers each is moved to the front in turn, leaving the
			// last one first.
			for (int i = 0; i < SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers.size(); i++) {
				if (SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers.get(i).getIndexDef()
						.getPluginName().equals("BTreeIndex")) {
					containBtree = true;
					if (i != 0) {
						// move the BTree searcher to the front
						Searcher searcher = SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers.get(i);
						SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers.remove(i);
						SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers.add(0, searcher);
					}
				}
			}
			}
		}
		return containBtree;
	}

	private boolean isBTreeFliter(QueryNode queryNode) {
		boolean flag = false;
		// A node without a parent gets false.
		if (queryNode.ParentNode != null)
			for (QueryNode q : queryNode.ParentNode.childList) {
				if (q.op1.equals("LIKE") || q.op1.equals("CONTAIN")) {
					flag = true;
				}
			}
		return flag;
	}
}
