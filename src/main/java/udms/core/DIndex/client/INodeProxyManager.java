package udms.core.DIndex.client;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.ipc.VersionedProtocol;

import udms.core.DIndex.dexception.ShardAccessException;

/**
 * A proxy manager deals with the creation and caching of proxies to nodes.
 * 
 */
public interface INodeProxyManager {

	/**
	 * 创建当前节点的代理对象
	 * 
	 * @param node
	 *            需要创建代理的Node地址
	 * @param createNew
	 *            true：创建服务代理对象；false：返回已经存在的代理对象
	 * @return 节点的代理对象
	 */
	public  VersionedProtocol getProxy(String node,boolean createNew);

	/**
	 * Lets the manager track node health. The Throwable carries the cause of the failed call.
	 */
	public abstract void reportNodeCommunicationFailure(String node,
			Throwable t);

	/**
	 * Counterpart to the failure report, made after a call to the node succeeds.
	 */
	public abstract void reportNodeCommunicationSuccess(String node);

	/**
	 * 根据需要的Dimension，从存储的缓存中获得拥有该Dimension的Node列表并且构造Map<Node,ArrayList<String>>
	 * dimensionName是节点上的segment名字
	 * 
	 * @param dindexNames
	 *            需要查询的shard名
	 * @return 从某个维度名获得Node名的对应列表--Map<Node,ArrayList<String>>
	 * @throws ShardAccessException
	 *             没有发现Node就抛出此异常
	 */
	public abstract Map<String, List<String>> createNode2ShardsMap(
			Collection<String> dindexNames) throws ShardAccessException;

	/**
	 * 停止代理管理器
	 */
	public abstract void shutdown();
}
