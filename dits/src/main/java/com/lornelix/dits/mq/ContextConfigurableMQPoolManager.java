/*
 * Keeps one pool of queue-manager connections per descriptor id, in step with the descriptor
 * registry of the base class. Descriptors loaded from configuration get a pool built at once.
 * Descriptors added at runtime first make one trial connection, then get a pool, and are turned
 * into Properties that are returned to the base class. Removing a descriptor drops its pool from
 * the map and closes it. Every lookup, whether by id, descriptor or host/port/channel/queue
 * manager, is reduced to one key by resolveDescriptorIdentifier.
 */
package com.lornelix.dits.mq;

import com.ibm.mq.MQException;
import com.lornelix.dits.AbstractConfigurableDescriptorManager;
import com.lornelix.dits.DescriptorManager;
import com.lornelix.dits.DescriptorRegistry;
import com.lornelix.dits.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.pool.KeyedObjectPool;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 可由外部配置的MQ连接池管理器，通过ApplicationContext读取配置
 */
@SuppressWarnings("rawtypes")
public class ContextConfigurableMQPoolManager extends AbstractConfigurableDescriptorManager<MQPoolDescriptor> implements 
			DescriptorRegistry<MQPoolDescriptor>, DescriptorManager<MQPoolDescriptor>, ApplicationContextAware,
			ApplicationListener<ApplicationEvent>, MQPoolProvider, MQPoolManager {

	/**
	 * Pools keyed by descriptor id, with an initial capacity of 5. The synchronized wrapper guards
	 * single map calls, and steps that must go together also lock on this.
	 */
	private Map<String, KeyedObjectPool> qmPoolMap = Collections.synchronizedMap(new HashMap<String, KeyedObjectPool>(5));

	/************************************************
	 * 
	 * 实现AbstractConfigurableDescriptorManager抽象方法
	 * 
	 ************************************************/

	public Class<MQPoolDescriptor> getSupportClass() {
		return MQPoolDescriptor.class;
	}

	/**
	 * The pool takes the factory, limits and test flags. A second pool under the same id replaces
	 * the first in the map; the first is not closed here.
	 */
	protected KeyedObjectPool doAddFactoryToPool(String id, MQConnectFactory qmFactory, int maxActive,
			int maxIdle, int minIdle, boolean testOnBorrow, boolean testOnReturn, boolean testWhileIdle) {
		MQQMObjectPool pool;
		// The lock on this makes building and registering a pool atomic with respect to removal.
		// Java monitors are reentrant, so the call from beforeAddDescriptor, which already holds
		// the lock, does not block.
		synchronized (this) {
			pool = new MQQMObjectPool();
			pool.setFactory(new MQQMPoolFactory(qmFactory));
			pool.setMaxActive(maxActive);
			pool.setMaxIdle(maxIdle);
			pool.setMinIdle(minIdle);
			pool.setTestOnBorrow(testOnBorrow);
			pool.setTestOnReturn(testOnReturn);
			pool.setTestWhileIdle(testWhileIdle);
			qmPoolMap.put(id, pool);
		}
		// The log call runs after the lock is released.
		Log.info(String.format("成功创建MQ连接池(%s)。", id));
		return pool;
	}

	@Override
	protected void beforeRemoveDescriptor(MQPoolDescriptor descriptor) {
		synchronized (this) {
			// The pool is taken out of the map before it is closed, so lookups stop finding it
			// first. A Throwable from close is logged and not rethrown, so the removal goes on.
			KeyedObjectPool pool = qmPoolMap.remove(descriptor.getId());
			if (pool != null) {
				try {
					pool.close();
				} catch (Throwable e) {
					Log.error(String.format("关闭MQ连接池(%s)时发生错误(%s)", descriptor.toString(), e.getMessage()), e);
				}
			}
		}
		// This message is written whether or not a pool was found and whether or not close
		// succeeded.
		Log.info(String.format("关闭MQ连接池(%s)成功。", descriptor.getId()));
	}

	@Override
	protected void postRemoveDescriptor(MQPoolDescriptor descriptor) {
		// do nothing
	}

	/**
	 * There is no trial connection on this path, so a configured pool is created even if its queue
	 * manager cannot be reached at load time.
	 */
	@Override
	protected void beforeLoadConfiguredDescriptor(MQPoolDescriptor descriptor) {
		// 创建连接工厂
		MQConnectFactory mqFactory = createMQConnectFactory(descriptor);
		doAddFactoryToPool(descriptor.getId(), mqFactory,
				descriptor.getMaxActive(),
				descriptor.getMaxIdle(),
				descriptor.getMinIdle(),
				descriptor.isTestOnBorrow(),
				descriptor.isTestOnReturn(),
				descriptor.isTestWhileIdle());
	}

	/**
	 * Assert.notNull throws IllegalArgumentException on a null descriptor. The remote flag picks
	 * the factory type: a remote factory gets host, port, channel, user and password, while a
	 * local factory gets only the queue manager name. CCSID is not set on either, so both keep
	 * 1208.
	 */
	protected MQConnectFactory createMQConnectFactory(MQPoolDescriptor descriptor) {
		Assert.notNull(descriptor);
		AbstractMQConnectFactory factory = null;
		if (descriptor.isRemoteBind()) {
			RemoteBindMQConnectFactory rf = new RemoteBindMQConnectFactory();
			rf.setHostName(descriptor.getHostname());
			rf.setPort(descriptor.getPort());
			rf.setChannelName(descriptor.getChannelName());
			rf.setUserId(descriptor.getUserId());
			rf.setPassword(descriptor.getPassword());
			factory = rf;
		} else {
			factory = new LocalBindMQConnectFactory();
		}
		factory.setDefaultQMName(descriptor.getDefaultQMName());
		return factory;
	}

	protected MQConnectFactory createMQConnectFactoryAndValidateIt(MQPoolDescriptor descriptor) {
		MQConnectFactory factory = createMQConnectFactory(descriptor);
		try {
			// 试连接一次，如果失败，则处理
			factory.getDefaultQueueManager();
			return factory;
		} catch (MQException e) {
			throw new IllegalArgumentException(String.format("MQ连接错误:%s", e.getMessage()), e);
		}
	}

	@Override
	protected void setupDescriptorIdentifier(MQPoolDescriptor descriptor, String id) {
		descriptor.setId(id);
	}

	/**
	 * 新增注册数据的时候
	 */
	@Override
	protected Properties beforeAddDescriptor(MQPoolDescriptor descriptor) {
		Properties props = null;
		synchronized (this) {
			// 创建连接工厂
			MQConnectFactory mqFactory = createMQConnectFactoryAndValidateIt(descriptor);
			doAddFactoryToPool(descriptor.getId(), mqFactory,
					descriptor.getMaxActive(),
					descriptor.getMaxIdle(),
					descriptor.getMinIdle(),
					descriptor.isTestOnBorrow(),
					descriptor.isTestOnReturn(),
					descriptor.isTestWhileIdle());

			// Host, port and channel are recorded only for remote descriptors, and user and
			// password only when they have text. Properties rejects null values, so title,
			// description and defaultQMName must be non-null here.
			props = new Properties();
			if (descriptor.isRemoteBind()) {
				props.setProperty("hostname", descriptor.getHostname());
				props.setProperty("port", Integer.toString(descriptor.getPort()));
				props.setProperty("channelName", descriptor.getChannelName());
				if (StringUtils.hasText(descriptor.getUserId())) {
					props.setProperty("userId", descriptor.getUserId());
				}
				if (StringUtils.hasText(descriptor.getPassword())) {
					props.setProperty("password", descriptor.getPassword());
				}
			}
			props.setProperty("defaultQMName", descriptor.getDefaultQMName());
			props.setProperty("maxActive", Integer.toString(descriptor.getMaxActive()));
			props.setProperty("maxIdle", Integer.toString(descriptor.getMaxIdle()));
			props.setProperty("minIdle", Integer.toString(descriptor.getMinIdle()));
			props.setProperty("testOnBorrow", Boolean.toString(descriptor.isTestOnBorrow()));
			props.setProperty("testOnReturn", Boolean.toString(descriptor.isTestOnReturn()));
			props.setProperty("testWhileIdle", Boolean.toString(descriptor.isTestWhileIdle()));
			props.setProperty("title", descriptor.getTitle());
			props.setProperty("description", descriptor.getDescription());
			// The ordinal is stored as a decimal string, for example "3".
			props.setProperty("ordinal", Integer.valueOf(descriptor.getOrdinal()).toString());
		}
		return props;
	}

	@Override
	protected void validateDescriptor(MQPoolDescriptor descriptor) {
		// 校验配置参数
		Assert.notNull(descriptor.getDefaultQMName(), "必须设置缺省队列管理器参数。");
		if (descriptor.isRemoteBind()) {
			Assert.hasText(descriptor.getChannelName(), "远程连接必须设置通道名称。");
		}
		if (StringUtils.hasText(descriptor.getUserId())) {
			Assert.hasText(descriptor.getPassword(), "设置了用户名必须设置密码。");
		}
	}

	/**
	 * Example: host "mqhost", port 1414, channel "CH1", queue manager "QM1" gives
	 * "mqremote.mqhost.1414.CH1.QM1". With a null or blank host, port and channel are ignored and
	 * the result is "mqlocal.QM1".
	 */
	protected String resolveDescriptorIdentifier(String hostName, int port, String channelName, String qmName) {
		StringBuffer buffer = new StringBuffer();
		if (StringUtils.hasText(hostName)) {
			buffer.append("mqremote.").append(hostName).append(".").append(port).append(".").append(channelName)
					.append(".").append(qmName);
		} else {
			buffer.append("mqlocal.").append(qmName);
		}
		return buffer.toString();
	}

	@Override
	protected String resolveDescriptorIdentifier(MQPoolDescriptor descriptor) {
		// An explicit id wins. Otherwise the id is derived from the connection fields, so two
		// descriptors without ids that share those fields resolve to the same key.
		return StringUtils.hasText(descriptor.getId()) ? descriptor.getId() : resolveDescriptorIdentifier(descriptor
				.getHostname(), descriptor.getPort(), descriptor.getChannelName(), descriptor.getDefaultQMName());
	}

	/********************************
	 * 
	 * 实现MQPoolManager接口，对连接池进行处理
	 * 
	 **********************************/

	public KeyedObjectPool getMQPool(MQPoolDescriptor desc) throws RuntimeException {
		return getMQPool(resolveDescriptorIdentifier(desc));
	}

	public KeyedObjectPool getMQPool(String id) throws RuntimeException {
		// Existence is checked against the base registry through hasDescriptor, not against
		// qmPoolMap. An unknown id throws IllegalArgumentException.
		if (!hasMQPool(id))
			throw new IllegalArgumentException(String.format("找不到MQ池(%s)", id));
		return this.qmPoolMap.get(id);
	}

	public boolean hasMQPool(MQPoolDescriptor desc) {
		return hasDescriptor(desc);
	}

	public boolean hasMQPool(String id) {
		return hasDescriptor(id);
	}

	public KeyedObjectPool getMQPool(String hostName, int port, String channelName, String qmName)
			throws RuntimeException {
		return getMQPool(resolveDescriptorIdentifier(hostName, port, channelName, qmName));
	}

	public boolean hasMQPool(String hostName, int port, String channelName, String qmName) {
		return hasDescriptor(resolveDescriptorIdentifier(hostName, port, channelName, qmName));
	}

	public MQQMObjectPool addMQPool(MQPoolDescriptor descriptor) {
		// The cast holds because every pool this class puts into qmPoolMap is an MQQMObjectPool.
		return (MQQMObjectPool) getMQPool(addDescriptor(descriptor));
	}

	public MQQMObjectPool addMQPool(String hostName, int port, String channelName, String qmName) {
		MQPoolDescriptor descriptor = new MQPoolDescriptor();
		descriptor.setHostname(hostName);
		descriptor.setPort(port);
		descriptor.setChannelName(channelName);
		descriptor.setDefaultQMName(qmName);
		return addMQPool(descriptor);
	}

	public MQQMObjectPool addMQPool(String qmName) {
		// With a null host the key becomes "mqlocal.<qmName>", so the port 1414 passed here has no
		// effect on it.
		return addMQPool(null, 1414, null, qmName);
	}

	public void removeMQPool(MQPoolDescriptor descriptor) {
		removeDescriptor(descriptor);
	}

	public void removeMQPool(String qmName) {
		// This uses the same arguments as addMQPool(qmName), so it resolves to the same "mqlocal."
		// key.
		removeMQPool(null, 1414, null, qmName);
	}

	public void removeMQPool(String hostName, int port, String channelName, String qmName) {
		MQPoolDescriptor descriptor = new MQPoolDescriptor();
		descriptor.setHostname(hostName);
		descriptor.setPort(port);
		descriptor.setChannelName(channelName);
		descriptor.setDefaultQMName(qmName);
		// The descriptor has no id, so its key is derived from these four values and matches the
		// one addMQPool produced for the same values.
		removeMQPool(descriptor);
	}

}
