/*
 * Holds an attachment's content as an in-memory byte array, set by a constructor or by setBytes.
 * getInputStream opens a new stream over the array on each call and throws IOException when no
 * array is set, while getBytes returns the array itself, possibly null.
 */
package com.lornelix.dits.log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * 基于字节数组的日志附件
 * 
 */
public class BaseLogAttachment extends AbstractLogAttachment implements Cloneable, Serializable {

	private static final long serialVersionUID = -3618371960366809276L;

	private byte[] bytes = null;

	/**
	 * 构造方法
	 */
	public BaseLogAttachment() {
		super();
	}

	/**
	 * 构造方法
	 * 
	 * @param name
	 *            附件名称
	 * @param bytes
	 *            字节数组
	 */
	public BaseLogAttachment(String name, byte[] bytes) {
		this.setName(name);
		this.setBytes(bytes);
	}

	/**
	 * 构造方法
	 * 
	 * @param bytes
	 *            字节数组
	 */
	public BaseLogAttachment(byte[] bytes) {
		this.setBytes(bytes);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (bytes == null) {
			throw new IOException("无附件内容。");
		}
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public byte[] getBytes() throws IOException {
		return bytes;
	}

	/**
	 * @param bytes
	 *            要设置的 bytes
	 */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public BaseLogAttachment clone() {
		BaseLogAttachment clone = (BaseLogAttachment)super.clone();
		if(clone != null) {
			// The array is copied so the clone and the original never share content; a null array
			// stays null.
			clone.bytes = bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
		}
		return clone;
	}
}
