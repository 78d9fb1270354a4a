package com.lornelix.dits.ldap;

/**
 * 连接类型
 * 
 */
public enum LdapConntectType {

	/**
	 * 普通
	 */
	normal("ldap://", "不加密连接", 0),

	/**
	 * 安全套接字连接
	 */
	ssl("ldaps://", "SSL安全连接", 1),

	/**
	 * 传输加密: a plain LDAP URL on which the connection is raised to TLS with StartTLS
	 */
	tls("ldap://", "TLS安全连接", 2);

	private String title;

	private int code;

	private String connectPrefix;

	private LdapConntectType(String connectPrefix, String title, int code) {
		this.connectPrefix = connectPrefix;
		this.title = title;
		this.code = code;
	}

	/**
	 * 获取标签
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 获取编码
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 获取连接前缀
	 */
	public String getConnectPrefix() {
		return connectPrefix;
	}

	/**
	 * An unknown code returns null instead of throwing.
	 */
	public static LdapConntectType fromCode(int code) {
		for (LdapConntectType type : LdapConntectType.values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match on the constant name: "ssl" matches but "SSL" does not. Unknown
	 * or null names return null.
	 */
	public static LdapConntectType fromName(String name) {
		for (LdapConntectType type : LdapConntectType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return null;
	}
}
