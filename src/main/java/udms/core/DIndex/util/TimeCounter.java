/*
 * Counts down by sleeping one second per step and printing the remaining count.
 */
package udms.core.DIndex.util;

import udms.core.DIndex.ThreadSleep;

public class TimeCounter {
	public static void count(int time){
		// For count(3), this prints 3, 2 and 1 after successive one-second sleeps; zero or a
		// negative value prints nothing.
		for(int i=time; i>0; i--){
			ThreadSleep.sleep(1, ThreadSleep.TimeType.SECOND);
			System.out.println(i+" ");
		}
	}
}
