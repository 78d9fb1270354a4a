/*
 * Declares deletion operations for stored log entries as many removeLog overloads. Each overload
 * narrows the selection by some mix of an EdgeDescriptor, class and method names, LogType,
 * LogLevel, a content string and dates. They fall into four groups: ones without dates,
 * removeLogBefore with one Date, removeLogAfter with one Date, and removeLogBetween with two.
 * Every method returns void, so a caller gets no count of removed entries and no result to check.
 * The interface says nothing about null arguments, so how a null filter is treated is left to each
 * implementation.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.EdgeDescriptor;

import java.util.Date;

public interface LogManager {

	/**
	 * Takes a whole LogEntity, unlike every other overload here, which take separate filter
	 * values.
	 */
	void removeLog(LogEntity log);
	
	void removeLog(EdgeDescriptor desc);
	
	void removeLog(String className, String methodName);
	
	void removeLog(LogLevel level);
	
	void removeLog(EdgeDescriptor desc, LogLevel level);
	
	void removeLog(LogLevel level, String content);
	
	void removeLog(EdgeDescriptor desc, LogLevel level, String content);
	
	/**
	 * The widest dateless form by class and method: class, method, level and content. The LogType
	 * counterpart below has the same shape with a type in place of the level.
	 */
	void removeLog(String className, String methodName, LogLevel level, String content);
	
	void removeLog(LogType type);
	
	void removeLog(EdgeDescriptor desc, LogType type);
	
	void removeLog(LogType type, String content);
	
	void removeLog(EdgeDescriptor desc, LogType type, String content);
	
	void removeLog(String className, String methodName, LogType type, String content);


	/**
	 * These combine type and level; no overload keyed by class and method name takes both
	 * together.
	 */
	void removeLog(LogType type, LogLevel level);
	
	void removeLog(LogType type, LogLevel level, String content);
	
	void removeLog(EdgeDescriptor desc, LogType type, LogLevel level, String content);

	//
	// before params
	//
	
	void removeLogBefore(Date before);
	
	/**
	 * In the Before group the trailing String is named className in the plain and typed overloads
	 * but methodName in the level-only ones, so implementers should check which field each
	 * overload compares.
	 */
	void removeLogBefore(EdgeDescriptor desc, Date before);
	
	void removeLogBefore(Date before, String className);
	
	void removeLogBefore(EdgeDescriptor desc, Date before, String className);

	void removeLogBefore(LogType type, Date before);
	
	void removeLogBefore(EdgeDescriptor desc, LogType type, Date before);
	
	void removeLogBefore(LogType type, Date before, String className);
	
	void removeLogBefore(EdgeDescriptor desc, LogType type, Date before, String className);

	void removeLogBefore(LogType type, LogLevel level, Date before);
	
	void removeLogBefore(EdgeDescriptor desc, LogType type, LogLevel level, Date before);
	
	void removeLogBefore(LogType type, LogLevel level, Date before, String className);
	
	void removeLogBefore(EdgeDescriptor desc, LogType type, LogLevel level, Date before, String className);

	void removeLogBefore(LogLevel level, Date before);
	
	void removeLogBefore(EdgeDescriptor desc, LogLevel level, Date before);
	
	void removeLogBefore(LogLevel level, Date before, String methodName);
	
	void removeLogBefore(EdgeDescriptor desc, LogLevel level, Date before, String methodName);
	
	/**
	 * The only Before overload taking class, method and content together; unlike its After and
	 * Between counterparts it has no LogType parameter.
	 */
	void removeLogBefore(String className, String methodName, LogLevel level, Date before, String contentStr);

	// after
	
	void removeLogAfter(Date after);
	
	/**
	 * In the After group every lone String filter is named methodName; only the full overload at
	 * the end also takes className and content.
	 */
	void removeLogAfter(EdgeDescriptor desc, Date after);
	
	void removeLogAfter(Date after, String methodName);
	
	void removeLogAfter(EdgeDescriptor desc, Date after, String methodName);

	void removeLogAfter(LogType type, Date after);
	
	void removeLogAfter(EdgeDescriptor desc, LogType type, Date after);
	
	void removeLogAfter(LogType type, Date after, String methodName);
	
	void removeLogAfter(EdgeDescriptor desc, LogType type, Date after, String methodName);

	void removeLogAfter(LogLevel level, Date after);
	
	void removeLogAfter(EdgeDescriptor desc, LogLevel level, Date after);
	
	void removeLogAfter(LogLevel level, Date after, String methodName);
	
	void removeLogAfter(EdgeDescriptor desc, LogLevel level, Date after, String methodName);

	void removeLogAfter(LogType type, LogLevel level, Date after);
	
	void removeLogAfter(EdgeDescriptor desc, LogType type, LogLevel level, Date after);
	
	void removeLogAfter(LogType type, LogLevel level, Date after, String methodName);
	
	void removeLogAfter(EdgeDescriptor desc, LogType type, LogLevel level, Date after, String methodName);
	
	void removeLogAfter(String className, String methodName, LogType type, LogLevel level, Date after, String contentStr);
	
	// between
	
	void removeLogBetween(Date after, Date before);
	
	/**
	 * Between overloads take the lower bound first, named after, then the upper bound, named
	 * before. For example, removeLogBetween(a, b) pairs after=a with before=b. Whether either
	 * bound is inclusive is left to implementations.
	 */
	void removeLogBetween(EdgeDescriptor desc, Date after, Date before);
	
	void removeLogBetween(Date after, Date before, String methodName);
	
	void removeLogBetween(EdgeDescriptor desc, Date after, Date before, String methodName);

	void removeLogBetween(LogType type, Date after, Date before);
	
	void removeLogBetween(EdgeDescriptor desc, LogType type, Date after, Date before);
	
	void removeLogBetween(LogType type, Date after, Date before, String methodName);
	
	void removeLogBetween(EdgeDescriptor desc, LogType type, Date after, Date before, String methodName);

	void removeLogBetween(LogLevel level, Date after, Date before);
	
	void removeLogBetween(EdgeDescriptor desc, LogLevel level, Date after, Date before);
	
	void removeLogBetween(LogLevel level, Date after, Date before, String methodName);
	
	void removeLogBetween(EdgeDescriptor desc, LogLevel level, Date after, Date before, String methodName);

	void removeLogBetween(LogType type, LogLevel level, Date after, Date before);
	
	void removeLogBetween(EdgeDescriptor desc, LogType type, LogLevel level, Date after, Date before);
	
	void removeLogBetween(LogType type, LogLevel level, Date after, Date before, String methodName);
	
	void removeLogBetween(EdgeDescriptor desc, LogType type, LogLevel level, Date after, Date before, String methodName);
	
	/**
	 * The widest filter in the interface: class, method, type, level, both date bounds and
	 * content.
	 */
	void removeLogBetween(String className, String methodName, LogType type, LogLevel level, Date after, Date before, String contentStr);
	
}
