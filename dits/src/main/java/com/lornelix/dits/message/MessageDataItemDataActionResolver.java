/*
 * Build callback that chooses the data action for each target object.
 */
package com.lornelix.dits.message;

/**
 * 消息实体数据条目的操作对象确定器，非必须项
 * 
 *
 */
public interface MessageDataItemDataActionResolver extends MessageEntityBuildCallback {

	DataAction resolveDataAction(Object target, MessageEntity messageEntity);
	
}
