/*
 * Evaluates a query tree with one thread per node. An inner node runs a SearchThread for each
 * child, joins them, combines their rl by OR union or AND intersection in taMerge, sorts by score,
 * and then applies its filter children. A leaf goes to leafSearch, which either uses a searcher
 * from SearchEngine_Impl's static maps or scans every CDS of the type. A multi-level condition is
 * tested on the last type and walked back with delinkCDSIdList; the filters walk candidates
 * forward with linkCdsIdList. A parent reads a child's rl only after join, and sibling threads
 * also share the static maps, whose searcher lists isBtreeIndex reorders under a lock.
 */
package udms.core.search.impl;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import udms.core.plugins.searcher.AbstractBTreeSearcher;
import udms.core.plugins.searcher.AbstractImageSearcher;
import udms.core.plugins.searcher.Searcher;
import udms.core.process.model.api.DefinitionBatchBuildState;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.MultiValue;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.api.QName;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.BaseRepository;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.repository.impl.ServerRepository;
import udms.core.repository.impl.primitivevaluetype.IntegerValueType;
import udms.core.search.api.ResultList;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;

/**
 * Each instance evaluates one QueryNode on its own thread, and the node's children get their own
 * instances, so work fans out one thread per node. run gives each child the node, repository, type
 * manager, task model and merge number before start. A root thread needs the same setup, because
 * run and leafSearch use these fields directly.
 */
public class SearchThread extends Thread {
	/**
	 * Node this thread evaluates, set by setNode before start. run fills this node's rl in place
	 * or swaps in a child's rl, and that is how the result reaches the parent thread.
	 */
	public QueryNode queryNode;
	/**
	 * Always a ServerRepository, because setRepository casts to it. Used for listCDSbyCTS, read,
	 * fastRead and getIdGenerator.
	 */
	private ServerRepository repository;
	private BaseTypeManager typeManager;
	private static Logger log = Logger.getLogger(SearchThread.class);
	private BaseTaskModel taskModel;
	/**
	 * Position of this node in its parent's childList, set by the parent before start. leafSearch
	 * copies it into queryNode.mergeNumber only when the parent has more than one child.
	 */
	private Integer mergeNumberInteger;
	
	@Override
	public void run() {
		// Collects the child threads so that all of them are started before any is joined, which
		// lets sibling subtrees run at the same time.
		List<SearchThread> searchThreads = new ArrayList<SearchThread>();
		
		// A node with children is combined from them. A node without children is a leaf and goes
		// to leafSearch in the final else branch.
		if(!queryNode.childList.isEmpty()) {
		// OR nodes, and nodes whose children all share one isFilterOperator value (see
		// isDistributeBranch), start a thread for every child. Example: AND over two searched
		// children, or over two filter children, comes here. A non-OR node that mixes filter and
		// non-filter children takes the else branch, where filter children are applied only after
		// the others are merged.
		if (queryNode.aggregateFunction.equals("OR")||isDistributeBranch(queryNode)) {
			for (int i = 0; i < queryNode.childList.size(); i++) {
				QueryNode q = queryNode.childList.get(i);

				SearchThread aThread = new SearchThread();
				aThread.setNode(q);
				aThread.setRepository(this.repository);
				aThread.setTypeManager(this.typeManager);
				aThread.setTaskModel(this.taskModel);
				// The child's index i becomes its mergeNumberInteger, so the child knows its slot
				// in this node's childList and mergeMaps.
				aThread.setMergeNumberInteger(i);
				searchThreads.add(aThread);
				aThread.start();
			}
			
			// Any aggregateFunction not ending in OR gets one empty map per child, indexed like
			// childList. In this class the maps are only created here and read in taMerge.
			// taMerge's AND path uses them only when the number of non-empty maps equals the
			// number of non-filter children; otherwise it intersects the children's id lists
			// directly.
			if (!queryNode.aggregateFunction.endsWith("OR")) {
				queryNode.mergeMaps = new Map[queryNode.childList.size()];
				for (int i = 0; i < queryNode.childList.size(); i++) {
					queryNode.mergeMaps[i] = new HashMap<CDSId, Float>();
				}
			}
			// All children are joined before anything is merged, so every child's rl is final when
			// taMerge reads it. An InterruptedException is printed and the next child is joined.
			for (SearchThread a : searchThreads) {
				try {
					a.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// With two or more children, taMerge builds this node's rl. With exactly one, the
			// child's rl object itself becomes this node's rl, so both nodes refer to the same
			// lists afterwards.
			if (queryNode.childList.size() > 1) {
				long merge1 = System.currentTimeMillis();
				taMerge(queryNode);
				long merge2 = System.currentTimeMillis();
				// The test reduces to: sort unless the node has a column feature and no sort
				// feature. sort reorders the id and score lists together by descending score, so
				// skipping it keeps the order taMerge produced.
				if (!queryNode.isContainColumnFeature|| (queryNode.isContainColumnFeature && queryNode.isContainSortFeature)) {
					sort(queryNode.rl);
				}
				long sort2 = System.currentTimeMillis();
				log.info("time for merge:"+(merge2 - merge1));
				log.info("time for sort:"+(sort2 -merge2));
			} else if (queryNode.childList.size() == 1) {
				queryNode.rl = queryNode.childList.get(0).rl;
			}
			
		} else{
			// Mixed branch: only non-filter children are searched here, and filter children wait
			// for the filter steps below. Each searched child still gets its slot index i, so its
			// mergeNumber matches its childList position.
			for (int i = 0; i < queryNode.childList.size(); i++) {
				QueryNode q = queryNode.childList.get(i);
				if (!q.isFilterOperator) {

					SearchThread aThread = new SearchThread();
					aThread.setNode(q);
					aThread.setRepository(this.repository);
					aThread.setTypeManager(this.typeManager);
					aThread.setTaskModel(this.taskModel);
					aThread.setMergeNumberInteger(i);
					searchThreads.add(aThread);
					aThread.start();

				}
			}

			// The mixed branch waits for every searched child in the same way before checking for
			// empty results.
			for (SearchThread a : searchThreads) {
				try {
					a.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// an empty non-filter child makes the whole AND branch empty
			boolean iszeroflag = false;
			for (QueryNode q : queryNode.childList) {
				if (q.rl.getIdList().isEmpty() && !q.isFilterOperator) {
					iszeroflag = true;
				}
			}
			// When any non-filter child found nothing, merging, sorting and every filter are
			// skipped, so the node keeps the rl it had before run.
			if (!iszeroflag) {
				if (queryNode.childList.size() > 1) {
					long merge1 = System.currentTimeMillis();
					taMerge(queryNode);
					long merge2 = System.currentTimeMillis();
					// Unlike the branch above, the second test pairs isContainOrderByFeature with
					// isContainSortFeature. The merged result is sorted when the node has no
					// column feature, or has both an order-by and a sort feature.
					if (!queryNode.isContainColumnFeature|| (queryNode.isContainOrderByFeature && queryNode.isContainSortFeature)) {
						long sort1 = System.currentTimeMillis();
						sort(queryNode.rl);
						long sort2 = System.currentTimeMillis();
						log.info("time for sort:"+(sort2 - sort1));
					}
					log.info("time for merge: " + (merge2 - merge1));
				} else if (queryNode.childList.size() == 1) {
					queryNode.rl = queryNode.childList.get(0).rl;
				}

				// Filter children whose cts_feature key has a B-tree searcher run as FilterThreads
				// in parallel. Clearing isFilterOperator first stops the scan loop further down
				// from applying the same condition a second time.
				List<FilterThread> filterThreads = new LinkedList<FilterThread>();
				for (QueryNode q : queryNode.childList) {
					// The key is built from ctsname and featurename. Besides giving its answer,
					// isBtreeIndex moves a B-tree searcher to the front of that key's searcher
					// list, which bTreeFilter depends on when it takes searchers.get(0).
					if (q.isFilterOperator && isBtreeIndex(q.ctsname + "_" + q.featurename)) {
						q.isFilterOperator = false;
						FilterThread filterThread = new FilterThread();
						filterThreads.add(filterThread);
						// Every FilterThread receives the same rl object as its candidate set.
						// bTreeFilter only reads it. mergeBTreeFilter later clears and refills one
						// thread's alternativeResult, which is this same object, before the result
						// is stored back into queryNode.rl.
						filterThread.setAlternativeResult(queryNode.rl);
						filterThread.setQueryNode(q);
						filterThread.start();
					}
				}
				for (FilterThread a : filterThreads) {
					try {
						a.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// mergeBTreeFilter first turns every null map into an empty one. So a filter
				// thread that failed, or found no B-tree searcher, counts as matching nothing, and
				// the intersection and this node become empty.
				if (!filterThreads.isEmpty()) {
					long s1 = System.currentTimeMillis();
					queryNode.rl = mergeBTreeFilter(filterThreads);
					long s2 = System.currentTimeMillis();
					log.info("Time for filter threads merge is :" + (s2 - s1));
				}
				// Conditions still flagged as filters (those without a B-tree index) are applied
				// one at a time, in childList order. Each reads the CDS behind every remaining id
				// and returns the list it filtered, which replaces rl.
				for (QueryNode q : queryNode.childList) {
					if (q.isFilterOperator) {
						log.info("Fliter Size is:" + queryNode.rl.getIdList().size());
						long filter1 = System.currentTimeMillis();
						queryNode.rl = filter(queryNode.rl, q);
						long filter2 = System.currentTimeMillis();
						log.info("time for filter: " + (filter2 - filter1));
					}
				}
			}
		} }else {
			long s1 = System.currentTimeMillis();
			// Called with isOneLeafSearch false and no SearchFunction. The result is therefore not
			// cut to a page, and scores are normalised unless the feature has a B-tree index.
			leafSearch(queryNode,false,null);
			long s2 = System.currentTimeMillis();
			log.info("time for leafSearch"+queryNode.featurename+" "+queryNode.op1+": "+queryNode.elementvalue+" is : " + (s2 - s1));
		}

	}

	public void setNode(QueryNode node) {
		this.queryNode = node;
	}

	/**
	 * Because of the cast, any BaseRepository that is not a ServerRepository fails here with
	 * ClassCastException.
	 */
	public void setRepository(BaseRepository repository) {
		this.repository = (ServerRepository) repository;
	}
	
	public void setTypeManager(BaseTypeManager typeManager) {
		this.typeManager = typeManager;
	}
	
	public void setTaskModel(BaseTaskModel taskModel) {
		this.taskModel = taskModel;
	}

	public Integer getMergeNumberInteger() {
		return mergeNumberInteger;
	}

	public void setMergeNumberInteger(Integer mergeNumberInteger) {
		this.mergeNumberInteger = mergeNumberInteger;
	}

	/**
	 * Searches a single leaf condition and returns the id list of its result.
	 */
	public Object leafSearch(QueryNode queryNode,boolean isOneLeafSearch,SearchFunction searchFunction) {
		String ctsNameString = "";
		String featureNameString = "";
		String ctsFeatureName = "";
		// The condition is tested on the last type and feature in the lists. Earlier entries are
		// hops that multi-level results are walked back through afterwards.
		if (!queryNode.ctsnameList.isEmpty()) {
			ctsNameString = queryNode.ctsnameList.get(queryNode.ctsnameList
					.size() - 1);
		}
		if (!queryNode.featurenameList.isEmpty()) {
			featureNameString = queryNode.featurenameList
					.get(queryNode.featurenameList.size() - 1);
		}

		// This type_feature form is the key under which SearchEngine_Impl.featurePluginMap and
		// featureDefinitionMap are looked up throughout the class.
		ctsFeatureName = ctsNameString + "_" + featureNameString;

		// Null tests first look for a searcher whose index definition has an isnull plugin
		// property. The first such searcher that is an AbstractBTreeSearcher answers through
		// isnllSearch, with true for IS NULL and false for IS NOT NULL.
		if (queryNode.op1.equals("IS NULL") || queryNode.op1.equals("IS NOT NULL")) {
				if (SearchEngine_Impl.featurePluginMap
						.containsKey(ctsFeatureName)
						&& !SearchEngine_Impl.featurePluginMap.get(
								ctsFeatureName).searchers.isEmpty()) {
					for (int i = 0; i < SearchEngine_Impl.featurePluginMap.get(
							ctsFeatureName).searchers.size(); i++) {
						RelatedPlugin relatedPlugin = SearchEngine_Impl.featurePluginMap
								.get(ctsFeatureName);
						if (relatedPlugin.searchers.get(i).getIndexDef()
								.getPluginProp().containsKey("isnull")) {
							Searcher searcher = relatedPlugin.searchers
									.get(i);
							if (searcher instanceof AbstractBTreeSearcher) {
								// The count requested is topn when end is 0, and otherwise the
								// inclusive page length end - start + 1. For start 20 and end 29
								// that is 10 ids.
								if (queryNode.op1.equals("IS NULL")) {
									queryNode.rl
											.setIdList((List) ((AbstractBTreeSearcher) searcher)
													.isnllSearch(
															true,
															queryNode.start,(queryNode.end==0)?queryNode.topn:(queryNode.end-queryNode.start+1)));
								} else {
									queryNode.rl
											.setIdList((List) ((AbstractBTreeSearcher) searcher)
													.isnllSearch(
															false,
															queryNode.start,(queryNode.end==0)?queryNode.topn:(queryNode.end-queryNode.start+1)));
								}
								// Only the id list is replaced; the score list is left as it was.
								// Returning here skips both score normalisation and cutToPage.
								return queryNode.rl.getIdList();
							}
						}
					}
				} 
					// Reached when the key has no searchers, when no searcher has the isnull
					// property, or when none of those that have it is a B-tree searcher;
					// operatorIsNull then scans every CDS of the type.
					operatorIsNull(queryNode);
		} else {
			// Comparison operators on a feature without a B-tree index never reach an index
			// searcher. A primary-key condition is answered by listCDSbyCTS over CDS ids; anything
			// else goes to the full scan in operatorSignWithoutPlugin.
			if ((queryNode.op1.equals("=") || queryNode.op1.equals("!=")
					|| queryNode.op1.equals(">") || queryNode.op1.equals(">=")
					|| queryNode.op1.equals("<") || queryNode.op1.equals("<="))&&!isBtreeIndex(ctsFeatureName)) {

				try {
					CTS cts = typeManager.getCTSByName(new QName(ctsNameString));
					// isPrimaryKeySearch accepts either an index definition marked primarykey, or
					// a CTS whose primary key is this single feature.
					boolean primaryKeySearch = isPrimaryKeySearch(ctsNameString,
							featureNameString, cts);
					if (primaryKeySearch) {
						CDSId selectCDSId;
						// With start 0, the id is assembled from the prefix UDMS., ctsname, an
						// underscore and elementvalue. With any other start, elementvalue is
						// parsed by the id generator as a complete id string.
						if (queryNode.start == 0) {
							selectCDSId = repository.getIdGenerator().fromString("UDMS."+queryNode.ctsname+"_"+ queryNode.elementvalue);
						} else {
							selectCDSId = repository.getIdGenerator().fromString(queryNode.elementvalue);
						}
						// Same page size rule as the null search: topn when end is 0, otherwise
						// end - start + 1.
						int topn =(queryNode.end==0)?queryNode.topn:(queryNode.end-queryNode.start+1);
						// For > and >=, the id is the second argument and null the fourth; for <
						// and <=, it is the reverse; = passes the id in both places. The boolean
						// after each bound is true only for the non-strict forms.
						if (queryNode.op1.equals(">")) {
							// Only single-level conditions get ids here. A multi-level primary-key
							// condition, like != which has no branch, returns rl unchanged.
							if(queryNode.ctsnameList.size()==1){
								queryNode.rl.setIdList(repository.listCDSbyCTS(cts, selectCDSId, false,null, false,topn));
							}
						} else if (queryNode.op1.equals(">=")) {
							if(queryNode.ctsnameList.size()==1){
								queryNode.rl.setIdList(repository.listCDSbyCTS(cts,selectCDSId, true,null,false,topn));
							}
						} else if (queryNode.op1.equals("<")) {
							if(queryNode.ctsnameList.size()==1){
								queryNode.rl.setIdList(repository.listCDSbyCTS(cts,null, false,selectCDSId,false,topn));
							}
						} else if (queryNode.op1.equals("<=")) {
							if(queryNode.ctsnameList.size()==1){
								queryNode.rl.setIdList(repository.listCDSbyCTS(cts,null, false,selectCDSId,true,topn));
							}
						} else if (queryNode.op1.equals("=")){
							if(queryNode.ctsnameList.size()==1){
								queryNode.rl.setIdList(repository.listCDSbyCTS(cts,selectCDSId, true,selectCDSId,true,topn));
							}
						}
						return queryNode.rl.getIdList();
					} 
						operatorSignWithoutPlugin(queryNode);
				} catch (NameSpaceNotFoundException e) {
					// Each failure is only printed. Control then reaches the final return, which
					// hands back whatever ids rl holds at that point.
					e.printStackTrace();
				} catch (CTSNotFoundException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (CDSException e) {
					e.printStackTrace();
				}
			} else if (queryNode.op1.equals("COUNT")) {
					// COUNT tests the number of elements in a multi-value or hierarchical feature
					// against elementvalue, using op2 as the comparison.
					operatorCount(queryNode);
			} else if (queryNode.op1.equals("HAVE")
					|| queryNode.op1.equals("NOT HAVE")) {
					// HAVE and NOT HAVE test whether a multi-value or hierarchical feature
					// contains elementvalue.
					operatorHave(queryNode);
			} else {
				try {
					// Every other operator goes to an index searcher: CONTAIN, NEARER, WITHIN, and
					// comparisons on a feature that has a B-tree index. When the key has no index
					// definitions, a warning is logged instead.
					List<IndexDefinition> indexDefinitions = SearchEngine_Impl.featureDefinitionMap
							.get(ctsFeatureName);
					if (indexDefinitions != null && !indexDefinitions.isEmpty()) {
						// The search runs only when the task of the first index definition reports
						// its batch-build state as INACTIVE. In any other state a warning is
						// logged and rl is left as it is, though the normalisation below still
						// runs.
						if (!taskModel
							.getTaskDefinition(
									indexDefinitions.get(0)
											.getDefinitionID())
							.getDefinitionState()
							.getDefinitionBatchBuildState()
							.equals(DefinitionBatchBuildState.INACTIVE)) {
						log.warn("The data in the " + ctsNameString + " is not INACTIVE");
					}
					else {
						QName ctsName = new QName();
						ctsName.fromString(ctsNameString);
						CTS cts = typeManager.getCTSByName(ctsName);
						FeatureType ft = cts
								.getFeatureTypeByName(featureNameString);
						ValueType valueType = ft.getValueType();

						// The feature's primitive value type is stored on the node before the
						// searcher is called with it.
						queryNode.primitiveValueType = valueType
								.getPrimitiveValueType();
						if (queryNode.op1.equals("NEARER")
								|| queryNode.op1.equals("WITHIN")) {
							// NEARER and WITHIN values take the form x(y): splitting on the
							// opening bracket and then the closing one yields x and y as the two
							// queryParameters. A value with no opening bracket throws
							// ArrayIndexOutOfBoundsException, which the catch of Exception below
							// prints.
							String[] parameters = queryNode.elementvalue.split("[(]");
							queryNode.queryParameters = new ArrayList<Object>();
							queryNode.queryParameters.add(parameters[0]);
							queryNode.queryParameters.add(parameters[1].split("[)]")[0]);
						}

						if (queryNode.ParentNode != null
								&& queryNode.ParentNode.childList.size() > 1) {
							// Only a node with siblings gets a mergeNumber, copied from the index
							// its parent assigned in run.
							queryNode.mergeNumber = mergeNumberInteger;
						}

						Searcher searcher = null;

						// featurePluginMap lists every searcher registered for the key, and the
						// choice among them depends on the operator.
						List<Searcher> searchers = SearchEngine_Impl.featurePluginMap
								.get(ctsFeatureName).searchers;
						// if there are many searchers for one feature
						if (searchers.size() > 1) {
							// if operator belong to Btree,first choose Btree
							if (queryNode.op1.equals("=")
									|| queryNode.op1.equals("!=")
									|| queryNode.op1.equals(">")
									|| queryNode.op1.equals(">=")
									|| queryNode.op1.equals("<")
									|| queryNode.op1.equals("<=")) {
								// For comparisons the plain B-tree searcher is wanted, so
								// searchers with primarykey or isnull properties are passed over.
								// The loop does not stop at a match, so when several qualify the
								// last one wins; when none does, searcher stays null.
								for (Searcher aSearcher : searchers) {
									if (aSearcher.getIndexDef()
											.getPluginName()
											.equals("BTreeIndex")
											&& !(aSearcher.getIndexDef()
													.getPluginProp()
													.containsKey("primarykey"))
											&& !(aSearcher.getIndexDef()
													.getPluginProp()
													.containsKey("isnull"))) {
										searcher = aSearcher;
									}
								}
							}
							// if operator belong to CONTAIN,first choose
							// Lucene or
							// Solr
							else if (queryNode.op1.equals("CONTAIN")) {
								// CONTAIN prefers a searcher whose plugin is LuceneIndex or
								// SolrIndex, again keeping the last match in list order.
								for (Searcher aSearcher : searchers) {
									if (aSearcher.getIndexDef()
											.getPluginName()
											.equals("LuceneIndex")
											|| aSearcher.getIndexDef()
													.getPluginName()
													.equals("SolrIndex")) {
										searcher = aSearcher;
									}
								}
							}
							// if operator belong to other...
							else {
								// Any other operator takes the first searcher. That is a B-tree
								// searcher whenever isBtreeIndex has already reordered the list
								// for this key.
								searcher = searchers.get(0);
							}
							// if there is only one searcher for one feature
						} else if (searchers.size() == 1) {
							searcher = searchers.get(0);
						} else {
							log.info("No Searcher for feature: "
									+ ctsFeatureName);
						}
						// A single-condition query on a B-tree searcher is answered by
						// oneLeafSearch. Its value is returned as it is, without normalisation or
						// cutToPage.
						if(isOneLeafSearch&&searcher instanceof AbstractBTreeSearcher)
						{
							return ((AbstractBTreeSearcher) searcher).oneLeafSearch(queryNode,searchFunction,null);
						}
						long s1 = System.currentTimeMillis();
						searcher.search(queryNode);
						long s2 = System.currentTimeMillis();
						log.info("Time for "+searcher.getIndexDef()
								.getPluginName()+" is :"+(s2-s1));
						// For an image searcher, each hit's stored feature value is read from the
						// repository in rl order. The vector list therefore lines up, index for
						// index, with rl's ids when it is passed to exactRerank.
						if(searcher instanceof AbstractImageSearcher){
						  List<Object> retrievaledVectors = new ArrayList<>();
						  for(CDSId cdsId : queryNode.rl.getIdList()){
						              retrievaledVectors.add(repository.read(cdsId).getFeature(featureNameString));
						  }
						  ((AbstractImageSearcher)searcher).exactRerank(queryNode, retrievaledVectors);
						}
						// Multi-level condition: each hit on the last type is walked back with
						// delinkCDSIdList, from hop size - 2 down to 0, reaching ids of the first
						// type. Every reached id inherits the score of the hit it came from.
						// Example: hits A (0.8) and B (0.5) that both delink to X give X twice,
						// which filterRepeatResult folds into X with 1.3.
						if (queryNode.ctsnameList.size() != 1) {
							ResultList resultList = new ResultList();
							for(int i=0;i<queryNode.rl.getIdList().size();i++) {
								List<CDSId> newCdsIds = new ArrayList<CDSId>();
								CDSId aCdsId = queryNode.rl.getIdList().get(i);
								newCdsIds.add(aCdsId);
								for (int j = queryNode.ctsnameList.size() - 2; j >= 0; j--) {
									newCdsIds = delinkCDSIdList(
											newCdsIds, queryNode, j);
								}
								for (CDSId c : newCdsIds) {
									resultList.getIdList().add(c);
									resultList.getScoreList().add(queryNode.rl.getScoreList().get(i));
								}
							}
							resultList = filterRepeatResult(resultList);
							queryNode.rl = resultList;
						}

						}
					} else {
						log
							.warn("There is no search plugin for: "
									+ ctsNameString);
					}

					// normalize the scores by the highest score
					if(!isOneLeafSearch&&!isBtreeIndex(queryNode.ctsname+"_"+queryNode.featurename)) {
					// Normalisation is skipped for one-leaf searches and for B-tree-indexed
					// features. scoreMax starts at the first score, or at 1 when the list is empty
					// or the first score is 0, and is raised to the largest score. Example: 0.4,
					// 2.0, 1.0 becomes 0.2, 1.0, 0.5. With a first score of 0 and the rest at 0.5,
					// scoreMax stays 1 and nothing changes.
					float scoreMax = 1f;
					if (!queryNode.rl.getScoreList().isEmpty()
							&& queryNode.rl.getScoreList().get(0) != 0f) {
						scoreMax = queryNode.rl.getScoreList().get(0);

					}
					for (float s : queryNode.rl.getScoreList()) {
						if (s > scoreMax) {
							scoreMax = s;
						}
					}
					for (int i = 0; i < queryNode.rl.getScoreList().size(); i++) {
						queryNode.rl.getScoreList().set(
								i,
								queryNode.rl.getScoreList().get(i)
										/ scoreMax);
					}
					}
				} catch (Exception e) {
					// Any exception in the index path is only printed, and the method goes on to
					// return the ids rl holds.
					e.printStackTrace();
				}
			}
		}
		// A query of one plain condition carries its page (start to end) on the leaf, and
		// QueryExecuter returns this result as it is; results not paged above are cut here.
		if (isOneLeafSearch && searchFunction == null) {
			cutToPage(queryNode);
		}
		return queryNode.rl.getIdList();
	}

	/**
	 * Cuts a leaf's ids, and its scores where each id has one, to its page (start to end); an
	 * end of 0 leaves them whole.
	 */
	public static void cutToPage(QueryNode queryNode) {
		if (queryNode.end != 0) {
			// end is inclusive, so the cut is subList(start, end + 1), clamped to the list.
			// Example: start 5 and end 9 over 20 ids keep ids 5 to 9; over 7 ids, to is 7 and two
			// ids remain. A start past the end gives an empty list.
			int to = Math.min(queryNode.end + 1, queryNode.rl.getIdList().size());
			int from = Math.min(queryNode.start, to);
			// Copying into a new ArrayList detaches the page from the old list, since a subList is
			// only a view of it.
			queryNode.rl.setIdList(new ArrayList<CDSId>(queryNode.rl.getIdList().subList(from, to)));
			// Scores are cut only when there is one at every position up to to. A shorter score
			// list is left whole.
			if (queryNode.rl.getScoreList().size() >= to) {
				queryNode.rl.setScoreList(new ArrayList<Float>(queryNode.rl.getScoreList().subList(from, to)));
			}
		}
	}

	public void operatorIsNull(QueryNode queryNode) {
		QName ctsName = new QName();
		
		// Single-level: every CDS of the type is read with fastRead and added with score 1 when
		// its feature value is null (IS NULL) or not null (IS NOT NULL). The cost is one read per
		// CDS of the type.
		if(queryNode.ctsnameList.size()==1){
			ctsName.fromString(queryNode.ctsname);
		    String featureName = queryNode.featurename;
		    try {
		    	List<CDSId> cdsIds = repository.listCDSbyCTS(typeManager.getCTSByName(ctsName));
				if (queryNode.op1.equals("IS NULL")) {
						for (CDSId cdsId : cdsIds) {
								if (repository.fastRead(cdsId).getFeature(
										featureName) == null) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						}
				} else {
			        for (CDSId cdsId : cdsIds) {
			                if (repository.fastRead(cdsId).getFeature(featureName) != null) {
							queryNode.rl.getIdList().add(cdsId);
							queryNode.rl.getScoreList().add(1f);
						}
			        }
				}

		    } catch (CDSException e) {
				// Each failure is only printed, and ids added to rl before it stay there.
				e.printStackTrace();
			}

			catch (NameSpaceNotFoundException e) {
				e.printStackTrace();
				}

			catch (CTSNotFoundException e) {
				e.printStackTrace();
				}

			catch (FeatureNameNotFoundException e) {
				e.printStackTrace();
				}

			catch (IllegalArgumentException e) {
				e.printStackTrace();
				}

			catch (CDSNotFoundException e) {
				e.printStackTrace();
				
				}

			catch (CDSLockedException e) {
				e.printStackTrace();
				
				}

			catch (TypeException e) {
				e.printStackTrace();
				
				}

			catch (IllegalFeatureValueException e) {
				e.printStackTrace();
			}
						
		}else{
			// Multi-level: candidates of the last type are pruned in place, then walked back with
			// delinkCDSIdList from hop size - 2 down to 0. The first-type ids that remain are
			// added with score 1.
			ctsName.fromString(queryNode.ctsnameList.get(queryNode.ctsnameList.size()-1));
			String featureName = queryNode.featurenameList.get(queryNode.featurenameList.size()-1);
			
			try {
				List<CDSId> cdsIds = repository.listCDSbyCTS(typeManager
						.getCTSByName(ctsName));
				if (queryNode.op1.equals("IS NULL")) {
					// After remove(i), the next element slides into slot i, so i is stepped back
					// to test it too. Example: in [a, b, c] with b removed at i 1, i becomes 0,
					// the loop raises it to 1, and c is tested.
					for (int i = 0; i < cdsIds.size(); i++) {
							if (repository.fastRead(cdsIds.get(i)).getFeature(
									featureName) != null) {
								cdsIds.remove(i);
								i--;
							}
					}
					for (int i = queryNode.ctsnameList.size() - 2; i >= 0; i--) {
						cdsIds = delinkCDSIdList(cdsIds, queryNode, i);
					}
					for(CDSId cdsId : cdsIds){
						queryNode.rl.getIdList().add(cdsId);
						queryNode.rl.getScoreList().add(1f);
					}
				} else {
					for (int i = 0; i < cdsIds.size(); i++) {
						if (repository.fastRead(cdsIds.get(i)).getFeature(
								featureName) == null) {
							cdsIds.remove(i);
							i--;
						}
					}
					for (int i = queryNode.ctsnameList.size() - 2; i >= 0; i--) {
						cdsIds = delinkCDSIdList(cdsIds, queryNode, i);
					}
					for(CDSId cdsId : cdsIds){
						queryNode.rl.getIdList().add(cdsId);
						queryNode.rl.getScoreList().add(1f);
					}
				}

			}  catch (CDSException e) {
				e.printStackTrace();
				} 

			catch (NameSpaceNotFoundException e) {
				e.printStackTrace();
				}

			catch (CTSNotFoundException e) {
				e.printStackTrace();
				}

			catch (FeatureNameNotFoundException e) {
				e.printStackTrace();
				}

			catch (IllegalArgumentException e) {
				e.printStackTrace();
				}

			catch (CDSNotFoundException e) {
				e.printStackTrace();
				
				}

			catch (CDSLockedException e) {
				e.printStackTrace();
				
				}

			catch (TypeException e) {
				e.printStackTrace();
				
				}

			catch (IllegalFeatureValueException e) {
				e.printStackTrace();

			}
		}
	}

	public void operatorCount(QueryNode queryNode) {
		QName ctsName = new QName();
		// Single-level COUNT: for each CDS of the type, the element count of the feature is
		// compared with elementvalue parsed as an Integer, and matches are added with score 1. A
		// non-numeric elementvalue throws NumberFormatException, which is an
		// IllegalArgumentException, so the catches below print it.
		if (queryNode.ctsnameList.size() == 1) {
			ctsName.fromString(queryNode.ctsname);
			String featureName = queryNode.featurename;

			try {
				CTS cts = typeManager.getCTSByName(ctsName);
				FeatureType ft = cts.getFeatureTypeByName(featureName);
				ValueType valueType = ft.getValueType();

				List<CDSId> cdsIds = repository.listCDSbyCTS(typeManager
						.getCTSByName(ctsName));

				// Multi-value features are counted with MultiValue.length. A CDS whose feature is
				// null never matches, whatever op2 is, including !=.
				if (valueType.isMultiValue()) {
					for (CDSId cdsId : cdsIds) {
						if (queryNode.op2.equals("=")) {
							MultiValue multiValueCDS = (MultiValue) repository
									.fastRead(cdsId).getFeature(featureName);
								if (multiValueCDS != null
										&& multiValueCDS.length() == Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else if (queryNode.op2.equals("!=")) {
							MultiValue multiValueCDS = (MultiValue) repository
									.fastRead(cdsId).getFeature(featureName);
								if (multiValueCDS != null
										&& multiValueCDS.length() != Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else if (queryNode.op2.equals(">")) {
							MultiValue multiValueCDS = (MultiValue) repository
									.fastRead(cdsId).getFeature(featureName);
								if (multiValueCDS != null
										&& multiValueCDS.length() > Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else if (queryNode.op2.equals(">=")) {
							MultiValue multiValueCDS = (MultiValue) repository
									.fastRead(cdsId).getFeature(featureName);
								if (multiValueCDS != null
										&& multiValueCDS.length() >= Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else if (queryNode.op2.equals("<")) {
							MultiValue multiValueCDS = (MultiValue) repository
									.read(cdsId).getFeature(featureName);
								if (multiValueCDS != null
										&& multiValueCDS.length() < Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}

						} else if (queryNode.op2.equals("<=")) {
							MultiValue multiValueCDS = (MultiValue) repository
									.fastRead(cdsId).getFeature(featureName);
								if (multiValueCDS != null
										&& multiValueCDS.length() <= Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else {
							log.info("The operator of COUNT is illogical!");
						}
					}

				} else if (valueType.isHierarchical()) {
					// Hierarchical features are counted with HierarchyPath.length under the same
					// six op2 forms.
					for (CDSId cdsId : cdsIds) {
						if (queryNode.op2.equals("=")) {
							HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
									.fastRead(cdsId).getFeature(featureName);
								if (hierarchyPathCDS != null
										&& hierarchyPathCDS.length() == Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else if (queryNode.op2.equals("!=")) {
							HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
									.fastRead(cdsId).getFeature(featureName);
								if (hierarchyPathCDS != null
										&& hierarchyPathCDS.length() != Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else if (queryNode.op2.equals(">")) {
							HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
									.fastRead(cdsId).getFeature(featureName);
								if (hierarchyPathCDS != null
										&& hierarchyPathCDS.length() > Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else if (queryNode.op2.equals(">=")) {
							HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
									.fastRead(cdsId).getFeature(featureName);
								if (hierarchyPathCDS != null
										&& hierarchyPathCDS.length() >= Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else if (queryNode.op2.equals("<")) {
							HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
									.fastRead(cdsId).getFeature(featureName);
								if (hierarchyPathCDS != null
										&& hierarchyPathCDS.length() < Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}

						} else if (queryNode.op2.equals("<=")) {
							HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
									.fastRead(cdsId).getFeature(featureName);
								if (hierarchyPathCDS != null
										&& hierarchyPathCDS.length() <= Integer
												.valueOf(queryNode.elementvalue)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else {
							log.info("The operator of "+queryNode.op2+" is illogical!");
						}
					}
				} else {
					// For a primitive feature COUNT only logs a warning, and rl gains nothing.
					log.warn("The Value Type of this feature is Primitive Type! ");
				} 
			} catch (CDSException e) {
				e.printStackTrace();
				}

			catch (NameSpaceNotFoundException e) {
				e.printStackTrace();
				}

			catch (CTSNotFoundException e) {
				e.printStackTrace();
				}

			catch (FeatureNameNotFoundException e) {
				e.printStackTrace();
				}

			catch (IllegalArgumentException e) {
				e.printStackTrace();
				}

			catch (CDSNotFoundException e) {
				e.printStackTrace();
				
				}

			catch (CDSLockedException e) {
				e.printStackTrace();
				
				}

			catch (TypeException e) {
				e.printStackTrace();
				
				}

			catch (IllegalFeatureValueException e) {
				e.printStackTrace();
			}			
		}else{
			// Multi-level COUNT prunes the candidate list with the opposite test, removing each
			// CDS that fails op2. Example: op2 > with elementvalue 2 removes lengths of 2 and
			// below and keeps 3 and up.
			ctsName.fromString(queryNode.ctsnameList.get(queryNode.ctsnameList.size()-1));
			String featureName = queryNode.featurenameList.get(queryNode.featurenameList.size()-1);
				
			try {
				CTS cts = typeManager.getCTSByName(ctsName);
				FeatureType ft = cts.getFeatureTypeByName(featureName);
				ValueType valueType = ft.getValueType();

				List<CDSId> cdsIds = repository.listCDSbyCTS(typeManager
						.getCTSByName(ctsName));

				if (valueType.isMultiValue()) {
					for (int i = 0; i < cdsIds.size(); i++) {
						MultiValue multiValueCDS = (MultiValue) repository.fastRead(cdsIds.get(i)).getFeature(
								featureName);
						// A null feature is removed before op2 is looked at, so it never survives
						// any COUNT form.
						if(multiValueCDS == null){
							cdsIds.remove(i);
							i--;
						}else {
						if (queryNode.op2.equals("=")) {
							if (multiValueCDS != null
									&& multiValueCDS.length() != Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}
						} else if (queryNode.op2.equals("!=")) {
							if (multiValueCDS != null
									&& multiValueCDS.length() == Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}
						} else if (queryNode.op2.equals(">")) {
							if (multiValueCDS != null
									&& multiValueCDS.length() <= Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}
						} else if (queryNode.op2.equals(">=")) {
							if (multiValueCDS != null
									&& multiValueCDS.length() < Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}
						} else if (queryNode.op2.equals("<")) {
							if (multiValueCDS != null
									&& multiValueCDS.length() >= Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}

						} else if (queryNode.op2.equals("<=")) {
							if (multiValueCDS != null
									&& multiValueCDS.length() > Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}
						} else {
							log.info("The operator of COUNT is illogical!");
						}
				}
				}

				} else if (valueType.isHierarchical()) {
					for (int i = 0; i < cdsIds.size(); i++) {
						HierarchyPath hierarchyPath = (HierarchyPath) repository.fastRead(cdsIds.get(i))
								.getFeature(featureName);
						if(hierarchyPath == null){
							cdsIds.remove(i);
							i--;
						}else{
						if (queryNode.op2.equals("=")) {
							if (hierarchyPath != null
									&& hierarchyPath.length() != Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}
						} else if (queryNode.op2.equals("!=")) {
							if (hierarchyPath != null
									&& hierarchyPath.length() == Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}
						} else if (queryNode.op2.equals(">")) {
							if (hierarchyPath != null
									&& hierarchyPath.length() <= Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}
						} else if (queryNode.op2.equals(">=")) {
							if (hierarchyPath != null
									&& hierarchyPath.length() < Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}
						} else if (queryNode.op2.equals("<")) {
							if (hierarchyPath != null
									&& hierarchyPath.length() >= Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}

						} else if (queryNode.op2.equals("<=")) {
							if (hierarchyPath != null
									&& hierarchyPath.length() > Integer
											.valueOf(queryNode.elementvalue)) {
								cdsIds.remove(i);
								i--;
							}
						} else {
							log
									.info("The operator of COUNT is illogical!");
						}
					}
					} 
				} else {
					// With a primitive feature nothing is removed, so every CDS of the type goes
					// on to be walked back and added.
					log.warn("The Value Type of this feature is Primitive Type! ");
				} 
				// delinkCDSIdList runs from hop size - 2 down to 0, and each step turns ids of one
				// type into ids of the type before it.
				for (int i = queryNode.ctsnameList.size() - 2; i >= 0; i--) {
					cdsIds = delinkCDSIdList(cdsIds, queryNode, i);
				}
				for(CDSId cdsId : cdsIds){
					queryNode.rl.getIdList().add(cdsId);
					queryNode.rl.getScoreList().add(1f);
				}
			} catch (CDSException e) {
				e.printStackTrace();
			}  catch (NameSpaceNotFoundException e) {
				e.printStackTrace();
				}

			catch (CTSNotFoundException e) {
				e.printStackTrace();
				}

			catch (FeatureNameNotFoundException e) {
				e.printStackTrace();
				}

			catch (IllegalArgumentException e) {
				e.printStackTrace();
				}

			catch (CDSNotFoundException e) {
				e.printStackTrace();
				
				}

			catch (CDSLockedException e) {
				e.printStackTrace();
				
				}

			catch (TypeException e) {
				e.printStackTrace();
				
				}

			catch (IllegalFeatureValueException e) {
				e.printStackTrace();
				}
		}
	}

	public void operatorHave(QueryNode queryNode){
		QName ctsName = new QName();
		Object value=null;
		if (queryNode.ctsnameList.size()==1){
			try {
				ctsName.fromString(queryNode.ctsname);
				String featureName = queryNode.featurename;	
				
				CTS cts = typeManager.getCTSByName(ctsName);
				FeatureType ft = cts.getFeatureTypeByName(featureName);
				ValueType valueType = ft.getValueType();
				valueType.getType();
				// elementvalue is converted to the feature's primitive Java type, so contain
				// compares values of the same class: for an Integer feature, the text 5 becomes
				// Integer 5. An unsupported type yields null, which is then the value searched
				// for.
				value = stringToPrimitiveValue(valueType.getPrimitiveValueType().getType(), queryNode.elementvalue);

				List<CDSId> cdsIds = repository.listCDSbyCTS(typeManager
						.getCTSByName(ctsName));

				if (valueType.isMultiValue()) {
					for (CDSId cdsId : cdsIds) {
						// Single-level HAVE adds each CDS whose collection contains the value. NOT
						// HAVE adds each CDS whose feature is null or lacks the value, so a CDS
						// without the feature counts as not having it.
						if (queryNode.op1.equals("HAVE")) {
							MultiValue multiValueCDS = (MultiValue) repository
									.fastRead(cdsId).getFeature(featureName);
								if (multiValueCDS != null
										&& multiValueCDS.contain(value)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
									
						} else if (queryNode.op1.equals("NOT HAVE")) {
							MultiValue multiValueCDS = (MultiValue) repository
									.fastRead(cdsId).getFeature(featureName);
								if (multiValueCDS == null
										|| !multiValueCDS.contain(value)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						}else {
							log.info("The operator of "+queryNode.op1+" is illogical!");
						}
					}

				} else if (valueType.isHierarchical()) {
					for (CDSId cdsId : cdsIds) {
						if (queryNode.op1.equals("HAVE")) {
							HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
									.fastRead(cdsId).getFeature(featureName);
								if (hierarchyPathCDS != null
										&& hierarchyPathCDS.contain(value)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}
						} else if (queryNode.op1.equals("NOT HAVE")) {
							HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
									.fastRead(cdsId).getFeature(featureName);
								if (hierarchyPathCDS == null
										|| !hierarchyPathCDS.contain(value)) {
									queryNode.rl.getIdList().add(cdsId);
									queryNode.rl.getScoreList().add(1f);
								}

						} else {
							log.info("The operator of "+queryNode.op1+" is illogical!");
						}
					}
				} else {
					// Primitive features are not handled by HAVE: a warning is logged and rl gains
					// nothing.
					log.warn("The Value Type of feature "+queryNode.featurename+" is Primitive Type! ");
				}
			} catch (NameSpaceNotFoundException e) {
				e.printStackTrace();
			}

			 catch (CTSNotFoundException e) {
				e.printStackTrace();
				}

			 catch (FeatureNameNotFoundException e) {
				e.printStackTrace();
				}

			 catch (CDSException e) {
				e.printStackTrace();
				}

			 catch (IllegalArgumentException e) {
				e.printStackTrace();
				}

			 catch (CDSNotFoundException e) {
				e.printStackTrace();
				
				}

			 catch (CDSLockedException e) {
				e.printStackTrace();
				
				}

			 catch (TypeException e) {
				e.printStackTrace();
				
				}

			 catch (IllegalFeatureValueException e) {
				e.printStackTrace();
				}			
		}else{
			// Multi-level HAVE prunes candidates of the last type in place. HAVE removes those
			// with a null feature or without the value; NOT HAVE removes only those containing it.
			// The survivors are then walked back to first-type ids.
			try {		
				ctsName.fromString(queryNode.ctsnameList.get(queryNode.ctsnameList.size()-1));
				String featureName = queryNode.featurenameList.get(queryNode.featurenameList.size()-1);
					

				CTS cts = typeManager.getCTSByName(ctsName);
				FeatureType ft = cts.getFeatureTypeByName(featureName);
				ValueType valueType = ft.getValueType();
				valueType.getType();	
				value = stringToPrimitiveValue(valueType.getPrimitiveValueType().getType(), queryNode.elementvalue);

				List<CDSId> cdsIds = repository.listCDSbyCTS(typeManager
						.getCTSByName(ctsName));

				if (valueType.isMultiValue()) {
					for (int i = 0; i <cdsIds.size(); i++) {
						MultiValue multiValueCDS = (MultiValue) repository
								.fastRead(cdsIds.get(i)).getFeature(featureName);
						if (queryNode.op1.equals("HAVE")) {
							if (multiValueCDS == null
									|| (multiValueCDS != null && !multiValueCDS
											.contain(value))) {
								cdsIds.remove(i);
								i--;
							}
						} else if (queryNode.op1.equals("NOT HAVE")) {
							if (multiValueCDS != null
									&& multiValueCDS.contain(value)) {
								cdsIds.remove(i);
								i--;
							}
						} else {
							log.info("The operator of " + queryNode.op1 + " is illogical!");
						}
					}

				} else if (valueType.isHierarchical()) {
					for (int i = 0; i < cdsIds.size(); i++) {
						HierarchyPath hierarchyPath = (HierarchyPath) repository
								.fastRead(cdsIds.get(i)).getFeature(featureName);
						if (queryNode.op1.equals("HAVE")) {
							if (hierarchyPath == null
									|| (hierarchyPath != null && !hierarchyPath
											.contain(value))) {
								cdsIds.remove(i);
								i--;
							}
						} else if (queryNode.op1.equals("NOT HAVE")) {
							if (hierarchyPath != null
									&& hierarchyPath.contain(value)) {
								cdsIds.remove(i);
								i--;
							}

						} else {
							log.info("The operator of " + queryNode.op1
									+ " is illogical!");
						}
					}
				} else {
					log.warn("The Value Type of feature "
							+ queryNode.featurename + " is Primitive Type! ");
				}
				for (int i = queryNode.ctsnameList.size() - 2; i >= 0; i--) {
					cdsIds = delinkCDSIdList(cdsIds, queryNode, i);
				}
				for (CDSId cdsId : cdsIds) {
					queryNode.rl.getIdList().add(cdsId);
					queryNode.rl.getScoreList().add(1f);
				}
			} catch (NameSpaceNotFoundException e) {
				e.printStackTrace();
			} catch (CTSNotFoundException e) {
				e.printStackTrace();
				}

			catch (FeatureNameNotFoundException e) {
				e.printStackTrace();
				}

			catch (CDSException e) {
				e.printStackTrace();
				}

			catch (IllegalArgumentException e) {
				e.printStackTrace();
				}

			catch (CDSNotFoundException e) {
				e.printStackTrace();
				
				}

			catch (CDSLockedException e) {
				e.printStackTrace();
				
				}

			catch (TypeException e) {
				e.printStackTrace();
				
				}

			catch (IllegalFeatureValueException e) {
				e.printStackTrace();
				}
			}
	}

	public void operatorSignWithoutPlugin(QueryNode queryNode){
		QName ctsName = new QName();
        Object value = null;
        try {
                // isLinkSearch selects the form. The single-level form reads ctsname and
                // featurename; the multi-level form reads the last entries of the name lists and
                // walks matches back.
                if(!queryNode.isLinkSearch){
                    ctsName.fromString(queryNode.ctsname);
                    String featureName = queryNode.featurename;
                    CTS cts = typeManager.getCTSByName(ctsName);
                    FeatureType ft = cts.getFeatureTypeByName(featureName);
                    ValueType valueType = ft.getValueType();
                    valueType.getType();
                    value = stringToPrimitiveValue(valueType.getPrimitiveValueType().getType(), queryNode.elementvalue);


                    if (valueType.isPrimitive()) {
                            // Equality on the type's primary key needs no scan. The id is built
                            // directly with newCDSId from the value, for String and Integer values
                            // only, and a score of 1 is appended.
                            if (queryNode.op1.equals("=")
                                            && cts.getPrimaryKey() != null
                                            && cts.getPrimaryKey().equals(featureName)) {
                                    if ((value instanceof String) || (value instanceof Integer)) {
                                    	queryNode.rl.getIdList().add(
                                            repository.getIdGenerator().newCDSId(
                                            cts, String.valueOf(value)));
                                    }
                                    queryNode.rl.getScoreList().add(1f);
                            } else {
                                    // Every other comparison reads each CDS of the type and tests
                                    // the sign of PrimitiveValueType.compare(stored, value). The
                                    // rules are: 0 for =, non-zero for !=, positive for >, at
                                    // least 0 for >=, negative for <, at most 0 for <=. A null
                                    // stored value never matches.
                                    List<CDSId> cdsIds = repository.listCDSbyCTS(typeManager
                                                    .getCTSByName(ctsName));
                                    for (CDSId cdsId : cdsIds) {
                                    	Object cdsObject = repository.fastRead(cdsId).getFeature(
                                                            featureName);
                                            if (queryNode.op1.equals("=")) {

                                                    if ((cdsObject != null)
                                                                    && valueType.getPrimitiveValueType().compare(cdsObject, value)==0) {
                                                    	queryNode.rl.getIdList().add(cdsId);
                                                    	queryNode.rl.getScoreList().add(1f);
                                                    }
                                            }
                                            else if (queryNode.op1.equals("!=")) {
                                                    if ((cdsObject != null)
                                                                    && valueType.getPrimitiveValueType().compare(cdsObject, value)!=0) {
                                                            queryNode.rl.getIdList().add(cdsId);
                                                            queryNode.rl.getScoreList().add(1f);
                                                    }
                                            } else if (queryNode.op1.equals(">")) {

                                                    if ((cdsObject != null)
                                                                    && valueType.getPrimitiveValueType().compare(cdsObject, value)>0) {
                                                            queryNode.rl.getIdList().add(cdsId);
                                                            queryNode.rl.getScoreList().add(1f);
                                                    }
                                            } else if (queryNode.op1.equals(">=")) {
                                                    if ((cdsObject != null)
                                                                    && valueType.getPrimitiveValueType().compare(cdsObject, value)>=0) {
                                                            queryNode.rl.getIdList().add(cdsId);
                                                            queryNode.rl.getScoreList().add(1f);
                                                    }
                                            } else if (queryNode.op1.equals("<")) {

                                                    if ((cdsObject != null)
                                                                    && valueType.getPrimitiveValueType().compare(cdsObject, value)<0) {
                                                            queryNode.rl.getIdList().add(cdsId);
                                                            queryNode.rl.getScoreList().add(1f);
                                                    }
                                            } else if (queryNode.op1.equals("<=")) {
                                                    if ((cdsObject != null)
                                                                    && valueType.getPrimitiveValueType().compare(cdsObject, value)<=0) {
                                                            queryNode.rl.getIdList().add(cdsId);
                                                            queryNode.rl.getScoreList().add(1f);
                                                    }
                                            }
                                    }
                    }

            }
         }else{
                 // Multi-level form: the candidate list starts as either the single primary-key id
                 // or every CDS of the last type. It is then pruned and walked back.
                 ctsName.fromString(queryNode.ctsnameList.get(queryNode.ctsnameList.size()-1));
                 String featureName = queryNode.featurenameList.get(queryNode.featurenameList.size()-1);
                 CTS cts = typeManager.getCTSByName(ctsName);
                 FeatureType ft = cts.getFeatureTypeByName(featureName);
                 ValueType valueType = ft.getValueType();
                 valueType.getType();
                 value = stringToPrimitiveValue(valueType.getPrimitiveValueType().getType(), queryNode.elementvalue);


                 if (valueType.isPrimitive()) {
                         List<CDSId> cdsIds = new ArrayList<>();
                         // With an equality on the primary key, the candidate list is just the id
                         // built from the value. Delinking starts from that id without reading its
                         // CDS.
                         if (queryNode.op1.equals("=")
                                         && cts.getPrimaryKey() != null
                                         && cts.getPrimaryKey().equals(featureName)) {
                                 if ((value instanceof String) || (value instanceof Integer)) {
                     				cdsIds.add(
                                             repository.getIdGenerator().newCDSId(
                                             cts, String.valueOf(value)));
                                 }
                         } else {
                                 cdsIds = repository.listCDSbyCTS(typeManager
                                                 .getCTSByName(ctsName));
                                 // Pruning removes null values first, then each CDS that fails the
                                 // same sign rules as the single-level scan. i is stepped back
                                 // after each removal so the shifted element is tested.
                                 for (int i = 0; i < cdsIds.size(); i++) {
                                     	Object cdsObject = repository.fastRead(cdsIds.get(i)).getFeature(
                                                        featureName);
                                     	if(cdsObject == null){
                                     		cdsIds.remove(i);
                                     		i--;
                                     	}else if (queryNode.op1.equals("=")) {

                                     		if ((cdsObject != null)
                                                             && valueType.getPrimitiveValueType().compare(cdsObject, value)!=0) {
                                                     cdsIds.remove(i);
                                                     i--;
                                             }
                                     		}else if (queryNode.op1.equals("!=")) {

                                     			if ((cdsObject != null)
                                                         && valueType.getPrimitiveValueType().compare(cdsObject, value)==0) {
                                                 cdsIds.remove(i);
                                                 i--;
                                     			}
                                     } else if (queryNode.op1.equals(">")) {

                                    	 if ((cdsObject != null)
                                                         && valueType.getPrimitiveValueType().compare(cdsObject, value)<=0) {
                                                 cdsIds.remove(i);
                                                 i--;
                                         }
                                     } else if (queryNode.op1.equals(">=")) {
                                    	 if ((cdsObject != null)
                                                         && valueType.getPrimitiveValueType().compare(cdsObject, value)<0) {
                                                 cdsIds.remove(i);
                                                 i--;
                                         }
                                     } else if (queryNode.op1.equals("<")) {

                                    	 if ((cdsObject != null)
                                                         && valueType.getPrimitiveValueType().compare(cdsObject, value)>=0) {
                                                 cdsIds.remove(i);
                                                 i--;
                                         }
                                     } else if (queryNode.op1.equals("<=")) {
                                    	 if ((cdsObject != null)
                                                         && valueType.getPrimitiveValueType().compare(cdsObject, value)>0) {
                                                 cdsIds.remove(i);
                                                 i--;
                                         }
                                     }
                                 }
                         }

                         // Walking back runs for both the primary-key id and the scanned ids, so
                         // either way rl receives first-type ids with score 1.
                         for (int i = queryNode.ctsnameList.size() - 2; i >= 0; i--) {
                             cdsIds = delinkCDSIdList(cdsIds, queryNode, i);
                         }
                         for (CDSId cdsId : cdsIds) {
                         	queryNode.rl.getIdList().add(cdsId);
                         	queryNode.rl.getScoreList().add(1f);
                         }
                 }
           
	}}catch(NameSpaceNotFoundException e) {
        e.printStackTrace();
    } catch (CTSNotFoundException e) {
            e.printStackTrace();
    } catch (FeatureNameNotFoundException e) {
            e.printStackTrace();
    } catch (CDSException e) {
            e.printStackTrace();
    } catch (IllegalArgumentException e) {
            e.printStackTrace();
    } catch (CDSNotFoundException e) {
            e.printStackTrace();
    } catch (CDSLockedException e) {
            e.printStackTrace();
    } catch (TypeException e) {
            e.printStackTrace();
    } catch (IllegalFeatureValueException e) {
            e.printStackTrace();
    }
	}

	/**
	 * Parses elementvalue text into an instance of the given class. String is kept as is; Integer
	 * and Double use valueOf; BigDecimal, Joda DateTime and LocalDate use their string
	 * constructors; URI uses URI.create. Any other class logs a warning naming this thread's own
	 * node's feature and returns null.
	 */
	private Object stringToPrimitiveValue(Class type, String values) {
		Object value=null;
		if (type.equals(String.class)) {
			value = values;
		} else if (type.equals(Integer.class)) {
			// Integer.valueOf, Double.valueOf and new BigDecimal throw NumberFormatException on
			// bad text, and URI.create throws IllegalArgumentException. All of these are
			// IllegalArgumentException, which the callers catch and print.
			value = Integer.valueOf(values);
		} else if (type.equals(Double.class)) {
			value = Double.valueOf(values);
		} else if (type.equals(DateTime.class)) {
			value = new DateTime(values);
		} else if (type.equals(URI.class)) {
			value = URI.create(values);
		} else if (type.equals(BigDecimal.class)) {
			value = new BigDecimal(values);
		} else if (type.equals(LocalDate.class)) {
			value = new LocalDate(values);
		} else {
			log.warn("The feature " + queryNode.featurename
					+ " is not a search available for HAVE or SignWithoutPlugin operator!");
		}
		return value;
	}
		
	private ResultList filterRepeatResult(ResultList resultList){
		// Folds duplicate ids into their first occurrence, adding each later duplicate's score to
		// it, in quadratic time. Example: A 0.5, B 0.2, A 0.3 becomes A 0.8, B 0.2. The list is
		// changed in place and also returned.
		for (int i = 0; i < resultList.getIdList().size(); i++) {
			for (int j = i + 1; j < resultList.getIdList().size(); j++) {
				if (resultList.getIdList().get(i).equals(resultList.getIdList().get(j))) {
					resultList.getScoreList().set(i, resultList.getScoreList().get(i)+resultList.getScoreList().get(j));
					resultList.getIdList().remove(j);
					resultList.getScoreList().remove(j);
					// j is stepped back because remove shifts the next element into slot j.
					j--;
				}
			}
		}
		return resultList;
	}

	/**
	 * Judge whether all children of the branch have the same filter flag.
	 * @param queryNode
	 * @return true,the branch is distribute branch
	 *            false,the branch is not distribute branch
	 */
	private boolean isDistributeBranch(QueryNode queryNode) {
		// Reads the first child directly, so a caller must pass a node with at least one child, as
		// run does. Example: flags [true, true] or [false, false] give true, [false, true] gives
		// false, and a single child always gives true.
		boolean temp = queryNode.childList.get(0).isFilterOperator;
		boolean flag = true;
		for (int i = 1; i < queryNode.childList.size(); i++) {
			if (temp != queryNode.childList.get(i).isFilterOperator) {
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * Chooses the filter implementation from op1. Null tests, COUNT and HAVE read each candidate
	 * CDS; comparisons go through the B-tree filter; any other operator leaves the list unchanged
	 * and logs a warning.
	 */
	private ResultList filter(ResultList resultList, QueryNode queryNode) {
		if (queryNode.op1.equals("IS NULL")
				|| queryNode.op1.equals("IS NOT NULL"))
			return operatorIsNullFilter(resultList, queryNode);
		else if (queryNode.op1.equals("COUNT"))
			return operatorCountFilter(resultList, queryNode);
		else if (queryNode.op1.equals("HAVE")
				|| queryNode.op1.equals("NOT HAVE"))
			return operatorHaveFilter(resultList, queryNode);
		else if (queryNode.op1.equals(">") || queryNode.op1.equals("<")
				|| queryNode.op1.equals("=") || queryNode.op1.equals("!=")
				|| queryNode.op1.equals("<=") || queryNode.op1.equals(">=")) {
			// bTreeFilter pairs each id with the score at the same index. So comparisons are
			// filtered only when rl is non-empty and both lists have the same length; otherwise
			// the list is returned untouched.
			if (resultList.getIdList().isEmpty()
					|| resultList.getIdList().size() != resultList
							.getScoreList().size()) {
				log.warn("This operator" + queryNode.op1
						+ " is not a filter operator!");
				return resultList;
			}
			else
				return operatorBTreeFilter(resultList, queryNode);
		} else {
			log.warn("This operator" + queryNode.op1
					+ " is not a filter operator!");
			return resultList;
		}
	}
	
	/**
	 * Replaces resultList's contents with the B-tree filter result in the map's order, turning the
	 * string keys back into CDSIds. When the B-tree filter produced no map, the list is left empty.
	 */
	private ResultList operatorBTreeFilter(ResultList resultList,QueryNode queryNode) {
		// The map is built before the list is cleared, because bTreeFilter reads the ids and
		// scores from that same list.
		LinkedHashMap<String, Float> filterBtreeMap = bTreeFilter(resultList, queryNode);
		 IdGeneratorImpl idGenerator = new IdGeneratorImpl();
		// The incoming list is cleared and refilled in place, so the caller's rl object itself now
		// holds the filtered ids. Each id is rebuilt from its string key by IdGeneratorImpl.
		resultList.getIdList().clear();
		resultList.getScoreList().clear();
		if (filterBtreeMap != null) {
			for(Map.Entry<String, Float> entry:filterBtreeMap.entrySet()){
				resultList.getIdList().add(idGenerator.fromString(entry.getKey()));
				resultList.getScoreList().add(entry.getValue());
			}
			return resultList;
		} else {
			log
					.error("The fliter leaf search is wrong! Have no Btree index support!");
			return resultList;
		}
	}

	/**
	 * Intersects the results of the filter threads.
	 * 
	 * @param filterThreads
	 * @return the final BTreeFilter ResultList
	 */
	private ResultList mergeBTreeFilter(List<FilterThread> filterThreads) {
		ResultList resultList ;
		LinkedHashMap<String, Float> filterBtreeMap ;
		// A null map, left by a failed bTreeFilter, becomes an empty map. That filter then matches
		// nothing, and the intersection below is empty.
		for (FilterThread f : filterThreads) {
			if (f.getAlternativeMap() == null) {
				f.setAlternativeMap(new LinkedHashMap<String, Float>());
			}
		}
		// With several filters, the smallest map is the base; on ties the first one wins, since
		// the test is strict. Each base entry is kept only if every other map has the key, and it
		// takes the lowest score. Example: {a 0.9, b 0.4} against {a 0.6, b 0.7, c 1.0} keeps a
		// 0.6 and b 0.4, in the base map's order.
		if (filterThreads.size() != 1) {
			int minSizeListNumber = 0;
			int minSize = Integer.MAX_VALUE ;
			List<Integer> resultIntList = new LinkedList<Integer>();
			for (int i = 0; i < filterThreads.size(); i++) {
				int tempSize = filterThreads.get(i).getAlternativeMap().size();
				if (tempSize < minSize) {
					minSize = tempSize;
					minSizeListNumber = i;
				} 
				resultIntList.add(i);
			}
			filterBtreeMap = filterThreads.get(minSizeListNumber)
					.getAlternativeMap();
			// All FilterThreads were given the node's same rl object. So whichever thread's
			// alternativeResult is taken, refilling it below rewrites the node's rl.
			resultList = filterThreads.get(minSizeListNumber)
					.getAlternativeResult();
			// remove(int) drops by position. Because resultIntList holds 0 to size - 1 in order,
			// position equals number, so the base map's own number is the one removed.
			resultIntList.remove(minSizeListNumber);
			// An explicit Iterator lets entries be dropped with it.remove while the LinkedHashMap
			// is being walked. setValue stores the running minimum into the base map itself.
			Iterator<Map.Entry<String, Float>> it = filterBtreeMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, Float> basicEntry = it.next();
				String basicString = basicEntry.getKey();
				float basicScore = basicEntry.getValue();
				// For each base entry, the other maps are probed in turn. The first map missing
				// the key removes the entry and ends the probe.
				for (int i = 0; i < resultIntList.size(); i++) {
						Float tempScore = filterThreads.get(resultIntList.get(i)).getAlternativeMap()
								.get(basicString);
						if (tempScore != null) {
							basicScore = (basicScore <= tempScore) ? basicScore
									: tempScore;
							basicEntry.setValue(basicScore);
						} else {
							it.remove();
							break;
						}
					}
			}
		} else {
			resultList = filterThreads.get(0).getAlternativeResult();
			filterBtreeMap = filterThreads.get(0).getAlternativeMap();
		}
		// The map is never null here after the replacement above, so the list is always cleared
		// and refilled from it, turning each string key back into a CDSId.
		if (filterBtreeMap != null) {
			resultList.getIdList().clear();
			resultList.getScoreList().clear();
			for(Map.Entry<String, Float> entry:filterBtreeMap.entrySet()){
				IdGenerator idGenerator = new IdGeneratorImpl();
				resultList.getIdList().add(idGenerator.fromString(entry.getKey()));
				resultList.getScoreList().add(entry.getValue());
			}
			return resultList;
		} else {
			log
					.error("The fliter leaf search is wrong! Have no Btree index support!");
			return null;
		}
	}

	private LinkedHashMap<String, Float> bTreeFilter(ResultList resultList,QueryNode queryNode) {
		log.info("----------  A Thread Fliter  --------------");
		long s1 = System.currentTimeMillis();
		// Works only for a type_feature key with a B-tree searcher. Anything else logs an error
		// and returns null, which operatorBTreeFilter turns into an empty list and
		// mergeBTreeFilter into an empty map.
		if (isBtreeIndex(queryNode.ctsname + "_"
						+ queryNode.featurename)) {

			
			QName ctsName = new QName();
			String featureName = queryNode.featurenameList
					.get(queryNode.featurenameList.size() - 1);
			ctsName.fromString(queryNode.ctsnameList.get(queryNode.ctsnameList
					.size() - 1));
			CTS cts = null;
			try {
				cts = typeManager.getCTSByName(ctsName);
			} catch (NameSpaceNotFoundException e1) {
				e1.printStackTrace();
			} catch (CTSNotFoundException e1) {
				e1.printStackTrace();
			}

			FeatureType ft = null;
			try {
				ft = cts.getFeatureTypeByName(featureName);
			} catch (FeatureNameNotFoundException e1) {
				e1.printStackTrace();
			}
			ValueType valueType = ft.getValueType();
			queryNode.primitiveValueType = valueType
					.getPrimitiveValueType();

			// searchers.get(0) is taken because isBtreeIndex moves a B-tree searcher to the front
			// of the list for the key it was given.
			RelatedPlugin relatedPlugin = SearchEngine_Impl.featurePluginMap
					.get(queryNode.ctsnameList.get(queryNode.ctsnameList.size()
							- 1)
							+ "_"
							+ queryNode.featurenameList
									.get(queryNode.featurenameList.size() - 1));
			Searcher searcher = relatedPlugin.searchers.get(0);

			if (searcher instanceof AbstractBTreeSearcher) {
				// Candidates become a map from id string to current score, preserving rl order. A
				// repeated id keeps one entry, with its last score.
				LinkedHashMap<String, Float> alternativeIDs = new LinkedHashMap<String, Float>();
				for (int i = 0; i < resultList.getIdList().size(); i++) {
					alternativeIDs.put(resultList.getIdList().get(i).toString(), resultList.getScoreList().get(i));
				}
				LinkedHashMap<String, Float> filterResultMap = null;
				PrimitiveValueType primitiveValueType = queryNode.primitiveValueType;
				long s2 = System.currentTimeMillis();
				log.info("Time for prepare is :"+(s2-s1));
				try {
					// elementvalue is converted here for every operator. A value the type cannot
					// parse therefore fails before any range search, and the catch below returns
					// null.
					Object elementvalueObject = stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue);
					// Without sibling conditions, each operator becomes one range search between
					// the type's getMin or getMax and the value. The flag after a bound is true
					// only where that bound is included: >= 5 searches [5, max) and < 5 searches
					// (min, 5). IS NULL and IS NOT NULL use an IntegerValueType with fixed bounds
					// instead.
					if (queryNode.brotherList.isEmpty()) {
						if (queryNode.op1.equals("IS NULL")) {
							IntegerValueType integerValueType = new IntegerValueType();
							filterResultMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
									.filterRangeSearch(integerValueType, -1,
										true, -1, true, alternativeIDs, queryNode.topn);

						} else if (queryNode.op1.equals("IS NOT NULL")) {
							IntegerValueType integerValueType = new IntegerValueType();
							filterResultMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
									.filterRangeSearch(integerValueType, 1,
											true, 1, true, alternativeIDs, queryNode.topn);

						} else if (queryNode.op1.equals("=")) {
							filterResultMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
									.filterRangeSearch(primitiveValueType,
											elementvalueObject,true, elementvalueObject,
											true, alternativeIDs, queryNode.topn);

						} else if (queryNode.op1.equals("!=")) {
							// != searches below and above the value separately, merges both maps,
							// and reorders them by descending score with sortByValue. Each half is
							// passed topn separately.
							filterResultMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
									.filterRangeSearch(primitiveValueType,
											primitiveValueType.getMin(),false, elementvalueObject,
											false, alternativeIDs, queryNode.topn);
							filterResultMap.putAll((LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
									.filterRangeSearch(primitiveValueType,
											elementvalueObject,false,
											primitiveValueType.getMax(), false,
											alternativeIDs, queryNode.topn));
							filterResultMap = sortByValue(filterResultMap);

						} else if (queryNode.op1.equals("<=")) {
							filterResultMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
									.filterRangeSearch(primitiveValueType,
											primitiveValueType.getMin(),false, elementvalueObject,
											true, alternativeIDs, queryNode.topn);

						} else if (queryNode.op1.equals(">=")) {
							filterResultMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
									.filterRangeSearch(primitiveValueType,
											elementvalueObject,true,  primitiveValueType.getMax(),
											false, alternativeIDs, queryNode.topn);

						} else if (queryNode.op1.equals("<")) {
							filterResultMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
									.filterRangeSearch(primitiveValueType,
											primitiveValueType.getMin(),false, elementvalueObject,
											false, alternativeIDs, queryNode.topn);
						} else if (queryNode.op1.equals(">")) {
							filterResultMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
									.filterRangeSearch(primitiveValueType,
											elementvalueObject,false,  primitiveValueType.getMax(),
											false, alternativeIDs, queryNode.topn);
						} else {
							log.error("Invalid Filter Format!");
						}
						if (filterResultMap != null) {
							long s3 = System.currentTimeMillis();
							log.info("Filter Time is :"+(s3-s2));
							return filterResultMap;
						} else {
							log
									.warn("Null result return for Btree searcher!");
							return null;
						}
					} else {
						// With sibling conditions on the same feature, this condition and each
						// sibling's are folded into one interval. Lower bounds collect in minList
						// with their inclusiveness in leftList, upper bounds in maxList and
						// rightList, and != values in deleteList.
						boolean left = true;
						boolean right = true;
						Object min = queryNode.primitiveValueType.getMin();
						Object max = queryNode.primitiveValueType.getMax();
						List<Boolean> leftList = new ArrayList<Boolean>();
						List<Boolean> rightList = new ArrayList<Boolean>();
						List<Object> minList = new ArrayList<Object>();
						List<Object> maxList = new ArrayList<Object>();
						List<Object> deleteList = new ArrayList<Object>();
						List<Object> searchNodeList = null;
						Object objectPrimitiveValue = stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue);
						// Each operator adds to the list pairs for the bounds it sets. > and >=
						// set only a lower bound; < and <= only an upper bound; = sets both,
						// inclusive; != only a deleted value. This keeps each value list aligned
						// with its flag list.
						if (queryNode.op1.equals("=")) {
							leftList.add(true);
							rightList.add(true);
							minList.add(objectPrimitiveValue);
							maxList.add(objectPrimitiveValue);
						} else if (queryNode.op1.equals("!=")) {
							deleteList.add(objectPrimitiveValue);
						} else if (queryNode.op1.equals("<=")) {
							rightList.add(true);
							maxList.add(objectPrimitiveValue);
						} else if (queryNode.op1.equals("<")) {
							rightList.add(false);
							maxList.add(objectPrimitiveValue);
						} else if (queryNode.op1.equals(">=")) {
							leftList.add(true);
							minList.add(objectPrimitiveValue);
						} else if (queryNode.op1.equals(">")) {
							leftList.add(false);
							minList.add(objectPrimitiveValue);
						}
						// Siblings are converted with this node's primitive type and folded in
						// with the same rules.
						for (int i = 0; i < queryNode.brotherList.size(); i++) {
							
							Object brotherObjectValue = stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.brotherList.get(i).elementvalue);
								
								
							if (queryNode.brotherList.get(i).op1
									.equals("=")) {
								leftList.add(true);
								rightList.add(true);
								minList.add(brotherObjectValue);
								maxList.add(brotherObjectValue);
							} else if (queryNode.brotherList.get(i).op1
									.equals("!=")) {
								deleteList.add(brotherObjectValue);
							} else if (queryNode.brotherList.get(i).op1
									.equals("<=")) {
								rightList.add(true);
								maxList.add(brotherObjectValue);
							} else if (queryNode.brotherList.get(i).op1
									.equals("<")) {
								rightList.add(false);
								maxList.add(brotherObjectValue);
							} else if (queryNode.brotherList.get(i).op1
									.equals(">=")) {
								leftList.add(true);
								minList.add(brotherObjectValue);
							} else if (queryNode.brotherList.get(i).op1
									.equals(">")) {
								leftList.add(false);
								minList.add(brotherObjectValue);
							}

						}

						// min starts at the type's getMin with left true. It is replaced by any
						// candidate for which compare(min, candidate) returns -1, taking that
						// candidate's flag. max mirrors this with getMax, right and a result of 1,
						// giving the tightest bounds.
						for (int m = 0; m < minList.size(); m++) {
							if (queryNode.primitiveValueType.compare(min, minList.get(m)) == -1) {
								min = minList.get(m);
								left = leftList.get(m);
							}
						}

						for (int n = 0; n < maxList.size(); n++) {
							if (queryNode.primitiveValueType.compare(max, maxList.get(n)) == 1) {
								max = maxList.get(n);
								right = rightList.get(n);
							}
						}

						// When != values exist, searchNodeList becomes min, then each != value
						// inside [min, max] in ascending order, then max. The comparator orders
						// the values by subtracting them as Integers.
						if(!deleteList.isEmpty()){
							Collections.sort(deleteList,new Comparator<Object>() {

								@Override
								public int compare(Object arg0, Object arg1) {
									return (Integer) arg0 - (Integer) arg1;
								}
							});

							searchNodeList = new ArrayList<Object>();
							searchNodeList.add(min);

							for (Object object : deleteList) {
								if (queryNode.primitiveValueType.compare(object, max) <= 0
										&& queryNode.primitiveValueType.compare(object, min) >= 0) {
									searchNodeList.add(object);
								}
							}
							searchNodeList.add(max);
						}
						// An empty interval (min above max) leaves filterResultMap null, so a
						// warning is logged and null returned.
						if (queryNode.primitiveValueType.compare(min, max) <= 0) {
							filterResultMap = new LinkedHashMap<String, Float>();
							int i=1;
						// With at least one != value inside the interval, the interval is searched
						// in pieces that exclude each such value. The first piece keeps the left
						// flag, the last keeps the right flag, and inner pieces are open at both
						// ends. Example: > 3, <= 10 and != 7 give nodes [3, 7, 10] and searches
						// (3, 7) and (7, 10]. Pieces use Integer.MAX_VALUE as the limit, and the
						// merged map is sorted by descending score.
						if(searchNodeList !=null && searchNodeList.size() > 2){

							LinkedHashMap<String, Float> partMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
							.filterRangeSearch(primitiveValueType,
									min, left,
									searchNodeList.get(i), false, alternativeIDs, Integer.MAX_VALUE);
								
								if (partMap != null) {
									filterResultMap.putAll(partMap);
								}
							
							// After the first piece, i is 1. The loop searches the inner pieces
							// and leaves i at the node before max, where the final piece starts.
							// With three nodes the loop body never runs.
							for (i=1; i < searchNodeList.size() - 2; i++) {
								partMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
										.filterRangeSearch(primitiveValueType,
												searchNodeList.get(i), false,
												searchNodeList.get(i + 1), false, alternativeIDs, Integer.MAX_VALUE);
								
								if (partMap != null) {
									filterResultMap.putAll(partMap);
								}
							}

							 partMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
									.filterRangeSearch(primitiveValueType,
											searchNodeList.get(i), false, max,
											right, alternativeIDs, Integer.MAX_VALUE);
								
								if (partMap != null) {
								filterResultMap.putAll(partMap);
							}

							filterResultMap = sortByValue(filterResultMap);
						}else{
								// Without != values inside the interval, one search runs from min
								// to max with their flags, limited to topn.
								filterResultMap = (LinkedHashMap<String, Float>) ((AbstractBTreeSearcher) searcher)
								.filterRangeSearch(primitiveValueType,
										min, left, max, right, alternativeIDs, queryNode.topn);
							}
						}
						if (filterResultMap != null) {
							return filterResultMap;
						} else {
							log
									.warn("Null result return for Btree searcher!");
							return null;
						}
					}
				} catch (Exception e) {
					// Any exception, including a failed parse of elementvalue, is printed and null
					// returned.
					e.printStackTrace();
					return null;
				}
			} else {
				log
					.error("The fliter leaf search is wrong! Have no Btree index support!");
				return null;
		}
	} else {
		log.error("The fliter leaf search is wrong! Have no Btree index support!");
		return null;
	}
}

	/**
	 * Filters the result list by whether the feature is null.
	 * @param resultList resultlist which be filtered
	 * @param queryNode current node
	 */
	private ResultList operatorIsNullFilter(ResultList resultList,
			QueryNode queryNode) {
		// Single-level: each id whose CDS fails the null test is removed from both lists at the
		// same index, keeping them aligned. An id whose read throws is printed and kept.
		if (queryNode.ctsnameList.size() == 1) {
			String featureName = queryNode.featurename;	
			if (queryNode.op1.equals("IS NULL")) {
				for (int i= 0; i<resultList.getIdList().size(); i++) {
					CDSId cdsId = resultList.getIdList().get(i);
					try {
						if (repository.read(cdsId).getFeature(featureName) != null) {
							resultList.getIdList().remove(i);
							resultList.getScoreList().remove(i);
							i--;
						}
					} catch (CDSNotFoundException e) {
						e.printStackTrace();
					} catch (CDSLockedException e) {
						e.printStackTrace();
					} catch (NameSpaceNotFoundException e) {
						e.printStackTrace();
					} catch (CTSNotFoundException e) {
						e.printStackTrace();
					} catch (TypeException e) {
						e.printStackTrace();
					} catch (CDSException e) {
						e.printStackTrace();
					} catch (IllegalFeatureValueException e) {
						e.printStackTrace();
					} catch (FeatureNameNotFoundException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			} else {
				for (int i= 0; i<resultList.getIdList().size(); i++) {
					CDSId cdsId = resultList.getIdList().get(i);
					try {
						if (repository.read(cdsId).getFeature(featureName) == null) {
							resultList.getIdList().remove(i);
							resultList.getScoreList().remove(i);
							i--;
						}
					} catch (CDSNotFoundException e) {
						e.printStackTrace();
					} catch (CDSLockedException e) {
						e.printStackTrace();
					} catch (NameSpaceNotFoundException e) {
						e.printStackTrace();
					} catch (CTSNotFoundException e) {
						e.printStackTrace();
					} catch (TypeException e) {
						e.printStackTrace();
					} catch (CDSException e) {
						e.printStackTrace();
					} catch (IllegalFeatureValueException e) {
						e.printStackTrace();
					} catch (FeatureNameNotFoundException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		}else {
			// Multi-level: each candidate is walked forward with linkCdsIdList to the last type
			// and kept if any reached CDS passes the test. Example: if A links to X and Y and only
			// Y lacks the feature, A passes IS NULL. If A reaches nothing, it is removed.
			String featureName = queryNode.featurenameList.get(queryNode.featurenameList.size()-1);
			for (int i= 0; i<resultList.getIdList().size(); i++) {
				List<CDSId> cdsIds = new ArrayList<CDSId>();
				CDSId aCdsId = resultList.getIdList().get(i);
				cdsIds.add(aCdsId);
				// Hops run from 0 upward, the opposite direction to delinkCDSIdList, since the
				// candidates here are first-type ids.
				for(int j=0; j<queryNode.ctsnameList.size()-1;j++){
					cdsIds = linkCdsIdList(cdsIds, queryNode, j);
				}
				boolean flag = false ;
				if(queryNode.op1.equals("IS NULL")){
					for (CDSId c : cdsIds) {
						try {
							if(repository.read(c).getFeature(featureName) == null){
								flag = true;
								break;
							}
						} catch (CDSNotFoundException e) {
							e.printStackTrace();
						} catch (CDSLockedException e) {
							e.printStackTrace();
						} catch (NameSpaceNotFoundException e) {
							e.printStackTrace();
						} catch (CTSNotFoundException e) {
							e.printStackTrace();
						} catch (TypeException e) {
							e.printStackTrace();
						} catch (CDSException e) {
							e.printStackTrace();
						} catch (IllegalFeatureValueException e) {
							e.printStackTrace();
						} catch (FeatureNameNotFoundException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				}else{
					for (CDSId c : cdsIds) {
						try {
							if(repository.read(c).getFeature(featureName) != null){
								flag = true;
								break;
							}
						} catch (CDSNotFoundException e) {
							e.printStackTrace();
						} catch (CDSLockedException e) {
							e.printStackTrace();
						} catch (NameSpaceNotFoundException e) {
							e.printStackTrace();
						} catch (CTSNotFoundException e) {
							e.printStackTrace();
						} catch (TypeException e) {
							e.printStackTrace();
						} catch (CDSException e) {
							e.printStackTrace();
						} catch (IllegalFeatureValueException e) {
							e.printStackTrace();
						} catch (FeatureNameNotFoundException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				}
				// A candidate with no passing reached CDS is removed from both lists, and i is
				// stepped back so the shifted entry is tested.
				if(flag == false){
					resultList.getIdList().remove(i);
					resultList.getScoreList().remove(i);
					i--;
				}
			}
		}
		return resultList;
	}
	
	private ResultList operatorCountFilter(ResultList resultList,
			QueryNode queryNode) {
		QName ctsName = new QName();
		// Multi-level COUNT keeps a candidate when any CDS reached by walking forward passes the
		// op2 count test. The type and feature are looked up again for every candidate. An
		// exception before a match leaves the candidate unmatched, so it is removed.
		if(queryNode.ctsnameList.size()!=1){
			for (int i= 0; i<resultList.getIdList().size(); i++) {
				List<CDSId> cdsIds = new ArrayList<CDSId>();
				CDSId aCdsId = resultList.getIdList().get(i);
				cdsIds.add(aCdsId);
				for(int j=0; j<queryNode.ctsnameList.size()-1;j++){
					cdsIds = linkCdsIdList(cdsIds, queryNode, j);
				}
				boolean flag = false ;
				try {
					ctsName.fromString(queryNode.ctsnameList.get(queryNode.ctsnameList.size()-1));
					String featureName = queryNode.featurenameList.get(queryNode.featurenameList.size()-1);
					
					CTS cts = typeManager.getCTSByName(ctsName);
					FeatureType ft = cts.getFeatureTypeByName(featureName);
					ValueType valueType = ft.getValueType();
					
					if (valueType.isMultiValue()) {
						for (CDSId c : cdsIds) {
							if (queryNode.op2.equals("=")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(c).getFeature(featureName);
									if (multiValueCDS != null
											&& multiValueCDS.length() == Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else if (queryNode.op2.equals("!=")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(c).getFeature(featureName);
									if (multiValueCDS != null
											&& multiValueCDS.length() != Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else if (queryNode.op2.equals(">")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(c).getFeature(featureName);
									if (multiValueCDS != null
											&& multiValueCDS.length() > Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else if (queryNode.op2.equals(">=")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(c).getFeature(featureName);
									if (multiValueCDS != null
											&& multiValueCDS.length() >= Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else if (queryNode.op2.equals("<")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(c).getFeature(featureName);
									if (multiValueCDS != null
											&& multiValueCDS.length() < Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}

							} else if (queryNode.op2.equals("<=")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(c).getFeature(featureName);
									if (multiValueCDS != null
											&& multiValueCDS.length() <= Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else {
								log.info("The operator of COUNT is illogical!");
							}
						}
					} else if (valueType.isHierarchical()) {
						for (CDSId c : cdsIds) {
							if (queryNode.op2.equals("=")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(c).getFeature(featureName);
									if (hierarchyPathCDS != null
											&& hierarchyPathCDS.length() == Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else if (queryNode.op2.equals("!=")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(c).getFeature(featureName);
									if (hierarchyPathCDS != null
											&& hierarchyPathCDS.length() != Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else if (queryNode.op2.equals(">")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(c).getFeature(featureName);
									if (hierarchyPathCDS != null
											&& hierarchyPathCDS.length() > Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else if (queryNode.op2.equals(">=")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(c).getFeature(featureName);
									if (hierarchyPathCDS != null
											&& hierarchyPathCDS.length() >= Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else if (queryNode.op2.equals("<")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(c).getFeature(featureName);
									if (hierarchyPathCDS != null
											&& hierarchyPathCDS.length() < Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else if (queryNode.op2.equals("<=")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(c).getFeature(featureName);
									if (hierarchyPathCDS != null
											&& hierarchyPathCDS.length() <= Integer
													.valueOf(queryNode.elementvalue)) {
										flag = true;
										break;
									}
							} else {
								log.info("The operator of "+queryNode.op2+" is illogical!");
							}
						}
					} else {
						log.warn("The Value Type of this feature is Primitive Type! ");
					} 
				} catch (CDSException e) {
					e.printStackTrace();
				} catch (NameSpaceNotFoundException e) {
					e.printStackTrace();
				} catch (CTSNotFoundException e) {
					e.printStackTrace();
				} catch (FeatureNameNotFoundException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (CDSNotFoundException e) {
					e.printStackTrace();
					
				} catch (CDSLockedException e) {
					e.printStackTrace();
					
				} catch (TypeException e) {
					e.printStackTrace();
					
				} catch (IllegalFeatureValueException e) {
					e.printStackTrace();

				}
					
				if(flag == false){
					resultList.getIdList().remove(i);
					resultList.getScoreList().remove(i);
					i--;
				}
			}
		}else{
			// Single-level COUNT removes each candidate whose feature is null or whose length
			// fails op2, from both lists at once. An exception ends the whole pass: removals made
			// so far stay, and the remaining ids are kept unchecked.
			try {
				ctsName.fromString(queryNode.ctsname);
					String featureName = queryNode.featurename;
					
					CTS cts = typeManager.getCTSByName(ctsName);
					FeatureType ft = cts.getFeatureTypeByName(featureName);
					ValueType valueType = ft.getValueType();
					
					if (valueType.isMultiValue()) {
						for(int i= 0; i<resultList.getIdList().size(); i++) {
							CDSId cdsId = resultList.getIdList().get(i);
							if (queryNode.op2.equals("=")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(cdsId).getFeature(featureName);
								if (multiValueCDS == null ||multiValueCDS.length() != Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}
							} else if (queryNode.op2.equals("!=")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(cdsId).getFeature(featureName);
								if (multiValueCDS == null ||multiValueCDS.length() == Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}
							} else if (queryNode.op2.equals(">")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(cdsId).getFeature(featureName);
								if (multiValueCDS == null ||multiValueCDS.length() <= Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}
							} else if (queryNode.op2.equals(">=")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(cdsId).getFeature(featureName);
								if (multiValueCDS == null ||multiValueCDS.length() < Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}
							} else if (queryNode.op2.equals("<")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(cdsId).getFeature(featureName);
								if (multiValueCDS == null ||multiValueCDS.length() >= Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}

							} else if (queryNode.op2.equals("<=")) {
								MultiValue multiValueCDS = (MultiValue) repository
										.read(cdsId).getFeature(featureName);
								if (multiValueCDS == null ||multiValueCDS.length() > Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}
							} else {
								log.info("The operator of COUNT is illogical!");
							}
						}
							return resultList;
					} else if (valueType.isHierarchical()) {
						for (int i= 0; i<resultList.getIdList().size(); i++) {
							CDSId cdsId = resultList.getIdList().get(i);
							if (queryNode.op2.equals("=")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(cdsId).getFeature(featureName);
								if (hierarchyPathCDS == null ||hierarchyPathCDS.length() != Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}

							} else if (queryNode.op2.equals("!=")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(cdsId).getFeature(featureName);
								if (hierarchyPathCDS == null ||hierarchyPathCDS.length() == Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}
							} else if (queryNode.op2.equals(">")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(cdsId).getFeature(featureName);
								if (hierarchyPathCDS == null ||hierarchyPathCDS.length() <= Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}
							} else if (queryNode.op2.equals(">=")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(cdsId).getFeature(featureName);
								if (hierarchyPathCDS == null ||hierarchyPathCDS.length() < Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}
							} else if (queryNode.op2.equals("<")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(cdsId).getFeature(featureName);
								if (hierarchyPathCDS == null ||hierarchyPathCDS.length() >= Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}
							} else if (queryNode.op2.equals("<=")) {
								HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(cdsId).getFeature(featureName);
								if (hierarchyPathCDS == null ||hierarchyPathCDS.length() > Integer
										.valueOf(queryNode.elementvalue)) {
									resultList.getIdList().remove(i);
									resultList.getScoreList().remove(i);
									i--;
								}
							} else {
								log
										.info("The operator of "+queryNode.op2+" is illogical!");
							}
						}

					} else {
						log.warn("The Value Type of this feature is Primitive Type! ");
					} 
				} catch (CDSException e) {
					e.printStackTrace();
				}  catch (NameSpaceNotFoundException e) {
					e.printStackTrace();
				}

				catch (CTSNotFoundException e) {
					e.printStackTrace();
				}

				catch (FeatureNameNotFoundException e) {
					e.printStackTrace();
				}

				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

				catch (CDSNotFoundException e) {
					e.printStackTrace();
					
				}

				catch (CDSLockedException e) {
					e.printStackTrace();
					
				}

				catch (TypeException e) {
					e.printStackTrace();
					
				}

				catch (IllegalFeatureValueException e) {
					e.printStackTrace();
				}
		}
		return resultList;
	}

	private ResultList operatorHaveFilter(ResultList resultList,QueryNode queryNode) {
		QName ctsName = new QName();
		Object value = null;
		// Single-level HAVE removes candidates whose collection is null or lacks the value. NOT
		// HAVE removes only those containing it, so a CDS without the feature survives NOT HAVE.
		// As in the COUNT filter, one exception ends the pass with the remaining ids unchecked.
		if (queryNode.ctsnameList.size() == 1) {
			try {
				ctsName.fromString(queryNode.ctsname);
				String featureName = queryNode.featurename;

				CTS cts = typeManager.getCTSByName(ctsName);
				FeatureType ft = cts.getFeatureTypeByName(featureName);
				ValueType valueType = ft.getValueType();
				valueType.getType();
				value = stringToPrimitiveValue(valueType.getPrimitiveValueType().getType(), queryNode.elementvalue);

				if (valueType.isMultiValue()) {
					for (int i= 0; i<resultList.getIdList().size(); i++) {
						CDSId cdsId = resultList.getIdList().get(i);
						if (queryNode.op1.equals("HAVE")) {
							MultiValue multiValueCDS = (MultiValue) repository
									.read(cdsId).getFeature(featureName);
							if (multiValueCDS == null
									|| (multiValueCDS != null && !multiValueCDS
											.contain(value))) {
								resultList.getIdList().remove(i);
								resultList.getScoreList().remove(i);
								i--;
							}
						} else if (queryNode.op1.equals("NOT HAVE")) {
							MultiValue multiValueCDS = (MultiValue) repository
									.read(cdsId).getFeature(featureName);
							if (multiValueCDS != null
									&& (multiValueCDS.contain(value))) {
								resultList.getIdList().remove(i);
								resultList.getScoreList().remove(i);
								i--;
							}
						} else {
							log.info("The operator of "+queryNode.op1+" is illogical!");
						}
					}
						return resultList;
				} else if (valueType.isHierarchical()) {
					for (int i= 0; i<resultList.getIdList().size(); i++) {
							CDSId cdsId = resultList.getIdList().get(i);
						if (queryNode.op1.equals("HAVE")) {
							HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
									.read(cdsId).getFeature(featureName);
							if (hierarchyPathCDS == null
									|| (hierarchyPathCDS != null && !hierarchyPathCDS
											.contain(value))) {
								resultList.getIdList().remove(i);
								resultList.getScoreList().remove(i);
								i--;
							}
						} else if (queryNode.op1.equals("NOT HAVE")) {
							HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
									.read(cdsId).getFeature(featureName);
							if (hierarchyPathCDS != null
									&& (hierarchyPathCDS.contain(value))) {
								resultList.getIdList().remove(i);
								resultList.getScoreList().remove(i);
								i--;
							}

						} else {
							log.info("The operator of "+queryNode.op1+" is illogical!");
						}
					}
					return resultList;

				} else {
					log.warn("The Value Type of feature "+queryNode.featurename+" is Primitive Type! ");
				}
			} catch (NameSpaceNotFoundException e) {
				e.printStackTrace();
			}

			catch (CTSNotFoundException e) {
				e.printStackTrace();
			}

			catch (FeatureNameNotFoundException e) {
				e.printStackTrace();
			}

			catch (CDSException e) {
				e.printStackTrace();
			}

			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			catch (CDSNotFoundException e) {
				e.printStackTrace();
			}

			catch (CDSLockedException e) {
				e.printStackTrace();
			}

			catch (TypeException e) {
				e.printStackTrace();
			}

			catch (IllegalFeatureValueException e) {
				e.printStackTrace();
			}
		} else{
			try {
				ctsName.fromString(queryNode.ctsnameList.get(queryNode.ctsnameList.size()-1));
				String featureName = queryNode.featurenameList.get(queryNode.featurenameList.size()-1);		
				
				CTS cts = typeManager.getCTSByName(ctsName);
				FeatureType ft = cts.getFeatureTypeByName(featureName);
				ValueType valueType = ft.getValueType();
				valueType.getType();
				value = stringToPrimitiveValue(valueType.getPrimitiveValueType().getType(), queryNode.elementvalue);

					// Multi-level HAVE keeps a candidate when any CDS reached by walking forward
					// contains the value. NOT HAVE keeps it when any reached CDS has a null
					// feature or lacks the value. Reaching only CDSes that contain the value, or
					// none at all, removes it.
					for (int i= 0; i<resultList.getIdList().size(); i++) {
						List<CDSId> cdsIds = new ArrayList<CDSId>();
						CDSId aCdsId = resultList.getIdList().get(i);
						cdsIds.add(aCdsId);
						for(int j=0; j<queryNode.ctsnameList.size()-1;j++){
							cdsIds = linkCdsIdList(cdsIds, queryNode, j);
						}
						boolean flag = false;
						// valueType is resolved once before the loop, since every candidate ends
						// on the same last type and feature.
						if (valueType.isMultiValue()) {
							for (CDSId c: cdsIds) {
								if (queryNode.op1.equals("HAVE")) {
									MultiValue multiValueCDS = (MultiValue) repository
											.read(c).getFeature(featureName);
									if (multiValueCDS != null
											&& multiValueCDS.contain(value)) {
										flag = true;
										break;
									}
								} else if (queryNode.op1.equals("NOT HAVE")) {
									MultiValue multiValueCDS = (MultiValue) repository
											.read(c).getFeature(featureName);
									// The test reduces to the value being present in a non-null
									// collection. Such CDSes are passed over, and any other
									// reached CDS keeps the candidate.
									if (multiValueCDS != null
											&& (multiValueCDS==null||multiValueCDS.contain(value))) {
										continue;
									}else {
										flag = true;
										break;
									}
								} else {
									log.info("The operator of " + queryNode.op1
											+ " is illogical!");
								}
							}
						} else if (valueType.isHierarchical()) {
							for (CDSId c: cdsIds) {
								if (queryNode.op1.equals("HAVE")) {
									HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
											.read(c).getFeature(featureName);
									if (hierarchyPathCDS != null
											&& hierarchyPathCDS.contain(value)) {
										flag = true;
										break;
									}
								} else if (queryNode.op1.equals("NOT HAVE")) {
									HierarchyPath hierarchyPathCDS = (HierarchyPath) repository
										.read(c).getFeature(featureName);
									if (hierarchyPathCDS != null
											&& (hierarchyPathCDS == null || hierarchyPathCDS
													.contain(value))) {
										continue;
									}else{
										flag =true;
									}

								} else {
									log.info("The operator of " + queryNode.op1
											+ " is illogical!");
								}
							}
						} else {
							log.warn("The Value Type of feature "+queryNode.featurename+" is Primitive Type! ");
						}
						
						if(flag == false){
							resultList.getIdList().remove(i);
							resultList.getScoreList().remove(i);
							i--;
						}
				}
					return resultList;
			} catch (NameSpaceNotFoundException e) {
				e.printStackTrace();
			}
			catch (CTSNotFoundException e) {
				e.printStackTrace();
			}
			catch (FeatureNameNotFoundException e) {
				e.printStackTrace();
			}
			catch (CDSException e) {
				e.printStackTrace();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (CDSNotFoundException e) {
				e.printStackTrace();
			}
			catch (CDSLockedException e) {
				e.printStackTrace();
			}
			catch (TypeException e) {
				e.printStackTrace();
			}
			catch (IllegalFeatureValueException e) {
				e.printStackTrace();
			}
		}
		return resultList;
	}

	/**
	 * Follows one forward hop: for every id, feature k of its CDS is read. A multi-value or
	 * hierarchical feature contributes all its element ids; any other feature is itself cast to a
	 * CDSId. Only collection hops are de-duplicated. Example: A holding [X, Y] and B holding [Y,
	 * Z] give [X, Y, Z]. On an exception, the ids gathered so far are returned.
	 */
	private List<CDSId> linkCdsIdList(List<CDSId> cdsIds,QueryNode queryNode, int k) {
		QName ctsName = new QName();
		ctsName.fromString(queryNode.ctsnameList.get(k));
		String featureName = queryNode.featurenameList.get(k);
		List<CDSId> newcdsIds = new ArrayList<CDSId>();
		
		try {
			CTS cts = typeManager.getCTSByName(ctsName);
			FeatureType ft = cts.getFeatureTypeByName(featureName);
			ValueType valueType = ft.getValueType();
			
			for(CDSId cdsId : cdsIds){
				if(valueType.isMultiValue()){	
					MultiValue multiValue = (MultiValue) repository.read(cdsId).getFeature(featureName);
						List<CDSId> pieceCdsIds = multiValue.getElements();
						newcdsIds.addAll(pieceCdsIds);
				}else if(valueType.isHierarchical()){
					HierarchyPath hierarchyPath = (HierarchyPath) repository.read(cdsId).getFeature(featureName);
					List<CDSId> pieceCdsIds = hierarchyPath.getElements();
					newcdsIds.addAll(pieceCdsIds);
				}else{
					newcdsIds.add((CDSId)repository.read(cdsId).getFeature(featureName));
				}
			}
			if(valueType.isHierarchical() || valueType.isMultiValue()){
				newcdsIds = filterRepeatCDSId(newcdsIds);
				return newcdsIds;
			}else{
				return newcdsIds;
			}
		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace();
		}

		catch (CTSNotFoundException e) {
			e.printStackTrace();
		}

		catch (FeatureNameNotFoundException e) {
			e.printStackTrace();
		}

		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		catch (CDSNotFoundException e) {
			e.printStackTrace();
		}

		catch (CDSLockedException e) {
			e.printStackTrace();
		}

		catch (TypeException e) {
			e.printStackTrace();
		}

		catch (CDSException e) {
			e.printStackTrace();
		}

		catch (IllegalFeatureValueException e) {
			e.printStackTrace();
		}
		return newcdsIds;
	}
	private ResultList linkResultList(ResultList resultList,QueryNode queryNode, int k) {
		QName ctsName = new QName();
		ctsName.fromString(queryNode.ctsnameList.get(k));
		String featureName = queryNode.featurenameList.get(k);
		ResultList newResultList = new ResultList();
		
		try {
			CTS cts = typeManager.getCTSByName(ctsName);
			FeatureType ft = cts.getFeatureTypeByName(featureName);
			ValueType valueType = ft.getValueType();
			
			for(int i=0;i<resultList.getIdList().size();i++){
				CDSId cdsId = queryNode.rl.getIdList().get(i);
				if(valueType.isMultiValue()){	
					MultiValue multiValue = (MultiValue) repository.read(cdsId).getFeature(
							featureName);
					List<CDSId> pieceCdsIds = multiValue.getElements();
					for(CDSId c:pieceCdsIds){
						newResultList.getIdList().add(c);
						newResultList.getScoreList().add(resultList.getScoreList().get(i));
					}
				}else if(valueType.isHierarchical()){
					HierarchyPath hierarchyPath = (HierarchyPath) repository.read(cdsId).getFeature(
							featureName);
					List<CDSId> pieceCdsIds = hierarchyPath.getElements();
					for(CDSId c:pieceCdsIds){
						newResultList.getIdList().add(c);
						newResultList.getScoreList().add(resultList.getScoreList().get(i));
					}
				}else{
					newResultList.getIdList().add((CDSId)repository.read(cdsId).getFeature(
						    featureName));
					newResultList.getScoreList().add(resultList.getScoreList().get(i));
				}
			}
			if(valueType.isHierarchical() || valueType.isMultiValue()){
				newResultList = filterRepeatResult(newResultList);
				return newResultList;
			}else{
				return newResultList;
			}
		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace();
		}

		catch (CTSNotFoundException e) {
			e.printStackTrace();
		}

		catch (FeatureNameNotFoundException e) {
			e.printStackTrace();
		}

		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		catch (CDSNotFoundException e) {
			e.printStackTrace();
		}

		catch (CDSLockedException e) {
			e.printStackTrace();
		}

		catch (TypeException e) {
			e.printStackTrace();
		}

		catch (CDSException e) {
			e.printStackTrace();
		}

		catch (IllegalFeatureValueException e) {
			e.printStackTrace();
		}
		return newResultList;
	}

	/**
	 * Follows one hop backwards: for every id, its CDS is read and getdeLink is asked for the key
	 * ctsnameList[k] + _ + featurenameList[k]; a null answer is only logged. Callers run k from
	 * size - 2 down to 0, so for names [A, B, C], ids of C become ids of B at k 1 and ids of A at
	 * k 0. The try is the whole loop body, so a failing id is skipped and the rest continue.
	 */
	private  List<CDSId> delinkCDSIdList(List<CDSId> cdsIds, QueryNode queryNode, int k) {
		List<CDSId> newcdsIds = new ArrayList<CDSId>();
		for(CDSId cdsId : cdsIds)
		try {
			String name = queryNode.ctsnameList.get(k) + "_"+queryNode.featurenameList.get(k);
			CDS cds = repository.read(cdsId);
			List<CDSId> smallcdsIds = cds.getdeLink(name);
			if(smallcdsIds == null){
				log.info("The cds "+name+" "+cdsId.toString()+" has not delink!");
			}else{
			    newcdsIds.addAll(smallcdsIds);
			}
		} catch (CDSNotFoundException e) {
			e.printStackTrace();
		} catch (CDSLockedException e) {
			e.printStackTrace();
		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace();
		} catch (CTSNotFoundException e) {
			e.printStackTrace();
		} catch (TypeException e) {
			e.printStackTrace();
		} catch (CDSException e) {
			e.printStackTrace();
		} catch (IllegalFeatureValueException e) {
			e.printStackTrace();
		}
		// The merged ids are de-duplicated, since different CDSes can delink to the same one.
		newcdsIds = filterRepeatCDSId(newcdsIds);
		return newcdsIds;
	}
	/**
	 * Keeps the first occurrence of each id, removing later ones from the given list in place in
	 * quadratic time, and returns that same list.
	 */
	private List<CDSId> filterRepeatCDSId(List<CDSId> cdsIds){
		for (int i = 0; i < cdsIds.size(); i++) {
			for (int j = i + 1; j < cdsIds.size(); j++) {
				if (cdsIds.get(i).equals(cdsIds.get(j))) {
					cdsIds.remove(j);
					j--;
				}
			}
		}
		return cdsIds;
	}
	
	/**
	 * True when featureDefinitionMap has the key and featurePluginMap lists at least one searcher
	 * named BTreeIndex for it. As a side effect, each B-tree searcher found is moved to index 0,
	 * so searchers.get(0) later returns a B-tree searcher. Example: [B1, X, B2] becomes [B2, B1,
	 * X]; the last one found ends up first.
	 */
	private boolean isBtreeIndex(String ctsFeatureString) {
		boolean containBtree = false;
		if (SearchEngine_Impl.featureDefinitionMap
				.containsKey(ctsFeatureString)
				&& !SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers
						.isEmpty()) {
			List<Searcher> searcherList = SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers;
			// The reordering runs under the list's own lock, so sibling threads checking the same
			// key at the same time do not reorder it together.
			synchronized (searcherList) {
			for(int i=0;i<SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers.size();i++){
				if (SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers
								.get(i).getIndexDef().getPluginName().equals("BTreeIndex")) {
					containBtree = true;
					// Searchers before the match shift one place right, so no entry is visited
					// twice.
					if(i!=0){
						Searcher searcher = SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers
						.get(i);
						SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers.remove(i);
						SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers.add(0, searcher);
					}
				}
			}
			}
		}
		return containBtree;
	}
	private boolean isTextIndex(String ctsFeatureString) {
		boolean containBtree = false;
		if (SearchEngine_Impl.featureDefinitionMap
				.containsKey(ctsFeatureString)
				&& !SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers
						.isEmpty()) {
			for(int i=0;i<SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers.size();i++){
				if (SearchEngine_Impl.featurePluginMap.get(ctsFeatureString).searchers
								.get(i).getIndexDef().getPluginName().equals("BTreeIndex")) {
					containBtree = true;
				}
			}
		}
		return containBtree;
	}
	/**
	 * sort the result by the score
	 * @param rl
	 */
	private void sort(ResultList rl) {
		// Pairs each id with its score, sorts the pairs by descending score, and writes both lists
		// back in place. Collections.sort is stable, so equal scores keep their order. Example:
		// scores 0.2, 0.9, 0.5 come out as 0.9, 0.5, 0.2, with their ids.
		List<Result> list = new ArrayList<Result>();
		for (int i = 0; i < rl.getIdList().size(); i++) {
			Result result = new Result();
			result.setId(rl.getIdList().get(i));
			result.setScore(rl.getScoreList().get(i));
			list.add(result);
		}
		// The comparator returns 1 when the first score is lower, so higher scores sort first.
		Collections.sort(list, new Comparator<Result>() {

			@Override
			public int compare(Result arg0, Result arg1) {
				float temp = arg0.getScore() - arg1.getScore();
				if (temp < 0) {
					return 1;
				} else if (temp == 0) {
					return 0;
				} else {
					return -1;
				}
			}
		});
		// Both lists are refilled in place, so every holder of this rl object sees the new order.
		rl.getIdList().clear();
		rl.getScoreList().clear();
		for (int i = 0; i < list.size(); i++) {
			rl.getIdList().add(list.get(i).getId());
			rl.getScoreList().add(list.get(i).getScore());
		}
	}
	/**
	 * merge the childnode
	 * 
	 * @param queryNode
	 */
	private void merge(QueryNode queryNode) {
		if (queryNode.aggregateFunction.equals("OR")) {
			for (int i = 0; i < queryNode.childList.size(); i++) {
				queryNode.rl.getIdList().addAll(
						queryNode.childList.get(i).rl.getIdList());
				queryNode.rl.getScoreList().addAll(
						queryNode.childList.get(i).rl.getScoreList());
			}

			for (int j = 0; j < queryNode.rl.getIdList().size(); j++) {
				for (int k = j + 1; k < queryNode.rl.getIdList().size(); k++) {
					if (queryNode.rl.getIdList().get(j)
							.equals(queryNode.rl.getIdList().get(k))) {
						queryNode.rl.getIdList().remove(k);
						queryNode.rl.getScoreList().remove(k);
						k--;
					}
				}
			}
		} else if (queryNode.aggregateFunction.equals("AND")) {
			int m = 0;
			int n = 0;
			for (m = 0; m < queryNode.childList.size(); m++) {
				if (!queryNode.childList.get(m).rl.getIdList().isEmpty()) {
					n = m;
					break;
				} else if (queryNode.childList.get(m).isFilterOperator){
						continue;
					}else{
					return;
				}
			}
			
			for(; n < queryNode.childList.size(); n++){
				if(!queryNode.childList.get(n).rl.getIdList().isEmpty()
						&& (queryNode.childList.get(n).isContainColumnFeature||queryNode.childList.get(n).isContainOrderByFeature)){
					queryNode.isContainColumnFeature = true;
					break;
				}
			}
			if(n == queryNode.childList.size()){
				n=m;
			}
			queryNode.rl.setIdList(queryNode.childList.get(n).rl.getIdList());
			queryNode.rl.setScoreList((queryNode.childList.get(n).rl
					.getScoreList()));
			boolean flag = true;
			for (int i = m; i < queryNode.childList.size(); i++) {

				if (queryNode.childList.get(i).isFilterOperator||i==n){
					continue;
				}
				for (int j = 0; j < queryNode.rl.getIdList().size(); j++) {
					flag = true;
					for (int k = 0; k < queryNode.childList.get(i).rl
							.getIdList().size(); k++) {
						if (queryNode.rl.getIdList().get(j).equals(
								queryNode.childList.get(i).rl.getIdList()
										.get(k))) {
							if(queryNode.rl.getScoreList().get(j) > queryNode.childList.get(i).rl
									.getScoreList().get(k)){
							queryNode.rl.getScoreList()
									.set(
											j,
											queryNode.childList.get(i).rl
													.getScoreList().get(k));
							}
							flag = false;
						}
					}
					if (flag) {
						queryNode.rl.getIdList().remove(j);
						queryNode.rl.getScoreList().remove(j);
						j--;
					}
				}
			}
		}
	}

	/**
	 * TA sort
	 * 
	 * @param queryNode
	 */
	private void taMerge(QueryNode queryNode) {
		// OR: the first child's rl object becomes this node's rl, and later children's ids are
		// merged into it. A shared id keeps the higher score; a new id is appended. Example: {A
		// 0.3, B 0.8} and {A 0.6, C 0.4} give A 0.6, B 0.8, C 0.4. indexOf makes each lookup
		// linear.
		if (queryNode.aggregateFunction.equals("OR")) {
			queryNode.rl = queryNode.childList.get(0).rl;
			for (int i = 1; i < queryNode.childList.size(); i++) {
				for (int j = 0; j < queryNode.childList.get(i).rl.getIdList().size(); j++) {
					CDSId cdsId = queryNode.childList.get(i).rl.getIdList().get(j);
					int cdsIndex = queryNode.rl.getIdList().indexOf(cdsId);
					float fNew = queryNode.childList.get(i).rl.getScoreList().get(j);
					if (cdsIndex != -1) {
						float f = queryNode.rl.getScoreList().get(cdsIndex);
						queryNode.rl.getScoreList().set(cdsIndex, fNew > f ? fNew : f);
					} else {
						queryNode.rl.getIdList().add(cdsId);
						queryNode.rl.getScoreList().add(fNew);
					}
				}

			}
		} else if (queryNode.aggregateFunction.equals("AND")) {
			// find the shortest list of the ResultList except for filter
			// operators' rl
			int minSize = Integer.MAX_VALUE;
			// AND: the smallest non-filter child is the base; on ties the first one wins, since
			// the test is strict. Its ids are checked against the others, so the work grows with
			// the shortest list.
			int minSizeListNumber = 0;
			int notFliterNumber = 0;
			int mergemapSize = 0;
			List<Integer> resultIntList = new LinkedList<Integer>();
			for (int i = 0; i < queryNode.childList.size(); i++) {
				if (!queryNode.childList.get(i).isFilterOperator) {
					if (queryNode.childList.get(i).rl.getIdList().size() < minSize) {
						minSize = queryNode.childList.get(i).rl.getIdList().size();
						minSizeListNumber = i;
					}
					resultIntList.add(i);
					notFliterNumber++;
				}
			}
			// A lone non-filter child supplies the result directly, sharing its rl object.
			if (notFliterNumber == 1) {
				queryNode.rl = queryNode.childList.get(minSizeListNumber).rl;
				return;
			} else if (notFliterNumber > 1) {
				// remove(Integer.valueOf(...)) removes by value, so the base child's index leaves
				// resultIntList wherever it sits.
				resultIntList.remove(Integer.valueOf(minSizeListNumber));
				if (queryNode.mergeMaps != null) {
					for (int k = 0; k < queryNode.mergeMaps.length; k++) {
						if (!queryNode.mergeMaps[k].isEmpty()) {
							mergemapSize++;
						}
					}
				}
				// The mergeMaps path is taken only when the count of non-empty maps equals the
				// count of non-filter children. An id from the base child survives if every map,
				// filter children's slots included, has it as a key. Its score is the lowest among
				// the base's map and the other non-filter children's maps.
				if ((queryNode.mergeMaps != null && mergemapSize == notFliterNumber)) {
					for (int i = 0; i < queryNode.childList.get(minSizeListNumber).rl
							.getIdList().size(); i++) {
						CDSId cdsId = queryNode.childList.get(minSizeListNumber).rl
								.getIdList().get(i);
						boolean isContainCDSId = true;
						for (int k = 0; k < queryNode.mergeMaps.length; k++) {
							isContainCDSId &= queryNode.mergeMaps[k]
									.containsKey(cdsId);
						}
						if (isContainCDSId) {
							float f = queryNode.mergeMaps[minSizeListNumber].get(cdsId);
							for (int l = 0; l < resultIntList.size(); l++) {
								int mergeIndex = resultIntList.get(l);
								float tempSorce = queryNode.mergeMaps[mergeIndex].get(cdsId);
								f = (f > tempSorce) ? tempSorce
										: f;
							}
							queryNode.rl.getIdList().add(cdsId);
							queryNode.rl.getScoreList().add(f);
						}
					}
					return;
				} else {
					// Without usable maps, an id from the base child survives if every other
					// non-filter child's id list contains it, and it gets the lowest of its
					// scores. Example: base {A 0.7, B 0.2} and other {B 0.5, A 0.9, C 1.0} give A
					// 0.7 and B 0.2, in the base's order. Results are appended to the node's
					// existing rl.
					int basicSize = queryNode.childList.get(minSizeListNumber).rl
							.getIdList().size();
					for (int i = 0; i < basicSize; i++) {
						CDSId cdsId = queryNode.childList.get(minSizeListNumber).rl
								.getIdList().get(i);
						boolean isContainCDSId = true;
						float f = 0;
						int cdsIdIndex = 0;
						for (int j = 0; j < resultIntList.size(); j++) {
							isContainCDSId &= queryNode.childList.get(resultIntList.get(j)).rl
									.getIdList().contains(cdsId);
						}
						if (isContainCDSId) {
								f = queryNode.childList.get(minSizeListNumber).rl
										.getScoreList().get(i);
								// Each other child's score is found with indexOf on its id list,
								// so every lookup is linear in that list's length.
								for (int l = 0; l < resultIntList.size(); l++) {
									cdsIdIndex = queryNode.childList.get(resultIntList.get(l)).rl
											.getIdList().indexOf(cdsId);
									float fTemp = queryNode.childList.get(resultIntList.get(l)).rl
											.getScoreList().get(cdsIdIndex);
									f = (f > fTemp) ? fTemp
											: f;
								}
							queryNode.rl.getIdList().add(cdsId);
							queryNode.rl.getScoreList().add(f);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs bTreeFilter for one filter condition on its own thread, against the candidate rl it was
	 * given. The parent joins all filter threads before reading their maps.
	 */
	private class FilterThread extends Thread{
		private ResultList alternativeResult;
		private QueryNode queryNode;
		/**
		 * Set by run to the filter result, or to null when bTreeFilter failed. mergeBTreeFilter
		 * replaces null with an empty map and may prune entries in place.
		 */
		private LinkedHashMap<String, Float> alternativeMap;
		
		public LinkedHashMap<String, Float> getAlternativeMap() {
			return alternativeMap;
		}
		public void setAlternativeMap(LinkedHashMap<String, Float> alternativeMap) {
			this.alternativeMap = alternativeMap;
		}
		public ResultList getAlternativeResult() {
			return alternativeResult;
		}
		public void setAlternativeResult(ResultList alternativeResult) {
			this.alternativeResult = alternativeResult;
		}
		public QueryNode getQueryNode() {
			return queryNode;
		}
		public void setQueryNode(QueryNode queryNode) {
			this.queryNode = queryNode;
		}
		@Override
		public void run() {
			long s1 = System.currentTimeMillis();
			// The map is written from this thread, and the parent reads it only after join, which
			// makes the write visible there.
			alternativeMap = bTreeFilter(alternativeResult, queryNode);
			long s2 = System.currentTimeMillis();
			log.info("Time for filter thread "+queryNode.op1+queryNode.elementvalue+" is "+(s2-s1));
		}
		
	}
/**
 * Returns a new map and leaves the input unchanged. Example: {a 0.2, b 0.9} becomes {b 0.9, a
 * 0.2}. Equal values keep their relative order, because Collections.sort is stable.
 */
private LinkedHashMap sortByValue(LinkedHashMap<String, Float> map){
		
		List list = new LinkedList(map.entrySet());
	     // sort the entries by value, highest first
	     Collections.sort(list, new Comparator() {
	          public int compare(Object o1, Object o2) {
	             return -((Comparable) ((Map.Entry) (o1)).getValue())
	                                .compareTo(((Map.Entry) (o2)).getValue());
	          }
	     });

	    // LinkedHashMap keeps the sorted order
	    LinkedHashMap<String, Float> result = new LinkedHashMap<String, Float>();
    	for (Iterator it = list.iterator(); it.hasNext();) {
	           Map.Entry<String, Float> entry = (Map.Entry) it.next();
	           result.put(entry.getKey(), entry.getValue());
	    } 
		return result;
	}
	
	/**
	 * True when the first index definition for the key carries a primarykey plugin property, or
	 * when the CTS's primary key holds this feature and nothing else. Example: primary key [id]
	 * with feature id gives true; [id, version] gives false unless the index definition is marked
	 * primarykey.
	 */
	private boolean isPrimaryKeySearch(String ctsName, String featureName,CTS cts){
		if(SearchEngine_Impl.featureDefinitionMap.containsKey(ctsName+"_"+featureName)&&!(SearchEngine_Impl.featureDefinitionMap.get(ctsName+"_"+featureName).isEmpty())&&SearchEngine_Impl.featureDefinitionMap.get(ctsName+"_"+featureName).get(0).getPluginProp().containsKey("primarykey")){
				return true;
		}else if(cts.getPrimaryKey()!=null&&cts.getPrimaryKey().contains(featureName)&&cts.getPrimaryKey().size()==1){
				return true;
		}
		return false;
	}
}
