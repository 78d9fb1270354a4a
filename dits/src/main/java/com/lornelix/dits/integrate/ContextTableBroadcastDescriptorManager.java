/*
 * Manages table-broadcast descriptors and keeps the database triggers that monitor each watched
 * table in step with them. Adding a descriptor settles its script path and trigger names and saves
 * its transform script. Only the first descriptor for a data source, schema and table deploys
 * insert, update and delete triggers; later ones copy the first one's trigger names and flags.
 * Before removal, the triggers are dropped when no other descriptor for the table is counted.
 * Trigger SQL comes from a DsmSQLProvider chosen per DataSource and runs through
 * DbUtils.executeInTransaction, and initContext requires the data source factory to be set.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.DataDescriptorManager;
import com.lornelix.dits.dsm.DataSourceFactory;
import com.lornelix.dits.dsm.DataSourceManager;
import com.lornelix.dits.dsm.DefaultDsmSQLProviderFactory;
import com.lornelix.dits.dsm.DsmSQLProvider;
import com.lornelix.dits.dsm.DsmSQLProviderFactory;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.utils.DbUtils;
import com.lornelix.dits.utils.ExecutionCallback;
import com.lornelix.dits.utils.JdbcTemplate;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class ContextTableBroadcastDescriptorManager extends
		ConfigurableTableDataDescriptorManager<TableBroadcastEdgeDescriptor>
		implements TableBroadcastDescriptorManager, TableDataDescriptorRegistry<TableBroadcastEdgeDescriptor>,
		DataDescriptorManager<TableBroadcastEdgeDescriptor>, ConfigurableBean, ApplicationContextAware, ApplicationListener<ApplicationEvent> {

	/**
	 * Supplies the DsmSQLProvider for a given DataSource whenever triggers are built or dropped.
	 */
	private DsmSQLProviderFactory dsmSQLProviderFactory = DefaultDsmSQLProviderFactory.get();
	
	/**
	 * Passed, together with monitorLogNS, to every create and drop request sent to the SQL
	 * provider.
	 */
	private String monitorLogTable = "DITS.DATA_MONITOR_LOG";
	
	private String monitorLogNS = "DITS.NSM";

	public ContextTableBroadcastDescriptorManager() {
		super();
	}
	
	public ContextTableBroadcastDescriptorManager(String contextConfigLocation, String transformScriptDirectoryLocation,
			String descriptorIdPrefix) {
		super(contextConfigLocation, transformScriptDirectoryLocation, descriptorIdPrefix);
	}

	public ContextTableBroadcastDescriptorManager(String contextConfigLocation, String transformScriptDirectoryLocation,
			String descriptorIdPrefix, String triggerNamePrefix, boolean createNoExists) {
		super(contextConfigLocation, transformScriptDirectoryLocation, descriptorIdPrefix, createNoExists);
	}
	
	public void setDsmSQLProviderFactory(DsmSQLProviderFactory dsmSQLProviderFactory) {
		this.dsmSQLProviderFactory = dsmSQLProviderFactory;
	}
	
	public void setMonitorLogNS(String monitorLogNS) {
		this.monitorLogNS = monitorLogNS;
	}
	
	public void setMonitorLogTable(String monitorLogTable) {
		this.monitorLogTable = monitorLogTable;
	}
	
	/**
	 * Resolves a descriptor's data source name to a DataSource. It is set through
	 * setDatasourceFactory, and initContext checks it is non-null.
	 */
	private DataSourceFactory dataSourceFactory;
	
	public void setDatasourceFactory(DataSourceManager dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	/**
	 * Builds the default trigger-name prefix from the trimmed, upper-cased names: " dits " and
	 * "orders " give "DITS.ORDERS". Blank names fail the assertions with an
	 * IllegalArgumentException.
	 */
	private String resolveDescriptorTriggerPrefix(String schemaName, String tableName) {
		Assert.hasText(schemaName);
		Assert.hasText(tableName);
		schemaName = schemaName.trim().toUpperCase();
		tableName = tableName.trim().toUpperCase();
		StringBuffer buffer = new StringBuffer();
		buffer.append(schemaName).append(".").append(tableName);
		return buffer.toString();
	}
	
	private String resolveDescriptorTriggerPrefix(TableBroadcastEdgeDescriptor descriptor) {
		return resolveDescriptorTriggerPrefix(descriptor.getSchemaName(), descriptor.getTableName());
	}
	
	/**
	 * A name already set on the descriptor wins. Otherwise the default is the prefix plus "_U",
	 * for example "DITS.ORDERS_U"; insert and delete use "_I" and "_D" the same way.
	 */
	private String resolveDescriptorUpdateTriggerName(TableBroadcastEdgeDescriptor descriptor) {
		return StringUtils.hasText(descriptor.getUpdateTriggerName()) ? descriptor.getUpdateTriggerName() : resolveDescriptorTriggerPrefix(descriptor) + "_U";
	}
	
	private String resolveDescriptorInsertTriggerName(TableBroadcastEdgeDescriptor descriptor) {
		return StringUtils.hasText(descriptor.getInsertTriggerName()) ? descriptor.getInsertTriggerName() : resolveDescriptorTriggerPrefix(descriptor) + "_I";
	}
	
	private String resolveDescriptorDeleteTriggerName(TableBroadcastEdgeDescriptor descriptor) {
		return StringUtils.hasText(descriptor.getDeleteTriggerName()) ? descriptor.getDeleteTriggerName() : resolveDescriptorTriggerPrefix(descriptor) + "_D";
	}
	
	/**
	 * Collects drop statements for each operation the descriptor monitors, using the trigger names
	 * stored on it. It executes them in order in one callback run with Spring's
	 * PROPAGATION_REQUIRES_NEW. These names match the deployed ones because beforeAddDescriptor
	 * copies them from the first descriptor for the table.
	 */
	private void unDeployMonitorTrigger(TableBroadcastEdgeDescriptor tbcDesc) {
		Assert.notNull(tbcDesc);
		final String dsName = tbcDesc.getDataSourceName();
		final DataSource ds = dataSourceFactory.getDataSource(dsName);
		final List<String> unDeploySQLs = new LinkedList<String>();
		final String monitoredTable = DbUtils.packSchemaTableName(tbcDesc.getSchemaName(), tbcDesc.getTableName());
		DsmSQLProvider dsmSQLProvider = dsmSQLProviderFactory.getDsmSQLProvider(ds);
		if (tbcDesc.isInsertMonitored()) {
			String[] dropSQLs = dsmSQLProvider.getDropInsertMonitorSQLs(monitoredTable, tbcDesc.getKeyFieldNames(), tbcDesc.getInsertTriggerName(), monitorLogTable, monitorLogNS);
			unDeploySQLs.addAll(Arrays.asList(dropSQLs));
		}
		if (tbcDesc.isUpdateMonitored()) {
			String[] dropSQLs = dsmSQLProvider.getDropUpdateMonitorSQLs(monitoredTable, tbcDesc.getKeyFieldNames(), tbcDesc.getUpdateTriggerName(), monitorLogTable, monitorLogNS);
			unDeploySQLs.addAll(Arrays.asList(dropSQLs));
		}
		if (tbcDesc.isDeleteMonitored()) {
			String[] dropSQLs = dsmSQLProvider.getDropDeleteMonitorSQLs(monitoredTable, tbcDesc.getKeyFieldNames(), tbcDesc.getDeleteTriggerName(), monitorLogTable, monitorLogNS);
			unDeploySQLs.addAll(Arrays.asList(dropSQLs));
		}
		// When no operation is monitored, nothing is executed against the database.
		if (unDeploySQLs.size() == 0) return;
		
		DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {

			@Override
			public void callback() {
				JdbcTemplate jdbcHelp = new JdbcTemplate(ds);
				for (String unDeploySQL : unDeploySQLs) {
					jdbcHelp.execute(unDeploySQL);
				}
			}
		});
	}
	
	/**
	 * Mirrors unDeployMonitorTrigger. It gathers create statements for each monitored operation
	 * from the descriptor's trigger names, key field names, log table and namespace, and runs them
	 * in order in one callback.
	 */
	private void deployMonitorTrigger(TableBroadcastEdgeDescriptor tbcDesc) {
		Assert.notNull(tbcDesc);
		final DataSource ds = dataSourceFactory.getDataSource(tbcDesc.getDataSourceName());
		final List<String> triggerSQLs = new LinkedList<String>();
		final String monitoredTable = DbUtils.packSchemaTableName(tbcDesc.getSchemaName(), tbcDesc.getTableName());
		DsmSQLProvider dsmSQLProvider = dsmSQLProviderFactory.getDsmSQLProvider(ds);
		if (tbcDesc.isInsertMonitored()) {
			String[] createSQLs = dsmSQLProvider.getCreateInsertMonitorSQLs(monitoredTable, tbcDesc.getKeyFieldNames(), tbcDesc.getInsertTriggerName(), monitorLogTable, monitorLogNS);
			triggerSQLs.addAll(Arrays.asList(createSQLs));
		}
		if (tbcDesc.isUpdateMonitored()) {
			String[] createSQLs = dsmSQLProvider.getCreateUpdateMonitorSQLs(monitoredTable, tbcDesc.getKeyFieldNames(), tbcDesc.getUpdateTriggerName(), monitorLogTable, monitorLogNS);
			triggerSQLs.addAll(Arrays.asList(createSQLs));
		}
		if (tbcDesc.isDeleteMonitored()) {
			String[] createSQLs = dsmSQLProvider.getCreateDeleteMonitorSQLs(monitoredTable, tbcDesc.getKeyFieldNames(), tbcDesc.getDeleteTriggerName(), monitorLogTable, monitorLogNS);
			triggerSQLs.addAll(Arrays.asList(createSQLs));
		}
		// A descriptor that monitors no operation deploys nothing.
		if (triggerSQLs.size() == 0) return;

		DbUtils.executeInTransaction(ds, TransactionDefinition.PROPAGATION_REQUIRES_NEW, new ExecutionCallback() {
			
			@Override
			public void callback() {
				JdbcTemplate jdbcHelper = new JdbcTemplate(ds);
				for (String triggerSQL : triggerSQLs) {
					jdbcHelper.execute(triggerSQL);
				}
				
			}
		});
	}
	
	@Override
	protected void beforeRemoveDescriptor(TableBroadcastEdgeDescriptor descriptor) {
		synchronized (this) {
			// All descriptors for the same data source, schema and table share one set of
			// triggers. They are dropped only when the count is at most one, that is when this
			// descriptor is the last one counted; with two descriptors for a table, removing
			// either leaves the triggers in place.
			if (1 >= countDescriptor(descriptor.getDataSourceName(), descriptor.getSchemaName(), descriptor.getTableName())) {
				unDeployMonitorTrigger(descriptor);
			}
		}
	}

	@Override
	protected void beforeLoadConfiguredDescriptor(TableBroadcastEdgeDescriptor descriptor) {
		try {
			// An unreadable script is logged and rethrown as an IllegalStateException, so this
			// method never returns with the script unset.
			descriptor.setTransformScript(loadTransformScriptContent(descriptor));
		} catch (IOException e) {
			String errMsg = String.format("加载(%s)的转换脚本失败: %s", descriptor.toString(), e.getMessage());
			Log.error(errMsg, e);
			throw new IllegalStateException(errMsg, e);
		}
	}

	@Override
	protected void setupDescriptorIdentifier(TableBroadcastEdgeDescriptor descriptor, String id) {
		descriptor.setId(id);
	}
	
	@Override
	protected Properties beforeAddDescriptor(TableBroadcastEdgeDescriptor descriptor) {
		// Serializes adds and removals on this manager, since both read the per-table descriptor
		// count.
		synchronized(this) {
			// An explicit script path is kept; a blank one gets the base class default.
			descriptor.setTransformScriptPath(resolveDescriptorScriptRelativeFileName(descriptor));
			try {
				saveTransformScriptContext(descriptor);
			} catch (IOException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			// Names are resolved before the count check. The first descriptor for a table
			// therefore deploys, and stores, either its explicit names or defaults such as
			// "DITS.ORDERS_I".
			descriptor.setInsertTriggerName(resolveDescriptorInsertTriggerName(descriptor));
			descriptor.setUpdateTriggerName(resolveDescriptorUpdateTriggerName(descriptor));
			descriptor.setDeleteTriggerName(resolveDescriptorDeleteTriggerName(descriptor));
			// Only the first descriptor for a table creates triggers. Later ones reuse them and take
			// their names and monitored flags, so whichever descriptor is removed last drops
			// exactly the triggers deployed.
			if (0 == countDescriptor(descriptor.getDataSourceName(), descriptor.getSchemaName(), descriptor.getTableName())) {
				deployMonitorTrigger(descriptor);
			} else {
				// A count above zero means getDescriptors returns at least one entry, and the
				// first one is treated as the owner of the deployed triggers.
				TableBroadcastEdgeDescriptor deployed = getDescriptors(descriptor.getDataSourceName(), descriptor.getSchemaName(), descriptor.getTableName())[0];
				descriptor.setInsertTriggerName(deployed.getInsertTriggerName());
				descriptor.setUpdateTriggerName(deployed.getUpdateTriggerName());
				descriptor.setDeleteTriggerName(deployed.getDeleteTriggerName());
				descriptor.setInsertMonitored(deployed.isInsertMonitored());
				descriptor.setUpdateMonitored(deployed.isUpdateMonitored());
				descriptor.setDeleteMonitored(deployed.isDeleteMonitored());
			}
			// Properties rejects null values, so every getter below must return non-null. Booleans
			// are stored as "true" or "false" and the ordinal as decimal text.
			Properties beanProps = new Properties();
			beanProps.setProperty("dataSourceName", descriptor.getDataSourceName());
			beanProps.setProperty("schemaName", descriptor.getSchemaName());
			beanProps.setProperty("tableName", descriptor.getTableName());
			beanProps.setProperty("keyFields", descriptor.getKeyFields());
			beanProps.setProperty("messageCode", descriptor.getMessageCode());
			beanProps.setProperty("transformScriptPath", descriptor.getTransformScriptPath());
			beanProps.setProperty("insertTriggerName", descriptor.getInsertTriggerName());
			beanProps.setProperty("updateTriggerName", descriptor.getUpdateTriggerName());
			beanProps.setProperty("deleteTriggerName", descriptor.getDeleteTriggerName());
			beanProps.setProperty("conversion", Boolean.toString(descriptor.isConversion()));
			beanProps.setProperty("insertMonitored", Boolean.toString(descriptor.isInsertMonitored()));
			beanProps.setProperty("updateMonitored", Boolean.toString(descriptor.isUpdateMonitored()));
			beanProps.setProperty("deleteMonitored", Boolean.toString(descriptor.isDeleteMonitored()));
			beanProps.setProperty("publishStandard", Boolean.toString(descriptor.isPublishStandard()));
			beanProps.setProperty("title", descriptor.getTitle());
			beanProps.setProperty("description", descriptor.getDescription());
			beanProps.setProperty("ordinal", Integer.valueOf(descriptor.getOrdinal()).toString());
			return beanProps;
		}
	}

	@Override
	protected String resolveDescriptorScriptRelativeFileName(
			TableBroadcastEdgeDescriptor descriptor) {
		return StringUtils.hasText(descriptor.getTransformScriptPath()) ? descriptor.getTransformScriptPath() : super.resolveDescriptorScriptRelativeFileName(descriptor);
	}

	/**
	 * Beyond the base checks, this requires exactly one key column. For a table that already has
	 * descriptors, the key field names must also equal the first one's, because every descriptor
	 * for the table shares triggers built from the first descriptor's key field names.
	 */
	@Override
	protected void validateDescriptor(TableBroadcastEdgeDescriptor descriptor) {
		super.validateDescriptor(descriptor);
		Assert.isTrue(descriptor.getKeyColumns().length == 1, "must set one key column for monitor table change");
		if (countDescriptor(descriptor.getDataSourceName(), descriptor.getSchemaName(), descriptor.getTableName()) > 0) {
			TableBroadcastEdgeDescriptor[] tbds = getDescriptors(descriptor.getDataSourceName(), descriptor.getSchemaName(), descriptor.getTableName());
			Assert.isTrue(ObjectUtils.nullSafeEquals(tbds[0].getKeyFieldNames(), descriptor.getKeyFieldNames()),
					String.format("have old monitor (%s.%s.%s)， but old key is (%s) not equals (%s)", descriptor.getDataSourceName(), descriptor.getSchemaName(), descriptor.getTableName(),
							tbds[0].getKeyFieldNames(), descriptor.getKeyFieldNames()));
		}
	}

	@Override
	public Class<TableBroadcastEdgeDescriptor> getSupportClass() {
		return TableBroadcastEdgeDescriptor.class;
	}

	/**
	 * Fails with an IllegalArgumentException before any base initialization if
	 * setDatasourceFactory was never called.
	 */
	@Override
	public void initContext() {
		Assert.notNull(dataSourceFactory, "必须设置数据源工厂参数。");
		super.initContext();
	}
}
