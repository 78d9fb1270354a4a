package com.lornelix.dits;

/**
 * 全局DITS广播描述对象
 */
public interface BroadcastIntegrateDescriptor extends IntegrateDescriptor {

	/**
	 * Descriptor class this broadcast carries.
	 */
	Class<? extends DataEdgeDescriptor> getDataClass();
	
	/**
	 * Covariant return, so copies need no cast.
	 */
	BroadcastIntegrateDescriptor clone();

}
