/*
 * Runs searches described by XML requests against the repository and returns ResultList objects.
 * Each service call parses the request into a QueryTree. A root without conditions either lists
 * the CDS ids of the named CTS or is answered by searchFunction; a root with conditions goes
 * through QueryOptimizer and QueryExecuter. The results are then reversed for descending order-by,
 * cut to the requested size, stripped of trailing zero-score items and tagged with view features
 * and the CTS name. Aggregates use an index searcher when the feature's first index definition
 * names the BTreeIndex plugin and otherwise read every CDS; the constructor fills static lookup
 * maps keyed by "ctsName_featureName" and registers two task-model listeners that keep them
 * current, so every instance reads and writes the same maps.
 */
package udms.core.search.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import udms.core.plugins.analyzer.Analyzer;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.plugins.impl.BasePluginPool;
import udms.core.plugins.searcher.AbstractBTreeSearcher;
import udms.core.plugins.searcher.Searcher;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.TaskDefinitionType;
import udms.core.process.model.api.TaskModelEvent;
import udms.core.process.model.api.TaskModelEventType;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.api.TaskModelListener;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.api.QName;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.ServerRepository;
import udms.core.repository.impl.primitivevaluetype.DecimalValueType;
import udms.core.repository.impl.primitivevaluetype.IntegerValueType;
import udms.core.search.api.ResultList;
import udms.core.search.api.SearchEngine;

public class SearchEngine_Impl implements SearchEngine {
	/**
	 * Handed out by getResultList; no method in this class assigns it another list.
	 */
	private ResultList lastrl = new ResultList();
	private BaseTaskModel taskModel;
	private BasePluginPool pluginPool;
	private BaseTypeManager typeManager;
	private ServerRepository repository;
	/**
	 * Optimized query trees stored by addPrepareMap under a random UUID and read back by
	 * service(UUID, List); nothing in this class removes an entry.
	 */
	public static Map<UUID, QueryTree> queryTreePrepareMap = new HashMap<UUID, QueryTree>();
	/**
	 * Key is ctsName + "_" + featureName. The value holds searchers built from index definitions
	 * that take the feature as input, and analyzers whose definitions list the feature as an
	 * output. initFeaturePluginMap gives every feature of every CTS an entry, even when both lists
	 * are empty. Function searches use searchers.get(0).
	 */
	public static Map<String, RelatedPlugin> featurePluginMap = new HashMap<String, RelatedPlugin>();
	/**
	 * Same key as featurePluginMap, holding the index definitions that take the feature as input.
	 * An entry exists only when at least one such definition was found. searchFunction checks the
	 * first definition's plugin name to choose between the index path and a full read.
	 */
	public static Map<String, List<IndexDefinition>> featureDefinitionMap = new HashMap<String, List<IndexDefinition>>();
	/**
	 * Maps "ctsName_inputFeature" to the "ctsName_outputFeature" keys of every analysis that reads
	 * that input. Outputs are appended without a duplicate check, so one output key can appear
	 * more than once.
	 */
	public static Map<String, List<String>> analysisInOutMap = new HashMap<String, List<String>>();
	private static Logger log = Logger.getLogger(SearchEngine_Impl.class);
	/**
	 * Translates an index plugin name into a searcher plugin name; a null answer means the index
	 * has no searcher and none is created.
	 */
	private PluginMapping pluginMapping = new PluginMapping(
			"conf/PluginMapping.xml");
	private TaskModelListener myTaskModelIndexListener;
	private TaskModelListener myTaskModelAnalysisListener;
	private IdGenerator idGenerator;

	/**
	 * The fields are assigned before initFeaturePluginMap runs because it reads typeManager,
	 * taskModel, pluginPool, pluginMapping and repository. The maps are filled before the
	 * listeners are registered, so listener events update maps that are already populated.
	 */
	public SearchEngine_Impl(BaseTaskModel taskModel, BasePluginPool pluginPool,
			BaseTypeManager typeManager, ServerRepository repository) {
		this.taskModel = taskModel;
		this.pluginPool = pluginPool;
		this.typeManager = typeManager;
		this.repository = repository;
		this.idGenerator = repository.getIdGenerator();
		myTaskModelIndexListener = new SearchTaskModelIndexListener();
		myTaskModelAnalysisListener = new SearchTaskModelAnalysisListener();
		// Anything thrown inside this block is printed and swallowed. If initFeaturePluginMap
		// throws, neither listener is registered, and the maps keep whatever entries were added
		// before the failure.
		try {
			initFeaturePluginMap();
			this.taskModel.registerListener(myTaskModelIndexListener,
					TaskDefinitionType.Index);
			this.taskModel.registerListener(myTaskModelAnalysisListener,
					TaskDefinitionType.Analysis);
		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace();
		} catch (CTSNotFoundException e) {
			e.printStackTrace();
		} catch (DefinitionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Leaves taskModel, pluginPool, typeManager and repository null and builds no map entries.
	 */
	public SearchEngine_Impl() {
		log.info("An empty SearchEngine!");
	}

	/**
	 * @see udms.core.search.api.SearchEngine
	 */
	@Override
	public ResultList service(InputStream xmlSearchFormat) throws Exception {
		// The three timestamps split the logged time into parsing (s1 to s2) and everything after
		// parsing (s2 to s3).
		long s1 = System.currentTimeMillis();
		ResultList resultList = new ResultList();
		QueryTree qTree = new QueryTree();
		QueryParser qParser = new QueryParser();
		qParser.executeParser(xmlSearchFormat, repository, typeManager);
		qTree = qParser.domTree;
		long s2 = System.currentTimeMillis();
		// A root with no child conditions selects the whole CTS. It is either listed with topn as
		// the count limit, or handed to searchFunction for an aggregate or order-by.
		if (qTree.root.childList.isEmpty()) {
			if (!qTree.root.haveFunction) {
				QName qCtsName = new QName();
				qCtsName.fromString(qTree.root.ctsname);
				List<CDSId> cdsIdList = repository.listCDSbyCTS(
						typeManager.getCTSByName(qCtsName), null, false, null,
						false, qTree.root.topn);
				for (CDSId cdsId : cdsIdList) {
					resultList.getIdList().add(cdsId);
				}
			} else if (qTree.root.haveFunction) {
				resultList = searchFunction(qTree);
			} else {
				log.error("invalid query!");
			}
		} else {
			// The optimizer returns a rewritten tree. The executer then runs that tree, not the
			// parsed one, against the repository and the task model.
			QueryOptimizer qOptimizer = new QueryOptimizer(qTree);
			qOptimizer.optimize();
			qTree = qOptimizer.getOptimizeResult();
			QueryExecuter qProcessor = new QueryExecuter();
			qProcessor.execute(qTree, repository, typeManager, taskModel);
			resultList = qProcessor.getResultList();

		}

		// if the searchfunction is order-by desc, reverse the result first.
		if (qTree.root.haveFunction
				&& qTree.root.searchFunction.equals(SearchFunction.ORDERBY)) {
			// A false sort.get(0) means descending. The BTreeIndex order-by path asks the searcher
			// for descending order itself and then sets sort.get(0) to true, so that result is not
			// reversed again here. Only the traversal path, which builds ascending order, gets
			// reversed.
			if (!qTree.root.sort.get(0)) {
				resultList.setIdList(backList(resultList.getIdList()));
			}
			// Cleared because the order-by answer is the id list itself; searchFunction attaches
			// no function name or value for ORDERBY.
			resultList.setHaveSearchFunction(false);
		}
		// limit the result; the score list is cut along with the ids so both stay aligned.
		if (resultList.getIdList().size() > qTree.root.topn) {
			// The subList view is copied into a new ArrayList so the zero-score removals below
			// work on an independent list rather than on a view of the old one.
			resultList.setIdList(new ArrayList<CDSId>(resultList.getIdList()
					.subList(0, qTree.root.topn)));
		}
		if (resultList.getScoreList().size() > qTree.root.topn) {
			resultList.setScoreList(new ArrayList<Float>(resultList
					.getScoreList().subList(0, qTree.root.topn)));
		}
		// get rid of the items which have score equal to 0
		if (!resultList.getScoreList().isEmpty()) {
			// Walks back from the end and stops at the first nonzero score, so only a trailing run
			// of zeros goes. For example, scores [0.8, 0, 0.5, 0, 0] lose the last two entries and
			// keep the middle zero. Removing the same index from both lists relies on ids and
			// scores being aligned position by position.
			for (int i = resultList.getScoreList().size() - 1; i >= 0; i--) {
				if (resultList.getScoreList().get(i) == 0) {
					resultList.getIdList().remove(i);
					resultList.getScoreList().remove(i);
				} else {
					break;
				}
			}
		}
		// set the search returning view features
		if (qTree.root.viewfeatures != null) {
			resultList.setViewFeatures(qTree.root.viewfeatures);
		}
		// set ctsName as an extra information
		resultList.setCtsName(qTree.root.ctsname);
		long s3 = System.currentTimeMillis();
		log.info("Parser Time is: " + ((s2 - s1)));
		log.info("Executer Time is: " + ((s3 - s2)));
		return resultList;
	}

	/**
	 * @see udms.core.search.api.SearchEngine
	 */
	@Override
	public ResultList service(UUID prepareId, List<String> queryItems)
			throws Exception {
		ResultList resultList = new ResultList();
		QueryTree qTree = new QueryTree();
		try {
			// The stored tree is cloned so that completePrepareQueryTree writes values into the
			// copy.
			qTree = (QueryTree) queryTreePrepareMap.get(prepareId).clone();
		} catch (IndexOutOfBoundsException e) {
			log.error("There is no such prepare information!");
		}
		// The placeholders are filled in a copy, so the stored tree keeps its indexes for the
		// next run.
		completePrepareQueryTree(qTree.root, queryItems);
		// The prepared tree was optimized once in addPrepareMap, so this path only resolves the
		// filled tree against the repository and executes it, with no optimizer step.
		QueryParser qParser = new QueryParser();
		qParser.excutePrepareParser(qTree, repository);
		QueryExecuter queryProcessor = new QueryExecuter();
		queryProcessor.execute(qTree, repository, typeManager, taskModel);
		resultList = queryProcessor.getResultList();
		// Scores are cut only when the id list was longer than topn. This path does not remove
		// zero scores or set view features and the CTS name.
		if (resultList.getIdList().size() > qTree.root.topn) {
			resultList.setIdList(new ArrayList<CDSId>(resultList.getIdList()
					.subList(0, qTree.root.topn)));
			if (resultList.getScoreList().size() > qTree.root.topn) {
				resultList.setScoreList(new ArrayList<Float>(resultList
						.getScoreList().subList(0, qTree.root.topn)));
			}
		}

		return resultList;
	}

	/**
	 * Parses with domParser, which gets no repository, then optimizes once and stores the tree.
	 * Each condition leaf's elementvalue holds an integer index into the value list later passed
	 * to service(UUID, List).
	 */
	public UUID addPrepareMap(InputStream xmlSearchFormat) throws Exception {
		QueryTree qTree = new QueryTree();
		QueryParser qParser = new QueryParser();
		qParser.domParser(xmlSearchFormat, typeManager);
		qTree = qParser.domTree;
		QueryOptimizer qOptimizer = new QueryOptimizer(qTree);
		qOptimizer.optimize();
		qTree = qOptimizer.getOptimizeResult();
		// The random UUID is the only handle to the stored tree and must be kept by the caller to
		// run the prepared query.
		UUID prepareId = UUID.randomUUID();
		queryTreePrepareMap.put(prepareId, qTree);
		return prepareId;
	}

	/**
	 * @see udms.core.search.api.SearchEngine
	 */
	@Override
	public byte[] service2(InputStream xmlSearchFormat) throws Exception {
		return null;

	}

	/**
	 * To reset the queryTree depend on the input List<String> which maintained
	 * by queryTreePrepareMap
	 * 
	 * @param qNode
	 * @param queryItems
	 */
	public void completePrepareQueryTree(QueryNode qNode,
			List<String> queryItems) {
		// Recurses through inner nodes and fills only leaves. A leaf's elementvalue is parsed as
		// an index into queryItems; for example, "1" with items ["a", "b"] becomes "b". Brother
		// nodes hold their own indexes and are replaced the same way. An index at or beyond the
		// list size is logged and the leaf is left unchanged. A non-numeric elementvalue makes
		// Integer.valueOf throw NumberFormatException.
		if (!qNode.childList.isEmpty()) {
			for (QueryNode q : qNode.childList) {
				completePrepareQueryTree(q, queryItems);
			}

		} else {
			if (Integer.valueOf(qNode.elementvalue) >= queryItems.size()) {
				log.info("The Search Items is out of prepare Items!");
			} else {
				qNode.elementvalue = queryItems.get(Integer
						.valueOf(qNode.elementvalue));
				if (!qNode.brotherList.isEmpty()) {
					for (QueryNode q : qNode.brotherList) {
						q.elementvalue = queryItems.get(Integer
								.valueOf(q.elementvalue));
					}
				}
			}
		}
	}

	public ResultList getResultList() {
		return lastrl;
	}

	/**
	 * Intrude the featurePluginMap which contains the guide of searching and
	 * processing all information of the index plugin as in memory.
	 * 
	 * @throws CTSNotFoundException
	 * @throws NameSpaceNotFoundException
	 * @throws DefinitionException
	 */
	public void initFeaturePluginMap() throws NameSpaceNotFoundException,
			CTSNotFoundException, DefinitionException {
		// Visits every CTS and each of its features. For each feature it collects the matching
		// index and analysis definitions, records analysis input-to-output keys, creates searchers
		// and analyzers, and stores one RelatedPlugin per feature.
		List<QName> ctsnames = typeManager.listAllCTSName();
		for (int i = 0; i < ctsnames.size(); i++) {
			String ctsName = ctsnames.get(i).toString();
			/**
			 * get the featuremap which contains the features related to the
			 * cts/.
			 */
			Map<String, FeatureType> featureMap = typeManager.getCTSByName(
					ctsnames.get(i)).getFeatures();
			Set<Entry<String, FeatureType>> entrySet = featureMap.entrySet();
			for (Entry<String, FeatureType> entry : entrySet) {
				String featureName = entry.getKey().toString();
				List<IndexDefinition> indexDefinitions = new ArrayList<IndexDefinition>();
				List<AnalysisDefinition> analysisDefinitions = new ArrayList<AnalysisDefinition>();
				/**
				 * get the indexdefinitions and analysis definitons of features
				 */
				try {
					// Both definition lists are fetched from the task model again for every
					// feature. The casts assume that getDefinitions returns only IndexDefinition
					// and AnalysisDefinition objects for these names.
					List<Definition> allIndexDefinitions = taskModel
							.getDefinitions("IndexDefinition");

					for (Definition definition : allIndexDefinitions) {
						IndexDefinition indexDefinition = (IndexDefinition) definition;
						if (indexDefinition.getCTSName().equals(
								ctsnames.get(i).toString())
								&& indexDefinition.getInputFeatures().contains(
										featureName)) {
							indexDefinitions.add(indexDefinition);
						}
					}
					List<Definition> allAnalysisDefinitions = taskModel
							.getDefinitions("AnalysisDefinition");
					for (Definition definition : allAnalysisDefinitions) {
						AnalysisDefinition analysisDefinition = (AnalysisDefinition) definition;
						// An analysis is kept for this feature when the feature is one of its
						// outputs, because analyzers are registered under the features they
						// produce.
						if (analysisDefinition.getCTSName().equals(
								ctsnames.get(i).toString())
								&& analysisDefinition.getOutputFeatures()
										.contains(featureName)) {
							analysisDefinitions.add(analysisDefinition);
						}
						// This test is separate from the one above, because one analysis may both
						// read and write the feature. For example, an analysis on CTS "doc"
						// reading "text" and writing "lang" and "topic" adds "doc_lang" and
						// "doc_topic" to the list under "doc_text".
						if (analysisDefinition.getCTSName().equals(
								ctsnames.get(i).toString())
								&& analysisDefinition.getInputFeatures()
										.contains(featureName)) {
							if (analysisInOutMap.containsKey(ctsName + "_"
									+ featureName)) {
								for (String afeature : analysisDefinition
										.getOutputFeatures()) {
									analysisInOutMap.get(
											ctsName + "_" + featureName).add(
											ctsName + "_" + afeature);
								}
							} else {
								List<String> featuresList = new ArrayList<String>();
								for (String afeature : analysisDefinition
										.getOutputFeatures()) {
									featuresList.add(ctsName + "_" + afeature);
								}
								analysisInOutMap.put(ctsName + "_" + featureName,
										featuresList);
							}
						}
					}
				} catch (TaskModelException tme) {
					log.warn("There is no index/search support to  feature:"
							+ featureName + "!");
				}
				// Fresh lists for each feature, so two features indexed by the same definition get
				// separate searcher instances.
				List<Searcher> searchers = new ArrayList<Searcher>();
				List<Analyzer> analyzer = new ArrayList<Analyzer>();
				/**
				 * Intrude the featureDefinitionMap, according to the stored
				 * indexdefinitions information, according to the stored
				 * indexdefintions' information, we created the instance of
				 * searchers and add them into featurepuglinmap
				 */
				if (!indexDefinitions.isEmpty()) {
					// Stored only when non-empty, which lets searchFunction use containsKey plus a
					// non-empty check to decide whether an index exists.
					featureDefinitionMap.put(ctsnames.get(i).toString() + "_"
							+ featureName, indexDefinitions);
					for (IndexDefinition indexDefinition : indexDefinitions) {
						try {
							// A failure to create one searcher is logged and the loop moves on to
							// the next definition. The searcher list can therefore be shorter than
							// the definition list, and positions in the two lists need not line
							// up.
							if (pluginMapping.getSearcherName(indexDefinition
									.getPluginName()) != null) {
								searchers.add(pluginPool.getNewSearcher(
										pluginMapping
												.getSearcherName(indexDefinition
														.getPluginName()),
										indexDefinition));
							} else
								log.info("There is no search plugin under index : "
										+ indexDefinition.getDefinitionID());
						} catch (PluginPoolException e) {
							log.info("The searcher in " + ctsnames.get(i)
									+ " " + featureName
									+ "maybe wrong!");
							log.error(e.getMessage(), e);
						} catch (Throwable t) {
							log.error(t.getMessage(), t);
						}
					}
				}
				/**
				 * according to the stored analysis' definition information, we
				 * created the instance of analyzers and add them into
				 * featurepuglinmap
				 */
				if (!analysisDefinitions.isEmpty()) {
					for (AnalysisDefinition analysisDefinition : analysisDefinitions) {
						try {
							// Analyzers are requested by the definition's own plugin name, with no
							// pluginMapping lookup, and receive the repository.
							analyzer.add(pluginPool.getNewAnalyzer(
									analysisDefinition.getPluginName(),
									analysisDefinition, repository));
						} catch (PluginPoolException e) {
							log.error(e.getMessage(), e);
						} catch (Throwable t) {
							log.error(t.getMessage(), t);
						}
					}
				}
				RelatedPlugin relatedPlugin = new RelatedPlugin(searchers,
						analyzer);
				// put replaces any earlier entry for the same key, so running this method again
				// rebuilds each feature's plugin lists. featureDefinitionMap entries for features
				// that no longer have definitions are not replaced.
				featurePluginMap.put(ctsnames.get(i).toString() + "_"
						+ featureName, relatedPlugin);
			}

		}
	}

	/**
	 * Keeps featureDefinitionMap and featurePluginMap in step with index definitions. ADD
	 * registers one new searcher under every input feature of the definition. An UPDATE that puts
	 * the definition into delete state removes its searchers and definitions from every key.
	 */
	private class SearchTaskModelIndexListener implements TaskModelListener {
		/**
		 * processing the added and deleted definition's operation when the task
		 * model is modified.
		 */
		@Override
		public void process(TaskModelEvent event) {
			try {
				if (event.getType() == TaskModelEventType.ADD) {
					// The cast assumes that events reaching this listener name index definitions,
					// since it is registered for TaskDefinitionType.Index.
					IndexDefinition indexDefinition = (IndexDefinition) taskModel
							.getDefinition(event.getName());
					if (pluginMapping
							.getSearcherName(indexDefinition.getPluginName()) != null) {
						// One Searcher instance is shared by all the input-feature keys of this
						// definition. initFeaturePluginMap, by contrast, builds a separate
						// searcher for each feature.
						Searcher searcher = pluginPool.getNewSearcher(
								pluginMapping.getSearcherName(indexDefinition
										.getPluginName()), indexDefinition);
						String ctsName = indexDefinition.getCTSName();
						for (String featurename : indexDefinition
								.getInputFeatures()) {
							String key = ctsName + "_" + featurename;
							if (featureDefinitionMap.containsKey(key)) {
								featureDefinitionMap.get(key).add(
										indexDefinition);
							} else {
								List<IndexDefinition> indexDefinitions = new ArrayList<IndexDefinition>();
								indexDefinitions.add(indexDefinition);
								featureDefinitionMap.put(key, indexDefinitions);
							}
							// A key with no RelatedPlugin yet gets one with an empty analyzer
							// list, matching the shape that initFeaturePluginMap creates.
							if (featurePluginMap.containsKey(key)) {
								featurePluginMap.get(key).searchers
										.add(searcher);
							} else {
								List<Searcher> searchers = new ArrayList<Searcher>();
								searchers.add(searcher);
								List<Analyzer> analyzers = new ArrayList<Analyzer>();
								RelatedPlugin relatedPlugin = new RelatedPlugin(
										searchers, analyzers);
								featurePluginMap.put(key, relatedPlugin);
							}
						}
					} else {
						log.info("There is no search plugin under index : "
								+ indexDefinition.getDefinitionID());
					}
				} else if (event.getType() == TaskModelEventType.UPDATE) {
					// Only a definition whose general state is delete is removed; updates in any
					// other state change nothing but a log line.
					if (taskModel.getTaskDefinition(event.getName())
							.getDefinitionState().getDefinitionGeneralState()
							.isDeleteState()) {
						String indexDefinitionId = event.getName();
						String ctsFeatureName = "";
						for (Entry<String, RelatedPlugin> featurePluginEntry : featurePluginMap
								.entrySet()) {
							ctsFeatureName = featurePluginEntry.getKey();
							RelatedPlugin relatedPlugin = featurePluginEntry
									.getValue();
							// After remove(j), the next searcher shifts into slot j, and j-- makes
							// the loop check that slot again. For example, with searchers [A, B]
							// and A matching, j returns to 0 and B is examined. The i-- in the
							// definition loop works the same way.
							for (int j = 0; j < relatedPlugin.searchers.size(); j++) {
								if ((relatedPlugin.searchers.get(j)
										.getIndexDef().getDefinitionID())
										.equals(indexDefinitionId)) {
									// featureDefinitionMap has this key whenever a searcher exists
									// under it, because both the ADD branch and
									// initFeaturePluginMap add the definition alongside the
									// searcher.
									for (int i = 0; i < featureDefinitionMap
											.get(ctsFeatureName).size(); i++) {
										IndexDefinition indeDefinition = featureDefinitionMap
												.get(ctsFeatureName).get(i);
										if (indeDefinition.getDefinitionID()
												.equals(indexDefinitionId)) {
											featureDefinitionMap
													.get(ctsFeatureName)
													.remove(i);
											i--;
										}
									}
									relatedPlugin.searchers.remove(j);
									j--;
								}
							}
						}
					} else {
						log.info("TaskModel getTaskDefinition "
								+ event.getName() + "is Failed!");
					}
				}
			} catch (DefinitionNotFoundException e) {
				e.printStackTrace();
			} catch (DefinitionException e) {
				e.printStackTrace();
			} catch (PluginPoolException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}

		}
	}

	/**
	 * Keeps analysisInOutMap and featurePluginMap in step with analysis definitions. ADD records
	 * input-to-output keys and attaches one analyzer under every output feature. An UPDATE into
	 * delete state removes the analyzer from every key and removes those keys from the input
	 * lists.
	 */
	private class SearchTaskModelAnalysisListener implements TaskModelListener {
		/**
		 * processing the added and deleted definition's operation when the task
		 * model is modified.
		 */
		@Override
		public void process(TaskModelEvent event) {
			try {
				// ADD attaches the analyzer under its output features and maps each input
				// feature to them, as initFeaturePluginMap does.
				if (event.getType() == TaskModelEventType.ADD) {
					AnalysisDefinition analysisDefinition = (AnalysisDefinition) taskModel
							.getDefinition(event.getName());
					// The analyzer is created from the definition's plugin name directly, with no
					// pluginMapping lookup, and receives the repository.
					Analyzer analyzer = pluginPool.getNewAnalyzer(taskModel
							.getDefinition(event.getName()).getPluginName(),
							analysisDefinition, repository);
					String ctsName = analysisDefinition.getCTSName();
					for (String featurename : analysisDefinition
							.getInputFeatures()) {
						if (!analysisInOutMap.containsKey(ctsName + "_" + featurename)) {
							analysisInOutMap.put(ctsName + "_" + featurename, new ArrayList<String>());
						}
						for (String afeature : analysisDefinition.getOutputFeatures()) {
							analysisInOutMap.get(ctsName + "_" + featurename).add(ctsName + "_" + afeature);
						}
					}
					for (String featurename : analysisDefinition
							.getOutputFeatures()) {
						String key = ctsName + "_" + featurename;
						if (featurePluginMap.containsKey(key)) {
							// The same Analyzer instance is shared by all output-feature keys of
							// this definition.
							featurePluginMap.get(key).analyzers.add(analyzer);
						} else {
							List<Searcher> searchers = new ArrayList<Searcher>();
							List<Analyzer> analyzers = new ArrayList<Analyzer>();
							analyzers.add(analyzer);
							RelatedPlugin relatedPlugin = new RelatedPlugin(
									searchers, analyzers);
							featurePluginMap.put(key, relatedPlugin);
						}
					}
				} else if (event.getType() == TaskModelEventType.UPDATE) {
					// Unlike the index listener, updates that are not deletes are ignored
					// silently.
					if (taskModel.getTaskDefinition(event.getName())
							.getDefinitionState().getDefinitionGeneralState()
							.isDeleteState()) {
						String analysisDefinitionId = event.getName();
						String ctsFeatureName = "";
						for (Entry<String, RelatedPlugin> featurePluginEntry : featurePluginMap
								.entrySet()) {
							ctsFeatureName = featurePluginEntry.getKey();
							RelatedPlugin relatedPlugin = featurePluginEntry
									.getValue();
							// Matching analyzers are removed under every key. The key string is
							// also removed from the lists of the analysis's input features.
							for (int j = 0; j < relatedPlugin.analyzers.size(); j++) {
								if (relatedPlugin.analyzers.get(j)
										.getAnalysisDefinition()
										.getDefinitionID().equals(
												analysisDefinitionId)) {
									// The matched analyzer's definition is read before remove(j),
									// because the cleanup needs its CTS name and input features.
									// For example, while scanning key "doc_lang", an analysis
									// reading "text" has "doc_lang" removed from the list under
									// "doc_text". List.remove(Object) drops only the first
									// occurrence.
									for (String inputFeature : relatedPlugin.analyzers
											.get(j).getAnalysisDefinition()
											.getInputFeatures()) {
										List<String> outputKeys = analysisInOutMap
												.get(relatedPlugin.analyzers.get(j)
														.getAnalysisDefinition()
														.getCTSName()
														+ "_" + inputFeature);
										if (outputKeys != null) {
											outputKeys.remove(ctsFeatureName);
										}
									}
									relatedPlugin.analyzers.remove(j);
									j--;
								}
							}
						}
					}
				}
			} catch (DefinitionNotFoundException e) {
				e.printStackTrace();
			} catch (DefinitionException e) {
				e.printStackTrace();
			} catch (PluginPoolException e) {
				e.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}

		}
	}

	/**
	 * Transfer from @InputStream@ to @String@ for convenience to other works
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		// Reads one byte at a time until read returns -1. The bytes are decoded with the platform
		// default charset, and the stream is left open.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i = -1;
		while ((i = is.read()) != -1) {
			baos.write(i);
		}
		return baos.toString();
	}

	/**
	 * Process the function search. According to the guide stored in
	 * PluginMapping.xml and featurePluginMap and featureDefinitionMap, we could
	 * choose the most appropriate search plugin and tasks. Some functions like
	 * sum、avg、countdistinct etc. are taken over by the index plugin. In
	 * Addition, if there is no such function implemented in the index plugin,
	 * the core component will take over the query and get the value mainly by
	 * method of traverse.
	 * 
	 * @param qTree
	 * @return
	 * @throws Exception
	 */
	private ResultList searchFunction(QueryTree qTree) throws Exception {
		ResultList resultList = new ResultList();
		// Used by ORDERBY to turn the string ids returned by the BTree searcher into CDSId
		// objects.
		IdGenerator idGenerator = repository.getIdGenerator();
		QName qCtsName = new QName(qTree.root.ctsname);
		CTS cts = typeManager.getCTSByName(qCtsName);
		String columnFeature = null;
		FeatureType ft = null;
		Class type = null;
		List<PrimitiveValueType> primitiveValueTypes = new ArrayList<PrimitiveValueType>();
		PrimitiveValueType countPrimitiveValueType = null;
		// If function like COUNTSTAR needs no columnList is needed.
		if (qTree.root.columnList != null) {
			columnFeature = qTree.root.columnList.get(0);
			ft = cts.getFeatureTypeByName(columnFeature);
			type = ft.getValueType().getPrimitiveValueType().getType();
		}
		// Marks the list as a function result; service clears the flag again for ORDERBY.
		resultList.setHaveSearchFunction(true);
		switch (qTree.root.searchFunction) {
		// AVG: calculate the average value of specified feature.
		case AVG:
			// exists searchers and its pluginName is BTreeIndex, through the
			// searcher to fulfill the search.
			if (featureDefinitionMap.containsKey(qTree.root.ctsname + "_"
					+ columnFeature)
					&& !featureDefinitionMap.get(
							qTree.root.ctsname + "_" + columnFeature).isEmpty()
					&& featureDefinitionMap
							.get(qTree.root.ctsname + "_" + columnFeature)
							.get(0).getPluginName().equals("BTreeIndex")) {
				if (featureDefinitionMap
						.get(qTree.root.ctsname + "_" + columnFeature).get(0)
						.getPluginName().equals("BTreeIndex")) {
					Searcher searcher = featurePluginMap.get(
							qTree.root.ctsname + "_" + columnFeature).searchers
							.get(0);
					if (searcher instanceof AbstractBTreeSearcher) {
						qTree.root.functionResult = ((AbstractBTreeSearcher) searcher)
								.avgSearch(
										ft.getValueType()
												.getPrimitiveValueType(), null,
										false, null, false, null);
					}
				}
			}
			// no such searcher, to get the value through reader directly.
			else {
				// Traversal path: every CDS of the CTS is read and null feature values are
				// skipped. Value types other than Integer, Double, BigDecimal and Float leave
				// functionResult unchanged.
				List<CDSId> cdsIdList = repository
						.listCDSbyCTS(typeManager.getCTSByName(qCtsName));
				cts = typeManager.getCTSByName(qCtsName);
				if (type.equals(Integer.class)) {
					Integer sumInteger = 0;
					int count = 0;
					for (int i = 0; i < cdsIdList.size(); i++) {
						CDSId cdsId = cdsIdList.get(i);
						Object object = repository.read(cdsId).getFeature(
								columnFeature);
						if (object != null) {
							// The Integer sum wraps on overflow, and the average uses integer
							// division, so values 1 and 2 give 3 / 2 = 1. With no values the
							// result is 0.
							sumInteger += (Integer) object;
							count++;
						}
					}
					if (count != 0) {
						qTree.root.functionResult = sumInteger / count;
					} else {
						qTree.root.functionResult = 0;
					}
				} else if (type.equals(Double.class)) {
					Double sumDouble = 0d;
					int count = 0;
					for (int i = 0; i < cdsIdList.size(); i++) {
						CDSId cdsId = cdsIdList.get(i);
						Object object = repository.read(cdsId).getFeature(
								columnFeature);
						if (object != null) {
							sumDouble += (Double) object;
							count++;
						}
					}
					if (count != 0) {
						qTree.root.functionResult = sumDouble / count;
					} else {
						qTree.root.functionResult = 0d;
					}
				} else if (type.equals(BigDecimal.class)) {
					BigDecimal sumDecimal = new BigDecimal(0);
					int count = 0;
					for (int i = 0; i < cdsIdList.size(); i++) {
						CDSId cdsId = cdsIdList.get(i);
						Object object = repository.read(cdsId).getFeature(
								columnFeature);
						if (object != null) {
							sumDecimal = sumDecimal.add((BigDecimal) object);
							count++;
						}
					}
					if (count != 0) {
						// A quotient that does not terminate, for example a sum of 1 over 3
						// values, is rounded to DECIMAL128 precision.
						qTree.root.functionResult = new DecimalValueType().divide(sumDecimal, count);
					} else {
						// With no values the result is the zero BigDecimal the sum started from.
						qTree.root.functionResult = sumDecimal;
					}
				} else if (type.equals(Float.class)) {
					Float sumFloat = 0f;
					int count = 0;
					for (int i = 0; i < cdsIdList.size(); i++) {
						CDSId cdsId = cdsIdList.get(i);
						Object object = repository.read(cdsId).getFeature(
								columnFeature);
						if (object != null) {
							sumFloat += (Float) object;
							count++;
						}
					}
					if (count != 0) {
						qTree.root.functionResult = sumFloat / count;
					} else {
						qTree.root.functionResult = 0f;
					}
				}
			}
			// The reported type is the feature's own type, so an Integer average is reported as
			// Integer, matching its truncated value.
			primitiveValueTypes.add(ft.getValueType().getPrimitiveValueType());
			resultList.setPrimitiveValueType(primitiveValueTypes);
			break;

		case SUM:
			if (featureDefinitionMap.containsKey(qTree.root.ctsname + "_"
					+ columnFeature)
					&& !featureDefinitionMap.get(
							qTree.root.ctsname + "_" + columnFeature).isEmpty()
					&& featureDefinitionMap
							.get(qTree.root.ctsname + "_" + columnFeature)
							.get(0).getPluginName().equals("BTreeIndex")) {
				if (featureDefinitionMap
						.get(qTree.root.ctsname + "_" + columnFeature).get(0)
						.getPluginName().equals("BTreeIndex")) {
					Searcher searcher = featurePluginMap.get(
							qTree.root.ctsname + "_" + columnFeature).searchers
							.get(0);
					if (searcher instanceof AbstractBTreeSearcher) {
						qTree.root.functionResult = ((AbstractBTreeSearcher) searcher)
								.sumSearch(
										ft.getValueType()
												.getPrimitiveValueType(), null,
										false, null, false, null);
					}
				}
			} else {
				// With no values, each branch returns a zero of the feature's type.
				List<CDSId> cdsIdList = repository.listCDSbyCTS(typeManager
						.getCTSByName(qCtsName));
				if (type.equals(Integer.class)) {
					Integer sumInteger = 0;
					for (int i = 0; i < cdsIdList.size(); i++) {
						CDSId cdsId = cdsIdList.get(i);
						Object object = repository.read(cdsId).getFeature(
								columnFeature);
						if (object != null) {
							sumInteger += (Integer) object;
						}
					}
					qTree.root.functionResult = sumInteger;
				} else if (type.equals(Double.class)) {
					Double sumDouble = 0d;
					for (int i = 0; i < cdsIdList.size(); i++) {
						CDSId cdsId = cdsIdList.get(i);
						Object object = repository.read(cdsId).getFeature(
								columnFeature);
						if (object != null) {
							sumDouble += (Double) object;
						}
					}
					qTree.root.functionResult = sumDouble;
				} else if (type.equals(BigDecimal.class)) {
					BigDecimal sumDecimal = new BigDecimal(0);
					for (int i = 0; i < cdsIdList.size(); i++) {
						CDSId cdsId = cdsIdList.get(i);
						Object object = repository.read(cdsId).getFeature(
								columnFeature);
						if (object != null) {
							sumDecimal = sumDecimal.add((BigDecimal) object);
						}
					}
					qTree.root.functionResult = sumDecimal;
				} else if (type.equals(Float.class)) {
					Float sumFloat = 0f;
					for (int i = 0; i < cdsIdList.size(); i++) {
						CDSId cdsId = cdsIdList.get(i);
						Object object = repository.read(cdsId).getFeature(
								columnFeature);
						if (object != null) {
							sumFloat += (Float) object;
						}
					}
					qTree.root.functionResult = sumFloat;
				}
			}

			primitiveValueTypes.add(ft.getValueType().getPrimitiveValueType());
			resultList.setPrimitiveValueType(primitiveValueTypes);
			break;
		// MAX : return the max value of specified feature.
		case MAX:
			if (featureDefinitionMap.containsKey(qTree.root.ctsname + "_"
					+ columnFeature)
					&& !featureDefinitionMap.get(
							qTree.root.ctsname + "_" + columnFeature).isEmpty()
					&& featureDefinitionMap
							.get(qTree.root.ctsname + "_" + columnFeature)
							.get(0).getPluginName().equals("BTreeIndex")) {
				if (featureDefinitionMap
						.get(qTree.root.ctsname + "_" + columnFeature).get(0)
						.getPluginName().equals("BTreeIndex")) {
					Searcher searcher = featurePluginMap.get(
							qTree.root.ctsname + "_" + columnFeature).searchers
							.get(0);
					if (searcher instanceof AbstractBTreeSearcher) {
						qTree.root.functionResult = ((AbstractBTreeSearcher) searcher)
								.maxSearch(
										ft.getValueType()
												.getPrimitiveValueType(), null,
										false, null, false, null);
					}
				}
			} else {
				// The search starts from the type's getMin value and keeps any value that compares
				// larger; for example, values 3, 7 and 5 give 7. The reference test below yields
				// null when no value strictly exceeded the getMin object, and that includes a CTS
				// with no values.
				List<CDSId> cdsIdList = repository.listCDSbyCTS(cts);
				Object tempObject = ft.getValueType().getPrimitiveValueType()
						.getMin();
				qTree.root.functionResult = tempObject;
				for (CDSId cdsId : cdsIdList) {
					Object object = repository.read(cdsId).getFeature(
							columnFeature);
					if (object != null) {
						if (ft
								.getValueType()
								.getPrimitiveValueType()
								.compare(tempObject, object) < 0) {
							tempObject = object;
						}
					}
				}
				if (qTree.root.functionResult != tempObject) {
					qTree.root.functionResult = tempObject;
				} else {
					qTree.root.functionResult = null;
				}
			}
			primitiveValueTypes.add(ft.getValueType().getPrimitiveValueType());
			resultList.setPrimitiveValueType(primitiveValueTypes);
			break;
		// MIN : return the min value of specified feature.
		case MIN:
			if (featureDefinitionMap.containsKey(qTree.root.ctsname + "_"
					+ columnFeature)
					&& !featureDefinitionMap.get(
							qTree.root.ctsname + "_" + columnFeature).isEmpty()
					&& featureDefinitionMap
							.get(qTree.root.ctsname + "_" + columnFeature)
							.get(0).getPluginName().equals("BTreeIndex")) {
				if (featureDefinitionMap
						.get(qTree.root.ctsname + "_" + columnFeature).get(0)
						.getPluginName().equals("BTreeIndex")) {
					Searcher searcher = featurePluginMap.get(
							qTree.root.ctsname + "_" + columnFeature).searchers
							.get(0);
					if (searcher instanceof AbstractBTreeSearcher) {
						qTree.root.functionResult = ((AbstractBTreeSearcher) searcher)
								.minSearch(
										ft.getValueType()
												.getPrimitiveValueType(), null,
										false, null, false, null);
					}
				}
			} else {
				// Mirror of MAX: the search starts from getMax, keeps any smaller value, and
				// yields null when no value compared strictly smaller.
				List<CDSId> cdsIdList = repository.listCDSbyCTS(cts);
				Object tempObject = ft.getValueType().getPrimitiveValueType()
						.getMax();
				qTree.root.functionResult = tempObject;
				for (CDSId cdsId : cdsIdList) {
					Object object = repository.read(cdsId).getFeature(
							columnFeature);
					if (object != null) {
						if (ft
								.getValueType()
								.getPrimitiveValueType()
								.compare(tempObject, object) > 0) {
							tempObject = object;
						}
					}
				}
				if (qTree.root.functionResult != tempObject) {
					qTree.root.functionResult = tempObject;
				} else {
					qTree.root.functionResult = null;
				}
			}
			primitiveValueTypes.add(ft.getValueType().getPrimitiveValueType());
			resultList.setPrimitiveValueType(primitiveValueTypes);
			break;
		// COUNT : like COUNT(column) in mysql , return the count of cds which
		// contains the specified feature's values.
		case COUNT:
			// The || short-circuits, so isBtreeIndex runs only when definitions exist. When it
			// returns true it has already moved a BTreeIndex searcher to position 0, so the
			// searchers.get(0) below is that searcher. Otherwise non-null values are counted by
			// reading each CDS.
			if (!featureDefinitionMap.containsKey(qTree.root.ctsname + "_"
					+ columnFeature)
					|| featureDefinitionMap.get(
							qTree.root.ctsname + "_" + columnFeature).isEmpty()

					|| !isBtreeIndex(qTree.root.ctsname + "_" + columnFeature)) {
				int count = 0;
				List<CDSId> cdsIdList = repository.listCDSbyCTS(cts);
				for (CDSId cdsId : cdsIdList) {
					if (repository.read(cdsId).getFeature(columnFeature) != null) {
						count++;
					}
				}
				qTree.root.functionResult = count;
			} else {
				Searcher searcher = featurePluginMap.get(
						qTree.root.ctsname + "_" + columnFeature).searchers
						.get(0);
				if (searcher instanceof AbstractBTreeSearcher) {
					// When the index definition carries the "isnull" plugin property, countSearch
					// receives an IntegerValueType instead of the feature's own type.
					if (!searcher.getIndexDef().getPluginProp()
							.containsKey("isnull")) {
						qTree.root.functionResult = ((AbstractBTreeSearcher) searcher)
								.countSearch(
										ft.getValueType()
												.getPrimitiveValueType(), null,
										false, null, false, null);
					} else {
						IntegerValueType integerValueType = new IntegerValueType();
						qTree.root.functionResult = ((AbstractBTreeSearcher) searcher)
								.countSearch(integerValueType, null, false,
										null, false, null);
					}
				}
			}
			// Every count is reported with an IntegerValueType, whatever the feature's type.
			countPrimitiveValueType = new IntegerValueType();
			primitiveValueTypes.add(countPrimitiveValueType);
			resultList.setPrimitiveValueType(primitiveValueTypes);
			break;
		// get the total count of cds number, like COUNT（*） in mysql
		case COUNTSTAR:
			long s1 = System.currentTimeMillis();
			// Counts straight from the repository with no index lookup; the timing is printed to
			// standard output.
			qTree.root.functionResult = repository.countCDSByCTS(cts);
			long s2 = System.currentTimeMillis();
			System.out.println("get count time is : " + (s2 - s1));
			countPrimitiveValueType = new IntegerValueType();
			primitiveValueTypes.add(countPrimitiveValueType);
			resultList.setPrimitiveValueType(primitiveValueTypes);
			break;

		// apply insert sort to implement it.
		case COUNTDISTINCT:
			if (featureDefinitionMap.containsKey(qTree.root.ctsname + "_"
					+ columnFeature)
					&& !featureDefinitionMap.get(
							qTree.root.ctsname + "_" + columnFeature).isEmpty()
					&& featureDefinitionMap
							.get(qTree.root.ctsname + "_" + columnFeature)
							.get(0).getPluginName().equals("BTreeIndex")) {
				Searcher searcher = featurePluginMap.get(
						qTree.root.ctsname + "_" + columnFeature).searchers
						.get(0);
				if (searcher instanceof AbstractBTreeSearcher) {
					qTree.root.functionResult = ((AbstractBTreeSearcher) searcher)
							.countDistinctSearch(
									ft.getValueType().getPrimitiveValueType(),
									null, false, null, false, null);
				}
			} else {
				// Traversal path. The first non-null value seeds a sorted list. Each CDS, the seed
				// included, is then looked up by comparing against the middle element and moving
				// one bound by one step. An equal value stops without inserting, and a missing
				// value is inserted at start. The list size is the distinct count: values 5, 3, 5
				// give [3, 5], so the result is 2.
				List<CDSId> cdsIdList = repository.listCDSbyCTS(cts);
				if (cdsIdList.size() > 0) {
					List<Object> sortCdsIdList = new ArrayList<Object>();
					int i = 0;
					while (i < cdsIdList.size()) {
						if (repository.read(cdsIdList.get(i)).getFeature(
								columnFeature) != null) {
							break;
						}
						i++;
					}
					// Every value is null, so there is nothing distinct to count.
					if (i == cdsIdList.size()) {
						qTree.root.functionResult = 0;
					} else {
						sortCdsIdList.add(repository.read(cdsIdList.get(i))
								.getFeature(columnFeature));
						PrimitiveValueType primitiveValueType = ft
								.getValueType().getPrimitiveValueType();
						for (CDSId cdsId : cdsIdList) {
							Object object = repository.read(cdsId).getFeature(
									columnFeature);
							if (object != null) {
								int start = 0;
								int end = sortCdsIdList.size() - 1;
								while (start <= end) {
									int middle = (start + end) / 2;
									Object middleObject = sortCdsIdList
											.get(middle);
									int com = primitiveValueType.compare(object,
											middleObject);
									if (com < 0) {
										end--;
									} else if (com == 0) {
										break;
									} else {
										start++;
									}
								}
								if (start > end) {
									sortCdsIdList.add(start, object);
								}
							}
						}
						qTree.root.functionResult = sortCdsIdList.size();
					}
				} else {
					qTree.root.functionResult = 0;
				}

			}
			countPrimitiveValueType = new IntegerValueType();
			primitiveValueTypes.add(countPrimitiveValueType);
			resultList.setPrimitiveValueType(primitiveValueTypes);
			break;

		case ORDERBY:
			// Ordering uses orderbycolumnList, not columnList, so ft and type are not used here.
			String orderbyFeature = qTree.root.orderbycolumnList.get(0);
			if (featureDefinitionMap.containsKey(qTree.root.ctsname + "_"
					+ orderbyFeature)
					&& !featureDefinitionMap.get(
							qTree.root.ctsname + "_" + orderbyFeature).isEmpty()
					&& featureDefinitionMap
							.get(qTree.root.ctsname + "_" + orderbyFeature)
							.get(0).getPluginName().equals("BTreeIndex")) {
				if (featureDefinitionMap
						.get(qTree.root.ctsname + "_" + orderbyFeature).get(0)
						.getPluginName().equals("BTreeIndex")) {
					Searcher searcher = featurePluginMap.get(
							qTree.root.ctsname + "_" + orderbyFeature).searchers
							.get(0);
					if (searcher instanceof AbstractBTreeSearcher) {
						PrimitiveValueType primitiveValueType = cts
								.getFeatureTypeByName(orderbyFeature)
								.getValueType().getPrimitiveValueType();
						List<String> orderbyList;
						boolean isAsc = true;
						// Order is ascending when the tree has no sort flag.
						if (!qTree.root.sort.isEmpty()) {
							isAsc = qTree.root.sort.get(0);
						}
						// end 0 means no range was given, so the first topn ids are fetched from
						// offset 0. Otherwise the range is converted to an offset and count; for
						// example, start 10 and end 19 become offset 10 and count 10.
						if (qTree.root.end == 0) {
							orderbyList = (List<String>) ((AbstractBTreeSearcher) searcher)
									.limitSearch(primitiveValueType,
											primitiveValueType.getMin(), false,
											primitiveValueType.getMax(), false,
											null, 0, qTree.root.topn, isAsc);
						} else {
							orderbyList = (List<String>) ((AbstractBTreeSearcher) searcher)
									.limitSearch(
											primitiveValueType,
											primitiveValueType.getMin(),
											false,
											primitiveValueType.getMax(),
											false,
											null,
											qTree.root.start,
											qTree.root.end - qTree.root.start
													+ 1, isAsc);
						}
						resultList.setIdList(new ArrayList<CDSId>());
						for (String s : orderbyList) {
							resultList.getIdList().add(
									idGenerator.fromString(s));
						}
						// Marks the result as already ascending-ready, so service does not reverse
						// the descending list the searcher returned.
						if (!isAsc) {
							qTree.root.sort.set(0, true);
						}

					}
				}
			} else {
				// Traversal path. CDS ids with a null value are left out. The first non-null value
				// seeds both lists, and later values are placed with the same one-step search used
				// by COUNTDISTINCT. Each id is inserted at the same index as its value, so the two
				// lists stay aligned and ascending.
				List<CDSId> cdsIdList = repository.listCDSbyCTS(cts);
				int i = 0;
				if (cdsIdList.size() > 0) {
					List<Object> sortCdsIdList = new ArrayList<Object>();
					List<CDSId> orderByCdsIdList = new ArrayList<CDSId>();
					while (i < cdsIdList.size()) {
						if (repository.read(cdsIdList.get(i)).getFeature(
								orderbyFeature) != null) {
							break;
						}
						i++;
					}
					if (i == cdsIdList.size()) {
						resultList.setIdList(new ArrayList<CDSId>());
					} else {
						sortCdsIdList.add(repository.read(cdsIdList.get(i))
								.getFeature(orderbyFeature));
						orderByCdsIdList.add(cdsIdList.get(i));
						PrimitiveValueType primitiveValueType = cts
								.getFeatureTypeByName(orderbyFeature)
								.getValueType().getPrimitiveValueType();
						for (int j = i + 1; j < cdsIdList.size(); j++) {
							Object object = repository.read(cdsIdList.get(j))
									.getFeature(orderbyFeature);
							if (object != null) {
								int start = 0;
								int end = sortCdsIdList.size() - 1;
								while (start <= end) {
									int middle = (start + end) / 2;
									Object middleObject = sortCdsIdList
											.get(middle);
									int com = primitiveValueType.compare(object,
											middleObject);
									if (com < 0) {
										end--;
									} else if (com == 0) {
										// An equal value is inserted at the matching position,
										// ahead of the element it matched, so ties are kept rather
										// than merged.
										sortCdsIdList.add(middle, object);
										orderByCdsIdList.add(middle,
												cdsIdList.get(j));
										break;
									} else {
										start++;
									}
								}
								if (start > end) {
									sortCdsIdList.add(start, object);
									orderByCdsIdList.add(start,
											cdsIdList.get(j));
								}
							}
						}
						// No range or topn is applied here; service cuts the list afterwards and
						// reverses it for descending order.
						resultList.setIdList(orderByCdsIdList);
					}
				}
			}
			break;

		default:
			break;
		}
		// Every function except ORDERBY returns its name and value as one-element lists.
		if (!qTree.root.searchFunction.equals(SearchFunction.ORDERBY)) {
			List<String> functionList = new ArrayList<String>();
			functionList.add(qTree.root.searchFunction.toString());
			resultList.setFunction(functionList);
			List<Object> functionResultList = new ArrayList<Object>();
			functionResultList.add(qTree.root.functionResult);
			resultList.setFunctionResult(functionResultList);
		}
		return resultList;
	}

	/**
	 * The method to transfer the String to specific value according to the
	 * specific class to support the function max/min and so on.
	 * 
	 * @param type
	 * @param values
	 * @return a mathch value object in according with the class type
	 */
	private Object stringToPrimitiveValue(Class type, String values) {
		// Converts text to the given class. Float and any other class not listed log a warning and
		// return null. Badly formatted text throws from the parsing constructor or valueOf call.
		Object value = null;
		if (type.equals(String.class)) {
			value = values;
		} else if (type.equals(Integer.class)) {
			value = Integer.valueOf(values);
		} else if (type.equals(Double.class)) {
			value = Double.valueOf(values);
		} else if (type.equals(DateTime.class)) {
			value = new DateTime(values);
		} else if (type.equals(BigDecimal.class)) {
			value = new BigDecimal(values);
		} else if (type.equals(LocalDate.class)) {
			value = new LocalDate(values);
		} else {
			log.warn("The featuretype is not available for MAX/MIN function!");
		}
		return value;
	}

	/**
	 * The @backList@ method is specified for the case of "order by desc" to
	 * support the traverse to the cts items's featur as reverse.
	 * 
	 * @param orderbyList
	 * @return reverse order of the inputside List object.
	 */
	private List<CDSId> backList(List<CDSId> orderbyList) {
		// Builds a new reversed list and leaves the input untouched; for example, [a, b, c] gives
		// [c, b, a].
		List<CDSId> tempList = new ArrayList<CDSId>();
		for (int i = orderbyList.size() - 1; i >= 0; i--) {
			tempList.add(orderbyList.get(i));
		}
		return tempList;
	}

	/**
	 * Serving the request of searching. Through the parser/optimizer/ executer
	 * of components to cope with the searching.
	 */
	@Override
	public ResultList service(InputStream request, CDSId beginCdsId, int begin,
			int size) throws Exception {
		// begin and size page through the query's own result: begin is an offset into that result
		// and size is the page length.
		long s1 = System.currentTimeMillis();
		ResultList resultList = new ResultList();
		QueryTree qTree = new QueryTree();
		QueryParser qParser = new QueryParser();
		qParser.executeParser(request, repository, typeManager);
		qTree = qParser.domTree;
		// reset the start and end to support pagination
		if (qTree.root.end == 0) {
			if (qTree.root.topn < (begin + size)) {
				// When the page runs past topn on the first page (begin 0), start and end stay 0,
				// and the result is later limited by topn.
				if (begin != 0) {
					qTree.root.start = begin;
					qTree.root.end = qTree.root.topn - 1;
				}
			} else {
				qTree.root.start = begin;
				qTree.root.end = begin + size - 1;
			}
		} else {
			if (qTree.root.end > qTree.root.start + begin + size - 1) {
				qTree.root.end = (begin + qTree.root.start + size - 1);
			}
			qTree.root.start = qTree.root.start + begin;
		}
		// reset all the son nodes's start & end to support pagination
		initStartEnd(qTree.root, qTree.root.start, qTree.root.end);
		/**
		 * to fulfill the optimization
		 */
		if (qTree.root.childList.size() == 1) {
			QueryNode queryNode = qTree.root.childList.get(0);
			String ctsFeatureName = queryNode.ctsname + "_"
					+ queryNode.featurename;
			if (featureDefinitionMap.containsKey(ctsFeatureName)
					&& !featureDefinitionMap.get(ctsFeatureName).isEmpty()) {
				if (featureDefinitionMap.get(ctsFeatureName).get(0)
						.getPluginProp().containsKey("primarykey")) {
					if (queryNode.start != 0 && beginCdsId != null
							&& queryNode.ctsnameList.size() == 1) {
						queryNode.elementvalue = beginCdsId.toString();
					}
				}
			}
			CTS cts = typeManager.getCTSByName(new QName(queryNode.ctsname));
			if (cts.getPrimaryKey() != null) {
				if (cts.getPrimaryKey().contains(queryNode.featurename)) {
					if (cts.getPrimaryKey().size() == 1) {
						if (queryNode.start != 0 && beginCdsId != null
								&& queryNode.ctsnameList.size() == 1) {
							queryNode.elementvalue = beginCdsId.toString();
						}
					}
				}
			}
		}

		long s2 = System.currentTimeMillis();
		/**
		 * fetch the query result
		 */
		if (qTree.root.childList.isEmpty()) {
			if (!qTree.root.haveFunction) {
				QName qCtsName = new QName();
				qCtsName.fromString(qTree.root.ctsname);
				List<CDSId> cdsIdList;
				// Without conditions, a later page with no beginCdsId is fetched by position:
				// start 20 and end 29 read 10 ids from position 20. Otherwise the listing starts
				// from beginCdsId (null on a first page) and takes size ids.
				if (qTree.root.start != 0 && beginCdsId == null) {
					cdsIdList = repository.fetchCDSByCTS(
							typeManager.getCTSByName(qCtsName), qTree.root.start,
							true, qTree.root.end - qTree.root.start + 1);
				} else
					cdsIdList = repository.listCDSbyCTS(
							typeManager.getCTSByName(qCtsName), beginCdsId,
							false, null, false, size);
				for (CDSId cdsId : cdsIdList) {
					resultList.getIdList().add(cdsId);
				}
			} else if (qTree.root.haveFunction) {
				resultList = searchFunction(qTree);
			} else {
				log.error("invalid query!");
			}
		} else {
			QueryOptimizer qOptimizer = new QueryOptimizer(qTree);
			qOptimizer.optimize();
			qTree = qOptimizer.getOptimizeResult();
			QueryExecuter qProcessor = new QueryExecuter();
			qProcessor.execute(qTree, repository, typeManager, taskModel);
			resultList = qProcessor.getResultList();

		}

		// if the searchfunction is orderby desc, reverse the result first.
		if (qTree.root.haveFunction
				&& qTree.root.searchFunction.equals(SearchFunction.ORDERBY)) {
			if (!qTree.root.sort.get(0)) {
				resultList.setIdList(backList(resultList.getIdList()));
			}
			resultList.setHaveSearchFunction(false);
		}
		// limit the result.
		int min = qTree.root.end == 0 ? qTree.root.topn : qTree.root.end
				- qTree.root.start + 1;
		// get rid of the items which have score equal to 0

		if (!resultList.getScoreList().isEmpty()
				&& resultList.getIdList().size() == resultList.getScoreList()
						.size()) {
			for (int i = resultList.getScoreList().size() - 1; i >= 0; i--) {
				if (resultList.getScoreList().get(i) == 0) {
					resultList.getIdList().remove(i);
					resultList.getScoreList().remove(i);
				} else {
					break;
				}
			}

		}
		if (resultList.getIdList().size() > min) {
			resultList.setIdList(new ArrayList<CDSId>(resultList.getIdList()
					.subList(0, min)));
		}
		// set the search returning view features
		if (qTree.root.viewfeatures != null) {
			resultList.setViewFeatures(qTree.root.viewfeatures);
		}
		// set ctsName as an extra information
		resultList.setCtsName(qTree.root.ctsname);
		long s3 = System.currentTimeMillis();
		log.info("Parser Time is: " + ((s2 - s1)));
		log.info("Executer Time is: " + ((s3 - s2)));
		return resultList;
	}

	/**
	 * Return the total counts of cds number in specified cts.
	 */
	@Override
	public int count(InputStream request) throws Exception {
		long s1 = System.currentTimeMillis();
		ResultList resultList = new ResultList();
		QueryTree qTree = new QueryTree();
		QueryParser qParser = new QueryParser();
		qParser.executeParser(request, repository, typeManager);
		qTree = qParser.domTree;
		/**
		 * to fulfill the optimization
		 */
		if (qTree.root.childList.size() == 1) {
			QueryNode queryNode = qTree.root.childList.get(0);
			String ctsFeatureName = queryNode.ctsname + "_"
					+ queryNode.featurename;
			if (featureDefinitionMap.containsKey(ctsFeatureName)
					&& !featureDefinitionMap.get(ctsFeatureName).isEmpty()) {
				if (featureDefinitionMap.get(ctsFeatureName).get(0)
						.getPluginProp().containsKey("primarykey")) {
					queryNode.topn = Integer.MAX_VALUE;
					queryNode.end = 0;
				}
			}
			CTS cts = typeManager
					.getCTSByName(new QName(queryNode.ctsname));
			if (cts.getPrimaryKey() != null) {
				if (cts.getPrimaryKey().contains(queryNode.featurename)) {
					if (cts.getPrimaryKey().size() == 1) {
						queryNode.topn = Integer.MAX_VALUE;
						queryNode.end = 0;
					}
				}
			}
		}

		// The request is turned into COUNTSTAR. Without conditions, searchFunction counts the CTS
		// directly. With conditions, the executer path needs a column, which is the first feature
		// key the CTS map's iterator returns.
		qTree.root.haveFunction = true;
		qTree.root.columnList = new ArrayList<String>();
		qTree.root.searchFucntionList = new ArrayList<SearchFunction>();
		CTS cts = typeManager.getCTSByName(new QName(qTree.root.ctsname));
		Iterator<String> iterator = cts.getFeatures().keySet().iterator();
		if (iterator.hasNext()) {
			qTree.root.columnList.add(iterator.next());
		} else {
			log.error("CTS " + cts.toString() + " has no features!");
		}
		qTree.root.searchFucntionList.add(SearchFunction.COUNTSTAR);
		qTree.root.searchFunction = SearchFunction.COUNTSTAR;
		long s2 = System.currentTimeMillis();
		/**
		 * fetch the query result
		 */
		if (qTree.root.childList.isEmpty()) {
			if (!qTree.root.haveFunction) {
				QName qCtsName = new QName();
				qCtsName.fromString(qTree.root.ctsname);
				List<CDSId> cdsIdList = repository.listCDSbyCTS(typeManager
						.getCTSByName(qCtsName), null, false, null, false,
						qTree.root.topn);
				for (CDSId cdsId : cdsIdList) {
					resultList.getIdList().add(cdsId);
				}
			} else if (qTree.root.haveFunction) {
				resultList = searchFunction(qTree);
			} else {
				log.error("invalid query!");
			}
		} else {
			QueryOptimizer qOptimizer = new QueryOptimizer(qTree);
			qOptimizer.optimize();
			qTree = qOptimizer.getOptimizeResult();
			// columnList.get(0) here requires that the CTS had at least one feature when the
			// column was chosen above.
			qTree.containColumnFeature(qTree.root, qTree.root.columnList.get(0));
			QueryExecuter qProcessor = new QueryExecuter();
			qProcessor.execute(qTree, repository, typeManager, taskModel);
			resultList = qProcessor.getResultList();

		}
		// if the searchfunction is orderby desc, reverse the result first.
		if (qTree.root.haveFunction
				&& qTree.root.searchFunction.equals(SearchFunction.ORDERBY)) {
			if (!qTree.root.sort.get(0)) {
				resultList.setIdList(backList(resultList.getIdList()));
			}
			resultList.setHaveSearchFunction(false);
		}
		// limit the result; the score list is cut along with the ids so both stay aligned.
		if (resultList.getIdList().size() > qTree.root.topn) {
			resultList.setIdList(new ArrayList<CDSId>(resultList.getIdList()
					.subList(0, qTree.root.topn)));
		}
		if (resultList.getScoreList().size() > qTree.root.topn) {
			resultList.setScoreList(new ArrayList<Float>(resultList
					.getScoreList().subList(0, qTree.root.topn)));
		}
		// get rid of the items which have score equal to 0
		if (!resultList.getScoreList().isEmpty()) {
			for (int i = resultList.getScoreList().size() - 1; i >= 0; i--) {
				if (resultList.getScoreList().get(i) == 0) {
					resultList.getIdList().remove(i);
					resultList.getScoreList().remove(i);
				} else {
					break;
				}
			}
		}
		// set the search returning view features
		if (qTree.root.viewfeatures != null) {
			resultList.setViewFeatures(qTree.root.viewfeatures);
		}
		// set ctsName as an extra information
		resultList.setCtsName(qTree.root.ctsname);
		long s3 = System.currentTimeMillis();
		log.info("Parser Time is: " + ((s2 - s1)));
		log.info("Executer Time is: " + ((s3 - s2)));
		// The count is the first function result cast to Integer, so both paths must leave an
		// Integer at position 0.
		return (Integer) (resultList.getFunctionResult().get(0));
	}

	/**
	 * Sets start and end on the given node and on every node below it; each child is set in the
	 * loop and again by its own recursive call.
	 */
	private void initStartEnd(QueryNode queryNode, int start, int end) {
		if (!queryNode.childList.isEmpty()) {
			for (QueryNode q : queryNode.childList) {
				q.start = start;
				q.end = end;
				initStartEnd(q, start, end);
			}
		}
		queryNode.start = start;
		queryNode.end = end;
	}

	/**
	 * To adjust the btree to specified location when the featureDefinitionMap
	 * containing more than one index plugins.
	 * 
	 * @param ctsFeatureString
	 * @return
	 */
	private boolean isBtreeIndex(String ctsFeatureString) {
		// Returns true when any searcher under the key has its own index definition's plugin name
		// equal to "BTreeIndex". Each such searcher found after position 0 is moved to the front
		// of the shared static list, so with several of them the last one found ends up first: [X,
		// B1, B2] becomes [B2, B1, X].
		boolean containBtree = false;
		if (featureDefinitionMap.containsKey(ctsFeatureString)) {
			// adjust the first searchers associated to featuName as btreeindex
			// instance
			if (!featurePluginMap.get(ctsFeatureString).searchers.isEmpty()) {
				for (int i = 0; i < featurePluginMap.get(ctsFeatureString).searchers
						.size(); i++) {
					if (featurePluginMap.get(ctsFeatureString).searchers.get(i)
							.getIndexDef().getPluginName().equals("BTreeIndex")) {
						containBtree = true;
						if (i != 0) {
							Searcher searcher = featurePluginMap
									.get(ctsFeatureString).searchers.get(i);
							featurePluginMap.get(ctsFeatureString).searchers
									.remove(i);
							featurePluginMap.get(ctsFeatureString).searchers
									.add(0, searcher);
						}
					}
				}
			}

		}
		return containBtree;
	}
}
