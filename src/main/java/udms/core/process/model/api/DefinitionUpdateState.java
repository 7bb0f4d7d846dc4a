package udms.core.process.model.api;

/**
 * 定义更新的状态。
 *
 */
public enum DefinitionUpdateState {
	
	/**
	 * 可以订阅并监听。
	 */
	SUBSCRIBE_AND_LISTEN,
	/**
	 * 可以订阅但是实际不监听。
	 */
	SUBSCRIBE_DO_NOT_LISTEN,
	/**
	 * 不可以订阅。
	 */
	DO_NOT_SUBSCRIBE
}
