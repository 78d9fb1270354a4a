package com.lornelix.dits;

public interface DataEdgeDescriptor extends EdgeDescriptor {
	
	public String getId();
	
	public String getMessageCode();

	public String getDataIdentityPrefix();
	
	/**
	 * Covariant return, so copies need no cast.
	 */
	public DataEdgeDescriptor clone();

}
