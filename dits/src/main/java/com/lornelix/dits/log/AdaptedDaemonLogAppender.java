/*
 * Turns log4j events into BaseLogEntity records and passes each one to a LogAdapter for storage.
 * setLayout usually wires the adapter, so a layout that also implements LogAdapter, such as
 * BaseDataSourceLogAdapter, becomes the sink. convertLoggingEvent maps the level, location and
 * thread, sets the entry type from any EdgeException it finds, trims long text fields and gathers
 * attachments. append then hands the result to savelog.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.EdgeException;
import com.lornelix.dits.message.MessageException;
import com.lornelix.dits.utils.ExceptionUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.springframework.util.ClassUtils;

public class AdaptedDaemonLogAppender extends AbstractDaemonLogAppender {

	/**
	 * Stays null until setLogAdapter or setLayout runs. It is written and checked under the
	 * instance lock.
	 */
	private LogAdapter logAdapter = null;

	@Override
	public synchronized void doAppend(LoggingEvent event) {
		// While no adapter is set, the event is dropped with a LogLog error, because append uses
		// logAdapter without checking it.
		if (logAdapter == null) {
			LogLog.error("未设置日志适配器。");
			return;
		}
		super.doAppend(event);
	}

	/**
	 * @return 返回 logAdapter
	 */
	public LogAdapter getLogAdapter() {
		return logAdapter;
	}

	/**
	 * @param logAdapter 要设置的 logAdapter
	 */
	public synchronized void setLogAdapter(LogAdapter logAdapter) {
		this.logAdapter = logAdapter;
	}

	@Override
	public void setLayout(Layout layout) {
		// The layout must also implement LogAdapter. Any other Layout fails this cast with
		// ClassCastException before super.setLayout runs.
		this.setLogAdapter((LogAdapter) layout);
		super.setLayout(layout);
	}

	/**
	 * Gives an empty array when the event has no throwable. Otherwise it returns the stack trace
	 * as UTF-8 bytes, then the XML source of the MessageException that findCause returns, if that
	 * exception has one.
	 */
	protected LogAttachment[] resolveLogAttachments(LoggingEvent event) {
		LogAttachment[] returnArray = new LogAttachment[0];
		if (event.getThrowableInformation() != null) {
			List<LogAttachment> attachs = new LinkedList<LogAttachment>();
			try {
				// UTF-8 is a charset every JVM must support, so the empty catch is not expected to
				// run.
				attachs.add(new BaseLogAttachment(LogAttachment.LOG_EXCEPTION, ExceptionUtils.stackTraceToStringWriter(event.getThrowableInformation().getThrowable()).getBuffer().toString().getBytes("utf-8")));
			} catch (UnsupportedEncodingException e) {
			}
			MessageException mex = ExceptionUtils.findCause(event.getThrowableInformation().getThrowable(), MessageException.class);
			if (mex != null && mex.getXmlSource() != null) {
				attachs.add(new BaseLogAttachment(LogAttachment.LOG_BYTES, mex.getXmlSource()));
			}
			returnArray = attachs.toArray(returnArray);
		}
		return returnArray;
	}

	/**
	 * Changes the type to APPS and records the descriptor's user class and id only when a
	 * descriptor is present. Otherwise the type the caller set stays.
	 */
	private void writeLogEntityEdgeException(BaseLogEntity logEntity, EdgeException ex) {
		if (ex != null && ex.getDescriptor() != null) {
			logEntity.setType(LogType.APPS);
			logEntity.setDescriptorClass(ClassUtils.getUserClass(ex.getDescriptor()));
			logEntity.setDescriptorIdentity(ex.getDescriptor().getId());
		}
	}

	protected BaseLogEntity convertLoggingEvent(LoggingEvent event) {
		BaseLogEntity logEntity = new BaseLogEntity();
		logEntity.setType(LogType.USER);
		// Only ERROR, WARN and INFO map one to one. FATAL, DEBUG and every other level become
		// OTHER.
		if (event.getLevel().equals(Level.ERROR)) {
			logEntity.setLevel(LogLevel.ERROR);
		} else if (event.getLevel().equals(Level.INFO)) {
			logEntity.setLevel(LogLevel.INFO);
		} else if (event.getLevel().equals(Level.WARN)) {
			logEntity.setLevel(LogLevel.WARN);
		} else {
			logEntity.setLevel(LogLevel.OTHER);
		}
		logEntity.setContent(event.getRenderedMessage());
		logEntity.setLogDate(new Date(event.timeStamp));
		logEntity.setThreadName(event.getThreadName());
		if (event.getLocationInformation() != null) {
			LocationInfo li = event.getLocationInformation();
			logEntity.setFileName(li.getFileName());
			logEntity.setClassName(li.getClassName());
			logEntity.setMethodName(li.getMethodName());
			logEntity.setLineNumber(li.getLineNumber());
		}
		// 如果日志内容为EdgeException异常,则开始尝试获取信息
		if (ClassUtils.isAssignableValue(EdgeException.class, event.getMessage())) {
			EdgeException ex = (EdgeException) event.getMessage();
			writeLogEntityEdgeException(logEntity, ex);
		} else if (event.getThrowableInformation() != null) {
			logEntity.setType(LogType.SYSTEM);
			ThrowableInformation thi = event.getThrowableInformation();
			EdgeException ex = ExceptionUtils.findCause(thi.getThrowable(), EdgeException.class);
			writeLogEntityEdgeException(logEntity, ex);
		}

		List<LogAttachment> atts = new LinkedList<LogAttachment>();

		// Content longer than MAX_CONTENT_SIZE is cut to exactly that length, ending in "...", and
		// the full text is kept as a LOG_MESSAGE attachment. With a limit of 10, a 15-character
		// message keeps its first 7 characters plus "...".
		if (logEntity.getContent() != null && logEntity.getContent().length() > LogAdapter.MAX_CONTENT_SIZE) {
			String sc = logEntity.getContent();
			logEntity.setContent(sc.substring(0, LogAdapter.MAX_CONTENT_SIZE - 3) + "...");
			try {
				atts.add(new BaseLogAttachment(LogAttachment.LOG_MESSAGE, sc.getBytes("utf-8")));
			} catch (Exception e) {
			}
		}

		// File and class names keep their tail instead. With a limit of 10, a 20-character name is
		// cut from index 13, so its last 7 characters follow "...".
		if (logEntity.getFileName() != null && logEntity.getFileName().length() > LogAdapter.MAX_FILENAME_SIZE) {
			logEntity.setFileName("..." + logEntity.getFileName().substring(logEntity.getFileName().length() - LogAdapter.MAX_FILENAME_SIZE + 3));
		}

		if (logEntity.getClassName() != null && logEntity.getClassName().length() > LogAdapter.MAX_CLASSNAME_SIZE) {
			logEntity.setClassName("..." + logEntity.getClassName().substring(logEntity.getClassName().length() - LogAdapter.MAX_CLASSNAME_SIZE + 3));
		}

		if (logEntity.getMethodName() != null && logEntity.getMethodName().length() > LogAdapter.MAX_METHODNAME_SIZE) {
			logEntity.setMethodName(logEntity.getMethodName().substring(0, LogAdapter.MAX_METHODNAME_SIZE - 3) + "...");
		}

		// Throwable attachments go after any LOG_MESSAGE attachment.
		atts.addAll(Arrays.asList(resolveLogAttachments(event)));
		logEntity.setAttachments(atts);
		return logEntity;
	}

	@Override
	protected void append(LoggingEvent event) {
		logAdapter.savelog(convertLoggingEvent(event));
	}

}
