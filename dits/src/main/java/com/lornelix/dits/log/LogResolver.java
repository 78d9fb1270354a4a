/*
 * Declares read access to stored log entries as paired count and list overloads over the same
 * filters. The filters are content text, LogLevel, LogType, an EdgeDescriptor, class and method
 * names, and a btime/etime date range. Paged variants add offset and limit to a list query, and
 * the matching getLogCount overload lets a caller size the pages. isImplemented returns a flag
 * that callers can check before querying.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.EdgeDescriptor;

import java.util.Date;
import java.util.List;

public interface LogResolver {
	
	public boolean isImplemented();
	
	public int getLogCount();
	
	public List<LogEntity> getLogs();
	
	public List<LogEntity> getLogs(int offset, int limit);
	
	public int getLogCount(String content);
	
	public List<LogEntity> getLogs(String content);
	
	public List<LogEntity> getLogs(String content, int offset, int limit);
	
	public int getLogCount(LogLevel level);
	
	public List<LogEntity> getLogs(LogLevel level);
	
	public List<LogEntity> getLogs(LogLevel level, int offset, int limit);

	/**
	 * Unlike the level and content filters, the type-only filter and the type, level and content
	 * filter have no paged list overload.
	 */
	public int getLogCount(LogType type);

	public List<LogEntity> getLogs(LogType type);
	
	public int getLogCount(LogLevel level, String content);
	
	public List<LogEntity> getLogs(LogLevel level, String content);
	
	public List<LogEntity> getLogs(LogLevel level, String content, int offset, int limit);

	public int getLogCount(LogType type, LogLevel level, String content);
	
	public List<LogEntity> getLogs(LogType type, LogLevel level, String content);

	public int getLogCount(EdgeDescriptor descriptor);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, int offset, int limit);
	
	public int getLogCount(EdgeDescriptor descriptor, LogLevel level);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogLevel level);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogLevel level, int offset, int limit);
	
	public int getLogCount(EdgeDescriptor descriptor, String content);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, String content);
	
	public int getLogCount(EdgeDescriptor descriptor, LogType type);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType type);
	
	public int getLogCount(EdgeDescriptor descriptor, LogType type, LogLevel level, String content);
	
	/**
	 * Date-ranged counts come in two forms, one keyed by EdgeDescriptor and one by class and
	 * method names; btime precedes etime in every signature, and inclusiveness is left to
	 * implementations.
	 */
	public int getLogCount(EdgeDescriptor descriptor, LogType type, LogLevel level, String content, Date btime, Date etime);
	
	public int getLogCount(String className, String methodName, LogType type, LogLevel level, String content, Date btime, Date etime);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType type, LogLevel level, String content);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, String content, int offset, int limit);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType type, int offset, int limit);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType type, LogLevel level, String content, int offset, int limit);
	
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType type, LogLevel level, String content, Date btime, Date etime, int offset, int limit);
	
	/**
	 * The paged counterpart of the class-and-method count above. The two share their filter order,
	 * so a count and its page query can be built from the same arguments.
	 */
	public List<LogEntity> getLogs(String className, String methodName, LogType type, LogLevel level, String content, Date btime, Date etime, int offset, int limit);

}
