/*
 * Property editor turning text such as "simple" into the matching bind type, or null if unknown.
 */
package com.lornelix.dits.ldap;

import java.beans.PropertyEditorSupport;

/**
 * LDAP绑定类型编辑器
 */
public class LdapBindAuthenticationTypeEditorSupport extends PropertyEditorSupport {
    
    public void setAsText(String text) throws IllegalArgumentException {
        setValue(LdapBindAuthenticationType.fromName(text));
    }
    
}
