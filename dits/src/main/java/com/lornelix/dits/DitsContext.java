package com.lornelix.dits;

/**
 * 上下文环境
 */
public interface DitsContext {
	
	/**
	 * 系统编号
	 * 
	 * @return
	 */
	String getSystemCode();
	
	/**
	 * 系统中文简称
	 * 
	 * @return
	 */
	String getSystemShortname();
	
	/**
	 * 上下文写入组件
	 * 
	 * @return
	 */
	String getLogWriter();
	
	/**
	 * 日志解析和入库处理组件
	 * 
	 * @return
	 */
	String getLogResolver();
	
}
