package com.lornelix.dits.dsm;

/**
 * Gives the SQL for one database product. It returns statement arrays that create and drop the log
 * table and the insert, update and delete triggers on a table, plus single queries that validate a
 * connection and list schemas, tables, triggers and views.
 */
public interface DsmSQLProvider {

	String[] getDropMonitorLogSQLs(String monitorLogTableName);

	String[] getCreateMonitorLogSQLs(String monitorLogTableName);

	String[] getCreateInsertMonitorSQLs(String schemaName, String tableName, String dataIdColumn,
			String monitorLogTableName, String monitorLogNamespace);

	String[] getCreateUpdateMonitorSQLs(String schemaName, String tableName, String dataIdColumn,
			String monitorLogTableName, String monitorLogNamespace);

	String[] getCreateDeleteMonitorSQLs(String schemaName, String tableName, String dataIdColumn,
			String monitorLogTableName, String monitorLogNamespace);

	String[] getDropInsertMonitorSQLs(String schemaName, String tableName, String dataIdColumn,
			String monitorLogTableName, String monitorLogNamespace);

	String[] getDropUpdateMonitorSQLs(String schemaName, String tableName, String dataIdColumn,
			String monitorLogTableName, String monitorLogNamespace);

	String[] getDropDeleteMonitorSQLs(String schemaName, String tableName, String dataIdColumn,
			String monitorLogTableName, String monitorLogNamespace);

	String getConnectValidateSQL();

	String getReturnSchemasSQL();

	String getReturnTablesSQL();

	String getReturnTriggersSQL();

	String getReturnViewsSQL();

}
