/*
 * Provides one shared SLF4J logger named TSLocationManager, plus helpers that only format text;
 * callers still pass the result to the logger themselves.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    public static String header(String message) {
        // Puts the message between two rule lines, each on its own line, to set it apart in the
        // log.
        return "\n========================================\n" + message + "\n========================================";
    }
    public static String notice(String message) {
        return "[NOTICE] " + message;
    }
    public static String warn(String message) {
        return "[WARN] " + message;
    }
    public static String info(String message) {
        return "[INFO] " + message;
    }
}
