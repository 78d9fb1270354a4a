package com.lornelix.dits;

/**
 * Adds receiving of raw package bytes to the processor contract.
 */
public interface DataMessageReceiver extends DataIntegrateProcessor {
	
	public abstract boolean supportData(Class<? extends DataEdgeDescriptor> cls);
	
	public abstract boolean supportData(DataEdgeDescriptor descriptor);
	
	public abstract void process(DataIntegrateBatch batch);
	
	/**
	 * 接收数据消息
	 * @param descriptor 数据描述符，不为null
	 * @param packageBody 消息包内容
	 */
	public abstract void receiveData(DataEdgeDescriptor descriptor, byte[] packageBody);

}
