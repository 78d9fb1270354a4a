package com.lornelix.dits.integrate;

import com.lornelix.dits.DataDescriptorRegistry;
import com.lornelix.dits.DescriptorAccepter;
import com.lornelix.dits.LdapDataEdgeDescriptor;

/**
 * Lookups key on LDAP context, parent DN and property id. A message code selects a single
 * descriptor, and an accepter filters the matches.
 */
public interface LdapDataDescriptorRegistry<E extends LdapDataEdgeDescriptor> extends DataDescriptorRegistry<E> {
		
	public E getDescriptor(String ldapContextId, String entityParentDN, String entityPropertyId, String messageCode);

	public E[] getDescriptors(String ldapContextId, String entityParentDN, String entityPropertyId);
	
	public E[] getDescriptors(String ldapContextId, String entityParentDN, String entityPropertyId, DescriptorAccepter<E> accepter);

	public int countDescriptor(String ldapContextId, String entityParentDN, String entityPropertyId);
	
	public int countDescriptor(String ldapContextId, String entityParentDN, String entityPropertyId, DescriptorAccepter<E> accepter);
	
}
