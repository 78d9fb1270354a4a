/*
 * Mutable header for a message that holds its id, code, sender, default data action and creation
 * time, and adds setters to the read-only MessageHeader contract. A header can be built from
 * explicit values, copied field by field from any other MessageHeader, or cloned. The creation
 * time defaults to the moment of construction unless a time is passed in.
 */
package com.lornelix.dits.message;

import com.lornelix.dits.utils.CalendarUtils;

import java.util.Date;

import org.springframework.util.Assert;

public class BaseMessageHeader implements MessageHeader, Cloneable {

	/** 消息ID */
	private String messageId;

	/** 消息代码 */
	private String messageCode;

	/** 传送者信息 */
	private String from;
	
	/** 操作动作代码 */
	private DataAction defaultAction;
	
	/** 创建时间 */
	private Date createTime = new Date();
	
	public BaseMessageHeader() {
		super();
	}
	
	/**
	 * Copies references, so the source's Date instance is shared rather than duplicated.
	 * Assert.notNull throws IllegalArgumentException when the header is null.
	 */
	public BaseMessageHeader(MessageHeader header) {
		super();
		Assert.notNull(header);
		this.messageId = header.getMessageId();
		this.messageCode = header.getMessageCode();
		this.from = header.getFrom();
		this.defaultAction = header.getDefaultAction();
		this.createTime = header.getCreateTime();
	}
	
	public BaseMessageHeader(String messageId, String messageCode, String from,
			DataAction action) {
		this(messageId, messageCode, from, action, new Date());
	}
	
	/**
	 * A null createTime passed here is stored as null; it does not fall back to the field
	 * initializer's current time.
	 */
	public BaseMessageHeader(String messageId, String messageCode, String from,
			DataAction action, Date createTime) {
		super();
		this.messageId = messageId;
		this.messageCode = messageCode;
		this.from = from;
		this.defaultAction = action;
		this.createTime = createTime;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getMessageCode() {
		return messageCode;
	}
	
	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public DataAction getDefaultAction() {
		return defaultAction;
	}

	public void setDefaultAction(DataAction defaultAction) {
		this.defaultAction = defaultAction;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Delegates formatting of the creation time to CalendarUtils, so a null createTime is handed
	 * to it unchanged.
	 */
	public String getCreateDateTime() {
		return CalendarUtils.toXmlDateTime(getCreateTime());
	}
	
	/**
	 * Shallow copy: the clone shares the same Date object, so calling setTime on it changes both
	 * headers. The catch branch cannot run, because this class implements Cloneable.
	 */
	@Override
	public BaseMessageHeader clone() {
		try {
			return (BaseMessageHeader) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("head[id=").append(messageId)
			.append(", code=").append(messageCode)
			.append(", from=").append(from)
			.append(", action=").append(defaultAction)
			.append(", ctime=").append(createTime)
			.append("]");
		return buffer.toString();
	}
	
}
