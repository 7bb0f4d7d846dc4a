package udms.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Batch tasks split a CTS at the middle of two ids. */
public class UUIDUtilTest {
	@Test
	public void aGroupThatOverflowsCarriesIntoTheGroupBefore() {
		assertEquals("0000ffff-7fff-0000-0000-000000000000",
				UUIDUtil.getMiddleUUID("0000ffff-ffff-0000-0000-000000000000", "0000fffe-ffff-0000-0000-000000000000"));
	}
}
