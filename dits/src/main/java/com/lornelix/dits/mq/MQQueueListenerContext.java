/*
 * Everything a listener worker needs for one watched queue: the pool plus the queue manager and
 * queue names to get from, how long each get waits, the monitor descriptors registered on it, and
 * receiveData to hand a message over.
 */
package com.lornelix.dits.mq;

import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.EdgeDescriptor;

import org.apache.commons.pool.KeyedObjectPool;

/**
 * 一个被监听队列的上下文：队列位置、监听间隔、监听描述符，以及收到消息的处理
 */
@SuppressWarnings("rawtypes")
public interface MQQueueListenerContext {

	EdgeDescriptor getEdgeDescriptor();

	MQQueueMonitorDescriptor[] getDataDescriptors();

	void addMonitorDescriptor(MQQueueMonitorDescriptor descriptor);

	void removeMonitorDescriptor(DataEdgeDescriptor descriptor);

	void receiveData(DataEdgeDescriptor descriptor, byte[] message);

	KeyedObjectPool getQueueManagerPool();

	String getQueueManager();

	String getQueue();

	/** Seconds a get waits for a message. */
	long getRetrieveInterval();
}
