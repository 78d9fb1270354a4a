package com.lornelix.dits;

import com.lornelix.dits.dsm.DataSourceDescriptor;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * The test database, from the system properties or environment variables dits.test.db.url,
 * dits.test.db.user and dits.test.db.password (DITS_TEST_DB_URL, ...); by default the local
 * PostgreSQL database "test".
 */
public class TestDatabase {

	public static final String URL = setting("dits.test.db.url", "jdbc:postgresql://127.0.0.1:5432/test");

	public static final String USER = setting("dits.test.db.user", "postgres");

	public static final String PASSWORD = setting("dits.test.db.password", "");

	public static String setting(String name, String defaultValue) {
		String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
		return value == null ? defaultValue : value;
	}

	public static BasicDataSource newDataSource() {
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName("org.postgresql.Driver");
		ds.setUrl(URL);
		ds.setUsername(USER);
		ds.setPassword(PASSWORD);
		return ds;
	}

	/** A data source descriptor for the test database, as a caller hands it to the manager. */
	public static DataSourceDescriptor descriptor(String name) {
		DataSourceDescriptor desc = new DataSourceDescriptor(name);
		desc.setDriverClassName("org.postgresql.Driver");
		desc.setUrl(URL);
		desc.setUsername(USER);
		desc.setPassword(PASSWORD);
		return desc;
	}
}
