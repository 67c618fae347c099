/*
 * Static helpers that forward info and warn messages with placeholder arguments, and error
 * messages with a throwable, to one shared SLF4J logger named "firststeps".
 */
package com.example.firststeps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FirstStepLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("firststeps");

    private FirstStepLog() {
    }

    static void info(String message, Object... args) {
        LOGGER.info(message, args);
    }

    static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    static void error(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }
}
