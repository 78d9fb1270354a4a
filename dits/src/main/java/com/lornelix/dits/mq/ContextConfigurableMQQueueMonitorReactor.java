/*
 * Manages MQ queue monitor descriptors and runs one listener thread for each distinct pool, queue
 * manager and queue triple. Every descriptor naming that triple shares the thread. The base
 * manager's add, load, remove and unload hooks call createAndStartMQQueueMonitor or
 * stopAndRemoveMQQueueMonitor. These keep a reference count per worker, so a thread stops only
 * when its last descriptor leaves. Message bytes from a listener context or from a batch go
 * through doProcess, which decodes them and hands the entity to the configured receiver.
 * initContext requires the pool provider, message processor and receiver to be set first.
 */
package com.lornelix.dits.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.lornelix.dits.AbstractConfigurableDescriptorManager;
import com.lornelix.dits.AbstractMessageByteBatchProcessor;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateBatch;
import com.lornelix.dits.DataMessageReceiver;
import com.lornelix.dits.DataReceiver;
import com.lornelix.dits.DescriptorAccepter;
import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.DescriptorManager;
import com.lornelix.dits.DescriptorRegistry;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.MonitorStartMode;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.message.MessageEntity;
import com.lornelix.dits.message.MessageException;
import com.lornelix.dits.message.MessageProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.pool.KeyedObjectPool;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class ContextConfigurableMQQueueMonitorReactor extends AbstractConfigurableDescriptorManager<MQQueueMonitorDescriptor> 
	implements MQQueueMonitorReactor, DescriptorManager<MQQueueMonitorDescriptor>, DescriptorRegistry<MQQueueMonitorDescriptor>, 
	DataMessageReceiver, ApplicationListener<ApplicationEvent>, ApplicationContextAware, DescriptorDepends<MQQueueMonitorDescriptor> {

	/**
	 * Holds only MQPoolDescriptor; getDependClasses adds each registered monitor's data class on
	 * top of this fixed set.
	 */
	private Set<Class<? extends EdgeDescriptor>> dependsClasses = new HashSet<Class<? extends EdgeDescriptor>>(1);
	
	private MQPoolProvider mqPoolProvider;
	
	private DataReceiver messageEntityReceiver;
	
	/**
	 * Keyed by resolveMonitorWorkerID. The map is synchronized, but the check-then-put and
	 * check-then-remove sequences are also done under the lock on this.
	 */
	private Map<String, MQQueueListenerWorkerRef> workers;
	
	public ContextConfigurableMQQueueMonitorReactor() {
		super();
		this.dependsClasses.add(MQPoolDescriptor.class);
		workers = Collections.synchronizedMap(new HashMap<String, MQQueueListenerWorkerRef>(5));
		// Default decoder used by doProcess; setMessageProcessor can replace it before messages
		// arrive.
		messageProcessor = MessageProcessor.INSTANCE;
		// process(batch) delegates to this adapter. Its doProcess hook forwards the bytes to the
		// outer doProcess and rethrows MessageException as IllegalArgumentException.
		msgProcessor = new AbstractMessageByteBatchProcessor() {
			@Override
			protected Object doProcess(DataEdgeDescriptor dataDescriptor, byte[] bytes, DescriptorAccepter<EdgeDescriptor> accepter) {
				try {
					ContextConfigurableMQQueueMonitorReactor.this.doProcess((MQQueueMonitorDescriptor)dataDescriptor, bytes, accepter);
				} catch (MessageException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
				return null;
			}
			
			protected void validateBatch(DataIntegrateBatch batch) {
				super.validateBatch(batch);
				// Also rejects batches whose descriptor is not an MQQueueMonitorDescriptor
				// registered in this manager.
				ContextConfigurableMQQueueMonitorReactor.this.validateSupportDataDescriptor(batch.getDataDescriptor());
			}
		};
	}
	
	public DataReceiver getMessageEntityReceiver() {
		return messageEntityReceiver;
	}

	public void setMessageEntityReceiver(DataReceiver messageEntityReceiver) {
		this.messageEntityReceiver = messageEntityReceiver;
	}

	public void setMessageProcessor(MessageProcessor messageProcessor) {
		this.messageProcessor = messageProcessor;
	}
	
	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}

	public void setMQPoolProvider(MQPoolProvider mqPoolProvider) {
		assertNoInit();
		this.mqPoolProvider = mqPoolProvider;
	}
	
	public MQPoolProvider getMQPoolProvider() {
		return mqPoolProvider;
	}
	
	public Class<MQQueueMonitorDescriptor> getSupportClass() {
		return MQQueueMonitorDescriptor.class;
	}

	/**
	 * Runs under the lock on this, so lookup, creation and reference counting cannot interleave
	 * with stopAndRemoveMQQueueMonitor. For example, two descriptors on pool P, manager Q and
	 * queue A both map to worker "P.Q.A.". The first creates the thread and leaves ref at 1. The
	 * second reuses it and raises ref to 2.
	 */
	private void createAndStartMQQueueMonitor(MQQueueMonitorDescriptor descriptor) {
		synchronized (this) {
			
			// DISABLED descriptors get no worker and take no reference.
			if(descriptor.getStartMode() == MonitorStartMode.DISABLED) {
				return;
			}

			String monitorWorkerID = resolveMonitorWorkerID(descriptor);
			
			MQQueueListenerWorkerRef workerRef = null;
			
			if(workers.containsKey(monitorWorkerID)) {
				workerRef = workers.get(monitorWorkerID);
			} else {
				// Builds the context with this reactor as receiver, so messages the worker
				// delivers come back through receiveData. The queue manager, queue and interval
				// come from whichever descriptor first creates the worker.
				KeyedObjectPool qmPool = getMQPoolProvider().getMQPool(descriptor.getConnectPool());
				MQQueueListenerContextImpl ctx = new MQQueueListenerContextImpl(this, descriptor.getConnectPool(), qmPool, 
						descriptor.getQueueManager(), descriptor.getQueue(), descriptor.getMonitorInterval());
				MQQueueListenerWorker worker = new MQQueueListenerWorker(ctx);
				workerRef = new MQQueueListenerWorkerRef(worker);
				workers.put(monitorWorkerID, workerRef);
				
				// Thread name shows the triple, for example MQMonitor[P-Q-A].
				Thread thread = new Thread(workerRef, String.format("MQMonitor[%s-%s-%s]", descriptor.getConnectPool(), 
						descriptor.getQueueManager(), descriptor.getQueue()));
				thread.start();
			}
			
			// Runs for both new and reused workers, so every non-disabled descriptor holds exactly
			// one reference.
			workerRef.addMonitorDescriptor(descriptor);
			workerRef.addRef();
		}
	}

	private void stopAndRemoveMQQueueMonitor(MQQueueMonitorDescriptor descriptor) {
		synchronized (this) {
			// A DISABLED descriptor never took a reference, so it gives none back.
			if(descriptor.getStartMode() == MonitorStartMode.DISABLED) {
				return;
			}
			String monitorWorkerID = resolveMonitorWorkerID(descriptor);
			if(!workers.containsKey(monitorWorkerID)) {
				return;
			}
			
			MQQueueListenerWorkerRef workerRef = workers.get(monitorWorkerID);
			workerRef.removeMonitorDescriptor(descriptor);
			// When the count reaches 0 the worker is stopped and unmapped. A later create for the
			// same triple then builds a fresh worker and thread.
			if(workerRef.removeRef() == 0) {
				workerRef.stop();
				workers.remove(monitorWorkerID);
			}
		}
	}

	@Override
	protected void beforeRemoveDescriptor(MQQueueMonitorDescriptor dataDescriptor) {
		stopAndRemoveMQQueueMonitor(dataDescriptor);
	}

	@Override
	protected void postRemoveDescriptor(MQQueueMonitorDescriptor dataDescriptor) {
	}

	@Override
	protected void beforeLoadConfiguredDescriptor(
			MQQueueMonitorDescriptor dataDescriptor) {
	}

	@Override
	protected void postLoadConfiguredDescriptor(
			MQQueueMonitorDescriptor dataDescriptor) {
		createAndStartMQQueueMonitor(dataDescriptor);
	}

	@Override
	protected void setupDescriptorIdentifier(
			MQQueueMonitorDescriptor dataDescriptor, String id) {
		dataDescriptor.setId(id);
	}

	@Override
	protected Properties beforeAddDescriptor(MQQueueMonitorDescriptor dataDescriptor) {
		// Properties rejects null values, so description and title must be non-null here.
		// dataClass and dataDescriptorId are written only when non-null, and messageProcessorClazz
		// only when it has text.
		Properties props = new Properties();
		props.setProperty("connectPool", dataDescriptor.getConnectPool());
		props.setProperty("queueManager", dataDescriptor.getQueueManager());
		props.setProperty("queue", dataDescriptor.getQueue());
		props.setProperty("monitorInterval", Long.toString(dataDescriptor.getMonitorInterval()));
		props.setProperty("startMode", dataDescriptor.getStartMode().name());
		props.setProperty("description", dataDescriptor.getDescription());
		if(dataDescriptor.getDataClass() != null)
			props.setProperty("dataClass", dataDescriptor.getDataClass().getName());
		props.setProperty("title", dataDescriptor.getTitle());
		if(dataDescriptor.getDataDescriptorId() != null)
			props.setProperty("dataDescriptorId", dataDescriptor.getDataDescriptorId());
		if(StringUtils.hasText(dataDescriptor.getMessageProcessorClazz())) {
			props.setProperty("messageProcessorClazz", dataDescriptor.getMessageProcessorClazz());
		}
		props.setProperty("ordinal", Integer.valueOf(dataDescriptor.getOrdinal()).toString());
		return props;
	}

	@Override
	protected void postAddDescriptor(MQQueueMonitorDescriptor dataDescriptor) {
		createAndStartMQQueueMonitor(dataDescriptor);
	}

	/**
	 * Besides the field checks, this proves the target is reachable. It borrows the queue manager
	 * from the named pool and opens the queue for shared input and output, then closes it at once.
	 * Any failure surfaces as IllegalArgumentException.
	 */
	@Override
	protected void validateDescriptor(MQQueueMonitorDescriptor dataDescriptor) {
		Assert.isTrue(dataDescriptor.getMonitorInterval() > 0L, "监听间隔时间必须大于0秒。");
		Assert.hasText(dataDescriptor.getConnectPool(), "MQ池名称属性必须设置。");
		Assert.hasText(dataDescriptor.getQueueManager(), "监听队列管理器名称必须设置。");
		Assert.hasText(dataDescriptor.getQueue(), "监听队列名称必须设置");
		
		Assert.isTrue(getMQPoolProvider().hasMQPool(dataDescriptor.getConnectPool()), String.format("找不到指定的MQ池(%s)。", dataDescriptor.getConnectPool()));
		
		KeyedObjectPool qmPool = getMQPoolProvider().getMQPool(dataDescriptor.getConnectPool());
		Object qmObject = null;
		try {
			qmObject = qmPool.borrowObject(dataDescriptor.getQueueManager());
		} catch (Throwable e) {
			throw new IllegalArgumentException(String.format("MQ池(%s)中找不到队列管理器(%s)", dataDescriptor.getConnectPool(), 
					dataDescriptor.getQueueManager()), e);
		}
		// Assumes the pool keyed by queue manager name yields MQQueueManager instances.
		MQQueueManager qmgr = (MQQueueManager) qmObject;
		
		MQQueue queue = null;
		
		try {
			try {
				queue = qmgr.accessQueue(dataDescriptor.getQueue(), CMQC.MQOO_INPUT_SHARED | CMQC.MQOO_OUTPUT | CMQC.MQOO_FAIL_IF_QUIESCING);
			} catch (MQException err) {
				throw new IllegalArgumentException(String.format("打开MQ池(%s)队列管理器(%s)中的队列(%s)出错。", 
						dataDescriptor.getConnectPool(), dataDescriptor.getQueueManager(), dataDescriptor.getQueue()), err);
			}
		} finally {
			// Close errors are swallowed. The queue manager is always handed back to the pool, and
			// a failed return is rethrown as IllegalArgumentException.
			if(queue != null)
				try {
					queue.close();
				} catch (MQException err) {
				}
			try {
				qmPool.returnObject(dataDescriptor.getQueueManager(), qmObject);
			} catch (Exception err) {
				throw new IllegalArgumentException(err.getMessage(), err);
			}
		}
	}

	/**
	 * Leaves out the data class, interval and id, so descriptors differing only in those share one
	 * worker. Pool P, manager Q and queue A give "P.Q.A." with a trailing dot.
	 */
	protected String resolveMonitorWorkerID(
			MQQueueMonitorDescriptor dataDescriptor) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(dataDescriptor.getConnectPool()).append(".").append(dataDescriptor.getQueueManager()).append(".").append(dataDescriptor.getQueue()).append(".");
		return buffer.toString();
	}

	@Override
	protected String resolveDescriptorIdentifier(MQQueueMonitorDescriptor dataDescriptor) {
		if(StringUtils.hasText(dataDescriptor.getId()))
			return dataDescriptor.getId();
		StringBuffer buffer = new StringBuffer();
		buffer.append(dataDescriptor.getConnectPool()).append(".").append(dataDescriptor.getQueueManager()).append(".").append(dataDescriptor.getQueue()).append(".");
		buffer.append(dataDescriptor.getDataClass() != null ? dataDescriptor.getDataClass().getName() : "nodata").append(".").append(dataDescriptor.getDataDescriptorId());
		return buffer.toString();
	}

	@Override
	public void initContext() {
		// These collaborators are checked before base initialization, which may load configured
		// descriptors and start workers that need them.
		Assert.notNull(getMQPoolProvider(), "必须设置MQPoolProvider。");
		Assert.notNull(getMessageProcessor(), "必须设置消息处理器。");
		Assert.notNull(getMessageEntityReceiver(), "必须设置数据处理器。");
		super.initContext();
	}

	@Override
	protected void beforeUnLoadConfiguredDescriptor(
			MQQueueMonitorDescriptor descriptor) {
		stopAndRemoveMQQueueMonitor(descriptor);
	}

	public boolean supportData(Class<? extends DataEdgeDescriptor> descriptorClazz) {
		// True for MQQueueMonitorDescriptor and any subclass of it.
		return ClassUtils.isAssignable(getSupportClass(), descriptorClazz);
	}

	public boolean supportData(DataEdgeDescriptor dataDescriptor) {
		// getUserClass unwraps Spring CGLIB proxies. A supported class is not enough on its own:
		// the descriptor's id must also be registered here.
		return supportData((Class<? extends DataEdgeDescriptor>) ClassUtils.getUserClass(dataDescriptor)) ? hasDescriptor(dataDescriptor.getId()) : false;
	}
	
	protected Class<? extends DataEdgeDescriptor> validateSupportDataDescriptor(DataEdgeDescriptor descriptor) {
		// Returns the unwrapped class on success; otherwise Assert.isTrue throws
		// IllegalArgumentException.
		Class<? extends DataEdgeDescriptor> descriptorClazz = (Class<? extends DataEdgeDescriptor>) ClassUtils.getUserClass(descriptor);
		Assert.isTrue(supportData(descriptor), String.format("不支持此数据(%s)，描述符(%s)。", descriptorClazz.getName(), descriptor.getId()));
		return descriptorClazz;
	}

	private MessageProcessor messageProcessor;
	
	private AbstractMessageByteBatchProcessor msgProcessor;
	
	public void process(DataIntegrateBatch batch) {
		msgProcessor.process(batch);
	}
	
	protected void doProcess(MQQueueMonitorDescriptor dataDescriptor, byte[] databytes, 
			DescriptorAccepter<EdgeDescriptor> accepter) throws MessageException {
		if(StringUtils.hasText(dataDescriptor.getMessageProcessorClazz())) {
			throw new IllegalStateException("尚未实现。");
		}

		// Decodes the raw bytes into a MessageEntity; a decoding MessageException propagates
		// unchanged.
		MessageEntity msgEntity = getMessageProcessor().fromMessageBytes(databytes);
		
		if(Log.isDebugEnabled()) {
			Log.debug(
					String.format("解码消息(%s)成功，数据编号(%s)，准备处理...", 
							msgEntity.getHeader().getMessageCode(), msgEntity.getHeader().getMessageId())
			);
		}

		// Any receiver failure is wrapped in a MessageException that carries the original bytes,
		// and callers in this class turn it into IllegalArgumentException.
		try {
			getMessageEntityReceiver().receiveData(msgEntity);
		} catch (Throwable e) {
			throw new MessageException(e.getMessage(), databytes, e);
		}
	}

	@Override
	public Set<Class<? extends EdgeDescriptor>> getDependClasses() {
		// Copies the fixed dependencies, then adds each monitor's data class. A monitor without a
		// data class adds a null entry, and the caller gets an unmodifiable copy.
		Set<Class<? extends EdgeDescriptor>> clazzes = new LinkedHashSet<>(dependsClasses);
		for(MQQueueMonitorDescriptor desc : this.getDescriptorMap().values()) {
			if(!clazzes.contains(desc.getDataClass())) {
				clazzes.add(desc.getDataClass());
			}
		}
		return Collections.unmodifiableSet(new HashSet<>(clazzes));
	}

	@Override
	public boolean dependDescriptor(EdgeDescriptor descriptor) {
		// True as soon as one monitor matches. Matching means using a pool descriptor whose id
		// equals its connectPool, or a data descriptor of its data class whose id equals its
		// dataDescriptorId.
		boolean result = false;
		for(MQQueueMonitorDescriptor desc : this.getDescriptorMap().values()) {
			if(ClassUtils.isAssignableValue(MQPoolDescriptor.class, descriptor)) {
				result = ObjectUtils.nullSafeEquals(((MQPoolDescriptor) descriptor).getId(), desc.getConnectPool());
			} else if(ClassUtils.isAssignableValue(DataEdgeDescriptor.class, descriptor) && desc.getDataClass() != null && ClassUtils.isAssignableValue(desc.getDataClass(), descriptor)) {
				result = ObjectUtils.nullSafeEquals(((DataEdgeDescriptor) descriptor).getId(), desc.getDataDescriptorId());
			}
			if(result)
				break;
		}
		return result;
	}

	@Override
	public MQQueueMonitorDescriptor[] getDescriptorByDepend(EdgeDescriptor descriptor) {
		MQQueueMonitorDescriptor[] returnArray = new MQQueueMonitorDescriptor[0];
		// The match test from dependDescriptor runs first as a quick exit. The loop then collects
		// every match, so a pool descriptor "P" returns all monitors with connectPool P. An empty
		// array means nothing depends on it.
		if(dependDescriptor(descriptor)) {
			List<MQQueueMonitorDescriptor> returnList = new LinkedList<>();
			for(MQQueueMonitorDescriptor desc : this.getDescriptorMap().values()) {
				if(ClassUtils.isAssignableValue(MQPoolDescriptor.class, descriptor)
						&& ObjectUtils.nullSafeEquals(((MQPoolDescriptor) descriptor).getId(), desc.getConnectPool())) {
					returnList.add(desc);
					continue;
				}
				if(ClassUtils.isAssignableValue(DataEdgeDescriptor.class, descriptor) 
						&& desc.getDataClass() != null && ClassUtils.isAssignableValue(desc.getDataClass(), descriptor)
						&& ObjectUtils.nullSafeEquals(((DataEdgeDescriptor) descriptor).getId(), desc.getDataDescriptorId())) {
					returnList.add(desc);
				}
			}
			returnArray = returnList.toArray(returnArray);
		}
		return returnArray;
	}

	/**
	 * Entry point for listener contexts. The descriptor must be a registered monitor before its
	 * bytes are decoded, and no accepter is passed.
	 */
	public void receiveData(DataEdgeDescriptor dataDescriptor, byte[] databytes) {
		validateSupportDataDescriptor(dataDescriptor);
		try {
			doProcess((MQQueueMonitorDescriptor)dataDescriptor, databytes, null);
		} catch (MessageException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * 包含Worker引用的MQ侦听单位
	 * 
	 */
	static class MQQueueListenerWorkerRef implements Runnable {
		
		private final MQQueueListenerWorker worker;
		/**
		 * Not synchronized itself; the reactor only changes it inside its synchronized(this)
		 * blocks.
		 */
		private int ref = 0;
		
		MQQueueListenerWorkerRef(MQQueueListenerWorker worker) {
			super();
			this.worker = worker;
		}
		
		public void addMonitorDescriptor(MQQueueMonitorDescriptor desc) {
			getListenerContext().addMonitorDescriptor(desc);
		}
		
		public void removeMonitorDescriptor(DataEdgeDescriptor desc) {
			getListenerContext().removeMonitorDescriptor(desc);
		}

		private MQQueueListenerContextImpl getListenerContext() {
			return worker.getListenerContext();
		}
		
		/**
		 * The worker thread started in createAndStartMQQueueMonitor executes this.
		 */
		public void run() {
			worker.run();
		}
		
		public void stop() {
			worker.stop();
		}
		
		public int addRef() {
			return ++ref;
		}
		
		public int removeRef() {
			return --ref;
		}
		
	}
	
	/**
	 * 监控单位实现
	 * 
	 *
	 */
	static class MQQueueListenerContextImpl implements MQQueueListenerContext {
		
		/**
		 * Always the owning reactor, whose receiveData validates and decodes the payload.
		 */
		private final DataMessageReceiver dataMessageReceiver;

		private final long retrieveInterval;
		private final String listenerQueueName;
		private final String listenerQMName;
		private final KeyedObjectPool qmPool;
		private final String mqConnectPool;
		
		/**
		 * Holds all descriptors sharing this worker. The set is synchronized so reactor-side adds
		 * and removes can run alongside getDataDescriptors.
		 */
		private Set<MQQueueMonitorDescriptor> dataDescriptors = Collections.synchronizedSet(new HashSet<MQQueueMonitorDescriptor>(2));
		
		MQQueueListenerContextImpl(DataMessageReceiver dataMessageReceiver, String mqConnectPool, KeyedObjectPool qmPool, String listenerQMName,
				String listenerQueueName, long retrieveInterval) {
			super();
			this.mqConnectPool = mqConnectPool;
			this.dataMessageReceiver = dataMessageReceiver;
			this.qmPool = qmPool;
			this.listenerQMName = listenerQMName;
			this.listenerQueueName = listenerQueueName;
			this.retrieveInterval = retrieveInterval;
		}
		
		public EdgeDescriptor getEdgeDescriptor() {
			// Creates a new MQPoolDescriptor carrying just the pool name on each call.
			return new MQPoolDescriptor(mqConnectPool);
		}

		public MQQueueMonitorDescriptor[] getDataDescriptors() {
			// Returns a snapshot array, so later adds or removes do not change arrays already
			// handed out.
			return dataDescriptors.toArray(new MQQueueMonitorDescriptor[0]);
		}
		
		public void addMonitorDescriptor(MQQueueMonitorDescriptor desc) {
			dataDescriptors.add(desc);
		}
		
		public void removeMonitorDescriptor(DataEdgeDescriptor desc) {
			dataDescriptors.remove(desc);
		}

		public void receiveData(DataEdgeDescriptor desc, byte [] sourceXML) {
			// Null payloads are rejected before reaching the reactor.
			Assert.notNull(sourceXML);
			dataMessageReceiver.receiveData(desc, sourceXML);
		}
		
		public KeyedObjectPool getQueueManagerPool() {
			return qmPool;
		}

		public String getQueueManager() {
			return listenerQMName;
		}
		
		public String getQueue() {
			return listenerQueueName;
		}
		
		public long getRetrieveInterval() {
			return retrieveInterval;
		}
		
	}

}
