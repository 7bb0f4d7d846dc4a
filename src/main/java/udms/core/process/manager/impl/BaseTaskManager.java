/*
 * Manages the task receivers and job dispatchers of one node and reacts to task model changes.
 * start launches an EventWorker thread that drains eventQueue, which MyTaskModelListener fills
 * from Analysis and Index definition events; an update marking a definition deleted and
 * unsubscribed empties its receiver container. addTaskReceiver builds an analysis or index
 * consumer from the subscription's role and places it in a ReceiverContainer kept in
 * taskReceiversMap, which is changed under mutex. Job dispatchers live in jobDispatchersMap,
 * locked on the map itself, and all share one Reporter that the MasterObserver callbacks update.
 */
package udms.core.process.manager.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

import udms.core.plugins.analyzer.Analyzer;
import udms.core.plugins.api.PluginPool;
import udms.core.plugins.api.PluginType;
import udms.core.plugins.exception.PluginNotFoundException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.plugins.indexer.Indexer;
import udms.core.process.manager.api.MasterObserver;
import udms.core.process.manager.api.MessageConsumer;
import udms.core.process.manager.api.TaskManager;
import udms.core.process.master.stream.JobDispatcher;
import udms.core.process.master.stream.Reporter;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.DefinitionUpdateState;
import udms.core.process.model.api.Subscription;
import udms.core.process.model.api.TaskDefinitionType;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.api.TaskModelEvent;
import udms.core.process.model.api.TaskModelEventType;
import udms.core.process.model.api.TaskModelListener;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.exception.IllegalDefinitionNameException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.model.impl.TaskDefinition;
import udms.core.process.monitor.JobCounter;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.process.taskproducer.impl.JobProducer;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.server.ServerPublish;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class BaseTaskManager implements TaskManager, MasterObserver {
    static Logger logger = Logger.getLogger(BaseTaskManager.class);
    
    /**
     * Handed to ServerPublish in the constructor; protected so subclasses can reach it.
     */
    protected ZooKeeperItf zk;

    /**
     * 提供任务定义相关的各种信息
     */
    private TaskModel taskModel;

    /** 提供任务接口，从队列（前端放入队列）中取消息后执行任务 */
    private TaskPool taskPool;
    
    /** 提供已经加载到内存中的插件 */
    private PluginPool pluginPool;

    /**
     * 接受接口通知的工作线程
     */
    private Thread eventWorkerThread;
    
    private Repository repository;
    
    private JobProducer producer;
    
    private JobCounter jobCounter;
    
    /**
     * Definition ids must be shorter than this, so 63 characters pass and 64 fail in
     * checkDefinitionValid.
     */
    private static int MAX_LENGTH = 64;

  
    /** 工作队列的队列长度 */
    private final int QUEUE_SIZE = 20;

    /**
     * Subscription id to its container of receivers, one receiver per serial number; entries are
     * added and removed only while holding mutex.
     */
    private Map<String, ReceiverContainer> taskReceiversMap = new HashMap<String, ReceiverContainer>();
    
    /**
     * CTS name to its dispatcher; every access below synchronizes on this map object, not on
     * mutex.
     */
    private Map<String, JobDispatcher> jobDispatchersMap = new HashMap<String, JobDispatcher>();
    
    private TaskModelListener myTaskModelListener;
    
    private ServerPublish publisher;
    
    private ReceiverController controller;
    
    private ReceiverPool receiverPool;
    
    /**
     * The one Reporter given to every dispatcher this manager creates; masterChanged and
     * masterDown set its master info.
     */
    private Reporter reporter;
    
    /**
     * Guards taskReceiversMap changes and the container handoff in addTaskReceiver, so concurrent
     * calls for one subscription end up sharing a single container.
     */
    private Object mutex = new Object();

    /**
     * 接口处理事件的队列存储
     */
    public BlockingQueue<TaskModelEvent> eventQueue = new LinkedBlockingQueue<TaskModelEvent>(
            QUEUE_SIZE);

    /**
     * Only wires collaborators: no thread runs and no listener is registered until start().
     * ServerPublish and ReceiverController both receive this instance, and the same JobCounter
     * goes to the ReceiverPool and to every JobDispatcher.
     */
    public BaseTaskManager(TaskModel taskModel, TaskPool taskPool, PluginPool pluginPool,
            ZooKeeperItf zk, Repository repository, JobProducer jobProducer, JobCounter jobCounter) {
        this.taskModel = taskModel;
        this.taskPool = taskPool;
        this.pluginPool = pluginPool;
        this.zk = zk;
        this.repository = repository;
        this.producer = jobProducer;
        myTaskModelListener = new MyTaskModelListener();
        reporter = new Reporter();
        publisher = new ServerPublish(zk, this);
        controller = new ReceiverController(this, publisher);
        receiverPool = new ReceiverPool(jobCounter);
        this.jobCounter = jobCounter;
    }

    @Override
    public void start() {
        // The worker and controller start before the listeners register, so listener puts on the
        // bounded queue have a consumer; without one, the 21st event would block the model's
        // callback.
        eventWorkerThread = new Thread(new EventWorker(), "BaseTaskManager EventWorker");
        logger.info("eventWorkerThread is constructed");
        eventWorkerThread.start();
        controller.start();

        logger.info("eventWorkerThread is started");
        taskModel.registerListener(myTaskModelListener, TaskDefinitionType.Analysis);
        taskModel.registerListener(myTaskModelListener, TaskDefinitionType.Index);
        logger.info("register listeners succeed");
    }

    @Override
    public void stop() {
        // The listeners and the controller go first, so no event waits on a queue that nobody
        // drains; start registers and starts them again.
        taskModel.unregisterListener(myTaskModelListener, TaskDefinitionType.Analysis);
        taskModel.unregisterListener(myTaskModelListener, TaskDefinitionType.Index);
        controller.stop();
        // 先停掉worker，避免继续接收事件
        // 将worker线程interrupt
        eventWorkerThread.interrupt();
        try {
            // Waits at most 10 seconds; if the worker is still busy after that, stop returns
            // anyway.
            eventWorkerThread.join(10000);
        } catch (InterruptedException e) {
        }
        logger.info("BaseTaskManager is stoped");
    }

    @Override
    public TaskModel getModel() {
        return taskModel;
    }

    @Override
    public PluginPool getPluginPool() {
        return pluginPool;
    }

    /**
     * {@link #taskModel}事件的监听器，当{@link TaskModel}事件发生时会调用该回调方法，
     * 回调方法中会将事件放入{@link #eventQueue}中
     */
    private class MyTaskModelListener implements TaskModelListener {

        @Override
        public void process(TaskModelEvent event) {
            logger.info("process an event:"+event.getType()+" to : "+event.getName());
            try {
                // put blocks while the queue holds QUEUE_SIZE (20) events, so the model's callback
                // waits for the worker; if interrupted, the event is dropped with only a warning.
                eventQueue.put(event);
            } catch (InterruptedException e) {
                logger.warn("putting event interrupted!");
            }
        }
    }

    /**
     * 事件处理线程，从队列中取出事件并处理
     */
    protected class EventWorker implements Runnable {
        @SuppressWarnings("unused")
        @Override
        public void run() {
            // Thread.interrupted() clears the flag as it checks it, while an interrupt that
            // arrives during take() leaves through the InterruptedException branch below.
            while (!Thread.interrupted()) {
                try {
                    // 看下队列是否什么堆积信息
                    int queueSize = eventQueue.size();
                    // Warns once the backlog reaches the 20-slot bound, the point at which
                    // listener puts start to block.
                    if (queueSize >= QUEUE_SIZE) {
                        logger.warn("EventWorker queue getting large, size = " + queueSize);
                    }
                    // Get the next event off the queue
                    // This will block if the queue is empty
                    TaskModelEvent event = eventQueue.take();

                    String definitionID = event.getName();

                    // Process the event depending on the type
                    if (event.getType() == TaskModelEventType.UPDATE) {
                        // The definition is looked up again instead of being read from the event,
                        // so its current state decides; a missing one raises
                        // DefinitionNotFoundException, which is logged without ending the loop.
                        TaskDefinition taskDefinition = taskModel.getTaskDefinition(definitionID);
                        //如果注销
                        if (shouldRmTaskReceiver(taskDefinition)) {
                            //如果该定义被删除
                            logger.debug("should remove TaskReceivers with the subscriptionId: "+
                                    taskDefinition.getSubscriptionId());
                            logger.debug("ctsname: "+taskDefinition.getCtsName());
                            // Every receiver in the container is removed, but the map entry itself
                            // stays, so checkTaskReceiverStatus still finds the definition.
                            ReceiverContainer container = taskReceiversMap.get(TaskDefinition.getSubscriptionId(taskDefinition));
                            if (container!=null)
                                container.removeAll();
                        }

                    } else if (event.getType() == TaskModelEventType.DELETE) {
                    }
                } catch (DefinitionNotFoundException e) {
                    logger.error(e.getMessage());
                } catch (InterruptedException e) {
                    logger.warn("TaskManager.EventWorker interrupted.");
                    // Restore the interrupt
                    Thread.currentThread().interrupt();
                    return;
                } catch (Throwable t) {
                    // Any other failure is logged and the loop goes on with the next event.
                    logger.error("Error processing TaskModelEvent in TaskManager.", t);
                }
            }
        }
    }

    /**
     * True only when the update state is DO_NOT_SUBSCRIBE and the general state is a delete state;
     * either one alone keeps the receivers.
     */
    private boolean shouldRmTaskReceiver(TaskDefinition definition) {
        DefinitionState state= definition.getDefinitionState();
        if (state.getDefinitionUpdateState()==DefinitionUpdateState.DO_NOT_SUBSCRIBE
                && state.getDefinitionGeneralState().isDeleteState())
            return true;
        else
            return false;
    }

    /**
     * @param subscriptionId
     * @param serialNum
     */
    @Override
    public boolean addTaskReceiver(String subscriptionId, int serialNum) throws Exception {
        // The role encoded in the subscription id picks the consumer kind: ANALYZER gives
        // Analysis, and any other role gives Index.
        TaskDefinitionType definitionType = getDefinitionType(subscriptionId);
        ReceiverContainer container = null;
        // The first lock creates and registers the container if it is missing, or returns false at
        // once when serialNum is already in it; the consumer is built afterwards outside the lock,
        // so plugin loading does not hold mutex.
        synchronized (mutex) {
            container = taskReceiversMap.get(subscriptionId);
            if (container==null) {
                container= new ReceiverContainer(subscriptionId, receiverPool);
                taskReceiversMap.put(subscriptionId, container);
            }
            else if (container.containsNum(serialNum, true))
                //return immediately
                return false;
        }
        
        MessageConsumer consumer = null;
        try {
            if (definitionType==TaskDefinitionType.Analysis) {
                // The plugin definition comes from the producer, while the consumer also receives
                // the model's TaskDefinition, found through the definition id part of
                // subscriptionId.
                AnalysisDefinition definition = (AnalysisDefinition)producer.getDefinition(subscriptionId);
                Analyzer analyzer = pluginPool.getNewAnalyzer(definition.getPluginName(), definition, repository);
                consumer=new AnalysisMessageConsumer(taskModel.getTaskDefinition(Subscription.getDefinitionId(subscriptionId)), 
                    analyzer, repository, producer);
            }
            else if (definitionType==TaskDefinitionType.Index) {
                IndexDefinition definition = (IndexDefinition)producer.getDefinition(subscriptionId);
                Indexer indexer = pluginPool.getNewIndexer(definition.getPluginName(), definition);
                consumer = new IndexMessageConsumer(taskModel.getTaskDefinition(
                    Subscription.getDefinitionId(subscriptionId)), definition, indexer, taskModel, repository, producer);
            }
        } catch (Exception e) {
            // A container left empty by this failed call is removed only if the map still holds
            // that same object, so one another thread has replaced or filled meanwhile survives.
            synchronized (mutex) {
                if (container.isEmpty() && taskReceiversMap.get(subscriptionId)==container)
                    taskReceiversMap.remove(subscriptionId);
            }
            throw e;
        }
        synchronized (mutex) {
            // The container is registered again if it was dropped while the consumer was built.
            ReceiverContainer current = taskReceiversMap.get(subscriptionId);
            if (current==null)
                taskReceiversMap.put(subscriptionId, container);
            else
                container = current;
            container.addReceiver(subscriptionId, serialNum, consumer, taskPool);
        }
        
        return true;
    }

    @Override
    public boolean removeTaskReceiver(String subscriptionId, int serialNum) throws Exception {
        logger.info("removing task receiver(sub) : "+subscriptionId);
        // The lookup happens outside mutex; only the emptiness check and the removal of the map
        // entry are locked.
        ReceiverContainer container = taskReceiversMap.get(subscriptionId);
        if (container!=null && 
                container.removeReceiver(serialNum)) {
            synchronized(mutex) {
                if (container.isEmpty()) {
                    taskReceiversMap.remove(subscriptionId);
                }
            }
        }
        else {
            logger.warn("task receiver does not exist, do nothing");
        }
        // Returns true even when nothing was removed; a miss shows only as the warning above.
        return true;
    }
    
    @Override
    public boolean addJobDispatcher(String ctsName) throws InterruptedException, KeeperException, TaskPoolException {
        JobDispatcher dispatcher = null;
        synchronized (jobDispatchersMap) {
            if (jobDispatchersMap.containsKey(ctsName))
                return false;
            // Creating and registering under the map lock lets two calls for the same CTS name
            // produce only one dispatcher; start() runs after the lock is released.
            dispatcher = new JobDispatcher(taskModel, taskPool, producer, jobCounter, ctsName, reporter);
            jobDispatchersMap.put(ctsName, dispatcher);
        }
        dispatcher.start();
        return true;
    }

    @Override
    public boolean removeJobDispatcher(String ctsName) throws InterruptedException {
        JobDispatcher dispatcher = null;
        synchronized (jobDispatchersMap) {
            // Removal happens inside the lock and stop() outside it, so a slow stop does not hold
            // up other users of the map.
            dispatcher = jobDispatchersMap.remove(ctsName);
        }
        if (dispatcher==null)
            return false;
        dispatcher.stop();
        return true;
    }
    
    /**
     * 
     * @param subscriptionId
     * @param serialNum
     * @return if exist return true
     */
    protected boolean removeRemoteReceiver (String subscriptionId, int serialNum) {
        JobDispatcher dispatcher = null;
        synchronized (jobDispatchersMap) {
            // Takes the first dispatcher whose subscriptions include the id; removeListener is
            // called after the lock is released.
            for (JobDispatcher jobDispatcher: jobDispatchersMap.values()) {
                if (jobDispatcher.containsSubscription(subscriptionId)) {
                    dispatcher = jobDispatcher;
                    break;
                }
            }
        }
        if (dispatcher==null) {
            return false;
        }
        dispatcher.removeListener(subscriptionId, serialNum);
        return true;
    }
    
    @Override
    public void masterChanged(String masterInfo) {
        reporter.setMasterInfo(masterInfo);
    }

    @Override
    public void masterDown() {
        reporter.setMasterInfo(null);
    }
    
    private TaskDefinitionType getDefinitionType(String subscriptionId) {
        NodeRoleCgy roleCgy = Subscription.getRoleCgy(subscriptionId);
        if (roleCgy==NodeRoleCgy.ANALYZER)
            return TaskDefinitionType.Analysis;
        else
            return TaskDefinitionType.Index;
    }

    @Override
    public void checkDefinitionValid (Definition definition) 
            throws NameSpaceNotFoundException, CTSNotFoundException, IllegalArgumentException, DefinitionException, DefinitionNotFoundException, PluginNotFoundException {
        String definitionId = definition.getDefinitionID();
        String pluginName = definition.getPluginName();
        // verify the definition name first, can not contain sapcial chars
        // and should be less than 64 chars
        if (definitionId.length()>=MAX_LENGTH) {
            throw new IllegalDefinitionNameException("DefinitionID Illeagal:"+"length of definitionId should be less then "+MAX_LENGTH);
        }
        if (definitionId.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*", "").length()!=0) {
            throw new IllegalDefinitionNameException("DefinitionID Illeagal:"+"definitionId should not contain special characters");
        }
        
        //TODO check the definitionname if exists ?
        
        String ctsName = definition.getCTSName();
        // check if the ctsname is incorrect
        Map<String, FeatureType> featureMap = null;
        // The named CTS's feature map is the set that every listed input and output feature must
        // appear in.
        CTS cts = repository.getTypeManager().getCTSByName(new QName(ctsName));
        featureMap = cts.getFeatures();
        cts.getFeatures();
        
        // 选择检查特征
        final String exceptString = " not found in the CTS ";
        // Analysis definitions check both input and output features and need a run method, index
        // definitions check input features only, and any other kind skips the feature checks.
        if (definition instanceof AnalysisDefinition) {
            AnalysisDefinition analysisDefinition = (AnalysisDefinition)definition;
            for (String inputFeature: analysisDefinition.getInputFeatures()) {
                if (!featureMap.containsKey(inputFeature)) {
                    throw new DefinitionException("InputFeature: "+inputFeature+exceptString);
                }
            }
            for (String outputFeature: analysisDefinition.getOutputFeatures()) {
                if (!featureMap.containsKey(outputFeature)) {
                    throw new DefinitionException("OutputFeature: "+outputFeature+exceptString);
                }
            }
            if (analysisDefinition.getRunMethod()==null) {
                throw new DefinitionException("RunMethod is null");
            }
        }
        else if (definition instanceof IndexDefinition) {
            IndexDefinition indexDefinition = (IndexDefinition)definition;
            for (String inputFeature: indexDefinition.getInputFeatures()) {
                if (!featureMap.containsKey(inputFeature)) {
                    throw new DefinitionException("InputFeature: "+inputFeature+exceptString);
                }
            }
        }
        
        // check the plugin
        boolean exsist = true;
        // The plugin check runs last, so a bad feature is reported before a missing plugin; a
        // PluginPoolException from the pool is turned into PluginNotFoundException, and other
        // definition kinds never fail here.
        try {
            if (definition instanceof AnalysisDefinition) {
                pluginPool.getPlugin(PluginType.ANALYSIS, pluginName);
            }
            else if (definition instanceof IndexDefinition)
                pluginPool.getPlugin(PluginType.INDEX, pluginName);
        } catch (PluginPoolException e) {
            exsist = false;
        }
        if (!exsist) {
            throw new PluginNotFoundException(pluginName);
        }
    }
    
    @Override
    public boolean checkTaskReceiverStatus(String definitionid) {
        synchronized (mutex) {
            // Each subscription id is mapped back to its definition id, so any subscription of the
            // definition with a map entry counts, even when its container was emptied by an update
            // event.
            for (String subscriptionId : taskReceiversMap.keySet()) {
                if (Subscription.getDefinitionId(subscriptionId).equals(definitionid))
                    return true;
            }
        }
        return false;
    }

    @Override
    public ReceiverController getController() {
        return controller;
    }
}
