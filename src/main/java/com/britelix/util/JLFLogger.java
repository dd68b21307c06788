/*
 * Static methods send messages through one shared Log4j logger and add a "[JLF]" prefix, so output
 * at every level is tagged the same way.
 */
package com.britelix.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Centralized logger utility for Just Load Faster.
 */
public final class JLFLogger {
    private static final Logger LOG = LogManager.getLogger("BriteLix");

    private JLFLogger() { /* no-op */ }

    public static void info(String msg)  { LOG.info("[JLF] " + msg); }
    public static void warn(String msg)  { LOG.warn("[JLF] " + msg); }
    public static void error(String msg) { LOG.error("[JLF] " + msg); }
    /**
     * The throwable goes to Log4j as its own argument, so its stack trace is logged along with the
     * message.
     */
    public static void error(String msg, Throwable t) { LOG.error("[JLF] " + msg, t); }
    public static void debug(String msg) { LOG.debug("[JLF] " + msg); }
}
