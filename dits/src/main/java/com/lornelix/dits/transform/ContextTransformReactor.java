/*
 * Ties the transform reactor's lifecycle to the Spring context that owns it. It initializes after
 * properties are set and again on each refresh of its own context, and clears state when that
 * context closes. initContext tears down before reloading, so a second initialization does not
 * leave earlier templates in place.
 */
package com.lornelix.dits.transform;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ObjectUtils;

/**
 * 随所属容器上下文刷新和关闭而初始化、销毁的转换反应器
 * 
 * 
 */

public class ContextTransformReactor extends BaseTransformReactor implements
		InitializingBean, ApplicationListener<ApplicationContextEvent>,
		ApplicationContextAware {

	private ApplicationContext ownerContext;

 
	protected ApplicationContext getOwnerContext() {
		return ownerContext;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		initContext();
	}

	@Override
	public void onApplicationEvent(ApplicationContextEvent event) {
		// Events published by any other context, such as a parent or child, are ignored.
		if (!ObjectUtils.nullSafeEquals(getOwnerContext(),
				event.getApplicationContext())) {
			return;
		}
		if (event instanceof ContextRefreshedEvent) {
			initContext();
		} else if (event instanceof ContextClosedEvent) {
			finiContext();
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		ownerContext = applicationContext;
	}

}
