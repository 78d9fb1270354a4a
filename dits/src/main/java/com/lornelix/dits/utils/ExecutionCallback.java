package com.lornelix.dits.utils;

/**
 * Callback that runs a unit of work without a result.
 */
public abstract interface ExecutionCallback {
	public abstract void callback();
}
