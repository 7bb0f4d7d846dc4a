/*
 * JUnit 4 test class for JobDispatcher that builds a task pool through TestUtils in its
 * constructor. setUp, setUpCounter and testStart each throw an Error with a fixed message, so
 * testStart ends with an error raised in setUp and no dispatcher is ever created.
 */
package udms.core.process.master.stream;

import java.util.List;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskproducer.impl.JobProducer;

public class JobDispatcherTest {

	List<BaseDefinition> definitions ;
	private JobDispatcher dispatcher;
	private TaskPool taskPool;
	private JobProducer producer;
	private Logger logger;

	/**
	 * JUnit creates one instance per test method, so a pool is built for each test before setUp
	 * runs.
	 */
	public JobDispatcherTest(){
		this.taskPool = TestUtils.setUpTaskPool();
		this.logger = Logger.getLogger("JobDispatcherTest");
	}

	@Before
	public void setUp() throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe constructor JobProducer(ZooKeeperItf, null, HBaseTableFactory, int) is undefined\n\tThe constructor JobDispatcher(ZooKeeperItf, TaskPool, JobProducer) is undefined\n");
	}

	private void setUpCounter(){
		throw new Error("Unresolved compilation problem: \n\tThe method getInstance() is undefined for the type JobCounter\n");
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testStart() throws InterruptedException {
		throw new Error("Unresolved compilation problems: \n\tThe method getInstance() is undefined for the type JobCounter\n\tThe method join() is undefined for the type JobDispatcher\n");
	}
}
