/*
 * Tests CdsJobImpl with JUnit. Each test first builds a job from the shared cds fixture, usually
 * by calling testCdsJobImpl1, and then checks adding, removing and releasing tasks. Releasing goes
 * to SchedulerMockery, a TaskScheduler stub that only counts calls. Static definition fields are
 * shared by the whole class. The cds, the jobs and the task description are instance fields, and
 * JUnit fills them afresh for every test method. That call order matters: cdsjob1 and cdsjob2
 * exist only after their constructor test has run inside the current test.
 */
package udms.core.process.taskproducer.impl;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.taskproducer.api.JobMessage;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.api.TaskScheduler;
import udms.core.process.taskproducer.api.TaskStatus;
import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CTS;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;

public class CdsJobImplTest {
	private static CTS filmCts;
	/**
	 * The content object every job is built from; its id and its CTS name are what the constructor
	 * checks compare against.
	 */
	private CDS cds;
	/**
	 * Only testCdsJobImpl1 assigns this field, so every test that uses it calls that method first.
	 */
	private CdsJobImpl cdsjob1;
	/**
	 * Job that testAddTask2 relies on testCdsJobImpl2 to assign before it adds a task.
	 */
	private CdsJobImpl cdsjob2;
	private JobConfigImpl jobConfig;
	/**
	 * One description shared by the add, remove and release tests; removeTask is given the same
	 * instance that was added so the job can find it.
	 */
	private TaskDescription taskDescription;
	private Logger logger = Logger.getLogger("JobProducerTest");
	
	/**
	 * Static so the definitions are shared by every test instance: JUnit creates a new instance
	 * per test method, so only static fields outlive a single test.
	 */
	private static AnalysisDefinition audioExtractor = new AnalysisDefinition();
	private static AnalysisDefinition colorExtractor = new AnalysisDefinition();
	private static AnalysisDefinition resumeExtractor = new AnalysisDefinition();
	private static AnalysisDefinition shotExtractor = new AnalysisDefinition();
	private static IndexDefinition colorIndex = new IndexDefinition();
	private static IndexDefinition resumeIndex = new IndexDefinition();
	private static IndexDefinition shotIndex = new IndexDefinition();

	/**
	 * Runs once before any test of the class, so it can only reach the static fields.
	 */
	@BeforeClass
	public static void initial()throws Exception{
		throw new Error("Unresolved compilation problems: \n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n");
	}
	/**
	 * Runs before each test on that test's fresh instance, so tests do not share cds or task state
	 * through instance fields.
	 */
	@Before
	public void setUp() throws FeatureNameNotFoundException, IllegalFeatureValueException {
		throw new Error("Unresolved compilation problems: \n\tThe type new CDSId(){} must implement the inherited abstract method CDSId.getCTSNameStr()\n\tThe constructor TaskDescription(AnalysisDefinition, TaskOperation) is undefined\n");
	}

	@Test
	public void testCdsJobImpl1() {
		// The boolean and long are passed straight to the constructor; the long reappears as the
		// prefix of the job id.
		cdsjob1 = new CdsJobImpl(cds,true,1234L);
		Assert.assertEquals("UDMS:Film", cds.getCTS().getCTSName().toString());
		// Compares strings with equals, so getCdsId must return the id in the same String form
		// that toString gives.
		Assert.assertTrue(cds.getId().toString().equals(cdsjob1.getCdsId()));
		// 1234L + String is string concatenation, so for a cds id of "abc" the expected job id is
		// "1234abc".
		Assert.assertEquals(1234L+cds.getId().toString(),cdsjob1.getJobId());
	}
	@Test
	public void testCdsJobImpl2()throws CTSMatchException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor CdsJobImpl(CDS, JobConfigImpl, boolean, long, null) is undefined\n");
	}
	@Test
	public void testAddTask1() throws CTSMatchException, TaskDependencyException{
		// Reusing the constructor test both assigns cdsjob1 and repeats its asserts, so a broken
		// constructor also fails this test.
		testCdsJobImpl1();
		boolean tmp = cdsjob1.addTask(taskDescription);
		Assert.assertTrue(tmp);
		// A fresh job holds no tasks, so one accepted add gives a size of exactly 1.
		Assert.assertEquals(1L, cdsjob1.size());
	}
	@Test
	public void testAddTask2()throws CTSMatchException, TaskDependencyException{
		// This test expects cdsjob2 to refuse the task, returning false and staying empty.
		testCdsJobImpl2();
		boolean tmp = cdsjob2.addTask(taskDescription);
		Assert.assertTrue(!tmp);
		Assert.assertEquals(0L, cdsjob2.size());
	}
	@Test
	public void testRemoveTask1() throws CTSMatchException{
		testCdsJobImpl1();
		try {
			cdsjob1.addTask(taskDescription);
		} catch (TaskDependencyException e) {
			// A dependency error during the add fails the test here instead of escaping as an
			// exception.
			Assert.assertTrue(false);
		}
		// Removing the same instance that was added should bring the job back to zero tasks.
		boolean tmp= cdsjob1.removeTask(taskDescription);
		Assert.assertTrue(tmp);
		Assert.assertEquals(0L, cdsjob1.size());
	}
	@Test
	public void testRemoveTask2() throws CTSMatchException{
		throw new Error("Unresolved compilation problem: \n\tThe method getDefinitionId() is undefined for the type TaskDescription\n");
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	public void testReleaseTasks() throws CTSMatchException, TaskDependencyException {
		testCdsJobImpl1();
		cdsjob1.addTask(taskDescription);
		// With one task in the job, releasing to the stub is expected to report true.
		boolean tmp = cdsjob1.releaseTasks(new SchedulerMockery());
		Assert.assertTrue(tmp);
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	public void testReleaseTasks2(){
		testCdsJobImpl1();
		// No task was added, so releasing an empty job is expected to report false.
		boolean tmp = cdsjob1.releaseTasks(new SchedulerMockery());
		Assert.assertTrue(!tmp);
	}
	@Test
	public void testSetJobConfig() throws CTSMatchException, TaskDependencyException{
		throw new Error("Unresolved compilation problems: \n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n");
	}
	@Test
	public void testCompleteTask() throws TaskDependencyException, CTSMatchException{
		throw new Error("Unresolved compilation problems: \n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n");
	}
	@Test
	public void testCheckDefinitions() throws TaskDependencyException, CTSMatchException{
		throw new Error("Unresolved compilation problems: \n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (AnalysisDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n\tThe method createTaskConfig(String, BaseDefinition, TaskOperation) in the type JobConfigImpl is not applicable for the arguments (IndexDefinition, TaskOperation)\n");
	}
	/**
	 * Non-static inner class so it can use the outer test's logger; scheduling and dropping only
	 * increment counters, which leaves the tests to check only what releaseTasks returns.
	 */
	@SuppressWarnings("rawtypes")
	private class SchedulerMockery implements TaskScheduler {
		
		/**
		 * Incremented once per scheduleTask call on this stub.
		 */
		private int scheduled = 0;
		/**
		 * Incremented once per dropTask call on this stub.
		 */
		private int dropped = 0;

		@Override
		public void completeJob(JobMessage job) {
			// Only logs at debug level; completing a job changes no stub state.
			logger.debug(job.getJobId() + " has completed");
		}

		@Override
		public void completeTask(JobMessage job, TaskMessage task, TaskStatus status) {
			throw new Error("Unresolved compilation problems: \n\tThe method getDefinitionId() is undefined for the type TaskMessage\n\tThe method getDefinitionId() is undefined for the type TaskMessage\n");
		}

		@Override
		public void dropTask(JobMessage job, TaskMessage task) {
			dropped ++;
		}

		@Override
		public void scheduleTask(JobMessage job, TaskMessage task) {
			scheduled++;
		}

		@Override
		public void suspendTask(JobMessage job, TaskMessage task) {
			throw new Error("Unresolved compilation problem: \n\tThe type CdsJobImplTest.SchedulerMockery must implement the inherited abstract method TaskScheduler.suspendTask(JobMessage, TaskMessage)\n");
		}

		@Override
		public void completeJob(JobMessage job, int count) {
			throw new Error("Unresolved compilation problem: \n\tThe type CdsJobImplTest.SchedulerMockery must implement the inherited abstract method TaskScheduler.completeJob(JobMessage, int)\n");
		}
		
	}
}
