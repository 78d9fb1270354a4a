package com.lornelix.dits.ldap;

import com.lornelix.dits.LdapDataEdgeDescriptor;
import com.lornelix.dits.log.ChangeLogResolver;
import com.lornelix.dits.log.ChangeLogStorage;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;

import java.util.List;
import java.util.Map;

import org.springframework.ldap.core.ContextSource;

/**
 * LDAP变更日志监控上下文
 * 
 */
public interface LdapChangeLogMonitorContext {

    /**
     * 获取LDAP的上下文资源
     */
    ContextSource getLdapContextSource();
    
    /**
     * 获取变更日志解释服务
     */
    ChangeLogResolver getChangeLogResolver();
    
    /**
     * 获取变更日志储存器
     */
    ChangeLogStorage getChangeLogStorage();
    
    /**
     * 获取系统编码
     */
    String getNamespace();
    
    /**
     * 获取当前LDAP配置监控器配置
     */
    LdapChangeLogMonitorDescriptor getChangeLogMonitorDescriptor();
    
    /**
     * 获取当前LDAP监控的数据配置描述
     */
    LdapDataEdgeDescriptor[] getMonitoredDataDescriptors();
    
    /**
     * 处理监控到的指定配置项的数据
     * @param descriptor 配置描述对象
     * @param dataAction 处理动作
     * @param changedRows 处理的数据记录
     */
    void processMonitorData(LdapDataEdgeDescriptor descriptor, DataAction dataAction, List<Map<DataProperty, String>> changedRows);
    
}
