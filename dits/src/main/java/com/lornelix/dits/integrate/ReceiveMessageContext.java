/*
 * Collects what one round of message receiving needs: data sources by name, the receiving
 * descriptors for each message code, and each descriptor's transform script and target columns,
 * alongside the processor, data source factory and transform reactor passed in. Package code fills
 * it through the add methods, and readers then look entries up. startContextTransaction opens one
 * transaction per registered data source, and commitContextTransaction or
 * rollbackContextTransaction then ends them together in the order they were opened.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.TableDataEdgeDescriptor;
import com.lornelix.dits.dsm.DataSourceFactory;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.message.MessageProcessor;
import com.lornelix.dits.transform.TransformReactor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;

/**
 * 接收消息上下文
 */
public class ReceiveMessageContext {

	/**
	 * Insertion order is the order in which transactions start and later commit.
	 */
	private Map<String, DataSource> dataSources = new LinkedHashMap<String, DataSource>();

	private Map<String, List<TableDataEdgeDescriptor>> messageCodeReceives = new LinkedHashMap<String, List<TableDataEdgeDescriptor>>();

	/**
	 * Scripts and columns are keyed by descriptor, so lookups rely on the descriptor's equals and
	 * hashCode.
	 */
	private Map<TableDataEdgeDescriptor, String> receiveBeanTransformScripts = new LinkedHashMap<TableDataEdgeDescriptor, String>();

	private Map<TableDataEdgeDescriptor, DataProperty[]> receiveBeanTargetColumns = new LinkedHashMap<TableDataEdgeDescriptor, DataProperty[]>();

	/**
	 * Null until a start fully succeeds; it is never reset, so each context starts its transaction
	 * at most once.
	 */
	private Map<PlatformTransactionManager, TransactionStatus> transactionStatuses;

	private final MessageProcessor messageProcessor;

	private final DataSourceFactory dataSourceFactory;

	private final TransformReactor transformReactor;

	ReceiveMessageContext(MessageProcessor messageProcessor, DataSourceFactory dataSourceManager, TransformReactor transformReactor) {
		super();
		Assert.notNull(messageProcessor);
		Assert.notNull(dataSourceManager);
		Assert.notNull(transformReactor);
		this.messageProcessor = messageProcessor;
		this.dataSourceFactory = dataSourceManager;
		this.transformReactor = transformReactor;
	}

	/**
	 * A second data source under the same name replaces the first, which is returned.
	 */
	DataSource addDataSource(String dsName, DataSource ds) {
		Assert.hasText(dsName);
		Assert.notNull(ds);
		return dataSources.put(dsName, ds);
	}

	void addReceiveBean(String messageCode, TableDataEdgeDescriptor rBean) {
		Assert.hasText(messageCode);
		Assert.notNull(rBean);

		// Appends to any list already held for the code, so repeated calls add receivers rather
		// than replace them; a receiver already held is not added again.
		List<TableDataEdgeDescriptor> rbeans = messageCodeReceives.containsKey(messageCode) ? messageCodeReceives
				.get(messageCode) : new LinkedList<TableDataEdgeDescriptor>();
		if (!rbeans.contains(rBean)) {
			rbeans.add(rBean);
		}

		messageCodeReceives.put(messageCode, rbeans);
	}

	/**
	 * Blank scripts and empty column arrays are rejected, so a stored entry always has content.
	 */
	void addTransformScript(TableDataEdgeDescriptor bean, String script) {
		Assert.notNull(bean);
		Assert.hasText(script);
		receiveBeanTransformScripts.put(bean, script);
	}

	void addTableColumns(TableDataEdgeDescriptor bean, DataProperty[] clns) {
		Assert.notNull(bean);
		Assert.notEmpty(clns);
		receiveBeanTargetColumns.put(bean, clns);
	}

	/**
	 * An empty list is rejected; each element goes through addReceiveBean, so duplicates are
	 * skipped.
	 */
	void addReceiveBeans(String messageCode, List<TableDataEdgeDescriptor> rBean) {
		Assert.hasText(messageCode);
		Assert.notEmpty(rBean);

		for (TableDataEdgeDescriptor bean : rBean) {
			addReceiveBean(messageCode, bean);
		}
	}

	public DataSource getDataSource(String dsName) {
		return dataSources.get(dsName);
	}

	public String getTransformScript(TableDataEdgeDescriptor bean) {
		return receiveBeanTransformScripts.get(bean);
	}

	/**
	 * Returns the stored list itself, not a copy, or an empty list for an unknown code.
	 */
	public Collection<TableDataEdgeDescriptor> getReceiveBeans(String messageCode) {
		return messageCodeReceives.containsKey(messageCode) ? messageCodeReceives.get(messageCode)
				: Collections.<TableDataEdgeDescriptor> emptyList();
	}

	public DataProperty[] getTableColumns(TableDataEdgeDescriptor bean) {
		return receiveBeanTargetColumns.get(bean);
	}

	public boolean hasTableColumns(TableDataEdgeDescriptor bean) {
		return receiveBeanTargetColumns.containsKey(bean);
	}

	/**
	 * False both for an unknown code and for one whose list is empty.
	 */
	public boolean hasReceiveDefined(String messageCode) {
		return messageCodeReceives.containsKey(messageCode) ? !CollectionUtils
				.isEmpty(messageCodeReceives.get(messageCode)) : false;
	}

	public boolean hasDataSource(String dsName) {
		return dataSources.containsKey(dsName);
	}

	/**
	 * A copy, so callers cannot change the registered set; package code uses getRawDataSources for
	 * the live map.
	 */
	public Map<String, DataSource> getDataSources() {
		return new HashMap<String, DataSource>(dataSources);
	}

	Map<String, DataSource> getRawDataSources() {
		return dataSources;
	}

	/**
	 * Each data source gets its own DataSourceTransactionManager and a fresh REQUIRES_NEW
	 * transaction, so with sources a and b, either both open or neither stays open.
	 */
	public void startContextTransaction() {

		if (transactionStatuses != null) {
			throw new IllegalStateException("已开启事务，不能重新开启!");
		}

		if (Log.isDebugEnabled()) {
			Log.debug("启动上下文事务....");
		}

		synchronized (this) {
			Map<PlatformTransactionManager, TransactionStatus> txsMap = new LinkedHashMap<PlatformTransactionManager, TransactionStatus>();
			for (Map.Entry<String, DataSource> dsEns : getRawDataSources().entrySet()) {
				if (Log.isDebugEnabled()) {
					Log.debug(String.format("启动数据源(%s)的数据库事务....", dsEns.getKey()));
				}
				try {
					PlatformTransactionManager tx = new DataSourceTransactionManager(dsEns.getValue());
					TransactionStatus txStatus = tx.getTransaction(new DefaultTransactionDefinition(
							TransactionDefinition.PROPAGATION_REQUIRES_NEW));
					txsMap.put(tx, txStatus);
					if (Log.isDebugEnabled()) {
						Log.debug(String.format("启动数据源(%s)的数据库事务成功。", dsEns.getKey()));
					}
				} catch (Throwable e) {
					Log.error(String.format("启动数据源(%s)的数据库事务失败！", dsEns.getKey()));
					// The transactions already started are rolled back, which releases their
					// connections.
					for (Map.Entry<PlatformTransactionManager, TransactionStatus> txEns : txsMap.entrySet()) {
						txEns.getKey().rollback(txEns.getValue());
					}
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
			// Recorded only after every data source has started. If one fails, transactionStatuses
			// stays null, and commit and rollback then do nothing. Commit and rollback keep the
			// start order.
			transactionStatuses = new LinkedHashMap<PlatformTransactionManager, TransactionStatus>(txsMap);
		}
	}

	/**
	 * Does nothing before a successful start. Commits run in start order; if one throws, those
	 * before it stay committed and the rest remain open for rollbackContextTransaction.
	 */
	public void commitContextTransaction() {

		if (transactionStatuses == null) {
			return;
		}

		synchronized (this) {
			if (Log.isDebugEnabled()) {
				Log.debug("正在提交上下文事务....");
			}

			try {
				for (Map.Entry<PlatformTransactionManager, TransactionStatus> txEns : transactionStatuses.entrySet()) {
					txEns.getKey().commit(txEns.getValue());
				}
			} catch (Throwable e) {
				Log.error("提交上下文的数据库事务失败！");
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	public void rollbackContextTransaction() {

		if (transactionStatuses == null) {
			return;
		}

		synchronized (this) {
			if (Log.isDebugEnabled()) {
				Log.debug("正在回滚上下文事务....");
			}

			for (Map.Entry<PlatformTransactionManager, TransactionStatus> txEns : transactionStatuses.entrySet()) {
				// Transactions already committed or rolled back are skipped, because Spring
				// rejects completing a transaction twice; this lets rollback follow a partly
				// failed commit.
				if (!txEns.getValue().isCompleted()) {
					txEns.getKey().rollback(txEns.getValue());
				}
			}
		}
	}

	public DataSourceFactory getDatasourceFactory() {
		return dataSourceFactory;
	}

	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}

	public TransformReactor getTransformReactor() {
		return transformReactor;
	}
}
