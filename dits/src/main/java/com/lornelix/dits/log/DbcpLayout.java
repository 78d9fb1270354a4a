/*
 * A database log layout whose DBCP pool is built from the properties log4j sets through these
 * setters and is then handed to the base adapter. AbstractDaemonLogAppender closes it as its
 * layout when the appender closes.
 */
package com.lornelix.dits.log;

import java.io.Closeable;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * 数据库日志布局：由log4j配置中的DBCP属性(驱动类、URL、用户、密码、校验语句)在激活时建立连接池，
 * 关闭时关闭连接池
 */
public class DbcpLayout extends BaseDataSourceLogAdapter implements Closeable {

	private String driverClassName;

	private String url;

	private String username;

	private String password;

	private String validationQuery;

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	@Override
	public void activateOptions() {
		BasicDataSource pool = new BasicDataSource();
		pool.setDriverClassName(driverClassName);
		pool.setUrl(url);
		pool.setUsername(username);
		pool.setPassword(password);
		pool.setValidationQuery(validationQuery);
		// Borrowed connections are tested only when the validation query has non-blank text.
		pool.setTestOnBorrow(validationQuery != null && validationQuery.trim().length() > 0);
		// The pool is set before the base class's activateOptions runs, so that step already sees
		// it.
		setDataSource(pool);
		super.activateOptions();
	}

	public void close() {
		// Does nothing when the data source is not a DBCP pool; a SQLException from closing is
		// rethrown unchecked.
		if (getDataSource() instanceof BasicDataSource) {
			try {
				((BasicDataSource) getDataSource()).close();
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}
}
