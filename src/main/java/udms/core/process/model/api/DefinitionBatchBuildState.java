package udms.core.process.model.api;

/**
 * 定义批量构建的状态。
 *
 */
public enum DefinitionBatchBuildState {
	
	/**
	 * 请求批量构建，开始批量构建。
	 */
	BUILD_REQUESTED,
	/**
	 * 正在构建。
	 */
	BUILDING,
	/**
	 * 非活跃状态。
	 */
	INACTIVE,
	/**
	 * 从未使用。
	 */
	NEVER_USED
}
