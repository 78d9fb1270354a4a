package com.lornelix.dits;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

public class BaseRegistryDescriptorResolver extends AbstractDescriptorResolver {

	/**
	 * The synchronized wrapper makes each single call atomic. The initial capacity of 2 only sizes
	 * the map.
	 */
	protected Map<Class<? extends EdgeDescriptor>, DescriptorRegistry<? extends EdgeDescriptor>> classRegistryMap = Collections.synchronizedMap(new HashMap<Class<? extends EdgeDescriptor>, DescriptorRegistry<? extends EdgeDescriptor>>(
			2));

	public void addRegistry(DescriptorRegistry<? extends EdgeDescriptor> registry) {
		Assert.notNull(registry);
		// Allows one registry per supported class, so adding a second registry for the same class
		// fails this assertion.
		Assert.isTrue(!classRegistryMap.containsKey(registry.getSupportClass()));
		classRegistryMap.put(registry.getSupportClass(), registry);
	}
	
	public void removeRegistry(DescriptorRegistry<? extends EdgeDescriptor> registry) {
		Assert.notNull(registry);
		// Removes by the class the registry reports, so whichever registry is stored under that
		// class is removed, even if it is a different one.
		classRegistryMap.remove(registry.getSupportClass());
	}
	
	public void removeRegistry(Class<? extends EdgeDescriptor> clazz) {
		Assert.notNull(clazz);
		classRegistryMap.remove(clazz);
	}
	
	public void clearRegistries() {
		classRegistryMap.clear();
	}

	@Override
	public boolean hasDescriptor(Class<? extends EdgeDescriptor> dcls, String id) {
		boolean result = false;
		// An unregistered class yields false instead of an error. The registry is read once, so
		// a concurrent removal cannot slip between the check and the call.
		DescriptorRegistry<? extends EdgeDescriptor> registry = classRegistryMap.get(dcls);
		if (registry != null) {
			result = registry.hasDescriptor(id);
		}
		return result;
	}

	@Override
	public <E extends EdgeDescriptor> E getDescriptor(Class<? extends EdgeDescriptor> dcls, String id) {
		EdgeDescriptor result = null;
		DescriptorRegistry<? extends EdgeDescriptor> registry = classRegistryMap.get(dcls);
		if (registry != null) {
			result = registry.getDescriptor(id);
		}
		// Unchecked cast: the caller's E is not verified here. A mismatched type fails later, with
		// ClassCastException, where the caller assigns the value.
		return (E) result;
	}


}
