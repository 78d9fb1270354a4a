/*
 * Deletes stored log rows and their attachment rows from a data source that a factory looks up by
 * name. initContext binds that data source and builds a BaseDataSourceLogAdapter over it, and
 * finiContext drops both; refresh and stop events from the owning Spring context call them. Every
 * public removal overload forwards to an inner AbstractLogManager, whose two overrides call back
 * into the doRemoveLogImplement methods here. Those methods first check that set-up has happened,
 * then delete attachments before log rows inside a transaction requested as
 * PROPAGATION_REQUIRES_NEW.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.dsm.DataSourceFactory;
import com.lornelix.dits.utils.DbUtils;
import com.lornelix.dits.utils.ExecutionCallback;
import com.lornelix.dits.utils.JdbcTemplate;
import com.lornelix.dits.utils.SQLTypeUtils;

import java.sql.Types;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

/**
 * Table and column names, the namespace, packagedWhereSQL and the data source holder used below
 * are inherited, not defined here.
 */
public class ContextReferDataSourceLogManager extends BaseDataSourceLogResolver implements
		LogResolver, LogManager, ConfigurableBean, ApplicationContextAware,
		ApplicationListener<ApplicationEvent> {

	private DataSourceFactory dataSourceFactory;

	/**
	 * The factory and this name must both be set before initContext, which asserts on them and
	 * looks the name up on every call.
	 */
	private String dataSourceName;

	/**
	 * Context whose events drive set-up; while it is null, every event is ignored.
	 */
	private ApplicationContext ownerContext;
	
	/**
	 * Set by initContext and cleared by finiContext; assertInit, isImplemented and getLogAdapter
	 * treat null as not set up.
	 */
	private BaseDataSourceLogAdapter logAdapter;

	public ContextReferDataSourceLogManager() {

	}

	/**
	 * Stores the factory and name only; nothing is looked up until initContext runs.
	 */
	public ContextReferDataSourceLogManager(DataSourceFactory dataSourceFactory, String dsName) {
		this.setDataSourceFactory(dataSourceFactory);
		this.setDataSourceName(dsName);
	}
	
	public DataSourceFactory getDataSourceFactory() {
		return dataSourceFactory;
	}
	
	/**
	 * Inner manager that supplies AbstractLogManager's overload handling. Its two overrides hand
	 * the SQL work back to the enclosing instance, so it shares this object's data source and
	 * set-up state.
	 */
	private LogManager logManager = new AbstractLogManager() {

		public void removeLog(LogEntity logEntity) {
			ContextReferDataSourceLogManager.this.doRemoveLogImplement(logEntity);
		}
		
		// Criteria hook: every argument goes unchanged to the enclosing doRemoveLogImplement.
		@Override
		protected void doRemoveLog(String dclsName, String did, LogType type, LogLevel level,
				Date startDate, Date endDate, String queryString) {
			ContextReferDataSourceLogManager.this.doRemoveLogImplement(dclsName, did, type, level, startDate, endDate, queryString);
		}

	};

	/**
	 * Spring's Assert throws IllegalArgumentException when initContext has not run, or when
	 * finiContext has run since.
	 */
	protected void assertInit() {
		Assert.isTrue(logAdapter != null, "未初始化上下文。");
	}

	/**
	 * Builds two DELETE statements from one set of criteria. The first removes, through a
	 * subquery, attachment rows whose foreign key is among the ids of matching log rows; the
	 * second removes those log rows.
	 */
	protected void doRemoveLogImplement(
			String dclsName, 
			String did, 
			LogType type,
			LogLevel level, 
			Date startDate,
			Date endDate,
			String queryString) {
		assertInit();
		
		StringBuffer exSQL = new StringBuffer();
		StringBuffer lSQL = new StringBuffer();
		// Each statement gets its own parameter list, and packagedWhereSQL is called once per
		// pair, keeping every list aligned with its own SQL.
		final List<Object> exParams = new LinkedList<Object>();
		final List<Object> lParams = new LinkedList<Object>();

		// Example: with attachment table A, key column F, log table L and id column I, this ends
		// as DELETE FROM A WHERE F IN (SELECT I FROM L, followed by the where clause and the
		// closing parenthesis.
		exSQL.append("DELETE FROM ").append(resolveAttatchmentTableName()).append(" WHERE ").append(resolveAttachmentFKColumn()).append(" IN (");
		exSQL.append("SELECT ").append(resolveLogIDColumn()).append(" FROM ").append(resolveLogTableName());
		lSQL.append("DELETE FROM ").append(resolveLogTableName());
		
		// Both statements get identical criteria, so the subquery selects the same log rows that
		// the second statement deletes.
		packagedWhereSQL(this.getNamespace(), exSQL, exParams, dclsName, did, type, level, queryString, startDate, endDate);
		packagedWhereSQL(this.getNamespace(), lSQL, lParams, dclsName, did, type, level, queryString, startDate, endDate);

		// The parenthesis is closed after the where clause so the filter applies inside the
		// subquery.
		exSQL.append(")");

		// assertInit has already rejected the state where finiContext cleared the data source; a
		// new JdbcTemplate is made per call.
		final DataSource ds = this.getDataSource();
		final JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
		// Final copies let the anonymous callback capture them.
		final String exSQLString = exSQL.toString();
		final String lSQLString = lSQL.toString();

		// Attachments are deleted first because once the log rows are gone the subquery finds no
		// ids and the attachment rows would be left behind. PROPAGATION_REQUIRES_NEW asks for a
		// new transaction rather than joining one the caller may hold.
		DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
			public void callback() {
				jdbcHelper.update(exSQLString, exParams.toArray(new Object[0]));
				jdbcHelper.update(lSQLString, lParams.toArray(new Object[0]));
			} // end callback
		});
	}
	
	/**
	 * Deletes one log entry and its attachments, matching both tables on the entity's id bound as
	 * VARCHAR.
	 */
	protected void doRemoveLogImplement(LogEntity logEntity) {
		assertInit();
		
		final String aSQL = String.format("DELETE FROM %s WHERE %s = ?", resolveAttatchmentTableName(), resolveAttachmentFKColumn());
		// One-element array reused for both statements, since each has a single placeholder for
		// the same id.
		final Object[] aParams = new Object[1];
		aParams[0] = SQLTypeUtils.toSqlParameterValue(logEntity.getId(), Types.VARCHAR);
		
		final DataSource ds = this.getDataSource();
		final JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
		final String lSQL = String.format("DELETE FROM %s WHERE %s = ?", resolveLogTableName(), resolveLogIDColumn());

		DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
			// Attachment rows go first, as in the criteria variant.
			public void callback() {
				jdbcHelper.update(aSQL, aParams);
				jdbcHelper.update(lSQL, aParams);
			} // end callback
		});
	}

	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public ApplicationContext getOwnerContext() {
		return ownerContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.ownerContext = applicationContext;
	}

	/**
	 * After this, removals and adapter access fail assertInit until initContext runs again.
	 */
	public void finiContext() {
		synchronized (this) {
			this.setDataSource(null);
			logAdapter = null;
		}
	}

	/**
	 * The assertions run before the lock, so a missing factory or name fails without touching the
	 * current binding. A repeat call drops the old data source and adapter and repeats the lookup,
	 * so a changed data source name takes effect.
	 */
	public void initContext() {
		Assert.notNull(getDataSourceFactory(), "未设置数据源工厂。");
		Assert.hasText(getDataSourceName(), "未设置应用的数据源名称。");
		
		synchronized (this) {
			if (this.getDataSource() != null) {
				finiContext();
			}

			DataSource ds = getDataSourceFactory().getDataSource(getDataSourceName());
			this.setDataSource(ds);
			this.logAdapter = new BaseDataSourceLogAdapter(ds);
			// The adapter receives whatever namespace this manager has when set-up runs.
			logAdapter.setNamespace(this.getNamespace());
		}
	}

	/**
	 * Asks the adapter whether its storage is deployed; before set-up it throws instead of
	 * returning false.
	 */
	@Override
	public boolean isImplemented() {
		Assert.isTrue(logAdapter != null, "未初始化上下文。");
		return logAdapter.isDeployed();
	}
	
	/**
	 * Throws before set-up instead of returning null.
	 */
	public BaseDataSourceLogAdapter getLogAdapter() {
		Assert.isTrue(logAdapter != null, "未初始化上下文。");
		return logAdapter;
	}

	/**
	 * The inner manager's override sends this straight to doRemoveLogImplement(LogEntity).
	 */
	public void removeLog(LogEntity logEntity) {
		logManager.removeLog(logEntity);
	}

	/**
	 * This and the remaining removeLog, removeLogBefore, removeLogAfter and removeLogBetween
	 * overloads forward their arguments unchanged to the inner manager. AbstractLogManager decides
	 * how each maps onto criteria, and any call that reaches the overridden doRemoveLog ends in
	 * the criteria form of doRemoveLogImplement.
	 */
	public void removeLog(EdgeDescriptor descriptor) {
		logManager.removeLog(descriptor);
	}

	public void removeLog(LogLevel level) {
		logManager.removeLog(level);
	}

	public void removeLog(EdgeDescriptor descriptor, LogLevel level) {
		logManager.removeLog(descriptor, level);
	}

	public void removeLog(LogLevel level, String queryString) {
		logManager.removeLog(level, queryString);
	}

	public void removeLog(EdgeDescriptor descriptor, LogLevel level, String queryString) {
		logManager.removeLog(descriptor, level, queryString);
	}

	/**
	 * Filters by type alone; every other criterion is left for the inner manager to fill.
	 */
	public void removeLog(LogType type) {
		logManager.removeLog(type);
	}

	public void removeLog(EdgeDescriptor descriptor, LogType type) {
		logManager.removeLog(descriptor, type);
	}

	public void removeLog(LogType type, String queryString) {
		logManager.removeLog(type, queryString);
	}

	public void removeLog(EdgeDescriptor descriptor, LogType type, String queryString) {
		logManager.removeLog(descriptor, type, queryString);
	}

	public void removeLog(LogType logType, LogLevel level) {
		logManager.removeLog(logType, level);
	}

	public void removeLog(LogType logType, LogLevel level, String queryString) {
		logManager.removeLog(logType, level, queryString);
	}

	public void removeLog(EdgeDescriptor descriptor, LogType logType, LogLevel level, String queryString) {
		logManager.removeLog(descriptor, logType, level, queryString);
	}

	/**
	 * Before-date forms pass the cut-off through untouched; which column it is compared with, and
	 * whether the bound is inclusive, is settled by AbstractLogManager and packagedWhereSQL.
	 */
	public void removeLogBefore(Date beforeDate) {
		logManager.removeLogBefore(beforeDate);
	}

	public void removeLogBefore(EdgeDescriptor descriptor, Date beforeDate) {
		logManager.removeLogBefore(descriptor, beforeDate);
	}

	public void removeLogBefore(Date beforeDate, String queryString) {
		logManager.removeLogBefore(beforeDate, queryString);
	}

	public void removeLogBefore(EdgeDescriptor descriptor, Date beforeDate, String queryString) {
		logManager.removeLogBefore(descriptor, beforeDate, queryString);
	}

	public void removeLogBefore(LogType type, Date beforeDate) {
		logManager.removeLogBefore(type, beforeDate);
	}

	public void removeLogBefore(EdgeDescriptor descriptor, LogType type, Date beforeDate) {
		logManager.removeLogBefore(descriptor, type, beforeDate);
	}

	public void removeLogBefore(LogType type, Date beforeDate, String queryString) {
		logManager.removeLogBefore(type, beforeDate, queryString);
	}

	public void removeLogBefore(EdgeDescriptor descriptor, LogType type, Date beforeDate, String queryString) {
		logManager.removeLogBefore(descriptor, type, beforeDate, queryString);
	}

	public void removeLogBefore(LogType type, LogLevel level, Date beforeDate) {
		logManager.removeLogBefore(type, level, beforeDate);
	}

	public void removeLogBefore(EdgeDescriptor descriptor, LogType type, LogLevel level, Date beforeDate) {
		logManager.removeLogBefore(descriptor, type, level, beforeDate);
	}

	public void removeLogBefore(LogType type, LogLevel level, Date beforeDate, String queryString) {
		logManager.removeLogBefore(type, level, beforeDate, queryString);
	}

	public void removeLogBefore(EdgeDescriptor descriptor, LogType type, LogLevel level, Date beforeDate, String queryString) {
		logManager.removeLogBefore(descriptor, type, level, beforeDate, queryString);
	}

	public void removeLogBefore(LogLevel level, Date beforeDate) {
		logManager.removeLogBefore(level, beforeDate);
	}

	public void removeLogBefore(EdgeDescriptor descriptor, LogLevel level, Date beforeDate) {
		logManager.removeLogBefore(descriptor, level, beforeDate);
	}

	public void removeLogBefore(LogLevel level, Date beforeDate, String queryString) {
		logManager.removeLogBefore(level, beforeDate, queryString);
	}

	public void removeLogBefore(EdgeDescriptor descriptor, LogLevel level, Date beforeDate, String queryString) {
		logManager.removeLogBefore(descriptor, level, beforeDate, queryString);
	}

	/**
	 * After-date forms mirror the before-date ones: the date goes through as given and its
	 * comparison is settled outside this class.
	 */
	public void removeLogAfter(Date afterDate) {
		logManager.removeLogAfter(afterDate);
	}

	public void removeLogAfter(EdgeDescriptor descriptor, Date afterDate) {
		logManager.removeLogAfter(descriptor, afterDate);
	}

	public void removeLogAfter(Date afterDate, String queryString) {
		logManager.removeLogAfter(afterDate, queryString);
	}

	public void removeLogAfter(EdgeDescriptor descriptor, Date afterDate, String queryString) {
		logManager.removeLogAfter(descriptor, afterDate, queryString);
	}

	public void removeLogAfter(LogType type, Date afterDate) {
		logManager.removeLogAfter(type, afterDate);
	}

	public void removeLogAfter(EdgeDescriptor descriptor, LogType type, Date afterDate) {
		logManager.removeLogAfter(descriptor, type, afterDate);
	}

	public void removeLogAfter(LogType type, Date afterDate, String queryString) {
		logManager.removeLogAfter(type, afterDate, queryString);
	}

	public void removeLogAfter(EdgeDescriptor descriptor, LogType type, Date afterDate, String queryString) {
		logManager.removeLogAfter(descriptor, type, afterDate, queryString);
	}

	public void removeLogAfter(LogLevel level, Date afterDate) {
		logManager.removeLogAfter(level, afterDate);
	}

	public void removeLogAfter(EdgeDescriptor descriptor, LogLevel level, Date afterDate) {
		logManager.removeLogAfter(descriptor, level, afterDate);
	}

	public void removeLogAfter(LogLevel level, Date afterDate, String queryString) {
		logManager.removeLogAfter(level, afterDate, queryString);
	}

	public void removeLogAfter(EdgeDescriptor descriptor, LogLevel level, Date afterDate, String queryString) {
		logManager.removeLogAfter(descriptor, level, afterDate, queryString);
	}

	public void removeLogAfter(LogType type, LogLevel level, Date afterDate) {
		logManager.removeLogAfter(type, level, afterDate);
	}

	public void removeLogAfter(EdgeDescriptor descriptor, LogType type, LogLevel level, Date afterDate) {
		logManager.removeLogAfter(descriptor, type, level, afterDate);
	}

	public void removeLogAfter(LogType type, LogLevel level, Date afterDate, String queryString) {
		logManager.removeLogAfter(type, level, afterDate, queryString);
	}

	public void removeLogAfter(EdgeDescriptor descriptor, LogType type, LogLevel level, Date afterDate, String queryString) {
		logManager.removeLogAfter(descriptor, type, level, afterDate, queryString);
	}

	/**
	 * Range forms pass both bounds through in the order given; nothing in this class checks that
	 * the start precedes the end.
	 */
	public void removeLogBetween(Date startDate, Date endDate) {
		logManager.removeLogBetween(startDate, endDate);
	}

	public void removeLogBetween(EdgeDescriptor descriptor, Date startDate, Date endDate) {
		logManager.removeLogBetween(descriptor, startDate, endDate);
	}

	public void removeLogBetween(Date startDate, Date endDate, String queryString) {
		logManager.removeLogBetween(startDate, endDate, queryString);
	}

	public void removeLogBetween(EdgeDescriptor descriptor, Date startDate, Date endDate, String queryString) {
		logManager.removeLogBetween(descriptor, startDate, endDate, queryString);
	}

	public void removeLogBetween(LogType type, Date startDate, Date endDate) {
		logManager.removeLogBetween(type, startDate, endDate);
	}

	public void removeLogBetween(EdgeDescriptor descriptor, LogType type, Date startDate, Date endDate) {
		logManager.removeLogBetween(descriptor, type, startDate, endDate);
	}

	public void removeLogBetween(LogType type, Date startDate, Date endDate, String queryString) {
		logManager.removeLogBetween(type, startDate, endDate, queryString);
	}

	public void removeLogBetween(EdgeDescriptor descriptor, LogType type, Date startDate, Date endDate, String queryString) {
		logManager.removeLogBetween(descriptor, type, startDate, endDate, queryString);
	}

	public void removeLogBetween(LogLevel level, Date startDate, Date endDate) {
		logManager.removeLogBetween(level, startDate, endDate);
	}

	public void removeLogBetween(EdgeDescriptor descriptor, LogLevel level, Date startDate, Date endDate) {
		logManager.removeLogBetween(descriptor, level, startDate, endDate);
	}

	public void removeLogBetween(LogLevel level, Date startDate, Date endDate, String queryString) {
		logManager.removeLogBetween(level, startDate, endDate, queryString);
	}

	public void removeLogBetween(EdgeDescriptor descriptor, LogLevel level, Date startDate, Date endDate, String queryString) {
		logManager.removeLogBetween(descriptor, level, startDate, endDate, queryString);
	}

	public void removeLogBetween(LogType type, LogLevel level, Date startDate, Date endDate) {
		logManager.removeLogBetween(type, level, startDate, endDate);
	}

	public void removeLogBetween(EdgeDescriptor descriptor, LogType type, LogLevel level, Date startDate, Date endDate) {
		logManager.removeLogBetween(descriptor, type, level, startDate, endDate);
	}

	public void removeLogBetween(LogType type, LogLevel level, Date startDate, Date endDate, String queryString) {
		logManager.removeLogBetween(type, level, startDate, endDate, queryString);
	}

	public void removeLogBetween(EdgeDescriptor descriptor, LogType type, LogLevel level, Date startDate, Date endDate, String queryString) {
		logManager.removeLogBetween(descriptor, type, level, startDate, endDate, queryString);
	}

	/**
	 * The one overload whose parameters match doRemoveLog's one for one: dclsName, did, type,
	 * level, both dates and query text.
	 */
	public void removeLogBetween(String dclsName, String did, LogType type, LogLevel level, Date startDate, Date endDate, String queryString) {
		logManager.removeLogBetween(dclsName, did, type, level, startDate, endDate, queryString);
	}

	/**
	 * String-keyed after form: dclsName and did take the place of a descriptor.
	 */
	public void removeLogAfter(String dclsName, String did, LogType type, LogLevel level, Date afterDate, String queryString) {
		logManager.removeLogAfter(dclsName, did, type, level, afterDate, queryString);
	}

	/**
	 * Unlike the String-keyed after and between forms, this before form takes no LogType.
	 */
	public void removeLogBefore(String dclsName, String did, LogLevel level, Date beforeDate, String queryString) {
		logManager.removeLogBefore(dclsName, did, level, beforeDate, queryString);
	}

	public void removeLog(String dclsName, String did, LogType type, String queryString) {
		logManager.removeLog(dclsName, did, type, queryString);
	}

	public void removeLog(String dclsName, String did, LogLevel level, String queryString) {
		logManager.removeLog(dclsName, did, level, queryString);
	}

	/**
	 * Narrowest String-keyed form, filtering on dclsName and did only.
	 */
	public void removeLog(String dclsName, String did) {
		logManager.removeLog(dclsName, did);
	}

	/**
	 * Reacts only to events whose source is the owner context. A refresh binds the data source and
	 * a stop releases it; any other event, a close event included, changes nothing.
	 */
	public void onApplicationEvent(ApplicationEvent event) {
		if (getOwnerContext() == null) {
			return;
		}
		if (!ObjectUtils.nullSafeEquals(getOwnerContext(), event.getSource())) {
			return;
		}
		if (event instanceof ContextRefreshedEvent) {
			this.initContext();
		} else if (event instanceof ContextStoppedEvent) {
			this.finiContext();
		}
	}

}
