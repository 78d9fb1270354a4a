/*
 * Adds a database target to the log configuration contract. Getters report the log data source,
 * its level, its appender name and whether it is configured; the setup and clear methods may fail
 * with IOException.
 */
package com.lornelix.dits.log;

import java.io.IOException;

public interface DataSourceLog4jAdhesives extends Log4jAdhesives {
	/**
	 * 返回日志保存所用的数据源
	 * 
	 * @return 日志数据源
	 */
	String getLogDataSource();
	
	/**
	 * 返回数据库日志级别
	 * 
	 * @return 数据库日志级别
	 */
	String getDataSourceLogLevel();
	
	/**
	 * 返回数据库日志追加类名称
	 * 
	 * @return 数据库日志追加类名称
	 */
	String getDataSourcelogAppenderName();
	
	/**
	 * 是否已配置数据源日志处理
	 * 
	 * @return 是否已配置数据源日志处理
	 */
	boolean isLogDataSourceConfigured();
	
	void setupLogDataSource(String logDataSource, String dbLogLevel) throws IOException;
	
	void clearLogDataSourceConfig() throws IOException;
	
	void setupLogDataSource(String logDataSource) throws IOException;
}
