/*
 * Creates a mock repository and a mock task model once, in setUp, for the message consumer tests
 * in this class.
 */
package udms.core.process.manager;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.process.model.api.TaskModel;
import udms.core.repository.api.Repository;

public class testMessageCosumer {
	private static Logger logger = Logger.getLogger(testBaseManager.class);
	private static Repository repository = null;
	@SuppressWarnings("unused")
	private static TaskModel taskModel = null;
	
	@BeforeClass
	public static void setUp(){
		// Both mocks are stored in static fields so that every test in the class shares the same
		// instances.
		repository = new MockRepository();
		taskModel = new MockTaskModel();
	}
	
	public void testAnalysisMessageCosumer(){
		throw new Error("Unresolved compilation problem: \n\tThe constructor AnalysisMessageConsumer(String, MockAnalyzer, Repository) is undefined\n");
	}
	
	@Test
	public void testIndexMessageCosumer(){
		throw new Error("Unresolved compilation problem: \n\tThe constructor IndexMessageConsumer(String, MockIndexer, TaskModel, Repository) is undefined\n");
	}

}
