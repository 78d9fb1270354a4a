package com.lornelix.dits.mq;

/**
 * 消息传送器
 * 
 * 
 */
public interface MessageTransmitter {
	/**
	 * 发送文本消息到指定目标
	 * 
	 * @param destinationName
	 * @param messageType
	 * @param message
	 */
	void sendMessage(String queueManager, String queue,
			String message);

	/**
	 * 发送字节消息到指定目标
	 * 
	 * @param destinationName
	 * @param messageType
	 * @param message
	 */
	void sendMessage(String queueManager, String queue,
			byte[] message);
}
