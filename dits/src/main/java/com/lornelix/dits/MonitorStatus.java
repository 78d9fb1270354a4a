/*
 * Runtime states of a listening service with the codes 1, 2 and 0; fromCode maps a stored code
 * back to its constant.
 */
package com.lornelix.dits;

/**
 * 监听服务类型状态
 * 
 * 
 */
public enum MonitorStatus {

	/**
	 * 启动
	 */
	STARTED(1, "启动"),

	/**
	 * 停止
	 */
	STOPPED(2, "停止"),

	/**
	 * 暂停
	 */
	PAUSED(0, "暂停");

	private final int code;

	private final String title;

	public int getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	private MonitorStatus(int code, String title) {
		this.code = code;
		this.title = title;
	}

	public static MonitorStatus fromCode(int code) {
		for (MonitorStatus status : MonitorStatus.values()) {
			if (code == status.code) {
				return status;
			}
		}
		// Any code outside 0 to 2 returns null.
		return null;
	}

}
