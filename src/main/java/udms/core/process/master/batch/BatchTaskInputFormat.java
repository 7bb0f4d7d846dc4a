/*
 * Turns one CTS's HBase row range into MapReduce input splits and gives each split a record reader
 * over one shared ServerRepository. setConf must run first: it reads the job settings, sets
 * startId, stopId and mapcount, and builds the repository. getSplits clamps every region to the
 * rows between startId and stopId and cuts each kept region into mapcount UUID slices. It gives
 * slice j of every region to mapper j and names a host for each mapper in turn. createRecordReader
 * wraps a split and that same repository in a BatchTaskRecord.
 */
package udms.core.process.master.batch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.xmldb.api.base.XMLDBException;

import udms.core.log.impl.TransactionManager;
import udms.core.meta.MetaManagerImpl;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.CDS;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.TypeManager;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.BlobManagerImpl;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.repository.impl.ServerRepository;
import udms.core.store.api.StoreAccessFactory;
import udms.core.store.exception.CDSException;
import udms.core.store.impl.HBaseStoreAccess;
import udms.core.store.impl.StoreAccessFactoryImpl;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.Pair;
import udms.core.utils.UUIDUtil;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Splits one CTS's rows into MapCount input splits and reads them through the repository built in
 * setConf. If setConf returned early, repository is null and getSplits fails with an IOException.
 */
public class BatchTaskInputFormat extends InputFormat<String, CDS> implements
Configurable {
	/**
	 * CTS name from QName. Row keys of this CTS take the form "UDMS." + this name + "_" + a UUID
	 * string, the shape both split methods build and parse.
	 */
	private String Cts_Qn;
	private String batchTaskVersion;
	private Configuration config;
	private ServerRepository repository = null;
	/**
	 * UUID bounds of the rows to process, read from StartId and StopId. setConf defaults them to
	 * the lowest and highest UUID strings, so by default the whole CTS is covered.
	 */
	private String startId = null;
	private String stopId = null;
	/**
	 * setConf reads it from MapCount, 1 when that is not set.
	 */
	private int mapcount = -1;

	private static Logger logger = Logger.getLogger(BatchTaskInputFormat.class);

	@Override
	public RecordReader<String, CDS> createRecordReader(InputSplit split,
			TaskAttemptContext context) throws IOException, InterruptedException {
		// The cast assumes the split came from getSplits; any other InputSplit type throws
		// ClassCastException.
		BatchTaskSplit tasksplit = (BatchTaskSplit) split;
		logger.info(tasksplit.getQname());
		logger.info(tasksplit.getLength());
		// Every reader this format creates gets the same repository field built in setConf.
		BatchTaskRecord record = new BatchTaskRecord(repository, tasksplit);
		return record;
	}

	/**
	 * 获取一个region中指定mapper数目对应的startEndKeys列表
	 * 
	 * @param CTS_Qn
	 *            该region所属的CTS名称
	 * @param startEndKeys
	 *            该region对应的startEndKeys列表
	 * @param mapNum
	 *            该region对应的Mapper数目
	 * @return 将一个region分配给mapper后对应的startEndKeys列表
	 */
	public List<byte[][]> getSplitsFromOneRegion(String CTS_Qn,
			byte[][] startEndKeys, int mapNum) {
		List<byte[][]> splits = new ArrayList<byte[][]>();

		String ns_CtsStr = "UDMS." + CTS_Qn; // 获取命名空间表名
		String startUUIDStr = null;
		String endUUIDStr = null;
		// Region bounds arrive as full row keys, and only the UUID after the last underscore feeds
		// the UUID split, e.g. "UDMS.q_1f…" gives "1f…".
		byte[] startCDSIdBytes = startEndKeys[0];
		byte[] endCDSIdBytes = startEndKeys[1];

		String MIN_UUIDStr = "00000000-0000-0000-0000-000000000000";
		String MAX_UUIDStr = "ffffffff-ffff-ffff-ffff-ffffffffffff";

		// Sorts after MAX_UUIDStr because its last character 'g' is greater than 'f', so a slice
		// ending here still takes in a row whose UUID is the highest one.
		String FAKEMAX_UUIDStr = "ffffffff-ffff-ffff-ffff-fffffffffffg";

		// 如果是第一个region，则从表头开始；如果是最后一个region则到表尾结束，其他region需要单独提取出startId和endId
		if (startCDSIdBytes == null) {
			startUUIDStr = MIN_UUIDStr;
		} else {
			String startCDSIdStr = Bytes.toString(startEndKeys[0]);
			startUUIDStr = startCDSIdStr.substring(
					startCDSIdStr.lastIndexOf("_") + 1, startCDSIdStr.length());
		}
		if (endCDSIdBytes == null) {
			endUUIDStr = MAX_UUIDStr;
		} else {
			String endCDSIdStr = Bytes.toString(startEndKeys[1]);
			endUUIDStr = endCDSIdStr.substring(
					endCDSIdStr.lastIndexOf("_") + 1, endCDSIdStr.length());
		}

		// getNumSplits returns boundary UUIDs in order, and consecutive pairs become [start, end]
		// slices, so n boundaries give n-1 slices.
		Pair<Integer, List<String>> splitStrs = UUIDUtil.getNumSplits(
				startUUIDStr, endUUIDStr, mapNum);
		for (int i = 0; i < splitStrs.getV2().size() - 1; i++) {
			// MAX_UUID的生成可以查看UUIDUtil中的getNumSplits代码部分
			if (splitStrs.getV2().get(i + 1).equals(MAX_UUIDStr)) {
				byte[][] splitStartEndKeys = {
						Bytes.toBytes(ns_CtsStr + "_" + splitStrs.getV2().get(i)),
						Bytes.toBytes(ns_CtsStr + "_" + FAKEMAX_UUIDStr) };
				splits.add(splitStartEndKeys);
			} else

			{
				// Otherwise the slice runs from this boundary to the next one, each rebuilt as a
				// full row key with the namespace prefix.
				byte[][] splitStartEndKeys = {
						Bytes.toBytes(ns_CtsStr + "_" + splitStrs.getV2().get(i)),
						Bytes.toBytes(ns_CtsStr + "_"
								+ splitStrs.getV2().get(i + 1)) };
				splits.add(splitStartEndKeys);
			}
		}

		return splits;
	}

	/**
	 * 过滤掉不属于CTS的region部分，并处理region起始点过低或结束点过大的情况
	 * 
	 * @param ctsName
	 *            该CTS名称
	 * @param regions
	 *            该CTS对应的regions列表
	 * @return 处理过的完整的regions列表
	 */
	public Map<String, List<byte[][]>> filterRegionsWithCTS(String ctsName,
			Map<String, List<byte[][]>> regions) {
		// Keeps the same host keys. Each region is replaced by its overlap with [MIN_CDSIDStr,
		// MAX_CDSIDStr] under String order.
		Map<String, List<byte[][]>> regionStartEndKeys = new HashMap<String, List<byte[][]>>();
		String MIN_CDSIDStr = ctsName + "_" + startId;
		String MAX_CDSIDStr = ctsName + "_" + stopId;
		String host = null;

		for (Map.Entry<String, List<byte[][]>> entry : regions.entrySet()) {
			host = entry.getKey();
			List<byte[][]> ctsregions = new ArrayList<byte[][]>();
			for (byte[][] bounds : entry.getValue()) {
				String topCDSIdStr = null;
				String bottomCDSIdStr = null;
				// if the start element is empty
				if (bounds[0].length == 0) {
					topCDSIdStr = MIN_CDSIDStr;
				} else {
					topCDSIdStr = Bytes.toString(bounds[0]);
					if (topCDSIdStr.compareTo(MIN_CDSIDStr) <= 0) // 获取上限
						topCDSIdStr = MIN_CDSIDStr;
				}
				// if the end element is empty
				if (bounds[1].length == 0) {
					bottomCDSIdStr = MAX_CDSIDStr;
				} else {
					bottomCDSIdStr = Bytes.toString(bounds[1]);
					// A region end at or past the upper bound is pulled back to it, just as the
					// start is raised above.
					if (bottomCDSIdStr.compareTo(MAX_CDSIDStr) >= 0) // 获取下限
						bottomCDSIdStr = MAX_CDSIDStr;
				}

				// 表示在startId ～ endId的上下界之间，加入regionStartEndKeys
				if (topCDSIdStr.compareTo(bottomCDSIdStr) <= 0) {
					byte[][] bound = { Bytes.toBytes(topCDSIdStr),
							Bytes.toBytes(bottomCDSIdStr) };
					ctsregions.add(bound);
				}

			}
			// Hosts left with no regions are omitted, so mappingSplitstoAllHosts never assigns
			// them a mapper.
			if (ctsregions.size() != 0)
				regionStartEndKeys.put(host, ctsregions);
		}

		return regionStartEndKeys;
	}

	private List<InputSplit> mappingSplitstoAllHosts(JobContext context)
			throws IOException, InterruptedException {

		List<InputSplit> splits = new ArrayList<InputSplit>();
		String host = "global host";
		if (repository == null)
			throw new IOException("the repository of " + Cts_Qn + " could not be built");
		try {
			// 该Table所对应的所有类型的所有region
			Map<String, List<byte[][]>> pair = filterRegionsWithCTS("UDMS."
					+ Cts_Qn, repository.getRegionStartEndKeys());
			// Host order follows HashMap key order, which is not fixed between runs.
			String hosts[] = pair.keySet().toArray(new String[pair.keySet().size()]);// 所有的regionserver
			// One list per mapper; list j gathers slice j of every kept region.
			List<List<byte[][]>> mapperRegionSplit = new ArrayList<List<byte[][]>>();
			// 设置获取split的map个数并初始化
			for (int i = 0; i < mapcount; i++)
				mapperRegionSplit.add(new ArrayList<byte[][]>());

			// 将该表所有不同类型的regions按照mapcount的值对其进行分割，分别存放到mapperRegionSplit中
			for (Map.Entry<String, List<byte[][]>> entry : pair.entrySet()) {
				// Each region is cut into mapcount slices; e.g. mapcount 3 and two regions give
				// each of the three mappers two slices, one per region.
				List<byte[][]> regionStartEndKeys = new ArrayList<byte[][]>(entry.getValue());
				for (int i = 0; i < regionStartEndKeys.size(); i++) {
					List<byte[][]> splitsPerRegion = getSplitsFromOneRegion(
							Cts_Qn, regionStartEndKeys.get(i), mapcount);
					// Relies on getSplitsFromOneRegion returning at least mapcount slices per
					// region; fewer throws IndexOutOfBoundsException.
					for (int j = 0; j < mapcount; j++)
						mapperRegionSplit.get(j).add(splitsPerRegion.get(j));
				}
			}

			for (int i = 0; i < mapcount; i++) {
				// Hosts are handed out in turn: mapcount 5 over [h1, h2] gives h1, h2, h1, h2, h1.
				// If no region survived filtering, hosts is empty and the modulo throws
				// ArithmeticException.
				host = hosts[i % hosts.length];
				logger.info("host: " + host); // 获取相应的hosts
				for (int j = 0; j < mapperRegionSplit.get(i).size(); j++) {
					logger.info("top: "
							+ Bytes.toString(mapperRegionSplit.get(i).get(j)[0]));
					logger.info("bottom: "
							+ Bytes.toString(mapperRegionSplit.get(i).get(j)[1]));
				}
				BatchTaskSplit split = new BatchTaskSplit(host, Cts_Qn, mapperRegionSplit.get(i),
						batchTaskVersion);
				splits.add(split);
			}

			logger.info("To start mapper num: " + splits.size());

			return splits;
		} catch (CDSException e) {
			logger.warn("get SeverRepository'StartEndKeys failed. "
					+ e.getMessage());
			throw new IOException("get SeverRepository'StartEndKeys failed.", e);
		}
	}

	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException,
	InterruptedException {
		return mappingSplitstoAllHosts(context);

	}

	@Override
	public Configuration getConf() {
		return config;
	}

	@Override
	public void setConf(Configuration conf) {

		// The configuration is stored first, so getConf returns it even when the repository build
		// below stops early.
		config = conf;
		Cts_Qn = conf.get("QName");
		String zkips = conf.get("ZkIps");
		String zkport = conf.get("ZkPort");
		String hbaseips = conf.get("HbaseIps");
		String hbaseport = conf.get("HbasePort");
		String blobpath = conf.get("BlobPath");
		String bloburl = conf.get("BlobUrl");
		String zktimeout = conf.get("ZkTimeOut");
		startId = conf.get("StartId","00000000-0000-0000-0000-000000000000");
		stopId = conf.get("StopId","ffffffff-ffff-ffff-ffff-ffffffffffff");
		batchTaskVersion = conf.get("BatchTaskVersion");
		// A non-numeric MapCount throws NumberFormatException out of setConf before any connection
		// is made.
		mapcount = Integer.parseInt(conf.get("MapCount","1"));

		HBaseTableFactory tablefactory = null;
		BaseTaskModel taskModel = null;

		logger.info("get QName : " + Cts_Qn);
		logger.info("get zkips : " + zkips);
		logger.info("get zkport : " + zkport);
		logger.info("get timeout : " + zktimeout);

		logger.info("get hbaseips : " + hbaseips);
		logger.info("get hbaseport : " + hbaseport);
		logger.info("get blobpath : " + blobpath);
		logger.info("get bloburl : " + bloburl);
		logger.info("get mapcount : " + mapcount);
		logger.info("get startId : " + startId);
		logger.info("get stopId : " + stopId);
		logger.info("get batchTaskVersion: "+batchTaskVersion);
		
		
		logger.info("test new !");
		try {
			// Build order matters: the table factory feeds MetaManager, the BlobManager and the
			// store access, and ZooKeeper with MetaManager feeds the task model and TypeManager.
			// Everything ends in the ServerRepository.
			tablefactory = new HBaseTableFactory(hbaseips, hbaseport);
		} catch (MasterNotRunningException e) {
			logger.warn("construct the HBaseTableFactory failed."
					+ e.getMessage());
			return;
		} catch (ZooKeeperConnectionException e) {
			logger.warn("construct the HBaseTableFactory failed."
					+ e.getMessage());
			return;
		}
		MetaManagerImpl metamanager = new MetaManagerImpl(tablefactory);

		ZooKeeperItf zk;
		try {
			// A missing or empty ZkTimeOut falls back to 3000. A non-numeric value throws
			// NumberFormatException, which the IOException catch does not take.
			if(zktimeout == null || zktimeout.isEmpty())
				zktimeout = "3000";
			zk = new ZooKeeperImpl(zkips, Integer.parseInt(zktimeout));
		} catch (IOException e) {
			logger.warn("construct the ZooKeeperImpl failed." + e.getMessage());
			return;
		}

		taskModel = new BaseTaskModel(zk, metamanager);

		try {
			TypeManager typemanager = new BaseTypeManager(zk, metamanager, taskModel);
			BlobManager blobmanager = new BlobManagerImpl(blobpath, bloburl,
					tablefactory);
			HBaseStoreAccess hbaseStoreAccess = new HBaseStoreAccess(typemanager,
					blobmanager, null, tablefactory);
			StoreAccessFactory storeAccessFactory = new StoreAccessFactoryImpl();
			// Only the HBase store access is registered for this repository.
			storeAccessFactory.register(hbaseStoreAccess);

			IdGenerator idgenerator = new IdGeneratorImpl();

			repository = new ServerRepository(typemanager, blobmanager,
					storeAccessFactory, idgenerator, new TransactionManager(zk,
							tablefactory));

		} catch (InterruptedException e) {
			logger.warn("construct the TypeManager failed." + e.getMessage());
			return;
		} catch (KeeperException e) {
			logger.warn("construct the TypeManager failed." + e.getMessage());
			return;
		} catch (MasterNotRunningException e) {
			logger.error(e.getMessage());
			return;
		} catch (ZooKeeperConnectionException e) {
			logger.error(e.getMessage());
		} catch (IOException e) {
			logger.error(e.getMessage());
			return;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (XMLDBException e) {
			e.printStackTrace();
		}

	}
}
