/*
 * Base for log attachments: keeps the name and turns the subclass's stream into bytes.
 */
package com.lornelix.dits.log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * 日志附件基类：名称，以及从getInputStream读出的内容
 */
public abstract class AbstractLogAttachment implements LogAttachment {

	private static final long serialVersionUID = 1L;

	private String name;

	public AbstractLogAttachment() {
	}

	public AbstractLogAttachment(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getBytes() throws IOException {
		// Each call asks for a new stream, reads it to the end and closes it quietly even when
		// reading fails, so getInputStream has to give a fresh stream every time.
		InputStream stream = getInputStream();
		try {
			return IOUtils.toByteArray(stream);
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	@Override
	public AbstractLogAttachment clone() {
		try {
			return (AbstractLogAttachment) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
