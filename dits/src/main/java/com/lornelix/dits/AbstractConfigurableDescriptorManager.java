/*
 * Keeps a descriptor registry in step with a Spring XML profile through an inner
 * ContextConfigurableBean delegate. Initialising the delegate calls back into
 * loadConfiguredDescriptors, which registers every bean of the configured class found in the
 * loaded context; finishing it calls unLoadConfiguredDescriptors. addDescriptor and
 * removeDescriptor require an initialised context. They write or delete the bean in the profile
 * through the delegate and then update the in-memory map, with subclass before and post hooks
 * around each step. Refresh and stop events from the owner context drive initialisation and
 * teardown, and mutations, initialisation and teardown all synchronise on the manager instance.
 */
package com.lornelix.dits;

import com.lornelix.dits.utils.Dom4jUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

/**
 * 借助于ContextProfile实现的描述符管理器基类
 */
@SuppressWarnings("unchecked")
public abstract class AbstractConfigurableDescriptorManager<E extends EdgeDescriptor> extends AbstractDescritptorManager<E> implements ConfigurableBean, DescriptorDepends<E> {
	
	/**
	 * Defaults to a pattern resolver, so prefixed locations such as classpath: or file: resolve as
	 * well as plain paths.
	 */
	private ResourceLoader resourceLoader = new PathMatchingResourcePatternResolver();
	
	public AbstractConfigurableDescriptorManager() {
	}
	
	public AbstractConfigurableDescriptorManager(String contextConfigLocation) {
		setContextProfileLocation(contextConfigLocation);
	}
	
	public AbstractConfigurableDescriptorManager(String contextConfigLocation, boolean createNoExists) {
		setContextProfileLocation(contextConfigLocation);
		setCreateProfileNoExists(createNoExists);
	}
	
	/**
	 * 资源文件加载器
	 * @return
	 */
	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	/**
	 * 设置资源文件加载器
	 * @param resourceLoader
	 */
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	/**
	 * Delegate that owns the profile file and its loaded context; its callbacks move configured
	 * beans into or out of the map without rewriting the profile.
	 */
	private ContextConfigurableBean configurableDelegate = new ContextConfigurableBean() {

		@Override
		protected void loadContextConfiguredBeans(ConfigurableApplicationContext pcContext) {
			AbstractConfigurableDescriptorManager.this.loadConfiguredDescriptors(pcContext);
		}

		@Override
		protected void unLoadContextConfiguredBeans() {
			AbstractConfigurableDescriptorManager.this.unLoadConfiguredDescriptors();
		}
		
	};
	
	/**
	 * 配置文件中加载的Bean的接口类型
	 * @return
	 */
	protected Class<?> resolveConfiguredBeanClass() {
		// This type is used both to find beans in the loaded context and as the class name written
		// for new beans, so overriding it changes both.
		return getSupportClass();
	}
	
	/**
	 * 加载配置文件中的Bean
	 * @param pcContext
	 */
	private void loadConfiguredDescriptors(ConfigurableApplicationContext pcContext) {
		// Beans go through the parent addDescriptor rather than this class's final one. Loading
		// therefore neither re-appends them to the profile nor clones them, but a duplicate
		// identifier still fails the parent's assertion.
		String[] beanIds = pcContext.getBeanNamesForType(resolveConfiguredBeanClass());
		for(String beanId : beanIds) {
			Object rawObject = pcContext.getBean(beanId);
			// Order per bean is convert, before-hook, map insert, post-hook; an exception in the
			// before-hook aborts the rest of the load.
			E descriptor = convertConfiguredBean(beanId, rawObject);
			beforeLoadConfiguredDescriptor(descriptor);
			super.addDescriptor(descriptor);
			postLoadConfiguredDescriptor(descriptor);
		}
	}
	
	/**
	 * 卸载配置文件中加载的描述符
	 */
	private void unLoadConfiguredDescriptors() {
		// Iterates a copy because removal changes the map. Only the map entry is removed, so the
		// profile file is untouched. The post hook receives the removed instance.
		for(E desc : new ArrayList<E>(getDescriptorMap().values())) {
			beforeUnLoadConfiguredDescriptor(desc);
			desc = getDescriptorMap().remove(resolveDescriptorIdentifier(desc));
			postUnLoadConfiguredDescriptor(desc);
		}
	}
	
	/**
	 * 待初始化的本地化Bean描述文件的缺省路径
	 * @return
	 */
	public String getContextProfileLocation() {
		return configurableDelegate.getContextProfileLocation();
	}

	/**
	 * 设置本地化的Context配置文件
	 * @param contextConfigLocation
	 */
	public void setContextProfileLocation(String contextConfigLocation) {
		configurableDelegate.setContextProfileLocation(contextConfigLocation);
	}
	
	/**
	 * Takes the same lock as initContext and the mutators, so teardown cannot interleave with an
	 * add or remove.
	 */
	public void finiContext() {
		synchronized(this) {
			configurableDelegate.finiContext();
		}
	}
	
	/**
	 * Guards setters that must not change once the profile is loaded.
	 */
	protected void assertNoInit() {
		Assert.isTrue(!isAlreadyInit(), "已经初始化配置上下文。");
	}
	
	protected void assertAlreadyInit() {
		Assert.isTrue(isAlreadyInit(), "未初始化配置上下文。");
	}
	
	/**
	 * 初始化Context配置文件并加载Context
	 */
	public void initContext() {
		synchronized(this) {
			// An already loaded context is torn down first, so re-initialising reloads the profile
			// from scratch.
			if(isAlreadyInit()) {
				finiContext();
			}
			try {
				configurableDelegate.initContext();
			} catch (Throwable e) {
				// Any delegate failure is rethrown as IllegalArgumentException, keeping the
				// original message and cause.
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 在添加描述符前的附加操作
	 * @param descriptor 待添加描述符
	 * @return
	 */
	protected abstract Properties beforeAddDescriptor(E descriptor);
	
	/**
	 * 设置描述符的扩散Bean ID
	 * @param descriptor
	 */
	protected abstract void setupDescriptorIdentifier(E descriptor, String publishBeanId);
	
	/**
	 * 在添加描述符后的附加操作
	 * @param descriptor
	 */
	protected void postAddDescriptor(E descriptor) {}
	
	/**
	 * 验证描述符定义的有效性
	 * @param descriptor
	 */
	protected abstract void validateDescriptor(E descriptor);
	
	/**
	 * The default assumes the bean already is an E; override it when the configured bean type
	 * differs from the descriptor type.
	 */
	protected E convertConfiguredBean(String beanId, Object rawObject) {
		return (E) rawObject;
	}
	
	/**
	 * 删除描述符前的附加操作
	 * @param descriptor
	 */
	protected abstract void beforeRemoveDescriptor(E descriptor);
	
	/**
	 * 删除描述符后的附加操作
	 * @param descriptor
	 */
	protected abstract void postRemoveDescriptor(E descriptor);
	
	/**
	 * 加载配置文件中的描述符前的附加操作
	 * @param descriptor
	 */
	protected abstract void beforeLoadConfiguredDescriptor(E descriptor);
	
	/**
	 * No-op hooks around loading and unloading of profile beans; unlike the add and remove hooks,
	 * they run without any profile write.
	 */
	protected void postLoadConfiguredDescriptor(E descriptor) {}
	
	protected void beforeUnLoadConfiguredDescriptor(E descriptor) {}
	
	protected void postUnLoadConfiguredDescriptor(E descriptor) {}
	
	@Override
	public final E addDescriptor(E descriptor) {
		// Adding requires a loaded context because the bean is written into its profile.
		assertAlreadyInit();
		validateDescriptor(descriptor);
		String publishBeanId = resolveDescriptorIdentifier(descriptor);
		Assert.hasText(publishBeanId, "不能获取ID");
		
		// Rejects identifiers that are not usable as Spring bean IDs before anything is written.
		Dom4jUtils.validateSpringID(publishBeanId);
		
		// The caller's object is cloned, so its later changes do not reach the registry. The
		// identifier set below lands on the stored copy, which is also the returned value.
		descriptor = (E) descriptor.clone();
		E result = null;
		synchronized(this) {
			// The duplicate check and the profile write share one lock, so two threads cannot both
			// append the same ID.
			Assert.isTrue(!hasDescriptor(publishBeanId), String.format("描述符编号(%s)已存在。", publishBeanId));
			setupDescriptorIdentifier(descriptor, publishBeanId);
			Properties beanProps = beforeAddDescriptor(descriptor);
			
			try {
				// The profile is written before the map is updated; if the write fails, the map is
				// left unchanged and the failure becomes IllegalStateException.
				configurableDelegate.appendConfiguredBean(publishBeanId, resolveConfiguredBeanClass().getName(), beanProps);
			} catch (IOException e) {
				throw new IllegalStateException(String.format("%s", e.getMessage()), e);
			}
			result = super.addDescriptor(descriptor);
			postAddDescriptor(descriptor);
		}
		return result;
	}
	
	@Override
	public final E removeDescriptor(E descriptor) {
		assertAlreadyInit();
		// Delegates by identifier, so any object with the same identifier removes the stored
		// descriptor.
		Assert.notNull(descriptor);
		String publishBeanId = resolveDescriptorIdentifier(descriptor);
		return removeDescriptor(publishBeanId);
	}
	
	@Override
	public E removeDescriptor(String publishBeanId) {
		assertAlreadyInit();
		synchronized(this) {
			// A missing ID returns null without running any hook, whereas getDescriptor asserts on
			// a missing ID.
			if(!hasDescriptor(publishBeanId)) {
				return null;
			}
			
			// The hooks receive a clone from getDescriptor, while the method returns the stored
			// instance taken out of the map.
			E descriptor = getDescriptor(publishBeanId);
			beforeRemoveDescriptor(descriptor);
			
			try {
				// The profile bean is deleted before the map entry; on failure the map still holds
				// the descriptor.
				configurableDelegate.removeConfiguredBean(publishBeanId);
			} catch (IOException e) {
				throw new IllegalStateException(String.format("%s", e.getMessage()), e);
			}
			E result = super.removeDescriptor(publishBeanId);
			postRemoveDescriptor(descriptor);
			
			return result;
		}
	}
	
	public void setOwnerContext(ApplicationContext ownerContext) {
		configurableDelegate.setOwnerContext(ownerContext);
	}
	
	public ApplicationContext getOwnerContext() {
		return configurableDelegate.getOwnerContext();
	}
	
	public void setProfileCanBeWrite(boolean profileCanBeWrite) {
		configurableDelegate.setProfileCanBeWrite(profileCanBeWrite);
	}

	public void setCreateProfileNoExists(boolean createNoExists) {
		configurableDelegate.setCreateProfileNoExists(createNoExists);
	}

	public boolean isProfileCanBeWrite() {
		return configurableDelegate.isProfileCanBeWrite();
	}

	public boolean isCreateProfileNoExists() {
		return configurableDelegate.isCreateProfileNoExists();
	}
	
	public boolean isAlreadyInit() {
		return configurableDelegate.isAlreadyInit();
	}
	
	// ---------------------- 事件代理
	
	public void setApplicationContext(ApplicationContext ownerContext) throws BeansException {
		setOwnerContext(ownerContext);
	}
	
	/**
	 * Events whose source is not the owner context, such as those from child contexts, are
	 * ignored; with no owner set, nothing happens.
	 */
	public void onApplicationEvent(ApplicationEvent event) {
		if(getOwnerContext() == null) {
			return;
		}
		if(!ObjectUtils.nullSafeEquals(getOwnerContext(), event.getSource())) {
			return;
		}
		if(event instanceof ContextRefreshedEvent) {
			initContext();
		} else if(event instanceof ContextStoppedEvent) {
			finiContext();
		}
	}
	
	/**
	 * No dependencies by default: an empty set, false, and an empty array of the support class.
	 */
	public Set<Class<? extends EdgeDescriptor>> getDependClasses() {
		return Collections.emptySet();
	}
	
	public boolean dependDescriptor(EdgeDescriptor descriptor) {
		return false;
	}
	
	public E[] getDescriptorByDepend(EdgeDescriptor descriptor) {
		return (E[]) Array.newInstance(getSupportClass(), 0);
	}
	
}
