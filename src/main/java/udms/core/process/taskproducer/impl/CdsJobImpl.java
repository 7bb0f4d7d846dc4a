/*
 * Holds the tasks of one CDS job in taskMap, keyed by subscription id, links them into a
 * dependency graph where feature names overlap, and prunes them against the CDS's features before
 * submission. Tasks arrive either one at a time through addTask, which links dependencies in put,
 * or all at once from a job config through setJobConfig, after which addTask adds nothing. Delete
 * tasks read input data from the current CDS, and update tasks without output features read it
 * from the old CDS. submit runs checkDefinitions, removes the tasks it rejects, and hands the job
 * to the producer only if tasks remain.
 */
package udms.core.process.taskproducer.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import udms.core.process.taskproducer.api.CdsJob;
import udms.core.process.taskproducer.api.CdsJobConfig;
import udms.core.process.taskproducer.api.TaskConfig;
import udms.core.process.taskproducer.api.TaskProducer;
import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;

/**
* description : job of a cds, holds its tasks with their dependencies
* and filters them against the features of the cds.
*/
public class CdsJobImpl extends JobMessageImpl implements CdsJob, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Grows during checkDefinitions with the output features of each accepted task.
	 */
	private transient Set<String> validFeatures; //可以被使用的特征名
	/**
	 * When non-null, a non-delete task is considered only if at least one of its input features is
	 * CHANGED.
	 */
	private transient Map<String, FeatureStatus> cdsFeatures; // features in CDS object.
	private transient List<String> checkedSubs;
	/**
	 * True only for the versioned constructors; cleared after the first check, so later calls
	 * return the stored list without pruning.
	 */
	private transient boolean checkable;
	/**
	 * Set by setJobConfig; once true, addTask returns false.
	 */
	private transient boolean isConfigged;
	private transient CDS cds;
	private transient CDS oldCds;
	static Logger logger = Logger.getLogger(TaskProducer.class.getName());

	/**
	 * Leaves validFeatures and checkedSubs null and checkable false, so checkDefinitions skips
	 * pruning.
	 */
	public CdsJobImpl(String ctsName, int batchSize) {
		super(ctsName, batchSize);
	}
	
	/**
	 * Only features whose value is non-null count as valid inputs for checking.
	 */
	public CdsJobImpl(CDS cds, boolean hasVersion, long timestamp) {
		super(cds.getId(), hasVersion, timestamp);
		this.checkable = hasVersion;
		this.isConfigged = false;
		
		validFeatures = new HashSet<String>();
		this.checkedSubs = new ArrayList<String>();
		Map<String, Object> map = cds.getFeatures();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() != null) {
				validFeatures.add(entry.getKey().toString());
			}
		}
		this.cdsFeatures = null;
		this.cds = cds;
	}
	
	/**
	 * No CDS is kept, so delete and update tasks get a null CDS for their input data, and
	 * checkable is false.
	 */
	public CdsJobImpl(CDSId cdsId, long timestamp) {
		super(cdsId, false, timestamp);
		this.checkable = false;
		this.isConfigged = false;
	}

	/**
	 * Like the versioned constructor above, but also keeps the old CDS, which update tasks without
	 * output features read their inputs from.
	 */
	public CdsJobImpl(CDS oldCds, CDS cds, boolean hasVersion, long timestamp) {
		super(cds.getId(), hasVersion, timestamp);
		this.checkable = hasVersion;
		this.isConfigged = false;
		
		validFeatures = new HashSet<String>();
		this.checkedSubs = new ArrayList<String>();
		Map<String, Object> map = cds.getFeatures();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() != null) {
				validFeatures.add(entry.getKey().toString());
			}
		}
		this.cdsFeatures = null;
		this.cds = cds;
		this.oldCds = oldCds;
	}
	
	/**
	 * init featuresMap for checking
	 * 
	 * @param  cdsFeatures
	 */
	public void setFeaturesMap(Map<String, FeatureStatus> cdsFeatures) {
		this.cdsFeatures = cdsFeatures;
	}

	@Override
	public boolean addTask(TaskConfig taskConfig) throws CTSMatchException, TaskDependencyException {
		if (!isConfigged) {
			TaskDescription task = new TaskDescription(taskConfig);
			// A failure to read input data is only logged; the task is still added by put below.
			if (taskConfig.getOperation() == TaskOperation.DELETE) {
				try {
					task.setInputData(cds);
				} catch (Exception e) {
					logger.error(new StringBuilder(e.getClass().toString()).append(", can not get feature from cds : ")
							.append(cdsId).append(" when delete index ").append(task.getSubscriptionId()).toString());
				}
			} else if (taskConfig.getOperation() == TaskOperation.UPDATE) {
				// Reference comparison with the shared EMPTY_LIST: an update task with its own
				// output list is added without input data.
				if (taskConfig.getOutputFeatures() != TaskDescription.EMPTY_LIST) {
					return put(task);
				}
				try {
					task.setInputData(oldCds);
				} catch (Exception e) {
					logger.error(new StringBuilder(e.getClass().toString()).append(", can not get feature from cds : ")
							.append(cdsId).append(" when delete index ").append(task.getSubscriptionId()).toString());
				}
			}
			return put(task);
		}
		return false;
	}

	@Override
	public boolean removeTask(TaskConfig task) {
		try {
			return rmTask(task.getSubscriptionId());
		} catch (TaskDependencyException e) {
			return false;
		}
	}
	
	/**
	 * remove a task
	 * @param subscriptionId
	 * @return
	 * @throws TaskDependencyException if a dependent task is left without dependencies
	 */
	private boolean rmTask(String subscriptionId) throws TaskDependencyException {
		// The task leaves the map before its dependents are released. All dependents are released
		// before the exception is raised.
		if (taskMap.containsKey(subscriptionId)) {
			TaskDescription task = taskMap.remove(subscriptionId);
			if (task != null && task.getDepySet() != null) {
				String zeroSub = null;
				for (String key : task.getDepySet()) {
					TaskDescription taskDescription = taskMap.get(key);
					// releaseDepy yields the dependent's remaining count; if several reach zero,
					// only the last one is named in the exception.
					if (taskDescription != null && taskDescription.releaseDepy() == 0) {
						zeroSub = taskDescription.getSubscriptionId();
					}
				}
				if (zeroSub != null) {
					throw new TaskDependencyException("0 dependency task produced : " + zeroSub);
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void setJobConfig(CdsJobConfig jobConfig) {
		// Locks the config so callers synchronizing on the same config object wait while it is
		// iterated.
		synchronized (jobConfig) {
			if (!taskMap.isEmpty()) {
				taskMap.clear();
			}
			Iterator<TaskDescription> itr = ((JobConfigImpl)jobConfig).iterator();
			TaskDescription task;
			while (itr.hasNext()) {
				// A clone is stored rather than the config's instance, and tasks go straight into
				// the map, so put's dependency linking is not run here.
				task = (TaskDescription) (itr.next()).clone();
				taskMap.put(task.getSubscriptionId(), task);
				if (task.getOperation() == TaskOperation.DELETE) {
					try {
						task.setInputData(cds);
					} catch (Exception e) {
						logger.error(new StringBuilder(e.getClass().toString()).append(", can not get feature from cds : ")
								.append(cdsId).append(" when delete index ").append(task.getSubscriptionId()).toString());
					}
				} else if (task.getOperation() == TaskOperation.UPDATE) {
					// Same rule as addTask: only update tasks whose outputs are the shared
					// EMPTY_LIST read inputs from the old CDS.
					if (task.getOutputFeatures() == TaskDescription.EMPTY_LIST) {
						try {
							task.setInputData(oldCds);
						} catch (Exception e) {
							logger.error(new StringBuilder(e.getClass().toString()).append(", can not get feature from cds : ")
									.append(cdsId).append(" when delete index ").append(task.getSubscriptionId()).toString());
						}
					}
				}
			}
			this.isConfigged = true;
		}
	}
	
	/**
	 * put task to the map and link its dependencies with the tasks already in the map
	 * @param taskDescription
	 * @return false if a task with the same subscription id and operation exists
	 */
	private boolean put(TaskDescription taskDescription) throws TaskDependencyException, CTSMatchException {
		// A duplicate needs both the same id and the same operation; the same id with another
		// operation replaces the stored task.
		TaskDescription t;
		if ((t = taskMap.get(taskDescription.getSubscriptionId())) != null
				&& t.getOperation() == taskDescription.getOperation()) {
			return false;
		}
		// For each stored task, if its outputs feed the new task's inputs it becomes a
		// predecessor, and if the new task's outputs feed its inputs the new task becomes a
		// predecessor; setsubsequentTask is called once per matching feature.
		if (taskDescription.getOperation() != TaskOperation.DELETE && !taskMap.isEmpty()) { // if delete task, don't compute dependency
			List<String> inputs = taskDescription.getInputFeatures();
			List<String> outputs = taskDescription.getOutputFeatures();
			for (TaskDescription task : taskMap.values()) {
				for (String feature : task.getOutputFeatures()) {
					if (inputs.contains(feature)) {
						task.setsubsequentTask(taskDescription);
					}
				}
				if (!outputs.isEmpty()) {
					for (String feature : task.getInputFeatures()) {
						if (outputs.contains(feature)) {
							taskDescription.setsubsequentTask(task);
						}
					}
				}
			}
		}
		taskMap.put(taskDescription.getSubscriptionId(), taskDescription);
		return true;
	}
	
	@Override
	public List<String> checkDefinitions() {
		// Passes repeat until one accepts nothing. Example with cdsFeatures set: A has CHANGED
		// input x and outputs y, B has only input y; B is skipped while y is not CHANGED, then A's
		// acceptance marks y CHANGED and the next pass reconsiders B.
		if (this.checkable) {
			boolean moreTasks = true;
			List<TaskDescription> tasks = new ArrayList<TaskDescription>(taskMap.values());
			while (moreTasks) {
				moreTasks = false;
				Iterator<TaskDescription> iterator = tasks.iterator();
				TaskDescription task = null;
				while (iterator.hasNext()) {
					task = iterator.next();
					// Delete tasks are accepted without any feature check.
					if (task.getOperation() == TaskOperation.DELETE) {
						checkedSubs.add(task.getSubscriptionId());
						iterator.remove();
						continue;
					}
					List<String> inputFeatures = task.getInputFeatures();
					if (cdsFeatures != null) {
						boolean isChanged = false;
						for (String feature : inputFeatures) {
							if (cdsFeatures.get(feature) == FeatureStatus.CHANGED) {
								isChanged = true;
								break;
							}
						}
						if (!isChanged) {
							continue;
						}
					}
					if (TaskFilter.filtTask(validFeatures, task)) {
						checkedSubs.add(task.getSubscriptionId());
						if (task.getOutputFeatures() != null) {
							this.validFeatures.addAll(task.getOutputFeatures());
							if (cdsFeatures != null) {
								for (String feature : task.getOutputFeatures()) {
									cdsFeatures.put(feature, FeatureStatus.CHANGED);
								}
							}
						}
						if (!moreTasks) {
							moreTasks = true;
						}
						iterator.remove();
					}
				}
			}
			
			// Tasks never accepted leave taskMap; dependency errors from their removal are only
			// logged.
			for (TaskDescription task : tasks) {
				removeTask(task.getSubscriptionId());
			}
			this.checkable = false;
		}
		return this.checkedSubs;
	}

	@Override
	public boolean removeTask(String subscriptionId) {
		try {
			return rmTask(subscriptionId);
		} catch (TaskDependencyException e) {
			logger.error("0 dependency task produced : " + subscriptionId);
			return false;
		}
	}
	
	@Override
	public boolean submit(TaskProducer producer) {
		// Pruning runs first, so only accepted tasks decide whether the job is submitted.
		checkDefinitions();
		if (this.taskMap.size() == 0) {
			logger.info("No task is produced when insert cdsid : " + this.cdsId);
			return false;
		}
		producer.submitJob(this);
		return true;
	}

}
