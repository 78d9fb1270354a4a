/*
 * Declares a processor that takes integration data and is itself a DataIntegrateProcessor. Callers
 * test whether a descriptor class or instance is supported, then pass either a whole batch or a
 * single descriptor with its message entity. Further DataIntegrateProcessor instances can be
 * tested for support, added and removed.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateBatch;
import com.lornelix.dits.DataIntegrateProcessor;
import com.lornelix.dits.message.MessageEntity;

public interface IntegrateReactor extends DataIntegrateProcessor {

	/**
	 * 判断处理数据的类型是否被支持
	 * 
	 * @param descriptorClazz
	 */
	public boolean supportData(Class<? extends DataEdgeDescriptor> descriptorClazz);

	/**
	 * 判读是否支持处理数据
	 * 
	 * @param descriptor 数据描述
	 */
	public boolean supportData(DataEdgeDescriptor descriptor);

	/**
	 * 数据集合处理函数
	 * @param integrateBatch
	 */
	public void process(DataIntegrateBatch integrateBatch);

	/**
	 * 数据实体处理函数
	 * @param descriptor
	 * @param messageEntity
	 */
	public void process(DataEdgeDescriptor descriptor, MessageEntity messageEntity);

	public boolean supportIntegrateProcessor(Class<? extends DataIntegrateProcessor> processorClazz);

	public boolean supportIntegrateProcessor(DataIntegrateProcessor processor);

	public void addDataIntegrateProcessor(DataIntegrateProcessor processor);

	public void removeDataIntegrateProcessor(DataIntegrateProcessor processor);
	
}
