/*
 * Contract for the node-side manager: start and stop it, check a definition before it is used, add
 * or remove task receivers keyed by subscription id and serial number, and add or remove job
 * dispatchers keyed by CTS name. BaseTaskManager implements it and also returns the task model,
 * plugin pool and receiver controller it was built around.
 */
package udms.core.process.manager.api;

import org.apache.zookeeper.KeeperException;

import udms.core.plugins.api.PluginPool;
import udms.core.plugins.exception.PluginNotFoundException;
import udms.core.process.manager.impl.ReceiverController;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.NameSpaceNotFoundException;

/**
 * TaskManager是对多任务执行节点进行管理的入口类。
 */
public interface TaskManager {

    /**
     * 开始TaskManager
     */
    public void start();

    /**
     * 停止TaskManager
     */
    public void stop();

    public TaskModel getModel();

    public PluginPool getPluginPool();

    /**
     * 判定定义信息的有效性
     * 
     * @param definition
     * @throws NameSpaceNotFoundException
     * @throws CTSNotFoundException
     * @throws IllegalArgumentException
     */
    public void checkDefinitionValid(Definition definition)
            throws NameSpaceNotFoundException, CTSNotFoundException, IllegalArgumentException,
            DefinitionException, DefinitionNotFoundException, PluginNotFoundException;

    /**
     * 判断在内存中是否存在对应的任务接收器
     * @param definitionid
     * @return
     */
    public boolean checkTaskReceiverStatus(String definitionid);

    /**
     * In BaseTaskManager, false means the serial number was already present for that subscription
     * and nothing was added.
     */
    public boolean addTaskReceiver(String subscriptionId, int serialNum) throws Exception;

    public boolean removeTaskReceiver(String subscriptionId, int serialNum) throws Exception;

    /**
     * In BaseTaskManager, false means a dispatcher for that CTS name already existed and nothing
     * new was started.
     */
    public boolean addJobDispatcher(String ctsname) throws InterruptedException, KeeperException,
            TaskPoolException;
    
    public boolean removeJobDispatcher(String ctsname) throws InterruptedException;

    public ReceiverController getController();
}
