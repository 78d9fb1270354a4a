/*
 * Holds one data change record: a numeric id, the action taken, the affected data's identity and
 * namespace, when it was recorded, and the descriptor it came through, named by class and
 * identity. The descriptor class is kept both as a name and as a lazily loaded Class;
 * setDescriptorClassName and setDescriptorClass keep the two in step.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.AbstractDataEdgeDescriptor;
import com.lornelix.dits.DataChangeLog;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.message.DataAction;

import java.util.Date;

import org.springframework.util.ClassUtils;

public class IdNumericDataChangeLog extends AbstractDataEdgeDescriptor implements DataChangeLog {

	private long id;

	private String descriptorClassName;

	private String descriptorIdentity;

	private String dataIdentity;

	private Date recordedTime;

	private DataAction dataAction;

	private String namespace;

	/**
	 * Cache for getDescriptorClass; null means the class is loaded from descriptorClassName on the
	 * next access.
	 */
	private Class<? extends DataEdgeDescriptor> descriptorClazz = null;

	/**
	 * The string id is the decimal form of the numeric one, so id 42 reads as "42".
	 */
	@Override
	public String getId() {
		return Long.valueOf(getRealId()).toString();
	}

	public long getRealId() {
		return id;
	}

	public void setRealId(long id) {
		this.id = id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Dropping the cached class makes the next getDescriptorClass load the new name.
	 */
	public void setDescriptorClassName(String descriptorClassName) {
		this.descriptorClassName = descriptorClassName;
		this.descriptorClazz = null;
	}

	public String getDescriptorClassName() {
		return descriptorClassName;
	}

	/**
	 * Loads through the thread context class loader and caches the result; any failure, including
	 * a null name, surfaces as IllegalArgumentException.
	 */
	public Class<? extends DataEdgeDescriptor> getDescriptorClass() {
		Class<? extends DataEdgeDescriptor>  result = descriptorClazz;
		if (descriptorClazz == null) {
			try {
				descriptorClazz = (Class<? extends DataEdgeDescriptor>) ClassUtils.forName(getDescriptorClassName(),
						Thread.currentThread().getContextClassLoader());
				result = descriptorClazz;
			} catch (Throwable e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * getUserClass replaces a CGLIB-generated subclass with the user's own class, so the stored
	 * name is one that can be loaded again.
	 */
	public void setDescriptorClass(Class<? extends DataEdgeDescriptor> clazz) {
		descriptorClazz = clazz;
		if(clazz != null) {
			descriptorClassName = ClassUtils.getUserClass(clazz).getName();
		} else {
			descriptorClassName = null;
		}
	}
	
	public String getDescriptorIdentity() {
		return descriptorIdentity;
	}

	public void setDescriptorIdentity(String descriptorIdentity) {
		this.descriptorIdentity = descriptorIdentity;
	}

	public String getDataIdentity() {
		return dataIdentity;
	}

	public void setDataIdentity(String dataIdentity) {
		this.dataIdentity = dataIdentity;
	}

	public Date getRecordedTime() {
		return recordedTime;
	}

	public void setRecordedTime(Date recordedTime) {
		this.recordedTime = recordedTime;
	}

	public Class<? extends DataEdgeDescriptor> getDescriptorClazz() {
		return descriptorClazz;
	}

	/**
	 * Sets only the cache; descriptorClassName is left as it was.
	 */
	public void setDescriptorClazz(Class<? extends DataEdgeDescriptor> descriptorClazz) {
		this.descriptorClazz = descriptorClazz;
	}

	/**
	 * An unset namespace reads as an empty string, never null.
	 */
	public String getNamespace() {
		return namespace == null ? "" : namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public DataAction getDataAction() {
		return dataAction;
	}

	public void setDataAction(DataAction dataAction) {
		this.dataAction = dataAction;
	}
}
