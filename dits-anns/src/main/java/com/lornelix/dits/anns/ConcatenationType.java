/*
 * Defines the two cascade message kinds, each with a title and an integer code, plus static
 * lookups from a constant name or a code back to the kind.
 */
package com.lornelix.dits.anns;

/**
 * 
 * 级联消息的类型
 *
 */
public enum ConcatenationType {
	/**
	 *父级
	 */
	Parent("父级消息",0),
	/**
	 * 子级
	 */
	Child ("子级消息",1);
	
	private int code;
	private String title;
	
	private ConcatenationType(String title,int code){
		this.title = title;
		this.code = code;
	}
	
	/**
	 * 得到标题名称
	 * @return String
	 */
	public String getTitle(){
		return title;
	}
	
	/**
	 * 得到对应的code识别符
	 * @return int
	 */
	public int getCode(){
		return this.code;
	}
	
	/**
	 * Case-sensitive: "Child" matches, while "child" or null returns null.
	 */
	static public ConcatenationType fromName(String name){
		for(ConcatenationType v : values()){
			if(v.name().equals(name)){
				return v;
			}
		}
		return null;
	}
	
	/**
	 * Code 1 gives Child; codes other than 0 or 1 give null.
	 */
	static public ConcatenationType fromCode(int code){
		for(ConcatenationType v : values()){
			if(v.code == code){
				return v;
			}
		}
		return null;
	}
	
	
}
