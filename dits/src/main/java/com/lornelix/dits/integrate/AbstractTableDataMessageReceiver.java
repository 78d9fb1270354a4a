/*
 * Writes table-bound message entities into database tables. A batch (through the inner helper) or
 * a direct receiveData call reaches doProcess, which checks the collaborators and the message code
 * and then hands off to doProcessReceiveMessage. That method builds one ReceiveMessageContext per
 * call and fills it with data sources, table columns, transform scripts and receiving descriptors,
 * for the root descriptor and for each nested message code found by traversing the entity. It then
 * runs all saves inside that context's transaction. For each data item, parent items are saved
 * first, then the item, then child items, all through saveMessageDataItem, which transforms,
 * validates and writes each row and, when a log storage is set, records a change log. Subclasses
 * supply the transform reactor, data source factory, message processor and descriptor registry.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.AbstractMessageEntityBatchProcessor;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateBatch;
import com.lornelix.dits.DataReceiver;
import com.lornelix.dits.DescriptorAccepter;
import com.lornelix.dits.EdgeDescriptor;
import com.lornelix.dits.TableDataEdgeDescriptor;
import com.lornelix.dits.dsm.DataSourceFactory;
import com.lornelix.dits.log.ChangeLogStorage;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.message.MessageDataItem;
import com.lornelix.dits.message.MessageDataItemVisitor;
import com.lornelix.dits.message.MessageEntity;
import com.lornelix.dits.message.MessageEntityVisitor;
import com.lornelix.dits.message.MessageException;
import com.lornelix.dits.message.MessageHeader;
import com.lornelix.dits.message.MessageProcessor;
import com.lornelix.dits.transform.TransformException;
import com.lornelix.dits.transform.TransformReactor;
import com.lornelix.dits.utils.DbUtils;
import com.lornelix.dits.utils.EdgeLogUtils;
import com.lornelix.dits.utils.MessageEntityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;

/**
 * 基础消息表数据处理实现
 * 
 * 
 */
public abstract class AbstractTableDataMessageReceiver implements DataReceiver {

	/**
	 * Optional; when null, saved rows produce no change-log entry.
	 */
	private ChangeLogStorage logStorage;

	/**
	 * Adapter that lets the shared batch processor drive this receiver. Its doProcess casts the
	 * descriptor to TableDataEdgeDescriptor and rethrows MessageException as
	 * IllegalArgumentException. Its batch validation runs the subclass hook
	 * validateSupportDataDescriptor after the base checks.
	 */
	private AbstractMessageEntityBatchProcessor entityBatchHelper = new AbstractMessageEntityBatchProcessor() {

		@Override
		protected Object doProcess(DataEdgeDescriptor dataDescriptor, MessageEntity msgEntity,
				DescriptorAccepter<EdgeDescriptor> accepter) {
			try {
				AbstractTableDataMessageReceiver.this.doProcess((TableDataEdgeDescriptor) dataDescriptor, msgEntity);
			} catch (MessageException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			// No result object is produced; the effect of processing is the database write.
			return null;
		}

		@Override
		protected void validateBatch(DataIntegrateBatch batch) {
			super.validateBatch(batch);
			validateSupportDataDescriptor(batch.getDataDescriptor());
		}

	};

	public abstract TransformReactor getTransformReactor();

	public abstract DataSourceFactory getDataSourceFactory();

	public abstract MessageProcessor getMessageProcessor();

	public abstract TableDataDescriptorRegistry<TableDataEdgeDescriptor> getDataDescriptorRegistry();

	public void setLogStorage(ChangeLogStorage logStorage) {
		this.logStorage = logStorage;
	}

	public ChangeLogStorage getLogStorage() {
		return logStorage;
	}

	/**
	 * True when the given class is TableDataEdgeDescriptor or a subtype.
	 */
	public boolean supportData(Class<? extends DataEdgeDescriptor> descriptorClazz) {
		return ClassUtils.isAssignable(TableDataEdgeDescriptor.class, descriptorClazz);
	}

	public boolean supportData(DataEdgeDescriptor dataDescriptor) {
		if (!ClassUtils.isAssignableValue(TableDataEdgeDescriptor.class, dataDescriptor))
			return false;
		Assert.notNull(getDataDescriptorRegistry(), "请设置数据描述符注册表。");
		// A descriptor is supported only when it is a table descriptor, its user class (the
		// declared class behind a Spring CGLIB proxy) passes the class check, and the registry
		// holds this descriptor.
		return supportData((Class<? extends DataEdgeDescriptor>) ClassUtils.getUserClass(dataDescriptor)) ? getDataDescriptorRegistry().hasDescriptor((TableDataEdgeDescriptor) dataDescriptor) : false;
	}

	/**
	 * Hook for subclasses to reject a descriptor; it is called for batches through the helper and
	 * by receiveData with an explicit descriptor, and the default accepts everything.
	 */
	protected void validateSupportDataDescriptor(DataEdgeDescriptor descriptor) {
	}

	public void process(DataIntegrateBatch batch) {
		entityBatchHelper.process(batch);
	}

	protected void doProcess(TableDataEdgeDescriptor dataDescriptor, MessageEntity msgEntity) throws MessageException {
		// Spring's Assert throws IllegalArgumentException, so a missing collaborator or an unknown
		// data source name stops the message before any database work.
		Assert.notNull(getDataDescriptorRegistry(), "必须设置数据描述符注册表。");
		Assert.notNull(getMessageProcessor(), "必须设置消息处理器。");
		Assert.notNull(getDataSourceFactory(), "必须设置连接工厂。");
		Assert.notNull(msgEntity, "必须传入消息实体。");
		Assert.isTrue(getDataSourceFactory().hasDataSource(dataDescriptor.getDataSourceName()), String.format("找不到表数据对应的数据源(%s)",
				dataDescriptor.getDataSourceName()));
		// nullSafeEquals treats two null codes as equal; a descriptor for code A given a decoded
		// entity with code B is refused.
		Assert.isTrue(ObjectUtils.nullSafeEquals(msgEntity.getHeader().getMessageCode(), dataDescriptor.getMessageCode()),
				String.format("数据描述符的消息(%s)与解码后的消息(%s)不一致不能处理。", dataDescriptor.getMessageCode(), msgEntity.getHeader().getMessageCode()));
		if (Log.isDebugEnabled()) {
			Log.debug(String.format("开始处理消息(%s.%s)", msgEntity.getHeader().getMessageCode(), msgEntity.getHeader().getMessageId()));
		}
		doProcessReceiveMessage(dataDescriptor, msgEntity);
	}

	/**
	 * Registers what later saves need for one descriptor: its transform script when conversion is
	 * on, its data source looked up once per name, its column metadata read once per descriptor,
	 * and the descriptor as a receiver of its message code. Columns are read through the context's
	 * data source, so the data source step must run first.
	 */
	private void fillProcessReceiveMessageContext(ReceiveMessageContext ctx, TableDataEdgeDescriptor dataDescriptor) {
		if (dataDescriptor.isConversion()) {
			ctx.addTransformScript(dataDescriptor, dataDescriptor.getTransformScript());
		}
		if (!ctx.hasDataSource(dataDescriptor.getDataSourceName())) {
			ctx.addDataSource(dataDescriptor.getDataSourceName(), getDataSourceFactory().getDataSource(dataDescriptor.getDataSourceName()));
		}
		DataSource ds = ctx.getDataSource(dataDescriptor.getDataSourceName());
		if (!ctx.hasTableColumns(dataDescriptor)) {
			ctx.addTableColumns(dataDescriptor, DbUtils.getTableColumns(ds, dataDescriptor.getSchemaName(), dataDescriptor.getTableName()));
		}
		ctx.addReceiveBean(dataDescriptor.getMessageCode(), dataDescriptor);
	}

	private void doProcessReceiveMessage(TableDataEdgeDescriptor descriptor, MessageEntity msgEntity) throws MessageException {
		// A fresh context per call means the collected metadata and the transaction do not outlive
		// one message.
		final ReceiveMessageContext ctx = new ReceiveMessageContext(getMessageProcessor(), getDataSourceFactory(), getTransformReactor());
		fillProcessReceiveMessageContext(ctx, descriptor);

		// Walks the entity tree before any save so that each nested message code already has
		// receivers and column metadata ready; an unregistered nested code aborts the message
		// before the transaction starts.
		MessageEntityUtils.traverseMessage(msgEntity, new MessageEntityVisitor() {
			@Override
			public void visitMessageEntity(MessageEntity entity) throws MessageException {
				// The root entity is skipped because the call above already registered its
				// descriptor.
				if (ObjectUtils.nullSafeEquals(entity, msgEntity)) {
					return;
				}
				MessageHeader msgHeader = entity.getHeader();
				if (!getDataDescriptorRegistry().hasMessageCode(msgHeader.getMessageCode())) {
					throw new MessageException(String.format("消息代码(%s)尚未定义接收", msgHeader.getMessageCode()), entity);
				}
				// Every registry descriptor for the nested code becomes a receiver, and each one
				// is prepared separately in the loop below.
				ctx.addReceiveBeans(msgHeader.getMessageCode(), Arrays.asList(getDataDescriptorRegistry().getDescriptors(msgHeader.getMessageCode())));
				for (TableDataEdgeDescriptor bean : getDataDescriptorRegistry().getDescriptors(msgHeader.getMessageCode())) {
					fillProcessReceiveMessageContext(ctx, bean);
				}
			}
		});

		// Everything up to the commit shares one context transaction. Any Throwable, including an
		// Error, rolls back every item of the message and is rethrown as a MessageException tied
		// to the root entity.
		ctx.startContextTransaction();
		try {
			for (MessageDataItem dataitem : msgEntity.getDatas()) {
				// Parent items (the error text calls them foreign-key data) are saved before the
				// item and children after it; an item with parent P and child C is written in the
				// order P, item, C.
				for (MessageEntity parentMsg : dataitem.getParents()) {
					MessageEntityUtils.traverseMessage(parentMsg, new MessageDataItemVisitor() {
						@Override
						public void visitDataItem(MessageDataItem dataItem) throws MessageException {
							// 处理 同一条消息内的其他接口数据
							try {
								saveMessageDataItem(ctx, dataItem);
							} catch (Exception e) {
								throw new MessageException(String.format("处理外键消息数据(%s)收发生错误:%s", dataItem, e.getMessage()), e);
							}
						}
					});
				}
				saveMessageDataItem(ctx, dataitem);
				for (MessageEntity childMsg : dataitem.getChilds()) {
					MessageEntityUtils.traverseMessage(childMsg, new MessageDataItemVisitor() {
						@Override
						public void visitDataItem(MessageDataItem dataItem) throws MessageException {
							// 处理 同一条消息内的其他接口数据
							try {
								saveMessageDataItem(ctx, dataItem);
							} catch (Exception e) {
								throw new MessageException(String.format("处理子级消息数据(%s)收发生错误:%s", dataItem, e.getMessage()), e);
							}
						}
					});
				}
			}
			ctx.commitContextTransaction();
		} catch (Throwable e) {
			ctx.rollbackContextTransaction();
			throw new MessageException(e.getMessage(), msgEntity, e);
		}
	}

	/**
	 * Writes one data item to every table registered for its owner's message code. For each
	 * descriptor it builds a one-row message from the item's values, optionally transforms it,
	 * checks it against the table's columns, then writes each resulting row and logs the change.
	 */
	protected void saveMessageDataItem(ReceiveMessageContext ctx, MessageDataItem dataItem) throws MessageException, TransformException {
		Assert.notNull(ctx);
		Assert.notNull(dataItem.getOwner());
		MessageHeader msgHeader = dataItem.getOwner().getHeader();
		Assert.notNull(msgHeader);

		MessageProcessor messageProcessor = ctx.getMessageProcessor();
		TransformReactor transformReactor = ctx.getTransformReactor();

		if (!ctx.hasReceiveDefined(msgHeader.getMessageCode())) {
			throw new MessageException(String.format("消息代码(%s)尚未定义接收", msgHeader.getMessageCode()), dataItem.getOwner());
		}

		// Copied into a new list so the loop works on a snapshot of the context's receivers.
		List<TableDataEdgeDescriptor> baseTableIntegrateEdgeDescriptors = new ArrayList<TableDataEdgeDescriptor>(ctx.getReceiveBeans(msgHeader
				.getMessageCode()));

		for (TableDataEdgeDescriptor baseTableIntegrateEdgeDescriptor : baseTableIntegrateEdgeDescriptors) {
			DataProperty[] targetColumns = ctx.getTableColumns(baseTableIntegrateEdgeDescriptor);

			List<Map<DataProperty, String>> newItems = new ArrayList<Map<DataProperty, String>>(1);
			newItems.add(dataItem.getValues());

			// Rebuilding the item as its own message lets the transform script and the column
			// check run on a single row.
			MessageEntity newMsg = messageProcessor.newMessage(null, msgHeader.getMessageCode(), msgHeader.getDefaultAction(), newItems, null);

			try {
				// An empty transform result is logged and skipped; otherwise the result is
				// validated with the extra true flag. An untransformed message is validated
				// without that flag, and only when it has rows.
				if (baseTableIntegrateEdgeDescriptor.isConversion()) {
					newMsg = transformReactor.transform(newMsg, baseTableIntegrateEdgeDescriptor.getTransformScript());
					if (!newMsg.hasData()) {
						EdgeLogUtils.info(baseTableIntegrateEdgeDescriptor, "转换后的消息无行数据，原始行数据：" + dataItem.toString());
						continue;
					}
					MessageEntityUtils.validateMessageDataItemExpectColumns(newMsg, targetColumns, true);
				} else {
					if (newMsg.hasData())
						MessageEntityUtils.validateMessageDataItemExpectColumns(newMsg, targetColumns);
				}
			} catch (MessageException e) {
				// Validation errors are rethrown naming the descriptor, with the per-row message
				// attached.
				throw new MessageException(String.format("检查消息(%s)时发生错误:%s", baseTableIntegrateEdgeDescriptor, e.getMessage()), newMsg, e);
			}

			// Reached for an untransformed message with no rows; only this descriptor skips it,
			// and the remaining descriptors still run.
			if (!newMsg.hasData()) {
				EdgeLogUtils.info(baseTableIntegrateEdgeDescriptor, "消息无行数据，原始行数据：" + dataItem.toString());
				continue;
			}

			for (MessageDataItem targetDataItem : newMsg.getDatas()) {
				// Builds the key map and a pipe-joined key string in key-column order. Key columns
				// ID and VER with values 7 and 2 give "7|2", and a missing value appears as
				// "null".
				DataProperty[] keyProps = baseTableIntegrateEdgeDescriptor.getKeyColumns();
				Map<DataProperty, String> itemValues = new HashMap<DataProperty, String>(targetDataItem.getValues());
				Map<DataProperty, String> keyValues = new HashMap<DataProperty, String>(keyProps.length);
				StringBuilder consKeyValue = new StringBuilder(24 * keyProps.length);
				boolean consKeyAppended = false;
				for (DataProperty dProps : keyProps) {
					String keyValue = itemValues.get(dProps);
					keyValues.put(dProps, itemValues.get(dProps));
					if (consKeyAppended) {
						consKeyValue.append("|");
					}
					consKeyAppended = true;
					consKeyValue.append(keyValue);
				}
				// 忽略空记录和仅有事件类型的变更记录
				if (itemValues.size() == 0 || (itemValues.containsKey(DataProperty.DATA_ACTION) && itemValues.size() == 1)) {
					continue;
				}
				try {
					// The row action used for both the table write and the change log comes from
					// the original dataItem.
					DbUtils.saveRecordToTable(ctx.getDataSource(baseTableIntegrateEdgeDescriptor.getDataSourceName()),
							baseTableIntegrateEdgeDescriptor.getSchemaName(), baseTableIntegrateEdgeDescriptor.getTableName(), dataItem.getAction(),
							keyValues, itemValues);
					if (getLogStorage() != null) {
						getLogStorage().saveChangeLog(baseTableIntegrateEdgeDescriptor, consKeyValue.toString(), dataItem.getAction());
					}
				} catch (Throwable e) {
					// The error is logged and rethrown, so the caller's rollback covers this row
					// and every earlier one in the message.
					Log.error(String.format("保存消息(%s)数据至数据库时发生错误:%s", baseTableIntegrateEdgeDescriptor, e.getMessage()), e);
					throw new MessageException(String.format("保存消息(%s)时发生错误：%s", baseTableIntegrateEdgeDescriptor, e.getMessage()), newMsg, e);
				}
			}
		}
	}

	/**
	 * Direct receipt for a known descriptor: it runs the subclass hook, then the same path as a
	 * batch, with MessageException turned into IllegalArgumentException.
	 */
	public void receiveData(DataEdgeDescriptor dataDescriptor, MessageEntity msgEntity) {
		Assert.notNull(dataDescriptor);
		Assert.notNull(msgEntity);
		validateSupportDataDescriptor(dataDescriptor);
		try {
			doProcess((TableDataEdgeDescriptor) dataDescriptor, msgEntity);
		} catch (MessageException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public void receiveData(MessageEntity msgEntity) {
		receiveData(msgEntity, null);
	}

	@Override
	public void receiveData(MessageEntity msgEntity, DescriptorAccepter<EdgeDescriptor> accepter) {
		// Without a descriptor, each registered descriptor for the entity's code is processed in
		// its own doProcess call, and so in its own transaction. A null accepter accepts all of
		// them, and finding no descriptor fails the assert. A failure stops the loop, but writes
		// already committed for earlier descriptors remain.
		TableDataEdgeDescriptor[] tbs = getDataDescriptorRegistry().getDescriptors(msgEntity.getHeader().getMessageCode());
		Assert.notEmpty(tbs, String.format("找不到消息(%s)对应的接收描述符。", msgEntity.getHeader().getMessageCode()));
		try {
			for (TableDataEdgeDescriptor tb : tbs)
				if (accepter == null || accepter.accept(tb)) {
					doProcess(tb, msgEntity);
				}
		} catch (MessageException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

}
