package udms.core.process.model.api;

/**
 * 流程定义类型。
 *
 */
public class DefinitionType {
	
	/**
	 * 分析流程定义类型字符串。
	 */
	public final static String ANALYSIS_DEFINITION_STRING="AnalysisDefinition";
	
	/**
	 * 创建索引所定义的字符串。
	 */
	public final static String INDEX_DEFINITION_STRING="IndexDefinition";
	
	/**
	 * 创建搜索所定义的字符串。
	 */
	public final static String SEARCH_DEFINITION_STRING="SearchDefinition";
	
	/**
	 * 创建分布式索引所定义的字符串。
	 */
	public final static String DINDEX_DEFINITION_STRING = "DIndexDefinition";
}
