/*
 * Tests the MQ side of integration against queues held as folders under a per-test root named by
 * the dits.mq.root property, where each pending message is a .msg file. Setup creates Q1 and Q2
 * under QM1 and registers pool1 for QM1; broadcast and monitor descriptors then refer to that pool
 * by name. Tests cover pool creation and limits, broadcasting to several queues, and monitor start
 * modes across removal and restart. Full round trips carry changes from a source table through Q1
 * to a target table.
 */
package com.lornelix.dits.mq;

import static org.junit.Assert.*;

import com.lornelix.dits.BaseDataIntegrateBatch;
import com.lornelix.dits.MonitorStartMode;
import com.lornelix.dits.StartedProgram;
import com.lornelix.dits.TestDatabase;
import com.lornelix.dits.dsm.ContextConfigurableDataSourceMonitorReactor;
import com.lornelix.dits.dsm.ContextDataSourceManager;
import com.lornelix.dits.dsm.DataSourceMonitorDescriptor;
import com.lornelix.dits.integrate.BaseTableDataEdgeDescriptor;
import com.lornelix.dits.integrate.ContextAutoAssemblyIntegrateReactor;
import com.lornelix.dits.integrate.ContextTableBroadcastDescriptorManager;
import com.lornelix.dits.integrate.ContextTableDataSavedDescriptorManager;
import com.lornelix.dits.integrate.TableBroadcastEdgeDescriptor;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.message.MessageProcessor;
import com.lornelix.dits.transform.ContextTransformReactor;
import com.lornelix.dits.utils.JdbcTemplate;

import java.io.File;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MQTest {

	private StartedProgram program;

	private File queues;

	private final JdbcTemplate db = new JdbcTemplate(TestDatabase.newDataSource());

	@Before
	public void start() throws Exception {
		program = new StartedProgram();
		queues = new File(program.root, "mq");
		// Points queue access at this test's own folder, so every queue starts empty.
		System.setProperty("dits.mq.root", queues.getPath());
		for (String queue : new String[] { "QM1/Q1", "QM1/Q2" }) {
			// mkdirs returns false when the folder already exists, so the assertion also proves
			// the root is fresh.
			assertTrue(new File(queues, queue).mkdirs());
		}
		MQPoolDescriptor pool = new MQPoolDescriptor("pool1");
		pool.setDefaultQMName("QM1");
		program.bean(ContextConfigurableMQPoolManager.class).addMQPool(pool);
	}

	@After
	public void stop() {
		program.stop();
	}

	private int messages(String queue) {
		// Counts pending messages as .msg files in the queue's folder; a missing folder makes list
		// return null and this would throw.
		return new File(queues, "QM1/" + queue).list((dir, name) -> name.endsWith(".msg")).length;
	}

	/**
	 * Binds one QM1 queue, reached through pool1, to the data descriptor of the given class and
	 * id.
	 */
	static MQQueueBroadcastDescriptor broadcast(String queue, Class<? extends com.lornelix.dits.DataEdgeDescriptor> dataClass, String dataId) {
		MQQueueBroadcastDescriptor desc = new MQQueueBroadcastDescriptor();
		desc.setConnectPool("pool1");
		desc.setQueueManager("QM1");
		desc.setQueue(queue);
		desc.setDataClass(dataClass);
		desc.setDataDescriptorId(dataId);
		return desc;
	}

	@Test
	public void poolForAnUnknownQueueManagerIsRefused() {
		// A pool naming a queue manager with no folder must be refused, and the refused pool must
		// not stay registered.
		MQPoolDescriptor pool = new MQPoolDescriptor("pool2");
		pool.setDefaultQMName("NOPE");
		try {
			program.bean(ContextConfigurableMQPoolManager.class).addMQPool(pool);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertFalse(program.bean(ContextConfigurableMQPoolManager.class).hasMQPool("pool2"));
	}

	@Test
	public void broadcastPutsOneMessageOnEachQueue() {
		ContextConfigurableMQQueueBroadcastReactor reactor = program.bean(ContextConfigurableMQQueueBroadcastReactor.class);
		reactor.addDescriptor(broadcast("Q1", BaseTableDataEdgeDescriptor.class, "data1"));
		reactor.addDescriptor(broadcast("Q2", BaseTableDataEdgeDescriptor.class, "data1"));
		BaseTableDataEdgeDescriptor data = new BaseTableDataEdgeDescriptor();
		data.setId("data1");
		// Both descriptors match data1, so a single broadcast writes one message to each queue.
		reactor.broadcast(data, "<message/>".getBytes());
		assertEquals(1, messages("Q1"));
		assertEquals(1, messages("Q2"));

		// a batch may carry its bytes boxed
		BaseDataIntegrateBatch batch = new BaseDataIntegrateBatch(data, new Byte[] { '<', 'm', '/', '>' });
		// The boxed batch is sent like a byte array would be, so Q1 gets its second message and
		// the batch records no exception.
		reactor.process(batch);
		assertFalse(batch.hasException());
		assertEquals(2, messages("Q1"));
	}

	@Test
	public void poolTakesItsLimitsAndTests() {
		MQPoolDescriptor pool = new MQPoolDescriptor("pool2");
		pool.setDefaultQMName("QM1");
		pool.setMaxActive(3);
		pool.setTestOnBorrow(false);
		ContextConfigurableMQPoolManager pools = program.bean(ContextConfigurableMQPoolManager.class);
		pools.addMQPool(pool);
		// The pool comes back as a commons-pool keyed pool, so maxActive and testOnBorrow from the
		// descriptor can be read straight from it.
		GenericKeyedObjectPool<?, ?> added = (GenericKeyedObjectPool<?, ?>) pools.getMQPool("pool2");
		assertEquals(3, added.getMaxActive());
		assertFalse(added.getTestOnBorrow());
	}

	@Test
	public void removingADisabledMonitorLeavesTheSharedListenerRunning() throws Exception {
		ContextConfigurableMQQueueMonitorReactor monitors = program.bean(ContextConfigurableMQQueueMonitorReactor.class);
		MQQueueMonitorDescriptor active = listener("active", MonitorStartMode.AUTO);
		monitors.addDescriptor(active);
		MQQueueMonitorDescriptor disabled = listener("disabled", MonitorStartMode.DISABLED);
		monitors.addDescriptor(disabled);
		// Both monitors listen on Q1 through pool1; removing the disabled one must not stop the
		// active one, which the broadcast at the end of this test relies on to drain Q1.
		monitors.removeDescriptor(disabled);
		// a monitor without a data class is asked about a data descriptor
		assertFalse(monitors.dependDescriptor(new BaseTableDataEdgeDescriptor()));
		// None is listed as depending on it either, and the result is an empty array rather than
		// null.
		assertEquals(0, monitors.getDescriptorByDepend(new BaseTableDataEdgeDescriptor()).length);

		BaseTableDataEdgeDescriptor data = new BaseTableDataEdgeDescriptor();
		data.setId("data1");
		ContextConfigurableMQQueueBroadcastReactor broadcasts = program.bean(ContextConfigurableMQQueueBroadcastReactor.class);
		broadcasts.addDescriptor(broadcast("Q1", BaseTableDataEdgeDescriptor.class, "data1"));
		broadcasts.broadcast(data, "<message/>".getBytes());
		// Passes once the still-running active listener has taken the message off Q1.
		StartedProgram.waitFor(() -> messages("Q1") == 0);
	}

	private static MQQueueMonitorDescriptor listener(String id, MonitorStartMode startMode) {
		MQQueueMonitorDescriptor monitor = new MQQueueMonitorDescriptor();
		monitor.setId(id);
		monitor.setConnectPool("pool1");
		monitor.setQueueManager("QM1");
		monitor.setQueue("Q1");
		// A small interval lets a listener pick up a message soon after it arrives, keeping the
		// waits in these tests short.
		monitor.setMonitorInterval(1);
		monitor.setStartMode(startMode);
		return monitor;
	}

	@Test
	public void disabledMonitorStaysDisabledAfterRestart() throws Exception {
		program.bean(ContextConfigurableMQQueueMonitorReactor.class).addDescriptor(listener("listen1", MonitorStartMode.DISABLED));
		// The start mode must be saved and reloaded, so a DISABLED monitor does not come back
		// running after a restart.
		program.restart();
		assertEquals(MonitorStartMode.DISABLED, program.bean(ContextConfigurableMQQueueMonitorReactor.class).getDescriptor("listen1").getStartMode());
	}

	/** Table DITS_Q.SRC of data source tdb, broadcast to Q1 (transformed by the script, if one is given). */
	private TableBroadcastEdgeDescriptor source(String script) {
		ContextDataSourceManager dsm = program.bean(ContextDataSourceManager.class);
		dsm.addDescriptor(TestDatabase.descriptor("tdb"));
		// Recreates schema DITS_Q with empty SRC and DST tables; CASCADE drops anything depending
		// on the old schema, and the data-monitor log table is dropped as well.
		db.execute("DROP SCHEMA IF EXISTS DITS_Q CASCADE; CREATE SCHEMA DITS_Q;"
				+ "CREATE TABLE DITS_Q.SRC (ID INTEGER PRIMARY KEY, NAME VARCHAR(40));"
				+ "CREATE TABLE DITS_Q.DST (ID INTEGER PRIMARY KEY, NAME VARCHAR(40));"
				+ "DROP TABLE IF EXISTS DITS.DATA_MONITOR_LOG");

		TableBroadcastEdgeDescriptor source = new TableBroadcastEdgeDescriptor();
		source.setDataSourceName("tdb");
		source.setSchemaName("DITS_Q");
		source.setTableName("SRC");
		source.setKeyFields("ID=4");
		source.setMessageCode("PERSON");
		source.setInsertMonitored(true);
		source.setUpdateMonitored(true);
		source.setDeleteMonitored(true);
		// Conversion is on only when a script is given; with null the message goes out
		// unconverted.
		source.setConversion(script != null);
		source.setTransformScript(script);
		// The descriptor returned by the manager is kept because its id is the data id for the Q1
		// broadcast.
		source = program.bean(ContextTableBroadcastDescriptorManager.class).addDescriptor(source);
		program.bean(ContextConfigurableMQQueueBroadcastReactor.class).addDescriptor(broadcast("Q1", TableBroadcastEdgeDescriptor.class, source.getId()));
		return source;
	}

	@Test
	public void integrateReactorSendsAnUnconvertedMessageAsItIs() throws Exception {
		TableBroadcastEdgeDescriptor source = source(null);
		Map<DataProperty, String> row = new HashMap<DataProperty, String>();
		row.put(new DataProperty("ID"), "1");
		// With conversion off the message must reach Q1 as built; reading back the single file
		// must give ID 1.
		program.bean(ContextAutoAssemblyIntegrateReactor.class).process(source,
				MessageProcessor.INSTANCE.newMessage(null, "PERSON", DataAction.INSERT, Arrays.asList(row), null));
		File[] sent = new File(queues, "QM1/Q1").listFiles((dir, name) -> name.endsWith(".msg"));
		assertEquals(1, sent.length);
		assertEquals("1", MessageProcessor.INSTANCE.fromMessageBytes(FileUtils.readFileToByteArray(sent[0])).getDatas()[0].getValues().get(new DataProperty("ID")));
	}

	@Test
	public void tableChangesTravelThroughAQueue() throws Exception {
		travel(null);
	}

	@Test
	public void deletedRowTravelsThroughTheDefaultScript() throws Exception {
		// Runs the same round trip through the default script generated for ID and NAME, which
		// must also carry the DELETE through.
		travel(program.bean(ContextTransformReactor.class).getDefaultScriptContent(
				Arrays.asList(new DataProperty("ID", Types.INTEGER), new DataProperty("NAME", Types.VARCHAR))));
	}

	/** Inserts, updates and deletes a row of DITS_Q.SRC, and sees each reach DITS_Q.DST. */
	private void travel(String script) throws Exception {
		// The source, target, queue listener and table monitor are all in place before the first
		// insert, so that change is picked up.
		source(script);
		BaseTableDataEdgeDescriptor target = new BaseTableDataEdgeDescriptor();
		target.setDataSourceName("tdb");
		target.setSchemaName("DITS_Q");
		target.setTableName("DST");
		target.setKeyFields("ID=4");
		target.setMessageCode("PERSON");
		program.bean(ContextTableDataSavedDescriptorManager.class).addDescriptor(target);
		MQQueueMonitorDescriptor listen = new MQQueueMonitorDescriptor();
		listen.setConnectPool("pool1");
		listen.setQueueManager("QM1");
		listen.setQueue("Q1");
		listen.setMonitorInterval(1);
		program.bean(ContextConfigurableMQQueueMonitorReactor.class).addDescriptor(listen);
		program.bean(ContextConfigurableDataSourceMonitorReactor.class).addMonitor(new DataSourceMonitorDescriptor("tdb", MonitorStartMode.AUTO, true, 1, 100));

		db.update("INSERT INTO DITS_Q.SRC VALUES (1, 'Ann')");
		// Each change is awaited in DST before the next is made, so the update and delete cannot
		// overtake the insert.
		StartedProgram.waitFor(() -> db.queryForList("SELECT NAME FROM DITS_Q.DST WHERE ID = 1").toString().equals("[{name=Ann}]"));
		db.update("UPDATE DITS_Q.SRC SET NAME = 'Bo' WHERE ID = 1");
		StartedProgram.waitFor(() -> db.queryForList("SELECT NAME FROM DITS_Q.DST WHERE ID = 1").toString().equals("[{name=Bo}]"));
		db.update("DELETE FROM DITS_Q.SRC WHERE ID = 1");
		StartedProgram.waitFor(() -> db.queryForInt("SELECT COUNT(*) FROM DITS_Q.DST") == 0);
		// Once the delete has arrived Q1 must be empty, so every sent message was consumed.
		assertEquals(0, messages("Q1"));
	}
}
