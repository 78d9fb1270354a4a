/*
 * Manages data-source monitors: each monitor descriptor names a data source that gets a monitor
 * log table and a background thread running a DataSourceMonitorTask. Adding a descriptor validates
 * it, copies its settings into Properties, creates the log table if a probe query on it fails, and
 * then starts the thread; removing it stops the task and drops the table, logging and ignoring
 * drop failures. Each task gets a DataSourceMonitorContextImpl that passes changed rows back into
 * process, which builds a message, turns it into bytes and hands them to the broadcaster.
 * Collaborators are set through setters, and initContext checks that the four required ones are
 * present before the superclass initialises. Running tasks are kept in a map keyed by data source
 * name, and starting or stopping one happens while holding this object's lock.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.AbstractConfigurableDescriptorManager;
import com.lornelix.dits.BaseDataIntegrateBatch;
import com.lornelix.dits.DataBroadcaster;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateBatch;
import com.lornelix.dits.DataIntegrateProcessor;
import com.lornelix.dits.DataTransformer;
import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.EdgeException;
import com.lornelix.dits.MonitorStartMode;
import com.lornelix.dits.TableDataEdgeDescriptor;
import com.lornelix.dits.integrate.TableDataDescriptorRegistry;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.message.MessageEntity;
import com.lornelix.dits.message.MessageFormat;
import com.lornelix.dits.message.MessageProcessor;
import com.lornelix.dits.utils.DbUtils;
import com.lornelix.dits.utils.ExecutionCallback;
import com.lornelix.dits.utils.JdbcTemplate;
import com.lornelix.dits.utils.ReturnExecutionCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * The protected hook methods override the superclass; the descriptor identifier is the data source
 * name throughout, so at most one monitor descriptor exists per data source.
 */
@Deprecated
public class ContextConfigurableDataSourceMonitorReactor extends
        AbstractConfigurableDescriptorManager<DataSourceMonitorDescriptor>
        implements DataSourceMonitorManager, DataIntegrateProcessor, ApplicationListener<ApplicationEvent>,
        ApplicationContextAware, DescriptorDepends<DataSourceMonitorDescriptor> {

    /**
     * Filled once in the constructor with DataSourceDescriptor.class; dependDescriptor compares a
     * descriptor's exact class against this set.
     */
    @SuppressWarnings("rawtypes")
    private Set<Class<? extends EdgeDescriptor>> dependsClasses = new HashSet<Class<? extends EdgeDescriptor>>(1);

    /**
     * Running tasks keyed by data source name; entries are added and removed only while holding
     * this object's lock.
     */
    private Map<String, DataSourceMonitorTask> monitors;

    /**
     * Chooses, per DataSource, the SQL statements that create or drop the monitor log table.
     */
    private DsmSQLProviderFactory dsmSQLProviderFactory;

    /**
     * 日志表
     */
    private String monitorLogTable;

    private DataSourceFactory dataSourceFactory;

    private MessageProcessor messageProcessor;

    private TableDataDescriptorRegistry<TableDataEdgeDescriptor> dataDescriptorRegistry;

    private DataTransformer dataTransformer;

    private DataBroadcaster dataBroadcaster;

    /**
     * Namespace handed unchanged to every monitor context created after it is set.
     */
    private String monitorLogNS;

    public ContextConfigurableDataSourceMonitorReactor() {
        super();
        dependsClasses.add(DataSourceDescriptor.class);
        // The map is wrapped so single calls are synchronized, and the compound start and stop
        // steps also run under synchronized(this).
        this.monitors = Collections.synchronizedMap(new HashMap<String, DataSourceMonitorTask>(1));
        this.dsmSQLProviderFactory = DefaultDsmSQLProviderFactory.get();
        this.monitorLogTable = DsmOriginalSQLs.Constants.MonitorLogTable;
        this.monitorLogNS = DsmOriginalSQLs.Constants.MonitorLogNS;

        // Defaults to the shared MessageProcessor instance; setMessageProcessor can replace it
        // before initialisation.
        this.messageProcessor = MessageProcessor.INSTANCE;
    }

    /**
     * 设置表名称
     * 
     * @param monitorLogTable
     */
    public void setMonitorLogTable(String monitorLogTable) {
        // Unlike the other setters this one does not call assertNoInit; a new name affects only
        // later probes, deploys, drops and newly built contexts, because each running context
        // keeps the table name it was given.
        this.monitorLogTable = monitorLogTable;
    }

    /**
     * 设置数据监控SQL工厂
     * 
     * @param dsmSQLProviderFactory
     */
    public void setDsmSQLProviderFactory(DsmSQLProviderFactory dsmSQLProviderFactory) {
        this.dsmSQLProviderFactory = dsmSQLProviderFactory;
    }

    @Override
    public Class<DataSourceMonitorDescriptor> getSupportClass() {
        return DataSourceMonitorDescriptor.class;
    }

    public DataBroadcaster getDataBroadcaster() {
        return dataBroadcaster;
    }

    /**
     * 设置数据广播器
     * 
     * @param dataBroadcaster
     */
    public void setDataBroadcaster(DataBroadcaster dataBroadcaster) {
        // assertNoInit guards this setter and the others that call it, so these collaborators are
        // fixed once the manager has been initialised.
        assertNoInit();
        this.dataBroadcaster = dataBroadcaster;
    }

    /**
     * 设置数据源工厂
     * 
     * @param dataSourceFactory
     */
    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        assertNoInit();
        this.dataSourceFactory = dataSourceFactory;
    }

    public DataTransformer getDataTransformer() {
        return dataTransformer;
    }

    public void setDataTransformer(DataTransformer dataTransformer) {
        assertNoInit();
        this.dataTransformer = dataTransformer;
    }

    public DataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public String getMonitorLogNS() {
        return monitorLogNS;
    }

    public void setMonitorLogNS(String namespace) {
        assertNoInit();
        this.monitorLogNS = namespace;
    }

    public void setDataDescriptorRegistry(TableDataDescriptorRegistry<TableDataEdgeDescriptor> dataDescriptorRegistry) {
        assertNoInit();
        this.dataDescriptorRegistry = dataDescriptorRegistry;
    }

    public TableDataDescriptorRegistry<TableDataEdgeDescriptor> getDataDescriptorRegistry() {
        return dataDescriptorRegistry;
    }

    public void setMessageProcessor(MessageProcessor messageProcessor) {
        assertNoInit();
        this.messageProcessor = messageProcessor;
    }

    public MessageProcessor getMessageProcessor() {
        return messageProcessor;
    }

    /**
     * Builds a context holding the current namespace, table name, registry and this object as
     * processor, registers the task under the data source name and starts it; a descriptor in
     * DISABLED mode gets no task or thread.
     */
    private void createAndStartDataSourceMonitor(DataSourceMonitorDescriptor descriptor) {
        synchronized (this) {
            if (descriptor.getStartMode() == MonitorStartMode.DISABLED) {
                return;
            }
            DataSource ds = getDataSourceFactory().getDataSource(descriptor.getDatasourceName());
            DataSourceMonitorContext ctx = new DataSourceMonitorContextImpl(getMonitorLogNS(), monitorLogTable,
                    descriptor.getDatasourceName(), ds, getDataDescriptorRegistry(), this);
            DataSourceMonitorTask worker = new DataSourceMonitorTask(descriptor, ctx);
            this.monitors.put(descriptor.getDatasourceName(), worker);
            // The thread name carries the data source, so a data source named orders runs on
            // thread DSMonitor[orders].
            Thread thread = new Thread(worker, String.format("DSMonitor[%s]", descriptor.getDatasourceName()));
            thread.start();
        }
    }

    /**
     * Removes the task before stopping it; an unknown name finds no entry and does nothing.
     */
    private void stopAndRemoveDataSourceMonitor(DataSourceMonitorDescriptor descriptor) {
        synchronized (this) {
            DataSourceMonitorTask worker = this.monitors.remove(descriptor.getDatasourceName());
            if (worker != null) {
                worker.stop();
            }
        }
    }

    /**
     * The task is stopped before the table is dropped. Any failure during the drop, including the
     * data source lookup, is logged as a warning so the descriptor removal still goes ahead.
     */
    @Override
    protected void beforeRemoveDescriptor(DataSourceMonitorDescriptor descriptor) {
        stopAndRemoveDataSourceMonitor(descriptor);
        try {
            unDeployMonitorTable(getDataSourceFactory().getDataSource(descriptor.getDatasourceName()));
        } catch (Throwable e) {
            Log.warn(new EdgeException(descriptor, String.format("移除数据源(%s)的监听时发生错误: %s，此错误已被忽略！",
                    descriptor.getDatasourceName(), e.getMessage())));
        }
    }

    @Override
    protected void postRemoveDescriptor(DataSourceMonitorDescriptor descriptor) {
    }

    /**
     * Loading an already configured descriptor only starts its task; unlike addDescriptor, it does
     * not deploy the log table.
     */
    @Override
    protected void beforeLoadConfiguredDescriptor(DataSourceMonitorDescriptor descriptor) {
        createAndStartDataSourceMonitor(descriptor);
    }

    /**
     * Only stops the task; the log table is kept, unlike beforeRemoveDescriptor.
     */
    @Override
    protected void beforeUnLoadConfiguredDescriptor(DataSourceMonitorDescriptor descriptor) {
        stopAndRemoveDataSourceMonitor(descriptor);
    }

    @Override
    protected void setupDescriptorIdentifier(DataSourceMonitorDescriptor descriptor, String id) {
        descriptor.setDatasourceName(id);
    }

    /**
     * Drops the log table only when the probe query succeeds; the drop statements run as one batch
     * in a new transaction.
     */
    protected void unDeployMonitorTable(DataSource ds) {
        if (isMonitorTableCreated(ds)) {
            final String[] unDeployTableSQLs = this.dsmSQLProviderFactory.getDsmSQLProvider(ds)
                    .getDropMonitorLogSQLs(this.monitorLogTable);
            DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
                @Override
                public void callback() {
                    JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
                    jdbcHelper.batchUpdate(unDeployTableSQLs);
                }
            });
        }
    }

    /**
     * Creates the log table only when the probe query fails; the create statements run as one
     * batch in a new, separate transaction.
     */
    protected void deployMonitorTable(DataSource ds) {
        if (!isMonitorTableCreated(ds)) {
            final String[] deployTableSQLs = this.dsmSQLProviderFactory.getDsmSQLProvider(ds).getCreateMonitorLogSQLs(
                    this.monitorLogTable);
            DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
                @Override
                public void callback() {
                    JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
                    jdbcHelper.batchUpdate(deployTableSQLs);
                }
            });
        }
    }

    /**
     * Copies the descriptor's settings into Properties, then deploys the log table before
     * returning them. Title and description must not be null, because Properties rejects null
     * values; a monitorInterval of 30 is stored as the string "30".
     */
    @Override
    protected Properties beforeAddDescriptor(DataSourceMonitorDescriptor descriptor) {
        Properties props = new Properties();
        props.setProperty("datasourceName", descriptor.getDatasourceName());
        props.setProperty("monitorInterval", Long.toString(descriptor.getMonitorInterval()));
        props.setProperty("retrieveCount", Integer.toString(descriptor.getRetrieveCount()));
        props.setProperty("removeAfterRetrieved", Boolean.toString(descriptor.isRemoveAfterRetrieved()));
        props.setProperty("startMode", descriptor.getStartMode().name());
        props.setProperty("title", descriptor.getTitle());
        props.setProperty("description", descriptor.getDescription());
        props.setProperty("ordinal", Integer.valueOf(descriptor.getOrdinal()).toString());
        deployMonitorTable(getDataSourceFactory().getDataSource(descriptor.getDatasourceName()));
        return props;
    }

    @Override
    protected void postAddDescriptor(DataSourceMonitorDescriptor descriptor) {
        createAndStartDataSourceMonitor(descriptor);
    }

    /**
     * Rejects a missing data source name, a monitorInterval or retrieveCount of zero or less, and
     * a name the data source factory does not know.
     */
    @Override
    protected void validateDescriptor(DataSourceMonitorDescriptor descriptor) {
        Assert.notNull(descriptor.getDatasourceName(), "必须设置数据源名称。");
        Assert.isTrue(descriptor.getMonitorInterval() > 0, "监听间隔必须大于0秒。");
        Assert.isTrue(descriptor.getRetrieveCount() > 0, "每次获取消息数据必须大于0个。");
        Assert.isTrue(getDataSourceFactory().hasDataSource(descriptor.getDatasourceName()),
                String.format("设置的数据源(%s)不存在。", descriptor.getDatasourceName()));
    }

    @Override
    protected String resolveDescriptorIdentifier(DataSourceMonitorDescriptor descriptor) {
        return descriptor.getDatasourceName();
    }

    /**
     * Checks the required collaborators first so a missing one fails here rather than when a
     * monitor starts; the data descriptor registry is not checked.
     */
    @Override
    public void initContext() {
        Assert.notNull(this.getDataSourceFactory(), "必须设置数据源工厂参数。");
        Assert.notNull(this.getMessageProcessor(), "必须设置消息处理器。");
        Assert.notNull(this.getDataTransformer(), "必须设置数据转换器。");
        Assert.notNull(this.getDataBroadcaster(), "必须设置数据广播器。");

        super.initContext();
    }

    @Override
    public void addMonitor(DataSourceMonitorDescriptor info) {
        addDescriptor(info);
    }

    @Override
    public void removeMonitor(String dsName) {
        removeDescriptor(dsName);
    }

    @Override
    public boolean isMonitored(String dsName) {
        return hasDescriptor(dsName);
    }

    /**
     * True for TableDataEdgeDescriptor and any of its subclasses.
     */
    @Override
    public boolean supportData(Class<? extends DataEdgeDescriptor> descriptorClazz) {
        return ClassUtils.isAssignable(TableDataEdgeDescriptor.class, descriptorClazz);
    }

    /**
     * ClassUtils.getUserClass sees through CGLIB-generated subclasses, so a proxied table
     * descriptor is still accepted.
     */
    @Override
    public boolean supportData(DataEdgeDescriptor dataDescriptor) {
        return supportData((Class<? extends DataEdgeDescriptor>) ClassUtils.getUserClass(dataDescriptor));
    }

    /**
     * Accepts a List or an array as input. One element means INSERT and the input itself is the
     * record list; two elements mean a DataAction followed by the records as a List or array. For
     * example, Object[]{DataAction.UPDATE, a list of 2 maps} yields action UPDATE and those 2
     * maps, while a list holding 1 map yields INSERT with that map.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void process(DataIntegrateBatch batch) {
        // These checks sit outside the try block, so a null batch, descriptor or input, or an
        // unsupported descriptor, throws to the caller instead of being stored on the batch.
        Assert.notNull(batch);
        Assert.notNull(batch.getDataDescriptor());
        Assert.notNull(batch.getInputParameter());

        Assert.isTrue(this.supportData(batch.getDataDescriptor()));

        try {
            List records = null;
            if (ClassUtils.isAssignableValue(List.class, batch.getInputParameter())) {
                records = (List) batch.getInputParameter();
            } else if (batch.getInputParameter().getClass().isArray()) {
                records = Arrays.asList(ObjectUtils.toObjectArray(batch.getInputParameter()));
            }
            // 检查原始返回的数据记录
            Assert.isTrue(records.size() > 0 && records.size() <= 2, "处理参数错误(仅允许1个或两个)。");
            DataAction dataAction = DataAction.INSERT;
            if (records.size() > 1) {
                Assert.isInstanceOf(DataAction.class, records.get(0), "处理参数错误，第一个参数必须为DataAction类型。");
                dataAction = (DataAction) records.get(0);
                Object recordParameter = records.get(1);
                if (ClassUtils.isAssignableValue(List.class, recordParameter)) {
                    records = (List) recordParameter;
                } else if (recordParameter != null && recordParameter.getClass().isArray()) {
                    records = Arrays.asList(ObjectUtils.toObjectArray(recordParameter));
                }
            }
            // 检查返回的数据记录
            Assert.notEmpty(records, "处理的记录数必须大于0。");
            // Only the first record is checked for Map type.
            Assert.isInstanceOf(Map.class, records.get(0), "记录必须为Map类型。");

            MessageEntity msgEntity = getMessageProcessor().newMessage(null, batch.getDataDescriptor().getMessageCode(),
                    dataAction, records, null);

            // Descriptors marked for conversion use the data transformer; otherwise the message is
            // written as XML and encoded as UTF-8 bytes.
            byte[] msgBytes = ((TableDataEdgeDescriptor) batch.getDataDescriptor()).isConversion() ? getDataTransformer()
                    .transform(batch.getDataDescriptor(), msgEntity)
                    : getMessageProcessor().toMessageBytes(msgEntity, MessageFormat.XML).toString().getBytes("utf-8");
            getDataBroadcaster().broadcast(batch.getDataDescriptor(), msgBytes);
        } catch (Throwable e) {
            batch.setException(new EdgeException(batch.getDataDescriptor(), e.getMessage(), e));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Class<? extends EdgeDescriptor>> getDependClasses() {
        return dependsClasses;
    }

    /**
     * True only when the descriptor's unproxied class is exactly DataSourceDescriptor and a
     * monitor descriptor exists under its name; a subclass of DataSourceDescriptor gives false
     * because the set lookup uses the exact class.
     */
    @Override
    public boolean dependDescriptor(EdgeDescriptor descriptor) {
        Assert.notNull(descriptor);
        return getDependClasses().contains(ClassUtils.getUserClass(descriptor.getClass())) ? isMonitored(((DataSourceDescriptor) descriptor)
                .getName()) : false;
    }

    /**
     * Returns an empty array or a single-element array holding the monitor descriptor for that
     * data source name.
     */
    @Override
    public DataSourceMonitorDescriptor[] getDescriptorByDepend(EdgeDescriptor descriptor) {
        DataSourceMonitorDescriptor returnMonitor = null;

        if (dependDescriptor(descriptor)) {
            returnMonitor = getDescriptor(((DataSourceDescriptor) descriptor).getName());
        }

        return (returnMonitor == null ? new DataSourceMonitorDescriptor[0] : new DataSourceMonitorDescriptor[] { returnMonitor });
    }

    /**
     * 判断数据监听表是否已创建
     * 
     * @param ds
     * @return
     */
    protected boolean isMonitorTableCreated(final DataSource ds) {
        Assert.notNull(ds);
        // Probes the log table by selecting every column the monitor uses. Any failure, such as a
        // missing table or column, yields false, so deployMonitorTable will run its create SQLs.
        return DbUtils.executeInReadonly(ds, new ReturnExecutionCallback<Boolean>() {
            @Override
            public Boolean callback() {
                JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
                try {
                    jdbcTemplate.queryForInt("select count(*) from (select SID,NSM,CLTB,OPT,CLID,INUSE,OPTM from " + monitorLogTable + ") LOG");
                } catch (Throwable e) {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Fixed per-task context created when a monitor starts; all fields are final, so later setter
     * calls on the manager do not reach running tasks.
     */
    static class DataSourceMonitorContextImpl implements DataSourceMonitorContext {

        private final String dsName;

        private final DataSource dataSource;

        private final String monitorLogNS;

        private final String table;

        private final TableDataDescriptorRegistry<TableDataEdgeDescriptor> dataDescriptorRegistry;

        private final DataIntegrateProcessor dataIntegrateProcessor;

        DataSourceMonitorContextImpl(String monitorLogNS, String table, String dsName, DataSource dataSource,
                TableDataDescriptorRegistry<TableDataEdgeDescriptor> dataDescriptorRegistry,
                DataIntegrateProcessor dataIntegrateProcessor) {
            super();
            this.table = table;
            this.dsName = dsName;
            this.dataSource = dataSource;
            this.monitorLogNS = monitorLogNS;
            this.dataDescriptorRegistry = dataDescriptorRegistry;
            this.dataIntegrateProcessor = dataIntegrateProcessor;
        }

        @Override
        public String getMonitorLogTable() {
            return table;
        }

        @Override
        public DataSource getDataSource() {
            return dataSource;
        }

        @Override
        public String getMonitorLogNS() {
            return monitorLogNS;
        }

        /**
         * Lookups are scoped by this context's data source name, so tasks for different data
         * sources only see table descriptors registered for their own data source.
         */
        @Override
        public TableDataEdgeDescriptor[] getEdgeDescriptor(String schemaName, String tableName) {
            return this.dataDescriptorRegistry.getDescriptors(dsName, schemaName, tableName);
        }

        /**
         * Sends changed rows through the manager's process method and logs any stored error
         * instead of throwing it, so a failing batch does not end the monitor thread's call.
         */
        @Override
        public void processMonitorData(TableDataEdgeDescriptor descriptor, DataAction dataAction,
                List<Map<DataProperty, String>> changedRows) {
            Assert.notNull(descriptor);
            // A null or empty row list returns before any batch is built, so nothing is broadcast.
            if (CollectionUtils.isEmpty(changedRows)) {
                return;
            }
            // A null action is treated as INSERT, which is also process's default.
            dataAction = (dataAction == null ? DataAction.INSERT : dataAction);
            // The two-element array matches the DataAction-then-records shape that process
            // accepts.
            BaseDataIntegrateBatch batch = new BaseDataIntegrateBatch(descriptor, new Object[] { dataAction, changedRows });
            this.dataIntegrateProcessor.process(batch);
            if (batch.hasException()) {
                Log.error(batch.getException());
            }
        }

    }
}
