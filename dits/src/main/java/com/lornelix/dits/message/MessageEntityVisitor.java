/*
 * Visitor that receives message entities while a message is traversed.
 */
package com.lornelix.dits.message;

public interface MessageEntityVisitor extends MessageVisitor {

	/** 接收到消息实体 */
	void visitMessageEntity(MessageEntity entity) throws MessageException;
	
}
