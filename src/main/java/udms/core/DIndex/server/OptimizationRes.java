/*
 * Holds a two-way mapping between node names and shard names and serializes it as a Hadoop
 * Writable. The node-to-shards map is the source. The shard-to-nodes map is rebuilt in full from
 * it after every put, setNode2Shard and readFields. Edits made through the maps or lists the
 * getters return skip that rebuild, so the two views can differ until the next rebuild.
 */
package udms.core.DIndex.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.io.Writable;

/**
 * 服务端选择器向服务端优化器返回选择结果的数据表示
 *
 */
public class OptimizationRes implements Writable{
	/**
	 * 由节点确定shard的分布信息
	 */
	private Map<String,List<String>> _node2shard = new HashMap<String,List<String>>();
	
	/**
	 * 由shard确定节点的分布信息
	 */
	private Map<String,List<String>> _shard2Node = new HashMap<String,List<String>>();
	
	/**
	 * 从定义的分布信息来初始化shard2Node
	 * @param node2Shard
	 */
	public void setNode2Shard(Map<String,List<String>> node2Shard){
		// Stores the given map itself, not a copy. The shard-to-node view is rebuilt here, and
		// also by put and readFields.
		_node2shard = node2Shard;
		_shard2Node = createShard2Node();
	}
	
	/**
	 * 获取目前OptimizationRes的节点到shard的所有映射
	 */
	public Map<String,List<String>> getNode2Shard(){
		// Returns the live map, so edits to it show up in write but not in the shard view.
		return _node2shard;
	}

	/**
	 * 获取目前OptimizationRes的shard到节点的所有映射
	 */
	public Map<String,List<String>> getShard2Node(){
		if(_shard2Node != null){
			return _shard2Node;
		}else{
			return createShard2Node();
		}
	}
	
	/**
	 * 获取某一个shard的节点映射
	 */
	public Collection<String> getShard2Node(String shard){
		if(_shard2Node != null){
			// Null when no node holds the shard.
			return _shard2Node.get(shard);
		}else{
			return createShard2Node().get(shard);
		}
	}
	
	/**
	 * 根据构建好的node2Shard关系创建shard2Node关系
	 */
	private Map<String,List<String>> createShard2Node(){
		// Inverts the node map: {n1:[s1,s2], n2:[s1]} gives {s1:[n1,n2], s2:[n1]}, with node order
		// following HashMap iteration.
		Map<String,List<String>> shard2Node = new HashMap<String,List<String>>();
		for(Map.Entry<String,List<String>> entry:_node2shard.entrySet()){
			for(String shard:entry.getValue()){
				if(shard2Node.containsKey(shard)){
					shard2Node.get(shard).add(entry.getKey());
				}else{
					List<String> nodes = new ArrayList<String>();
					nodes.add(entry.getKey());
					shard2Node.put(shard, nodes);
				}
			}
		}
		return shard2Node;
	}
	
	/**
	 * 添加一个node到shard的分布
	 */
	public void put(String node, String shard){
		// Duplicates are kept: putting (n1,s1) twice lists s1 twice under n1 and n1 twice under
		// s1.
		List<String> shards = _node2shard.get(node);
		if (shards == null) {
			shards = new ArrayList<String>();
			shards.add(shard);
			_node2shard.put(node, shards);
		}else{
			shards.add(shard);
		}
		// The whole reverse map is rebuilt on each call, so the cost grows with the total number
		// of node-shard pairs.
		_shard2Node = createShard2Node();
	}
	
	/**
	 * 获取一个节点上有哪些shard
	 */
	public List<String> getShards(String node){
		if(_node2shard.containsKey(node)){
			return _node2shard.get(node);
		}
		// An unknown node gives null, not an empty list.
		return null;
	}
	
	@Override
	public void readFields(DataInput in) throws IOException {
		// Replaces any existing content rather than merging into it.
		_node2shard = new HashMap<String, List<String>>();
		int len = in.readInt();
		for(int i = 0;i < len;i++){
			byte[] buffer = readBytes(in);
			String node = new String(buffer);
			
			int shardsize = in.readInt();
			List<String> shards = new ArrayList<String>();
			_node2shard.put(node, shards);
			for(int j = 0;j < shardsize;j++){
				buffer = readBytes(in);
				String shard = new String(buffer);
				shards.add(shard);
			}
		}
		_shard2Node = createShard2Node();
	}

	/**
	 * Same chunked length-prefixed reader as in OptimizationInfo: a negative length throws, and
	 * memory grows only with the bytes actually read.
	 */
	private static byte[] readBytes(DataInput in) throws IOException {
		int len = in.readInt();
		if (len < 0) {
			throw new IOException("Invalid length: " + len);
		}
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			bytes.write(chunk, 0, n);
			remaining -= n;
		}
		return bytes.toByteArray();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Stream layout: the node count, then for each node its name, its shard count and each
		// shard name, every string written as a length plus default-charset bytes.
		Set<String> nodes = _node2shard.keySet();
		out.writeInt(nodes.size());
		for(String node:nodes){
			out.writeInt(node.getBytes().length);
			out.write(node.getBytes());
			
			List<String> shards = _node2shard.get(node);
			out.writeInt(shards.size());
			for(String shard:shards){
				out.writeInt(shard.getBytes().length);
				out.write(shard.getBytes());
			}
		}
	}
}
