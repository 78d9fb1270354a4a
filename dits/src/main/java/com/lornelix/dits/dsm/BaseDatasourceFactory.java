/*
 * Keeps named data sources in a synchronized map. Names must have text, adding an existing name is
 * rejected, and looking up an unknown name throws IllegalStateException. Connections come from
 * Spring's DataSourceUtils, and testDataSource uses one to probe a source.
 */
package com.lornelix.dits.dsm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

/**
 * 按名称管理数据源的工厂
 * 
 */
public class BaseDatasourceFactory implements DataSourceFactory {

	private Map<String, DataSource> dataSources;

	public BaseDatasourceFactory() {
		dataSources = Collections
				.synchronizedMap(new HashMap<String, DataSource>(5));
	}

	@Override
	public DataSource getDataSource(String name) {
		Assert.hasText(name, "未指定数据源名称");

		DataSource ds = dataSources.get(name);
		if (ds == null) {
			throw new IllegalStateException(String.format("找不到名称为\"%s\"的数据源。", name));
		} else {
			return ds;
		}
	}

	@Override
	public boolean hasDataSource(String name) {
		Assert.hasText(name, "未指定数据源名称");
		return dataSources.containsKey(name);
	}

	public Connection getConnection(String dsName) throws SQLException {
		return DataSourceUtils.getConnection(getDataSource(dsName));
	}

	@Override
	public DataSource removeDataSource(String dsName) {
		// An unknown name yields null instead of an error, unlike getDataSource.
		if (!dataSources.containsKey(dsName)) {
			return null;
		} else {
			return dataSources.remove(dsName);
		}
	}

	@Override
	public boolean testDataSource(String dsName) {
		boolean result = false;
		Connection conn = null;
		// Any failure, including an unknown name, yields false. JdbcUtils.closeConnection ignores
		// a null connection, so the finally block also works when getConnection threw.
		try {
			conn = getConnection(dsName);
			conn.getMetaData();
			result = true;
		} catch (Throwable e) {
		} finally {
			JdbcUtils.closeConnection(conn);
		}
		return result;
	}

	@Override
	public synchronized void addDataSource(String name, DataSource ds) {
		Assert.hasText(name, "必须输入数据源名称。");
		Assert.notNull(ds, "数据源不能为空。");
		if (hasDataSource(name)) {
			throw new IllegalArgumentException(String.format(
					"数据源(%s)已经存在，不能重复添加。", name));
		}
		dataSources.put(name, ds);
	}

	@Override
	public DataSource[] getDataSources() {
		return dataSources.values().toArray(new DataSource[0]);
	}

	@Override
	public Map<String, DataSource> getNamedDataSource() {
		// A read-only view, not a copy: later adds and removes show through it, while
		// getDataSources and getDataSourceNames return snapshot arrays.
		return Collections.unmodifiableMap(dataSources);
	}

	@Override
	public String[] getDataSourceNames() {
		return dataSources.keySet().toArray(new String[0]);
	}

	protected void clearDatasource() {
		dataSources.clear();
	}
}
