/*
 * Declares a no-argument callback that produces a value of type T.
 */
package com.lornelix.dits.utils;

public interface ReturnExecutionCallback<T> {
	T callback();
}
