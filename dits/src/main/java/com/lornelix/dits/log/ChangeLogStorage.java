package com.lornelix.dits.log;

import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.message.DataAction;

import java.util.Date;

/**
 * Writes a change log for a descriptor and data identity; the three methods differ only in
 * returning the new log id, its record time, or nothing.
 */
public interface ChangeLogStorage {

	/**
	 * 保持日志记录并返回记录ID
	 * 
	 * @param ded
	 * @param did
	 * @param action
	 * @return
	 */
	String saveChangeLogReturnLogId(DataEdgeDescriptor ded, String did, DataAction action);
	
	
	/**
	 * 保持日志记录并返回记录时间
	 * 
	 * @param ded
	 * @param did
	 * @param action
	 * @return
	 */
	Date saveChangeLogReturnRecordTime(DataEdgeDescriptor ded, String did, DataAction action);

	/**
	 * 保持日志
	 * 
	 * @param ded
	 * @param did
	 * @param action
	 */
	void saveChangeLog(DataEdgeDescriptor ded, String did, DataAction action);
}
