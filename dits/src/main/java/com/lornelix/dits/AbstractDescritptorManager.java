/*
 * Holds descriptors in a synchronized map keyed by the identifier a subclass derives from each
 * descriptor. Readers get clones: getDescriptor and the bulk getters copy each stored instance,
 * and bulk results are sorted by ordinal into an array of the support class. Writers lock the
 * manager instance, while iteration locks the map itself, as synchronizedMap requires for walking
 * its views.
 */
package com.lornelix.dits;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

@SuppressWarnings("unchecked")
public abstract class AbstractDescritptorManager<E extends EdgeDescriptor> extends AbstractDescriptorRegistry<E> implements DescriptorManager<E> {

	/**
	 * Starts with capacity 5. Replacing it through setDescriptorIdsMap discards the current
	 * entries, and the getters then lock whichever map is installed.
	 */
	private Map<String, E> descriptorIdsMap = Collections.synchronizedMap(new HashMap<String, E>(5));
	
	protected Map<String, E> getDescriptorMap() {
		return descriptorIdsMap;
	}
	
	protected void setDescriptorIdsMap(Map<String, E> descriptorIdsMap) {
		this.descriptorIdsMap = descriptorIdsMap;
	}

	public E[] getDescriptors() {
		List<E> returnList = new LinkedList<E>();
		
		// The map's own lock keeps adds and removes out while its view is walked.
		synchronized(descriptorIdsMap) {
			for(E descriptor : descriptorIdsMap.values()) {
				returnList.add((E) descriptor.clone());
			}
		}
		// Sorts ascending by ordinal, so ordinals 3, 1, 2 come out as 1, 2, 3; the sort is stable,
		// so equal ordinals keep their iteration order.
		Collections.sort(returnList, new Comparator<E>() {
			public int compare(E o1, E o2) {
				return o1.getOrdinal() - o2.getOrdinal();
			}
		});
		
		E[] returnArray = (E[]) Array.newInstance(getSupportClass(), 0);
		return returnList.toArray(returnArray);
	}
	
	public E[] getDescriptors(DescriptorAccepter<E> accepter) {
		if(accepter == null) {
			return getDescriptors();
		}
		List<E> returnList = new LinkedList<E>();
		
		synchronized(descriptorIdsMap) {
			for(E descriptor : descriptorIdsMap.values()) {
				// The accepter sees the stored instance, not a copy, and runs while the map lock
				// is held.
				if(accepter.accept(descriptor)){
					returnList.add((E) descriptor.clone());
				}
			}
		}
		Collections.sort(returnList, new Comparator<E>() {
			public int compare(E o1, E o2) {
				return o1.getOrdinal() - o2.getOrdinal();
			}
		});
		
		E[] returnArray = (E[]) Array.newInstance(getSupportClass(), 0);
		return returnList.toArray(returnArray);
	}

	protected abstract String resolveDescriptorIdentifier(E descriptor);

	@Override
	public E addDescriptor(E element) {
		Assert.notNull(element);
		synchronized(this) {
			String id = resolveDescriptorIdentifier(element);
			// A duplicate identifier fails with IllegalArgumentException instead of replacing the
			// entry.
			Assert.isTrue(!hasDescriptor(id));
			// Stores the given object itself; cloning is left to callers such as the configurable
			// manager.
			descriptorIdsMap.put(id, element);
		}
		return element;
	}

	@Override
	public E removeDescriptor(E element) {
		Assert.notNull(element);
		return removeDescriptor(resolveDescriptorIdentifier(element));
	}

	@Override
	public E modifyDescriptor(E element) {
		Assert.notNull(element);
		synchronized(this) {
			// Remove then add under one lock; if the element was absent, the remove does nothing
			// and the call acts as a plain add.
			removeDescriptor(element);
			return addDescriptor(element);
		}
	}

	@Override
	public E getDescriptor(E element) {
		return getDescriptor(resolveDescriptorIdentifier(element));
	}

	@Override
	public boolean hasDescriptor(E element) {
		Assert.notNull(element);
		return descriptorIdsMap.containsKey(resolveDescriptorIdentifier(element));
	}
	
	@Override
	public E getDescriptor(String id) {
		E descriptor = descriptorIdsMap.get(id);
		// An unknown ID fails with IllegalArgumentException rather than returning null, so call
		// hasDescriptor first when absence is expected.
		Assert.isTrue(descriptor != null, String.format("找不到id=%s的描述符", id));
		return (E) descriptor.clone();
	}
	
	@Override
	public boolean hasDescriptor(String id) {
		return descriptorIdsMap.containsKey(id);
	}
	
	@Override
	public E removeDescriptor(String id) {
		synchronized(this) {
			// Returns the removed stored instance, or null when the ID is absent.
			return descriptorIdsMap.remove(id);
		}
	}
	
	@Override
	public int countDescriptor() {
		return descriptorIdsMap.size();
	}
	
	@Override
	public int countDescriptor(DescriptorAccepter<E> accepter) {
		// A null accepter counts every descriptor; otherwise counting runs under the map lock.
		if(accepter == null) {
			return countDescriptor();
		}
		int result = 0;
		synchronized(descriptorIdsMap) {
			for(E descriptor : descriptorIdsMap.values()) {
				if(accepter.accept(descriptor)){
					result ++;
				}
			}
		}
		return result;
	}
	
}
