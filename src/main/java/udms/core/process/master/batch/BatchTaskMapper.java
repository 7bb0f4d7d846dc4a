/*
 * Runs one batch task over the CDS records of a split, either analysing each record with an
 * analyzer plugin or adding it to an index through an indexer plugin, then writing the record back
 * tagged with the task version. setup builds everything first: the metadata manager (HBase, plus
 * MySQL when useSql is "true"), ZooKeeper, the plugin pool, a ServerRepository with query caches,
 * and then the analyzer or indexer chosen by Type. map sends each record down the matching path.
 * cleanup commits the indexer and shuts the plugin pool down.
 */
package udms.core.process.master.batch;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.xmldb.api.base.XMLDBException;

import udms.core.log.impl.TransactionManager;
import udms.core.meta.MetaManager;
import udms.core.meta.MetaManagerImpl;
import udms.core.plugins.analyzer.Analyzer;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.plugins.impl.BasePluginPool;
import udms.core.plugins.indexer.Indexer;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.TaskDefinitionType;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.CDS;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.TypeManager;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.BlobManagerImpl;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.repository.impl.ServerRepository;
import udms.core.search.api.QueryCache;
import udms.core.search.impl.CTSGroupMapper;
import udms.core.search.impl.QueryCacheImpl;
import udms.core.search.impl.TableQueryMapper;
import udms.core.store.api.StoreAccessFactory;
import udms.core.store.impl.HBaseStoreAccess;
import udms.core.store.impl.MySqlStoreAccess;
import udms.core.store.impl.StoreAccessFactoryImpl;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.MySqlConnFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class BatchTaskMapper extends
		Mapper<String, CDS, String, CDS> {

	private Configuration conf;
	private String pluginname;
	private String tablename;
	private String qname;
	/**
	 * Parsed in setup from the Definition JSON as an AnalysisDefinition or IndexDefinition,
	 * matching type.
	 */
	private Definition definition;
	private BasePluginPool pluginpool;

	/**
	 * Compared with the TaskDefinitionType Analysis and Index names; any other value makes map do
	 * nothing.
	 */
	private String type;
	/**
	 * Read from BatchTaskVersion; each write-back in map passes it to fastUpdate.
	 */
	private String taskVersion;

	private ServerRepository repository = null;
	private Indexer indexer = null;
	private Analyzer analyzer = null;

	private static Logger logger = Logger.getLogger(BatchTaskMapper.class);

	@Override
	protected void cleanup(Mapper.Context context)
			throws IOException, InterruptedException {
		super.cleanup(context);
		// Commits once and clears the field, so the commit check in run finds nothing left to do.
		if (indexer != null) {
			indexer.commit();
			indexer = null;
		}
		// pluginpool is set in setup before any of its early returns, so it is present here unless
		// setup threw before creating it.
		pluginpool.shutdown();
	}

	@Override
	protected void map(String key, CDS value, Context context)
			throws IOException, InterruptedException {
		// Every Throwable is caught, so one bad record is logged and the mapper goes on. A null
		// analyzer left by a failed setup fails here in the same way.
		if (type.equals(TaskDefinitionType.Analysis.toString())) {
			try {
				logger.info("analyzing cds: " + value.getId().toString());
				analyzer.analysis(value);
				if (repository != null) {
					// The analysed record is written back with a null second argument and the task
					// version.
					repository.fastUpdate(value, null,taskVersion);
					logger.info("Success!!!!!");
				}else {
					logger.error("Initilize the repository failed.");

				}
			} catch (Throwable t) {
				logger.warn("error in update the result of Analyzer to repository",t);
				t.printStackTrace();
			}

		} else if (type.equals(TaskDefinitionType.Index.toString())) {
			logger.info("indexing cds: " + value.getId().toString());

			// No indexer means setup could not load the plugin; records are then skipped with no
			// write-back.
			if (indexer == null){
				return;
			}
			// Only records the indexer accepts are written back; a false add is logged and the
			// record is not written.
			if (indexer.add(value)) {
				logger.info("Success!!!");
				try {
					repository.fastUpdate(value, null,taskVersion);
				} catch (Throwable t) {
					logger.warn("error in update the result of Analyzer to repository",t);
					t.printStackTrace();
				}
			} else {
				logger.info("Failed!!!");
			}
		}

	}

	@Override
	public void run(Context context) throws IOException,
	InterruptedException {
		// super.run already ends with cleanup, which commits and clears the indexer, so no
		// second commit is made here.
		super.run(context);
		if (indexer != null)
			indexer.commit();
	}

	@SuppressWarnings("unused")
	@Override
	protected void setup(Context context) throws IOException,
	InterruptedException {
		conf = context.getConfiguration();
		pluginname = conf.get("PluginName");
		qname = conf.get("QName");
		// Takes the part of QName before the first colon, e.g. "tbl:cts" gives "tbl". A missing
		// QName throws NullPointerException here.
		tablename = qname.split(":")[0];
		type = conf.get("Type");
		taskVersion = conf.get("BatchTaskVersion");

		String zkips = conf.get("ZkIps");
		String zkport = conf.get("ZkPort");
		String blobpath = conf.get("BlobPath");
		String bloburl = conf.get("BlobUrl");
		String hbaseips = conf.get("HbaseIps");
		String hbaseport = conf.get("HbasePort");
		String zktimeout = conf.get("ZkTimeOut");

		// MySQL is used only when useSql is exactly "true", case-sensitive; otherwise the metadata
		// manager and store factory use HBase alone.
		String useSql = conf.get("useSql");
		String sqlDriver = conf.get("SqlDriver", "com.mysql.jdbc.Driver");
		String sqlHost = conf.get("SqlHost", "none");
		String sqlPort = conf.get("SqlPort");
		String sqlUser = conf.get("SqlUser", "root");
		String sqlPasswd = conf.get("SqlPasswd", "<sql-password>");

		// Cache settings are passed on under fixed keys; job keys that are not set go in as null
		// values.
		Map<String, String> cacheConfMap = new HashMap<String, String>();
		cacheConfMap.put("memcached.type", conf.get("memType"));
		cacheConfMap.put("memcached.servers", conf.get("memServers"));
		cacheConfMap.put("memcached.weights", conf.get("memWeights"));
		cacheConfMap.put("data.expiretime", conf.get("dataExpireTime"));
		cacheConfMap.put("data.waittime", conf.get("dataWaitTime"));
		cacheConfMap.put("data.maxsize", conf.get("dataMaxSize"));
		cacheConfMap.put("querymapper.server", conf.get("queryMapperServer"));
		cacheConfMap.put("ctsmapper.server", conf.get("ctsMapperServer"));
		logger.info("zkips: "+zkips+ "\n"+
				"zkport: "+zkport+ "\n"+
				"hbaseipes: "+hbaseips+ "\n"+
				"hbaseport: "+hbaseport+ "\n"+
				"blobpath: "+blobpath+ "\n"+
				"bloburl: "+bloburl+ "\n"+
				"zktimeout: "+zktimeout+ "\n"+
				"batchTaskVersion: "+taskVersion+ "\n"+
				"\nuseSql: "+useSql+
				"\nsqlDriver: "+sqlDriver+
				"\nsqlHost: "+sqlHost+
				"\nsqlPort: "+sqlPort+
				"\nsqlUser: "+sqlUser+
				"\nsqlPasswd: ******");
		
		HBaseTableFactory tablefactory = new HBaseTableFactory(hbaseips,
				hbaseport);
		
		MySqlConnFactory mysqlConnFactory = null;
		MetaManager metamanager = null;
		if ("true".equals(useSql)) {
			mysqlConnFactory = new MySqlConnFactory(sqlHost, sqlPort,
					sqlUser,sqlPasswd);
			metamanager = new MetaManagerImpl(
					tablefactory, mysqlConnFactory, true);
		} else {
			metamanager = new MetaManagerImpl(tablefactory);
		}
		
		ZooKeeperItf zk;

		// A missing or empty ZkTimeOut falls back to 3000; a non-numeric value throws
		// NumberFormatException out of setup.
		if(zktimeout == null || zktimeout.isEmpty())
			zktimeout = "3000";
		zk = new ZooKeeperImpl(zkips, Integer.parseInt(zktimeout));
		pluginpool = new BasePluginPool(zk, metamanager);
		
		// The pool is started before either plugin is requested at the end of setup.
		pluginpool.start();
		
		BaseTaskModel taskModel = new BaseTaskModel(zk, metamanager);
		TypeManager typemanager = null;
		
		try {
			// A KeeperException ends setup with no repository and no plugin. map then only logs
			// failures for Analysis and skips records for Index.
			typemanager = new BaseTypeManager(zk,metamanager,taskModel);
		} catch (KeeperException e) {
			logger.error("Initialize typemanager failed.", e);
			return;
		}

		try {

			BlobManager blobmanager = new BlobManagerImpl(blobpath,
					bloburl, tablefactory);

			HBaseStoreAccess hbaseaccess = new HBaseStoreAccess(typemanager,
					blobmanager, null, tablefactory);
			MySqlStoreAccess mysqlStoreAccess = null;
			StoreAccessFactory storeaccessfactory = new StoreAccessFactoryImpl();
			storeaccessfactory.register(hbaseaccess);

			IdGenerator idGenerator = new IdGeneratorImpl();

			if ("true".equals(useSql)) {
				mysqlStoreAccess = new MySqlStoreAccess(
						mysqlConnFactory, idGenerator, typemanager);
				storeaccessfactory.register(mysqlStoreAccess);
			}
			
			QueryCache qc = new QueryCacheImpl(cacheConfMap);
			TableQueryMapper tqm = new TableQueryMapper(cacheConfMap);
			CTSGroupMapper cgm = new CTSGroupMapper(cacheConfMap);
			// Unlike the repository in BatchTaskInputFormat, this one also gets the query cache,
			// table-query mapper and CTS-group mapper built from cacheConfMap.
			repository = new ServerRepository(typemanager, blobmanager,
					storeaccessfactory, idGenerator, new TransactionManager(zk,
							tablefactory), qc, tqm, cgm);

		} catch (ClassNotFoundException e) {
			logger.error("Initialize the repository failed.", e);
			return;
		} catch (InstantiationException e) {
			logger.error("Initialize the repository failed.", e);
			return;
		} catch (IllegalAccessException e) {
			logger.error("Initialize the repository failed.", e);
			return;
		} catch (XMLDBException e) {
			logger.error("Initialize the repository failed.", e);
			return;
		}
		if (type.equals(TaskDefinitionType.Analysis.toString())) {
			AnalysisDefinition subdefinition = new AnalysisDefinition();
			// Definition must be set for Analysis or Index tasks; getBytes uses the platform
			// default charset.
			subdefinition.fromJson(conf.get("Definition").getBytes());
			definition = subdefinition;

			try {

				// The analyzer receives the repository, so the repository must be built before
				// this call.
				analyzer = pluginpool.getNewAnalyzer(pluginname,(AnalysisDefinition) definition,repository);

			} catch (PluginPoolException e) {
				logger.error("Initilize the analyzer : + " + pluginname
						+ " failed.");
				return;
			}

		} else if (type.equals(TaskDefinitionType.Index.toString())) {
			IndexDefinition subdefinition = new IndexDefinition();
			subdefinition.fromJson(conf.get("Definition").getBytes());
			definition = subdefinition;
			try {

				// The indexer gets only the plugin name and definition. Its results reach the
				// repository through map's write-back.
				indexer = pluginpool.getNewIndexer(pluginname, (IndexDefinition)definition);

			} catch (PluginPoolException e) {
				logger.error("Initilize the indexer : + " + pluginname
						+ " failed.");
				return;
			}

		}
	}
}
