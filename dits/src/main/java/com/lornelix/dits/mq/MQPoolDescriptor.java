/*
 * Holds the settings for one pool of queue manager connections: connection target, credentials,
 * default queue manager name, pool sizes and test flags. isRemoteBind alone chooses between a
 * client connection and a local binding, based on whether hostname has text. Its identity for
 * equals and hashCode is only its id, as in the base class.
 */
package com.lornelix.dits.mq;

import org.springframework.util.StringUtils;

/**
 * MQ连接池描述符：设置主机时为远程(客户端)连接，否则为本地绑定
 */
@SuppressWarnings("serial")
public class MQPoolDescriptor extends AbstractMQDescriptor {

	private String hostname;

	/**
	 * Used only for client connections; defaults to 1414.
	 */
	private int port = 1414;

	private String channelName;

	private String userId;

	private String password;

	private String defaultQMName;

	/**
	 * Size defaults are 8 active, 8 idle and a minimum of 0 idle.
	 */
	private int maxActive = 8;

	private int maxIdle = 8;

	private int minIdle = 0;

	/**
	 * Only testOnBorrow starts true, so by default a connection is checked as it is handed out,
	 * not on return or while idle.
	 */
	private boolean testOnBorrow = true;

	private boolean testOnReturn = false;

	private boolean testWhileIdle = false;

	/**
	 * The no-argument constructor leaves id null for Spring, which then sets it from the bean
	 * name.
	 */
	public MQPoolDescriptor() {
	}

	public MQPoolDescriptor(String id) {
		setId(id);
	}

	public boolean isRemoteBind() {
		// hasText treats null, empty and whitespace-only hostnames alike, so " " means a local
		// binding.
		return StringUtils.hasText(hostname);
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDefaultQMName() {
		return defaultQMName;
	}

	public void setDefaultQMName(String defaultQMName) {
		this.defaultQMName = defaultQMName;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	public boolean isTestWhileIdle() {
		return testWhileIdle;
	}

	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}

	@Override
	public MQPoolDescriptor clone() {
		// The base clone already handles CloneNotSupportedException, so only the cast is needed
		// here.
		return (MQPoolDescriptor) super.clone();
	}

	@Override
	public String toString() {
		// Leaves out userId, password and the pool settings.
		return "MQ连接池 [id=" + getId() + ", hostname=" + hostname + ", port=" + port + ", channelName=" + channelName
				+ ", defaultQMName=" + defaultQMName + "]";
	}
}
