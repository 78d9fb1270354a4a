/*
 * Holds parent and child MessageEntity lists for a message item. Each list starts as the shared
 * immutable empty list and is swapped for a LinkedList on the first add. Reads go through
 * hasParents/hasChilds or array snapshots, while subclasses reach the live lists through
 * getRawParents and getRawChilds. clone gives the copy its own lists, so later adds on either
 * object do not show up in the other.
 */
package com.lornelix.dits.message;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

public class BaseMessageConcatenation implements MessageConcatenation, Cloneable {

	private static final long serialVersionUID = -3635051871454869814L;

	private List<MessageEntity> parents = Collections.emptyList();

	private List<MessageEntity> childs = Collections.emptyList();

	@Override
	public boolean hasParents() {
		return !CollectionUtils.isEmpty(this.parents);
	}

	public MessageEntity[] getParents() {
		return parents.toArray(new MessageEntity[0]);
	}

	@Override
	public boolean hasChilds() {
		return !CollectionUtils.isEmpty(this.childs);
	}

	@Override
	public MessageEntity[] getChilds() {
		return childs.toArray(new MessageEntity[0]);
	}

	protected List<MessageEntity> getRawChilds() {
		// Identity test against the shared list that Collections.emptyList() returns; it must be
		// replaced because that list rejects add.
		if (this.childs == Collections.EMPTY_LIST)
			this.childs = new java.util.LinkedList<MessageEntity>();
		return this.childs;
	}

	protected List<MessageEntity> getRawParents() {
		if (this.parents == Collections.EMPTY_LIST)
			this.parents = new java.util.LinkedList<MessageEntity>();
		return this.parents;
	}

	public boolean addParent(MessageEntity parent) {
		// A null parent raises IllegalArgumentException; duplicates are kept, because the list
		// does not check for them.
		Assert.notNull(parent);
		return getRawParents().add(parent);
	}

	public boolean addParents(MessageEntity[] parents) {
		// A null or zero-length array returns false without touching the list.
		if (ObjectUtils.isEmpty(parents))
			return false;
		return addParents(Arrays.asList(parents));
	}

	public boolean addParents(Collection<? extends MessageEntity> parents) {
		if (CollectionUtils.isEmpty(parents))
			return false;
		return getRawParents().addAll(parents);
	}

	public boolean addChild(MessageEntity child) {
		Assert.notNull(child);
		return getRawChilds().add(child);
	}

	public boolean addChilds(MessageEntity[] childs) {
		if (ObjectUtils.isEmpty(childs))
			return false;
		return addChilds(Arrays.asList(childs));
	}

	public boolean addChilds(Collection<? extends MessageEntity> childs) {
		if (CollectionUtils.isEmpty(childs))
			return false;
		return getRawChilds().addAll(childs);
	}

	@Override
	public BaseMessageConcatenation clone() {
		BaseMessageConcatenation ac = null;
		try {
			ac = (BaseMessageConcatenation) super.clone();
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
		// super.clone copied the list references, which would leave both objects sharing one list.
		// Each list is therefore replaced with a fresh LinkedList built from the array snapshot,
		// or reset to the shared empty list when it holds nothing.
		if (!ac.hasChilds()) {
			ac.childs = Collections.<MessageEntity> emptyList();
		} else {
			ac.childs = new java.util.LinkedList<MessageEntity>(Arrays.asList(ac.getChilds()));
		}
		if (!ac.hasParents()) {
			ac.parents = Collections.<MessageEntity> emptyList();
		} else {
			ac.parents = new java.util.LinkedList<MessageEntity>(Arrays.asList(ac.getParents()));
		}
		return ac;
	}

}
