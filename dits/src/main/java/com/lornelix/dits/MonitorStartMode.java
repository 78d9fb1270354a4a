/*
 * Start modes with the numeric codes 1, 2 and 4 and display titles; fromCode turns a stored code
 * back into its constant by scanning values().
 */
package com.lornelix.dits;

/**
 * 集成启动方式
 * 
 * 
 */
public enum MonitorStartMode {

	/**
	 * 自动启动
	 */
	AUTO(1, "自动启动"),

	/**
	 * 手动启动
	 */
	MANUAL(2, "手动启动"),

	/**
	 * 禁用不监控
	 */
	DISABLED(4, "禁用");

	private final int code;

	private final String title;

	public int getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	private MonitorStartMode(int code, String title) {
		this.code = code;
		this.title = title;
	}

	public static final MonitorStartMode fromCode(int code) {
		for (MonitorStartMode mode : MonitorStartMode.values()) {
			if (code == mode.code) {
				return mode;
			}
		}
		// A code with no match, such as 3, gives null rather than an exception.
		return null;
	}

}
