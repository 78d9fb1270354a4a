/*
 * Runs LDAP subtree searches through Spring's LdapTemplate, either counting the matching entries
 * or turning each one into a map from DataProperty to a string value. The many getEntities
 * overloads lead to two workers: one returns every match, and the other returns a single page
 * using the server's paged-results control. Both workers build SearchControls from the requested
 * properties and map entries with EntityAttributesMapper. Each map then goes to a
 * MessageDataItemResultFilter, which is a no-op, a caller-supplied filter or one built from a
 * DataAction. A new LdapTemplate is created and initialized on every call, so calls share no
 * state.
 */
package com.lornelix.dits.utils;

import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.AttributesMapperCallbackHandler;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.NameClassPairCallbackHandler;
import org.springframework.ldap.core.support.CountNameClassPairCallbackHandler;
import org.springframework.util.Assert;

public class LdapUtils {

	public static final int MAX_PAGESIZE = 10000;

	/**
	 * Passes from and length on unchanged as the page index and page size of the paged search,
	 * after wrapping the action in DbUtils.DataActionAppendResultFilter.
	 */
	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			int from, int length, List<DataProperty> propertys, DataAction action) {
		return getEntities(ctx, parentDN, entityFilter, from, length, propertys,
				new DbUtils.DataActionAppendResultFilter(action));
	}

	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			int from, int length, List<DataProperty> propertys) {
		return getEntities(ctx, parentDN, entityFilter, from, length, propertys, MessageDataItemResultFilter.NOP);
	}

	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			int from, int length, List<DataProperty> propertys, MessageDataItemResultFilter filter) {
		Assert.notNull(ctx);
		Assert.hasText(parentDN);
		Assert.notEmpty(propertys);
		// The assertions make a null or empty list fail with IllegalArgumentException before
		// toArray is reached; the array overload then runs the paged search.
		return getEntities(ctx, parentDN, entityFilter, from, length, propertys.toArray(new DataProperty[0]), filter);
	}

	protected static SearchControls buildSearchControls(DataProperty[] propertys) {
		return buildSearchControls(propertys, false);
	}

	/**
	 * Always searches the whole subtree below the base DN. With resultUnLimited a count limit of 0
	 * is set, which JNDI treats as no limit; otherwise the SearchControls default is kept. Each
	 * property's name becomes a requested attribute, and a null or empty array asks for all
	 * attributes.
	 */
	protected static SearchControls buildSearchControls(DataProperty[] propertys, boolean resultUnLimited) {
		SearchControls cons = new SearchControls();
		cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
		if (resultUnLimited) {
			cons.setCountLimit(0);
		}
		if (propertys != null && propertys.length > 0) {
			List<String> atts = new ArrayList<String>(propertys.length);
			for (DataProperty property : propertys) {
				atts.add(property.getPropertyName());
			}
			cons.setReturningAttributes(atts.toArray(new String[0]));
		} else {
			cons.setReturningAttributes(null);
		}
		return cons;
	}

	/**
	 * Counts the entries matching the filter below parentDN without mapping them; the handler only
	 * tallies each name/class pair it is given, and the search has no count limit.
	 */
	public static int countEntities(ContextSource ctx, String parentDN, String entityFilter) {
		int result = 0;
		SearchControls cons = buildSearchControls(null, true);
		CountNameClassPairCallbackHandler tempHandler = new CountNameClassPairCallbackHandler();
		LdapTemplate ldaphelper = new LdapTemplate(ctx);
		try {
			// Runs the template's initialization check, and any failure there is rethrown as
			// IllegalArgumentException.
			ldaphelper.afterPropertiesSet();
		} catch (Throwable e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		ldaphelper.search(parentDN, entityFilter, cons, tempHandler);
		result += tempHandler.getNoOfRows();
		return result;
	}

	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			int pageIndex, int pageSize, DataProperty[] propertys, DataAction action) {
		return getEntities(ctx, parentDN, entityFilter, pageIndex, pageSize, propertys,
				new DbUtils.DataActionAppendResultFilter(action));
	}

	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			int pageIndex, int pageSize, DataProperty[] propertys) {
		return getEntities(ctx, parentDN, entityFilter, pageIndex, pageSize, propertys, MessageDataItemResultFilter.NOP);
	}

	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			int pageIndex, int pageSize, DataProperty[] propertys, MessageDataItemResultFilter filter) {
		Assert.notNull(ctx);
		Assert.hasText(parentDN);
		Assert.notEmpty(propertys);
		// Page indexes count from 0, and a page must hold at least one entry.
		Assert.isTrue(pageIndex >= 0);
		Assert.isTrue(pageSize > 0);
		SearchControls cons = buildSearchControls(propertys, true);
		EntityAttributesMapper attributesMapper = new EntityAttributesMapper(propertys, filter);
		AttributesMapperCallbackHandler tempHandler = new AttributesMapperCallbackHandler(attributesMapper);
		PagedResultsDirContextProcessor paged = new PagedResultsDirContextProcessor(pageSize);
		LdapTemplate ldaphelper = new LdapTemplate(ctx);
		try {
			ldaphelper.afterPropertiesSet();
		} catch (Throwable e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// This first search always fetches page 0 into tempHandler. If a later page was asked for,
		// these rows are still mapped and filtered, then dropped when tempHandler is replaced.
		ldaphelper.search(parentDN, entityFilter, cons, tempHandler, paged);
		if (pageIndex > 0) {
			// walk forward with the paging cookie, discarding pages before the requested one
			for (int i = 0; i < pageIndex; i++) {
				// If the requested page lies past the end of the results, the server sends no
				// cookie and this assertion throws IllegalArgumentException.
				Assert.isTrue(paged.hasMore());
				// Each page needs a new processor carrying the cookie from the previous response,
				// so reaching page N costs N+1 searches. For pageIndex 2 with pageSize 50, the
				// first search reads entries 1-50 and i=0 reads 51-100 into the void handler. Then
				// i=1 reads 101-150 into a fresh handler, and those are the rows returned.
				paged = new PagedResultsDirContextProcessor(pageSize, paged.getCookie());
				if (i < pageIndex - 1) {
					ldaphelper.search(parentDN, entityFilter, cons, VoidNameClassPairCallbackHandler.INSTANCE, paged);
				} else {
					// A new handler keeps the returned list to the requested page only, without
					// the rows of page 0.
					tempHandler = new AttributesMapperCallbackHandler(attributesMapper);
					ldaphelper.search(parentDN, entityFilter, cons, tempHandler, paged);
				}
			}
		}
		return tempHandler.getList();
	}

	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			List<DataProperty> propertys) {
		return getEntities(ctx, parentDN, entityFilter, propertys, MessageDataItemResultFilter.NOP);
	}

	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			List<DataProperty> propertys, DataAction action) {
		return getEntities(ctx, parentDN, entityFilter, propertys, new DbUtils.DataActionAppendResultFilter(action));
	}

	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			List<DataProperty> propertys, MessageDataItemResultFilter filter) {
		Assert.notNull(ctx);
		Assert.hasText(parentDN);
		Assert.notEmpty(propertys);
		return getEntities(ctx, parentDN, entityFilter, propertys.toArray(new DataProperty[0]), filter);
	}

	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			DataProperty[] propertys, DataAction action) {
		// Rejects a null action before it is wrapped in the filter.
		Assert.notNull(action);
		return getEntities(ctx, parentDN, entityFilter, propertys, new DbUtils.DataActionAppendResultFilter(action));
	}

	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			DataProperty[] propertys) {
		return getEntities(ctx, parentDN, entityFilter, propertys, MessageDataItemResultFilter.NOP);
	}

	/**
	 * Fetches every match in one search with no count limit and no paging, mapping each entry as
	 * it arrives.
	 */
	public static List<Map<DataProperty, String>> getEntities(ContextSource ctx, String parentDN, String entityFilter,
			DataProperty[] propertys, MessageDataItemResultFilter filter) {
		Assert.notNull(ctx);
		Assert.hasText(parentDN);
		Assert.notEmpty(propertys);
		SearchControls cons = buildSearchControls(propertys, true);
		EntityAttributesMapper attributesMapper = new EntityAttributesMapper(propertys, filter);
		AttributesMapperCallbackHandler tempHandler = new AttributesMapperCallbackHandler(attributesMapper);
		LdapTemplate ldaphelper = new LdapTemplate(ctx);
		try {
			ldaphelper.afterPropertiesSet();
		} catch (Throwable e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		ldaphelper.search(parentDN, entityFilter, cons, tempHandler);
		return tempHandler.getList();
	}

	/**
	 * Ignores every entry, so it is used to step over pages whose rows are not wanted. One shared
	 * INSTANCE is enough because the handler holds no state.
	 */
	protected static class VoidNameClassPairCallbackHandler implements NameClassPairCallbackHandler {
		public static VoidNameClassPairCallbackHandler INSTANCE = new VoidNameClassPairCallbackHandler();

		public void handleNameClassPair(NameClassPair nameclasspair) {
		}
	}

	/**
	 * Builds one map per LDAP entry, keyed by the requested properties, then lets the filter
	 * adjust that map in place.
	 */
	protected static class EntityAttributesMapper implements AttributesMapper {

		private final DataProperty[] properties;

		private final MessageDataItemResultFilter dataItemResultFilter;

		public EntityAttributesMapper(DataProperty[] properties, MessageDataItemResultFilter dataItemResultFilter) {
			this.properties = properties;
			this.dataItemResultFilter = dataItemResultFilter;
		}

		@Override
		public Object mapFromAttributes(Attributes attributes) throws NamingException {
			Map<DataProperty, String> result = null;
			if (properties != null && properties.length > 0) {
				result = new HashMap<DataProperty, String>(properties.length);
				for (DataProperty prop : properties) {
					// Attributes are looked up by property name. A property the entry lacks gets
					// no key in the map, rather than a null or empty value.
					Attribute att = attributes.get(prop.getPropertyName());
					if (att != null) {
						boolean appended = false;
						StringBuilder sbf = new StringBuilder();
						NamingEnumeration<?> objEnum = att.getAll();
						// Multi-valued attributes are joined with semicolons, so the values a and
						// b become "a;b", while a single value is stored as is.
						while (objEnum.hasMore()) {
							if (appended) {
								sbf.append(";");
							}
							appended = true;
							sbf.append(objEnum.next().toString());
						}
						result.put(prop, sbf.toString());
					}
				}
			} else {
				// With no properties the result is the immutable shared empty map, so a filter
				// that adds entries to it would throw UnsupportedOperationException.
				result = Collections.emptyMap();
			}
			// A null filter is allowed and simply skipped.
			if (dataItemResultFilter != null) {
				dataItemResultFilter.filter(result);
			}
			return result;
		}

	}

}
