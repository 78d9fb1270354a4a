/*
 * Filter callback that decides whether a given descriptor is kept, for example in registry
 * listings and counts.
 */
package com.lornelix.dits;

/**
 * 描述符接收器
 */
public interface DescriptorAccepter<E extends EdgeDescriptor> {

	boolean accept(E descriptor);
	
}
