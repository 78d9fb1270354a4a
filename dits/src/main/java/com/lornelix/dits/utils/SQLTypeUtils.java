/*
 * Converts between JDBC column values and text in both directions, choosing the Java type from a
 * java.sql.Types code. parseValue turns text into the value bound through SqlParameterValue.
 * getStringValue reads a column with the getter for its type, and toStringValue writes the value
 * out. getXMLEncodingStringValue also strips characters that XML cannot hold.
 */
package com.lornelix.dits.utils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Base64;
import java.util.Date;

import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.util.StringUtils;

/**
 * SQL类型与文本的转换
 * Text written by toStringValue, getStringValue and getXMLEncodingStringValue parses back through
 * toSqlParameterValue(int, String): numbers in Java's plain form, DATE as yyyy-MM-dd, TIME as
 * HH:mm:ss, TIMESTAMP as yyyy-MM-dd HH:mm:ss.fffffffff, binary as Base64.
 */
public class SQLTypeUtils {

	/**
	 * Wraps an already typed value unchanged; the argument order is the reverse of the text
	 * overload.
	 */
	public static SqlParameterValue toSqlParameterValue(Object value, int sqlType) {
		return new SqlParameterValue(sqlType, value);
	}

	/**
	 * Null gives SQL NULL; blank text is kept for character types and is SQL NULL for the others.
	 */
	public static SqlParameterValue toSqlParameterValue(int sqlType, String text) {
		return new SqlParameterValue(sqlType, parseValue(sqlType, text));
	}

	private static Object parseValue(int sqlType, String text) {
		// Blank text such as "  " stays text for VARCHAR but becomes null for INTEGER, so empty
		// fields do not fail numeric parsing.
		if (text == null || (!isCharacterType(sqlType) && !StringUtils.hasText(text))) {
			return null;
		}
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			// Only "1" or a case-insensitive "true" gives true; "yes" or "0" gives false rather
			// than an error.
			return "1".equals(text.trim()) || Boolean.parseBoolean(text.trim());
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			// TINYINT and SMALLINT also parse to Integer, so an out-of-range number is left for
			// the driver to reject.
			return Integer.valueOf(text.trim());
		case Types.BIGINT:
			return Long.valueOf(text.trim());
		case Types.REAL:
			return Float.valueOf(text.trim());
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.valueOf(text.trim());
		case Types.NUMERIC:
		case Types.DECIMAL:
			return new BigDecimal(text.trim());
		case Types.DATE:
			// Keeps the first ten characters, so TIMESTAMP-shaped text also parses as a DATE; text
			// shorter than ten characters throws StringIndexOutOfBoundsException.
			return java.sql.Date.valueOf(text.trim().substring(0, 10));
		case Types.TIME:
			return Time.valueOf(text.trim());
		case Types.TIMESTAMP:
			String ts = text.trim();
			// Text of exactly ten characters is taken as a date alone and given a midnight time,
			// so Timestamp.valueOf accepts it.
			return Timestamp.valueOf(ts.length() == 10 ? ts + " 00:00:00" : ts);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			// Base64 is the form toStringValue writes for byte arrays, so binary round-trips.
			return Base64.getDecoder().decode(text.trim());
		default:
			// Untrimmed, so character types keep their spaces.
			return text;
		}
	}

	private static boolean isCharacterType(int sqlType) {
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The text of a Java value for the SQL type, null for null.
	 */
	public static String toStringValue(Object value, int sqlType) {
		if (value == null) {
			return null;
		}
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		if (value instanceof Date) {
			long time = ((Date) value).getTime();
			switch (sqlType) {
			case Types.DATE:
				// The text depends on the JVM's default time zone, as with any java.sql.Date built
				// from milliseconds.
				return new java.sql.Date(time).toString();
			case Types.TIME:
				// Time.toString has no fraction, so milliseconds are dropped.
				return new Time(time).toString();
			default:
				// An existing Timestamp prints itself to keep its nanoseconds; other dates go
				// through a Timestamp built from milliseconds.
				return value instanceof Timestamp ? value.toString() : new Timestamp(time).toString();
			}
		}
		if (value instanceof BigDecimal) {
			// Plain form, so a value such as 1E+3 is written as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	public static String getStringValue(ResultSet rs, String columnName, int sqlType) throws SQLException {
		Object value;
		switch (sqlType) {
		case Types.DATE:
			value = rs.getDate(columnName);
			break;
		case Types.TIME:
			value = rs.getTime(columnName);
			break;
		case Types.TIMESTAMP:
			value = rs.getTimestamp(columnName);
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			value = rs.getBytes(columnName);
			break;
		// Read with getString so that the text comes back instead of a Clob object.
		case Types.CLOB:
		case Types.NCLOB:
			value = rs.getString(columnName);
			break;
		default:
			// Other types take whatever object the driver returns, printed by its toString unless
			// it is a byte array, date or BigDecimal.
			value = rs.getObject(columnName);
		}
		return toStringValue(value, sqlType);
	}

	/**
	 * As getStringValue, without the characters that XML cannot hold.
	 */
	public static String getXMLEncodingStringValue(ResultSet rs, String columnName, int sqlType) throws SQLException {
		// Null passes through as null.
		return Dom4jUtils.encodeXML(getStringValue(rs, columnName, sqlType));
	}
}
