package com.lornelix.dits.mq;

import com.lornelix.dits.DescriptorManager;

/****
 * 描述：定时监听器
 */
public interface MQQueueMonitorReactor extends DescriptorManager<MQQueueMonitorDescriptor> {
}
