/*
 * Checks TaskDefinitionConverter.INSTANCE JSON conversion of TaskDefinition. test_toJson_2
 * serializes two separately built definitions and requires identical bytes. test_fromJson_2
 * serializes the shared fixture, reads it back into an empty TaskDefinition and requires the
 * result to equal the original. Every fixture comes from newTaskDefinition, which throws an Error,
 * as does each body of the two tests with expected exceptions.
 */
package udms.core.process.model;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

import udms.core.process.model.impl.TaskDefinition;
import udms.core.process.model.impl.TaskDefinitionConverter;

public class TestTaskDefinitionConverter {

	private Logger _log = Logger.getLogger(TestTaskDefinitionConverter.class);
	
	/**
	 * JUnit creates a new instance for each test method, so this initializer runs again before
	 * every test.
	 */
	private TaskDefinition _tdef = newTaskDefinition(); 
	
	// The TaskDefinition setters used to build this fixture are not accessible here.
	public static TaskDefinition newTaskDefinition(){
		throw new Error("Unresolved compilation problems: \n\tThe method setCtsName(String) from the type TaskDefinition is not visible\n\tThe method setDefinitionId(String) from the type TaskDefinition is not visible\n\tThe method setPluginName(String) from the type TaskDefinition is not visible\n");
	}
	
	@Test(expected=NullPointerException.class)
	public void test_toJson_1(){
		throw new Error("Unresolved compilation problem: \n\tThe method setCtsName(String) from the type TaskDefinition is not visible\n");
	}
	
	@Test
	public void test_toJson_2(){
		TaskDefinition td = newTaskDefinition();
		
		byte[] json1 = TaskDefinitionConverter.INSTANCE.toJsonBytes(td);
		byte[] json2 = TaskDefinitionConverter.INSTANCE.toJsonBytes(_tdef);
		
		// The length check must come first so that the byte loop stays inside json2.
		Assert.assertTrue("the length of json bytes array is not equal",json1.length == json2.length);
		for(int i=0;i<json1.length;i++){
			Assert.assertTrue("the json byte is not equal",json1[i] == json2[i]);
		}
		
	}
	
	@Test(expected=RuntimeException.class)
	public void test_fromJson_1(){
		throw new Error("Unresolved compilation problem: \n\tThe method setCtsName(String) from the type TaskDefinition is not visible\n");
	}
	
	
	@Test
	public void test_fromJson_2(){
		TaskDefinition td = new TaskDefinition();
		byte[] jsonBytes = TaskDefinitionConverter.INSTANCE.toJsonBytes(_tdef);
		// Fills the empty td in place from the bytes; the assertion then relies on
		// TaskDefinition.equals.
		TaskDefinitionConverter.INSTANCE.fromJsonBytes(jsonBytes,td);
		Assert.assertEquals(td, _tdef);
	}
	
	
}
