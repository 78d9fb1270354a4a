package com.lornelix.dits;

public interface DataIntegrateBatch {

	public abstract DataIntegrateBatch getParentBatch();
	
	public abstract DescriptorAccepter<EdgeDescriptor> getAccepter();
	
	public abstract DataEdgeDescriptor getDataDescriptor();

	public abstract Object getInputParameter();
	
	public abstract boolean isProcessed();
	
	public abstract Object getResult();
	
	/**
	 * In BaseDataIntegrateBatch both setters mark the batch processed, and a result may be set
	 * only once.
	 */
	public abstract void setResult(Object result);

	public abstract boolean hasResult();
	
	public abstract boolean hasException();
	
	public abstract Throwable getException();
	
	public abstract void setException(Throwable e);
	
}
