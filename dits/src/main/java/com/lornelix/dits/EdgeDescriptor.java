package com.lornelix.dits;

/**
 * 数据集成描述符
 * 描述数据集成内容，通过唯一标识
 * 
 */
public interface EdgeDescriptor extends Cloneable {
	
	/**
	 * 每个描述符的唯一标识
	 * 
	 * @return
	 */
	String getId();
	
	/**
	 * 描述符标题
	 * 
	 * @return
	 */
	String getTitle();
	
	/**
	 * 描述符描述
	 * 
	 * @return
	 */
	String getDescription();
	
	/**
	 * 描述符排序
	 * 
	 * @return
	 */
	int getOrdinal();
	
	/**
	 * 复制
	 * 
	 * @return
	 */
	EdgeDescriptor clone();
	
}
