/*
 * Formats epoch-millisecond timestamps with one shared SimpleDateFormat, locking it on each call
 * because that class is not thread-safe.
 */
package udms.core.DIndex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultDateFormat {
	public static final SimpleDateFormat FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
	
	public static String longToDateString(long timeStamp){
		synchronized (FORMAT) {
			return FORMAT.format(new Date(timeStamp));
		}
	}
}
