/*
 * Holds the settings for watching one data source: its name, start mode, polling interval, batch
 * size and whether fetched log entries are deleted or only flagged. As a Spring bean, its bean
 * name becomes the data source name. That name is also the id and is the only field used by equals
 * and hashCode. Title falls back to the name, and description falls back to an empty string.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.MonitorIntegrateDescriptor;
import com.lornelix.dits.MonitorStartMode;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.util.Assert;

public class DataSourceMonitorDescriptor implements MonitorIntegrateDescriptor, BeanNameAware {

	private String datasource;

	private MonitorStartMode startMode = MonitorStartMode.AUTO;

	private long monitorInterval = DEFAULT_MONITOR_INTERVAL;

	private int retrieveCount = DEFAULT_RETRIEVE_COUNT;

	private boolean removeAfterRetrieved = true;
	
	private String title;

	private String description;

	private int ordinal = 0;

	public DataSourceMonitorDescriptor() {
		super();
	}
	
	/**
	 * The retrieveInterval argument is stored as the monitor interval, and it comes before the
	 * count, unlike the field order.
	 */
	public DataSourceMonitorDescriptor(String datasource, MonitorStartMode startMode, boolean removeAfterRetrieved, long retrieveInterval, int retrieveCount) {
		super();
		this.datasource = datasource;
		this.startMode = startMode;
		this.removeAfterRetrieved = removeAfterRetrieved;
		this.monitorInterval = retrieveInterval;
		this.retrieveCount = retrieveCount;
	}

	public String getDatasourceName() {
		return datasource;
	}

	/**
	 * Spring's Assert.hasText throws IllegalArgumentException for null, empty or blank names; the
	 * full constructor sets the field without this check.
	 */
	public void setDatasourceName(String datasourceName) {
		Assert.hasText(datasourceName, "必须设置数据源名称。");
		this.datasource = datasourceName;
	}

	public MonitorStartMode getStartMode() {
		return startMode;
	}

	public void setStartMode(MonitorStartMode startMode) {
		this.startMode = startMode;
	}

	public int getRetrieveCount() {
		return retrieveCount;
	}

	public void setRetrieveCount(int retrieveCount) {
		this.retrieveCount = retrieveCount;
	}

	public boolean isRemoveAfterRetrieved() {
		return removeAfterRetrieved;
	}

	public void setRemoveAfterRetrieved(boolean removeAfterRetrieved) {
		this.removeAfterRetrieved = removeAfterRetrieved;
	}

	public String toString() {
		return String.format("Monitor descriptor of DataSource (%s)", getId());
	}

	public String getTitle() {
		return title == null ? getDatasourceName() : title;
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

	public long getMonitorInterval() {
		return monitorInterval;
	}

	public void setMonitorInterval(long monitorInterval) {
		this.monitorInterval = monitorInterval;
	}

	/**
	 * Spring invokes this after populating properties, so the bean name replaces any
	 * datasourceName property; a bean named "orders" monitors data source "orders".
	 */
	public void setBeanName(String beanName) {
		setDatasourceName(beanName);
	}

	@Override
	public String getId() {
		return this.getDatasourceName();
	}

	@Override
	public DataSourceMonitorDescriptor clone() {
		try {
			return (DataSourceMonitorDescriptor) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	/**
	 * Hashes only the data source name to stay consistent with equals, so two descriptors for one
	 * data source act as one key in sets and maps even if their intervals differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getDatasourceName() == null) ? 0 : getDatasourceName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataSourceMonitorDescriptor other = (DataSourceMonitorDescriptor) obj;
		if (getDatasourceName() == null) {
			if (other.getDatasourceName() != null)
				return false;
		} else if (!getDatasourceName().equals(other.getDatasourceName()))
			return false;
		return true;
	}

}
