/*
 * Routes tagged messages to java.util.logging: debug goes to FINE, which the default INFO level
 * hides, and error goes to WARNING.
 */
package com.rensabex.tfsoft.secure;

/** 安全通道日志 */
final class Logger {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.rensabex.tfsoft.secure");

    private Logger() {
    }

    static void debug(String tag, String msg) {
        LOG.fine(tag + ": " + msg);
    }

    static void error(String tag, String msg) {
        LOG.warning(tag + ": " + msg);
    }
}
