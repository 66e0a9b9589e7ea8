/*
 * Thin wrapper over java.util.logging. Each getLogger call builds a new wrapper around the JDK
 * logger of that name, and the JDK shares that logger for the name. Every log call without a level
 * writes at INFO.
 */
package com.calvodex.sdpod.v3api.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The workflow log, over java.util.logging.
 */
public class WFLogger {
    private final Logger logger;

    private WFLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static WFLogger getLogger(String name) {
        return new WFLogger(name);
    }

    public void log(String message) {
        logger.log(Level.INFO, message);
    }

    // The param replaces {0} in the message.
    public void log(String message, Object param) {
        logger.log(Level.INFO, message, param);
    }

    public void log(Level level, String message) {
        logger.log(level, message);
    }

    public void logSevere(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    // Logs which method is running the current operation.
    public void logOperationInfo() {
        // Index 0 is getStackTrace itself and 1 is this method, so index 2 is the method that
        // called logOperationInfo.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        logger.log(Level.INFO, "Operation info : {0}", caller.getClassName() + "." + caller.getMethodName());
    }
}
