/*
 * Turns every removal overload into one call to the abstract seven-argument doRemoveLog, which
 * takes class name, id, type, level, start date, end date and query string. Each overload passes
 * null for the filters it does not take, and the subclass decides how a null filter is treated.
 * Calls pass through up to three layers: the five-argument doRemoveLog adds a null descriptor, the
 * six-argument one turns an EdgeDescriptor into a class name and id, and the abstract one does the
 * removal. "Before" dates fill the end-date slot, "After" dates fill the start-date slot, and
 * "Between" fills both.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.EdgeDescriptor;

import java.util.Date;

import org.springframework.util.ClassUtils;

/**
 * Subclasses implement only the seven-argument doRemoveLog; every public overload below ends
 * there.
 */
public abstract class AbstractLogManager implements LogManager {

	/**
	 * Only the level is set, so removeLog(WARN) becomes doRemoveLog(null, WARN, null, null, null)
	 * and then reaches the abstract hook with null class name and id.
	 */
	@Override
	public void removeLog(LogLevel level) {
		doRemoveLog(null, level, null, null, null);
	}

	/**
	 * The type goes into the first slot and every other filter stays null.
	 */
	@Override
	public void removeLog(LogType type) {
		doRemoveLog(type, null, null, null, null);
	}

	@Override
	public void removeLog(LogType logType, LogLevel level) {
		doRemoveLog(logType, level, null, null, null);
	}

	/**
	 * The cut-off date goes into the endDate slot and startDate stays null, so only an upper bound
	 * reaches the hook.
	 */
	@Override
	public void removeLogBefore(Date beforeDate) {
		doRemoveLog(null, null, null, beforeDate, null);
	}

	@Override
	public void removeLogBefore(LogType type, Date beforeDate) {
		doRemoveLog(type, null, null, beforeDate, null);
	}

	@Override
	public void removeLogBefore(LogType type, LogLevel level, Date beforeDate) {
		doRemoveLog(type, level, null, beforeDate, null);
	}

	@Override
	public void removeLogBefore(LogLevel level, Date beforeDate) {
		doRemoveLog(null, level, null, beforeDate, null);
	}

	/**
	 * The cut-off date goes into the startDate slot and endDate stays null, so only a lower bound
	 * reaches the hook.
	 */
	@Override
	public void removeLogAfter(Date afterDate) {
		doRemoveLog(null, null, afterDate, null, null);
	}

	@Override
	public void removeLogAfter(LogType type, Date afterDate) {
		doRemoveLog(type, null, afterDate, null, null);
	}

	@Override
	public void removeLogAfter(LogLevel level, Date afterDate) {
		doRemoveLog(null, level, afterDate, null, null);
	}

	@Override
	public void removeLogAfter(LogType type, LogLevel level, Date afterDate) {
		doRemoveLog(type, level, afterDate, null, null);
	}

	/**
	 * startDate and endDate are passed in that order and are not compared, so a reversed pair
	 * reaches the hook unchanged.
	 */
	@Override
	public void removeLogBetween(Date startDate, Date endDate) {
		doRemoveLog(null, null, startDate, endDate, null);
	}

	@Override
	public void removeLogBetween(LogType type, Date startDate, Date endDate) {
		doRemoveLog(type, null, startDate, endDate, null);
	}

	@Override
	public void removeLogBetween(LogLevel level, Date startDate, Date endDate) {
		doRemoveLog(null, level, startDate, endDate, null);
	}

	@Override
	public void removeLogBetween(LogType type, LogLevel level, Date startDate, Date endDate) {
		doRemoveLog(type, level, startDate, endDate, null);
	}

	/**
	 * From here through removeLogBetween the query overloads repeat the date mapping above, with
	 * the query text in the last slot.
	 */
	@Override
	public void removeLog(LogLevel level, String queryString) {
		doRemoveLog(null, level, null, null, queryString);
	}

	@Override
	public void removeLog(LogType type, String queryString) {
		doRemoveLog(type, null, null, null, queryString);
	}

	@Override
	public void removeLog(LogType logType, LogLevel level, String queryString) {
		doRemoveLog(logType, level, null, null, queryString);
	}

	/**
	 * As with the version without a query, the before date is sent as endDate.
	 */
	@Override
	public void removeLogBefore(Date beforeDate, String queryString) {
		doRemoveLog(null, null, null, beforeDate, queryString);
	}

	@Override
	public void removeLogBefore(LogType type, Date beforeDate, String queryString) {
		doRemoveLog(type, null, null, beforeDate, queryString);
	}

	@Override
	public void removeLogBefore(LogType type, LogLevel level, Date beforeDate, String queryString) {
		doRemoveLog(type, level, null, beforeDate, queryString);
	}

	@Override
	public void removeLogBefore(LogLevel level, Date beforeDate, String queryString) {
		doRemoveLog(null, level, null, beforeDate, queryString);
	}

	/**
	 * The after date is sent as startDate.
	 */
	@Override
	public void removeLogAfter(Date afterDate, String queryString) {
		doRemoveLog(null, null, afterDate, null, queryString);
	}

	@Override
	public void removeLogAfter(LogType type, Date afterDate, String queryString) {
		doRemoveLog(type, null, afterDate, null, queryString);
	}

	@Override
	public void removeLogAfter(LogLevel level, Date afterDate, String queryString) {
		doRemoveLog(null, level, afterDate, null, queryString);
	}

	@Override
	public void removeLogAfter(LogType type, LogLevel level, Date afterDate, String queryString) {
		doRemoveLog(type, level, afterDate, null, queryString);
	}

	@Override
	public void removeLogBetween(Date startDate, Date endDate, String queryString) {
		doRemoveLog(null, null, startDate, endDate, queryString);
	}

	@Override
	public void removeLogBetween(LogType type, Date startDate, Date endDate, String queryString) {
		doRemoveLog(type, null, startDate, endDate, queryString);
	}

	@Override
	public void removeLogBetween(LogLevel level, Date startDate, Date endDate, String queryString) {
		doRemoveLog(null, level, startDate, endDate, queryString);
	}

	@Override
	public void removeLogBetween(LogType type, LogLevel level, Date startDate, Date endDate, String queryString) {
		doRemoveLog(type, level, startDate, endDate, queryString);
	}
	
	/**
	 * Descriptor overloads call the six-argument doRemoveLog, whose order is descriptor, type,
	 * level, start, end, query; a misplaced null here silently drops or shifts a filter.
	 */
	@Override
	public void removeLog(EdgeDescriptor descriptor) {
		doRemoveLog(descriptor, null, null, null, null, null);		
	}

	@Override
	public void removeLog(EdgeDescriptor descriptor, LogLevel level) {
		doRemoveLog(descriptor, null, level, null, null, null);
	}
	
	@Override
	public void removeLog(EdgeDescriptor descriptor, LogLevel level, String queryString){
		doRemoveLog(descriptor, null,level, null, null, queryString);
	}

	@Override
	public void removeLog(EdgeDescriptor descriptor, LogType type) {
		doRemoveLog(descriptor, type, null, null, null, null);
	}
	
	@Override
	public void removeLog(EdgeDescriptor descriptor, LogType type, String queryString){
		doRemoveLog(descriptor, type, null, null, null, queryString);
	}

	@Override
	public void removeLog(EdgeDescriptor descriptor, LogType logType,
			LogLevel level, String queryString) {
		doRemoveLog(descriptor, logType, level, null, null, queryString);
	}

	/**
	 * The before date sits in the fifth slot, which is the end bound, with the start bound null.
	 */
	@Override
	public void removeLogBefore(EdgeDescriptor descriptor, Date beforeDate) {
		doRemoveLog(descriptor, null, null, null, beforeDate, null);
	}
	@Override
	public void removeLogBefore(EdgeDescriptor descriptor, Date beforeDate, String queryString){
		doRemoveLog(descriptor, null,null, null, beforeDate, queryString);
	}

	@Override
	public void removeLogBefore(EdgeDescriptor descriptor, LogType type, Date beforeDate) {
		doRemoveLog(descriptor, type, null, null, beforeDate, null);
	}
	@Override
	public void removeLogBefore(EdgeDescriptor descriptor, LogType type, Date beforeDate, String queryString){
		doRemoveLog(descriptor, type, null, null, beforeDate, queryString);		
	}
	@Override
	public void removeLogBefore(EdgeDescriptor descriptor, LogType type, LogLevel level, Date beforeDate) {
		doRemoveLog(descriptor, type, level, null, beforeDate, null);
	}
	@Override
	public void removeLogBefore(EdgeDescriptor descriptor, LogType type,
			LogLevel level, Date beforeDate, String queryString) {
		doRemoveLog(descriptor, type, level, null, beforeDate, queryString);		
	}

	@Override
	public void removeLogBefore(EdgeDescriptor descriptor, LogLevel level, Date beforeDate) {
		doRemoveLog(descriptor, null, level, null, beforeDate, null);
	}
	@Override
	public void removeLogBefore(EdgeDescriptor descriptor, LogLevel level,
			Date beforeDate, String queryString) {
		doRemoveLog(descriptor, null, level, null, beforeDate, queryString);
	}

	/**
	 * The after date sits in the fourth slot, which is the start bound, with the end bound null.
	 */
	@Override
	public void removeLogAfter(EdgeDescriptor descriptor, Date afterDate) {
		doRemoveLog(descriptor, null, null, afterDate, null, null);
	}
	@Override
	public void removeLogAfter(EdgeDescriptor descriptor, Date afterDate, String queryString) {
		doRemoveLog(descriptor, null, null, afterDate, null, queryString);
	}
	@Override
	public void removeLogAfter(EdgeDescriptor descriptor, LogType type, Date afterDate) {
		doRemoveLog(descriptor, type, null, afterDate, null, null);
	}
	@Override
	public void removeLogAfter(EdgeDescriptor descriptor, LogType type, Date afterDate, String queryString) {
		doRemoveLog(descriptor, type, null, afterDate, null, queryString);		
	}
	
	@Override
	public void removeLogAfter(EdgeDescriptor descriptor, LogLevel level, Date afterDate) {
		doRemoveLog(descriptor, null, level, afterDate, null, null);		
	}
	@Override
	public void removeLogAfter(EdgeDescriptor descriptor, LogLevel level,
			Date afterDate, String queryString) {
		doRemoveLog(descriptor, null, level, afterDate, null, queryString);
	}

	@Override
	public void removeLogAfter(EdgeDescriptor descriptor, LogType type, LogLevel level, Date afterDate) {
		doRemoveLog(descriptor, type, level, afterDate, null, null);
	}
	@Override
	public void removeLogAfter(EdgeDescriptor descriptor, LogType type,
			LogLevel level, Date afterDate, String queryString) {
		doRemoveLog(descriptor, type, level, afterDate, null, queryString);
	}

	/**
	 * Both bounds are filled here, start in the fourth slot and end in the fifth.
	 */
	@Override
	public void removeLogBetween(EdgeDescriptor descriptor, Date startDate, Date endDate) {
		doRemoveLog(descriptor, null, null, startDate, endDate, null);
	}
	@Override
	public void removeLogBetween(EdgeDescriptor descriptor, Date startDate,
			Date endDate, String queryString) {
		doRemoveLog(descriptor, null, null, startDate, endDate, queryString);
	}

	
	@Override
	public void removeLogBetween(EdgeDescriptor descriptor, LogType type, Date startDate, Date endDate) {
		doRemoveLog(descriptor, type, null, startDate, endDate, null);
	}
	
	@Override
	public void removeLogBetween(EdgeDescriptor descriptor, LogType type, Date startDate,
			Date endDate, String queryString) {
		doRemoveLog(descriptor, type, null, startDate, endDate, queryString);
	}

	@Override
	public void removeLogBetween(EdgeDescriptor descriptor, LogLevel level, Date startDate, Date endDate) {
		doRemoveLog(descriptor, null, level, startDate, endDate, null);
	}
	
	@Override
	public void removeLogBetween(EdgeDescriptor descriptor, LogLevel level, Date startDate,
			Date endDate, String queryString) {
		doRemoveLog(descriptor, null, level, startDate, endDate, queryString);
	}

	@Override
	public void removeLogBetween(EdgeDescriptor descriptor, LogType type, LogLevel level, Date startDate, Date endDate) {
		doRemoveLog(descriptor, type, level, startDate, endDate, null);
	}
	@Override
	public void removeLogBetween(EdgeDescriptor descriptor, LogType type,
			LogLevel level, Date startDate, Date endDate, String queryString) {
		doRemoveLog(descriptor, type, level, startDate, endDate, queryString);
	}

	/**
	 * Sends calls without a descriptor to the six-argument form. The cast names which overload is
	 * meant, and because the descriptor is null the class name and id reaching the hook are both
	 * null.
	 */
	protected void doRemoveLog(LogType type,
			LogLevel level, Date startDate, Date endDate, String queryString){
		doRemoveLog((EdgeDescriptor)null, type, level, startDate, endDate, queryString);
	}

	/**
	 * String-keyed overloads skip descriptor conversion and pass the class name and id straight to
	 * the abstract hook.
	 */
	@Override
	public void removeLog(String dclsName, String did) {
		doRemoveLog(dclsName, did, null, null, null, null, null);
	}

	@Override
	public void removeLog(String dclsName, String did, LogLevel level,
			String queryString) {
		doRemoveLog(dclsName, did, null, level, null, null, queryString);
	}

	@Override
	public void removeLog(String dclsName, String did, LogType type,
			String queryString) {
		doRemoveLog(dclsName, did, type, null, null, null, queryString);
	}

	/**
	 * The before date is placed in the end slot of the hook, matching the descriptor-based
	 * removeLogBefore.
	 */
	@Override
	public void removeLogBefore(String dclsName, String did, LogLevel level,
			Date beforeDate, String queryString) {
		doRemoveLog(dclsName, did, null, level, null, beforeDate, queryString);
	}

	/**
	 * The after date is placed in the start slot with the end slot null.
	 */
	@Override
	public void removeLogAfter(String dclsName, String did, LogType type,
			LogLevel level, Date afterDate, String queryString) {
		doRemoveLog(dclsName, did, type, level, afterDate, null, queryString);
	}

	@Override
	public void removeLogBetween(String dclsName, String did, LogType type,
			LogLevel level, Date startDate, Date endDate, String queryString) {
		doRemoveLog(dclsName, did, type, level, startDate, endDate, queryString);
	}
	
	/**
	 * Converts a descriptor into the class-name and id pair the abstract hook works with.
	 */
	protected void doRemoveLog(EdgeDescriptor descriptor, LogType type,
			LogLevel level, Date startDate, Date endDate, String queryString){
		String dclsName = null;
		String did = null;
		if(descriptor != null){
			// ClassUtils.getUserClass returns the superclass for a CGLIB-generated subclass, so a
			// proxied descriptor is stored under its declared class name and not the generated
			// one.
			dclsName = ClassUtils.getUserClass(descriptor).getName();
			did = descriptor.getId();
		}
		// When descriptor is null both dclsName and did stay null, so the hook gets no class or id
		// restriction from this path.
		doRemoveLog(dclsName, did, type, level, startDate, endDate, queryString);
	}
	
	/**
	 * Single point of removal. Every argument may be null; startDate comes from After and Between
	 * calls, endDate from Before and Between calls, and their inclusiveness is set by the
	 * implementation.
	 */
	protected abstract void doRemoveLog(String dclsName, String did, LogType type,
			LogLevel level, Date startDate, Date endDate, String queryString);
	
}
