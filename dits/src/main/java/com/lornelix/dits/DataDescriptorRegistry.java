package com.lornelix.dits;

public interface DataDescriptorRegistry<E extends DataEdgeDescriptor> extends DescriptorRegistry<E> {
	
	/**
	 * BaseRegistryDescriptorResolver keys and removes registries by this value, so a return value
	 * that changed would strand the map entry.
	 */
	public abstract Class<E> getSupportClass();
	
	public abstract E[] getDescriptors();
	
	public abstract E[] getDescriptors(DescriptorAccepter<E> accepter);
	
	public abstract E[] getDescriptors(String messageCode);
	
	public abstract E[] getDescriptors(String messageCode, DescriptorAccepter<E> accepter);
	
	public abstract E getDescriptor(String id) throws RuntimeException;
	
	/**
	 * Takes the descriptor class explicitly as well as the id, unlike the id-only overload above.
	 */
	public abstract E getDescriptor(Class<E> dcls, String id);
	
	public abstract int countDescriptor(String messageCode);
	
	public abstract int countDescriptor(String messageCode, DescriptorAccepter<E> accepter);
	
	public abstract boolean hasMessageCode(String messageCode);
	
	public abstract boolean hasMessageCode(String messageCode, DescriptorAccepter<E> accepter);
	
	public abstract boolean hasDescriptor(String id);
	
}
