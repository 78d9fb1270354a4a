package com.lornelix.dits.mq;

import com.ibm.mq.MQQueueManager;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * 队列管理器对象池：以队列管理器名称为键，池中为已连接的队列管理器
 */
public class MQQMObjectPool extends GenericKeyedObjectPool<String, MQQueueManager> {
}
