/*
 * Exercises MessagesWorkQueue by offering 1000 stub tasks, checking the size after each offer,
 * then draining the queue with take. JUnit 4 builds a new test-class instance for each test
 * method, so every test starts with its own empty queue field. That is why testTake and testSize
 * can both assert a size of 0 before they call testOffer. Each stub task carries a random cdsId,
 * and its job and task messages both report it. The tests call only getCdsId on those messages.
 */
package udms.core.process.master.stream;

import java.util.List;
import java.util.UUID;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import udms.core.process.taskproducer.api.CdsTask;
import udms.core.process.taskproducer.api.JobMessage;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.api.TaskScheduler;
import udms.core.process.taskproducer.api.TaskStatus;
import udms.core.process.taskproducer.impl.TaskOperation;

public class MessagesWorkQueueTest {

	/**
	 * This is an instance field, not a static one, so entries offered in one test method never
	 * appear in another.
	 */
	MessagesWorkQueue queue = new MessagesWorkQueue();
	private Logger logger = Logger.getLogger("TestQueue");
	
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testOffer() throws InterruptedException {
		// Each pass reads the size before offering, so the check also holds for a queue that
		// already has entries. From an empty queue, 1000 passes leave the size at 1000.
		for(int i = 0; i < 1000; i ++) {
			CdsTask task = new CdsTaskImpl();
			int size = queue.size();
			queue.offer(task);
			Assert.assertEquals(size + 1, queue.size());
		}
	}

	@Test
	public void testTake() throws InterruptedException {
		Thread.sleep(2000);
		Assert.assertEquals(0, queue.size());
		testOffer();
		
		// The loop stops only when the size reaches 0, so it relies on each take removing one
		// entry. After testOffer that means 1000 calls to take.
		while (queue.size() > 0) {
			CdsTask task = queue.take();
			// getJobMsg builds a new JobMessage on every call, but its getCdsId reads the
			// enclosing task's field, so the logged id is the task's own random id.
			logger.info("Job CdsId is " + task.getJobMsg().getCdsId());
		}
		
	}

	@Test
	public void testSize() throws InterruptedException {
		
		Assert.assertEquals(0, queue.size());
		testOffer();
		// The expected 1000 is the 0 checked above plus one entry for each of testOffer's 1000
		// passes.
		Assert.assertEquals(1000, queue.size());
	}

	/**
	 * The only state is the random id. Every message this task hands out reads that same field, so
	 * the job and task messages of one task agree on getCdsId.
	 */
	private class CdsTaskImpl implements CdsTask {

		/**
		 * Set once per task from a random UUID, so each of the 1000 tasks offered in testOffer has
		 * a different id.
		 */
		private String cdsId = UUID.randomUUID().toString();
		
		@Override
		public JobMessage getJobMsg() {
			// A new anonymous object is built on each call, so two calls return different objects
			// that share only cdsId.
			return new JobMessage() {

				@Override
				public boolean completeTask(String nodeName,
						TaskScheduler master, TaskStatus taskStatus) {
					// completeTask, releaseTasks and cleanCompleted ignore their arguments and
					// return false, and size reports 0. None of these are called by the tests
					// here.
					return false;
				}

				@Override
				public String getCdsId() {
					return cdsId;
				}

				@Override
				public String getCtsName() {
					return "UDMS:Film";
				}

				@Override
				public byte[] getJobId() {
					// getJobId and the other members that throw Error stop any caller. The tests
					// reach none of them, since the drain loop calls only getCdsId.
					throw new Error("Unresolved compilation problem: \n");
				}

				public String getJobIdString() {
					throw new Error("Unresolved compilation problem: \n\tThe return type is incompatible with JobMessage.getJobId()\n");
				}

				@Override
				public boolean releaseTasks(TaskScheduler scheduler) {
					return false;
				}

				@Override
				public int size() {
					return 0;
				}

				@Override
				public String getJobKey() {
					throw new Error("Unresolved compilation problem: \n\tThe type new JobMessage(){} must implement the inherited abstract method JobMessage.getJobKey()\n");
				}

				@Override
				public Put backupPut() {
					throw new Error("Unresolved compilation problem: \n\tThe type new JobMessage(){} must implement the inherited abstract method JobMessage.backupPut()\n");
				}

				@Override
				public boolean cleanCompleted(TaskScheduler scheduler, List<Put> puts, List<Delete> deletes) {
					return false;
				}

				@Override
				public long getTimstamp() {
					throw new Error("Unresolved compilation problem: \n\tThe type new JobMessage(){} must implement the inherited abstract method JobMessage.getTimstamp()\n");
				}
			};
		}

		@Override
		public TaskMessage getTaskMsg() {
			// Like getJobMsg, this returns a fresh anonymous TaskMessage on each call. Its
			// getCdsId again returns the enclosing task's id, while the other getters return null
			// or 0, or throw Error.
			return new TaskMessage() {

				public String getDefinitionId() {
					throw new Error("Unresolved compilation problem: \n\tThe method getDefinitionId() of type new TaskMessage(){} must override or implement a supertype method\n");
				}

				@Override
				public String getCounterId() {
					return null;
				}

				@Override
				public byte[] toBytes() {
					return null;
				}

				@Override
				public long getTimestamp() {
					return 0;
				}

				@Override
				public long getSequenceNum() {
					return 0;
				}

				@Override
				public TaskOperation getOperation() {
					return null;
				}

				@Override
				public String getCdsId() {
					return cdsId;
				}

				public String getDIndexData() {
					throw new Error("Unresolved compilation problem: \n\tThe method getDIndexData() of type new TaskMessage(){} must override or implement a supertype method\n");
				}

				public String getCtsName() {
					throw new Error("Unresolved compilation problem: \n\tThe method getCtsName() of type new TaskMessage(){} must override or implement a supertype method\n");
				}

				@Override
				public Object[] getInputs() {
					return null;
				}

				@Override
				public boolean hasVersion() {
					throw new Error("Unresolved compilation problem: \n\tThe type new TaskMessage(){} must implement the inherited abstract method TaskMessage.hasVersion()\n");
				}

				@Override
				public int getBatchSize() {
					throw new Error("Unresolved compilation problem: \n\tThe type new TaskMessage(){} must implement the inherited abstract method TaskMessage.getBatchSize()\n");
				}

				@Override
				public String getSubscriptionId() {
					throw new Error("Unresolved compilation problem: \n\tThe type new TaskMessage(){} must implement the inherited abstract method CounterMessage.getSubscriptionId()\n");
				}
			};
		}

	}

}
