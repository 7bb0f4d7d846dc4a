/*
 * Sets up a live ZooKeeper connection, a ZkClient and an HBase-backed task model once per class,
 * resets the model tree in ZooKeeper, then asks a DIndexMaster for a shard name for a stored
 * definition. The static block builds the shared objects in dependency order: the task model needs
 * both the ZooKeeper wrapper and a meta manager over HBase, and the interaction protocol needs the
 * ZkClient and the loaded configuration. The single test uses all of this shared state, so it
 * relies on the static block having completed first.
 */
package udms.core.DIndex.master;

import java.io.File;
import java.io.IOException;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTestEnvironment;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.meta.MetaManagerImpl;
import udms.core.process.model.TestDefinitionConverter;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionExistsException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestDIndexMaster {
	public static String INDEX_DIR = "D:\\DIndex\\DIndexTest";
	
	private static Logger logger 
		= Logger.getLogger(TestDIndexMaster.class);
	private static final String ROOT_PATH = "/udms/dindex"; 
	private static ZooKeeperItf zk;
	
	private static ZkClient zkClient;
	private static InteractionProtocol protocol;
	private static DIndexConfiguration dconf;
	private static DIndexDefinition definition = TestDefinitionConverter.newDIndexDefinition();
	private static HBaseTableFactory hbase=null;
	private static BaseTaskModel _model=null;
	static{
		// If any of these constructions throws IOException, only an error is logged, and zk, hbase
		// or _model stay null for the rest of the class.
		try {
			zk = new ZooKeeperImpl(
					MockConf.ZK_IP
							+ ":" + MockConf.ZK_PORT, 30000);
			hbase = new HBaseTableFactory("172.20.1.1", "2181");
			HTableDescriptor didTableDescriptor = new HTableDescriptor(
					"DIndexDefinition"
							.getBytes());
			didTableDescriptor.addFamily(new HColumnDescriptor(
					"DIndexDefinition"));
			// The descriptor, with one column family named like the table, is passed to the
			// factory before the meta manager is built on that factory.
			hbase.getTable(didTableDescriptor);
			MetaManagerImpl mm = new MetaManagerImpl(hbase);
			_model=new BaseTaskModel(zk,mm);
		} catch (IOException e) {
			logger.error("Initial zookeeper failed");
		}
		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		protocol = new InteractionProtocol(zkClient, dconf);
		// Runs after zkClient exists and before the test environment is built, so the environment
		// is created under a freshly emptied model path.
		clean();
		try {
			MockTestEnvironment.createDIndexZkEnvironment(zk, zkClient);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (KeeperException e) {
			e.printStackTrace();
		}
	}
	 
	private static void clean() {
		// Deletes the whole model subtree, then recreates the parent before its DIndex child,
		// because a persistent child can only be created under an existing node.
		zkClient.deleteRecursive("/udms/model");
		zkClient.createPersistent("/udms/model");
		zkClient.createPersistent("/udms/model/DIndex");
	}
	@Test
	public void test() throws KeeperException, InterruptedException, DefinitionExistsException, TaskModelException{
		
		
		DIndexMaster master = new DIndexMaster(zk, protocol, zkClient,_model);
		// The definition is stored in the task model before getShardName is called on the master.
		_model.addDefinition(definition, new DefinitionState());
		byte[] data = "1".getBytes();
		String name = master.getShardName("", data);
		// The shard name is only logged, not asserted, so the test passes unless an exception is
		// thrown.
		logger.info("shard name : " + name);
}
}
