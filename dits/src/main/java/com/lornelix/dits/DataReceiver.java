package com.lornelix.dits;

import com.lornelix.dits.message.MessageEntity;

public interface DataReceiver extends DataIntegrateProcessor {
	
	public abstract boolean supportData(Class<? extends DataEdgeDescriptor> cls);
	
	public abstract boolean supportData(DataEdgeDescriptor descriptor);
	
	public abstract void process(DataIntegrateBatch batch);
	
	/**
	 * 接收数据消息
	 * @param descriptor 数据描述符，不为null
	 * @param msgEntity 消息实体
	 */
	public abstract void receiveData(DataEdgeDescriptor descriptor, MessageEntity msgEntity);
	
	/**
	 * Takes no descriptor, unlike the overload above.
	 */
	public abstract void receiveData(MessageEntity msgEntity);
	
	public abstract void receiveData(MessageEntity msgEntity, DescriptorAccepter<EdgeDescriptor> accepter);

}
