package com.lornelix.dits.message;

/**
 * 数据分发访问器，用于访问消息实体及其上级和下级
 *
 */
public interface MessageVisitor {

}
