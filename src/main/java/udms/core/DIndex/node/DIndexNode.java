/*
 * Runs one indexing node for a named index. It serves DIndexNodeProtocol over Hadoop RPC, learns
 * from ZooKeeper which node owns each shard, and sends each incoming message either to a local
 * IndexWriterExecutor queue or to the owning node's RPC proxy. The constructor builds the RPC
 * server and, under refreshLock, scans shard owners and live nodes. It then subscribes the
 * listeners and registers this node as an ephemeral live-node entry; start() must follow before
 * calls are served. Three ZooKeeper child listeners keep _shard2ip, _executorMap and _proxyMap
 * current, and routing, the listeners and stop() change or read those maps while holding
 * refreshLock.
 */
package udms.core.DIndex.node;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.Server;
import org.apache.log4j.Logger;

import udms.core.DIndex.DIndexMessage;
import udms.core.DIndex.ThreadSleep;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.protocol.DIndexNodeProtocol;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.writer.IndexWriterExecutor;

public class DIndexNode implements DIndexNodeProtocol {
    /**
     * Static, so it is shared by all instances: each construction increments it, and toString
     * reads its current value.
     */
    static int id = 0;
    private static Logger logger = Logger.getLogger(DIndexNode.class);
    /**
     * Returned by getProtocolVersion for any protocol name, and matches the 0L client version that
     * addDIndexNode passes to RPC.waitForProxy.
     */
    private static final long VERSIONID = 0L;
    /**
     * Layout is SHARD2NODE/<index>/<shard>/<host:port>; the first child under a shard path is
     * taken as that shard's owner.
     */
    private static final String SHARD2NODE = "/udms/dindex/index/shard2nodes";
    /**
     * Each child is a "host:port" entry for a running node; it is the key format used for
     * _proxyMap.
     */
    private static final String INDEX_NODE_PATH = "/udms/dindex/index/live_nodes";

    private final int PORT;
    private final String IP;
    private Configuration conf;

    /**
     * Shard name to local writer, holding only shards whose owner entry matches this node's
     * "IP:PORT"; set to null by stop().
     */
    private Map<String, IndexWriterExecutor> _executorMap;
    /**
     * "host:port" to RPC proxy for the nodes listed under INDEX_NODE_PATH; processMessage looks
     * owners up here, and it is set to null by stop().
     */
    private Map<String, DIndexNodeProtocol> _proxyMap;
    /**
     * Shard name to owner "host:port", or to null while the shard has no owner child; a key
     * present with a null value still counts as a known shard for IndexNameListener.
     */
    private Map<String, String> _shard2ip;
    private String _indexName;
    private String _indexPath;
    private Server _rpcServer;
    private ZkClient _zkClient;
    private DIndexDefinition _definition;
    private String _hdfsRoot;
    private File _rootFile;
    private InteractionProtocol _protocol;
    private HTableInterface _htable;

    /**
     * Guards the three maps between RPC handler threads and the ZooKeeper event thread that runs
     * the listeners.
     */
    private Object refreshLock = new Object();
    /**
     * Keeps the exact listener instance per shard so unregisterListener can unsubscribe it.
     */
    private Map<String, IZkChildListener> _shardListeners = new HashMap<String, IZkChildListener>();

    public DIndexNode(int port, ZkClient zkClient, DIndexDefinition def, String hdfsRoot, File indexFile,
                      InteractionProtocol protocol, HTableInterface htable, String indexName) throws IOException {
        conf = ConfigurationFactory.getConf();
        _executorMap = new HashMap<String, IndexWriterExecutor>();
        _proxyMap = new HashMap<String, DIndexNodeProtocol>();
        _shard2ip = new HashMap<String, String>();

        id ++;
        _indexName = indexName;
        _zkClient = zkClient;
        _definition = def;
        logger.info(_hdfsRoot);
        _hdfsRoot = hdfsRoot;
        _rootFile = indexFile;
        _protocol = protocol;
        _htable = htable;

        PORT = port;
        // Yields SHARD2NODE/<indexName>, the parent whose children are this index's shard names.
        _indexPath = new StringBuilder(SHARD2NODE).append('/').append(_indexName).toString();

        try {
            // The host address plus PORT forms the "IP:PORT" string compared with owner entries; a
            // lookup failure is logged and rethrown.
            IP = InetAddress.getLocalHost().getHostAddress();
            init();
        }catch (UnknownHostException e) {
            logger.error("get local host fail");
            throw e;
        }catch (IOException e) {
            logger.error("init the rpc server fail");
            throw e;
        }
    }

    private void init() throws IOException {
        // The server is only created here; start() is what starts it.
        _rpcServer = RPC.getServer(this, IP, PORT, conf);

        // Shard listeners are subscribed inside this block, so any event they receive waits on the
        // lock until the scan has filled _shard2ip.
        synchronized (refreshLock) {
            List<String> shardNames = _zkClient.getChildren(_indexPath);

            if(shardNames != null) {
                for(String shardName : shardNames) {
                    // Subscribed before the read, so an owner written in between is not missed.
                    registerListener(shardName);
                    List<String> ips = _zkClient.getChildren(new StringBuilder().append(_indexPath).append('/')
                            .append(shardName).toString());
                    String ip = null;
                    logger.debug(new StringBuilder().append("IP List: ").append(ips).toString());
                    if(ips != null && ips.size() != 0) {
                        ip = ips.get(0);
                    }
                    // A shard with no owner child is still recorded, with a null owner, so later
                    // index-level events treat it as known.
                    _shard2ip.put(shardName, ip);
                    if(ip != null) {
                        String[] addr = ip.split(":");
                        // The whole "ip:port" entry is compared with this node's address.
                        if(ip.equals(new StringBuilder().append(IP).append(':').append(PORT).toString())) {
                            addIndexWriterExecutor(shardName);
                        }
                    }
                }
            }
            // Each entry is split on ':' and its port parsed, so every live-node child must have
            // the "host:port" form.
            List<String> nodesIPAddrs = _zkClient.getChildren(INDEX_NODE_PATH);
            String[] addr = (String[]) null;
            for(String node : nodesIPAddrs) {
                addr = node.split(":");
                addDIndexNode(addr[0], Integer.parseInt(addr[1]));
            }
        }
        logger.info(new StringBuilder().append("register listener for :").append(_indexPath).toString());
        // Both parent-path subscriptions happen before the ephemeral entry below is created; that
        // entry vanishes when the ZooKeeper session ends, which is how other nodes see this one
        // leave.
        _zkClient.subscribeChildChanges(_indexPath, new IndexNameListener());
        _zkClient.subscribeChildChanges(INDEX_NODE_PATH, new IndexNodeListener());
        _zkClient.createEphemeral(new StringBuilder().append(INDEX_NODE_PATH).append('/')
                .append(IP).append(':').append(PORT).toString());
    }

    public long getProtocolVersion(String protocol, long clientVersion) throws IOException {
        return VERSIONID;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("I am ").append(id).toString();
    }

    /**
     * Sums the pending queue lengths of all local shard executors; returns 0 once stop() has
     * nulled the map.
     */
    public int getQueueSize() {
        int size = 0;
        if(_executorMap != null) {
            for(IndexWriterExecutor executor : _executorMap.values()) {
                size += executor.getQueueSize();
            }
        }else {
            return size;
        }
        return size;
    }

    @Override
    public boolean processMessage(DIndexMessage message) {
        // The shard name is the text before the first '#': for data "s1#row" the shard is "s1",
        // and data with no '#' is used whole as the shard name.
        String shardName = message.getDIndexData().split("#")[0];

        String ip = null;
        String ipAddr = new StringBuilder().append(IP).append(":").append(PORT).toString();

        if(_shard2ip != null) {
            synchronized (refreshLock) {
                ip = _shard2ip.get(shardName);
            }
            // A shard with no recorded owner cannot be routed, so the call reports false to the
            // caller.
            if(ip == null) {
                logger.debug("No node responde for me...");
                return false;
            }
        }

        if(ip.equals(ipAddr)) {
            synchronized (refreshLock) {
                int queueSize = getQueueSize();
                // The limit applies to the total across all local shards. At 100001 queued
                // messages the thread sleeps 10 seconds once and then enqueues anyway; at exactly
                // 100000 it enqueues at once. The sleep holds refreshLock, so listeners and other
                // routing calls wait for it.
                if(queueSize > 100000) {
                    logger.debug(new StringBuilder().append(this).append(" queue size is too large")
                            .append(queueSize).append(", I need to sleep").toString());
                    ThreadSleep.sleep(10, ThreadSleep.TimeType.SECOND);
                }
                _executorMap.get(shardName).putMessage(message);
            }
        }else if(ip != null){
            logger.debug(new StringBuilder().append("process message in ").append(ip).toString());
            synchronized (refreshLock) {
                // Proxies are keyed by the same "host:port" text stored as the owner; a missing
                // proxy makes the call return false.
                DIndexNodeProtocol proxy = _proxyMap.get(ip);
                if(proxy == null) {
                    return false;
                }
                // The remote call runs while refreshLock is held, so map updates on this node wait
                // until the remote node answers.
                return proxy.processMessage(message);
            }
        }
        // Reached after a local enqueue, so true means the message is queued here, not yet
        // written.
        return true;
    }

    /**
     * Builds a proxy to a node and stores it under "ip:port". On an IOException the node is logged
     * and left out of _proxyMap, so messages for its shards return false.
     */
    private void addDIndexNode(String ip, int port) {
        logger.debug(new StringBuilder().append("IP: ").append(ip).append(" Port: ").append(port).toString());
        InetSocketAddress serverAddr = new InetSocketAddress(ip, port);
        DIndexNodeProtocol protocol;
        try {
            protocol = (DIndexNodeProtocol) RPC.waitForProxy(DIndexNodeProtocol.class, 0L, serverAddr, conf);
            _proxyMap.put(new StringBuilder().append(ip).append(":").append(port).toString(), protocol);
        } catch (IOException e) {
            logger.error(new StringBuilder().append("add index node rpc server fai l").append(e).toString());
        }
    }

    /**
     * Connects to the shard's current first owner child. The caller checks that the child list is
     * non-empty first.
     */
    private void addDIndexNode(String shardName) {
        List<String> ips = _zkClient.getChildren(new StringBuilder().append(_indexPath).append('/')
                .append(shardName).toString());
        String[] addr = ips.get(0).split(":");
        addDIndexNode(addr[0], Integer.parseInt(addr[1]));
    }

    /**
     * Dropping the entry makes later processMessage calls for shards owned by that node return
     * false.
     */
    private void removeDIndexNode(String ip, int port) {
        _proxyMap.remove(new StringBuilder().append(ip).append(":").append(port).toString());
    }

    /**
     * Each shard gets its own unbounded queue that the executor drains. Only the size check in
     * processMessage slows producers, and a second call for the same shard replaces the map entry.
     */
    public void addIndexWriterExecutor(String shardName) throws IOException {
        logger.info(new StringBuilder().append(this).append(" and add Index writer executor for ")
                .append(shardName).toString());

        BlockingQueue<DIndexMessage> queue = new LinkedBlockingQueue<DIndexMessage>();
        logger.info(new StringBuilder().append("hdfs root ").append(_hdfsRoot).toString());

        IndexWriterExecutor executor = new IndexWriterExecutor(
                shardName, _definition, _hdfsRoot, _rootFile, _protocol, _htable, queue);

        _executorMap.put(shardName, executor);
    }

    /**
     * Absent shards are ignored. Stop failures are only printed, and the entry is removed either
     * way.
     */
    private void removeIndexWriterExecutor(String shardName) {
        if(!_executorMap.containsKey(shardName)) {
            return;
        }

        logger.debug(new StringBuilder()
                .append("Remove the executor in shard: ").append(shardName).toString());
        try {
            _executorMap.get(shardName).stop();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        _executorMap.remove(shardName);
    }

    /**
     * Stores the listener before subscribing, and a repeated call for the same shard replaces the
     * stored instance.
     */
    private void registerListener(String shardName) {
        String zkShardPath = new StringBuilder().append(_indexPath).append('/').append(shardName).toString();
        logger.info(new StringBuilder().append(IP).append(":").append(PORT).append(" register : ").append(zkShardPath).toString());
        IZkChildListener listener = new ShardNameListener(shardName);
        _shardListeners.put(shardName, listener);
        _zkClient.subscribeChildChanges(zkShardPath, listener);
    }

    private void unregisterListener(String shardName) {
        // Builds the same path as registerListener, since _indexPath is SHARD2NODE/<indexName>.
        String zkShardPath = new StringBuilder().append(SHARD2NODE).append('/')
                .append(_indexName).append('/').append(shardName).toString();

        logger.debug(new StringBuilder().append(IP).append(":").append(PORT).append("delete the listener").append(shardName).toString());
        IZkChildListener listener = _shardListeners.remove(shardName);
        if(listener != null) {
            _zkClient.unsubscribeChildChanges(zkShardPath, listener);
        }
    }

    @Override
    public void start() {
        if (_rpcServer != null) {
            _rpcServer.start();
        }else {
            try {
                _rpcServer = RPC.getServer(this, IP, PORT, conf);
            } catch (IOException e) {
                logger.error(new StringBuilder().append("create the rpc server fail...\n").append(e).toString());
            }
        }
    }

    @Override
    public void stop() {
        // Proxies and executors are shut down under the lock, and the maps are set to null so that
        // IndexNodeListener returns early afterwards; the RPC server is stopped after the lock is
        // released.
        synchronized (refreshLock) {
            if(_proxyMap != null) {
                for(Entry<String, DIndexNodeProtocol> entry : _proxyMap.entrySet()) {
                    RPC.stopProxy(entry.getValue());
                }
                _proxyMap = null;
            }

            if(_executorMap != null) {
                for(Entry<String, IndexWriterExecutor> entry : _executorMap.entrySet()) {
                    try {
                        entry.getValue().stop();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                _executorMap = null;
            }
        }
        if(_rpcServer != null) {
            _rpcServer.stop();
        }
    }

    /**
     * Dumps the owner, executor and proxy maps to standard output under the lock, so it shows one
     * consistent snapshot.
     */
    public void printStructure() {
        synchronized (refreshLock) {
            System.out.println("Shard to ip map: ");
            for (Entry<String, String> entry : _shard2ip.entrySet()) {
                System.out.println(new StringBuilder().append(entry.getKey()).append("--->")
                        .append(entry.getValue()).toString());
            }
            System.out.println("===========================");
            System.out.println("Local executor map");
            for (Entry<String, IndexWriterExecutor> entry : _executorMap.entrySet()) {
                System.out.println(new StringBuilder().append(entry.getKey()).append("--->")
                        .append(entry.getValue()).toString());
            }
            System.out.println("===========================");
            System.out.println("proxy map");
            for (Entry<String, DIndexNodeProtocol> entry : _proxyMap.entrySet()) {
                System.out.println(new StringBuilder().append(entry.getKey()).append("--->")
                        .append(entry.getValue()).toString());
            }
        }
    }
    /**
     * Watches one shard path and reacts when that shard's owner list changes.
     */
    class ShardNameListener implements IZkChildListener {
        private String shardName;

        public ShardNameListener(String name) {
            shardName = name;
        }
        /**
         * An empty child list removes the local executor and clears the shard's owner entry. A new
         * first child replaces the stored owner, and an executor is created if the new owner is
         * this node or removed otherwise.
         */
        public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
            synchronized (refreshLock) {
                logger.debug(new StringBuilder().append("In the shard path: ").append(currentChilds).toString());
                // The stored owner is compared with the first child; if the first child is
                // unchanged, nothing happens.
                String ip = _shard2ip.get(shardName);

                if(currentChilds == null || currentChilds.size() == 0) {
                    removeIndexWriterExecutor(shardName);
                    if(ip != null) {
                        _shard2ip.put(shardName, null);
                    }
                }else if(!currentChilds.get(0).equals(ip)){
                    ip = currentChilds.get(0);
                    _shard2ip.remove(shardName);
                    _shard2ip.put(shardName, ip);

                    // Example: the first child changes from another node's "host:port" to this
                    // node's "IP:PORT", so a local writer is created; a move away stops the local
                    // writer.
                    if(ip.equals(new StringBuilder().append(IP).append(":").append(PORT).toString())) {
                        addIndexWriterExecutor(shardName);
                    }else {
                        removeIndexWriterExecutor(shardName);
                    }
                }
            }
        }
    }

    /**
     * Watches the index path and works out which shards were added or deleted by diffing the
     * current children against _shard2ip's keys.
     */
    class IndexNameListener implements IZkChildListener {

        public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
            synchronized (refreshLock) {
                logger.debug(new StringBuilder()
                        .append("Child change in the index path: ").append(currentChilds).toString());

                Set<String> shardNames = _shard2ip.keySet();
                List<String> deleteShard = new ArrayList<String>();
                List<String> addShard = new ArrayList<String>();

                // A null child list, which occurs when the index path itself is gone, treats every
                // known shard as deleted.
                if(currentChilds == null) {
                    for (String shardName : shardNames) {
                        deleteShard.add(shardName);
                    }
                }else {
                    for (Entry<String, String> entry : _shard2ip.entrySet()) {
                        if(!currentChilds.contains(entry.getKey())) {
                            deleteShard.add(entry.getKey());
                        }
                    }
                    for (String shardName : currentChilds) {
                        if (!_shard2ip.containsKey(shardName)) {
                            addShard.add(shardName);
                        }
                    }
                }
                // For a deleted shard the listener is removed first, then the local writer is
                // stopped, and then the owner entry is dropped.
                for(String shardName : deleteShard) {
                    logger.debug(new StringBuilder().append("remove ").append(shardName).toString());
                    unregisterListener(shardName);
                    removeIndexWriterExecutor(shardName);
                    _shard2ip.remove(shardName);
                }
                for(String shardName : addShard) {
                    // Subscribed before the read, so an owner written in between is not missed.
                    registerListener(shardName);
                    List<String> ips = _zkClient.getChildren(new StringBuilder()
                            .append(_indexPath).append('/').append(shardName).toString());

                    logger.debug(new StringBuilder()
                            .append("Shard has children: ").append(ips).toString());
                    if(ips != null && !ips.isEmpty()) {
                        _shard2ip.put(shardName, ips.get(0));

                        // Only a shard owned by this node keeps the shard listener just
                        // registered; for a remote owner it is unsubscribed again.
                        if(ips.get(0).equals(new StringBuilder().append(IP).append(":").append(PORT).toString())) {
                            addIndexWriterExecutor(shardName);
                        }else {
                            unregisterListener(shardName);
                        }

                        // Ensures a proxy exists for the new shard's owner; addDIndexNode re-reads
                        // the owner child from ZooKeeper to connect.
                        if(!_proxyMap.containsKey(ips.get(0))) {
                            addDIndexNode(shardName);
                        }

                    }else {
                        // An ownerless new shard is recorded with null, and its listener stays
                        // subscribed to pick up a later owner.
                        _shard2ip.put(shardName, null);
                    }
                }
            }
        }
    }

    /**
     * Reconciles _proxyMap with the live-node list: proxies for nodes that vanished are dropped,
     * and new nodes get a proxy.
     */
    class IndexNodeListener implements IZkChildListener {

        public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
            synchronized (refreshLock) {
                // A null map means stop() has run, so late events are ignored.
                if(_proxyMap == null) {
                    return;
                }
                // Deletions are collected first and applied after the loop, because removing
                // entries while iterating _proxyMap's entry set is not allowed.
                List<String> deleteNodes = new ArrayList<String>();

                for(Entry<String, DIndexNodeProtocol> entry : _proxyMap.entrySet()) {
                    if(!currentChilds.contains(entry.getKey())) {
                        deleteNodes.add(entry.getKey());
                    }
                }
                String[] addr = (String [])null;
                for(String node : deleteNodes) {
                    addr = node.split(":");
                    removeDIndexNode(addr[0], Integer.parseInt(addr[1]));
                }
                for(String node : currentChilds) {
                    if(!_proxyMap.containsKey(node)) {
                        addr = node.split(":");
                        addDIndexNode(addr[0], Integer.parseInt(addr[1]));
                    }
                }
            }
        }
    }
}
