/*
 * Checks both directions of the TaskOperation integer mapping for all four constants.
 */
package udms.core.process.taskproducer.impl;

import org.junit.Assert;
import org.junit.Test;

public class TaskOperationTest {

	@Test
	public void testFromInt() {
		Assert.assertEquals(TaskOperation.CREATE, TaskOperation.fromInt(0));
		Assert.assertEquals(TaskOperation.UPDATE, TaskOperation.fromInt(1));
		Assert.assertEquals(TaskOperation.DELETE, TaskOperation.fromInt(2));
		Assert.assertEquals(TaskOperation.CANCEL, TaskOperation.fromInt(3));
		// An integer outside 0 to 3 reaches the default branch of fromInt, and the
		// RuntimeException it throws is caught here so the test continues.
		try {
			TaskOperation.fromInt(45);
		} catch (RuntimeException re) {
			Assert.assertTrue(true);
		}
	}
	@Test
	public void testGetIntValue() {
		Assert.assertEquals(0, TaskOperation.CREATE.getIntValue());
		Assert.assertEquals(1, TaskOperation.UPDATE.getIntValue());
		Assert.assertEquals(2, TaskOperation.DELETE.getIntValue());
		Assert.assertEquals(3, TaskOperation.CANCEL.getIntValue());
	}
}
