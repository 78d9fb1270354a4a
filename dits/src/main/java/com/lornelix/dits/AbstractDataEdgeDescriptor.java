/*
 * Holds the descriptive properties common to data-edge descriptors, while the concrete subclass
 * supplies getId() through the descriptor interface. Equality and hashing rest only on the user
 * class and that id, so a shallow copy from clone() equals its source and finds or replaces it in
 * sets and maps.
 */
package com.lornelix.dits;

import java.io.Serializable;

import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;

/**
 * 数据集成描述符基类
 * Holds the common properties; equal by class and id, so clones are found in sets and maps.
 */
@SuppressWarnings("serial")
public abstract class AbstractDataEdgeDescriptor implements DataEdgeDescriptor, Cloneable, Serializable {

	private String title;

	private String description;

	private int ordinal;

	private String messageCode;

	private boolean conversion;

	private String dataIdentityPrefix;

	/**
	 * A null title or description reads back as the empty string; toString reads the fields
	 * directly and shows null instead.
	 */
	public String getTitle() {
		return title == null ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public String getMessageCode() {
		return messageCode;
	}

	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}

	public boolean isConversion() {
		return conversion;
	}

	public void setConversion(boolean conversion) {
		this.conversion = conversion;
	}

	public String getDataIdentityPrefix() {
		return dataIdentityPrefix;
	}

	public void setDataIdentityPrefix(String dataIdentityPrefix) {
		this.dataIdentityPrefix = dataIdentityPrefix;
	}

	@Override
	public AbstractDataEdgeDescriptor clone() {
		try {
			// Shallow copy via Object.clone; every field declared here is a String, int or
			// boolean, so the copy shares nothing mutable from this class.
			return (AbstractDataEdgeDescriptor) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getUserClass looks through a Spring CGLIB proxy to the class it subclasses, so a proxy
		// and a plain instance of one class with the same id are equal; instances of two different
		// subclasses never are, even with equal ids.
		if (obj == null || ClassUtils.getUserClass(obj) != ClassUtils.getUserClass(this)) {
			return false;
		}
		return ObjectUtils.nullSafeEquals(getId(), ((EdgeDescriptor) obj).getId());
	}

	@Override
	public int hashCode() {
		return ObjectUtils.nullSafeHashCode(getId());
	}

	@Override
	public String toString() {
		return "[id=" + getId() + ", title=" + title + ", messageCode=" + messageCode + ", conversion="
				+ conversion + "]";
	}
}
