/*
 * Read-only registry of descriptors of one supported class, with lookup by instance or by id, and
 * listing and counting that can be narrowed through a DescriptorAccepter.
 */
package com.lornelix.dits;

/**
 * 描述符注册接口
 * 描述符注册表
 * 
 */
public interface DescriptorRegistry<E extends EdgeDescriptor> {
	
	/**
	 * 获取描述符支持的类型
	 * 
	 * @return
	 */
	Class<E> getSupportClass();

	boolean supportDescriptor(Class<?> descriptorClazz);

	boolean supportDescriptor(E descriptor);
	
	E[] getDescriptors();
	
	E[] getDescriptors(DescriptorAccepter<E> accepter);

	boolean hasDescriptor(final E descriptor);
	
	E getDescriptor(final E descriptor);
	
	int countDescriptor();
	
	int countDescriptor(DescriptorAccepter<E> accepter);
	
	/**
	 * This lookup is declared to throw RuntimeException, so hasDescriptor(String) can be used to
	 * check first.
	 */
	E getDescriptor(final String descriptorId) throws RuntimeException;
	
	boolean hasDescriptor(final String descriptorId);
	
}
