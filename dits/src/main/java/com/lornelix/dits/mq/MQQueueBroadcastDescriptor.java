/*
 * Names where broadcast data goes as MQ messages: a connection pool id, a queue manager and a
 * queue, plus the data descriptor, by class and id, whose data is sent. Its fields are plain
 * settings read elsewhere. Equality and hash code come from the base class and use only the id.
 */
package com.lornelix.dits.mq;

import com.lornelix.dits.BroadcastIntegrateDescriptor;
import com.lornelix.dits.DataEdgeDescriptor;

/**
 * MQ队列广播描述符：把数据描述符(类与编号)的消息发送到连接池中队列管理器的队列
 */
@SuppressWarnings("serial")
public class MQQueueBroadcastDescriptor extends AbstractMQDescriptor implements BroadcastIntegrateDescriptor {

	private String connectPool;

	private String queueManager;

	private String queue;

	private Class<? extends DataEdgeDescriptor> dataClass;

	private String dataDescriptorId;

	public String getConnectPool() {
		return connectPool;
	}

	public void setConnectPool(String connectPool) {
		this.connectPool = connectPool;
	}

	public String getQueueManager() {
		return queueManager;
	}

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public Class<? extends DataEdgeDescriptor> getDataClass() {
		return dataClass;
	}

	public void setDataClass(Class<? extends DataEdgeDescriptor> dataClass) {
		this.dataClass = dataClass;
	}

	public String getDataDescriptorId() {
		return dataDescriptorId;
	}

	public void setDataDescriptorId(String dataDescriptorId) {
		this.dataDescriptorId = dataDescriptorId;
	}

	@Override
	public MQQueueBroadcastDescriptor clone() {
		// The cast is all that is needed, since the base clone copies every field, including the
		// inherited id.
		return (MQQueueBroadcastDescriptor) super.clone();
	}

	@Override
	public String toString() {
		// The class is printed by name and null-checked, so toString works before dataClass is
		// set.
		return "MQ队列广播 [id=" + getId() + ", connectPool=" + connectPool + ", queueManager=" + queueManager + ", queue="
				+ queue + ", dataClass=" + (dataClass == null ? null : dataClass.getName()) + ", dataDescriptorId="
				+ dataDescriptorId + "]";
	}
}
