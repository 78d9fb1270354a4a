/*
 * Declares a message entity with a header, an owning entity one level up, and the data items it
 * holds.
 */
package com.lornelix.dits.message;

/**
 * 消息实体
 * 
 *
 */
public interface MessageEntity extends Cloneable {

	/** 获取消息头信息 */
	MessageHeader getHeader();
	
	/** 所属节点 */
	MessageEntity getOwner();
	
	/** 是否顶层消息实体 */
	boolean isTop();

	/** 获取数据条目信息 */
	MessageDataItem[] getDatas();
	
	/** 是否拥有数据条目，即是否是有效的信息实体 */
	boolean hasData();

	void setOwner(MessageEntity owner);

	void setHeader(MessageHeader header);

	boolean addData(MessageDataItem item);
	
}
