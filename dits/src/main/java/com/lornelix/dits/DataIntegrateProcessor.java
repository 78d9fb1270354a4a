package com.lornelix.dits;

public interface DataIntegrateProcessor {
	
	public abstract boolean supportData(Class<? extends DataEdgeDescriptor> cls);
	
	public abstract boolean supportData(DataEdgeDescriptor descriptor);
	
	/**
	 * Returns nothing; the outcome is read back from the batch.
	 */
	public abstract void process(DataIntegrateBatch batch);
	
}
