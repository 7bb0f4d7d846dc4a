/*
 * Logs the underscore character once as a simple log4j output check.
 */
package udms.core.DIndex.util;

import org.apache.log4j.Logger;
import org.junit.Test;

public class TestSeparator {
	private static Logger logger = Logger.getLogger(TestSeparator.class);
	
	@Test
	public void test(){
		logger.info('_');
	}
}
