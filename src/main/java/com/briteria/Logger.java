/*
 * Sends the application's messages to the java.util.logging logger named com.briteria. Debug maps
 * to FINE, warn to WARNING, and error and fatal to SEVERE; fatal only adds a FATAL: prefix.
 */
package com.briteria;

import java.util.logging.Level;

/**
 * Thin static logger over java.util.logging. Debug output is shown when the
 * system property briteria.debug is true.
 */
public class Logger {

	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.briteria");

	static {
		// Without the property the logger keeps its inherited level, so under the default INFO
		// configuration debug messages are dropped.
		if (Boolean.getBoolean("briteria.debug")) {
			log.setLevel(Level.FINE);
			java.util.logging.Handler handler = new java.util.logging.ConsoleHandler();
			handler.setLevel(Level.FINE);
			log.addHandler(handler);
			// Detaching the parent handlers keeps the root console handler from printing each
			// message a second time.
			log.setUseParentHandlers(false);
		}
	}

	public static void debug(String message) {
		log.fine(message);
	}

	public static void info(String message) {
		log.info(message);
	}

	public static void warn(String message) {
		log.warning(message);
	}

	public static void error(String message) {
		log.severe(message);
	}

	public static void error(String message, Throwable t) {
		log.log(Level.SEVERE, message, t);
	}

	public static void fatal(String message) {
		log.severe("FATAL: " + message);
	}
}
