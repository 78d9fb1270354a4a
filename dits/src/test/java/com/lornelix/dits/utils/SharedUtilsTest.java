/*
 * Checks shared helpers. These cover SQL values converted to text and back, validation of Spring
 * bean ids built from descriptor ids, and JdbcTemplate number queries. They also cover walking
 * exception cause chains, equality of cloned descriptors, and saving a profile document in its
 * declared encoding. The tests are independent; only the query test opens a database connection.
 */
package com.lornelix.dits.utils;

import static org.junit.Assert.*;

import com.lornelix.dits.ContextConfigurableBean;
import com.lornelix.dits.TestDatabase;
import com.lornelix.dits.dsm.DataSourceDescriptor;
import com.lornelix.dits.integrate.BaseTableDataEdgeDescriptor;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;
import org.junit.Test;
import org.springframework.dao.EmptyResultDataAccessException;

public class SharedUtilsTest {

	@Test
	public void sqlTextRoundTrips() {
		// Each case pairs a JDBC type with a value that must survive text and back as an equal
		// value. This includes the scale of 12.50 (BigDecimal equality compares scale), the
		// microseconds of the timestamp, and 1L << 40, which is beyond int range.
		Object[][] cases = { { Types.INTEGER, 42 }, { Types.BIGINT, 1L << 40 }, { Types.DECIMAL, new BigDecimal("12.50") },
				{ Types.DOUBLE, 1.5d }, { Types.BIT, true }, { Types.VARCHAR, "a<b>&c" },
				{ Types.DATE, java.sql.Date.valueOf("2026-12-17") }, { Types.TIME, java.sql.Time.valueOf("10:11:12") },
				{ Types.TIMESTAMP, Timestamp.valueOf("2026-12-17 10:11:12.345678") } };
		for (Object[] c : cases) {
			int type = (Integer) c[0];
			String text = SQLTypeUtils.toStringValue(c[1], type);
			assertEquals(text, c[1], SQLTypeUtils.toSqlParameterValue(type, text).getValue());
		}
		byte[] bytes = { 0, 1, (byte) 0xFF, 'x' };
		// Binary values travel as text too and must come back byte for byte.
		String text = SQLTypeUtils.toStringValue(bytes, Types.VARBINARY);
		assertArrayEquals(bytes, (byte[]) SQLTypeUtils.toSqlParameterValue(Types.VARBINARY, text).getValue());
		assertNull(SQLTypeUtils.toStringValue(null, Types.VARCHAR));
		// Blank text for a non-text type parses to null, while an empty VARCHAR stays an empty
		// string.
		assertNull(SQLTypeUtils.toSqlParameterValue(Types.INTEGER, " ").getValue());
		assertEquals("", SQLTypeUtils.toSqlParameterValue(Types.VARCHAR, "").getValue());
	}

	@Test
	public void springIdsFromDescriptorsAreAccepted() {
		Dom4jUtils.validateSpringID("ds1.HR.EMP.EMP");
		// Dots, commas and equals signs, as in directory names, are accepted, whereas the empty,
		// blank and whitespace ids below are refused.
		Dom4jUtils.validateSpringID("ldap1.ou=people,dc=example,dc=com.uid.PERSON");
		assertEquals("a-b_c", Dom4jUtils.encodeXML("a-b_c"));
		for (String bad : Arrays.asList("", "  ", "a b", "a\tb")) {
			try {
				Dom4jUtils.validateSpringID(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void queryForIntOnNullAndNoRow() {
		BasicDataSource ds = TestDatabase.newDataSource();
		JdbcTemplate template = new JdbcTemplate(ds);
		// A SQL NULL reads as 0, but a query with no row at all throws
		// EmptyResultDataAccessException.
		assertEquals(0, template.queryForInt("SELECT CAST(NULL AS INTEGER)"));
		// The trailing argument is bound to the ? placeholder.
		assertEquals(7L, template.queryForLong("SELECT 7 WHERE 1 = ?", 1));
		try {
			template.queryForInt("SELECT 1 WHERE 1 = 0");
			fail();
		} catch (EmptyResultDataAccessException expected) {
		}
	}

	@Test
	public void findCauseWalksTheChain() {
		IllegalStateException root = new IllegalStateException("root");
		RuntimeException top = new RuntimeException(new IllegalArgumentException(root));
		// The search starts at the given throwable and follows causes, returning the first
		// instance of the class, which may be the top itself, or null when none matches.
		assertSame(root, ExceptionUtils.findCause(top, IllegalStateException.class));
		assertSame(top, ExceptionUtils.findCause(top, RuntimeException.class));
		assertNull(ExceptionUtils.findCause(top, java.io.IOException.class));
		// The rendered trace includes nested causes, so the root's message appears in it.
		assertTrue(ExceptionUtils.stackTraceToStringWriter(top).toString().contains("root"));
	}

	@Test
	public void clonedDescriptorsAreFoundAndRemoved() {
		BaseTableDataEdgeDescriptor table = new BaseTableDataEdgeDescriptor();
		table.setId("ds1.HR.EMP.EMP");
		DataSourceDescriptor ds = new DataSourceDescriptor("ds1");
		Set<Object> set = new HashSet<Object>(Arrays.asList(table, ds));
		// Removal by a clone works only when the clone is equal to and hashes like the original,
		// for both descriptor kinds.
		assertTrue(set.remove(table.clone()));
		assertTrue(set.remove(ds.clone()));
		assertTrue(set.isEmpty());
	}

	@Test
	public void profileIsWrittenInTheEncodingItDeclares() throws Exception {
		// The non-ASCII é reads back intact when the saved bytes use the ISO-8859-1 encoding that
		// the prolog declares.
		Document profile = DocumentHelper.parseText("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><beans><bean id=\"caf\u00e9\"/></beans>");
		File file = File.createTempFile("profile", ".xml");
		try {
			ContextConfigurableBean.saveContextDocument(profile, file);
			assertEquals("caf\u00e9", new SAXReader().read(file).getRootElement().element("bean").attributeValue("id"));
		} finally {
			// The temp file is deleted whether or not the assertion passes.
			file.delete();
		}
	}
}
