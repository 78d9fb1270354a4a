package com.lornelix.dits;

import org.springframework.util.Assert;

public class BaseDataIntegrateBatch implements DataIntegrateBatch {

	private DataIntegrateBatch parentBatch;

	private DataEdgeDescriptor dataDescriptor;
	
	private DescriptorAccepter<EdgeDescriptor> accepter;

	private Object inputParameter;

	private boolean processed;

	private Object result;

	private Throwable e;

	/**
	 * Leaves the descriptor and input null, so a processor's validateBatch fails until both are
	 * set.
	 */
	public BaseDataIntegrateBatch() {
		super();
	}

	public BaseDataIntegrateBatch(DataEdgeDescriptor descriptor, Object input) {
		super();
		setDataDescriptor(descriptor);
		setInputParameter(input);
	}
	
	public DescriptorAccepter<EdgeDescriptor> getAccepter() {
		return accepter;
	}

	public void setAccepter(DescriptorAccepter<EdgeDescriptor> accepter) {
		this.accepter = accepter;
	}

	public BaseDataIntegrateBatch(DataIntegrateBatch batch, DataEdgeDescriptor descriptor, Object input) {
		super();
		setDataDescriptor(descriptor);
		setInputParameter(input);
		setParentBatch(batch);
	}

	public DataIntegrateBatch getParentBatch() {
		return parentBatch;
	}

	public void setParentBatch(DataIntegrateBatch parentBatch) {
		this.parentBatch = parentBatch;
	}

	public DataEdgeDescriptor getDataDescriptor() {
		return dataDescriptor;
	}

	public void setDataDescriptor(DataEdgeDescriptor dataDescriptor) {
		// The descriptor and the input must not be null; passing null throws
		// IllegalArgumentException from Spring's Assert.
		Assert.notNull(dataDescriptor);
		this.dataDescriptor = dataDescriptor;
	}

	public Object getInputParameter() {
		return inputParameter;
	}

	public void setInputParameter(Object inputParameter) {
		Assert.notNull(inputParameter);
		this.inputParameter = inputParameter;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		// Fails after an earlier result or after an exception, because either one sets processed.
		// Call reset first to reuse the batch.
		Assert.isTrue(!isProcessed(), "已经处理不能再设置返回值。");
		this.result = result;
		setProcessed(true);
	}

	public boolean hasResult() {
		// A null result counts as no result even when the batch is processed.
		return getResult() != null;
	}

	public Throwable getException() {
		return e;
	}

	public void setException(Throwable e) {
		// Nothing guards this, so it can replace an earlier exception or follow a result.
		this.e = e;
		setProcessed(true);
	}

	public boolean hasException() {
		return getException() != null;
	}

	public void reset() {
		this.result = null;
		this.e = null;
		processed = false;
	}

}
