/*
 * Carries an extension library's name and the specification and implementation titles, versions,
 * vendors and URL. Nothing here fills in or validates the fields, so unset ones read back as null.
 * Equality and hashing use only the name.
 */
package com.lornelix.dits.exts;

import java.io.Serializable;

import org.springframework.util.ObjectUtils;

/**
 * 扩展包信息：扩展包名称及其MANIFEST.MF中的规范与实现信息，按名称相等
 */
@SuppressWarnings("serial")
public class ExtendsLibraryInfomation implements Serializable {

	private String name;

	private String specificationTitle;

	private String specificationVersion;

	private String specificationVendor;

	private String implementationTitle;

	private String implementationVersion;

	private String implementationVendor;

	/**
	 * Held as plain text; nothing here parses it into a URL.
	 */
	private String implementationURL;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSpecificationTitle() {
		return specificationTitle;
	}

	public void setSpecificationTitle(String specificationTitle) {
		this.specificationTitle = specificationTitle;
	}

	public String getSpecificationVersion() {
		return specificationVersion;
	}

	public void setSpecificationVersion(String specificationVersion) {
		this.specificationVersion = specificationVersion;
	}

	public String getSpecificationVendor() {
		return specificationVendor;
	}

	public void setSpecificationVendor(String specificationVendor) {
		this.specificationVendor = specificationVendor;
	}

	public String getImplementationTitle() {
		return implementationTitle;
	}

	public void setImplementationTitle(String implementationTitle) {
		this.implementationTitle = implementationTitle;
	}

	public String getImplementationVersion() {
		return implementationVersion;
	}

	public void setImplementationVersion(String implementationVersion) {
		this.implementationVersion = implementationVersion;
	}

	public String getImplementationVendor() {
		return implementationVendor;
	}

	public void setImplementationVendor(String implementationVendor) {
		this.implementationVendor = implementationVendor;
	}

	public String getImplementationURL() {
		return implementationURL;
	}

	public void setImplementationURL(String implementationURL) {
		this.implementationURL = implementationURL;
	}

	@Override
	public boolean equals(Object obj) {
		// Two entries with the same name but different versions are equal, so a set or map keyed
		// by these keeps just one per name; two null names also compare equal.
		return obj instanceof ExtendsLibraryInfomation && ObjectUtils.nullSafeEquals(name, ((ExtendsLibraryInfomation) obj).name);
	}

	@Override
	public int hashCode() {
		// Hashes only the name to stay consistent with equals; a null name hashes to 0.
		return ObjectUtils.nullSafeHashCode(name);
	}

	@Override
	public String toString() {
		// Shows the implementation title and version, not the specification ones; unset values
		// print as null.
		return "扩展包 [name=" + name + ", title=" + implementationTitle + ", version=" + implementationVersion + "]";
	}
}
