/*
 * Requires the batch input to be a MessageEntity and passes it, with the batch's descriptor and
 * accepter, to the subclass's doProcess. A wrong input type or any doProcess failure is stored
 * through setException, and a successful result goes to setResult.
 */
package com.lornelix.dits;

import com.lornelix.dits.message.MessageEntity;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * Same flow as the byte processor, but it accepts only MessageEntity inputs and passes them on
 * unchanged.
 */
public abstract class AbstractMessageEntityBatchProcessor {

	public void process(DataIntegrateBatch batch) {

		// Runs outside both try blocks, so a failed check is thrown to the caller instead of being
		// stored on the batch.
		validateBatch(batch);

		MessageEntity msgEntity = null;

		try {
			// The input was already checked to be non-null, so this test only separates
			// MessageEntity values from other types.
			if (ClassUtils.isAssignableValue(MessageEntity.class, batch.getInputParameter())) {
				msgEntity = (MessageEntity) batch.getInputParameter();
			} else {
				throw new IllegalArgumentException("处理参数不受支持(仅支持实现MessageEntity接口的数据实体)。");
			}
		} catch (Throwable e) {
			// The batch is marked processed and doProcess is skipped.
			batch.setException(new IllegalArgumentException(String.format("传入的处理参数错误：%s", e.getMessage()), e));
			return;
		}

		try {
			batch.setResult(doProcess(batch.getDataDescriptor(), msgEntity, batch.getAccepter()));
		} catch (Throwable e) {
			batch.setException(e);
		}
	}

	protected abstract Object doProcess(DataEdgeDescriptor descriptor, MessageEntity msgEntity,
			DescriptorAccepter<EdgeDescriptor> accepter);

	protected void validateBatch(DataIntegrateBatch batch) {
		Assert.notNull(batch);
		Assert.notNull(batch.getDataDescriptor());
		Assert.isTrue(!batch.isProcessed(), "已经被处理。");
		Assert.notNull(batch.getInputParameter(), "必须设置输入参数。");
	}

}
