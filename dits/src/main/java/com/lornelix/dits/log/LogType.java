/*
 * Enumerates log types, each with a display title and a numeric code, with lookups by
 * case-insensitive name or by code that fall back to OTHER.
 */
package com.lornelix.dits.log;

public enum LogType {
	
	SYSTEM("系统", 1),
	
	APPS("应用", 2),
	
	USER("用户", 3),
	
	OTHER("其他", 9);
	
	private final int code;
	private final String title;

	private LogType(String title, int code) {
		this.title = title;
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}
	
	@Override
	public String toString() {
		return getTitle();
	}
	
	/**
	 * A null name or an unknown one such as "admin" returns OTHER, since equalsIgnoreCase(null) is
	 * false.
	 */
	public static LogType fromName(String name) {
		for (LogType value : values()) {
			if (value.name().equalsIgnoreCase(name)) {
				return value;
			}
		}
		return OTHER;
	}

	public final static LogType fromCode(int code) {
		for (LogType value : values()) {
			if (value.code == code)
				return value;
		}
		return OTHER;
	}
}
