/*
 * Contract for turning message entities into text in a chosen MessageFormat, parsing them back
 * from a stream, a string or bytes, and building new entities. Entities can come from lists of
 * property-value maps or from domain objects. Build callbacks are passed as
 * MessageEntityBuildCallback, a marker interface that the resolver, filter and action-resolver
 * interfaces in this package all extend, so any of them fits the callback parameter. Parsing
 * failures surface as the checked MessageException.
 */
package com.lornelix.dits.message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 消息处理器
 * 
 */
public interface MessageProcessor {
	
	/**
	 * An interface field is implicitly public, static and final, so this one instance is created
	 * when the interface is initialized and shared by all callers.
	 */
	static final MessageProcessor INSTANCE = new MessageProcessorImpl();

	/**
	 * 编码为消息字节
	 * 
	 * @param messageEntity
	 * @param format
	 */
	String toMessageBytes(MessageEntity messageEntity, MessageFormat format);

	String toMessageBytes(MessageEntity messageEntity);

	/**
	 * 解析成为消息实例,请在使用完关闭文件流
	 * 
	 * @param inputStream
	 * @throws MessageException
	 */
	MessageEntity fromMessageBytes(InputStream inputStream) throws MessageException;

	MessageEntity fromMessageBytes(String xmlDocument) throws MessageException;

	MessageEntity fromMessageBytes(byte[] xmlData) throws MessageException;
	
	/**
	 * Each map in values is keyed by DataProperty, whose equality ignores case, so keys that
	 * differ only in case collide within a single map.
	 */
	MessageEntity newMessage(MessageEntity parent, String messageCode, DataAction defaultAction, List<Map<DataProperty, String>> values, MessageConcatenationResolver resolver);
	
	MessageEntity newMessage(MessageEntity parent, String messageId, String from, DataAction defaultAction, String messageCode, List<Map<DataProperty, String>> values, MessageConcatenationResolver resolver);
	
	/**
	 * 由对象生成应用消息实例，其中对象的属性Code属性值即为消息的MessageCode。 例如对象的字段名为__action__属性，则用这个值来作为消息的默认DataAction。
	 * 
	 * @param domainObject
	 * @param defaultAction
	 * @throws MessageException
	 */
	MessageEntity newMessage(Object domainObject, DataAction defaultAction) throws MessageException;
	
	/**
	 * 由对象生成应用消息实例，其中对象的属性Code属性值即为消息的MessageCode。 例如对象的字段名为__action__属性，则用这个值来作为消息的默认DataAction。
	 * 
	 * @param domainObject
	 * @param messageCode 消息代码
	 * @param defaultAction
	 * @throws MessageException
	 */
	MessageEntity newMessage(Object domainObject, String messageCode, DataAction defaultAction) throws MessageException;

	MessageEntity newMessage(Object domainObject, DataAction defaultAction, MessageEntityBuildCallback callback) throws MessageException;
	
	MessageEntity newMessage(Object domainObject, String messageCode, DataAction defaultAction, MessageEntityBuildCallback callback) throws MessageException;
	
}
