/*
 * Resolves descriptors by class name: each string overload loads the class through the thread
 * context class loader, asserts that it implements EdgeDescriptor and delegates to the Class-based
 * overload. hasDescriptor returns false for a blank name or ID, while getDescriptor has no blank
 * check. An unknown class name becomes IllegalArgumentException in both.
 */
package com.lornelix.dits;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public abstract class AbstractDescriptorResolver implements DescriptorResolver {

	@SuppressWarnings("unchecked")
	@Override
	public boolean hasDescriptor(String dclsName, String id) {
		if(!StringUtils.hasText(dclsName) || !StringUtils.hasText(id)) {
			return false;
		}
		Class<?> dcls = null;
		try {
			dcls = ClassUtils.forName(dclsName, Thread.currentThread().getContextClassLoader());
		} catch (Exception e) {
			throw new IllegalArgumentException("("+dclsName+")"+"不是有效的类名", e);
		}
		// A class that loads but is not a descriptor fails this assertion instead of returning
		// false.
		Assert.isAssignable(EdgeDescriptor.class, dcls, "("+dclsName+")"+"不是有效描述类实现");
		return hasDescriptor((Class<? extends EdgeDescriptor>) dcls, id);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <E extends EdgeDescriptor> E getDescriptor(String dclsName, String id) {
		Class<?> dcls = null;
		try {
			dcls = ClassUtils.forName(dclsName, Thread.currentThread().getContextClassLoader());
		} catch (Exception e) {
			throw new IllegalArgumentException("("+dclsName+")"+"不是有效的类名", e);
		}
		Assert.isAssignable(EdgeDescriptor.class, dcls, "("+dclsName+")"+"不是有效描述类实现");
		return (E) getDescriptor((Class<? extends EdgeDescriptor>) dcls, id);
	}

}
