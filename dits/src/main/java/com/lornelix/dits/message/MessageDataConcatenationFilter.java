package com.lornelix.dits.message;

/**
 * 数据关联项过滤接口
 *
 */
public interface MessageDataConcatenationFilter extends MessageEntityBuildCallback {

	/**
	 * 返回true则忽略反射数据关联项
	 * @param target 目标对象
	 * @param dataItem 数据条目
	 * @param messageEntity 消息实体
	 * @param associateProperty 数据关联属性
	 * @param member true表示父级关联，false表示下级关联
	 */
	boolean accept(Object target, MessageDataItem dataItem, MessageEntity messageEntity, DataProperty associateProperty, boolean member);
	
}
