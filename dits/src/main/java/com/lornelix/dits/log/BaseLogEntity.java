/*
 * A mutable record of one log event: its source (descriptor class and identity, class, method,
 * file, line, thread), its date, type, level and text, and any attachments. Lookups by attachment
 * name go through getAttachments, and clone gives the copy its own attachment list.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.EdgeDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.util.ObjectUtils;

/**
 * 日志实体：日志追加器填写，日志查询读回；附件列表从不为null
 */
public class BaseLogEntity implements LogEntity {

	private static final long serialVersionUID = 1L;

	private String id;

	private Class<? extends EdgeDescriptor> descriptorClass;

	private Object descriptorIdentity;

	private Date logDate;

	private LogType type;

	private LogLevel level;

	private String lineNumber;

	private String content;

	private String fileName;

	private String methodName;

	private String className;

	private String threadName;

	/**
	 * Starts empty, and setAttachments swaps in an empty list rather than null, so the attachment
	 * methods need no null check.
	 */
	private List<LogAttachment> attachments = new ArrayList<LogAttachment>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Class<? extends EdgeDescriptor> getDescriptorClass() {
		return descriptorClass;
	}

	/**
	 * Takes any Class and casts it without a run-time check, so the argument is stored as given.
	 */
	@SuppressWarnings("unchecked")
	public void setDescriptorClass(Class<?> descriptorClass) {
		this.descriptorClass = (Class<? extends EdgeDescriptor>) descriptorClass;
	}

	public Object getDescriptorIdentity() {
		return descriptorIdentity;
	}

	public void setDescriptorIdentity(Object descriptorIdentity) {
		this.descriptorIdentity = descriptorIdentity;
	}

	public Date getLogDate() {
		return logDate;
	}

	public void setLogDate(Date logDate) {
		this.logDate = logDate;
	}

	public LogType getType() {
		return type;
	}

	public void setType(LogType type) {
		this.type = type;
	}

	public LogLevel getLevel() {
		return level;
	}

	public void setLevel(LogLevel level) {
		this.level = level;
	}

	public String getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(String lineNumber) {
		this.lineNumber = lineNumber;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/**
	 * Keeps the list given (the resolver's loads its attachments when first read); null clears.
	 */
	public void setAttachments(List<LogAttachment> attachments) {
		this.attachments = attachments == null ? new ArrayList<LogAttachment>() : attachments;
	}

	public LogAttachment[] getAttachments() {
		// Returns a new array on each call; changing it leaves the entity's list untouched.
		return attachments.toArray(new LogAttachment[0]);
	}

	public boolean hasAttachment(String name) {
		return getAttachment(name) != null;
	}

	public LogAttachment getAttachment(String name) {
		// A linear search that returns the first attachment with a matching name, so with
		// duplicate names the earlier one wins; a null name matches an attachment whose name is
		// null.
		for (LogAttachment attachment : getAttachments()) {
			if (ObjectUtils.nullSafeEquals(name, attachment.getName())) {
				return attachment;
			}
		}
		return null;
	}

	public boolean hasAttachments() {
		// Reads the list itself rather than copying it into an array as getAttachments does.
		return !attachments.isEmpty();
	}

	@Override
	public BaseLogEntity clone() {
		try {
			// super.clone copies references, so the Date, descriptor identity and attachment
			// objects stay shared; only the list is copied, letting each entity add or drop
			// attachments on its own.
			BaseLogEntity clone = (BaseLogEntity) super.clone();
			clone.attachments = new ArrayList<LogAttachment>(attachments);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		// Leaves out the source location and the attachments.
		return "日志 [id=" + id + ", level=" + level + ", type=" + type + ", content=" + content + "]";
	}
}
