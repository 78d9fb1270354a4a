/*
 * Kinds of operation a data item can request, each tied to a fixed integer code, with lookups by
 * name or by code.
 */
package com.lornelix.dits.message;

import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 数据操作动作
 * 
 */
public enum DataAction {
	
    INSERT(1), UPDATE(2), DELETE(3), GET(0);

    private final int code;

    public int getCode() {
		return code;
	}
    
    DataAction(int code){
        this.code = code;
    }
    
    /**
     * 通过行为名称获取行为对象
     */
    public static final DataAction fromName(String actionName) {
    	// A null, empty or whitespace-only name yields null instead of throwing.
    	if(!StringUtils.hasText(actionName)) {
    		return null;
    	}
    	// Trimming and upper-casing let input such as " insert " match the constant INSERT. A name
    	// that matches no constant falls through and returns null.
    	actionName = actionName.trim().toUpperCase();
    	for(DataAction option : DataAction.values()) {
    		if(ObjectUtils.nullSafeEquals(actionName, option.name())) {
    			return option;
    		}
    	}
    	return null;
    }

    /**
     * 通过Code值获取行为
     */
    public static final DataAction fromCode(int code) {
    	// A linear scan of the four constants; GET has code 0, and an unmatched code such as 4
    	// returns null.
    	for(DataAction action : DataAction.values()) {
    		if(code == action.getCode())
    			return action;
    	}
    	return null;
    }
    
}
