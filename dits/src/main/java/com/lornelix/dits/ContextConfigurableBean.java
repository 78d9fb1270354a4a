package com.lornelix.dits;

import com.lornelix.dits.utils.Dom4jUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public abstract class ContextConfigurableBean implements ConfigurableBean {

	private String contextProfileLocation = null;

	/**
	 * Whether a missing profile file is created with an empty beans document. It is forced to
	 * false whenever writing is off.
	 */
	private boolean createNoExists = true;

	/**
	 * When false, init does not rewrite the profile and a missing file is not created.
	 */
	private boolean profileCanBeWrite = true;

	/**
	 * Turns the profile location string into a Resource.
	 */
	private ResourceLoader resourceLoader = new PathMatchingResourcePatternResolver();

	/**
	 * Non-null exactly while the bean is initialized. assertNoInit and assertAlreadyInit both test
	 * it.
	 */
	private Document contextDocument = null;

	private ApplicationContext ownerContext = null;

	public ContextConfigurableBean() {
		super();
	}

	public ContextConfigurableBean(String contextConfigLocation) {
		super();
		setContextProfileLocation(contextConfigLocation);
	}

	public ContextConfigurableBean(String contextConfigLocation, boolean createNoExists) {
		super();
		setContextProfileLocation(contextConfigLocation);
		setCreateProfileNoExists(createNoExists);
	}

	public void setOwnerContext(ApplicationContext ownerContext) {
		this.ownerContext = ownerContext;
	}

	public ApplicationContext getOwnerContext() {
		return ownerContext;
	}

	public boolean isProfileCanBeWrite() {
		return profileCanBeWrite;
	}

	public void setProfileCanBeWrite(boolean profileCanBeWrite) {
		assertNoInit();
		this.profileCanBeWrite = profileCanBeWrite;
		// Turning writing off also turns creation off, whatever order the setters run in. Turning
		// writing back on does not restore creation.
		if (!isProfileCanBeWrite()) {
			setCreateProfileNoExists(false);
		}
	}

	public boolean isCreateProfileNoExists() {
		return createNoExists;
	}

	public void setCreateProfileNoExists(boolean createNoExists) {
		assertNoInit();
		// Example: with writing off, setCreateProfileNoExists(true) still stores false.
		this.createNoExists = createNoExists && isProfileCanBeWrite();
	}

	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		assertNoInit();
		this.resourceLoader = resourceLoader;
	}

	public String getContextProfileLocation() {
		return contextProfileLocation;
	}

	public void setContextProfileLocation(String contextConfigLocation) {
		assertNoInit();
		// Each space becomes %20, so "my dir/a.xml" is stored as "my%20dir/a.xml". A null location
		// stays null.
		this.contextProfileLocation = contextConfigLocation != null ? contextConfigLocation.replaceAll(" ",
				"%20") : contextConfigLocation;
	}

	protected File getContextProfile() throws IOException {
		String fname = getContextProfileLocation();
		try {
			Resource drs = getResourceLoader().getResource(fname);
			// getFile throws when the resource does not resolve to a file, for example one inside
			// a jar. The catch reports that as a profile error.
			File f = drs.getFile();
			if (!f.exists()) {
				if (!isCreateProfileNoExists()) {
					throw new IOException(String.format("\"%s\"不存在", f.getCanonicalPath()));
				}
				// A missing file is written as an empty beans document so the context below has
				// something to load.
				saveContextDocument(newSpringDocument(), f);
			} else if (f.isDirectory()) {
				throw new IOException(String.format("\"%s\"是目录", f.getCanonicalPath()));
			}
			return f;
		} catch (Throwable e) {
			// Every failure, including the two IOExceptions above, is wrapped once more with the
			// profile-error prefix.
			throw new IOException(String.format("配置文件错误(%s)", e.getMessage()), e);
		}
	}

	@Override
	public void finiContext() {
		// The document is cleared before the subclass hook runs, so the bean counts as
		// uninitialized even if unloading throws.
		synchronized (this) {
			contextDocument = null;
			unLoadContextConfiguredBeans();
		}
	}

	public boolean isAlreadyInit() {
		return contextDocument != null;
	}

	protected void assertNoInit() {
		Assert.isTrue(!isAlreadyInit(), "已经初始化配置上下文。");
	}

	protected void assertAlreadyInit() {
		Assert.isTrue(isAlreadyInit(), "未初始化配置上下文。");
	}

	@Override
	public void initContext() {
		synchronized (this) {
			// Re-initializing tears down first, so the subclass unload hook runs before the beans
			// are loaded again.
			if (isAlreadyInit()) {
				finiContext();
			}
			try {
				File f = getContextProfile();
				FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext(
						new String[] { f.getCanonicalFile().toURI().toString() }, false, getOwnerContext());
				try {
					ctx.refresh();
				} catch (RuntimeException e) {
					// Only runtime exceptions from refresh are wrapped here; the outer catch wraps
					// every failure again.
					throw new Exception(String.format("加载上下文出错(%s)", e.getMessage()), e);
				}
				
				try {
					//载入配置文档
					Document tempDoc = loadSpringDocument(f);
					
					// When writing is allowed, each init rewrites the profile, pretty-printed in
					// the document's declared encoding.
					if (isProfileCanBeWrite()) {
						saveContextDocument(tempDoc, f);
					}
					
					// The document is assigned only after the beans are loaded, so any failure
					// leaves the bean uninitialized. Subclasses must take what they need before ctx
					// is closed, which happens on failure too.
					loadContextConfiguredBeans(ctx);
					contextDocument = tempDoc;
				} finally {
					ctx.close();
				}
			} catch (Throwable e) {
				// Any failure surfaces as IllegalArgumentException and leaves the bean
				// uninitialized. A previous document was already cleared by finiContext, and the
				// new one is only assigned on success.
				throw new IllegalArgumentException(String.format("初始化失败:%s", e.getMessage()), e);
			}
		}
	}

	/**
	 * Throws when the bean is not initialized, so the editing methods below fail before the file
	 * is touched.
	 */
	protected Document getContextDocument() {
		assertAlreadyInit();
		return contextDocument;
	}

	/**
	 * Called inside initContext under the bean's lock, while ctx is refreshed and still open.
	 */
	protected abstract void loadContextConfiguredBeans(ConfigurableApplicationContext ctx);

	/**
	 * Called from finiContext under the bean's lock after the document has been cleared. It also
	 * runs at the start of a re-init.
	 */
	protected abstract void unLoadContextConfiguredBeans();

	/**
	 * Only records the owner context, which initContext uses as the parent and onApplicationEvent
	 * uses as its event filter.
	 */
	public void setApplicationContext(ApplicationContext ownerContext) throws BeansException {
		setOwnerContext(ownerContext);
	}

	public void onApplicationEvent(ApplicationEvent event) {
		if (getOwnerContext() == null) {
			return;
		}
		// Events whose source is another context, such as the one refreshed inside initContext,
		// are ignored. Only the owner's own refresh and stop do anything.
		if (!ObjectUtils.nullSafeEquals(getOwnerContext(), event.getSource())) {
			return;
		}
		if (event instanceof ContextRefreshedEvent) {
			initContext();
		} else if (event instanceof ContextStoppedEvent) {
			finiContext();
		}
	}

	public void appendConfiguredBean(String id, String className, Properties props) throws IOException {
		Assert.notNull(props);
		// The in-memory document is changed before saving, so if the save fails the document still
		// holds the new bean.
		appendBean(getContextDocument(), id, className, props);
		// getContextProfile resolves the file again. If the file was deleted after init and
		// creation is allowed, it is recreated and then overwritten with the document.
		saveContextDocument(getContextDocument(), getContextProfile());
	}

	public void removeConfiguredBean(String id) throws IOException {
		// An unknown id leaves the document unchanged, but the file is still rewritten.
		removeBean(getContextDocument(), id);
		saveContextDocument(getContextDocument(), getContextProfile());
	}

	public static void saveContextDocument(Document doc, File file) throws IOException {
		Assert.notNull(doc);
		Assert.notNull(file);
		OutputFormat format = OutputFormat.createPrettyPrint(); // 美化格式
		// The output encoding comes from the document's XML declaration, for example utf-8 for a
		// document made by newSpringDocument.
		format.setEncoding(doc.getXMLEncoding());
		// The bytes are written in the declared encoding. Opening truncates the file, so a failed
		// write can leave it partly written.
		Writer fwr = new OutputStreamWriter(new FileOutputStream(file), format.getEncoding());
		try {
			XMLWriter writer = new XMLWriter(fwr, format);
			writer.write(doc);
			// Closing the XMLWriter flushes the output. closeQuietly in the finally block covers
			// the paths that never reach this close.
			writer.close();
		} catch (IOException e) {
			throw new IOException(String.format("配置文件(%s)不可写(%s)", file.getAbsolutePath(), e.getMessage()), e);
		} finally {
			IOUtils.closeQuietly(fwr);
		}
	}

	public static Document newSpringDocument() throws Exception {
		// Builds an empty root in the Spring beans namespace, which is the content a newly created
		// profile gets.
		Document doc = DocumentHelper
				.parseText("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
						+ "<beans	xmlns=\"http://www.springframework.org/schema/beans\"	xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"	xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-3.0.xsd\">\n"
						+ "</beans>");
		return doc;
	}

	public static Document loadSpringDocument(File f) throws IOException {
		InputStream stream = new FileInputStream(f);
		try {
			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return reader.read(stream);
		} catch (Throwable e) {
			// Any parse or setup error is reported as an IOException that names the file.
			throw new IOException(String.format("读入配置文件(%s)失败(%s)。", f.getCanonicalPath(), e.getMessage()), e);
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	public static Element appendBean(Document doc, String id, String className, Properties props) {
		Assert.notNull(doc);
		Assert.hasText(className);
		// Leading and trailing space is trimmed from the class name. Only the id is passed through
		// Dom4jUtils.encodeXML; the class name and property values are set as given.
		className = className.trim();
		Element root = doc.getRootElement();
		Element bean = root.addElement("bean");
		// A blank id adds the bean without an id attribute, so removeBean cannot find it later.
		if (StringUtils.hasText(id)) {
			bean.addAttribute("id", Dom4jUtils.encodeXML(id));
		}
		bean.addAttribute("class", className);
		// Each key becomes a property element with name and value attributes. Keys come from
		// keySet, so defaults held by the Properties object are left out, and the order follows
		// the hash table.
		for (Object key : props.keySet()) {
			Element p = bean.addElement("property");
			p.addAttribute("name", key.toString());
			p.addAttribute("value", props.getProperty(key.toString()));
		}
		return bean;
	}

	public static Document removeBean(Document doc, String beanId) {
		Assert.notNull(beanId);
		// A null doc throws NullPointerException here, because only beanId is asserted.
		Element beans = doc.getRootElement();
		Element bean = null;
		Iterator<?> iterator = beans.elementIterator();
		while (iterator.hasNext()) {
			Element b = (Element) iterator.next();
			// Only direct children of the root are searched, and only the first one with a
			// matching id is removed. beanId.equals copes with children that have no id attribute.
			if (beanId.equals(b.attributeValue("id"))) {
				bean = b;
				break;
			}
		}
		if (bean != null) {
			beans.remove(bean);
		}
		return doc;
	}
}
