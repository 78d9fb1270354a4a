package com.lornelix.dits.log;

import com.lornelix.dits.DataChangeLog;
import com.lornelix.dits.DataEdgeDescriptor;

import java.util.List;

/**
 * 变化日志读取
 *
 */
public interface ChangeLogResolver {

    /**
     * Takes a descriptor and data identity and returns a log id as a String, the same form the
     * GreaterThanId methods accept as lastLogId.
     */
    String getLastChangeLogIdByDataIdentity(DataEdgeDescriptor ded, String did);

    /**
     * 根据CLID读取变化日志
     *
     * @param ded
     * @param lastLogId
     * @param from
     * @param limit
     * @return
     */
    List<DataChangeLog> getChangeLogGreaterThanId(DataEdgeDescriptor ded, String lastLogId, int from, int limit);

    /**
     * 读取所有数据提交日志， 除去删除记录
     *
     * @param ded
     * @param lastLogId
     * @return
     */
    List<DataChangeLog> getChangeLogGreaterThanId(DataEdgeDescriptor ded, String lastLogId);

    /**
     * 读取所有数据提交日志数量统计， 除去删除记录
     *
     * @param ded
     * @param lastLogId
     * @return
     */
    int countChangeLogGreaterThanId(DataEdgeDescriptor ded, String lastLogId);

    /**
     * 获取底边
     *
     * @param ded
     * @return
     */
    DataChangeLog getLastChangeLog(DataEdgeDescriptor ded);
}
