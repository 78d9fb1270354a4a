/*
 * Each pass borrows a queue manager keyed by the context's queue manager name and opens the queue
 * for shared input. It waits up to the retrieve interval for one message, reads the whole body and
 * hands it to receiveData with only the first monitor descriptor. If no descriptor is registered,
 * the hand-off is skipped after the get. The queue is closed and the queue manager returned at the
 * end of each pass, so no connection is held between passes.
 */
package com.lornelix.dits.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.lornelix.dits.EdgeException;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.mq.ContextConfigurableMQQueueMonitorReactor.MQQueueListenerContextImpl;

import org.apache.commons.pool.KeyedObjectPool;

/**
 * 队列监听线程：借出队列管理器，等待取出消息，每条消息交给上下文处理一次；处理失败记录日志后继续，
 * stop后结束
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MQQueueListenerWorker implements Runnable {

	private final MQQueueListenerContextImpl listenerContext;

	// Volatile so that a stop from another thread is seen. The loop checks it only between passes,
	// so a worker blocked in get ends after at most one wait interval plus any handling.
	private volatile boolean running = true;

	public MQQueueListenerWorker(MQQueueListenerContextImpl listenerContext) {
		this.listenerContext = listenerContext;
	}

	public MQQueueListenerContextImpl getListenerContext() {
		return listenerContext;
	}

	public void stop() {
		running = false;
	}

	public void run() {
		MQQueueListenerContext ctx = getListenerContext();
		KeyedObjectPool pool = ctx.getQueueManagerPool();
		while (running) {
			MQQueueManager qm = null;
			try {
				qm = (MQQueueManager) pool.borrowObject(ctx.getQueueManager());
				MQQueue queue = qm.accessQueue(ctx.getQueue(), CMQC.MQOO_INPUT_SHARED | CMQC.MQOO_FAIL_IF_QUIESCING);
				try {
					MQGetMessageOptions gmo = new MQGetMessageOptions();
					gmo.options = CMQC.MQGMO_WAIT | CMQC.MQGMO_FAIL_IF_QUIESCING;
					// Seconds to milliseconds, so an interval of 5 gives 5000; the product must
					// fit in an int.
					gmo.waitInterval = (int) (ctx.getRetrieveInterval() * 1000L);
					MQMessage message = new MQMessage();
					queue.get(message, gmo);
					byte[] bytes = new byte[message.getDataLength()];
					message.readFully(bytes);
					MQQueueMonitorDescriptor[] descriptors = ctx.getDataDescriptors();
					if (descriptors.length > 0) {
						ctx.receiveData(descriptors[0], bytes);
					}
				} finally {
					queue.close();
				}
			} catch (MQException e) {
				// An empty queue after the wait is the normal idle case and just starts the next
				// pass. Any other MQ error is logged, and the worker sleeps one interval before
				// the finally returns the queue manager.
				if (e.reasonCode != CMQC.MQRC_NO_MSG_AVAILABLE) {
					Log.error(new EdgeException(ctx.getEdgeDescriptor(), String.format("监听队列(%s.%s)时发生错误: %s",
							ctx.getQueueManager(), ctx.getQueue(), e.getMessage()), e));
					pause(ctx.getRetrieveInterval());
				}
			} catch (Throwable e) {
				Log.error(new EdgeException(ctx.getEdgeDescriptor(), String.format("处理队列(%s.%s)的消息时发生错误: %s",
						ctx.getQueueManager(), ctx.getQueue(), e.getMessage()), e));
			} finally {
				if (qm != null) {
					try {
						pool.returnObject(ctx.getQueueManager(), qm);
					} catch (Exception e) {
						Log.warn(String.format("归还队列管理器(%s)失败: %s", ctx.getQueueManager(), e.getMessage()));
					}
				}
			}
		}
	}

	private void pause(long seconds) {
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
