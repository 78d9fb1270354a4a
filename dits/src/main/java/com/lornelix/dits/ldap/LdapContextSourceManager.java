/*
 * Adds registration and removal of context sources, by descriptor or identifier, to the provider
 * contract.
 */
package com.lornelix.dits.ldap;

import org.springframework.ldap.core.ContextSource;

public interface LdapContextSourceManager extends LdapContextSourceProvider {

	ContextSource addLdapContextSource(LdapContextDescriptor desc);

	void removeLdapContextDataSource(LdapContextDescriptor desc);

	void removeLdapContextDataSource(String id);

}
