/*
 * Extends the LDAP descriptor registry with management: checking, adding, modifying and removing
 * descriptors by instance or identity, and listing them all or by message code. The four-key
 * lookup repeats the registry's signature.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.DataDescriptorManager;
import com.lornelix.dits.LdapDataEdgeDescriptor;

public interface LdapDataDescriptorManager<E extends LdapDataEdgeDescriptor> extends DataDescriptorManager<E>,
		LdapDataDescriptorRegistry<E> {

	public boolean hasDescriptor(E rbean);

	public E addDescriptor(E rbean) throws java.lang.RuntimeException;

	public E removeDescriptor(E rbean);

	public E modifyDescriptor(E rbean);

	public Class<E> getSupportClass();
	
	public E[] getDescriptors();

	public E[] getDescriptors(String messageCode);

	public E getDescriptor(String identity) throws java.lang.RuntimeException;
	
	public boolean hasDescriptor(String identity);

	public E removeDescriptor(String identity);

	public E getDescriptor(String ldapContextId, String entityParentDN, String entityPropertyId, String messageCode);

}
