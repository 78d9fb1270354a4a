/*
 * Narrows the generic descriptor manager and the table-keyed registry to broadcast edge
 * descriptors, so every add, remove, modify and lookup here takes and returns that one concrete
 * type, whether the key is an id, a message code or a table location.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.DataDescriptorManager;

public interface TableBroadcastDescriptorManager extends DataDescriptorManager<TableBroadcastEdgeDescriptor>, TableDataDescriptorRegistry<TableBroadcastEdgeDescriptor> {
	
	boolean hasDescriptor(TableBroadcastEdgeDescriptor descriptor);

	/**
	 * The throws clause names an unchecked exception, so callers are not forced to catch it and
	 * any failure to add surfaces only at run time.
	 */
	TableBroadcastEdgeDescriptor addDescriptor(TableBroadcastEdgeDescriptor descriptor) throws RuntimeException;

	TableBroadcastEdgeDescriptor removeDescriptor(TableBroadcastEdgeDescriptor descriptor);

	TableBroadcastEdgeDescriptor modifyDescriptor(TableBroadcastEdgeDescriptor descriptor);

	Class<TableBroadcastEdgeDescriptor> getSupportClass();

	TableBroadcastEdgeDescriptor[] getDescriptors();

	TableBroadcastEdgeDescriptor[] getDescriptors(String messageCode);

	TableBroadcastEdgeDescriptor getDescriptor(String id) throws RuntimeException;

	boolean hasDescriptor(String id);

	TableBroadcastEdgeDescriptor removeDescriptor(String id);
	
	/**
	 * Finds a single descriptor by its table location and message code.
	 */
	TableBroadcastEdgeDescriptor getDescriptor(String dataSource, String schema, String table, String messageCode);

}
