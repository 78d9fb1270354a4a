/*
 * Prepares a JDBC change-log store when its owning Spring context refreshes, and marks it as not
 * set up when that context closes. Set-up chooses the data source. When a name is given it takes
 * that source from the factory; otherwise it requires one the base class can already resolve. It
 * can then probe the log table and create it when the probe fails with bad SQL grammar. A flag
 * guarded by this object's lock records whether set-up finished.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.dsm.DataSourceFactory;
import com.lornelix.dits.message.DataProperty;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class ContextJdbcDataChangeLogStorage extends BaseJdbcDataChangeLogStorage implements
		ConfigurableBean, ApplicationListener<ApplicationEvent>, ApplicationContextAware {

	// 是否自动在数据库中创建相关表
	private boolean autoCreateTable = false;
	
	private DataSourceFactory dataSourceFactory;

	public void setAutoCreateTable(boolean autoCreateTable) {
		this.autoCreateTable = autoCreateTable;
	}
	
	public boolean isAutoCreateTable() {
		return autoCreateTable;
	}

	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	public DataSourceFactory getDataSourceFactory() {
		return dataSourceFactory;
	}

	private String storageDataSourceName;

	public void setStorageDataSourceName(String storageDataSourceName) {
		this.storageDataSourceName = storageDataSourceName;
	}

	public String getStorageDataSourceName() {
		return storageDataSourceName;
	}
	
	protected ApplicationContext ownerContext;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.ownerContext = applicationContext;
	}

	private boolean alreadyInited = false;

	protected boolean isAlreadyInited() {
		return alreadyInited;
	}

	/**
	 * Only clears the flag; the chosen data source stays set.
	 */
	public void finiContext() {
		synchronized (this) {
			if (isAlreadyInited()) {
				alreadyInited = false;
			}
		}
	}

	/**
	 * Calling again redoes set-up from scratch; if any step throws, the flag stays false.
	 */
	public void initContext() {
		synchronized (this) {
			if (isAlreadyInited()) {
				finiContext();
			}

			boolean dataSourceNamed = StringUtils.hasText(getStorageDataSourceName());
			// The check short-circuits: when a name is given, resolveJdbcDataSource is not
			// consulted and the named source replaces whatever was there.
			if (!dataSourceNamed && resolveJdbcDataSource() == null) {
				throw new IllegalArgumentException("找不到变更日志保存数据源");
			}

			if (dataSourceNamed) {
				setDataSource(getDataSourceFactory().getDataSource(getStorageDataSourceName()));
			}

			if (isAutoCreateTable()) {
				try {
					// Reading the last entry for a key made from this class name only tests that
					// the table can be queried; the result is discarded.
					getLastChangeLog(new DataProperty(ContextJdbcDataChangeLogStorage.class.getName()));
				} catch (BadSqlGrammarException e) {
					String ftname = getTableFullName();
					Log.warn(String.format("无法获取数据表(%s)数据尝试进行创建，获取数据错误消息：%s。", ftname, e
							.getMessage()), e);
					try {
						doCreateStorageTable();
						Log.info(String.format("成功创建数据表(%s)", ftname));
					} catch (Throwable ecx) {
						throw new IllegalArgumentException(String.format("创建数据表(%s)失败:%s",
								ftname, ecx.getMessage()), ecx);
					}
				}
			}
			
			this.alreadyInited = true;
		}
	}

	public void onApplicationEvent(ApplicationEvent event) {
		// Events from any other context are ignored.
		if (ObjectUtils.nullSafeEquals(event.getSource(), ownerContext)) {
			if (event instanceof ContextRefreshedEvent) {
				this.initContext();
			} else if (event instanceof ContextClosedEvent) {
				this.finiContext();
			}
		}
	}

}
