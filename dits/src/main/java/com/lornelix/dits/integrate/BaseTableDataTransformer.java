/*
 * Table data transformer that holds the descriptor class it serves, along with the transform
 * reactor and descriptor registry its superclass reads through the getters. BaseIntegrateReactor
 * files a registered transformer under getSupportClass.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.DataDescriptorRegistry;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateProcessor;
import com.lornelix.dits.DataTransformer;
import com.lornelix.dits.TransformableEdgeDescriptor;
import com.lornelix.dits.transform.TransformReactor;

import org.springframework.util.Assert;

/**
 * 基础表数据转换对象
 */
public class BaseTableDataTransformer extends AbstractTableDataTransformer
		implements DataTransformer, DataIntegrateProcessor {
	
	/**
	 * Null until setSupportClass is called, so set it before registering this transformer with a
	 * reactor.
	 */
	private Class<? extends TransformableEdgeDescriptor> supportClass;
	
	private TransformReactor transformReactor;
	
	private DataDescriptorRegistry<TransformableEdgeDescriptor> dataDescriptorRegistry;
	
	public Class<? extends DataEdgeDescriptor> getSupportClass() {
		return supportClass;
	}

	public void setSupportClass(Class<? extends TransformableEdgeDescriptor> supportClass) {
		// Rejects null and accepts only TransformableEdgeDescriptor subtypes, although the getter
		// returns the wider DataEdgeDescriptor type.
		Assert.notNull(supportClass);
		this.supportClass = supportClass;
	}
	
	@Override
	public TransformReactor getTransformReactor() {
		return transformReactor;
	}
	
	public void setTransformReactor(TransformReactor transformReactor) {
		this.transformReactor = transformReactor;
	}
	
	@Override
	public DataDescriptorRegistry<TransformableEdgeDescriptor> getDataDescriptorRegistry() {
		return dataDescriptorRegistry;
	}
	
	public void setDataDescriptorRegistry(DataDescriptorRegistry<TransformableEdgeDescriptor> dataDescriptorRegistry) {
		this.dataDescriptorRegistry = dataDescriptorRegistry;
	}

}
