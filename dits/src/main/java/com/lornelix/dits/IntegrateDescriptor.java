/*
 * Base type for data integration descriptors; it narrows clone to return this type.
 */
package com.lornelix.dits;

/**
 * 数据集成标识接口
 * 数据集成通过唯一标识进行区分
 * 
 * 
 */
public interface IntegrateDescriptor extends EdgeDescriptor {

	@Override
	IntegrateDescriptor clone();
	
}
