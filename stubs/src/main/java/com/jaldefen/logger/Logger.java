// Stand-in for the product's logger factory: hands on to java.util.logging (see README).
package com.jaldefen.logger;

import java.util.logging.Level;

public class Logger implements ILogger {

	private final java.util.logging.Logger jul;

	private Logger(String name) {
		this.jul = java.util.logging.Logger.getLogger(name);
	}

	public static ILogger getImpl(String name) {
		return new Logger(name);
	}

	public static ILogger getImpl(Class<?> c) {
		return new Logger(c.getName());
	}

	private void log(Level level, Object message, Throwable t) {
		if (message instanceof Throwable && t == null) {
			t = (Throwable) message;
		}
		jul.log(level, String.valueOf(message), t);
	}

	public void error(Object message) {
		log(Level.SEVERE, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.FINE, message, t);
	}
}
