/*
 * Integration descriptor for listening services; clone returns this narrower type.
 */
package com.lornelix.dits;

/**
 * 监听服务类型数据集成
 * 
 * 
 */
public interface ListenIntegrateDescriptor extends IntegrateDescriptor {
	
	@Override
	ListenIntegrateDescriptor clone();

}
