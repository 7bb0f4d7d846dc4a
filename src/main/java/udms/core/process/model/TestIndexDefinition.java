/*
 * Checks IndexDefinition's JSON methods. Two builds of the shared index fixture must serialize to
 * the same bytes, and a round trip through fromJson must give the same toString. A null plugin
 * property map or a null CTS name must raise the expected exceptions.
 */
package udms.core.process.model;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

import udms.core.process.model.impl.IndexDefinition;
import udms.core.utils.json.JsonFormatException;

public class TestIndexDefinition {

	/**
	 * An instance field, so JUnit builds it again for each test method.
	 */
	private IndexDefinition _idef=TestDefinitionConverter.newIndexDefinition();
	private Logger _log = Logger.getLogger(TestIndexDefinition.class);
	
	@Test(expected = NullPointerException.class)
	public void test_toJson_1(){
		IndexDefinition id=new IndexDefinition();
		id.setPluginProp(null);
		id.toJson();
	}
	
	@Test
	public void test_toJson_2(){
		IndexDefinition id = TestDefinitionConverter.newIndexDefinition();
		
		byte[] json1 = id.toJson();
		byte[] json2 = _idef.toJson();
		_log.info(json1.length);
		_log.info(json2.length);
		// Lengths are compared first so the loop below cannot index past json2.
		Assert.assertTrue("the length of json byte is not equal!",json1.length == json2.length);
		
		for(int i=0;i<json1.length;i++){
			Assert.assertTrue("the json byte is not equal!",json1[i] == json2[i]);
		}
		
		
	}

	@Test(expected=JsonFormatException.class)
	public void test_fromJson_1(){
		IndexDefinition id = new IndexDefinition();
		id.setCTSName(null);
		// toJson must succeed with a null CTS name; only the fromJson call is expected to throw
		// JsonFormatException.
		byte[] jsonBytes = id.toJson();
		id.fromJson(jsonBytes);
	}
	
	@Test
	public void test_fromJson_2(){
		IndexDefinition id = new IndexDefinition();
		
		id.fromJson(_idef.toJson());
		// Compares toString output rather than calling equals.
		Assert.assertEquals(id.toString(), _idef.toString());
	}
}
