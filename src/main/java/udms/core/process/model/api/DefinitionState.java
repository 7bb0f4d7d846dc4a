/*
 * Holds a definition's three state enums plus an optional subscription. A new object starts as
 * ACTIVE, INACTIVE and SUBSCRIBE_AND_LISTEN, and its subscription starts as null. Equality and
 * hash code depend only on the three enums, so two states with different subscriptions compare
 * equal.
 */
package udms.core.process.model.api;

import java.util.Objects;

/**
 * 流程定义状态。
 *
 */
public class DefinitionState {

	private DefinitionGeneralState definitionGeneralState;
	private DefinitionBatchBuildState definitionBatchBuildState;
	private DefinitionUpdateState definitionUpdateState;
	
	/**
	 * Stays null until setSubscription is called, and takes no part in equals or hashCode.
	 */
	private Subscription subscription;
	
	/**
	 * 初始化流程定义状态。
	 */
	public DefinitionState()
	{
		// These defaults are also what a converter gets when it is handed a freshly created state.
		definitionGeneralState = DefinitionGeneralState.ACTIVE;
		definitionBatchBuildState = DefinitionBatchBuildState.INACTIVE;
		definitionUpdateState = DefinitionUpdateState.SUBSCRIBE_AND_LISTEN;
	}
	
	/**
	 * 获取定义通用的状态。
	 * @return 定义通用的状态
	 */
	public DefinitionGeneralState getDefinitionGeneralState() {
		return definitionGeneralState;
	}
	
	/**
	 * 设置定义通用的状态。
	 * @param definitionGeneralState 定义通用的状态
	 */
	public void setDefinitionGeneralState(DefinitionGeneralState definitionGeneralState) {
		this.definitionGeneralState = definitionGeneralState;
	}
	
	/**
	 * 获取定义批量构建的状态。
	 * @return 定义批量构建的状态
	 */
	public DefinitionBatchBuildState getDefinitionBatchBuildState() {
		return definitionBatchBuildState;
	}
	
	/**
	 * 设置定义批量构建的状态。
	 * @param definitionBatchBuildState 定义批量构建的状态
	 */
	public void setDefinitionBatchBuildState(DefinitionBatchBuildState definitionBatchBuildState) {
		this.definitionBatchBuildState = definitionBatchBuildState;
	}

	/**
	 * 获取定义更新的状态。
	 * @return 定义更新的状态
	 */
	public DefinitionUpdateState getDefinitionUpdateState() {
		return definitionUpdateState;
	}
	
	/**
	 * 设置定义更新的状态。
	 * @param definitionUpdateState 定义更新的状态
	 */
	public void setDefinitionUpdateState(
			DefinitionUpdateState definitionUpdateState) {
		this.definitionUpdateState = definitionUpdateState;
	}
	
	/**
	 * 返回流程订阅信息。
	 * @return 流程订阅信息
	 */
	public Subscription getSubscription()
	{
		return subscription;
	}
	
	/**
	 * 设置流程订阅信息。
	 * @param sub 流程订阅信息
	 */
	public void setSubscription(Subscription sub)
	{
		subscription = sub;
	}
	@Override
	public boolean equals(Object obj) 
	{
		// A non-DefinitionState argument makes the cast throw ClassCastException, and a null
		// argument throws NullPointerException at the first getter call.
		DefinitionState ds = (DefinitionState) obj;
		// Enum constants are single instances, so comparing them with != is enough.
		if(ds.getDefinitionBatchBuildState() != definitionBatchBuildState)
			return false;
		if(ds.getDefinitionGeneralState() != definitionGeneralState)
			return false;
		if(ds.getDefinitionUpdateState() != definitionUpdateState)
			return false;
		return true;
	}

	/**
	 * Uses the same three state enums as equals.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(definitionBatchBuildState, definitionGeneralState, definitionUpdateState);
	}
}
