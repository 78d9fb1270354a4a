/*
 * Turns a message entity into UTF-8 bytes by running a descriptor's transform script through the
 * reactor that the subclass supplies. Both the batch path (process) and the direct path
 * (transform) first check that the descriptor is supported, then share doProcess. The batch path
 * stores the result, or any Throwable, on the batch; the direct path rethrows failures as
 * IllegalArgumentException.
 */
package com.lornelix.dits.integrate;

import com.lornelix.dits.DataDescriptorRegistry;
import com.lornelix.dits.DataEdgeDescriptor;
import com.lornelix.dits.DataIntegrateBatch;
import com.lornelix.dits.DataTransformer;
import com.lornelix.dits.TransformableEdgeDescriptor;
import com.lornelix.dits.message.MessageEntity;
import com.lornelix.dits.transform.TransformException;
import com.lornelix.dits.transform.TransformReactor;

import java.io.UnsupportedEncodingException;

import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public abstract class AbstractTableDataTransformer implements DataTransformer {

    public abstract DataDescriptorRegistry<TransformableEdgeDescriptor> getDataDescriptorRegistry();

    public abstract TransformReactor getTransformReactor();

    public boolean supportData(Class<? extends DataEdgeDescriptor> descriptorClazz) {
        // Accepts the class returned by getSupportClass() and its subtypes.
        return ClassUtils.isAssignable(getSupportClass(), descriptorClazz);
    }

    public boolean supportData(DataEdgeDescriptor dataDescriptor) {
        if (!ClassUtils.isAssignableValue(TransformableEdgeDescriptor.class, dataDescriptor))
            return false;
        Assert.notNull(getDataDescriptorRegistry(), "请设置数据描述符注册表。");
        // A descriptor must be transformable, its user class must pass the class check, and the
        // registry must hold it.
        return supportData((Class<? extends DataEdgeDescriptor>) ClassUtils.getUserClass(dataDescriptor)) ? getDataDescriptorRegistry().hasDescriptor(
                (TransformableEdgeDescriptor) dataDescriptor) : false;
    }

    public void process(DataIntegrateBatch batch) {
        Assert.notNull(batch);
        Assert.notNull(batch.getDataDescriptor());
        Assert.notNull(batch.getInputParameter());
        // These asserts run before the try block, so bad input throws instead of being stored on
        // the batch.
        Assert.isInstanceOf(MessageEntity.class, batch.getInputParameter(), "处理的输入参数不正确，必须为MessageEntity类型。");

        DataEdgeDescriptor dataDesc = batch.getDataDescriptor();
        MessageEntity msgEntity = (MessageEntity) batch.getInputParameter();

        Assert.isTrue(supportData(dataDesc), String.format("不支持的数据描述符(%s)", dataDesc.toString()));
        try {
            batch.setResult(doProcess((TransformableEdgeDescriptor) dataDesc, msgEntity));
        } catch (Throwable e) {
            batch.setException(e);
        }
    }

    protected byte[] doProcess(TransformableEdgeDescriptor dataDescriptor, MessageEntity msgEntity) throws UnsupportedEncodingException,
            TransformException {
        Assert.notNull(getTransformReactor(), "请设置转换引擎。");
        // The reactor result's toString is encoded as UTF-8, a charset every JVM must support, so
        // the declared UnsupportedEncodingException is not expected here.
        return getTransformReactor().transform(dataDescriptor.getTransformScript(), msgEntity).toString().getBytes("utf-8");
    }

    public byte[] transform(DataEdgeDescriptor dataDesc, MessageEntity msgEntity) {
        Assert.notNull(dataDesc);
        Assert.notNull(msgEntity);
        Assert.isTrue(supportData(dataDesc), String.format("不支持的数据描述符(%s)", dataDesc.toString()));
        try {
            return doProcess((TransformableEdgeDescriptor) dataDesc, msgEntity);
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

}
