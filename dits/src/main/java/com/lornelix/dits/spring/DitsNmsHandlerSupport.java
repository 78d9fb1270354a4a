/*
 * Spring XML namespace handler; its init registers no element parsers, so the namespace defines
 * none.
 */
package com.lornelix.dits.spring;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * 描述:DITS数据交换Java版NameSpace
 * 
 * 
 */
public class DitsNmsHandlerSupport extends NamespaceHandlerSupport {

	public void init() {
	}

}
