/*
 * Maps each definition type to an integer code and back.
 */
package udms.core.process.model.api;

/**
 * 流程定义类型。
 *
 */
public enum TaskDefinitionType {
	 
	/**
	 * 分析类型
	 */
	Analysis(0),
	Index(1),
	DIndex(2),
	Search(3),
	Illegal(4);
	
	int code;
	
	TaskDefinitionType(int code){
		this.code=code;
	}
	
	/**
	 * 根据code转换为流程定义类型。
	 * @param code 类型标志
	 * @return 流程定义类型
	 */
	public static TaskDefinitionType getType(int code){
		// Codes 0 to 3 map to their own constants, and any other value, such as 7 or -1, returns
		// Illegal, which is also how Illegal's own code 4 is handled.
		switch(code){
			case 0:return Analysis;
			case 1:return Index;
			case 2:return DIndex;
			case 3:return Search;
			default:return Illegal;
		}
	}
}
