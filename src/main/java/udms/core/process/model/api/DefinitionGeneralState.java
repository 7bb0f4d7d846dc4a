/*
 * Lists the general lifecycle states of a definition, with two checks that group the three
 * deletion states.
 */
package udms.core.process.model.api;

/**
 * 定义通用的状态。
 *
 */
public enum DefinitionGeneralState {
	
	/**
	 * 活跃状态。
	 */
	ACTIVE,
	/**
	 * 禁止状态。
	 */
	DISABLED,
	/**
	 * 要求删除。
	 */
	DELETE_REQUESTED,
	/**
	 * 删除中。
	 */
	DELETING,
	/**
	 * 删除失败。
	 */
	DELETE_FAILED;
	
	/**
	 * 检查删除状态中，包括：删除中和删除失败。
	 * @return 如果正处于删除中或删除失败，返回true；否则返回false
	 */
	public boolean isDeletingState()
	{
		// DELETE_REQUESTED is left out here, so this is true only once deletion has begun;
		// isDeleteState includes it.
		if(this == DELETING || this == DELETE_FAILED)
			return true;
		return false;
	}
	
	/**
	 * 检查是删除状态，包括：要求删除，删除中和删除失败。
	 * @return 如果是删除状态，返回true；否则返回false
	 */
	public boolean isDeleteState()
	{
		if(this == DELETE_REQUESTED || this == DELETING || this == DELETE_FAILED)
			return true;
		return false;
	}
}
