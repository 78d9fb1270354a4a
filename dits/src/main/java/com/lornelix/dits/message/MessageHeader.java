/*
 * Read-only contract for a message's identity, sender, default action and creation time.
 */
package com.lornelix.dits.message;

import java.util.Date;

/**
 * 消息头信息
 * 
 *
 */
public interface MessageHeader {
	
	String getMessageId();

	String getMessageCode();

	String getFrom() ;

	DataAction getDefaultAction() ;

	Date getCreateTime() ;

}
