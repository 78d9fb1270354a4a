package com.lornelix.dits.anns;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表示为消息体，所有的消息体必须标注此注解 
 * 里面的code属性，作为识别此消息的唯一标识
 *
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface Message {

	/**
	 * 消息标识值
	 * @return String
	 */
	
	
    String code ()  default "";

	
	
}
