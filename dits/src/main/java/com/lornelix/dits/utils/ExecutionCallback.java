package com.lornelix.dits.utils;

/**
 * Callback that runs a unit of work without a result.
 */
public interface ExecutionCallback {
	void callback();
}
