/*
 * Routes the getLogCount and getLogs overloads into two abstract hooks, resolveLogCount and
 * resolveLogs, which filter by class name, id, type, level, query text and a day range.
 * Descriptor-based calls pass through protected helpers that take the class name from
 * ClassUtils.getUserClass and the id from getId. Overloads without dates pass null begin and end
 * days. Unpaged getLogs calls send from 0 and count -1, while most paged ones first assert that
 * from is non-negative; count is passed without a check.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.EdgeDescriptor;

import java.util.Date;
import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * Subclasses supply only the two String-keyed abstract methods; everything else delegates to them.
 */
public abstract class AbstractLogResolver implements LogResolver {
	
	/**
	 * Every filter is null, so the count covers whatever the implementation returns for an
	 * unrestricted query.
	 */
	@Override
	public int getLogCount() {
		return resolveLogCount(null, null, null, null);
	}

	@Override
	public int getLogCount(LogLevel logLevel) {
		return resolveLogCount(null, null, logLevel, null);
	}
	
	@Override
	public int getLogCount(EdgeDescriptor descriptor, LogLevel logLevel) {
		return resolveLogCount(descriptor, null,logLevel, null);
	}

	
	@Override
	public int getLogCount(EdgeDescriptor descriptor) {
		return resolveLogCount(descriptor, null,null, null);
	}
	
	@Override
	public List<LogEntity> getLogs() {
		// from 0 with count -1 is the value sent for an unpaged listing; the implementation gives
		// -1 its meaning.
		return resolveLogs(null, null, null, null, 0, -1);
	}

	@Override
	public List<LogEntity> getLogs(LogLevel logLevel) {
		return resolveLogs(null, null, logLevel, null, 0, -1);
	}
	
	@Override
	public List<LogEntity> getLogs(int from, int count) {
		// Assert.isTrue throws IllegalArgumentException when from is negative, so getLogs(-1, 10)
		// fails before any hook runs, while getLogs(0, -1) passes and matches the unpaged form.
		Assert.isTrue(from >= 0);
		return resolveLogs(null, null, null, null, from, count);
	}

	@Override
	public List<LogEntity> getLogs(LogLevel logLevel, int from, int count) {
		Assert.isTrue(from >= 0);
		return resolveLogs(null, null, logLevel, null, from, count);
	}

	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor) {
		return resolveLogs(descriptor, null, null, null, 0, -1);
	}

	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogLevel logLevel) {
		return resolveLogs(descriptor, null, logLevel, null, 0, -1);
	}

	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType logType) {
		return resolveLogs(descriptor, logType, null, null, 0, -1);
	}
	
	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, int from, int count) {
		Assert.isTrue(from >= 0);
		return resolveLogs(descriptor, null, null, null, from, count);
	}

	/**
	 * The query text takes the fourth slot; type and level stay null.
	 */
	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor,
			String queryString, int from, int count) {
		Assert.isTrue(from >= 0);
		return resolveLogs(descriptor, null, null, queryString, from, count);
	}

	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogLevel logLevel, int from, int count) {
		Assert.isTrue(from >= 0);
		return resolveLogs(descriptor, null, logLevel, null, from, count);
	}

	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType logType, int from, int count) {
		Assert.isTrue(from >= 0);
		return resolveLogs(descriptor, logType, null, null, from, count);
	}

	/**
	 * The fullest paged form without dates; the descriptor-level helper below fills both days with
	 * null.
	 */
	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor,
			LogType logType, LogLevel logLevel, String queryString, int from, int count) {
		Assert.isTrue(from >= 0);
		return resolveLogs(descriptor, logType, logLevel, queryString, from, count);
	}

	@Override
	public int getLogCount(String queryString) {
		return resolveLogCount(null, null, null, queryString);
	}

	@Override
	public List<LogEntity> getLogs(String queryString) {
		return resolveLogs(null, null, null, queryString, 0, -1);
	}

	@Override
	public int getLogCount(LogLevel logLevel, String queryString) {
		return resolveLogCount(null, null, logLevel, queryString);
	}

	@Override
	public List<LogEntity> getLogs(LogLevel logLevel, String queryString) {
		return resolveLogs(null, null, logLevel, queryString, 0, -1);
	}

	@Override
	public int getLogCount(EdgeDescriptor descriptor, LogType logType) {
		return resolveLogCount(descriptor, logType, null, null);
	}
	
	@Override
	public int getLogCount(EdgeDescriptor descriptor, String queryString) {
		return resolveLogCount(descriptor, null, null, queryString);
	}
	
	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, String queryString) {
		return resolveLogs(descriptor, null, null, queryString, 0, -1);
	}

	@Override
	public int getLogCount(LogType logType) {
		return resolveLogCount(null, logType, null, null);
	}
	@Override
	public List<LogEntity> getLogs(LogType logType) {
		return resolveLogs(null, logType, null, null, 0, -1);
	}

	@Override
	public int getLogCount(LogType logType, LogLevel logLevel,
			String queryString) {
		return resolveLogCount(null, logType, logLevel, queryString);
	}
	@Override
	public List<LogEntity> getLogs(LogType logType, LogLevel logLevel,
			String queryString) {
		return resolveLogs(null, logType, logLevel, queryString, 0, -1);
	}

	@Override
	public int getLogCount(EdgeDescriptor descriptor, LogType logType, LogLevel logLevel, String queryString) {
		return resolveLogCount(descriptor, logType, logLevel, queryString);
	}
	
	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor,
			LogType logType, LogLevel logLevel, String queryString) {
		
		// Same filters as the paged form just above, but with from 0 and count -1 and no
		// assertion.
		return resolveLogs(descriptor, logType, logLevel, queryString, 0, -1);
	}

	@Override
	public List<LogEntity> getLogs(String queryString, int from, int count) {
		Assert.isTrue(from >= 0);
		return resolveLogs(null, null, null, queryString, from, count);
	}

	@Override
	public List<LogEntity> getLogs(LogLevel logLevel, String queryString,
			int from, int count) {
		Assert.isTrue(from >= 0);
		return resolveLogs(null, null, logLevel, queryString, from, count);
	}

	/**
	 * The only descriptor overloads that pass a day range; they call the eight-argument helpers
	 * directly.
	 */
	@Override
	public int getLogCount(EdgeDescriptor descriptor, LogType logType,
			LogLevel logLevel, String queryString, Date beginDay, Date endDay) {
		return resolveLogCount(descriptor, logType, logLevel, queryString, beginDay, endDay);
	}

	@Override
	public List<LogEntity> getLogs(EdgeDescriptor descriptor, LogType logType,
			LogLevel logLevel, String queryString, Date beginDay, Date endDay,
			int from, int count) {
		return resolveLogs(descriptor, logType, logLevel, queryString, beginDay, endDay, from, count);
	}
	
	
	/**
	 * Mirrors the removal conversion: class name via getUserClass so a CGLIB proxy maps to its
	 * declared class, and the id from getId, both left null when descriptor is null.
	 */
	protected List<LogEntity> resolveLogs(EdgeDescriptor descriptor, LogType logType,
			LogLevel logLevel, String queryString, Date beginDay, Date endDay, int from, int count){
		String dclsName = null;
		String did = null;
		if(descriptor != null){
			dclsName = ClassUtils.getUserClass(descriptor).getName();
			did = descriptor.getId();
		}
		return resolveLogs(dclsName, did, logType, logLevel, queryString, beginDay, endDay, from, count);
	}

	/**
	 * Listing hook. Any filter may be null, and from and count arrive as given by the caller.
	 */
	protected abstract List<LogEntity> resolveLogs(String dclsName, String did, LogType logType,
			LogLevel logLevel, String queryString, Date beginDay, Date endDay, int from, int count);

	/**
	 * Pads the dateless form with null begin and end days, so callers without dates reach the same
	 * hook.
	 */
	protected List<LogEntity> resolveLogs(EdgeDescriptor descriptor, LogType logType,
			LogLevel logLevel, String queryString, int from, int count){
		return resolveLogs(descriptor, logType, logLevel, queryString, null, null, from, count);
	}

	/**
	 * Dateless count form; adds null days and defers to the descriptor conversion below.
	 */
	protected int resolveLogCount(EdgeDescriptor descriptor, LogType logType,
			LogLevel logLevel, String queryString){
		return resolveLogCount(descriptor, logType, logLevel, queryString, null, null);
	}
	
	/**
	 * Same descriptor conversion as resolveLogs, so counts and listings for one descriptor use
	 * identical keys.
	 */
	protected int resolveLogCount(EdgeDescriptor descriptor, LogType logType,
			LogLevel logLevel, String queryString, Date beginDay, Date endDay){
		String dclsName = null;
		String did = null;
		if(descriptor != null){
			dclsName = ClassUtils.getUserClass(descriptor).getName();
			did = descriptor.getId();
		}
		return resolveLogCount(dclsName, did, logType, logLevel, queryString, beginDay, endDay);
	}

	/**
	 * Counting hook with the same filters as resolveLogs but no paging.
	 */
	protected abstract int resolveLogCount(String dclsName, String did, LogType logType, LogLevel logLevel, String queryString, Date beginDay, Date endDay);

	/**
	 * String-keyed public methods skip the descriptor step and reach the hooks unchanged.
	 */
	@Override
	public int getLogCount(String dclsName, String did, LogType logType,
			LogLevel logLevel, String queryString, Date beginDay, Date endDay) {
		return resolveLogCount(dclsName, did, logType, logLevel, queryString, beginDay, endDay);
	}

	@Override
	public List<LogEntity> getLogs(String dclsName, String did, LogType logType,
			LogLevel logLevel, String queryString, Date beginDay, Date endDay,
			int from, int count) {
		return resolveLogs(dclsName, did, logType, logLevel, queryString, beginDay, endDay, from, count);
	}


}
