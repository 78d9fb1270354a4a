package com.lornelix.dits.message;

/**
 * 消息数据条目关联关系解析接口
 *
 */
public interface MessageConcatenationResolver extends MessageEntityBuildCallback {

	/**
	 * 解析数据条目的上级与下级关联
	 * @param dataItem 数据条目
	 */
	MessageConcatenation resolveConcatenation(MessageDataItem dataItem) throws MessageException ;
	
}
