/*
 * Wraps JDBC metadata access and Spring transaction handling for table-level work on a DataSource.
 * It reads schema, table, view and column names, counts and fetches rows as maps from DataProperty
 * to string, and inserts, updates or deletes one row by key. The query and write methods run
 * through executeInTransaction, which takes its PlatformTransactionManager from a static map
 * holding one manager per DataSource; reads use executeInReadonly and the single write uses
 * PROPAGATION_REQUIRED. SQL is built as strings: schema and table are joined by
 * packSchemaTableName, and values are bound as ? parameters after conversion by SQLTypeUtils. Row
 * maps come from TableColumnMapMapper, and a MessageDataItemResultFilter may then change each map,
 * as DataActionAppendResultFilter does by adding the DATA_ACTION entry that saveRecordToTable
 * leaves out of an INSERT.
 */
package com.lornelix.dits.utils;

import com.lornelix.dits.log.Log;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 
 * @description: 数据库工具类
 * 
 */
public class DbUtils {

	/**
	 * 全局事务管理器
	 */
	private final static ConcurrentHashMap<DataSource, PlatformTransactionManager> globalTransactionManagers = new ConcurrentHashMap<DataSource, PlatformTransactionManager>(
			5);

	/**
	 * 获取数据库的事务管理器
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @return PlatformTransactionManager
	 */
	public static PlatformTransactionManager resolveTransactionManager(DataSource ds) {
		// Returns the manager cached for ds in the static globalTransactionManagers map, whose
		// entries stay until removeTransactionManager drops them. On a miss a new
		// DataSourceTransactionManager is built and offered to the map, so concurrent callers for
		// the same DataSource end up sharing one manager.
		Assert.notNull(ds);
		PlatformTransactionManager txmanager = globalTransactionManagers.get(ds);
		if (globalTransactionManagers.containsKey(ds)) {
			txmanager = globalTransactionManagers.get(ds);
		} else {
			DataSourceTransactionManager dtxMgr = new DataSourceTransactionManager(ds);
			// putIfAbsent returns null when this thread's manager was stored, and returns the
			// manager already stored when another thread got there first; that stored one is then
			// used.
			txmanager = globalTransactionManagers.putIfAbsent(ds, dtxMgr);
			if (txmanager == null) {
				txmanager = dtxMgr;
			}
		}
		return txmanager;
	}

	/**
	 * 移除数据库的事务管理器
	 * 
	 * @param ds
	 *            DataSource 数据源
	 */
	public static void removeTransactionManager(DataSource ds) {
		// Only the cache entry is dropped; the next resolveTransactionManager call for ds builds a
		// fresh manager.
		Assert.notNull(ds);
		globalTransactionManagers.remove(ds);
	}

	/**
	 * 获取数据源类型
	 * 
	 * @param conn
	 *            数据连接
	 * @return 成功返回数据库名称，失败抛出异常
	 */
	public static String getDatabaseProduceName(Connection conn) {
		Assert.notNull(conn);
		try {
			// A closed connection is rejected before metadata is read. Any SQLException is
			// rethrown as IllegalStateException carrying the driver message and cause.
			if (conn.isClosed()) {
				throw new IllegalStateException("Connection is closed.");
			}
			// The result is the product name and the version joined by a hyphen, shaped like
			// "Name-1.2".
			return conn.getMetaData().getDatabaseProductName() + "-" + conn.getMetaData().getDatabaseProductVersion();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * 获取数据源类型
	 * 
	 * @param ds
	 *            数据源
	 * @return 成功返回数据库名称，失败抛出异常
	 */
	public static String getDatabaseProduceName(DataSource ds) {
		Assert.notNull(ds);
		// DataSourceUtils returns the connection bound to the current Spring transaction if there
		// is one, and the finally block releases it the same way. A transaction-bound connection
		// therefore stays open for its owner, while a fresh one is closed.
		Connection conn = DataSourceUtils.getConnection(ds);
		try {
			return getDatabaseProduceName(conn);
		} finally {
			DataSourceUtils.releaseConnection(conn, ds);
		}
	}

	/**
	 * 获取数据库中所有的用户列表
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @return String[] 没有Schema时返回长度为0的数组
	 */
	public static String[] getSchemaNames(final DataSource ds) {
		Assert.notNull(ds);
		// Runs under executeInReadonly. The schema result set is read by column 1, blank names are
		// skipped and the others trimmed, and an empty list becomes a zero-length array.
		return executeInReadonly(ds, new ReturnExecutionCallback<String[]>() {

			@Override
			public String[] callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				List<String> schemaNames = jdbcHelper.execute(new ConnectionCallback<List<String>>() {
					public List<String> doInConnection(Connection connection) throws SQLException, DataAccessException {
						DatabaseMetaData dbmetadata = connection.getMetaData();
						ResultSet resultSet = dbmetadata.getSchemas();
						List<String> returnSchemas = new LinkedList<String>();
						try {
							while (resultSet.next()) {
								String schemaName = resultSet.getString(1);
								if (StringUtils.hasText(schemaName)) {
									returnSchemas.add(schemaName.trim());
								}
							}
						} finally {
							// The result set is closed in finally, so it is released even when
							// reading a row throws.
							JdbcUtils.closeResultSet(resultSet);
						}
						return returnSchemas;
					}
				});
				return schemaNames.toArray(new String[0]);
			}
		});
	}

	/**
	 * 组装SCHEMA和TABLE名称返回书写格式SCHEMA.TABLE，SCHEMA为空时返回原样TABLE返回<br>
	 * 开发者需要保证SCHEMA必须和TABLE名称合法
	 * 
	 * @param schema
	 *            String SCHEMA名称
	 * @param tableName
	 *            String TABLE名称
	 * @return String
	 */
	public static String packSchemaTableName(String schema, String tableName) {
		Assert.notNull(tableName);
		// Only the schema is trimmed, and only when it has text; the table name goes in as given.
		// Example: schema " HR " and table "EMP" give "HR.EMP", while a null or blank schema gives
		// "EMP".
		return StringUtils.hasText(schema) ? schema.trim() + "." + tableName : tableName;
	}

	/**
	 * 判断当前数据源中存在TABLE名称对象,不指定用户时搜索所有用户
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param objectName
	 *            String 数据表名
	 * @return boolean 存在返回true
	 */
	public static boolean hasTableName(DataSource ds, String objectName) {
		// A null schema makes the three-argument form search all schemas with the "%" pattern.
		return hasTableName(ds, null, objectName);
	}

	/**
	 * 判断当前数据源中存在TABLE名称对象
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param schemaName
	 *            String 用户名
	 * @param objectName
	 *            String 数据表名
	 * @return boolean 存在返回true
	 */
	public static boolean hasTableName(final DataSource ds, final String schemaName, final String objectName) {
		Assert.notNull(ds);
		return executeInReadonly(ds, new ReturnExecutionCallback<Boolean>() {

			public Boolean callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				return jdbcHelper.execute(new ConnectionCallback<Boolean>() {

					@Override
					public Boolean doInConnection(Connection connection) throws SQLException, DataAccessException {

						DatabaseMetaData dbmetadata = connection.getMetaData();
						// getTables treats the schema and name arguments as patterns, so "_" and
						// "%" in objectName match other characters as well. The catalog is not
						// narrowed, and rows of both type TABLE and type VIEW count.
						ResultSet tableResult = dbmetadata.getTables(null,
								StringUtils.hasText(schemaName) ? schemaName : "%", objectName,
								new String[] { "TABLE", "VIEW" });

						try {
							// Returns true as soon as one matching row exists; the rows themselves
							// are not read.
							return tableResult.next();
						} finally {
							JdbcUtils.closeResultSet(tableResult);
						}
					}
				});
			}
		}).booleanValue();
	}

	/**
	 * 获取用户下面所有表名
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param schemaName
	 *            String 用户名
	 * @return String[] 数据表名
	 */
	public static String[] getTableNames(final DataSource ds, final String schemaName) {
		Assert.notNull(ds);
		return executeInReadonly(ds, new ReturnExecutionCallback<String[]>() {

			public String[] callback() {

				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);

				List<String> tableNames = jdbcHelper.execute(new ConnectionCallback<List<String>>() {

					@Override
					public List<String> doInConnection(Connection connection) throws SQLException, DataAccessException {

						DatabaseMetaData dbmetadata = connection.getMetaData();
						// schemaName is passed unchanged as a schema pattern, so null leaves the
						// schema out of the search. Only rows of type TABLE come back.
						ResultSet tableResult = dbmetadata.getTables(null, schemaName, "%", new String[] { "TABLE" });

						List<String> tNames = new LinkedList<String>();
						try {
							while (tableResult.next()) {
								// Names are read from the TABLE_NAME column, trimmed, and blank
								// ones dropped.
								String tbn = tableResult.getString("TABLE_NAME");
								if (StringUtils.hasText(tbn)) {
									tbn = tbn.trim();
									tNames.add(tbn);
								}
							}
						} finally {
							JdbcUtils.closeResultSet(tableResult);
						}
						return tNames;
					}
				});

				return tableNames.toArray(new String[0]);
			}
		});
	}

	/**
	 * 获取用户下面所有视图名
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param schemaName
	 *            String 用户名
	 * @return String[] 数据视图名
	 */
	public static String[] getViewNames(final DataSource ds, final String schemaName) {
		Assert.notNull(ds);
		return executeInReadonly(ds, new ReturnExecutionCallback<String[]>() {

			public String[] callback() {

				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);

				List<String> tableNames = jdbcHelper.execute(new ConnectionCallback<List<String>>() {

					@Override
					public List<String> doInConnection(Connection connection) throws SQLException, DataAccessException {

						DatabaseMetaData dbmetadata = connection.getMetaData();
						// Same search and name handling as getTableNames, restricted to type VIEW.
						ResultSet tableResult = dbmetadata.getTables(null, schemaName, "%", new String[] { "VIEW" });

						List<String> tNames = new LinkedList<String>();
						try {
							while (tableResult.next()) {
								String tbn = tableResult.getString("TABLE_NAME");
								if (StringUtils.hasText(tbn)) {
									tbn = tbn.trim();
									tNames.add(tbn);
								}
							}
						} finally {
							JdbcUtils.closeResultSet(tableResult);
						}
						return tNames;
					}
				});
				return tableNames.toArray(new String[0]);
			}
		});
	}

	/**
	 * 获取指定表中的字段
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param schemaName
	 *            String 用户名
	 * @param tableName
	 *            String 表名
	 * @return DataProperty[] 字段
	 */
	public static DataProperty[] getTableColumns(final DataSource ds, final String schemaName, final String tableName) {
		Assert.notNull(ds);
		// A blank table name fails here with the given message, before any connection is taken.
		Assert.hasText(tableName, "未指定数据表名称");
		return executeInReadonly(ds, new ReturnExecutionCallback<DataProperty[]>() {
			public DataProperty[] callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				List<DataProperty> columnNames = jdbcHelper.execute(new ConnectionCallback<List<DataProperty>>() {
					@Override
					public List<DataProperty> doInConnection(Connection connection) throws SQLException,
							DataAccessException {
						DatabaseMetaData dbmetadata = connection.getMetaData();
						// Columns come first from the driver's getColumns metadata, with type from
						// DATA_TYPE and size from COLUMN_SIZE. Names are kept as the driver
						// reports them.
						ResultSet cResult = dbmetadata.getColumns(null, schemaName, tableName, "%");
						List<DataProperty> cNames = new LinkedList<DataProperty>();
						try {
							while (cResult.next()) {
								String cln = cResult.getString("COLUMN_NAME");
								int columnType = cResult.getInt("DATA_TYPE");
								int columnSize = cResult.getInt("COLUMN_SIZE");
								if (StringUtils.hasText(cln)) {
									cNames.add(new DataProperty(cln, columnType, columnSize));
								}
							}
						} finally {
							JdbcUtils.closeResultSet(cResult);
						}
						return cNames;
					}
				});
				// When the metadata yields no columns, a "select * from" statement for the packed
				// name is prepared as a callable statement and its ResultSetMetaData read instead.
				// On this path the size comes from getColumnDisplaySize rather than COLUMN_SIZE.
				if (columnNames.size() == 0) {
					columnNames = jdbcHelper.execute(String.format("select * from %s",
							packSchemaTableName(schemaName, tableName)),
							new CallableStatementCallback<List<DataProperty>>() {
								public List<DataProperty> doInCallableStatement(CallableStatement callablestatement)
										throws SQLException, DataAccessException {
									ResultSetMetaData metadata = callablestatement.getMetaData();
									List<DataProperty> cNames = new LinkedList<DataProperty>();
									// JDBC column indexes are 1-based, so the loop runs from 1
									// through getColumnCount().
									for (int i = 1; i < metadata.getColumnCount() + 1; i++) {
										String cln = metadata.getColumnName(i);
										int columnType = metadata.getColumnType(i);
										int columnSize = metadata.getColumnDisplaySize(i);
										if (StringUtils.hasText(cln)) {
											cNames.add(new DataProperty(cln, columnType, columnSize));
										}
									}
									return cNames;
								}

							});
				}
				return columnNames.toArray(new DataProperty[0]);
			}
		});
	}
	
	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyMap
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, Map<DataProperty, String> keyMap) {
		// Delegates with the NOP filter and with notFoundPackKeys false, so a key that is not
		// found gives an empty list.
		return getTableRecordsByKey(ds, schemaName, tableName, keyMap, MessageDataItemResultFilter.NOP);
	}
	
	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyMap
	 * @param action
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, Map<DataProperty, String> keyMap, DataAction action) {
		// DataActionAppendResultFilter adds the action to each returned row as the DATA_ACTION
		// entry; a null action fails in that filter's constructor.
		return getTableRecordsByKey(ds, schemaName, tableName, keyMap, new DataActionAppendResultFilter(action));
	}
	
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, Map<DataProperty, String> keyMap, boolean notFoundPackKeys) {
		// Lets the caller ask for the placeholder row when nothing matches, with no filter
		// applied.
		return getTableRecordsByKey(ds, schemaName, tableName, keyMap, notFoundPackKeys, MessageDataItemResultFilter.NOP);
	}

	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyMap
	 * @param notFoundPackKeys
	 * @param action 默认操作
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, Map<DataProperty, String> keyMap, boolean notFoundPackKeys, DataAction action) {
		// If the placeholder row is built, it also gets the DATA_ACTION entry, because the filter
		// runs on it too.
		return getTableRecordsByKey(ds, schemaName, tableName, keyMap, notFoundPackKeys, new DataActionAppendResultFilter(action));
	}

	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyMap
	 * @param filter 过滤数据
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, Map<DataProperty, String> keyMap, MessageDataItemResultFilter filter) {
		// This form never builds a placeholder row.
		return getTableRecordsByKey(ds, schemaName, tableName, keyMap, false, filter);
	}
	
	/**
	 * 通过条件，返回表中记录条数
	 * @param ds 数据源
	 * @param schemaName 
	 * @param tableName 数据表名
	 * @param keyColumn 过滤的主键字段
	 * @param value 主键值
	 */
	public static int countRecordsByKey(DataSource ds, String schemaName,
			String tableName, DataProperty keyColumn, String value) {
		// The single key and its value are wrapped in a one-entry map. The value must have text,
		// so a blank key value fails before any query runs.
		Assert.notNull(keyColumn);
		Assert.hasText(value);
		Map<DataProperty, String> keyMaps = new HashMap<DataProperty, String>(1);
		keyMaps.put(keyColumn, value);
		return countRecordsByKey(ds, schemaName, tableName, keyMaps);
	}
	
	/**
	 * 通过条件，返回表中记录条数
	 * @param ds 数据源
	 * @param schemaName 
	 * @param tableName 数据表名
	 * @param keyMap 过滤的主键集合
	 */
	public static int countRecordsByKey(DataSource ds, String schemaName,
			String tableName, Map<DataProperty, String> keyMap) {
		Assert.notNull(ds);
		Assert.hasText(tableName);
		Assert.notEmpty(keyMap);

		List<Object> paramValues = new ArrayList<Object>(keyMap.size());
		StringBuffer queryStrBuffer = new StringBuffer("SELECT COUNT(*) FROM ");

		queryStrBuffer.append(packSchemaTableName(schemaName, tableName)).append(" WHERE ");
		boolean appended = false;
		// The WHERE clause and the parameter list are built in the same loop, so each ? lines up
		// with its value whatever order the map iterates in. Example: keys ID="7" and TYPE="A"
		// give "SELECT COUNT(*) FROM S.T WHERE ID = ? AND TYPE = ?" with two converted parameters.
		for (Map.Entry<DataProperty, String> key : keyMap.entrySet()) {
			if (appended) {
				queryStrBuffer.append(" AND ");
			}
			appended = true;
			queryStrBuffer.append(key.getKey().getPropertyName()).append(" = ?");
			// Each string value is converted by SQLTypeUtils according to the key's value type
			// before it is bound.
			paramValues.add(SQLTypeUtils.toSqlParameterValue(key.getKey().getValueType(), key.getValue()));
		}

		return executeInReadonly(ds, new ReturnExecutionCallback<Integer>() {

			@Override
			public Integer callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				return jdbcHelper.queryForInt(queryStrBuffer.toString(), paramValues.toArray(new Object[0]));
			}
		}).intValue();
	}

	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyMap
	 * @param notFoundPackKeys 未找到结果时是否封装唯一ID
	 * @param filter 过滤数据
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, Map<DataProperty, String> keyMap, boolean notFoundPackKeys,
			MessageDataItemResultFilter filter) {
		// keyMap must be non-empty, so the query always has at least one WHERE condition.
		Assert.notNull(ds);
		Assert.hasText(tableName);
		Assert.notEmpty(keyMap);

		List<Object> paramValues = new ArrayList<Object>(keyMap.size());
		StringBuffer queryStrBuffer = new StringBuffer("SELECT * FROM ");

		queryStrBuffer.append(packSchemaTableName(schemaName, tableName)).append(" WHERE ");
		boolean appended = false;
		// Builds the clause the same way as countRecordsByKey, but with SELECT * so whole rows
		// come back.
		for (Map.Entry<DataProperty, String> key : keyMap.entrySet()) {
			if (appended) {
				queryStrBuffer.append(" AND ");
			}
			appended = true;
			queryStrBuffer.append(key.getKey().getPropertyName()).append(" = ?");
			paramValues.add(SQLTypeUtils.toSqlParameterValue(key.getKey().getValueType(), key.getValue()));
		}

		List<Map<DataProperty, String>> resultList = executeInReadonly(ds,
				new ReturnExecutionCallback<List<Map<DataProperty, String>>>() {

					@Override
					public List<Map<DataProperty, String>> callback() {
						JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
						// The mapper is seeded with the key DataProperty objects. A result column
						// whose upper-cased name equals a key's property name reuses that key
						// object and overwrites its type and size from the result metadata. The
						// list is copied into an ArrayList, which the placeholder step below adds
						// to.
						return new ArrayList<Map<DataProperty, String>>(jdbcHelper.query(queryStrBuffer.toString(),
								paramValues.toArray(new Object[0]), new TableColumnMapMapper(keyMap.keySet(), filter)));
					}
				});
		// With no matching row and notFoundPackKeys set, one placeholder row is returned. Every
		// column from getTableColumns maps to "" under its upper-cased name, as a found row's
		// columns are named, the key values are then laid over those, and the filter runs last.
		if (resultList.size() == 0 && notFoundPackKeys) {			
			// These columns come from getTableColumns, which may run a second query when the
			// metadata is empty.
			DataProperty[] props = getTableColumns(ds, schemaName, tableName);
			Map<DataProperty, String> resultDatas = new HashMap<DataProperty, String>(props.length);
			// 初始化空数据
			for (DataProperty prop : props) {
				// The metadata DataProperty objects are renamed in place to trimmed upper case.
				prop.setPropertyName(prop.getPropertyName().trim().toUpperCase());
				resultDatas.put(prop, "");
			}
			
			// 重新赋值主键数据
			resultDatas.putAll(keyMap);
			
			// A null filter is allowed; the placeholder row is then returned unfiltered.
			if (filter != null) {
				filter.filter(resultDatas);
			}
			resultList.add(resultDatas);
		}
		return resultList;
	}

	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyColumn
	 * @param sid
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, DataProperty keyColumn, String sid) {
		// Single-key form with no placeholder row.
		return getTableRecordsByKey(ds, schemaName, tableName, keyColumn, sid, false);
	}

	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyColumn
	 * @param sid
	 * @param action 默认操作
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, DataProperty keyColumn, String sid, DataAction action) {
		// Tags each row with the given DataAction through DataActionAppendResultFilter.
		return getTableRecordsByKey(ds, schemaName, tableName, keyColumn, sid, new DataActionAppendResultFilter(action));
	}
	
	
	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyColumn
	 * @param sid
	 * @param notFoundPackKey
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, DataProperty keyColumn, String sid, boolean notFoundPackKey) {
		// Applies no filter; notFoundPackKey decides whether the placeholder row is built.
		return getTableRecordsByKey(ds, schemaName, tableName, keyColumn, sid, notFoundPackKey, MessageDataItemResultFilter.NOP);
	}
	
	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyColumn
	 * @param sid
	 * @param filter
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, DataProperty keyColumn, String sid, MessageDataItemResultFilter filter) {
		return getTableRecordsByKey(ds, schemaName, tableName, keyColumn, sid, false, filter);
	}
	

	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyColumn
	 * @param sid
	 * @param notFoundPackKey
	 * @param filter 数据过滤
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, DataProperty keyColumn, String sid, boolean notFoundPackKey,
			MessageDataItemResultFilter filter) {

		// The key column must be non-null. sid is not checked for text here, unlike in
		// countRecordsByKey; the pair becomes a one-entry key map.
		Assert.notNull(keyColumn);

		Map<DataProperty, String> keyMap = new HashMap<DataProperty, String>(1);
		keyMap.put(keyColumn, sid);

		return getTableRecordsByKey(ds, schemaName, tableName, keyMap, notFoundPackKey, filter);
	}

	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyFieldName
	 * @param keyFieldType
	 * @param sid
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, String keyFieldName, int keyFieldType, String sid) {

		// Builds a DataProperty from the raw name and type, with no placeholder row.
		return getTableRecordsByKey(ds, schemaName, tableName, keyFieldName, keyFieldType, sid, false);
	}

	/**
	 * 根据唯一ID获取表中所有的列信息
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyFieldName
	 * @param keyFieldType
	 * @param sid
	 * @param notFoundPackKey
	 */
	public static List<Map<DataProperty, String>> getTableRecordsByKey(DataSource ds, String schemaName,
			String tableName, String keyFieldName, int keyFieldType, String sid, boolean notFoundPackKey) {

		// keyFieldName must have text; it becomes a new DataProperty carrying the given JDBC type
		// code.
		Assert.hasText(keyFieldName);

		return getTableRecordsByKey(ds, schemaName, tableName, new DataProperty(keyFieldName, keyFieldType), sid,
				notFoundPackKey);
	}
	
	/**
	 * 获取表中所有的记录主键字符串集合
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param keyFieldName
	 */
	public static List<String> getTableRecordKeys(final DataSource ds, final String schemaName, final String tableName, final String keyFieldName) {
		Assert.notNull(ds);
		Assert.hasText(tableName, "必须传入表名");

		return executeInReadonly(ds, new ReturnExecutionCallback<List<String>>() {
			public List<String> callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				StringBuffer queryStrBuffer = new StringBuffer("SELECT ");
				// Only the keyFieldName column is selected, and TableKeysRowMapper reads each
				// row's first column as a string. There is no ORDER BY, so the keys come in
				// whatever order the database returns them.
				queryStrBuffer.append(keyFieldName).append(" FROM ").append(packSchemaTableName(schemaName, tableName));

				return new ArrayList<String>(jdbcHelper.query(queryStrBuffer.toString(), new TableKeysRowMapper()));
			}
		});
	}

	/**
	 * 查询所有的表记录，
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 */
	public static List<Map<DataProperty, String>> getTableRecords(DataSource ds, String schemaName,
			String tableName) {
		// Reads the whole table with no filter.
		return getTableRecords(ds, schemaName, tableName, MessageDataItemResultFilter.NOP);
	}
	
	/**
	 * 查询所有的表记录，
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param action 封装对应的数据标示
	 */
	public static List<Map<DataProperty, String>> getTableRecords(DataSource ds, String schemaName,
			String tableName, DataAction action) {
		// Reads the whole table and tags each row with the action.
		return getTableRecords(ds, schemaName, tableName, new DataActionAppendResultFilter(action));
	}

	
	/**
	 * 查询所有的表记录
	 * @param ds
	 * @param schemaName
	 * @param tableName
	 * @param filter
	 */
	public static List<Map<DataProperty, String>> getTableRecords(final DataSource ds, final String schemaName,
			final String tableName, final MessageDataItemResultFilter filter) {

		Assert.notNull(ds);
		Assert.hasText(tableName, "必须传入表名");

		StringBuffer queryStrBuffer = new StringBuffer("SELECT * FROM ");
		queryStrBuffer.append(packSchemaTableName(schemaName, tableName));

		return executeInReadonly(ds, new ReturnExecutionCallback<List<Map<DataProperty, String>>>() {
			public List<Map<DataProperty, String>> callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				// Reads the whole table with no WHERE clause. The mapper starts with no seeded
				// columns, builds DataProperty keys from the first row's metadata and reuses them
				// for later rows.
				return new ArrayList<Map<DataProperty, String>>(jdbcHelper.query(queryStrBuffer.toString(),
						new TableColumnMapMapper(filter)));
			}
		});

	}

	/**
	 * 判断指定的表中是否存在关键字数据 针对一条记录担当，如果存在重复情况，日志中进行记录
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param schemaName
	 *            String 用户名
	 * @param tableName
	 *            String 表名
	 * @param keyMap
	 *            Map<DataProperty,String> 唯一关键约束数据及其值
	 * @return boolean 是否存在相关关键数据
	 */
	public static boolean isRecordKeyInTable(final DataSource ds, final String schemaName, final String tableName,
			final Map<DataProperty, String> keyMap) {

		Assert.notNull(ds, "必须传入数据源");
		Assert.hasText(tableName, "必须传入表名");
		Assert.notEmpty(keyMap, "主键不能为空");

		final StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM ");

		sql.append(packSchemaTableName(schemaName, tableName)).append(" WHERE ");
		final List<Object> paramValues = new ArrayList<Object>(keyMap.size());
		boolean appended = false;
		// Keys are walked through keySet and their values fetched with get, which keeps
		// placeholders and parameters in step.
		for (DataProperty cln : keyMap.keySet()) {
			if (appended) {
				sql.append(" AND ");
			}
			appended = true;
			sql.append(cln.getPropertyName()).append(" = ?");
			paramValues.add(SQLTypeUtils.toSqlParameterValue(cln.getValueType(), keyMap.get(cln)));
		}

		return executeInReadonly(ds, new ReturnExecutionCallback<Boolean>() {

			@Override
			public Boolean callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				int keyCount = jdbcHelper.queryForInt(sql.toString(), paramValues.toArray(new Object[0]));
				// Any count of one or more means present. More than one still returns true, but is
				// logged as a warning naming the table, key columns and values.
				if (keyCount >= 1) {
					if (keyCount > 1) {
						Log.warn(String.format("数据表(%s)主键(%s)字段存在重复情况(%s)",
								packSchemaTableName(schemaName, tableName), keyMap.keySet().toString(), keyMap.values()
										.toString()));
					}
					return true;
				}

				return false;
			}
		}).booleanValue();

	}

	/**
	 * 判断指定的表中是否存在关键字数据 针对一条记录担当，如果存在重复情况，日志中进行记录
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param schemaName
	 *            String 用户名
	 * @param tableName
	 *            String 表名
	 * @param column
	 *            DataProperty 唯一关键约束数据
	 * @param value
	 *            String 判断的数据值
	 * @return boolean 是否存在相关关键数据
	 */
	public static boolean isRecordKeyInTable(DataSource ds, String schemaName, String tableName, DataProperty column,
			String value) {
		Assert.notNull(ds, "必须传入数据源");
		Assert.notNull(column, "字段必须传入");
		// The column must be non-null; it and the value become a one-entry key map.
		Map<DataProperty, String> keyMap = new HashMap<DataProperty, String>(1);
		keyMap.put(column, value);
		return isRecordKeyInTable(ds, schemaName, tableName, keyMap);
	}


	/**
	 * 保存到表格数据
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param schemaName
	 *            String 用户名
	 * @param tableName
	 *            String 表名
	 * @param defaultAction
	 *            DataAction 默认操作
	 * @param keyColumn
	 *            DataProperty 主键关键字
	 * @param keyValue
	 *            String
	 * @param row
	 *            Map<DataProperty,String> 数据行
	 */
	public static void saveRecordToTable(final DataSource ds, final String schemaName, final String tableName,
			DataAction defaultAction, final DataProperty keyColumn, final String keyValue,
			Map<DataProperty, String> row) {

		// Wraps the single key in a one-entry map and delegates.
		Map<DataProperty, String> keyMap = new HashMap<DataProperty, String>(1);
		keyMap.put(keyColumn, keyValue);

		saveRecordToTable(ds, schemaName, tableName, defaultAction, keyMap, row);
	}

	/**
	 * 保存到指定的数据表中
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param schemaName
	 *            String SCHEMA名称
	 * @param tableName
	 *            String 表名
	 * @param defaultAction
	 *            DataAction 默认操作
	 * @param keyMap
	 *            Map<DataProperty,String> 关键主键
	 * @param row
	 *            Map<DataProperty,String> 数据行
	 */
	public static void saveRecordToTable(final DataSource ds, final String schemaName, final String tableName,
			DataAction defaultAction, final Map<DataProperty, String> keyMap, final Map<DataProperty, String> row) {
		Assert.notNull(ds);
		Assert.hasText(tableName, "必须传入表名");

		if (defaultAction == null)
			defaultAction = DataAction.INSERT;

		// 首先不要持有 DataAction.GET 的操作
		Assert.isTrue(defaultAction != DataAction.GET, "SQL中不能使用DataAction.GET操作");
		// UPDATE, DELETE and any action other than INSERT need keys, because their WHERE clause
		// comes from keyMap.
		if (defaultAction != DataAction.INSERT) {
			if (CollectionUtils.isEmpty(keyMap)) {
				throw new IllegalArgumentException("主键参数[keyMap]为空时，不能执行为删除或更新动作");
			}
		}

		// 检查主键是否存在
		boolean keyInTable = CollectionUtils.isEmpty(keyMap) ? false : isRecordKeyInTable(ds, schemaName, tableName,
				keyMap);
		// keyInTable is false without any query when keyMap is empty; otherwise isRecordKeyInTable
		// runs its own read-only count. A DELETE of a key that is not in the table ends here with
		// no SQL.
		if (defaultAction == DataAction.DELETE && !keyInTable) {
			// 如果不存在在数据库中，直接返回
			return;
		}

		if (defaultAction == DataAction.INSERT || defaultAction == DataAction.UPDATE) {
			// INSERT and UPDATE need at least one field in row; the message names the action.
			Assert.notEmpty(row, String.format("找不到要进行[%s]操作的字段", defaultAction.name()));
		}

		// 根据主键是否存在调整操作
		if (keyInTable && defaultAction == DataAction.INSERT) {
			// The action is adjusted to what the table holds, and the key check decides rather
			// than the caller. Example: an INSERT for key ID=7 that already exists becomes an
			// UPDATE, and an UPDATE for an absent ID=7 becomes an INSERT.
			defaultAction = DataAction.UPDATE;
		} else if (!keyInTable && defaultAction == DataAction.UPDATE) {
			defaultAction = DataAction.INSERT;
		}

		// 这里生成sql语句
		final List<Object> sqlParams = new LinkedList<Object>();
		final StringBuffer sqlTable = new StringBuffer();
		final StringBuffer sqlWhere = new StringBuffer();

		if (defaultAction == DataAction.INSERT) {
			sqlTable.append("INSERT INTO ").append(packSchemaTableName(schemaName, tableName)).append("(");
			sqlWhere.append(" VALUES(");
			boolean appended = false;
			for (Map.Entry<DataProperty, String> fieldEntry : row.entrySet()) {
				// The DATA_ACTION entry is not a table column and is left out of the INSERT.
				// keyMap is not used here, so key columns are inserted only if they appear in row.
				// Example: row ID="7", NAME="a" gives "INSERT INTO S.T(ID,NAME) VALUES(?,?)".
				if (ObjectUtils.nullSafeEquals(fieldEntry.getKey(), DataProperty.DATA_ACTION)) {
					continue;
				}
				if (appended) {
					sqlTable.append(",");
					sqlWhere.append(",");
				}
				appended = true;
				sqlTable.append(fieldEntry.getKey().getPropertyName());
				sqlWhere.append("?");
				sqlParams
						.add(SQLTypeUtils.toSqlParameterValue(fieldEntry.getKey().getValueType(), fieldEntry.getValue()));
			}
			sqlTable.append(")");
			sqlWhere.append(")");
		} else if (defaultAction == DataAction.UPDATE) {
			sqlTable.append("UPDATE ").append(packSchemaTableName(schemaName, tableName)).append(" SET ");
			boolean appended = false;
			for (Map.Entry<DataProperty, String> fieldEntry : row.entrySet()) {
				// Key columns are skipped in SET because they appear in the WHERE clause below.
				if (keyMap.containsKey(fieldEntry.getKey())) {
					continue;
				}
				if (appended) {
					sqlTable.append(", ");
				}
				appended = true;
				sqlTable.append(fieldEntry.getKey().getPropertyName()).append(" = ? ");
				sqlParams
						.add(SQLTypeUtils.toSqlParameterValue(fieldEntry.getKey().getValueType(), fieldEntry.getValue()));
			}
			// A row of key columns alone leaves nothing to set: the row with that key is already
			// there, so no SQL is issued.
			if (!appended) {
				return;
			}
			// WHERE parameters are appended after the SET parameters, matching placeholder order.
			// Example: row ID, NAME with key ID gives "UPDATE S.T SET NAME = ?  WHERE ID = ? "
			// bound with NAME's value, then ID's.
			sqlWhere.append(" WHERE ");
			appended = false;
			for (Map.Entry<DataProperty, String> fieldEntry : keyMap.entrySet()) {
				if (appended) {
					sqlWhere.append(" AND ");
				}
				appended = true;
				sqlWhere.append(fieldEntry.getKey().getPropertyName()).append(" = ? ");
				sqlParams
						.add(SQLTypeUtils.toSqlParameterValue(fieldEntry.getKey().getValueType(), fieldEntry.getValue()));
			}
		} else if (defaultAction == DataAction.DELETE) {
			// DELETE uses only keyMap; row is ignored.
			sqlTable.append("DELETE FROM ");
			sqlTable.append(packSchemaTableName(schemaName, tableName));
			sqlWhere.append(" WHERE ");
			boolean appended = false;
			for (Map.Entry<DataProperty, String> fieldEntry : keyMap.entrySet()) {
				if (appended) {
					sqlWhere.append(" AND ");
				}
				appended = true;
				sqlWhere.append(fieldEntry.getKey().getPropertyName()).append(" = ? ");
				sqlParams
						.add(SQLTypeUtils.toSqlParameterValue(fieldEntry.getKey().getValueType(), fieldEntry.getValue()));
			}
		}

		// 组装SQL语句
		sqlTable.append(sqlWhere.toString());

		// PROPAGATION_REQUIRED joins a transaction already active on this DataSource's manager, or
		// else starts one that commits after the update. A runtime exception from the update rolls
		// it back.
		executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRED, new ExecutionCallback() {
			public void callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				jdbcHelper.update(sqlTable.toString(), sqlParams.toArray(new Object[0]));
			}
		});
	}

	/**
	 * 使用事务执行调用指令
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param txAttr
	 *            TransactionAttribute 事务属性值
	 * @param callback
	 *            ReturnExecutionCallback<T> 执行回调内容
	 * @return <T>T 返回数据结果
	 */
	public static <T> T executeInTransaction(DataSource ds, TransactionAttribute txAttr,
			ReturnExecutionCallback<T> callback) {
		Assert.notNull(ds);
		Assert.notNull(txAttr);

		// Each call builds a TransactionTemplate over the shared manager for ds. The template
		// begins or joins a transaction per txAttr, commits when the callback returns, and rolls
		// back and rethrows when the callback throws a runtime exception or error.
		PlatformTransactionManager txManager = resolveTransactionManager(ds);
		TransactionTemplate template = new TransactionTemplate(txManager, txAttr);

		return template.execute(new TransactionCallback<T>() {

			public T doInTransaction(TransactionStatus transactionstatus) {
				return callback.callback();
			}
		});
	}

	/**
	 * 使用事务执行调用指令
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param transactionPropagationBehavior
	 *            int 事务传播行为
	 * @param callback
	 *            ReturnExecutionCallback<T> 执行语句
	 * @return <T>T 数据结果
	 */
	public static <T> T executeInTransaction(DataSource ds, int transactionPropagationBehavior,
			ReturnExecutionCallback<T> callback) {
		Assert.notNull(ds);
		Assert.notNull(callback);
		// Only the propagation is set; the other attributes keep their DefaultTransactionAttribute
		// defaults, so the transaction is not read-only.
		return executeInTransaction(ds, new DefaultTransactionAttribute(transactionPropagationBehavior), callback);
	}

	/**
	 * 使用默认只读事务执行调用
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param callback
	 *            ReturnExecutionCallback<T> 执行回调
	 * @return <T>T 返回数据结果
	 */
	public static <T> T executeInReadonly(DataSource ds, ReturnExecutionCallback<T> callback) {
		Assert.notNull(ds);
		Assert.notNull(callback);
		// PROPAGATION_SUPPORTS joins a surrounding transaction if one exists and otherwise runs
		// without one. The read-only flag is passed to the transaction manager as a hint.
		DefaultTransactionAttribute txAttr = new DefaultTransactionAttribute(TransactionDefinition.PROPAGATION_SUPPORTS);
		txAttr.setReadOnly(true);
		return executeInTransaction(ds, txAttr, callback);
	}

	/**
	 * 使用事务执行调用指令
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param txAttr
	 *            TransactionAttribute 事务属性值
	 * @param callback
	 *            ExecutionCallback 执行回调内容
	 */
	public static void executeInTransaction(DataSource ds, TransactionAttribute txAttr, ExecutionCallback callback) {
		Assert.notNull(ds);
		Assert.notNull(txAttr);
		PlatformTransactionManager txManager = resolveTransactionManager(ds);
		TransactionTemplate template = new TransactionTemplate(txManager, txAttr);
		// The no-result callback is adapted to TransactionCallback by returning Boolean.TRUE,
		// which is then discarded.
		template.execute(new TransactionCallback<Boolean>() {
			public Boolean doInTransaction(TransactionStatus transactionstatus) {
				callback.callback();
				return Boolean.TRUE;
			}
		});
	}

	/**
	 * 使用事务执行调用指令
	 * 
	 * @param ds
	 *            DataSource 数据源
	 * @param transactionPropagationBehavior
	 *            int 事务传播行为
	 * @param callback
	 *            ExecutionCallback 执行语句
	 */
	public static void executeInTransaction(DataSource ds, int transactionPropagationBehavior,
			ExecutionCallback callback) {
		Assert.notNull(ds);
		Assert.notNull(callback);
		// Uses the same defaults as the returning form that takes an int propagation.
		executeInTransaction(ds, new DefaultTransactionAttribute(transactionPropagationBehavior), callback);
	}

	/**
	 * 统计表中数据条数
	 * 
	 * @param ds
	 *            DataSource
	 * @param schemaName
	 *            String
	 * @param tableName
	 *            String
	 * @return int
	 */
	public static int countTableRecord(final DataSource ds, final String schemaName, final String tableName) {
		Assert.notNull(ds);
		Assert.hasText(tableName);
		// Counts every row of the table, after joining the schema and table name.
		final String sql = "SELECT COUNT(*) FROM " + packSchemaTableName(schemaName, tableName);
		return executeInReadonly(ds, new ReturnExecutionCallback<Integer>() {

			@Override
			public Integer callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				return jdbcHelper.queryForInt(sql);
			}
		}).intValue();
	}

	/**
	 * 获取表记录集合
	 * 
	 * @param ds
	 *            DataSource
	 * @param tableName
	 *            String
	 * @param fromIndex
	 *            int
	 * @param count
	 *            int
	 * @return List<Map<DataProperty, String>>
	 */
	public static List<Map<DataProperty, String>> getTableRecords(final DataSource ds, final String schemaName,
			final String tableName, final int fromIndex, final int count) {
		// Pages through the table with no filter.
		return getTableRecords(ds, schemaName, tableName, fromIndex, count, MessageDataItemResultFilter.NOP);
	}

	/**
	 * 获取表记录集合
	 * 
	 * @param ds
	 *            DataSource
	 * @param tableName
	 *            String
	 * @param fromIndex
	 *            int
	 * @param count
	 *            int
	 * @return List<Map<DataProperty, String>>
	 */
	public static List<Map<DataProperty, String>> getTableRecords(final DataSource ds, final String schemaName,
			final String tableName, final int fromIndex, final int count, DataAction action) {
		// Pages through the table and tags each row with the action.
		return getTableRecords(ds, schemaName, tableName, fromIndex, count, new DataActionAppendResultFilter(action));
	}
	
	/**
	 * 获取表记录集合
	 * 
	 * @param ds
	 *            DataSource
	 * @param tableName
	 *            String
	 * @param fromIndex
	 *            从0开始
	 * @param count
	 *            获取数量
	 * @param filter 数据过滤
	 * @return List<Map<DataProperty, String>>
	 */
	public static List<Map<DataProperty, String>> getTableRecords(final DataSource ds, final String schemaName,
			final String tableName, final int fromIndex, final int count, final MessageDataItemResultFilter filter) {
		Assert.notNull(ds);
		Assert.hasText(tableName);
		Assert.isTrue(count > 0);
		Assert.isTrue(fromIndex >= 0);

		// The table is counted in its own read-only call before the page is read.
		int recordCount = countTableRecord(ds, schemaName, tableName);

		// fromIndex is 0-based. Example: with 10 rows, fromIndex 9 reads the last row, and
		// fromIndex 10 returns an empty immutable list without a second query.
		if (fromIndex + 1 > recordCount)
			return Collections.emptyList();

		final String sql = "SELECT * FROM " + packSchemaTableName(schemaName, tableName);
		// One mapper serves every row of the page, so its column cache is built once, from the
		// first row read.
		final TableColumnMapMapper columnMapper = new TableColumnMapMapper(filter);

		return executeInReadonly(ds, new ReturnExecutionCallback<List<Map<DataProperty, String>>>() {

			@Override
			public List<Map<DataProperty, String>> callback() {

				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);

				return jdbcHelper.query(sql, new ResultSetExtractor<List<Map<DataProperty, String>>>() {

					@Override
					public List<Map<DataProperty, String>> extractData(ResultSet resultset) throws SQLException,
							DataAccessException {
						if (fromIndex > 0) {
							try {
								// absolute(fromIndex) places the cursor on row number fromIndex
								// counting from 1, so the next() below reads the row at 0-based
								// fromIndex. Example: fromIndex 3 with count 2 reads the fourth
								// and fifth rows.
								resultset.absolute(fromIndex);
							} catch (SQLException e) {
								// 不支持定位时逐行跳过
								// When positioning throws, for example on a forward-only result,
								// the first fromIndex rows are skipped with next() instead.
								for (int i = 0; i < fromIndex && resultset.next(); i++) {
								}
							}
						}
						int readc = 0;
						List<Map<DataProperty, String>> list = new LinkedList<Map<DataProperty, String>>();
						// Reading stops when count rows are collected or the rows run out; readc
						// also serves as the row number passed to the mapper.
						while (resultset.next() && readc < count)
							list.add(columnMapper.mapRow(resultset, readc++));
						// The page is returned as this LinkedList, not copied into an ArrayList as
						// in the other getTableRecords forms.
						return list;
					}
				});
			}
		});

	}

	/**
	 * Adds the action name under DataProperty.DATA_ACTION to each non-empty row map; null or empty
	 * maps are left untouched. The constructor assigns the field first, then Assert throws
	 * IllegalArgumentException for a null action.
	 */
	static class DataActionAppendResultFilter implements MessageDataItemResultFilter {

		private final DataAction action;

		public DataActionAppendResultFilter(DataAction action) {
			this.action = action;
			Assert.notNull(action);
		}

		@Override
		public void filter(Map<DataProperty, String> dataResult) {
			if (!CollectionUtils.isEmpty(dataResult)) {
				dataResult.put(DataProperty.DATA_ACTION, action.name());
			}
		}

	}

	/**
	 * Maps each row to the string value of its first column, read by name and JDBC type through
	 * SQLTypeUtils.getStringValue. getTableRecordKeys uses it on its one-column query.
	 */
	public static class TableKeysRowMapper implements RowMapper<String> {
		@Override
		public String mapRow(ResultSet rs, int rowNum) throws SQLException {
			ResultSetMetaData metadata = rs.getMetaData();
			return SQLTypeUtils.getStringValue(rs, metadata.getColumnName(1), metadata.getColumnType(1));
		}

	}

	/**
	 * Turns each row into a map from DataProperty to string. A per-mapper cache of DataProperty
	 * objects keyed by column name means every row mapped by one instance uses the same key
	 * objects. getColumn fills the cache lazily and updates it on each row.
	 */
	public static class TableColumnMapMapper implements RowMapper<Map<DataProperty, String>> {
		/**
		 * 获取当前可用的字段列表
		 */
		private Map<String, DataProperty> columns = new HashMap<String, DataProperty>(5);
		/**
		 * 数据过滤
		 */
		private MessageDataItemResultFilter filter;

		/**
		 * 默认构造函数
		 * 
		 * @param columns
		 *            预先定义好的字段列表
		 * @param filter
		 *            数据过滤
		 */
		public TableColumnMapMapper(Collection<DataProperty> columns, MessageDataItemResultFilter filter) {
			// Seeded entries are keyed by property name as given, while getColumn looks names up
			// trimmed and upper-cased, so only seed names already in upper case are ever matched.
			if (!CollectionUtils.isEmpty(columns)) {
				for (DataProperty cln : columns) {
					this.columns.put(cln.getPropertyName(), cln);
				}
			}
			// filter may be null; mapRow then skips filtering.
			this.filter = filter;
		}

		/**
		 * 构造函数
		 * 
		 * @param filter
		 *            数据过滤
		 */
		public TableColumnMapMapper(MessageDataItemResultFilter filter) {
			this(null, filter);
		}

		/**
		 * 构造函数
		 * 
		 * @param columns
		 *            预先定义好的字段列表
		 */
		public TableColumnMapMapper(Collection<DataProperty> columns) {
			this(columns, null);
		}

		/**
		 * 获取字段
		 * 
		 * @param columnName
		 *            字段名称
		 * @param columnType
		 *            字段类型
		 * @param columnSize
		 *            字段长度
		 */
		protected DataProperty getColumn(String columnName, Integer columnType, Integer columnSize) {
			// Names are normalized to trimmed upper case, with null becoming "". A cached entry
			// has its type and size replaced by the current metadata, which changes that shared
			// object for every map already holding it.
			columnName = (columnName == null ? "" : columnName.trim().toUpperCase());
			if (columns.containsKey(columnName)) {
				DataProperty cln = columns.get(columnName);
				cln.setValueType(columnType);
				cln.setValueSize(columnSize);
				return cln;
			}
			// An unknown column gets a new DataProperty carrying the current type and display
			// size, stored under the normalized name and returned.
			DataProperty cln = new DataProperty(columnName, columnType, columnSize);
			columns.put(columnName, cln);
			return cln;
		}

		@Override
		public Map<DataProperty, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
			ResultSetMetaData metadata = rs.getMetaData();
			Map<DataProperty, String> objmap = new HashMap<DataProperty, String>(metadata.getColumnCount());
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				// Columns are named by getColumnName, not the label, and each value is read
				// through SQLTypeUtils.getXMLEncodingStringValue by that name and JDBC type. Two
				// columns with the same normalized name share one DataProperty, so the later value
				// replaces the earlier in the map.
				String columnName = metadata.getColumnName(i);
				String value = SQLTypeUtils.getXMLEncodingStringValue(rs, columnName, metadata.getColumnType(i));
				objmap.put(getColumn(columnName, metadata.getColumnType(i), metadata.getColumnDisplaySize(i)), value);
			}
			// The filter sees the complete row and may change it in place, as
			// DataActionAppendResultFilter does.
			if (filter != null) {
				filter.filter(objmap);
			}
			return objmap;
		}
	}

}
