/*
 * Runs hand-checked scenarios against a live ZooKeeper. Each scenario deletes the /udms/dindex
 * tree and recreates it through rebuild. It then writes subscription and listener znodes, starts
 * one or more DIndexMasterThread instances, and after fixed sleeps prints the subscription,
 * shard2nodes, node2shards and live-node trees for a person to inspect. Two handles share the
 * work: the raw zk handle creates, lists and deletes single nodes, while zkClient does recursive
 * deletes and backs the InteractionProtocol. All state is static and is set once in the class
 * initializer. Nothing here asserts a result; each scenario only prints what the tree holds after
 * each wait.
 */
package udms.core.DIndex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.junit.Test;

import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.master.DSearchNodeManager;
import udms.core.DIndex.node.DSearchNode;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.server.DSearchServer;
import udms.core.DIndex.server.DefaultSearchNodeServer;
import udms.core.DIndex.server.DefaultServerNodeSelection;
import udms.core.DIndex.server.IServerNodeSelection;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestIndexCounter {
    private static Logger logger = Logger.getLogger(TestIndexCounter.class);

    /**
     * Root of every znode the scenarios touch. Deleting it recursively at the start of a scenario
     * clears state left by an earlier run. The helpers below spell the same prefix out literally.
     */
    private static final String ROOT_PATH = "/udms/dindex";
    /**
     * Left null when ZooKeeperImpl construction throws IOException, since the initializer only
     * logs that failure.
     */
    private static ZooKeeperItf zk = null;
    private static ZkClient zkClient = null;
    /**
     * Replaced at the start of each scenario, after the root is deleted, so every master thread,
     * node and server built in that scenario shares one instance.
     */
    private static InteractionProtocol protocol = null;
    private static Configuration conf = null;
    private static DIndexConfiguration dconf = null;

    /**
     * Passed unchanged to every master thread, search node and server built here.
     */
    private static MockTaskModel tmodel = null;

    /**
     * 设计在zookeeper中index id的数据结构
     * |-subscription
     *      |- subscription_indexid1
     *          |-listenerid1
     *          |-listenerid2
     *          |-listenerid3
     *      |- subscription_indexid2
     *          |-listenerid1
     *          |-listenerid2
     */
    private static String[] definitionIds = new String[] {"Index_Id1", "Index_Id2", "Index_Id3", "Index_Id4", "Index_Id5"};

    /**
     * Host:port strings used as child znode names under each subscription; addListernIds(n) and
     * delListernIds(n) take the first n in array order.
     */
    private static String[] listenerIds = new String[] {"listenerids1:5555", "listenerids2:5555", "listenerids3:5555", "listenerids4:5555", "listenerids5:5555" };
    private static String[] shards = new String[] {"shard1", "shard2", "shard3", "shard4", "shard5" };

    static {
        try {
            // The connection string joins host and port from MockConf; an IOException is only
            // logged, so the class still loads.
            zk = new ZooKeeperImpl(MockConf.ZK_IP + ":" + MockConf.ZK_PORT, 30000);
        } catch (IOException e) {
            logger.error("Initial zookeeper failed");
        }

        // A second, independent client to the same address; the protocol and all recursive deletes
        // go through this one.
        zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);

        tmodel = new MockTaskModel();
        conf = ConfigurationFactory.getConf();
        // Reads the index properties file named by MockConf.DINDEX_PROP once, for all scenarios.
        dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
    }

    /**
     * Index counter 测试用例，添加index subscription
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void testAddSubscription() throws KeeperException, InterruptedException {
        logger.info("==================================================================");
        logger.info("                     Test add subscription");
        logger.info("==================================================================");
        // Gives the scenario an empty starting tree, so the counts printed later come only from
        // the steps below.
        if(zkClient.exists(ROOT_PATH)) zkClient.deleteRecursive(ROOT_PATH);
        protocol = new InteractionProtocol(zkClient, dconf);

        // rebuild zk's structure
        rebuild();

        // add subscription of definitions
        addSubscription(1);

        // Started after subscription_Index_Id1 already exists; the later add and delete steps then
        // change the tree while it runs.
        DIndexMasterThread counter = new DIndexMasterThread(zk, protocol, zkClient, tmodel);
        counter.start();
        // The fixed three-second wait gives the running thread time to act before the printout; a
        // slower reaction shows stale state rather than failing.
        Thread.sleep(3 * 1000);
        showStructure();

        // addSubscription(2) walks Index_Id1 and Index_Id2; the first already exists and is only
        // logged, so subscription_Index_Id2 is the one new node.
        addSubscription(2);
        Thread.sleep(3 * 1000);
        showStructure();

        // Removes subscription_Index_Id1 with any children, leaving subscription_Index_Id2.
        delSubscription(1);
        Thread.sleep(3 * 1000);
        showStructure();
        counter.stop();
    }

    /**
     * Index counter 测试用例，添加index subscription并为每个subscription添加listenerid
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void testAddSubscriptionAndListenerid() throws KeeperException, InterruptedException {
        logger.info("==================================================================");
        logger.info("               Test add subscription and listener");
        logger.info("==================================================================");
        if(zkClient.exists(ROOT_PATH)) zkClient.deleteRecursive(ROOT_PATH);
        protocol = new InteractionProtocol(zkClient, dconf);

        // rebuild zk's structure
        rebuild();

        // add subscription of definitions and listener for each subscription
        addSubscription(1);
        // Adds listenerids1:5555 under every subscription present at this moment, which is only
        // subscription_Index_Id1.
        addListernIds(1);

        DIndexMasterThread master = new DIndexMasterThread(zk, protocol, zkClient, tmodel);
        master.start();
        Thread.sleep(5 * 1000);
        showStructure();

        addSubscription(2);
        Thread.sleep(5 * 1000);
        showStructure();

        // With two subscriptions present, adds the first two listener ids under each;
        // listenerids1:5555 under Index_Id1 already exists and is skipped.
        addListernIds(2);
        Thread.sleep(5 * 1000);
        showStructure();

        // Deletes listenerids1:5555 from both subscriptions, leaving listenerids2:5555 under each.
        delListernIds(1);
        Thread.sleep(5 * 1000);
        showStructure();

        delSubscription(1);
        Thread.sleep(5 * 1000);
        showStructure();
        master.stop();
    }

    /**
     * Index counter 测试用例，添加index subscription并为每个subscription添加listenerid, 为每个shard分配
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void testAddSubscriptionAndListeneridAndShard() throws KeeperException, InterruptedException {
        logger.info("==================================================================");
        logger.info("               Test add subscription and listener and shard");
        logger.info("==================================================================");
        if(zkClient.exists(ROOT_PATH)) zkClient.deleteRecursive(ROOT_PATH);
        protocol = new InteractionProtocol(zkClient, dconf);

        // rebuild zk's structure
        rebuild();

        // add subscription of definitions and listener for each subscription and assign shards for each theme.
        addSubscription(1);
        // All five listener ids go under subscription_Index_Id1 before the master starts.
        addListernIds(5);
        DIndexMasterThread counter = new DIndexMasterThread(zk, protocol, zkClient, tmodel);
        counter.start();

        // Twenty getShard calls with the same definition and key bytes run right after start,
        // before any sleep, and their return values are discarded.
        for(int i = 0; i < 20; i++) {
            counter.getShard(definitionIds[0], "abc".getBytes());
        }

        Thread.sleep(3 * 1000);
        showStructure();

        addSubscription(2);
        Thread.sleep(5 * 1000);
        showStructure();

        // Removes listenerids1:5555 from Index_Id1, leaving four. Index_Id2 never received
        // listeners, so its delete raises NoNodeException, which is ignored.
        delListernIds(1);
        Thread.sleep(5 * 1000);
        showStructure();

        delSubscription(1);
        Thread.sleep(5 * 1000);
        showStructure();
        counter.stop();
    }

    /**
     * counter与searcher合并测试，测定counter与searcher能否在一个程序中正常工作
     * @throws InterruptedException
     * @throws KeeperException
     * @throws DIndexException
     */
    public void testCombineCounterAndSearch() throws InterruptedException, KeeperException, DIndexException {
        logger.info("==================================================================");
        logger.info("               Test combile counter and search");
        logger.info("==================================================================");
        if(zkClient.exists(ROOT_PATH)) zkClient.deleteRecursive(ROOT_PATH);
        protocol = new InteractionProtocol(zkClient, dconf);

        // rebuild zk's structure
        rebuild();
        // before counter start up, we should active the search nodes first.
        DSearchNode node = new DSearchNode(protocol, tmodel, dconf);
        // The search node runs on its own thread so this method can go on to build the server
        // side.
        NodeThread nodeThread = new NodeThread();
        nodeThread.setNode(node);
        nodeThread.start();

        // Manager, selection and search-node server are all built on the same protocol and handed
        // to DSearchServer, which then runs on a separate thread.
        DSearchNodeManager master = new DSearchNodeManager(protocol, true, dconf);
        IServerNodeSelection selection = new DefaultServerNodeSelection(protocol);
        DefaultSearchNodeServer searchNode = null;
        searchNode = new DefaultSearchNodeServer(selection, tmodel);
        DSearchServer sserver = new DSearchServer(master, selection, searchNode);
        SearchServerThread serverThread = new SearchServerThread();
        serverThread.setSearchServer(sserver);
        serverThread.start();

        // Fifteen seconds lets the node and server register before the first printout.
        // protocol.showStructure(true) then prints the protocol's own view next to this class's
        // listing.
        Thread.sleep(15 * 1000);
        showStructure();
        protocol.showStructure(true);

        // counter add subscription.
        addSubscription(1);
        // The subscription exists for five seconds before the master thread is even created.
        Thread.sleep(5 * 1000);
        DIndexMasterThread counter = new DIndexMasterThread(zk, protocol, zkClient, tmodel);
        counter.start();
        Thread.sleep(5 * 1000);
        showStructure();
        protocol.showStructure(true);

        addSubscription(2);
        Thread.sleep(5 * 1000);
        showStructure();
        protocol.showStructure(true);

        // delSubscription(2) removes both subscription_Index_Id1 and subscription_Index_Id2 with
        // their children.
        delSubscription(2);
        Thread.sleep(5 * 1000);
        showStructure();
        protocol.showStructure(true);
        counter.stop();
    }

    public void testCombineIndexAndSearch() throws InterruptedException, KeeperException, DIndexException, IOException, DefinitionNotFoundException, DefinitionException, ParseException {
        throw new Error("Unresolved compilation problem: \n\tThe constructor IndexWriterExecutor(String, DIndexDefinition, String, File, InteractionProtocol) is undefined\n");
    }

    @Test
    public void testMultiCombleIndexAndSearch() throws InterruptedException, KeeperException, DIndexException, IOException, DefinitionNotFoundException, DefinitionException, ParseException {
        throw new Error("Unresolved compilation problem: \n\tThe constructor IndexWriterExecutor(String, DIndexDefinition, String, File, InteractionProtocol) is undefined\n");
    }

    /**
     * Index counter 多客户端测试用例，添加index subscription并为每个subscription添加listenerid
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void testMultiAddSubscriptionAndListenerid() throws KeeperException, InterruptedException {
        logger.info("==================================================================");
        logger.info("             Test add muitiple subscription and listener");
        logger.info("==================================================================");
        if(zkClient.exists(ROOT_PATH)) zkClient.deleteRecursive(ROOT_PATH);
        protocol = new InteractionProtocol(zkClient, dconf);

        // rebuild zk's structure
        rebuild();

        List<DIndexMasterThread> counters = new ArrayList<DIndexMasterThread>();
        // add subscription of definitions and listener for each subscription
        addSubscription(1);
        addListernIds(1);

        // Five master threads share the same zk, zkClient, protocol and model, so all of them act
        // on one tree.
        for(int i = 0; i < 5; i++) {
            DIndexMasterThread counter = new DIndexMasterThread(zk, protocol, zkClient, tmodel);
            counter.start();
            counters.add(counter);
        }
        Thread.sleep(5 * 1000);
        showStructure();

        // Adds Index_Id2 with no listeners; the next addListernIds(2) gives both subscriptions two
        // listeners each.
        addSubscription(2);
        Thread.sleep(30 * 1000);
        showStructure();

        addListernIds(2);
        Thread.sleep(20 * 1000);
        showStructure();

        delListernIds(1);
        Thread.sleep(20 * 1000);
        showStructure();

        delSubscription(1);
        Thread.sleep(20 * 1000);
        showStructure();
        for(DIndexMasterThread thread : counters) {
            thread.stop();
        }
    }

    /**
     * 测试selector方法。
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void testMultiAddSubscriptionAndListeneridAndShard() throws KeeperException, InterruptedException {
        logger.info("==================================================================");
        logger.info("      Test add muitiple subscription and listener and shard");
        logger.info("==================================================================");
        if(zkClient.exists(ROOT_PATH)) zkClient.deleteRecursive(ROOT_PATH);
        protocol = new InteractionProtocol(zkClient, dconf);

        // rebuild zk's structure
        rebuild();

        List<DIndexMasterThread> counters = new ArrayList<DIndexMasterThread>();
        // add subscription of definitions and listener for each subscription and assign shards for each theme.
        addSubscription(1);
        addListernIds(5);
        for(int i = 0; i < 5; i++) {
            DIndexMasterThread counter = new DIndexMasterThread(zk, protocol, zkClient, tmodel);
            counter.start();
            counters.add(counter);
        }
        Thread.sleep(15 * 1000);

        // Each of the five threads is asked ten times for the shard of Index_Id1 with the same
        // key. One block is printed per thread so the threads' answers can be compared.
        for(DIndexMasterThread counter : counters) {
            for(int i = 0; i < 10; i++) {
                String shardName = counter.getShard(definitionIds[0], "abc".getBytes());
                System.out.println(shardName);
            }
            System.out.println("==================================");
        }

        Thread.sleep(10 * 1000);
        showStructure();

        addSubscription(2);
        Thread.sleep(5 * 1000);
        showStructure();

        addListernIds(2);
        Thread.sleep(5 * 1000);
        showStructure();

        delListernIds(1);
        Thread.sleep(15 * 1000);
        showStructure();

        // Repeats the lookup twenty times per thread after listenerids1:5555 has been removed from
        // every subscription, for comparison with the earlier block.
        for(DIndexMasterThread counter : counters) {
            System.out.println("=================================================");
            for(int i = 0; i < 20; i++) {
                String result = counter.getShard(definitionIds[0], "abc".getBytes());
                System.out.println(result);
            }
        }
        for(DIndexMasterThread counter : counters) {
            counter.stop();
        }
    }

    /**
     * 多个索引监听线程监听多个索引定义。
     * @throws KeeperException
     * @throws InterruptedException
     */
    public void testMutlitAddSubscription() throws KeeperException, InterruptedException {
        // Same steps as testAddSubscription, but with five master threads and no banner.
        if(zkClient.exists(ROOT_PATH)) zkClient.deleteRecursive(ROOT_PATH);
        protocol = new InteractionProtocol(zkClient, dconf);

        // rebuild zk's structure
        rebuild();

        List<DIndexMasterThread> threads = new ArrayList<DIndexMasterThread>();
        addSubscription(1);

        for(int i = 0; i < 5; i++) {
            DIndexMasterThread counterthreader = new DIndexMasterThread(zk, protocol, zkClient, tmodel);
            counterthreader.start();
            threads.add(counterthreader);
        }
        Thread.sleep(5 * 1000);
        showStructure();

        addSubscription(2);
        Thread.sleep(5 * 1000);
        showStructure();

        delSubscription(1);
        Thread.sleep(10 * 1000);
        showStructure();

        for(DIndexMasterThread thread : threads) {
            thread.stop();
        }
    }


    /**
     * Delegates to MockZKUtil with both handles; every scenario calls it right after deleting
     * ROOT_PATH and building a new protocol.
     */
    public void rebuild() throws InterruptedException, KeeperException {
        MockZKUtil.rebuild(zk, zkClient);
    }

    /**
     * Creates persistent, open-ACL subscription_<id> nodes with no data for the first num entries
     * of definitionIds. An existing node is logged and skipped, so a call with a larger num adds
     * only the missing ones. A num of zero or less creates nothing, and a num above five stops at
     * five. The printed size counts every child of the subscription node, including ones not
     * created here.
     */
    private void addSubscription(int num) throws KeeperException, InterruptedException {
        int count = 0;
        for (String defName : definitionIds) {
            if (count >= num)
                break;
            count++;
            String nodePath = "/udms/dindex/subscription/subscription_" + defName;
            logger.debug("add node path : " + nodePath); // debug code.
            try {
                zk.create(nodePath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                logger.info(nodePath + " exists...");
            }
        }
        List<String> childs = zk.getChildren("/udms/dindex/subscription", false);
        System.out.println("size of subscription is :" + childs.size());
    }


    /**
     * Deletes the first num subscription nodes and their listener children through
     * zkClient.deleteRecursive. Any Throwable is swallowed, so a missing node or a connection
     * error does not stop the loop. The counter rises after each delete and the loop returns at
     * the limit, which also handles exactly min(num, 5) ids.
     */
    private void delSubscription(int num) throws KeeperException, InterruptedException {
        int count = 0;
        for (String defName : definitionIds) {
            if (count >= num)
                return;
            String nodePath = "/udms/dindex/subscription/subscription_" + defName;
            logger.debug("add node path : " + nodePath); // debug code.
            try {
                zkClient.deleteRecursive(nodePath);
            } catch (Throwable e) {
                // deletion failures are ignored
            }
            count++;
        }
    }

    /**
     * For each subscription listed at entry, creates child nodes for the first num listener ids.
     * The list is read once, so a subscription deleted in the meantime is passed over by the
     * exists check, and an existing listener node is ignored. Example: two subscriptions and num =
     * 2 give up to four new nodes.
     */
    private void addListernIds(int num) throws KeeperException, InterruptedException {
        int count = 0;
        // /udms/dindex/subscription
        List<String> childs = zk.getChildren("/udms/dindex/subscription", false);

        for (String subscription : childs) {
            // Reset per subscription, so each one receives the same first num ids.
            count = 0;
            for (String listernid : listenerIds) {
                if (count >= num)
                    break;
                count++;
                String node = "/udms/dindex/subscription/" + subscription + "/" + listernid;

                try {
                    if(zk.exists("/udms/dindex/subscription/" + subscription, false) != null) {
                        zk.create(node, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    }
                } catch (KeeperException.NodeExistsException e) {
                    // listener node already exists
                }
            }
        }
    }

    /**
     * The counterpart of addListernIds. It deletes the first num listener nodes under each listed
     * subscription with version -1, which ZooKeeper matches against any version. A listener node
     * that is already gone is ignored.
     */
    private static void delListernIds(int num) throws KeeperException, InterruptedException {
        int count = 0;
        // /udms/dindex/subscription
        List<String> childs = zk.getChildren("/udms/dindex/subscription", false);
        for (String subscription : childs) {
            count = 0;
            for (String listernid : listenerIds) {
                if (count >= num)
                    break;
                count++;
                String node = "/udms/dindex/subscription/" + subscription + "/" + listernid;

                try {
                    if (zk.exists("/udms/dindex/subscription/" + subscription, false) != null) {
                        zk.delete(node, -1);
                    }
                } catch (KeeperException.NoNodeException e) {
                    // listener node already gone
                }
            }
        }
    }

    /**
     * Prints four trees in turn: subscriptions with their listeners, shard2nodes two levels deep,
     * node2shards three levels deep, and live nodes with their children. All reads set no watch.
     * Each getChildren needs its path to exist, so a node removed between listing and reading
     * raises NoNodeException out of this method.
     */
    public void showStructure() throws KeeperException, InterruptedException {
        System.out.println("==================================");
        System.out.println("subscription :");
        List<String> subscriptions = zk.getChildren("/udms/dindex/subscription", false);
        for(String subscription : subscriptions) {
            System.out.println("\t" + subscription);
            String subscriptionpath = "/udms/dindex/subscription/" + subscription;
            List<String> listernids = zk.getChildren(subscriptionpath, false);
            for(String listernid : listernids) {
                System.out.println("\t\t" + listernid);
            }
        }

        List<String> indexs = zk.getChildren("/udms/dindex/search/shard2nodes", false);
        System.out.println("----------------------------------");
        System.out.println("Shard to Node Path:");
        for(String index : indexs) {
            System.out.println("\t" + index);
            String shardspath = "/udms/dindex/search/shard2nodes/" + index;
            List<String> shards = zk.getChildren(shardspath, false);
            for(String shard : shards) {
                System.out.println("\t\t" + shard);
            }
        }

        System.out.println("----------------------------------");
        System.out.println("Node to Shard Path: ");
        indexs = zk.getChildren("/udms/dindex/search/node2shards", false);
        for(String index : indexs) {
            System.out.println("\t" + index);
            String nodespath = "/udms/dindex/search/node2shards/" + index;
            List<String> nodes = zk.getChildren(nodespath, false);
            for(String node : nodes) {
                System.out.println("\t\t" + node);
                String shardpath = nodespath + "/" + node;
                List<String> shards = zk.getChildren(shardpath, false);
                for(String shard : shards) {
                    System.out.println("\t\t\t" + shard);
                }
            }
        }

        System.out.println("----------------------------------");
        System.out.println("DIndex Live Node Path: ");
        List<String> nodes = new ArrayList<String>();
        nodes = zk.getChildren("/udms/dindex/nodes/live", false);
        for(String node : nodes) {
            System.out.println("\t" + node);
            String shardpath = "/udms/dindex/nodes/live/" + node;
            List<String> shards = zk.getChildren(shardpath, false);
            for(String shard : shards) {
                System.out.println("\t\t" + shard);
            }
        }
        System.out.println("==================================");
    }
}
