/*
 * Serializable view of parent and child message entities linked to an item.
 */
package com.lornelix.dits.message;

import java.io.Serializable;

public interface MessageConcatenation extends Serializable {

	boolean hasParents();
	
	MessageEntity[] getParents();
	
	boolean hasChilds();
	
	MessageEntity[] getChilds();
	
}
