/*
 * Ties Log4j logging to a DITS data source inside a Spring context, and serves log queries,
 * removals and saves by forwarding them to a log manager built for that data source. The shared
 * state is the log config (data source name and level), the manager and its adapter, and two
 * flags, inited and logDataSourceConfigured; the synchronized methods guard it. A refresh of the
 * owning context runs initContext, which reads the ditsLogConfig bean through the delegate, brings
 * the superclass's Log4j setup in line with it, builds the manager and deploys its tables.
 * doSetupLogDataSource switches the target at runtime and writes it back as that bean, and a stop
 * event clears everything. The factory and registry must be set before either path runs, and every
 * forwarding call fails until a data source is configured.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.ContextConfigurableBean;
import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.DescriptorRegistry;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.dsm.DataSourceDescriptor;
import com.lornelix.dits.dsm.DataSourceFactory;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 上下文DITS数据源日志记录策略配置
 * <p/>使日志记录统一到DITS数据源上。<br>
 * <b>必须配置的属性：</b>
 * <ul>
 * <li>{@link #getDataSourceFactory()} DITS数据源管理器</li>
 * <li>{@link #getDataSourceRegistry()} 数据源注册器</li>
 * </ul>
 * 可选属性：
 * <ul>
 * <li>{@link #getNamespace()} 逻辑命名空间</li>
 * <li>{@link #getContextProfileLocation()} 配置文件路径</li>
 * <li>{@link #isProfileCanBeWrite()} 配置文件是否可写</li>
 * <li>{@link #isCreateProfileNoExists()} 配置文件不存在时是否主动创建文件</li>
 * </ul>
 * </p>
 */
public class ContextDataSourceLog4jAdhesives extends AbstractDataSourceLog4jAdhesives
        implements ConfigurableBean, LogResolver, LogManager, LogAdapter, ApplicationContextAware,
        ApplicationListener<ApplicationEvent>, DescriptorDepends<EdgeDescriptor> {

    /** 日志配置对象Bean名称 */
    public static final String LOG_CONFIG_BEANID = "ditsLogConfig";

    /** 当前日志记录配置对象 */
    private LogConfig logConfig;

    /** 日志管理对象 */
    private ContextReferDataSourceLogManager logManager;

    /** 日志存取 */
    private BaseDataSourceLogAdapter logAdapter;

    /** 命名空间 */
    private String namespace;

    /** 上下文初始化成功 */
    private boolean inited = false;

    /** 日志数据源配置成功 */
    private boolean logDataSourceConfigured = false;

    /** 持有上下文对象 */
    protected ApplicationContext ownerContext;

    /** 数据源注册器 */
    private DescriptorRegistry<DataSourceDescriptor> dataSourceRegistry;

    /** 数据源工厂 */
    private DataSourceFactory dataSourceFactory;

    /** 上下文环境配置支持 */
    protected final ContextConfigurableBean dsLog4jConfigDelegate = new ContextConfigurableBean() {

        // Nothing to release here, because finiContext clears logConfig, logManager and logAdapter
        // itself right after calling the delegate's finiContext.
        @Override
        protected void unLoadContextConfiguredBeans() {
        }

        // Fills the outer logConfig field from the context's ditsLogConfig bean, which is the same
        // id that doSetupLogDataSource writes. initContext then reads logConfig to decide whether
        // to install or remove the data source logging.
        @Override
        protected void loadContextConfiguredBeans(ConfigurableApplicationContext ctx) {
            // When the context has no such bean, logConfig keeps its current value. Inside
            // initContext that value is null whenever an earlier context was first finished,
            // because finiContext nulls it.
            if (ctx.containsBean(LOG_CONFIG_BEANID)) {
                try {
                    logConfig = ctx.getBean(LOG_CONFIG_BEANID, LogConfig.class);
                } catch (Exception e) {
                    // A bean that cannot be built or is not a LogConfig counts as no
                    // configuration. initContext then takes the removal branch and does not fail.
                    logConfig = null;
                }
            }
        }
    };

    /**
     * 缺省构造函数，默认不使用配置文件
     */
    public ContextDataSourceLog4jAdhesives() {
    }

    /**
     * 使用配置文件初始化。
     *
     * @param contextConfigLocation
     *            参考{@link ContextConfigurableBean#getContextProfileLocation()}
     */
    public ContextDataSourceLog4jAdhesives(String contextConfigLocation) {
        // The delegate is a field initializer, so it already exists when a constructor body runs
        // and can take the profile location at once.
        dsLog4jConfigDelegate.setContextProfileLocation(contextConfigLocation);
    }

    /**
     * 使用配置文件初始化
     *
     * @param contextConfigLocation
     *            参考{@link ContextConfigurableBean#getContextProfileLocation()}
     * @param createNoExists
     *            参考{@link ContextConfigurableBean#setCreateProfileNoExists(boolean)}
     */
    public ContextDataSourceLog4jAdhesives(String contextConfigLocation, boolean createNoExists) {
        dsLog4jConfigDelegate.setContextProfileLocation(contextConfigLocation);
        // Creation of a missing profile is set on the delegate together with its location, so both
        // hold before the first initContext.
        dsLog4jConfigDelegate.setCreateProfileNoExists(createNoExists);
    }

    /**
     * 参考{@link ContextConfigurableBean#isProfileCanBeWrite()}
     */
    public boolean isProfileCanBeWrite() {
        // This getter and the setters below only forward to the delegate, so the profile settings
        // live there and not in this class.
        return dsLog4jConfigDelegate.isProfileCanBeWrite();
    }

    /**
     * 参考{@link ContextConfigurableBean#setProfileCanBeWrite(boolean)}
     */
    public void setProfileCanBeWrite(boolean profileCanBeWrite) {
        dsLog4jConfigDelegate.setProfileCanBeWrite(profileCanBeWrite);
    }

    /**
     * 参考{@link ContextConfigurableBean#isCreateProfileNoExists()}
     */
    public boolean isCreateProfileNoExists() {
        return dsLog4jConfigDelegate.isCreateProfileNoExists();
    }

    /**
     * 参考{@link ContextConfigurableBean#setCreateProfileNoExists(boolean)}
     */
    public void setCreateProfileNoExists(boolean createNoExists) {
        dsLog4jConfigDelegate.setCreateProfileNoExists(createNoExists);
    }

    /**
     * 参考{@link ContextConfigurableBean#getContextProfileLocation()}
     */
    public String getContextProfileLocation() {
        return dsLog4jConfigDelegate.getContextProfileLocation();
    }

    /**
     * 参考{@link ContextConfigurableBean#setContextProfileLocation(String)}
     */
    public void setContextProfileLocation(String contextConfigLocation) {
        dsLog4jConfigDelegate.setContextProfileLocation(contextConfigLocation);
    }

    /**
     * 获取命名空间
     *
     * @return 命名空间，未设置时为null
     */
    @Override
    public String getNamespace() {
        // The namespace is read only when doSetupLogManager builds a manager. Changing it later
        // has no effect until the next setup or refresh.
        return namespace;
    }

    /**
     * 参考{@link #getNamespace()}
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public boolean isLogDataSourceConfigured() {
        // Throws IllegalArgumentException (Spring Assert) before initContext has finished, so this
        // cannot serve as a quiet check on a fresh instance. isImplemented is the check that does
        // not throw.
        assertInited();
        // Both sides must agree: this class's flag, set once the manager and tables are ready, and
        // the superclass's own record that Log4j was set up for a data source.
        return logDataSourceConfigured && super.isLogDataSourceConfigured();
    }

    /*
     * 下面数据源管理部分接口实现
     */

    protected void assertInited() {
        // Spring's Assert.isTrue throws IllegalArgumentException with this message. Nearly every
        // public entry point reaches this call through isLogDataSourceConfigured or through a
        // direct call.
        Assert.isTrue(inited, "未初始化上下文");
    }

    @Override
    public String getLogDataSource() {
        assertInited();
        // The name comes from logConfig, which holds either the bean read at init or the values
        // set by the last doSetupLogDataSource with a non-blank name.
        return logConfig.getDataSourceName();
    }

    /**
     * 获取数据源注册器
     */
    public DescriptorRegistry<DataSourceDescriptor> getDataSourceRegistry() {
        return dataSourceRegistry;
    }

    /**
     * 设置数据源注册器
     */
    public void setDataSourceRegistry(DescriptorRegistry<DataSourceDescriptor> dataSourceRegistry) {
        this.dataSourceRegistry = dataSourceRegistry;
    }

    /**
     * 获取数据源管理器
     */
    public DataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    /**
     * 设置数据源管理器
     */
    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    protected boolean hasDataSource(String dsName) {
        // Builds a probe descriptor from the name alone and asks the registry, so the registry
        // must be set before the superclass calls this.
        return getDataSourceRegistry().hasDescriptor(new DataSourceDescriptor(dsName));
    }

    @Override
    protected DataSourceDescriptor getDataSourceDescriptor(String dsName) {
        // Same probe lookup as hasDataSource. What the registry returns for an unknown name is
        // decided by the registry, not here.
        return getDataSourceRegistry().getDescriptor(new DataSourceDescriptor(dsName));
    }

    @Override
    protected synchronized void doSetupLogDataSource(String dsName, Level logLevel) throws IOException {
        // Runtime changes are allowed only after initContext, because they rewrite the delegate's
        // configured beans and the manager that init created.
        assertInited();
        // The superclass does the Log4j side first. If it throws IOException, none of the bean or
        // manager state below changes.
        super.doSetupLogDataSource(dsName, logLevel);
        // The old ditsLogConfig entry is dropped before the name is checked, so a blank name ends
        // with no entry appended. A non-blank name appends exactly one new entry.
        dsLog4jConfigDelegate.removeConfiguredBean(LOG_CONFIG_BEANID);
        // A null, empty or whitespace-only name turns data source logging off here. logConfig and
        // logManager keep their old objects, but the getters stop returning them because the flag
        // goes false.
        if (StringUtils.hasText(dsName)) {

            // The property keys match the LogConfig setter names, so the appended bean definition
            // sets dataSourceName and dataSourceLogLevel when the context builds it. For example,
            // "logs" with Level.INFO gives dataSourceName=logs and dataSourceLogLevel=INFO.
            Properties props = new Properties();
            props.setProperty("dataSourceName", dsName);
            props.setProperty("dataSourceLogLevel", logLevel.toString());
            // logLevel must be non-null on this branch, because its toString value is stored
            // alongside the name.
            dsLog4jConfigDelegate.appendConfiguredBean(LOG_CONFIG_BEANID, LogConfig.class.getName(), props);

            // 参数配置代码
            logConfig = new LogConfig();
            // The in-memory config is set directly so getLogDataSource reflects the change at
            // once, without waiting for the context to rebuild the bean.
            logConfig.setDataSourceName(dsName);
            logConfig.setDataSourceLogLevel(logLevel.toString());
            // Builds the manager before raising the flag, so a failure while building it or
            // deploying tables leaves the flag in its previous state.
            doSetupLogManager(dsName, logLevel); // 管理日志
            logDataSourceConfigured = true; // 配置成功
        } else {
            // Forwarding calls now fail their assertion even though the previous manager object is
            // still referenced.
            logDataSourceConfigured = false;
        }
    }

    private synchronized void doSetupLogManager(String dsName, Level logLevel) {
        // Both asserts throw IllegalArgumentException. A blank name or a null level never reaches
        // the manager constructor.
        Assert.hasText(dsName);
        Assert.notNull(logLevel);

        // A new manager replaces any previous one. The old object is simply dropped and its own
        // cleanup is not called here.
        logManager = new ContextReferDataSourceLogManager(getDataSourceFactory(), dsName);
        // The namespace is copied at this moment, so it must be set before setup for the manager
        // to use it.
        logManager.setNamespace(getNamespace());
        // The manager's context is set up before its adapter is fetched and its tables are
        // checked.
        logManager.initContext();
        // The adapter is cached so that getLogAdapter and savelog do not go through the manager
        // each time.
        logAdapter = logManager.getLogAdapter();
        // Tables are deployed only when the adapter reports them missing, so repeated setups on
        // the same data source do not deploy twice.
        if (!logManager.getLogAdapter().isDeployed()) {
            logManager.getLogAdapter().deployTables();
        }
    }

    /**
     * 断言配置的日志数据源
     */
    protected void assertLogDataSourceConfigured() {
        // Because it goes through isLogDataSourceConfigured, this fails with the not-initialized
        // message before init, and with this message after init when no data source is set.
        Assert.isTrue(isLogDataSourceConfigured(), "未配置数据源运行日志");
    }

    @Override
    public LogManager getLogManager() {
        assertLogDataSourceConfigured();
        // getLogResolver returns this same manager object, so reads and removals hit one instance.
        return logManager;
    }

    @Override
    public LogResolver getLogResolver() {
        assertLogDataSourceConfigured();
        return logManager;
    }

    @Override
    public LogAdapter getLogAdapter() {
        assertLogDataSourceConfigured();
        // Returns the adapter cached by doSetupLogManager, not one fetched again from the manager.
        return logAdapter;
    }

    @Override
    public void finiContext() {
        // Locks the same monitor as the synchronized setup methods, so a teardown cannot
        // interleave with a data source switch.
        synchronized (this) {
            // Releases the delegate first and then clears local state. The superclass's Log4j
            // setup is left as is, and initContext reconciles it on the next run.
            dsLog4jConfigDelegate.finiContext(); // 释放上下文
            logConfig = null;
            logAdapter = null;
            logManager = null;
            logDataSourceConfigured = false;
            // After this every guarded call throws until initContext runs again. isImplemented
            // returns false.
            inited = false;
        }
    }

    @Override
    public void initContext() {
        // Reentrant with finiContext and doSetupLogManager, which take the same lock from this
        // thread.
        synchronized (this) {
            // 释放资源
            if (inited) {
                // A second refresh rebuilds from scratch. finiContext nulls logConfig, so only
                // what the delegate supplies next counts.
                finiContext();
            }
            // After this call logConfig holds whatever the delegate's loading left. The branches
            // below decide only from that value and from the superclass's state.
            dsLog4jConfigDelegate.initContext();
            // 无日志配置时移除已部署的数据源日志
            if ((logConfig == null || !StringUtils.hasText(logConfig.getDataSourceName())) && super.isLogDataSourceConfigured()) {
                // No usable config, but the superclass still routes logging to a data source, so
                // that setup is removed by passing a null name and level. For example, a profile
                // whose ditsLogConfig bean was dropped ends with logging taken off the old data
                // source.
                try {
                    super.doSetupLogDataSource(null, null);
                } catch (IOException e) {
                    // IOException from the superclass is rethrown unchecked with its message,
                    // which aborts init before inited is set.
                    throw new IllegalArgumentException(String.format("移除数据源日志配置时出错: %s", e.getMessage()));
                }
            }
            // A config with a non-blank name restores data source logging. The manager created on
            // the next line is replaced by doSetupLogManager further down.
            if (logConfig != null && StringUtils.hasText(logConfig.getDataSourceName())) {
                // 管理对象
                logManager = new ContextReferDataSourceLogManager(getDataSourceFactory(), logConfig.getDataSourceName());
                // The Log4j side is installed only if the superclass does not already have it, so
                // a refresh with logging already active does not reinstall it.
                if (!super.isLogDataSourceConfigured()) {
                    // 记录环境
                    try {
                        // Level.toLevel on a string that is empty or unrecognized falls back to
                        // DEBUG, so a config without a level logs at DEBUG.
                        super.doSetupLogDataSource(logConfig.getDataSourceName(),
                                Level.toLevel(logConfig.getDataSourceLogLevel()));
                    } catch (IOException e) {
                        throw new IllegalArgumentException(String.format("自动部署数据源日志配置时出错: %s", e.getMessage()));
                    }
                }
                // The level is parsed the same way again, so the manager and the Log4j setup get
                // the same level value.
                doSetupLogManager(logConfig.getDataSourceName(), Level.toLevel(logConfig.getDataSourceLogLevel()));
                // Set only after the manager and tables exist. If any step above throws, inited
                // stays false and the call can be retried.
                logDataSourceConfigured = true;
            }
            // Reached on both paths, so a context with no log config still counts as initialized
            // and reports not configured instead of failing.
            inited = true;
        }
    }

    @Override
    public boolean isImplemented() {
        // Reads the flag without assertInited, so unlike isLogDataSourceConfigured this never
        // throws. It also ignores the superclass's state.
        return logDataSourceConfigured;
    }

    @Override
    public int getLogCount() {
        // Each read method from here on forwards to the manager through getLogResolver, so each
        // one throws IllegalArgumentException while no data source is configured.
        return getLogResolver().getLogCount();
    }

    @Override
    public List<LogEntity> getLogs() {
        return getLogResolver().getLogs();
    }

    @Override
    public List<LogEntity> getLogs(int from, int count) {
        return getLogResolver().getLogs(from, count);
    }

    @Override
    public int getLogCount(String queryString) {
        return getLogResolver().getLogCount(queryString);
    }

    @Override
    public List<LogEntity> getLogs(String queryString) {
        return getLogResolver().getLogs(queryString);
    }

    @Override
    public List<LogEntity> getLogs(String queryString, int from, int count) {
        return getLogResolver().getLogs(queryString, from, count);
    }

    @Override
    public int getLogCount(LogLevel logLevel) {
        return getLogResolver().getLogCount(logLevel);
    }

    @Override
    public List<LogEntity> getLogs(LogLevel logLevel) {
        return getLogResolver().getLogs(logLevel);
    }

    @Override
    public List<LogEntity> getLogs(LogLevel logLevel, int from, int count) {
        return getLogResolver().getLogs(logLevel, from, count);
    }

    @Override
    public int getLogCount(LogType logType) {
        return getLogResolver().getLogCount(logType);
    }

    @Override
    public List<LogEntity> getLogs(LogType logType) {
        return getLogResolver().getLogs(logType);
    }

    @Override
    public int getLogCount(LogLevel logLevel, String queryString) {
        return getLogResolver().getLogCount(logLevel, queryString);
    }

    @Override
    public List<LogEntity> getLogs(LogLevel logLevel, String queryString) {
        return getLogResolver().getLogs(logLevel, queryString);
    }

    @Override
    public List<LogEntity> getLogs(LogLevel logLevel, String queryString, int from, int count) {
        return getLogResolver().getLogs(logLevel, queryString, from, count);
    }

    @Override
    public int getLogCount(LogType logType, LogLevel logLevel, String queryString) {
        return getLogResolver().getLogCount(logType, logLevel, queryString);
    }

    @Override
    public List<LogEntity> getLogs(LogType logType, LogLevel logLevel, String queryString) {
        return getLogResolver().getLogs(logType, logLevel, queryString);
    }

    @Override
    public int getLogCount(EdgeDescriptor descriptor) {
        return getLogResolver().getLogCount(descriptor);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor) {
        return getLogResolver().getLogs(descriptor);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor, int from, int count) {
        return getLogResolver().getLogs(descriptor, from, count);
    }

    @Override
    public int getLogCount(EdgeDescriptor descriptor, LogLevel logLevel) {
        return getLogResolver().getLogCount(descriptor, logLevel);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogLevel logLevel) {
        return getLogResolver().getLogs(descriptor, logLevel);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogLevel logLevel, int from, int count) {
        return getLogResolver().getLogs(descriptor, logLevel, from, count);
    }

    @Override
    public int getLogCount(EdgeDescriptor descriptor, String queryString) {
        return getLogResolver().getLogCount(descriptor, queryString);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor, String queryString) {
        return getLogResolver().getLogs(descriptor, queryString);
    }

    @Override
    public int getLogCount(EdgeDescriptor descriptor, LogType logType) {
        return getLogResolver().getLogCount(descriptor, logType);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType logType) {
        return getLogResolver().getLogs(descriptor, logType);
    }

    @Override
    public int getLogCount(EdgeDescriptor descriptor, LogType logType, LogLevel logLevel, String queryString) {
        return getLogResolver().getLogCount(descriptor, logType, logLevel, queryString);
    }

    @Override
    public int getLogCount(EdgeDescriptor descriptor, LogType logType, LogLevel logLevel, String queryString,
                           Date beginDay, Date endDay) {
        return getLogResolver().getLogCount(descriptor, logType, logLevel, queryString, beginDay, endDay);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType logType, LogLevel logLevel, String queryString) {
        return getLogResolver().getLogs(descriptor, logType, logLevel, queryString);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor, String queryString, int from, int count) {
        return getLogResolver().getLogs(descriptor, queryString, from, count);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType logLevel, int from, int count) {
        return getLogResolver().getLogs(descriptor, logLevel, from, count);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType logType, LogLevel logLevel, String queryString,
                                   int from, int count) {
        return getLogResolver().getLogs(descriptor, logType, logLevel, queryString, from, count);
    }

    @Override
    public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType logType, LogLevel logLevel, String queryString,
                                   Date beginDay, Date endDay, int from, int count) {
        return getLogResolver().getLogs(descriptor, logType, logLevel, queryString, beginDay, endDay, from, count);
    }

    @Override
    public void removeLog(LogEntity logEntity) {
        // Each removal method from here on goes through getLogManager and carries the same
        // configured precondition as the reads.
        getLogManager().removeLog(logEntity);
    }

    @Override
    public void removeLog(EdgeDescriptor descriptor) {
        getLogManager().removeLog(descriptor);
    }

    @Override
    public void removeLog(LogLevel level) {
        getLogManager().removeLog(level);
    }

    @Override
    public void removeLog(EdgeDescriptor descriptor, LogLevel level) {
        getLogManager().removeLog(descriptor, level);
    }

    @Override
    public void removeLog(LogLevel level, String queryString) {
        getLogManager().removeLog(level, queryString);
    }

    @Override
    public void removeLog(EdgeDescriptor descriptor, LogLevel level, String queryString) {
        getLogManager().removeLog(descriptor, level, queryString);
    }

    @Override
    public void removeLog(LogType type) {
        getLogManager().removeLog(type);
    }

    @Override
    public void removeLog(EdgeDescriptor descriptor, LogType type) {
        getLogManager().removeLog(descriptor, type);
    }

    @Override
    public void removeLog(LogType type, String queryString) {
        getLogManager().removeLog(type, queryString);
    }

    @Override
    public void removeLog(EdgeDescriptor descriptor, LogType type, String queryString) {
        getLogManager().removeLog(descriptor, type, queryString);
    }

    @Override
    public void removeLog(LogType logType, LogLevel level) {
        getLogManager().removeLog(logType, level);
    }

    @Override
    public void removeLog(LogType logType, LogLevel level, String queryString) {
        getLogManager().removeLog(logType, level, queryString);
    }

    @Override
    public void removeLog(EdgeDescriptor descriptor, LogType logType, LogLevel level, String queryString) {
        getLogManager().removeLog(descriptor, logType, level, queryString);
    }

    @Override
    public void removeLogBefore(Date beforeDate) {
        // The Before, After and Between groups forward their dates and filters unchanged. Which
        // bounds are inclusive is decided by the manager.
        getLogManager().removeLogBefore(beforeDate);
    }

    @Override
    public void removeLogBefore(EdgeDescriptor descriptor, Date beforeDate) {
        getLogManager().removeLogBefore(descriptor, beforeDate);
    }

    @Override
    public void removeLogBefore(Date beforeDate, String queryString) {
        getLogManager().removeLogBefore(beforeDate, queryString);
    }

    @Override
    public void removeLogBefore(EdgeDescriptor descriptor, Date beforeDate, String queryString) {
        getLogManager().removeLogBefore(descriptor, beforeDate, queryString);
    }

    @Override
    public void removeLogBefore(LogType type, Date beforeDate) {
        getLogManager().removeLogBefore(type, beforeDate);
    }

    @Override
    public void removeLogBefore(EdgeDescriptor descriptor, LogType type, Date beforeDate) {
        getLogManager().removeLogBefore(descriptor, type, beforeDate);
    }

    @Override
    public void removeLogBefore(LogType type, Date beforeDate, String queryString) {
        getLogManager().removeLogBefore(type, beforeDate, queryString);
    }

    @Override
    public void removeLogBefore(EdgeDescriptor descriptor, LogType type, Date beforeDate, String queryString) {
        getLogManager().removeLogBefore(descriptor, type, beforeDate, queryString);
    }

    @Override
    public void removeLogBefore(LogType type, LogLevel level, Date beforeDate) {
        getLogManager().removeLogBefore(type, level, beforeDate);
    }

    @Override
    public void removeLogBefore(EdgeDescriptor descriptor, LogType type, LogLevel level, Date beforeDate) {
        getLogManager().removeLogBefore(descriptor, type, level, beforeDate);
    }

    @Override
    public void removeLogBefore(LogType type, LogLevel level, Date beforeDate, String queryString) {
        getLogManager().removeLogBefore(type, level, beforeDate, queryString);
    }

    @Override
    public void removeLogBefore(EdgeDescriptor descriptor, LogType type, LogLevel level, Date beforeDate, String queryString) {
        getLogManager().removeLogBefore(descriptor, type, level, beforeDate, queryString);
    }

    @Override
    public void removeLogBefore(LogLevel level, Date beforeDate) {
        getLogManager().removeLogBefore(level, beforeDate);
    }

    @Override
    public void removeLogBefore(EdgeDescriptor descriptor, LogLevel level, Date beforeDate) {
        getLogManager().removeLogBefore(descriptor, level, beforeDate);
    }

    @Override
    public void removeLogBefore(LogLevel level, Date beforeDate, String queryString) {
        getLogManager().removeLogBefore(level, beforeDate, queryString);
    }

    @Override
    public void removeLogBefore(EdgeDescriptor descriptor, LogLevel level, Date beforeDate, String queryString) {
        getLogManager().removeLogBefore(descriptor, level, beforeDate, queryString);
    }

    @Override
    public void removeLogAfter(Date afterDate) {
        getLogManager().removeLogAfter(afterDate);
    }

    @Override
    public void removeLogAfter(EdgeDescriptor descriptor, Date afterDate) {
        getLogManager().removeLogAfter(descriptor, afterDate);
    }

    @Override
    public void removeLogAfter(Date afterDate, String queryString) {
        getLogManager().removeLogAfter(afterDate, queryString);
    }

    @Override
    public void removeLogAfter(EdgeDescriptor descriptor, Date afterDate, String queryString) {
        getLogManager().removeLogAfter(descriptor, afterDate, queryString);
    }

    @Override
    public void removeLogAfter(LogType type, Date afterDate) {
        getLogManager().removeLogAfter(type, afterDate);
    }

    @Override
    public void removeLogAfter(EdgeDescriptor descriptor, LogType type, Date afterDate) {
        getLogManager().removeLogAfter(descriptor, type, afterDate);
    }

    @Override
    public void removeLogAfter(LogType type, Date afterDate, String queryString) {
        getLogManager().removeLogAfter(type, afterDate, queryString);
    }

    @Override
    public void removeLogAfter(EdgeDescriptor descriptor, LogType type, Date afterDate, String queryString) {
        getLogManager().removeLogAfter(descriptor, type, afterDate, queryString);
    }

    @Override
    public void removeLogAfter(LogLevel level, Date afterDate) {
        getLogManager().removeLogAfter(level, afterDate);
    }

    @Override
    public void removeLogAfter(EdgeDescriptor descriptor, LogLevel level, Date afterDate) {
        getLogManager().removeLogAfter(descriptor, level, afterDate);
    }

    @Override
    public void removeLogAfter(LogLevel level, Date afterDate, String queryString) {
        getLogManager().removeLogAfter(level, afterDate, queryString);
    }

    @Override
    public void removeLogAfter(EdgeDescriptor descriptor, LogLevel level, Date afterDate, String queryString) {
        getLogManager().removeLogAfter(descriptor, level, afterDate, queryString);
    }

    @Override
    public void removeLogAfter(LogType type, LogLevel level, Date afterDate) {
        getLogManager().removeLogAfter(type, level, afterDate);
    }

    @Override
    public void removeLogAfter(EdgeDescriptor descriptor, LogType type, LogLevel level, Date afterDate) {
        getLogManager().removeLogAfter(descriptor, type, level, afterDate);
    }

    @Override
    public void removeLogAfter(LogType type, LogLevel level, Date afterDate, String queryString) {
        getLogManager().removeLogAfter(type, level, afterDate, queryString);
    }

    @Override
    public void removeLogAfter(EdgeDescriptor descriptor, LogType type, LogLevel level, Date afterDate, String queryString) {
        getLogManager().removeLogAfter(descriptor, type, level, afterDate, queryString);
    }

    @Override
    public void removeLogBetween(Date startDate, Date endDate) {
        getLogManager().removeLogBetween(startDate, endDate);
    }

    @Override
    public void removeLogBetween(EdgeDescriptor descriptor, Date startDate, Date endDate) {
        getLogManager().removeLogBetween(descriptor, startDate, endDate);
    }

    @Override
    public void removeLogBetween(Date startDate, Date endDate, String queryString) {
        getLogManager().removeLogBetween(startDate, endDate, queryString);
    }

    @Override
    public void removeLogBetween(EdgeDescriptor descriptor, Date startDate, Date endDate, String queryString) {
        getLogManager().removeLogBetween(descriptor, startDate, endDate, queryString);
    }

    @Override
    public void removeLogBetween(LogType type, Date startDate, Date endDate) {
        getLogManager().removeLogBetween(type, startDate, endDate);
    }

    @Override
    public void removeLogBetween(EdgeDescriptor descriptor, LogType type, Date startDate, Date endDate) {
        getLogManager().removeLogBetween(descriptor, type, startDate, endDate);
    }

    @Override
    public void removeLogBetween(LogType type, Date startDate, Date endDate, String queryString) {
        getLogManager().removeLogBetween(type, startDate, endDate, queryString);
    }

    @Override
    public void removeLogBetween(EdgeDescriptor descriptor, LogType type, Date startDate, Date endDate, String queryString) {
        getLogManager().removeLogBetween(descriptor, type, startDate, endDate, queryString);
    }

    @Override
    public void removeLogBetween(LogLevel level, Date startDate, Date endDate) {
        getLogManager().removeLogBetween(level, startDate, endDate);
    }

    @Override
    public void removeLogBetween(EdgeDescriptor descriptor, LogLevel level, Date startDate, Date endDate) {
        getLogManager().removeLogBetween(descriptor, level, startDate, endDate);
    }

    @Override
    public void removeLogBetween(LogLevel level, Date startDate, Date endDate, String queryString) {
        getLogManager().removeLogBetween(level, startDate, endDate, queryString);
    }

    @Override
    public void removeLogBetween(EdgeDescriptor descriptor, LogLevel level, Date startDate, Date endDate, String queryString) {
        getLogManager().removeLogBetween(descriptor, level, startDate, endDate, queryString);
    }

    @Override
    public void removeLogBetween(LogType type, LogLevel level, Date startDate, Date endDate) {
        getLogManager().removeLogBetween(type, level, startDate, endDate);
    }

    @Override
    public void removeLogBetween(EdgeDescriptor descriptor, LogType type, LogLevel level, Date startDate, Date endDate) {
        getLogManager().removeLogBetween(descriptor, type, level, startDate, endDate);
    }

    @Override
    public void removeLogBetween(LogType type, LogLevel level, Date startDate, Date endDate, String queryString) {
        getLogManager().removeLogBetween(type, level, startDate, endDate, queryString);
    }

    @Override
    public void removeLogBetween(EdgeDescriptor descriptor, LogType type, LogLevel level, Date startDate, Date endDate,
                                 String queryString) {
        getLogManager().removeLogBetween(descriptor, type, level, startDate, endDate, queryString);
    }

    @Override
    public void removeLog(String dclsName, String did) {
        // These overloads take a class name and an id as strings instead of a descriptor, and
        // still forward as they are.
        getLogManager().removeLog(dclsName, did);
    }

    @Override
    public void removeLog(String dclsName, String did, LogLevel level, String queryString) {
        getLogManager().removeLog(dclsName, did, level, queryString);
    }

    @Override
    public void removeLog(String dclsName, String did, LogType type, String queryString) {
        getLogManager().removeLog(dclsName, did, type, queryString);
    }

    @Override
    public void removeLogBefore(String dclsName, String did, LogLevel level, Date beforeDate, String queryString) {
        getLogManager().removeLogBefore(dclsName, did, level, beforeDate, queryString);
    }

    @Override
    public void removeLogAfter(String dclsName, String did, LogType type, LogLevel level, Date afterDate,
                               String queryString) {
        getLogManager().removeLogAfter(dclsName, did, type, level, afterDate, queryString);
    }

    @Override
    public void removeLogBetween(String dclsName, String did, LogType type, LogLevel level, Date startDate,
                                 Date endDate, String queryString) {
        getLogManager().removeLogBetween(dclsName, did, type, level, startDate, endDate, queryString);
    }

    @Override
    public int getLogCount(String dclsName, String did, LogType logType, LogLevel logLevel,
                           String queryString, Date beginDay, Date endDay) {
        // Passes the day range to the manager unchanged, so null handling of beginDay and endDay
        // is up to the manager.
        return getLogResolver().getLogCount(dclsName, did, logType, logLevel, queryString, beginDay, endDay);
    }

    @Override
    public List<LogEntity> getLogs(String dclsName, String did, LogType logType, LogLevel logLevel,
                                   String queryString, Date beginDay, Date endDay, int from, int count) {
        return getLogResolver().getLogs(dclsName, did, logType, logLevel, queryString, beginDay, endDay, from, count);
    }

    @Override
    public void savelog(LogEntity logEntity) {
        // Saving goes through the cached adapter, which shares the configured precondition, so a
        // log entry sent before init fails instead of being dropped.
        getLogAdapter().savelog(logEntity);
    }

    public ApplicationContext getOwnerContext() {
        return ownerContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        // Spring calls this with the context that defines the bean. onApplicationEvent compares
        // event sources against it.
        this.ownerContext = ctx;
    }

    @Override
    public Set<Class<? extends EdgeDescriptor>> getDependClasses() {
        // Declares a single dependency type, the EdgeDescriptor base, so descriptors of every
        // subtype are offered to dependDescriptor.
        Set<Class<? extends EdgeDescriptor>> returnSet = new HashSet<Class<? extends EdgeDescriptor>>(1);
        returnSet.add(EdgeDescriptor.class);
        return returnSet;
    }

    @Override
    public boolean dependDescriptor(EdgeDescriptor descriptor) {
        boolean result = false;
        // isLogDataSourceConfigured throws before init, so this check must run only after the
        // context has been refreshed. Descriptors that are not DataSourceDescriptor instances
        // always give false.
        if (isLogDataSourceConfigured() && ClassUtils.isAssignableValue(DataSourceDescriptor.class, descriptor)) {
            // Matches only the data source that logging is bound to. For example, with logging on
            // "logs", a descriptor equal to new DataSourceDescriptor("logs") gives true and any
            // other name gives false, by DataSourceDescriptor's own equals.
            result = ObjectUtils.nullSafeEquals(new DataSourceDescriptor(getLogDataSource()), descriptor);
        }
        return result;
    }

    @Override
    public EdgeDescriptor[] getDescriptorByDepend(EdgeDescriptor descriptor) {
        // Always an empty array, so no descriptor is reported in this direction even when
        // dependDescriptor returns true.
        return new EdgeDescriptor[0];
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Events that arrive before Spring has injected the owner context are ignored.
        if (getOwnerContext() == null) {
            return;
        }
        // Only events whose source is the owning context count. Refresh or stop events from any
        // other context do not touch this bean.
        if (!ObjectUtils.nullSafeEquals(getOwnerContext(), event.getSource())) {
            return;
        }
        // Each refresh of the owning context reruns initContext, which finishes any earlier state
        // first.
        if (event instanceof ContextRefreshedEvent) {
            initContext();
        } else if (event instanceof ContextStoppedEvent) {
            // A stop clears the state but keeps the owner context, so a later refresh initializes
            // again. Event types other than refresh and stop are ignored.
            finiContext();
        }
    }

    /**
     * 日志数据源及日志记录级别实体对象
     *
     */
    public static class LogConfig {

        /** 数据源日志记录名称 */
        String dataSourceName = "";

        /** 数据源日志记录级别 */
        String dataSourceLogLevel = "";

        /**
         * 获取数据源名称
         */
        public String getDataSourceName() {
            // The fields start as empty strings rather than null. initContext tests them with
            // hasText, so a bean that sets neither is treated as no configuration.
            return dataSourceName;
        }

        /**
         * 设置数据源名称
         */
        public void setDataSourceName(String dataSourceName) {
            this.dataSourceName = dataSourceName;
        }

        /**
         * 获取数据源日志记录级别
         */
        public String getDataSourceLogLevel() {
            // Holds the level as text. Callers turn it into a Log4j Level with Level.toLevel,
            // which falls back to DEBUG for an empty or unknown value.
            return dataSourceLogLevel;
        }

        /**
         * 设置数据源日志记录级别
         */
        public void setDataSourceLogLevel(String dataSourceLogLevel) {
            this.dataSourceLogLevel = dataSourceLogLevel;
        }
    }
}
