package com.lornelix.dits.log;

import java.io.Closeable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 后台日志追加器：事件排队后由守护线程追加，慢速的存储不会阻塞记录日志的线程
 * <p>
 * What log4j works out from the calling thread (location, thread name, rendered message) is taken
 * before the event is queued. A layout is required; log4j hands it over only then. On close the
 * queue is drained, the thread ends and a closeable layout is closed.
 */
public abstract class AbstractDaemonLogAppender extends AppenderSkeleton {

	private final BlockingQueue<LoggingEvent> events = new LinkedBlockingQueue<LoggingEvent>();

	private Thread daemon;

	public boolean requiresLayout() {
		return true;
	}

	@Override
	public synchronized void doAppend(LoggingEvent event) {
		if (closed || !isAsSevereAsThreshold(event.getLevel())) {
			return;
		}
		for (Filter filter = getFilter(); filter != null; filter = filter.getNext()) {
			int decision = filter.decide(event);
			if (decision == Filter.DENY) {
				return;
			} else if (decision == Filter.ACCEPT) {
				break;
			}
		}
		event.getLocationInformation();
		event.getThreadName();
		event.getRenderedMessage();
		events.offer(event);
		if (daemon == null) {
			daemon = new Thread(new Runnable() {
				public void run() {
					drain();
				}
			}, "DaemonLogAppender[" + getName() + "]");
			daemon.setDaemon(true);
			daemon.start();
		}
	}

	private void drain() {
		while (!closed || !events.isEmpty()) {
			try {
				LoggingEvent event = events.poll(200, TimeUnit.MILLISECONDS);
				if (event != null) {
					append(event);
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable e) {
				LogLog.error(String.format("追加日志失败: %s", e.getMessage()), e);
			}
		}
	}

	public void close() {
		Thread thread;
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			thread = daemon;
		}
		if (thread != null) {
			try {
				thread.join(10000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (getLayout() instanceof Closeable) {
			try {
				((Closeable) getLayout()).close();
			} catch (Exception e) {
				LogLog.warn(String.format("关闭日志布局失败: %s", e.getMessage()));
			}
		}
	}
}
