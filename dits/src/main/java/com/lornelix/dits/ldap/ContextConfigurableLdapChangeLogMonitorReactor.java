/*
 * Keeps the LDAP change-log monitor descriptors and runs one background monitor task per LDAP
 * context name. The base manager's add, load, unload and remove hooks start or stop that task.
 * Each task gets a context object that carries the shared resolver, storage, data descriptor
 * registry and this instance as the processor. Changes the task reports come back through
 * processMonitorData into process, which builds a message, turns it into bytes and hands it to the
 * broadcaster, the receiver or both. Each setter first calls assertNoInit, and initContext checks
 * the required collaborators before delegating to the base class.
 */
package com.lornelix.dits.ldap;

import com.lornelix.dits.AbstractConfigurableDescriptorManager;
import com.lornelix.dits.BaseDataIntegrateBatch;
import com.lornelix.dits.DataBroadcaster;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateBatch;
import com.lornelix.dits.DataIntegrateProcessor;
import com.lornelix.dits.DataReceiver;
import com.lornelix.dits.DataTransformer;
import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.EdgeException;
import com.lornelix.dits.LdapDataEdgeDescriptor;
import com.lornelix.dits.MonitorStartMode;
import com.lornelix.dits.integrate.LdapDataDescriptorRegistry;
import com.lornelix.dits.log.ChangeLogResolver;
import com.lornelix.dits.log.ChangeLogStorage;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.message.MessageEntity;
import com.lornelix.dits.message.MessageFormat;
import com.lornelix.dits.message.MessageProcessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.ldap.core.ContextSource;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 基于Spring上下文的LDAP变更日志监控执行器
 * 
 */
public class ContextConfigurableLdapChangeLogMonitorReactor extends AbstractConfigurableDescriptorManager<LdapChangeLogMonitorDescriptor> implements LdapChangeLogMonitorManager, DataIntegrateProcessor,
        ApplicationListener<ApplicationEvent>, ApplicationContextAware, DescriptorDepends<LdapChangeLogMonitorDescriptor> {
    
    /**
     * 消息进行数据广播传播的载体
     */
    private DataBroadcaster dataBroadcaster;
    
    /**
     * 数据接收来进行数据接收的载体
     */
    private DataReceiver dataReceiver;
    
    /**
     * 变更日志解析器
     */
    private ChangeLogResolver changeLogResolver;
    
    /**
     * 变更日志存储器
     */
    private ChangeLogStorage changeLogStorage;
    
    /**
     * Descriptor types this manager depends on. The initializer below adds LdapContextDescriptor
     * as the only entry, and dependDescriptor checks a descriptor's class against this set.
     */
    private Set<Class<? extends EdgeDescriptor>> dependsClasses = new HashSet<Class<? extends EdgeDescriptor>>(1);
    
    { //构造块
        dependsClasses.add(LdapContextDescriptor.class);
    }
    
    /**
     * 监控任务列表
     */
    private Map<String, LdapChangeLogMonitorTask> monitors;
    
    { //构造块
        // Running monitor tasks keyed by LDAP context name, the same key
        // resolveDescriptorIdentifier returns. The map is wrapped as synchronized, and the start
        // and stop methods also lock on this instance around their changes to it.
        this.monitors = Collections.synchronizedMap(new HashMap<String, LdapChangeLogMonitorTask>(1));
    }
    
    /**
     * 获取LdapChangeLogMonitorDescriptor的Class类型
     */
    public Class<LdapChangeLogMonitorDescriptor> getSupportClass() {
        return LdapChangeLogMonitorDescriptor.class;
    }
    
    /**
     * 获取数据广播器
     */
    public DataBroadcaster getDataBroadcaster() {
        return dataBroadcaster;
    }
    
    /**
     * Charset name used in process to encode the XML message text into bytes when the data
     * descriptor does not request conversion. It defaults to "utf-8" in the initializer below.
     */
    public String getMessageByteFormat() {
        return messageByteFormat;
    }
     
    public void setMessageByteFormat(String messageByteFormat) {
        this.messageByteFormat = messageByteFormat;
    }

    /**
     * 获取数据接受者
     */
    public DataReceiver getDataReceiver() {
        return dataReceiver;
    }
    
    /**
     * 设置数据广播器
     * @param dataBroadcaster
     */
    public void setDataBroadcaster(DataBroadcaster dataBroadcaster) {
        // The same assertNoInit guard comes before every assignment in the setters of this class.
        assertNoInit();
        this.dataBroadcaster = dataBroadcaster;
    }

    /**
     * 设置数据接收者
     * @param dataReceiver
     */
    public void setDataReceiver(DataReceiver dataReceiver) {
        assertNoInit();
        this.dataReceiver = dataReceiver;
    }

    /**
     * 设置变更日志解释器
     * @param changeLogResolver
     */
    public void setChangeLogResolver(ChangeLogResolver changeLogResolver) {
        assertNoInit();
        this.changeLogResolver = changeLogResolver;
    }

    /**
     * 设置变更日志存储器
     * @param changeLogStorage
     */
    public void setChangeLogStorage(ChangeLogStorage changeLogStorage) {
        assertNoInit();
        this.changeLogStorage = changeLogStorage;
    }

    /**
     * LDAP上下文提供器
     */
    private LdapContextSourceProvider ldapContextSourceProvider;
    
    /**
     * 数据变换器
     */
    private DataTransformer dataTransformer;
    
    /**
     * LDAP上下文提供器
     * @param ldapContextProvider
     */
    public void setLdapContextSourceProvider(LdapContextSourceProvider ldapContextProvider) {
        assertNoInit();
        this.ldapContextSourceProvider = ldapContextProvider;
    }

    /**
     * 数据变换器
     */
    public DataTransformer getDataTransformer() {
        return dataTransformer;
    }

    public void setDataTransformer(DataTransformer dataTransformer) {
        assertNoInit();
        this.dataTransformer = dataTransformer;
    }

    /**
     * 获取LDAP上下文提供器
     */
    public LdapContextSourceProvider getLdapContextSourceProvider() {
        return ldapContextSourceProvider;
    }
    
    /**
     * 系统编码
     */
    private String namespace;
    
    private LdapDataDescriptorRegistry<LdapDataEdgeDescriptor> dataDescriptorRegistry;
    
    /**
     * 消息处理器
     */
    private MessageProcessor messageProcessor;
    
    private String messageByteFormat;
    
    { //构造块  messageByteFormat和messageProcessor
        // Defaults: the shared MessageProcessor instance, so initContext's processor check passes
        // without an explicit setter call, and UTF-8 for the byte encoding.
        messageProcessor = MessageProcessor.INSTANCE;
        messageByteFormat = "utf-8";
    }
    
    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.assertNoInit();
        this.namespace = namespace;
    }

    /**
     * Every monitor context created later receives this registry, and each task reads the data
     * descriptors it monitors from it.
     */
    public void setDataDescriptorRegistry(LdapDataDescriptorRegistry<LdapDataEdgeDescriptor> dataDescriptorRegistry) {
        this.assertNoInit();
        this.dataDescriptorRegistry = dataDescriptorRegistry;
    }

    public LdapDataDescriptorRegistry<LdapDataEdgeDescriptor> getDataDescriptorRegistry() {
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
     * 创建并启动一个LDAP变更日志监控线程
     * @param descriptor
     */
    private void createAndStartLdapChangeLogMonitor(LdapChangeLogMonitorDescriptor descriptor) {
        // Locks on this instance so that starting and stopping monitors never interleave. A
        // DISABLED descriptor returns before anything is registered, so it has no map entry and a
        // later stop does nothing for it.
        synchronized (this) {
            if (descriptor.getStartMode() == MonitorStartMode.DISABLED) {
                return;
            }
            // Looks up the context source by the descriptor's LDAP context name.
            // validateDescriptor has already checked, on the add path, that the provider has a
            // source for that name.
            ContextSource ds = getLdapContextSourceProvider().getLdapContextSource(descriptor.getLdapContext());
            LdapChangeLogMonitorContext ctx = new LdapChangeLogMonitorContextImpl(getNamespace(), ds, changeLogResolver, changeLogStorage, descriptor, getDataDescriptorRegistry(), this);
            LdapChangeLogMonitorTask worker = new LdapChangeLogMonitorTask(descriptor, ctx);
            // The task is put in the map before its thread starts, so a stop request that arrives
            // later can find it.
            monitors.put(descriptor.getLdapContext(), worker);
            // The thread is named after the context. For example, context "main" gives a thread
            // named "LdapMonitor[main]".
            Thread thread = new Thread(worker, String.format("LdapMonitor[%s]", descriptor.getLdapContext()));
            thread.start();
        }
    }
    
    /**
     * 停止并清除一个依赖于配置项的线程
     * @param descriptor
     */
    private void stopAndRemoveLdapChangeLogMonitor(LdapChangeLogMonitorDescriptor descriptor) {
        synchronized (this) {
            // remove returns null when no task is registered, for example for a disabled
            // descriptor, and in that case stop is skipped.
            LdapChangeLogMonitorTask worker = monitors.remove(descriptor.getLdapContext());
            if (worker != null) {
                worker.stop();
            }
        }
    }
    
    /**
     * Removing or unloading a descriptor stops its task first. Loading a configured descriptor
     * starts one, and adding one starts it in postAddDescriptor.
     */
    protected void beforeRemoveDescriptor(LdapChangeLogMonitorDescriptor descriptor) {
        stopAndRemoveLdapChangeLogMonitor(descriptor);
    }
    
    protected void postRemoveDescriptor(LdapChangeLogMonitorDescriptor descriptor) {}
    
    protected void beforeLoadConfiguredDescriptor(LdapChangeLogMonitorDescriptor descriptor) {
        createAndStartLdapChangeLogMonitor(descriptor);
    }
    
    protected void beforeUnLoadConfiguredDescriptor(LdapChangeLogMonitorDescriptor descriptor) {
        stopAndRemoveLdapChangeLogMonitor(descriptor);
    }
    
    /**
     * No identifier needs storing, because resolveDescriptorIdentifier derives it from the LDAP
     * context name each time.
     */
    protected void setupDescriptorIdentifier(LdapChangeLogMonitorDescriptor descriptor, String id) {}
    
    /**
     * Flattens the descriptor into string properties for the base manager. Properties is a
     * Hashtable and rejects null values, so every field read here, including the start mode, must
     * be non-null or setProperty throws NullPointerException.
     */
    protected Properties beforeAddDescriptor(LdapChangeLogMonitorDescriptor descriptor) {
        Properties props = new Properties();
        props.setProperty("ldapContext", descriptor.getLdapContext());
        // Numbers are written as decimal strings. For example, an interval of 30 becomes "30" and
        // a retrieve count of 100 becomes "100".
        props.setProperty("monitorInterval", Long.toString(descriptor.getMonitorInterval()));
        props.setProperty("retrieveCount", Integer.toString(descriptor.getRetrieveCount()));
        props.setProperty("startMode", descriptor.getStartMode().name());
        props.setProperty("title", descriptor.getTitle());
        props.setProperty("description", descriptor.getDescription());
        
        props.setProperty("changeLogParentDN", descriptor.getChangeLogParentDN());
        props.setProperty("changeLogObjectClass", descriptor.getChangeLogObjectClass());
        
        props.setProperty("changeLogEntityID", descriptor.getChangeLogEntityID());
        props.setProperty("changeTypePropertyName", descriptor.getChangeTypePropertyName());
        props.setProperty("changeLogPropertyNames", descriptor.getChangeLogPropertyNames());
        props.setProperty("changeTypeMapNames", descriptor.getChangeTypeMapNames());
        props.setProperty("targetEntityPropertyName", descriptor.getTargetEntityPropertyName());
        props.setProperty("targetEntityPropertyFilter", descriptor.getTargetEntityPropertyFilter());
        
        props.setProperty("ordinal", Integer.valueOf(descriptor.getOrdinal()).toString());
        return props;
    }
    
    protected void postAddDescriptor(LdapChangeLogMonitorDescriptor descriptor) {
        createAndStartLdapChangeLogMonitor(descriptor);
    }
    
    /**
     * Spring's Assert throws IllegalArgumentException with the given message. The rules are: the
     * context name is non-null, the interval and retrieve count are positive, and the provider
     * knows the context.
     */
    protected void validateDescriptor(LdapChangeLogMonitorDescriptor descriptor) {
        Assert.notNull(descriptor.getLdapContext(), "必须设置数据源名称。");
        Assert.isTrue(descriptor.getMonitorInterval() > 0, "监听间隔必须大于0秒。");
        Assert.isTrue(descriptor.getRetrieveCount() > 0, "每次获取消息数据必须大于0个。");
        Assert.isTrue(getLdapContextSourceProvider().hasLdapContextSource(descriptor.getLdapContext()), String.format("设置的LDAP上下文(%s)不存在。", descriptor.getLdapContext()));
    }
    
    /**
     * The identifier is the LDAP context name, so there is at most one monitor per context.
     * removeMonitor, isMonitored and the monitors map all use this same key.
     */
    protected String resolveDescriptorIdentifier(LdapChangeLogMonitorDescriptor descriptor) {
        return descriptor.getLdapContext();
    }
    
    /**
     * The provider, message processor and transformer are all required, plus at least one of
     * broadcaster and receiver, because process sends each message to whichever of the two are
     * set.
     */
    public void initContext() {
        Assert.notNull(getLdapContextSourceProvider(), "必须设置LDAP上下文提供器参数。");
        Assert.notNull(getMessageProcessor(), "必须设置消息处理器。");
        Assert.notNull(getDataTransformer(), "必须设置数据转换器。");
        Assert.isTrue(getDataBroadcaster() != null || getDataReceiver() != null, "必须设置数据广播器或数据接收器。");
        super.initContext();
    }
    
    /**
     * Goes through the base manager's add path, whose hooks here validate the descriptor, record
     * its properties and start its monitor.
     */
    public void addMonitor(LdapChangeLogMonitorDescriptor info) {
        addDescriptor(info);
    }
    
    public void removeMonitor(String ldapContext) {
        removeDescriptor(ldapContext);
    }

    /**
     * 判断指定的LDAP上下文是否已监控
     */
    public boolean isMonitored(String ldapContext) {
        return hasDescriptor(ldapContext);
    }

    /**
     * True when the given class is LdapDataEdgeDescriptor or a subtype of it.
     */
    public boolean supportData(Class<? extends DataEdgeDescriptor> descriptorClazz) {
        return ClassUtils.isAssignable(LdapDataEdgeDescriptor.class, descriptorClazz);
    }

    public boolean supportData(DataEdgeDescriptor dataDescriptor) {
        // getUserClass resolves a proxy subclass to its user class before the class check.
        return supportData((Class<? extends DataEdgeDescriptor>) ClassUtils.getUserClass(dataDescriptor));
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void process(DataIntegrateBatch batch) {
        Assert.notNull(batch);
        Assert.notNull(batch.getDataDescriptor());
        Assert.notNull(batch.getInputParameter());
        Assert.isTrue(supportData(batch.getDataDescriptor()));
        try {
            List records = null;
            if (ClassUtils.isAssignableValue(List.class, batch.getInputParameter())) {
                records = (List) batch.getInputParameter();
            } else if (batch.getInputParameter().getClass().isArray()) {
                records = Arrays.asList(ObjectUtils.toObjectArray(batch.getInputParameter()));
            }
            // The two-part form is told by its leading DataAction; any other list is the records
            // alone.
            Assert.isTrue(records.size() > 0 && (records.size() <= 2 || !(records.get(0) instanceof DataAction)), "处理参数错误(仅允许1个或两个)。");
            // Without a leading DataAction the records are treated as inserts. For example,
            // [UPDATE, [map1, map2]] gives action UPDATE with two records, while [map1] gives
            // INSERT with one record.
            DataAction dataAction = DataAction.INSERT;
            if (records.get(0) instanceof DataAction) {
                Assert.isInstanceOf(DataAction.class, records.get(0), "处理参数错误，第一个参数必须为DataAction类型。");
                dataAction = (DataAction) records.get(0);
                Object recordParameter = records.get(1);
                if (ClassUtils.isAssignableValue(List.class, recordParameter)) {
                    records = (List) recordParameter;
                } else if (recordParameter.getClass().isArray()) {
                    records = Arrays.asList(ObjectUtils.toObjectArray(recordParameter));
                }
            }
            // Only the first record is checked to be a Map.
            Assert.notEmpty(records, "处理的记录数必须大于0。");
            Assert.isInstanceOf(Map.class, records.get(0), "记录必须为Map类型。");
            MessageEntity msgEntity = getMessageProcessor().newMessage(null, batch.getDataDescriptor().getMessageCode(), dataAction, records, null);
            // A descriptor with conversion enabled uses the transformer's bytes. Otherwise the
            // processor's XML output is turned into a string and encoded with messageByteFormat,
            // and an unknown charset name throws, which is caught below.
            byte[] msgBytes = ((LdapDataEdgeDescriptor)batch.getDataDescriptor()).isConversion() ? getDataTransformer().transform(batch.getDataDescriptor(), msgEntity) :
                getMessageProcessor().toMessageBytes(msgEntity, MessageFormat.XML).toString().getBytes(getMessageByteFormat());
            // Both targets may be set. The receiver gets an entity parsed back from the same bytes
            // the broadcaster was given.
            if (getDataBroadcaster() != null) {
                getDataBroadcaster().broadcast(batch.getDataDescriptor(), msgBytes);
            }
            if (getDataReceiver() != null) {
                MessageEntity receivedEntity = getMessageProcessor().fromMessageBytes(msgBytes);
                getDataReceiver().receiveData(receivedEntity);
            }
        } catch (Throwable e) {
            batch.setException(new EdgeException(batch.getDataDescriptor(), e.getMessage(), e));
        }
    }

    /**
     * 获取依赖的边缘描述Class
     */
    public Set<Class<? extends EdgeDescriptor>> getDependClasses() {
        return dependsClasses;
    }

    /**
     * 判断边缘描述依赖情况，若当前边缘描述依赖于指定的边缘描述，则返回true，否则返回false
     * @param descriptor 需要检查的指定的边缘描述
     */
    public boolean dependDescriptor(EdgeDescriptor descriptor) {
        Assert.notNull(descriptor);
        // The check uses set membership on the exact user class, so a subclass of
        // LdapContextDescriptor does not match. It is true only when a monitor is also registered
        // under that descriptor's id, which makes the cast safe.
        return getDependClasses().contains(ClassUtils.getUserClass(descriptor.getClass())) ? isMonitored(((LdapContextDescriptor)descriptor).getId()) : false;
    }

    /**
     * 返回依赖传入的边缘描述的监控描述列表，方法返回的类型为当前处理类型的数组。
     */
    public LdapChangeLogMonitorDescriptor[] getDescriptorByDepend(EdgeDescriptor descriptor) {
        // The result has at most one element because each LDAP context has at most one monitor,
        // and it is empty when there is no dependency.
        LdapChangeLogMonitorDescriptor returnMonitor = null;
        if (dependDescriptor(descriptor)) {
            returnMonitor = getDescriptor(((LdapContextDescriptor)descriptor).getId());
        }
        return returnMonitor == null ? new LdapChangeLogMonitorDescriptor[]{} : new LdapChangeLogMonitorDescriptor[] { returnMonitor };
    }
    
    /**
     * LDAP变更日志监控上下文实现类
     */
    static class LdapChangeLogMonitorContextImpl implements LdapChangeLogMonitorContext {
        
        /**
         * These references are captured when the monitor is created and stay fixed for the life of
         * that task.
         */
        private final ContextSource contextSource;
        private final LdapChangeLogMonitorDescriptor monitorDescriptor;
        private final String namespace;
        private final LdapDataDescriptorRegistry<LdapDataEdgeDescriptor> dataDescriptorRegistry;
        private final DataIntegrateProcessor dataIntegrateProcessor;
        private final ChangeLogResolver changeLogResolver;
        private final ChangeLogStorage changeLogStorage;
        
        LdapChangeLogMonitorContextImpl(String namespace, ContextSource contextSource, ChangeLogResolver changeLogResolver, ChangeLogStorage storage,
                LdapChangeLogMonitorDescriptor monitorDescriptor, LdapDataDescriptorRegistry<LdapDataEdgeDescriptor> dataDescriptorRegistry,
                DataIntegrateProcessor dataIntegrateProcessor) {
            this.changeLogResolver = changeLogResolver;
            this.monitorDescriptor = monitorDescriptor;
            this.contextSource = contextSource;
            this.namespace = namespace;
            this.dataDescriptorRegistry = dataDescriptorRegistry;
            this.dataIntegrateProcessor = dataIntegrateProcessor;
            this.changeLogStorage = storage;
        }
        
        public ContextSource getLdapContextSource() {
            return contextSource;
        }

        public String getNamespace() {
            return namespace;
        }

        public LdapDataEdgeDescriptor[] getMonitoredDataDescriptors() {
            // Asks the registry on every call instead of caching, so each call reflects what the
            // registry currently holds.
            return dataDescriptorRegistry.getDescriptors();
        }

        public LdapChangeLogMonitorDescriptor getChangeLogMonitorDescriptor() {
            return monitorDescriptor;
        }

        public ChangeLogResolver getChangeLogResolver() {
            return changeLogResolver;
        }

        public ChangeLogStorage getChangeLogStorage() {
            return changeLogStorage;
        }
        
        /**
         * Wraps the changed rows as [action, rows], the two-part form process recognizes. A null
         * or empty row list returns without building a batch, and a null action becomes INSERT.
         */
        public void processMonitorData(LdapDataEdgeDescriptor descriptor, DataAction dataAction, List<Map<DataProperty, String>> changedRows) {
            Assert.notNull(descriptor);
            if (CollectionUtils.isEmpty(changedRows)) {
                return;
            }
            dataAction = dataAction == null ? DataAction.INSERT : dataAction;
            // For example, action DELETE with one changed row becomes the input { DELETE, [row] },
            // which process decodes as a delete of that one record.
            BaseDataIntegrateBatch batch = new BaseDataIntegrateBatch(descriptor, new Object[] { dataAction, changedRows });
            dataIntegrateProcessor.process(batch);
            
            // Errors that process captured on the batch are logged here and are not passed on to
            // the calling task.
            if (batch.hasException()) {
                Throwable e = batch.getException();
                Log.error(e.getMessage(), e);
            }
        }
        
    }

}
