/*
 * Stand-in for IBM MQ (see stubs/ibm-mq/pom.xml). A queue manager is a folder under the folder
 * named by the system property dits.mq.root (default: mq under the working directory); each
 * queue is a folder inside it. Bindings and client connections reach the same folders, so every
 * program on this machine shares the queues.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.util.Hashtable;

public class MQQueueManager {

	public boolean isConnected;

	private final File folder;

	@SuppressWarnings("rawtypes")
	public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException {
		folder = new File(System.getProperty("dits.mq.root", "mq"), queueManagerName == null ? "" : queueManagerName.trim());
		if (queueManagerName == null || queueManagerName.trim().isEmpty() || !folder.isDirectory()) {
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_Q_MGR_NAME_ERROR, queueManagerName);
		}
		isConnected = true;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public synchronized MQQueue accessQueue(String queueName, int openOptions) throws MQException {
		if (!isConnected) {
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_CONNECTION_BROKEN, folder.getName());
		}
		File queue = new File(folder, queueName == null ? "" : queueName.trim());
		if (queueName == null || queueName.trim().isEmpty() || !queue.isDirectory()) {
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_UNKNOWN_OBJECT_NAME, queueName);
		}
		return new MQQueue(queue);
	}

	public void disconnect() throws MQException {
		isConnected = false;
	}
}
