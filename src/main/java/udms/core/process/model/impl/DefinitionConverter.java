/*
 * Converts definitions to and from XML: the fromXml and fromXML methods fill an
 * AnalysisDefinition, IndexDefinition or DIndexDefinition (and, for the first two, a
 * DefinitionState) from a stream, and the toXml methods write one to a file path. Reading parses
 * the stream through fromInit, takes the first element with the type's tag below the root, and
 * passes it to shared helpers that set the common fields, plugin properties, filter, subscription
 * and feature maps. Writing builds a Definition root through toInit, appends the type's elements,
 * and serializes with an indenting UTF-8 Transformer. The fromXml, fromXML and toXml methods log
 * failures instead of throwing, so a read that stops partway leaves the target holding only the
 * fields set before the failure.
 */
package udms.core.process.model.impl;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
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

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import udms.core.DIndex.model.DIndexDefinition;
import udms.core.plugins.api.PropertyValue;
import udms.core.plugins.api.RunMethod;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.taskproducer.impl.TaskFilter;

/**
 * 定义转换器, 提供xml文件和相应Definition相互转换功能
 * 
 *
 */
public class DefinitionConverter {
	/**
	 * Shared by every static method here; it is the only state the class holds.
	 */
	private static Logger logger = Logger.getLogger(DefinitionConverter.class);
	
	/**
	 * Parses the stream and returns its document element as the root element, or null on any parse or
	 * configuration failure.
	 */
	private static Element fromInit(InputStream xmlFile) {
		Element node = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(xmlFile);
			// The root element is the document element, so a DOCTYPE, comment or processing
			// instruction before it is skipped.
			node = document.getDocumentElement();
			return node;
		} catch (Exception e) {
			logger.error("Convert Definition Error");
			return null;
		}
		
	}

	/**
	 * Copies the first DefinitionID, PluginName and CTSName found anywhere below enode into the
	 * definition; an absent tag leaves that field unchanged, so one helper serves all three
	 * definition types, which toInit writes with these same three tags.
	 */
	private static void preProcess(Definition definition ,Element enode) {
		NodeList nodes;
		nodes = enode.getElementsByTagName("DefinitionID");
		if (nodes.getLength() != 0) {
			definition.setDefinitionID(nodes.item(0).getTextContent());
		}
		nodes = enode.getElementsByTagName("PluginName");
		if (nodes.getLength() != 0) {
			definition.setPluginName(nodes.item(0).getTextContent());
		}
		nodes = enode.getElementsByTagName("CTSName");
		if (nodes.getLength() != 0) {
			definition.setCTSName(nodes.item(0).getTextContent());
		}
		
	}
	
	/**
	 * Builds a fresh map from every Property under the first PluginProperties element and replaces
	 * the definition's plugin properties with it; without a PluginProperties element the existing
	 * map is kept. Each Property needs Name, Value, Modify and Description children, otherwise
	 * item(0) is null and the NullPointerException reaches the caller's catch before setPluginProp
	 * runs.
	 */
	private static void getProperties(Definition definition, Element subNode) {
		PropertyValue propertyValue;
		
		NodeList nodes;
		nodes = subNode.getElementsByTagName("PluginProperties");
		if (nodes.getLength() != 0) {
			Element enodep = (Element)nodes.item(0);
			// getElementsByTagName matches descendants at any depth, not only direct children, and
			// returns them in document order.
			nodes = enodep.getElementsByTagName("Property");
			HashMap<String, PropertyValue> pluginProperties = new HashMap<String, PropertyValue>();
			Element[] enodePropertys = new Element[nodes.getLength()];
			for (int i = 0; i < nodes.getLength(); i++) {
				enodePropertys[i] = (Element)nodes.item(i);
				NodeList name2 = enodePropertys[i].getElementsByTagName("Name");
				NodeList value2 = enodePropertys[i].getElementsByTagName("Value");
				NodeList modify2 = enodePropertys[i].getElementsByTagName("Modify");
				NodeList description2 = enodePropertys[i].getElementsByTagName("Description");
				// Modify is true only for text equal to "true" ignoring case, so "TRUE" gives true
				// while "yes", "1" or " true" give false, since no text is trimmed.
				propertyValue = new PropertyValue(value2.item(0).getTextContent(), 
						Boolean.parseBoolean(modify2.item(0).getTextContent()), description2.item(0).getTextContent());
				// A repeated Name keeps the PropertyValue of its last Property, because later puts
				// overwrite earlier ones.
				pluginProperties.put(name2.item(0).getTextContent(), propertyValue);
			}
			definition.setPluginProp(pluginProperties);
		}
	}
	
	/**
	 * Sets the task filter from the first Filter element; only the XML text is uppercased before
	 * it is compared with each constant's toString, so text matching none of the three, or no
	 * Filter element at all, leaves the filter as it was.
	 */
	private static void getFilter(Definition definition, Element subNode) {
		NodeList nodes;
		String filter;
		nodes = subNode.getElementsByTagName("Filter");
		if (nodes.getLength() != 0) {
			filter = nodes.item(0).getTextContent();
			if (filter.toUpperCase().equals(TaskFilter.AND.toString())) {
				definition.setTaskFilter(TaskFilter.AND);
			} else if (filter.toUpperCase().equals(TaskFilter.OR.toString())) {
				definition.setTaskFilter(TaskFilter.OR);
			} else if (filter.toUpperCase().equals(TaskFilter.NO.toString())) {
				definition.setTaskFilter(TaskFilter.NO);
			}
		}
	}
	
	/**
	 * Maps each entry's first PluginFeatureName text to its first CTSFeatureName text, the pair
	 * setFeatureNameMap writes; an entry lacking either child throws a NullPointerException, a
	 * repeated plugin name keeps its last mapping, and an empty list gives an empty map.
	 */
	private static HashMap<String, String> getFeatureNameMap (NodeList nodes) {
		 HashMap<String, String> featureNameMap = new HashMap<String, String>();
				Element[] subNodes = new Element[nodes.getLength()];
				for (int i = 0; i < nodes.getLength(); i++) {
					subNodes[i] = (Element)nodes.item(i);
					NodeList mapNodePluginFeatureName = subNodes[i].getElementsByTagName("PluginFeatureName");
					NodeList mapNodeCTSFeatureName= subNodes[i].getElementsByTagName("CTSFeatureName");
					featureNameMap.put(mapNodePluginFeatureName.item(0).getTextContent(), 
							mapNodeCTSFeatureName.item(0).getTextContent());
					}
		return featureNameMap;
	}
	
	/**
	 * Builds a new Subscription for role and always stores it in state, even when there is no
	 * Subsciption element, in which case setParam and assigNode are never called on it.
	 */
	private static void getSubscription(NodeRoleCgy role, DefinitionState state, Element subNode) {
		Element subscriptionNode;
		int min = 0;
		int max = 0;
		boolean isSingleton = false;
		String[] ipList = null;

		NodeList nodes;
		NodeList nodeMin;
		NodeList nodeMax;
		NodeList nodeIpList;
		NodeList nodeSingleton;
		NodeList nodeParallel;
		nodes = subNode.getElementsByTagName("Subsciption");
		Subscription subscription = new Subscription(role);
		if (nodes.getLength() != 0) {
			subscriptionNode = (Element)nodes.item(0);
			nodeSingleton = subscriptionNode.getElementsByTagName("Singleton");
			// The Singleton child is required once Subsciption exists; only text equal to "true"
			// ignoring case makes the subscription a singleton.
			isSingleton = Boolean.parseBoolean(nodeSingleton.item(0).getTextContent());
			nodeParallel = subscriptionNode.getElementsByTagName("Parallel");
			// Min and Max are taken from the first matches anywhere under the subscription, so
			// every pass reads the same values; with no Parallel element both stay 0 when passed
			// to setParam, and text that is not a plain integer makes parseInt throw to the
			// caller.
			for (int j = 0; j < nodeParallel.getLength(); j++) {
				nodeMin = subscriptionNode.getElementsByTagName("Min");
				min = Integer.parseInt(nodeMin.item(0).getTextContent());
				nodeMax = subscriptionNode.getElementsByTagName("Max");
				max = Integer.parseInt(nodeMax.item(0).getTextContent());
			}
			subscription.setParam(min, max, isSingleton);
			// Ip elements are collected at any depth, so they are found inside IpList as
			// setSubscription writes them; zero Ip elements passes an empty array to assigNode.
			nodeIpList = subscriptionNode.getElementsByTagName("Ip");
			ipList = new String[nodeIpList.getLength()];
			for (int k = 0; k < nodeIpList.getLength(); k++) {
				ipList[k] = nodeIpList.item(k).getTextContent();
			}
			subscription.assigNode(ipList);
		} 
		state.setSubscription(subscription);
	}
	
	/**
	 * Reads the feature name map under tag1 (entries tagged tag2) into the
	 * output map of ad if tag1 contains "Out", otherwise into its input map.
	 */
	public static void getFeatureNameMap(AnalysisDefinition ad,Element subNode,String tag1,String tag2){
		NodeList nodes;
		nodes = subNode.getElementsByTagName(tag1);
		if (nodes.getLength() != 0) {
			Element enodei = (Element)nodes.item(0);
			nodes = enodei.getElementsByTagName(tag2);
			// With the tags used in this class, "InputFeatureNameMap" has no "Out" and fills the
			// input map while "OutputFeatureNameMap" fills the output map; without a tag1 element
			// neither map is changed.
			if(tag1.contains("Out"))
				ad.setOutputFeatureNameMap(getFeatureNameMap(nodes));
			else
				ad.setInputFeatureNameMap(getFeatureNameMap(nodes));
		}
	}
	
	/**
	 * 从xml文件返回AnalysisDefinition和DefinitionState
	 * 
	 * @param xmlFile xml文件输入流
	 * @param ad AnalysisDefinition
	 * @param state DefinitionState
	 */
	public static void fromXml(InputStream xmlFile, AnalysisDefinition ad, DefinitionState state) {
		Element root;
		Element subNode;
		NodeList nodes;
		
		try {
			root = fromInit(xmlFile);
			// getElementsByTagName searches only below root, so AnalysisDefinition must be a
			// descendant, as in the Definition/AnalysisDefinition layout toInit writes. If parsing
			// failed root is null, and a missing element makes subNode null; either way the
			// NullPointerException is logged below before any field is set.
			nodes = root.getElementsByTagName("AnalysisDefinition");
			subNode = (Element)nodes.item(0);
			preProcess(ad, subNode);
			
			nodes = subNode.getElementsByTagName("RunMethod");
			if (nodes.getLength() != 0) {
				// valueOf needs the exact constant name with no surrounding whitespace; other text
				// throws IllegalArgumentException, which skips properties, filter, subscription
				// and both feature maps.
				ad.setRunMethod(RunMethod.valueOf(nodes.item(0).getTextContent()));
			}
			getProperties(ad, subNode);
			
			getFilter(ad, subNode);
			// The state receives a subscription tagged with the analyzer role.
			getSubscription(NodeRoleCgy.ANALYZER, state, subNode);
			getFeatureNameMap(ad, subNode, "InputFeatureNameMap","InputFeature");
			getFeatureNameMap(ad, subNode, "OutputFeatureNameMap","OutputFeature");
			
		} catch (Exception e) {
			// Of the three readers only this one passes the exception itself to the logger, so its
			// stack trace is kept.
			logger.error("Convert analysis definition fail", e);
			return;
		}
		
	}

	/**
	 * 从xml文件返回IndexDefinition和DefinitionState
	 * 
	 * @param xmlFile xml文件输入流
	 * @param id IndexDefinition
	 * @param state DefinitionState
	 */
	public static void fromXml(InputStream xmlFile, IndexDefinition id, DefinitionState state) {
		Element root;
		Element subNode;
		NodeList nodes;
		
		try {
			 
			root = fromInit(xmlFile);
			// Same lookup as the analysis reader with IndexDefinition as the type tag; this reader
			// sets no run method and no feature name maps, and its subscription carries the
			// indexer role.
			nodes = root.getElementsByTagName("IndexDefinition");
			subNode = (Element)nodes.item(0);
			preProcess(id, subNode);
			
			getProperties(id, subNode);
			
			getFilter(id, subNode);
			getSubscription(NodeRoleCgy.INDEXER, state, subNode);
			{
				//get input feature names
				NodeList inputFeatureNodes = subNode.getElementsByTagName("InputFeatures");
				if (inputFeatureNodes.getLength() != 0)
				{
					NodeList featureNodes = ((Element)inputFeatureNodes.item(0)).getElementsByTagName("FeatureName");
					List<String> inputFeaturesList = new ArrayList<String>(featureNodes.getLength());
					for (int i = 0; i < featureNodes.getLength(); i++)
						inputFeaturesList.add(featureNodes.item(i).getTextContent().trim());
					// When InputFeatures is absent the previous input feature list stays in place.
					id.setInputFeatures(inputFeaturesList);
				}
			}
			
		} catch (Exception e) {
			logger.error("Convert index definition fail");
			return;
		}
		
	}

	public static void fromXML(InputStream xmlFile, DIndexDefinition did) {
		Element root;
		Element subNode;
		NodeList nodes;
		try {
			root = fromInit(xmlFile);
			// Reads no Filter and no Subsciption and touches no DefinitionState; each tag below is
			// optional, and a missing one leaves that field unchanged.
			nodes = root.getElementsByTagName("DIndexDefinition");
			subNode = (Element)nodes.item(0);
			preProcess(did, subNode);
			
			nodes = subNode.getElementsByTagName("IndexWriterName");
			if (nodes.getLength() != 0) {
				did.setIndexWriterName(nodes.item(0).getTextContent());
			}
			nodes = subNode.getElementsByTagName("ShardDeciderName");
			if (nodes.getLength() != 0) {
				did.setShardDeciderName(nodes.item(0).getTextContent());
			}
			nodes = subNode.getElementsByTagName("QueryClientName");
			if (nodes.getLength() != 0) {
				did.setQueryClientName(nodes.item(0).getTextContent());
			}
			nodes = subNode.getElementsByTagName("SearchServerName");
			if (nodes.getLength() != 0) {
				did.setSearcherServerName(nodes.item(0).getTextContent());
			}
			nodes = subNode.getElementsByTagName("ShardLimit");
			if (nodes.getLength() != 0) {
				// A value that does not parse throws and skips every later tag in this method;
				// parseInt below does not trim, so whitespace there throws too.
				did.setShardLimit(Double.parseDouble(nodes.item(0).getTextContent()));
			}
			nodes = subNode.getElementsByTagName("CommitShardSize");
			if (nodes.getLength() != 0) {
				did.setCommitShardSize(Double.parseDouble(nodes.item(0).getTextContent()));
			}
			nodes = subNode.getElementsByTagName("UpdateSize");
			if (nodes.getLength() != 0) {
				did.setUpdateSize(Integer.parseInt(nodes.item(0).getTextContent()));
			}
			nodes = subNode.getElementsByTagName("DeleteSize");
			if (nodes.getLength() != 0) {
				did.setDeleteSize(Integer.parseInt(nodes.item(0).getTextContent()));
			}
			// Plugin properties are read between the size settings and the timing values, so a
			// Property missing a child stops RefreshTime, UploadTime and the feature map from
			// being read.
			getProperties(did, subNode);
			
			nodes = subNode.getElementsByTagName("RefreshTime");
			if (nodes.getLength() != 0) {
				did.setRefreshTime(Integer.parseInt(nodes.item(0).getTextContent()));
			}
			nodes = subNode.getElementsByTagName("UploadTime");
			if (nodes.getLength() != 0) {
				did.setUploadTime(Integer.parseInt(nodes.item(0).getTextContent()));
			}
			// InputFeatureMap takes precedence; the other layout is tried only when no
			// InputFeatureMap element exists anywhere below subNode.
			nodes = subNode.getElementsByTagName("InputFeatureMap");
			String entryTag = "InputFeature";
			if (nodes.getLength() == 0) {
				// toXml writes the map as IndexFeatureMap with IndexFeature entries.
				nodes = subNode.getElementsByTagName("IndexFeatureMap");
				entryTag = "IndexFeature";
			}
			if (nodes.getLength() != 0) {
				Element enodei = (Element)nodes.item(0);
				// Each entry needs InputFeatureName and IndexFeatureName children. A
				// repeated input name keeps the last mapping.
				nodes = enodei.getElementsByTagName(entryTag);
				HashMap<String, String> featureNameMap = new HashMap<String, String>();
				Element[] subNodes = new Element[nodes.getLength()];
				for (int i = 0; i < nodes.getLength(); i++) {
					subNodes[i] = (Element)nodes.item(i);
					NodeList mapNodePluginFeatureName = subNodes[i].getElementsByTagName("InputFeatureName");
					NodeList mapNodeCTSFeatureName= subNodes[i].getElementsByTagName("IndexFeatureName");
					featureNameMap.put(mapNodePluginFeatureName.item(0).getTextContent(), 
							mapNodeCTSFeatureName.item(0).getTextContent());
					}
				did.setInputFeatureMap(featureNameMap);
			}
			
		} catch (Exception e) {
			logger.error("Convert index definition fail");
			return;
		}
	}
	
	
	/**
	 * Writes one Property per plugin property entry with Name, Value, Modify and Description
	 * children, the layout getProperties reads; entries follow the map's iteration order, and an
	 * empty map gives an empty PluginProperties element.
	 */
	private static void setProperties(Definition definition, Element aDefinition, Document document) {
		Map<String, PropertyValue> pluginProp = definition.getPluginProp();
		Element pluginProperties = document.createElement("PluginProperties");
		
		Element[] pluginProperty = new Element[pluginProp.size()];
		int i = 0;
		Set<Entry<String,PropertyValue>> entrySet = pluginProp.entrySet();
		for (Entry<String, PropertyValue> entry : entrySet) {
			pluginProperty[i] = document.createElement("Property");
			Element propertyName = document.createElement("Name");
			propertyName.appendChild(document.createTextNode(entry.getKey()));
			Element value = document.createElement("Value");
			value.appendChild(document.createTextNode(entry.getValue().getValue()));
			Element modify = document.createElement("Modify");
			modify.appendChild(document.createTextNode(entry.getValue().getModify()));
			Element description = document.createElement("Description");
			description.appendChild(document.createTextNode(entry.getValue().getDescription()));
			
			pluginProperty[i].appendChild(propertyName);
			pluginProperty[i].appendChild(value);
			pluginProperty[i].appendChild(modify);
			pluginProperty[i].appendChild(description);
			pluginProperties.appendChild(pluginProperty[i]);
			i++;
		}
		aDefinition.appendChild(pluginProperties);
	}

	/**
	 * The Filter element is always appended; a null task filter leaves it without text.
	 */
	private static void setFilter(Definition definition, Element aDefinition,Document document) {
		Element filter = document.createElement("Filter");
		TaskFilter taskFilter = definition.getTaskFilter();
		if (taskFilter != null) {
			filter.appendChild(document.createTextNode(taskFilter.toString()));
		}
		aDefinition.appendChild(filter);
	}
	
	/**
	 * Creates the document element Definition, puts a child named tag under it holding
	 * DefinitionID, PluginName and CTSName, and returns that child for the caller to extend. A
	 * Document holds only one document element, so this runs once per new Document. On an
	 * exception it logs and returns null, and the caller's next appendChild on the result throws
	 * into the caller's catch.
	 */
	private static Element toInit(Definition definition, Document document, String tag) {
		Element root;
		Element aDefinition;
		Element definitionID;
		Element pluginName;
		Element ctsName;
		try {
			root = document.createElement("Definition");
			document.appendChild(root);
			aDefinition = document.createElement(tag);
			root.appendChild(aDefinition);
			
			definitionID = document.createElement("DefinitionID");
			definitionID.appendChild(document.createTextNode(definition.getDefinitionID()));
			aDefinition.appendChild(definitionID);
			
			pluginName = document.createElement("PluginName");
			pluginName.appendChild(document.createTextNode(definition.getPluginName()));
			aDefinition.appendChild(pluginName);
			
			ctsName = document.createElement("CTSName");
			ctsName.appendChild(document.createTextNode(definition.getCTSName()));
			aDefinition.appendChild(ctsName);
			return aDefinition;	
		} catch (Exception e) {
			logger.error("New Document Builder Fail");
			return null;
		}
		
	}
	
	/**
	 * Writes each entry of the chosen map as a tag2 element holding PluginFeatureName and
	 * CTSFeatureName under one tag1 element. A tag1 containing "Input" selects the input map and
	 * any other the output map, which agrees with the reader's "Out" test for the two tags this
	 * class uses.
	 */
	private static void setFeatureNameMap(AnalysisDefinition ad, Document document, 
			Element aDefinition, String tag1, String tag2) {
		Map<String, String> featureNameMap = null;
		
		if (tag1.contains("Input")) {
			featureNameMap = ad.getInputFeatureNameMap();
		} else {
			featureNameMap = ad.getOutputFeatureNameMap();
		}
			
		Element inputFeatureNames = document.createElement(tag1);
		
		Element[] inputFeatureName = new Element[featureNameMap.size()];
		int i = 0;
		Set<Entry<String, String>> inputEntrySet = featureNameMap.entrySet();
		for (Entry<String, String> entry : inputEntrySet) {
			inputFeatureName[i] = document.createElement(tag2);
			Element pluginFeatureName = document.createElement("PluginFeatureName");
			pluginFeatureName.appendChild(document.createTextNode(entry.getKey()));
			Element ctsFeatureName = document.createElement("CTSFeatureName");
			ctsFeatureName.appendChild(document.createTextNode(entry.getValue()));
			
			inputFeatureName[i].appendChild(pluginFeatureName);
			inputFeatureName[i].appendChild(ctsFeatureName);
			inputFeatureNames.appendChild(inputFeatureName[i]);
			i++;
		}
		aDefinition.appendChild(inputFeatureNames);
	}
	
	/**
	 * Writes Singleton, Parallel with Min and Max, and IpList with one Ip per destination under
	 * Subsciption, the spelling and layout getSubscription reads.
	 */
	private static void setSubscription(DefinitionState state, Element aDefinition, Document document) {
		Subscription subscription = state.getSubscription();
		Element pluginProperties = document.createElement("Subsciption");
		
		Element eSingleton = document.createElement("Singleton");
		eSingleton.appendChild(document.createTextNode(String.valueOf(subscription.isSingleton())));
		Element eParallel = document.createElement("Parallel");
		Element eMin = document.createElement("Min");
		Element eMax = document.createElement("Max");
		eMin.appendChild(document.createTextNode(String.valueOf(subscription.getMinParallm())));
		eMax.appendChild(document.createTextNode(String.valueOf(subscription.getMaxParallm())));
		eParallel.appendChild(eMin);
		eParallel.appendChild(eMax);
		Element eIplist = document.createElement("IpList");
		Set<String> ips = subscription.getDestinations();
		for (Object ip : ips.toArray()) {
			Element eIps = document.createElement("Ip");
			eIps.appendChild(document.createTextNode((String)ip));
			eIplist.appendChild(eIps);
		}
		
		pluginProperties.appendChild(eSingleton);
		pluginProperties.appendChild(eParallel);
		pluginProperties.appendChild(eIplist);
		
		aDefinition.appendChild(pluginProperties);	
	}
	
	/**
	 * Writes the definition to path. Exceptions are logged here and not rethrown, as for the other
	 * definition types.
	 */
	public static void toXml(AnalysisDefinition ad, String path) {
		Element root;
		DocumentBuilderFactory fact;
		try {
			fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document document = builder.newDocument();
		
			// Elements are appended in this order, but the reader looks each tag up by name, so
			// their order in the file does not matter to fromXml.
			root = toInit(ad, document, "AnalysisDefinition");
			Element runMethod = document.createElement("RunMethod");
			// toString is written so that fromXml's RunMethod.valueOf can read it back, which
			// holds when toString returns the constant name; a null run method throws and is
			// logged below.
			runMethod.appendChild(document.createTextNode(ad.getRunMethod().toString()));
			root.appendChild(runMethod);
			
			setProperties(ad, root, document);
			setFilter(ad, root, document);
			setFeatureNameMap(ad, document, root, "InputFeatureNameMap", "InputFeature");
			setFeatureNameMap(ad, document, root, "OutputFeatureNameMap", "OutputFeature");
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer(); 
			DOMSource source = new DOMSource(document);  
			// ENCODING sets the charset named in the XML declaration, while the bytes are encoded
			// by the UTF-8 OutputStreamWriter below, so the two must name the same charset.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes"); 
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); 
			
			// FileOutputStream replaces any existing file at path; the finally block closes the
			// writer even when transform throws, and closing the PrintWriter flushes its buffered
			// text to the file.
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
			try {
				StreamResult result = new StreamResult(pw);  
				transformer.transform(source, result); 
			} finally {
				pw.close();
			}
			
		} catch (Exception e) {
			logger.error("Write analysis definition fail", e);
		}
		
	}
	
	public static void toXml(IndexDefinition id, String path) {
		Element root;
		DocumentBuilderFactory fact;
		try {
			fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document document = builder.newDocument();
			
			root = toInit(id, document, "IndexDefinition");
			
			setProperties(id, root, document);
			setFilter(id, root, document);
			
			// List of input feature names
			List<String> inputFeatures = id.getInputFeatures();
			// A null list throws and is logged by the catch; an empty list writes an empty
			// InputFeatures element, which the reader turns into an empty list.
			Element inputFeatureList = document.createElement("InputFeatures");
			for (String inputFeature : inputFeatures) {
				Element inputFeatureNode = document.createElement("FeatureName");
				inputFeatureNode.setTextContent(inputFeature);
				inputFeatureList.appendChild(inputFeatureNode);
			}
			root.appendChild(inputFeatureList);
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer(); 
			DOMSource source = new DOMSource(document);
			
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes"); 
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); 
			
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
			try {
				StreamResult result = new StreamResult(pw);
				transformer.transform(source, result);
			} finally {
				pw.close();
			}
			
		} catch (Exception e) {
			logger.error("Write index definition fail", e);
		}
		
	}
	
	public static void toXml(DIndexDefinition did, String path) {
		Element root;
		DocumentBuilderFactory fact;
		try {
			fact = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = fact.newDocumentBuilder();
			Document document = builder.newDocument();
		
			root = toInit(did, document, "DIndexDefinition");
			Element indexWriterName = document.createElement("IndexWriterName");
			indexWriterName.appendChild(document.createTextNode((did.getIndexWriterName())));
			root.appendChild(indexWriterName);
			Element shardDeciderName = document.createElement("ShardDeciderName");
			shardDeciderName.appendChild(document.createTextNode((did.getShardDeciderName())));
			root.appendChild(shardDeciderName);
			Element queryClientName = document.createElement("QueryClientName");
			queryClientName.appendChild(document.createTextNode((did.getQueryClientName())));
			root.appendChild(queryClientName);
			Element searchServerName = document.createElement("SearchServerName");
			searchServerName.appendChild(document.createTextNode((did.getSearcherServerName())));
			root.appendChild(searchServerName);
			Element shardLimit = document.createElement("ShardLimit");
			// Numbers become text by string concatenation, so a double 0.5 is written as "0.5",
			// which fromXML reads back with Double.parseDouble.
			shardLimit.appendChild(document.createTextNode((did.getShardLimit()) + ""));
			root.appendChild(shardLimit);
			Element commitShardSize = document.createElement("CommitShardSize");
			commitShardSize.appendChild(document.createTextNode((did.getCommitShardSize()) + ""));
			root.appendChild(commitShardSize);
			Element updateSize = document.createElement("UpdateSize");
			updateSize.appendChild(document.createTextNode((did.getUpdateSize()) + ""));
			root.appendChild(updateSize);
			Element deleteSize = document.createElement("DeleteSize");
			deleteSize.appendChild(document.createTextNode((did.getDeleteSize()) + ""));
			root.appendChild(deleteSize);
			Element refreshTime = document.createElement("RefreshTime");
			refreshTime.appendChild(document.createTextNode((did.getRefreshTime()) + ""));
			root.appendChild(refreshTime);
			Element uploadTime = document.createElement("UploadTime");
			uploadTime.appendChild(document.createTextNode((did.getUploadTime()) + ""));
			root.appendChild(uploadTime);
			
			// Properties follow UploadTime here, while fromXML reads them before RefreshTime; the
			// order does not matter to the reader because each tag is looked up by name.
			setProperties(did, root, document);
			
			Map<String, String> featureNameMap = null;
			featureNameMap = did.getInputFeatureMap();
				
			// The map is written as IndexFeatureMap with IndexFeature entries holding
			// InputFeatureName and IndexFeatureName, which fromXML accepts when no InputFeatureMap
			// element is present; a null map throws and is logged by the catch.
			Element inputFeatureNames = document.createElement("IndexFeatureMap");
			
			Element[] inputFeatureName = new Element[featureNameMap.size()];
			int i = 0;
			Set<Entry<String, String>> inputEntrySet = featureNameMap.entrySet();
			for (Entry<String, String> entry : inputEntrySet) {
				inputFeatureName[i] = document.createElement("IndexFeature");
				Element pluginFeatureName = document.createElement("InputFeatureName");
				pluginFeatureName.appendChild(document.createTextNode(entry.getKey()));
				Element ctsFeatureName = document.createElement("IndexFeatureName");
				ctsFeatureName.appendChild(document.createTextNode(entry.getValue()));
				
				inputFeatureName[i].appendChild(pluginFeatureName);
				inputFeatureName[i].appendChild(ctsFeatureName);
				inputFeatureNames.appendChild(inputFeatureName[i]);
				i++;
			}
			root.appendChild(inputFeatureNames);
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer(); 
			DOMSource source = new DOMSource(document);  
			
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes"); 
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); 
			
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
			try {
				StreamResult result = new StreamResult(pw);  
				transformer.transform(source, result); 
			} finally {
				pw.close();
			}
			
		} catch (Exception e) {
			logger.error("Write DIndex definition fail", e);
		}
		
	}
}
