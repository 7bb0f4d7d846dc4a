/*
 * Connects to the mock ZooKeeper address and builds an InteractionProtocol plus a started
 * server-node selection on it. It then prints the stored index metadata and the node-to-shards map
 * for testDefinitionId, closing the client in finally even when a step throws.
 */
package udms.core.DIndex;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;
import org.junit.Test;

import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.server.DefaultServerNodeSelection;
import udms.core.DIndex.server.IServerNodeSelection;
import udms.core.DIndex.util.DIndexConfiguration;

public class TestPath {
	
	@Test
	public void test() {

		// A first client is opened and closed at once, before the one used below is created.
		new ZkClient(MockConf.ZK_IP + ":" +MockConf.ZK_PORT).close();
		ZkClient zkClient = new ZkClient(MockConf.ZK_IP + ":" +MockConf.ZK_PORT);
		try {
		DIndexConfiguration dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		InteractionProtocol protocol = new InteractionProtocol(zkClient, dconf);
		System.out.println(protocol.getIndexMD("testDefinitionId"));
		
		IServerNodeSelection selection = new DefaultServerNodeSelection(protocol);
		selection.start();
		Map<String, List<String>> map = selection.getNode2ShardsByIndexNames(new String[]{"testDefinitionId"});
		System.out.println(map);
		} finally {
			zkClient.close();
		}
	}


}
