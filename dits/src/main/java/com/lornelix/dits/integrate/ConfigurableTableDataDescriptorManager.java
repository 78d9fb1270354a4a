/*
 * Keeps lookup data for table integration descriptors on top of the base manager's registry. The
 * overridden add and load hooks put each descriptor into a bucket keyed by data source, schema and
 * table, and record its data source name; the remove and unload hooks take both out again.
 * Identifier lookups use the base registry, per-table lists use the buckets and return clones, and
 * counts scan the full registry. A DataSourceDescriptor counts as a dependency when its name is
 * among the recorded data source names, which lets the dependency handling find the descriptors
 * tied to that data source.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.AbstractConfigurableDataDescriptorManager;
import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.DescriptorAccepter;
import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.TableDataEdgeDescriptor;
import com.lornelix.dits.dsm.DataSourceDescriptor;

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
 * 数据表描述信息管理器
 */
public abstract class ConfigurableTableDataDescriptorManager<E extends TableDataEdgeDescriptor> extends AbstractConfigurableDataDescriptorManager<E> implements
		ConfigurableBean, TableDataDescriptorRegistry<E>, DescriptorDepends<E> {

	/**
	 * Optional first segment of composed IDs; a blank value means none.
	 */
	private String descriptorIdPrefix;

	/**
	 * Data source names used by registered descriptors; dependDescriptor reads this set.
	 */
	private Set<String> dsNames = Collections.synchronizedSet(new HashSet<String>(2));

	/**
	 * Buckets keyed by resolveTableFullId, which carries no prefix or message code, so one bucket
	 * holds every message code for a table.
	 */
	private Map<String, Set<E>> tableDescriptors = Collections.synchronizedMap(new HashMap<String, Set<E>>(5));

	/**
	 * Holds DataSourceDescriptor after construction. It is a plain HashSet, unlike the two
	 * synchronized collections above.
	 */
	private Set<Class<? extends EdgeDescriptor>> dependsClasses = new HashSet<Class<? extends EdgeDescriptor>>(1);

	/**
	 * 创建数据表描述信息管理器
	 */
	public ConfigurableTableDataDescriptorManager() {
		super();
		// Every constructor adds this class.
		dependsClasses.add(DataSourceDescriptor.class);
	}

	/**
	 * 创建数据表描述信息管理器
	 * 
	 * @param contextConfigLocation
	 *            当前Bean配置路径
	 * @param transformScriptDirectoryLocation
	 *            集成信息转换脚本路径
	 * @param descriptorIdPrefix
	 *            为所有从此管理器中获取的Bean添加ID前缀，使其和其他BeanID区分
	 */
	public ConfigurableTableDataDescriptorManager(String contextConfigLocation, String transformScriptDirectoryLocation, String descriptorIdPrefix) {
		super(contextConfigLocation, transformScriptDirectoryLocation);
		dependsClasses.add(DataSourceDescriptor.class);
		setDescriptorIdPrefix(descriptorIdPrefix);
	}

	/**
	 * 创建数据表描述信息管理器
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
	public ConfigurableTableDataDescriptorManager(String contextConfigLocation, String transformScriptDirectoryLocation, String descriptorIdPrefix, boolean createNoExists) {
		super(contextConfigLocation, transformScriptDirectoryLocation, createNoExists);
		dependsClasses.add(DataSourceDescriptor.class);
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
	 * @see com.lornelix.dits.integrate.TableDataDescriptorRegistry#getDescriptor
	 * (java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public E getDescriptor(String dsName, String schemaName, String tableName, String messageCode) {
		// Returns null when nothing is registered under the composed ID; the manager must already
		// be initialized.
		assertAlreadyInit();
		String publishBeanId = resolveDescriptorIdentifier(dsName, schemaName, tableName, messageCode);
		return hasDescriptor(publishBeanId) ? getDescriptor(publishBeanId) : null;
	}

	/**
	 * Example with prefix "tbl": ("ds1", "public", "users", "M1") gives "tbl.ds1.public.users.M1",
	 * and a blank schema gives "tbl.ds1.users.M1". Data source, table and message code must have
	 * text.
	 */
	protected String resolveDescriptorIdentifier(String dsName, String schemaName, String tableName, String messageCode) {
		Assert.hasText(dsName);
		Assert.hasText(tableName);
		Assert.hasText(messageCode);
		StringBuffer idBuffer = new StringBuffer();
		if (StringUtils.hasText(getDescriptorIdPrefix())) {
			idBuffer.append(getDescriptorIdPrefix()).append(".");
		}
		idBuffer.append(dsName).append(".");
		if (StringUtils.hasText(schemaName)) {
			idBuffer.append(schemaName).append(".");
		}
		idBuffer.append(tableName).append(".").append(messageCode);
		return idBuffer.toString();
	}

	@Override
	protected String resolveDescriptorIdentifier(E desc) {
		Assert.notNull(desc);
		// An explicit ID takes precedence over the composed one.
		return StringUtils.hasText(desc.getId()) ? desc.getId() : resolveDescriptorIdentifier(desc.getDataSourceName(), desc.getSchemaName(), desc.getTableName(),
				desc.getMessageCode());
	}

	@Override
	protected void validateDescriptor(E descriptor) {
		Assert.notNull(descriptor);
		Assert.hasText(descriptor.getDataSourceName(), "必须设置数据源名称");
		// The schema must be set here, even though lookups accept a blank one.
		Assert.hasText(descriptor.getSchemaName(), "必须设置模式名称");
		Assert.hasText(descriptor.getTableName(), "必须设置数据表名称");
		Assert.hasText(descriptor.getMessageCode(), "必须设置集成消息名称");
	}

	public E[] getDescriptors(String dsName, String schemaName, String tableName) {
		String tfid = resolveTableFullId(dsName, schemaName, tableName);
		// Typed empty array built by reflection, returned as it is when the table has no bucket.
		E[] returnArray = (E[]) Array.newInstance(getSupportClass(), 0);
		if (tableDescriptors.containsKey(tfid)) {
			List<E> returnList = new LinkedList<E>();
			for (E desc : tableDescriptors.get(tfid)) {
				// Each result is a clone of the instance held in the bucket.
				returnList.add((E) desc.clone());
			}
			returnArray = returnList.toArray(returnArray);
		}
		return returnArray;
	}

	public E[] getDescriptors(String dsName, String schemaName, String tableName, DescriptorAccepter<E> accepter) {
		if (accepter == null) {
			return getDescriptors(dsName, schemaName, tableName);
		}
		String tfid = resolveTableFullId(dsName, schemaName, tableName);
		E[] returnArray = (E[]) Array.newInstance(getSupportClass(), 0);
		if (tableDescriptors.containsKey(tfid)) {
			List<E> returnList = new LinkedList<E>();
			for (E desc : tableDescriptors.get(tfid)) {
				// The filter sees the instance held in the bucket; a null accepter falls back to
				// the unfiltered overload.
				if (accepter.accept(desc)) {
					returnList.add((E) desc.clone());
				}
			}
			returnArray = returnList.toArray(returnArray);
		}
		return returnArray;
	}

	public int countDescriptor(String dsName, String schemaName, String tableName) {
		int result = 0;
		// Exact field match over the whole registry: a null schema matches only a null schema,
		// whereas resolveTableFullId treats null and blank the same.
		for (E desc : getDescriptorMap().values()) {
			if (ObjectUtils.nullSafeEquals(dsName, desc.getDataSourceName()) && ObjectUtils.nullSafeEquals(schemaName, desc.getSchemaName())
					&& ObjectUtils.nullSafeEquals(tableName, desc.getTableName())) {
				result++;
			}
		}
		return result;
	}

	public int countDescriptor(String dsName, String schemaName, String tableName, DescriptorAccepter<E> accepter) {
		if (accepter == null) {
			return countDescriptor(dsName, schemaName, tableName);
		}
		int result = 0;
		for (E desc : getDescriptorMap().values()) {
			if (ObjectUtils.nullSafeEquals(dsName, desc.getDataSourceName()) && ObjectUtils.nullSafeEquals(schemaName, desc.getSchemaName())
					&& ObjectUtils.nullSafeEquals(tableName, desc.getTableName()) && accepter.accept(desc)) {
				result++;
			}
		}
		return result;
	}

	protected String loadTransformScriptContent(E e) throws IOException {
		// The script file is resolved under the transform script directory and read as UTF-8.
		return FileUtils.readFileToString(new File(getTransformScriptDirectory(), resolveDescriptorScriptRelativeFileName(e)), "utf-8");
	}

	protected void saveTransformScriptContext(E e) throws IOException {
		// Overwrites the file with the descriptor's transform script, encoded as UTF-8.
		FileUtils.writeStringToFile(new File(getTransformScriptDirectory(), resolveDescriptorScriptRelativeFileName(e)), e.getTransformScript(), "utf-8");
	}

	@Override
	public Set<Class<? extends EdgeDescriptor>> getDependClasses() {
		return this.dependsClasses;
	}

	@Override
	public boolean dependDescriptor(EdgeDescriptor descriptor) {
		// Matching uses the data source descriptor's name, not its ID. The cast runs only after
		// the class check has passed.
		return getDependClasses().contains(ClassUtils.getUserClass(descriptor)) ? dsNames.contains(((DataSourceDescriptor) descriptor).getName()) : false;
	}

	@Override
	public E[] getDescriptorByDepend(EdgeDescriptor descriptor) {
		E[] returnArray = (E[]) Array.newInstance(getSupportClass(), 0);
		if (dependDescriptor(descriptor)) {
			List<E> returnList = new LinkedList<E>();
			// Returns the registered instances, not clones.
			for (E e : getDescriptorMap().values()) {
				if (ObjectUtils.nullSafeEquals(e.getDataSourceName(), ((DataSourceDescriptor) descriptor).getName())) {
					returnList.add(e);
				}
			}
			returnArray = returnList.toArray(returnArray);
		}
		return returnArray;
	}

	private String resolveTableFullId(String dsName, String schemaName, String tableName) {
		StringBuffer buffer = new StringBuffer();
		// Example: ("ds1", null, "users") gives "ds1.users".
		buffer.append(dsName).append(".");
		if (StringUtils.hasText(schemaName)) {
			buffer.append(schemaName).append(".");
		}
		buffer.append(tableName);
		return buffer.toString();
	}

	private void appendProperties(E descriptor) {
		// Records the name first, then files the descriptor in its table bucket, creating the
		// bucket on first use.
		dsNames.add(descriptor.getDataSourceName());
		String tfid = resolveTableFullId(descriptor.getDataSourceName(), descriptor.getSchemaName(), descriptor.getTableName());
		Set<E> list = null;
		if (tableDescriptors.containsKey(tfid)) {
			list = tableDescriptors.get(tfid);
		} else {
			list = new HashSet<E>(5);
			tableDescriptors.put(tfid, list);
		}
		list.add(descriptor);
	}

	/**
	 * Runs after the descriptor has left the registry, so the name is kept only while a remaining
	 * descriptor still uses it.
	 */
	private void releaseProperties(E descriptor) {
		boolean dsNameUsed = false;
		// The name stays recorded while any remaining descriptor uses the same data source.
		for (E desc : getDescriptorMap().values()) {
			dsNameUsed |= ObjectUtils.nullSafeEquals(desc.getDataSourceName(), descriptor.getDataSourceName());
		}
		if (!dsNameUsed) {
			dsNames.remove(descriptor.getDataSourceName());
		}
		String tfid = resolveTableFullId(descriptor.getDataSourceName(), descriptor.getSchemaName(), descriptor.getTableName());
		Set<E> list = tableDescriptors.get(tfid);
		if (list != null) {
			list.remove(descriptor);
			// Removing an emptied bucket keeps the map free of keys that have no descriptors.
			if (list.size() == 0) {
				tableDescriptors.remove(tfid);
			}
		}
	}

	@Override
	protected void postAddDescriptor(E descriptor) {
		appendProperties(descriptor);
	}

	@Override
	protected void postLoadConfiguredDescriptor(E descriptor) {
		// Configured descriptors are indexed just like descriptors added at runtime.
		appendProperties(descriptor);
	}

	@Override
	protected void postRemoveDescriptor(E descriptor) {
		releaseProperties(descriptor);
	}

	@Override
	protected void postUnLoadConfiguredDescriptor(E descriptor) {
		// Unloading releases the descriptor exactly as removal does.
		releaseProperties(descriptor);
	}
}
