/*
 * Configures watching of one queue. It holds the connection pool id, queue manager and queue, the
 * interval, how monitoring starts, the data descriptor the messages belong to (by class and id),
 * and the name of a message processor class. Its id lives in its own field, set from the Spring
 * bean name, since it does not extend AbstractMQDescriptor.
 */
package com.lornelix.dits.mq;

import com.lornelix.dits.AbstractDataEdgeDescriptor;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.MonitorIntegrateDescriptor;
import com.lornelix.dits.MonitorStartMode;

import org.springframework.beans.factory.BeanNameAware;

/**
 * MQ队列监听描述符：监听连接池中队列管理器的队列，每隔监听间隔(秒)等待消息
 */
@SuppressWarnings("serial")
public class MQQueueMonitorDescriptor extends AbstractDataEdgeDescriptor implements MonitorIntegrateDescriptor, DataEdgeDescriptor,
		BeanNameAware {

	private String id;

	private String connectPool;

	private String queueManager;

	private String queue;

	/**
	 * Starts from DEFAULT_MONITOR_INTERVAL and AUTO, so a descriptor declared without these
	 * settings still has both.
	 */
	private long monitorInterval = DEFAULT_MONITOR_INTERVAL;

	private MonitorStartMode startMode = MonitorStartMode.AUTO;

	private Class<? extends DataEdgeDescriptor> dataClass;

	private String dataDescriptorId;

	/**
	 * Held as a class name string rather than a Class, so the class is resolved only by the code
	 * that reads it.
	 */
	private String messageProcessorClazz;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setBeanName(String name) {
		setId(name);
	}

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

	public long getMonitorInterval() {
		return monitorInterval;
	}

	public void setMonitorInterval(long monitorInterval) {
		this.monitorInterval = monitorInterval;
	}

	public MonitorStartMode getStartMode() {
		return startMode;
	}

	public void setStartMode(MonitorStartMode startMode) {
		this.startMode = startMode;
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

	public String getMessageProcessorClazz() {
		return messageProcessorClazz;
	}

	public void setMessageProcessorClazz(String messageProcessorClazz) {
		this.messageProcessorClazz = messageProcessorClazz;
	}

	@Override
	public MQQueueMonitorDescriptor clone() {
		return (MQQueueMonitorDescriptor) super.clone();
	}

	@Override
	public String toString() {
		// Prints the id from this class's own field. dataClass, dataDescriptorId, the interval and
		// the processor name are left out.
		return "MQ队列监听 [id=" + id + ", connectPool=" + connectPool + ", queueManager=" + queueManager + ", queue=" + queue
				+ ", startMode=" + startMode + "]";
	}
}
