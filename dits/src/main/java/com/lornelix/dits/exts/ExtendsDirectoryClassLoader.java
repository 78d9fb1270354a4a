/*
 * Loads classes and resources from the jar and zip archives in a configured directory, layered
 * over a parent class loader. initContext (also run by afterPropertiesSet) scans the directory and
 * opens each archive as a JarClassPath keyed by its lowercased file name. From each archive it
 * reads an optional XML file that maps alias names to class names under one namespace. With
 * overriding on, loadClass searches the archives before delegating; otherwise the archives are
 * searched only after the parent and the inherited findClass fail. Three synchronized maps
 * (archives, alias maps by namespace, namespace by jar) are updated together under this object's
 * monitor when archives are loaded, removed or unloaded.
 */
package com.lornelix.dits.exts;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.utils.Dom4jUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.DecoratingClassLoader;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

public class ExtendsDirectoryClassLoader extends DecoratingClassLoader implements InitializingBean, ConfigurableBean,
		ExtendsClassPath {

	/**
	 * Opened relative to this class and passed to Dom4jUtils.createSAXReader each time an
	 * archive's alias file is parsed.
	 */
	public static final String EXTENDS_XSD_CLASSPATH = "/com/lornelix/dits/exts/dits-extends.xsd";

	/**
	 * Its prefix in the alias document (falling back to "dits") is used to build the XPath
	 * expressions that find the alias elements.
	 */
	public static final String EXTENDS_NAMESPACE_URI = "http://inteldata.surekam.cn/dits/extends";

	/**
	 * Entry path looked up inside each archive; getExtendConfigLocation falls back to it whenever
	 * extendConfigLocation is blank.
	 */
	public static final String EXTENDS_XMLFILE_CLASSPATH = "META-INF/etc/dits-extends.xml";

	// 排除java javax java jdk包，防止替换JVM基本包
	public static final String[] DEFAULT_EXCLUDED_PACKAGES = new String[] { "java.", "javax.", "sun.", "oracle." };

	private String extendConfigLocation = EXTENDS_XMLFILE_CLASSPATH;

	/**
	 * Keyed by lowercased archive file name. loadJars skips keys already present, so a rescan only
	 * opens files not yet loaded.
	 */
	private Map<String, JarClassPath> extendsClassPaths = Collections
			.synchronizedMap(new HashMap<String, JarClassPath>(5));

	/**
	 * Keyed by jar name with the alias namespace as value, so beforeRemoveClassPath can find and
	 * drop the aliases a jar contributed.
	 */
	private Map<String, String> extendsNamespaceJarNames = Collections
			.synchronizedMap(new HashMap<String, String>(5));

	/**
	 * Namespace to alias-name-to-class-name map. The first jar to register a namespace wins, and
	 * each inner map keeps the order of the XML elements.
	 */
	private Map<String, Map<String, String>> extendsAliasMaps = Collections
			.synchronizedMap(new HashMap<String, Map<String, String>>(5));

	/**
	 * Spring resource location of the archive directory. It must be set before initContext,
	 * because getLibrariesDirectory resolves it on every scan.
	 */
	private String librariesLocation;

	/**
	 * Set only after loadJars completes; initContext checks it to decide whether to unload
	 * everything first.
	 */
	private boolean isInited = false;

	/**
	 * 是否覆盖JVM内置类加载器
	 * 
	 */
	private boolean overriding = false;

	private ResourceLoader resourceLoader;

	/**
	 * Closes every open archive and logs a close failure without stopping. It then clears all
	 * three maps, so the next loadJars reopens every file and re-registers every alias.
	 */
	void unLoadJars() {
		// 关闭原来完成的包
		synchronized (this) {
			for (Entry<String, JarClassPath> pathEntry : extendsClassPaths.entrySet()) {
				JarClassPath jarPath = pathEntry.getValue();
				if (jarPath != null) {
					try {
						jarPath.close();
					} catch (IOException e) {
						Log.error(String.format("关闭扩展包(%s)文件(%s)失败。", pathEntry.getKey(), jarPath.getAbsolutePath()));
					}
				}
			}
			// 清除引用
			extendsClassPaths.clear();
			// The aliases name classes of the closed jars, so they go with them.
			extendsAliasMaps.clear();
			extendsNamespaceJarNames.clear();
		}
	}

	/**
	 * Resolves the location through the resource loader. A missing directory is created, and a
	 * path that exists but is not a directory raises IOException. Resource.getFile also throws
	 * when the resource is not backed by the file system.
	 */
	protected File getLibrariesDirectory() throws IOException {
		Resource drs = this.resourceLoader.getResource(getLibrariesLocation());
		if (drs == null) {
			throw new IOException(String.format("扩展目录路径(%s)找不到。", getLibrariesLocation()));
		}
		File f = drs.getFile();
		if (f.exists()) {
			if (!f.isDirectory()) {
				throw new IOException(String.format("扩展配置路径(%s)不是有效的目录名。", getLibrariesLocation()));
			}
		} else {
			f.mkdirs();
		}
		return f;
	}

	public boolean isOverriding() {
		return overriding;
	}

	public void setOverriding(boolean overriding) {
		this.overriding = overriding;
	}

	/**
	 * With a null filter every directory entry is returned; otherwise only names the filter
	 * accepts.
	 */
	private File[] getLibraryFiles(FilenameFilter filter) throws IOException {
		File f = getLibrariesDirectory();
		return filter == null ? f.listFiles() : f.listFiles(filter);
	}

	// 读取扩展包别名配置Map
	@SuppressWarnings("unchecked")
	private Object[] readExtendsClassAliasMap(Document document) {
		String prefixName = Dom4jUtils.resolveDefaultNamespacePrefix(document, EXTENDS_NAMESPACE_URI, "dits");

		Element rootElement = document.getRootElement();

		Node modelsNode = rootElement.selectSingleNode(Dom4jUtils.transformXpath("./global-template-models",
				prefixName));

		// 别名模型定义
		Map<String, String> aliasModel = new LinkedHashMap<String, String>();
		Object[] rets = new Object[] { "", aliasModel };

		if (modelsNode == null || !(modelsNode instanceof Element)) {
			return rets;
		}

		Element modelsElement = (Element) modelsNode;

		String modelNamespace = modelsElement.attributeValue("name");
		// A missing or blank name attribute becomes the empty namespace.
		modelNamespace = StringUtils.hasText(modelNamespace) ? modelNamespace : "";

		// 扩展包别名
		List<Node> childNodes = modelsElement.selectNodes(Dom4jUtils.transformXpath("./template-model", prefixName));

		for (Node methodNode : childNodes) {
			if (!(methodNode instanceof Element)) {
				continue;
			}
			String methodName = ((Element) methodNode).attributeValue("name");
			String methodClassName = ((Element) methodNode).attributeValue("class");
			if (StringUtils.hasText(methodName) && StringUtils.hasText(methodClassName)) {
				// 名称和类名格式定义必须要有值，否则不能注册
				try {
					// This works for classes inside the archive being read, because loadJars
					// registers the archive before afterLoadedClassPath runs.
					loadClass(methodClassName);

					Assert.isTrue(!aliasModel.containsKey(methodName),
							String.format("别名(%s)已存在相同的实现，类(%s)被忽略。", methodName, methodClassName));

					aliasModel.put(methodName, methodClassName);
				} catch (Throwable e) {
					Log.warn(
							String.format("定义类(%s)为别名(%s)时发生错误:%s", methodClassName, methodName, e.getMessage()),
							e);
				}
			}
		}

		return new Object[] { modelNamespace, aliasModel };
	}

	public String getExtendConfigLocation() {
		return StringUtils.hasText(this.extendConfigLocation) ? this.extendConfigLocation : EXTENDS_XMLFILE_CLASSPATH;
	}

	public void setExtendConfigLocation(String extendConfigLocation) {
		this.extendConfigLocation = extendConfigLocation;
	}

	// 读取扩展包别名配置Map
	private Object[] readExtendsClassAliasMap(InputStream exs) throws IOException {
		ClassPathResource xsdResource = new ClassPathResource(EXTENDS_XSD_CLASSPATH, this.getClass());

		InputStream xsdInputStream = null;
		try {
			try {
				xsdInputStream = xsdResource.getInputStream();
			} catch (IOException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}

			SAXReader saxReader = Dom4jUtils.createSAXReader(xsdInputStream, "utf-8");
			return readExtendsClassAliasMap(saxReader.read(exs));
		} catch (Throwable e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			if (xsdInputStream != null) {
				try {
					xsdInputStream.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * A blank namespace is stored as "". A second registration for the same namespace is ignored,
	 * and the namespace stays recorded for the jar that holds it.
	 */
	private void addGlobalClassAlias(String namespace, Map<String, String> aliasClassMap, String jarName) {
		Assert.notNull(aliasClassMap);
		namespace = StringUtils.hasText(namespace) ? namespace : "";
		// This shares the monitor used by loadJars, unLoadJars and removeExtendsClassPath, so the
		// two maps change together.
		synchronized (this) {
			if (extendsAliasMaps.containsKey(namespace)) {
				Log.warn(String.format("别名空间(%s)已存在相同的实现，注册被忽略。", namespace));
				return;
			}
			extendsAliasMaps.put(namespace, aliasClassMap);
			/* 记录别名所在包名，以便删除 */
			extendsNamespaceJarNames.put(jarName, namespace);
		}
	}

	/**
	 * Reads the alias file through this jar's own findResource, so each archive contributes only
	 * its own configuration. Any parse or registration error is logged and the jar stays loaded
	 * without aliases.
	 */
	protected void afterLoadedClassPath(String jarName, ExtendsClassPath jarClassPath) {
		Assert.notNull(jarClassPath);
		Assert.hasText(jarName);
		URL extendsConfigURL = jarClassPath.findResource(getExtendConfigLocation());
		if (extendsConfigURL != null) {
			InputStream exs = null;
			try {
				exs = extendsConfigURL.openStream();
				// 扩展包别名反射相关类定义
				Object[] namedMaps = readExtendsClassAliasMap(exs);
				String mapName = (String) namedMaps[0];
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) namedMaps[1];
				addGlobalClassAlias(mapName, map, jarName);
			} catch (Throwable e) {
				// 读取配置文件失败时记录警告
				Log.warn(String.format("读取扩展配置文件(%s)时发生错误。", extendsConfigURL.toString()), e);
			} finally {
				if (exs != null) {
					try {
						exs.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Hook for subclasses; returning false makes loadJars close the archive and leave it
	 * unregistered.
	 */
	protected boolean acceptClassPath(String jarName, JarClassPath jarClassPath) {
		return true;
	}

	/**
	 * 加载所有扩展包
	 * 
	 * @throws IOException
	 */
	void loadJars() throws IOException {
		// For each new archive: open it, ask acceptClassPath, register it, then call
		// afterLoadedClassPath. Registering first lets the alias classes named in its config load
		// from the archive itself.
		synchronized (this) {
			File[] jarfiles = getLibraryFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					name = name.toLowerCase();
					// The suffix check ignores case, so "Lib.JAR" and "data.Zip" are both taken.
					return name.endsWith(".jar") || name.endsWith(".zip");
				}
			});

			for (File exf : jarfiles) {
				// 全部使用小写，保证Map一致性
				String tempPackageName = exf.getName().toLowerCase();
				// Already-registered names are skipped; archives that failed to open last time are
				// tried again.
				if (extendsClassPaths.containsKey(tempPackageName)) {
					continue;
				}
				/* 打开和加载扩展包及扩展配置 */
				JarClassPath jarClassPath = new JarClassPath(exf);
				try {
					// An archive that cannot be opened is logged and skipped, so one bad file does
					// not stop the scan.
					jarClassPath.open();
				} catch (IOException e) {
					Log.warn(String.format("加载扩展包文件(%s)失败。", exf.getPath()));
					continue;
				}

				/* 包是否接受加载 */
				if (acceptClassPath(tempPackageName, jarClassPath)) {
					// 添加到扩展包
					extendsClassPaths.put(tempPackageName, jarClassPath);

					/**
					 * 加载后附加操作
					 */
					afterLoadedClassPath(tempPackageName, jarClassPath);
				} else {
					// A rejected archive is closed at once so its file handle is not held.
					try {
						jarClassPath.close();
					} catch (IOException e) {
						Log.error(String.format("关闭扩展包文件(%s)失败。", exf.getPath()));
					}
				}
			}
		}
	}

	public String getLibrariesLocation() {
		return librariesLocation;
	}

	public void setLibrariesLocation(String extsDirPath) {
		this.librariesLocation = extsDirPath;
	}

	/**
	 * DecoratingClassLoader.isExcluded matches by name prefix, so classes such as java.lang.String
	 * or javax.* types are never defined from the archives.
	 */
	private void initExcludePackages() {
		// 排除java javax java jdk包，防止替换JVM基本包
		for (String packageName : DEFAULT_EXCLUDED_PACKAGES) {
			excludePackage(packageName);
		}
	}

	public ExtendsDirectoryClassLoader() {
		// The parent is whatever context loader the constructing thread has at that moment.
		this(Thread.currentThread().getContextClassLoader());
	}

	public ExtendsDirectoryClassLoader(ClassLoader parent) {
		super(parent);
		// PathMatchingResourcePatternResolver accepts Spring prefixes such as classpath: and file:
		// in librariesLocation.
		this.resourceLoader = new PathMatchingResourcePatternResolver();
		this.initExcludePackages();
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> result = null;
		if (isOverriding()) {
			if (isEligibleForExtends(name)) {
				result = loadClassForExtends(name);
			}
			if (result != null) {
				if (resolve) {
					resolveClass(result);
				}
			} else {
				result = super.loadClass(name, resolve);
			}
		} else {
			result = super.loadClass(name, resolve);
		}
		return result;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		Class<?> result = null;

		if (isOverriding()) {
			return super.findClass(name);
		} else {
			try {
				result = super.findClass(name);
				if (result != null) {
					return result;
				}
			} catch (ClassNotFoundException e) {
			}

			// 排除不能扩展的包
			if (isEligibleForExtends(name)) {
				result = loadClassForExtends(name);
			}

			if (result == null) {
				throw new ClassNotFoundException(name);
			}
		}

		return result;
	}

	/**
	 * Hook; by default, any class not under an excluded package prefix may come from the archives.
	 */
	protected boolean isEligibleForExtends(String className) {
		return !isExcluded(className);
	}

	/**
	 * Returns null when no archive holds the class, leaving the caller to fall back to the parent
	 * or throw.
	 */
	protected Class<?> loadClassForExtends(String name) throws ClassNotFoundException {
		// A class this loader already defined is returned as it is; defining it again fails.
		Class<?> result = findLoadedClass(name);
		// 扩展包类加载
		if (result == null) {
			byte[] bytes = loadBytesForClass(name);
			if (bytes != null) {
				result = defineClass(name, bytes, 0, bytes.length);
			}
		}
		return result;
	}

	/**
	 * Returns null when no archive has the entry. The raw bytes pass through transformIfNecessary
	 * before defineClass sees them. A read failure becomes ClassNotFoundException, and the stream
	 * is closed on every path.
	 */
	protected byte[] loadBytesForClass(String name) throws ClassNotFoundException {
		InputStream is = openStreamForClass(name);
		if (is == null) {
			return null;
		}
		try {
			// Load the raw bytes.
			byte[] bytes = FileCopyUtils.copyToByteArray(is);
			// Transform if necessary and use the potentially transformed
			// bytes.
			bytes = transformIfNecessary(name, bytes);
			return bytes;
		} catch (IOException ex) {
			throw new ClassNotFoundException("Cannot load resource for class [" + name + "]", ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public InputStream openStreamForClass(String name) {
		// Iterating a Collections.synchronizedMap view requires holding the map's own lock.
		// Iteration order is HashMap order, so when two archives contain the same class, which one
		// wins does not follow file-name order.
		synchronized (extendsClassPaths) {
			Iterator<JarClassPath> iterator = extendsClassPaths.values().iterator();
			while (iterator.hasNext()) {
				JarClassPath jarfile = iterator.next();
				InputStream stream = jarfile.openStreamForClass(name);
				if (stream != null) {
					return stream;
				}
			}
		}
		return null;
	}

	/**
	 * Override to build a compound enumeration that searches for the resource
	 * in the specified order.
	 * 
	 * @param name
	 *            The resource name
	 * @return an enumeration of {@link URL URLs}
	 * @throws IOException
	 *             if I/O errors occur
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Enumeration findResources(String name) throws IOException {
		// Slot 0 holds the inherited results and slot 1 one URL per archive containing the name.
		// Both are combined through CompoundEnumeration.
		Enumeration[] enumerations = new Enumeration[2];
		enumerations[0] = super.findResources(name);

		Vector<URL> resources = new Vector<URL>();
		synchronized (extendsClassPaths) {
			Iterator<JarClassPath> iterator = extendsClassPaths.values().iterator();
			while (iterator.hasNext()) {
				JarClassPath jarfile = iterator.next();
				URL foundURL = jarfile.findResource(name);
				if (foundURL != null) {
					resources.add(foundURL);
				}
			}
		}
		enumerations[1] = resources.elements();

		return new CompoundEnumeration(enumerations);
	}

	@Override
	public URL findResource(String name) {
		synchronized (extendsClassPaths) {
			Iterator<JarClassPath> iterator = extendsClassPaths.values().iterator();
			while (iterator.hasNext()) {
				JarClassPath jarfile = iterator.next();
				URL foundURL = jarfile.findResource(name);
				if (foundURL != null) {
					return foundURL;
				}
			}
		}
		return super.findResource(name);
	}

	/**
	 * Hook that by default returns the bytes unchanged; subclasses can rewrite class bytes before
	 * definition.
	 */
	protected byte[] transformIfNecessary(String name, byte[] bytes) {
		return bytes;
	}

	/**
	 * Spring calls this after injecting properties, so librariesLocation must be configured by
	 * then.
	 */
	public void afterPropertiesSet() throws Exception {
		initContext();
	}

	public void finiContext() {
		// 清除所有扩展配置包
		unLoadJars();
		isInited = false;
	}

	/**
	 * A repeated call drops every archive and alias and then rescans. An IOException from the
	 * directory (for example, a path that is a file) becomes IllegalArgumentException, and
	 * isInited stays false.
	 */
	public void initContext() {
		if (isAlreadyInit()) {
			finiContext();
		}

		try {
			loadJars();
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		isInited = true;
	}

	public boolean isAlreadyInit() {
		return isInited;
	}

	/**
	 * Hook; returning false makes removeExtendsClassPath throw IOException and keep the archive
	 * loaded.
	 */
	protected boolean canRemoveClassPath(final String packageName, ExtendsClassPath classPath) {
		return true;
	}

	protected void beforeRemoveClassPath(String packageName, ExtendsClassPath classPath) {
		// Only a jar whose namespace was actually registered has an entry here. A jar whose
		// namespace was ignored as a duplicate leaves the other jar's aliases untouched.
		if (extendsNamespaceJarNames.containsKey(packageName)) {
			String namespace = extendsNamespaceJarNames.get(packageName);
			this.extendsAliasMaps.remove(namespace);
			this.extendsNamespaceJarNames.remove(packageName);
		}
	}

	/**
	 * The name is lowercased to match the map keys, and null is returned for an unknown archive.
	 * The archive is closed before its File is returned so the caller can delete it. Classes
	 * already defined from it stay loaded in this loader.
	 */
	File removeExtendsClassPath(String packageName) throws IOException {
		Assert.hasText(packageName);
		packageName = packageName.toLowerCase();

		synchronized (this) {
			JarClassPath classPath = this.extendsClassPaths.get(packageName);
			if (classPath == null) {
				return null;
			}

			if (!canRemoveClassPath(packageName, classPath)) {
				throw new IOException(String.format("不能移除扩展包(%s)。", packageName));
			}

			beforeRemoveClassPath(packageName, classPath);
			this.extendsClassPaths.remove(packageName);
			classPath.close(); // 必须关闭所有流才能删除
			return classPath.getFile();
		}

	}

	Set<String> getExtendsPackageNames() {
		// A read-only view backed by the live map, so later loads and removals show through it.
		return Collections.unmodifiableSet(extendsClassPaths.keySet());
	}

	Set<ExtendsLibraryInfomation> getExtendsLibraryInformations() {
		Set<ExtendsLibraryInfomation> informations = new HashSet<ExtendsLibraryInfomation>(extendsClassPaths.size());

		// Works on a copy, so archives added or removed meanwhile do not disturb the loop. Each
		// manifest line is split at its first ":" and the value trimmed: "Implementation-Title:
		// core" gives "core". On failure the entry is still added with only its name set.
		Map<String, JarClassPath> extendsLibs = new HashMap<String, JarClassPath>(this.extendsClassPaths);
		for (Entry<String, JarClassPath> library : extendsLibs.entrySet()) {
			ExtendsLibraryInfomation info = new ExtendsLibraryInfomation();
			info.setName(library.getKey());
			InputStream ins = null;
			try {
				URL mfURL = library.getValue().findResource("META-INF/MANIFEST.MF");
				if (mfURL != null) {
					ins = mfURL.openStream();
					Properties props = StringUtils.splitArrayElementsIntoProperties(IOUtils.readLines(ins,
							"utf-8").toArray(new String[0]), ":");

					info.setSpecificationTitle(props.getProperty("Specification-Title"));
					info.setSpecificationVersion(props.getProperty("Specification-Version"));
					info.setSpecificationVendor(props.getProperty("Specification-Vendor"));

					info.setImplementationTitle(props.getProperty("Implementation-Title"));
					info.setImplementationVersion(props.getProperty("Implementation-Version"));
					info.setImplementationVendor(props.getProperty("Implementation-Vendor"));
					info.setImplementationURL(props.getProperty("Implementation-URL"));
				}
			} catch (Throwable e) {
				Log.warn(String.format("读取%s的[META-INF/MANIFEST.MF]失败。", library.getValue().getAbsolutePath()));
			} finally {
				IOUtils.closeQuietly(ins);
			}
			informations.add(info);
		}

		return informations;
	}

	Map<String, Map<String, String>> getExtendsAliasMaps() {
		// Returns the live synchronized map, not a copy, so callers see later registrations and
		// removals.
		return extendsAliasMaps;
	}

	Set<String> getExtendsAliasNamespaces() {
		// A live key-set view of the registered alias namespaces.
		return extendsAliasMaps.keySet();
	}
}
