package com.lornelix.dits.anns;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Types;

/**
 * 表示为消息属性注解 
 * 
 *
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD, ElementType.FIELD })
public @interface MessageProperty {

	/**
	 * 定名称
	 * @return String
	 */
    String name ()  default "";
	
	/**
	 * 忽略
	 * @return boolean
	 */
	boolean ignore ()  default false;
	
	/**
	 * 类型（java.sql.Types 中的值）
	 * @return int
	 */
	int type () default Types.VARCHAR;
	
	
}
