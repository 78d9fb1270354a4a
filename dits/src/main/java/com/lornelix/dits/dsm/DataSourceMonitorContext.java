/*
 * Supplies a monitor task with everything it needs for one data source: the DataSource itself, the
 * change-log table and its namespace, the edge descriptors for a schema and table, and the
 * receiver for changed rows.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.TableDataEdgeDescriptor;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public interface DataSourceMonitorContext {

	/**
	 * 获取数据源
	 */
	public DataSource getDataSource();
	
	public String getMonitorLogNS();
	
	public String getMonitorLogTable();
	
	public TableDataEdgeDescriptor[] getEdgeDescriptor(String schema, String tableName);
	
	public void processMonitorData(TableDataEdgeDescriptor descriptor, DataAction action, List<Map<DataProperty, String>> rows);
}
