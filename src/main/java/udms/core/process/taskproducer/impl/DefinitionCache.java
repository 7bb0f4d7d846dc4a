/*
 * Keeps the definitions of one CTS keyed by subscription id and mirrors each one in three
 * JobConfigImpl instances, one per TaskOperation. addDefinition fills the map and the configs, and
 * removeDefinition clears both. getJobConfig hands out the config for an operation, and dependency
 * links between tasks are built inside JobConfigImpl as tasks are put. Config changes run under
 * the instance lock; map changes run outside it.
 */
package udms.core.process.taskproducer.impl;

import java.util.HashMap;
import java.util.Map;

import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;

/**
 * 缓存多个同样的definition
 *
 */
public class DefinitionCache{
	private static final long serialVersionUID = 1L;
	
	/**
	 * size() counts entries here, not the tasks held in the three configs.
	 */
	private Map<String, BaseDefinition> definitionMap = new HashMap<String, BaseDefinition>(); 
	private JobConfigImpl jobConfig_update;
	private JobConfigImpl jobConfig_create;
	private JobConfigImpl jobConfig_delete;
	private String ctsName;
	
	public DefinitionCache(String subscriptionId, BaseDefinition definition) throws TaskDependencyException {
		// The CTS name comes from the first definition only; definitions added later are not
		// checked against it.
		ctsName = definition.getCTSName();
		jobConfig_update = new JobConfigImpl(ctsName);
		jobConfig_create = new JobConfigImpl(ctsName);
		jobConfig_delete = new JobConfigImpl(ctsName);
		addDefinition(subscriptionId, definition);
	}
	
	public boolean contains(String subId) {
		return definitionMap.containsKey(subId);
	}
	
	public BaseDefinition getDefinition(String subId) {
		return definitionMap.get(subId);
	}
	
	public void removeDefinition(String subId){
		BaseDefinition forDelete = definitionMap.remove(subId);
		// For an unknown subId, forDelete is null, so instanceof is false and the delete config is
		// left alone; the create and update removals just return false.
		synchronized (this) {
			if(forDelete instanceof IndexDefinition)
				jobConfig_delete.removeTaskConfig(subId);
			jobConfig_create.removeTaskConfig(subId);
			jobConfig_update.removeTaskConfig(subId);
		}
	}
	
	public JobConfigImpl getJobConfig(TaskOperation operation){
		// Any other operation, including null, falls through to the update config.
		if(operation == TaskOperation.DELETE)
			return jobConfig_delete;
		else if(operation == TaskOperation.CREATE)
			return jobConfig_create;
		else
			return jobConfig_update;
	}
	
	public void addDefinition(String subId, BaseDefinition definition) throws TaskDependencyException{
			// Overwrites an earlier definition with the same subId, while JobConfigImpl keeps an
			// existing task for the same subId and operation.
			definitionMap.put(subId, definition);
			synchronized (this) {
				// Only index definitions get a DELETE task; every definition gets CREATE and
				// UPDATE tasks.
				if(definition instanceof IndexDefinition) 
					jobConfig_delete.createTaskConfig(subId, definition, TaskOperation.DELETE);
				jobConfig_create.createTaskConfig(subId, definition, TaskOperation.CREATE);
				jobConfig_update.createTaskConfig(subId, definition, TaskOperation.UPDATE);
			}
			
	}
	
	public int size(){
		return definitionMap.size();
	}
}
