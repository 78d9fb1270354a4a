/*
 * Checks at startup that the inherited table-data message receiver has its collaborators: once
 * Spring has set the properties, afterPropertiesSet throws if the descriptor registry, data source
 * factory, message processor or transform reactor is null.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.DataIntegrateProcessor;
import com.lornelix.dits.DataReceiver;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class ContextTableDataMessageReceiver extends BaseTableDataMessageReceiver implements
		DataReceiver,
		DataIntegrateProcessor,
		InitializingBean {
	
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(getDataDescriptorRegistry());
		Assert.notNull(getDataSourceFactory());
		Assert.notNull(getMessageProcessor());
		Assert.notNull(getTransformReactor());
	}

}
