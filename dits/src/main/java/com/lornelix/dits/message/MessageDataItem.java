/*
 * A data item owned by a message entity: its action, property values and parent/child links.
 */
package com.lornelix.dits.message;

import java.util.Map;

public interface MessageDataItem extends MessageConcatenation {

	MessageEntity getOwner();
	
	DataAction getAction();
	
	Map<DataProperty, String> getValues();
	
	boolean hasValues();

	void setAction(DataAction action);
	
}
