/*
 * Holds at most one TaskDescription per subscription id for a single CTS and links tasks into
 * dependency order as they are put. A task that is not a DELETE becomes a subsequent of every held
 * task whose outputs feed its inputs. Likewise, every held task whose inputs use its outputs
 * becomes its subsequent. Putting a task with the same id and operation as a held one is refused,
 * while a different operation replaces the held one. Removal calls releaseDepy on the held tasks
 * named in the removed task's depy set.
 */
package udms.core.process.taskproducer.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.taskproducer.api.CdsJobConfig;
import udms.core.process.taskproducer.api.TaskConfig;
import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;

public class JobConfigImpl implements CdsJobConfig, Serializable,
		Iterable<TaskDescription> {

	private static final long serialVersionUID = 1L;
	
	private String ctsName;

	/**
	 * HashMap, so iteration and toString follow no insertion or dependency order.
	 */
	private Map<String, TaskDescription> taskConfigs;
	
	public JobConfigImpl(String ctsName) {
		this.ctsName = ctsName;
		this.taskConfigs = new HashMap<String, TaskDescription>();
	}
	/**
	 * 对所有task智能创建，设置dependency
	 */
	protected boolean createTaskConfig(String subId, BaseDefinition definition, TaskOperation operation) throws TaskDependencyException{
		return put(subId, definition, operation);
	}
	
	@Override
	public String getCtsName() {
		return ctsName;
	}
	@Override
	public TaskConfig getTaskConfig(String subId) {
		return this.taskConfigs.get(subId);
	}

	@Override
	public void addTaskSequence(TaskConfig first, TaskConfig second) throws CTSMatchException, TaskDependencyException{
			// key runs first and lock is made to follow it.
			TaskDescription key = null, lock = null;
			if(taskConfigs.containsKey(first.getSubscriptionId()) && first.getOperation() == (taskConfigs.get(first.getSubscriptionId())).getOperation()){//本task 之前已有且操作类型一致，那么不覆盖，用之前的
				key = taskConfigs.get(first.getSubscriptionId());
			}else{
				key = new TaskDescription(first);
				this.put(key);//put才setDependency，直接set无效
			}
			if(taskConfigs.containsKey(second.getSubscriptionId()) && second.getOperation() == (taskConfigs.get(second.getSubscriptionId())).getOperation()){//subsequent 之前已有且操作类型一致，那么不覆盖，用之前的
				lock = taskConfigs.get(second.getSubscriptionId());
			}else{
				lock = new TaskDescription(second);
				this.put(lock);
			}
			// Links the pair directly as well, because the two tasks may share no features for put
			// to match.
			key.setsubsequentTask(lock);
	}
	@Override
	public boolean removeTaskConfig(String subscriptionId) {
		if(taskConfigs.containsKey(subscriptionId)){
			TaskDescription task = taskConfigs.remove(subscriptionId);//删除该subId对应的task
			List<String> depySet = task.getDepySet();
			// Returns true for any present subId, whether or not a depy set exists; false only
			// when nothing was held.
			if(depySet!=null){
				for (String key : depySet) {
					// Ids in the depy set that were already removed are skipped.
					if(taskConfigs.containsKey(key))
						taskConfigs.get(key).releaseDepy();
				}
				return true;
			}
			return true;
		}
		return false;
	}
	private boolean put(TaskDescription task) throws TaskDependencyException{
		TaskDescription existing = null;
		if ( (existing = this.taskConfigs.get(task.getSubscriptionId())) != null ) {
			// Same id and operation keeps the earlier task, so the new task's links are never
			// built.
			if (existing.getOperation() == task.getOperation()) {
				return false;
			}
		}
		List<String> outputFeatures = task.getOutputFeatures();
		List<String> inputFeatures = task.getInputFeatures();
		// DELETE tasks, and the first task of an empty config, are stored without links.
		if(task.getOperation() != TaskOperation.DELETE && !taskConfigs.isEmpty()){//不是delete的前提下，需要先遍历
			for(TaskDescription taskConfig:taskConfigs.values()){
				for (String feature : taskConfig.getOutputFeatures()) {
					// Example: held task A outputs "color" and new task B takes "color" as input,
					// so B becomes subsequent to A.
					if(inputFeatures.contains(feature)){
						try {
							taskConfig.setsubsequentTask(task);
						} catch (CTSMatchException e) {
							// A CTS mismatch is printed and that pair is left unlinked; the scan
							// and the insert carry on.
							e.printStackTrace();
						}
					}
				}
				// Skips the reverse scan when the new task produces nothing.
				if(!outputFeatures.isEmpty()){
					for (String feature : taskConfig.getInputFeatures()) {
						if(outputFeatures.contains(feature)){
							try {
								task.setsubsequentTask(taskConfig);
							} catch (CTSMatchException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		// With a different operation the earlier task for this id is replaced here.
		taskConfigs.put(task.getSubscriptionId(), task);
		return true;
	}
	
	private boolean put(String subId, BaseDefinition definition, TaskOperation operation) throws TaskDependencyException {
		TaskDescription task = new TaskDescription(subId, definition, operation);
		return put(task);
	}

	@Override
	public Iterator<TaskDescription> iterator() {
		return taskConfigs.values().iterator();
	}
	@Override
	public String toString() {
		return taskConfigs.toString();
	}
	@Override
	public boolean addTaskConfig(TaskConfig taskConfig) throws CTSMatchException, TaskDependencyException {
			// Wraps the given config in a new TaskDescription, so dependency links attach to the
			// copy.
			return put(new TaskDescription(taskConfig));
	}
	@Override
	public int size(){
		return taskConfigs.size();
	}
}
