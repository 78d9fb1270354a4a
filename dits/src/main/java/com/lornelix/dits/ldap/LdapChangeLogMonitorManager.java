package com.lornelix.dits.ldap;

/**
 * LDAP变更监控接口
 * 
 */
public interface LdapChangeLogMonitorManager {

	/**
	 * 添加需要监控的LDAP变更日志
	 * 
	 * @param descriptor
	 */
	void addMonitor(LdapChangeLogMonitorDescriptor descriptor);

	/**
	 * 删除监控项
	 * 
	 * @param monitorId
	 */
	void removeMonitor(String monitorId);

	/**
	 * 查询指定项是否被监控
	 * 
	 * @param monitorId
	 */
	boolean isMonitored(String monitorId);
}
