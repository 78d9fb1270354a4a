package com.lornelix.dits.integrate;

import com.lornelix.dits.DataDescriptorRegistry;
import com.lornelix.dits.DescriptorAccepter;
import com.lornelix.dits.TableDataEdgeDescriptor;

/**
 * Lookups are keyed by data source, catalog and schema, and an accepter can narrow the result.
 */
public interface TableDataDescriptorRegistry<E extends TableDataEdgeDescriptor> extends
		DataDescriptorRegistry<E> {

	E[] getDescriptors(String dataSource, String catalog, String schema);

	E[] getDescriptors(String dataSource, String catalog, String schema,
			DescriptorAccepter<E> accepter);

	E getDescriptor(String dataSource, String catalog, String schema,
			String table);

	int countDescriptor(String dataSource, String catalog, String schema);

	/**
	 * Counts only the descriptors the accepter lets through.
	 */
	int countDescriptor(String dataSource, String catalog, String schema, DescriptorAccepter<E> accepter);

}
