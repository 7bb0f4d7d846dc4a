/*
 * Static two-way registries, filled once when the class loads, that map small integer codes to
 * value types and to distance functions. MtreeClient writes these codes as single bytes into its
 * requests, so a value type or distance function must be registered here before it can be sent.
 */
package udms.core.search.impl.mtree_relevance;

import java.util.HashMap;
import java.util.Map;

import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.impl.primitivevaluetype.StringValueType;
import udms.core.repository.impl.primitivevaluetype.VectorValueType;
import udms.core.search.impl.mtree_relevance.dist.CeddDistFun;

public class MTreeEnum {
	private static HashMap<Integer, PrimitiveValueType> int2type ;
	/**
	 * Reverse lookup keyed by type instances, so a lookup matches only when the type's equals and
	 * hashCode agree with the registered instance.
	 */
	private static HashMap<PrimitiveValueType,Integer> type2int ;
	private static HashMap<Integer, DistanceFunction> int2fun ;
	private static HashMap<String,Integer> fun2int ;
	
	static {
		// 数据类型注册
		int2type = new HashMap<Integer, PrimitiveValueType>();
		int2type.put(1, new VectorValueType());
		int2type.put(2, new StringValueType());
		
		// 类型到编号的反向映射
		type2int = new HashMap<PrimitiveValueType, Integer>();
		for(Map.Entry<Integer, PrimitiveValueType> entry : int2type.entrySet()){
			type2int.put(entry.getValue(), entry.getKey());
		}
		
		// 距离函数注册
		int2fun = new HashMap<Integer, DistanceFunction>();
		fun2int = new HashMap<String, Integer>();
		
		int2fun.put(1, new CeddDistFun());
		// Function codes are looked up by name string, and only the name registered here resolves;
		// any other name gives null.
		fun2int.put(CeddDistFun.name, 1);
		
	}
	
	public static PrimitiveValueType getPrimitiveValueType(int vt){
		return int2type.get(vt);
	}
	
	public static Integer getInteger(PrimitiveValueType vt){
		return type2int.get(vt);
	}
	
	/**
	 * Returns null for an unregistered name, which makes MtreeClient fail when it unboxes the
	 * code.
	 */
	public static Integer getInteger(String df){
		return fun2int.get(df);
	}
	
	public static DistanceFunction getDistanceFunction(int df){
		return int2fun.get(df);
	}
}
