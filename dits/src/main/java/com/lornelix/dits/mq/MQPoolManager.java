/*
 * Adds and removes pools on top of lookup, each addressed by a descriptor, by client connection
 * coordinates or by a queue manager name alone.
 */
package com.lornelix.dits.mq;

/**
 * MQ连接池管理：添加与移除连接池
 */
public interface MQPoolManager extends MQPoolProvider {

	MQQMObjectPool addMQPool(MQPoolDescriptor descriptor);

	MQQMObjectPool addMQPool(String hostName, int port, String channelName, String qmName);

	MQQMObjectPool addMQPool(String qmName);

	void removeMQPool(MQPoolDescriptor descriptor);

	void removeMQPool(String qmName);

	void removeMQPool(String hostName, int port, String channelName, String qmName);
}
