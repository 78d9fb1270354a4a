package com.lornelix.dits.log;

/**
 * Read access to the Log4j configuration. The two constants name the arguments that carry the
 * configuration location and the reload interval.
 */
public interface Log4jAdhesives {
	/**
	 * 日志配置目录参数
	 */
	String LOG4J_LOCATION_ARG = "dits.log4j.config.location";
	/**
	 * 日志配置更新周期参数
	 */
	String LOG4J_INTERVAL_ARG = "dits.log4j.config.interval";
		
	/**
	 * 返回日志配置目录
	 * 
	 * @return 日志配置目录
	 */
	String getLog4JConfigLocation();
	
	/**
	 * 返回根日志输出级别
	 * 
	 * @return 日志输出级别
	 */
	String getRootLogLevel();
	
	/**
	 * 是否进行了日志配置
	 * 
	 * @return 是否进行了日志配置
	 */
	boolean isLog4JConfigured();
	
	/**
	 * 返回日志配置重新载入周期
	 * 
	 * @return 日志配置重新载入周期
	 */
	long getLog4JConfigInterval();
	
	/**
	 * 返回日志管理处理对象
	 * 
	 * @return 日志管理处理对象
	 */
	LogManager getLogManager();
	
	/**
	 * 返回日志处理对象
	 * 
	 * @return 日志处理对象
	 */
	LogAdapter getLogAdapter();

	/**
	 * 返回日志查询对象
	 * 
	 * @return 日志查询对象
	 */
	LogResolver getLogResolver();
}
