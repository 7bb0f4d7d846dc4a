/*
 * Holds analyzer plugin metadata on top of BasePluginInfo and converts it to and from JSON and
 * XML. The JSON methods use the Java property names as keys, while the XML methods use capitalized
 * element names under an AnalyzerInfo root. Both feature maps pass through the paired helpers
 * mapToJson/mapFromJson or mapToXml/mapFromXml, and each feature maps to a list of type names.
 * fromXml and toXml report every failure as PluginInfoException, whereas the JSON methods throw
 * unchecked exceptions.
 */
package udms.core.plugins.analyzer;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import udms.core.plugins.api.PluginType;
import udms.core.plugins.api.PropertyValue;
import udms.core.plugins.api.RunMethod;
import udms.core.plugins.exception.PluginInfoException;
import udms.core.plugins.impl.BasePluginInfo;
import udms.core.utils.json.JsonFormat;
import udms.core.utils.json.JsonUtil;

/**
 * Analyzer plugin metadata: the general plugin fields, the feature types each input and output
 * feature of the analyzer accepts, and the run method. It reads and writes the same fields as
 * JSON and as XML.
 */
public class AnalyzerInfo extends BasePluginInfo {

	/**
	 * Maps a feature name to the names of the feature types accepted for it; fromJson and fromXml
	 * replace the whole map rather than merging into it.
	 */
	private Map<String, List<String>> inputFeature2FeatureTypeMap = new HashMap<String, List<String>>();
	private Map<String, List<String>> outputFeature2FeatureTypeMap = new HashMap<String, List<String>>();
	/**
	 * Stays LOCAL until a JSON or XML source sets another value; fromXml keeps the current value
	 * when no RunMethod element is present.
	 */
	private RunMethod runMethod = RunMethod.LOCAL;

	public AnalyzerInfo() {
		super();
	}

	public Map<String, List<String>> getInputFeature2FeatureTypeMap() {
		return inputFeature2FeatureTypeMap;
	}

	public void setInputFeature2FeatureTypeMap(Map<String, List<String>> inputFeature2FeatureTypeMap) {
		this.inputFeature2FeatureTypeMap = inputFeature2FeatureTypeMap;
	}

	public Map<String, List<String>> getOutputFeature2FeatureTypeMap() {
		return outputFeature2FeatureTypeMap;
	}

	public void setOutputFeature2FeatureTypeMap(Map<String, List<String>> outputFeature2FeatureTypeMap) {
		this.outputFeature2FeatureTypeMap = outputFeature2FeatureTypeMap;
	}

	public RunMethod getRunMethod() {
		return runMethod;
	}

	public void setRunMethod(RunMethod runMethod) {
		this.runMethod = runMethod;
	}

	/**
	 * As for searchers, the list is not kept; the input feature map names the inputs.
	 */
	@Override
	public List<String> getInputFeatureNameList() {
		return null;
	}

	@Override
	public void setInputFeatureNameList(List<String> inputFeatureNameList) {
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.ANALYSIS;
	}

	@Override
	public byte[] toJson() {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("className", getClassName());
		node.put("pluginName", getPluginName());
		node.put("pluginPath", getPluginPath());
		// runMethod must not be null here, and its toString text is what fromJson reads back with
		// valueOf.
		node.put("runMethod", runMethod.toString());
		node.put("inputFeature2FeatureTypeMap", mapToJson(inputFeature2FeatureTypeMap));
		node.put("outputFeature2FeatureTypeMap", mapToJson(outputFeature2FeatureTypeMap));
		ArrayNode propertiesNode = node.putArray("pluginProperties");
		for (Map.Entry<String, PropertyValue> entry : getPluginProperties().entrySet()) {
			// Each property becomes an object with name, value, modify and description, the same
			// four keys fromJson reads back.
			ObjectNode propertyNode = propertiesNode.addObject();
			propertyNode.put("name", entry.getKey());
			propertyNode.put("value", entry.getValue().getValue());
			propertyNode.put("modify", entry.getValue().getModify());
			propertyNode.put("description", entry.getValue().getDescription());
		}
		try {
			return JsonFormat.serializeAsBytes(node);
		} catch (IOException e) {
			throw new RuntimeException("Error serializing analyzer infomation to JSON.", e);
		}
	}

	@Override
	public void fromJson(byte[] jsonBytes) {
		ObjectNode node;
		try {
			// The cast assumes the top level is a JSON object; an array there throws
			// ClassCastException.
			node = (ObjectNode) JsonFormat.deserialize(new ByteArrayInputStream(jsonBytes));
		} catch (IOException e) {
			throw new RuntimeException("Error parsing analyzer infomation JSON.", e);
		}
		ArrayNode arrayNode = JsonUtil.getArray(node, "pluginProperties");
		// Properties go into a new map before any setter runs, so a malformed property entry
		// throws before any field has changed.
		Map<String, PropertyValue> pluginProperties = new HashMap<String, PropertyValue>();
		for (int i = 0; i < arrayNode.size(); i++) {
			ObjectNode objectNode = (ObjectNode) arrayNode.get(i);
			pluginProperties.put(JsonUtil.getString(objectNode, "name"), new PropertyValue(
					JsonUtil.getString(objectNode, "value"), JsonUtil.getBoolean(objectNode, "modify"),
					JsonUtil.getString(objectNode, "description")));
		}
		setInputFeature2FeatureTypeMap(mapFromJson(JsonUtil.getObject(node, "inputFeature2FeatureTypeMap")));
		setOutputFeature2FeatureTypeMap(mapFromJson(JsonUtil.getObject(node, "outputFeature2FeatureTypeMap")));
		// Unlike fromXml, the text is not trimmed, and valueOf needs the exact constant name; any
		// other text throws IllegalArgumentException.
		setRunMethod(RunMethod.valueOf(JsonUtil.getString(node, "runMethod")));
		setClassName(JsonUtil.getString(node, "className"));
		setPluginName(JsonUtil.getString(node, "pluginName"));
		setPluginPath(JsonUtil.getString(node, "pluginPath"));
		setPluginProperties(pluginProperties);
	}

	private static ObjectNode mapToJson(Map<String, List<String>> map) {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			// Each feature becomes a key holding an array of its type names: {title=[text]} gives
			// {"title":["text"]}.
			ArrayNode types = node.putArray(entry.getKey());
			for (String type : entry.getValue()) {
				types.add(type);
			}
		}
		return node;
	}

	private static Map<String, List<String>> mapFromJson(ObjectNode node) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		Iterator<Map.Entry<String, JsonNode>> fields = node.getFields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			List<String> types = new ArrayList<String>();
			for (JsonNode type : field.getValue()) {
				// getTextValue gives null for an element that is not a JSON string, and that null
				// is kept in the list.
				types.add(type.getTextValue());
			}
			map.put(field.getKey(), types);
		}
		return map;
	}

	/**
	 * Reads PluginName, ClassName, PluginPath, RunMethod (default LOCAL), the two maps
	 * (InputFeature2FeatureTypeMap and OutputFeature2FeatureTypeMap, each holding Feature elements
	 * with one Name and any number of FeatureType) and PluginProperties.
	 */
	@Override
	public void fromXml(InputStream xmlFile) throws PluginInfoException {
		try {
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations to rule out external entities
			fact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = fact.newDocumentBuilder().parse(xmlFile).getDocumentElement();
			// PluginName, ClassName and PluginPath must be present: item(0) is null when a tag is
			// absent, and the call on it throws, which ends up as PluginInfoException.
			setPluginName(root.getElementsByTagName("PluginName").item(0).getTextContent());
			setClassName(root.getElementsByTagName("ClassName").item(0).getTextContent());
			setPluginPath(root.getElementsByTagName("PluginPath").item(0).getTextContent());
			NodeList nodes = root.getElementsByTagName("RunMethod");
			if (nodes.getLength() != 0) {
				// The text is trimmed, so whitespace around the constant name inside the element
				// still matches.
				setRunMethod(RunMethod.valueOf(nodes.item(0).getTextContent().trim()));
			}
			setInputFeature2FeatureTypeMap(mapFromXml(root, "InputFeature2FeatureTypeMap"));
			setOutputFeature2FeatureTypeMap(mapFromXml(root, "OutputFeature2FeatureTypeMap"));
			// Property elements are found anywhere below the root, not only inside
			// PluginProperties.
			nodes = root.getElementsByTagName("Property");
			Map<String, PropertyValue> pluginProperties = new HashMap<String, PropertyValue>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element property = (Element) nodes.item(i);
				// A missing child element reads as the empty string through text, and Modify
				// counts as true only for "true" in any letter case.
				pluginProperties.put(text(property, "Name"), new PropertyValue(text(property, "Value"),
						Boolean.parseBoolean(text(property, "Modify")), text(property, "Description")));
			}
			setPluginProperties(pluginProperties);
		} catch (Exception e) {
			// Any failure, such as a missing required element or an unknown run method, is
			// reported as this one exception.
			throw new PluginInfoException("XML file format error");
		}
	}

	private static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		// A missing tag gives the empty string rather than null; when several elements match, the
		// first in document order wins.
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static Map<String, List<String>> mapFromXml(Element root, String tag) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		NodeList maps = root.getElementsByTagName(tag);
		// Only the first element with this tag is read; when there is none, the map becomes empty
		// instead of keeping its old contents.
		if (maps.getLength() == 0) {
			return map;
		}
		NodeList features = ((Element) maps.item(0)).getElementsByTagName("Feature");
		for (int i = 0; i < features.getLength(); i++) {
			Element feature = (Element) features.item(i);
			// FeatureType is searched only below this Feature element, so each feature gets just
			// its own types.
			NodeList typeNodes = feature.getElementsByTagName("FeatureType");
			List<String> types = new ArrayList<String>();
			for (int j = 0; j < typeNodes.getLength(); j++) {
				types.add(typeNodes.item(j).getTextContent());
			}
			// When two Feature elements share a Name, the later one's types replace the earlier
			// ones.
			map.put(text(feature, "Name"), types);
		}
		return map;
	}

	@Override
	public void toXml(String path) throws PluginInfoException {
		try {
			// The whole DOM is built in memory before the output file is opened, so a failure
			// while building leaves any existing file at path untouched.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("AnalyzerInfo");
			doc.appendChild(root);
			append(doc, root, "PluginName", getPluginName());
			append(doc, root, "ClassName", getClassName());
			append(doc, root, "PluginPath", getPluginPath());
			append(doc, root, "RunMethod", runMethod.toString());
			mapToXml(doc, root, "InputFeature2FeatureTypeMap", inputFeature2FeatureTypeMap);
			mapToXml(doc, root, "OutputFeature2FeatureTypeMap", outputFeature2FeatureTypeMap);
			// Passing null text makes an empty container element for the Property children.
			Element properties = append(doc, root, "PluginProperties", null);
			for (Map.Entry<String, PropertyValue> entry : getPluginProperties().entrySet()) {
				Element property = append(doc, properties, "Property", null);
				append(doc, property, "Name", entry.getKey());
				append(doc, property, "Value", entry.getValue().getValue());
				append(doc, property, "Modify", entry.getValue().getModify());
				append(doc, property, "Description", entry.getValue().getDescription());
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Output is UTF-8 with indentation turned on; the indent width is left to the
			// transformer.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// An existing file at path is overwritten, and the stream is closed in finally even
			// when transform fails.
			FileOutputStream out = new FileOutputStream(path);
			try {
				transformer.transform(new DOMSource(doc), new StreamResult(out));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			throw new PluginInfoException("XML file format error");
		}
	}

	private static Element append(Document doc, Element parent, String tag, String text) {
		// Returns the new element so callers can nest children under it.
		Element element = doc.createElement(tag);
		if (text != null) {
			element.appendChild(doc.createTextNode(text));
		}
		parent.appendChild(element);
		return element;
	}

	private static void mapToXml(Document doc, Element root, String tag, Map<String, List<String>> map) {
		Element mapElement = append(doc, root, tag, null);
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			Element feature = append(doc, mapElement, "Feature", null);
			append(doc, feature, "Name", entry.getKey());
			for (String type : entry.getValue()) {
				append(doc, feature, "FeatureType", type);
			}
		}
	}

	@Override
	public String toString() {
		// Lists only the name, class, path and run method; the feature maps and properties are
		// left out.
		return "\n========Analyzer Infomation========\nPlugin Name: " + getPluginName() + "\nClass Name: "
				+ getClassName() + "\nPlugin Path: " + getPluginPath() + "\nRun Method: " + runMethod + "\n";
	}
}
