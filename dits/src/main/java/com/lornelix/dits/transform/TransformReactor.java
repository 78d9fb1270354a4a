package com.lornelix.dits.transform;

import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.message.MessageEntity;

import java.util.List;

/**
 * 转换反应器
 * 
 * 
 */
public interface TransformReactor {

	/**
	 * 获取标准脚本内容
	 * 
	 * @param tableFields
	 *            可用的字段
	 * @return
	 */
	public String getDefaultScriptContent(List<DataProperty> tableFields);

	/***
	 * 用转换脚本处理消息，返回转换后的文本
	 * 
	 * @param scriptContent
	 * @param messageEntity
	 * @return
	 * @throws TransformException
	 */
	public StringBuffer transform(String scriptContent,
			MessageEntity messageEntity) throws TransformException;

	/***
	 * 用转换脚本处理消息，返回转换后的消息
	 * 
	 * @param messageEntity
	 * @param scriptContent
	 * @return
	 * @throws TransformException
	 */
	public MessageEntity transform(MessageEntity messageEntity,
			String scriptContent) throws TransformException;

	/**
	 * 用以校验转换脚本，脚本错误会从TransformException中抛出
	 * 
	 * @param entity
	 * @param scriptContent
	 * @param mustExistFields
	 * @return
	 * @throws TransformException
	 */
	public MessageEntity validateTransformMessageEntity(
			MessageEntity entity, String scriptContent,
			List<DataProperty> mustExistFields)
			throws TransformException;

	/**
	 * 用以校验转换脚本，脚本错误会从TransformException中抛出
	 * 
	 * @param entity
	 * @param scriptContent
	 * @param targetExpectFields
	 * @param allowLose
	 * @return
	 * @throws TransformException
	 */
	public MessageEntity validateTransformMessageEntity(
			MessageEntity entity, String scriptContent,
			List<DataProperty> targetExpectFields,
			boolean allowLose) throws TransformException;

	/**
	 * 用以校验转换脚本，脚本错误会从TransformException中抛出
	 * 
	 * @param entity
	 * @param scriptContent
	 * @param targetExpectFields
	 * @return
	 * @throws TransformException
	 */
	public MessageEntity validateTransformMessageEntity(
			MessageEntity entity, String scriptContent,
			DataProperty[] targetExpectFields) throws TransformException;

	/**
	 * 用以校验转换脚本，脚本错误会从TransformException中抛出
	 * 
	 * @param entity
	 * @param scriptContent
	 * @param targetExpectFields
	 * @param allowLose
	 * @return
	 * @throws TransformException
	 */
	public MessageEntity validateTransformMessageEntity(
			MessageEntity entity, String scriptContent,
			DataProperty[] targetExpectFields, boolean allowLose)
			throws TransformException;

	/**
	 * 是否已经初始化
	 * 
	 * @return
	 */
	public boolean isAlreadyInit();

}
