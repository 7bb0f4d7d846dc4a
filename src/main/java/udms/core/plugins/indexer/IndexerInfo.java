/*
 * Describes an index plugin: on top of the BasePluginInfo fields it keeps an ordered list of input
 * feature names. It converts the whole record to and from JSON, through Jackson ObjectNode trees
 * and the JsonFormat and JsonUtil helpers, and to and from an XML file, through the JDK DOM and
 * Transformer APIs. The two forms use different field names but carry the same data, and neither
 * one includes the zNode data version. Any failure while reading or writing XML is reported as a
 * PluginInfoException that carries only a fixed message.
 */
package udms.core.plugins.indexer;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * Index Plugin info contains general Plugin properties inherited from base class
 * Contains also custom plugin properties specific for Index class.
 *
 */
public class IndexerInfo extends BasePluginInfo {

  /**
   * Starts empty and is replaced as a whole by the setter, fromJson and fromXml; its order is the
   * order of the source list or document.
   */
  private List<String> inputFeatureNameList;

  public IndexerInfo() {
    super();
    inputFeatureNameList = new ArrayList<String>();
  }

  @Override
  public List<String> getInputFeatureNameList() {
    return inputFeatureNameList;
  }

  @Override
  public void setInputFeatureNameList( List<String> inputTypeNameList) {
    // Keeps the caller's list by reference and expects it to be non-null, because toJson and toXml
    // iterate it without a check.
    this.inputFeatureNameList = inputTypeNameList;
  }

  @Override
  public byte[] toJson() {
    try {
      // The private toJson builds the tree, then JsonFormat turns it into bytes; the IOException
      // is rethrown unchecked because the interface method declares no checked exception.
      return JsonFormat.serializeAsBytes(toJson(this));
    } catch (IOException e) {
      throw new RuntimeException("Error serializing index definition to JSON.", e);
    }
  }

  @Override
  public void fromJson(byte[] bytes) {
    ObjectNode root;
    try {
      // A root that is not a JSON object fails this cast with ClassCastException, while a parse
      // error arrives as IOException and is wrapped below.
      root = (ObjectNode) JsonFormat.deserialize(new ByteArrayInputStream(bytes));
    } catch (IOException e) {
      throw new RuntimeException("Error parsing index definition JSON.", e);
    }
    fromJson(root, this );
  }

  /**
   * Reads every value into locals before calling any setter, so this object changes only after all
   * the reads in this method have finished.
   */
  private void fromJson(ObjectNode root, IndexerInfo indexerInfo) {

    String className = JsonUtil.getString(root, "className");
    String pluginName = JsonUtil.getString(root, "pluginName" );
    String pluginPath = JsonUtil.getString(root, "pluginPath" );

    List<String> inputFeatureNameList = new ArrayList<String>(  );
    ArrayNode inputFeatureNameListJson = JsonUtil.getArray(root, "inputFeatureNameList");
    // Each element must be an object with a featureName field, e.g. {"featureName":"title"}, the
    // shape toJson writes; a bare string element fails the cast.
    for (int i = 0; i < inputFeatureNameListJson.size(); i++) {
      ObjectNode inputFeatureNameNode = (ObjectNode) inputFeatureNameListJson.get(i);
      String inputTypeName = JsonUtil.getString(inputFeatureNameNode, "featureName");
      inputFeatureNameList.add(inputTypeName);
    }

    ArrayNode pluginPropertiesJson = JsonUtil.getArray(root, "pluginProperties");
    Map<String, PropertyValue> pluginProperties = new HashMap<String, PropertyValue>();
    for (int i = 0; i < pluginPropertiesJson.size(); i++) {
      ObjectNode propertyNode = (ObjectNode)pluginPropertiesJson.get(i);
      String name = JsonUtil.getString(propertyNode, "name");
      String value = JsonUtil.getString(propertyNode, "value" );
      boolean modify = JsonUtil.getBoolean(propertyNode, "modify");
      String description = JsonUtil.getString(propertyNode,"description");
      PropertyValue propertyValue = new PropertyValue(value,modify,description);
      // A repeated name overwrites the earlier entry, so the last property with that name in the
      // array wins.
      pluginProperties.put(name, propertyValue);
    }

    indexerInfo.setClassName(className);
    indexerInfo.setPluginName( pluginName );
    indexerInfo.setPluginPath(pluginPath);
    indexerInfo.setInputFeatureNameList(inputFeatureNameList);
    // Replaces the whole property map instead of merging into the current one.
    indexerInfo.setPluginProperties(pluginProperties);
  }

  /**
   * Writes className, pluginName and pluginPath, then inputFeatureNameList as objects with one
   * featureName field each, then pluginProperties as an array of name, value, modify and
   * description objects: the layout that fromJson reads.
   */
  private ObjectNode toJson(PluginInfo pluginInfo) {

    ObjectNode root = JsonNodeFactory.instance.objectNode();
    root.put("className", pluginInfo.getClassName());
    root.put("pluginName", pluginInfo.getPluginName() );
    root.put("pluginPath", pluginInfo.getPluginPath() );

    ArrayNode inputFeatureArray = root.putArray("inputFeatureNameList");
    for( String inputFeatureName : pluginInfo.getInputFeatureNameList() ) {
      ObjectNode inputShardNode = inputFeatureArray.addObject();
      inputShardNode.put("featureName", inputFeatureName);
    }

    ArrayNode propertyArray = root.putArray("pluginProperties");
    Map<String, PropertyValue> pluginProperties = pluginInfo.getPluginProperties();
    // For a HashMap the array order is unspecified; fromJson rebuilds a map keyed by name, so the
    // order is lost on the way back without harm.
    for ( String name : pluginProperties.keySet() ) {
      ObjectNode propertyNode = propertyArray.addObject();
      propertyNode.put("name", name);
      propertyNode.put("value", pluginProperties.get(name).getValue());
      // modify goes out as the string "true" or "false" from getModify, not as a JSON boolean.
      propertyNode.put("modify", pluginProperties.get(name).getModify());
      propertyNode.put("description", pluginProperties.get(name).getDescription());
    }


    return root;
  }

  @Override
  public String toString() {
    // Summary for logs that lists name, class, path and input features but leaves out the
    // properties and the data version.
    StringBuffer stringBuffer = new StringBuffer();

    stringBuffer.append( "\n========Indexer Infomation========\n" );
    stringBuffer.append( "Plugin Name: " ).append( getPluginName() ).append( "\n" );
    stringBuffer.append( "Class Name: ").append( getClassName() ).append( "\n" );
    stringBuffer.append( "Plugin Path: ").append( getPluginPath() ).append( "\n" );
    stringBuffer.append( "Input Feature Name List: ").append( getInputFeatureNameList() ).append( "\n" );

    return stringBuffer.toString();
  }

  /**
   * Needs a root element holding PluginName, ClassName, PluginPath and InputFeatureNameList; those
   * four are required, while PluginProperties is optional.
   */
  @Override
  public void fromXml( InputStream file ) throws PluginInfoException {

    try {
      DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
      // reject DOCTYPE declarations to keep external entities out
      fact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = fact.newDocumentBuilder();
      Document document = builder.parse(file);

      //get plugin info
      Node node = document.getFirstChild();
      // The document must begin directly with its root element: a comment or processing
      // instruction placed before it becomes the first child, fails this cast and ends in the
      // PluginInfoException below.
      Element eNode = (Element)node;
      // getElementsByTagName searches all descendants, not only direct children, and item(0) takes
      // the first match in document order; a missing tag gives a null item, whose
      // NullPointerException becomes the PluginInfoException.
      NodeList nodeList = eNode.getElementsByTagName("PluginName");
      setPluginName(nodeList.item(0).getTextContent());
      nodeList = eNode.getElementsByTagName("ClassName");
      setClassName(nodeList.item(0).getTextContent());
      nodeList = eNode.getElementsByTagName("PluginPath");
      setPluginPath(nodeList.item(0).getTextContent());
      nodeList = eNode.getElementsByTagName("InputFeatureNameList");
      Element eNodeTmp = (Element)nodeList.item(0);
      // Only InputFeatureName elements inside the first InputFeatureNameList count, so an empty
      // list element yields an empty feature list.
      nodeList = eNodeTmp.getElementsByTagName("InputFeatureName");
      List<String> inputFeaturesList = new ArrayList<String>(nodeList.getLength());
      for ( int i = 0; i < nodeList.getLength(); i++ ) {
        inputFeaturesList.add(nodeList.item(i).getTextContent());
      }
      // Unlike fromJson, the setters here run as each tag is read, so a failure further down
      // leaves the name, class, path and features already changed.
      setInputFeatureNameList(inputFeaturesList);

      //get plugin property map
      nodeList = eNode.getElementsByTagName("PluginProperties");
      // Without a PluginProperties element the method returns here and keeps whatever property map
      // this object already had.
      if ( nodeList.getLength() == 0 ) {
        return;
      }

      eNodeTmp = (Element)nodeList.item(0);
      nodeList = eNodeTmp.getElementsByTagName("Property");
      HashMap<String, PropertyValue> map = new HashMap<String, PropertyValue>();
      Element[] mapNode = new Element[nodeList.getLength()];
      for ( int i = 0; i < nodeList.getLength(); i++ ) {
        mapNode[i] = (Element)nodeList.item(i);
        NodeList mapNodePropertyName = mapNode[i].getElementsByTagName("Name");
        NodeList mapNodeValue = mapNode[i].getElementsByTagName("Value");
        NodeList mapNodeModify = mapNode[i].getElementsByTagName("Modify");
        NodeList mapNodeDescription = mapNode[i].getElementsByTagName("Description");
        // Each Property needs Name, Value, Modify and Description children; Boolean.parseBoolean
        // maps "TRUE" to true but "yes" or "1" to false, and an empty Description element gives an
        // empty string.
        PropertyValue propertyValue = new PropertyValue(mapNodeValue.item(0).getTextContent(),
          Boolean.parseBoolean(mapNodeModify.item(0).getTextContent()), mapNodeDescription.item(0).getTextContent());
        // A repeated Name overwrites the earlier entry, so the last Property with that name wins.
        map.put(mapNodePropertyName.item(0).getTextContent(), propertyValue);
      }
      // Replaces the whole map rather than merging into the current properties.
      setPluginProperties(map);
      
    } catch ( Exception e ) {
      // Every failure, whether a parse error, a missing tag or a bad cast, ends here with the same
      // message and no cause attached.
      throw new PluginInfoException("XML file format error");
    }
    
  }

  /**
   * Builds a DOM tree in the layout fromXml reads, then writes it as indented UTF-8 to the file at
   * path, creating or truncating that file.
   */
  @Override
  public void toXml( String path ) throws PluginInfoException {

    try {
      DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = fact.newDocumentBuilder();
      Document document = builder.newDocument();

      //add plugin info
      Element rootElement = document.createElement("PluginInfo");
      document.appendChild(rootElement);

      Element element = document.createElement("PluginName");
      // createTextNode stores the text as it is and the Transformer escapes characters such as <
      // and & on output, so fromXml reads back the same string.
      element.appendChild(document.createTextNode(getPluginName()));
      rootElement.appendChild(element);
      element = document.createElement("ClassName");
      element.appendChild(document.createTextNode(getClassName()));
      rootElement.appendChild(element);
      element = document.createElement("PluginPath");
      element.appendChild(document.createTextNode(getPluginPath()));
      rootElement.appendChild(element);
      element = document.createElement("InputFeatureNameList");
      Element[] nameNode = new Element[getInputFeatureNameList().size()];
      int i = 0;
      // Names are written in list order, so fromXml rebuilds the list in the same order.
      for ( String s : getInputFeatureNameList() ) {
        nameNode[i] = document.createElement("InputFeatureName");
        nameNode[i].appendChild(document.createTextNode(s));
        element.appendChild(nameNode[i]);
        i++;
      }
      rootElement.appendChild(element);

      //add plugin properties
      Map<String, PropertyValue> map = getPluginProperties();
      // The element is written even for an empty map, so fromXml then sets an empty map instead of
      // taking its early return.
      element = document.createElement("PluginProperties");
      // i still holds the feature count from the loop above and must start again at zero to index
      // mapNode.
      i = 0;
      Element[] mapNode = new Element[map.size()];
      Set<Map.Entry<String, PropertyValue>> entrySet = map.entrySet();
      for ( Map.Entry<String, PropertyValue> entry : entrySet ) {
        mapNode[i] = document.createElement("Property");
        Element nodeElement = document.createElement("Name");
        nodeElement.appendChild(document.createTextNode(entry.getKey()));
        Element nodeValue = document.createElement("Value");
        nodeValue.appendChild(document.createTextNode(entry.getValue().getValue()));
        Element nodeModify = document.createElement("Modify");
        // getModify writes "true" or "false", which Boolean.parseBoolean in fromXml reads back to
        // the same flag.
        nodeModify.appendChild(document.createTextNode(entry.getValue().getModify()));
        Element nodeDescription = document.createElement("Description");
        nodeDescription.appendChild(document.createTextNode(entry.getValue().getDescription()));
        mapNode[i].appendChild(nodeElement);
        mapNode[i].appendChild(nodeValue);
        mapNode[i].appendChild(nodeModify);
        mapNode[i].appendChild(nodeDescription);
        element.appendChild(mapNode[i]);
        i++;
      }
      rootElement.appendChild(element);

      //write content into xml file
      TransformerFactory trasFact = TransformerFactory.newInstance();
      Transformer transformer = trasFact.newTransformer();
      DOMSource domSource = new DOMSource(document);
      // The declared encoding must match the UTF-8 OutputStreamWriter below, or the XML
      // declaration would disagree with the bytes actually written.
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // The file is opened only after the whole tree is built, so a failure while building leaves
      // any existing file untouched; the finally block closes the writer even if transform fails.
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
      try {
        StreamResult streamResult = new StreamResult(pw);
        transformer.transform(domSource, streamResult);
      } finally {
        pw.close();
      }
      
    } catch ( Exception e ) {
      // I/O errors, such as a path that cannot be opened, are reported with the same format
      // message as every other failure.
      throw new PluginInfoException("XML file format error");
    }
  }

  @Override
  public PluginType getPluginType() {
    // The type comes from the class itself and is stored in neither the JSON nor the XML form.
    return PluginType.INDEX;
  }
}
