/*
 * Checks that the constructor stores the production time and definition id, and that toBytes
 * yields exactly the bytes produced by serializing the same object with ObjectUtils.
 */
package udms.core.process.taskproducer.impl;

import java.util.Date;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import udms.core.utils.ObjectUtils;

public class TaskHistoryImplTest {
	private TaskHistoryImpl taskHistory;

	@Before
	public void setUp() {
		this.taskHistory = new TaskHistoryImpl(1234, "0000001");
	}

	@Test
	public void testTaskHistoryImpl() {
		Assert.assertEquals(Long.valueOf(1234), Long.valueOf(this.taskHistory.getProduceDate()));
		Assert.assertEquals("0000001", this.taskHistory.getDefinitionId());
	}

	@Test
	public void testToBytes() {
		byte[] tmp1 = this.taskHistory.toBytes();
		byte[] tmp2 = ObjectUtils.objectToByte(this.taskHistory);
		// Any mismatch in length or in any single byte fails the test.
		if (tmp1.length != tmp2.length) {
			Assert.assertTrue(false);
		}
		for (int i = 0; i < tmp1.length; i++) {
			if (tmp1[i] != tmp2[i]) {
				Assert.assertTrue(false);
			}
		}
		Assert.assertTrue(true);
	}
}
