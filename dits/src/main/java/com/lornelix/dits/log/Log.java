package com.lornelix.dits.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 全局日志门面
 * The message object is handed to log4j as it is (an EdgeException stays readable for the
 * appenders), and this class's name is the FQCN, so location info names the real caller.
 */
public final class Log {

	private static final String FQCN = Log.class.getName();

	private static final Logger logger = Logger.getLogger("com.lornelix.dits");

	private Log() {
	}

	public static boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public static void debug(Object message) {
		logger.log(FQCN, Level.DEBUG, message, null);
	}

	public static void debug(Object message, Throwable t) {
		logger.log(FQCN, Level.DEBUG, message, t);
	}

	public static void info(Object message) {
		logger.log(FQCN, Level.INFO, message, null);
	}

	public static void info(Object message, Throwable t) {
		logger.log(FQCN, Level.INFO, message, t);
	}

	public static void warn(Object message) {
		logger.log(FQCN, Level.WARN, message, null);
	}

	public static void warn(Object message, Throwable t) {
		logger.log(FQCN, Level.WARN, message, t);
	}

	public static void error(Object message) {
		logger.log(FQCN, Level.ERROR, message, null);
	}

	public static void error(Object message, Throwable t) {
		logger.log(FQCN, Level.ERROR, message, t);
	}

	public static void fatal(Object message) {
		logger.log(FQCN, Level.FATAL, message, null);
	}

	public static void fatal(Object message, Throwable t) {
		logger.log(FQCN, Level.FATAL, message, t);
	}
}
