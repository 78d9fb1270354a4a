/*
 * Describes an LDAP data edge: the context id, the parent DN and class of the entries, the id
 * property, the property list and names, and a transform script whose use isConversion reports.
 */
package com.lornelix.dits;

import com.lornelix.dits.message.DataProperty;

import java.util.List;
import java.util.Set;

public interface LdapDataEdgeDescriptor extends DataEdgeDescriptor,
		TransformableEdgeDescriptor, Cloneable {

	/**
	 * LDAP上下文ID
	 * @return
	 */
	String getLdapContextId();

	/**
	 * 实体所属父节点
	 * @return
	 */
	String getEntityParentDN();
	
	/**
	 * 实体类
	 * @return
	 */
	String getEntityClassName();
	
	String getEntityPropertyId();

	List<DataProperty> getEntityProperties();

	Set<String> getEntityPropertiesNameSet();

	boolean isConversion();

	String getTransformScript();

}
