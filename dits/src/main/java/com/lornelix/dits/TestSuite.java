/*
 * Test helper that builds a Spring XML context and puts it into the private static thread-local
 * contextLocal of ContextUtils by reflection, so code that reads the context there gets the test
 * beans. The value this replaces is saved for each thread, and tearDownContext puts it back and
 * closes the test context. Setup and teardown must run on the same thread, because both records
 * are ThreadLocal.
 */
package com.lornelix.dits;

import com.lornelix.dits.utils.ContextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.Assert;

public abstract class TestSuite {
	/**
	 * Test context for the current thread; a non-null value means setup has run on this thread.
	 */
	private static ThreadLocal<ClassPathXmlApplicationContext> testContextLocal = new ThreadLocal<ClassPathXmlApplicationContext>();
	private static ThreadLocal<ApplicationContext> oldAppContextLocal = new ThreadLocal<ApplicationContext>();

	static {
		// Sets the system property dits.root to the working directory's canonical path before any
		// context loads; if that path cannot be resolved, the property is ".".
		File f = new File(".");
		String c = ".";
		try {
			c = f.getCanonicalPath();
		} catch (IOException e) {
		}
		System.setProperty("dits.root", c);
	}

	public static boolean isTestSetuped() {
		return testContextLocal.get() != null;
	}

	public static void setupContext(String contextLocation, Class<?> locationClazz) {
		Assert.hasText(contextLocation);
		setupContext(new String[] { contextLocation }, locationClazz);
	}

	public static void setupContext(String[] contextLocations, Class<?> locationClazz) {
		Assert.notEmpty(contextLocations);
		Assert.notNull(locationClazz);
		synchronized (TestSuite.class) {
			// Setup is per thread: a second call on the same thread without teardown fails here,
			// while other threads can still set up their own context.
			Assert.isTrue(!isTestSetuped(), "Already initialized test context");
			// The locations are resolved relative to the package of locationClazz.
			ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(contextLocations, locationClazz);
			ThreadLocal<ApplicationContext> tlc = null;
			Field clf = null;
			try {
				clf = ContextUtils.class.getDeclaredField("contextLocal");
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			boolean oldAcs = clf.isAccessible();
			clf.setAccessible(true);
			try {
				tlc = (ThreadLocal<ApplicationContext>) clf.get(null);
				if (tlc == null) {
					throw new IllegalStateException("Already initialized application context");
				}
				// Keeps what this thread held before, which may be null, so that teardown can
				// restore it.
				oldAppContextLocal.set(tlc.get());
				tlc.set(ctx);
				clf.setAccessible(oldAcs);
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			testContextLocal.set(ctx);
		}
	}

	/**
	 * 初始化测试环境
	 */
	public static void setupContext() {
		synchronized (TestSuite.class) {
			if (!isTestSetuped()) {
				// The classpath* prefix loads every test-assembler.xml on the classpath into one
				// context.
				ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(new String[] { "classpath*:/test-assembler.xml" });
				ThreadLocal<ApplicationContext> tlc = null;
				Field clf = null;
				try {
					clf = ContextUtils.class.getDeclaredField("contextLocal");
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
				boolean oldAcs = clf.isAccessible();
				clf.setAccessible(true);
				try {
					tlc = (ThreadLocal<ApplicationContext>) clf.get(null);
					if (tlc != null) {
						oldAppContextLocal.set(tlc.get());
						tlc.set(ctx);
					}
					clf.setAccessible(oldAcs);
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
				testContextLocal.set(ctx);
			}
		}
	}

	public static void tearDownContext() {
		synchronized (TestSuite.class) {
			if (isTestSetuped()) {
				ClassPathXmlApplicationContext ctx = testContextLocal.get();
				ApplicationContext oldAppCtx = oldAppContextLocal.get();
				// Both thread-locals are cleared before ContextUtils is touched, so this thread
				// counts as not set up even if the reflection below fails.
				oldAppContextLocal.set(null);
				testContextLocal.set(null);
				ThreadLocal<ApplicationContext> tlc = null;
				Field clf = null;
				try {
					clf = ContextUtils.class.getDeclaredField("contextLocal");
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
				boolean oldAcs = clf.isAccessible();
				clf.setAccessible(true);
				try {
					tlc = (ThreadLocal<ApplicationContext>) clf.get(null);
					if (tlc != null) {
						// Puts back the saved context; if the thread had none, this sets null.
						tlc.set(oldAppCtx);
					}
					clf.setAccessible(oldAcs);
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				} finally {
					// The test context and its beans, pools and threads end with the test.
					ctx.close();
				}
			}
		}
	}

}
