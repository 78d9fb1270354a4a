/*
 * Supplies the LDAP-entity descriptor hooks used by a configurable descriptor manager. When a
 * configured descriptor is loaded, its transform script content is read and attached to it. When
 * one is added, its script path is settled, its script saved, and its fields are copied into a
 * Properties object returned to the base class. Removal needs no extra work, and an id is stored
 * on the descriptor as given.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.DataDescriptorManager;
import com.lornelix.dits.log.Log;

import java.io.IOException;
import java.util.Properties;

import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.StringUtils;

public class ContextLdapDescriptorManager extends ConfigurableLdapDataDescriptorManager<LdapEntityEdgeDescriptor> implements LdapDataDescriptorManager<LdapEntityEdgeDescriptor>, LdapDataDescriptorRegistry<LdapEntityEdgeDescriptor>, DataDescriptorManager<LdapEntityEdgeDescriptor>, ConfigurableBean, ApplicationContextAware, ApplicationListener<ApplicationEvent> {

	public ContextLdapDescriptorManager() {
		super();
	}
	
	public ContextLdapDescriptorManager(String contextConfigLocation,
			String transformScriptDirectoryLocation,
			String descriptorIdPrefix) {
		super(contextConfigLocation, transformScriptDirectoryLocation, descriptorIdPrefix);
	}

	public ContextLdapDescriptorManager(String contextConfigLocation,
			String transformScriptDirectoryLocation,
			String descriptorIdPrefix, boolean createNoExists) {
		super(contextConfigLocation, transformScriptDirectoryLocation, descriptorIdPrefix, createNoExists);
	}
	
	/**
	 * Nothing is released before removal, since no other resource is tied to an LDAP descriptor
	 * here.
	 */
	@Override
	protected void beforeRemoveDescriptor(LdapEntityEdgeDescriptor descriptor) {
	}

	@Override
	protected void beforeLoadConfiguredDescriptor(LdapEntityEdgeDescriptor descriptor) {
		// An unreadable script is logged and rethrown as an IllegalStateException, so this method
		// never returns with the script unset.
		try {
			descriptor.setTransformScript(loadTransformScriptContent(descriptor));
		} catch (IOException e) {
			String errMsg = String.format("加载(%s)的转换脚本失败: %s", descriptor.toString(), e.getMessage());
			Log.error(errMsg, e);
			throw new IllegalStateException(errMsg, e);
		}
	}

	@Override
	protected void setupDescriptorIdentifier(LdapEntityEdgeDescriptor descriptor, String id) {
		descriptor.setId(id);
	}

	@Override
	protected Properties beforeAddDescriptor(LdapEntityEdgeDescriptor descriptor) {
		// Locks the manager so the path resolution and script save of concurrent adds do not
		// interleave.
		synchronized(this) {
			// An explicit path is kept and only a blank one gets the base class default; it is
			// written back so the returned properties carry it.
			descriptor.setTransformScriptPath(resolveDescriptorScriptRelativeFileName(descriptor));
			try {
				saveTransformScriptContext(descriptor);
			} catch (IOException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			// Properties rejects null values, so each getter below must return non-null or the add
			// fails with a NullPointerException.
			Properties beanProps = new Properties();
			beanProps.setProperty("ldapContextId", descriptor.getLdapContextId());
			beanProps.setProperty("entityParentDN", descriptor.getEntityParentDN());
			beanProps.setProperty("entityPropertyId", descriptor.getEntityPropertyId());
			beanProps.setProperty("entityClassName", descriptor.getEntityClassName());
			beanProps.setProperty("entityPropertyNames", descriptor.getEntityPropertyNames());
			beanProps.setProperty("messageCode", descriptor.getMessageCode());
			beanProps.setProperty("transformScriptPath", descriptor.getTransformScriptPath());
			beanProps.setProperty("conversion", Boolean.toString(descriptor.isConversion()));
			beanProps.setProperty("title", descriptor.getTitle());
			beanProps.setProperty("description", descriptor.getDescription());
			// The ordinal is stored as decimal text, for example 3 becomes "3".
			beanProps.setProperty("ordinal", Integer.valueOf(descriptor.getOrdinal()).toString());
			return beanProps;
		}
	}

	@Override
	protected String resolveDescriptorScriptRelativeFileName( LdapEntityEdgeDescriptor descriptor) {
		return StringUtils.hasText(descriptor.getTransformScriptPath()) ? descriptor.getTransformScriptPath() : super.resolveDescriptorScriptRelativeFileName(descriptor);
	}

	@Override
	public Class<LdapEntityEdgeDescriptor> getSupportClass() {
		return LdapEntityEdgeDescriptor.class;
	}
}
