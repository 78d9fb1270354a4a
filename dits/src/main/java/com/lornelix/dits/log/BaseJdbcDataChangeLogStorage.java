/*
 * Supplies the JDBC change-log storage with the data source set through setDataSource, and returns
 * null until one is set.
 */
package com.lornelix.dits.log;

import javax.sql.DataSource;

public class BaseJdbcDataChangeLogStorage extends AbstractJdbcDataChangeLogStorage {
	
	protected DataSource dataSource;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	protected DataSource resolveJdbcDataSource() {
		return dataSource;
	}
}
