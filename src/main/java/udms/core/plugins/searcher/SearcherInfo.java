/*
 * Describes a search plugin and converts that description to and from JSON and XML. Both formats
 * carry the same parts: a class name, a plugin name, a plugin path and a map of named properties,
 * each holding a value, a modify flag and a description. The JSON methods go through private
 * helpers that build or read a Jackson ObjectNode, while the XML methods work on a DOM tree
 * directly. The getters and setters used are inherited. getPluginType marks the plugin as a search
 * plugin.
 */
package udms.core.plugins.searcher;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.api.PluginType;
import udms.core.plugins.api.PropertyValue;
import udms.core.plugins.exception.PluginInfoException;
import udms.core.plugins.impl.BasePluginInfo;
import udms.core.utils.json.JsonFormat;
import udms.core.utils.json.JsonUtil;

public class SearcherInfo extends BasePluginInfo{


	public SearcherInfo() {
	}
	
	
	
	



	@Override
    public byte[] toJson() {
        // Serialization errors surface as an unchecked RuntimeException that wraps the
        // IOException.
        try {
            return JsonFormat.serializeAsBytes(toJson(this));
        } catch (IOException e) {
            throw new RuntimeException("Error serializing searcher infomation to JSON.",e);
        }
	}
	
	/**
	 * Each property becomes one object with name, value, modify and description fields, in the
	 * map's key iteration order.
	 */
	private ObjectNode toJson(PluginInfo pluginInfo){
		
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("className", pluginInfo.getClassName());
		node.put("pluginName", pluginInfo.getPluginName());
		node.put("pluginPath", pluginInfo.getPluginPath());
		
		ArrayNode propertiesNode = node.putArray("pluginProperties");
		Map<String, PropertyValue> pluginProperties = pluginInfo.getPluginProperties();
		for(String name:pluginProperties.keySet()){
			ObjectNode propertyNode = propertiesNode.addObject();
			propertyNode.put("name", name);
			propertyNode.put("value", pluginProperties.get(name).getValue());
			propertyNode.put("modify", pluginProperties.get(name).getModify());
			propertyNode.put("description", pluginProperties.get(name).getDescription());
		}
	
		return node;	
	}





	@Override
	public void fromJson(byte[] jsonBytes) {
        ObjectNode node;
        try {
            // The cast requires the top-level JSON value to be an object; a parse failure becomes
            // a RuntimeException.
            node = (ObjectNode)JsonFormat.deserialize(new ByteArrayInputStream(jsonBytes));
        } catch (IOException e) {
            throw new RuntimeException("Error parsing searcher infomation JSON.",e);
        }
        fromJson(node,this);
	}

	/**
	 * Reads the keys toJson writes. A fresh map replaces the current properties, so properties
	 * absent from the JSON are dropped; a repeated name keeps the last entry.
	 */
	private void fromJson(ObjectNode node, PluginInfo pluginInfo){
		
		String className = JsonUtil.getString(node, "className");
		String pluginName = JsonUtil.getString(node, "pluginName");		
		String pluginPath = JsonUtil.getString(node, "pluginPath");
		
		ArrayNode arrayNode = JsonUtil.getArray(node, "pluginProperties");
		
		Map<String,PropertyValue> pluginProperties = new HashMap<String,PropertyValue>();
		for(int i=0;i<arrayNode.size();i++){
			ObjectNode objectNode = (ObjectNode) arrayNode.get(i);
			String name = JsonUtil.getString(objectNode, "name");
			String value = JsonUtil.getString(objectNode, "value");
			boolean modify = JsonUtil.getBoolean(objectNode, "modify");
			String description = JsonUtil.getString(objectNode, "description");			
			PropertyValue propertyValue = new PropertyValue(value,modify,description);
			pluginProperties.put(name, propertyValue);
		}
		// The setters run only after every property is read, so an exception in the loop leaves
		// this object's fields unchanged.
		pluginInfo.setClassName(className);
        pluginInfo.setPluginName(pluginName);
        pluginInfo.setPluginPath(pluginPath);
        pluginInfo.setPluginProperties(pluginProperties);

	}
	
	/**
	 * Only the name, class and path are printed; properties are left out.
	 */
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("========Seacher Infomation========\n");
		builder.append("Plugin Name: ").append(getPluginName()).append("\n");
		builder.append("Class Name: ").append(getClassName()).append("\n");
		builder.append("Plugin Path: ").append(getPluginPath()).append("\n");

		return builder.toString();
	}

	@Override
	public void fromXml(InputStream xmlFile) throws PluginInfoException {
		try{
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations to rule out external entities
			fact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.parse(xmlFile);
			// The document's first child is taken as the root element; the cast fails if that
			// child is anything else, such as a comment.
			Node node = doc.getFirstChild();
			Element enode = (Element)node;
			// getElementsByTagName searches all descendants and only the first match is used. A
			// missing PluginName, ClassName or PluginPath makes item(0) null and ends in the catch
			// below.
			NodeList nodes = enode.getElementsByTagName("PluginName");	
			setPluginName(nodes.item(0).getTextContent());
			nodes = enode.getElementsByTagName("ClassName");
			setClassName(nodes.item(0).getTextContent());
			nodes = enode.getElementsByTagName("PluginPath");
			setPluginPath(nodes.item(0).getTextContent());
			nodes = enode.getElementsByTagName("PluginProperties");
			// Without a PluginProperties element, the name, class and path are set but the
			// existing properties map is kept.
			if(nodes.getLength()==0){
				return;
			}
			Element enodep = (Element)nodes.item(0);
			nodes = enodep.getElementsByTagName("Property");
			HashMap<String,PropertyValue> pluginProperties=new HashMap<String,PropertyValue>();		
			Element [] enodePropertys=new Element[nodes.getLength()];
			for(int i=0;i<nodes.getLength();i++){
				enodePropertys[i]=(Element)nodes.item(i);
				NodeList mapNodePropertyName = enodePropertys[i].getElementsByTagName("Name");
				NodeList mapNodeValue = enodePropertys[i].getElementsByTagName("Value");
				NodeList mapNodeModify = enodePropertys[i].getElementsByTagName("Modify");
				NodeList mapNodeDescription = enodePropertys[i].getElementsByTagName("Description");
				// Each Property needs Name, Value, Modify and Description children. Modify is true
				// only for the text "true" in any letter case; anything else reads as false.
				PropertyValue propertyValue=new PropertyValue(mapNodeValue.item(0).getTextContent(),Boolean.parseBoolean(mapNodeModify.item(0).getTextContent()), mapNodeDescription.item(0).getTextContent());
				// A repeated Name overwrites the earlier entry in the map.
				pluginProperties.put(mapNodePropertyName.item(0).getTextContent(), propertyValue);
			}
			setPluginProperties(pluginProperties);
			return;
		}catch(Exception e){
			// Every failure, whether parsing, a missing element or a bad cast, surfaces as this
			// one PluginInfoException.
			throw new PluginInfoException("XML file format error");
		}
	}

	/**
	 * Writes the layout fromXml reads: a SearcherInfo root with PluginName, ClassName, PluginPath
	 * and a PluginProperties element holding one Property per map entry.
	 */
	@Override
	public void toXml(String path) throws PluginInfoException {
		try {
			DocumentBuilderFactory fact = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document doc = builder.newDocument();
			Element root = doc.createElement("SearcherInfo");
			doc.appendChild(root);

			Element pluginName = doc.createElement("PluginName");
			pluginName.appendChild(doc.createTextNode(this.getPluginName()));
			root.appendChild(pluginName);
			Element className = doc.createElement("ClassName");
			className.appendChild(doc.createTextNode(this.getClassName()));
			root.appendChild(className);
			Element pluginPath = doc.createElement("PluginPath");
			pluginPath.appendChild(doc.createTextNode(this.getPluginPath()));
			root.appendChild(pluginPath);
			Map<String, PropertyValue> pluginProp = getPluginProperties();
			Element PluginProperties = doc.createElement("PluginProperties");
			int i = 0;
			Element[] pluginProperty = new Element[pluginProp.size()];
			Set<Entry<String, PropertyValue>> entrySet = pluginProp.entrySet();
			// Properties are written in the map's entry iteration order, with i indexing the array
			// sized to the map.
			for (Entry<String, PropertyValue> entry : entrySet) {
				pluginProperty[i] = doc.createElement("Property"); 
				Element propertyName = doc.createElement("Name");
				propertyName.appendChild(doc.createTextNode(entry.getKey()));
				Element value = doc.createElement("Value");
				value.appendChild(doc.createTextNode(entry.getValue()
						.getValue()));
				Element modify = doc.createElement("Modify");
				modify.appendChild(doc.createTextNode(entry.getValue()
						.getModify()));
				Element description = doc.createElement("Description");
				description.appendChild(doc.createTextNode(entry.getValue()
						.getDescription()));
				pluginProperty[i].appendChild(propertyName);
				pluginProperty[i].appendChild(value);
				pluginProperty[i].appendChild(modify);
				pluginProperty[i].appendChild(description);
				PluginProperties.appendChild(pluginProperty[i]);
				i++;
			}
			root.appendChild(PluginProperties);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			DOMSource source = new DOMSource(doc);
			// The writer encodes in UTF-8, matching the declaration.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The file at path is created or overwritten, and the finally block closes the writer
			// even when the transform throws.
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
			StreamResult result = new StreamResult(pw);
			try {
				transformer.transform(source, result);
			} finally {
				pw.close();
			}
			return;
		} catch (Exception e) {
			throw new PluginInfoException("XML file format error");
		}
	}

	/**
	 * No input feature names are kept: the getter returns null and the setter discards its
	 * argument.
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
		return PluginType.SEARCH;
	}
}
