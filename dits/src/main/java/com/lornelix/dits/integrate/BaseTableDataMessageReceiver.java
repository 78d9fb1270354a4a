/*
 * Table data receiver that supplies, through its getters, the collaborators its superclass works
 * with: a message processor, a data source factory, a table descriptor registry and a transform
 * reactor. Each one is stored by a plain setter and read back unchanged.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.DataIntegrateProcessor;
import com.lornelix.dits.DataReceiver;
import com.lornelix.dits.TableDataEdgeDescriptor;
import com.lornelix.dits.dsm.DataSourceFactory;
import com.lornelix.dits.message.MessageProcessor;
import com.lornelix.dits.transform.TransformReactor;

/**
 * 基于数据库类型的消息接收
 */
public class BaseTableDataMessageReceiver extends AbstractTableDataMessageReceiver implements DataReceiver, DataIntegrateProcessor {

	/**
	 * Starts as the shared MessageProcessor.INSTANCE until a setter replaces it.
	 */
	private MessageProcessor messageProcessor = MessageProcessor.INSTANCE;
	
	/**
	 * Null until setDataSourceFactory is called; the same holds for the registry and the transform
	 * reactor below.
	 */
	private DataSourceFactory dataSourceFactory;
	
	private TableDataDescriptorRegistry<TableDataEdgeDescriptor> dataDescriptorRegistry;
	
	private TransformReactor transformReactor;
	
	@Override
	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}
	
	public void setMessageProcessor(MessageProcessor messageProcessor) {
		this.messageProcessor = messageProcessor;
	}

	@Override
	public DataSourceFactory getDataSourceFactory() {
		return dataSourceFactory;
	}

	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}
	
	@Override
	public TableDataDescriptorRegistry<TableDataEdgeDescriptor> getDataDescriptorRegistry() {
		return dataDescriptorRegistry;
	}

	public void setDataDescriptorRegistry(TableDataDescriptorRegistry<TableDataEdgeDescriptor> dataDescriptorRegistry) {
		this.dataDescriptorRegistry = dataDescriptorRegistry;
	}

	@Override
	public TransformReactor getTransformReactor() {
		return transformReactor;
	}

	public void setTransformReactor(TransformReactor transformReactor) {
		this.transformReactor = transformReactor;
	}

}
