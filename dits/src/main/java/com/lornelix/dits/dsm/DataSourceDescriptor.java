/*
 * Describes one named JDBC connection pool (driver, URL, credentials, validation query and pool
 * sizes) plus a title, description and ordinal for display. The name doubles as the id, and equals
 * and hashCode use only the name, so descriptors are keyed by name whatever their other settings.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.EdgeDescriptor;

import java.io.Serializable;

import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 数据源描述符：一个命名的JDBC连接池，名称即编号
 */
@SuppressWarnings("serial")
public class DataSourceDescriptor implements EdgeDescriptor, Cloneable, Serializable {

	private String name;

	private String driverClassName;

	private String url;

	private String username;

	private String password;

	private String validationQuery;

	private int initialSize;

	/**
	 * These defaults hold until a setter runs: initialSize 0, maxActive 8, maxWait -1; nothing
	 * here checks that later values are in range.
	 */
	private int maxActive = 8;

	private int maxWait = -1;

	private boolean configurable;

	private String title;

	private String description;

	private int ordinal;

	public DataSourceDescriptor() {
	}

	public DataSourceDescriptor(String name) {
		this.name = name;
	}

	/**
	 * The name is the id, so renaming with setName changes which descriptors this one equals and
	 * where it hashes; rename only while it is not held in a hash-based set or map.
	 */
	@Override
	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public int getInitialSize() {
		return initialSize;
	}

	public void setInitialSize(int initialSize) {
		this.initialSize = initialSize;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public int getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(int maxWait) {
		this.maxWait = maxWait;
	}

	public boolean isConfigurable() {
		return configurable;
	}

	public void setConfigurable(boolean configurable) {
		this.configurable = configurable;
	}

	@Override
	public String getTitle() {
		// Falls back to the name when the title is null, empty or only whitespace; for a title of
		// three spaces and the name ds1 it returns ds1.
		return StringUtils.hasText(title) ? title : name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDescription() {
		return description == null ? "" : description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public DataSourceDescriptor clone() {
		try {
			// Shallow copy; all fields are Strings or primitives, so the copy can be changed
			// without touching the source.
			return (DataSourceDescriptor) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof rather than an exact class test, so a subclass instance with the same
		// name is equal; two descriptors with null names are equal too.
		return obj instanceof DataSourceDescriptor && ObjectUtils.nullSafeEquals(name, ((DataSourceDescriptor) obj).name);
	}

	@Override
	public int hashCode() {
		return ObjectUtils.nullSafeHashCode(name);
	}

	@Override
	public String toString() {
		// Lists only the name, driver class, URL and username.
		return "数据源 [name=" + name + ", driverClassName=" + driverClassName + ", url=" + url + ", username="
				+ username + "]";
	}
}
