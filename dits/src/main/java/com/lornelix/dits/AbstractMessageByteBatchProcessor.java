/*
 * Turns a batch's input into a byte array and passes it to a subclass hook, together with the
 * batch's descriptor and accepter, then records the outcome on the batch. process validates first,
 * then converts byte[], Byte[], InputStream, Reader or String input, then calls doProcess.
 * Conversion errors and errors thrown by doProcess are both stored through setException instead of
 * being thrown. Validation failures are thrown to the caller.
 */
package com.lornelix.dits;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;

import org.apache.commons.io.IOUtils;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public abstract class AbstractMessageByteBatchProcessor {

	public void process(DataIntegrateBatch batch) {

		validateBatch(batch);

		byte[] bytes = null;

		try {
			// Element 0 comes back boxed, so a byte[] or Byte[] passes this check. An empty array
			// fails here and is reported through the batch.
			if (batch.getInputParameter().getClass().isArray()) {
				Assert.isAssignable(Byte.class, Array.get(batch.getInputParameter(), 0).getClass(),
						"参数必须为字节数组类型。");
				if (batch.getInputParameter() instanceof Byte[]) {
					Byte[] boxed = (Byte[]) batch.getInputParameter();
					bytes = new byte[boxed.length];
					for (int i = 0; i < boxed.length; i++) {
						// Unboxing a null element throws NullPointerException, and the catch below
						// reports it as an argument error.
						bytes[i] = boxed[i];
					}
				} else {
					bytes = (byte[]) batch.getInputParameter();
				}
			} else if (ClassUtils.isAssignableValue(InputStream.class, batch.getInputParameter())) {
				InputStream ios = (InputStream) batch.getInputParameter();
				// Reads the stream to its end. The stream is not closed in this method.
				bytes = IOUtils.toByteArray(ios);
			} else if (ClassUtils.isAssignableValue(Reader.class, batch.getInputParameter())) {
				Reader rdr = (Reader) batch.getInputParameter();
				// IOUtils.toByteArray(Reader) encodes the characters with the platform default
				// charset, while the String branch below always uses UTF-8.
				bytes = IOUtils.toByteArray(rdr);
			} else if (ClassUtils.isAssignableValue(String.class, batch.getInputParameter())) {
				bytes = ((String) batch.getInputParameter()).getBytes("utf-8");
			} else {
				throw new IllegalArgumentException("处理参数不受支持(仅支持InputStream、Reader、String、byte[]、Byte[])。");
			}
		} catch (Throwable e) {
			// The cause is kept and its message is prefixed. The method returns here, so doProcess
			// never sees bad input.
			batch.setException(new IllegalArgumentException(String.format("传入的处理参数错误：%s", e.getMessage()), e));
			return;
		}

		try {
			batch.setResult(doProcess(batch.getDataDescriptor(), bytes, batch.getAccepter()));
		} catch (Throwable e) {
			batch.setException(e);
		}
	}

	/**
	 * Whatever this returns becomes the batch result, and anything it throws becomes the batch
	 * exception.
	 */
	protected abstract Object doProcess(DataEdgeDescriptor descriptor, byte[] bytes,
			DescriptorAccepter<EdgeDescriptor> accepter);

	/**
	 * Runs outside both try blocks, so its assertion failures reach the caller instead of being
	 * stored on the batch. Subclasses can override it to add checks.
	 */
	protected void validateBatch(DataIntegrateBatch batch) {
		Assert.notNull(batch);
		Assert.notNull(batch.getDataDescriptor());
		Assert.isTrue(!batch.isProcessed(), "已经被处理。");
		Assert.notNull(batch.getInputParameter(), "必须设置输入参数。");
	}

}
