package com.lornelix.dits;

import com.lornelix.dits.message.DataAction;

import java.util.Date;

/**
 * A change log is itself a DataEdgeDescriptor and can be passed wherever one is expected.
 */
public interface DataChangeLog extends DataEdgeDescriptor{

	String getId();
	
	Class<? extends DataEdgeDescriptor> getDescriptorClass();
	
	String getDescriptorIdentity();
	
	String getDataIdentity();
	
	DataAction getDataAction();
	
	String getNamespace();
	
	Date getRecordedTime();
	
}
