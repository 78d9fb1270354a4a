/*
 * Declares a serializable, cloneable attachment that exposes a name and its content either as a
 * stream or as a byte array; both content accessors may throw IOException.
 */
package com.lornelix.dits.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public interface LogAttachment extends Serializable, Cloneable {

	public static final String LOG_EXCEPTION = "log_exception";
	
	public static final String LOG_MESSAGE = "log_content";
	
	public static final String LOG_BYTES = "log_bytes";
	
	public String getName();
	
	public InputStream getInputStream() throws IOException;
	
	public byte[] getBytes() throws IOException;
	
	public LogAttachment clone();
	
}
