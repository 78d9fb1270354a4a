/*
 * Stores one row of a message as an ordered DataProperty-to-String map and also exposes it as a
 * Map<String, String>. Each string key is turned into a new DataProperty on the way in and back
 * into its property name on the way out. The row's action is kept outside the map: an explicit
 * setAction wins, otherwise the owner header's default applies. The map view reports that action
 * under the DATA_ACTION key when no real value is stored there. Storage starts as the shared empty
 * map and becomes a LinkedHashMap on the first write.
 */
package com.lornelix.dits.message;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class BaseMessageDataItem extends AbstractMessageDataItem implements MessageDataItem,
		Map<String, String>, Cloneable {

	private static final long serialVersionUID = 8754807085539841743L;

	private DataAction dataAction;

	private Map<DataProperty, String> values = Collections.emptyMap();

	public BaseMessageDataItem(MessageEntity owner) {
		super(owner);
	}

	@Override
	public DataAction getAction() {
		// The fallback is read on every call, so a null action follows whatever header the owner
		// returns at that moment.
		return this.dataAction == null ? getOwner().getHeader().getDefaultAction() : this.dataAction;
	}

	@Override
	public void setAction(DataAction action) {
		this.dataAction = action;
	}

	protected Map<DataProperty, String> getRawValues() {
		if (this.values == Collections.EMPTY_MAP)
			this.values = new java.util.LinkedHashMap<DataProperty, String>();
		return this.values;
	}

	public Map<DataProperty, String> getValues() {
		// A read-only view over the current map. A later write that swaps in a new map (the first
		// put, setValues or clear) is not reflected in views taken before it.
		return Collections.unmodifiableMap(this.values);
	}

	public void setValues(Map<DataProperty, String> values) {
		// Null or empty input resets to the shared empty map; otherwise the entries are copied, so
		// the caller's map is not aliased.
		if (CollectionUtils.isEmpty(values))
			this.values = Collections.emptyMap();
		else
			this.values = new java.util.LinkedHashMap<DataProperty, String>(values);
	}

	public boolean hasValues() {
		return !CollectionUtils.isEmpty(this.values);
	}

	public String putValue(DataProperty column, String value) {
		Assert.notNull(column);
		// Null, empty or whitespace-only values are stored as "": for example, putValue(col, "  ")
		// stores an empty string. putAll does not apply this rule.
		if (!StringUtils.hasText(value))
			value = "";
		return this.getRawValues().put(column, value);
	}

	public String putValue(String columnName, String value) {
		return putValue(new DataProperty(columnName), value);
	}

	public String removeValue(DataProperty column) {
		// Returns "" rather than null when nothing is stored, unlike remove(Object), which returns
		// null in that case.
		if (CollectionUtils.isEmpty(this.values))
			return "";
		return this.values.remove(column);
	}

	public String removeValue(String columnName) {
		return removeValue(new DataProperty(columnName));
	}

	@Override
	public boolean isEmpty() {
		// size and isEmpty count only stored values, while keySet and entrySet always include the
		// action key. An item with no values therefore has size 0 but a one-element keySet.
		return this.values.isEmpty();
	}

	@Override
	public boolean containsKey(Object obj) {
		// The lookup builds a new DataProperty from the key's toString(), so it depends on
		// DataProperty equality matching that name; a null key is reported as absent.
		return obj == null ? false : this.values.containsKey(new DataProperty(obj.toString()));
	}

	@Override
	public boolean containsValue(Object value) {
		return this.values.containsValue(value);
	}

	@Override
	public String get(Object obj) {
		DataProperty property = obj == null ? null : new DataProperty(obj.toString());
		String result = obj == null ? null : this.values.get(property);
		// A missing DATA_ACTION value is served from getAction(). For example, with no stored
		// action and a header default X, get of that key returns X's name.
		if (result == null && ObjectUtils.nullSafeEquals(property, DataProperty.DATA_ACTION)) {
			result = getAction().name();
		}
		return result;
	}

	@Override
	public void clear() {
		// Resets to the shared empty map instead of clearing in place, so earlier getValues views
		// keep the old entries.
		if (!CollectionUtils.isEmpty(this.values))
			this.values = Collections.emptyMap();
	}

	@Override
	public Set<String> keySet() {
		Set<String> resultKeySet = new java.util.LinkedHashSet<String>();
		if (hasValues()) {
			for (DataProperty cln : this.values.keySet()) {
				resultKeySet.add(cln.getPropertyName());
			}
		}
		// Added even when there are no values; the LinkedHashSet order is lost because a HashSet
		// copy is returned.
		resultKeySet.add(DataProperty.DATA_ACTION.getPropertyName());
		return new java.util.HashSet<String>(resultKeySet);
	}

	@Override
	public Set<java.util.Map.Entry<String, String>> entrySet() {
		Set<java.util.Map.Entry<String, String>> resultEntrySet = new java.util.LinkedHashSet<java.util.Map.Entry<String, String>>();
		boolean appendActionEntry = true;
		if (hasValues()) {
			for (Map.Entry<DataProperty, String> clnEntry : values.entrySet()) {
				// A stored DATA_ACTION value suppresses the synthetic entry, so the key appears
				// only once.
				if (ObjectUtils.nullSafeEquals(clnEntry.getKey(), DataProperty.DATA_ACTION)) {
					appendActionEntry = false;
				}
				ColumnMapEntry entry = new ColumnMapEntry(clnEntry);
				resultEntrySet.add(entry);
			}
		}
		if (appendActionEntry) {
			// A synthetic entry computed on each read; setValue ignores its argument and only
			// returns the current action name.
			resultEntrySet.add(new Map.Entry<String, String>() {

				@Override
				public String getKey() {
					return DataProperty.DATA_ACTION.getPropertyName();
				}

				@Override
				public String getValue() {
					return BaseMessageDataItem.this.getAction().name();
				}

				@Override
				public String setValue(String value) {
					return BaseMessageDataItem.this.getAction().name();
				}
			});
		}
		return resultEntrySet;
	}

	/**
	 * @param key
	 *            字段名称
	 * @param value
	 *            字段值
	 */
	@Override
	public String put(String key, String value) {
		return putValue(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> map) {
		// A null or empty map is ignored. Values are stored as given, without the blank-to-empty
		// conversion that putValue applies.
		if (CollectionUtils.isEmpty(map)) {
			return;
		}
		// The empty-map sentinel rejects put, so a LinkedHashMap is installed first; replacing an
		// already empty LinkedHashMap loses nothing.
		if (!hasValues()) {
			this.values = new LinkedHashMap<DataProperty, String>();
		}
		for (Map.Entry<? extends String, ? extends String> entry : map.entrySet()) {
			this.values.put(new DataProperty(entry.getKey()), entry.getValue());
		}
	}

	@Override
	public int size() {
		return this.values.size();
	}

	@Override
	public String remove(Object obj) {
		if (!hasValues())
			return null;
		return this.values.remove(obj == null ? null : new DataProperty(obj.toString()));
	}

	@Override
	public Collection<String> values() {
		return this.values.values();
	}

	@Override
	public BaseMessageDataItem clone() {
		BaseMessageDataItem bdi = null;
		try {
			bdi = (BaseMessageDataItem) super.clone();
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
		// The parent clone already copied the parent and child lists. Here the map is copied
		// unless it is the shared empty sentinel, so puts on the copy do not reach the original.
		if (bdi.values != Collections.EMPTY_MAP) {
			bdi.values = new java.util.LinkedHashMap<DataProperty, String>(bdi.values);
		}
		return bdi;
	}

	@Override
	public String toString() {
		return "row [action=" + getAction() + ", fields=" + getValues() + ", pks={"
				+ Arrays.toString(getParents()) + "}, childs==" + Arrays.toString(getChilds()) + "}]";
	}

	/**
	 * 字段项
	 * 
	 */
	private static class ColumnMapEntry implements Map.Entry<String, String> {

		/**
		 * The wrapped backing entry: setValue writes through to the item's map, and equality and
		 * hashing delegate to it.
		 */
		private final Map.Entry<DataProperty, String> fEntry;

		public ColumnMapEntry(Map.Entry<DataProperty, String> fEntry) {
			this.fEntry = fEntry;
		}

		@Override
		public String getKey() {
			return this.fEntry.getKey().getPropertyName();
		}

		@Override
		public String getValue() {
			return this.fEntry.getValue();
		}

		@Override
		public String setValue(String value) {
			return this.fEntry.setValue(value);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.fEntry == null) ? 0 : this.fEntry.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ColumnMapEntry other = (ColumnMapEntry) obj;
			if (this.fEntry == null) {
				if (other.fEntry != null)
					return false;
			} else if (!this.fEntry.equals(other.fEntry))
				return false;
			return true;
		}

	}

}
