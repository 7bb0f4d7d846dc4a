package udms.core.search.impl;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps indexer names to searcher names read from an XML file.
 */
public class PluginMapping {
	/*owned variables*/
	private final static Logger LOGGER = Logger.getLogger(PluginMapping.class);
	private Map<String, String> pluginMappingMap = new HashMap<String, String>();
	
	public PluginMapping(String confPath){
		try{
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the mapping file
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fact.setExpandEntityReferences(false);
			DocumentBuilder builder = fact.newDocumentBuilder();
			FileInputStream in = new FileInputStream(new File(confPath));
			Document document;
			try{
				document = builder.parse(in);
			}finally{
				in.close();
			}
			
			NodeList nodeList = document.getElementsByTagName("PluginMapping");
			// Only the first PluginMapping element is read.
			Element enode = (Element) nodeList.item(0);
			NodeList enrtyNodeList = enode.getElementsByTagName("MappingEntry");
			Element[] elementList = new Element[enrtyNodeList.getLength()];
			
			for(int i=0; i<enrtyNodeList.getLength(); i++){
				elementList[i] = (Element) enrtyNodeList.item(i);
				NodeList mapNodePluginFeatureName = elementList[i].getElementsByTagName("Indexer");
				NodeList mapNodeCTSFeatureName = elementList[i].getElementsByTagName("Searcher");
				// Uses the first Indexer and Searcher of each entry. A repeated Indexer keeps the
				// Searcher of its last entry.
				pluginMappingMap.put(mapNodePluginFeatureName.item(0).getTextContent(),
						mapNodeCTSFeatureName.item(0).getTextContent());
			}
		}catch (Exception e){
			// Any failure leaves the map empty or partly filled, and the exception is logged.
			LOGGER.error("load pluginMapping file failed!", e);
		}
	}
	
	/**
	 * @param indexerName Indexer File Name in mapping list.
	 * @return the mapped Searcher name, or null if there is none
	 */
	public String getSearcherName(String indexerName){
		return pluginMappingMap.get(indexerName);
	}
	
	@Override
	public String toString(){
		return pluginMappingMap.toString();
	}
}
