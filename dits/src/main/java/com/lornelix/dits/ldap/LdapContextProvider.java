/*
 * Supplies directory contexts by descriptor or identifier, with checks for whether one is
 * registered.
 */
package com.lornelix.dits.ldap;

import javax.naming.directory.DirContext;

public interface LdapContextProvider {

	DirContext getLdapContext(LdapContextDescriptor desc) throws RuntimeException;

	DirContext getLdapContext(String id) throws RuntimeException;

	boolean hasLdapContext(LdapContextDescriptor desc);

	boolean hasLdapContext(String id);

}
