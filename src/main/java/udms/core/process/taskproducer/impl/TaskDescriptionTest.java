/*
 * Exercises setsubsequentTask on shared static tasks: a downstream link must record the downstream
 * id and raise its lock count, while a two-way link must throw TaskDependencyException. Because
 * the fields are static, a link made in one test method stays in place for test methods that run
 * after it.
 */
package udms.core.process.taskproducer.impl;

import java.io.FileNotFoundException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;

@SuppressWarnings("ConstantConditions")
public class TaskDescriptionTest {
	private static IndexDefinition definition;
	private static IndexDefinition definition2;
	private static PublicTaskDescription taskDescription1, taskDescription2, taskDescription3;
	private static PublicTaskDescription taskDescription4;
	private static PublicTaskDescription taskDescription5;
	private static PublicTaskDescription taskDescription6;
	private static AnalysisDefinition definitionAudio = new AnalysisDefinition();
	private static AnalysisDefinition definitionVideo = new AnalysisDefinition();

	@BeforeClass
	public static void setUpBeforeClass() throws FileNotFoundException {
	}

	@Test
	public void testTaskOperation1() {
	}

	@Test
	public void testTaskDescription2() {
	}

	@Test
	public void testTaskDescription3() {
	}

	@Test(expected = CTSMatchException.class)
	public void testSetsubsequentTask1() throws CTSMatchException, TaskDependencyException {
		taskDescription1.setsubsequentTask(taskDescription2);
	}

	@Test(expected = TaskDependencyException.class)
	public void testSetsubsequentTask2() throws CTSMatchException, TaskDependencyException {
		taskDescription2.setsubsequentTask(taskDescription4);
	}

	@Test
	public void testSetsubsequentTask3() {
		try {
			// Task 3 starts with lockCount 1, so one registration as downstream of task 2 brings
			// it to 2, and task 2's list must then hold task 3's subscription id, expected to be
			// "0002".
			taskDescription2.setsubsequentTask(taskDescription3);
			Assert.assertTrue(taskDescription2.getDepySet().contains("0002"));
			Assert.assertEquals(2, taskDescription3.getLockCount());
		} catch (CTSMatchException e) {
			Assert.assertTrue(false);
		} catch (TaskDependencyException e) {
			Assert.assertTrue(false);
		}
	}

	@Test(expected = TaskDependencyException.class)
	public void testSetsubsequentTask4() throws TaskDependencyException, CTSMatchException {
		// Both tasks are built fresh here, so this check does not depend on links left by other
		// test methods.
		taskDescription5 = new PublicTaskDescription(definitionAudio, TaskOperation.CREATE);
		taskDescription6 = new PublicTaskDescription(definitionVideo, TaskOperation.CREATE);
		taskDescription5.setsubsequentTask(taskDescription6);
		// The first call put task 6's id into task 5's list, so this reverse call finds it through
		// containsKey and throws before changing any lock count.
		taskDescription6.setsubsequentTask(taskDescription5);
	}
}
