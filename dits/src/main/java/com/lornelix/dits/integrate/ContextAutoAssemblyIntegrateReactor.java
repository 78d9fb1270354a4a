/*
 * Holds back integration processing until the owning Spring context is ready, and lets a stop wait
 * for work in flight. The semaphore starts with all permits taken, so both process methods block
 * until initContext has done two things: loaded from the context each DataIntegrateProcessor bean
 * that supportIntegrateProcessor accepts, and released every permit. Each process call holds one
 * permit while it runs. finiContext takes all permits back, waiting for running calls, then clears
 * the processors. onApplicationEvent calls these on refresh, stop and restart of the owning
 * context.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateBatch;
import com.lornelix.dits.DataIntegrateProcessor;
import com.lornelix.dits.message.MessageEntity;

import java.util.concurrent.Semaphore;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

public class ContextAutoAssemblyIntegrateReactor extends BaseIntegrateReactor implements IntegrateReactor, DataIntegrateProcessor, ConfigurableBean, ApplicationContextAware, ApplicationListener<ApplicationEvent> {

	/**
	 * Permit count standing for "all"; it also caps how many process calls can run at once.
	 */
	private static final int ALL_SEM = 999999;
	
	private ApplicationContext ownerContext;
	
	private Semaphore initSem = new Semaphore(ALL_SEM);
	
	public ContextAutoAssemblyIntegrateReactor() {
		// Draining every permit here makes a process call made before initContext block rather
		// than run with no processors loaded.
		initSem.acquireUninterruptibly(ALL_SEM);
	}
	
	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		setOwnerContext(context);
	}

	public ApplicationContext getOwnerContext() {
		return ownerContext;
	}

	public void setOwnerContext(ApplicationContext ownerContext) {
		this.ownerContext = ownerContext;
	}
	
	public void finiContext() {
		// The permits are not given back, so process calls block from here until the next
		// initContext releases them.
		initSem.acquireUninterruptibly(ALL_SEM);
		synchronized(this) {
			clearDataIntegrateProcessors();
		}
	}
	
	private void loadAllDataIntegrateProcessors() {
		for (DataIntegrateProcessor processor : getOwnerContext().getBeansOfType(DataIntegrateProcessor.class).values()) {
			if (supportIntegrateProcessor(processor)) {
				addDataIntegrateProcessor(processor);
			}
		}
	}
	
	@Override
	public void initContext() {
		Assert.notNull(getOwnerContext(), "必须运行在Spring上下文中。");
		synchronized(this) {
			loadAllDataIntegrateProcessors();
		}
		// Released only after loading, so a blocked process call sees the full set of processors
		// when it proceeds.
		initSem.release(ALL_SEM);
	}

	@Override
	public void process(DataIntegrateBatch batch) {
		// Each call holds one permit while it runs, which lets finiContext wait for it to
		// finish. The permit is taken before the try, so only a taken permit is released.
		initSem.acquireUninterruptibly();
		try {
			super.process(batch);
		} catch (Throwable e) {
			throw new IllegalArgumentException(e);
		} finally {
			initSem.release();
		}
	}
	
	@Override
	public void process(DataEdgeDescriptor dataDescriptor, MessageEntity msgEntity) {
		initSem.acquireUninterruptibly();
		try {
			super.process(dataDescriptor, msgEntity);
		} catch (Throwable e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			initSem.release();
		}
	}
	
	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (getOwnerContext() == null) return;
		// Events published by any other context are ignored, as are all events that arrive before
		// a context is set.
		if (!ObjectUtils.nullSafeEquals(getOwnerContext(), event.getSource())) return;
		if (event instanceof ContextRefreshedEvent) {
			initContext();
		} else if (event instanceof ContextStoppedEvent) {
			finiContext();
		} else if (event instanceof ContextStartedEvent && initSem.availablePermits() == 0) {
			// A start after a stop finds every permit drained and loads the processors again.
			initContext();
		}
	}
}
