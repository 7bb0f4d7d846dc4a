/*
 * Builds three fixed definitions (analysis, index and distributed index), stores them in static
 * fields once before any test runs, and checks DefinitionConverter's XML reading and writing
 * against them. JUnit runs only the two methods marked @Test. testFromXML_DIndex_1 parses a
 * classpath XML file into a DIndexDefinition and prints it. testToXML_DIndex writes _didef as XML
 * into the class's "test/" resource directory. Relative names given to getResource resolve under
 * this class's package directory.
 */
package udms.core.process.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.DIndex.model.DIndexDefinition;
import udms.core.plugins.api.PropertyValue;
import udms.core.plugins.api.RunMethod;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.DefinitionConverter;
import udms.core.process.model.impl.IndexDefinition;

public class TestDefinitionConverter {

	private Logger _log = Logger.getLogger(TestDefinitionConverter.class);
	
	private static AnalysisDefinition _adef = null;
	private static IndexDefinition _idef = null;
	private static DIndexDefinition _didef = null;
	
	/**
	 * testFromXML_Analysis_2 compares the parsed FrameExtractor_Definition.xml with this object
	 * using equals, so every value set here must match that file.
	 */
	public static AnalysisDefinition newAnalysisDefinition(){
		
		AnalysisDefinition ad=new AnalysisDefinition();
		
		ad.setCTSName("VideoUtil:videoDB");
		ad.setDefinitionID("Analysis_FrameExtractor");
		ad.setPluginName("FrameExtractor");
		
		
		//运行方式
		ad.setRunMethod(RunMethod.valueOf("LOCAL"));
		
		//传入FeatureName
		Map<String,String> inputMap=new HashMap<>();
		inputMap.put("video","video");
		ad.setInputFeatureNameMap(inputMap);
		//传出FeatureName
		Map<String,String> outputMap=new HashMap<>();
		// Each output entry maps a key to a name, e.g. "link" to "frame_image", while the single
		// input entry maps "video" to itself.
		outputMap.put("link","frame_image");
		outputMap.put("abstract", "abstract");
		ad.setOutputFeatureNameMap(outputMap);

		Map<String, PropertyValue> properties = new HashMap<>();
		Boolean _mustReplicatedOnLocal = true;
		// The property value is passed as a string, so frameNum holds "20" and time holds "1";
		// both properties share the same flag, true.
		PropertyValue p = new PropertyValue(String.valueOf(20),_mustReplicatedOnLocal,"the number of abstract frame");
		properties.put("frameNum", p);
		PropertyValue p1 = new PropertyValue(String.valueOf(1),_mustReplicatedOnLocal,"time flag");
		properties.put("time", p1);

		ad.setPluginProp(properties);
		return ad;
	}

	
	
	
	public static DIndexDefinition newDIndexDefinition(){
		DIndexDefinition definition = new DIndexDefinition();
		
		definition.setCTSName("TextUtil:textDB");
		definition.setDefinitionID("DIndex_FullText_Indexer");
		definition.setShardDeciderName("udms.core.DIndex.model.DefaultShardDecider");
		definition.setIndexWriterName("udms.core.DIndex.writer.LuceneIndexWriter");
		definition.setSearcherServerName("udms.core.DIndex.server.DefaultSearchNodeServer");
		definition.setQueryClientName("udms.core.DIndex.index.impl.lucene.DLuceneClient");
		
		definition.setCommitShardSize(16);
		definition.setShardLimit(64);
		
		definition.setUpdateSize(100);
		definition.setDeleteSize(100);
		// Both times are written as products: 30*60 gives 1800 and 15*60 gives 900.
		definition.setUploadTime(30*60);
		definition.setRefreshTime(15*60);
		
		return definition;
		
		
	}
	
	
	
	/**
	 * TestIndexDefinition calls this twice and expects byte-identical JSON, so the result must
	 * depend only on these constant values.
	 */
	public static IndexDefinition newIndexDefinition(){
		IndexDefinition id=new IndexDefinition();
		
		id.setCTSName("sozju2:webpage");
		id.setDefinitionID("Index_Lucene_Definition");
		id.setPluginName("LuceneIndexer");
		List<String> inputs = new ArrayList<String>();
		inputs.add("sozju2:parseText");
		inputs.add("sozju2:title");
		inputs.add("sozju2:anchors");
		id.setInputFeatures(inputs);
		Map<String, PropertyValue> properties = new HashMap<>();
		Boolean _mustReplicatedOnLocal = true;
		PropertyValue p = new PropertyValue("/TestIndexer2",_mustReplicatedOnLocal,"this is a url");
		properties.put("url", p);
		id.setPluginProp(properties);
		return id;
	}
	
	@BeforeClass
	public static void init(){
		// All three fixtures are built before any test method runs.
		_adef = newAnalysisDefinition();
		_idef = newIndexDefinition();
		_didef = newDIndexDefinition();
	}
	
	public void testFromXML_Analysis_1() throws FileNotFoundException{
		
		AnalysisDefinition ad = new AnalysisDefinition();
		DefinitionState state = new DefinitionState();
		// The path is resolved against the working directory rather than the classpath, and the
		// parsed result is not checked.
		DefinitionConverter.fromXml(new FileInputStream("test/definition.xml"),ad,state);
		
	}
	public void testToXML_Analysis(){
		// getResource returns null when the directory is not on the classpath, and url.getPath()
		// then throws NullPointerException.
		URL url = TestDefinitionConverter.class.getResource("test/");
		
		DefinitionConverter.toXml(_adef, url.getPath()+"Analysis_Definition.xml");
	}
	
	public void testFromXML_Analysis_2() throws FileNotFoundException{
		AnalysisDefinition ad = new AnalysisDefinition();
		URL url = TestDefinitionConverter.class.getResource("test/FrameExtractor_Definition.xml");
		_log.info(url.getPath());
		DefinitionState state = new DefinitionState();
		DefinitionConverter.fromXml(new FileInputStream(url.getPath()),ad,state);

		_log.info(ad);
		_log.info(_adef);
		// The check passes only if AnalysisDefinition.equals finds every parsed field equal to the
		// fixture.
		Assert.assertTrue("convert from xml file successful!",ad.equals(_adef));
	}
	
	public void testFromXML_Analysis_3() throws FileNotFoundException{
		AnalysisDefinition ad = new AnalysisDefinition();
		URL url = TestDefinitionConverter.class.getResource("test/FrameExtractor_Definition_Error.xml");
		DefinitionState state = new DefinitionState();
		DefinitionConverter.fromXml(new FileInputStream(url.getPath()),ad,state);
		// The error file is still expected to parse, but into a definition that differs from
		// _adef.
		Assert.assertFalse("convert from error definition sucess",ad.equals(_adef));
		_log.info(ad);
	}
	
	public void testFromXML_Index_1() throws FileNotFoundException{
		AnalysisDefinition ad = new AnalysisDefinition();
		DefinitionState state = new DefinitionState();
		DefinitionConverter.fromXml(new FileInputStream(new File("D:/2.0/new/Cedd_AnalysisdefinitionNEWWWWWWWWWWWWWWWWWWWWW.xml")),ad,state);
		DefinitionConverter.toXml(ad,"d:/1.txt");
	}
	
	@Test
	public void testFromXML_DIndex_1() throws FileNotFoundException{
		URL url = TestDefinitionConverter.class.getResource("test/Test_DIndexDefinition.xml");
		
		DIndexDefinition did=new DIndexDefinition();
		System.out.println(url.getPath());
		FileInputStream fin = new FileInputStream(url.getPath());
		
		
		// This two-argument overload, fromXML, takes no DefinitionState, unlike the fromXml calls
		// above.
		DefinitionConverter.fromXML(fin,did);
		System.out.println(did);
		
		
	}
	
	
	@Test
	public void testToXML_DIndex(){
		URL url = TestDefinitionConverter.class.getResource("test/");
		System.out.println(url.getPath());
		// Writes into the resource directory that was resolved at run time, so the output file
		// lands beside the test inputs.
		DefinitionConverter.toXml(_didef,url.getPath()+"DIndex_Definition.xml");
		
		
	}
	
	public void testToXML_Index(){
		URL url = TestDefinitionConverter.class.getResource("test/");
		DefinitionConverter.toXml(_idef,url.getPath()+"Index_Definition.xml");
	}
}
