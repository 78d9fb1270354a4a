/*
 * Declares the SQL a database-specific implementation supplies: String[] batches to create or drop
 * a monitor log table. Also per-table batches to create or drop insert, update and delete monitors
 * from a table, data-id column, trigger name, log table and namespace. Plus single queries for
 * validating a connection and listing schemas, tables, triggers and views.
 */
package com.lornelix.dits.dsm;

public interface DsmSQLProvider {

	String[] getDropMonitorLogSQLs(String monitorLogTableName);

	String[] getCreateMonitorLogSQLs(String monitorLogTableName);

	String[] getCreateInsertMonitorSQLs(String tableName, String dataIdColumn, String triggerName,
			String monitorLogTableName, String monitorLogNamespace);

	String[] getCreateUpdateMonitorSQLs(String tableName, String dataIdColumn, String triggerName,
			String monitorLogTableName, String monitorLogNamespace);

	String[] getCreateDeleteMonitorSQLs(String tableName, String dataIdColumn, String triggerName,
			String monitorLogTableName, String monitorLogNamespace);

	String[] getDropInsertMonitorSQLs(String tableName, String dataIdColumn, String triggerName,
			String monitorLogTableName, String monitorLogNamespace);

	String[] getDropUpdateMonitorSQLs(String tableName, String dataIdColumn, String triggerName,
			String monitorLogTableName, String monitorLogNamespace);

	String[] getDropDeleteMonitorSQLs(String tableName, String dataIdColumn, String triggerName,
			String monitorLogTableName, String monitorLogNamespace);

	String getConnectValidateSQL();

	String getReturnSchemasSQL();

	String getReturnTablesSQL();

	String getReturnTriggersSQL();

	String getReturnViewsSQL();

}
