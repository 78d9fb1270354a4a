/*
 * Combines several DescriptorDepends sources into one. It holds them in a synchronized set and
 * answers each query by walking a snapshot of that set. getDependClasses unions their classes, and
 * dependDescriptor asks the members in turn only when the descriptor's exact user class is in that
 * union. getDescriptorByDepend concatenates the descriptors of every member that claims the
 * descriptor.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.DescriptorDepends;
import com.lornelix.dits.EdgeDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;

public class BaseDescriptorDependsManager implements DescriptorDepends<EdgeDescriptor> {

	/**
	 * Set semantics drop a source added twice, using the members' own equality.
	 */
	private Set<DescriptorDepends<EdgeDescriptor>> depends = Collections.synchronizedSet(new HashSet<DescriptorDepends<EdgeDescriptor>>(5));

	public void addDescriptorDepends(DescriptorDepends<EdgeDescriptor> descs) {
		Assert.notNull(descs);
		// Blocks direct self-nesting, which would make every query recurse into itself.
		Assert.isTrue(!ObjectUtils.nullSafeEquals(this, descs), "不能添加自己。");
		depends.add(descs);
	}

	public void removeDescriptorDepends(DescriptorDepends<EdgeDescriptor> descs) {
		Assert.notNull(descs);
		depends.remove(descs);
	}

	protected void clearDescriptorDepends() {
		depends.clear();
	}

	/**
	 * The synchronized set's toArray holds its lock, so a concurrent add or remove cannot break
	 * the walks below.
	 */
	@SuppressWarnings("unchecked")
	private DescriptorDepends<EdgeDescriptor>[] dependsSnapshot() {
		return depends.toArray(new DescriptorDepends[0]);
	}

	public Set<Class<? extends EdgeDescriptor>> getDependClasses() {
		Set<Class<? extends EdgeDescriptor>> classes = new LinkedHashSet<Class<? extends EdgeDescriptor>>();
		for (DescriptorDepends<EdgeDescriptor> dep : dependsSnapshot()) {
			classes.addAll(dep.getDependClasses());
		}
		// The returned set is a read-only copy, so a later add or remove does not change it.
		return Collections.unmodifiableSet(new HashSet<Class<? extends EdgeDescriptor>>(classes));
	}

	@SuppressWarnings("unchecked")
	public boolean dependDescriptor(EdgeDescriptor descriptor) {
		boolean result = false;
		// Matching is by exact class: a descriptor whose user class is only a subclass of a listed
		// class is not considered.
		if (getDependClasses().contains(ClassUtils.getUserClass(descriptor))) {
			for (DescriptorDepends<EdgeDescriptor> dep : dependsSnapshot()) {
				// Stops at the first member that answers true; the order follows the hash set.
				result = dep.dependDescriptor(descriptor);
				if (result)
					break;
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public EdgeDescriptor[] getDescriptorByDepend(EdgeDescriptor descriptor) {
		EdgeDescriptor[] returnArray = new EdgeDescriptor[0];
		// Returns an empty array when no member depends on the descriptor; duplicates coming from
		// different members are kept.
		if (dependDescriptor(descriptor)) {
			List<EdgeDescriptor> returnList = new LinkedList<EdgeDescriptor>();
			for (DescriptorDepends<EdgeDescriptor> dep : dependsSnapshot()) {
				if (dep.dependDescriptor(descriptor))
					returnList.addAll(Arrays.asList(dep.getDescriptorByDepend(descriptor)));
			}
			returnArray = returnList.toArray(returnArray);
		}
		return returnArray;
	}

}
