package udms.core.DIndex.client;

/**
 * 一个结果轮询者，当有结果返回时更新轮询策略
 * 
 */
public interface IResultPolicy<T> {

	/**
	 * @param clientResult
	 *            到目前为止有哪些节点返回了结果
	 * @return wait time in ms
	 */
	public long waitTime(ClientResult<T> clientResult);
}
