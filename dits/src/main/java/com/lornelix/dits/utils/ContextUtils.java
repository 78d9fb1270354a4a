package com.lornelix.dits.utils;

import org.springframework.context.ApplicationContext;

/**
 * The application context of the current thread. TestSuite and the extension manager set the
 * private field by reflection.
 */
public class ContextUtils {

	private static final ThreadLocal<ApplicationContext> contextLocal = new ThreadLocal<ApplicationContext>();

	public static ApplicationContext getApplicationContext() {
		return contextLocal.get();
	}
}
