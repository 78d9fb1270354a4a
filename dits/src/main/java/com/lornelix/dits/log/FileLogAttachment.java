/*
 * Log attachment whose content is kept in a file: reading opens a stream on it, writing replaces
 * the file's bytes, and clearing deletes it. Each of these first asserts that a file is set.
 */
package com.lornelix.dits.log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.util.Assert;

public class FileLogAttachment extends AbstractLogAttachment implements LogAttachment, Cloneable, Serializable {

	private static final long serialVersionUID = -4091751828267288004L;

	private File attachFile;

	public FileLogAttachment() {

	}

	public File getAttachFile() {
		return attachFile;
	}

	public void setAttachFile(File attachFile) {
		this.attachFile = attachFile;
	}

	/**
	 * The caller must close the returned stream.
	 */
	public InputStream getInputStream() throws IOException {
		Assert.notNull(this.getAttachFile());
		return FileUtils.openInputStream(this.getAttachFile());
	}

	public void writeAttachment(byte[] bytes) throws IOException {
		Assert.notNull(bytes);
		Assert.notNull(this.getAttachFile());
		FileUtils.writeByteArrayToFile(this.getAttachFile(), bytes);
	}

	/**
	 * Buffers the whole stream in memory before writing and leaves it open for the caller to
	 * close.
	 */
	public void writeAttachment(InputStream inputStream) throws IOException {
		Assert.notNull(inputStream);
		Assert.notNull(getAttachFile());
		FileUtils.writeByteArrayToFile(getAttachFile(), IOUtils.toByteArray(inputStream));
	}

	public void clearAttachmentFile() {
		Assert.notNull(getAttachFile());
		// deleteQuietly swallows a missing file or a failed delete, so no exception arises from
		// them.
		FileUtils.deleteQuietly(getAttachFile());
	}

	@Override
	public FileLogAttachment clone() {
		return (FileLogAttachment) super.clone();
	}

}
