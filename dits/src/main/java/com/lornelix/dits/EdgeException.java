/*
 * Unchecked exception that keeps the descriptor being handled when the failure happened; toString
 * puts that descriptor in front of the message.
 */
package com.lornelix.dits;

/**
 * 数据集成异常
 * 
 * 
 */
public class EdgeException extends RuntimeException {

	private static final long serialVersionUID = 5185964304658644049L;

	/**
	 * May be null, because no constructor checks it; toString then prints the message alone.
	 */
	private EdgeDescriptor descriptor;
	
	public EdgeException(EdgeDescriptor descriptor, String message) {
		super(message);
		this.descriptor = descriptor;
	}

	public EdgeException(EdgeDescriptor descriptor, String message, Throwable e) {
		super(message, e);
		this.descriptor = descriptor;
	}

	public EdgeException(EdgeDescriptor descriptor, Throwable e) {
		super(e);
		this.descriptor = descriptor;
	}
	
	/**
	 * Leaves the message and cause null, so toString prints "null" followed by the full stop.
	 */
	public EdgeException(EdgeDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public EdgeDescriptor getDescriptor() {
		return descriptor;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if (getDescriptor() != null) {
			buffer.append("处理\"").append(getDescriptor().toString()).append("\"时发生错误:");
		}
		buffer.append(getMessage()).append("。");
		return buffer.toString();
	}
	
}
