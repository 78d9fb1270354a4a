/*
 * Each call opens a new client connection to the named queue manager. The property table holds
 * hostname, port and channel, the CCSID from the base class, and optional credentials.
 * getDefaultQueueManager goes the same way, using the configured default name.
 */
package com.lornelix.dits.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.util.Hashtable;

import org.springframework.util.StringUtils;

/**
 * 远程(客户端)连接中心：主机、端口、通道、用户和CCSID放在每个连接自己的属性表中，
 * 不写入进程共用的MQEnvironment
 */
public class RemoteBindMQConnectFactory extends AbstractMQConnectFactory implements MQConnectFactory {

	private String hostName;

	private int port = 1414;

	private String channelName;

	private String userId;

	private String password;

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public MQQueueManager getQueueManager(String name) throws MQException {
		Hashtable properties = new Hashtable(8);
		properties.put("transport", "MQSeries Client");
		properties.put("hostname", hostName);
		properties.put("port", port);
		properties.put("channel", channelName);
		properties.put("CCSID", getCCSID());
		// Credentials are sent only when userId has text; a password without a user id is ignored.
		if (StringUtils.hasText(userId)) {
			properties.put("userID", userId);
			properties.put("password", password);
		}
		// Pooling is left to the caller, such as MQQMPoolFactory.
		return new MQQueueManager(name, properties);
	}

	@Override
	public MQQueueManager getDefaultQueueManager() throws MQException {
		return getQueueManager(getDefaultQMName());
	}
}
