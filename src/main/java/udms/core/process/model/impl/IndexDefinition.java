/*
 * Holds an indexer's input feature names and task filter on top of the shared definition fields,
 * and converts the whole definition to and from a JSON object. The public fromJson(byte[]) parses
 * the bytes and hands the object to the private fromJson, which overwrites the plugin name, CTS
 * name, definition id, task filter, input features and plugin properties of the given instance.
 * toJson builds the matching object with the same keys and serializes it. Output features are not
 * kept here, and getOutputFeatures returns null.
 */
package udms.core.process.model.impl;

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

import udms.core.plugins.api.PropertyValue;
import udms.core.process.taskproducer.impl.TaskFilter;
import udms.core.utils.json.JsonFormat;
import udms.core.utils.json.JsonFormatException;
import udms.core.utils.json.JsonUtil;

// Indexer Definition
public class IndexDefinition extends BaseDefinition {
    private static final long serialVersionUID = 1L;
    /**
     * Starts empty rather than null, so toJson and toString work on a fresh instance. The setter
     * stores the caller's list itself, so later changes to that list show here.
     */
    private List<String> _inputFeatures = new ArrayList<String>();
    /**
     * Default OR stays in place when the JSON has no taskFilter key. It must not be null, because
     * toString and toJson both call toString on it.
     */
    private TaskFilter filter = TaskFilter.OR;

    public List<String> getInputFeatures() {
        return _inputFeatures;
    }

    public void setInputFeatures(List<String> inputFeatures) {
        this._inputFeatures = inputFeatures;
    }

    /**
     * Returns false for bytes that hold no JSON value. Bad input surfaces as a RuntimeException, or
     * as a ClassCastException when the top level is not a JSON object.
     */
    public boolean fromJson(byte[] jsonBytes) {
        ObjectNode node;
        try {
            node = (ObjectNode) JsonFormat.deserialize(new ByteArrayInputStream(jsonBytes));
        } catch (IOException e) {
            throw new RuntimeException("Error parsing index definition JSON.", e);
        }
        if (null == node) {
            return false;
        }
        // Fills this instance in place, one setter after another. A failure part-way leaves the
        // fields set before the failing key already changed.
        fromJson(node, this);
        return true;
    }

    public byte[] toJson() {
        try {
            return JsonFormat.serializeAsBytes(toJson(this));
        } catch (IOException e) {
            throw new RuntimeException("Error serializing index definition to JSON.", e);
        }
    }

    public String toString() {
        return new StringBuilder()
            .append("\n======IndexDefinition======\n")
            .append("Defintion ID: ")
            .append(getDefinitionID())
            .append("\n")
            .append("Indexer Name : ")
            .append(getPluginName())
            .append("\n")
            .append("TaskFilter: ")
            .append(getTaskFilter().toString())
            .append("\n")
            .append("CTSName: ")
            .append(getCTSName())
            .append("\n")
            .append("Plugin Properties Map: ")
            .append(getPluginProp())
            .append("\n")
            .append("inputFeatures: ")
            .append(_inputFeatures)
            .append("\n")
            .toString();
    }

    private void fromJson(ObjectNode node, IndexDefinition indexDef) {
        // Keys read here match those toJson writes: pluginName, ctsName, definitionID (with a
        // capital ID), taskFilter, inputFeatures and pluginProperties.
        indexDef.setPluginName(JsonUtil.getString(node, "pluginName"));
        indexDef.setCTSName(JsonUtil.getString(node, "ctsName"));
        indexDef.setDefinitionID(JsonUtil.getString(node, "definitionID"));
        try {
            String taskFilter = JsonUtil.getString(node, "taskFilter");
            // valueOf needs the exact constant name, for example OR. An unknown name throws
            // IllegalArgumentException, which this catch does not handle.
            indexDef.setTaskFilter(TaskFilter.valueOf(taskFilter));
        } catch (JsonFormatException ignore) {
            // No task filter in the JSON: keep the default, OR.
        }

        ArrayNode inputFeatureNodes = JsonUtil.getArray(node, "inputFeatures");
        // A new list replaces the old one, so features from an earlier load do not pile up.
        // getTextValue yields null for any element that is not a JSON string.
        List<String> inputFeatures = new ArrayList<String>();
        for (int i = 0; i < inputFeatureNodes.size(); i++) {
            inputFeatures.add(inputFeatureNodes.get(i).getTextValue());
        }
        indexDef.setInputFeatures(inputFeatures);

        ObjectNode pluginPropNodes = JsonUtil.getObject(node, "pluginProperties");
        Iterator<Map.Entry<String, JsonNode>> it = pluginPropNodes.getFields();
        // Each field of pluginProperties is an object keyed by property name, such as
        // "k":{"value":"v","modify":"true","description":"d"}. modify is read as text and parsed,
        // so only the text true, in any case, gives true. A missing value, modify or description
        // field throws NullPointerException.
        Map<String, PropertyValue> map = new HashMap<String, PropertyValue>();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            String value = entry.getValue().get("value").getTextValue();
            boolean modify = Boolean.parseBoolean(entry.getValue().get("modify").getTextValue());
            String description = entry.getValue().get("description").getTextValue();
            PropertyValue propertyValue = new PropertyValue(value, modify, description);
            map.put(entry.getKey(), propertyValue);
        }
        indexDef.setPluginProp(map);
    }

    private ObjectNode toJson(IndexDefinition indexDef) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("pluginName", indexDef.getPluginName());
        node.put("ctsName", indexDef.getCTSName());
        node.put("definitionID", indexDef.getDefinitionID());
        // Written with toString so the private fromJson can read it back through
        // TaskFilter.valueOf.
        node.put("taskFilter", indexDef.getTaskFilter().toString());
        ArrayNode inputFeatureNodes = node.putArray("inputFeatures");
        List<String> inputFeatures = indexDef.getInputFeatures();
        for (String inputFeature : inputFeatures) {
            inputFeatureNodes.add(inputFeature);
        }
        ObjectNode propertiesNode = node.putObject("pluginProperties");
        Map<String, PropertyValue> pluginProperties = indexDef.getPluginProp();
        for (String name : pluginProperties.keySet()) {
            PropertyValue pv = pluginProperties.get(name);
            ObjectNode on = JsonNodeFactory.instance.objectNode();
            on.put("value", pv.getValue());
            on.put("modify", pv.getModify());
            on.put("description", pv.getDescription());
            propertiesNode.put(name, on);
        }
        return node;
    }

    @Override
    public List<String> getOutputFeatures() {
        // Returns null rather than an empty list, so callers must check before iterating.
        return null;
    }

    @Override
    public TaskFilter getTaskFilter() {
        return this.filter;
    }

    @Override
    public void setTaskFilter(TaskFilter filter) {
        this.filter = filter;
    }
}
