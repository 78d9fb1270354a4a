/*
 * Looks up queue manager pools by id, by descriptor or by client connection coordinates, and tells
 * whether such a pool exists. The get methods declare RuntimeException.
 */
package com.lornelix.dits.mq;

import org.apache.commons.pool.KeyedObjectPool;

/**
 * MQ连接池提供者：按编号查找连接池(以队列管理器名称为键的队列管理器对象池)
 */
@SuppressWarnings("rawtypes")
public interface MQPoolProvider {

	KeyedObjectPool getMQPool(String id) throws RuntimeException;

	KeyedObjectPool getMQPool(MQPoolDescriptor descriptor) throws RuntimeException;

	KeyedObjectPool getMQPool(String hostName, int port, String channelName, String qmName) throws RuntimeException;

	boolean hasMQPool(String id);

	boolean hasMQPool(MQPoolDescriptor descriptor);

	boolean hasMQPool(String hostName, int port, String channelName, String qmName);
}
