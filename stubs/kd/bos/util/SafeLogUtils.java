package kd.bos.util;

import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's log helper: logs the error on the given class's log.
 */
public class SafeLogUtils {

    public static void error(Class<?> clazz, String msg, Throwable t) {
        LogFactory.getLog(clazz).error(msg, t);
    }
}
