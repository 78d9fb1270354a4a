/*
 * Contract for running a ReturnExecutionCallback and returning its result, listing alias
 * namespaces, and fetching a namespace's named objects.
 */
package com.lornelix.dits.exts;

import com.lornelix.dits.utils.ReturnExecutionCallback;

import java.util.Map;
import java.util.Set;

public interface ExtendsExecution {

	<T> T executeInExtends(ReturnExecutionCallback<T> callback);

	Set<String> getExtendsAliasNamespaces();

	<T> Map<String, T> getExtendsAliasObjects(String namespace);

}
