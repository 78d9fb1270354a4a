/*
 * Sends byte payloads tied to a data descriptor out to IBM MQ queues and tracks which pool and
 * data descriptors the registered targets depend on. Broadcast descriptors are indexed by data
 * class, then by data descriptor id. Each connect pool name maps to one shared, reference-counted
 * transmitter built from the pool provider. The add and load hooks index a descriptor, and the
 * remove and unload hooks unindex it. Broadcasting and batch processing look up the indexed
 * targets and send through each target's pool transmitter. The pool provider must be set before
 * initContext, and broadcast requires prior initialization.
 */
package com.lornelix.dits.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.lornelix.dits.AbstractConfigurableDescriptorManager;
import com.lornelix.dits.AbstractMessageByteBatchProcessor;
import com.lornelix.dits.DataBroadcaster;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateBatch;
import com.lornelix.dits.DescriptorAccepter;
import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.DescriptorManager;
import com.lornelix.dits.DescriptorRegistry;
import com.lornelix.dits.EdgeDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.pool.KeyedObjectPool;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 能够消息响应的将能广播的{@link DataEdgeDescriptor}以消息途径发出的接收器。
 */
public class ContextConfigurableMQQueueBroadcastReactor extends AbstractConfigurableDescriptorManager<MQQueueBroadcastDescriptor>
		implements DescriptorRegistry<MQQueueBroadcastDescriptor>, DescriptorManager<MQQueueBroadcastDescriptor>,
		DataBroadcaster, ApplicationListener<ApplicationEvent>, ApplicationContextAware,
		DescriptorDepends<MQQueueBroadcastDescriptor> {

	/**
	 * Supplies keyed pools of queue managers by connect pool name; used both to validate
	 * descriptors and to build transmitters.
	 */
	private MQPoolProvider mqPoolProvider;

	/**
	 * Handed to each transmitter when it is first created for a pool, so a later change only
	 * reaches transmitters built afterwards.
	 */
	private Executor taskExecutor;

	/**
	 * Starts with MQPoolDescriptor; a data class is added when its first broadcast descriptor is
	 * indexed and removed when its last one is unindexed.
	 */
	private Set<Class<? extends EdgeDescriptor>> dependsClasses = new HashSet<Class<? extends EdgeDescriptor>>(1);

	// 数据描述关系
	private Map<Class<? extends DataEdgeDescriptor>, Map<String, Set<MQQueueBroadcastDescriptor>>> dataClassRelationMap;

	/**
	 * Keyed by connect pool name; each entry counts how many index additions currently use that
	 * pool, so descriptors sharing a pool share one transmitter.
	 */
	private Map<String, MQConnectPoolRef> mqMessageTransmitters;

	/**
	 * Lets batch processing reuse the single-message broadcast path; built in the constructor.
	 */
	private AbstractMessageByteBatchProcessor byteProcessor;

	@SuppressWarnings("unchecked")
	public ContextConfigurableMQQueueBroadcastReactor() {
		// Pool descriptors are always a dependency because every broadcast descriptor names a
		// connect pool.
		this.dependsClasses.add(MQPoolDescriptor.class);
		this.dataClassRelationMap = Collections
				.synchronizedMap(new HashMap<Class<? extends DataEdgeDescriptor>, Map<String, Set<MQQueueBroadcastDescriptor>>>(5));
		this.mqMessageTransmitters = Collections.synchronizedMap(new HashMap<String, MQConnectPoolRef>(2));
		// For each batch item, resolves the user class (stripping proxy subclasses) and broadcasts
		// to the indexed targets; no result is produced, so it returns null.
		this.byteProcessor = new AbstractMessageByteBatchProcessor() {
			@Override
			protected Object doProcess(DataEdgeDescriptor dataDescriptor, byte[] bytes,
					DescriptorAccepter<EdgeDescriptor> accepter) {
				doBroadcast((Class<? extends DataEdgeDescriptor>) ClassUtils.getUserClass(dataDescriptor), dataDescriptor, bytes, accepter);
				return null;
			}

			@Override
			protected void validateBatch(DataIntegrateBatch batch) {
				// Adds the check that the batch's data descriptor has indexed targets, so the
				// lookups in doBroadcast find entries.
				super.validateBatch(batch);
				validateSupportDataDescriptor(batch.getDataDescriptor());
			}
		};
	}

	/**
	 * 设置MQ连接池提供者。
	 */
	public void setMQPoolProvider(MQPoolProvider mqPoolProvider) {
		// The provider may only be replaced before initialization.
		this.assertNoInit();
		this.mqPoolProvider = mqPoolProvider;
	}

	public MQPoolProvider getMQPoolProvider() {
		return mqPoolProvider;
	}

	/**
	 * 任务执行器
	 */
	public Executor getTaskExecutor() {
		return this.taskExecutor;
	}

	public void setTaskExecutor(Executor e) {
		this.taskExecutor = e;
	}

	public Class<MQQueueBroadcastDescriptor> getSupportClass() {
		return MQQueueBroadcastDescriptor.class;
	}

	@Override
	protected void beforeRemoveDescriptor(MQQueueBroadcastDescriptor descriptor) {
		this.removeDataDescriptorFromMap(descriptor);
	}

	@Override
	protected void postRemoveDescriptor(MQQueueBroadcastDescriptor descriptor) {
	}

	/**
	 * Keeps the index in step with descriptors loaded from configuration.
	 */
	@Override
	protected void beforeLoadConfiguredDescriptor(MQQueueBroadcastDescriptor descriptor) {
		this.addDataDescriptorToMap(descriptor);
	}

	@Override
	protected void beforeUnLoadConfiguredDescriptor(MQQueueBroadcastDescriptor descriptor) {
		this.removeDataDescriptorFromMap(descriptor);
	}

	/**
	 * Prunes level by level. For example, two descriptors share class C and id "a": removing one
	 * leaves a set of size 1 and nothing else changes. Removing the second empties the set, drops
	 * "a", then finds C's map empty and drops C from both the index and the dependencies. The pool
	 * count is decremented separately, and at 0 the transmitter entry is dropped so the next add
	 * builds a fresh one.
	 */
	private void removeDataDescriptorFromMap(MQQueueBroadcastDescriptor descriptor) {
		if (dataClassRelationMap.containsKey(descriptor.getDataClass())) {
			Map<String, Set<MQQueueBroadcastDescriptor>> clazzIds = dataClassRelationMap.get(descriptor.getDataClass());
			if (clazzIds.containsKey(descriptor.getDataDescriptorId())) {
				Set<MQQueueBroadcastDescriptor> descs = clazzIds.get(descriptor.getDataDescriptorId());
				descs.remove(descriptor);
				if (descs.size() == 0) {
					clazzIds.remove(descriptor.getDataDescriptorId());
					if (clazzIds.size() == 0) {
						dependsClasses.remove(descriptor.getDataClass());
						dataClassRelationMap.remove(descriptor.getDataClass());
					}
				}
			}
		}
		if (mqMessageTransmitters.containsKey(descriptor.getConnectPool())) {
			MQConnectPoolRef ref = mqMessageTransmitters.get(descriptor.getConnectPool());
			if (ref.removeRef() == 0) {
				mqMessageTransmitters.remove(descriptor.getConnectPool());
			}
		}
	}

	/**
	 * Creates the class map and id set lazily; the first descriptor of a class registers that
	 * class as a dependency. The set ignores a descriptor equal to one already present, but the
	 * pool count is still incremented on every call.
	 */
	private void addDataDescriptorToMap(MQQueueBroadcastDescriptor descriptor) {
		Map<String, Set<MQQueueBroadcastDescriptor>> clazzIds = dataClassRelationMap.get(descriptor.getDataClass());
		if (clazzIds == null) {
			clazzIds = Collections.synchronizedMap(new HashMap<String, Set<MQQueueBroadcastDescriptor>>(5));
			dataClassRelationMap.put(descriptor.getDataClass(), clazzIds);
			dependsClasses.add(descriptor.getDataClass());
		}
		Set<MQQueueBroadcastDescriptor> descs = clazzIds.get(descriptor.getDataDescriptorId());
		if (descs == null) {
			descs = Collections.synchronizedSet(new HashSet<MQQueueBroadcastDescriptor>(2));
			clazzIds.put(descriptor.getDataDescriptorId(), descs);
		}
		descs.add(descriptor);

		MQConnectPoolRef transmitter = null;
		if (mqMessageTransmitters.containsKey(descriptor.getConnectPool())) {
			transmitter = mqMessageTransmitters.get(descriptor.getConnectPool());
		} else {

			// The new transmitter borrows queue managers from this named pool and uses the task
			// executor current at this moment.
			KeyedObjectPool pool = this.getMQPoolProvider().getMQPool(descriptor.getConnectPool());
			MQMessageTransmitter mqt = new MQMessageTransmitter();
			mqt.setQmPool(pool);
			mqt.setTaskExecutor(this.getTaskExecutor());

			transmitter = new MQConnectPoolRef(mqt);
			this.mqMessageTransmitters.put(descriptor.getConnectPool(), transmitter);
		}

		transmitter.addRef();
	}

	@Override
	protected void setupDescriptorIdentifier(MQQueueBroadcastDescriptor descriptor, String id) {
		descriptor.setId(id);
	}

	@Override
	protected Properties beforeAddDescriptor(MQQueueBroadcastDescriptor descriptor) {
		Properties props = new Properties();
		props.setProperty("connectPool", descriptor.getConnectPool());
		props.setProperty("queueManager", descriptor.getQueueManager());
		props.setProperty("queue", descriptor.getQueue());
		props.setProperty("dataClass", descriptor.getDataClass().getName());
		props.setProperty("dataDescriptorId", descriptor.getDataDescriptorId());
		props.setProperty("title", descriptor.getTitle());
		props.setProperty("description", descriptor.getDescription());
		props.setProperty("ordinal", Integer.valueOf(descriptor.getOrdinal()).toString());
		return props;
	}

	@Override
	protected void postAddDescriptor(MQQueueBroadcastDescriptor descriptor) {
		this.addDataDescriptorToMap(descriptor);
	}

	@Override
	protected void validateDescriptor(MQQueueBroadcastDescriptor descriptor) {
		Assert.notNull(descriptor.getDataClass(), "必须设置数据类。");
		Assert.hasText(descriptor.getDataDescriptorId(), "必须设置数据描述符ID。");
		Assert.hasText(descriptor.getConnectPool(), "必须设置MQ池。");
		Assert.hasText(descriptor.getQueueManager(), "必须设置MQ管理器。");
		Assert.hasText(descriptor.getQueue(), "必须设置MQ发送队列。");
		Assert.isTrue(this.getMQPoolProvider().hasMQPool(descriptor.getConnectPool()),
				String.format("找不到指定的MQ池(%s)。", descriptor.getConnectPool()));

		KeyedObjectPool qmPool = this.getMQPoolProvider().getMQPool(descriptor.getConnectPool());

		Object qmObject = null;
		try {
			qmObject = qmPool.borrowObject(descriptor.getQueueManager());
		} catch (Throwable e) {
			throw new IllegalArgumentException(String.format("MQ池(%s)中找不到队列管理器(%s)", descriptor.getConnectPool(),
					descriptor.getQueueManager()), e);
		}

		MQQueueManager qmgr = (MQQueueManager) qmObject;
		MQQueue queue = null;
		try {
			try {
				queue = qmgr.accessQueue(descriptor.getQueue(), CMQC.MQOO_INPUT_SHARED | CMQC.MQOO_OUTPUT | CMQC.MQOO_FAIL_IF_QUIESCING);
			} catch (MQException e) {
				throw new IllegalArgumentException(
						String.format("打开MQ池(%s)队列管理器(%s)中的队列(%s)出错。", descriptor.getConnectPool(),
								descriptor.getQueueManager(), descriptor.getQueue()),
						e);
			}
		} finally {
			// Errors from closing the queue are ignored so the manager is still returned to the
			// pool.
			if (queue != null) {
				try {
					queue.close();
				} catch (MQException e) {
				}
			}
			try {
				// This always runs; an exception thrown here replaces any exception from opening
				// the queue.
				qmPool.returnObject(descriptor.getQueueManager(), qmgr);
			} catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}

	@Override
	protected String resolveDescriptorIdentifier(MQQueueBroadcastDescriptor descriptor) {
		if (StringUtils.hasText(descriptor.getId())) {
			return descriptor.getId();
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(descriptor.getConnectPool()).append(".").append(descriptor.getQueueManager()).append(".").append(descriptor.getQueue()).append(".")
				.append(descriptor.getDataClass() != null ? descriptor.getDataClass().getName() : "nodata").append(".").append(descriptor.getDataDescriptorId());
		return buffer.toString();
	}

	@Override
	public void initContext() {
		// The pool provider must be set before the base initialization runs.
		Assert.notNull(this.getMQPoolProvider(), "必须设置MQ池。");
		super.initContext();
	}

	/**
	 * Uses the user class so a proxied descriptor resolves to the class the index was built with.
	 * The assertion fails unless both the class and the id are indexed; the class is returned for
	 * doBroadcast.
	 */
	protected Class<? extends DataEdgeDescriptor> validateSupportDataDescriptor(DataEdgeDescriptor dataDescriptor) {
		Class<? extends DataEdgeDescriptor> descriptorClazz = (Class<? extends DataEdgeDescriptor>) ClassUtils.getUserClass(dataDescriptor);
		Assert.isTrue(supportData(dataDescriptor),
				String.format("不支持此数据(%s)，描述符(%s)。", descriptorClazz.getName(), dataDescriptor.getId()));
		return descriptorClazz;
	}

	public void broadcast(DataEdgeDescriptor dataDescriptor, byte[] bytes) {
		this.broadcast(dataDescriptor, bytes, null);
	}

	/**
	 * A null accepter sends to every indexed target; otherwise only to targets it accepts.
	 */
	public void broadcast(DataEdgeDescriptor dataDescriptor, byte[] bytes, DescriptorAccepter<EdgeDescriptor> accepter) {
		this.assertAlreadyInit();

		Assert.notNull(dataDescriptor);
		Assert.notNull(bytes);

		Class<? extends DataEdgeDescriptor> descriptorClazz = this.validateSupportDataDescriptor(dataDescriptor);
		this.doBroadcast(descriptorClazz, dataDescriptor, bytes, accepter);
	}

	/**
	 * Iterates over the broadcast descriptors indexed under this class and data id, letting the
	 * accepter skip any of them. Each send goes through the shared transmitter for that
	 * descriptor's pool. Callers validate support first so both lookups find entries.
	 */
	private void doBroadcast(Class<? extends DataEdgeDescriptor> descriptorClazz, DataEdgeDescriptor dataDescriptor, byte[] bytes,
			DescriptorAccepter<EdgeDescriptor> accepter) {
		MessageTransmitter transmitter = null;
		for (MQQueueBroadcastDescriptor mqDescriptor : dataClassRelationMap.get(descriptorClazz).get(dataDescriptor.getId())) {
			if (accepter != null && !accepter.accept(mqDescriptor)) {
				continue;
			}
			transmitter = this.mqMessageTransmitters.get(mqDescriptor.getConnectPool());
			transmitter.sendMessage(mqDescriptor.getQueueManager(), mqDescriptor.getQueue(), bytes);
		}
	}

	/**
	 * Delegates to byteProcessor, whose doProcess routes each item to doBroadcast.
	 */
	public void process(DataIntegrateBatch batch) {
		byteProcessor.process(batch);
	}

	/**
	 * Matches only the exact class used as an index key; subclasses and superclasses do not match.
	 */
	public boolean supportData(Class<? extends DataEdgeDescriptor> descriptorClazz) {
		return dataClassRelationMap.containsKey(descriptorClazz);
	}

	/**
	 * True only when the class is indexed and has targets for this descriptor's id.
	 */
	public boolean supportData(DataEdgeDescriptor dataDescriptor) {
		Class<? extends DataEdgeDescriptor> clazz = (Class<? extends DataEdgeDescriptor>) ClassUtils.getUserClass(dataDescriptor);
		return this.supportData(clazz) ? dataClassRelationMap.get(clazz).containsKey(dataDescriptor.getId()) : false;
	}

	@Override
	public Set<Class<? extends EdgeDescriptor>> getDependClasses() {
		// Read-only view over the live set, so it reflects later additions and removals.
		return Collections.unmodifiableSet(this.dependsClasses);
	}

	@Override
	public boolean dependDescriptor(EdgeDescriptor descriptor) {
		boolean result = false;
		Class<?> dClazz = ClassUtils.getUserClass(descriptor);
		if (this.getDependClasses().contains(dClazz)) {
			if (ClassUtils.isAssignable(MQPoolDescriptor.class, dClazz)) {
				MQPoolDescriptor mqpd = (MQPoolDescriptor) descriptor;
				result = this.mqMessageTransmitters.containsKey(mqpd.getId());
			} else if (ClassUtils.isAssignable(DataEdgeDescriptor.class, dClazz)) {
				if (dataClassRelationMap.containsKey(dClazz))
					result = dataClassRelationMap.get(dClazz).containsKey(((DataEdgeDescriptor) descriptor).getId());
			}
		}
		return result;
	}

	@Override
	public MQQueueBroadcastDescriptor[] getDescriptorByDepend(EdgeDescriptor descriptor) {
		MQQueueBroadcastDescriptor[] returnArray = new MQQueueBroadcastDescriptor[0];
		if (this.dependDescriptor(descriptor)) {
			Set<MQQueueBroadcastDescriptor> returnList = new LinkedHashSet<MQQueueBroadcastDescriptor>();
			if (ClassUtils.isAssignableValue(MQPoolDescriptor.class, descriptor)) {
				for (MQQueueBroadcastDescriptor e : this.getDescriptorMap().values()) {
					if (ObjectUtils.nullSafeEquals(e.getConnectPool(), ((MQPoolDescriptor) descriptor).getId())) {
						returnList.add(e);
					}
				}
			} else {
				Map<String, Set<MQQueueBroadcastDescriptor>> rels = dataClassRelationMap.get(ClassUtils.getUserClass(descriptor));
				if (rels != null && rels.containsKey(((DataEdgeDescriptor) descriptor).getId())) {
					returnList.addAll(rels.get(((DataEdgeDescriptor) descriptor).getId()));
				}
			}
			returnArray = returnList.toArray(returnArray);
		}
		return returnArray;
	}

	/**
	 * Wraps a transmitter with a user count; sends pass through unchanged.
	 */
	static class MQConnectPoolRef implements MessageTransmitter {
		private final MessageTransmitter delegate;

		/**
		 * A plain int with no synchronization; it equals the number of additions minus the number
		 * of removals.
		 */
		private int ref = 0;

		MQConnectPoolRef(MessageTransmitter delegate) {
			this.delegate = delegate;
		}

		public void sendMessage(String queueManager, String queue, String message) {
			delegate.sendMessage(queueManager, queue, message);
		}

		public void sendMessage(String queueManager, String queue, byte[] message) {
			delegate.sendMessage(queueManager, queue, message);
		}

		public int addRef() {
			return ++ref;
		}

		/**
		 * Returns the new count; 0 tells the caller to drop the entry.
		 */
		public int removeRef() {
			return --ref;
		}
	}

}
