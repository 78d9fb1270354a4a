/*
 * Callback that receives each mapped LDAP entry's property map and may change it in place; NOP
 * leaves it unchanged.
 */
package com.lornelix.dits.utils;

import com.lornelix.dits.message.DataProperty;

import java.util.Map;

public interface MessageDataItemResultFilter {

	public static final MessageDataItemResultFilter NOP = new MessageDataItemResultFilter() {

		@Override
		public void filter(Map<DataProperty, String> dataResult) {
			return;
		}
	};

	void filter(Map<DataProperty, String> dataResult);
}
