/*
 * Describes one named, typed value of a data item: a property name, a java.sql.Types type code and
 * a size. Unset type and size fall back to VARCHAR and 128 in the getters. Equality and hashing
 * depend only on the name, compared without regard to case, so instances work as case-insensitive
 * map keys. The class also serves as a DataEdgeDescriptor whose id and message code are both the
 * property name.
 */
package com.lornelix.dits.message;

import com.lornelix.dits.DataEdgeDescriptor;

import java.sql.Types;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class DataProperty implements Cloneable, DataEdgeDescriptor {

	public static final int DEFAULT_VALUE_SIZE = 128;

	/**
	 * A shared pseudo-property named "__ACTION__". Because equals ignores case, a property named
	 * "__action__" is equal to it.
	 */
	public static final DataProperty DATA_ACTION = new DataProperty("__ACTION__", Types.VARCHAR);

	/** 字段名 */
	private String propertyName;

	/** 字段类型，取值java.sql.Types */
	private Integer valueType;

	/** 字段大小 */
	private Integer valueSize;

	
	/**
	 * Starts at 0 and is changed only through setOrdinal; equals, hashCode and toString ignore it.
	 */
	private int ordinal = 0;
	
	/**
	 * Leaves propertyName null, so getTitle renders it as the text "null" until a name is set.
	 */
	public DataProperty() {
		super();
	}

	public DataProperty(String columnName) {
		super();
		setPropertyName(columnName);
	}

	public DataProperty(String columnName, Integer columnType) {
		super();
		setPropertyName(columnName);
		setValueType(columnType);
	}

	public DataProperty(String columnName, Integer columnType, Integer columnSize) {
		super();
		setPropertyName(columnName);
		setValueType(columnType);
		setValueSize(columnSize);
	}
	
	public String getPropertyName() {
		return propertyName;
	}

	@Deprecated
	public String getColumnName() {
		return getPropertyName();
	}
	
	@Deprecated
	public void setColumnName(String name) {
		setPropertyName(name);
	}
	
	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public void setPropertyName(String propertyName) {
		// Null, empty or blank names throw IllegalArgumentException, so the constructors that take
		// a name reject those values too.
		Assert.hasText(propertyName, "字段名必须设置");
		this.propertyName = propertyName;
	}

	public Integer getValueType() {
		// The field can stay null while callers still see Types.VARCHAR, so a null type set here
		// reads back as VARCHAR.
		return valueType == null ? Types.VARCHAR : valueType;
	}

	public void setValueType(Integer valueType) {
		this.valueType = valueType;
	}

	public Integer getValueSize() {
		return valueSize == null ? DEFAULT_VALUE_SIZE : valueSize;
	}

	public void setValueSize(Integer valueSize) {
		this.valueSize = valueSize;
	}

	@Override
	public String getTitle() {
		// For a property "name" this yields 属性(name), which getDescription repeats.
		return new StringBuilder("属性(").append(getPropertyName()).append(")").toString();
	}

	@Override
	public String getDescription() {
		return getTitle();
	}

	@Override
	public String getId() {
		return getPropertyName();
	}

	@Override
	public String getMessageCode() {
		return getPropertyName();
	}

	@Override
	public DataProperty clone() {
		try {
			// The fields are a String, two Integers and an int, all immutable, so the shallow copy
			// is independent of the original.
			return (DataProperty) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public String getDataIdentityPrefix() {
		return null;
	}

	@Override
	public String toString() {
		// Uses the getters, so unset type and size print as their defaults rather than null.
		StringBuilder buffer = new StringBuilder();
		buffer.append("DataProperty(propertyName=")
			.append(getPropertyName())
			.append(", valueType=")
			.append(getValueType())
			.append(", valueSize=")
			.append(getValueSize())
			.append("]");
		return buffer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Upper-cased, as equals ignores case.
		result = prime * result
				+ ((propertyName == null) ? 0 : propertyName.toUpperCase().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// obj must be an instance of this object's runtime class, so subclass instances pass the
		// check but other types do not.
		if (!ClassUtils.isAssignableValue(getClass(), obj))
			return false;
		DataProperty other = (DataProperty) obj;
		// Two unnamed properties are equal. Otherwise "Name" equals "NAME", matching the
		// upper-cased hash.
		if (getPropertyName() == null) {
			if (other.getPropertyName() != null)
				return false;
		} else if (!getPropertyName().equalsIgnoreCase(other.getPropertyName()))
			return false;
		return true;
	}
	
}
