/*
 * Builds a BaseTaskModel from the ZooKeeper connection passed in and a MetaManagerImpl over an
 * HBase table factory with a fixed host and port. If that setup throws an IOException, the error
 * is logged and the model stays null.
 */
package udms.core.DIndex;

import java.io.IOException;

import org.apache.log4j.Logger;

import udms.core.meta.MetaManagerImpl;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;

public class MockBaseTaskModel {

	private Logger logger = Logger.getLogger(MockBaseTaskModel.class);
	
	private ZooKeeperImpl zk = null;
	private MetaManagerImpl mm = null;
	/**
	 * Stays null when construction failed, and getTaskModel then returns null.
	 */
	private BaseTaskModel model = null;
	private HBaseTableFactory hbase = null;
	
	public MockBaseTaskModel(ZooKeeperImpl zookeeper) {
		try {
			zk = zookeeper;
			hbase = new HBaseTableFactory("172.20.1.1","2181");
			mm = new MetaManagerImpl(hbase);
			model = new BaseTaskModel(zk,mm);
		} catch (IOException e) {
			logger.error("Create Task Model Fail!",e);
		}
	}
	
	public TaskModel getTaskModel(){
		return model;
	}
}
