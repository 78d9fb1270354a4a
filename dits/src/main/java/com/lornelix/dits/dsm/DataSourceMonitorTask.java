/*
 * Polls a data source's change-log table in a loop, turns each pending entry into current table
 * rows and hands them to every edge descriptor for that table. The run loop sleeps for the
 * interval in seconds, then calls doMonitor under the task's own lock. Stop, pause and resume
 * change a shared status under that same lock, so a status change waits for a poll in progress to
 * finish. After each batch, the entries read are deleted or marked unused in one separate
 * transaction.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.EdgeException;
import com.lornelix.dits.MonitorIntegrateDescriptor;
import com.lornelix.dits.MonitorStatus;
import com.lornelix.dits.TableDataEdgeDescriptor;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.utils.DbUtils;
import com.lornelix.dits.utils.ExceptionUtils;
import com.lornelix.dits.utils.ExecutionCallback;
import com.lornelix.dits.utils.JdbcTemplate;
import com.lornelix.dits.utils.ReturnExecutionCallback;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.util.StringUtils;

public class DataSourceMonitorTask implements Runnable {

	private DataSourceMonitorContext monitorContext;

	/**
	 * run overwrites this with STARTED on entry, so stop only ends the loop once run has begun.
	 */
	private MonitorStatus monitorStatus = MonitorStatus.STOPPED;

	/**
	 * Counted in seconds: run sleeps 1000 times this value, so an interval of 5 waits 5000 ms
	 * between polls.
	 */
	private long monitorInterval = MonitorIntegrateDescriptor.DEFAULT_MONITOR_INTERVAL;

	private boolean removeAfterRetrieve = true;

	/**
	 * Handed to the query helper's setMaxRows to bound how many log entries one poll reads.
	 */
	private int retrieveCount = MonitorIntegrateDescriptor.DEFAULT_RETRIEVE_COUNT;

	private DataSourceMonitorDescriptor monitorDescriptor;

	DataSourceMonitorTask() {
		super();
	}

	/**
	 * Interval, removal flag and batch size are copied once, so later edits to the descriptor do
	 * not reach a task that already exists.
	 */
	DataSourceMonitorTask(DataSourceMonitorDescriptor desc, DataSourceMonitorContext context) {
		super();
		setMonitorDescriptor(desc);
		setMonitorInterval(desc.getMonitorInterval());
		setRemoveAfterRetrieve(desc.isRemoveAfterRetrieved());
		setRetrieveCount(desc.getRetrieveCount());
		setMonitorContext(context);
	}

	public DataSourceMonitorDescriptor getMonitorDescriptor() {
		return monitorDescriptor;
	}

	public void setMonitorDescriptor(DataSourceMonitorDescriptor monitorDescriptor) {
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

	public void run() {
		setMonitorStatus(MonitorStatus.STARTED);
		// Records that a connection failure was already logged, so an outage lasting many polls
		// logs one error, and the first successful poll after it logs one recovery warning.
		boolean errorFocus = false;
		while (getMonitorStatus() != MonitorStatus.STOPPED) {

			// While paused, the loop checks status once a second and never polls, so resume takes
			// effect within about a second.
			if (getMonitorStatus() == MonitorStatus.PAUSED) {
				try {
					Thread.sleep(1000L);
				} catch (Throwable e) {
				}
				continue;
			}

			// The sleep comes before each poll, so nothing is read until one full interval after
			// start; an interrupt is swallowed and only cuts the wait short.
			try {
				Thread.sleep(1000L * getMonitorInterval());
			} catch (Exception e) {
			}

			// MAY BE STOPED
			if (getMonitorStatus() == MonitorStatus.STOPPED)
				continue;

			// Checked again after the sleep, so a pause issued during the wait skips this poll.
			if (getMonitorStatus() == MonitorStatus.PAUSED)
				continue;

			synchronized (this) {
				try {
					doMonitor();
					if (errorFocus) {
						Log.warn(new EdgeException(monitorDescriptor, "数据库连接恢复正常"));
					}
					errorFocus = false;
				} catch (Throwable e) {
					// A connection failure anywhere in the cause chain is logged once per outage;
					// any other error is logged on every poll and does not end the loop.
					if (ExceptionUtils.findCause(e, CannotGetJdbcConnectionException.class) != null) {
						if (!errorFocus) {
							errorFocus = true;
							Log.error(new EdgeException(monitorDescriptor, new StringBuilder("数据库连接发生错误，错误信息：").append(e.getMessage()).toString(), e));
						}
					} else {
						Log.error(new EdgeException(monitorDescriptor, e.getMessage(), e));
					}
				}
			}
		}
		setMonitorStatus(MonitorStatus.STOPPED);
	}

	/**
	 * Maps one log row to a RecordChangeHistory; OPT is turned into a DataAction through its
	 * integer code, and CLTB holds the schema-qualified name split below.
	 */
	private static class DataMonitorMessageRowMapper implements RowMapper<RecordChangeHistory> {

		public RecordChangeHistory mapRow(ResultSet rs, int rowNum) throws SQLException {
			RecordChangeHistory monmessage = new RecordChangeHistory();
			monmessage.setSid(rs.getLong("SID"));
			monmessage.setTableName(rs.getString("CLTB"));
			monmessage.setTableOption(DataAction.fromCode(rs.getInt("OPT")));
			monmessage.setKeyData(rs.getString("CLID"));
			monmessage.setEnabled(rs.getBoolean("INUSE"));
			monmessage.setOptionTime(rs.getTimestamp("OPTM"));
			return monmessage;
		}

	}

	public DataSourceMonitorContext getMonitorContext() {
		return monitorContext;
	}

	void setMonitorContext(DataSourceMonitorContext context) {
		this.monitorContext = context;
	}

	/**
	 * 执行监控
	 * 
	 * @throws Exception
	 */
	protected void doMonitor() throws Exception {

		final DataSourceMonitorContext ctx = getMonitorContext();
		// The query callback and the final update callback share this one helper.
		final JdbcTemplate jdbchelper = new JdbcTemplate(ctx.getDataSource());
		// 查询增量数据
		List<RecordChangeHistory> messagelist = DbUtils.executeInReadonly(ctx.getDataSource(),
				new ReturnExecutionCallback<List<RecordChangeHistory>>() {
					public List<RecordChangeHistory> callback() {
						jdbchelper.setMaxRows(DataSourceMonitorTask.this.getRetrieveCount());
						// Reads only pending entries (INUSE=1) of the context's namespace in SID
						// order, so changes are handed on in log order.
						return new ArrayList<RecordChangeHistory>(jdbchelper.query(
								String.format("SELECT SID, NSM, CLTB, OPT, CLID, INUSE, OPTM FROM %s "
										+ "WHERE INUSE=1 AND NSM='%s' ORDER BY SID",
										ctx.getMonitorLogTable(), ctx.getMonitorLogNS()), new DataMonitorMessageRowMapper()));

					}
				});

		// Returning here also avoids building an update with an empty IN list.
		if (messagelist.size() == 0)
			return;

		// 更新增量数据
		final StringBuffer updateSql = new StringBuffer();

		// Deleted entries leave the table; kept entries get INUSE = 0, which the query above no
		// longer matches, so either way they are not read again.
		if (isRemoveAfterRetrieve()) {
			updateSql.append("DELETE FROM " + ctx.getMonitorLogTable() + " WHERE SID in (");
		} else {
			updateSql.append("UPDATE " + ctx.getMonitorLogTable() + " SET INUSE = 0 WHERE SID in (");
		}
		boolean tag = false;
		// Each SID joins the IN list before any check that may skip the entry, so skipped entries
		// are cleared too; for SIDs 7, 8 and 9 the list reads (7,8,9).
		for (RecordChangeHistory dmmsg : messagelist) {

			if (tag)
				updateSql.append("," + dmmsg.getSid());
			else
				updateSql.append(dmmsg.getSid());
			tag = true;

			// 拆分出模式名和表名
			String[] fsNames = StringUtils.split(dmmsg.getTableName(), ".");
			// Spring's split cuts at the first dot only and returns null if there is none, so
			// "ORDERS" is skipped while "DB.SCH.ORDERS" becomes schema DB and table SCH.ORDERS.
			if (fsNames == null || fsNames.length != 2) {
				Log.warn(new EdgeException(getMonitorDescriptor(),
						String.format("获取的变更记录(SID:%d)失败，表名(%s)不正确。", dmmsg.getSid(), dmmsg.getTableName())));
				continue;
			}

			// 获取表的发布描述信息
			TableDataEdgeDescriptor[] descriptors = ctx.getEdgeDescriptor(fsNames[0], fsNames[1]);
			// An empty array skips the entry with a warning, yet its SID stays in the update list.
			if (descriptors.length == 0) {
				Log.warn(new EdgeException(getMonitorDescriptor(),
						String.format("获取变更记录(SID:%d)，表名(%s)找不到发布配置。", dmmsg.getSid(), dmmsg.getTableName())));
				continue;
			}

			// 组织查询的条件
			Map<DataProperty, String> keyMaps = new HashMap<DataProperty, String>(1);
			// The key column comes from the first descriptor only, so the rows for all descriptors
			// of a table are looked up by that one column and the logged key value.
			keyMaps.put(descriptors[0].getKeyColumn(), dmmsg.getKeyData());

			// 根据日志中的记录查询表中数据
			List<Map<DataProperty, String>> changedRows;
			// A failed lookup, such as on a dropped table, is logged and the entry skipped, so the
			// log update below still covers it.
			try {
				changedRows = DbUtils.getTableRecordsByKey(ctx.getDataSource(), fsNames[0], fsNames[1], keyMaps, true,
						dmmsg.getOption());
			} catch (Throwable e) {
				Log.error(new EdgeException(getMonitorDescriptor(),
						String.format("获取变更记录(SID:%d)，表名(%s)的数据出错: %s", dmmsg.getSid(), dmmsg.getTableName(), e.getMessage()), e));
				continue;
			}
			// Errors from one descriptor are logged, and the rest still receive the rows for the
			// same change.
			for (TableDataEdgeDescriptor descriptor : descriptors) {
				try {
					ctx.processMonitorData(descriptor, dmmsg.getOption(), changedRows);
				} catch (Throwable e) {
					Log.error(String.format("处理表数据发布(%s)时出错: %s", descriptor.toString(), e.getMessage()), e);
				}
			}
		}
		updateSql.append(")");

		// 在此处更新增量数据
		DbUtils.executeInTransaction(ctx.getDataSource(), TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
			public void callback() {
				jdbchelper.update(updateSql.toString());
			}
		});
	}

	public void stop() {
		setMonitorStatus(MonitorStatus.STOPPED);
	}

	public void pause() {
		setMonitorStatus(MonitorStatus.PAUSED);
	}

	public void resume() {
		setMonitorStatus(MonitorStatus.STARTED);
	}

	/**
	 * Locking on this makes the new status visible to the polling thread and makes pause, resume
	 * and stop wait for any doMonitor in progress.
	 */
	public void setMonitorStatus(MonitorStatus monitorStatus) {
		synchronized (this) {
			this.monitorStatus = monitorStatus;
		}
	}

	public MonitorStatus getMonitorStatus() {
		synchronized (this) {
			return this.monitorStatus;
		}
	}

	public boolean isRemoveAfterRetrieve() {
		return removeAfterRetrieve;
	}

	public void setRemoveAfterRetrieve(boolean removeAfterRetrieve) {
		this.removeAfterRetrieve = removeAfterRetrieve;
	}
}
