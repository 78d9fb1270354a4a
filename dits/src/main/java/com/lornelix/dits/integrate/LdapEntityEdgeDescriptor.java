/*
 * Describes how one LDAP entity maps for integration: the context id, parent DN and id property
 * locate it, the class name and property list describe its attributes, and a transform script or
 * script path goes with it. The property list can be set whole, added to one at a time, or parsed
 * from a name=type string in the same format that getEntityPropertyNames produces. As a Spring
 * bean its bean name becomes its id.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.AbstractDataEdgeDescriptor;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.LdapDataEdgeDescriptor;
import com.lornelix.dits.message.DataProperty;

import java.sql.Types;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * LDAP数据映射描述
 */
public class LdapEntityEdgeDescriptor extends AbstractDataEdgeDescriptor
		implements DataEdgeDescriptor,
		LdapDataEdgeDescriptor,
		Cloneable,
		BeanNameAware,
		InitializingBean {

	private String id;

	private String transformScript;

	private String ldapContextId;

	private String entityParentDN;

	private String entityPropertyId;

	private String entityClassName;

	/**
	 * Stays null until a list is set or the first property is added; readers get an empty list
	 * instead.
	 */
	private List<DataProperty> entityProperties;

	private String transformScriptPath;
	
	public LdapEntityEdgeDescriptor() {
		super();
		this.entityProperties = null;
	}

	public LdapEntityEdgeDescriptor(String ldapContextId, String entityParentDN,
			String entityPropertyId, String entityClassName) {
		super();
		this.entityProperties = null;
		this.ldapContextId = ldapContextId;
		this.entityParentDN = entityParentDN;
		this.entityPropertyId = entityPropertyId;
		this.entityClassName = entityClassName;
	}

	/**
	 * 获取数据映射脚本
	 */
	public String getTransformScript() {
		return transformScript;
	}

	/**
	 * 设置数据映射脚本
	 * 
	 * @param transformScript
	 */
	public void setTransformScript(String transformScript) {
		this.transformScript = transformScript;
	}

	@Override
	public LdapEntityEdgeDescriptor clone() {
		LdapEntityEdgeDescriptor clone = (LdapEntityEdgeDescriptor) super.clone();
		// The clone gets its own property list, so adding to it leaves the original alone.
		if (entityProperties != null) {
			clone.entityProperties = new LinkedList<DataProperty>(entityProperties);
		}
		return clone;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Spring calls this with the bean name, which becomes the descriptor id.
	 */
	public void setBeanName(String name) {
		setId(name);
	}

	public String getTransformScriptPath() {
		return transformScriptPath;
	}

	public void setTransformScriptPath(String transformScriptPath) {
		this.transformScriptPath = transformScriptPath;
	}

	/**
	 * @param ldapContextId the ldapContextId to set
	 */
	public void setLdapContextId(String ldapContextId) {
		this.ldapContextId = ldapContextId;
	}

	/**
	 * @return the ldapContextId
	 */
	public String getLdapContextId() {
		return ldapContextId;
	}

	/**
	 * @param entityParentDN the entityParentDN to set
	 */
	public void setEntityParentDN(String entityParentDN) {
		this.entityParentDN = entityParentDN;
	}

	/**
	 * @return the entityParentDN
	 */
	public String getEntityParentDN() {
		return entityParentDN;
	}

	/**
	 * @param entityPropertyId the entityPropertyId to set
	 */
	public void setEntityPropertyId(String entityPropertyId) {
		this.entityPropertyId = entityPropertyId;
	}

	/**
	 * @return the entityPropertyId
	 */
	public String getEntityPropertyId() {
		return entityPropertyId;
	}

	/**
	 * @param entityProperties the entityProperties to set
	 */
	public void setEntityProperties(List<DataProperty> entityProperties) {
		this.entityProperties = entityProperties;
	}

	/**
	 * @return the entityProperties
	 */
	public List<DataProperty> getEntityProperties() {
		// Callers get a read-only view, so changes must go through addEntityProperty or
		// setEntityProperties.
		return entityProperties == null ? Collections.<DataProperty> emptyList() : Collections
				.unmodifiableList(entityProperties);
	}
	
	/**
	 * Duplicate names collapse to one entry.
	 */
	public Set<String> getEntityPropertiesNameSet() {
		List<DataProperty> list = getEntityProperties();
		Set<String> result = new HashSet<String>(list.size());
		for(DataProperty dp : list) {
			result.add(dp.getPropertyName());
		}
		return result;
	}

	/**
	 * Joins name=type pairs with semicolons; properties id of type 12 and age of type 4 give
	 * "id=12;age=4".
	 */
	public String getEntityPropertyNames() {
		StringBuffer buffer = new StringBuffer();
		boolean append = false;
		for (DataProperty cln : getEntityProperties()) {
			if (append) {
				buffer.append(";");
			}
			append = true;
			buffer.append(cln.getPropertyName()).append("=").append(cln.getValueType());
		}
		return buffer.toString();
	}

	/**
	 * Rejects null and skips a property the list already contains by equals, so repeats are
	 * ignored.
	 */
	public void addEntityProperty(DataProperty entityProperty) {
		Assert.notNull(entityProperty);
		if (this.entityProperties == null) {
			this.entityProperties = new LinkedList<DataProperty>();
			this.entityProperties.add(entityProperty);
		} else if (!this.entityProperties.contains(entityProperty)) {
			this.entityProperties.add(entityProperty);
		}
	}

	/**
	 * Parses the string and adds to any properties already held rather than replacing them. For
	 * "id=4;name=" id gets type 4 and name defaults to VARCHAR, and a non-numeric type also falls
	 * back to VARCHAR. An element without '=' is dropped by the Spring split, and since Properties
	 * is a hash table the additions follow no fixed order.
	 */
	public void setEntityPropertyNames(String propertyNames) {
		Assert.hasText(propertyNames, "必须设置实体属性");
		String[] keys = propertyNames.split(";");
		Properties nameProps = StringUtils.splitArrayElementsIntoProperties(keys, "=");
		for (Object oc : nameProps.keySet()) {
			String clnName = oc.toString();
			int keyType = Types.VARCHAR;
			if (StringUtils.hasText(nameProps.getProperty(clnName))) {
				try {
					keyType = Integer.parseInt(nameProps.getProperty(clnName));
				} catch (NumberFormatException ex) {
				}
			}
			addEntityProperty(new DataProperty(clnName, keyType));
		}
	}

	public String getEntityClassName() {
		return entityClassName;
	}

	public void setEntityClassName(String entityClassName) {
		this.entityClassName = entityClassName;
	}

	/**
	 * No checks are made after Spring sets the properties.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * Prefixes the inherited text with "LDAP".
	 */
	public String toString() {
		return new StringBuilder("LDAP").append(super.toString()).toString();
	}
}
