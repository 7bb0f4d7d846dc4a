package udms.core.DIndex.util;

import org.I0Itec.zkclient.IDefaultNameSpace;
import org.I0Itec.zkclient.ZkClient;

import udms.core.DIndex.util.DIndexConfiguration.DIndexPath;

/**
 * Creates the persistent DIndex folders in ZooKeeper. MASTER and VERSION are nodes their owners
 * create, so they are left out.
 */
public class DefaultNameSpaceImpl implements IDefaultNameSpace {

	private final DIndexConfiguration _conf;

	public DefaultNameSpaceImpl(DIndexConfiguration conf) {
		_conf = conf;
	}

	@Override
	public void createDefaultNameSpace(ZkClient zkClient) {
		for (DIndexPath path : DIndexPath.values()) {
			if (path != DIndexPath.MASTER && path != DIndexPath.VERSION) {
				zkClient.createPersistent(_conf.getZkPath(path), true);
			}
		}
	}
}
