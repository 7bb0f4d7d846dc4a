/*
 * Writes, at info level, the name of a thread just before the caller blocks joining it.
 */
package udms.core.utils;

import org.apache.log4j.Logger;

/**
 * Shared log messages.
 */
public class Logs {

    private static Logger logger = Logger.getLogger(Logs.class);

    public static void logThreadJoin(Thread thread) {
        logger.info("Waiting for thread to end: " + thread.getName());
    }
}
