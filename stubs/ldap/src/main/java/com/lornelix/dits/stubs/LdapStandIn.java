/*
 * Stand-in for the LDAP directory DITS watches (see stubs/ldap/pom.xml): UnboundID's in-memory
 * directory server on loopback, with its change log (cn=changelog) on.
 */
package com.lornelix.dits.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

import com.unboundid.ldif.LDIFException;

import java.net.InetAddress;

/**
 * Starts the directory: {@code LdapStandIn <port> <base DN> <bind DN> <password> [LDIF file]}; the
 * LDIF file, when given, replaces the content and must hold the base entry.
 * The monitor filters the change log on {@code (targetdn=*,<parent DN>)}, a substring match that
 * the default schema does not allow on targetDN, so targetDN gets a substring rule here, as on the
 * directory servers DITS was written for.
 */
public class LdapStandIn {

	public static InMemoryDirectoryServer start(int port, String baseDN, String bindDN, String password, String ldifFile)
			throws LDAPException, LDIFException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
		config.addAdditionalBindCredentials(bindDN, password);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		config.setMaxChangeLogEntries(100000);
		config.setSchema(withSubstringTargetDN(Schema.getDefaultStandardSchema()));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		if (ldifFile != null) {
			server.importFromLDIF(true, ldifFile);
		} else {
			RDN rdn = new DN(baseDN).getRDN();
			String attribute = rdn.getAttributeNames()[0].toLowerCase();
			String objectClass = "dc".equals(attribute) ? "domain" : ("o".equals(attribute) ? "organization" : "organizationalUnit");
			server.add("dn: " + baseDN, "objectClass: top", "objectClass: " + objectClass, attribute + ": " + rdn.getAttributeValues()[0]);
		}
		server.startListening();
		return server;
	}

	static Schema withSubstringTargetDN(Schema schema) throws LDAPException {
		Entry entry = schema.getSchemaEntry().duplicate();
		AttributeTypeDefinition targetDN = schema.getAttributeType("targetDN");
		entry.removeAttributeValue(Schema.ATTR_ATTRIBUTE_TYPE, targetDN.toString());
		entry.addAttribute(Schema.ATTR_ATTRIBUTE_TYPE, "( " + targetDN.getOID() + " NAME 'targetDN' EQUALITY caseIgnoreMatch"
				+ " SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )");
		return new Schema(entry);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: LdapStandIn <port> <base DN> <bind DN> <password> [LDIF file]");
			System.exit(2);
		}
		start(Integer.parseInt(args[0]), args[1], args[2], args[3], args.length > 4 ? args[4] : null);
		System.out.println("LDAP stand-in listening on 127.0.0.1:" + args[0] + " for " + args[1]);
	}
}
