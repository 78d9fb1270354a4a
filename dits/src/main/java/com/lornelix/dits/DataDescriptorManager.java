package com.lornelix.dits;

public interface DataDescriptorManager<E extends DataEdgeDescriptor> extends DataDescriptorRegistry<E>, DescriptorManager<E> {
	
	/**
	 * Same signature as in DataDescriptorRegistry, so one method serves both parents.
	 */
	boolean hasDescriptor(String id);
	
	E removeDescriptor(String id);
	
}
