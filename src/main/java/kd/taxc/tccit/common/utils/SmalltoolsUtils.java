package kd.taxc.tccit.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Small tracing helpers.
 */
public class SmalltoolsUtils {

    private static final Log logger = LogFactory.getLog(SmalltoolsUtils.class);

    /** Logs the message with the current time (ms) and the name of the running thread. */
    public static void printTimeAndThread(String tag) {
        // Logged at info level as "<millis> | <thread> | <tag>".
        logger.info(System.currentTimeMillis() + " | " + Thread.currentThread().getName() + " | " + tag);
    }
}
