/*
 * Checks for or fetches a descriptor by its class, given as a name string or a Class object, plus
 * its id; the generic getters let the caller choose the return type.
 */
package com.lornelix.dits;

/**
 * 描述符解析器
 */
public interface DescriptorResolver {
	
	boolean hasDescriptor(final String descriptorClass, final String descriptorId);
	
	boolean hasDescriptor(final Class<? extends EdgeDescriptor> descriptorClass, final String descriptorId);
	
	<E extends EdgeDescriptor> E getDescriptor(final String descriptorClass, final String descriptorId);
	
	<E extends EdgeDescriptor> E getDescriptor(final Class<? extends EdgeDescriptor> descriptorClass, final String descriptorId);
	
}
