package com.lornelix.dits.message;

/**
 * Visitor that receives single data items. Throwing MessageException reports a failure.
 */
public interface MessageDataItemVisitor extends MessageVisitor {

	/**
	 * 接收到数据条目
	 * @param dataItem 消息数据条目
	 * @throws MessageException 捕获到异常
	 */
	void visitDataItem(MessageDataItem dataItem) throws MessageException;
	
}
