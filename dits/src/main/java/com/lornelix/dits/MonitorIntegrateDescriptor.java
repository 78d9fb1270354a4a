/*
 * Listening descriptor with a start mode and a monitor interval; the defaults are 300 for the
 * interval and 1500 for the retrieve count.
 */
package com.lornelix.dits;

/**
 * 监控型数据集成 监控数据库或文件进行集成
 * 
 * 
 */
public interface MonitorIntegrateDescriptor extends ListenIntegrateDescriptor {

	long DEFAULT_MONITOR_INTERVAL = 300L;
	
	int DEFAULT_RETRIEVE_COUNT = 1500;

	MonitorStartMode getStartMode();

	/**
	 * 获取间隔时间，表示每间隔多少时间去监控每个数据集成单元
	 * 
	 * @return
	 */
	long getMonitorInterval();

	@Override
	MonitorIntegrateDescriptor clone();

}
