package com.lornelix.dits.integrate;

import com.lornelix.dits.DataDescriptorRegistry;
import com.lornelix.dits.DescriptorAccepter;
import com.lornelix.dits.TableDataEdgeDescriptor;

/**
 * Lookups are keyed by data source, schema and table, and an accepter can narrow the result.
 */
public interface TableDataDescriptorRegistry<E extends TableDataEdgeDescriptor> extends
		DataDescriptorRegistry<E> {

	E[] getDescriptors(String dataSource, String schema, String table);

	E[] getDescriptors(String dataSource, String schema, String table,
			DescriptorAccepter<E> accepter);

	E getDescriptor(String dataSource, String schema, String table,
			String messageCode);

	int countDescriptor(String dataSource, String schema, String table);

	/**
	 * Counts only the descriptors the accepter lets through.
	 */
	int countDescriptor(String dataSource, String schema, String table, DescriptorAccepter<E> accepter);

}
