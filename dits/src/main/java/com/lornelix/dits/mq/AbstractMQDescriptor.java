/*
 * Common base for MQ settings objects: an id with a title, a description and an ordinal. Title and
 * description never come back null. clone makes a shallow field copy, and subclasses narrow its
 * return type without handling CloneNotSupportedException, which cannot arise because the class is
 * Cloneable.
 */
package com.lornelix.dits.mq;

import com.lornelix.dits.EdgeDescriptor;

import java.io.Serializable;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;

/**
 * MQ描述符基类：编号取自配置中的Bean名称，按类与编号相等
 */
@SuppressWarnings("serial")
public abstract class AbstractMQDescriptor implements EdgeDescriptor, BeanNameAware, Cloneable, Serializable {

	private String id;

	private String title;

	private String description;

	private int ordinal;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setBeanName(String name) {
		setId(name);
	}

	public String getTitle() {
		// Falls back to the id, then to an empty string.
		return title == null ? (id == null ? "" : id) : title;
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

	@Override
	public AbstractMQDescriptor clone() {
		try {
			return (AbstractMQDescriptor) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// getUserClass looks past CGLIB subclasses, so a Spring proxy equals the plain descriptor
		// it wraps; the cast runs only after the classes matched.
		return obj != null && ClassUtils.getUserClass(obj) == ClassUtils.getUserClass(this)
				&& ObjectUtils.nullSafeEquals(id, ((AbstractMQDescriptor) obj).id);
	}

	@Override
	public int hashCode() {
		// Hashes only the id, matching equals; a null id hashes to 0.
		return ObjectUtils.nullSafeHashCode(id);
	}
}
