/*
 * Represents a message made of a header and an ordered list of data items, optionally nested under
 * another entity through its owner link; an entity with no owner counts as top-level. The data
 * list starts as the shared empty list and becomes a LinkedList on the first add.
 */
package com.lornelix.dits.message;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

public class BaseMessageEntity implements MessageEntity {

	/**
	 * 归属消息实体
	 */
	private MessageEntity ownerMessageEntity = null;

	/**
	 * 头部信息
	 */
	private BaseMessageHeader header = new BaseMessageHeader();

	/**
	 * 数据项
	 */
	private List<MessageDataItem> datas = Collections.emptyList();

	@Override
	public MessageEntity getOwner() {
		return this.ownerMessageEntity;
	}

	@Override
	public void setOwner(MessageEntity ownerMessageEntity) {
		this.ownerMessageEntity = ownerMessageEntity;
	}

	@Override
	public MessageHeader getHeader() {
		return this.header;
	}

	@Override
	public void setHeader(MessageHeader header) {
		// Stores a new BaseMessageHeader built from the argument rather than the argument itself,
		// which keeps the field's concrete type.
		this.header = new BaseMessageHeader(header);
	}

	/**
	 * 判断当前是否是顶级
	 */
	public boolean isTop() {
		return getOwner() == null;
	}

	protected List<MessageDataItem> getRawDatas() {
		if (this.datas == Collections.EMPTY_LIST)
			this.datas = new java.util.LinkedList<MessageDataItem>();
		return this.datas;
	}

	@Override
	public MessageDataItem[] getDatas() {
		return this.datas.toArray(new MessageDataItem[0]);
	}

	@Override
	public boolean addData(MessageDataItem item) {
		Assert.notNull(item);
		// Only items owned by this entity may be added. Because this class does not override
		// equals, the check is by identity, and a foreign item raises IllegalArgumentException.
		Assert.isTrue(ObjectUtils.nullSafeEquals(item.getOwner(), this), "不能添加非本消息实体的消息数据。");
		return getRawDatas().add(item);
	}

	@Override
	public boolean hasData() {
		return !CollectionUtils.isEmpty(this.datas);
	}

	@Override
	public String toString() {
		return "entity [" + getHeader() + ", rows={" + Arrays.toString(getDatas()) + "}]";
	}

}
