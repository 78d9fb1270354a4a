/*
 * Checked exception for message failures, optionally carrying the affected entity and the raw
 * document bytes being processed. The constructors chain to a few full forms that set the message,
 * entity, bytes and cause. A constructor without a message string leaves the message null, or
 * derived from the cause when one is given.
 */
package com.lornelix.dits.message;

public class MessageException extends Exception {

	private static final long serialVersionUID = 8309522606366920876L;

	private MessageEntity messageEntity;
	
	/**
	 * Holds the caller's array reference as is; getXmlSource returns that same array.
	 */
	private byte[] xmlSource;

	public MessageException() {
		super();
	}

	public MessageException(String message) {
		// The cast selects the (String, byte[]) overload, since a bare null would also fit
		// (String, MessageEntity) and the call would be ambiguous.
		this(message, (byte[]) null);
	}

	public MessageException(String message, byte[] xmlSource) {
		this(message, null, xmlSource);
	}
	
	public MessageException(MessageEntity messageEntity) {
		// The cast is needed because a bare null would also match the (MessageEntity, Throwable)
		// overload.
		this(messageEntity, (byte[]) null);
	}
	
	/**
	 * Calls super() implicitly, so the message and cause are both null.
	 */
	public MessageException(MessageEntity messageEntity, byte[] xmlSource) {
		this.messageEntity = messageEntity;
		this.xmlSource = xmlSource;
	}
	
	public MessageException(String message, MessageEntity messageEntity) {
		this(message, messageEntity, (byte[]) null);
	}
	
	public MessageException(String message, MessageEntity messageEntity, byte[] xmlSource) {
		super(message);
		this.messageEntity = messageEntity;
		this.xmlSource = xmlSource;
	}
	
	
	public MessageException(String message, MessageEntity messageEntity, Throwable cause) {
		this(message, messageEntity, null, cause);
	}
	
	public MessageException(String message, byte[] xmlSource, Throwable cause) {
		this(message, null, xmlSource, cause);
	}

	public MessageException(String message, MessageEntity messageEntity, byte[] xmlSource, Throwable cause) {
		super(message, cause);
		this.messageEntity = messageEntity;
		this.xmlSource = xmlSource;
	}
	
	public MessageException(MessageEntity messageEntity, byte[] xmlSource, Throwable cause) {
		super(cause);
		this.messageEntity = messageEntity;
		this.xmlSource = xmlSource;
	}
	
	public MessageException(MessageEntity messageEntity, Throwable cause) {
		super(cause);
		this.messageEntity = messageEntity;
	}
	
	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}

	public MessageEntity getMessageEntity() {
		return messageEntity;
	}

	public byte[] getXmlSource() {
		return xmlSource;
	}
	
}
