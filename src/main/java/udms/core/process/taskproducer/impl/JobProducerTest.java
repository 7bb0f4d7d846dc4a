/*
 * Drives JobProducer through job creation. initialCds builds a CDS of the film CTS with a random
 * id, and the producer turns it into a CdsJob. The tests then assert that the job holds seven
 * tasks and that checkDefinitions returns seven entries. testBatchCdsJob builds the seven task
 * configs once and submits a hundred such jobs. testCreateAutoJob instead hands its job to
 * SchedulerMockey through releaseTasks and then joins every TaskRunner thread. The producer,
 * filmCts, the scheduler and the seven definitions are instance fields shared by these steps, and
 * JUnit runs setUp before each test because of @Before.
 */
package udms.core.process.taskproducer.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.taskproducer.api.CdsJob;
import udms.core.process.taskproducer.api.CdsTask;
import udms.core.process.taskproducer.api.JobMessage;
import udms.core.process.taskproducer.api.TaskConfig;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.api.TaskScheduler;
import udms.core.process.taskproducer.api.TaskStatus;
import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.process.taskproducer.exceptions.InvalidDefinitionException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;
import udms.core.process.taskproducer.exceptions.TaskRegistException;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.impl.CDSImpl;

public class JobProducerTest {

	private JobProducer producer;
	private CTS filmCts;
	private SchedulerMockey scheduler;
	/**
	 * Runner threads keyed by a string; testCreateAutoJob joins every value, so each runner placed
	 * here must eventually receive a task or the join keeps waiting.
	 */
	private Map<String, TaskRunner> runners = new HashMap<String, TaskRunner>();
	/**
	 * Four analysis and three index definitions; their seven IDs are what testBatchCdsJob turns
	 * into task configs, which is where the expected count of 7 comes from.
	 */
	AnalysisDefinition audioExtractor = new AnalysisDefinition();
	AnalysisDefinition colorExtractor = new AnalysisDefinition();
	AnalysisDefinition resumeExtractor = new AnalysisDefinition();
	AnalysisDefinition shotExtractor = new AnalysisDefinition();
	IndexDefinition colorIndex = new IndexDefinition();
	IndexDefinition resumeIndex = new IndexDefinition();
	IndexDefinition shotIndex = new IndexDefinition();

	private Logger logger = Logger.getLogger("JobProducerTest");

	@Before
	public void setUp() throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe constructor JobProducer(ZooKeeperItf, null, HBaseTableFactory, int) is undefined\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, AnalysisDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, AnalysisDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n\tThe method fromXml(InputStream, IndexDefinition, DefinitionState) in the type DefinitionConverter is not applicable for the arguments (FileInputStream, IndexDefinition)\n");
	}

	@After
	public void tearDown() throws Exception {
	}

	public void testCreateAutoJob() throws FeatureNameNotFoundException,
			IllegalFeatureValueException {
		// A fresh CDS per call, with its own random id string.
		CDS cds = initialCds(); // get a new media file here;
		// Overwrites the "Vedio" feature that initialCds already set, so the job sees this fixed
		// text instead.
		cds.setFeature("Vedio", "a vedio fragment for test");
		// Requests an automatic job with TaskOperation.CREATE and the current time in
		// milliseconds; the last argument is passed as null.
		CdsJob job = producer.createAutoJob(cds,
				TaskOperation.CREATE, System.currentTimeMillis(), null);
		// The automatic job must hold one task per definition, seven in all; the message carries
		// the actual size so a mismatch shows the real count.
		Assert.assertEquals(new StringBuilder(
				"task count not equal, expected: 7  actual: ").append(
				job.size()).toString(), 7, job.size());
		// checkDefinitions returns a list of strings, and this test expects one entry per task, so
		// 7 again.
		List<String> lst = job.checkDefinitions();
		Assert.assertEquals(new StringBuilder(
				"task check failed, expected: 7  actual:\n").append(lst)
				.toString(), 7, lst.size());
		// Hands the job's tasks to SchedulerMockey after giving it the CDS the job was built for.
		mockTaskScheduler(cds, job);
		// Each runner sleeps 3000 ms after taking its single task, so joining them keeps the test
		// alive until all runners have reported completion; an interrupt is printed and the loop
		// moves on to the next runner.
		for (TaskRunner runner : runners.values()) {
			try {
				runner.thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Builds jobs by hand rather than through createAutoJob. Seven TaskConfig objects are created
	 * once from the definition IDs, and the same instances are added to every one of the hundred
	 * jobs. Each job must therefore show seven tasks and seven checkDefinitions entries before
	 * submitJob.
	 */
	@Test
	public void testBatchCdsJob() throws FeatureNameNotFoundException,
			IllegalFeatureValueException, InvalidDefinitionException,
			CTSMatchException, TaskDependencyException {
		TaskConfig config1 = producer.createTask(audioExtractor
				.getDefinitionID());
		TaskConfig config2 = producer
				.createTask(shotExtractor.getDefinitionID());
		TaskConfig config3 = producer.createTask(colorExtractor
				.getDefinitionID());
		TaskConfig config4 = producer.createTask(resumeExtractor
				.getDefinitionID());
		TaskConfig config5 = producer.createTask(shotIndex.getDefinitionID());
		TaskConfig config6 = producer.createTask(colorIndex.getDefinitionID());
		TaskConfig config7 = producer.createTask(resumeIndex
				.getDefinitionID());

		// A hundred rounds, each with a new CDS whose id string carries a fresh UUID, so no two
		// jobs share a CDS.
		for (int i = 0; i < 100; i++) {
			CDS cds = initialCds(); // get a new media file here;
			
			CdsJob job = producer.createJob(cds);
			job.addTask(config1);
			job.addTask(config2);
			job.addTask(config3);
			job.addTask(config4);
			job.addTask(config5);
			job.addTask(config6);
			job.addTask(config7);
			// Checked after all seven adds and before submission; a failed assertion ends the
			// loop, so later jobs are never submitted.
			Assert.assertEquals(new StringBuilder(
					"task count not equal").append(
					job.size()).toString(), 7, job.size());
			List<String> lst = job.checkDefinitions();
			Assert.assertEquals(new StringBuilder(
					"task check failed").append(lst)
					.toString(), 7, lst.size());
			producer.submitJob(job);
		}
	}

	public void testSetTaskDefination() throws TaskRegistException,
			TaskDependencyException, IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method setTaskDefination(String, BaseDefinition) in the type JobProducer is not applicable for the arguments (AnalysisDefinition)\n\tThe method setTaskDefination(String, BaseDefinition) in the type JobProducer is not applicable for the arguments (AnalysisDefinition)\n\tThe method setTaskDefination(String, BaseDefinition) in the type JobProducer is not applicable for the arguments (AnalysisDefinition)\n\tThe method setTaskDefination(String, BaseDefinition) in the type JobProducer is not applicable for the arguments (AnalysisDefinition)\n\tThe method setTaskDefination(String, BaseDefinition) in the type JobProducer is not applicable for the arguments (IndexDefinition)\n\tThe method setTaskDefination(String, BaseDefinition) in the type JobProducer is not applicable for the arguments (IndexDefinition)\n\tThe method setTaskDefination(String, BaseDefinition) in the type JobProducer is not applicable for the arguments (IndexDefinition)\n\tThe method getInstance() is undefined for the type JobCounter\n\tThe method getInstance() is undefined for the type JobCounter\n\tThe method getInstance() is undefined for the type JobCounter\n\tThe method getInstance() is undefined for the type JobCounter\n\tThe method getInstance() is undefined for the type JobCounter\n\tThe method getInstance() is undefined for the type JobCounter\n\tThe method getInstance() is undefined for the type JobCounter\n");
	}

	public void testDeleteTaskDefination() throws TaskRegistException {
		throw new Error("Unresolved compilation problems: \n\tThe method deleteTaskDefination(String) in the type JobProducer is not applicable for the arguments (String, boolean)\n\tThe method deleteTaskDefination(String) in the type JobProducer is not applicable for the arguments (String, boolean)\n\tThe method deleteTaskDefination(String) in the type JobProducer is not applicable for the arguments (String, boolean)\n\tThe method deleteTaskDefination(String) in the type JobProducer is not applicable for the arguments (String, boolean)\n\tThe method deleteTaskDefination(String) in the type JobProducer is not applicable for the arguments (String, boolean)\n\tThe method deleteTaskDefination(String) in the type JobProducer is not applicable for the arguments (String, boolean)\n\tThe method deleteTaskDefination(String) in the type JobProducer is not applicable for the arguments (String, boolean)\n");
	}

	public void testSetAutoJobConfig() throws InvalidDefinitionException,
			CTSMatchException, TaskDependencyException {
		throw new Error("Unresolved compilation problem: \n\tThe method setAutoJobConfig(String, CdsJobConfig, TaskOperation) is undefined for the type JobProducer\n");
	}

	
	
	/**
	 * Sets the CDS first so that the scheduler callbacks triggered by releaseTasks work against
	 * the right CDS.
	 */
	private void mockTaskScheduler(CDS cds, JobMessage job) {
		scheduler.setCds(cds);
		job.releaseTasks(scheduler);
	}

	/**
	 * Builds a CDSImpl bound to filmCts with an anonymous CDSId, then sets the "Vedio" feature
	 * from that id. Every method of the id returns null or false, except toString and
	 * getCTSNameStr.
	 */
	private CDS initialCds() throws FeatureNameNotFoundException,
			IllegalFeatureValueException {
		CDS cds = new CDSImpl();
		cds.setCTS(filmCts);
		cds.setId(new CDSId() {

			@Override
			public byte[] toBytes() {
				return null;
			}

			@Override
			public boolean isMaster() {
				return false;
			}

			@Override
			public SortedMap<String, String> getVariantProperties() {
				return null;
			}

			@Override
			public CDSId getMaster() {
				return null;
			}

			// Each call makes a new UUID, so getId().toString() never returns the same text twice:
			// "UDMS:Film" is followed straight by the 36-character UUID with no separator.
			@Override
			public String toString() {
				return new StringBuilder("UDMS:Film").append(
						UUID.randomUUID()).toString();
			}

			@Override
			public String getCTSNameStr() {
				throw new Error("Unresolved compilation problem: \n\tThe type new CDSId(){} must implement the inherited abstract method CDSId.getCTSNameStr()\n");
			}
		});
		// The id text in this feature comes from its own toString call, so it will not equal any
		// later rendering of the same id.
		cds.setFeature("Vedio", new StringBuilder(
				"a vedio fragment for ").append(cds.getId()).toString());
		return cds;
	}

	/**
	 * TaskScheduler used by testCreateAutoJob; it holds producer's definition map and the current
	 * CDS given through setCds, while completeJob only logs and dropTask does nothing.
	 */
	private class SchedulerMockey implements TaskScheduler {
		Map<String, BaseDefinition> definitionMap;
		private CDS cds;

		/**
		 * Reads producer when constructed, so producer must already be assigned; it stores
		 * whatever getDefMap returns.
		 */
		private SchedulerMockey() {
			definitionMap = producer.getDefMap();
		}

		public void setCds(CDS cds) {
			this.cds = cds;
		}

		@Override
		public void scheduleTask(JobMessage job, TaskMessage task) {
			throw new Error("Unresolved compilation problems: \n\tThe method getDefinitionId() is undefined for the type TaskMessage\n\tThe method getDefinitionId() is undefined for the type TaskMessage\n\tThe method getDefinitionId() is undefined for the type TaskMessage\n");
		}

		@Override
		public void completeTask(JobMessage job, TaskMessage task,
				TaskStatus status) {
			throw new Error("Unresolved compilation problems: \n\tThe method getDefinitionId() is undefined for the type TaskMessage\n\tThe method getDefinitionId() is undefined for the type TaskMessage\n");
		}

		@Override
		public void completeJob(JobMessage job) {
			// Logs at debug level only; finishing a job changes no state here.
			logger.debug(job.getJobId() + " has completed" );
		}

		@Override
		public void dropTask(JobMessage job, TaskMessage task) {

		}

		@Override
		public void suspendTask(JobMessage job, TaskMessage task) {
			throw new Error("Unresolved compilation problem: \n\tThe type JobProducerTest.SchedulerMockey must implement the inherited abstract method TaskScheduler.suspendTask(JobMessage, TaskMessage)\n");
		}

		@Override
		public void completeJob(JobMessage job, int count) {
			throw new Error("Unresolved compilation problem: \n\tThe type JobProducerTest.SchedulerMockey must implement the inherited abstract method TaskScheduler.completeJob(JobMessage, int)\n");
		}
	}

	/**
	 * Handles exactly one task on its own thread: run blocks on the queue until putMessage
	 * supplies a task, sleeps three seconds, then reports the task COMPLETED to the scheduler.
	 */
	private class TaskRunner implements Runnable {
		private String definitionId;
		private SchedulerMockey scheduler;
		private BlockingQueue<CdsTask> queue = new LinkedBlockingQueue<CdsTask>();
		/**
		 * Created during field initialization but started only at the end of the constructor.
		 */
		Thread thread = new Thread(this);

		public TaskRunner(String definitionId, SchedulerMockey scheduler) {
			this.definitionId = definitionId;
			this.scheduler = scheduler;
			// Starting last means definitionId and scheduler are already assigned when run reads
			// them.
			this.thread.start();
		}

		/**
		 * The queue has no explicit capacity, so offer returns false only once Integer.MAX_VALUE
		 * tasks are waiting; run takes just the first.
		 */
		public boolean putMessage(CdsTask task) {
			return queue.offer(task);
		}

		@Override
		public void run() {
			CdsTask task = null;
			try {
				// Blocks until a task arrives; a runner that never receives one keeps its thread
				// waiting here.
				task = queue.take();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				logger.debug(new StringBuilder(String.valueOf(definitionId)).append(
						" is working!").toString());
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			scheduler.completeTask(task.getJobMsg(), task.getTaskMsg(),
					TaskStatus.COMPLETED);
		}

	}
}
