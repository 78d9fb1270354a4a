package com.lornelix.dits;

public interface TransformableEdgeDescriptor extends DataEdgeDescriptor {

	String getTransformScript();
}
