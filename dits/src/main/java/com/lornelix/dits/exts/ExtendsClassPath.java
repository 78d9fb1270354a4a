package com.lornelix.dits.exts;

import java.io.InputStream;
import java.net.URL;

/**
 * Gives access to class bytes and resources inside extension packages, looked up by name.
 */
public interface ExtendsClassPath {

	/**
	 * 打开Class流
	 * 
	 * @param name 类名
	 */
	InputStream openStreamForClass(String name);

	/**
	 * 根据资源名称在扩展包的类路径查找资源
	 * 
	 * @param name 资源名称
	 */
	URL findResource(String name);

}
