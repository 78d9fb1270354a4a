/*
 * Logs a message or a throwable under the descriptor it concerns by wrapping it in an
 * EdgeException. error keeps the original throwable as the cause and reuses its message.
 */
package com.lornelix.dits.utils;

import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.EdgeException;
import com.lornelix.dits.log.Log;

/**
 * 描述符日志工具：每条日志以描述符的EdgeException记录
 */
public class EdgeLogUtils {

	public static void info(EdgeDescriptor descriptor, String message) {
		Log.info(new EdgeException(descriptor, message));
	}

	public static void warn(EdgeDescriptor descriptor, String message) {
		Log.warn(new EdgeException(descriptor, message));
	}

	public static void error(EdgeDescriptor descriptor, Throwable e) {
		Log.error(new EdgeException(descriptor, e.getMessage(), e));
	}
}
