/*
 * Ties the manager to a Spring application context. The injected context is what tasks install on
 * their thread, and the extension loader is built on that context's refresh event and torn down on
 * its stop event. Events from any other source are ignored.
 */
package com.lornelix.dits.exts;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.util.ObjectUtils;

public class ContextExtendsLibraryManager extends BaseExtendsLibraryManager implements ApplicationContextAware, ApplicationListener<ApplicationEvent> {

	private ApplicationContext ownerContext;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.ownerContext = applicationContext;
	}

	protected ApplicationContext getOwnerContext() {
		return ownerContext;
	}

	public void onApplicationEvent(ApplicationEvent event) {
		// Only events whose source is the owner context count; a repeated refresh rebuilds the
		// loader and discards the one already built.
		if (!ObjectUtils.nullSafeEquals(getOwnerContext(), event.getSource())) {
			return;
		}
		if (event instanceof ContextRefreshedEvent) {
			this.initContext();
		} else if (event instanceof ContextStoppedEvent) {
			this.finiContext();
		}
	}

}
