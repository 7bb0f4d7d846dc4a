/*
 * Tests DIndexConfiguration. A single instance is loaded once from the MockConf.DINDEX_PROP file,
 * and its getters are compared with the values in DValues, which the file is expected to contain.
 * The tests also check its setters and its static path helpers. Every setter test changes the
 * shared dconf and then writes the file's value back, so the getter tests pass in any run order.
 * testGetShardDeployThrottle relies on testSetShardDeployThrottle restoring the value 0.
 */
package udms.core.DIndex.util;

import java.io.File;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.DIndex.MockConf;

public class TestDIndexConfiguration {

    private static Logger logger = Logger.getLogger(TestDIndexConfiguration.class);

    /**
     * Shared by all tests and set once in init; setter tests must restore whatever they change.
     */
    private static DIndexConfiguration dconf;

    @BeforeClass
    public static void init() {
        File propFile = new File(MockConf.DINDEX_PROP);
        dconf = new DIndexConfiguration(propFile);
    }

    /**
     * These fields are compile-time constants, which is why they can be static inside a non-static
     * inner class.
     */
    public class DValues {
        public static final String zkServers = "127.0.0.1:2181";
        public static final int zkTimeout = 1000;
        public static final int zkTickTime = 2000;
        public static final int zkInitLimit = 5;
        public static final int zkSyncLimit = 2;
        public static final int startPort = 20000;
        public static final String zkDataDir = "./zookeeper-data";
        public static final String zkDataLogDir = "./zookeeper-log-data";
        /**
         * The expected result of getZKNodeQueuePath("abc").
         */
        public static final String zkNodeQueue = "/udms/dindex/work/abc_queue";
        /**
         * The expected result of getZkPath(MASTER, "aaa", "bbb"): the two parts appended with "/"
         * under the master path beneath the root.
         */
        public static final String zkPath = "/udms/dindex/master/aaa/bbb";
        public static final String zkRootPath = "/udms/dindex";
        public static final String zkParent = "/udms/dindex";
        public static final String shardFolder = "/tmp/udms-dindex/shardfolder";
        public static final String monitorClassName = "udms.core.DIndex.node.monitor.JmxMonitor";
        public static final String serverClassName = "udms.core.DIndex.index.impl.lucene.LuceneServer";
        public static final String deployPolicy = "udms.core.DIndex.master.DefaultDistributionPolicy";
    }

    @Test
    public void testGetZKServers() {
        logger.info("Zookeeper address: " + dconf.getZKServers());
        Assert.assertEquals(DValues.zkServers, dconf.getZKServers());
    }

    @Test
    public void testSetZKServers() {
        // Switches to another address and then restores the file value, so testGetZKServers still
        // sees the original.
        dconf.setZKServers("203.0.113.11");
        Assert.assertEquals(dconf.getZKServers(), "203.0.113.11");
        dconf.setZKServers(DValues.zkServers);
        Assert.assertEquals(dconf.getZKServers(), DValues.zkServers);
    }

    @Test
    public void testGetZKTimeOut() {
        logger.info("Zookeeper timeout: " + dconf.getZKTimeOut());
        Assert.assertEquals(dconf.getZKTimeOut(), DValues.zkTimeout);
    }

    @Test
    public void testGetZKTickTime() {
        logger.info("Zookeeper tick time: " + dconf.getZKTickTime());
        Assert.assertEquals(dconf.getZKTickTime(), DValues.zkTickTime);
    }

    @Test
    public void testGetZKInitLimit() {
        logger.info("Zookeeper Initialization limit time: " + dconf.getZKInitLimit());
        Assert.assertEquals(dconf.getZKInitLimit(), DValues.zkInitLimit);
    }

    @Test
    public void testGetZKSyncLimit() {
        logger.info("Zookeeper Synic limit: " + dconf.getZKSyncLimit());
        Assert.assertEquals(dconf.getZKSyncLimit(), DValues.zkSyncLimit);
    }

    @Test
    public void testGetZKDataDir() {
        logger.info("Zookeeper data directory: " + dconf.getZKDataDir());
        Assert.assertEquals(dconf.getZKDataDir(), DValues.zkDataDir);
    }

    @Test
    public void testGetZKDataLogDir() {
        logger.info(dconf.getZKDataLogDir());
        Assert.assertEquals(dconf.getZKDataLogDir(), DValues.zkDataLogDir);
    }

    @Test
    public void testGetZKNodeQueuePath() {
        logger.info(dconf.getZKNodeQueuePath("abc"));
        Assert.assertEquals(dconf.getZKNodeQueuePath("abc"), DValues.zkNodeQueue);
    }

    @Test
    public void testGetZkPath() {
        logger.info("Zookeeper path: " + dconf.getZkPath(DIndexConfiguration.DIndexPath.MASTER, "aaa", "bbb"));
        Assert.assertEquals(dconf.getZkPath(DIndexConfiguration.DIndexPath.MASTER, "aaa", "bbb"), DValues.zkPath);
    }

    @Test
    public void testGetZkRootPath() {
        logger.info("Zookeeper root path: " + dconf.getZkRootPath());
        Assert.assertEquals(dconf.getZkRootPath(), DValues.zkRootPath);
    }

    @Test
    public void testSetZKRootPath() {
        // A root given without a leading slash is expected to come back with one, "/aaa"; the
        // original root is restored afterwards.
        dconf.setZKRootPath("aaa");
        Assert.assertEquals(dconf.getZkRootPath(), "/aaa");
        dconf.setZKRootPath(DValues.zkRootPath);
    }

    @Test
    public void testGetZKName() {
        // getZKName is expected to return the last path segment: "/aaa/bbb" gives "bbb".
        logger.info("Zookeeper name: " + DIndexConfiguration.getZKName("/aaa/bbb"));
        Assert.assertEquals(DIndexConfiguration.getZKName("/aaa/bbb"), "bbb");
    }

    @Test
    public void testGetZkParent() {
        logger.info("Zookeeper parent path: " + DIndexConfiguration.getZkParent(DValues.zkRootPath));
        // The parent of "/udms/dindex" is expected to be "/udms".
        Assert.assertEquals(DIndexConfiguration.getZkParent(DValues.zkRootPath), "/udms");
    }

    @Test
    public void testBuildZkPath() {
        // The parts are joined with "/" and no leading slash is added.
        Assert.assertEquals(DIndexConfiguration.buildZkPath("aaa", "bbb"), "aaa/bbb");
    }

    @Test
    public void testBuildPath() {
        // The same joining, with the given separator '#' in place of "/".
        Assert.assertEquals(DIndexConfiguration.buildPath('#', "aaa", "bbb"), "aaa#bbb");
    }

    @Test
    public void testGetStartPort() {
        logger.info("Start port: " + dconf.getStartPort());
        Assert.assertEquals(dconf.getStartPort(), DValues.startPort);
    }

    @Test
    public void testSetStartPort() {
        dconf.setStartPort(1000);
        Assert.assertEquals(dconf.getStartPort(), 1000);
        // A negative port is expected to be ignored, so the value stays at 1000 until the file
        // value 20000 is restored.
        dconf.setStartPort(-1);
        Assert.assertEquals(dconf.getStartPort(), 1000);
        dconf.setStartPort(DValues.startPort);
    }

    @Test
    public void testGetShardFolder() {
        logger.info("Shard folder: " + dconf.getShardFolder());
        // The comparison uses the absolute path, so the configured folder is an absolute one.
        Assert.assertEquals(dconf.getShardFolder().getAbsolutePath(), DValues.shardFolder);
    }

    @Test
    public void testSetShardDeployThrottle() {
        dconf.setShardDeployThrottle(100);
        Assert.assertEquals(dconf.getShardDeployThrottle(), 100);
        // Restores 0, the value testGetShardDeployThrottle expects to read.
        dconf.setShardDeployThrottle(0);
    }

    @Test
    public void testGetShardDeployThrottle() {
        logger.info("Shard deploy Throttle: " + dconf.getShardDeployThrottle());
        Assert.assertEquals(dconf.getShardDeployThrottle(), 0);
    }

    @Test
    public void testSetShardFolder() {
        dconf.setShardFolder("/tmp/UDMS");
        // Compared by absolute path; the file value is put back afterwards.
        Assert.assertEquals(dconf.getShardFolder().getAbsolutePath(), "/tmp/UDMS");
        dconf.setShardFolder(DValues.shardFolder);
    }

    @Test
    public void testGetMonitorClass() {
        logger.info("Monitor class name: " + dconf.getMonitorClass());
        Assert.assertEquals(dconf.getMonitorClass(), DValues.monitorClassName);
    }

    @Test
    public void testGetServerClassName() {
        logger.info("Server class name: " + dconf.getServerClassName());
        Assert.assertEquals(dconf.getServerClassName(), DValues.serverClassName);
    }

    @Test
    public void testGetServerClass() {
        // If the server class cannot be loaded, the ClassNotFoundException is caught and the test
        // ends without failing.
        try {
            Assert.assertEquals(dconf.getServerClass(), Class.forName(DValues.serverClassName));
        } catch (ClassNotFoundException e) {
        }
    }

    @Test
    public void testGetRpcHandlerCount() {
        logger.info("RPC handler count: " + dconf.getRpcHandlerCount());
        // 25 is the handler count expected from the file; testSetRpcHandlerCount restores it after
        // setting 10.
        Assert.assertEquals(dconf.getRpcHandlerCount(), 25);
    }

    @Test
    public void testSetRpcHandlerCount() {
        dconf.setRpcHandlerCount(10);
        Assert.assertEquals(dconf.getRpcHandlerCount(), 10);
        dconf.setRpcHandlerCount(25);
    }

    @Test
    public void testGetDeployPolicy() {
        logger.info("Deploy policy: " + dconf.getDeployPolicy());
        Assert.assertEquals(dconf.getDeployPolicy(), DValues.deployPolicy);
    }

    @Test
    public void testGetResourcePath() {
        logger.info("Resource path: " + dconf.getResourcePath());
        // getResourcePath is expected to return a file path, whose URI path matches the URL path
        // of DIndex.properties under MockConf's conf/ folder.
        Assert.assertEquals(new File(dconf.getResourcePath()).toURI().getPath(),
                MockConf.class.getResource("conf/").getPath() + "DIndex.properties");
    }

    @Test
    public void testContainsProperty() {
        // Checks only that the key is present, not its value.
        Assert.assertTrue(dconf.containsProperty("zookeeper.embedded"));
    }

    @Test
    public void testDIndexPath() {
    }

}
