/*
 * Runs a parsed query tree against the repository and stores the outcome in rl. execute first
 * calls isOneLeafQuery, which also copies the root's topn onto a lone child, to check whether the
 * root has exactly one child. If it does and there is no aggregate, excuterOneLeafSearch answers
 * the query on the calling thread; if there is an aggregate on a column or order-by feature, the
 * same call returns the aggregate value. Any other tree has its descendants' start and end zeroed,
 * runs through distribute on a joined SearchThread, passes through searchFunction when the root
 * has an aggregate, and is then cut to the root's start..end page. searchFunction either asks a
 * B-tree index plugin, found in SearchEngine_Impl's static maps under the key ctsname_feature, or
 * reads each record's feature value from the repository.
 */
package udms.core.search.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import udms.core.plugins.searcher.AbstractBTreeSearcher;
import udms.core.plugins.searcher.Searcher;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.api.QName;
import udms.core.repository.api.ValueType;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.ServerRepository;
import udms.core.repository.impl.primitivevaluetype.DecimalValueType;
import udms.core.repository.impl.primitivevaluetype.IntegerValueType;
import udms.core.search.api.ResultList;

/**
 * 任务执行器
 */
public class QueryExecuter {
	/**
	 * Result of the last execute call, read back through getResultList; it stays null until
	 * execute has assigned it.
	 */
	public ResultList rl;

	//查询树分发
	public void execute(QueryTree qTree, ServerRepository repository, BaseTypeManager typeManager, BaseTaskModel taskModel) throws Exception {
		//查询树是否仅仅只有一个特征查询
		boolean oneLeafQuery = isOneLeafQuery(qTree.root);
		//根节点只有1个子节点
		if (oneLeafQuery) {
			//没有带SEARCHCOUNT,SEARCHAVG,SEARCHSUM,SEARCHMAX,SEARCHMIN,ORDERBY聚合函数
			if (!qTree.root.haveFunction) {
				// The leaf search runs synchronously on this thread, and its result is taken from
				// the child node's rl on the next line rather than from a return value.
				excuterOneLeafSearch(qTree.root.childList.get(0), repository, typeManager, taskModel, null);
				rl = qTree.root.childList.get(0).rl;

				if (qTree.root.sort != null && !qTree.root.sort.isEmpty()) {
					// Only the first sort flag is overwritten, and only when the root carries a
					// non-empty sort list, so an empty list is left as it is.
					qTree.root.sort.set(0, true);//默认从小到大
				}

				// Returns before the root start/end slicing at the end of this method; the leaf
				// search has cut its result to the page.
				return;
			} else {//带SEARCHCOUNT,SEARCHAVG,SEARCHSUM,SEARCHMAX,SEARCHMIN,ORDERBY聚合函数
				// A one-child query whose aggregate has neither a column feature nor an order-by
				// feature skips this block and continues to the general path below. That path does
				// not reset child start/end, because resetStartEnd runs only when oneLeafQuery is
				// false.
				if (qTree.root.isContainColumnFeature || qTree.root.isContainOrderByFeature) {//带特征列名
					// The root's own ResultList object is reused and filled in place, so the root
					// node and this executor share it.
					rl = qTree.root.rl;
					rl.setHaveSearchFunction(true);//有聚合函数

					SearchFunction searchFunction = qTree.root.searchFunction;
					Object oneLeafResult;
					// For ORDERBY the leaf search returns an id list; for every other aggregate it
					// returns the single computed value.
					oneLeafResult = excuterOneLeafSearch(qTree.root.childList.get(0), repository, typeManager, taskModel, searchFunction);

					//非ORDERBY的聚合函数
					if (!searchFunction.equals(SearchFunction.ORDERBY)) {
						List<String> functionList = new ArrayList<String>();
						functionList.add(qTree.root.searchFunction.toString());
						rl.setFunction(functionList);
						List<Object> functionResultList = new ArrayList<Object>();
						functionResultList.add(oneLeafResult);
						rl.setFunctionResult(functionResultList);


						QName ctsName = new QName();
						String featureName = null;

						QueryNode queryNode = qTree.root.childList.get(0);//子节点
						// The aggregated feature and its type name are taken from the last entries
						// of featurenameList and ctsnameList, which the two lists are expected to
						// pair up.
						featureName = queryNode.featurenameList.get(queryNode.featurenameList.size() - 1);

						ctsName.fromString(queryNode.ctsnameList.get(queryNode.ctsnameList.size() - 1));
						// The feature's primitive type is resolved from the type manager so that
						// the result list can tell callers how to interpret the aggregate value.
						CTS cts = typeManager.getCTSByName(ctsName);
						FeatureType ft = cts.getFeatureTypeByName(featureName);
						ValueType valueType = ft.getValueType();
						PrimitiveValueType primitiveValueType = valueType.getPrimitiveValueType();


						List<PrimitiveValueType> primitiveValueTypes = new ArrayList<PrimitiveValueType>();
						PrimitiveValueType countPrimitiveValueType = null;
						// AVG, MAX, MIN and SUM report a value of the feature's own type, while
						// any other function, such as a count, is reported as an integer.
						if (searchFunction.equals(SearchFunction.AVG) || searchFunction.equals(SearchFunction.MAX) ||
								searchFunction.equals(SearchFunction.MIN) || searchFunction.equals(SearchFunction.SUM)) {
							primitiveValueTypes.add(primitiveValueType);
							rl.setPrimitiveValueType(primitiveValueTypes);
						} else {
							countPrimitiveValueType = new IntegerValueType();
							primitiveValueTypes.add(countPrimitiveValueType);
							rl.setPrimitiveValueType(primitiveValueTypes);
						}
					} else {
						// The unchecked cast relies on the leaf search returning a List of CDSId
						// when the function is ORDERBY.
						rl.setIdList((List<CDSId>) oneLeafResult);
					}

					return;
				}
			}
		}

		//重置所有子节点的start、end
		if (!oneLeafQuery) {
			// Zeroing start and end on every descendant makes the children return unpaged results;
			// paging is applied once, to the combined result, at the end of this method.
			resetStartEnd(qTree.root, oneLeafQuery);
		}

		// distribute fills qTree.root.rl, which the branch below reads either directly or through
		// searchFunction.
		distribute(qTree.root, repository, typeManager, taskModel);
		//聚合函数
		if (qTree.root.haveFunction) {
			rl = searchFunction(qTree, typeManager, repository, qTree.root.isContainColumnFeature);
		} else {
			rl = qTree.root.rl;
		}

		//按根节点的start、end截取结果
		if (qTree.root.end != 0) {
			int max = qTree.root.end >= rl.getIdList().size() ? (rl.getIdList().size() - 1) : qTree.root.end;
			// subList is a view of the original list, so it is copied into a new ArrayList. A page
			// that starts past the end is empty.
			rl.setIdList(new ArrayList<>(rl.getIdList().subList(Math.min(qTree.root.start, max + 1), max + 1)));
		}

	}

	//分发
	public void distribute(QueryNode queryNode, ServerRepository repository, BaseTypeManager typeManager, BaseTaskModel taskModel)
			throws DefinitionNotFoundException {
		// The search runs on a separate thread, but join makes this call block until it finishes,
		// so callers see a synchronous step. If the wait is interrupted, the stack trace is
		// printed and the method returns without waiting further.
		SearchThread searchThread = new SearchThread();
		searchThread.setNode(queryNode);
		searchThread.setRepository(repository);
		searchThread.setTypeManager(typeManager);
		searchThread.setTaskModel(taskModel);
		searchThread.start();
		try {
			searchThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Computes the root's aggregate over qTree.root.rl and builds a fresh ResultList. For every
	 * function except ORDERBY, the value is also stored in qTree.root.functionResult and copied
	 * into the function/functionResult lists at the end. The aggregated column is the first entry
	 * of columnList. When columnList is null, ft and type stay null, and the index key is built
	 * with the text "null".
	 */
	private ResultList searchFunction(QueryTree qTree, BaseTypeManager typeManager, ServerRepository repository, Boolean containColumnFeature)
			throws Exception {
		ResultList resultList = new ResultList();
		IdGenerator idGenerator = repository.getIdGenerator();

		QName qCtsName = new QName(qTree.root.ctsname);
		CTS cts = typeManager.getCTSByName(qCtsName);

		String columnFeature = null;
		FeatureType ft = null;
		Class type = null;
		List<PrimitiveValueType> primitiveValueTypes = new ArrayList<PrimitiveValueType>();
		PrimitiveValueType countPrimitiveValueType = null;
		if (qTree.root.columnList != null) {
			columnFeature = qTree.root.columnList.get(0);
			ft = cts.getFeatureTypeByName(columnFeature);
			type = ft.getValueType().getPrimitiveValueType().getType();
		}
		resultList.setHaveSearchFunction(true);
		switch (qTree.root.searchFunction)
		{
			// On the index path, avg is computed by the plugin over the ids as strings. Otherwise
			// the values are summed in the feature's Java type and divided by the count of
			// non-null values. Records whose feature is null count toward neither the sum nor the
			// divisor.
			case AVG://AVG Function 算好后要除以数量
			{
				// The index is used only when the key's definition list is non-empty and its first
				// entry's plugin is "BTreeIndex". Otherwise the values are read from the repository.
				if (SearchEngine_Impl.featureDefinitionMap.containsKey(qTree.root.ctsname + "_" + columnFeature) && !SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).isEmpty() && SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
					if (SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
						Searcher searcher = SearchEngine_Impl.featurePluginMap.get(qTree.root.ctsname + "_" + columnFeature).searchers.get(0);
						List<String> alternativeIDs = new ArrayList<String>();
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							alternativeIDs.add(cdsId.toString());
						}
						// If the first searcher is not a B-tree searcher, functionResult keeps
						// whatever value it already held.
						if (searcher instanceof AbstractBTreeSearcher) {
							qTree.root.functionResult = ((AbstractBTreeSearcher) searcher).avgSearch(ft.getValueType().getPrimitiveValueType(), null, false, null, false, alternativeIDs);
						}

					}
				} else {
					cts = typeManager.getCTSByName(qCtsName);
					// Integer division truncates. Example: values 3, 4 and null give sum 7, count
					// 2 and average 3.
					if (type.equals(Integer.class)) {
						Integer sumInteger = 0;
						int count = 0;
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							Object object = repository.read(cdsId).getFeature(columnFeature);
							if (object != null) {
								sumInteger += (Integer) object;
								count++;
							}
						}
						if (count != 0) {
							qTree.root.functionResult = sumInteger / count;
						} else {
							// With no non-null value the average is reported as 0 in the feature's
							// type rather than as null.
							qTree.root.functionResult = 0;
						}

					} else if (type.equals(Double.class)) {
						Double sumDouble = 0.0;
						int count = 0;
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							Object object = repository.read(cdsId).getFeature(columnFeature);
							if (object != null) {
								sumDouble += (Double) object;
								count++;
							}
						}
						if (count != 0) {
							qTree.root.functionResult = sumDouble / count;
						} else {
							qTree.root.functionResult = 0.0;
						}
					} else if (type.equals(BigDecimal.class)) {
						BigDecimal sumDecimal = new BigDecimal(0.0);
						int count = 0;
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							Object object = repository.read(cdsId).getFeature(columnFeature);
							if (object != null) {
								sumDecimal = sumDecimal.add((BigDecimal) object);
								count++;
							}
						}
						if (count != 0) {
							// An exact quotient is kept, e.g. 10/4 gives 2.5; 1/3 is rounded to
							// DECIMAL128 precision.
							qTree.root.functionResult = new DecimalValueType().divide(sumDecimal, count);
						} else {
							qTree.root.functionResult = sumDecimal;//BigDecimal为0
						}
					} else if (type.equals(Float.class)) {
						Float sumFloat = 0F;
						int count = 0;
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							Object object = repository.read(cdsId).getFeature(columnFeature);
							if (object != null) {
								sumFloat += (Float) object;
								count++;
							}
						}
						if (count != 0) {
							qTree.root.functionResult = sumFloat / count;
						} else {
							qTree.root.functionResult = 0F;
						}
					}

				}
				primitiveValueTypes.add(ft.getValueType().getPrimitiveValueType());
				resultList.setPrimitiveValueType(primitiveValueTypes);
				break;
			}
			case SUM://SUM Function
			{
				if (SearchEngine_Impl.featureDefinitionMap.containsKey(qTree.root.ctsname + "_" + columnFeature) && !SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).isEmpty() && SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
					if (SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
						Searcher searcher = SearchEngine_Impl.featurePluginMap.get(qTree.root.ctsname + "_" + columnFeature).searchers.get(0);
						List<String> alternativeIDs = new ArrayList<String>();
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							alternativeIDs.add(cdsId.toString());
						}
						if (searcher instanceof AbstractBTreeSearcher) {
							qTree.root.functionResult = ((AbstractBTreeSearcher) searcher).sumSearch(ft.getValueType().getPrimitiveValueType(), null, false, null, false, alternativeIDs);
						}
					}
				} else {
					// The fallback sums only the non-null values in the feature's Java type. An
					// empty id list or all-null values give zero, and a type outside these four
					// leaves functionResult unchanged.
					if (type.equals(Integer.class)) {
						Integer sumInteger = 0;
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							Object object = repository.read(cdsId).getFeature(columnFeature);
							if (object != null) {
								sumInteger += (Integer) object;
							}
						}
						qTree.root.functionResult = sumInteger;
					} else if (type.equals(Double.class)) {
						Double sumDouble = 0.0;
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							Object object = repository.read(cdsId).getFeature(columnFeature);
							if (object != null) {
								sumDouble += (Double) object;
							}
						}
						qTree.root.functionResult = sumDouble;
					} else if (type.equals(BigDecimal.class)) {
						BigDecimal sumDecimal = new BigDecimal(0.0);
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							Object object = repository.read(cdsId).getFeature(columnFeature);
							if (object != null) {
								sumDecimal = sumDecimal.add((BigDecimal) object);
							}
						}
						qTree.root.functionResult = sumDecimal;
					} else if (type.equals(Float.class)) {
						Float sumFloat = 0F;
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							Object object = repository.read(cdsId).getFeature(columnFeature);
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
			}
			case MAX://MAX Function
			{
				// The fallback is used when no definition exists for the key, the list is empty,
				// or its first plugin is not BTreeIndex; this is the exact complement of the index
				// condition used in AVG and SUM.
				if (!SearchEngine_Impl.featureDefinitionMap.containsKey(qTree.root.ctsname + "_" + columnFeature) || SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).isEmpty() || !SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
					// The scan starts from the type's minimum, and any non-null value that
					// compares greater replaces it. Example: values 3, 7 and 5 give 7.
					Object tempObject = ft.getValueType().getPrimitiveValueType().getMin();
					Object object;
					qTree.root.functionResult = tempObject;
					for (CDSId cdsId : qTree.root.rl.getIdList()) {
						object = repository.read(cdsId).getFeature(columnFeature);
						if (object != null && ft.getValueType().getPrimitiveValueType().compare(tempObject, object) < 0) {
							tempObject = object;
						}
					}
					// The identity check detects that no record replaced the starting minimum, as
					// with an empty list, all nulls, or values never greater than the minimum; the
					// result is then null.
					if (qTree.root.functionResult != tempObject) {
						qTree.root.functionResult = tempObject;
					} else {
						qTree.root.functionResult = null;
					}
				} else {
					if (SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
						Searcher searcher = SearchEngine_Impl.featurePluginMap.get(qTree.root.ctsname + "_" + columnFeature).searchers.get(0);
						List<String> alternativeIDs = new ArrayList<String>();
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							alternativeIDs.add(cdsId.toString());
						}
						if (searcher instanceof AbstractBTreeSearcher) {
							qTree.root.functionResult = ((AbstractBTreeSearcher) searcher).maxSearch(ft.getValueType().getPrimitiveValueType(), null, false, null, false, alternativeIDs);
						}
					}
				}
				primitiveValueTypes.add(ft.getValueType().getPrimitiveValueType());
				resultList.setPrimitiveValueType(primitiveValueTypes);
				break;
			}
			case MIN://MIN Function
			{
				if (!SearchEngine_Impl.featureDefinitionMap.containsKey(qTree.root.ctsname + "_" + columnFeature) || SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).isEmpty() || !SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
					// Mirror of MAX: the scan starts from the type's maximum and keeps any
					// non-null value that compares smaller, and if nothing replaces that start,
					// the result is null.
					Object tempObject = ft.getValueType().getPrimitiveValueType().getMax();
					Object object;
					qTree.root.functionResult = tempObject;
					for (CDSId cdsId : qTree.root.rl.getIdList()) {
						object = repository.read(cdsId).getFeature(columnFeature);
						if (object != null && ft.getValueType().getPrimitiveValueType().compare(tempObject, object) > 0) {
							tempObject = object;
						}
					}
					if (qTree.root.functionResult != tempObject) {
						qTree.root.functionResult = tempObject;
					} else {
						qTree.root.functionResult = null;
					}
				} else {
					if (SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
						Searcher searcher = SearchEngine_Impl.featurePluginMap.get(qTree.root.ctsname + "_" + columnFeature).searchers.get(0);
						List<String> alternativeIDs = new ArrayList<String>();
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							alternativeIDs.add(cdsId.toString());
						}
						if (searcher instanceof AbstractBTreeSearcher) {
							qTree.root.functionResult = ((AbstractBTreeSearcher) searcher).minSearch(ft.getValueType().getPrimitiveValueType(), null, false, null, false, alternativeIDs);
						}
					}
				}
				primitiveValueTypes.add(ft.getValueType().getPrimitiveValueType());
				resultList.setPrimitiveValueType(primitiveValueTypes);
				break;
			}
			case COUNT://COUNT Function
			{
				// Without a usable index, COUNT counts records whose feature value is non-null.
				// Example: values 4, null and 4 give 2.
				if (!SearchEngine_Impl.featureDefinitionMap.containsKey(qTree.root.ctsname + "_" + columnFeature) || SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).isEmpty() || !SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
					int count = 0;
					for (CDSId cdsId : qTree.root.rl.getIdList()) {
						if (repository.read(cdsId).getFeature(columnFeature) != null) {
							count++;
						}
					}
					qTree.root.functionResult = count;
				} else {
					if (SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
						Searcher searcher = SearchEngine_Impl.featurePluginMap.get(qTree.root.ctsname + "_" + columnFeature).searchers.get(0);
						List<String> alternativeIDs = new ArrayList<String>();
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							alternativeIDs.add(cdsId.toString());
						}
						if (searcher instanceof AbstractBTreeSearcher) {
							qTree.root.functionResult = ((AbstractBTreeSearcher) searcher).countSearch(ft.getValueType().getPrimitiveValueType(), null, false, null, false, alternativeIDs);
						}
					}
				}
				countPrimitiveValueType = new IntegerValueType();
				primitiveValueTypes.add(countPrimitiveValueType);
				resultList.setPrimitiveValueType(primitiveValueTypes);
				break;
			}
			case COUNTSTAR://COUNT*
			{
				// COUNT* needs no feature value and is simply the size of the root's id list,
				// nulls included.
				qTree.root.functionResult = qTree.root.rl.getIdList().size();
				countPrimitiveValueType = new IntegerValueType();
				primitiveValueTypes.add(countPrimitiveValueType);
				resultList.setPrimitiveValueType(primitiveValueTypes);
				break;
			}
			case COUNTDISTINCT: //COUNT DISTINCT
			{
				if (SearchEngine_Impl.featureDefinitionMap.containsKey(qTree.root.ctsname + "_" + columnFeature) && !SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).isEmpty() && SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
					if (SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + columnFeature).get(0).getPluginName().equals("BTreeIndex")) {
						Searcher searcher = SearchEngine_Impl.featurePluginMap.get(qTree.root.ctsname + "_" + columnFeature).searchers.get(0);
						List<String> alternativeIDs = new ArrayList<String>();
						for (CDSId cdsId : qTree.root.rl.getIdList()) {
							alternativeIDs.add(cdsId.toString());
						}
						if (searcher instanceof AbstractBTreeSearcher) {
							qTree.root.functionResult = ((AbstractBTreeSearcher) searcher).countDistinctSearch(ft.getValueType().getPrimitiveValueType(), null, false, null, false, alternativeIDs);
						}
					}
				} else {
					// The fallback keeps an ascending list of distinct non-null values, and its
					// final size is the distinct count. An empty id list, or one where every value
					// is null, gives 0.
					if (qTree.root.rl.getIdList().size() > 0) {
						List<Object> sortCdsIdList = new ArrayList<>();
						//找到第一个特征值不为null的位置
						int i = 0;
						while (i < qTree.root.rl.getIdList().size()) {
							if (repository.read(qTree.root.rl.getIdList().get(i)).getFeature(columnFeature) != null) {
								break;
							} else {
								i++;
							}
						}
						if (i == qTree.root.rl.getIdList().size()) {
							qTree.root.functionResult = 0;//都为null，显示0
						} else {
							sortCdsIdList.add(repository.read(qTree.root.rl.getIdList().get(i)).getFeature(columnFeature));//增加第一个
							PrimitiveValueType primitiveValueType = cts.getFeatureTypeByName(columnFeature).getValueType().getPrimitiveValueType();
							//其他动态执行有序插入
							int start;
							int end;
							int compare;
							int middle;
							Object afterObject;
							Object middleObject;
							// The scan restarts at index 0 and so meets the seeded value again; it
							// then compares equal and is not added twice.
							for (CDSId cdsId : qTree.root.rl.getIdList()) {
								start = 0;
								end = sortCdsIdList.size() - 1;
								afterObject = repository.read(cdsId).getFeature(columnFeature);
								if (afterObject == null) {
									continue;
								}
								// Each step drops one end of the window [start, end], and the
								// dropped element is never equal to the value being placed. A
								// match is therefore found if one is present, and otherwise start
								// ends at the sorted insert position. Example: list [2, 5, 9] and
								// value 7 compare with 5, 5 and 9, leaving start 2 and giving [2,
								// 5, 7, 9].
								while (start <= end) {
									middle = (start + end) / 2;
									middleObject = sortCdsIdList.get(middle);
									compare = primitiveValueType.compare(afterObject, middleObject);
									if (compare < 0) {
										end = end - 1;
									} else if (compare == 0) {
										break;
									} else {
										start = start + 1;
									}
								}
								if (start > end)
									sortCdsIdList.add(start, afterObject);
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
			}
			case ORDERBY://ORDER BY DESC ASC
			{
				String orderbyFeature = qTree.root.orderbycolumnList.get(0);
				// With a sort feature present, the candidates are first cut to the first topn ids,
				// and scores are cut with them. This expects the score list to be at least as long
				// as the id list. Example: topn 10 and 25 ids keep ids 0 to 9.
				if (qTree.root.isContainSortFeature && qTree.root.rl.getIdList().size() > qTree.root.topn) {
					qTree.root.rl.setIdList(new ArrayList<>(qTree.root.rl.getIdList().subList(0, qTree.root.topn)));
					qTree.root.rl.setScoreList(new ArrayList<>(qTree.root.rl.getScoreList().subList(0, qTree.root.topn)));
				}
				if (qTree.root.rl.getIdList().size() > 0) {
					if (SearchEngine_Impl.featureDefinitionMap.containsKey(qTree.root.ctsname + "_" + orderbyFeature) && !SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + orderbyFeature).isEmpty() && SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + orderbyFeature).get(0).getPluginName().equals("BTreeIndex")) {
						if (SearchEngine_Impl.featureDefinitionMap.get(qTree.root.ctsname + "_" + orderbyFeature).get(0).getPluginName().equals("BTreeIndex")) {
							Searcher searcher = SearchEngine_Impl.featurePluginMap.get(qTree.root.ctsname + "_" + orderbyFeature).searchers.get(0);
							List<String> alternativeIDs = new ArrayList<String>();
							for (CDSId cdsId : qTree.root.rl.getIdList()) {
								alternativeIDs.add(cdsId.toString());
							}
							if (searcher instanceof AbstractBTreeSearcher) {
								PrimitiveValueType primitiveValueType = cts.getFeatureTypeByName(orderbyFeature).getValueType().getPrimitiveValueType();
								boolean isAsc = true;
								// The direction is read from the first sort flag, and an empty
								// sort list means ascending.
								if (!qTree.root.sort.isEmpty())
									isAsc = qTree.root.sort.get(0);
								List<String> orderbyList;
								// End 0 fetches the first topn ids. Otherwise ids 0 to end
								// inclusive are fetched: end 19 asks for 20 ids from offset 0,
								// and the root slicing then applies start.
								if (qTree.root.end == 0)
									orderbyList = (List) ((AbstractBTreeSearcher) searcher).limitSearch(primitiveValueType, null, false, null, false, alternativeIDs, 0, qTree.root.topn, isAsc);
								else
									orderbyList = (List) ((AbstractBTreeSearcher) searcher).limitSearch(primitiveValueType, null, false, null, false, alternativeIDs, 0, qTree.root.end + 1, isAsc);
								// The plugin returns ids as strings, which are turned back into
								// CDSId through the repository's IdGenerator in the order
								// returned.
								resultList.setIdList(new ArrayList<CDSId>());
								for (String s : orderbyList) {
									resultList.getIdList().add(idGenerator.fromString(s));
								}
								if (!isAsc) {
									// Once the descending ids are in resultList, the root's first
									// sort flag is set back to true.
									qTree.root.sort.set(0, true);
								}
							}
						}
					} else {
						//找到第一个特征值不为null的位置
						int i = 0;
						while (i < qTree.root.rl.getIdList().size()) {
							if (repository.read(qTree.root.rl.getIdList().get(i)).getFeature(orderbyFeature) != null) {
								break;
							} else {
								i++;
							}
						}
						// If no record has a value for the order-by feature, the root's id list is
						// emptied and resultList is left without an id list from this branch.
						if (i == qTree.root.rl.getIdList().size()) {
							qTree.root.rl.getIdList().clear();//都为null，查询的结果置空
						} else {
							// sortCdsIdList holds the values in ascending order and orderByList
							// holds the ids at the same positions, so each insert must go into
							// both lists at the same index.
							List<Object> sortCdsIdList = new ArrayList<Object>();
							List<CDSId> orderByList = new ArrayList<CDSId>();
							sortCdsIdList.add(repository.read(qTree.root.rl.getIdList().get(i)).getFeature(orderbyFeature));//增加第一个
							orderByList.add(qTree.root.rl.getIdList().get(i));
							PrimitiveValueType primitiveValueType = cts.getFeatureTypeByName(orderbyFeature).getValueType().getPrimitiveValueType();
							//其他动态执行有序插入
							int compare;
							int start;
							int end;
							int middle;
							Object middleObject;
							// Unlike COUNTDISTINCT, the scan starts after the seeded record, and
							// records with a null value are left out of the ordered result.
							for (int j = i + 1; j < qTree.root.rl.getIdList().size(); j++) {
								Object object = repository.read(qTree.root.rl.getIdList().get(j)).getFeature(orderbyFeature);//后面的读
								if (object != null) {
									start = 0;
									end = sortCdsIdList.size() - 1;
									while (start <= end) {
										middle = (start + end) / 2;
										middleObject = sortCdsIdList.get(middle);
										compare = primitiveValueType.compare(object, middleObject);
										if (compare < 0) {
											end = end - 1;
										} else if (compare == 0) {
											// An equal value is inserted at the position of the
											// match, that is, before the equal element already
											// present; unlike COUNTDISTINCT, duplicates are kept.
											sortCdsIdList.add(middle, object);
											orderByList.add(middle, qTree.root.rl.getIdList().get(j));
											break;
										} else {
											start = start + 1;
										}
									}
									if (start > end) {
										sortCdsIdList.add(start, object);
										orderByList.add(start, qTree.root.rl.getIdList().get(j));
									}
								}
							}
							// Every ordered id gets the score 1, so the score list has the same
							// length as the id list.
							resultList.setScoreList(new ArrayList<>());
							for (int k = 0; k < orderByList.size(); k++) {
								resultList.getScoreList().add(1F);
							}
							resultList.setIdList(orderByList);
						}
					}
				}
				break;
			}
			default:
				break;
		}
		// ORDERBY returns ids rather than a single value, so only the other functions fill in the
		// function name and function result lists.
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

	public ResultList getResultList() {
		return rl;
	}

	//对ResultList进行快速排序
	private void sort(ResultList rl, int head, int foot) {
		if (rl.getIdList().size() == 0)
			return;
		// Each pending range takes two slots, its left and right bounds, which are pushed and
		// popped in pairs.
		int[] qsstack = new int[foot - head + 2];
		int top = 0, pivot;
		int left = head, right = foot;
		qsstack[top++] = left;
		qsstack[top++] = right;
		CDSId tempId;
		float tempScore;
		while (top > 0) {
			top--;
			right = qsstack[top];
			top--;
			left = qsstack[top];
			head = left;
			foot = right;
			while (true) {
				// The pivot starts at left. right moves down past scores that are not greater than
				// the pivot, and a larger score is swapped to the left side.
				while (rl.getScoreList().get(left) >= rl.getScoreList().get(right) && right > left) {
					right--;
				}
				if (left != right) {
					tempId = rl.getIdList().get(left);
					tempScore = rl.getScoreList().get(left);
					rl.getIdList().set(left, rl.getIdList().get(right));
					rl.getScoreList().set(left, rl.getScoreList().get(right));
					rl.getIdList().set(right, tempId);
					rl.getScoreList().set(right, tempScore);
					left++;
				}
				// The pivot now sits at right. left moves up past scores that are at least the
				// pivot's, and a smaller score is swapped to the right side.
				while (rl.getScoreList().get(left) >= rl.getScoreList().get(right) && left < right) {
					left++;
				}
				if (left != right) {
					tempId = rl.getIdList().get(left);
					tempScore = rl.getScoreList().get(left);
					rl.getIdList().set(left, rl.getIdList().get(right));
					rl.getScoreList().set(left, rl.getScoreList().get(right));
					rl.getIdList().set(right, tempId);
					rl.getScoreList().set(right, tempScore);
					right--;
				}
				// When the indexes meet, the pivot is in its final place. The two sub-ranges on
				// either side are pushed only when they hold two or more elements.
				if (left >= right) {
					pivot = left;
					left = head;
					right = foot;
					if (left < pivot - 1) {
						qsstack[top++] = left;
						qsstack[top++] = pivot - 1;
					}
					if (right > pivot + 1) {
						qsstack[top++] = pivot + 1;
						qsstack[top++] = right;
					}
					break;
				}
			}
		}
	}

	//判断查询树是否仅仅只有一个特征查询（根节点只有1个子节点），并把根节点的topn传给该子节点
	private boolean isOneLeafQuery(QueryNode queryNode) {
		// A null or empty child list means the tree is not a one-child query.
		if (queryNode.childList != null && !queryNode.childList.isEmpty()) {
			if (queryNode.childList.size() == 1) {
				// The topn is copied here because the one-child path in execute searches the child
				// directly and never applies root-level topn itself.
				queryNode.childList.get(0).topn = queryNode.topn;
				return true;
			}
		}
		return false;
	}

	//执行单个叶子节点的查询，返回聚合函数结果
	private Object excuterOneLeafSearch(QueryNode queryNode, ServerRepository repository, BaseTypeManager typeManager, BaseTaskModel taskModel, SearchFunction searchFunction) {
		// No thread is started here. leafSearch is called directly on the calling thread with the
		// given aggregate, which may be null when there is none.
		SearchThread searchThread = new SearchThread();
		searchThread.setRepository(repository);
		searchThread.setTypeManager(typeManager);
		searchThread.setTaskModel(taskModel);
		return searchThread.leafSearch(queryNode, true, searchFunction);
	}

	//递归将所有子节点的start、end重置为0
	private void resetStartEnd(QueryNode queryNode, boolean isOneLeafQuery) {
		// execute only calls this with false, so the early return applies only to other callers.
		if (isOneLeafQuery) {
			return;
		}
		// Only descendants are reset; the node passed in keeps its start and end, so the root's
		// page survives for the final slicing in execute.
		if (!queryNode.childList.isEmpty()) {
			for (QueryNode q : queryNode.childList) {
				q.start = 0;
				q.end = 0;
				resetStartEnd(q, isOneLeafQuery);
			}
		} else {
			return;
		}
	}
}
