/*
 * Lets Spring turn configuration text into an LdapConntectType by exact constant name; unknown
 * text gives null.
 */
package com.lornelix.dits.ldap;

import java.beans.PropertyEditorSupport;

public class LdapConntectTypeEditSupport extends PropertyEditorSupport {

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		setValue(LdapConntectType.fromName(text));
	}

}
