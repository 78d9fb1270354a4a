/*
 * Drives table integration end to end against PostgreSQL inside a StartedProgram. Before each test
 * the data source "tdb" is registered and schema DITS_T is rebuilt with EMP, DEPT and WRITES; a
 * trigger on DEPT adds one WRITES row for each row inserted or updated in DEPT, so writes to DEPT
 * can be counted. The saved helper registers a descriptor that writes incoming messages of a code
 * into a table, and broadcast registers one that monitors EMP and sends its changes out. The tests
 * feed messages through the receiver, the reactors and the transaction context, then read the
 * tables back.
 */
package com.lornelix.dits.integrate;

import static org.junit.Assert.*;

import com.lornelix.dits.BaseDataIntegrateBatch;
import com.lornelix.dits.DataBroadcaster;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateBatch;
import com.lornelix.dits.DescriptorAccepter;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.MonitorStartMode;
import com.lornelix.dits.StartedProgram;
import com.lornelix.dits.TestDatabase;
import com.lornelix.dits.TableDataEdgeDescriptor;
import com.lornelix.dits.dsm.ContextConfigurableDataSourceMonitorReactor;
import com.lornelix.dits.dsm.ContextDataSourceManager;
import com.lornelix.dits.dsm.DataSourceMonitorDescriptor;
import com.lornelix.dits.dsm.DsmOriginalSQLs;
import com.lornelix.dits.message.BaseMessageDataItem;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.message.MessageEntity;
import com.lornelix.dits.message.MessageProcessor;
import com.lornelix.dits.transform.TransformReactor;
import com.lornelix.dits.utils.JdbcTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbcp.BasicDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@SuppressWarnings("unchecked")
public class TablesTest {

	private StartedProgram program;

	private JdbcTemplate db;

	@Before
	public void start() throws Exception {
		program = new StartedProgram();
		ContextDataSourceManager dsm = program.bean(ContextDataSourceManager.class);
		dsm.addDescriptor(TestDatabase.descriptor("tdb"));
		db = new JdbcTemplate(TestDatabase.newDataSource());
		// DROP SCHEMA ... CASCADE also removes the function and trigger left by an earlier run, so
		// every test starts from the same empty tables.
		db.execute("DROP SCHEMA IF EXISTS DITS_T CASCADE; CREATE SCHEMA DITS_T;"
				+ "CREATE TABLE DITS_T.EMP (ID INTEGER PRIMARY KEY, NAME VARCHAR(40), DEPT INTEGER);"
				+ "CREATE TABLE DITS_T.DEPT (DID INTEGER PRIMARY KEY, TITLE VARCHAR(40));"
				+ "CREATE TABLE DITS_T.WRITES (N INTEGER);"
				+ "CREATE FUNCTION DITS_T.COUNT_WRITE() RETURNS TRIGGER AS $$ BEGIN INSERT INTO DITS_T.WRITES VALUES (1); RETURN NULL; END $$ LANGUAGE plpgsql;"
				+ "CREATE TRIGGER COUNT_WRITE AFTER INSERT OR UPDATE ON DITS_T.DEPT FOR EACH ROW EXECUTE FUNCTION DITS_T.COUNT_WRITE();");
	}

	@After
	public void stop() {
		program.stop();
	}

	/**
	 * Registers a descriptor for a DITS_T table on "tdb"; a null script turns conversion off. The
	 * object returned by addDescriptor is what the tests keep for later lookups and removal.
	 */
	private BaseTableDataEdgeDescriptor saved(String table, String keyFields, String code, String script) {
		BaseTableDataEdgeDescriptor desc = new BaseTableDataEdgeDescriptor();
		desc.setDataSourceName("tdb");
		desc.setSchemaName("DITS_T");
		desc.setTableName(table);
		desc.setKeyFields(keyFields);
		desc.setMessageCode(code);
		desc.setConversion(script != null);
		desc.setTransformScript(script);
		return program.bean(ContextTableDataSavedDescriptorManager.class).addDescriptor(desc);
	}

	/**
	 * Takes alternating names and values, so row("ID", "1", "NAME", "one") gives ID=1 and
	 * NAME=one. An odd count fails at nameValues[i + 1] with ArrayIndexOutOfBoundsException, and a
	 * non-String argument fails with ClassCastException.
	 */
	static Map<DataProperty, String> row(Object... nameValues) {
		Map<DataProperty, String> row = new HashMap<DataProperty, String>();
		for (int i = 0; i < nameValues.length; i += 2) {
			row.put(new DataProperty((String) nameValues[i]), (String) nameValues[i + 1]);
		}
		return row;
	}

	static MessageEntity message(String code, Map<DataProperty, String>... rows) {
		// Each message is built with INSERT as its action and no parent message; the first test
		// changes the action per row through an __ACTION__ field.
		return MessageProcessor.INSTANCE.newMessage(null, code, DataAction.INSERT, Arrays.asList(rows), null);
	}

	private List<Map<String, Object>> emps() {
		return db.queryForList("SELECT ID, NAME FROM DITS_T.EMP ORDER BY ID");
	}

	@Test
	public void receivedRowsAreInsertedUpdatedAndDeleted() {
		saved("EMP", "ID=4", "EMP", null);
		db.update("INSERT INTO DITS_T.EMP VALUES (1, 'old', NULL), (3, 'gone', NULL), (4, 'kept', NULL)");
		// Row 1 exists and is overwritten, row 2 is absent and is created from its UPDATE, row 3
		// is deleted, and row 4 carries no NAME, so it keeps 'kept'; this gives the three rows
		// asserted below.
		program.bean(ContextTableDataMessageReceiver.class).receiveData(message("EMP", row("ID", "1", "NAME", "one"),
				row("ID", "2", "NAME", "two", "__ACTION__", "UPDATE"), row("ID", "3", "__ACTION__", "DELETE"), row("ID", "4")));
		assertEquals("[{id=1, name=one}, {id=2, name=two}, {id=4, name=kept}]", emps().toString());
	}

	@Test
	public void nestedRowIsWrittenOnce() {
		saved("EMP", "ID=4", "EMP", null);
		saved("DEPT", "DID=4", "DEPT", null);
		MessageEntity emp = message("EMP", row("ID", "1", "NAME", "one", "DEPT", "9"));
		// The DEPT message gets emp as its parent message and is also added as a parent of the EMP
		// data item, so the department is linked from both sides.
		MessageEntity dept = MessageProcessor.INSTANCE.newMessage(emp, "DEPT", DataAction.INSERT, Arrays.asList(row("DID", "9", "TITLE", "R&D")), null);
		((BaseMessageDataItem) emp.getDatas()[0]).addParent(dept);
		program.bean(ContextTableDataMessageReceiver.class).receiveData(emp);
		// The DEPT trigger adds one WRITES row per written row, so a count of 1 shows the
		// department was stored only once despite the double link.
		assertEquals(1, db.queryForInt("SELECT COUNT(*) FROM DITS_T.WRITES"));
		assertEquals("R&D", db.queryForObject("SELECT TITLE FROM DITS_T.DEPT WHERE DID = 9", String.class));
		assertEquals(1, emps().size());
	}

	@Test
	public void transformRunsBeforeTheWrite() throws Exception {
		// The FreeMarker template maps the incoming STAFF fields NO and FULL_NAME onto EMP's ID
		// and NAME, escaping the name for XML, and takes the action from the header's default.
		saved("EMP", "ID=4", "STAFF", "<message><header code=\"STAFF\" action=\"${header.defaultAction}\"/><#list rows as row>"
				+ "<row><field name=\"ID\">${row.NO}</field><field name=\"NAME\">${row.FULL_NAME?xml}</field></row></#list></message>");
		program.restart();
		program.bean(ContextTableDataMessageReceiver.class).receiveData(message("STAFF", row("NO", "5", "FULL_NAME", "Ann")));
		assertEquals("[{id=5, name=Ann}]", emps().toString());
	}

	@Test
	public void failingRowRollsTheMessageBack() {
		saved("EMP", "ID=4", "EMP", null);
		try {
			// "x" cannot become an INTEGER ID, so the second row fails; the empty table afterwards
			// shows the first row's insert was rolled back with it.
			program.bean(ContextTableDataMessageReceiver.class).receiveData(message("EMP", row("ID", "1", "NAME", "one"), row("ID", "x", "NAME", "bad")));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(emps().isEmpty());
	}

	/**
	 * Accepts every descriptor, ignores process, and keeps each broadcast payload as a String. The
	 * list is synchronized because messages arrive from the monitor while the test thread polls
	 * its size.
	 */
	static class RecordingBroadcaster implements DataBroadcaster {
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

		public boolean supportData(Class<? extends DataEdgeDescriptor> clazz) {
			return true;
		}

		public boolean supportData(DataEdgeDescriptor descriptor) {
			return true;
		}

		public void process(DataIntegrateBatch batch) {
		}

		public void broadcast(DataEdgeDescriptor descriptor, byte[] bytes) {
			// new String(bytes) uses the platform default charset; fromMessageBytes reads these
			// strings back in the polling test.
			messages.add(new String(bytes));
		}

		public void broadcast(DataEdgeDescriptor descriptor, byte[] bytes, DescriptorAccepter<EdgeDescriptor> accepter) {
			broadcast(descriptor, bytes);
		}
	}

	/** Broadcasts the changes of DITS_T.EMP as messages of the code; inserts are always monitored. */
	private TableBroadcastEdgeDescriptor broadcast(String code, boolean updates, boolean deletes) {
		TableBroadcastEdgeDescriptor desc = new TableBroadcastEdgeDescriptor();
		desc.setDataSourceName("tdb");
		desc.setSchemaName("DITS_T");
		desc.setTableName("EMP");
		desc.setKeyFields("ID=4");
		desc.setMessageCode(code);
		desc.setInsertMonitored(true);
		desc.setUpdateMonitored(updates);
		desc.setDeleteMonitored(deletes);
		// The manager's returned descriptor is handed back, because removeDescriptor is later
		// called with it.
		return program.bean(ContextTableBroadcastDescriptorManager.class).addDescriptor(desc);
	}

	@Test
	public void tableChangeIsPolledAndBroadcast() throws Exception {
		ContextTableBroadcastDescriptorManager broadcasts = program.bean(ContextTableBroadcastDescriptorManager.class);
		TableBroadcastEdgeDescriptor desc = broadcast("EMP", true, true);

		RecordingBroadcaster broadcaster = new RecordingBroadcaster();
		// Built by hand instead of taken from the context, so its broadcaster can be the recording
		// one. It reads conf/monitors.xml under the program root and resolves "tdb" through the
		// data source manager. The cast through Object gets the broadcast manager past the generic
		// type check of setDataDescriptorRegistry.
		ContextConfigurableDataSourceMonitorReactor reactor = new ContextConfigurableDataSourceMonitorReactor();
		reactor.setContextProfileLocation(new File(program.root, "conf/monitors.xml").toURI().toString());
		reactor.setDataSourceFactory(program.bean(ContextDataSourceManager.class));
		reactor.setDataDescriptorRegistry((TableDataDescriptorRegistry<TableDataEdgeDescriptor>) (Object) broadcasts);
		reactor.setDataTransformer(program.context.getBean("tableBroadcastTransformer", ContextTableDataTransformer.class));
		reactor.setDataBroadcaster(broadcaster);
		// Runs after every setter and before addMonitor.
		reactor.initContext();
		// Dropped so the monitor added next creates the log table afresh.
		db.execute("DROP TABLE IF EXISTS DITS.DATA_MONITOR_LOG");
		// The third argument is the remove-after-retrieved flag, set true here; the zero log count
		// at the end of the try relies on it.
		reactor.addMonitor(new DataSourceMonitorDescriptor("tdb", MonitorStartMode.AUTO, true, 1, 100));
		try {
			// an entry whose row cannot be looked up is skipped and cleared with the others
			db.update("INSERT INTO DITS.DATA_MONITOR_LOG (NSM, CLTB, OPT, CLID) VALUES (?, 'DITS_T.EMP', 1, 'x')", DsmOriginalSQLs.Constants.MonitorLogNS);
			db.update("INSERT INTO DITS_T.EMP VALUES (7, 'Kim', NULL)");
			// Each loop polls up to 100 times at 100 ms, roughly ten seconds, and stops once the
			// expected count is reached; the assertEquals afterwards catches a timeout.
			for (int i = 0; i < 100 && broadcaster.messages.size() < 1; i++) {
				Thread.sleep(100);
			}
			db.update("DELETE FROM DITS_T.EMP WHERE ID = 7");
			for (int i = 0; i < 100 && broadcaster.messages.size() < 2; i++) {
				Thread.sleep(100);
			}
			assertEquals(2, broadcaster.messages.size());
			MessageEntity inserted = MessageProcessor.INSTANCE.fromMessageBytes(broadcaster.messages.get(0));
			assertEquals("EMP", inserted.getHeader().getMessageCode());
			assertEquals("Kim", inserted.getDatas()[0].getValues().get(new DataProperty("NAME")));
			assertEquals(DataAction.DELETE, MessageProcessor.INSTANCE.fromMessageBytes(broadcaster.messages.get(1)).getDatas()[0].getAction());
			assertEquals(0, db.queryForInt("SELECT COUNT(*) FROM DITS.DATA_MONITOR_LOG"));
		} finally {
			// Run in finally so that a failed assertion does not leave the reactor polling during
			// later tests.
			reactor.removeMonitor("tdb");
			reactor.finiContext();
		}
		broadcasts.removeDescriptor(desc);
		db.update("INSERT INTO DITS_T.EMP VALUES (8, 'Lee', NULL)");
		// Row 8 is inserted after the last broadcast descriptor on EMP is removed, and no trigger
		// rows remain for the table; 'emp' is lower case because the name is stored folded.
		assertEquals(0, db.queryForInt("SELECT COUNT(*) FROM information_schema.triggers WHERE event_object_table = 'emp'"));
	}

	@Test
	public void integrateReactorRoutesToTheReceiverAndFailedBatchCarriesItsError() {
		BaseTableDataEdgeDescriptor desc = saved("EMP", "ID=4", "EMP", null);
		ContextAutoAssemblyIntegrateReactor reactor = program.bean(ContextAutoAssemblyIntegrateReactor.class);
		reactor.process(desc, message("EMP", row("ID", "4", "NAME", "four")));
		assertEquals("[{id=4, name=four}]", emps().toString());

		// Because no manager knows this clone's id, the batch form of process throws nothing and
		// instead marks the batch processed and stores the exception on it. The two-argument form,
		// in the last test, throws instead.
		BaseTableDataEdgeDescriptor unknown = desc.clone();
		unknown.setId("nobody");
		BaseDataIntegrateBatch batch = new BaseDataIntegrateBatch(unknown, message("EMP", row("ID", "5")));
		reactor.process(batch);
		assertTrue(batch.isProcessed());
		assertTrue(batch.hasException());
	}

	@Test
	public void integrateReactorSupportsASavedTableDescriptor() {
		assertTrue(program.bean(ContextAutoAssemblyIntegrateReactor.class).supportData(saved("EMP", "ID=4", "EMP", null)));
	}

	@Test
	public void dependencyOutlivesTheRemovalOfAnotherDescriptor() {
		BaseTableDataEdgeDescriptor emp = saved("EMP", "ID=4", "EMP", null);
		// A DEPT descriptor on the same data source is added and removed at once; EMP must still
		// be the only dependant of "tdb".
		program.bean(ContextTableDataSavedDescriptorManager.class).removeDescriptor(saved("DEPT", "DID=4", "DEPT", null));
		EdgeDescriptor[] dependants = program.bean(ContextAutoAssemblyDescriptorDependsManager.class)
				.getDescriptorByDepend(program.bean(ContextDataSourceManager.class).getDescriptor("tdb"));
		assertEquals(Arrays.asList(emp), Arrays.asList(dependants));
	}

	@Test
	public void resolverAndDependsFindTheDescriptors() {
		BaseTableDataEdgeDescriptor desc = saved("EMP", "ID=4", "EMP", null);
		ContextRegistryDescriptorResolver resolver = program.bean(ContextRegistryDescriptorResolver.class);
		assertEquals(desc, resolver.getDescriptor(BaseTableDataEdgeDescriptor.class.getName(), desc.getId()));
		assertFalse(resolver.hasDescriptor(BaseTableDataEdgeDescriptor.class.getName(), "none"));
		EdgeDescriptor[] dependants = program.bean(ContextAutoAssemblyDescriptorDependsManager.class)
				.getDescriptorByDepend(program.bean(ContextDataSourceManager.class).getDescriptor("tdb"));
		assertEquals(Arrays.asList(desc), Arrays.asList(dependants));
	}

	@Test
	public void sharedTriggersAreDroppedWithTheLastDescriptor() {
		ContextTableBroadcastDescriptorManager broadcasts = program.bean(ContextTableBroadcastDescriptorManager.class);
		TableBroadcastEdgeDescriptor first = broadcast("EMP", true, true);
		TableBroadcastEdgeDescriptor second = broadcast("STAFF", false, false);
		broadcasts.removeDescriptor(first);
		// Three trigger rows on EMP remain after the first descriptor is removed, even though the
		// second monitors only inserts, and none remain once the second is gone.
		assertEquals(3, db.queryForInt("SELECT COUNT(*) FROM information_schema.triggers WHERE event_object_table = 'emp'"));
		broadcasts.removeDescriptor(second);
		assertEquals(0, db.queryForInt("SELECT COUNT(*) FROM information_schema.triggers WHERE event_object_table = 'emp'"));
	}

	@Test
	public void failedTransactionStartReleasesTheStartedOnes() {
		BasicDataSource started = TestDatabase.newDataSource();
		BasicDataSource unreachable = TestDatabase.newDataSource();
		// Port 1 has no database behind it, and this source is added after "started", so its
		// failure can come while a connection of "started" is held.
		unreachable.setUrl("jdbc:postgresql://127.0.0.1:1/test");
		ReceiveMessageContext ctx = new ReceiveMessageContext(MessageProcessor.INSTANCE, program.bean(ContextDataSourceManager.class),
				program.bean(TransformReactor.class));
		ctx.addDataSource("started", started);
		ctx.addDataSource("unreachable", unreachable);
		try {
			ctx.startContextTransaction();
			fail();
		} catch (IllegalStateException expected) {
		}
		// No connection of "started" is still borrowed, and nothing stays bound to the thread
		// through Spring's transaction synchronization.
		assertEquals(0, started.getNumActive());
		assertTrue(TransactionSynchronizationManager.getResourceMap().isEmpty());
	}

	/**
	 * The timeout keeps a process call that never returns after the stop and start from blocking
	 * the suite.
	 */
	@Test(timeout = 60000)
	public void integrateReactorKeepsTheCauseAndServesAgainAfterARestart() throws Exception {
		BaseTableDataEdgeDescriptor desc = saved("EMP", "ID=4", "EMP", null);
		ContextAutoAssemblyIntegrateReactor reactor = program.bean(ContextAutoAssemblyIntegrateReactor.class);
		BaseTableDataEdgeDescriptor unknown = desc.clone();
		unknown.setId("nobody");
		try {
			reactor.process(unknown, message("EMP", row("ID", "5")));
			fail();
		} catch (IllegalStateException e) {
			// The IllegalArgumentException for the unknown id is kept as the cause of the
			// IllegalStateException that process throws.
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}

		// The context is stopped and started in place, not rebuilt, so the reactor fetched above
		// is still the one called.
		program.context.stop();
		program.context.start();
		ExecutorService caller = Executors.newSingleThreadExecutor();
		try {
			// the call comes back, whatever the stopped managers answer
			caller.submit(() -> {
				try {
					reactor.process(desc, message("EMP", row("ID", "6")));
				} catch (RuntimeException answered) {
				}
			}).get(10, TimeUnit.SECONDS);
		} finally {
			caller.shutdownNow();
		}
	}
}
