/*
 * Declares a serializable, cloneable read-only log record: its date, type, level and text, the
 * source file, class, method, thread and line, the EdgeDescriptor class and identity object it
 * refers to, and named attachments.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.EdgeDescriptor;

import java.io.Serializable;
import java.util.Date;

public interface LogEntity extends Serializable, Cloneable {

	public String getId();
	
	public Class<? extends EdgeDescriptor> getDescriptorClass();
	
	public Object getDescriptorIdentity();

	public Date getLogDate();
	
	public LogType getType();
	
	public LogLevel getLevel();
	
	/**
	 * The line number is typed as a String, not an int.
	 */
	public String getLineNumber();
	
	public String getContent();
	
	public String getFileName();
	
	public String getMethodName();
	
	public String getClassName();
	
	public String getThreadName();
	
	public LogAttachment[] getAttachments();
	
	public boolean hasAttachment(String name);
	
	public LogAttachment getAttachment(String name);
	
	public boolean hasAttachments();
	
	public LogEntity clone();
	
}
