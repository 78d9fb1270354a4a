/*
 * Contract for managing extension packages by name: checking, removing, saving raw bytes, and
 * listing library information. It also exposes the class loader and the names of dependency jars.
 */
package com.lornelix.dits.exts;

import java.io.IOException;
import java.util.Set;

public interface ExtendsLibraryManager {

	boolean hasExtendsPackage(String packageName);

	boolean removeExtendsPackage(String packageName);

	Set<ExtendsLibraryInfomation> getExtendsLibraryInformations();

	void saveExtendsPackage(String packageName, byte[] bytes) throws IOException;

	ClassLoader getExtendsClassLoader();

	String[] getJarNamesOfDepends();

}
