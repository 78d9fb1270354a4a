/*
 * Checks the per-product SQL used by the monitor code. DefaultDsmSQLProviderFactory picks a
 * DsmSQLProvider from a product string or from a live data source. The PostgreSQL provider's
 * statements are then run against the test database: they build a change-log table and insert,
 * update and delete triggers, and the test reads the logged rows back. A last test pages through a
 * table with DbUtils.getTableRecords.
 */
package com.lornelix.dits.dsm;

import static org.junit.Assert.*;

import com.lornelix.dits.TestDatabase;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.utils.DbUtils;
import com.lornelix.dits.utils.JdbcTemplate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;

public class MonitorSqlTest {

	private static String schemasSQL(String product) {
		return DefaultDsmSQLProviderFactory.get().getDsmSQLProvider(product).getReturnSchemasSQL();
	}

	@Test
	public void everyResourceParsesAndIsChosenByProduct() {
		assertTrue(schemasSQL("DB2/LINUXX8664-SQL11050").contains("SYSCAT"));
		assertTrue(schemasSQL("Microsoft SQL Server-8.00.2039").contains("sysobjects"));
		// The two SQL Server strings differ only in version yet get different schema queries, so
		// the version part of the string takes part in the choice.
		assertTrue(schemasSQL("Microsoft SQL Server-15.00.2000").contains("sys.schemas"));
		assertTrue(schemasSQL("Oracle-Oracle Database 19c").contains("ALL_USERS"));
		assertTrue(schemasSQL("PostgreSQL-15.19").contains("INFORMATION_SCHEMA"));
		try {
			// A product with no matching resource is refused with IllegalStateException.
			schemasSQL("SQLite-3");
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void locationAddedLaterIsLoaded() throws Exception {
		ResourceDsmSQLProviderFactory factory = new ResourceDsmSQLProviderFactory("classpath:com/lornelix/dits/dsm/postgresql.sql");
		factory.addDsmOriginalSQLs("classpath:com/lornelix/dits/dsm/oracle.sql");
		// Called after the Oracle location is added, so that resource is read along with the
		// PostgreSQL one passed to the constructor.
		factory.afterPropertiesSet();
		assertTrue(factory.getDsmSQLProvider("Oracle-Oracle Database 19c").getReturnSchemasSQL().contains("ALL_USERS"));
	}

	private static void run(JdbcTemplate db, String[] sqls) {
		for (String sql : sqls) {
			db.execute(sql);
		}
	}

	@Test
	public void postgresqlTriggersWriteOneLogRowPerChangedRow() {
		// "$1" in the table name stays as it is
		BasicDataSource ds = TestDatabase.newDataSource();
		JdbcTemplate db = new JdbcTemplate(ds);
		DsmSQLProvider sql = DefaultDsmSQLProviderFactory.get().getDsmSQLProvider(ds);
		db.execute("DROP TABLE IF EXISTS PUBLIC.DSM_T$1; CREATE TABLE PUBLIC.DSM_T$1 (ID INTEGER PRIMARY KEY, NAME VARCHAR(20))");
		// The log table is dropped too, so getCreateMonitorLogSQLs starts from nothing and the
		// four-row count below covers only this run.
		db.execute("DROP TABLE IF EXISTS T_LOGS.CHANGES");
		run(db, sql.getCreateMonitorLogSQLs("T_LOGS.CHANGES"));
		run(db, sql.getCreateInsertMonitorSQLs("PUBLIC.DSM_T$1", "ID", "PUBLIC.DSM_T$1_I", "T_LOGS.CHANGES", "NS1"));
		run(db, sql.getCreateUpdateMonitorSQLs("PUBLIC.DSM_T$1", "ID", "PUBLIC.DSM_T$1_U", "T_LOGS.CHANGES", "NS1"));
		run(db, sql.getCreateDeleteMonitorSQLs("PUBLIC.DSM_T$1", "ID", "PUBLIC.DSM_T$1_D", "T_LOGS.CHANGES", "NS1"));

		// A two-row insert, a one-row update and a one-row delete give 2 + 1 + 1 = 4 log rows from
		// the row-level triggers, expected with OPT 1, 1, 2, 3 and the key values as text.
		db.update("INSERT INTO PUBLIC.DSM_T$1 VALUES (1, 'a'), (2, 'b')");
		db.update("UPDATE PUBLIC.DSM_T$1 SET NAME = 'c' WHERE ID = 2");
		db.update("DELETE FROM PUBLIC.DSM_T$1 WHERE ID = 1");
		List<Map<String, Object>> rows = db.queryForList("SELECT NSM, CLTB, OPT, CLID, INUSE, OPTM FROM T_LOGS.CHANGES ORDER BY SID");
		assertEquals(4, rows.size());
		int[] opts = { 1, 1, 2, 3 };
		String[] ids = { "1", "2", "2", "1" };
		for (int i = 0; i < 4; i++) {
			// Map keys are lower case because PostgreSQL folds the unquoted column names of the
			// select list.
			assertEquals("NS1", rows.get(i).get("nsm"));
			assertEquals("PUBLIC.DSM_T$1", rows.get(i).get("cltb"));
			assertEquals(opts[i], rows.get(i).get("opt"));
			assertEquals(ids[i], rows.get(i).get("clid"));
			assertEquals(1, rows.get(i).get("inuse"));
			assertNotNull(rows.get(i).get("optm"));
		}

		run(db, sql.getDropInsertMonitorSQLs("PUBLIC.DSM_T$1", "ID", "PUBLIC.DSM_T$1_I", "T_LOGS.CHANGES", "NS1"));
		run(db, sql.getDropUpdateMonitorSQLs("PUBLIC.DSM_T$1", "ID", "PUBLIC.DSM_T$1_U", "T_LOGS.CHANGES", "NS1"));
		run(db, sql.getDropDeleteMonitorSQLs("PUBLIC.DSM_T$1", "ID", "PUBLIC.DSM_T$1_D", "T_LOGS.CHANGES", "NS1"));
		// With all three triggers dropped this insert logs nothing, so the count stays at 4.
		db.update("INSERT INTO PUBLIC.DSM_T$1 VALUES (3, 'd')");
		assertEquals(4, db.queryForInt("SELECT COUNT(*) FROM T_LOGS.CHANGES"));
		run(db, sql.getDropMonitorLogSQLs("T_LOGS.CHANGES"));
	}

	@Test
	public void pagesReturnEachRowOnce() {
		BasicDataSource ds = TestDatabase.newDataSource();
		JdbcTemplate db = new JdbcTemplate(ds);
		db.execute("DROP TABLE IF EXISTS PUBLIC.DSM_PAGES; CREATE TABLE PUBLIC.DSM_PAGES (ID INTEGER PRIMARY KEY)");
		db.update("INSERT INTO PUBLIC.DSM_PAGES SELECT generate_series(1, 7)");
		Set<String> seen = new HashSet<String>();
		// Offsets 0, 3 and 6 with a page size of 3 cover the seven rows as 3 + 3 + 1; a false from
		// Set.add would reveal a row served twice, and the final size would reveal a row never
		// served.
		for (int from = 0; from < 7; from += 3) {
			for (Map<DataProperty, String> row : DbUtils.getTableRecords(ds, "PUBLIC", "DSM_PAGES", from, 3, DataAction.INSERT)) {
				assertTrue(seen.add(row.get(new DataProperty("ID"))));
			}
		}
		assertEquals(7, seen.size());
	}
}
