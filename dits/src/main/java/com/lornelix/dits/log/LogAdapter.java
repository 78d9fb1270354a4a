/*
 * Declares a single operation, saving a log entity, plus five shared int constants named as
 * maximum sizes.
 */
package com.lornelix.dits.log;

public interface LogAdapter {

	static final int MAX_ID_SIZE = 32;

	static final int MAX_CONTENT_SIZE = 256;

	static final int MAX_FILENAME_SIZE = 512;

	static final int MAX_METHODNAME_SIZE = 128;

	static final int MAX_CLASSNAME_SIZE = 128;

	/**
	 * 保存日志
	 * 
	 * @param logEntity
	 *            日志实体（包含附件）
	 */
	void savelog(LogEntity logEntity);
}
