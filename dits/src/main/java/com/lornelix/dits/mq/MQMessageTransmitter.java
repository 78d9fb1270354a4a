/*
 * Text is encoded as UTF-8 and sent through the byte overload. Without an executor the put runs on
 * the caller's thread, and any failure reaches the caller as IllegalStateException. With an
 * executor the put runs later, and failures are only logged. Each put borrows a queue manager
 * keyed by its name, opens the queue for output only, writes the body as a string-format message,
 * closes the queue and then returns the queue manager.
 */
package com.lornelix.dits.mq;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.lornelix.dits.log.Log;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;

import org.apache.commons.pool.KeyedObjectPool;
import org.springframework.util.Assert;

/**
 * MQ消息传送器：从池中借出队列管理器，把消息作为一条消息放入队列后归还；设置了执行器时在执行器中发送
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MQMessageTransmitter implements MessageTransmitter {

	private KeyedObjectPool qmPool;

	private Executor taskExecutor;

	public void setQmPool(KeyedObjectPool qmPool) {
		this.qmPool = qmPool;
	}

	public void setTaskExecutor(Executor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	public void sendMessage(String queueManager, String queue, String message) {
		try {
			sendMessage(queueManager, queue, message.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public void sendMessage(final String queueManager, final String queue, final byte[] message) {
		// Checked before any hand-off, so a missing pool fails on the caller's thread even when
		// sending is asynchronous.
		Assert.notNull(qmPool, "必须设置MQ池。");
		Assert.notNull(message);
		if (taskExecutor == null) {
			put(queueManager, queue, message);
		} else {
			// The byte array is handed over as is, so whatever it holds when the task runs is what
			// gets sent.
			taskExecutor.execute(new Runnable() {
				public void run() {
					try {
						put(queueManager, queue, message);
					} catch (Throwable e) {
						Log.error(String.format("发送消息到队列(%s.%s)失败: %s", queueManager, queue, e.getMessage()), e);
					}
				}
			});
		}
	}

	private void put(String queueManager, String queue, byte[] message) {
		MQQueueManager qm = null;
		try {
			qm = (MQQueueManager) qmPool.borrowObject(queueManager);
			MQQueue mqQueue = qm.accessQueue(queue, CMQC.MQOO_OUTPUT | CMQC.MQOO_FAIL_IF_QUIESCING);
			try {
				MQMessage mqMessage = new MQMessage();
				mqMessage.format = CMQC.MQFMT_STRING;
				mqMessage.characterSet = 1208;
				mqMessage.write(message);
				mqQueue.put(mqMessage, new MQPutMessageOptions());
			} finally {
				mqQueue.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(String.format("发送消息到队列(%s.%s)失败: %s", queueManager, queue, e.getMessage()), e);
		} finally {
			if (qm != null) {
				try {
					// A failed return is only logged, so it cannot replace an exception already
					// thrown from the try.
					qmPool.returnObject(queueManager, qm);
				} catch (Exception e) {
					Log.warn(String.format("归还队列管理器(%s)失败: %s", queueManager, e.getMessage()));
				}
			}
		}
	}
}
