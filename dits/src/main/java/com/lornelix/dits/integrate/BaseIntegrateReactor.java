/*
 * Routes one message entity for a data descriptor to registered broadcasters and receivers, after
 * turning it into bytes. Processors are registered in three groups: transformers keyed by the
 * descriptor class they support, and broadcasters and receivers held in sets. Both process
 * variants call doProcess. It encodes the entity with a matching transformer, or with the message
 * processor when there is none. It then hands the bytes to each broadcaster that supports the
 * descriptor, and decodes them into a fresh entity for each receiver that supports it. The batch
 * variant stores any failure on the batch, while the direct variant throws it to the caller.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.AbstractDataEdgeDescriptor;
import com.lornelix.dits.DataBroadcaster;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateBatch;
import com.lornelix.dits.DataIntegrateProcessor;
import com.lornelix.dits.DataReceiver;
import com.lornelix.dits.DataTransformer;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.message.MessageEntity;
import com.lornelix.dits.message.MessageException;
import com.lornelix.dits.message.MessageProcessor;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * 基础数据集成反应堆类实现
 */
public class BaseIntegrateReactor implements IntegrateReactor {
	
	/**
	 * Holds at most one transformer per descriptor class, keyed by the class the transformer
	 * reports from getSupportClass.
	 */
	private Map<Class<? extends DataEdgeDescriptor>, DataTransformer> dataTransformers = 
			Collections.synchronizedMap(new HashMap<Class<? extends DataEdgeDescriptor>, DataTransformer>(5));
	
	/**
	 * A set, so a broadcaster equal to one already registered is stored only once.
	 */
	private Set<DataBroadcaster> dataBroadcasters = Collections.synchronizedSet(new HashSet<DataBroadcaster>(5));
	
	private Set<DataReceiver> dataReceivers = Collections.synchronizedSet(new HashSet<DataReceiver>(5));
	
	/**
	 * Both encoding and decoding in doProcess read this through getMessageProcessor, so replacing
	 * it changes both sides together.
	 */
	private MessageProcessor messageProcessor = MessageProcessor.INSTANCE;
	
	@Override
	public boolean supportIntegrateProcessor(Class<? extends DataIntegrateProcessor> processorClazz) {
		Assert.notNull(processorClazz);
		// A class implementing several of these interfaces passes here, but
		// addDataIntegrateProcessor files it under only the first match, in the order transformer,
		// broadcaster, receiver.
		return ClassUtils.isAssignable(DataTransformer.class, processorClazz) 
				|| ClassUtils.isAssignable(DataBroadcaster.class, processorClazz)
				|| ClassUtils.isAssignable(DataReceiver.class, processorClazz);
	}
	
	@Override
	public boolean supportIntegrateProcessor(DataIntegrateProcessor processor) {
		Assert.notNull(processor);
		// getUserClass looks past a CGLIB proxy subclass, so a proxied processor is judged by its
		// user-declared class.
		return supportIntegrateProcessor((Class<? extends DataIntegrateProcessor>) ClassUtils.getUserClass(processor));
	}
	
	@Override
	public void addDataIntegrateProcessor(DataIntegrateProcessor processor) {
		Assert.notNull(processor);
		Class<? extends DataIntegrateProcessor> processorClazz = (Class<? extends DataIntegrateProcessor>) ClassUtils.getUserClass(processor);
		Assert.isTrue(supportIntegrateProcessor(processorClazz), String.format("不支持的数据处理器类型(%s)", processorClazz.getName()));
		if (ClassUtils.isAssignable(DataTransformer.class, processorClazz)) {
			DataTransformer transformer = (DataTransformer) processor;
			Class<? extends DataEdgeDescriptor> dataClazz = transformer.getSupportClass();
			// A second transformer for the same descriptor class is logged and ignored, and the
			// one registered first is kept.
			if (dataTransformers.containsKey(dataClazz)) {
				Log.warn(String.format("数据描述类(%s)转换处理器已被注册，不能重复注册。", dataClazz.getName(), processor.toString()));
				return;
			} else {
				Log.warn(String.format("找到数据描述类(%s)转换处理器(%s)并成功注册。", dataClazz.getName(), processorClazz.getName()));
				dataTransformers.put(dataClazz, transformer);
			}
		} else if (ClassUtils.isAssignable(DataBroadcaster.class, processorClazz)) {
			Log.warn(String.format("找到数据广播器(%s)并成功注册。", processorClazz.getName()));
			dataBroadcasters.add((DataBroadcaster) processor);
		} else if (ClassUtils.isAssignable(DataReceiver.class, processorClazz)) {
			Log.warn(String.format("找到数据接收器(%s)并成功注册。", processorClazz.getName()));
			dataReceivers.add((DataReceiver) processor);
		}
	}
	
	@Override
	public void removeDataIntegrateProcessor(DataIntegrateProcessor processor) {
		Assert.notNull(processor);
		Class<? extends DataIntegrateProcessor> processorClazz = (Class<? extends DataIntegrateProcessor>) ClassUtils.getUserClass(processor);
		if (ClassUtils.isAssignable(DataTransformer.class, processorClazz)) {
			DataTransformer transformer = (DataTransformer) processor;
			Class<? extends DataEdgeDescriptor> dataClazz = transformer.getSupportClass();
			// Removes only when the mapped transformer is this very instance, so a different
			// transformer registered for the same class stays in place.
			if (dataTransformers.containsKey(dataClazz) && dataTransformers.get(dataClazz) == processor) {
				dataTransformers.remove(dataClazz);
			}
		} else if (ClassUtils.isAssignable(DataBroadcaster.class, processorClazz)) {
			dataBroadcasters.remove(processor);
		} else if (ClassUtils.isAssignable(DataReceiver.class, processorClazz)) {
			dataReceivers.remove(processor);
		}
	}
	
	/**
	 * 清空数据处理器
	 */
	protected void clearDataIntegrateProcessors() {
		// getDataIntegrateProcessors returns a new array, so removing processors during this loop
		// does not disturb it.
		for (DataIntegrateProcessor processor : getDataIntegrateProcessors()) {
			this.removeDataIntegrateProcessor(processor);
		}
	}
	
	public void setMessageProcessor(MessageProcessor messageProcessor) {
		this.messageProcessor = messageProcessor;
	}
	
	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}
	
	/**
	 * Collects transformers, then broadcasters, then receivers into a new array; order within each
	 * group follows the hash collections and is not fixed.
	 */
	protected DataIntegrateProcessor[] getDataIntegrateProcessors() {
		List<DataIntegrateProcessor> processors = new LinkedList<DataIntegrateProcessor>();
		processors.addAll(dataTransformers.values());
		processors.addAll(dataBroadcasters);
		processors.addAll(dataReceivers);
		return processors.toArray(new DataIntegrateProcessor[0]);
	}
	
	@Override
	public boolean supportData(Class<? extends DataEdgeDescriptor> descriptorClazz) {
		Assert.notNull(descriptorClazz);
		DataIntegrateProcessor[] processors = this.getDataIntegrateProcessors();
		// A transformer alone makes this true, while doProcess counts only broadcasters and
		// receivers as having handled the data.
		for (DataIntegrateProcessor processor : processors) {
			if (processor.supportData(descriptorClazz)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean supportData(DataEdgeDescriptor dataDescriptor) {
		Assert.notNull(dataDescriptor);
		DataIntegrateProcessor[] processors = this.getDataIntegrateProcessors();
		for (DataIntegrateProcessor processor : processors) {
			if (processor.supportData(dataDescriptor)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void process(DataIntegrateBatch batch) {
		Assert.notNull(batch);
		Assert.notNull(batch.getDataDescriptor());
		Assert.notNull(batch.getInputParameter());
		// These assertions run before the try, so a missing descriptor, a missing parameter or a
		// wrong parameter type throws IllegalArgumentException to the caller instead of being
		// stored on the batch.
		Assert.isInstanceOf(MessageEntity.class, batch.getInputParameter(), "批处理输入参数必须为MessageEntity类型。");
		DataEdgeDescriptor dataDescriptor = batch.getDataDescriptor();
		MessageEntity msgEntity = (MessageEntity) batch.getInputParameter();
		try {
			// Any failure raised here, including the assertion that nothing handled the data, is
			// caught below and kept on the batch.
			Assert.isTrue(doProcess(dataDescriptor, msgEntity), String.format("未发现集成数据(%s)对应的处理器。", dataDescriptor.getMessageCode()));
			// A processed batch has a null result; a failed one carries its exception instead.
			batch.setResult(null);
		} catch (Throwable e) {
			batch.setException(e);
		}
	}

	/**
	 * Returns true when at least one broadcaster or receiver supported the descriptor; false means
	 * no one took the data.
	 */
	protected boolean doProcess(DataEdgeDescriptor descriptor, MessageEntity msgEntity) {
		// Lookup uses the user class, so a Spring proxy of a descriptor finds the same
		// transformer. Subclasses of a registered class do not match. Only a descriptor whose
		// conversion is on is transformed.
		Class<? extends DataEdgeDescriptor> dataClazz = (Class<? extends DataEdgeDescriptor>) ClassUtils.getUserClass(descriptor);
		byte[] bytes = null;
		if (dataTransformers.containsKey(dataClazz) && descriptor instanceof AbstractDataEdgeDescriptor
				&& ((AbstractDataEdgeDescriptor) descriptor).isConversion()) {
			DataTransformer transformer = dataTransformers.get(dataClazz);
			// The transformer's bytes are passed on as returned, with no check for null.
			bytes = transformer.transform(descriptor, msgEntity);
		} else {
			try {
				// Without a transformer or conversion, the message processor's output is rendered
				// as a string and sent as UTF-8 bytes.
				bytes = getMessageProcessor().toMessageBytes(msgEntity).toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this wrap is not
				// expected to run.
				throw new IllegalArgumentException(e);
			}
		}
		boolean processed = false;
		// The synchronized sets' toArray holds their lock, so a processor added or removed
		// meanwhile cannot break the walks.
		for (DataBroadcaster broadcaster : this.dataBroadcasters.toArray(new DataBroadcaster[0])) {
			if (broadcaster.supportData(descriptor)) {
				broadcaster.broadcast(descriptor, bytes);
				processed = true;
			}
		}
		for (DataReceiver dataMessageReceiver : this.dataReceivers.toArray(new DataReceiver[0])) {
			if (dataMessageReceiver.supportData(descriptor)) {
				MessageEntity entity = null;
				try {
					// The bytes are decoded again for each receiver, so every receiver gets its
					// own entity. A parse failure skips only that receiver, and it does not count
					// as processed.
					entity = getMessageProcessor().fromMessageBytes(bytes);
				} catch (MessageException e) {
					Log.warn(String.format("解析集成数据(%s)的消息出错: %s", descriptor, e.getMessage()), e);
					continue;
				}
				dataMessageReceiver.receiveData(entity);
				processed = true;
			}
		}
		return processed;
	}
	
	@Override
	public void process(DataEdgeDescriptor dataDescriptor, MessageEntity msgEntity) {
		Assert.notNull(msgEntity);
		// Unlike the batch variant, failures propagate; Assert.isTrue throws
		// IllegalArgumentException when no broadcaster or receiver handled the data.
		Assert.isTrue(doProcess(dataDescriptor, msgEntity), String.format("未发现集成数据(%s)对应的处理器。", dataDescriptor.getMessageCode()));
	}
	
}
