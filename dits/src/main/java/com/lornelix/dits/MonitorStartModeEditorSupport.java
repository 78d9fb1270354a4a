/*
 * Property editor that turns text such as "2" into MANUAL; an unknown code sets null, and text
 * that is not a number throws NumberFormatException.
 */
package com.lornelix.dits;

import java.beans.PropertyEditorSupport;

public class MonitorStartModeEditorSupport extends PropertyEditorSupport {

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		setValue(MonitorStartMode.fromCode(Integer.parseInt(text)));
	}

}
