/*
 * Keeps monitor descriptors keyed by data source name and finds each data source through a factory
 * that must be set before initContext. Adding a monitor first checks its interval, batch size and
 * target data source, then creates the monitor log table in that data source when a probe query
 * fails. Removing a monitor drops the table when the probe succeeds. DataSourceDescriptor is
 * declared as the one class it depends on, so a data source descriptor can be mapped to the
 * monitor that watches it.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.AbstractConfigurableDescriptorManager;
import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.DescriptorManager;
import com.lornelix.dits.DescriptorRegistry;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.utils.DbUtils;
import com.lornelix.dits.utils.ExecutionCallback;
import com.lornelix.dits.utils.JdbcTemplate;
import com.lornelix.dits.utils.ReturnExecutionCallback;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class ContextDataSourceMonitorManager extends AbstractConfigurableDescriptorManager<DataSourceMonitorDescriptor> implements
        DataSourceMonitorManager, ApplicationListener<ApplicationEvent>, DescriptorManager<DataSourceMonitorDescriptor>,
        DescriptorRegistry<DataSourceMonitorDescriptor>, ApplicationContextAware, DescriptorDepends<DataSourceMonitorDescriptor> {

    /**
     * Holds exactly DataSourceDescriptor after construction; getDependClasses returns this set
     * itself, not a copy.
     */
    private Set<Class<? extends EdgeDescriptor>> dependsClasses = new HashSet<Class<? extends EdgeDescriptor>>(1);

    public ContextDataSourceMonitorManager() {
        dependsClasses.add(DataSourceDescriptor.class);
        dsmSQLProviderFactory = DefaultDsmSQLProviderFactory.get();
        monitorLogTable = DEFAULT_MONITOR_LOG_TABLE;
    }

    /**
     * The default table name is set first and then replaced by the argument, even when the
     * argument is null.
     */
    public ContextDataSourceMonitorManager(DataSourceFactory dsFactory, String monitorLogTable) {
        dependsClasses.add(DataSourceDescriptor.class);
        dsmSQLProviderFactory = DefaultDsmSQLProviderFactory.get();
        this.monitorLogTable = DEFAULT_MONITOR_LOG_TABLE;
        setDataSourceFactory(dsFactory);
        setMonitorLogTable(monitorLogTable);
    }

    private static final String DEFAULT_MONITOR_LOG_TABLE = "DITS.DATA_MONITOR_LOG";

    private DsmSQLProviderFactory dsmSQLProviderFactory;

    private String monitorLogTable;

    public void setMonitorLogTable(String monitorLogTable) {
        this.monitorLogTable = monitorLogTable;
    }

    public void setDsmSQLProviderFactory(DsmSQLProviderFactory dsmSQLProviderFactory) {
        this.dsmSQLProviderFactory = dsmSQLProviderFactory;
    }

    /**
     * {@inheritDoc}
     */
    public Class<DataSourceMonitorDescriptor> getSupportClass() {
        return DataSourceMonitorDescriptor.class;
    }

    /**
     * Every monitor operation looks up its data source in this factory by name.
     */
    DataSourceFactory dataSourceFactory;

    /**
     * {@inheritDoc}
     */
    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        assertNoInit();
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * {@inheritDoc}
     */
    public DataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    @Override
    protected void postRemoveDescriptor(DataSourceMonitorDescriptor descriptor) {

    }

    @Override
    protected void beforeLoadConfiguredDescriptor(DataSourceMonitorDescriptor descriptor) {
    }

    @Override
    protected void beforeUnLoadConfiguredDescriptor(DataSourceMonitorDescriptor descriptor) {
    }

    /**
     * Drops the log table from the monitored data source before its descriptor is removed, so that
     * data source must still be registered in the factory at that point.
     */
    @Override
    protected void beforeRemoveDescriptor(DataSourceMonitorDescriptor descriptor) {
        unDeployMonitorTable(getDataSourceFactory().getDataSource(descriptor.getDatasourceName()));
    }

    @Override
    protected void setupDescriptorIdentifier(DataSourceMonitorDescriptor descriptor, String id) {
        // The identifier is the data source name, so one data source maps to one monitor entry.
        descriptor.setDatasourceName(id);
    }

    protected void unDeployMonitorTable(final DataSource ds) {
        // Drop statements run only when the probe finds the table, so removing a monitor whose
        // table is already gone does nothing against the database.
        if (isMonitorTableCreated(ds)) {
            final String[] unDeployTableSQLs = dsmSQLProviderFactory.getDsmSQLProvider(ds).getDropMonitorLogSQLs(monitorLogTable);
            // The statements come from the provider for this data source and run in order inside
            // one callback. The callback is given PROPAGATION_REQUIRES_NEW, so it runs apart from
            // any transaction the caller holds.
            DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
                @Override
                public void callback() {
                    JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
                    for (String tSQL : unDeployTableSQLs) {
                        jdbcHelper.execute(tSQL);
                    }
                }
            });
        }
    }

    protected void deployMonitorTable(final DataSource ds) {
        // The reverse of unDeployMonitorTable: creation runs only when the probe fails, so
        // re-adding a monitor over an existing table leaves that table and its rows in place.
        if (!isMonitorTableCreated(ds)) {
            final String[] deployTableSQLs = dsmSQLProviderFactory.getDsmSQLProvider(ds).getCreateMonitorLogSQLs(monitorLogTable);
            DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
                @Override
                public void callback() {
                    JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
                    for (String tSQL : deployTableSQLs) {
                        jdbcHelper.execute(tSQL);
                    }
                }
            });
        }
    }

    @Override
    protected Properties beforeAddDescriptor(DataSourceMonitorDescriptor descriptor) {
        // Properties.setProperty rejects null values, so a null title or description throws
        // NullPointerException, as does a null start mode, all before the table is touched.
        Properties props = new Properties();
        props.setProperty("datasourceName", descriptor.getDatasourceName());
        // Numbers and flags are stored as strings, so an interval of 60 becomes "60" and a true
        // flag becomes "true".
        props.setProperty("monitorInterval", Long.toString(descriptor.getMonitorInterval()));
        props.setProperty("retrieveCount", Integer.toString(descriptor.getRetrieveCount()));
        props.setProperty("removeAfterRetrieved", Boolean.toString(descriptor.isRemoveAfterRetrieved()));
        props.setProperty("startMode", descriptor.getStartMode().name());
        props.setProperty("title", descriptor.getTitle());
        props.setProperty("description", descriptor.getDescription());
        props.setProperty("ordinal", Integer.valueOf(descriptor.getOrdinal()).toString());
        // The table is deployed last, so if it throws, the add is aborted after only the in-memory
        // properties were built.
        deployMonitorTable(getDataSourceFactory().getDataSource(descriptor.getDatasourceName()));
        return props;
    }

    @Override
    protected void postAddDescriptor(DataSourceMonitorDescriptor descriptor) {

    }

    @Override
    protected void validateDescriptor(DataSourceMonitorDescriptor descriptor) {
        Assert.notNull(descriptor.getDatasourceName(), "必须设置数据源名称。");
        // The interval must be greater than 15, so 16 passes and 15 fails; the retrieve count must
        // be at least 1.
        Assert.isTrue(descriptor.getMonitorInterval() > 15, "监听间隔必须大于15秒。");
        Assert.isTrue(descriptor.getRetrieveCount() > 0, "每次获取消息数据必须大于0个。");

        // The target data source must already be registered in the factory when the monitor is
        // validated.
        Assert.isTrue(getDataSourceFactory().hasDataSource(descriptor.getDatasourceName()),
                String.format("设置的数据源(%s)不存在。", descriptor.getDatasourceName()));
    }

    @Override
    protected String resolveDescriptorIdentifier(DataSourceMonitorDescriptor descriptor) {
        return descriptor.getDatasourceName();
    }

    @Override
    public void initContext() {
        // Fails fast with an IllegalArgumentException when no factory was given, before anything
        // is loaded.
        Assert.notNull(getDataSourceFactory(), "必须设置数据源工厂参数。");
        super.initContext();
    }

    /**
     * {@inheritDoc}
     */
    public void addMonitor(DataSourceMonitorDescriptor info) {
        addDescriptor(info);
    }

    /**
     * {@inheritDoc}
     */
    public void removeMonitor(String dsName) {
        removeDescriptor(dsName);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMonitored(String dsName) {
        return hasDescriptor(dsName);
    }

    @Override
    public Set<Class<? extends EdgeDescriptor>> getDependClasses() {
        return dependsClasses;
    }

    @Override
    public boolean dependDescriptor(EdgeDescriptor descriptor) {
        Assert.notNull(descriptor);
        // getUserClass unwraps a CGLIB-generated subclass to its declared class. The match is
        // exact, so any other class, including other subclasses of DataSourceDescriptor, returns
        // false without being cast.
        return getDependClasses().contains(ClassUtils.getUserClass(descriptor.getClass())) ? isMonitored(((DataSourceDescriptor) descriptor)
                .getName()) : false;
    }

    @Override
    public DataSourceMonitorDescriptor[] getDescriptorByDepend(EdgeDescriptor descriptor) {
        DataSourceMonitorDescriptor returnMonitor = null;
        if (dependDescriptor(descriptor)) {
            returnMonitor = getDescriptor(((DataSourceDescriptor) descriptor).getName());
        }
        // Always returns an array of zero or one elements, never null.
        return returnMonitor == null ? new DataSourceMonitorDescriptor[0] : new DataSourceMonitorDescriptor[] { returnMonitor };
    }

    protected boolean isMonitorTableCreated(final DataSource ds) {
        Assert.notNull(ds);
        return DbUtils.executeInReadonly(ds, new ReturnExecutionCallback<Boolean>() {
            @Override
            public Boolean callback() {
                JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
                try {
                    // The probe reads seven named columns through a wrapping query, so a table
                    // missing any of them counts as not created. Every Throwable maps to false, so
                    // any other error, such as a lost connection, also reads as not created.
                    String validateSQL = "select count(*) from (select SID,NSM,CLTB,OPT,CLID,INUSE,OPTM from " + monitorLogTable + ") LOG";
                    jdbcHelper.queryForInt(validateSQL);
                } catch (Throwable e) {
                    return false;
                }
                return true;
            }
        });
    }

}
