/*
 * Keeps lookup data for LDAP integration descriptors next to the registry held by the base
 * manager. The overridden add and load hooks put each descriptor into an index keyed by context,
 * entry DN and attribute, and record its context ID. The remove and unload hooks undo both.
 * Lookups by full identifier go to the base registry, lists per entry come from the index as
 * clones, and counts scan the whole registry. The recorded context IDs let the manager report
 * which descriptors depend on a given LDAP context descriptor.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.AbstractConfigurableDataDescriptorManager;
import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.DescriptorAccepter;
import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.LdapDataEdgeDescriptor;
import com.lornelix.dits.ldap.LdapContextDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * LDAP数据描述信息管理器
 */
public abstract class ConfigurableLdapDataDescriptorManager<E extends LdapDataEdgeDescriptor> extends AbstractConfigurableDataDescriptorManager<E> implements
		ConfigurableBean, LdapDataDescriptorRegistry<E>, DescriptorDepends<E> {

	/**
	 * Optional leading segment of every composed identifier; when it is null or blank, no prefix
	 * segment is written.
	 */
	private String descriptorIdPrefix;

	/**
	 * LDAP context IDs used by at least one registered descriptor; appendProperties and
	 * releaseProperties keep it current, and dependDescriptor reads it.
	 */
	private Set<String> contextIds = Collections.synchronizedSet(new HashSet<String>(2));

	/**
	 * Index from the key built by resolveEntityFullId to every descriptor on that entry and
	 * attribute. It has no ID prefix or message code, so descriptors that differ only by message
	 * code share one bucket.
	 */
	private Map<String, Set<E>> ldapDataDescriptors = Collections.synchronizedMap(new HashMap<String, Set<E>>(5));

	/**
	 * Descriptor classes this manager depends on. The lookup is an exact class match, so
	 * subclasses of a listed class do not count.
	 */
	private Set<Class<? extends EdgeDescriptor>> dependsClasses = new HashSet<Class<? extends EdgeDescriptor>>(1);

	/**
	 * 创建LDAP数据描述信息管理器
	 */
	public ConfigurableLdapDataDescriptorManager() {
		super();
		// Every constructor adds this dependency; the no-argument form also leaves the prefix
		// null.
		this.dependsClasses.add(LdapContextDescriptor.class);
	}

	/**
	 * 创建LDAP数据描述信息管理器
	 * 
	 * @param contextConfigLocation
	 *            当前Bean配置路径
	 * @param transformScriptDirectoryLocation
	 *            集成信息转换脚本路径
	 * @param descriptorIdPrefix
	 *            为所有从此管理器中获取的Bean添加ID前缀，使其和其他BeanID区分
	 */
	public ConfigurableLdapDataDescriptorManager(String contextConfigLocation, String transformScriptDirectoryLocation, String descriptorIdPrefix) {
		super(contextConfigLocation, transformScriptDirectoryLocation);
		this.dependsClasses.add(LdapContextDescriptor.class);
		setDescriptorIdPrefix(descriptorIdPrefix);
	}

	/**
	 * 创建LDAP数据描述信息管理器
	 * 
	 * @param contextConfigLocation
	 *            当前Bean配置路径
	 * @param transformScriptDirectoryLocation
	 *            集成信息转换脚本路径
	 * @param descriptorIdPrefix
	 *            为所有从此管理器中获取的Bean添加ID前缀，使其和其他BeanID区分
	 * @param createNoExists
	 *            当配置或脚本不存在时是否自动创建
	 */
	public ConfigurableLdapDataDescriptorManager(String contextConfigLocation, String transformScriptDirectoryLocation, String descriptorIdPrefix, boolean createNoExists) {
		super(contextConfigLocation, transformScriptDirectoryLocation, createNoExists);
		this.dependsClasses.add(LdapContextDescriptor.class);
		setDescriptorIdPrefix(descriptorIdPrefix);
	}

	/**
	 * 设置Bean的ID前缀
	 */
	public void setDescriptorIdPrefix(String descriptorIdPrefix) {
		this.descriptorIdPrefix = descriptorIdPrefix;
	}

	/**
	 * 获取Bean的ID前缀
	 */
	protected String getDescriptorIdPrefix() {
		return descriptorIdPrefix;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lornelix.dits.integrate.LdapDataDescriptorRegistry#getDescriptor
	 * (java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public E getDescriptor(String contextId, String sourcePath, String sourceAttribute, String messageCode) {
		// The manager must already be initialized. Returns null instead of failing when nothing is
		// registered under the composed ID. A descriptor stored under an explicit ID that differs
		// from the composed one is not found here.
		assertAlreadyInit();
		String publishBeanId = resolveDescriptorIdentifier(contextId, sourcePath, sourceAttribute, messageCode);
		return hasDescriptor(publishBeanId) ? getDescriptor(publishBeanId) : null;
	}

	/**
	 * Example with prefix "ldap":
	 * ("ctx1", "ou=users", "cn", "M1") gives "ldap.ctx1.ou=users.cn.M1". An empty DN drops
	 * its segment, giving "ldap.ctx1.cn.M1".
	 */
	protected String resolveDescriptorIdentifier(String contextId, String parentDN, String propertyId, String messageCode) {
		// Context, attribute and message code must have text, but the DN may be blank because its
		// segment is optional.
		Assert.hasText(contextId);
		Assert.hasText(propertyId);
		Assert.hasText(messageCode);
		StringBuffer idBuffer = new StringBuffer();
		if (StringUtils.hasText(getDescriptorIdPrefix())) {
			idBuffer.append(getDescriptorIdPrefix()).append(".");
		}
		idBuffer.append(contextId).append(".");
		if (StringUtils.hasText(parentDN)) {
			idBuffer.append(parentDN).append(".");
		}
		idBuffer.append(propertyId).append(".").append(messageCode);
		return idBuffer.toString();
	}

	@Override
	protected String resolveDescriptorIdentifier(E desc) {
		Assert.notNull(desc);
		// An explicit ID wins. Otherwise the ID is composed from the descriptor's own fields, so
		// it matches what getDescriptor(contextId, ...) builds.
		return StringUtils.hasText(desc.getId()) ? desc.getId() : resolveDescriptorIdentifier(desc.getLdapContextId(), desc.getEntityParentDN(), desc.getEntityPropertyId(),
				desc.getMessageCode());
	}

	@Override
	protected void validateDescriptor(E descriptor) {
		Assert.notNull(descriptor);
		// All four fields, the DN included, must have text, so stored descriptors always carry a
		// DN segment in both the identifier and the index key.
		Assert.hasText(descriptor.getLdapContextId(), "必须设置数据源名称");
		Assert.hasText(descriptor.getEntityParentDN(), "必须设置模式名称");
		Assert.hasText(descriptor.getEntityPropertyId(), "必须设置数据表名称");
		Assert.hasText(descriptor.getMessageCode(), "必须设置集成消息名称");
	}

	public E[] getDescriptors(String contextId, String sourcePath, String sourceAttribute) {
		String entityFullId = resolveEntityFullId(contextId, sourcePath, sourceAttribute);
		// A zero-length array of the concrete support class, so callers get a real E[] even when
		// the key is unknown.
		E[] returnArray = (E[]) Array.newInstance(getSupportClass(), 0);
		if (ldapDataDescriptors.containsKey(entityFullId)) {
			List<E> returnList = new LinkedList<E>();
			for (E desc : ldapDataDescriptors.get(entityFullId)) {
				// Callers get clones, never the instances held in the index; the order follows the
				// HashSet and is unspecified.
				returnList.add((E) desc.clone());
			}
			returnArray = returnList.toArray(returnArray);
		}
		return returnArray;
	}

	public E[] getDescriptors(String contextId, String sourcePath, String sourceAttribute, DescriptorAccepter<E> accepter) {
		if (accepter == null) {
			return getDescriptors(contextId, sourcePath, sourceAttribute);
		}
		String entityFullId = resolveEntityFullId(contextId, sourcePath, sourceAttribute);
		E[] returnArray = (E[]) Array.newInstance(getSupportClass(), 0);
		if (ldapDataDescriptors.containsKey(entityFullId)) {
			List<E> returnList = new LinkedList<E>();
			for (E desc : ldapDataDescriptors.get(entityFullId)) {
				// The accepter sees the indexed instance itself, and only accepted ones are
				// cloned.
				if (accepter.accept(desc)) {
					returnList.add((E) desc.clone());
				}
			}
			returnArray = returnList.toArray(returnArray);
		}
		return returnArray;
	}

	public int countDescriptor(String contextId, String sourcePath, String sourceAttribute) {
		int result = 0;
		// Scans every registered descriptor instead of the index and compares with nullSafeEquals.
		// A null DN therefore matches only descriptors whose DN is null, while getDescriptors maps
		// null and blank DNs to the same key.
		for (E desc : getDescriptorMap().values()) {
			if (ObjectUtils.nullSafeEquals(contextId, desc.getLdapContextId()) && ObjectUtils.nullSafeEquals(sourcePath, desc.getEntityParentDN())
					&& ObjectUtils.nullSafeEquals(sourceAttribute, desc.getEntityPropertyId())) {
				result++;
			}
		}
		return result;
	}

	public int countDescriptor(String contextId, String sourcePath, String sourceAttribute, DescriptorAccepter<E> accepter) {
		if (accepter == null) {
			return countDescriptor(contextId, sourcePath, sourceAttribute);
		}
		int result = 0;
		// The accepter runs last, so it is called only for descriptors whose three fields already
		// match.
		for (E desc : getDescriptorMap().values()) {
			if (ObjectUtils.nullSafeEquals(contextId, desc.getLdapContextId()) && ObjectUtils.nullSafeEquals(sourcePath, desc.getEntityParentDN())
					&& ObjectUtils.nullSafeEquals(sourceAttribute, desc.getEntityPropertyId()) && accepter.accept(desc)) {
				result++;
			}
		}
		return result;
	}

	protected String loadTransformScriptContent(E e) throws IOException {
		// Reads the script as UTF-8 from the file named by resolveDescriptorScriptRelativeFileName
		// under the transform script directory; a missing or unreadable file surfaces as
		// IOException.
		return FileUtils.readFileToString(new File(getTransformScriptDirectory(), resolveDescriptorScriptRelativeFileName(e)), "utf-8");
	}

	protected void saveTransformScriptContext(E e) throws IOException {
		// Writes the descriptor's current script as UTF-8 to the same path that
		// loadTransformScriptContent reads, replacing earlier content; commons-io creates missing
		// parent directories.
		FileUtils.writeStringToFile(new File(getTransformScriptDirectory(), resolveDescriptorScriptRelativeFileName(e)), e.getTransformScript(), "utf-8");
	}

	@Override
	public Set<Class<? extends EdgeDescriptor>> getDependClasses() {
		// Returns the live set, not a copy.
		return this.dependsClasses;
	}

	@Override
	public boolean dependDescriptor(EdgeDescriptor descriptor) {
		// ClassUtils.getUserClass unwraps a CGLIB proxy class, so a proxied LdapContextDescriptor
		// still matches. Its ID must equal the context ID of some registered descriptor.
		return getDependClasses().contains(ClassUtils.getUserClass(descriptor)) ? contextIds.contains(descriptor.getId()) : false;
	}

	@Override
	public E[] getDescriptorByDepend(EdgeDescriptor descriptor) {
		E[] returnArray = (E[]) Array.newInstance(getSupportClass(), 0);
		if (dependDescriptor(descriptor)) {
			List<E> returnList = new LinkedList<E>();
			// Unlike getDescriptors, this returns the registered instances themselves, found by
			// scanning the whole registry.
			for (E e : getDescriptorMap().values()) {
				if (ObjectUtils.nullSafeEquals(e.getLdapContextId(), descriptor.getId())) {
					returnList.add(e);
				}
			}
			returnArray = returnList.toArray(returnArray);
		}
		return returnArray;
	}

	private String resolveEntityFullId(String contextId, String parentDN, String propertyId) {
		// Example: ("ctx1", "ou=users", "cn") gives "ctx1.ou=users.cn"; a null context ID would be
		// appended as the text "null".
		StringBuffer buffer = new StringBuffer();
		buffer.append(contextId).append(".");
		if (StringUtils.hasText(parentDN)) {
			buffer.append(parentDN).append(".");
		}
		buffer.append(propertyId);
		return buffer.toString();
	}

	private void appendProperties(E descriptor) {
		contextIds.add(descriptor.getLdapContextId());
		String entityFullId = resolveEntityFullId(descriptor.getLdapContextId(), descriptor.getEntityParentDN(), descriptor.getEntityPropertyId());
		Set<E> list = null;
		// Gets or creates the bucket for this entry. Because the bucket is a HashSet, a descriptor
		// equal to one already present is not stored twice.
		if (ldapDataDescriptors.containsKey(entityFullId)) {
			list = ldapDataDescriptors.get(entityFullId);
		} else {
			list = new HashSet<E>(5);
			ldapDataDescriptors.put(entityFullId, list);
		}
		list.add(descriptor);
	}

	/**
	 * Runs after the descriptor has left the registry, so the name is kept only while a remaining
	 * descriptor still uses it.
	 */
	private void releaseProperties(E descriptor) {
		boolean contextIdUsed = false;
		// Example: with two descriptors on ctx1, removing one leaves ctx1 recorded, because the
		// other is still found in this scan.
		for (E desc : getDescriptorMap().values()) {
			contextIdUsed |= ObjectUtils.nullSafeEquals(desc.getLdapContextId(), descriptor.getLdapContextId());
		}
		if (!contextIdUsed) {
			contextIds.remove(descriptor.getLdapContextId());
		}
		String entityFullId = resolveEntityFullId(descriptor.getLdapContextId(), descriptor.getEntityParentDN(), descriptor.getEntityPropertyId());
		Set<E> list = ldapDataDescriptors.get(entityFullId);
		if (list != null) {
			list.remove(descriptor);
			// Empty buckets are dropped, so the map holds only keys that still have descriptors.
			if (list.size() == 0) {
				ldapDataDescriptors.remove(entityFullId);
			}
		}
	}

	@Override
	protected void postAddDescriptor(E descriptor) {
		// Descriptors added at runtime are indexed the same way as those loaded from
		// configuration.
		appendProperties(descriptor);
	}

	@Override
	protected void postLoadConfiguredDescriptor(E descriptor) {
		appendProperties(descriptor);
	}

	@Override
	protected void postRemoveDescriptor(E descriptor) {
		// Removal and unloading both take the descriptor out of the index.
		releaseProperties(descriptor);
	}

	@Override
	protected void postUnLoadConfiguredDescriptor(E descriptor) {
		releaseProperties(descriptor);
	}
}
