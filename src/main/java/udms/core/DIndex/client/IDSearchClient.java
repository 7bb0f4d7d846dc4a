package udms.core.DIndex.client;

import java.util.List;

import org.apache.hadoop.io.MapWritable;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.index.impl.lucene.Hit;
import udms.core.DIndex.index.impl.lucene.Hits;

/**
 * 分布式搜索客户端
 * 
 */
public interface IDSearchClient {

	/**
	 * 搜索，根据合并排序返回最大分数的记录，该方法可以用于外部调用
	 * 
	 * @param query
	 *            lucene的Query，去查询Lucene抽取的维度
	 * @param searchIndice
	 *            想要查询的Index name
	 * @return Hits里面是多个Hit，Hit指的是搜到的每一条数据，Hit里可以调用getDetails方法获取详细的信息
	 * @throws DIndexException
	 */
	public Hits search(Query query, String[] searchIndice)
			throws DIndexException;

	/**
	 * Like search(Query, String[]), but returns at most maxHits hits.
	 */
	public Hits search(Query query, String[] indexNames, int maxHits)
			throws DIndexException;

	/**
	 * Also orders the merged hits by the given Lucene Sort.
	 */
	public Hits search(Query query, String[] indexNames, int maxHits, Sort sort)
			throws DIndexException;

	/**
	 * 获取单个Hit的详细信息
	 * 
	 * @param hit
	 *            需要获取详细信息的Hit
	 * @return MapWritable保存存信息，MapWritable的key是K-V维度名 value是Text包裹的
	 *         K-V维度值
	 * @throws DIndexException
	 */
	public MapWritable getDetails(Hit hit) throws DIndexException;

	/**
	 * Looks up the details only within the given index names.
	 */
	public MapWritable getDetails(Hit hit, String[] indexNames)
			throws DIndexException;

	/**
	 * 该方法多个Hit篇实现
	 * 
	 * @param hits
	 *            需要获取详细信息的Hit列表
	 * @throws DIndexException
	 * @throws InterruptedException
	 *             该方法可能阻塞，所以抛出中断异常
	 */
	public List<MapWritable> getDetails(List<Hit> hits) throws DIndexException,
			InterruptedException;

	/**
	 * Same as getDetails(List) but limited to the given indices. It may block, which is why it
	 * declares InterruptedException.
	 */
	public List<MapWritable> getDetails(List<Hit> hits, String[] indexNames)
			throws DIndexException, InterruptedException;

	/**
	 * 计算分布式搜索的压力值
	 * 
	 * @return double值，压力值
	 */
	public double getQueryPerMinute();

	/**
	 * Returns only a hit count for the given indices.
	 */
	public int count(Query query, String[] indexNames) throws DIndexException;

	/**
	 * Close the client and free all used resources.
	 */
	public void close();
}
