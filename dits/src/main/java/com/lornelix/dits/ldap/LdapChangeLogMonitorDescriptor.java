/*
 * Holds the settings for watching one LDAP change log: where its entries live, which of their
 * attributes are read, how their change-type values map to DataAction values, and how often and
 * how many entries a pass fetches. Configuration strings are parsed into the property list and the
 * type map by setChangeLogPropertyNames and setChangeTypeMapNames. The matching getters rebuild
 * those strings. When no type map is set, the static add/modify/delete defaults apply. clone
 * copies field references only, so a clone shares the property list and any type map with its
 * original.
 */
package com.lornelix.dits.ldap;

import com.lornelix.dits.MonitorIntegrateDescriptor;
import com.lornelix.dits.MonitorStartMode;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class LdapChangeLogMonitorDescriptor implements MonitorIntegrateDescriptor, Cloneable, BeanNameAware {

	/**
	 * Filled from the bean name by setBeanName when the descriptor is defined as a Spring bean.
	 */
	private String id;

	/**
	 * 关联的LDAP上下文
	 */
	private String ldapContext;

	/**
	 * 描述
	 */
	private String title;

	/**
	 * 描述信息
	 */
	private String description;

	/**
	 * 监控启动方式
	 */
	private MonitorStartMode startMode = MonitorStartMode.AUTO;

	/**
	 * 获取 监控间隔(秒),默认5分钟
	 */
	private long monitorInterval = DEFAULT_MONITOR_INTERVAL;

	/**
	 * 获取读取变更记录数量
	 */
	private int retrieveCount = DEFAULT_RETRIEVE_COUNT;

	/**
	 * 变更日志条目所在的主条目<br>
	 * 示例："cn=changelog"
	 * 
	 */
	private String changeLogParentDN = "cn=changelog";

	/**
	 * 获取变更日志条目对象类名<br>
	 * 示例："changelogentry"
	 */
	private String changeLogObjectClass = "changelogentry";

	/**
	 * 取变更日志数据ID<br>
	 * 示例："changenumber"
	 */
	private String changeLogEntityID = "changenumber";

	/**
	 * 获取 写入变更数据目标实体属性<br>
	 * 示例："changes"
	 */
	private String changedContentPropertyName = "changes";

	/**
	 * 获取 变更数据内容拆分语句<br>
	 * 示例："\n"
	 */
	private String changedContextPropertySplit = "\n";

	/**
	 * 获取 变更日志实体属性与采集属性名称<br>
	 * 示例："targetdn"
	 */
	private String targetEntityPropertyName = "targetdn";

	/**
	 * 获取 变更日志条目变更类型名称
	 */
	private String changeTypePropertyName = "changetype";

	/**
	 * 获取 目标实体属性过滤字符串
	 */
	private String targetEntityPropertyFilter;

	/**
	 * 变更日志属性
	 */
	private List<DataProperty> changeLogProperties = null;

	/**
	 * 变更日志类型映射关系
	 */
	private Map<String, DataAction> changeTypeMaps = null;

	/**
	 * 发布顺序
	 */
	private int ordinal = 0;

	/**
	 * 默认变更条目映射关系
	 */
	private static Map<String, DataAction> DefaultChangeTypeMaps = new HashMap<String, DataAction>(3);
	static {
		// getChangeTypeMaps returns this map itself, not a copy, whenever an instance has no map
		// of its own, so every such instance reads the same map.
		DefaultChangeTypeMaps.put("add", DataAction.INSERT);
		DefaultChangeTypeMaps.put("modify", DataAction.UPDATE);
		DefaultChangeTypeMaps.put("delete", DataAction.DELETE);
	}

	public LdapChangeLogMonitorDescriptor() {
		super();
		// Per java.sql.Types, -5 is BIGINT and 12 is VARCHAR, so the change number is typed as a
		// number and the other three as text. A later setChangeLogPropertyNames call adds to these
		// four rather than replacing them.
		setChangeLogPropertyNames("changenumber=-5;targetdn=12;changetype=12;changes=12");
	}

	public LdapChangeLogMonitorDescriptor(String ldapContext) {
		super();
		// Unlike the no-argument constructor, this leaves the change-log property list empty until
		// properties are set.
		setLdapContext(ldapContext);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public MonitorStartMode getStartMode() {
		return startMode;
	}

	public void setStartMode(MonitorStartMode startMode) {
		this.startMode = startMode;
	}

	public long getMonitorInterval() {
		return monitorInterval;
	}

	public void setMonitorInterval(long monitorInterval) {
		this.monitorInterval = monitorInterval;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public void setBeanName(String beanName) {
		// Ties the descriptor id to its Spring bean name, so a bean-defined descriptor needs no
		// explicit id.
		setId(beanName);
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getChangedContentPropertyName() {
		return changedContentPropertyName;
	}

	public void setChangedContentPropertyName(String changedContentPropertyName) {
		this.changedContentPropertyName = changedContentPropertyName;
	}

	public String getLdapContext() {
		return ldapContext;
	}

	public void setLdapContext(String ldapContext) {
		this.ldapContext = ldapContext;
	}

	public String getChangeLogParentDN() {
		return changeLogParentDN;
	}

	public void setChangeLogParentDN(String changeLogParentDN) {
		this.changeLogParentDN = changeLogParentDN;
	}

	public String getChangeLogObjectClass() {
		return changeLogObjectClass;
	}

	public void setChangeLogObjectClass(String changeLogObjectClass) {
		this.changeLogObjectClass = changeLogObjectClass;
	}

	public String getChangeLogEntityID() {
		return changeLogEntityID;
	}

	public void setChangeLogEntityID(String changeLogEntityID) {
		this.changeLogEntityID = changeLogEntityID;
	}

	public String getTargetEntityPropertyName() {
		return targetEntityPropertyName;
	}

	public void setTargetEntityPropertyName(String targetEntityPropertyName) {
		this.targetEntityPropertyName = targetEntityPropertyName;
	}

	public String getTargetEntityPropertyFilter() {
		return targetEntityPropertyFilter;
	}

	public void setTargetEntityPropertyFilter(String targetEntityPropertyFilter) {
		this.targetEntityPropertyFilter = targetEntityPropertyFilter;
	}

	public int getRetrieveCount() {
		return retrieveCount;
	}

	public void setRetrieveCount(int retrieveCount) {
		this.retrieveCount = retrieveCount;
	}

	public List<DataProperty> getChangeLogProperties() {
		// Callers get a read-only view, so additions must go through addChangeLogProperty. A list
		// never set reads as empty.
		return changeLogProperties == null ? Collections.<DataProperty> emptyList() : Collections.unmodifiableList(changeLogProperties);
	}

	public Set<String> getChangeLogPropertyNameSet() {
		Set<String> propsNames = new LinkedHashSet<String>();
		for (DataProperty prop : getChangeLogProperties()) {
			propsNames.add(prop.getPropertyName());
		}
		// The names are copied into a HashSet, so the returned set is a fresh copy on each call
		// and has no order.
		return new HashSet<String>(propsNames);
	}

	public void setChangeLogProperties(List<DataProperty> changeLogProperties) {
		this.changeLogProperties = changeLogProperties;
	}

	public String getChangeLogPropertyNames() {
		// Rebuilds the format that setChangeLogPropertyNames reads, e.g.
		// "changenumber=-5;targetdn=12". An empty list gives an empty string.
		StringBuffer buffer = new StringBuffer();
		boolean append = false;
		for (DataProperty cln : getChangeLogProperties()) {
			if (append) {
				buffer.append(";");
			}
			append = true;
			buffer.append(cln.getPropertyName()).append("=").append(cln.getValueType());
		}
		return buffer.toString();
	}

	public Map<String, DataAction> getChangeTypeMaps() {
		// Returns the instance's own map as a read-only view, or else the shared static defaults.
		return changeTypeMaps != null ? Collections.unmodifiableMap(changeTypeMaps) : DefaultChangeTypeMaps;
	}

	public void setChangeTypeMaps(Map<String, DataAction> changeTypeMaps) {
		// The given map is copied, so later changes to the caller's map don't reach this
		// descriptor. A null argument fails in the HashMap constructor, and an empty map resets to
		// the defaults.
		this.changeTypeMaps = new HashMap<String, DataAction>(changeTypeMaps);
		if (this.changeTypeMaps.size() == 0) {
			this.changeTypeMaps = null;
		}
	}

	public DataAction getDataActionByNameMap(String name) {
		DataAction result = getChangeTypeMaps().get(name);
		// The lookup is an exact, case-sensitive key match. An unmapped change type makes
		// Assert.notNull throw IllegalArgumentException.
		Assert.notNull(result);
		return result;
	}

	public void addChangeLogProperty(DataProperty entityProperty) {
		Assert.notNull(entityProperty);
		// The list is created lazily as a LinkedList, and a property equal to one already held is
		// not added a second time.
		if (changeLogProperties == null) {
			changeLogProperties = new LinkedList<DataProperty>();
			changeLogProperties.add(entityProperty);
		} else if (!changeLogProperties.contains(entityProperty)) {
			changeLogProperties.add(entityProperty);
		}
	}

	public void setChangeLogPropertyNames(String propertyNames) {
		Assert.hasText(propertyNames, "必须设置实体属性");
		// Entries are split on ';' and each one at its first '='. Spring's
		// splitArrayElementsIntoProperties drops entries with no '='. Because Properties is a hash
		// table, the properties are added in no fixed order.
		String[] keys = propertyNames.split(";");
		Properties nameProps = StringUtils.splitArrayElementsIntoProperties(keys, "=");
		for (Object oc : nameProps.keySet()) {
			String clnName = oc.toString();
			// A blank or non-numeric type falls back to VARCHAR: "changes=" and "changes=text"
			// both give 12, while "changenumber=-5" gives -5.
			int keyType = java.sql.Types.VARCHAR;
			if (StringUtils.hasText(nameProps.getProperty(clnName))) {
				try {
					keyType = Integer.parseInt(nameProps.getProperty(clnName));
				} catch (NumberFormatException e) {
				}
			}
			addChangeLogProperty(new DataProperty(clnName, keyType));
		}
	}

	public String getChangeTypePropertyName() {
		return changeTypePropertyName;
	}

	public void setChangeTypePropertyName(String changeTypePropertyName) {
		this.changeTypePropertyName = changeTypePropertyName;
	}

	public void setChangeTypeMapNames(String propertyNames) {
		Assert.hasText(propertyNames, "必须设置实体属性");
		String[] keys = propertyNames.split(";");
		Properties nameProps = StringUtils.splitArrayElementsIntoProperties(keys, "=");
		// This replaces any earlier map outright, unlike setChangeLogPropertyNames, which adds.
		// Each value goes through DataAction.fromName, and a null result fails the assertion.
		changeTypeMaps = new HashMap<String, DataAction>(nameProps.size());
		for (Object oc : nameProps.keySet()) {
			String clnName = oc.toString();
			DataAction act = DataAction.fromName(nameProps.getProperty(clnName));
			Assert.notNull(act);
			changeTypeMaps.put(clnName, act);
		}
	}

	public String getChangeTypeMapNames() {
		StringBuffer buffer = new StringBuffer();
		boolean append = false;
		// Walks the effective map, defaults included. With no map set, the result lists the three
		// default entries in HashMap order, and values are written with name().
		for (Map.Entry<String, DataAction> cln : getChangeTypeMaps().entrySet()) {
			if (append) {
				buffer.append(";");
			}
			append = true;
			buffer.append(cln.getKey()).append("=").append(cln.getValue().name());
		}
		return buffer.toString();
	}

	@Override
	public LdapChangeLogMonitorDescriptor clone() {
		try {
			// To give a clone its own type map, call setChangeTypeMaps on it, which copies the map
			// it is given.
			return (LdapChangeLogMonitorDescriptor) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached in practice, since the class implements Cloneable.
			return null;
		}
	}

	public String getChangedContextPropertySplit() {
		return changedContextPropertySplit;
	}

	public void setChangedContextPropertySplit(String changedContextPropertySplit) {
		this.changedContextPropertySplit = changedContextPropertySplit;
	}

	@Override
	public String toString() {
		return "LDAP监听描述符[LDAP上下文ID为" + getLdapContext() + "]";
	}

}
