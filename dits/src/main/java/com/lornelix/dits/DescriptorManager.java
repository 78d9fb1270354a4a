package com.lornelix.dits;

/**
 * 描述符管理接口
 * 对描述符进行增删改
 * 
 */
public interface DescriptorManager<E extends EdgeDescriptor> extends DescriptorRegistry<E> {
	
	/**
	 * 是否拥有该描述符
	 * 
	 * @param descriptor
	 * @return
	 */
	boolean hasDescriptor(final E descriptor);
	
	/**
	 * 添加描述符
	 * 
	 * @param descriptor
	 * @return
	 */
	E addDescriptor(final E descriptor) throws RuntimeException;
	
	/**
	 * 删除描述符
	 * 
	 * @param descriptor
	 * @return
	 */
	E removeDescriptor(final E descriptor);

	E removeDescriptor(final String descriptorId);
	
	/**
	 * 修改描述符
	 * 
	 * @param descriptor
	 * @return
	 */
	E modifyDescriptor(final E descriptor);
	
}
