/*
 * Checks that TestSuite.setupContext makes its Spring context visible through ContextUtils only on
 * the calling thread, and that tearDownContext clears that lookup and closes the context.
 */
package com.lornelix.dits;

import static org.junit.Assert.*;

import com.lornelix.dits.utils.ContextUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

public class TestSuiteTest {

	@Test
	public void contextIsSeenOnItsThreadUntilTornDown() throws Exception {
		TestSuite.setupContext();
		ApplicationContext ctx = ContextUtils.getApplicationContext();
		try {
			assertTrue(ctx.containsBean("transformReactor"));
			// Seeded with the context, so a null afterwards shows the other thread really read
			// null and did not just leave the value untouched.
			final AtomicReference<ApplicationContext> other = new AtomicReference<ApplicationContext>(ctx);
			Thread thread = new Thread(() -> other.set(ContextUtils.getApplicationContext()));
			thread.start();
			thread.join();
			assertNull(other.get());
		} finally {
			TestSuite.tearDownContext();
		}
		assertNull(ContextUtils.getApplicationContext());
		assertFalse(((ConfigurableApplicationContext) ctx).isActive());
	}
}
