/*
 * Holds the settings of a distributed index definition: the names of the shard decider, index
 * writer, searcher server and query client, size limits, timing values, plugin properties and a
 * field mapping. It also converts them to and from JSON bytes. toJson builds an object node from
 * the getters and serializes it. readFromJson and fromJson(byte[]) parse the bytes into an object
 * node and copy each key back into this instance through the setters, so the JSON keys on both
 * sides must match. getInputFeatures is derived from the values of the field mapping rather than
 * from a stored list.
 */
package udms.core.DIndex.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;

import udms.core.plugins.api.PropertyValue;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.utils.json.JsonFormat;
import udms.core.utils.json.JsonUtil;

public class DIndexDefinition extends IndexDefinition {
	private String shardDeciderName;

	private String indexWriterName;

	private String searcherServerName;

	private String queryClientName;

	private double commitShardSize;

	private double shardLimit;

	/**
	 * These defaults (1, 1, 10 and 108000000) stay in effect until a setter or a JSON read
	 * replaces them.
	 */
	private int updateSize = 1;

	private int deleteSize = 1;

	private int uploadTime = 10;
	
	private int refreshTime = 108000000;
	
	/**
	 * Keyed by source field and valued by index field, as filled by addFieldMap. getFieldMapping
	 * and getInputFeatureMap return this same map instance, so changes made through either one
	 * change the definition.
	 */
	private Map<String,String> inputFeatureMap = new HashMap<String,String>();
 
	public int getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(int ult) {
		this.uploadTime = ult;
	}

	public int getRefreshTime(){
		return this.refreshTime;
	}
	
	public void setRefreshTime(int time){
		this.refreshTime = time;
	}
	
	public int getUpdateSize() {
		return updateSize;
	}

	public void setUpdateSize(int uz) {
		this.updateSize = uz;
	}

	public int getDeleteSize() {
		return deleteSize;
	}

	public void setDeleteSize(int ds) {
		this.deleteSize = ds;
	}

	public void setShardLimit(double limit) {
		this.shardLimit = limit;
	}

	public double getShardLimit() {
		return this.shardLimit;
	}

	public void setShardDeciderName(String name) {
		this.shardDeciderName = name;
	}

	public String getShardDeciderName() {
		return this.shardDeciderName;
	}

	public void setIndexWriterName(String name) {
		this.indexWriterName = name;
	}

	public String getIndexWriterName() {
		return this.indexWriterName;
	}

	public void setSearcherServerName(String name) {
		this.searcherServerName = name;
	}

	public String getSearcherServerName() {
		return this.searcherServerName;
	}

	public void setQueryClientName(String name) {
		this.queryClientName = name;
	}

	public String getQueryClientName() {
		return this.queryClientName;
	}

	public Map<String, String> getFieldMapping() {
		return this.inputFeatureMap;
	}

	public void setCommitShardSize(double size) {
		this.commitShardSize = size;
	}

	public double getCommitShardSize() {
		return this.commitShardSize;
	}

	/**
	 * An existing key is overwritten, so mapping the same source field twice keeps only the last
	 * index field.
	 */
	public void addFieldMap(String ctsfield, String indexfield) {
		inputFeatureMap.put(ctsfield, indexfield);
	}

	/**
	 * Built fresh on each call from the mapping's values: with mappings a→X and b→Y the list holds
	 * X and Y in the map's iteration order. Editing the returned list does not change the
	 * definition, and a list passed to the inherited setInputFeatures is not reflected here.
	 */
	@Override
	public List<String> getInputFeatures() {
		List<String> inputFeatures = new ArrayList<String>();
		inputFeatures.addAll(getInputFeatureMap().values());
		return inputFeatures;
	}

	public Map<String, String> getInputFeatureMap() {
		return inputFeatureMap;
	}

	/**
	 * Replaces the map reference rather than copying it, so later changes to the caller's map show
	 * up in this definition.
	 */
	public void setInputFeatureMap(Map<String,String> map) {
		this.inputFeatureMap = map;
	}

	/*
	 * will not be used by DIndex
	 */
	@Override
	public List<String> getOutputFeatures() {
		return null;
	}
	
	/**
	 * Parses the bytes, casts the root to an object node and fills this instance in place. A parse
	 * IOException becomes a RuntimeException, and a null root returns false without changing
	 * anything.
	 */
	public boolean readFromJson(byte[] jsonBytes){
		ObjectNode node = null ; 
		try {
			node = (ObjectNode)JsonFormat.deserialize(new ByteArrayInputStream(jsonBytes));
		} catch (IOException e) {
			throw new RuntimeException("Error parseing from byte[] to defintion",e);
		}
		if(null == node){
			return false;
		}
		fromJson(node,this);
		return true;
	}

	/**
	 * Copies each known key into indexDef through its setter; fields that are not read keep their
	 * current values. Field mappings are added to the existing map rather than replacing it, so
	 * reading into an instance that already has mappings merges them.
	 */
	private void fromJson(ObjectNode node, DIndexDefinition indexDef) {
		String ctsName = JsonUtil.getString(node, "ctsName");
		String definitionId = JsonUtil.getString(node, "definitionID");
		String shardDeciderName = JsonUtil.getString(node,
				"shardDeciderName");
		String indexWriterName = JsonUtil.getString(node, "indexWriterName");
		String searcherServerName = JsonUtil.getString(node,
				"searcherServerName");
		String queryClientName = JsonUtil.getString(node,
				"queryClientName");

		double shardsize = JsonUtil.getDouble(node, "commitShardSize");
		double shardlimit = JsonUtil.getDouble(node, "shardLimit");
		int updatesize = JsonUtil.getInt(node, "updateSize");
		int deletesize = JsonUtil.getInt(node, "deleteSize");
		int refreshTime = JsonUtil.getInt(node, "refreshTime");
		int uploadTime = JsonUtil.getInt(node, "uploadTime");
		indexDef.setCTSName(ctsName);
		indexDef.setDefinitionID(definitionId);
		indexDef.setShardDeciderName(shardDeciderName);
		indexDef.setIndexWriterName(indexWriterName);
		indexDef.setSearcherServerName(searcherServerName);
		indexDef.setQueryClientName(queryClientName);
		indexDef.setCommitShardSize(shardsize);
		indexDef.setShardLimit(shardlimit);
		indexDef.setUploadTime(uploadTime);
		indexDef.setUpdateSize(updatesize);
		indexDef.setDeleteSize(deletesize);
		indexDef.setRefreshTime(refreshTime);
		// The InputFeatures array goes to the inherited setter, separate from the field mapping
		// that getInputFeatures reports.
		ArrayNode featureNameListNode = JsonUtil
				.getArray(node, "InputFeatures");
		List<String> inputFeatrues = new ArrayList<String>();
		for (int i = 0; i < featureNameListNode.size(); i++) {
			inputFeatrues.add(featureNameListNode.get(i).getTextValue());
		}
		indexDef.setInputFeatures(inputFeatrues);

		ArrayNode propetiesNode = JsonUtil
				.getArray(node, "pluginProperties");
		Map<String, PropertyValue> properties = new HashMap<String, PropertyValue>();
		for (int i = 0; i < propetiesNode.size(); i++) {

			ObjectNode pnode = (ObjectNode) propetiesNode.get(i);
			String key = JsonUtil.getString(pnode, "name");
			String value = JsonUtil.getString(pnode, "value");
			String description = JsonUtil
					.getString(pnode, "description");
			String modify = JsonUtil.getString(pnode, "modify");
			PropertyValue pvalue = null;
			// Only the exact text "true" makes the property modifiable; any other text gives
			// false.
			if (modify.equals("true")) {
				pvalue = new PropertyValue(value, true, description);
			} else {
				pvalue = new PropertyValue(value, false, description);
			}
			properties.put(key, pvalue);
		}

		indexDef.setPluginProp(properties);

		// Each field of the fieldMapping object becomes one mapping entry: the field name is the
		// source field and its text is the index field.
		ObjectNode fieldMappingNode = JsonUtil.getObject(node, "fieldMapping");
		Iterator<Map.Entry<String, JsonNode>> it = fieldMappingNode.getFields();

		while (it.hasNext()) {
			Map.Entry<String, JsonNode> entry = it.next();
			indexDef.addFieldMap(entry.getKey(), entry.getValue().getTextValue());
		}

	}

	@Override
	public byte[] toJson() {
		ObjectNode node = toJsonNode(this);
		try {
			return JsonFormat.serializeAsBytes(node);
		} catch (IOException e) {
			throw new RuntimeException("Error serializing from definition to byte[]", e);
		}
	}

	/**
	 * Writes the same keys that fromJson reads, scalar settings first. The InputFeatures array is
	 * taken from getInputFeatures, so it lists the mapping's index fields.
	 */
	private ObjectNode toJsonNode(DIndexDefinition indexDef) {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("ctsName", indexDef.getCTSName());
		node.put("definitionID", indexDef.getDefinitionID());
		node.put("shardDeciderName", indexDef.getShardDeciderName());
		node.put("indexWriterName", indexDef.getIndexWriterName());
		node.put("searcherServerName", indexDef.getSearcherServerName());
		node.put("queryClientName", indexDef.getQueryClientName());
		node.put("commitShardSize", indexDef.getCommitShardSize());
		node.put("updateSize", indexDef.getUpdateSize());
		node.put("deleteSize", indexDef.getDeleteSize());
		node.put("shardLimit", indexDef.getShardLimit());
		node.put("refreshTime", indexDef.getRefreshTime());
		node.put("uploadTime", indexDef.getUploadTime());
		ArrayNode featureNameListNode = node.putArray("InputFeatures");
		List<String> featureNameList = indexDef.getInputFeatures();
		for (String featrue : featureNameList) {
			TextNode fnode = featureNameListNode.textNode(featrue);
			featureNameListNode.add(fnode);
		}

		// Each plugin property becomes an object with name, value, description and modify, the
		// per-entry keys that fromJson reads back.
		ArrayNode propetiesNode = node.putArray("pluginProperties");
		Map<String, PropertyValue> properties = indexDef.getPluginProp();
		for (String key : properties.keySet()) {
			ObjectNode pnode = propetiesNode.addObject();
			PropertyValue value = properties.get(key);
			pnode.put("name", key);
			pnode.put("value", value.getValue());
			pnode
					.put("description", value.getDescription());
			pnode.put("modify", value.getModify());
		}

		// same key that fromJson reads the mapping back from
		ObjectNode fieldMapNode = node.putObject("fieldMapping");
		Map<String, String> fieldMapping = indexDef.getFieldMapping();
		for (String key : fieldMapping.keySet()) {
			fieldMapNode.put(key, fieldMapping.get(key));
		}
		return node;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ctsName : " + getCTSName() + "\n");
		sb.append("pluginName : " + getPluginName() + "\n");
		sb.append("definitionID : " + getDefinitionID() + "\n");
		sb.append("shardDeciderName : " + getShardDeciderName() + "\n");
		sb.append("indexWriterName : " + getIndexWriterName() + "\n");
		sb.append("searcherServerName : " + getSearcherServerName() + "\n");
		sb.append("queryClientName : " + getQueryClientName() + "\n");
		sb.append("commitShardSize : " + getCommitShardSize() + "\n");
		sb.append("shardLimit : " + getShardLimit() + "\n");
		sb.append("updateSize :" + getUpdateSize() + "\n");
		sb.append("delteSize : " + getDeleteSize() + "\n");
		sb.append("refreshTime: "+getRefreshTime()+"\n");
		sb.append("uploadTime: "+getUploadTime()+"\n");
		sb.append("InputFeatures : \n");
		for (String key : getInputFeatures()) {
			sb.append(key + "\n");
		}
		sb.append("pluginProperties : \n");
		for (String key : getPluginProp().keySet()) {
			PropertyValue value = getPluginProp().get(key);
			sb.append("propertyeName : " + key + "value : " + value.getValue()
					+ " modify : " + value.getModify() + " description : "
					+ value.getDescription() + "\n");
		}
		
		sb.append("input feature map : ");
		Map<String,String> inputFeatureMap = getFieldMapping();
		for (String key : inputFeatureMap.keySet()) {
			sb.append("inputFeature  : " + key + " ,   indexFeature : "
					+ inputFeatureMap.get(key) + "\n");
		}
		
		return sb.toString();
	}

	/**
	 * Follows the same path as readFromJson (parse, return false on a null root, otherwise fill
	 * this instance); only the exception message differs.
	 */
	@Override
	public boolean fromJson(byte[] jsonBytes) {
		ObjectNode node;
		try {
			node = (ObjectNode) JsonFormat.deserialize(new ByteArrayInputStream(jsonBytes));
		} catch (IOException e) {
			throw new RuntimeException("Error parsing index definition JSON.", e);
		}
		if(null == node){
			return false;
		}
		fromJson(node,this);
		return true;
	}

}
