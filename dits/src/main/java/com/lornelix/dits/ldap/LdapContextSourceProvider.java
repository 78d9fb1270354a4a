/*
 * Looks up Spring LDAP context sources by descriptor or string identifier and reports whether one
 * exists; lookups may throw runtime exceptions.
 */
package com.lornelix.dits.ldap;

import org.springframework.ldap.core.ContextSource;

public interface LdapContextSourceProvider {

	ContextSource getLdapContextSource(LdapContextDescriptor desc) throws RuntimeException;

	ContextSource getLdapContextSource(String id) throws RuntimeException;

	boolean hasLdapContextSource(LdapContextDescriptor desc);

	boolean hasLdapContextSource(String id);

}
