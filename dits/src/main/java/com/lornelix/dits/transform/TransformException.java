/*
 * Checked exception for transform failures that can also carry the message entity being
 * transformed and the script text, either of which may be null. Most constructors delegate to a
 * few that set these two fields, and callers read them back through the getters.
 */
package com.lornelix.dits.transform;

import com.lornelix.dits.message.MessageEntity;

/**
 * 转换异常定义
 * 
 * 
 */

public class TransformException extends Exception {

	private static final long serialVersionUID = 5027935166625752390L;

	private MessageEntity messageEntity;

	private String transformScript;

	public TransformException() {
		super();
	}

	public TransformException(final String message) {
		this(message, (String) null);
	}

	public TransformException(final String message,
			final String sourceTransformScript) {
		this(message, (MessageEntity) null, sourceTransformScript);
	}

	public TransformException(final MessageEntity entity) {
		this(entity, (String) null);
	}

	/**
	 * No detail message is set, so getMessage returns null for an exception built this way.
	 */
	public TransformException(final MessageEntity entity,
			final String sourceTransformScript) {
		this.messageEntity = entity;
		this.transformScript = sourceTransformScript;
	}

	public TransformException(final String message, final MessageEntity entity) {
		this(message, entity, (String) null);
	}

	public TransformException(final String message, final MessageEntity entity,
			final String sourceTransformScript) {
		super(message);
		this.messageEntity = entity;
		this.transformScript = sourceTransformScript;
	}

	public TransformException(final String message, final MessageEntity entity,
			final Throwable e) {
		this(message, entity, null, e);
	}

	public TransformException(final String message,
			final String sourceTransformScript, final Throwable e) {
		this(message, (MessageEntity) null, sourceTransformScript, e);
	}

	public TransformException(final String message, final MessageEntity entity,
			final String sourceTransformScript, final Throwable e) {
		super(message, e);
		this.messageEntity = entity;
		this.transformScript = sourceTransformScript;
	}

	/**
	 * super(e) takes the detail message from the cause's toString, so getMessage reflects the
	 * cause when e is non-null.
	 */
	public TransformException(final MessageEntity entity,
			final String sourceTransformScript, final Throwable e) {
		super(e);
		this.messageEntity = entity;
		this.transformScript = sourceTransformScript;
	}

	/**
	 * Leaves the script null.
	 */
	public TransformException(final MessageEntity entity, final Throwable e) {
		super(e);
		this.messageEntity = entity;
	}

	/**
	 * Both the entity and the script stay null for this and the next constructor.
	 */
	public TransformException(final String message, final Throwable e) {
		super(message, e);
	}

	public TransformException(final Throwable e) {
		super(e);
	}

	public MessageEntity getMessageEntity() {
		return messageEntity;
	}

	public String getTransformScript() {
		return transformScript;
	}
}
