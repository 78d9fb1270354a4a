package com.lornelix.dits.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionUtils {

	/**
	 * The throwable itself or the first cause of the given type, else null.
	 */
	public static <T extends Throwable> T findCause(Throwable e, Class<T> causeClass) {
		for (Throwable t = e; t != null; t = (t.getCause() == t ? null : t.getCause())) {
			if (causeClass.isInstance(t)) {
				return causeClass.cast(t);
			}
		}
		return null;
	}

	public static StringWriter stackTraceToStringWriter(Throwable e) {
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter(writer);
		e.printStackTrace(printer);
		printer.flush();
		return writer;
	}
}
