package com.lornelix.dits.message;

/**
 * 消息实体构建回调标记接口
 * 
 *
 */
public interface MessageEntityBuildCallback {

}
