/*
 * Describes a database table as an integration data edge: data source, schema and table names, a
 * transform script and an ordered list of key columns. Key columns can be given as a string of
 * name=type pairs separated by ';', where type is a java.sql.Types code that defaults to VARCHAR.
 * getKeyFields writes the list back in that same form. When the object is a Spring bean, its id is
 * the bean name, and clone gives the copy its own key column list.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.AbstractDataEdgeDescriptor;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.TableDataEdgeDescriptor;
import com.lornelix.dits.message.DataProperty;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 数据库表类型数据集成描述符
 * 
 * <p>
 * 对于数据库表数据进行数据广播、集成等操作时，必须设定数据库数据源名称、数据表名称等参数
 * </p>
 */
@SuppressWarnings("serial")
public class BaseTableDataEdgeDescriptor extends
		AbstractDataEdgeDescriptor implements DataEdgeDescriptor,
		TableDataEdgeDescriptor, Cloneable, BeanNameAware {

	private String id;

	private String transformScript;

	private String datasourceName;

	private String schemaName;

	private String tableName;

	/**
	 * Null means no key columns, and every reader below treats null and an empty list alike.
	 */
	private List<DataProperty> keyColumns = null;
	
	private String transformScriptPath;

	@Override
	public String getTransformScript() {
		return transformScript;
	}

	@Override
	public void setTransformScript(String transformScript) {
		this.transformScript = transformScript;
	}

	@Override
	public String getDataSourceName() {
		return datasourceName;
	}

	@Override
	public void setDataSourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	@Override
	public String getSchemaName() {
		return schemaName;
	}

	@Override
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public void addKeyColumn(DataProperty keyColumn) {
		Assert.notNull(keyColumn);
		// Creates the list lazily. A column equal to one already present is skipped, so the first
		// occurrence keeps its position.
		if (this.keyColumns == null) {
			this.keyColumns = new LinkedList<DataProperty>();
			this.keyColumns.add(keyColumn);
		} else if (!this.keyColumns.contains(keyColumn)) {
			this.keyColumns.add(keyColumn);
		}
	}

	@Override
	public void setKeyFields(String keyFields) {
		Assert.hasText(keyFields, "必须设置主键字段");

		// Example: "ID=4;CODE=" yields ID with type 4 and CODE with VARCHAR, because CODE has an
		// empty type. A non-numeric type also falls back to VARCHAR. Columns are added to any
		// existing ones, not replacing them.
		String[] keys = keyFields.split(";");
		Properties keyProps = StringUtils.splitArrayElementsIntoProperties(keys, "=");
		// Properties is a hash table, so columns are added in its key order rather than their
		// order in the string, and a repeated name keeps only its last type.
		for (Object oc : keyProps.keySet()) {
			String clnName = oc.toString();
			int keyType = Types.VARCHAR;
			if (StringUtils.hasText(keyProps.getProperty(clnName))) {
				try {
					keyType = Integer.parseInt(keyProps.getProperty(clnName));
				} catch (NumberFormatException e) {
				}
			}
			addKeyColumn(new DataProperty(clnName, keyType));
		}
	}

	@Override
	public String getKeyFields() {
		// Produces "name=type" entries joined by ';', the form setKeyFields reads, or an empty
		// string when there are no key columns.
		StringBuffer buffer = new StringBuffer();
		boolean append = false;
		for (DataProperty cln : getKeyColumns()) {
			if (append) {
				buffer.append(";");
			}
			append = true;
			buffer.append(cln.getPropertyName()).append("=").append(cln.getValueType());
		}
		return buffer.toString();
	}

	@Override
	public String getKeyFieldNames() {
		StringBuffer buffer = new StringBuffer();
		boolean append = false;
		for (DataProperty cln : getKeyColumns()) {
			if (append) {
				buffer.append(";");
			}
			append = true;
			buffer.append(cln.getPropertyName());
		}
		return buffer.toString();
	}

	@Override
	public DataProperty getKeyColumn() {
		if (keyColumns == null || keyColumns.size() == 0) {
			return null;
		}
		// The first column is the one added earliest, or the first of the array given to
		// setKeyColumns.
		return keyColumns.get(0);
	}

	@Override
	public void setKeyColumn(DataProperty cln) {
		Assert.notNull(cln);
		// Drops all current key columns, so the descriptor ends with exactly this one.
		clearKeyColumns();
		addKeyColumn(cln);
	}
	
	protected void clearKeyColumns() {
		this.keyColumns = null;
	}

	@Override
	public boolean isSingleKey() {
		if (keyColumns == null || keyColumns.size() == 0) {
			return false;
		}
		return keyColumns.size() == 1;
	}

	@Override
	public boolean isCompositeKey() {
		if (keyColumns == null || keyColumns.size() == 0) {
			return false;
		}
		return keyColumns.size() > 1;
	}

	@Override
	public DataProperty[] getKeyColumns() {
		if (keyColumns == null || keyColumns.size() == 0) {
			return new DataProperty[0];
		}
		return keyColumns.toArray(new DataProperty[0]);
	}
	
	@Override
	public void setKeyColumns(DataProperty[] keyColumns) {
		// Copies the array into a new list, so later changes to the caller's array do not reach
		// the descriptor; duplicates are not filtered, unlike addKeyColumn.
		this.keyColumns = new ArrayList<DataProperty>(Arrays.asList(keyColumns));
	}
	
	@Override
	public BaseTableDataEdgeDescriptor clone() {
		// super.clone copies fields shallowly, so the key list is replaced with a new one that the
		// clone can change alone; the DataProperty objects themselves stay shared, and an empty
		// list becomes null.
		BaseTableDataEdgeDescriptor clone = (BaseTableDataEdgeDescriptor) super.clone();
		clone.keyColumns = null;
		if (this.keyColumns != null && this.keyColumns.size() > 0) {
			clone.keyColumns = new ArrayList<DataProperty>(this.keyColumns);
		}
		return clone;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void setBeanName(String beanName) {
		// Spring calls this with the bean name, which replaces any id set earlier through setId.
		this.setId(beanName);
	}

	public String getTransformScriptPath() {
		return transformScriptPath;
	}

	public void setTransformScriptPath(String transformScriptPath) {
		this.transformScriptPath = transformScriptPath;
	}

	@Override
	public String toString() {
		return "数据表集成描述符 [id=" + id + ", datasourceName=" + datasourceName
				+ ", schemaName=" + schemaName + ", tableName=" + tableName
				+ ", keyColumns=" + keyColumns + ", transformScriptPath="
				+ transformScriptPath + "]";
	}
	
}
