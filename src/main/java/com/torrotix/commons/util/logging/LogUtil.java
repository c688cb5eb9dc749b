package com.torrotix.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * Logs only when the level is enabled, so callers need no guard of their own.
 */
public class LogUtil {

    /**
     * Passes a null throwable, which log4j logs as the message alone.
     */
    public static void logDebug(Logger log, String message) {
        logDebug(log, message, null);
    }

    public static void logDebug(Logger log, String message, Throwable t) {
        if (log.isDebugEnabled()) {
            log.debug(message, t);
        }
    }

    public static void logTrace(Logger log, String message) {
        if (log.isTraceEnabled()) {
            log.trace(message);
        }
    }

    private LogUtil() {
    }
}
