package com.lornelix.dits.utils;

/**
 * Callback that runs a unit of work and returns its result.
 */
public abstract interface ReturnExecutionCallback<T> {
	public abstract T callback();
}
