/*
 * Declares a processor for data edge descriptors of a supported class: it processes whole batches
 * and turns one message into bytes for a descriptor.
 */
package com.lornelix.dits;

import com.lornelix.dits.message.MessageEntity;

public interface DataTransformer extends DataIntegrateProcessor {

	Class<? extends DataEdgeDescriptor> getSupportClass();

	boolean supportData(Class<? extends DataEdgeDescriptor> descriptor);

	boolean supportData(DataEdgeDescriptor descriptor);

	void process(DataIntegrateBatch batch);

	byte[] transform(DataEdgeDescriptor descriptor, MessageEntity message);

}
