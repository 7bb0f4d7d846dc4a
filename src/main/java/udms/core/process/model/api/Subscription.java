package udms.core.process.model.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import udms.core.process.scheduler.api.NodeRoleCgy;

/**
 * 订阅信息。
 *
 */
public class Subscription implements Cloneable{
		
	/**
	 * 最小并行度
	 */
	int 				minParallm;
	/**
	 * 订阅最大并行数。
	 */
	int 				maxParallm;
	/**
	 * 是否为单例订阅。
	 */
	boolean 			isSingleton;
	/**
	 * 订阅的ID。
	 */
	private String		subscriptionId;
	/**
	 * Role的角色。
	 */
	private	NodeRoleCgy roleCgy;
	/**
	 * 目的节点集合。
	 */
	private Set<String> destinations;
	
	
	/**
	 * 初始化一个最小并行度和最大并行度均为5的非单例订阅。
	 * @param roleCgy Role的角色
	 */
	public Subscription(NodeRoleCgy roleCgy){
		
		// Both parallelism values default to 5. The ID starts as "" rather than null, so hashCode
		// and equals work before setSubscriptionId is called.
		this.roleCgy=roleCgy;
		this.minParallm = 5;
		this.maxParallm = 5;
		this.isSingleton = false;
		this.destinations=new HashSet<String>();
		
		this.subscriptionId = "";
	}
	
	/**
	 * 按指定的并行度和单例标志初始化订阅。
	 * @param roleCgy Role的角色
	 * @param min 最小并行度
	 * @param max 最大并行度
	 * @param isSingleton 是否为单例订阅
	 */
	public Subscription(NodeRoleCgy roleCgy,int min,int max,boolean isSingleton){
		
		this.roleCgy=roleCgy;
		this.minParallm = min;
		this.maxParallm = max;
		this.isSingleton = isSingleton;
		this.destinations=new HashSet<String>();		
		
		this.subscriptionId = "";
	}
	
	/**
	 * 取得Role的角色。
	 * @return Role的角色
	 */
	public NodeRoleCgy getRoleCgy(){
		return this.roleCgy;
	}
	
	/**
	 * 设置订阅信息。
	 * @param min  最小并行度
	 * @param max  最大并行度
	 * @param isSingleton  是否为单例订阅
	 */
	public void setParam(int min,int max,boolean isSingleton){
		this.minParallm = min;
		this.maxParallm = max;
		this.isSingleton = isSingleton;	
	}
	
	/**
	 * 设置订阅ID。
	 * @param subscriptionId  订阅ID
	 */
	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
	
	/**
	 * 设置节点。
	 * @param nodeName 节点
	 */
	public void assigNode(String...  nodeName){
		// Destinations form a set, so adding a node name twice keeps one entry.
		this.destinations.addAll(Arrays.asList(nodeName));
	}

	/**
	 * 取得订阅的ID。
	 * @return  订阅的ID
	 */
	public String getSubscriptionId() {
		return subscriptionId;
	}

	/**
	 * 获取最小并行度。
	 * @return 最小并行度
	 */
	public int getMinParallm() {
		return minParallm;
	}

	/**
	 * 获取最大并行度。
	 * @return 最大并行度
	 */
	public int getMaxParallm() {
		return maxParallm;
	}
	
	/**
	 * 获得订阅是否为单例。
	 * @return true 如果是单例订阅
	 */
	public boolean isSingleton(){
		return isSingleton;
	}
	
	/**
	 * 获得目的节点集合。
	 * @return 目的节点集合
	 */
	public Set<String> getDestinations(){
		// Returns a read-only view, not a copy, so later assigNode calls show up through it.
		return Collections.unmodifiableSet(this.destinations);
	}

	@Override
	public int hashCode() {
		// Identity rests on the ID alone, so changing the ID of a subscription already held in a
		// hash set or map loses it there.
		return subscriptionId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return ((Subscription)obj).getSubscriptionId().equals(subscriptionId);
	}
	
	@Override
	public String toString() {
		// The maximum parallelism is printed before the minimum.
		return subscriptionId+" "+roleCgy.toString()+" "+getMaxParallm()+" "+getMinParallm()+" "+getDestinations()+"\n";
	}
	
	/**
	 * 获取Cloneable复制的订阅信息类。
	 * @return Cloneable复制的类
	 */
	public Subscription getClone()
	{
		try {
			// The clone gets its own copy of the destinations set.
			// Since the class implements Cloneable, the null branch is not reached.
			Subscription copy = (Subscription) super.clone();
			copy.destinations = new HashSet<String>(this.destinations);
			return copy;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * 根据订阅的ID获取Role的角色。
	 * @param subscriptionId 订阅的ID
	 * @return Role的角色
	 */
	public static NodeRoleCgy getRoleCgy(String subscriptionId)
	{
		// The text before the first ':' must be a NodeRoleCgy constant name, or valueOf throws
		// IllegalArgumentException. An ID with no ':' gives index -1 and substring throws.
		return NodeRoleCgy.valueOf(subscriptionId.substring(0, subscriptionId.indexOf(':')));
	}
	
	/**
	 * 根据订阅的ID获取CTS名称。
	 * @param subscriptionId 订阅的ID
	 * @return CTS名称
	 */
	public static String getCtsName(String subscriptionId)
	{
		// For example, "abc_DISPATCHER" yields "abc", while "R:videoDB:def" yields "videoDB" as
		// the second ':' field.
		if (subscriptionId.endsWith("_DISPATCHER"))
		{
			return subscriptionId.substring(0, subscriptionId.lastIndexOf('_'));
		}
		else
		{
			return subscriptionId.split(":")[1];
		}
	}
	
	/**
	 * 根据订阅的ID获取流程定义ID。
	 * @param subscriptionId 订阅的ID
	 * @return 流程定义ID
	 */
	public static String getDefinitionId(String subscriptionId)
	{
		// Takes the text after the last ':'. If there is no ':', lastIndexOf gives -1, so the
		// whole ID is returned.
		return subscriptionId.substring(subscriptionId.lastIndexOf(':') +1);
	}
}
