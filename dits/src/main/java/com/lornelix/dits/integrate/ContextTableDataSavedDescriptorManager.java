/*
 * Manages BaseTableDataEdgeDescriptor entries on top of the configurable table descriptor manager
 * by filling in its hooks. Adding a descriptor settles its transform-script path, writes the
 * script out and returns the descriptor's fields as string properties. Loading a configured
 * descriptor reads its script back in, and removal needs no extra step. The identifier the manager
 * hands over becomes the descriptor id.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.DataDescriptorManager;
import com.lornelix.dits.log.Log;

import java.io.IOException;
import java.util.Properties;

import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.StringUtils;

public class ContextTableDataSavedDescriptorManager extends
		ConfigurableTableDataDescriptorManager<BaseTableDataEdgeDescriptor> implements
		ConfigurableBean,
		TableDataSavedDescriptorManager,
		TableDataDescriptorRegistry<BaseTableDataEdgeDescriptor>,
		DataDescriptorManager<BaseTableDataEdgeDescriptor>,
		ApplicationContextAware,
		ApplicationListener<ApplicationEvent> {

	@Override
	public Class<BaseTableDataEdgeDescriptor> getSupportClass() {
		return BaseTableDataEdgeDescriptor.class;
	}

	@Override
	protected void beforeRemoveDescriptor(BaseTableDataEdgeDescriptor descriptor) {
		return;
	}

	@Override
	protected void setupDescriptorIdentifier(BaseTableDataEdgeDescriptor descriptor, String id) {
		descriptor.setId(id);

	}

	/**
	 * Runs under the manager's lock, so path resolution, script saving and property capture happen
	 * as one step. Every getter used below must return non-null, because Properties rejects a null
	 * value with a NullPointerException.
	 */
	@Override
	protected Properties beforeAddDescriptor(BaseTableDataEdgeDescriptor descriptor) {
		Properties beanProps = null;
		synchronized (this) {
			// The path is settled first so that the saved script file and the transformScriptPath
			// property name the same file.
			descriptor.setTransformScriptPath(resolveDescriptorScriptRelativeFileName(descriptor));
			try {
				saveTransformScriptContext(descriptor);
			} catch (IOException e) {
				// The checked IOException is rethrown unchecked, so the add fails and no
				// properties are returned.
				throw new IllegalStateException(e.getMessage(), e);
			}
			beanProps = new Properties();
			beanProps.setProperty("dataSourceName", descriptor.getDataSourceName());
			beanProps.setProperty("schemaName", descriptor.getSchemaName());
			beanProps.setProperty("tableName", descriptor.getTableName());
			beanProps.setProperty("keyFields", descriptor.getKeyFields());
			beanProps.setProperty("messageCode", descriptor.getMessageCode());
			beanProps.setProperty("transformScriptPath", descriptor.getTransformScriptPath());
			beanProps.setProperty("conversion", Boolean.toString(descriptor.isConversion()));
			beanProps.setProperty("title", descriptor.getTitle());
			beanProps.setProperty("description", descriptor.getDescription());
			beanProps.setProperty("ordinal", Integer.valueOf(descriptor.getOrdinal()).toString());
		}
		return beanProps;
	}

	/**
	 * A missing or unreadable script is fatal only for a descriptor that converts data; any other
	 * descriptor loads with an empty script.
	 */
	@Override
	protected void beforeLoadConfiguredDescriptor(BaseTableDataEdgeDescriptor descriptor) {
		try {
			descriptor.setTransformScript(loadTransformScriptContent(descriptor));
		} catch (IOException e) {
			if (descriptor.isConversion()) {
				String errMsg = String.format("加载(%s)的转换脚本失败: %s", descriptor.toString(), e.getMessage());
				Log.error(errMsg, e);
				throw new IllegalStateException(errMsg, e);
			} else {
				descriptor.setTransformScript("");
			}
		}
	}

	/**
	 * An explicit path on the descriptor wins; only a blank one falls back to the inherited
	 * default name.
	 */
	@Override
	protected String resolveDescriptorScriptRelativeFileName(BaseTableDataEdgeDescriptor descriptor) {
		return StringUtils.hasText(descriptor.getTransformScriptPath()) ? descriptor.getTransformScriptPath()
				: super.resolveDescriptorScriptRelativeFileName(descriptor);
	}
}
