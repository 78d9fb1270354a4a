package com.lornelix.dits;

/**
 * ContextConfigurableBean calls finiContext before re-running initContext.
 */
public interface ConfigurableBean {

	void finiContext();

	void initContext();

}
