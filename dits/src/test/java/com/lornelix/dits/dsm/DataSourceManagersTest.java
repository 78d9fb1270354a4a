/*
 * Exercises ContextDataSourceManager inside a StartedProgram that is created before each test and
 * stopped after it. Descriptors added at runtime are checked against the live database and written
 * to conf/dsm.xml. After each change the test restarts the program and fetches the manager bean
 * again, to prove the change survived a reload. The monitor test also drops and inspects
 * DITS.DATA_MONITOR_LOG directly, through a separate data source.
 */
package com.lornelix.dits.dsm;

import static org.junit.Assert.*;

import com.lornelix.dits.MonitorStartMode;
import com.lornelix.dits.StartedProgram;
import com.lornelix.dits.TestDatabase;
import com.lornelix.dits.utils.JdbcTemplate;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataSourceManagersTest {

	private StartedProgram program;

	@Before
	public void start() throws Exception {
		program = new StartedProgram();
	}

	@After
	public void stop() {
		program.stop();
	}

	@Test
	public void dataSourceIsAddedTestedReloadedAndRemoved() throws Exception {
		ContextDataSourceManager manager = program.bean(ContextDataSourceManager.class);
		manager.addDescriptor(TestDatabase.descriptor("ds1"));
		assertTrue(manager.testDataSource("ds1"));
		// TestDatabase.descriptor sets no validation query, so this value is filled in by the
		// manager when the descriptor is added; trim allows for surrounding whitespace.
		assertEquals("SELECT 1", manager.getDescriptor("ds1").getValidationQuery().trim());
		assertTrue(FileUtils.readFileToString(new File(program.root, "conf/dsm.xml"), "utf-8").contains("ds1"));

		DataSourceDescriptor changed = manager.getDescriptor("ds1");
		changed.setMaxActive(3);
		manager.modifyDescriptor(changed);

		// The manager is rebuilt from the saved configuration, so the bean is fetched again; the
		// old reference came from the stopped program.
		program.restart();
		manager = program.bean(ContextDataSourceManager.class);
		assertEquals(1, manager.getDataSourceNames().length);
		assertEquals(3, manager.getDescriptor("ds1").getMaxActive());
		assertEquals(1, new JdbcTemplate(manager.getDataSource("ds1")).queryForInt("SELECT 1"));

		manager.removeDataSource("ds1");
		assertFalse(manager.hasDescriptor("ds1"));
		// Once the descriptor is removed, testing the name answers false rather than throwing.
		assertFalse(manager.testDataSource("ds1"));
		program.restart();
		assertEquals(0, program.bean(ContextDataSourceManager.class).countDescriptor());
	}

	@Test
	public void unreachableDataSourceIsRefused() {
		ContextDataSourceManager manager = program.bean(ContextDataSourceManager.class);
		DataSourceDescriptor bad = TestDatabase.descriptor("bad");
		// Same server and credentials but a database that does not exist, so the connection check
		// in addDescriptor fails with IllegalArgumentException and nothing is registered.
		bad.setUrl("jdbc:postgresql://127.0.0.1:5432/no_such_database_here");
		try {
			manager.addDescriptor(bad);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertFalse(manager.hasDataSource("bad"));
	}

	@Test
	public void monitorDeploysAndDropsTheChangeLogTable() throws Exception {
		ContextDataSourceManager manager = program.bean(ContextDataSourceManager.class);
		manager.addDescriptor(TestDatabase.descriptor("mon"));
		JdbcTemplate db = new JdbcTemplate(TestDatabase.newDataSource());
		// Dropped first, so the zero count below shows that addMonitor created the log table
		// itself.
		db.execute("DROP TABLE IF EXISTS DITS.DATA_MONITOR_LOG");
		manager.getMonitorManager().addMonitor(new DataSourceMonitorDescriptor("mon", MonitorStartMode.MANUAL, false, 30, 10));
		assertEquals(0, db.queryForInt("SELECT COUNT(*) FROM DITS.DATA_MONITOR_LOG"));

		program.restart();
		manager = program.bean(ContextDataSourceManager.class);
		assertTrue(manager.getMonitorManager().isMonitored("mon"));
		assertFalse(manager.getMonitorRegistry().getDescriptor("mon").isRemoveAfterRetrieved());

		manager.getMonitorManager().removeMonitor("mon");
		// information_schema holds unquoted identifiers folded to lower case, hence 'dits' and
		// 'data_monitor_log'.
		assertEquals(0, db.queryForInt("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'dits' AND table_name = 'data_monitor_log'"));
		manager.removeDataSource("mon");
	}
}
