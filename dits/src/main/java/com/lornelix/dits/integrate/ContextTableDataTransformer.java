/*
 * Checks at startup that the inherited table-data transformer is wired: afterPropertiesSet throws
 * if the descriptor registry, support class or transform reactor is null.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.DataTransformer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class ContextTableDataTransformer extends BaseTableDataTransformer implements
		DataTransformer,
		InitializingBean {

	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(getDataDescriptorRegistry());
		Assert.notNull(getSupportClass());
		Assert.notNull(getTransformReactor());
	}
}
