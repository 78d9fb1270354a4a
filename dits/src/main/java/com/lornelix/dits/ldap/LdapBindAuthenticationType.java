/*
 * Lists the LDAP bind authentication types, each with a display title and a numeric code. fromCode
 * and fromName scan values() in order and return null when nothing matches, where valueOf would
 * throw instead.
 */
package com.lornelix.dits.ldap;

/**
 * LDAP绑定认证类型
 */
public enum LdapBindAuthenticationType {

    none("不验证", 0),
    simple("简单验证(明文密码)", 1),
    strong("复杂验证(加密密码)", 2);
    
    private String title;
    
    private int code;
    
    LdapBindAuthenticationType(String title, int code) {
        this.title = title;
        this.code = code;
    }

    public String getTitle() {
        return title;
    }
    
    public int getCode() {
        return code;
    }
    
    public static LdapBindAuthenticationType fromCode(int code) {
        for (LdapBindAuthenticationType type : LdapBindAuthenticationType.values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * Matches the constant name exactly and is case-sensitive, so "simple" matches but "SIMPLE"
     * does not. A null name matches nothing.
     */
    public static LdapBindAuthenticationType fromName(String name) {
        for (LdapBindAuthenticationType type : LdapBindAuthenticationType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

}
