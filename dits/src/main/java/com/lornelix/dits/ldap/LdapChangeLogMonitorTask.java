/*
 * Polls an LDAP change log on its own thread and hands changed entries to the monitor context. run
 * sleeps for the interval, then calls doMonitor under the task's lock. For each monitored data
 * descriptor, doMonitor either loads all entries on the first pass or reads change-log entries
 * from the last stored change number on. It resolves each target entry through
 * resolveLdapDataByTargetDN and records progress in the ChangeLogStorage. The status is read and
 * written under the same lock, so stop, pause and resume called from another thread take effect
 * between passes.
 */
package com.lornelix.dits.ldap;

import com.lornelix.dits.DataChangeLog;
import com.lornelix.dits.LdapDataEdgeDescriptor;
import com.lornelix.dits.MonitorStatus;
import com.lornelix.dits.log.ChangeLogResolver;
import com.lornelix.dits.log.ChangeLogStorage;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.utils.EdgeLogUtils;
import com.lornelix.dits.utils.ExceptionUtils;
import com.lornelix.dits.utils.LdapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.ServiceUnavailableException;

import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 监控任务
 * 
 */
public class LdapChangeLogMonitorTask implements Runnable {

	/**
	 * An operation line of a modify's changes text, as "replace: mail".
	 */
	private static final Pattern CHANGE_OPERATION_PATTERN = Pattern.compile("(?:add|replace|delete|increment):\\s*(.+)");

	/**
	 * 上下文环境
	 */
	private LdapChangeLogMonitorContext monitorContext;

	/**
	 * 监控状态
	 */
	private MonitorStatus monitorStatus = MonitorStatus.STOPPED;

	/**
	 * These defaults are used only by the no-argument constructor; the other constructor copies
	 * both values from the descriptor.
	 */
	private long monitorInterval = 5;

	private int retrieveCount = 150;

	/**
	 * Used for log messages; doMonitor reads its settings from the context's descriptor instead.
	 */
	private LdapChangeLogMonitorDescriptor monitorDescriptor;

	LdapChangeLogMonitorTask() {
		super();
	}

	LdapChangeLogMonitorTask(LdapChangeLogMonitorDescriptor desc, LdapChangeLogMonitorContext context) {
		super();
		setMonitorDescriptor(desc);
		setMonitorInterval(desc.getMonitorInterval());
		setRetrieveCount(desc.getRetrieveCount());
		setMonitorContext(context);
	}

	public LdapChangeLogMonitorDescriptor getMonitorDescriptor() {
		return monitorDescriptor;
	}

	public void setMonitorDescriptor(LdapChangeLogMonitorDescriptor monitorDescriptor) {
		this.monitorDescriptor = monitorDescriptor;
	}

	public int getRetrieveCount() {
		return retrieveCount;
	}

	public void setRetrieveCount(int retrieveCount) {
		this.retrieveCount = retrieveCount;
	}

	public long getMonitorInterval() {
		return monitorInterval;
	}

	public void setMonitorInterval(long monitorInterval) {
		this.monitorInterval = monitorInterval;
	}

	@Override
	public void run() {

		setMonitorStatus(MonitorStatus.STARTED);

		// Set after a connection failure so an outage is logged once rather than on every pass. It
		// is cleared, with a recovery warning, after the next successful pass.
		boolean errorFocus = false;

		while (getMonitorStatus() != MonitorStatus.STOPPED) {
			// 状态为暂停则休息一秒
			if (getMonitorStatus() == MonitorStatus.PAUSED) {
				try {
					Thread.sleep(1000);
				} catch (Throwable e) {
				}
				continue;
			}

			try {
				// The interval is in seconds, so a value of 5 waits 5000 ms. An interrupt is
				// swallowed and only shortens this wait.
				Thread.sleep(1000 * getMonitorInterval());
			} catch (Exception e) {
			}

			// Rechecked after the sleep so that a stop or pause requested during the wait skips
			// the pass.
			if (getMonitorStatus() == MonitorStatus.STOPPED || getMonitorStatus() == MonitorStatus.PAUSED) {
				continue;
			}

			synchronized (this) {
				try {
					doMonitor();
					if (errorFocus) {
						EdgeLogUtils.warn(monitorDescriptor, "目录服务器连接恢复正常");
					}
					errorFocus = false;
				} catch (Throwable e) {
					// Only a failure for which ExceptionUtils.findCause finds one of these three
					// connection types counts as an outage. Any other failure is logged on every
					// pass.
					if (ExceptionUtils.findCause(e, CommunicationException.class) != null
						|| ExceptionUtils.findCause(e, ServiceUnavailableException.class) != null
						|| ExceptionUtils.findCause(e, CannotGetJdbcConnectionException.class) != null) {
						if (!errorFocus) {
							errorFocus = true;
							EdgeLogUtils.error(monitorDescriptor, e);
						}
					} else {
						EdgeLogUtils.error(monitorDescriptor, e);
					}
				}
			}
		}

		setMonitorStatus(MonitorStatus.STOPPED);
	}

	public LdapChangeLogMonitorContext getMonitorContext() {
		return monitorContext;
	}

	void setMonitorContext(LdapChangeLogMonitorContext context) {
		this.monitorContext = context;
	}

	protected String buildChangeLogFilter(LdapChangeLogMonitorDescriptor lcmd, LdapDataEdgeDescriptor mds, String lastChangeId) {
		// With default names, parent DN "ou=users,dc=corp" and last id "42", the result is
		// "(&(objectclass=changelogentry)(changenumber>=42)(targetdn=*,ou=users,dc=corp))". The
		// bound is >=, so the last processed entry is returned again, and doMonitor skips it.
		StringBuilder sbf = new StringBuilder("(&(objectclass=");
		sbf.append(lcmd.getChangeLogObjectClass()).append(")(");

		// With no last id, the number clause is left out and every change-log entry under the
		// parent matches.
		if (StringUtils.hasText(lastChangeId)) {
			sbf.append(lcmd.getChangeLogEntityID()).append(">=").append(lastChangeId).append(")(");
		}

		sbf.append(lcmd.getTargetEntityPropertyName()).append("=*,").append(mds.getEntityParentDN());
		sbf.append("))");
		return sbf.toString();
	}

	protected void doMonitor() throws Exception {
		LdapChangeLogMonitorContext monitorContext = getMonitorContext();
		ChangeLogResolver changeLogResolver = monitorContext.getChangeLogResolver();
		ChangeLogStorage changeLogStorage = monitorContext.getChangeLogStorage();
		ContextSource ctxSource = monitorContext.getLdapContextSource();
		LdapChangeLogMonitorDescriptor lcmd = monitorContext.getChangeLogMonitorDescriptor();

		DataProperty targetProperty = new DataProperty(lcmd.getTargetEntityPropertyName());
		DataProperty changeTypeProperty = new DataProperty(lcmd.getChangeTypePropertyName());
		DataProperty changedContentProperty = new DataProperty(lcmd.getChangedContentPropertyName());
		DataProperty changeLogIdProperty = new DataProperty(lcmd.getChangeLogEntityID(), java.sql.Types.BIGINT);

		String changedContextSplit = lcmd.getChangedContextPropertySplit();

		// Only the attributes listed in the descriptor's change-log properties are read from the
		// change-log entries.
		DataProperty[] dataProps = lcmd.getChangeLogProperties().toArray(new DataProperty[0]);

		for (LdapDataEdgeDescriptor ldapDes : monitorContext.getMonitoredDataDescriptors()) {
			if (getMonitorStatus() != MonitorStatus.STARTED) {
				break;
			}
			// A null last change log selects the full initial load below.
			DataChangeLog lastChangeLog = changeLogResolver.getLastChangeLog(ldapDes);
			// 处理数据
			if (lastChangeLog != null) {
				Set<String> dataPropNames = ldapDes.getEntityPropertiesNameSet();

				String changeLogFilter = buildChangeLogFilter(lcmd, ldapDes, lastChangeLog.getDataIdentity());
				// LdapUtils.getEntities is passed 0 and getRetrieveCount() along with the filter.
				for (Map<DataProperty, String> changeLog : LdapUtils.getEntities(ctxSource, lcmd.getChangeLogParentDN(), changeLogFilter, 0, getRetrieveCount(), dataProps)) {

					// 已停止则退出
					if (getMonitorStatus() == MonitorStatus.STOPPED) {
						break;
					}

					// 如果最后更新ID相同则跳过
					if (ObjectUtils.nullSafeEquals(changeLog.get(changeLogIdProperty), lastChangeLog.getDataIdentity())) {
						continue;
					}

					// 获取目标属性
					String targetDN = changeLog.get(targetProperty);
					String changeLogId = changeLog.get(changeLogIdProperty);
					// An unmapped change type throws here, ending the pass before this entry's
					// position is saved.
					DataAction dataAction = lcmd.getDataActionByNameMap(changeLog.get(changeTypeProperty));

					boolean doLogAction = true;
					// 获取变更内容并判断是否需要进行同步，只有当更新时才采取内容检测
					if (dataAction == DataAction.UPDATE) {
						doLogAction = false;
						// String.split treats the split string as a regular expression. A changes
						// text that yields a single piece leaves doLogAction false, so such an
						// update is not forwarded.
						String[] changedContents = changeLog.get(changedContentProperty).split(changedContextSplit);
						if (changedContents.length > 1) {
							// Every operation line names a changed attribute: "replace: mail" yields
							// "mail". Value lines and "-" separators are passed over.
							for (String changedContent : changedContents) {
								Matcher operation = CHANGE_OPERATION_PATTERN.matcher(changedContent.trim());
								if (operation.matches() && dataPropNames.contains(operation.group(1))) {
									doLogAction = true;
								}
							}
						}
					}

					if (doLogAction) {
						// A delete is forwarded with UPDATE as its action; the delete itself
						// travels in the row's DATA_ACTION value, set by
						// resolveLdapDataByTargetDN.
						monitorContext.processMonitorData(ldapDes, dataAction == DataAction.DELETE ? DataAction.UPDATE : dataAction, resolveLdapDataByTargetDN(ctxSource, ldapDes, targetDN, dataAction));
					}

					// Saved whether or not the change was forwarded, so filtered-out updates are
					// also recorded.
					changeLogStorage.saveChangeLog(ldapDes, changeLogId, dataAction);
				}
			} else {
				EdgeLogUtils.warn(ldapDes, "第一次运行，开始数据初始化");
				// The starting point is read before the entries, so a change made while they are
				// read comes after it and is synchronised by the next pass.
				String changeLogFilter = buildChangeLogFilter(lcmd, ldapDes, null);
				// "0" is stored when the change log has no matching entries yet.
				String lastChangeId = "0";
				List<Map<DataProperty, String>> allChangeLogs = LdapUtils.getEntities(ctxSource, lcmd.getChangeLogParentDN(), changeLogFilter, dataProps);
				if (allChangeLogs.size() > 0) {
					// The id of the last entry in the returned list becomes the stored starting
					// point.
					lastChangeId = allChangeLogs.get(allChangeLogs.size() - 1).get(changeLogIdProperty);
				}

				// 第一个更新需要把所有数据都读出来
				List<Map<DataProperty, String>> firstInitedDatas = resolveLdapDataByTargetDN(ctxSource, ldapDes, new StringBuilder(ldapDes.getEntityPropertyId()).append("=*,")
					.append(ldapDes.getEntityParentDN())
					.toString(), DataAction.INSERT);
				// 对list中的所有元素进行遍历并添加
				for (int i = firstInitedDatas.size() - 1; i >= 0; i--) {
					// The rows come from a target DN built as "<id attribute>=*,<parent DN>",
					// which resolveLdapDataByTargetDN reads as the id "*" and so searches for
					// every entry under the parent. Each row is forwarded alone in a one-element
					// list, from the end of the result to its start.
					List<Map<DataProperty, String>> tempList = new ArrayList<Map<DataProperty, String>>(1);
					tempList.add(firstInitedDatas.get(i));
					monitorContext.processMonitorData(ldapDes, DataAction.INSERT, tempList);
				}

				// Not reached when forwarding throws, so nothing is stored for this descriptor in
				// that case.
				changeLogStorage.saveChangeLog(ldapDes, lastChangeId, DataAction.INSERT);
				EdgeLogUtils.warn(ldapDes, "初始化完毕，最后变更记录ID:" + lastChangeId);
			}

			if (getMonitorStatus() != MonitorStatus.STARTED) {
				break;
			}

		}
	}

	protected List<Map<DataProperty, String>> resolveLdapDataByTargetDN(ContextSource ctxSource, LdapDataEdgeDescriptor targetDataDesc, String targetDN, DataAction action) {

		Assert.notNull(ctxSource);
		Assert.notNull(targetDataDesc);
		Assert.hasText(targetDN);
		Assert.notNull(action);

		// For example, take "uid=u1001,ou=users,dc=corp" with id attribute "uid" and parent
		// "ou=users,dc=corp". pidIndex is 0+3+1=4, the parent starts at 10, and the id is
		// substring(4, 9), "u1001". If the id attribute isn't found, the id starts at 0. The
		// search for the id attribute is case-sensitive; the search for the parent DN ignores
		// case.
		int pidIndex = targetDN.indexOf(targetDataDesc.getEntityPropertyId());
		pidIndex = pidIndex == -1 ? 0 : pidIndex + targetDataDesc.getEntityPropertyId().length() + 1;
		int parentDNStartIndex = targetDN.toLowerCase().indexOf(targetDataDesc.getEntityParentDN().toLowerCase());
		// A target DN outside the parent DN fails here with IllegalArgumentException.
		Assert.isTrue(parentDNStartIndex >= 0);
		String id = targetDN.substring(pidIndex, parentDNStartIndex - 1);

		List<Map<DataProperty, String>> result = new ArrayList<Map<DataProperty, String>>(1);

		// The search filter takes the form "(&(objectclass=person)(uid=u1001))", using the
		// descriptor's entity class and id attribute.
		if (action != DataAction.DELETE) {

			// 构建目标条目查询条件
			String targetSearchFilter = new StringBuilder("(&(objectclass=").append(targetDataDesc.getEntityClassName())
				.append(")(")
				.append(targetDataDesc.getEntityPropertyId())
				.append("=")
				// The id is escaped for the filter, except the "*" of the first full load.
				.append("*".equals(id) ? id : LdapEncoder.filterEncode(id))
				.append("))")
				.toString();

			result = LdapUtils.getEntities(ctxSource, targetDataDesc.getEntityParentDN(), targetSearchFilter, targetDataDesc.getEntityProperties().toArray(new DataProperty[0]), action);

		} else {
			// 删除行为，直接将数据构建出来，而不用去目录服务器查询
			Map<DataProperty, String> map = new HashMap<DataProperty, String>(1 + targetDataDesc.getEntityProperties().size());
			// A deleted entry can no longer be read, so the row holds the id under the id
			// attribute and empty strings for every other property.
			for (DataProperty prop : targetDataDesc.getEntityProperties()) {
				String pValue = "";
				if (targetDataDesc.getEntityPropertyId().equalsIgnoreCase(prop.getPropertyName())) {
					pValue = id;
				}
				map.put(prop, pValue);
			}
			map.put(DataProperty.DATA_ACTION, DataAction.DELETE.name());
			result.add(map);
		}

		return result;
	}

	/**
	 * 停止监控
	 */
	public void stop() {
		setMonitorStatus(MonitorStatus.STOPPED);
	}

	/**
	 * 暂停监控
	 */
	public void pause() {
		setMonitorStatus(MonitorStatus.PAUSED);
	}

	/**
	 * 继续
	 */
	public void resume() {
		setMonitorStatus(MonitorStatus.STARTED);
	}

	public void setMonitorStatus(MonitorStatus monitorStatus) {
		// This is the same lock run holds around doMonitor, so a caller of stop, pause or resume
		// waits until a running pass ends.
		synchronized (this) {
			this.monitorStatus = monitorStatus;
		}
	}

	public MonitorStatus getMonitorStatus() {
		synchronized (this) {
			return this.monitorStatus;
		}
	}
}
