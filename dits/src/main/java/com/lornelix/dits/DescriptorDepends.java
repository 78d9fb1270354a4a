/*
 * Declares which descriptor classes a descriptor type depends on, and looks up its own descriptors
 * linked to a given descriptor.
 */
package com.lornelix.dits;

import java.util.Set;

/**
 * 描述符依赖接口
 * 如果描述符之间存在依赖关系，则通过此依赖关系获取依赖项
 *
 */
public interface DescriptorDepends<E extends EdgeDescriptor> {
	
	Set<Class<? extends EdgeDescriptor>> getDependClasses();
	
	boolean dependDescriptor(EdgeDescriptor descriptor);
	
	E[] getDescriptorByDepend(EdgeDescriptor descriptor);
	
}
