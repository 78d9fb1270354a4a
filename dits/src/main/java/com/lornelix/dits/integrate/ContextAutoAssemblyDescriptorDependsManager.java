/*
 * When its own Spring application context is refreshed, registers every other DescriptorDepends
 * bean in that context with the inherited dependency handling, and clears them when the context is
 * stopped. Spring supplies the context through setApplicationContext, and events are ignored until
 * then.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.log.Log;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;

public class ContextAutoAssemblyDescriptorDependsManager extends BaseDescriptorDependsManager implements DescriptorDepends<EdgeDescriptor>, ApplicationContextAware,
		ApplicationListener<ApplicationEvent>, ConfigurableBean {

	private ApplicationContext ownerContext;

	public ApplicationContext getOwnerContext() {
		return ownerContext;
	}

	public void setOwnerContext(ApplicationContext ownerContext) {
		this.ownerContext = ownerContext;
	}

	public void setApplicationContext(ApplicationContext context) throws BeansException {
		setOwnerContext(context);
	}

	public void finiContext() {
		synchronized (this) {
			clearDescriptorDepends();
		}
	}

	public void initContext() {
		synchronized (this) {
			// Throws NullPointerException if no owner context has been set.
			Map<String, DescriptorDepends> depMaps = getOwnerContext().getBeansOfType(DescriptorDepends.class);
			for (Map.Entry<String, DescriptorDepends> depEntry : depMaps.entrySet()) {
				// Skips itself, since this bean is also a DescriptorDepends.
				if (ObjectUtils.nullSafeEquals(this, depEntry.getValue())) {
					continue;
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("自动注册依赖处理器(").append(ClassUtils.getUserClass(depEntry.getValue()).getName()).append(")");
				Log.info(buffer.toString());
				addDescriptorDepends(depEntry.getValue());
			}
		}
	}

	public void onApplicationEvent(ApplicationEvent event) {
		if (getOwnerContext() == null) {
			return;
		}
		// Events whose source is another context, such as a child context, are ignored.
		if (!ObjectUtils.nullSafeEquals(getOwnerContext(), event.getSource())) {
			return;
		}
		if (event instanceof ContextRefreshedEvent) {
			initContext();
		} else if (event instanceof ContextStoppedEvent) {
			finiContext();
		}
	}

}
