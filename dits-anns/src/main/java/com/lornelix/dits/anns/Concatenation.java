package com.lornelix.dits.anns;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表示消息级联注解
 *
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD, ElementType.FIELD })
public @interface Concatenation {

	/**
	 * 标识值
	 * @return String
	 */
	
	
    String code ()  default "";
    
    
    /**
     * 定名称。根据name属性字段，匹配出来对应的属性值
     * @return String
     */
    String name ()  default "";
	
	/**
	 * 忽略
	 * @return boolean
	 */
	boolean ignore ()  default false;
	
	/**
	 * 级联外键
	 * @return String
	 */
	String fk () default "";
		
	/**
	 * 级联消息类型
	 * @return ConcatenationType
	 */
	ConcatenationType type ();
	
	
	
	
}
