/*
 * Supported body formats for a message, each with a title and a numeric code: XML is 0x00 and JSON
 * is 0x01.
 */
package com.lornelix.dits.message;

/**
 * 数据正文的内容格式
 * 
 *
 */
public enum MessageFormat {

	XML("工业可扩展标记语言 (Extensible Markup Language)", 0x00),
	JSON("脚本轻量级数据交换格式(JavaScript Object Notation)", 0x01);
	
	private String title;
	
	private int code;
	
	MessageFormat(String title, int code) {
		this.title = title;
		this.code = code;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getCode() {
		return code;
	}
	
	/**
	 * Matches without regard to case, so "json" gives JSON. A null or unknown name returns null,
	 * since equalsIgnoreCase(null) is false.
	 */
	public final static MessageFormat fromName(String name) {
		for(MessageFormat format : MessageFormat.values()) {
			if(format.name().equalsIgnoreCase(name))
				return format;
		}
		return null;
	}
	
	/**
	 * Codes other than 0 and 1 return null.
	 */
	public final static MessageFormat fromCode(int code) {
		for(MessageFormat format : MessageFormat.values()) {
			if(format.getCode() == code)
				return format;
		}
		return null;
	}
	
}
