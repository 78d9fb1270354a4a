/*
 * Adds, removes and checks monitors by data source name, joining the manager, registry and
 * dependency contracts for monitor descriptors.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.DescriptorManager;
import com.lornelix.dits.DescriptorRegistry;

public interface DataSourceMonitorManager extends DescriptorManager<DataSourceMonitorDescriptor>, DescriptorRegistry<DataSourceMonitorDescriptor>, DescriptorDepends<DataSourceMonitorDescriptor> {
	/**
	 * 向系统添加监控
	 */
	public void addMonitor(DataSourceMonitorDescriptor descriptor);

	/**
	 * 从系统中移出一个监控
	 */
	public void removeMonitor(String name);

	public boolean isMonitored(String name);
}
