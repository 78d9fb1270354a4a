/*
 * Tests directory integration. Before each test an in-memory LDAP server starts on a free port
 * with ou=people and one person; then the program starts, "tdb" is registered, and DITS_L.PERSON
 * and the change-log history are reset. watch links three descriptors through the shared message
 * code PERSON: the context "ldap1", an entity descriptor for inetOrgPerson entries under
 * ou=people, and a table descriptor for DITS_L.PERSON. It then adds a change-log monitor with an
 * interval of 1. Directory changes then flow into the table, and the tests wait for them with
 * StartedProgram.waitFor.
 */
package com.lornelix.dits.ldap;

import static org.junit.Assert.*;

import com.lornelix.dits.StartedProgram;
import com.lornelix.dits.TestDatabase;
import com.lornelix.dits.dsm.ContextDataSourceManager;
import com.lornelix.dits.integrate.BaseTableDataEdgeDescriptor;
import com.lornelix.dits.integrate.ContextAutoAssemblyDescriptorDependsManager;
import com.lornelix.dits.integrate.ContextLdapDescriptorManager;
import com.lornelix.dits.integrate.ContextTableDataSavedDescriptorManager;
import com.lornelix.dits.integrate.LdapEntityEdgeDescriptor;
import com.lornelix.dits.log.ContextJdbcDataChangeLogStorage;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.stubs.LdapStandIn;
import com.lornelix.dits.utils.JdbcTemplate;
import com.lornelix.dits.utils.LdapUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.ldap.core.ContextSource;

public class LdapTest {

	private StartedProgram program;

	private InMemoryDirectoryServer directory;

	private JdbcTemplate db;

	private int port;

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed before the number is
	 * returned, so nothing listens there unless a server is started on it.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	@Before
	public void start() throws Exception {
		port = freePort();
		directory = LdapStandIn.start(port, "dc=example,dc=com", "cn=admin", "secret", null);
		directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		person("a1", "Ann");
		program = new StartedProgram();
		program.bean(ContextDataSourceManager.class).addDescriptor(TestDatabase.descriptor("tdb"));
		db = new JdbcTemplate(TestDatabase.newDataSource());
		// Clearing DATA_CHANGE_LOG_HISTORY keeps change-log entries stored by earlier tests from
		// carrying over into this one.
		db.execute("DROP SCHEMA IF EXISTS DITS_L CASCADE; CREATE SCHEMA DITS_L;"
				+ "CREATE TABLE DITS_L.PERSON (UID VARCHAR(40) PRIMARY KEY, CN VARCHAR(80), MAIL VARCHAR(80));"
				+ "DELETE FROM DITS.DATA_CHANGE_LOG_HISTORY");
	}

	@After
	public void stop() {
		program.stop();
		directory.shutDown(true);
	}

	private void person(String uid, String cn) throws Exception {
		directory.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + cn,
				"sn: " + cn, "mail: " + uid + "@example.com");
	}

	private LdapContextDescriptor context(int contextPort) {
		LdapContextDescriptor context = new LdapContextDescriptor();
		context.setId("ldap1");
		context.setHost("127.0.0.1");
		context.setPort(contextPort);
		context.setUserDN("cn=admin");
		context.setUserPassword("secret");
		context.setAuthenticationType(LdapBindAuthenticationType.simple);
		return context;
	}

	private LdapEntityEdgeDescriptor watch() {
		program.bean(LdapContextConfigurableManager.class).addDescriptor(context(port));
		LdapEntityEdgeDescriptor people = new LdapEntityEdgeDescriptor("ldap1", "ou=people,dc=example,dc=com", "uid", "inetOrgPerson");
		people.setEntityPropertyNames("uid=12;cn=12;mail=12");
		people.setMessageCode("PERSON");
		people = program.bean(ContextLdapDescriptorManager.class).addDescriptor(people);
		BaseTableDataEdgeDescriptor table = new BaseTableDataEdgeDescriptor();
		table.setDataSourceName("tdb");
		table.setSchemaName("DITS_L");
		table.setTableName("PERSON");
		table.setKeyFields("UID=12");
		table.setMessageCode("PERSON");
		program.bean(ContextTableDataSavedDescriptorManager.class).addDescriptor(table);
		LdapChangeLogMonitorDescriptor monitor = new LdapChangeLogMonitorDescriptor();
		monitor.setLdapContext("ldap1");
		monitor.setMonitorInterval(1);
		monitor.setTargetEntityPropertyFilter("");
		monitor.setTitle("directory");
		monitor.setDescription("");
		program.bean(ContextConfigurableLdapChangeLogMonitorReactor.class).addMonitor(monitor);
		return people;
	}

	private String row(String uid) {
		// Returns the toString of the matching rows, so "[]" means no row and the tests compare
		// whole strings.
		return db.queryForList("SELECT CN, MAIL FROM DITS_L.PERSON WHERE UID = ?", uid).toString();
	}

	@Test
	public void directoryChangesArriveInTheTable() throws Exception {
		watch();
		// a1 was added before watch ran, so existing entries arrive too, not only later changes.
		StartedProgram.waitFor(() -> row("a1").equals("[{cn=Ann, mail=a1@example.com}]"));

		person("a2", "Bo");
		StartedProgram.waitFor(() -> row("a2").equals("[{cn=Bo, mail=a2@example.com}]"));
		directory.modify("dn: uid=a2,ou=people,dc=example,dc=com", "changetype: modify", "replace: mail", "mail: bo@example.com");
		StartedProgram.waitFor(() -> row("a2").equals("[{cn=Bo, mail=bo@example.com}]"));

		// The local edit is followed by a directory change to description, which is not among the
		// watched uid, cn and mail. Waiting for c(3 gives that change time to pass; a2 keeping
		// 'local' then shows it wrote nothing.
		db.update("UPDATE DITS_L.PERSON SET MAIL = 'local' WHERE UID = 'a2'");
		directory.modify("dn: uid=a2,ou=people,dc=example,dc=com", "changetype: modify", "replace: description", "description: unwatched");
		// an id with filter characters finds its own entry
		person("c(3", "Cy");
		StartedProgram.waitFor(() -> row("c(3").equals("[{cn=Cy, mail=c(3@example.com}]"));
		assertEquals("[{cn=Bo, mail=local}]", row("a2"));

		directory.delete("uid=a2,ou=people,dc=example,dc=com");
		StartedProgram.waitFor(() -> row("a2").equals("[]"));

		// After the restart, a1, edited locally, keeps 'local' while the new a4 arrives, so the
		// earlier directory changes are not replayed into the table.
		program.restart();
		assertEquals(LdapBindAuthenticationType.simple, program.bean(LdapContextConfigurableManager.class).getDescriptor("ldap1").getAuthenticationType());
		db.update("UPDATE DITS_L.PERSON SET MAIL = 'local' WHERE UID = 'a1'");
		person("a4", "Di");
		StartedProgram.waitFor(() -> row("a4").equals("[{cn=Di, mail=a4@example.com}]"));
		assertEquals("[{cn=Ann, mail=local}]", row("a1"));
	}

	@Test
	public void modifyOfAWatchedAttributeAfterAnotherArrives() throws Exception {
		watch();
		StartedProgram.waitFor(() -> row("a1").equals("[{cn=Ann, mail=a1@example.com}]"));
		// A single modify changes the unwatched description first and then mail; the table must
		// still receive the new mail.
		directory.modify("dn: uid=a1,ou=people,dc=example,dc=com", "changetype: modify", "replace: description", "description: d", "-",
				"replace: mail", "mail: ann@example.com");
		StartedProgram.waitFor(() -> row("a1").equals("[{cn=Ann, mail=ann@example.com}]"));
	}

	@Test
	public void unreachableDirectoryIsRefused() throws Exception {
		try {
			// No server listens on the new free port, so the connection check fails and no context
			// named ldap1 is left behind.
			program.bean(LdapContextConfigurableManager.class).addDescriptor(context(freePort()));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertFalse(program.bean(LdapContextConfigurableManager.class).hasLdapContext("ldap1"));
	}

	@Test
	public void dependencyQueryNamesTheDescriptorsOfAContext() throws Exception {
		LdapEntityEdgeDescriptor people = watch();
		ContextLdapDescriptorManager descriptors = program.bean(ContextLdapDescriptorManager.class);
		LdapEntityEdgeDescriptor groups = new LdapEntityEdgeDescriptor("ldap1", "ou=groups,dc=example,dc=com", "cn", "groupOfNames");
		groups.setMessageCode("GROUP");
		// groups is added and removed at once; people must still be listed as a dependant of
		// ldap1.
		descriptors.removeDescriptor(descriptors.addDescriptor(groups));
		LdapContextDescriptor context = program.bean(LdapContextConfigurableManager.class).getDescriptor("ldap1");
		assertTrue(Arrays.asList(program.bean(ContextAutoAssemblyDescriptorDependsManager.class).getDescriptorByDepend(context)).contains(people));
	}

	@Test
	public void pageBeyondTheLastIsRefused() throws Exception {
		person("a2", "Bo");
		ContextSource source = context(port).createContextSource();
		DataProperty[] uid = { new DataProperty("uid") };
		// With two entries present, the two calls differ only in the fourth argument; changing it
		// from 1 to 2 leads to IllegalArgumentException.
		assertEquals(1, LdapUtils.getEntities(source, "ou=people,dc=example,dc=com", "(objectclass=inetOrgPerson)", 1, 1, uid).size());
		try {
			LdapUtils.getEntities(source, "ou=people,dc=example,dc=com", "(objectclass=inetOrgPerson)", 2, 1, uid);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void lastPositionOfSeveralIdsIsFoundPastTheIntegerRange() {
		ContextJdbcDataChangeLogStorage storage = program.bean(ContextJdbcDataChangeLogStorage.class);
		// Restarting SID at 3000000000, above Integer.MAX_VALUE (2147483647), gives both saved
		// entries positions that do not fit an int.
		db.execute("ALTER TABLE DITS.DATA_CHANGE_LOG_HISTORY ALTER COLUMN SID RESTART WITH 3000000000");
		try {
			LdapEntityEdgeDescriptor people = new LdapEntityEdgeDescriptor("ldap1", "ou=people,dc=example,dc=com", "uid", "inetOrgPerson");
			people.setId("A");
			storage.saveChangeLog(people, "7", DataAction.INSERT);
			people.setId("B");
			storage.saveChangeLog(people, "9", DataAction.UPDATE);
			// "A;B" names both descriptor ids; the last entry among them is B's, saved second with
			// identity "9".
			people.setId("A;B");
			assertEquals("9", storage.getLastChangeLog(people).getDataIdentity());
		} finally {
			// Run in finally, so later tests see an empty history and SID numbering from 1 again.
			db.execute("DELETE FROM DITS.DATA_CHANGE_LOG_HISTORY; ALTER TABLE DITS.DATA_CHANGE_LOG_HISTORY ALTER COLUMN SID RESTART WITH 1");
		}
	}
}
