package com.lornelix.dits.message;

/**
 * 数据视图数据属性可见确定接口，用于特殊设置数据项的属性是否可见
 *
 */
public interface MessageDataItemPropertyFilter extends MessageEntityBuildCallback {

	/**
	 * 返回true表示忽略该值项
	 * @param target 目标实例
	 * @param messageEntity 消息实体
	 * @param dataProperty 数据属性
	 */
	boolean accept(Object target, MessageEntity messageEntity, DataProperty dataProperty);
	
}
