/*
 * Base for data items that must belong to a MessageEntity, adding that owner link to the parent
 * and child lists inherited from BaseMessageConcatenation.
 */
package com.lornelix.dits.message;

import java.io.Serializable;

import org.springframework.util.Assert;

public abstract class AbstractMessageDataItem extends BaseMessageConcatenation implements
		MessageDataItem, Cloneable, Serializable {

	private MessageEntity ownerMessageEntity;

	public AbstractMessageDataItem(MessageEntity ownerMessageEntity) {
		this.setOwner(ownerMessageEntity);
	}

	@Override
	public MessageEntity getOwner() {
		return this.ownerMessageEntity;
	}

	/**
	 * Spring's Assert.notNull throws IllegalArgumentException on null, so neither construction nor
	 * a later reassignment can leave the owner unset.
	 */
	public void setOwner(MessageEntity ownerMessageEntity) {
		Assert.notNull(ownerMessageEntity);
		this.ownerMessageEntity = ownerMessageEntity;
	}

	@Override
	public AbstractMessageDataItem clone() {
		// The inherited clone copies the lists; the owner reference stays shared with the
		// original.
		return (AbstractMessageDataItem) super.clone();
	}

}
