package com.lornelix.dits;

/**
 * Adds broadcasting of raw message bytes to the processor contract.
 */
public interface DataBroadcaster extends DataIntegrateProcessor {
	
	public abstract boolean supportData(Class<? extends DataEdgeDescriptor> dcls);
	
	public abstract boolean supportData(DataEdgeDescriptor descriptor);
	
	public abstract void broadcast(DataEdgeDescriptor descriptor, byte[] messageBody);
	
	public abstract void broadcast(DataEdgeDescriptor descriptor, byte[] messageBody, DescriptorAccepter<EdgeDescriptor> accepter);
	
	public abstract void process(DataIntegrateBatch batch);
	
}
