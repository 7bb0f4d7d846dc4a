/*
 * An integration test that connects a ZkClient to the ZooKeeper server at the MockConf address and
 * creates the default namespace through DefaultNameSpaceImpl. It then checks that the node for
 * each DIndexPath exists. The namespace and the path lookups use the same DIndexConfiguration, so
 * they agree on the root path. The client is closed once after all tests.
 */
package udms.core.DIndex.util;

import java.io.File;

import org.I0Itec.zkclient.ZkClient;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.DIndex.MockConf;

public class TestDefaultNameSpaceImpl {

    private static DefaultNameSpaceImpl space;

    private static ZkClient zkClient;

    private static DIndexConfiguration dconf;

    @BeforeClass
    public static void init() {
        zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
        dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
        space = new DefaultNameSpaceImpl(dconf);
    }

    @AfterClass
    public static void close() {
        // zkClient stays null if init fails before the client is created, so close skips it.
        if (zkClient != null) {
            zkClient.close();
        }
    }

    @Test
    public void testCreateDefaultNameSpace() {
        space.createDefaultNameSpace(zkClient);
        for (DIndexConfiguration.DIndexPath pathDef : DIndexConfiguration.DIndexPath.values()) {
            // MASTER and VERSION are skipped; the test does not expect createDefaultNameSpace to
            // create those nodes.
            if (pathDef == DIndexConfiguration.DIndexPath.MASTER || pathDef == DIndexConfiguration.DIndexPath.VERSION) continue;
            String path = dconf.getZkPath(pathDef);
            Assert.assertTrue(zkClient.exists(path));
        }
    }

}
