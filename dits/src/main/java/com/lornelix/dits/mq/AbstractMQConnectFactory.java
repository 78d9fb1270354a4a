/*
 * Abstract base for MQ connection factories that holds the two settings they share: the coded
 * character set id (CCSID) and the default queue manager name. Subclasses add the connection
 * behaviour that MQConnectFactory declares. The deprecated string fields are only stored and
 * returned by their accessors.
 */
package com.lornelix.dits.mq;

/**
 * 抽象实现
 */
public abstract class AbstractMQConnectFactory implements MQConnectFactory {
	
	// 缺省值为UTF-8
	private int CCSID = 1208;
	
	/**
	 * Stays null until a constructor or setDefaultQMName sets it; the pool manager sets it from
	 * the descriptor right after creating a factory.
	 */
	private String defaultQMName = null;
	
	/**
	 * None of the deprecated fields is read by any logic here; each only backs its own getter and
	 * setter.
	 */
	@Deprecated
	private String systemCode;
	@Deprecated
	private String systemShortname;
	@Deprecated
	private String sendQueue;
	@Deprecated
	private String receiveQueue;
	@Deprecated
	private String logWriter;
	@Deprecated
	private String logResolver;
	
	public AbstractMQConnectFactory() {
		super();
	}

	/**
	 * Sets both values; the one-argument constructor below keeps CCSID at 1208.
	 */
	public AbstractMQConnectFactory(String defaultQMName, int cCSID) {
		super();
		this.defaultQMName = defaultQMName;
		this.CCSID = cCSID;
	}

	public AbstractMQConnectFactory(String defaultQMName) {
		super();
		this.defaultQMName = defaultQMName;
	}

	public int getCCSID() {
		return CCSID;
	}

	/**
	 * The value is stored as given, with no range check.
	 */
	public void setCCSID(int cCSID) {
		CCSID = cCSID;
	}

	public String getDefaultQMName() {
		return defaultQMName;
	}

	public void setDefaultQMName(String defaultQMName) {
		this.defaultQMName = defaultQMName;
	}

	@Deprecated
	public String getSystemCode() {
		return systemCode;
	}

	@Deprecated
	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	@Deprecated
	public String getSystemShortname() {
		return systemShortname;
	}

	@Deprecated
	public void setSystemShortname(String systemShortname) {
		this.systemShortname = systemShortname;
	}

	@Deprecated
	public String getSendQueue() {
		return sendQueue;
	}

	@Deprecated
	public void setSendQueue(String sendQueue) {
		this.sendQueue = sendQueue;
	}

	@Deprecated
	public String getReceiveQueue() {
		return receiveQueue;
	}

	@Deprecated
	public void setReceiveQueue(String receiveQueue) {
		this.receiveQueue = receiveQueue;
	}

	@Deprecated
	public String getLogWriter() {
		return logWriter;
	}

	@Deprecated
	public void setLogWriter(String logWriter) {
		this.logWriter = logWriter;
	}

	@Deprecated
	public String getLogResolver() {
		return logResolver;
	}

	@Deprecated
	public void setLogResolver(String logResolver) {
		this.logResolver = logResolver;
	}
	
}
