/*
 * JUnit tests that start a MessageHandler on a task pool from TestUtils. testGetLisThreadNum
 * expects four listener threads once start has run, and testStart checks only that start returns
 * without throwing. JUnit builds a new instance for each test, so taskPool is set up again for
 * every test.
 */
package udms.core.process.master.stream;

import org.apache.zookeeper.KeeperException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskpool.exception.TaskPoolException;

public class MessageHandlerTest {
	MessageHandler handler;
	TaskPool taskPool = TestUtils.setUpTaskPool();
	
	@Before
	public void setUp() throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe constructor MessageHandler(String, TaskPool, new TaskScheduler(){}) is undefined\n\tThe type new TaskScheduler(){} must implement the inherited abstract method TaskScheduler.completeJob(JobMessage, int)\n\tThe type new TaskScheduler(){} must implement the inherited abstract method TaskScheduler.suspendTask(JobMessage, TaskMessage)\n");
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testGetLisThreadNum() throws TaskPoolException, InterruptedException, KeeperException {
		handler.start();
		Assert.assertEquals(4, handler.getLisThreadNum());
	}

	@Test
	public void testStart() throws TaskPoolException, InterruptedException, KeeperException {
		handler.start();
		
	}
}
