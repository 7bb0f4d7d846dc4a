package udms.core.process.model.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import udms.core.plugins.api.PropertyValue;
import udms.core.plugins.api.RunMethod;
import udms.core.process.taskproducer.impl.TaskFilter;
import udms.core.utils.json.JsonFormat;
import udms.core.utils.json.JsonFormatException;
import udms.core.utils.json.JsonUtil;

/*************************************************************************
 * This class extends BaseDefinition and represents the analysis definition.
 *
 ************************************************************************/
public class AnalysisDefinition extends BaseDefinition{
	
	/** the input feature name map */
	private Map<String, String> _inputFeatureNameMap = new HashMap<String, String>();
	/** the output feature name map */
	private Map<String, String> _outputFeatureNameMap = new HashMap<String, String>();

	/** the run method */
	private RunMethod _runMethod = null;
	
	/** the task filter, AND by default */
    private TaskFilter filter = TaskFilter.AND;
	
	/**
	 * Serialize AnalaysisDefinition object to Json format
	 * @return byte[] analaysisDefinition in json format
	 */
	@Override
	public byte[] toJson(){
		// Serialization errors come back as RuntimeException from toJsonBytes, so no checked
		// exception escapes this method.
		return toJsonBytes(this);
	}
	
	/**
	 * Deserialize Json format analaysisDefinition into a field of this class
	 * @param jsonBytes analaysisDefinition in json format
	 * @return boolean whether deserialization succeeds
	 */
	@Override
	public boolean fromJson(byte[] jsonBytes){
		// Parse failures are thrown as RuntimeException, not reported as false, so a normal return
		// is always true.
		fromJsonBytes(jsonBytes,this);
		return true;
	}
	
	/**
	 * This method is used to obtain the value of _outputFeatureNameMap
	 * @return Map<String,String> String-Feature Name
	 */
	public Map<String, String> getOutputFeatureNameMap() {
		// Returns the live map, not a copy; changes made through it alter this definition and its
		// JSON output.
		return _outputFeatureNameMap;
	}


	/**
	 * This method is used to set the value of outputFeatureNameMap
	 * @param outputFeatureNameMap the new value of outputFeatureNameMap
	 */
	public void setOutputFeatureNameMap(Map<String, String> outputFeatureNameMap) {
		// Keeps the caller's map itself, unlike setPluginProp which copies, so later changes by
		// the caller show through here.
		_outputFeatureNameMap = outputFeatureNameMap;
	}

	/**
	 * This method is used to obtain the value of inputFeatureNameMap
	 * @return Map<String, String> String-Feature Name
	 */
	public Map<String, String> getInputFeatureNameMap() {
		return _inputFeatureNameMap;
	}

	/**
	 * This method is used to set the value of inputFeatureNameMap
	 * @param inputFeatureNameMap the new value of inputFeatureNameMap
	 */
	public void setInputFeatureNameMap(Map<String, String> inputFeatureNameMap) {
		_inputFeatureNameMap = inputFeatureNameMap;
	}
	
	@Override
	public List<String> getInputFeatures() {
		// Only the map values are listed, in HashMap iteration order; the keys are dropped, and a
		// value mapped from two keys appears twice.
		List<String> inputFeatures = new ArrayList<String>();
		inputFeatures.addAll(getInputFeatureNameMap().values());
		return inputFeatures;
	}
	
	@Override
	public List<String> getOutputFeatures() {
		List<String> outputFeatures = new ArrayList<String>();
		outputFeatures.addAll(getOutputFeatureNameMap().values());
		return outputFeatures;
	}

	/**
	 * This method is used to obtain the value of runMethod
	 * @return RunMethod value of run method
	 */
	public RunMethod getRunMethod() {
		return _runMethod;
	}
	
	/**
	 * This method can set the value of runMethod
	 * @param runMethod the new value of run method
	 */
	public void setRunMethod(RunMethod runMethod) {
		_runMethod = runMethod;
	}
	
	@Override
	public String toString() {
		return "\n==========AnalysisDefinition==========\n"
				+ "Defintion ID: "
				+ getDefinitionID() + "\n"
				+ "Plugin Name : "
				+ getPluginName() + "\n"
				+ "CTSNameList: "
				+ getCTSName() + "\n"
				+ "RunMethod: "
				+ getRunMethod() + "\n"
				+ "TaskFilter: "
				+ getTaskFilter().toString() + "\n"
				+ "Plugin Properties Map: "
				+ getPluginProp() + "\n"
				+ "Input Feature Name Map: "
				+ _inputFeatureNameMap + "\n"
				+ "Output Feature Name Map: "
				+ _outputFeatureNameMap + "\n";
	}
	
	/**
	 * Deserialize json bytes to analysis definition
	 * @param json json bytes of an analysis definition
	 * @param analysisDefinition the analysis definition which will store the definition info from the json
	 */
	@SuppressWarnings("unchecked")
	private void fromJsonBytes(byte[] json,AnalysisDefinition analysisDefinition){
		ObjectNode node;

		try {
			// If the parsed value is not an ObjectNode, the cast throws ClassCastException, which
			// is not wrapped like the IOException below.
			node = (ObjectNode) JsonFormat.deserialize(new ByteArrayInputStream(json));
		} catch (IOException e) {
			throw new RuntimeException("Error parsing analysis definition JSON.", e);
		}
		fromJson(node,analysisDefinition);
	}
	
	/**
	 * Deserialize jsonNode to analysis definition
	 * @param node the json node of an analysis definition
	 * @param analysisDefinition the analysis definition which will store the definition info from the json
	 */
	private void fromJson(ObjectNode node, AnalysisDefinition analysisDefinition){
		//解析JSON String到各个域
		String definitionId = JsonUtil.getString(node, "definitionId");
		analysisDefinition.setDefinitionID(definitionId);
		String pluginName = JsonUtil.getString(node, "pluginName");
		analysisDefinition.setPluginName(pluginName);
		String ctsName = JsonUtil.getString(node, "ctsName");
		analysisDefinition.setCTSName(ctsName);
		String runMethod = JsonUtil.getString(node, "runMethod");
		// Enum valueOf needs the exact constant name; an unknown name throws
		// IllegalArgumentException and no default applies, unlike taskFilter.
		analysisDefinition.setRunMethod(RunMethod.valueOf(runMethod));
		
		//Support definition JSON inputs that are missing the taskFilter
		try {
		    // A missing field is tolerated only through the JsonFormatException catch; a present
		    // but unknown name still throws IllegalArgumentException from valueOf.
		    String taskFilter = JsonUtil.getString(node, "taskFilter");
		    analysisDefinition.setTaskFilter(TaskFilter.valueOf(taskFilter));
		} catch (JsonFormatException e) {
		    //Keep the current filter (AND by default) if taskFilter is missing
		}
		
		//插件属性
		ObjectNode pluginPropNode = JsonUtil.getObject(node, "pluginProperties");
		Iterator<Entry<String,JsonNode>> it = pluginPropNode.getFields();
		Entry<String,JsonNode> entry;
		HashMap<String, PropertyValue> pluginPropMap = new HashMap<String, PropertyValue>();
		
		// Each property entry is expected to be an object with value, modify and description
		// members.
		while(it.hasNext()){
			entry = it.next();
			//属性值
			String value =  entry.getValue().get("value").getTextValue();
			// parseBoolean yields true only for the text "true" in any case; null or any other
			// text gives false.
			boolean modify = Boolean.parseBoolean(entry.getValue().get("modify").getTextValue());
			String description = entry.getValue().get("description").getTextValue();
			PropertyValue propertyValue = new PropertyValue(value, modify, description);
			pluginPropMap.put(entry.getKey(), propertyValue);			
		}
		// setPluginProp copies into the existing map, so properties held before this call are
		// replaced, not merged.
		analysisDefinition.setPluginProp(pluginPropMap);
		
		//inputFeatureNameMap
		ObjectNode inputFeatureNameMap = JsonUtil.getObject(node, "inputFeatureNameMap");
		it = inputFeatureNameMap.getFields();
		HashMap<String, String> inputMap = new HashMap<String, String>();
		while(it.hasNext()){
			entry = it.next();
			inputMap.put(entry.getKey(), entry.getValue().getTextValue());
		}
		analysisDefinition.setInputFeatureNameMap(inputMap);
		
		//outputFeatureNameMap
		ObjectNode outputFeatureNameMap = JsonUtil.getObject(node, "outputFeatureNameMap");
		it = outputFeatureNameMap.getFields();
		HashMap<String, String> outputMap = new HashMap<String, String>();
		while(it.hasNext()){
			entry = it.next();
			outputMap.put(entry.getKey(), entry.getValue().getTextValue());
		}
		analysisDefinition.setOutputFeatureNameMap(outputMap);
	}
	
	private byte[] toJsonBytes(AnalysisDefinition analysisDefinition) {
		try {
			return JsonFormat.serializeAsBytes(toJson(analysisDefinition));
		} catch (IOException e) {
			throw new RuntimeException("Error serializing  analysis definition to JSON.", e);
		}
	}
	
	private ObjectNode toJson(AnalysisDefinition analysisDefinition) {
		//构建JSON树
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("pluginName", analysisDefinition.getPluginName());
		node.put("definitionId", analysisDefinition.getDefinitionID());
		node.put("ctsName", analysisDefinition.getCTSName());
		// The enum's toString gives its constant name, which is what valueOf reads back in
		// fromJson, so the value survives a round trip.
		node.put("runMethod", analysisDefinition.getRunMethod().toString());
		// Always written, so JSON produced here always carries taskFilter; the missing-field case
		// arises only for input from other sources.
		node.put("taskFilter", analysisDefinition.getTaskFilter().toString());

		//pluginProperties
		ObjectNode ob1 = node.putObject("pluginProperties");
		Map<String, PropertyValue> pluginProperties = analysisDefinition.getPluginProp();
		// Field order in the output follows HashMap iteration, so equal definitions can serialize
		// to different byte sequences.
		for (String name:pluginProperties.keySet()) {
			PropertyValue pv = pluginProperties.get(name);
			ObjectNode on = JsonNodeFactory.instance.objectNode();
			on.put("value", pv.getValue());
			on.put("modify", pv.getModify());
			on.put("description", pv.getDescription());
			ob1.put(name, on);
		}

		//input,output的featureName映射
		ObjectNode on1 = node.putObject("inputFeatureNameMap");
		for (Entry<String, String> entry : analysisDefinition.getInputFeatureNameMap().entrySet())
			on1.put(entry.getKey(), entry.getValue());

		ObjectNode on2 = node.putObject("outputFeatureNameMap");
		for (Entry<String, String> entry : analysisDefinition.getOutputFeatureNameMap().entrySet())
			on2.put(entry.getKey(), entry.getValue());

		return node;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AnalysisDefinition))
			return false;
		AnalysisDefinition ad = (AnalysisDefinition) obj;
		//compare the cts name
		if (!ad.getCTSName().equals(getCTSName()))
			return false;
		//compare the definition id
		if (!ad.getDefinitionID().equals(getDefinitionID()))
			return false;
		//compare the plugin name
		if (!ad.getPluginName().equals(getPluginName()))
			return false;
		//compare the run method
		if (!ad.getRunMethod().equals(_runMethod))
			return false;
		
		if (ad.getInputFeatureNameMap().size() != _inputFeatureNameMap.size())
			return false;
		for (Entry<String, String> entry : ad.getInputFeatureNameMap()
				.entrySet())
			if (_inputFeatureNameMap.containsKey(entry.getKey()))
				if (_inputFeatureNameMap.get(entry.getKey()).equals(
						entry.getValue()))
					continue;
				else
					return false;
			else
				return false;

		if (ad.getOutputFeatureNameMap().size() != _outputFeatureNameMap.size())
			return false;
		for (Entry<String, String> entry : ad.getOutputFeatureNameMap()
				.entrySet())
			if (_outputFeatureNameMap.containsKey(entry.getKey()))
				if (_outputFeatureNameMap.get(entry.getKey()).equals(
						entry.getValue()))
					continue;
				else
					return false;
			else
				return false;

		if (ad.getPluginProp().size() != getPluginProp().size())
			return false;
		for (Entry<String, PropertyValue> entry : ad.getPluginProp()
				.entrySet())
			if (getPluginProp().containsKey(entry.getKey()))
				if (getPluginProp().get(entry.getKey()).equals(entry.getValue()))
					continue;
				else
					return false;
			else
				return false;
		
		return true;
	}

    @Override
    public TaskFilter getTaskFilter() {
        // AND unless a setter or the JSON taskFilter field has changed it.
        return filter;
    }

    @Override
    public void setTaskFilter(TaskFilter filter) {
        this.filter = filter;
    }
}
