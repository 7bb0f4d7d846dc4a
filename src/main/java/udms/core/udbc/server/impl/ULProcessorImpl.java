/*
 * Serves client requests on the server by resolving a session id through the session manager, then
 * handing the work to that session's parser, wrapper or cursor manager. Most methods only
 * delegate, so a missing or expired session fails before any work is done. executeQuery adds work
 * of its own: it stores attached blobs as temporary records, resolves the namespace, and builds a
 * whitespace-normalised cache key. On a cache miss it runs the query and caches the results; on a
 * hit it re-registers the cached cursor in the calling session. Very long insert statements first
 * go through transferString, which swaps each quoted literal for a UUID placeholder. The
 * repository, type manager and cache beans are read from ServerBeansContainer once, when the enum
 * initialises, and are shared by every session.
 */
package udms.core.udbc.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import udms.core.log.exception.NullTransactionException;
import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.api.PluginType;
import udms.core.plugins.exception.PluginInfoException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.monitor.CollectionCounter;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.search.api.ResultList;
import udms.core.search.impl.CTSGroupMapper;
import udms.core.search.impl.QueryCacheImpl;
import udms.core.search.impl.TableQueryMapper;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.server.ServerBeansContainer;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.udbc.client.impl.UDBCBlobName;
import udms.core.udbc.client.impl.UDBCModelDefinition;
import udms.core.udbc.server.api.Cursor;
import udms.core.udbc.server.api.CursorManager;
import udms.core.udbc.server.api.ULParser;
import udms.core.udbc.server.api.ULProcessor;
import udms.core.udbc.server.exception.ArgumentException;
import udms.core.udbc.server.exception.CursorNotFoundException;
import udms.core.udbc.server.exception.NotSetNameSpaceException;
import udms.core.udbc.session.api.SessionManager;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;
import udms.core.utils.FileNameUtil;

public enum ULProcessorImpl implements ULProcessor {

	/**
	 * The only constant, so every caller shares the fields below; ServerBeansContainer must
	 * already hold its beans when this enum class is first loaded, since the field initialisers
	 * read them then.
	 */
	instance;

	/**
	 * Length threshold in characters (10 * 1024 = 10240): preInsert and insert only extract
	 * literals with transferString from statements longer than this.
	 */
	final static int LIMIT = 10 * 1024;

	SessionManager sm = ServerBeansContainer.getSessionManager();
	Repository repository = ServerBeansContainer.getRepository();
	TypeManager typeManager = ServerBeansContainer.getTypeManager();
	QueryCacheImpl querycache = ServerBeansContainer.getQueryCacheImpl();
	CTSGroupMapper ctsMapper = ServerBeansContainer.getCTSGroupMapper();
	TableQueryMapper tqMapper = ServerBeansContainer.getTableQueryMapper();
	Logger log = Logger.getLogger(ULProcessorImpl.class);
	/**
	 * Splits a statement into literals and skeleton in five steps. Escaped quotes
	 * (backslash-quote) become char 65535 so they cannot end a literal. Each non-greedy '...'
	 * match is collected with escaped quotes restored to a plain quote. Every whole match is then
	 * replaced by char 65535, and each such marker, leftmost first, gets a fresh random UUID.
	 * Literals and UUIDs are paired by position, and key "0" holds the rewritten statement.
	 * Example: a = 'x\'y', b = 'z' gives {U1: x'y, U2: z, "0": a = U1, b = U2}.
	 */
	public static Map<String, String> transferString(String str)
			throws ParseException {
		// 获取所有单引号内的字符串放入map
		// 将剩下的字符串的引号替换成不可见字符
		Pattern p = Pattern.compile("'(.*?)'");
		String temp = str.replaceAll("\\\\'", (char) 65535 + "");

		Matcher m = p.matcher(temp);
		List<String> list = new ArrayList<>();
		while (m.find()) {
			list.add(m.group(1).replaceAll((char) 65535 + "", "\'"));
		}

		// The whole match, quotes included, becomes the marker, so the quotes do not survive into
		// the rewritten statement.
		String re = m.replaceAll("" + (char) 65535);

		long before = System.currentTimeMillis();
		List<UUID> uuidlist = new ArrayList<>();

		// replaceFirst always takes the leftmost remaining marker, so the UUIDs are created in the
		// same left-to-right order as the collected literals, which keeps the index pairing below
		// correct.
		while (re.contains((char) 65535 + "")) {
			UUID u = UUID.randomUUID();
			uuidlist.add(u);
			re = re.replaceFirst(((char) 65535) + "", u.toString());
		}
		long after = System.currentTimeMillis();
		System.out.println("time: " + (after - before));
		Map<String, String> mapList = new HashMap<>();
		System.out.println(uuidlist.size() + " " + list.size());
		for (int i = 0; i != list.size(); i++) {
			mapList.put(uuidlist.get(i).toString(), list.get(i));
		}
		// "0" can never clash with a UUID string key, so the skeleton can sit in the same map as
		// the literals.
		mapList.put(0 + "", re);
		return mapList;
	}

	@Override
	public UUID prepareStatement(UUID sessionId, String preusql)
			throws SessionExpiredException, SessionNotFoundException {
		return getULParser(sessionId).prepareStatement(preusql);
	}

	@Override
	public UUID executePreapareQuery(UUID sessionId, UUID id, List<String> values) {

		return null;
	}

	/**
	 * Returns either a cursor id with feature names, or aggregate types and results, depending on
	 * whether the parsed query used a search function.
	 */
	@Override
	public CursorIdOrPrimitiveValueList executeQuery(UUID sessionId,
			String usql, Map<String, Blob> blobMap) throws ParseException,
			Exception {
		String newUsql = new String(usql);
		// Each attached blob is saved as a temporary record first, and its path, in the form made
		// by FileNameUtil.addAt, is replaced in the text by the new record's id. The parser and
		// the cache key therefore only ever see ids.
		for (String filePath : blobMap.keySet()) {
			CDSId cdsId = constructCDSId(blobMap.get(filePath));
			newUsql = newUsql.replace(FileNameUtil.addAt(filePath),
					cdsId.toString());
		}
		log.debug("Original sql: " + newUsql);

		String temp = null;
		String namespace = null;
		// The namespace is the last whitespace-separated token before the first colon; "select *
		// from ns:Doc" gives "ns". With no colon, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException, which this catch absorbs, leaving namespace null.
		try {
			temp = newUsql.substring(0, newUsql.indexOf(":"));
			String[] ts = temp.split("\\s+");
			namespace = ts[ts.length - 1];
		} catch (IndexOutOfBoundsException e) {
			// 语句中没有命名空间前缀，下面使用当前命名空间
		}

		// Falls back to the session's current namespace; if that is also null, the else branch at
		// the end throws NotSetNameSpaceException.
		if (namespace == null) {
			namespace = getUdmsWrapper(sessionId).getCurrentNamespace();
		}

		if (namespace != null) {
			log.debug("Namespace is: " + namespace);

			// Cache key: namespace, "_", then the statement with its first "ns:" prefix removed
			// and each whitespace run turned into "~". "select  *  from ns:Doc" becomes
			// "ns_select~*~from~Doc", so statements that differ only in spacing share an entry.
			// Pattern.quote keeps namespace characters literal in the regex.
			String modifiedSQL = namespace.concat("_").concat(
					newUsql.replaceFirst(Pattern.quote(namespace + ":"), "").replaceAll(
							"\\s+", "~"));
			log.debug("Modified sql: " + modifiedSQL);

			CursorIdOrPrimitiveValueList cursorIdOrPrimitiveValueList = null;
			// A cached value is either a CursorIdOrPrimitiveValueList (aggregate query) or an
			// Object[] of that list plus its Cursor; the hit branch below tells the two apart.
			Object cacheResult = querycache.search(modifiedSQL);
			if (cacheResult == null) {
				// 缓存中未找到的情况，进行普通查询，获取Cursor等信息
				ResultList resultList = getULParser(sessionId).executeQuery(
						newUsql);
				// The CTS named by the result is used both to build the cursor and to find the
				// table group for the cache mapping.
				CTS cts = typeManager.getCTSByName(new QName(resultList
						.getCtsName()));

				cursorIdOrPrimitiveValueList = new CursorIdOrPrimitiveValueList();
				cursorIdOrPrimitiveValueList.ctsName = resultList.getCtsName();

				// 以下是聚集函数的情况，不需要重新遍历Cursor中的CDSId来进行聚集计算，ResultList中的resultList里有结果
				if (cursorIdOrPrimitiveValueList.isEgg = resultList.getHaveSearchFunction()) {
					cursorIdOrPrimitiveValueList.aggTypes = resultList
							.getPrimitiveValueType();
					cursorIdOrPrimitiveValueList.aggResults = resultList
							.getFunctionResult();
					// 将查询插入缓存
					querycache.insert(modifiedSQL,
							cursorIdOrPrimitiveValueList);
				}
				// 非聚集函数的普通情况
				else {
					// The query stream is wrapped in a cursor owned by this session's cursor
					// manager; its feature map keys become the column names returned to the
					// client.
					cursorIdOrPrimitiveValueList.cursorId = getCursorManager(
							sessionId).addCursor(resultList.getQueryStream(),
							cts, resultList.getViewFeatures());
					cursorIdOrPrimitiveValueList.featureNames
							.addAll(getCursorManager(sessionId)
									.getCursor(
											cursorIdOrPrimitiveValueList.cursorId)
									.getFeatures().keySet());

					// 将查询插入缓存
					querycache.insert(modifiedSQL, new Object[] {
							cursorIdOrPrimitiveValueList,
							getCursorManager(sessionId).getCursor(
									cursorIdOrPrimitiveValueList.cursorId) });
				}

				// 在用表信息哈希映射中建立本次查询与表的映射
				Set<String> ctsGroup = ctsMapper.search(cts.getCTSName()
						.toString());
				// Every CTS name in the group is linked to this cache key in the table-query
				// mapper, so the cached entry can be located by any table it depends on.
				if (ctsGroup != null) {
					for (String c : ctsGroup) {
						tqMapper.update(c, modifiedSQL);
					}
				}

			} else {
				/*
				 * new Object[]是用来装cursorIdOrPrimitiveValueList和cursor
				 * 的，如果cacheResult是装cursorIdOrPrimitiveValueList的，肯定就是聚集函数的情况
				 * ，这里直接赋给cursorIdOrPrimitiveValueList并返回
				 */
				if (cacheResult instanceof CursorIdOrPrimitiveValueList) {
					// Aggregate hit: the cached object itself is returned, with no cursor work.
					cursorIdOrPrimitiveValueList = (CursorIdOrPrimitiveValueList) cacheResult;
				}
				// 否则，就是查询到结果的一般情况，这时候cacheResult数组中不为空，数组中有cursor，需要先处理cursor，并获得cursorId，然后将CursorId
				// 赋值给cursorIdOrPrimitiveValueList并返回
				else {
					// The cached Cursor is registered again in the calling session under a new id.
					// The cached list object is then changed in place to carry that id, so the
					// cached entry now holds it as well.
					UUID newId = getCursorManager(sessionId).addCursor(
							(Cursor) ((Object[]) cacheResult)[1]);
					cursorIdOrPrimitiveValueList = (CursorIdOrPrimitiveValueList) ((Object[]) cacheResult)[0];
					cursorIdOrPrimitiveValueList.cursorId = newId;
				}
			}
			return cursorIdOrPrimitiveValueList;

		} else {
			throw new NotSetNameSpaceException();
		}
	}

	@Override
	public int executeUpdate(UUID sessionId, String usql) throws ParseException,
			Exception {
		return getULParser(sessionId).executeUpdate(usql);
	}

	/**
	 * Long statements are rewritten by transferString, and key "0" is removed so the parser
	 * receives only placeholder-to-literal pairs. Short statements pass a null map.
	 */
	@Override
	public Map<Integer, List<String>> preInsert(UUID sessionId, String usql)
			throws ParseException, SessionExpiredException,
			SessionNotFoundException {
		long t1, t2;
		t1 = System.currentTimeMillis();
		Map<String, String> mapList = null;
		if (usql.length() > LIMIT) {
			mapList = transferString(usql);
			usql = mapList.get("0");
			mapList.remove("0");
		}
		Map<Integer, List<String>> map = getULParser(sessionId).preInsert(usql,
				mapList);
		t2 = System.currentTimeMillis();
		return map;

	}

	@Override
	public List<String> preSelect(UUID sessionId, String usql) throws Exception {
		return getULParser(sessionId).preSelect(usql);
	}

	@Override
	public UDBCBlobName getBlob(UUID sessionId, String usql)
			throws ParseException, Exception {
		return getULParser(sessionId).getBlob(usql);
	}

	@Override
	public UDBCModelDefinition exportXML(UUID sessionId, String namespace)
			throws ParseException, Exception {
		return getUdmsWrapper(sessionId).exportXML(namespace);
	}

	@Override
	public void addPlugin(UUID sessionId, PluginInfo info, byte[] buffer)
			throws SessionExpiredException, SessionNotFoundException,
			PluginPoolException, PluginInfoException, IOException,
			NoPermissionException {
		getULParser(sessionId).addPlugin(info, buffer);
	}

	@Override
	public void importXML(UUID sessionId, Map<String, InputStream> in)
			throws Exception {
		getULParser(sessionId).importXml(in);
	}

	@Override
	public String executeShow(UUID sessionId, String usql) throws ParseException,
			Exception {
		return getULParser(sessionId).executeShow(usql);
	}

	@Override
	public void deleteCursor(UUID sessionId, UUID cursorID)
			throws CursorNotFoundException, SessionExpiredException,
			SessionNotFoundException {
		getCursorManager(sessionId).deleteCursor(cursorID);

	}

	/**
	 * Reads up to num rows from the current position of the session's cursor, logging start, end
	 * and elapsed milliseconds at info level.
	 */
	@Override
	public List<List<Object>> fetch(UUID sessionId, UUID cursorID, int num)
			throws CursorNotFoundException, SessionExpiredException,
			SessionNotFoundException {
		long s1 = System.currentTimeMillis();
		log.info("server before fetch: " + s1);
		Cursor cursor = getCursor(sessionId, cursorID);
		List<List<Object>> list = cursor.fetch(num);
		long s2 = System.currentTimeMillis();
		log.info("server after fetch: " + s2);
		log.info("server fetch time: " + (s2 - s1));
		return list;
	}

	@Override
	public boolean isCursorLast(UUID sessionId, UUID cursorID)
			throws CursorNotFoundException, SessionExpiredException,
			SessionNotFoundException {
		Cursor cursor = getCursor(sessionId, cursorID);
		return cursor.isLast();
	}

	@Override
	public void setCursorPosition(UUID sessionId, UUID cursorID, int position)
			throws CursorNotFoundException, SessionExpiredException,
			SessionNotFoundException {
		Cursor cursor = getCursor(sessionId, cursorID);
		cursor.setPosition(position);

	}

	@Override
	public int getCursorSize(UUID sessionId, UUID cursorID)
			throws CursorNotFoundException, SessionExpiredException,
			SessionNotFoundException {
		Cursor cursor = getCursor(sessionId, cursorID);
		return cursor.getSize();
	}

	/**
	 * Each call looks the session up again, so any request on an expired or unknown session throws
	 * SessionExpiredException or SessionNotFoundException before delegating.
	 */
	private ULParser getULParser(UUID sessionId)
			throws SessionExpiredException, SessionNotFoundException {
		return sm.getSession(sessionId).getULParser();
	}

	private UDMSWrapper getUdmsWrapper(UUID sessionId)
			throws SessionExpiredException, SessionNotFoundException {
		return getULParser(sessionId).getUdmsWrapper();
	}

	private CursorManager getCursorManager(UUID sessionId)
			throws SessionExpiredException, SessionNotFoundException {
		return sm.getSession(sessionId).getCursorManager();
	}

	/**
	 * Turns a null lookup result into CursorNotFoundException, so the cursor operations that use
	 * this helper never act on a null cursor.
	 */
	private Cursor getCursor(UUID sessionId, UUID cursorID)
			throws CursorNotFoundException, SessionExpiredException,
			SessionNotFoundException {
		Cursor cursor = getCursorManager(sessionId).getCursor(cursorID);
		if (cursor == null) throw new CursorNotFoundException(cursorID);
		return cursor;
	}

	/**
	 * Stores the blob in the "tempBlob" feature of a new temporary record and returns the id the
	 * repository assigns on create. executeQuery uses that id in place of the file path.
	 */
	private CDSId constructCDSId(Blob blob) throws NameSpaceNotFoundException,
			CTSNotFoundException, FeatureNameNotFoundException, BlobException,
			IOException, IllegalFeatureValueException, InvalidCDSException,
			FeatureTypeNotFoundException, TypeException, CDSException,
			CDSLockedException {
		CDS cds = constructTempCDS();
		cds.setFeature("tempBlob", blob);
		cds = repository.create(cds, null);
		return cds.getId();
	}

	/**
	 * Needs a CTS named tempCTS in namespace temp; without it this throws CTSNotFoundException or
	 * NameSpaceNotFoundException, and so does every query that attaches blobs.
	 */
	private CDS constructTempCDS() throws NameSpaceNotFoundException,
			CTSNotFoundException {
		CTS cts = typeManager
				.getCTSByName(new QName("temp", "tempCTS"));
		CDS cds = repository.newCDS();
		cds.setCTS(cts);
		return cds;
	}

	/**
	 * Uses the same literal extraction as preInsert for statements over LIMIT characters; the blob
	 * map, keyed by integer, is passed to the parser unchanged.
	 */
	@Override
	public CDSId insert(UUID sessionId, String usql,
			Map<Integer, List<Blob>> blobMap) throws BlobException,
			IOException, ParseException, Exception {
		long t1, t2;
		t1 = System.currentTimeMillis();
		Map<String, String> mapList = null;
		if (usql.length() > LIMIT) {
			mapList = transferString(usql);
			usql = mapList.get("0");
			mapList.remove("0");
		}
		CDSId id = getULParser(sessionId).insert(usql,mapList, blobMap);
		t2 = System.currentTimeMillis();
		return id;
	}

	@Override
	public Map<Integer, List<String>> preUpdate(UUID sessionId, String usql)
			throws ParseException, Exception {
		return getULParser(sessionId).preUpdate(usql);
	}

	/**
	 * Unlike insert, the statement reaches the parser whole, whatever its length.
	 */
	@Override
	public int updateCDS(UUID sessionId, String usql,
			Map<Integer, List<Blob>> blobMap) throws BlobException,
			IOException, ParseException, Exception {
		return getULParser(sessionId).updateCDS(usql, blobMap);
	}

	@Override
	public List<String> listNamespace(UUID sessionId)
			throws SessionExpiredException, SessionNotFoundException {
		return getUdmsWrapper(sessionId).listNamespaces();

	}

	@Override
	public List<Blob> getBlob(UUID sessionId, String cdsid, String featureName)
			throws NameSpaceNotFoundException, FeatureTypeNotFoundException,
			BlobException, BlobNotFoundException, CDSNotFoundException,
			CDSLockedException, CTSNotFoundException, TypeException,
			CDSException, FeatureNameNotFoundException,
			IllegalFeatureValueException, NotSetNameSpaceException,
			ArgumentException, SessionExpiredException, SessionNotFoundException,
			IOException, NoPermissionException {
		return getUdmsWrapper(sessionId).getBlob(cdsid, featureName);
	}

	@Override
	public List<QName> listCTS(UUID sessionId, String namespace)
			throws NameSpaceNotFoundException, SessionExpiredException,
			SessionNotFoundException {
		return getUdmsWrapper(sessionId).listCTSs(namespace);
	}

	@Override
	public List<QName> listFeatureType(UUID sessionId, String namespace)
			throws NameSpaceNotFoundException, SessionExpiredException,
			SessionNotFoundException {
		return getUdmsWrapper(sessionId).listFeatureTypes(namespace);
	}

	@Override
	public List<Definition> listAnalysisDefinition(UUID sessionId)
			throws TaskModelException, DefinitionException,
			SessionExpiredException, SessionNotFoundException {
		return getUdmsWrapper(sessionId).listAnalysisDefinitions();
	}

	@Override
	public List<Definition> listIndexDefinition(UUID sessionId)
			throws TaskModelException, DefinitionException,
			SessionExpiredException, SessionNotFoundException {
		return getUdmsWrapper(sessionId).listIndexDefinitions();
	}

	@Override
	public List<PluginInfo> listAnalysisPlugin(UUID sessionId)
			throws SessionExpiredException, SessionNotFoundException {
		// The plugin kind is passed as a string here, while getIndexPluginInfo and
		// getAnalysisPluginInfo pass PluginType constants.
		return getUdmsWrapper(sessionId).listPlugin("ANALYSIS");
	}

	@Override
	public List<PluginInfo> listIndexPlugin(UUID sessionId)
			throws SessionExpiredException, SessionNotFoundException {
		return getUdmsWrapper(sessionId).listPlugin("INDEX");
	}

	@Override
	public CTS getCTS(UUID sessionId, QName ctsName)
			throws NameSpaceNotFoundException, CTSNotFoundException,
			IOException, SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return getUdmsWrapper(sessionId).getCTSByName(ctsName);
	}

	@Override
	public FeatureType getFeatureType(UUID sessionId, QName featureTypeName)
			throws NameSpaceNotFoundException, FeatureTypeNotFoundException,
			SessionExpiredException, SessionNotFoundException {
		return getUdmsWrapper(sessionId).getFeatureTypeByName(featureTypeName);
	}

	@Override
	public CDS getCDS(UUID sessionId, String cdsId) throws CDSNotFoundException,
			CDSLockedException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException,
			IllegalFeatureValueException, IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return getUdmsWrapper(sessionId).getCDSById(cdsId);
	}

	@Override
	public Map<String, FeatureType> getCTSFeature(UUID sessionId, UUID cursorID)
			throws SessionExpiredException, SessionNotFoundException {
		return getCursorManager(sessionId).getCursor(cursorID).getFeatures();
	}

	/**
	 * Transaction state lives in the session's wrapper, so beginTransaction, commit and rollback
	 * must be called with the same session id to act on one transaction.
	 */
	@Override
	public void beginTransaction(UUID sessionId)
			throws TransactionIdAssignException, TransactionException,
			SessionExpiredException, SessionNotFoundException {
		getUdmsWrapper(sessionId).beginTransaction();
	}

	@Override
	public void commit(UUID sessionId) throws TransactionCommitFailException,
			SessionExpiredException, SessionNotFoundException,
			NullTransactionException {
		getUdmsWrapper(sessionId).commit();
	}

	@Override
	public void rollback(UUID sessionId)
			throws TransactionRollbackFailException,
			SessionExpiredException, SessionNotFoundException,
			NullTransactionException {
		getUdmsWrapper(sessionId).rollback();
	}

	@Override
	public Definition getAnalysisDefinition(UUID sessionId,
			String definitionName) throws DefinitionNotFoundException,
			DefinitionException, IOException, SessionExpiredException,
			SessionNotFoundException, NoPermissionException {
		return getUdmsWrapper(sessionId).getAnalysisDefinition(definitionName);
	}

	@Override
	public Definition getIndexDefinition(UUID sessionId, String definitionName)
			throws DefinitionNotFoundException, DefinitionException,
			IOException, SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return getUdmsWrapper(sessionId).getIndexDefinition(definitionName);

	}

	@Override
	public List<String> getCTSDefinition(UUID sessionId, QName ctsName)
			throws IOException, SessionExpiredException,
			SessionNotFoundException, NoPermissionException {
		return getUdmsWrapper(sessionId).getDefinitionIdByCTSName(ctsName);
	}

	@Override
	public String getDefinitionState(UUID sessionId, String definitionId)
			throws DefinitionNotFoundException, IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		return getUdmsWrapper(sessionId).getDefinitionState(definitionId);
	}

	@Override
	public PluginInfo getIndexPluginInfo(UUID sessionId, String pluginName)
			throws PluginPoolException, IOException, SessionExpiredException,
			SessionNotFoundException, NoPermissionException {
		return getUdmsWrapper(sessionId).getPlugin(PluginType.INDEX, pluginName);
	}

	@Override
	public PluginInfo getAnalysisPluginInfo(UUID sessionId, String pluginName)
			throws PluginPoolException, IOException, SessionExpiredException,
			SessionNotFoundException, NoPermissionException {
		return getUdmsWrapper(sessionId).getPlugin(PluginType.ANALYSIS,
				pluginName);
	}

	/**
	 * Does nothing, so the shared beans and any cursors stay in place after a call.
	 */
	@Override
	public void close() {
	}

	/**
	 * Returns counters keyed by name for the given CTS, as supplied by the session's wrapper.
	 */
	@Override
	public Map<String, CollectionCounter> getTaskCounter(UUID sessionId,
			QName ctsName) throws IOException, SessionExpiredException,
			SessionNotFoundException {
		return 	getUdmsWrapper(sessionId).getTaskCounter(ctsName);
	}
}
