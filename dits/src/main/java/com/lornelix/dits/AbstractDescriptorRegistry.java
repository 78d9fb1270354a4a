/*
 * Implements the registry's support checks by exact class equality with getSupportClass. The
 * element overload rejects null and unwraps Spring-generated subclasses such as CGLIB proxies
 * before comparing.
 */
package com.lornelix.dits;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;

public abstract class AbstractDescriptorRegistry<E extends EdgeDescriptor> implements DescriptorRegistry<E> {
	
	@Override
	public boolean supportDescriptor(Class<?> descriptorClazz) {
		return ObjectUtils.nullSafeEquals(getSupportClass(), descriptorClazz);
	}

	@Override
	public boolean supportDescriptor(E element) {
		Assert.notNull(element);
		return supportDescriptor(ClassUtils.getUserClass(element));
	}
	
}
