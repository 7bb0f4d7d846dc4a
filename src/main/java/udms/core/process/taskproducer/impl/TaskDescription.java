/*
 * Describes one schedulable task built from a definition or from another task config: its
 * subscription id, operation, input and output feature names, input group number and filter. Tasks
 * are chained with setsubsequentTask. It stores the downstream task's id in this task's dependency
 * list and raises that task's lockCount, and releaseDepy lowers the count one step at a time.
 * setInputData pulls one value per input feature from a CDS into the inputs array, in feature-list
 * order. The feature lists, the filter and the completed/suspended flags are transient, so after
 * standard deserialization they are null or false.
 */
package udms.core.process.taskproducer.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.taskproducer.api.TaskConfig;
import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;
import udms.core.repository.api.CDS;
import udms.core.repository.exception.FeatureNameNotFoundException;

/**
 * The default implementation of the Task
 */
@SuppressWarnings("WeakerAccess")
public class TaskDescription implements TaskConfig, Cloneable, Serializable {
	//================================================================================
	// static Fields
	//================================================================================
	private static final long serialVersionUID = 2273208188612368935L;
	/** 一个静态常量,用于定义默认的输出特征**/
	protected static final List<String> EMPTY_LIST = new ArrayList<>();

	/**此任务关联的定义的ID**/
	private String subscriptionId;
	/**此任务的操作类型//创建 更新 删除 取消**/
    private TaskOperation operation;
	private transient List<String> inputFeatures;
	private transient List<String> outputFeatures;
	/**此任务输入的组号**/
	private long sqnr;
	/**
	 * Number of blocks on this task. The public constructors start it at 1, and each time the task
	 * is registered as a downstream task it gains 1; for example, a task with two upstream tasks
	 * holds 3 until releaseDepy is called.
	 */
	protected int lockCount;
	/**该任务的子任务dependency set**/
	protected List<String> dpySet;
	/**
	 * Volatile so that a flag set by completed() or suspend() on one thread is seen by readers on
	 * another thread.
	 */
	private transient volatile boolean isCompleted = false;
	private transient volatile boolean isSuspended = false;
	private transient TaskFilter filter;
	/**
	 * Stays null until setInputData runs. It is not transient, so it is serialized with the task,
	 * unlike the feature names it was built from.
	 */
	private Object[] inputs;
	/**
	 * 用于反序列化的默认构造函数
	 */
	TaskDescription() {
		this.lockCount = 0;
	}
	/**
	 * Unlike the definition-only constructors, this one takes the subscription id from the caller
	 * and copies the definition's task filter; sqnr starts at 0.
	 */
	protected TaskDescription(String subscriptionId, BaseDefinition definition, TaskOperation op) {
		this.subscriptionId = subscriptionId;
		this.filter = definition.getTaskFilter();
		this.operation = op;
		this.lockCount = 1;
		this.inputFeatures = definition.getInputFeatures();
		this.outputFeatures = definition.getOutputFeatures();
		// Null output features are replaced by the one shared EMPTY_LIST instance, so any change
		// made to it through getOutputFeatures would show in every task that got it.
		this.outputFeatures = (this.outputFeatures == null) ? EMPTY_LIST : this.outputFeatures;
		this.sqnr = 0;
	}
	protected TaskDescription(BaseDefinition definition,TaskOperation operation){
		this(definition, operation, 0);
	}
	/**
	 * Uses the definition's own ID as the subscription id and takes sqnr from the caller; the
	 * filter field is not assigned here.
	 */
	protected TaskDescription(BaseDefinition definition,TaskOperation operation,long sqnr){
		this.subscriptionId = definition.getDefinitionID();
		this.operation = operation;
		this.lockCount = 1;
		this.inputFeatures = definition.getInputFeatures();
		this.outputFeatures = definition.getOutputFeatures();
		this.outputFeatures = (this.outputFeatures == null) ? EMPTY_LIST : this.outputFeatures;
		this.sqnr = sqnr;
	}
	/**
	 * Copies the id, features, operation and filter from another config, but starts with no
	 * dependency list, lockCount 1 and sqnr 0.
	 */
	protected TaskDescription(final TaskConfig task) {
		this.subscriptionId = task.getSubscriptionId();
		this.inputFeatures = task.getInputFeatures();
		this.outputFeatures = task.getOutputFeatures();
		this.outputFeatures = (this.outputFeatures == null) ? EMPTY_LIST : this.outputFeatures;
		this.operation = task.getOperation();
		this.filter = task.getFilter();
		this.lockCount = 1;
	}
	/**
	 * Used by clone to carry over every given field, including the current lockCount.
	 */
	private TaskDescription( final List<String> inputFeatures,
							 final List<String> outputFeatures, 
							 final String subscriptionId, 
							 final TaskOperation operation,
							 final int lockCount,
							 final List<String> dpySet, TaskFilter filter) {
		this.subscriptionId = subscriptionId;
		this.inputFeatures = inputFeatures;
		this.outputFeatures = outputFeatures;
		this.operation = operation;
		this.lockCount = lockCount;
		this.dpySet = dpySet;
		this.filter = filter;
	}

	@Override
	public List<String> getInputFeatures() {
		return this.inputFeatures;
	}

	@Override
	public List<String> getOutputFeatures() {
		return this.outputFeatures;
	}
	private void addLock(){
		this.lockCount++;
	}
	@Override
	public String toString() {
		// Object's default text (class name and hash) followed by the lock count, e.g.
		// "...@1b6d3586 lockCount = 2".
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(" lockCount = ");
		sb.append(this.lockCount);
	    return sb.toString();
	}
	boolean containsKey(String key) {
		// A task with no dependency list yet contains nothing.
		return this.dpySet == null ? false : this.dpySet.contains(key);
	}
	public int getLockCount() {
		return this.lockCount;
	}
	@Override
	public TaskOperation getOperation() {
		return this.operation;
	}
	/**
	 * 此方法用于设置此任务的下游任务
	 * 如果下游任务的依赖集中已包含此任务，则抛出异常
	 * 否则将下游任务的ID加入此任务的依赖集，并增加下游任务的锁计数
	 * @param task 要作为下游任务添加的任务
	 * @throws TaskDependencyException 如果两个任务互相依赖
	 */

	public void setsubsequentTask(final TaskConfig task) throws TaskDependencyException, CTSMatchException {
		// The cast means the argument must be a TaskDescription or a subclass; any other
		// TaskConfig fails with ClassCastException.
		TaskDescription curTask = (TaskDescription) task;
		// Only a direct two-way link is detected: if A already lists B and B.setsubsequentTask(A)
		// is called, this check throws, but a longer cycle such as A to B to C to A is not looked
		// for.
		if (curTask.containsKey(this.subscriptionId)) {
			throw new TaskDependencyException(
					"dead dependency: " + this.subscriptionId + " and " + curTask.subscriptionId);
		}
		// Created lazily, so tasks without downstream tasks keep a null list.
		if (this.dpySet == null) {
			this.dpySet = new ArrayList<>();
		}
		// ArrayList.add always returns true, so every call raises the downstream lock, and
		// repeating the call with the same task adds the id and the lock a second time. Example: B
		// starts at 1, and A.setsubsequentTask(B) makes A's list [B] and B's count 2.
		if (this.dpySet.add(curTask.subscriptionId)) {
			curTask.addLock();
		}
	}
	@Override
	protected Object clone() {
		// The copy gets its own dependency list, so adding to it leaves the original alone, but
		// the feature lists are shared; sqnr, inputs and the completed/suspended flags are not
		// carried over and start at their defaults.
		return new TaskDescription(this.inputFeatures, this.outputFeatures,
				this.subscriptionId, this.operation, this.lockCount, (this.dpySet == null ? null : new ArrayList<>(this.dpySet)),this.filter);
	}
	protected List<String> getDepySet() {
		return this.dpySet;
	}
	void setDepySet(List<String> dpys) {
		this.dpySet = dpys;
	}
	/**
	 * 释放一个依赖阻塞计数
	 * @return 修改后的lockCount
	 **/
	protected int releaseDepy() {
		// Pre-decrement returns the new value, e.g. 2 becomes 1; there is no floor, so extra calls
		// go negative.
		return --this.lockCount;
	}
	/** 将任务描述符标记为已完成
	 **/
	protected void completed() {
		this.isCompleted = true;
	}
	/** 将任务描述符标记为已挂起
	 **/
	protected void suspend() {
		this.isSuspended = true;
	}
	/**
	 * @return true 如果此任务描述符已被标记为完成，否则false
	 **/
	protected boolean isCompleted() {
		return this.isCompleted;
	}

	/**
	 * @return true 如果此任务描述符已被标记为挂起，否则false
	 **/
	protected boolean isSuspended() {
		return this.isSuspended;
	}

	/**
	 * 获取此任务输入的最新组号
	 **/
	public long getSqnr() {
		return this.sqnr;
	}
	/**
	 * 设置此任务输入的最新组号
	 * @param sqnr 此任务的新组号*/
	public void setSqnr(long sqnr) {
		this.sqnr = sqnr;
	}
	@Override
	public Object[] getInputs() {
		return this.inputs;
	}
	@Override
	public void setInputData(CDS cds) throws FeatureNameNotFoundException, IllegalArgumentException {
		// The array is sized and ordered by inputFeatures, so inputs[i] is the value of feature i.
		// It is assigned before the loop, so if getFeature throws midway, this.inputs keeps the
		// partly filled array.
		this.inputs = new Object[this.inputFeatures.size()];
		for(int i=0;i<this.inputs.length;i++){
			this.inputs[i] = cds.getFeature(this.inputFeatures.get(i));
		}

	}
	@Override
	public String getSubscriptionId() {
		return subscriptionId;
	}
	@Override
	public TaskFilter getFilter() {
		return this.filter;
	}
}
