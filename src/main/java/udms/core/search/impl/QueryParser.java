/*
 * Builds and prepares the query tree for a search. executeParser parses the XML search format into
 * domTree and checks every CTS and feature name against the type manager. It then starts one
 * AnalysisThread per LIKE or NOT LIKE leaf and joins them all before returning.
 * excutePrepareParser runs only that analysis stage over a tree it is given. domTree, searchFormat
 * and analysisThreadList are replaced on each call, so an instance holds the state of its latest
 * parse.
 */
package udms.core.search.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import udms.core.repository.api.CTS;
import udms.core.repository.api.QName;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.impl.BaseRepository;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.search.exception.ConditionClauseException;

public class QueryParser {

	public QueryTree domTree;
	public SearchFormat_Impl searchFormat;
	public List<AnalysisThread> analysisThreadList;

	public void executeParser(InputStream xmlSearchFormat, BaseRepository repository,
			BaseTypeManager typeManager) throws ConditionClauseException, CTSNotFoundException,
			IllegalArgumentException, NameSpaceNotFoundException, FeatureNameNotFoundException,
			InterruptedException, IllegalNameException {
		domParser(xmlSearchFormat, typeManager);
		// A root without children skips the name check.
		if (!domTree.root.childList.isEmpty())
			checkName(domTree.root, typeManager);
		analysisThreadList = new ArrayList<AnalysisThread>();
		analysisThreadList.clear();
		analysisTraversing(domTree.root, repository);
		// Threads run in parallel during the traversal and are joined only here, so on return
		// every analysis thread has finished or InterruptedException has been thrown.
		for (AnalysisThread a : analysisThreadList) {
			a.join();
		}

	}

	public void excutePrepareParser(QueryTree queryTree, BaseRepository repository)
			throws InterruptedException {
		analysisThreadList = new ArrayList<AnalysisThread>();
		analysisThreadList.clear();
		analysisTraversing(queryTree.root, repository);
		for (AnalysisThread a : analysisThreadList) {
			a.join();
		}
	}

	public void domParser(InputStream xmlSearchFormat, BaseTypeManager typeManager)
			throws ConditionClauseException, IllegalNameException, IllegalArgumentException,
			NameSpaceNotFoundException, CTSNotFoundException {
		searchFormat = new SearchFormat_Impl();
		searchFormat.readXmlFile(xmlSearchFormat);
		domTree = new QueryTree();
		// The root is initialised from the document's first child before the tree is built beneath
		// it, and the passes that follow run in this order on the finished tree.
		domTree.initRootNode(searchFormat.dt.getFirstChild(), typeManager);
		domTree.creatQueryTree(searchFormat.dt.getFirstChild(), domTree.root);
		domTree.parserFeedbackCtsFeature(domTree.root);
		domTree.parserLinkTypeFCN(domTree.root, typeManager);
		domTree.parserFilterOperator(domTree.root);
		domTree.parserIsLinkTypeSearch(domTree.root);
		domTree.parserIsFeedBackSearch(domTree.root);
		domTree.parserTopn(domTree.root, domTree.root.topn);
		// Only the first listed column is passed on.
		if (domTree.root.columnList != null)
			domTree.root.isContainColumnFeature = domTree.containColumnFeature(domTree.root,
					domTree.root.columnList.get(0));
		if (domTree.root.haveFunction) {
			// Checked only when the root has a function; for ORDERBY, orderbycolumnList must hold
			// at least one entry.
			if (domTree.root.searchFunction.equals(SearchFunction.ORDERBY)) {
				domTree.root.isContainSortFeature = domTree.containSortFeature(domTree.root);
				domTree.root.isContainOrderByFeature = domTree.containOrderByFeature(domTree.root,
						domTree.root.orderbycolumnList.get(0));
			}
		}
		domTree.addCtsGroup(domTree.root);
	}

	public void analysisTraversing(QueryNode qNode, BaseRepository repository) {
		// Only leaves get a thread, and op1 must equal LIKE or end with NOT LIKE; the traversal
		// still descends through every child.
		if (qNode.childList.isEmpty()
				&& (qNode.op1.equals("LIKE") || qNode.op1.endsWith("NOT LIKE"))) {
			AnalysisThread aThread = new AnalysisThread();
			aThread.setNode(qNode);
			aThread.setRepository(repository);
			analysisThreadList.add(aThread);
			aThread.start();
		}
		for (int i = 0; i < qNode.childList.size(); i++) {
			analysisTraversing(qNode.childList.get(i), repository);
		}
	}

	private void checkName(QueryNode queryNode, BaseTypeManager typeManager)
			throws CTSNotFoundException, IllegalArgumentException, NameSpaceNotFoundException,
			FeatureNameNotFoundException {
		if (!queryNode.childList.isEmpty()) {
			for (QueryNode q : queryNode.childList) {
				checkName(q, typeManager);
			}
		}
		// Children are checked before this node. The lists are read pairwise by index, so
		// featurenameList must be at least as long as ctsnameList.
		if (!queryNode.ctsnameList.isEmpty() && !queryNode.featurenameList.isEmpty()) {

			// lookups throw when a CTS or feature name does not exist
			for (int i = 0; i < queryNode.ctsnameList.size(); i++) {
				CTS cts = typeManager.getCTSByName(new QName(queryNode.ctsnameList.get(i)));
				cts.getFeatureTypeByName(queryNode.featurenameList.get(i));

			}
		}
	}

	public void setDomTree(QueryTree dTree) {
		this.domTree = dTree;
	}

}
