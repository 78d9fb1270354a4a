/*
 * Contract for checking a username and password pair, returning true when accepted.
 */
package com.lornelix.dits.ldap;

public interface LdapAuthentinationProvider {

    boolean verifyUserAndPassword( String username, String passwd);
    
}
