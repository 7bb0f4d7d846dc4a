/*
 * Checks that a job message reports finished tasks to its scheduler in rounds without counting any
 * task twice. A stub scheduler adds each task count passed to completeJob(job, taskNum) into a
 * field. The test then finishes tasks and calls cleanCompleted twice, expecting the running total
 * to reach the job's three tasks and stop there.
 */
package udms.core.process.taskproducer.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.junit.Test;

import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.taskproducer.api.JobMessage;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.api.TaskScheduler;
import udms.core.process.taskproducer.api.TaskStatus;

public class JobMessageImplTest {
	/**
	 * Running total of the task counts handed to completeJob(job, taskNum); it is the only
	 * callback that records anything.
	 */
	private int done;

	private final TaskScheduler dispatcher = new TaskScheduler() {
		public void completeJob(JobMessage job, int taskNum) {
			done += taskNum;
		}

		public void scheduleTask(JobMessage job, TaskMessage task) {
		}

		public void completeTask(JobMessage job, TaskMessage task, TaskStatus status) {
		}

		public void dropTask(JobMessage job, TaskMessage task) {
		}

		public void suspendTask(JobMessage job, TaskMessage task) {
		}

		public void completeJob(JobMessage job) {
		}
	};

	/** The dispatcher counts a job's tasks once; cleaning in rounds must give back that many. */
	@Test
	public void cleaningInRoundsReportsEachTaskOnce() throws Exception {
		Map<String, TaskDescription> tasks = new HashMap<String, TaskDescription>();
		for (String id : new String[] { "a", "b", "c" }) {
			AnalysisDefinition d = new AnalysisDefinition();
			d.setDefinitionID(id);
			tasks.put(id, new PublicTaskDescription(d, TaskOperation.CREATE));
		}
		JobMessage job = new JobMessageImpl("ns:cts", false, "cds", 1L, tasks, new byte[] { 1 });
		job.completeTask("a", dispatcher, TaskStatus.COMPLETED);
		// SUSPEND is treated as finished here: the first clean must report both a and b, giving 2,
		// while c is still open.
		job.completeTask("b", dispatcher, TaskStatus.SUSPEND);
		job.cleanCompleted(dispatcher, new ArrayList<Put>(), new ArrayList<Delete>());
		assertEquals(2, done);
		// Only c is newly finished, so this round should add 1; a total above 3 would mean a or b
		// was reported again.
		job.completeTask("c", dispatcher, TaskStatus.COMPLETED);
		job.cleanCompleted(dispatcher, new ArrayList<Put>(), new ArrayList<Delete>());
		assertEquals(3, done);
	}
}
