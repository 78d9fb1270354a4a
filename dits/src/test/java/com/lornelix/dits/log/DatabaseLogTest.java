/*
 * Exercises database logging end to end. Each test starts a program, registers the test data
 * source under the name tdb and drops both log tables so that counts start at zero. The main test
 * points log output at that source with a WARN threshold and reloads log4j from the rewritten
 * properties file. It then emits warnings and errors tied to an edge descriptor, waits for the
 * rows to appear, and checks queries, paging, removal and the cleanup of the appender settings.
 * After each test log4j is reset to the classpath configuration before the program stops.
 */
package com.lornelix.dits.log;

import static org.junit.Assert.*;

import com.lornelix.dits.EdgeException;
import com.lornelix.dits.StartedProgram;
import com.lornelix.dits.TestDatabase;
import com.lornelix.dits.dsm.ContextDataSourceManager;
import com.lornelix.dits.integrate.BaseTableDataEdgeDescriptor;
import com.lornelix.dits.message.MessageException;
import com.lornelix.dits.utils.JdbcTemplate;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseLogTest {

	private StartedProgram program;

	private File log4j;

	@Before
	public void start() throws Exception {
		program = new StartedProgram();
		log4j = new File(program.root, "conf/log4j.properties");
		program.bean(ContextDataSourceManager.class).addDescriptor(TestDatabase.descriptor("tdb"));
		// Both tables are dropped so the expected total of 9 is not inflated by rows left from an
		// earlier run.
		new JdbcTemplate(TestDatabase.newDataSource()).execute("DROP TABLE IF EXISTS DITS_LOG_ATTS; DROP TABLE IF EXISTS DITS_LOGS");
	}

	@After
	public void stop() {
		// Restores the classpath log4j setup so later tests do not inherit the DB appender
		// configured here.
		PropertyConfigurator.configure(StartedProgram.class.getResource("/log4j.properties"));
		program.stop();
	}

	@Test
	public void logsAreWrittenQueriedAndRemoved() throws Exception {
		ContextDataSourceLog4jAdhesives adhesives = program.bean(ContextDataSourceLog4jAdhesives.class);
		// Rewrites the program's log4j properties with a DB appender at threshold WARN; the
		// assertion below confirms the appender class was written, and configure then activates
		// it.
		adhesives.setupLogDataSource("tdb", "WARN");
		String config = FileUtils.readFileToString(log4j, "utf-8");
		assertTrue(config, config.contains("log4j.appender.DB=" + AdaptedDaemonLogAppender.class.getName()));
		PropertyConfigurator.configure(log4j.getPath());

		BaseTableDataEdgeDescriptor desc = new BaseTableDataEdgeDescriptor();
		desc.setId("emp-in");
		Date before = new Date(System.currentTimeMillis() - 1000);
		// The line number is taken on the same source line as the warn call because the stored
		// entry records the caller's line and is compared with it below; splitting this line would
		// break that check.
		Log.warn(new EdgeException(desc, "queue is slow")); int warnLine = new Throwable().getStackTrace()[0].getLineNumber();
		byte[] binary = { 0, (byte) 0xC3, (byte) 0xFF, 10, 'x' };
		Log.error("cannot parse", new EdgeException(desc, "bad bytes", new MessageException("bad", binary)));
		for (int i = 0; i < 7; i++) {
			Log.warn("page row " + i);
		}
		// INFO is below the WARN threshold and is not stored, so the total is 1 warning + 1 error
		// + 7 page rows = 9.
		Log.info("below the threshold");

		LogResolver resolver = adhesives.getLogResolver();
		// Polls up to 100 times at 100 ms, about ten seconds, until the 9 entries are stored.
		for (int i = 0; i < 100 && resolver.getLogCount() < 9; i++) {
			Thread.sleep(100);
		}
		assertEquals(9, resolver.getLogCount());

		// Only the first warning carries desc; the seven plain warnings have no descriptor, so one
		// entry matches.
		List<LogEntity> warnings = resolver.getLogs(desc, LogLevel.WARN);
		assertEquals(1, warnings.size());
		LogEntity warning = warnings.get(0);
		assertEquals(BaseTableDataEdgeDescriptor.class, warning.getDescriptorClass());
		assertEquals("emp-in", warning.getDescriptorIdentity());
		assertEquals(LogType.APPS, warning.getType());
		assertEquals(DatabaseLogTest.class.getName(), warning.getClassName());
		assertEquals("logsAreWrittenQueriedAndRemoved", warning.getMethodName());
		assertEquals(String.valueOf(warnLine), warning.getLineNumber());

		LogEntity error = resolver.getLogs(LogLevel.ERROR).get(0);
		assertEquals("emp-in", error.getDescriptorIdentity());
		assertTrue(new String(error.getAttachment(LogAttachment.LOG_EXCEPTION).getBytes(), "utf-8").contains("bad bytes"));
		// The bytes attachment must hold the MessageException's payload byte for byte.
		assertArrayEquals(binary, error.getAttachment(LogAttachment.LOG_BYTES).getBytes());

		assertEquals(1, resolver.getLogs("slow").size());
		// Null filters match anything; before lies one second before the first entry, so all 9
		// match with or without an upper bound of now, while a lower bound of now matches none.
		assertEquals(9, resolver.getLogs(null, null, null, null, before, null, 0, -1).size());
		assertEquals(9, resolver.getLogs(null, null, null, null, before, new Date(), 0, -1).size());
		assertEquals(0, resolver.getLogs(null, null, null, null, new Date(), null, 0, -1).size());
		Set<String> seen = new HashSet<String>();
		// Pages of 4 from offsets 0, 4 and 8 give 4 + 4 + 1 rows; adding each id to a set proves
		// the pages do not overlap and together cover all 9.
		for (int from = 0; from < 9; from += 4) {
			for (LogEntity entity : resolver.getLogs(from, 4)) {
				assertTrue(seen.add(entity.getId()));
			}
		}
		assertEquals(9, seen.size());

		ContextReferDataSourceLogManager manager = program.bean(ContextReferDataSourceLogManager.class);
		// Only the single ERROR entry is removed, leaving 8 of 9.
		manager.removeLog(LogLevel.ERROR);
		assertEquals(0, resolver.getLogCount(LogLevel.ERROR));
		assertEquals(8, resolver.getLogCount());

		// Clearing the configuration must strip every DB appender line from the properties file.
		adhesives.clearLogDataSourceConfig();
		assertFalse(FileUtils.readFileToString(log4j, "utf-8").contains("log4j.appender.DB"));
	}
}
