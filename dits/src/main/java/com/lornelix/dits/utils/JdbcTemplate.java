package com.lornelix.dits.utils;

import javax.sql.DataSource;

/**
 * Spring's JdbcTemplate with the single-number queries that Spring 3 had.
 */
public class JdbcTemplate extends org.springframework.jdbc.core.JdbcTemplate {

	public JdbcTemplate(DataSource dataSource) {
		super(dataSource);
	}

	/**
	 * SQL NULL gives 0; no row throws EmptyResultDataAccessException.
	 */
	public int queryForInt(String sql, Object... args) {
		Number number = queryForObject(sql, Number.class, args);
		return number == null ? 0 : number.intValue();
	}

	public long queryForLong(String sql, Object... args) {
		Number number = queryForObject(sql, Number.class, args);
		return number == null ? 0 : number.longValue();
	}
}
