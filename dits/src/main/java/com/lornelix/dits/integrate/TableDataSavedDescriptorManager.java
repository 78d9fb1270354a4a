/*
 * Fixes the same manager and table registry contracts to BaseTableDataEdgeDescriptor rather than
 * to a subclass, so broadcast edge descriptors, which extend it, also fit, and adds count lookups
 * by message code and over all descriptors beside the count by table.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.DataDescriptorManager;

public interface TableDataSavedDescriptorManager extends TableDataDescriptorRegistry<BaseTableDataEdgeDescriptor>, DataDescriptorManager<BaseTableDataEdgeDescriptor>{

	boolean hasDescriptor(BaseTableDataEdgeDescriptor descriptor);

	/**
	 * The throws clause is unchecked, so the compiler forces no handling of a failed add.
	 */
	BaseTableDataEdgeDescriptor addDescriptor(BaseTableDataEdgeDescriptor descriptor) throws RuntimeException;

	BaseTableDataEdgeDescriptor removeDescriptor(BaseTableDataEdgeDescriptor descriptor);

	BaseTableDataEdgeDescriptor modifyDescriptor(BaseTableDataEdgeDescriptor descriptor);

	boolean hasDescriptor(String id);

	BaseTableDataEdgeDescriptor removeDescriptor(String id);

	/**
	 * Redeclared from the registry with the base descriptor type fixed as its return type.
	 */
	BaseTableDataEdgeDescriptor getDescriptor(String dataSource, String schema, String table, String messageCode);

	BaseTableDataEdgeDescriptor[] getDescriptors(String dataSource, String schema, String table);

	/**
	 * Counts descriptors for one data source, schema and table, the same key used by the array
	 * lookup above.
	 */
	int countDescriptor(String dataSource, String schema, String table);

	Class<BaseTableDataEdgeDescriptor> getSupportClass();

	BaseTableDataEdgeDescriptor[] getDescriptors();

	BaseTableDataEdgeDescriptor[] getDescriptors(String messageCode);

	BaseTableDataEdgeDescriptor getDescriptor(String id) throws RuntimeException;

	/**
	 * Counts by message code, while the no-argument overload counts every descriptor.
	 */
	int countDescriptor(String messageCode);

	int countDescriptor();

}
