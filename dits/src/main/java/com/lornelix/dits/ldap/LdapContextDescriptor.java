/*
 * Holds the connection settings for one LDAP directory and turns them into either a raw JNDI
 * InitialLdapContext or a configured Spring LdapContextSource. Getters hide unset values: null
 * DNs, password, title and description read as "", null enums as a normal connection and none
 * binding, and pool sizes below 1 as the static defaults. Whether binding is anonymous and whether
 * the connection may write both follow from userDN and password being non-blank. Equality and hash
 * code depend on id alone, which a Spring container fills from the bean name.
 */
package com.lornelix.dits.ldap;

import com.lornelix.dits.EdgeDescriptor;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.ldap.core.support.DefaultTlsDirContextAuthenticationStrategy;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class LdapContextDescriptor implements EdgeDescriptor, Cloneable, BeanNameAware {

	/**
	 * These are not final and serve both as initial field values and as getter fallbacks, so
	 * changing one alters what existing descriptors report when their size is below 1.
	 */
	public static int POOL_DEFAULT_MAXACTIVE = 50;

	public static int POOL_DEFAULT_MAXIDLE = 25;

	public static int POOL_DEFAULT_MINIDLE = 5;

	private String id;

	private String title;

	private LdapConntectType conntectType = LdapConntectType.normal;

	private String host;

	/**
	 * Standard LDAP port, also used by the shorter constructors.
	 */
	private int port = 389;

	private String baseDN;

	private String userDN;

	private String userPassword;

	private String validateDN;

	private String description;

	private int poolMaxActive = POOL_DEFAULT_MAXACTIVE;

	private int poolMaxIdle = POOL_DEFAULT_MAXIDLE;

	private int poolMinIdle = POOL_DEFAULT_MINIDLE;

	private boolean pooled = false;

	private int ordinal = 0;

	private LdapBindAuthenticationType authenticationType = LdapBindAuthenticationType.none;

	public LdapContextDescriptor() {
	}

	/**
	 * Values are stored as given; the port is not checked here, and the manager's
	 * validateDescriptor rejects values of 0 or below.
	 */
	public LdapContextDescriptor(String host, int port, LdapConntectType conntectType, String baseDN, LdapBindAuthenticationType authenticationType, String userDN, String userPassword, String title, String description) {
		this.host = host;
		this.port = port;
		this.conntectType = conntectType;
		this.baseDN = baseDN;
		this.authenticationType = authenticationType;
		this.userDN = userDN;
		this.userPassword = userPassword;
		this.title = title;
		this.description = description;
	}

	/**
	 * Anonymous binding over a normal connection on port 389.
	 */
	public LdapContextDescriptor(String host, String baseDN) {
		this(host, 389, LdapConntectType.normal, baseDN, LdapBindAuthenticationType.none, null, null, null, null);
	}

	/**
	 * Simple binding over a normal connection on port 389 with the given credentials.
	 */
	public LdapContextDescriptor(String host, String baseDN, String userDN, String userPassword) {
		this(host, 389, LdapConntectType.normal, baseDN, LdapBindAuthenticationType.simple, userDN, userPassword, null, null);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Spring calls this with the bean name, so a descriptor declared as a bean takes that name as
	 * its id.
	 */
	public void setBeanName(String beanName) {
		setId(beanName);
	}

	@Override
	public LdapContextDescriptor clone() {
		try {
			return (LdapContextDescriptor) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public String getTitle() {
		return title == null ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description == null ? "": description;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public LdapBindAuthenticationType getAuthenticationType() {
		return authenticationType == null ? LdapBindAuthenticationType.none : authenticationType;
	}

	public void setAuthenticationType(LdapBindAuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getBaseDN() {
		return baseDN != null ? baseDN : "";
	}

	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}

	public String getUserDN() {
		return userDN == null ? "" : userDN;
	}

	public void setUserDN(String userDN) {
		this.userDN = userDN;
	}

	public String getUserPassword() {
		return userPassword == null ? "" : userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public LdapConntectType getConntectType() {
		return conntectType == null ? LdapConntectType.normal : conntectType;
	}

	public void setConntectType(LdapConntectType conntectType) {
		this.conntectType = conntectType;
	}

	/**
	 * Leaves out the base DN because LdapContextSource takes the base separately; host "dir" and
	 * port 636 give the type's prefix followed by "dir:636/".
	 */
	public String getConnectURL() {
		StringBuilder sbf = new StringBuilder();
		sbf.append(getConntectType().getConnectPrefix()).append(getHost()).append(":").append(getPort()).append("/");
		return sbf.toString();
	}

	/**
	 * LDAP连接字符串
	 */
	public String getLdapProviderURL() {
		// JNDI expects the base in the provider URL, so with base "dc=a,dc=b" the example above
		// becomes the prefix followed by "dir:636/dc=a,dc=b".
		StringBuilder sbf = new StringBuilder();
		sbf.append(getConntectType().getConnectPrefix()).append(getHost()).append(":").append(getPort()).append("/").append(getBaseDN());
		return sbf.toString();
	}

	private Hashtable<?, ?> createContextEnvironment() {
		// The enum constant names are written directly into the JNDI security keys, so they must
		// match the values JNDI accepts.
		Hashtable<String, String> env = new Hashtable<String, String>(5);
		env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory"); // LDAP工厂类
		env.put("java.naming.provider.url", getLdapProviderURL());
		if (getConntectType() == LdapConntectType.ssl) {
			env.put("java.naming.security.protocol", getConntectType().name());
		} else if (getConntectType() == LdapConntectType.tls) {
			throw new IllegalArgumentException("目前不支持TLS安全连接方式");
		}

		// Simple binding adds principal and credentials, none adds only the mechanism, and any
		// other type throws.
		if (getAuthenticationType() == LdapBindAuthenticationType.simple) {
			env.put("java.naming.security.authentication", getAuthenticationType().name()); // LDAP访问安全级别(none,simple,strong)
			env.put("java.naming.security.principal", getUserDN()); // AdminDN
			env.put("java.naming.security.credentials", getUserPassword()); // Admin密码
		} else if (getAuthenticationType() == LdapBindAuthenticationType.none) {
			env.put("java.naming.security.authentication", getAuthenticationType().name()); // LDAP访问安全级别(none,simple,strong)
		} else {
			throw new IllegalArgumentException("目前仅支持simple验证绑定方式");
		}

		return env;
	}

	public boolean isPooled() {
		return pooled;
	}

	public void setPooled(boolean pooled) {
		this.pooled = pooled;
	}

	public LdapContext createLdapContext() throws NamingException {
		// The environment is built first, so an unsupported type throws IllegalArgumentException
		// before any connection is made; connection or bind failures surface as NamingException.
		return new InitialLdapContext(createContextEnvironment(), null);
	}

	public LdapContextSource createContextSource() {
		LdapContextSource lcs = new LdapContextSource();
		lcs.setBase(getBaseDN());
		// Binds with credentials only when both are non-blank, the same test isWriteable uses;
		// otherwise access is anonymous and read-only.
		if (StringUtils.hasText(getUserDN()) && StringUtils.hasText(getUserPassword())) {
			lcs.setAnonymousReadOnly(false);
			lcs.setUserDn(getUserDN());
			lcs.setPassword(getUserPassword());
		} else {
			lcs.setAnonymousReadOnly(true);
		}
		lcs.setUrl(getConnectURL());
		// TLS is negotiated through the StartTLS strategy; other types rely on the URL prefix
		// alone.
		if (getConntectType() == LdapConntectType.tls) {
			lcs.setAuthenticationStrategy(new DefaultTlsDirContextAuthenticationStrategy());
		}

		lcs.setPooled(isPooled());

		try {
			// Called by hand because no container initialises this source; any failure is rethrown
			// as IllegalArgumentException with the original message.
			lcs.afterPropertiesSet();
		} catch (Throwable e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return lcs;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPoolMaxActive() {
		// A stored 0 or -3 reads as 50, while 10 is returned unchanged.
		return poolMaxActive < 1 ? POOL_DEFAULT_MAXACTIVE : poolMaxActive;
	}

	public void setPoolMaxActive(int poolMaxActive) {
		this.poolMaxActive = poolMaxActive;
	}

	public int getPoolMaxIdle() {
		return poolMaxIdle < 1 ? POOL_DEFAULT_MAXIDLE : poolMaxIdle;
	}

	public void setPoolMaxIdle(int poolMaxIdle) {
		this.poolMaxIdle = poolMaxIdle;
	}

	public int getPoolMinIdle() {
		return poolMinIdle < 1 ? POOL_DEFAULT_MINIDLE : poolMinIdle;
	}

	public void setPoolMinIdle(int poolMinIdle) {
		this.poolMinIdle = poolMinIdle;
	}

	public boolean isWriteable() {
		// Matches the bound branch of createContextSource, so a writeable descriptor always has
		// credentials to bind with.
		return StringUtils.hasText(getUserDN()) && StringUtils.hasText(getUserPassword());
	}

	@Override
	public String toString() {
		// Shows only id, host and port; credentials and DNs are left out.
		StringBuffer sbf = new StringBuffer("LDAP连接");
		sbf.append("[");
		sbf.append("ID=").append(getId()).append(";");
		sbf.append("主机=").append(getHost()).append(";端口=").append(getPort());
		sbf.append("]");
		return sbf.toString();
	}

	public String getValidateDN() {
		return validateDN == null ? "" : validateDN;
	}

	public void setValidateDN(String validateDN) {
		this.validateDN = validateDN;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Accepts any instance of this object's runtime class, including subclasses.
		if (!ClassUtils.isAssignableValue(getClass(), obj))
			return false;
		LdapContextDescriptor other = (LdapContextDescriptor) obj;
		// Two descriptors with null ids compare equal, and every setting except id is ignored,
		// which keeps this consistent with hashCode.
		if (id == null) {
			if (other.getId() != null)
				return false;
		} else if (!id.equals(other.getId()))
			return false;
		return true;
	}

}
