package udms.core.process.model.api;

import java.util.Map;

import udms.core.plugins.api.PropertyValue;
import udms.core.process.taskproducer.impl.TaskFilter;

/**
 * 流程定义接口。
 * <br>用于产品定义的基类，确保所有产品定义都有JSON方式的反序列化和序列化方法。
 * @see {@link udms.core.process.model.impl.IndexDefinition}
 * @see {@link udms.core.process.model.impl.AnalysisDefinition}
 */
public interface Definition{

	/**
	 * 将数据从JSON包中解析并填充。
	 * @param data JSON数据
	 * @return 解析结果
	 */
	public boolean fromJson(byte [] data);
	
	/**
	 * 将该类数据序列化为JSON包字节区。
	 * @return JSON包字节区
	 */
	public byte[] toJson();
	
	/**
	 * 获取流程定义ID。
	 * @return 流程定义ID
	 */
	public String getDefinitionID();
	
	/**
	 * 获取任务筛选条件。
	 * @return 返回任务筛选条件
	 */
	public TaskFilter getTaskFilter();
	
	/**
	 * 设置任务筛选条件。
	 * @param taskFilter 任务筛选条件
	 */
	public void setTaskFilter(TaskFilter taskFilter);
	
	/**
	 * 获取插件名称。
	 * @return 返回插件名称
	 */
	public String getPluginName();
	
	/**
	 * 获取插件属性。
	 * @return 返回插件属性
	 */
	public Map<String,PropertyValue> getPluginProp();
	
	/**
	 * 获取CTS名称
	 * @return 返回CTS名称
	 */
	public String getCTSName();
	
	/**
	 * 设置流程定义ID。
	 * @param definitionId 流程定义ID
	 */
	public void setDefinitionID(String definitionId);
	
	/**
	 * 设置插件名称。
	 * @param pluginName 插件名称
	 */
	public void setPluginName(String pluginName);
	
	/**
	 * 设置CTS名称。
	 * @param ctsName CTS名称
	 */
	public void setCTSName(String ctsName);
	
	/**
	 * 设置插件属性。
	 * @param pluginProp 插件属性
	 */
	public void setPluginProp(Map<String,PropertyValue> pluginProp);
}
