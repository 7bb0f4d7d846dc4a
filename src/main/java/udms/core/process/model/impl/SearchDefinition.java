/*
 * Search definition that links an analysis definition and an index definition by their ids, next
 * to the shared plugin name and plugin properties. fromJson parses bytes through fromJsonBytes
 * into the private fromJson, which fills this instance, and toJson goes through toJsonBytes and
 * the private toJson. Unlike IndexDefinition it uses the key definitionId and writes plugin
 * properties as an array of name/value/modify/description objects. It keeps no task filter, input
 * features or output features: those getters return null and setTaskFilter ignores its argument.
 */
package udms.core.process.model.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import udms.core.plugins.api.PropertyValue;
import udms.core.process.taskproducer.impl.TaskFilter;
import udms.core.utils.json.JsonFormat;
import udms.core.utils.json.JsonUtil;

@Deprecated
public class SearchDefinition extends BaseDefinition {
    /**
     * Both ids start as empty strings, so toString and toJson work before fromJson has run.
     */
    private String _analysisDefinitionID = "";
    private String _indexDefinitionID = "";

    public String getAnalysisDefinitionID() {
        return _analysisDefinitionID;
    }

    public String getIndexDefinitionID() {
        return _indexDefinitionID;
    }

    public void setAnalysisDefinitionID(String analysisDefinitionID) {
        this._analysisDefinitionID = analysisDefinitionID;
    }

    public void setIndexDefinitionID(String indexDefinitionID) {
        this._indexDefinitionID = indexDefinitionID;
    }

    public List<String> getInputFeatures() {
        return null;
    }

    public boolean fromJson(byte[] jsonBytes) {
        // Returns true whenever fromJsonBytes returns normally. Errors come out as exceptions,
        // never as false.
        fromJsonBytes(jsonBytes, this);
        return true;
    }

    public byte[] toJson() {
        return toJsonBytes(this);
    }

    private void fromJsonBytes(byte[] json, SearchDefinition searchDefinition) {
        ObjectNode node;
        try {
            // The cast requires an object at the top level of the JSON; a top-level array throws
            // ClassCastException.
            node = (ObjectNode) JsonFormat.deserialize(new ByteArrayInputStream(json));
        } catch (IOException e) {
            throw new RuntimeException("Error parsing search definition JSON.", e);
        }
        fromJson(node, searchDefinition);
    }

    private void fromJson(ObjectNode node, SearchDefinition searchDefinition) {
        // Keys here are spelled definitionId, analysisDefinitionId and indexDefinitionId, matching
        // what toJson writes.
        String definitionId = JsonUtil.getString(node, "definitionId");
        searchDefinition.setDefinitionID(definitionId);

        String analysisDefinitionId = JsonUtil.getString(node, "analysisDefinitionId");
        searchDefinition.setAnalysisDefinitionID(analysisDefinitionId);

        String indexDefinitionId = JsonUtil.getString(node, "indexDefinitionId");
        searchDefinition.setIndexDefinitionID(indexDefinitionId);

        String pluginName = JsonUtil.getString(node, "pluginName");
        searchDefinition.setPluginName(pluginName);

        // Properties are read either as the array written by toJson, or as an object keyed by
        // property name. Each entry must hold value, modify and description fields, or the read
        // fails with NullPointerException.
        Map<String, PropertyValue> map = new HashMap<String, PropertyValue>();
        JsonNode propertiesNode = node.get("pluginProperties");
        // A missing pluginProperties key, or one whose value is not an array, falls through to the
        // object form under the separate key pluginProp.
        if (propertiesNode != null && propertiesNode.isArray()) {
            for (JsonNode propertyNode : propertiesNode) {
                String name = propertyNode.get("name").getTextValue();
                String value = propertyNode.get("value").getTextValue();
                // In the array form modify is parsed from text, so only the text true, in any
                // case, yields true. A JSON boolean has null text and so reads as false.
                boolean modify = Boolean.parseBoolean(propertyNode.get("modify").getTextValue());
                String description = propertyNode.get("description").getTextValue();
                map.put(name, new PropertyValue(value, modify, description));
            }
            searchDefinition.setPluginProp(map);
            // Returns early so the object form below is not read as well.
            return;
        }
        ObjectNode pluginPropNodes = JsonUtil.getObject(node, "pluginProp");
        Iterator<Map.Entry<String, JsonNode>> it = pluginPropNodes.getFields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            String value = entry.getValue().get("value").getTextValue();
            // getBooleanValue gives false for anything other than a JSON boolean, so in the object
            // form the text "true" reads as false.
            boolean modify = entry.getValue().get("modify").getBooleanValue();
            String description = entry.getValue().get("description").getTextValue();
            PropertyValue propertyValue = new PropertyValue(value, modify, description);
            map.put(entry.getKey(), propertyValue);
        }
        searchDefinition.setPluginProp(map);
    }

    private byte[] toJsonBytes(SearchDefinition searchDefinition) {
        try {
            return JsonFormat.serializeAsBytes(toJson(searchDefinition));
        } catch (IOException e) {
            throw new RuntimeException("Error serializing search definition to JSON.", e);
        }
    }

    private ObjectNode toJson(SearchDefinition searchDefinition) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("pluginName", searchDefinition.getPluginName());
        node.put("definitionId", searchDefinition.getDefinitionID());
        node.put("analysisDefinitionId", searchDefinition.getAnalysisDefinitionID());
        node.put("indexDefinitionId", searchDefinition.getIndexDefinitionID());
        // Properties go out as an array of objects that each carry a name field, such as
        // [{"name":"k","value":"v","modify":...,"description":"d"}]. This is the form the array
        // branch of fromJson reads back.
        ArrayNode propertiesNode = node.putArray("pluginProperties");
        Map<String, PropertyValue> pluginProperties = searchDefinition.getPluginProp();
        for (String name : pluginProperties.keySet()) {
            ObjectNode propertyNode = propertiesNode.addObject();
            propertyNode.put("name", name);
            propertyNode.put("value", pluginProperties.get(name).getValue());
            propertyNode.put("modify", pluginProperties.get(name).getModify());
            propertyNode.put("description", pluginProperties.get(name).getDescription());
        }
        return node;
    }

    public String toString() {
        return new StringBuilder()
            .append("\n======SearchDefinition======\n")
            .append("Defintion ID: ")
            .append(getDefinitionID())
            .append("\n")
            .append("Plugin Name : ")
            .append(getPluginName())
            .append("\n")
            .append("AnalysisDefinitionID: ")
            .append(_analysisDefinitionID)
            .append("\n")
            .append("IndexDefinitionID: ")
            .append(_indexDefinitionID)
            .append("\n")
            .append("Plugin Properties Map: ")
            .append(getPluginProp())
            .append("\n")
            .toString();
    }

    @Override
    public List<String> getOutputFeatures() {
        return null;
    }

    @Override
    public TaskFilter getTaskFilter() {
        // No task filter is kept: this returns null and setTaskFilter discards its argument.
        return null;
    }

    @Override
    public void setTaskFilter(TaskFilter filter) {

    }
}
