package udms.core.DIndex.writer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

import udms.core.DIndex.MockComponentFactory;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.ThreadSleep;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.model.DefaultShardDecider;
import udms.core.DIndex.model.ShardDecider;
import udms.core.DIndex.operation.mater.EmptyIndexDeployOperation;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Runs a threaded indexing pipeline for one definition across twelve shards. test wipes ZooKeeper,
 * HDFS and local state. It then makes sure index metadata exists, asking the master to deploy an
 * empty index if it does not. Next it creates a ZooKeeper path, a queue and an ExecutorThread for
 * each shard. createIndex fills the queues by routing each data file name through the
 * ShardDecider, and test polls until every queue is empty, then stops every thread. The map is the
 * shared hand-off between createIndex, which puts units, and the threads, which each get their own
 * queue.
 */
public class TestIndexWriterExecutor_4 {
	private static Logger logger = Logger.getLogger(TestIndexWriterExecutor_4.class);
	private static String INDEX_DIR = "D:\\DIndex\\Sample\\DIndex";
	private static String DATA_PATH = "D:\\DIndex\\Source\\Sogou";
	private static String definitionId = "definition1";
	
	private static InteractionProtocol protocol = MockComponentFactory.getProtocol();
	private static MockTaskModel tmodel = MockComponentFactory.getTaskModel();
	private static ZkClient zkClient = MockComponentFactory.getZkClient();
	private static ZooKeeperItf zk = MockComponentFactory.getZK();
	private static String[] shards = new String[]{"January","Feburary","March","April","May","June","July","August","Setember","October","November","December"};
	private static HTableInterface dIndexLogTable = MockComponentFactory.getHTableInterface();
	private static FileSystem fs = MockComponentFactory.getFileSystem();
	
	/**
	 * Slot i holds the thread for shards[i], so the array length must match shards.
	 */
	private static ExecutorThread threads[] = new ExecutorThread[shards.length];
	/**
	 * Keys are the shard names; the decider must return one of them, or map.get yields null and
	 * put throws NullPointerException.
	 */
	private static Map<String, BlockingQueue<Unit>> map = new HashMap<String, BlockingQueue<Unit>>();
	private static ShardDecider decider = new DefaultShardDecider();
	
	/**
	 * A static counter, so ids keep counting from their last value if test runs again in the same
	 * JVM.
	 */
	private static long cdsid = 0;
	
	private void initExecutor() {
		String hdfsPath = "/DIndex/" + definitionId;
		DIndexMetaData indexMD = protocol.getIndexMD(definitionId);
		// Missing metadata is requested as a master operation for the path /DIndex/<definitionId>,
		// and the fixed 5-second sleep below gives it time to finish.
		if(indexMD==null){
			logger.info("index :"+definitionId+" is null");
			protocol.addMasterOperation(new EmptyIndexDeployOperation(definitionId, 
					"/DIndex/" + definitionId, 1));
		}
		ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);
		
		DIndexDefinition definition = null;
		try {
			definition = (DIndexDefinition) tmodel.getDefinition(definitionId);
		} catch (DefinitionNotFoundException e1) {
			e1.printStackTrace();
		} catch (DefinitionException e1) {
			e1.printStackTrace();
		}
		
		File rootfile = new File(INDEX_DIR+"\\"+definitionId);
		// mkdir creates only the last level, so INDEX_DIR must already exist.
		if(!rootfile.exists()){
			rootfile.mkdir();
		}
		
		for(int i=0;i<shards.length;i++){
			String shard = shards[i];
			File localFile = new File(rootfile, shard);
			
			try {
				// The shard node is created before the thread that will use it.
				ZkUtil.createPath(zk, "/udms/dindex/search/shard2nodes/"+definitionId+"/"+shard);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (KeeperException e1) {
				e1.printStackTrace();
			}
			BlockingQueue<Unit> queue = new LinkedBlockingQueue<Unit>();
			map.put(shard, queue);
			// Each thread gets only its own shard's queue, so units reach only the shard the
			// decider chose.
			threads[i] = new ExecutorThread(queue, shard, definition, hdfsPath, 
					zkClient, localFile, protocol, dIndexLogTable);
		}
	}
	
	private void  createIndex(){
		File dir = new File(DATA_PATH);
		for(File file : dir.listFiles()){
			// The shard comes from the file name bytes in the platform default charset, so a given
			// name always goes to the same shard.
			String shardName = decider.decide(file.getName().getBytes());
			// The unit carries the absolute file path, not the content, with the current counter
			// as its cdsid.
			Unit unit = new Unit(file.getAbsolutePath(), "cdsid"+(cdsid));
			try {
				// LinkedBlockingQueue here has no bound, so put does not block.
				map.get(shardName).put(unit);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cdsid++;
		}
	}
	
	/**
	 * 递归删除本地目录下的文件和目录
	 * 
	 * @param dir
	 */
	private  void deleteLocalIndex(File dir) {
		// The folder passed in is emptied but not removed, and each child folder is emptied before
		// its own delete.
		if(dir.isDirectory()){
			for(File f : dir.listFiles()){
				deleteLocalIndex(f);
				f.delete();
			}
		}else{
			dir.delete();
		}
	}
	
	private void clean(){
		logger.info("delete directory on zk: /udms/dindex");
		zkClient.deleteRecursive("/udms/dindex");
		String path = "/DIndex";
		try{
			Path hdfsPath = new Path(path);
			fs.delete(hdfsPath, true);
			logger.debug("delete the dir in HDFS: "+path);
		}catch (IOException e) {
			logger.info("delete path: "+path+" fail...");
		}
		logger.debug("delete local dir:\tD:\\DIndex\\Sample\\DIndex");
		deleteLocalIndex(new File(INDEX_DIR));
	}
	
	@Test
	public void test() throws InterruptedException {
		// clean runs first because initExecutor creates the ZooKeeper paths and metadata that
		// clean would wipe.
		clean();
		initExecutor();
		Thread.sleep(10000);
		
		long start = System.currentTimeMillis();
		createIndex();
		boolean flag = true;
		// A pass sets flag if any queue still holds units, then sleeps 60 seconds; the loop ends
		// after the first pass that finds every queue empty, which means the units were taken, not
		// that they were indexed.
		while(flag){
			flag = false;
			for(BlockingQueue<Unit> q : map.values()){
				if(q.size()!=0) {
					System.out.println("queue size: "+q.size());
					flag = true;
				}
				else {
					System.out.println(q+" is empty");
				}
			}
			Thread.sleep(60000);
		}
		
		// The elapsed time includes the final 60-second sleep, so a run whose queues empty in 5
		// seconds still reports at least 65000 ms.
		long end = System.currentTimeMillis();
		System.out.println("Finish time : "+(end-start));
		for(ExecutorThread t : threads){
			System.out.printf("close "+t);
			t.stop();
		}
	}

}
