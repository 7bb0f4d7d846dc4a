/*
 * Integration test that writes one record into five index shards against live ZooKeeper, HBase and
 * HDFS services. A static initializer runs once per class load. It creates the task-definition and
 * plugin znode trees when they are absent, opens a DIndexLog HBase table, and builds the shared
 * ZkClient, InteractionProtocol and mock task model. The test then registers shard znodes and
 * starts a master thread. Next it prepares HDFS and local folders and builds one
 * IndexWriterExecutor per shard. Finally it writes the same unit through each writer and stops the
 * writers before the master.
 */
package udms.core.DIndex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.junit.Test;

import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.writer.IndexWriterExecutor;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestWriterManager {
	private static Logger logger = Logger.getLogger(TestWriterManager.class);
	private static ZooKeeperItf zk;
	private static ZkClient client;
	private static String zkips = MockConf.ZK_IP;
	private static String zkport = MockConf.ZK_PORT;
	private static HBaseTableFactory tableFactory;
	private static HTableInterface dIndexLogTable;
	private static String dIndexTableName = "DIndexLog";
	private static Configuration conf;
	private static TaskModel tmodel;
	private static InteractionProtocol protocol;
	private static String taskDefDir = "/udms/TestmodelByLee";
	private static String pluginDir = "/udms/TestByLeePlugins";
	private static String writerPre = "/Dindex";
	private static String[] shards = { "shard1", "shard2", "shard3", "shard4",
			"shard5" };
	private static DIndexConfiguration dconf;
	static String zkproperties = "D:\\DIndex\\DIndexConf\\katta.zk.properties";
	static String dindexproperties = "D:\\DIndex\\DIndexConf\\DIndex.properties";
	static {
		// ZooKeeper and HBase setup failures are printed and swallowed, so class loading continues
		// and zk, tableFactory or dIndexLogTable may stay null.
		try {
			conf = ConfigurationFactory.getConf();
			zk = new ZooKeeperImpl(zkips + ":" + zkport, 30000);
			// Children are only created together with a missing parent: if taskDefDir already
			// exists but Index, Analysis or Search does not, nothing here adds it. The parent goes
			// first because ZooKeeper rejects a create whose parent is absent, and PERSISTENT
			// nodes outlive the session, so later runs skip the block.
			if (zk.exists(taskDefDir, false) == null) {
				zk.create(taskDefDir, null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
				zk.create(taskDefDir + "/Index", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zk.create(taskDefDir + "/Analysis", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zk.create(taskDefDir + "/Search", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}

			if (zk.exists(pluginDir, false) == null) {
				zk.create(pluginDir, null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
				zk.create(pluginDir + "/index", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zk.create(pluginDir + "/analysis", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zk.create(pluginDir + "/search", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			HTableDescriptor dlTableDescriptor = new HTableDescriptor(
					dIndexTableName.getBytes());
			dlTableDescriptor.addFamily(new HColumnDescriptor(
					"DIndexLogFamily"));
			dlTableDescriptor.addFamily(new HColumnDescriptor("ShardFamily"));
			tableFactory = new HBaseTableFactory(MockConf.ZK_IP,
					MockConf.ZK_PORT);
			// The descriptor defines the DIndexLogFamily and ShardFamily column families; the
			// table handle is then passed to every writer.
			dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		File zkfile=new File(zkproperties);
		File dindexfile=new File(dindexproperties);
		// Outside the try block, so an exception while building the configuration, client or
		// protocol escapes the initializer instead of being printed.
		dconf=new DIndexConfiguration(dindexfile);
		client = new ZkClient(zkips + ":" + zkport);
		protocol = new InteractionProtocol(client, dconf);
		tmodel = new MockTaskModel();
	}
	
	
	public void createNodeForWriterManger() throws KeeperException, InterruptedException{
		// One znode per shard name; an existing node raises NodeExistsException, which is ignored
		// so repeated runs go on. The segment definition is the same string as the definition id
		// and the HDFS sub-prefix used in the test.
		String path="/udms/DIndexShardPre/definition";
		for(String shard:shards){
			String shardPath=path+"/"+shard;
			try{
				ZkUtil.createPath(zk, shardPath);
			}catch(KeeperException.NodeExistsException e){
				
			}
		}
		List<String> childs=zk.getChildren(path, false);
		for(String shard:childs){
			logger.info(shard);
		}
	}
	@Test
	public void testWriterManager() throws IOException, DefinitionNotFoundException, DefinitionException, InterruptedException, KeeperException{
		createNodeForWriterManger();
		// Started before any writer is built and stopped only after every writer has stopped, so
		// it runs through the whole write phase.
		DIndexMasterThread master=new DIndexMasterThread(zk,protocol,client,tmodel);
		master.start();
		List<IndexWriterExecutor> managers=new ArrayList<IndexWriterExecutor>();

		//设置测试根目录
		File rootfile=new File("D:\\DIndex\\DIndexTest");
		FileSystem fs=FileSystem.get(conf);
		if(fs.exists(new Path(writerPre))==false){
			fs.mkdirs(new Path(writerPre));
		}else{
			logger.info(writerPre+" exists in HDFS!");
		}
		for(String shard:shards){
			// Looked up again for each shard with the same id; the cast throws ClassCastException
			// if the model returns another type.
			DIndexDefinition definition=(DIndexDefinition) tmodel.getDefinition("definition");
			File subfile=new File(rootfile,shard);
			// File.mkdir creates only the last level and its false result is ignored, so rootfile
			// must already exist for the shard folders to appear.
			if(subfile.exists()==false){
				subfile.mkdir();
			}
			// The same for every shard: /Dindex plus /definition gives /Dindex/definition, so the
			// first pass creates it and the other four log that it exists.
			String subpre=writerPre+"/"+"definition";
			if(fs.exists(new Path(subpre))==false){
				fs.mkdirs(new Path(subpre));
			}else{
				logger.info(subpre+" exist in HDFS!");
			}
			// Each executor gets its own shard name and local folder but shares the definition,
			// HDFS prefix, protocol and log table.
			IndexWriterExecutor manager=new IndexWriterExecutor(shard,definition,subpre,subfile,protocol,dIndexLogTable);
			managers.add(manager);
		}
		MockUnit unit=new MockUnit();
		List<String> fields=new ArrayList<String>();
		fields.add("fieldnumber1");
		fields.add("fieldnumber2");
		fields.add("fieldnumber3");
		fields.add("fieldnumber4");
		fields.add("fieldnumber5");
		unit.setFields(fields);
		for(IndexWriterExecutor manager:managers){
			// All five writes happen before any stop, so every executor is open at once; each
			// receives the same unit and key string.
			manager.write(unit, "cdsid");
		}
		for(IndexWriterExecutor manager:managers){
			manager.stop();
		}
		System.out.println("Complete!");
		master.stop();
	}
}
