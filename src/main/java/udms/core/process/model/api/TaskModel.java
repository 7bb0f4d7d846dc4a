package udms.core.process.model.api;

import java.util.List;
import java.util.Set;

import org.apache.zookeeper.KeeperException;

import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionExistsException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.model.impl.TaskDefinition;

/**
 * 流程模型操作接口。
 */
public interface TaskModel {
    /**
     * Get definitions under specific category tree space from Definition DB
     * @param ctsName category tree space 
     * @return definitions
     * @throws TaskModelException
     * @throws DefinitionException 
     */
    public List<Definition> getDefinitions(String ctsName)  throws TaskModelException, DefinitionException;

    /**
     * 根据流程定义ID获取流程定义实例。
     * @param definitionId 流程定义ID
     * @return 流程定义实例
     * @throws DefinitionNotFoundException 没有找到所需的流程定义ID
     * @throws DefinitionException 定义转换异常
     */
    public BaseDefinition getDefinition(String definitionId) throws DefinitionNotFoundException, DefinitionException;
    
    /**
     * 根据流程定义ID获取分析定义。
     * @param definitionId 流程定义ID
     * @return 分析定义
     * @throws DefinitionNotFoundException 没有找到所需的流程定义ID
     */
    public TaskDefinition getTaskDefinition(String definitionId) throws DefinitionNotFoundException;
    
    /**
     * 获取所有的分析定义。
     * @return 所有的分析定义
     */
    public List<TaskDefinition> getTaskDefinitions();
        
    /**
     * 根据 类目树空间 获得流程定义的ID.
     * @param ctsName 类目树空间名称
     * @return List<String> 流程定义ID
     */
    public List<String> getDefinitionIdByCTSName(String ctsName);
    
    /**
     * Check whether a definition exists in the Definition DB?
     * @param definitionId the ID of a definition
     * @return true if the definition exists, otherwise false
     */
    public boolean hasDefinition(String definitionId);
    
    /**
     * 根据特征ID获取该特征占用的所有流程定义ID。
     * @param category 类目树空间名称
     * @param featureName 输入的特征名称列表
     * @return List<String> 流程定义ID
     */
    public Set<String> getDefinitionIdByFeatureName(String category,List<String> featureName);
    /**
     * Add a new definition into Definition DB
     * @param newDefinition a new definition to be inserted
     * @param state the definition state to be set
     * @throws DefinitionExistsException 如果已经存在指定的定义，抛出异常
     * @throws TaskModelException Zookeeper操作错误
     */
    public void addDefinition(Definition newDefinition, DefinitionState state)
            throws DefinitionExistsException, TaskModelException;
    
    /**
     * 通过流程定义ID删除同名的流程定义，同时需要更新流程模型定义状态。
     * @param definitionId 流程定义ID
     * @param state 流程定义模型状态
     * @throws DefinitionDeleteFailException 如果删除流程定义失败，则抛出此异常
     * @throws DefinitionNotFoundException 如果没有找到指定ID的流程定义，则抛出此异常
     */
    public void deleteDefinition(String definitionId,DefinitionGeneralState state) throws DefinitionNotFoundException, DefinitionDeleteFailException;

    /**
     * 通过流程定义Id删除同名的流程定义。
     * @param definitionId 流程定义Id
     * @throws DefinitionNotFoundException 如果没有找到指定ID的流程定义，则抛出此异常
     * @throws DefinitionDeleteFailException 如果删除流程定义失败，则抛出此异常
     */
    public void deleteInternalDefinition(String definitionId) throws DefinitionNotFoundException, DefinitionDeleteFailException;
    
    /**
     * 根据流程定义更新流程定义模型。 
     * @param definition 流程定义
     * @throws DefinitionNotFoundException 如果没有找到同名的流程定义，则抛出此异常
     * @throws KeeperException ZooKeeper异常
     * @throws InterruptedException 线程中断异常
     */
    public void updateDefinition(TaskDefinition definition) throws DefinitionNotFoundException, InterruptedException, KeeperException;
    
    /**
     * 更新流程定义模型，包括所有状态。
     * @param definitionId 流程定义ID
     * @param generalState 流程定义通用状态
     * @param buildState 流程批量构建状态
     * @param updateState 流程更新状态
     * @throws DefinitionNotFoundException 如果没有找到同名的流程定义，则抛出此异常
     */
    public void updateDefinition(String definitionId,DefinitionGeneralState generalState,
            DefinitionBatchBuildState buildState,DefinitionUpdateState updateState) throws DefinitionNotFoundException;
    
    /**
     * 更新流程定义模型，仅包括流程通用状态。
     * @param definitionId 流程定义ID
     * @param state 流程定义通用状态
     * @throws DefinitionNotFoundException 如果没有找到同名的流程定义，则抛出此异常
     */
    public void updateDefinition(String definitionId, DefinitionGeneralState state)throws DefinitionNotFoundException;
    
    /**
     * 更新流程定义模型，仅包括流程批量构建状态。
     * @param definitionId 流程定义ID
     * @param state 流程批量构建状态
     * @throws DefinitionNotFoundException 如果没有找到同名的流程定义，则抛出此异常
     */
    public void updateDefinition(String definitionId,DefinitionBatchBuildState state)throws DefinitionNotFoundException;
    
    /**
     * 更新流程定义模型，仅包括CTS名称。
     * @param definitionId 流程定义ID
     * @param ctsName CTS名称
     * @throws DefinitionNotFoundException 如果没有找到同名的流程定义，则抛出此异常
     */
    public void updateDefinition(String definitionId,String ctsName) throws DefinitionNotFoundException;
    
    /**
     * 更新流程定义模型，仅包括流程更新状态。
     * @param definitionId 流程定义ID
     * @param state 流程更新状态
     * @throws DefinitionNotFoundException 如果没有找到同名的流程定义，则抛出此异常
     */
    public void updateDefinition(String definitionId,DefinitionUpdateState state)throws DefinitionNotFoundException;

    /**
     * 注册Task模型监听。
     * @param listener 模型监听。
     * @param type Task模型类型
     * @return 注册情况。
     */
    public boolean registerListener(TaskModelListener listener,TaskDefinitionType type);
    
    /**
     * 注销Task模型监听。
     * @param listener 模型监听。
     * @param type Task模型类型
     * @return 注销情况。
     */
    public boolean unregisterListener(TaskModelListener listener,TaskDefinitionType type);
    
    /**
     * 开始。
     */
    public void start();
    
    /**
     * 停止。
     * @throws InterruptedException 中断异常
     */
    public void stop() throws InterruptedException;

 }
