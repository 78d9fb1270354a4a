/*
 * Bridges commons-pool and a connect factory. The pool key is a queue manager name, a new object
 * is a fresh connection to it, and an object counts as valid only while still connected.
 */
package com.lornelix.dits.mq;

import com.ibm.mq.MQQueueManager;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.springframework.util.Assert;

/**
 * 队列管理器池工厂：通过连接工厂连接、校验与断开队列管理器
 */
public class MQQMPoolFactory extends BaseKeyedPoolableObjectFactory<String, MQQueueManager> {

	private final MQConnectFactory connectFactory;

	public MQQMPoolFactory(MQConnectFactory connectFactory) {
		Assert.notNull(connectFactory);
		this.connectFactory = connectFactory;
	}

	@Override
	public MQQueueManager makeObject(String qmName) throws Exception {
		return connectFactory.getQueueManager(qmName);
	}

	@Override
	public boolean validateObject(String qmName, MQQueueManager qm) {
		return qm.isConnected();
	}

	@Override
	public void destroyObject(String qmName, MQQueueManager qm) throws Exception {
		// Skips disconnect on a connection that has already dropped.
		if (qm.isConnected()) {
			qm.disconnect();
		}
	}
}
