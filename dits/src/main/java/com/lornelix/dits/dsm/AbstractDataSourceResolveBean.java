/*
 * Resolves the DataSource that subclasses work against: either one set directly, or one looked up
 * by name in a DataSourceFactory. afterPropertiesSet only checks that one of the two routes is
 * configured. initContext does the lookup and stores the result in resolvedDataSource, and
 * finiContext clears it again. Both are driven by Spring context events whose source is the owner
 * context: a refresh resolves and a close clears. Subclasses read the result through
 * getResolvedDataSource, which fails until initContext has run.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.ConfigurableBean;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

/**
 * 数据源解析bean，所有访问数据库的重要支持bean都需要从这里继承来扩展。
 * 将会从数据源工厂中获取要操作的数据源
 */
public abstract class AbstractDataSourceResolveBean implements
		ApplicationContextAware, ApplicationListener<ApplicationEvent>,
		InitializingBean, ConfigurableBean {

	protected DataSourceFactory dataSourceFactory;

	protected DataSource dataSource;

	protected String dataSourceName;

	/**
	 * Non-null exactly while resolved; isResolveInit and the init assertions test this field
	 * alone.
	 */
	protected DataSource resolvedDataSource;

	/**
	 * 直接设置数据源，设置后优先于数据源工厂中的同名数据源。
	 * 
	 * @param dataSource
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	protected boolean isResolveInit() {
		return resolvedDataSource != null;
	}

	protected ApplicationContext ownerContext;

	@Override
	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
		this.ownerContext = context;
	}

	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	public DataSourceFactory getDataSourceFactory() {
		return dataSourceFactory;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public void setOwnerContext(ApplicationContext ownerContext) {
		this.ownerContext = ownerContext;
	}

	public ApplicationContext getOwnerContext() {
		return ownerContext;
	}

	@Override
	public void initContext() {
		// Re-resolving first clears the old result, so a second refresh picks up a factory entry
		// that changed since the first.
		synchronized (this) {
			if (isResolveInit()) {
				finiContext();
			}

			String dsName = getDataSourceName();
			if (dataSource != null) {
				// 手工指定了数据源
				resolvedDataSource = dataSource;
			} else {
				// Checks the name before the lookup, so an unknown name fails with an
				// IllegalArgumentException carrying this message.
				Assert.isTrue(getDataSourceFactory().hasDataSource(dsName),
						String.format("找不到数据源(%s)", dsName));
				resolvedDataSource = getDataSourceFactory().getDataSource(dsName);
			}
		}
	}

	protected void assertInited() {
		Assert.isTrue(isResolveInit(), "数据源尚未初始化");
	}

	protected void assertNotInited() {
		Assert.isTrue(!isResolveInit(), "数据源已经初始化");
	}

	protected DataSource getResolvedDataSource() {
		assertInited();
		return resolvedDataSource;
	}

	@Override
	public void finiContext() {
		synchronized (this) {
			resolvedDataSource = null;
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// A directly set data source makes the factory and name optional; otherwise both must be
		// present so that initContext can look the name up.
		if (dataSource == null) {
			Assert.notNull(getDataSourceFactory(), "必须设置数据源工厂");
			Assert.hasText(getDataSourceName(), "必须设置数据源名称");
		}
	}

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		// Only events raised by the owner context count; events published by any other context are
		// ignored.
		if (ObjectUtils.nullSafeEquals(event.getSource(), this.getOwnerContext())) {
			if (event instanceof ContextRefreshedEvent) {
				initContext();
			} else if (event instanceof ContextClosedEvent) {
				finiContext();
			}
		}
	}

}
