package com.lornelix.dits.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

/**
 * MQ连接中心
 * 
 *
 */
public interface MQConnectFactory {

	/**
	 * 获取指定队列管理器
	 * @param name
	 * @throws MQException
	 */
	public MQQueueManager getQueueManager(String name) throws MQException;
	
	/**
	 * 获取默认队列管理器
	 * @throws MQException
	 */
	public MQQueueManager getDefaultQueueManager() throws MQException;
	
	/**
	 * 发送队列名称
	 * @deprecated
	 * @return 发送队列名称
	 */
	@Deprecated
	public String getSendQueue();

	/**
	 * 接收队列名称
	 * @deprecated
	 * @return 接收队列名称
	 */
	@Deprecated
	public String getReceiveQueue();
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public int getCCSID();
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public String getLogWriter();
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public String getLogResolver();
	
}
