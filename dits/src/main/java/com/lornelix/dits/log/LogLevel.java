/*
 * Enumerates log levels, each with a display title and a numeric code, and maps codes or names
 * back to constants, falling back to OTHER when nothing matches.
 */
package com.lornelix.dits.log;

public enum LogLevel {

	INFO("消息", 1),

	WARN("警告", 2),

	ERROR("错误", 3),

	OTHER("其他", 9);

	private final int code;
	private final String title;

	private LogLevel(String title, int code) {
		this.code = code;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Returns the title, not the constant name, so pass name() rather than toString() to fromName.
	 */
	@Override
	public String toString() {
		return getTitle();
	}

	/**
	 * Linear scan over the constants: for example, 5 matches nothing and returns OTHER, and 9
	 * matches OTHER itself.
	 */
	public final static LogLevel fromCode(int code) {
		for (LogLevel level : values()) {
			if (level.getCode() == code)
				return level;
		}
		return OTHER;
	}

	public static LogLevel fromName(String name) {
		for (LogLevel value : values()) {
			if (value.name().equalsIgnoreCase(name))
				return value;
		}
		return OTHER;
	}

}
