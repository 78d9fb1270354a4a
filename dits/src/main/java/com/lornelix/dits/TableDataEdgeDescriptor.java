/*
 * Describes a table data edge: the data source, schema and table to read, the key columns that
 * identify each row, and a transform script; the setters let the descriptor be filled in after it
 * is built.
 */
package com.lornelix.dits;

import com.lornelix.dits.message.DataProperty;

/**
 * 数据库数据集成描述
 * 定义集成时库信息、抽取条件等信息
 * 
 * 
 */
public interface TableDataEdgeDescriptor extends DataEdgeDescriptor, TransformableEdgeDescriptor, Cloneable {
	
	/**
	 * 从该数据源名获取数据库数据
	 * 
	 * @return
	 */
	String getDataSourceName();
	
	/**
	 * 从该机构获取数据
	 * 
	 * @return
	 */
	String getSchemaName();
	
	/**
	 * 从该表获取数据
	 * 
	 * @return
	 */
	String getTableName();
	
	/**
	 * 发送数据表单数据时，将会使用此关键字主键作为标识
	 * 
	 * @return
	 */
	DataProperty getKeyColumn();
	
	/**
	 * 是否单主键
	 * 
	 * @return
	 */
	boolean isSingleKey();
	
	/**
	 * 是否复合主键
	 * 
	 * @return
	 */
	boolean isCompositeKey();
	
	/**
	 * 获取主键字段数组
	 * 
	 * @return
	 */
	DataProperty[] getKeyColumns();
	
	/**
	 * Returns the narrower type, so copies need no cast; the interface also extends Cloneable.
	 */
	TableDataEdgeDescriptor clone();

	void setKeyFields(String keyFields);
	
	String getKeyFields();
	
	String getKeyFieldNames();

	boolean isConversion();

	String getDescription();

	/**
	 * TransformableEdgeDescriptor also declares this method; an implementation supplies one method
	 * for both.
	 */
	String getTransformScript();

	void setTransformScript(String transformScript);

	void setDataSourceName(String dataSourceName);

	void setSchemaName(String schemaName);

	void setTableName(String tableName);

	void addKeyColumn(DataProperty keyColumn);

	void setKeyColumn(DataProperty keyColumn);

	void setKeyColumns(DataProperty[] keyColumns);

}
