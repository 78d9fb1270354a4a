package com.lornelix.dits;

public interface DataDescriptorRegistry<E extends DataEdgeDescriptor> extends DescriptorRegistry<E> {
	
	/**
	 * BaseRegistryDescriptorResolver uses this class as the key when a registry is added.
	 */
	public abstract Class<E> getSupportClass();
	
	public abstract E[] getDescriptors();
	
	public abstract E[] getDescriptors(DescriptorAccepter<E> accepter);
	
	public abstract E[] getDescriptors(String namespace);
	
	public abstract E[] getDescriptors(String namespace, DescriptorAccepter<E> accepter);
	
	/**
	 * RuntimeException is unchecked; the throws clause only documents it.
	 */
	public abstract E getDescriptor(String code) throws RuntimeException;
	
	public abstract E getDescriptor(Class<E> dcls, String code);
	
	public abstract int countDescriptor(String namespace);
	
	public abstract int countDescriptor(String namespace, DescriptorAccepter<E> accepter);
	
	public abstract boolean hasMessageCode(String messageCode);
	
	public abstract boolean hasMessageCode(String messageCode, DescriptorAccepter<E> accepter);
	
	public abstract boolean hasDescriptor(String code);
	
}
