/*
 * Declares one service that creates data sources and keeps their descriptors, joining the factory,
 * registry and manager contracts for DataSourceDescriptor. It also hands out the monitor manager
 * and the registry of monitor descriptors, which name a data source to watch.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.DescriptorManager;
import com.lornelix.dits.DescriptorRegistry;

import javax.sql.DataSource;

public interface DataSourceManager extends DataSourceFactory, DescriptorRegistry<DataSourceDescriptor>, DescriptorManager<DataSourceDescriptor> {

	public DataSource removeDataSource(String name);

	public DataSourceDescriptor[] getDescriptors();

	public DataSourceDescriptor getDescriptor(String name) throws RuntimeException;

	public boolean hasDescriptor(String name);

	public DataSourceDescriptor addDescriptor(DataSourceDescriptor descriptor);

	public DataSourceDescriptor removeDescriptor(String name);

	public DataSourceDescriptor modifyDescriptor(DataSourceDescriptor descriptor);

	public DataSourceMonitorManager getMonitorManager();
	
	public DescriptorRegistry<DataSourceMonitorDescriptor> getMonitorRegistry();

}
