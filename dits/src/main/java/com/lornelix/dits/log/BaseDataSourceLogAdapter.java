/*
 * Writes log entities into the DITS_LOGS and DITS_LOG_ATTS tables through JDBC, and can create or
 * drop those tables for DB2, Oracle, SQL Server and PostgreSQL. It is a Layout whose format gives
 * empty text, and AdaptedDaemonLogAppender.setLayout takes it as its LogAdapter. savelog runs
 * doSavelog in a new transaction. That writes one DITS_LOGS row under a time-based ID, then one
 * DITS_LOG_ATTS row for each attachment, pointing at that ID. Tables are created by
 * activateOptions when autoDeploy is on, by setDataSource(ds, true), or by calling deployTables
 * directly. The first two skip creation when isDeployed already finds DITS_LOGS.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.utils.CalendarUtils;
import com.lornelix.dits.utils.DbUtils;
import com.lornelix.dits.utils.ExecutionCallback;
import com.lornelix.dits.utils.JdbcTemplate;
import com.lornelix.dits.utils.SQLTypeUtils;

import java.sql.Types;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class BaseDataSourceLogAdapter extends Layout implements LogAdapter {

	/**
	 * Every insert and deploy statement runs against this. savelog fails its assertion while it is
	 * null.
	 */
	private DataSource dataSource;

	/**
	 * Serves both as the ID prefix and as the SNAME value. When it is null, the ID is the time
	 * part alone.
	 */
	private String namespace;

	public BaseDataSourceLogAdapter() {
	}

	public BaseDataSourceLogAdapter(DataSource dataSource) {
		this.setDataSource(dataSource);
	}

	public BaseDataSourceLogAdapter(String namespace, DataSource dataSource) {
		this.setNamespace(namespace);
		this.setDataSource(dataSource);
	}

	/**
	 * Only activateOptions reads this. The constructors and setDataSource(ds) never deploy.
	 */
	private boolean autoDeploy = true;

	public boolean isAutoDeploy() {
		return autoDeploy;
	}

	public void setAutoDeploy(boolean autoDeploy) {
		this.autoDeploy = autoDeploy;
	}

	@Override
	public void activateOptions() {
		// Creates the tables only when a data source is set, autoDeploy is on and DITS_LOGS is not
		// found.
		if (this.getDataSource() != null && this.isAutoDeploy() && !this.isDeployed()) {
			this.deployTables();
		}
	}

	@Override
	public String format(LoggingEvent loggingevent) {
		// Entries reach the database through savelog, not through formatted text, so format
		// returns an empty string.
		return "";
	}

	@Override
	public boolean ignoresThrowable() {
		return true;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * @return the dataSource
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(DataSource dataSource, boolean deploy) {
		this.dataSource = dataSource;
		// Deploys only when asked and the tables are absent. A null data source never deploys.
		if (this.getDataSource() != null && deploy && !this.isDeployed()) {
			this.deployTables();
		}
	}

	public void setDataSource(DataSource dataSource) {
		setDataSource(dataSource, false);
	}

	private void doSavelog(String idPrefix, final DataSource ds, LogEntity logEntity) throws Exception {
		Assert.notNull(ds);
		Assert.notNull(logEntity);
		String logId = null;
		// The lock is on the class, so all instances build their IDs one at a time.
		synchronized (BaseDataSourceLogAdapter.class) {
			String timeId = CalendarUtils.toID(new Date());
			if (idPrefix != null) {
				// The prefix plus the time part must fit MAX_ID_SIZE. A longer prefix fails the
				// whole save, and the message states the largest allowed prefix length.
				if ((idPrefix.length() + timeId.length()) > MAX_ID_SIZE) {
					throw new Exception(String.format("日志ID前缀不能大于%d个字符", (MAX_ID_SIZE - timeId.length())));
				}
				logId = String.format("%s%s", idPrefix, timeId);
			} else {
				logId = timeId;
			}
		}

		// Values bind by position, so logParameters must list its values in the same order as
		// these columns. The line number is bound as VARCHAR to match FLINE.
		final String logSQL = "INSERT INTO DITS_LOGS(SID, SNAME, LOGLEVEL, LOGTYPE, DCLASSNAME, DCLASSID, CMESSAGE, FNAME, FLINE, CNAME, MNAME, TNAME, LOGDATE) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final Object[] logParameters = new Object[] { SQLTypeUtils.toSqlParameterValue(logId, Types.VARCHAR), SQLTypeUtils.toSqlParameterValue(idPrefix, Types.VARCHAR),
				SQLTypeUtils.toSqlParameterValue(logEntity.getLevel() == null ? null : logEntity.getLevel().getCode(), Types.INTEGER),
				SQLTypeUtils.toSqlParameterValue(logEntity.getType() == null ? null : logEntity.getType().getCode(), Types.INTEGER),
				SQLTypeUtils.toSqlParameterValue((logEntity.getDescriptorClass() != null ? logEntity.getDescriptorClass().getName() : null), Types.VARCHAR),
				SQLTypeUtils.toSqlParameterValue(logEntity.getDescriptorIdentity(), Types.VARCHAR), SQLTypeUtils.toSqlParameterValue(logEntity.getContent(), Types.VARCHAR),
				SQLTypeUtils.toSqlParameterValue(logEntity.getFileName(), Types.VARCHAR), SQLTypeUtils.toSqlParameterValue(logEntity.getLineNumber(), Types.VARCHAR),
				SQLTypeUtils.toSqlParameterValue(logEntity.getClassName(), Types.VARCHAR), SQLTypeUtils.toSqlParameterValue(logEntity.getMethodName(), Types.VARCHAR),
				SQLTypeUtils.toSqlParameterValue(logEntity.getThreadName(), Types.VARCHAR), SQLTypeUtils.toSqlParameterValue(logEntity.getLogDate(), Types.TIMESTAMP) };

		JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
		jdbcHelper.update(logSQL, logParameters);

		// Null attachments are skipped. Every other one becomes a row keyed by this entry's log
		// ID, with its bytes bound as a BLOB.
		for (LogAttachment att : logEntity.getAttachments()) {
			if (att == null) {
				continue;
			}
			final String attSQL = "INSERT INTO DITS_LOG_ATTS(LOGID, CNAME, OATT) VALUES(?, ?, ?)";
			final Object[] attParameters = new Object[] { SQLTypeUtils.toSqlParameterValue(logId, Types.VARCHAR), SQLTypeUtils.toSqlParameterValue(att.getName(), Types.VARCHAR),
					SQLTypeUtils.toSqlParameterValue(new SqlLobValue(att.getBytes()), Types.BLOB) };
			jdbcHelper.update(attSQL, attParameters);
		}
	}

	@Override
	public void savelog(final LogEntity logEntity) {
		Assert.notNull(this.getDataSource());
		Assert.notNull(logEntity);

		final DataSource ds = this.getDataSource();
		// Exceptions from doSavelog roll the entry back whole and are reported through LogLog,
		// not rethrown. A database failure therefore does not reach the code that logged. The
		// null checks above still throw.
		try {
			DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
				@Override
				public void callback() {
					// doSavelog throws a checked Exception that this callback does not declare. It
					// is wrapped in IllegalStateException, keeping the original message and cause.
					try {
						doSavelog(getNamespace(), ds, logEntity);
					} catch (Exception e) {
						throw new IllegalStateException(e.getMessage(), e);
					}
				}
			});
		} catch (Exception e) {
			LogLog.error(String.format("写入日志到数据库时失败:%s", e.getMessage()), e);
		}
	}

	public void deployTables() {
		try {
			LogLog.warn("准备初始化数据库日志表...");
			// An unsupported database makes resolveDeploySQLScripts throw. The catch below logs
			// it, no tables are made and nothing reaches the caller.
			final String[] deploySQLs = resolveDeploySQLScripts(this.getDataSource());
			if (deploySQLs != null && deploySQLs.length > 0) {
				DbUtils.executeInTransaction(this.getDataSource(), TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
					@Override
					public void callback() {
						doExecutionSQLs(getDataSource(), deploySQLs);
					}
				});
			}
			// deployTables itself does not check isDeployed. Outside PostgreSQL, running it
			// against existing tables makes the create statements fail, and only the error log
			// below reports it.
			LogLog.warn("初始化数据库日志表成功。");
		} catch (Exception e) {
			LogLog.error(String.format("初始化数据库日志失败:%s", e.getMessage()), e);
		}
	}

	protected void doExecutionSQLs(DataSource ds, String[] deploySQLs) {
		JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
		jdbcHelper.batchUpdate(deploySQLs);
	}

	protected String[] resolveDeploySQLScripts(DataSource ds) {
		Assert.notNull(ds);
		// Picks the dialect by a case-insensitive prefix of the product name. In every dialect,
		// DITS_LOGS is created before DITS_LOG_ATTS, and the foreign key only once both exist.
		String produceName = DbUtils.getDatabaseProduceName(ds);
		List<String> deploySQLs = new LinkedList<String>();
		if (StringUtils.startsWithIgnoreCase(produceName, "DB2")) {
			deploySQLs.add(
					"create table DITS_LOGS(SID VARCHAR(32) not null, SNAME VARCHAR(256), LOGLEVEL int, LOGTYPE int, DCLASSNAME VARCHAR(256), DCLASSID VARCHAR(256), CMESSAGE VARCHAR(256), FNAME VARCHAR(512), FLINE VARCHAR(32), TNAME VARCHAR(512), MNAME VARCHAR(128), CNAME VARCHAR(128), LOGDATE TIMESTAMP, constraint P_DITS_LOGS_PKEY primary key (SID))");
			deploySQLs.add("create table DITS_LOG_ATTS( SID BIGINT not null generated by default as identity, LOGID VARCHAR(32), CNAME VARCHAR(128) not null, OATT BLOB, constraint P_DITS_LOG_ATTS_PK primary key (SID))");
			deploySQLs.add("alter table DITS_LOG_ATTS add constraint F_ATTS_LOGID_REF foreign key (LOGID) references DITS_LOGS (SID) on delete restrict on update restrict");
		} else if (StringUtils.startsWithIgnoreCase(produceName, "ORACLE")) {
			deploySQLs.add("create table DITS_LOGS(SID VARCHAR2(32) not null, SNAME VARCHAR2(256), LOGLEVEL INTEGER, LOGTYPE INTEGER, DCLASSNAME VARCHAR2(256), DCLASSID VARCHAR2(256), FLINE VARCHAR2(32), CMESSAGE VARCHAR2(256), FNAME VARCHAR2(512), TNAME VARCHAR2(512), MNAME VARCHAR2(128), CNAME VARCHAR2(128), LOGDATE TIMESTAMP, constraint PK_DITS_LOGS primary key (SID))");
			// Here SID has no identity clause, so the sequence and the before-insert trigger fill
			// SID for each attachment row.
			deploySQLs.add("create table DITS_LOG_ATTS(SID NUMBER(6) not null, LOGID VARCHAR2(32), CNAME VARCHAR2(128) not null, OATT BLOB, constraint PK_DITS_LOG_ATTS primary key (SID))");
			deploySQLs.add("alter table DITS_LOG_ATTS add constraint FK_DITS_LOG_ATTS_LOGI_DITS_LOG foreign key (LOGID) references DITS_LOGS (SID)");
			deploySQLs.add("create sequence S_DITS_LOG_ATTS");
			deploySQLs.add("create trigger tib_dits_log_atts before insert\n" + "on DITS_LOG_ATTS for each row\n" + "declare\n" + "    integrity_error  exception;\n" + "    errno            integer;\n"
					+ "    errmsg           char(200);\n" + "    dummy            integer;\n" + "    found            boolean;\n" + "begin\n"
					+ "    select S_DITS_LOG_ATTS.NEXTVAL INTO :new.SID from dual;\n" + "exception\n" + "    when integrity_error then\n" + "       raise_application_error(errno, errmsg);\n" + "end;");
		} else if (StringUtils.startsWithIgnoreCase(produceName, "MICROSOFT SQL SERVER")) {
			deploySQLs.add(
					"create table DITS_LOGS (SID varchar(32) not null, SNAME varchar(256) null, LOGLEVEL int null, LOGTYPE int null,DCLASSNAME varchar(256) null, DCLASSID varchar(256) null, FLINE varchar(32) null, CMESSAGE varchar(256) null, FNAME varchar(512) null, TNAME varchar(512) null, MNAME varchar(128) null, CNAME varchar(128) null, LOGDATE     datetime   null, constraint PK_DITS_LOGS primary key nonclustered (SID) )");
			deploySQLs.add("create table DITS_LOG_ATTS (SID bigint identity, LOGID varchar(32) null, CNAME varchar(128) not null, OATT image null, constraint PK_DITS_LOG_ATTS primary key nonclustered (SID))");
			deploySQLs.add("alter table DITS_LOG_ATTS add constraint FK_DITS_LOG_ATTS_LOGI_DITS_LOG foreign key (LOGID) references DITS_LOGS (SID)");
		} else if (StringUtils.startsWithIgnoreCase(produceName, "PostgreSQL")) {
			// PostgreSQL folds the names to lower case, which isDeployed does not find, so the
			// tables are created only when missing.
			deploySQLs.add(
					"create table if not exists DITS_LOGS(SID VARCHAR(32) not null, SNAME VARCHAR(256), LOGLEVEL int, LOGTYPE int, DCLASSNAME VARCHAR(256), DCLASSID VARCHAR(256), CMESSAGE VARCHAR(256), FNAME VARCHAR(512), FLINE VARCHAR(32), TNAME VARCHAR(512), MNAME VARCHAR(128), CNAME VARCHAR(128), LOGDATE TIMESTAMP, constraint P_DITS_LOGS_PKEY primary key (SID))");
			deploySQLs.add("create table if not exists DITS_LOG_ATTS(SID BIGINT generated by default as identity, LOGID VARCHAR(32), CNAME VARCHAR(128) not null, OATT BYTEA, constraint P_DITS_LOG_ATTS_PK primary key (SID), constraint F_ATTS_LOGID_REF foreign key (LOGID) references DITS_LOGS (SID))");
		} else {
			// Any other product is rejected, and deployTables catches and logs this.
			throw new IllegalArgumentException(String.format("未实现%s数据库的脚本。", produceName));
		}
		return deploySQLs.toArray(new String[0]);
	}

	public boolean isDeployed() {
		boolean deployed = false;
		try {
			// Any error while checking counts as not deployed, so activateOptions then attempts
			// deployment.
			deployed = DbUtils.hasTableName(this.getDataSource(), "DITS_LOGS");
		} catch (Throwable e) {
		}
		return deployed;
	}

	public void unDeployTables() {
		try {
			// As in deployTables, failures, including an unsupported database, are logged rather
			// than thrown.
			final String[] unDeploySQLs = resolveUnDeploySQLScripts(this.getDataSource());
			if (unDeploySQLs != null && unDeploySQLs.length > 0) {
				DbUtils.executeInTransaction(this.getDataSource(), TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
					@Override
					public void callback() {
						doExecutionSQLs(getDataSource(), unDeploySQLs);
					}
				});
			}
		} catch (Exception e) {
			LogLog.error(String.format("撤销数据库日志失败:%s", e.getMessage()), e);
		}
	}

	protected String[] resolveUnDeploySQLScripts(DataSource ds) {
		Assert.notNull(ds);
		String produceName = DbUtils.getDatabaseProduceName(ds);
		List<String> unDeploySQLs = new LinkedList<String>();
		// Drops run in the reverse order of creation. The foreign key, and on Oracle the trigger,
		// go first, then the attachment table before DITS_LOGS. On Oracle the sequence is dropped
		// between the two tables.
		if (StringUtils.startsWithIgnoreCase(produceName, "DB2")) {
			unDeploySQLs.add("alter table DITS_LOG_ATTS drop foreign key F_ATTS_LOGID_REF");
			unDeploySQLs.add("drop table DITS_LOG_ATTS");
			unDeploySQLs.add("drop table DITS_LOGS");
		} else if (StringUtils.startsWithIgnoreCase(produceName, "ORACLE")) {
			unDeploySQLs.add("drop trigger tib_dits_log_atts");
			unDeploySQLs.add("alter table DITS_LOG_ATTS drop constraint FK_DITS_LOG_ATTS_LOGI_DITS_LOG");
			unDeploySQLs.add("drop table DITS_LOG_ATTS cascade constraints");
			unDeploySQLs.add("drop sequence S_DITS_LOG_ATTS");
			unDeploySQLs.add("drop table DITS_LOGS cascade constraints");
		} else if (StringUtils.startsWithIgnoreCase(produceName, "MICROSOFT SQL SERVER")) {
			unDeploySQLs.add("alter table DITS_LOG_ATTS drop constraint FK_DITS_LOG_ATTS_LOGI_DITS_LOG");
			unDeploySQLs.add("drop table DITS_LOG_ATTS");
			unDeploySQLs.add("drop table DITS_LOGS");
		} else if (StringUtils.startsWithIgnoreCase(produceName, "PostgreSQL")) {
			unDeploySQLs.add("drop table if exists DITS_LOG_ATTS");
			unDeploySQLs.add("drop table if exists DITS_LOGS");
		} else {
			throw new IllegalArgumentException(String.format("未实现%s数据库的脚本。", produceName));
		}
		return unDeploySQLs.toArray(new String[0]);
	}

}
