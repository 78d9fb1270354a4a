/*
 * Lets text-based property binding turn a numeric code string into a MonitorStatus; non-numeric
 * text makes Integer.parseInt throw NumberFormatException.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.MonitorStatus;

import java.beans.PropertyEditorSupport;

/**
 * MonitorStatus enum 属性编辑器
 */
public class MonitorStatusEditorSupport extends PropertyEditorSupport {

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		setValue(MonitorStatus.fromCode(Integer.parseInt(text)));
	}
	
}
