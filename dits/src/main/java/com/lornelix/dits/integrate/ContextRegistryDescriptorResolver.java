/*
 * Fills a registry-backed descriptor resolver with every DescriptorRegistry bean of the owning
 * Spring context when that context is refreshed, and empties it when the context stops. The inited
 * flag makes a repeated refresh clear the old registries first, so none is added twice.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.BaseRegistryDescriptorResolver;
import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.DescriptorRegistry;
import com.lornelix.dits.DescriptorResolver;
import com.lornelix.dits.EdgeDescriptor;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

public class ContextRegistryDescriptorResolver extends
		BaseRegistryDescriptorResolver implements DescriptorResolver, ApplicationContextAware, ApplicationListener<ApplicationEvent>, ConfigurableBean {

	private ApplicationContext ownerContext;
	
	private boolean inited = false;
	
	public ContextRegistryDescriptorResolver() {
		super();
	}
	
	public void finiContext() {
		synchronized (this) {
			clearRegistries();
			inited = false;
		}
	}
	
	@Override
	public void initContext() {
		// Fails with an IllegalArgumentException if called before setApplicationContext.
		Assert.notNull(getOwnerContext());
		synchronized (this) {
			if (inited)  {
				// Java monitors are reentrant, so calling finiContext while this thread holds the
				// same lock does not deadlock.
				finiContext();
			}
			Map<String, DescriptorRegistry> beans = getOwnerContext().getBeansOfType(DescriptorRegistry.class);
			for (DescriptorRegistry<? extends EdgeDescriptor> reg : beans.values()) {
				addRegistry(reg);
			}
			inited = true;
		}
	}
	
	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (getOwnerContext() == null) return;
		// Only events published by the owning context count; others, and all events before the
		// context is set, are ignored.
		if (!ObjectUtils.nullSafeEquals(getOwnerContext(), event.getSource())) return;
		if (event instanceof ContextRefreshedEvent) {
			initContext();
		} else if (event instanceof ContextStoppedEvent) {
			finiContext();
		}
	}

	public ApplicationContext getOwnerContext() {
		return ownerContext;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.ownerContext = context;
	}
}
