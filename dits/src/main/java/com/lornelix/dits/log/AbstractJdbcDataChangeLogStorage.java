/*
 * Records and queries data-change logs in one JDBC table whose SQL is built from overridable
 * templates and run against the data source that subclasses supply through resolveJdbcDataSource.
 * Each row keys a change by namespace (SCODE), descriptor class name (SDESC), descriptor id
 * (DESCID) and data identity (SKEY), with an action code, a timestamp and an identity SID. Saving
 * inserts inside a transaction; lookups run read-only and rank rows by SID, so a higher SID means
 * a later record. A descriptor id may hold several ids joined by ';', and the read paths either
 * query each id and keep the newest row or pass all of them to one IN clause. The public interface
 * methods convert SIDs to and from strings and delegate to the protected do* methods.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.DataChangeLog;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.integrate.IdNumericDataChangeLog;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.utils.DbUtils;
import com.lornelix.dits.utils.ExecutionCallback;
import com.lornelix.dits.utils.JdbcTemplate;
import com.lornelix.dits.utils.ReturnExecutionCallback;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 抽象的JDBC数据存储实现
 */
public abstract class AbstractJdbcDataChangeLogStorage implements InitializingBean, ChangeLogResolver, ChangeLogStorage {

	/**
	 * SID 主键
	 */
	protected static final String Default_CreateStorageJdbcSQL_Template = "CREATE TABLE %s ( SID BIGINT "
			+ " NOT NULL  GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1, NO CACHE ) , "
			+ "SCODE VARCHAR (32) , " + "SDESC VARCHAR (128), " + "DESCID VARCHAR (128)  , SKEY VARCHAR (256)  NOT NULL , "
			+ "CTPE SMALLINT  NOT NULL , " + "UPTM TIMESTAMP  NOT NULL, " + "CONSTRAINT %s PRIMARY KEY (SID)" + ")";

	/**
	 * 保存DataChangeLog的内容
	 */
	protected static final String Default_SaveLogJdbcSQL_Template = "INSERT INTO %s(SCODE,SDESC,DESCID,SKEY,CTPE,UPTM) VALUES(?, ?, ?, ?, ?, ?)";

	/**
	 * The first %s is the table name; the second takes an optional SKEY LIKE filter or stays
	 * empty, and descending SID with a one-row fetch yields only the newest matching row.
	 */
	protected static final String Default_GetLastLogJdbcSQL_Template = "SELECT * FROM %s WHERE SCODE=? AND SDESC=? AND DESCID=? %s ORDER BY SID DESC FETCH FIRST 1 ROWS ONLY";

	/**
	 * 根据ID及日期获取DataChangeLog的ID
	 */
	protected static final String Default_GetIdEQChangeLogSQL_Template = "SELECT SID FROM %s WHERE SCODE=? AND SDESC=? and DESCID=? and SKEY=? and CTPE=? and UPTM=? ORDER BY SID DESC FETCH FIRST 1 ROWS ONLY";

	/**
	 * Finds the newest SID for an exact SKEY; unlike the id-equality query it ignores action and
	 * time.
	 */
	protected static final String Default_GetLastChangeLogIdSQL_Template = "SELECT SID FROM %s WHERE SCODE=? AND SDESC=? and DESCID=? and SKEY=? ORDER BY SID DESC FETCH FIRST 1 ROWS ONLY";

	/**
	 * 根据ID查询DataChangeLog
	 */
	protected static final String Default_GetIdGtChangeLogSQL_Template = "SELECT * FROM %s WHERE SCODE=? AND SDESC=? and DESCID in (%s) AND SID > ? %s ORDER BY SID";

	/**
	 * Uses the same placeholders and parameter order as the greater-than-id query, so the count
	 * matches the rows that query would return.
	 */
	protected static final String Default_CountIdGtChangeLogSQL_Template = "SELECT COUNT(SID) FROM %s WHERE SCODE=? AND SDESC=? and DESCID in (%s) AND SID > ? %s";

	/**
	 * Written to SCODE on insert and bound as the first parameter of every query, so logs from
	 * different namespaces never mix.
	 */
	private String namespace;

	private String createStorageJdbcSQLTemplate = Default_CreateStorageJdbcSQL_Template;

	private String saveLogJdbcSQLTemplate = Default_SaveLogJdbcSQL_Template;

	private String lastLogJdbcSQLTemplate = Default_GetLastLogJdbcSQL_Template;

	private String idEQChangeLogSQLTemplate = Default_GetIdEQChangeLogSQL_Template;

	private String idGtChangeLogSQLTemplate = Default_GetIdGtChangeLogSQL_Template;

	private String lastChangeLogIdSQLTemplate = Default_GetLastChangeLogIdSQL_Template;

	private String countIdGtChangeLogSQLTemplate = Default_CountIdGtChangeLogSQL_Template;

	private String tableSchemaName = "DITS";

	private String tableName = "DATA_CHANGE_LOG_HISTORY";

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getNamespace() {
		// Null is read as an empty string, so the SCODE parameter is never null.
		return namespace == null ? "" : namespace;
	}

	protected String getTableSchemaName() {
		return tableSchemaName;
	}

	/**
	 * @param tableSchemaName
	 *            the tableSchemaName to set
	 */
	public void setTableSchemaName(String tableSchemaName) {
		this.tableSchemaName = tableSchemaName;
	}

	protected String getTableFullName() {
		return DbUtils.packSchemaTableName(getTableSchemaName(), getTableName());
	}

	protected String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName
	 *            the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	protected String getCreateStorageJdbcSQLTemplate() {
		return createStorageJdbcSQLTemplate;
	}

	/**
	 * @param createStorageJdbcSQLTemplate
	 *            the createStorageJdbcSQLTemplate to set
	 */
	public void setCreateStorageJdbcSQLTemplate(String createStorageJdbcSQLTemplate) {
		this.createStorageJdbcSQLTemplate = createStorageJdbcSQLTemplate;
	}

	protected String getSaveLogJdbcSQLTemplate() {
		return saveLogJdbcSQLTemplate;
	}

	/**
	 * @param saveLogJdbcSQLTemplate
	 *            the saveLogJdbcSQLTemplate to set
	 */
	public void setSaveLogJdbcSQLTemplate(String saveLogJdbcSQLTemplate) {
		this.saveLogJdbcSQLTemplate = saveLogJdbcSQLTemplate;
	}

	protected String getLastLogJdbcSQLTemplate() {
		return lastLogJdbcSQLTemplate;
	}

	/**
	 * @param lastLogJdbcSQLTemplate
	 *            the lastLogJdbcSQLTemplate to set
	 */
	public void setLastLogJdbcSQLTemplate(String lastLogJdbcSQLTemplate) {
		this.lastLogJdbcSQLTemplate = lastLogJdbcSQLTemplate;
	}

	protected String getIdEQChangeLogSQLTemplate() {
		return idEQChangeLogSQLTemplate;
	}

	/**
	 * @param idEQChangeLogSQLTemplate
	 *            the idEQChangeLogSQLTemplate to set
	 */
	public void setIdEQChangeLogSQLTemplate(String idEQChangeLogSQLTemplate) {
		this.idEQChangeLogSQLTemplate = idEQChangeLogSQLTemplate;
	}

	protected String getIdGtChangeLogSQLTemplate() {
		return idGtChangeLogSQLTemplate;
	}

	/**
	 * @param idGtChangeLogSQLTemplate
	 *            the idGtChangeLogSQLTemplate to set
	 */
	public void setIdGtChangeLogSQLTemplate(String idGtChangeLogSQLTemplate) {
		this.idGtChangeLogSQLTemplate = idGtChangeLogSQLTemplate;
	}

	protected String getLastChangeLogIdSQLTemplate() {
		return lastChangeLogIdSQLTemplate;
	}

	/**
	 * @param lastChangeLogIdSQLTemplate
	 *            the lastChangeLogIdSQLTemplate to set
	 */
	public void setLastChangeLogIdSQLTemplate(String lastChangeLogIdSQLTemplate) {
		this.lastChangeLogIdSQLTemplate = lastChangeLogIdSQLTemplate;
	}

	protected String getCountIdGtChangeLogSQLTemplate() {
		return countIdGtChangeLogSQLTemplate;
	}

	/**
	 * @param countIdGtChangeLogSQLTemplate
	 *            the countIdGtChangeLogSQLTemplate to set
	 */
	public void setCountIdGtChangeLogSQLTemplate(String countIdGtChangeLogSQLTemplate) {
		this.countIdGtChangeLogSQLTemplate = countIdGtChangeLogSQLTemplate;
	}

	/**
	 * 解析真实数据源
	 */
	protected abstract DataSource resolveJdbcDataSource();

	/**
	 * The prefix is put into the SQL as a literal rather than a parameter, with each single quote
	 * doubled; for example prefix ab'c becomes AND SKEY LIKE 'ab''c%'. An empty or blank prefix
	 * leaves the filter out.
	 */
	protected String buildLastLogJdbcSQL(String dataIdentityPrefix) {
		StringBuffer sbf = new StringBuffer();
		if (StringUtils.hasText(dataIdentityPrefix)) {
			// 转义单引号，防止SQL注入
			sbf.append("AND SKEY LIKE '").append(StringUtils.replace(dataIdentityPrefix, "'", "''")).append("%'");
		}
		return String.format(getLastLogJdbcSQLTemplate(), getTableFullName(), sbf.toString());
	}

	protected String buildSaveLogJdbcSQL() {
		return String.format(getSaveLogJdbcSQLTemplate(), getTableFullName());
	}

	/**
	 * The second argument names the primary-key constraint; with the default settings it is
	 * DITS_DATA_CHANGE_LOG_HISTORY_PKEY.
	 */
	protected String buildCreateStorageJdbcSQL() {
		return String.format(getCreateStorageJdbcSQLTemplate(), getTableFullName(),
				new StringBuilder(getTableSchemaName()).append("_").append(getTableName()).append("_PKEY").toString());
	}

	protected String buildIdEQChangeLogSQL() {
		return String.format(getIdEQChangeLogSQLTemplate(), getTableFullName());
	}

	/**
	 * Emits one placeholder per descriptor id, so idCount 3 gives ?, ?, ?; callers always pass at
	 * least 1 because splitting a string always yields at least one element. The prefix filter is
	 * built the same way as in buildLastLogJdbcSQL.
	 */
	protected String buildIdGtChangeLogSQL(String dataIdentityPrefix, int idCount) {
		boolean append = false;
		StringBuffer tsfBuffer = new StringBuffer(15);
		for (int i = 0; i < idCount; i++) {
			if (append) {
				tsfBuffer.append(", ");
			}
			tsfBuffer.append("?");
			append = true;
		}
		StringBuffer sKeyBuf = new StringBuffer();
		if (StringUtils.hasText(dataIdentityPrefix)) {
			sKeyBuf.append("AND SKEY LIKE '").append(StringUtils.replace(dataIdentityPrefix, "'", "''")).append("%'");
		}
		return String.format(getIdGtChangeLogSQLTemplate(), getTableFullName(), tsfBuffer.toString(),
				sKeyBuf.toString());
	}

	protected String buildLastChangeLogIdSQL() {
		return String.format(getLastChangeLogIdSQLTemplate(), getTableFullName());
	}

	/**
	 * Builds the count query with the same placeholder list as buildIdGtChangeLogSQL; the filter
	 * text here carries surrounding spaces, which changes nothing in the SQL's meaning.
	 */
	protected String buildCountIdGtChangeLog(final String dataIdentityPrefix, final int idCount) {
		boolean append = false;
		StringBuffer tsfBuffer = new StringBuffer(15);
		for (int i = 0; i < idCount; i++) {
			if (append) {
				tsfBuffer.append(", ");
			}
			tsfBuffer.append("?");
			append = true;
		}
		StringBuffer sKeyBuffer = new StringBuffer();
		if (StringUtils.hasText(dataIdentityPrefix)) {
			sKeyBuffer.append(" AND SKEY LIKE '").append(StringUtils.replace(dataIdentityPrefix, "'", "''")).append("%' ");
		}
		return String.format(getCountIdGtChangeLogSQLTemplate(), getTableFullName(), tsfBuffer.toString(),
				sKeyBuffer.toString());
	}

	/**
	 * Runs the CREATE TABLE statement with PROPAGATION_REQUIRED, so it joins a surrounding
	 * transaction if one is active.
	 */
	protected void doCreateStorageTable() {

		final String extSQL = buildCreateStorageJdbcSQL();

		final DataSource ds = resolveJdbcDataSource();
		final JdbcTemplate jdbcHelper = new JdbcTemplate(ds);

		DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRED, new ExecutionCallback() {

			public void callback() {
				jdbcHelper.update(extSQL);
			}
		});

	}

	/**
	 * Inserts one row and returns the timestamp written to UPTM, which doGetChangeLogId later
	 * needs to find this exact row again.
	 */
	protected Date doSaveChangeLogReturnRecordTime(final DataEdgeDescriptor dataDesc, final String id,
			final DataAction action) {

		Assert.notNull(dataDesc);
		Assert.hasText(id);
		Assert.notNull(action);

		final String extSQL = buildSaveLogJdbcSQL();

		final DataSource ds = resolveJdbcDataSource();
		final JdbcTemplate jdbcHelper = new JdbcTemplate(ds);

		// Captured once before the insert so that the stored UPTM and the returned value are the
		// same Date.
		final Date recordDate = new Date();

		// The stored identity is the descriptor's prefix followed by the id, e.g. prefix order:
		// and id 42 give order:42; with no prefix the id is stored unchanged.
		final String sKey = StringUtils.hasText(dataDesc.getDataIdentityPrefix()) ? dataDesc.getDataIdentityPrefix() + id : id;

		DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRED, new ExecutionCallback() {

			public void callback() {
				jdbcHelper.update(extSQL, new Object[] { getNamespace(), ClassUtils.getUserClass(dataDesc).getName(),
						dataDesc.getId(), sKey, action.getCode(), recordDate });
			}
		});

		return recordDate;
	}

	/**
	 * Saves first, then looks the row up by every inserted column including the exact timestamp to
	 * get its generated SID; if two rows match, descending SID picks the newer, and 0 comes back
	 * if none matches.
	 */
	protected long doSaveChangeLog(final DataEdgeDescriptor dataDesc, final String id, final DataAction action) {
		return doGetChangeLogId(dataDesc, id, action, doSaveChangeLogReturnRecordTime(dataDesc, id, action));
	}

	/**
	 * The skey is bound exactly as given, with no descriptor prefix added, so callers must pass
	 * the full stored SKEY; 0 is returned when no row exists.
	 */
	protected long doGetLastChangeLogId(final DataEdgeDescriptor dataDesc, final String skey) {

		Assert.notNull(dataDesc);
		Assert.hasText(skey);

		final String extSQL = buildLastChangeLogIdSQL();

		final DataSource ds = resolveJdbcDataSource();
		final JdbcTemplate jdbcHelper = new JdbcTemplate(ds);

		return DbUtils.executeInReadonly(ds, new ReturnExecutionCallback<Long>() {

			public Long callback() {
				try {
					return jdbcHelper.queryForLong(extSQL, new Object[] { getNamespace(),
							ClassUtils.getUserClass(dataDesc).getName(), dataDesc.getId(), skey });
				} catch (EmptyResultDataAccessException e) {
					return 0L;
				}
			}
		});
	}

	/**
	 * The row is matched on all six inserted values, so the arguments must equal those used for
	 * the save, and the date must be the one returned by doSaveChangeLogReturnRecordTime.
	 */
	protected long doGetChangeLogId(final DataEdgeDescriptor dataDesc, final String id, final DataAction action, final Date date) {

		Assert.notNull(dataDesc);
		Assert.hasText(id);
		Assert.notNull(action);

		final String extSQL = buildIdEQChangeLogSQL();

		final DataSource ds = resolveJdbcDataSource();
		final JdbcTemplate jdbcHelper = new JdbcTemplate(ds);

		// Must build the key the same way as doSaveChangeLogReturnRecordTime, otherwise the lookup
		// can never match the saved row.
		final String sKey = StringUtils.hasText(dataDesc.getDataIdentityPrefix()) ? dataDesc.getDataIdentityPrefix() + id : id;

		return DbUtils.executeInReadonly(ds, new ReturnExecutionCallback<Long>() {

			public Long callback() {
				try {
					return jdbcHelper.queryForLong(extSQL, new Object[] { getNamespace(),
							ClassUtils.getUserClass(dataDesc).getName(), dataDesc.getId(), sKey, action.getCode(), date });
				} catch (EmptyResultDataAccessException e) {
					return 0L;
				}
			}
		});
	}

	/**
	 * Runs the last-log query for a single descriptor id in a read-only block and returns its
	 * first row, or null when the query finds nothing.
	 */
	private DataChangeLog doGetLastChangeLogOne(final DataSource ds, final JdbcTemplate jdbcHelper, final String extSQL,
			final String descriptorClazzName, final String descriptorId) {
		return DbUtils.executeInReadonly(ds, new ReturnExecutionCallback<DataChangeLog>() {

			public DataChangeLog callback() {
				List<DataChangeLog> queryList = jdbcHelper.query(extSQL,
						new Object[] { getNamespace(), descriptorClazzName, descriptorId }, DataChangeLogMapper.INST);
				return queryList.size() > 0 ? queryList.get(0) : null;
			}
		});
	}

	/**
	 * Queries each ';'-separated descriptor id on its own and keeps the row with the largest SID.
	 * For ids a;b whose newest rows have SIDs 7 and 12, the row with 12 is returned; null comes
	 * back only if no id has any row.
	 */
	protected DataChangeLog doGetLastChangeLog(final DataEdgeDescriptor dataDesc) {

		final DataSource ds = resolveJdbcDataSource();

		final String descriptorClazzName = dataDesc == null ? "" : ClassUtils.getUserClass(dataDesc).getName();
		final String descriptorIds = dataDesc == null ? "" : (StringUtils.hasText(dataDesc.getId()) ? dataDesc.getId() : "");
		// An id with no ';' splits into one element, and an empty id splits into [""], so
		// splitIds[0] always exists.
		String[] splitIds = descriptorIds.split(";");

		final JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
		String extSQL = buildLastLogJdbcSQL(dataDesc.getDataIdentityPrefix());

		DataChangeLog resultChangeLog = doGetLastChangeLogOne(ds, jdbcHelper, extSQL, descriptorClazzName, splitIds[0]);
		if (splitIds.length > 1) {
			for (int i = 1; i < splitIds.length; i++) {
				DataChangeLog changeLog = doGetLastChangeLogOne(ds, jdbcHelper, extSQL, descriptorClazzName, splitIds[i]);
				if (resultChangeLog != null) {
					if (changeLog != null) {
						// Ids are parsed and compared as numbers, not as strings, so 12 ranks
						// above 7.
						long changeLogId = Long.parseLong(changeLog.getId());
						long oldLogId = Long.parseLong(resultChangeLog.getId());
						if (changeLogId > oldLogId) {
							resultChangeLog = changeLog;
						}
					}
				} else {
					// Any row beats an empty result, so the first id that has a log becomes the
					// candidate.
					resultChangeLog = changeLog;
				}
			}
		}

		return resultChangeLog;
	}

	private List<DataChangeLog> doGetChangeLogGreaterThanIdOne(final DataSource ds, final JdbcTemplate jdbcHelper,
			final String extSQL, final List<Object> params) {

		return DbUtils.executeInReadonly(ds, new ReturnExecutionCallback<List<DataChangeLog>>() {

			public List<DataChangeLog> callback() {
				return jdbcHelper.query(extSQL, params.toArray(new Object[0]), DataChangeLogMapper.INST);
			}

		});
	}

	/**
	 * All descriptor ids go into one IN clause. Parameters must follow the placeholder order
	 * SCODE, SDESC, each DESCID, then SID; for ids a;b and id 5 the list is namespace, class name,
	 * a, b, 5. Rows come back ordered by ascending SID.
	 */
	protected List<DataChangeLog> doGetChangeLogGreaterThanId(final DataEdgeDescriptor dataDesc, final long id) {

		final DataSource ds = resolveJdbcDataSource();

		final String descriptorClazzName = dataDesc == null ? "" : ClassUtils.getUserClass(dataDesc).getName();
		final String descriptorIds = dataDesc == null ? "" : (StringUtils.hasText(dataDesc.getId()) ? dataDesc.getId() : "");
		final String[] splitIds = descriptorIds.split(";");

		final JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
		String extSQL = buildIdGtChangeLogSQL(dataDesc.getDataIdentityPrefix(), splitIds.length);

		// The capacity covers namespace, class name and the SID threshold plus one slot per
		// descriptor id.
		List<Object> parameters = new ArrayList<Object>(3 + splitIds.length);
		parameters.add(getNamespace());
		parameters.add(descriptorClazzName);
		parameters.addAll(Arrays.asList(splitIds));
		parameters.add(id);

		return doGetChangeLogGreaterThanIdOne(ds, jdbcHelper, extSQL, parameters);
	}

	private int doCountChangeLogGreaterThanIdOne(final DataSource ds, final JdbcTemplate jdbcHelper, final String extSQL,
			final List<Object> parameters) {

		return DbUtils.executeInReadonly(ds, new ReturnExecutionCallback<Integer>() {

			public Integer callback() {
				return jdbcHelper.queryForInt(extSQL, parameters.toArray(new Object[0]));
			}

		});
	}

	/**
	 * Binds the same parameters in the same order as doGetChangeLogGreaterThanId, so both methods
	 * agree on which rows are counted.
	 */
	protected int doCountChangeLogGreaterThanId(final DataEdgeDescriptor dataDesc, final long id) {
		final DataSource ds = resolveJdbcDataSource();

		final String descriptorClazzName = dataDesc == null ? "" : ClassUtils.getUserClass(dataDesc).getName();
		final String descriptorIds = dataDesc == null ? "" : (StringUtils.hasText(dataDesc.getId()) ? dataDesc.getId() : "");
		final String[] splitIds = descriptorIds.split(";");

		final JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
		String extSQL = buildCountIdGtChangeLog(dataDesc.getDataIdentityPrefix(), splitIds.length);

		List<Object> parameters = new ArrayList<Object>(3 + splitIds.length);
		parameters.add(getNamespace());
		parameters.add(descriptorClazzName);
		parameters.addAll(Arrays.asList(splitIds));
		parameters.add(id);

		return doCountChangeLogGreaterThanIdOne(ds, jdbcHelper, extSQL, parameters);
	}

	/**
	 * Paged variant that skips the first from rows and then maps at most count rows; a negative
	 * count means no limit.
	 */
	private List<DataChangeLog> doGetChangeLogGreaterThanIdOne(final DataSource ds, final JdbcTemplate jdbcHelper,
			final String extSQL, final List<Object> params, final int from, final int count) {

		return DbUtils.executeInReadonly(ds, new ReturnExecutionCallback<List<DataChangeLog>>() {

			public List<DataChangeLog> callback() {
				return jdbcHelper.query(extSQL, params.toArray(new Object[0]), new ResultSetExtractor<List<DataChangeLog>>() {

					public List<DataChangeLog> extractData(ResultSet rs) throws SQLException, DataAccessException {
						// 使用滚动跳跃
						if (from > 0) {
							try {
								rs.absolute(from);
							} catch (SQLException e) {
								// 使用简易跳跃
								int i = 0;
								while (i < from && rs.next()) {
									i++;
								}
							}
						}
						int readc = 0;
						// Math.max keeps the initial capacity at zero or above, since ArrayList
						// rejects a negative capacity when count is negative.
						List<DataChangeLog> list = new ArrayList<DataChangeLog>(Math.max(count, 0));
						// rs.next() is evaluated before the limit check, so the cursor moves one
						// row past the last row read once the limit is hit; the extra row is not
						// added.
						while (rs.next() && (count < 0 || readc < count)) {
							list.add(DataChangeLogMapper.INST.mapRow(rs, readc++));
						}
						return list;
					}
				});
			}

		});
	}

	protected List<DataChangeLog> doGetChangeLogGreaterThanId(DataEdgeDescriptor dataDesc, long id, int from, int count) {
		final DataSource ds = resolveJdbcDataSource();

		final String descriptorClazzName = dataDesc == null ? "" : ClassUtils.getUserClass(dataDesc).getName();
		final String descriptorIds = dataDesc == null ? "" : (StringUtils.hasText(dataDesc.getId()) ? dataDesc.getId() : "");
		String[] splitIds = descriptorIds.split(";");

		final JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
		String extSQL = buildIdGtChangeLogSQL(dataDesc.getDataIdentityPrefix(), splitIds.length);

		List<Object> parameters = new ArrayList<Object>(3 + splitIds.length);
		parameters.add(getNamespace());
		parameters.add(descriptorClazzName);
		parameters.addAll(Arrays.asList(splitIds));
		parameters.add(id);

		return doGetChangeLogGreaterThanIdOne(ds, jdbcHelper, extSQL, parameters, from, count);
	}

	/**
	 * Returns the new row's SID as decimal text, or "0" if the lookup after the insert finds no
	 * row.
	 */
	public String saveChangeLogReturnLogId(DataEdgeDescriptor dataDesc, String sKey, DataAction action) {
		return Long.valueOf(doSaveChangeLog(dataDesc, sKey, action)).toString();
	}

	public Date saveChangeLogReturnRecordTime(DataEdgeDescriptor dataDesc, String sKey, DataAction action) {
		return doSaveChangeLogReturnRecordTime(dataDesc, sKey, action);
	}

	public void saveChangeLog(DataEdgeDescriptor dataDesc, String sKey, DataAction action) {
		doSaveChangeLogReturnRecordTime(dataDesc, sKey, action);
	}

	/**
	 * Yields "0" when no log exists for that data identity.
	 */
	public String getLastChangeLogIdByDataIdentity(DataEdgeDescriptor dataDesc, String skey) {
		return Long.valueOf(doGetLastChangeLogId(dataDesc, skey)).toString();
	}

	/**
	 * changeLogId must parse as a long, otherwise Long.parseLong throws NumberFormatException
	 * before any query runs.
	 */
	public List<DataChangeLog> getChangeLogGreaterThanId(DataEdgeDescriptor dataDesc, String changeLogId, int from, int count) {
		return doGetChangeLogGreaterThanId(dataDesc, Long.parseLong(changeLogId), from, count);
	}

	public List<DataChangeLog> getChangeLogGreaterThanId(DataEdgeDescriptor dataDesc, String changeLogId) {
		return doGetChangeLogGreaterThanId(dataDesc, Long.parseLong(changeLogId));
	}

	public int countChangeLogGreaterThanId(DataEdgeDescriptor dataDesc, String changeLogId) {
		return doCountChangeLogGreaterThanId(dataDesc, Long.parseLong(changeLogId));
	}

	public DataChangeLog getLastChangeLog(DataEdgeDescriptor dataDesc) {
		return doGetLastChangeLog(dataDesc);
	}

	/**
	 * Runs when the container has finished setting properties; Assert throws
	 * IllegalArgumentException for a null or blank template, so an empty override fails at startup
	 * rather than at query time.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.hasText(getCreateStorageJdbcSQLTemplate());
		Assert.hasText(getSaveLogJdbcSQLTemplate());
		Assert.hasText(getLastLogJdbcSQLTemplate());
		Assert.hasText(getIdEQChangeLogSQLTemplate());
		Assert.hasText(getIdGtChangeLogSQLTemplate());
	}

	/**
	 * Stateless, so the single shared INST instance can be reused by every query; it expects
	 * SELECT * rows carrying all seven columns.
	 */
	protected static class DataChangeLogMapper implements RowMapper<DataChangeLog> {

		public final static RowMapper<DataChangeLog> INST = new DataChangeLogMapper();

		public DataChangeLog mapRow(ResultSet rs, int rowNum) throws SQLException {
			IdNumericDataChangeLog log = new IdNumericDataChangeLog();
			log.setRealId(rs.getLong("SID"));
			log.setNamespace(rs.getString("SCODE"));
			log.setDescriptorClassName(rs.getString("SDESC"));
			log.setDescriptorIdentity(rs.getString("DESCID"));
			log.setDataIdentity(rs.getString("SKEY"));
			// The stored SMALLINT is turned back into an action through DataAction.fromCode, the
			// reverse of the action.getCode() value written on insert.
			log.setDataAction(DataAction.fromCode(rs.getShort("CTPE")));
			log.setRecordedTime(rs.getTimestamp("UPTM"));
			return log;
		}

	}
}
