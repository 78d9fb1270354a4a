/*
 * Reads log entries from two JDBC tables: one holds log rows and the other holds their
 * attachments. resolveLogs and resolveLogCount build the same filter clause through
 * packagedWhereSQL and run their query read-only through DbUtils on the configured data source.
 * resolveLogs then pages the result and turns each row into an entity with LogEntityRowMapper.
 * Each entity carries a LogAttachmentList that queries attachment names only on its first use, and
 * each DataSourceLogAttachment in that list fetches its binary content only on its first request.
 * Table names combine schemaName with logTable or attachmentTable, and the data source must be set
 * before any query runs.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.utils.DbUtils;
import com.lornelix.dits.utils.JdbcTemplate;
import com.lornelix.dits.utils.ReturnExecutionCallback;
import com.lornelix.dits.utils.SQLTypeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 基于数据源的日志解析器
 * 
 */
public class BaseDataSourceLogResolver extends AbstractLogResolver {

	/** 数据源 */
	private DataSource dataSource;

	/** 命名空间 */
	private String namespace;

	/** 模式名称 */
	private String schemaName;

	/** 日志表 */
	private String logTable = "DITS_LOGS";

	/** 附件表 */
	private String attachmentTable = "DITS_LOG_ATTS";

	public BaseDataSourceLogResolver() {
		super();
	}

	/**
	 * @param ds
	 */
	public BaseDataSourceLogResolver(DataSource ds) {
		this();
		setDataSource(ds);
	}

	/**
	 * @param namespace
	 * @param ds
	 */
	public BaseDataSourceLogResolver(String namespace, DataSource ds) {
		this();
		setNamespace(namespace);
		setDataSource(ds);
	}

	/**
	 * @return the dataSource
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	@Override
	public boolean isImplemented() {
		// Readiness depends only on whether a data source has been set; namespace may stay null,
		// and then packagedWhereSQL adds no namespace filter.
		return null != getDataSource();
	}

	/**
	 * @param dataSource
	 *            the dataSource to set
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return the namespace
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * @param namespace
	 *            the namespace to set
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * @return the schemaName
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * @param schemaName
	 *            the schemaName to set
	 */
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	/**
	 * @return the logTable
	 */
	public String getLogTable() {
		return logTable;
	}

	/**
	 * @param logTable
	 *            the logTable to set
	 */
	public void setLogTable(String logTable) {
		this.logTable = logTable;
	}

	/**
	 * @return the attachmentTable
	 */
	public String getAttatchmentTable() {
		return attachmentTable;
	}

	/**
	 * @param attachmentTable
	 *            the attachmentTable to set
	 */
	public void setAttatchmentTable(String attachmentTable) {
		this.attachmentTable = attachmentTable;
	}

	@Override
	protected List<LogEntity> resolveLogs(final String dclsName, final String did, final LogType logType, final LogLevel logLevel,
			final String queryString, final Date beginDay, final Date endDay, final int from, final int count) {
		// Builds SELECT * over the log table, adds the shared filters and sorts newest first by
		// log date. Paging is then done on the client by moving the cursor, not in SQL, so from
		// and count apply to this date-ordered result.
		StringBuffer cSQL = new StringBuffer();
		cSQL.append("SELECT * FROM ").append(resolveLogTableName());
		List<Object> sqlParams = new LinkedList<Object>();
		packagedWhereSQL(getNamespace(), cSQL, sqlParams, dclsName, did, logType, logLevel, queryString, beginDay, endDay);
		cSQL.append(" ORDER BY ").append(resolveLogDateColumn()).append(" DESC");
		final DataSource ds = getDataSource();
		// One mapper serves every row; it only records where attachments live, so no attachment
		// query runs while the log rows are read.
		final LogEntityRowMapper logEntityMapper = new LogEntityRowMapper(getDataSource(), resolveAttatchmentTableName(),
				resolveAttachmentFKColumn(), resolveAttachmentNameColumn(), resolveAttachmentBlobColumn());
		return DbUtils.executeInReadonly(ds, new ReturnExecutionCallback<List<LogEntity>>() {
			@Override
			public List<LogEntity> callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				return jdbcHelper.query(cSQL.toString(), sqlParams.toArray(new Object[0]), new ResultSetExtractor<List<LogEntity>>() {
					@Override
					public List<LogEntity> extractData(ResultSet rs) throws SQLException, DataAccessException {
						// from counts rows to skip: absolute(from) places the cursor on row from
						// (1-based), so the loop's first next() reads row from+1. For example,
						// from = 20 returns rows starting with the 21st; if from is past the last
						// row, the cursor ends after the end and the list is empty.
						if (from > 0) {
							try {
								rs.absolute(from);
							} catch (SQLException e) {
								// Drivers that refuse absolute positioning, such as on
								// forward-only result sets, throw here, so the first "from" rows
								// are skipped with next() instead.
								for (int i = 0; i < from && rs.next(); i++) {
								}
							}
						}
						int readc = 0;
						// 负数的 count 表示读取全部
						List<LogEntity> list = new ArrayList<LogEntity>(Math.max(count, 0));
						while (rs.next() && (count < 0 || readc < count)) {
							// readc doubles as the row number handed to the mapper, counted from 0
							// within this page rather than from the start of the whole result.
							list.add(logEntityMapper.mapRow(rs, readc++));
						}
						return list;
					}
				});
			}
		});
	}

	/**
	 * @param namespace
	 * @param cSQL
	 * @param sqlParams
	 * @param dclsName
	 * @param did
	 * @param logType
	 * @param logLevel
	 * @param queryString
	 * @param beginDay
	 * @param endDay
	 */
	protected void packagedWhereSQL(String namespace, StringBuffer cSQL, List<Object> sqlParams, String dclsName, String did, LogType logType,
			LogLevel logLevel, String queryString, Date beginDay, Date endDay) {
		// Appends the filter clause to cSQL and its bound values to sqlParams in the same order,
		// so the n-th added value belongs to the n-th '?'. Both must be non-null, and the caller
		// passes a statement that has no WHERE yet.
		Assert.notNull(cSQL);
		Assert.notNull(sqlParams);
		// This test repeats each filter's own condition, so WHERE is written only when at least
		// one clause will follow it; with no filters the statement is left unchanged and every log
		// matches.
		if (StringUtils.hasText(namespace) || (StringUtils.hasText(dclsName) && StringUtils.hasText(did)) || logLevel != null || logType != null
				|| StringUtils.hasText(queryString) || beginDay != null || endDay != null) {
			cSQL.append(" WHERE ");
			// appended records whether a clause is already written, so AND goes only between
			// clauses and never before the first.
			boolean appended = false;
			if (StringUtils.hasText(namespace)) {
				cSQL.append(resolveNamespaceColumn()).append(" = ?");
				sqlParams.add(SQLTypeUtils.toSqlParameterValue(namespace, Types.VARCHAR));
				appended = true;
			}
			// Descriptor class and id filter only as a pair; if either is blank, both are ignored
			// rather than filtering on one.
			if (StringUtils.hasText(dclsName) && StringUtils.hasText(did)) {
				if (appended) {
					cSQL.append(" AND ");
				}
				cSQL.append(resolveDescriptorClassColumn()).append(" = ? AND ").append(resolveDescriptorIDColumn()).append(" = ?");
				sqlParams.add(SQLTypeUtils.toSqlParameterValue(dclsName, Types.VARCHAR));
				sqlParams.add(SQLTypeUtils.toSqlParameterValue(did, Types.VARCHAR));
				appended = true;
			}
			if (logLevel != null) {
				if (appended) {
					cSQL.append(" AND ");
				}
				cSQL.append(resolveLogLevelColumn()).append(" = ?");
				// Level and type are stored and compared by their integer codes, so the enums'
				// getCode values must match what is in the table.
				sqlParams.add(SQLTypeUtils.toSqlParameterValue(logLevel.getCode(), Types.INTEGER));
				appended = true;
			}
			if (logType != null) {
				if (appended) {
					cSQL.append(" AND ");
				}
				cSQL.append(resolveLogTypeColumn()).append(" = ?");
				sqlParams.add(SQLTypeUtils.toSqlParameterValue(logType.getCode(), Types.INTEGER));
				appended = true;
			}
			if (StringUtils.hasText(queryString)) {
				if (appended) {
					cSQL.append(" AND ");
				}
				cSQL.append(resolveLogContentColumn()).append(" like ?");
				// Wraps the text in % for a substring match, e.g. 'timeout' becomes '%timeout%';
				// any % or _ inside queryString keeps its LIKE wildcard meaning.
				sqlParams.add(SQLTypeUtils.toSqlParameterValue("%" + queryString + "%", Types.VARCHAR));
				appended = true;
			}
			// With both days given, the range is inclusive at each end; with only one, a single
			// bound is used, e.g. only endDay gives LOGDATE<= ? with no lower limit.
			if (beginDay != null && endDay != null) {
				if (appended) {
					cSQL.append(" AND ");
				}
				cSQL.append("(").append(resolveLogDateColumn()).append(" >= ? AND ").append(resolveLogDateColumn()).append(" <= ?)");
				sqlParams.add(SQLTypeUtils.toSqlParameterValue(beginDay, Types.TIMESTAMP));
				sqlParams.add(SQLTypeUtils.toSqlParameterValue(endDay, Types.TIMESTAMP));
				appended = true;
			} else if (beginDay != null) {
				if (appended) {
					cSQL.append(" AND ");
				}
				cSQL.append(resolveLogDateColumn()).append(">= ?");
				sqlParams.add(SQLTypeUtils.toSqlParameterValue(beginDay, Types.TIMESTAMP));
				appended = true;
			} else if (endDay != null) {
				if (appended) {
					cSQL.append(" AND ");
				}
				cSQL.append(resolveLogDateColumn()).append("<= ?");
				sqlParams.add(SQLTypeUtils.toSqlParameterValue(endDay, Types.TIMESTAMP));
				appended = true;
			}
		}
	}

	@Override
	protected int resolveLogCount(final String dclsName, final String did, final LogType logType, final LogLevel logLevel, final String queryString,
			final Date beginDay, final Date endDay) {
		StringBuffer cSQL = new StringBuffer();
		// Counts with the same filters as resolveLogs, so the total matches the rows that paging
		// walks through; a count needs no ORDER BY, and the namespace again comes from the
		// resolver, not from a parameter.
		cSQL.append("SELECT COUNT(").append(resolveLogIDColumn()).append(") FROM ").append(resolveLogTableName());
		List<Object> sqlParams = new LinkedList<Object>();
		packagedWhereSQL(getNamespace(), cSQL, sqlParams, dclsName, did, logType, logLevel, queryString, beginDay, endDay);
		final DataSource ds = getDataSource();
		return DbUtils.executeInReadonly(ds, new ReturnExecutionCallback<Integer>() {
			@Override
			public Integer callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				return jdbcHelper.queryForInt(cSQL.toString(), sqlParams.toArray(new Object[0]));
			}
		});
	}

	/**
	 * The column names below feed only the SQL built in this class and can be overridden;
	 * LogEntityRowMapper reads fixed column names, so an override here does not change how rows
	 * are mapped.
	 */
	protected String resolveLogIDColumn() {
		return "SID";
	}

	protected String resolveLogDateColumn() {
		return "LOGDATE";
	}

	protected String resolveLogTableName() {
		// Reads getSchemaName() and getLogTable() on each call, so setter changes apply to the
		// next query built.
		return DbUtils.packSchemaTableName(getSchemaName(), getLogTable());
	}

	protected String resolveNamespaceColumn() {
		return "SNAME";
	}

	protected String resolveDescriptorClassColumn() {
		return "DCLASSNAME";
	}

	protected String resolveDescriptorIDColumn() {
		return "DCLASSID";
	}

	protected String resolveLogLevelColumn() {
		return "LOGLEVEL";
	}

	protected String resolveLogTypeColumn() {
		return "LOGTYPE";
	}

	protected String resolveLogContentColumn() {
		return "CMESSAGE";
	}

	protected String resolveAttatchmentTableName() {
		// Built the same way for the attachment table, then passed into each row mapper and from
		// there to every attachment list and attachment.
		return DbUtils.packSchemaTableName(getSchemaName(), getAttatchmentTable());
	}

	protected String resolveAttachmentFKColumn() {
		return "LOGID";
	}

	protected String resolveAttachmentNameColumn() {
		return "CNAME";
	}

	protected String resolveAttachmentBlobColumn() {
		return "OATT";
	}

	/**
	 * Maps one log row to a BaseLogEntity and passes along the attachment table and column names,
	 * so each entity can query its attachments later.
	 */
	public static class LogEntityRowMapper implements RowMapper<LogEntity> {

		private final DataSource dataSource;
		private final String attachmentTable;
		private final String attachmentNameColumn;
		private final String attachmentFKColumn;
		private final String attachmentBlobColumn;

		/**
		 * @param dataSource
		 * @param attachmentTable
		 * @param attachmentFKColumn
		 * @param attachmentNameColumn
		 * @param attachmentBlobColumn
		 */
		public LogEntityRowMapper(DataSource dataSource, String attachmentTable, String attachmentFKColumn, String attachmentNameColumn,
				String attachmentBlobColumn) {
			super();
			this.dataSource = dataSource;
			this.attachmentTable = attachmentTable;
			this.attachmentNameColumn = attachmentNameColumn;
			this.attachmentFKColumn = attachmentFKColumn;
			this.attachmentBlobColumn = attachmentBlobColumn;
			// The blob column is not checked here, but LogAttachmentList's constructor checks it,
			// so a blank one fails on the first mapped row instead.
			Assert.notNull(this.dataSource);
			Assert.hasText(this.attachmentTable);
			Assert.hasText(this.attachmentNameColumn);
			Assert.hasText(this.attachmentFKColumn);
		}

		@Override
		public LogEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
			BaseLogEntity log = new BaseLogEntity();
			// The id is read first because the attachment list built at the end is keyed by it and
			// rejects an empty id with an assertion failure.
			log.setId(rs.getString("SID"));
			log.setContent(rs.getString("CMESSAGE"));
			String descriptorClassName = rs.getString("DCLASSNAME");
			String descriptorId = rs.getString("DCLASSID");
			if (StringUtils.hasText(descriptorClassName) && StringUtils.hasText(descriptorId)) {
				try {
					// The class name is resolved with the thread's context class loader. If that
					// fails, the exception is swallowed and neither descriptor class nor identity
					// is set, since the identity is set only after the class resolves.
					log.setDescriptorClass(ClassUtils.forName(descriptorClassName, Thread.currentThread().getContextClassLoader()));
					log.setDescriptorIdentity(descriptorId);
				} catch (Exception e) {
					// 什么都不做
				}
			}
			log.setClassName(rs.getString("CNAME"));
			log.setFileName(rs.getString("FNAME"));
			log.setMethodName(rs.getString("MNAME"));
			log.setLineNumber(rs.getString("FLINE"));
			log.setThreadName(rs.getString("TNAME"));
			// Level and type come back from their stored integer codes through fromCode, mirroring
			// the codes bound in packagedWhereSQL.
			log.setLevel(LogLevel.fromCode(rs.getInt("LOGLEVEL")));
			log.setType(LogType.fromCode(rs.getInt("LOGTYPE")));
			log.setLogDate(rs.getTimestamp("LOGDATE"));
			// Creating the list runs no query; attachment names are fetched only when the list is
			// first used.
			log.setAttachments(new LogAttachmentList(dataSource, attachmentTable, attachmentFKColumn, attachmentNameColumn, attachmentBlobColumn,
					log.getId()));
			return log;
		}
	}

	/**
	 * 日志附件列表
	 * 
	 */
	public static class LogAttachmentList implements List<LogAttachment> {

		/**
		 * These fields name the attachment rows for one log id; they are fixed at construction and
		 * used by loadAttachments and by each attachment it creates.
		 */
		private final DataSource dataSource;
		private final String logId;
		private final String attachmentTable;
		private final String attachmentNameColumn;
		private final String attachmentFKColumn;
		private final String attachmentBlobColumn;
		/**
		 * Stays null until loadAttachments fills it; every List method below loads first, so none
		 * of them sees the null.
		 */
		private List<LogAttachment> atts;

		/**
		 * @param dataSource
		 * @param attachmentTable
		 * @param attachmentFKColumn
		 * @param attachmentNameColumn
		 * @param attachmentBlobColumn
		 * @param logId
		 */
		public LogAttachmentList(DataSource dataSource, String attachmentTable, String attachmentFKColumn, String attachmentNameColumn,
				String attachmentBlobColumn, String logId) {
			super();
			this.dataSource = dataSource;
			this.logId = logId;
			this.attachmentTable = attachmentTable;
			this.attachmentNameColumn = attachmentNameColumn;
			this.attachmentFKColumn = attachmentFKColumn;
			this.attachmentBlobColumn = attachmentBlobColumn;
			Assert.notNull(this.dataSource);
			Assert.hasText(this.logId);
			Assert.hasText(this.attachmentTable);
			Assert.hasText(this.attachmentNameColumn);
			Assert.hasText(this.attachmentFKColumn);
			Assert.hasText(this.attachmentBlobColumn);
		}

		/**
		 * Set only after a successful query, so a failed load leaves it false and the next list
		 * call tries again.
		 */
		private boolean attachmentsLoaded = false;

		/**
		 * synchronized, so concurrent first calls on the same list run the query once; later calls
		 * return at the flag check.
		 */
		private synchronized void loadAttachments() {
			if (attachmentsLoaded) {
				return;
			}
			// Selects only attachment names for this log id; the binary content is not read here
			// but by each DataSourceLogAttachment when asked.
			String tSQL = String.format("SELECT %s FROM %s WHERE %s = ?", attachmentNameColumn, attachmentTable, attachmentFKColumn);
			final Object[] params = new Object[] { SQLTypeUtils.toSqlParameterValue(logId, Types.VARCHAR) };
			// The result is copied into a new ArrayList so that add, remove and set work on it;
			// these changes stay in memory and are never written back to the table.
			atts = new ArrayList<LogAttachment>(DbUtils.executeInReadonly(dataSource, new ReturnExecutionCallback<List<LogAttachment>>() {
				@Override
				public List<LogAttachment> callback() {
					JdbcTemplate jdbcHelper = new JdbcTemplate(dataSource);
					return jdbcHelper.query(tSQL, params, new RowMapper<LogAttachment>() {
						@Override
						public LogAttachment mapRow(ResultSet rs, int rowNum) throws SQLException {
							return new DataSourceLogAttachment(rs.getString(attachmentNameColumn), dataSource, attachmentTable, attachmentFKColumn,
									attachmentNameColumn, attachmentBlobColumn, logId);
						}
					});
				}
			}));
			attachmentsLoaded = true;
		}

		@Override
		public boolean add(LogAttachment e) {
			// Each List method loads before delegating, so even add or clear first pulls the
			// stored names and then changes the in-memory copy.
			loadAttachments();
			return atts.add(e);
		}

		@Override
		public void add(int index, LogAttachment element) {
			loadAttachments();
			atts.add(index, element);
		}

		@Override
		public boolean addAll(Collection<? extends LogAttachment> c) {
			loadAttachments();
			return atts.addAll(c);
		}

		@Override
		public boolean addAll(int index, Collection<? extends LogAttachment> c) {
			loadAttachments();
			return atts.addAll(index, c);
		}

		@Override
		public boolean contains(Object obj) {
			loadAttachments();
			return atts.contains(obj);
		}

		@Override
		public boolean remove(Object obj) {
			loadAttachments();
			return atts.remove(obj);
		}

		@Override
		public void clear() {
			loadAttachments();
			atts.clear();
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			loadAttachments();
			return atts.containsAll(c);
		}

		@Override
		public boolean isEmpty() {
			loadAttachments();
			return atts.isEmpty();
		}

		@Override
		public Iterator<LogAttachment> iterator() {
			loadAttachments();
			return atts.iterator();
		}

		@Override
		public LogAttachment get(int i) {
			loadAttachments();
			return atts.get(i);
		}

		@Override
		public LogAttachment remove(int i) {
			loadAttachments();
			return atts.remove(i);
		}

		@Override
		public int indexOf(Object obj) {
			loadAttachments();
			return atts.indexOf(obj);
		}

		@Override
		public int lastIndexOf(Object obj) {
			loadAttachments();
			return atts.lastIndexOf(obj);
		}

		@Override
		public ListIterator<LogAttachment> listIterator() {
			loadAttachments();
			return atts.listIterator();
		}

		@Override
		public ListIterator<LogAttachment> listIterator(int i) {
			loadAttachments();
			return atts.listIterator(i);
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			loadAttachments();
			return atts.removeAll(c);
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			loadAttachments();
			return atts.retainAll(c);
		}

		@Override
		public LogAttachment set(int index, LogAttachment element) {
			loadAttachments();
			return atts.set(index, element);
		}

		@Override
		public int size() {
			loadAttachments();
			return atts.size();
		}

		@Override
		public Object[] toArray() {
			loadAttachments();
			return atts.toArray();
		}

		@Override
		public List<LogAttachment> subList(int i, int j) {
			loadAttachments();
			return atts.subList(i, j);
		}

		@Override
		public <T> T[] toArray(T[] a) {
			loadAttachments();
			return atts.toArray(a);
		}
	}

	/**
	 * An attachment whose content stays in the database until getBytes or getInputStream is
	 * called; it is found again by log id plus attachment name.
	 */
	public static class DataSourceLogAttachment extends AbstractLogAttachment implements LogAttachment {

		private static final long serialVersionUID = -857120344771508726L;

		/**
		 * bytes and byteLoaded are serialized while the lookup fields below are transient, so
		 * content fetched before serialization survives it but the data source and table names do
		 * not.
		 */
		private byte[] bytes;

		private boolean byteLoaded = false;

		private transient String logId;

		private final transient DataSource dataSource;

		private final transient String attachmentTable;

		private final transient String attachmentNameColumn;

		private final transient String attachmentFKColumn;

		private final transient String attachmentBlobColumn;

		/**
		 * @param attName
		 * @param dataSource
		 * @param attachmentTable
		 * @param attachmentFKColumn
		 * @param attachmentNameColumn
		 * @param attachmentBlobColumn
		 * @param logId
		 */
		public DataSourceLogAttachment(String attName, DataSource dataSource, String attachmentTable, String attachmentFKColumn,
				String attachmentNameColumn, String attachmentBlobColumn, String logId) {
			super(attName);
			this.dataSource = dataSource;
			this.logId = logId;
			this.attachmentTable = attachmentTable;
			this.attachmentNameColumn = attachmentNameColumn;
			this.attachmentFKColumn = attachmentFKColumn;
			this.attachmentBlobColumn = attachmentBlobColumn;
			Assert.notNull(this.dataSource);
			Assert.hasText(this.logId);
			Assert.hasText(this.attachmentTable);
			Assert.hasText(this.attachmentNameColumn);
			Assert.hasText(this.attachmentFKColumn);
			Assert.hasText(this.attachmentBlobColumn);
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// Each call gives a fresh stream over the same cached array, so reading one stream
			// does not affect another.
			return new ByteArrayInputStream(getBytes());
		}

		@Override
		public byte[] getBytes() throws IOException {
			loadBytes();
			// Returns the cached array itself, not a copy, so changes a caller makes to it show in
			// later reads.
			return bytes;
		}

		private synchronized void loadBytes() {
			if (byteLoaded) {
				return;
			}
			// Finds the blob by log id and attachment name together, since one log can have
			// several attachments. The flag is set only after the query returns, so a failure is
			// retried on the next call.
			String tSQL = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?", attachmentBlobColumn, attachmentTable, attachmentFKColumn, attachmentNameColumn);
			final Object[] params = new Object[] { SQLTypeUtils.toSqlParameterValue(logId, Types.VARCHAR),
					SQLTypeUtils.toSqlParameterValue(getName(), Types.VARCHAR) };
			bytes = DbUtils.executeInReadonly(dataSource, new ReturnExecutionCallback<byte[]>() {
				@Override
				public byte[] callback() {
					JdbcTemplate jdbcHelper = new JdbcTemplate(dataSource);
					return jdbcHelper.queryForObject(tSQL, params, new RowMapper<byte[]>() {
						@Override
						public byte[] mapRow(ResultSet rs, int rowNum) throws SQLException {
							InputStream ism = rs.getBinaryStream(attachmentBlobColumn);
							try {
								// The whole stream is read into memory and closed in finally; an
								// IOException is rethrown as IllegalStateException because mapRow
								// may only throw SQLException.
								return IOUtils.toByteArray(ism);
							} catch (IOException e) {
								throw new IllegalStateException(e.getMessage(), e);
							} finally {
								IOUtils.closeQuietly(ism);
							}
						}
					});
				};
			});
			byteLoaded = true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Adds the two hashes instead of chaining them, e.g. logId 'a' (97) and name 'b' (98)
			// give 31 + 97 + 98 = 226; equal objects share logId and name, so they share this
			// hash.
			result = prime * result + ((logId == null) ? 0 : logId.hashCode()) + ((getName() == null) ? 0 : getName().hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// getClass is used rather than instanceof, so an instance of a subclass is never equal
			// to this class; equality then needs the same logId and name, with null matching only
			// null.
			if (getClass() != obj.getClass()) {
				return false;
			}
			DataSourceLogAttachment other = (DataSourceLogAttachment) obj;
			if (logId == null) {
				if (other.logId != null) {
					return false;
				}
			} else if (!logId.equals(other.logId)) {
				return false;
			}

			if (getName() == null) {
				if (other.getName() != null) {
					return false;
				}
			} else if (!getName().equals(other.getName())) {
				return false;
			}
			return true;
		}
	}
}
