/*
 * Opens MQ queue manager connections in local bindings mode rather than client mode, passing the
 * CCSID supplied by the base factory. The default queue manager is the one named by
 * getDefaultQMName.
 */
package com.lornelix.dits.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.util.Hashtable;

import org.springframework.beans.factory.InitializingBean;

/**
 * 绑定中心
 * 
 *
 */
public class LocalBindMQConnectFactory extends AbstractMQConnectFactory implements MQConnectFactory, InitializingBean {

	@Override
	public MQQueueManager getQueueManager(String name) throws MQException {
		Hashtable hashtable = new Hashtable(2);
		hashtable.put("CCSID", getCCSID());
		hashtable.put("transport", "MQSeries Bindings");
		return new MQQueueManager(name, hashtable);
	}

	public void afterPropertiesSet() {
	}

	@Override
	public MQQueueManager getDefaultQueueManager() throws MQException {
		return this.getQueueManager(getDefaultQMName());
	}

}
