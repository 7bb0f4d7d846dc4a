/*
 * Blocks the calling thread for a count of milliseconds, seconds, minutes or hours chosen by an
 * enum.
 */
package udms.core.DIndex;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * 线程暂停工具
 */
public class ThreadSleep {
    public static final int SECOND = 1000;
    public static final int MINUTE = 1000 * 60;
    public static final int HOUR = 1000 * 60 * 60;
    private static Logger logger=Logger.getLogger(ThreadSleep.class);
    public enum TimeType{MILISECOND, SECOND, MUNITE, HOUR}

    /**
     * A null type throws NullPointerException at the switch, and a time of zero or less returns at
     * once. On interrupt the method logs and returns early; the exception has cleared the
     * interrupt status, and it is not set again.
     */
    public static void sleep (int time, TimeType type) {
        try {
            switch (type) {
                case MILISECOND: TimeUnit.MILLISECONDS.sleep (time); break;
                case SECOND: TimeUnit.SECONDS.sleep (time); break;
                case MUNITE: TimeUnit.MINUTES.sleep (time); break;
                case HOUR: TimeUnit.HOURS.sleep (time); break;
            }
        } catch (InterruptedException e) {
           logger.info("Sleeper was interrupted");
        }
    }
    @Test
    public void test(){
    	sleep(5,TimeType.SECOND);
    }
}
