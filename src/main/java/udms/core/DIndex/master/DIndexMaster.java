/*
 * Keeps track of which cluster node holds each shard of each distributed index, with ZooKeeper as
 * the shared record and two in-memory maps as a local view. The constructor runs init, which
 * ensures the three base paths, rebuilds the maps from the node2shards tree and then subscribes to
 * the subscription folder. Each child named subscription_<index> drives subscriptionsChanged,
 * which starts one DShardManager per index, queues empty-index deploys or undeploys through the
 * protocol, and creates or deletes that index's ZooKeeper subtrees. addShard and combine record
 * shard holders; addShard first claims the shard through a persistent lock node. stop detaches the
 * listener, stops every manager and clears all shard locks.
 */
package udms.core.DIndex.master;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

import udms.core.DIndex.DIndexZkPath;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.model.ShardDecider;
import udms.core.DIndex.operation.mater.EmptyIndexDeployOperation;
import udms.core.DIndex.operation.mater.IndexUndeployOperation;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.process.model.api.TaskModel;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;
import udms.core.utils.zookeeper.ZooKeeperOperation;

public class DIndexMaster
{
    /**
     * One started manager per index name. It is a concurrent map because getShardName reads it
     * without holding changeLock while subscriptionsChanged writes to it.
     */
    private Map<String, DShardManager> _index2ShardManager = new ConcurrentHashMap<String, DShardManager>();
    /**
     * Caches one decider per class name, so indexes that name the same decider class share a
     * single instance. It is only touched under changeLock.
     */
    private Map<String, ShardDecider> _name2Decider = new HashMap<String, ShardDecider>();
    /**
     * Subscription names already processed. Each new child list is compared against it to find
     * added and removed subscriptions.
     */
    private Set<String> localSubscriptions = new HashSet<String>();
    /**
     * Checked by the listener and inside changeLock, so no subscription change starts work once
     * stop() has set it.
     */
    private volatile boolean stop = false;
    /**
     * True while init runs; getShardName waits on lock until it turns false.
     */
    private volatile boolean initializing = false;
    private Object lock = new Object();
    private Object changeLock = new Object();
    private SubscriptionListener listener = new SubscriptionListener();
    private ZkClient _client;
    
    /**
     * Joins index and shard in map keys and live-entry names, e.g. index "orders" and shard "3"
     * give "orders#3".
     */
    public static final char SHARD_SEPERATOR ='#';
    public static final String DIndexNode2ShardPath = "/udms/dindex/search/node2shards";
    public static final String DIndexShard2NodePath = "/udms/dindex/search/shard2nodes";
    public static final String DIndexLivedNodePath = "/udms/dindex/nodes/live";
    /**
     * Children of WATCH_PATH are this prefix plus an index name;
     * substring(SUBSCPRITION_PRE.length()) strips it, so "subscription_orders" yields "orders".
     */
    public static final String SUBSCPRITION_PRE = "subscription_";
    public final String WATCH_PATH = "/udms/dindex/subscription";
    public final String SEPERATOR = "/";
    
    private static final Logger logger = Logger.getLogger(DIndexMaster.class);
      
    private ZooKeeperItf _zk;
    private InteractionProtocol _protocol;
    private TaskModel _model;
    
    public DIndexMaster(ZooKeeperItf zk, InteractionProtocol protocol,
            ZkClient client,TaskModel model) throws KeeperException, InterruptedException
    {
        _zk = zk;
        _protocol = protocol;
        _client = client;
        _model = model;
        init();
    }
    
    public void showStructure(){
        logger.info("_shard2node : ");
        for(String shard : _shard2node.keySet()){
            System.out.println("\t shard : " + shard + ", node : " + _shard2node.get(shard));
        }
        logger.info("_node2shards : ");
        for(String node : _node2shards.keySet()){
            logger.info("\tnode : " + node);
            logger.info("\t\t shards : " + _node2shards.get(node));
        }
    }
    
    public void showShardStructure(String indexName)
    {
        _index2ShardManager.get(indexName).showStructure();
    }
    
    /**
     * ZkClient callback for child changes under WATCH_PATH; it hands the full current child list
     * to subscriptionsChanged, which works out the differences itself.
     */
    private class SubscriptionListener implements IZkChildListener {
        @Override
        public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
            if (stop)
                return;
            logger.debug("subscription number changed! current subscriptions is : "
                    + currentChilds + ", old is :" + localSubscriptions);
            // A null list is ignored, so the current subscriptions and their managers stay as they
            // are.
            if (currentChilds != null) {
                subscriptionsChanged(currentChilds);
            }
        }
    }
    
    /**
     * Routes data to a shard name through the index's manager, after blocking until init has
     * finished.
     */
    public String getShardName(String indexName, byte[] data)
    {
        synchronized (lock){
            while(initializing) {
                try {
                    // wait releases lock, so init can take it to clear the flag and call
                    // notifyAll. An interrupt is only logged and the loop checks the flag again.
                    lock.wait();
                } catch (InterruptedException e) {
                    logger.info("Lock is interrupted!");
                }
            }
        }
        // The index must already have a started manager, which exists only after its subscription
        // was processed.
        return _index2ShardManager.get(indexName).getShardName(data);
    }
    
    /**
     * Order matters: the base paths must exist before they are read, and the maps are loaded
     * before registerListener, because that call may process existing subscriptions at once.
     */
    private void init() throws KeeperException, InterruptedException {
        synchronized (lock){
            initializing = true;
        }
        ZkUtil.createPath(_zk,DIndexNode2ShardPath);
        ZkUtil.createPath(_zk, DIndexShard2NodePath);
        ZkUtil.createPath(_zk, DIndexLivedNodePath);
        initShard2NodeMap();
        registerListener();
        initializing = false;
        synchronized (lock){
            if(initializing){
                initializing = false;
            }
            // Wakes every getShardName caller blocked in the wait loop.
            lock.notifyAll();
        }
    }
    
    public boolean isStop(){
        return stop;
    }
    
    /**
     * Shuts the master down. The listener is detached first so no new changes arrive, then
     * managers are stopped, then the shard locks are cleared.
     */
    public void stop() throws KeeperException, InterruptedException {
        stop = true;
        _client.unsubscribeChildChanges(WATCH_PATH, listener);
        // Taking changeLock waits for any subscription change in progress to finish; later ones
        // return early because stop is already true.
        synchronized (changeLock) {
            for (DShardManager shardManager : _index2ShardManager.values()) {
                if(shardManager != null){
                    shardManager.stop();
                }
            }
        }
        // Runs last so managers are already stopped when the persistent locks disappear and shards
        // become claimable again.
        deleteLock();
    }

    private void registerListener() {
        // subscribeChildChanges returns the children present now, and the listener fires only on
        // later changes, so this list is processed here.
        List<String> subscriptions = _client.subscribeChildChanges(WATCH_PATH, listener);
        logger.info("register path is : " + WATCH_PATH);
        logger.info("inital subscription : " + subscriptions);
        if (subscriptions != null && subscriptions.size() > 0) {
            subscriptionsChanged(subscriptions);
        }
    }
    
    /**
     * Clears every shard lock so that shards can be claimed again. A missing lock node is skipped
     * and the remaining deletions continue.
     */
    private void deleteLock() throws KeeperException, InterruptedException{
        try{
            // If shard2nodes or an index folder is gone, the outer catch ends the sweep quietly.
            List<String> indexes = _zk.getChildren(DIndexShard2NodePath,false);
            String indexPath = null;
            String lockPath = null;
            for(String indexName : indexes){
                indexPath = DIndexShard2NodePath + SEPERATOR + indexName;
                List<String> shards = _zk.getChildren(indexPath,false);
                for(String shard : shards){
                    lockPath = indexPath + SEPERATOR + shard + SEPERATOR + "lock";
                    try{
                        _zk.delete(lockPath, -1);
                    }catch(KeeperException.NoNodeException e){
                        logger.debug("no lock to delete at : " + lockPath);
                    }
                }
            }
        }catch(KeeperException.NoNodeException e){
        }
    }
    
    /**
     * Maps "index#shard" to its holding node, e.g. "orders#3" -> "nodeA". _node2shards is the
     * reverse view, and every writer updates both under this object's monitor.
     */
    private Map<String, String> _shard2node = new HashMap<String, String>();
    private Map<String, Set<String>> _node2shards = new HashMap<String, Set<String>>();
   
    /**
     * Load measure for a node: the number of children under its live folder. A missing folder is
     * created and counts as 0.
     */
    private int getShardsNumOnNode(String node){
        int num = 0;
        String nodePath = DIndexLivedNodePath + SEPERATOR + node;
        try{
            num = _zk.getChildren(nodePath,false).size();
        }catch(KeeperException.NoNodeException e){
            try {
                createNodeOnZk(nodePath);
            } catch (Throwable t) {
                // Integer.MAX_VALUE makes a node whose load cannot be read sort after every
                // readable node.
                num = Integer.MAX_VALUE;
            }
        }catch(Throwable t){
            num = Integer.MAX_VALUE;
        }
        return num;
    }
    
    /**
     * Picks the least-loaded candidate, tries to claim the shard for it and records the actual
     * holder. node2add maps node name to listener id; an empty map returns null.
     */
    public synchronized String addShard(String subscriptionId, String shard,
            Map<String, String> node2add)
    {
        if(node2add.keySet().size() == 0){
            logger.info("node to add list is empty!");
            return null;
        }
        String indexName = subscriptionId.substring(SUBSCPRITION_PRE.length());
        List<String> newNodes = new ArrayList<String>(node2add.keySet());
        // Each comparison reads ZooKeeper again and may create a missing live folder as a side
        // effect.
        Collections.sort(newNodes, new Comparator<String>() {
            public int compare(String node1, String node2) {
                int size1 = getShardsNumOnNode(node1);
                int size2 = getShardsNumOnNode(node2);
                return size1 < size2 ? -1 : (size1 == size2 ? 0 : 1);
            }
        });
        // The first node after sorting is the least loaded, e.g. nodeA with 3 live entries and
        // nodeB with 1 put nodeB first.
        String node = newNodes.get(0);
        String listenerId = node2add.get(node);
        try{
            //get the lock of shard
            node = assignNode2Shard(subscriptionId, shard, node2add.get(node));
            // assignNode2Shard returns the plain node name when it wins the lock and the holder's
            // full listener id when it loses. So "nodeA:l1" means nodeA already holds the shard:
            // nodeA is recorded and "nodeA:l1" is returned.
            if (node != null && node.contains(":")) {
                // The shard is already held; report its holder instead of the chosen node.
                listenerId = node;
                node = node.split(":")[0];
            }
        }catch(Throwable t){
            // Any ZooKeeper failure leaves both maps unchanged and returns null.
            logger.info("create or get the lock on shard : " + shard + " failed. " + t);
            return null;
        }
        // The same key goes into both maps so removeIndexBySelf can later clean both.
        _shard2node.put(indexName + SHARD_SEPERATOR + shard, node);
        Set<String> shards = _node2shards.get(node);
        if (shards == null) {
            shards = new HashSet<String>();
            shards.add(indexName + SHARD_SEPERATOR + shard);
            _node2shards.put(node, shards);
        } else {
            shards.add(indexName + SHARD_SEPERATOR + shard);
        }
        return listenerId;
    }
    
    public synchronized void removeNode(String node, List<String> shards)
    {
    }
    
    /**
     * Merges a ready-made shard-to-node map for one subscription into both maps without taking any
     * ZooKeeper lock. E.g. {"3":"nodeA"} for "subscription_orders" adds "orders#3" -> nodeA.
     */
    public synchronized void combine(Map<String, String> subShard2Node, String subscriptionId)
    {
        String indexName = subscriptionId.substring(SUBSCPRITION_PRE.length());
        for (String shard : subShard2Node.keySet()) {
            String shardName = indexName + SHARD_SEPERATOR + shard;
            _shard2node.put(shardName, subShard2Node.get(shard));
            Set<String> shards = _node2shards.get(subShard2Node.get(shard));
            if (shards == null) {
                shards = new HashSet<String>();
                shards.add(shardName);
                _node2shards.put(subShard2Node.get(shard), shards);
            } else {
                shards.add(shardName);
            }
        }
    }
    
    /**
     * Creates one persistent node with no data and an open ACL. Its parent must already exist.
     */
    public void createNodeOnZk(final String path) throws InterruptedException, KeeperException
    {
        try {
            // The create is wrapped in the ZooKeeper retry helper. An existing node is only
            // logged, so repeated calls for the same path succeed.
            _zk.retryOperation(new ZooKeeperOperation<Object>() {
                @Override
                public Object execute() throws KeeperException, InterruptedException {
                    _zk.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    logger.info("create the new  path : " + path + " successfully.");
                    return null;
                }
            });
        } catch (KeeperException.NodeExistsException e) {
            logger.info("the path : " + path + " has aready exist.");
        }
    }
    
    /**
     * Claims a shard for the node in listenerId, whose text before ':' is the node name. A
     * listener id that is null or has no ':' claims nothing and returns null.
     */
    private String assignNode2Shard(String subscriptionId, String shard, String listenerId)
            throws KeeperException, InterruptedException
    {
        String node = null;
        if (listenerId != null && listenerId.contains(":")) {
            node = listenerId.split(":")[0];
            String indexName = subscriptionId.substring(SUBSCPRITION_PRE.length());
            String nodePath = DIndexNode2ShardPath + SEPERATOR + indexName + SEPERATOR + node;
            String node2ShardPath = nodePath + SEPERATOR + shard;
            String index2ShardPath = DIndexShard2NodePath + SEPERATOR + indexName + SEPERATOR + shard;
            String shardLockPath = index2ShardPath + SEPERATOR + "lock";
            // E.g. node "nodeA", index "orders" and shard "3" give
            // /udms/dindex/nodes/live/nodeA/orders#3. This path is the entry getShardsNumOnNode
            // counts.
            String liveNodes = DIndexLivedNodePath + SEPERATOR + node + SEPERATOR + indexName + SHARD_SEPERATOR + shard;
            //create path
            createNodeOnZk(index2ShardPath);
            //if node exist, then return the node id that current shard assigned to
            try{
                //make sure only one node can be assgined to one shard
                _zk.create(shardLockPath, listenerId.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT); 
                logger.info("create the lock : " + listenerId +"  on the shard : " + shard + " successfully.");
            }catch(KeeperException.NodeExistsException e){
                //shard has already been assigned 
                String lockId = new String(_zk.getData(shardLockPath, false, new Stat()));
                logger.info("the shard : " + shard + " has already been assgined to node : " + lockId);
                return lockId;
            }
            // These run only after the lock is won. ZooKeeper needs a parent before its child, so
            // nodePath must come before node2ShardPath, and the live entry is created with its
            // node's folder. The live entry's name joins index and shard with '#', e.g.
            // "orders#3". The index nodes read the shard's holder below index/shard2nodes.
            ZkUtil.createPath(_zk, DIndexZkPath.Shard2NodeForIndex + SEPERATOR + indexName + SEPERATOR + shard + SEPERATOR + listenerId);
            createNodeOnZk(nodePath);
            createNodeOnZk(node2ShardPath);
            ZkUtil.createPath(_zk, liveNodes);
        } else {
            logger.debug("listener id is null or does not contain ':'");
        }
        // Only the node name, without ':', which is how addShard tells a won claim from a lost
        // one.
        return node;
    }
    
    /**
     * Rebuilds both maps from node2shards/<index>/<node>/<shard>. A node under several indexes
     * gets one merged set, e.g. nodeA with shard 3 of "orders" and shard 1 of "users" maps to
     * {"orders#3","users#1"}.
     */
    private void initShard2NodeMap() throws KeeperException, InterruptedException
    {
        List<String> dindexes = _zk.getChildren(DIndexNode2ShardPath,false);
        for (String index : dindexes) {
            String indexPath = DIndexNode2ShardPath + SEPERATOR + index;
            List<String> nodes = _zk.getChildren(indexPath,false);
            if (nodes == null || nodes.size() == 0)
                continue;
            for (String node : nodes) {
                String nodePath = indexPath + SEPERATOR + node;
                List<String> shards = _zk.getChildren(nodePath,false);
                List<String> shardNames = new ArrayList<String>();
                for (String shard : shards) {
                    _shard2node.put(index + SHARD_SEPERATOR + shard, node);
                    shardNames.add(index + SHARD_SEPERATOR + shard);
                }
                Set<String> nodeshards = _node2shards.get(node);
                if (nodeshards == null) {
                    nodeshards = new HashSet<String>();
                    nodeshards.addAll(shardNames);
                    _node2shards.put(node, nodeshards);
                } else {
                    nodeshards.addAll(shardNames);
                }
            }
        }
    }
    
    private void subscriptionsChanged(List<String> subscriptions)
    {
        // One change at a time. The stop check inside the lock keeps a late change from starting
        // managers that stop() would never stop.
        synchronized (changeLock) {
            if (stop)
                return;
            for (String subscription : subscriptions) {
                if (!localSubscriptions.contains(subscription)) {
                    // E.g. "subscription_orders" gives "orders".
                    String indexName = subscription.substring(SUBSCPRITION_PRE.length(),subscription.length());
                    try {
                        boolean addSuccess = addDIndexToZk(subscription);
                        if (addSuccess) {
                            logger.info("add the path : " + DIndexShard2NodePath + SEPERATOR
                                    + indexName + " successfully.");
                            //add index counter
                            String indexPath = DIndexShard2NodePath + SEPERATOR
                                    + indexName;
                            
                            // The index definition names the decider class. It is loaded by name
                            // and built with its no-argument constructor.
                            DIndexDefinition definition = (DIndexDefinition)_model.getDefinition(indexName);
                            String shardClassName =definition.getShardDeciderName();
                            ShardDecider decider = null;
                            if (!_name2Decider.keySet().contains(shardClassName)) {
                                Class<?> shardclass = Class.forName(shardClassName);
                                decider = (ShardDecider) shardclass.newInstance();
                                _name2Decider.put(shardClassName, decider);
                            } else 
                                decider = _name2Decider.get(shardClassName);
                            DShardManager shardManager = new DShardManager(subscription, _zk, decider, this, _client);
                            shardManager.start();
                            _index2ShardManager.put(indexName, shardManager);
                            
                            List<String> hasChilds = _zk.getChildren(indexPath,false);
                            // A fresh empty index is deployed only when shard2nodes/<index> has no
                            // children and the protocol has no metadata for it.
                            if((hasChilds != null && hasChilds.size() != 0) || _protocol.getIndexMD(indexName)!=null){
                                if(_protocol.getIndexMD(indexName)!=null){
                                    logger.info("The to be added Index : " + indexName + " already exists");
                                }
                            }else{
                                logger.info("Add a new emptyIndex : " + indexName + " to Search");
                                _protocol.addMasterOperation(new EmptyIndexDeployOperation(indexName, "/DIndex/" + indexName, 1));
                            }
                            
                            // The name is recorded only after every step succeeds, so a failed
                            // subscription counts as new again on the next change and is retried.
                            localSubscriptions.add(subscription);
                        } else {
                            logger.warn("add the path : " + DIndexShard2NodePath
                                    + SEPERATOR + indexName + " successfully.");
                            logger.warn("add the path : " + DIndexShard2NodePath
                                    + SEPERATOR + indexName + " successfully.");
                        }
                    } catch (Throwable t) {
                        logger.error("add subscription error : " + t);
                        // Undoes a partial add: the name is forgotten and any manager already
                        // stored for the index is stopped and dropped.
                        localSubscriptions.remove(subscription);
                        DShardManager started = _index2ShardManager.remove(indexName);
                        if (started != null) {
                            started.stop();
                        }
                    }
                }
            }
            // Removed names are collected and dropped after the loop, because removing while
            // iterating localSubscriptions would throw ConcurrentModificationException.
            List<String> del_subscriptions = new ArrayList<String>();
            for (String subscription : localSubscriptions) {
                if (!subscriptions.contains(subscription)) {
                    String indexName = subscription.substring(SUBSCPRITION_PRE.length());
                    logger.info("delete the path : " + DIndexShard2NodePath + SEPERATOR
                            + indexName + " successfully.");
                    del_subscriptions.add(subscription);
                    DShardManager shardManager = _index2ShardManager.remove(indexName);
                    if (shardManager != null) {
                        shardManager.stop();
                    }
                    //remove index_shard and node_shard, remove index(shard) and its replicas
                    if(_protocol.getIndexMD(indexName)!=null){
                        logger.info("Remove a new emptyIndex : " + indexName + " to Search");
                        _protocol.addMasterOperation(new IndexUndeployOperation(indexName));
                    }else{
                        logger.info("The to be deleted Index : " + indexName + " does not exists on Search");
                    }
                    boolean delSuccess = deleteDIndexInZk(subscription);
                    if (!delSuccess) {
                        logger.warn("delete " + subscription + "fail!");
                    }
                }
            }
            if (del_subscriptions.size() > 0)
                localSubscriptions.removeAll(del_subscriptions);
        }
    }
    
    /**
     * Ensures the three per-index folders. It rejects a name without the prefix and otherwise
     * returns true or throws.
     */
    private boolean addDIndexToZk(String subscription) throws KeeperException, InterruptedException {
        if(subscription.indexOf(SUBSCPRITION_PRE) == -1){
            logger.warn("subscription name is illegal!");
            return false;
        }
        String indexName = subscription.substring(SUBSCPRITION_PRE.length());
        String indexshardPath = DIndexNode2ShardPath + SEPERATOR + indexName;
        String indexpath = DIndexShard2NodePath + SEPERATOR + indexName;
        createNodeOnZk(indexpath);
        createNodeOnZk(indexshardPath);
        ZkUtil.createPath(_zk, DIndexZkPath.Shard2NodeForIndex + SEPERATOR + indexName);
        return true;
    }
    
    /**
     * Drops every entry of one index from both maps. Shards are collected before removal because
     * the key set cannot change while it is iterated.
     */
    private synchronized void removeIndexBySelf(String indexName){
        Set<String> refNodes = new HashSet<String>();
        List<String> delshards = new ArrayList<String>();
        for (String shard : _shard2node.keySet()){
            // Matching on "index#" keeps "orders" from catching "orders2#1".
            if(shard.startsWith(indexName + SHARD_SEPERATOR)){
                delshards.add(shard);
                refNodes.add(_shard2node.get(shard));
            }
        }
        for (String shard : delshards){
            _shard2node.remove(shard);
        }
        logger.info("Successfully remove the shards of  index : " + indexName + ", shards :  " + delshards);
        for (String node : refNodes) {
            Set<String> shards = _node2shards.get(node);
            List<String> delsubshards = new ArrayList<String>();
            for (String shard : shards) {
                if(shard.startsWith(indexName + SHARD_SEPERATOR)){
                    delsubshards.add(shard);
                }
            }
            logger.info("remove the node : " + node + "'s shards of index : " + indexName);
            logger.info("shards : " + delsubshards);
            shards.removeAll(delsubshards);
            // A node left with no shards is removed so _node2shards holds no empty sets.
            if (shards.size() == 0) {
                _node2shards.remove(node);
            }
        }
    }
    
    /**
     * Clears an index from memory and deletes its three ZooKeeper subtrees. Once the prefix check
     * passes it returns true, because deepDelete failures are only logged.
     */
    private boolean deleteDIndexInZk(String subscription)
    {
        if(subscription.indexOf(SUBSCPRITION_PRE) == -1){
            return false;
        }
        String indexName = subscription.substring(SUBSCPRITION_PRE.length());
        
        //remove child node
        String indexshardPath = DIndexShard2NodePath + SEPERATOR + indexName;
        String indexPath = DIndexNode2ShardPath + SEPERATOR + indexName;
        removeIndexBySelf(indexName);
        deepDelete(indexshardPath);
        deepDelete(indexPath);
        deepDelete(DIndexZkPath.Shard2NodeForIndex + SEPERATOR + indexName);
        return true;
    }
    
    /**
     * Recursive delete through ZkClient; any error is logged and reported as false.
     */
    public boolean deepDelete(String node)
    {
        try {
            _client.deleteRecursive(node);
            return true;
        } catch (Throwable t) {
            logger.warn("delete the node of  Zk :" + node + " failed." + t);
            return false;
        }
    }

    /**
     * Returns the live map, not a copy, so callers see managers as they are added and removed.
     */
    public Map<String, DShardManager> getIndex2ShardManager() {
        return _index2ShardManager;
    }

}
