package com.lornelix.dits.dsm;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * Gives a provider from a data source, from an open connection, or from a product name.
 */
public interface DsmSQLProviderFactory {

	/**
	 * 获取SQLProvider
	 * 
	 * @param dataSource
	 *            数据源
	 */
	DsmSQLProvider getDsmSQLProvider(DataSource dataSource);

	/**
	 * 获取SQLProvider
	 * 
	 * @param connection
	 *            数据库连接
	 */
	DsmSQLProvider getDsmSQLProvider(Connection connection);

	/**
	 * 获取SQLProvider
	 * 
	 * @param productName
	 *            数据库产品名称
	 */
	DsmSQLProvider getDsmSQLProvider(String productName);

}
