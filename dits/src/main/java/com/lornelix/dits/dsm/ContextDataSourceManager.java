/*
 * Manages named JDBC pools together with their stored descriptors, forwarding every descriptor and
 * profile operation to an inner delegate whose add, remove and load hooks create, register and
 * drop Commons DBCP pools in the inherited data-source factory. Pools enter in two ways: from a
 * descriptor, where a new pool is built and probed for a validation query, or from an existing
 * BasicDataSource whose settings are copied into a descriptor. Spring events from the owning
 * context drive the lifecycle: refresh calls initContext and stop calls finiContext. When
 * monitoring is enabled, initContext then builds a monitor manager that uses this object as its
 * data-source factory.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.AbstractConfigurableDescriptorManager;
import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.DescriptorAccepter;
import com.lornelix.dits.DescriptorRegistry;
import com.lornelix.dits.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 实现DataSourceManager，以及DataSourceFactory接口功能
 */
public class ContextDataSourceManager extends BaseDatasourceFactory implements DataSourceManager, ConfigurableBean, ApplicationContextAware,
        ApplicationListener<ApplicationEvent> {

    /**
     * Chooses the SQL provider, per connection or data source, that supplies the validation query
     * for new pools; it can be replaced through the setter.
     */
    private DsmSQLProviderFactory dsmSQLProviderFactory = DefaultDsmSQLProviderFactory.get();

    /**
     * Profile location handed to the monitor manager; when it is blank and monitoring is on,
     * initContext derives it from the main profile location.
     */
    private String monitorConfigLocation;

    /**
     * Read only in initContext, so a change takes effect at the next refresh.
     */
    private boolean minitorEnabled = false;

    /**
     * Table name passed to the monitor manager, which creates or drops that table in each
     * monitored data source.
     */
    private String monitorLogTable = "DITS.DATA_MONITOR_LOG";

    public ContextDataSourceManager() {

    }

    public ContextDataSourceManager(String contextConfigLocation) {
        // configuredDelegate is set by its field initializer before any constructor body runs, so
        // forwarding the location here already reaches the delegate.
        setContextProfileLocation(contextConfigLocation);
    }

    public void setMinitorEnabled(boolean minitorEnabled) {
        this.minitorEnabled = minitorEnabled;
    }

    /**
     * 创建数据源管理对象
     *
     * @param contextConfigLocation 数据源管理配置文件的位置
     * @param createNoExists        标志当持久化配置文件不存在时是否自动创建
     */
    public ContextDataSourceManager(String contextConfigLocation, boolean createNoExists) {
        setContextProfileLocation(contextConfigLocation);
        setCreateProfileNoExists(createNoExists);
    }

    /**
     * 设置SQL提供者工厂
     *
     * @param dsmSQLProviderFactory dsmSQLProviderFactory
     */
    public void setDsmSQLProviderFactory(DsmSQLProviderFactory dsmSQLProviderFactory) {
        this.dsmSQLProviderFactory = dsmSQLProviderFactory;
    }

    /**
     * {@inheritDoc}
     */
    public void setApplicationContext(ApplicationContext ownerContext) throws BeansException {
        // The delegate keeps the owner context, and onApplicationEvent compares each event's
        // source against it.
        configuredDelegate.setApplicationContext(ownerContext);
    }

    /**
     * {@inheritDoc}
     */
    public void onApplicationEvent(ApplicationEvent event) {
        // Without an owner context, events never initialise or finalise anything.
        if (getOwnerContext() == null) {
            return;
        }
        // Events whose source is any other object, including another context, are ignored.
        if (!ObjectUtils.nullSafeEquals(getOwnerContext(), event.getSource())) {
            return;
        }
        // Only refresh and stop events act; every other event type falls through with no effect.
        if (event instanceof ContextRefreshedEvent) {
            initContext();
        } else if (event instanceof ContextStoppedEvent) {
            finiContext();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasDescriptor(DataSourceDescriptor descriptor) {
        return configuredDelegate.hasDescriptor(descriptor);
    }

    /**
     * {@inheritDoc}
     */
    public DataSourceDescriptor removeDescriptor(DataSourceDescriptor descriptor) {
        return configuredDelegate.removeDescriptor(descriptor);
    }

    /**
     * {@inheritDoc}
     */
    public Class<DataSourceDescriptor> getSupportClass() {
        return DataSourceDescriptor.class;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportDescriptor(Class<?> descriptorClazz) {
        return configuredDelegate.supportDescriptor(descriptorClazz);
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportDescriptor(DataSourceDescriptor descriptor) {
        return configuredDelegate.supportDescriptor(descriptor);
    }

    /**
     * {@inheritDoc}
     */
    public int countDescriptor() {
        return configuredDelegate.countDescriptor();
    }

    /**
     * {@inheritDoc}
     */
    public int countDescriptor(DescriptorAccepter<DataSourceDescriptor> accepter) {
        // A null accepter counts everything through the delegate without iterating.
        if (accepter == null) {
            return countDescriptor();
        }
        // Counts over the array from getDescriptors, so three descriptors of which the accepter
        // takes two give 2.
        DataSourceDescriptor[] descs = getDescriptors();
        int result = 0;
        for (DataSourceDescriptor desc : descs) {
            if (accepter.accept(desc)) {
                result++;
            }
        }
        return result;
    }

    /**
     * 数据源管理卸载配置信息
     * <p/>
     * {@inheritDoc}
     */
    public void finiContext() {
        // The monitor manager is shut down before the data sources it reads from, the reverse of
        // initContext. Clearing the field makes getMonitorManager and getMonitorRegistry return
        // null until the next init.
        if (dataSourceMonitorManager != null) {
            dataSourceMonitorManager.finiContext();
            dataSourceMonitorManager = null;
        }

        configuredDelegate.finiContext();
    }

    /**
     * Null when monitoring is off, before initContext, and after finiContext.
     */
    private ContextDataSourceMonitorManager dataSourceMonitorManager;

    public void initContext() {
        // Data sources are loaded first because the monitor manager, when it validates its
        // descriptors, checks that each named data source already exists in this factory.
        configuredDelegate.initContext();
        // Example of the derived location: a profile at "conf/dsm.xml" gives "conf/dsm.xml.m.xml".
        // Once set, the field keeps that value on later inits, even if the main location changes.
        if (minitorEnabled && !StringUtils.hasText(monitorConfigLocation)) {
            monitorConfigLocation = getContextProfileLocation() + ".m.xml";
        }
        if (minitorEnabled) {
            // A new monitor manager is built on every init, with this object as its data-source
            // factory, and it takes the create-if-missing and writable flags of the main profile.
            dataSourceMonitorManager = new ContextDataSourceMonitorManager(this, monitorLogTable);
            dataSourceMonitorManager.setContextProfileLocation(monitorConfigLocation);
            dataSourceMonitorManager.setCreateProfileNoExists(isCreateProfileNoExists());
            dataSourceMonitorManager.setProfileCanBeWrite(isProfileCanBeWrite());
            dataSourceMonitorManager.setMonitorLogTable(monitorLogTable);
            dataSourceMonitorManager.initContext();
        }
    }

    /**
     * {@inheritDoc}
     */
    public DataSourceDescriptor[] getDescriptors() {
        return configuredDelegate.getDescriptors();
    }

    /**
     * {@inheritDoc}
     */
    public DataSourceDescriptor[] getDescriptors(DescriptorAccepter<DataSourceDescriptor> accepter) {
        // A null accepter returns the delegate's array as it is; otherwise the matches are copied
        // in their original order into a new array, which is empty when nothing matches.
        DataSourceDescriptor[] descs = getDescriptors();
        if (accepter == null) {
            return descs;
        }
        List<DataSourceDescriptor> returnList = new LinkedList<DataSourceDescriptor>();
        for (DataSourceDescriptor desc : descs) {
            if (accepter.accept(desc)) {
                returnList.add(desc);
            }
        }
        return returnList.toArray(new DataSourceDescriptor[0]);
    }

    /**
     * {@inheritDoc}
     */
    public DataSourceDescriptor addDescriptor(DataSourceDescriptor dataSourceDescriptor) {
        return configuredDelegate.addDescriptor(dataSourceDescriptor);
    }

    /**
     * {@inheritDoc}
     */
    public DataSourceDescriptor modifyDescriptor(DataSourceDescriptor dsinfo) {
        return configuredDelegate.modifyDescriptor(dsinfo);
    }

    /**
     * Registers a pool in the inherited factory without creating a descriptor, so the delegate's
     * hooks can register pools without going through the overridden addDataSource, which adds a
     * descriptor.
     */
    private void doAddDataSource(String name, DataSource ds) {
        super.addDataSource(name, ds);
    }

    /**
     * {@inheritDoc}
     */
    public void setOwnerContext(ApplicationContext ownerContext) {
        configuredDelegate.setOwnerContext(ownerContext);
    }

    /**
     * {@inheritDoc}
     */
    public ApplicationContext getOwnerContext() {
        return configuredDelegate.getOwnerContext();
    }

    /**
     * {@inheritDoc}
     */
    public void setProfileCanBeWrite(boolean profileCanBeWrite) {
        configuredDelegate.setProfileCanBeWrite(profileCanBeWrite);
    }

    /**
     * {@inheritDoc}
     */
    public void setCreateProfileNoExists(boolean createNoExists) {
        configuredDelegate.setCreateProfileNoExists(createNoExists);
    }

    /**
     * {@inheritDoc}
     */
    public String getContextProfileLocation() {
        return configuredDelegate.getContextProfileLocation();
    }

    /**
     * {@inheritDoc}
     */
    public void setContextProfileLocation(String contextConfigLocation) {
        configuredDelegate.setContextProfileLocation(contextConfigLocation);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isProfileCanBeWrite() {
        return configuredDelegate.isProfileCanBeWrite();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCreateProfileNoExists() {
        return configuredDelegate.isCreateProfileNoExists();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAlreadyInit() {
        return configuredDelegate.isAlreadyInit();
    }

    /**
     * {@inheritDoc}
     */
    public DataSourceDescriptor getDescriptor(String id) {
        return configuredDelegate.getDescriptor(id);
    }

    /**
     * {@inheritDoc}
     */
    public DataSourceDescriptor removeDescriptor(String id) {
        return configuredDelegate.removeDescriptor(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDataSource(String name, DataSource ods) {
        // Only DBCP BasicDataSource pools are accepted, since their settings must be readable to
        // build a descriptor; any other DataSource fails with an IllegalArgumentException.
        Assert.notNull(ods);
        Assert.isInstanceOf(BasicDataSource.class, ods, String.format("不是可配置的数据源对象(%s)", ods.toString()));

        // This method only reads the given pool: it hands the copied descriptor to the delegate
        // and never stores the passed object itself.
        BasicDataSource ds = (BasicDataSource) ods;
        DataSourceDescriptor dsinfo = new DataSourceDescriptor(name);
        dsinfo.setDriverClassName(ds.getDriverClassName());
        dsinfo.setInitialSize(ds.getInitialSize());
        dsinfo.setMaxActive(ds.getMaxActive());
        // maxWait is a long in the pool but an int in the descriptor, so the cast keeps a value
        // such as 3000 unchanged but wraps anything above Integer.MAX_VALUE.
        dsinfo.setMaxWait((int) ds.getMaxWait());
        dsinfo.setUsername(ds.getUsername());
        dsinfo.setPassword(ds.getPassword());
        dsinfo.setUrl(ds.getUrl());
        dsinfo.setConfigurable(true);
        // The title defaults to the data source name.
        dsinfo.setTitle(name);
        dsinfo.setValidationQuery(ds.getValidationQuery());
        configuredDelegate.addDescriptor(dsinfo);
    }

    /**
     * {@inheritDoc}
     */
    public DataSourceDescriptor getDescriptor(DataSourceDescriptor descriptor) {
        // Lookup is by name only; a null descriptor throws NullPointerException.
        return getDescriptor(descriptor.getName());
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasDescriptor(String dsName) {
        return configuredDelegate.hasDescriptor(dsName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataSource removeDataSource(String dsName) {
        // Both removals run under this object's monitor, so another removeDataSource call cannot
        // interleave between them. The pool is taken from the base factory before the delegate
        // removes the descriptor, so that pool is the one returned.
        DataSource ds;
        synchronized (this) {
            ds = super.removeDataSource(dsName);
            configuredDelegate.removeDescriptor(dsName);
        }
        return ds;
    }

    /**
     * Removes only the pool, so delegate hooks can drop a pool without recursing into the
     * overridden removeDataSource.
     */
    private void doRemoveDataSource(String dsName) {
        super.removeDataSource(dsName);
    }

    /**
     * Adapts the generic descriptor manager to data sources. The descriptor name serves as the
     * identifier, and the hooks keep the inherited pool registry in step with descriptors as they
     * are added, loaded, removed or unloaded.
     */
    private class DataSourceConfiguredDelegate extends AbstractConfigurableDescriptorManager<DataSourceDescriptor> {

        /**
         * {@inheritDoc}
         */
        public Class<DataSourceDescriptor> getSupportClass() {
            return DataSourceDescriptor.class;
        }

        @Override
        protected void beforeRemoveDescriptor(DataSourceDescriptor descriptor) {
        }

        @Override
        protected void postRemoveDescriptor(DataSourceDescriptor descriptor) {
            // Drops the pool once its descriptor is gone. When removal started from
            // removeDataSource the pool is already out, so this is a second removal of the same
            // name.
            doRemoveDataSource(descriptor.getName());
        }

        @Override
        protected void beforeLoadConfiguredDescriptor(DataSourceDescriptor descriptor) {

        }

        /**
         * Explicit reference to the enclosing manager, used to reach its private registration
         * method.
         */
        protected ContextDataSourceManager getExternalSuper() {
            return ContextDataSourceManager.this;
        }

        @Override
        protected void setupDescriptorIdentifier(DataSourceDescriptor descriptor, String id) {
            // The assigned identifier becomes the name, matching resolveDescriptorIdentifier
            // below.
            descriptor.setName(id);
        }

        @Override
        protected Properties beforeAddDescriptor(DataSourceDescriptor dsinfo) {
            // Builds and registers a working pool before the descriptor is accepted, then returns
            // its settings as string properties. If it cannot connect, the add is aborted with an
            // exception before any pool is registered.
            String dsName = dsinfo.getName();

            BasicDataSource ds = new BasicDataSource();
            ds.setDriverClassName(dsinfo.getDriverClassName());
            ds.setUrl(dsinfo.getUrl());
            ds.setUsername(dsinfo.getUsername());
            ds.setPassword(dsinfo.getPassword());
            ds.setInitialSize(dsinfo.getInitialSize());
            ds.setMaxActive(dsinfo.getMaxActive());
            ds.setMaxWait(dsinfo.getMaxWait());
            // Pools built from descriptors always hand out connections with auto-commit off.
            ds.setDefaultAutoCommit(false);

            String validationQuery = "";
            Connection conn = null;
            try {
                // One connection is borrowed only so the provider can pick the validation query
                // that suits the database behind the URL; the finally block releases it.
                conn = DataSourceUtils.getConnection(ds);
                validationQuery = dsmSQLProviderFactory.getDsmSQLProvider(conn).getConnectValidateSQL();
            } catch (Throwable e) {
                // Any Throwable, including a driver class that cannot be loaded, is reported as an
                // IllegalArgumentException that names the descriptor.
                String errorInfo = String.format("Occur an error when config \"%s\"", dsinfo.toString());
                Log.error(errorInfo);
                // The pool is not registered, so it is closed here with what it opened.
                try {
                    ds.close();
                } catch (SQLException e1) {
                }
                throw new IllegalArgumentException(errorInfo, e);
            } finally {
                DataSourceUtils.releaseConnection(conn, ds);
            }
            dsmSQLProviderFactory.getDsmSQLProvider(ds).getConnectValidateSQL();

            // Properties extends Hashtable, so a null driver class name, URL, username or password
            // makes put throw NullPointerException. Numbers are stored as decimal strings, so a
            // maxWait of 3000 becomes "3000".
            Properties confProperties = new Properties();

            confProperties.put("driverClassName", dsinfo.getDriverClassName());
            confProperties.put("url", dsinfo.getUrl());
            confProperties.put("username", dsinfo.getUsername());
            confProperties.put("password", dsinfo.getPassword());
            confProperties.put("initialSize", String.valueOf(dsinfo.getInitialSize()));
            confProperties.put("maxActive", String.valueOf(dsinfo.getMaxActive()));
            confProperties.put("maxWait", String.valueOf(dsinfo.getMaxWait()));
            confProperties.put("defaultAutoCommit", "false");
            confProperties.put("testOnBorrow", "true");
            confProperties.put("validationQuery", validationQuery);
            // The same validation query goes into the descriptor, the pool and the properties.
            // testOnBorrow makes the pool run that query on each connection it hands out.
            dsinfo.setValidationQuery(validationQuery);
            ds.setTestOnBorrow(true);
            ds.setValidationQuery(validationQuery);

            // Uses the private registration path, so the pool enters the factory without creating
            // a second descriptor.
            getExternalSuper().doAddDataSource(dsName, ds);

            return confProperties;
        }

        @Override
        protected void validateDescriptor(DataSourceDescriptor descriptor) {
            // A null, empty or whitespace-only name is rejected with an IllegalArgumentException.
            Assert.hasText(descriptor.getName(), "必须设置数据源名称参数");
        }

        @Override
        protected String resolveDescriptorIdentifier(DataSourceDescriptor descriptor) {
            // Names are identifiers, so a second descriptor with the same name resolves to the
            // same entry.
            return descriptor.getName();
        }

        @Override
        protected Class<?> resolveConfiguredBeanClass() {
            // Configured beans of this class are the ones the delegate converts into descriptors.
            return BasicDataSource.class;
        }

        @Override
        protected DataSourceDescriptor convertConfiguredBean(String beanId, Object rawObject) {
            // Unlike a descriptor added at runtime, a configured bean is registered as it is: its
            // own pool is kept, no connection is tried, and its validation query is copied rather
            // than looked up. No title is set here.
            Assert.isInstanceOf(BasicDataSource.class, rawObject, String.format("不是一个可配置的数据源对象(%s)", rawObject.toString()));

            BasicDataSource ds = (BasicDataSource) rawObject;
            DataSourceDescriptor dsinfo = new DataSourceDescriptor(beanId);
            dsinfo.setDriverClassName(ds.getDriverClassName());
            dsinfo.setInitialSize(ds.getInitialSize());
            dsinfo.setMaxActive(ds.getMaxActive());
            // Same long-to-int narrowing of maxWait as in addDataSource.
            dsinfo.setMaxWait((int) ds.getMaxWait());
            dsinfo.setUsername(ds.getUsername());
            dsinfo.setPassword(ds.getPassword());
            dsinfo.setUrl(ds.getUrl());
            dsinfo.setConfigurable(true);
            dsinfo.setValidationQuery(ds.getValidationQuery());
            doAddDataSource(beanId, ds);

            return dsinfo;
        }

        @Override
        protected void beforeUnLoadConfiguredDescriptor(DataSourceDescriptor descriptor) {
            // Unloading a configured descriptor takes the pool of the same name out of the
            // inherited factory.
            doRemoveDataSource(descriptor.getName());
        }
    }

    /**
     * The single delegate that holds all descriptor state; every descriptor and profile method of
     * this class forwards to it.
     */
    private DataSourceConfiguredDelegate configuredDelegate = new DataSourceConfiguredDelegate();

    /**
     * Null unless monitoring was enabled and initContext has run since the last finiContext.
     */
    public DataSourceMonitorManager getMonitorManager() {
        return dataSourceMonitorManager;
    }

    /**
     * Same object as getMonitorManager, exposed through its registry interface.
     */
    public DescriptorRegistry<DataSourceMonitorDescriptor> getMonitorRegistry() {
        return dataSourceMonitorManager;
    }

    /**
     * Takes effect at the next initContext; a non-blank value stops the ".m.xml" default from
     * being derived.
     */
    public void setMonitorConfigLocation(String monitorConfigLocation) {
        this.monitorConfigLocation = monitorConfigLocation;
    }

    public void setMonitorLogTable(String monitorLogTable) {
        this.monitorLogTable = monitorLogTable;
    }
}
