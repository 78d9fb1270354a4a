/*
 * Keeps one Spring LDAP context source per registered LDAP descriptor and hands out sources or
 * live directory contexts, looked up by descriptor or identifier. The overridden descriptor hooks
 * build a source with LdapContextDescriptor.createContextSource and store it in ldapContextPoolMap
 * under the descriptor's id, or drop it on removal. Existence checks go through the base class's
 * descriptor registry rather than the map. validateDescriptor checks the settings, then opens and
 * closes a trial connection. afterPropertiesSet points the JVM's SSL trust store at the configured
 * or default CA file.
 */
package com.lornelix.dits.ldap;

import com.lornelix.dits.AbstractConfigurableDescriptorManager;
import com.lornelix.dits.log.Log;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.directory.DirContext;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class LdapContextConfigurableManager extends AbstractConfigurableDescriptorManager<LdapContextDescriptor>
		implements ApplicationContextAware, ApplicationListener<ApplicationEvent>, LdapContextSourceProvider,
		LdapContextSourceManager, LdapContextProvider, InitializingBean {

	/**
	 * Path to the JRE's bundled CA store, used when caStoreLocation is blank; with java.home
	 * "/opt/jre" on Unix it is "/opt/jre/lib/security/cacerts".
	 */
	private static String defaultCaStore = new StringBuilder(System.getProperty("java.home")).append(File.separator).append("lib")
			.append(File.separator).append("security").append(File.separator).append("cacerts").toString();

	private String caStoreLocation;

	/**
	 * Context sources keyed by descriptor id; writes also lock on this, so creating a source and
	 * inserting it happen as one step.
	 */
	private Map<String, ContextSource> ldapContextPoolMap = Collections.synchronizedMap(new HashMap<String, ContextSource>(5));

	public String getCaStoreLocation() {
		return caStoreLocation;
	}

	public void setCaStoreLocation(String caStoreLocation) {
		this.caStoreLocation = caStoreLocation;
	}

	public Class<LdapContextDescriptor> getSupportClass() {
		return LdapContextDescriptor.class;
	}

	/**
	 * A second call with the same id replaces the earlier entry. If createContextSource throws,
	 * nothing is stored and the exception propagates to the caller.
	 */
	protected ContextSource doAddFactoryToPool(LdapContextDescriptor desc) {
		LdapContextSource lcs;
		synchronized (this) {
			lcs = desc.createContextSource();
			ldapContextPoolMap.put(desc.getId(), lcs);
		}
		Log.info(String.format("成功创建LDAP上下文池(%s)", desc.getId()));
		return lcs;
	}

	@Override
	protected void beforeRemoveDescriptor(LdapContextDescriptor descriptor) {
		synchronized (this) {
			ldapContextPoolMap.remove(descriptor.getId());
		}
		Log.info(String.format("完成LDAP上下文池(%s)关闭", descriptor.getId()));
	}

	@Override
	protected void postRemoveDescriptor(LdapContextDescriptor descriptor) {
	}

	@Override
	protected void beforeLoadConfiguredDescriptor(LdapContextDescriptor descriptor) {
		doAddFactoryToPool(descriptor);
	}

	@Override
	protected Properties beforeAddDescriptor(LdapContextDescriptor descriptor) {
		// The source is registered before the settings are copied, so a descriptor whose source
		// cannot be built yields no properties. All values are strings: numbers and booleans go
		// through toString, and the pool sizes come from getters that fall back to defaults below
		// 1.
		doAddFactoryToPool(descriptor);
		Properties props = new Properties();
		props.setProperty("host", descriptor.getHost());
		props.setProperty("port", Integer.valueOf(descriptor.getPort()).toString());
		props.setProperty("conntectType", descriptor.getConntectType().name());
		props.setProperty("baseDN", descriptor.getBaseDN());
		props.setProperty("authenticationType", descriptor.getAuthenticationType().name());
		props.setProperty("userDN", descriptor.getUserDN());
		props.setProperty("userPassword", descriptor.getUserPassword());
		props.setProperty("validateDN", descriptor.getValidateDN());
		props.setProperty("title", descriptor.getTitle());
		props.setProperty("description", descriptor.getDescription());
		props.setProperty("poolMaxActive", Integer.valueOf(descriptor.getPoolMaxActive()).toString());
		props.setProperty("poolMaxIdle", Integer.valueOf(descriptor.getPoolMaxIdle()).toString());
		props.setProperty("poolMinIdle", Integer.valueOf(descriptor.getPoolMinIdle()).toString());
		props.setProperty("pooled", Boolean.valueOf(descriptor.isPooled()).toString());
		props.setProperty("ordinal", Integer.valueOf(descriptor.getOrdinal()).toString());
		return props;
	}

	@Override
	protected void setupDescriptorIdentifier(LdapContextDescriptor descriptor, String id) {
		descriptor.setId(id);
	}

	@Override
	protected void validateDescriptor(LdapContextDescriptor descriptor) {
		Assert.notNull(descriptor.getConntectType(), "必须指定LDAP连接类型");
		Assert.hasText(descriptor.getHost(), "必须指定LDAP主机地址");
		Assert.isTrue(descriptor.getPort() > 0, "LDAP端口无效");
		// Simple binding needs both a user DN and a password; strong binding is refused; none
		// needs neither.
		if (descriptor.getAuthenticationType() == LdapBindAuthenticationType.simple) {
			Assert.hasText(descriptor.getUserDN(), "必须指定验证用户CN");
			Assert.hasText(descriptor.getUserPassword(), "必须指定验证用户密码");
		} else if (descriptor.getAuthenticationType() == LdapBindAuthenticationType.strong) {
			throw new IllegalArgumentException("暂时不支持srong类型验证。");
		}
		// At least one of baseDN, userDN and validateDN must be non-blank, so validateDN is needed
		// only when the other two are empty.
		Assert.isTrue(StringUtils.hasText(descriptor.getBaseDN()) || StringUtils.hasText(descriptor.getUserDN()) || StringUtils.hasText(descriptor.getValidateDN()), "连接参数为设置baseDN或者userDN时必须设定validateDN");
		// TLS is refused only in that same case; TLS with a base or user DN passes this step.
		if (!StringUtils.hasText(descriptor.getBaseDN()) && !StringUtils.hasText(descriptor.getUserDN())) {
			if (descriptor.getConntectType() == LdapConntectType.tls) {
				throw new IllegalArgumentException("暂时不支持TLS安全连接");
			}
		}

		// open a test connection to check the settings
		DirContext ctx = null;
		// The trial source is separate from the pooled one and is thrown away. Writeable
		// descriptors are tested with a read-write context, others read-only. Any failure,
		// including one raised while building the source, becomes an IllegalArgumentException with
		// the original message.
		try {
			LdapContextSource lcs = descriptor.createContextSource();
			if (descriptor.isWriteable()) {
				ctx = lcs.getReadWriteContext();
			} else {
				ctx = lcs.getReadOnlyContext();
			}
		} catch (Throwable e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		} finally {
			if (ctx != null) {
				// Close errors are swallowed so they cannot mask the outcome of the check.
				try {
					ctx.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	@Override
	protected String resolveDescriptorIdentifier(LdapContextDescriptor descriptor) {
		String id = StringUtils.hasText(descriptor.getId()) ? descriptor.getId() : descriptor.getLdapProviderURL();
		return id.replaceAll(":", "-").replaceAll("\\/", ".").replace("=", "_").replace(",", "~");
	}

	@Override
	public ContextSource addLdapContextSource(LdapContextDescriptor descriptor) {
		return getLdapContextSource(addDescriptor(descriptor));
	}

	@Override
	public void removeLdapContextDataSource(LdapContextDescriptor descriptor) {
		removeDescriptor(descriptor);
	}

	@Override
	public void removeLdapContextDataSource(String id) {
		removeDescriptor(id);
	}

	@Override
	public ContextSource getLdapContextSource(LdapContextDescriptor desc) throws RuntimeException {
		// The resolved identifier must equal the id the source was stored under for the lookup to
		// succeed.
		return getLdapContextSource(resolveDescriptorIdentifier(desc));
	}

	@Override
	public ContextSource getLdapContextSource(String id) throws RuntimeException {
		// Presence is judged by the descriptor registry, not the map; an unknown id raises
		// IllegalArgumentException.
		if (!hasLdapContextSource(id)) {
			throw new IllegalArgumentException(String.format("找不到Ldap上下文池(%s)", id));
		}
		return ldapContextPoolMap.get(id);
	}

	@Override
	public boolean hasLdapContextSource(LdapContextDescriptor desc) {
		return hasLdapContextSource(resolveDescriptorIdentifier(desc));
	}

	@Override
	public boolean hasLdapContextSource(String id) {
		return hasDescriptor(id);
	}

	@Override
	public DirContext getLdapContext(LdapContextDescriptor desc) throws RuntimeException {
		return getLdapContext(resolveDescriptorIdentifier(desc));
	}

	@Override
	public DirContext getLdapContext(String id) throws RuntimeException {
		Assert.isTrue(hasLdapContext(id));
		ContextSource pool = getLdapContextSource(id);
		LdapContextDescriptor desc = getDescriptor(id);
		// The caller owns the returned context and should close it; read-write is used only for
		// descriptors with both user DN and password.
		return desc.isWriteable() ? pool.getReadWriteContext() : pool.getReadOnlyContext();
	}

	@Override
	public boolean hasLdapContext(LdapContextDescriptor desc) {
		return hasDescriptor(desc);
	}

	@Override
	public boolean hasLdapContext(String id) {
		return hasDescriptor(id);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// A process-wide system property, so it reaches SSL use beyond LDAP; a blank or null
		// caStoreLocation falls back to defaultCaStore.
		System.setProperty("javax.net.ssl.trustStore", StringUtils.hasText(getCaStoreLocation()) ? getCaStoreLocation() : defaultCaStore);
	}
}
