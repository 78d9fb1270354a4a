/*
 * Manages a class loader over a directory of extension jars. initContext builds an
 * ExtendsDirectoryClassLoader from the configured locations and the overriding flag, and
 * finiContext tears it down; most other methods require it to exist. Jars are added by saving
 * bytes into the libraries directory after a jar check in the temp directory, and removed by
 * detaching them from the loader and deleting the file. Each of these ends with loadJars.
 * executeInExtends runs code inside the extensions by wrapping a callback in a task that swaps the
 * thread's context class loader and, when an owner context exists, the ContextUtils thread-local
 * context, then hands back the result or the failure.
 */
package com.lornelix.dits.exts;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.log.Log;
import com.lornelix.dits.utils.ContextUtils;
import com.lornelix.dits.utils.ReturnExecutionCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

@SuppressWarnings("unused")
public class BaseExtendsLibraryManager implements ExtendsLibraryManager, ExtendsExecution, ConfigurableBean {

	/**
	 * When null, executeInExtends runs the task on the calling thread; otherwise the task runs on
	 * this executor while the caller blocks in getResult until it finishes.
	 */
	private Executor taskExecutor;

	private String extendConfigLocation;

	/**
	 * Null means not initialized; isAlreadyInit tests exactly this, and initContext and
	 * finiContext replace it while holding this object's monitor.
	 */
	private ExtendsDirectoryClassLoader extendsClassLoader;

	private String extendsLocation;

	protected ResourceLoader resourceLoader = new PathMatchingResourcePatternResolver();

	/**
	 * Optional resource path read by getJarNamesOfDepends before it falls back to the bundled
	 * depends.list.
	 */
	private String dependListFileLocation = null;

	/**
	 * Copied into the loader only inside initContext, so a change takes effect at the next
	 * initialization.
	 */
	private boolean overriding = false;

	public void setDependListFileLocation(String dependListFileLocation) {
		this.dependListFileLocation = dependListFileLocation;
	}

	public String getDependListFileLocation() {
		return dependListFileLocation;
	}

	public Executor getTaskExecutor() {
		return taskExecutor;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public boolean isOverriding() {
		return overriding;
	}

	public void setOverriding(boolean overriding) {
		this.overriding = overriding;
	}

	public void setTaskExecutor(Executor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	public boolean isAlreadyInit() {
		return extendsClassLoader != null;
	}

	public String getExtendConfigLocation() {
		return extendConfigLocation;
	}

	public void setExtendConfigLocation(String extendConfigLocation) {
		// Accepted only before initialization, because the value reaches the loader only in
		// initContext.
		Assert.isTrue(!isAlreadyInit(), "已经初始化扩展库上下文。");
		this.extendConfigLocation = extendConfigLocation;
	}

	public ExtendsDirectoryClassLoader getExtendsClassLoader() {
		assertAlreadyInit();
		return extendsClassLoader;
	}

	protected void assertAlreadyInit() {
		Assert.isTrue(isAlreadyInit(), "未初始化扩展库上下文。");
	}

	// 在扩展库中执行
	public <T> T executeInExtends(ReturnExecutionCallback<T> run) {
		assertAlreadyInit();
		ExecutionInExtendsTask<T> task = new ExecutionInExtendsTask<T>(getExtendsClassLoader(), run, getOwnerContext());
		if (taskExecutor == null) {
			task.run();
		} else {
			taskExecutor.execute(task);
		}
		// Blocks until run has finished on whichever thread executed it; a callback failure is
		// rethrown from here.
		return task.getResult();
	}

	// 销毁上下文
	public void finiContext() {
		synchronized (this) {
			if (extendsClassLoader != null) {
				extendsClassLoader.finiContext();
			}
			extendsClassLoader = null;
		}
	}

	protected ClassLoader resolveParentClassLoader() {
		return this.getClass().getClassLoader();
	}

	// 初始化上下文
	public void initContext() {
		synchronized (this) {

			Assert.notNull(getExtendsLocation(), "请设置扩展库位置。");

			// Re-initialization first tears down the current loader; calling finiContext here
			// re-enters the monitor already held, which Java allows.
			if (extendsClassLoader != null) {
				finiContext();
			}

			try {
				extendsClassLoader = new ExtendsDirectoryClassLoader(resolveParentClassLoader());
				extendsClassLoader.setLibrariesLocation(getExtendsLocation());
				extendsClassLoader.setExtendConfigLocation(getExtendConfigLocation());
				extendsClassLoader.setOverriding(isOverriding());
				extendsClassLoader.initContext();
			} catch (Exception e) {
				// On failure the field is left null so isAlreadyInit reports false, and the cause
				// is rethrown as an IllegalArgumentException.
				extendsClassLoader = null;
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}

	public String getExtendsLocation() {
		return extendsLocation;
	}

	public void setExtendsLocation(String extendsLocation) {
		this.extendsLocation = extendsLocation;
	}

	public Set<String> getExtendsAliasNamespaces() {
		// Must run on a thread whose context loader is an extension loader, for example inside
		// executeInExtends; the caller gets an unmodifiable copy.
		Assert.isInstanceOf(ExtendsDirectoryClassLoader.class, Thread.currentThread().getContextClassLoader(), "此方法必须运行在扩展类装载器中。");
		return Collections.unmodifiableSet(new HashSet<String>(getExtendsClassLoader().getExtendsAliasNamespaces()));
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> getExtendsAliasObjects(String namespace) {
		Assert.isInstanceOf(ExtendsDirectoryClassLoader.class, Thread.currentThread().getContextClassLoader(), "此方法必须运行在扩展类装载器中。");

		namespace = StringUtils.hasText(namespace) ? namespace.trim() : "";

		Map<String, Map<String, String>> aliasMaps = getExtendsClassLoader().getExtendsAliasMaps();

		if (!aliasMaps.containsKey(namespace))
			return Collections.emptyMap();

		Map<String, String> aliasMap = aliasMaps.get(namespace);

		if (aliasMap.size() == 0)
			return Collections.emptyMap();

		Map<String, Object> returnMap = new LinkedHashMap<String, Object>();

		for (Map.Entry<String, String> aliasEntry : aliasMap.entrySet()) {
			String tempAliasName = aliasEntry.getKey();
			String clazzName = aliasEntry.getValue();
			try {
				// Each alias value is a class name loaded through the context loader and
				// instantiated with its no-arg constructor; a failing entry is logged and skipped,
				// so the result can hold fewer entries than the alias map.
				Class<?> clazz = ClassUtils.forName(clazzName, Thread.currentThread().getContextClassLoader());
				Constructor<?> tempCons = ClassUtils.getConstructorIfAvailable(clazz);
				returnMap.put(tempAliasName, tempCons.newInstance());

			} catch (Throwable e) {
				Log.fatal(String.format("别名(%s.%s)定义的类(%s)找不到，可能已经被清除。", namespace, tempAliasName, clazzName), e);
			}
		}

		// Copying into a HashMap drops the insertion order that returnMap kept.
		return Collections.unmodifiableMap(new HashMap<String, T>((Map<String, T>) returnMap));
	}

	public boolean hasExtendsPackage(String jarName) {
		if (jarName == null)
			return false;
		// Lookup uses the lower-cased name; saveExtendsPackage also writes file names in lower
		// case.
		jarName = jarName.toLowerCase();
		return getExtendsClassLoader().getExtendsPackageNames().contains(jarName);
	}

	public Set<ExtendsLibraryInfomation> getExtendsLibraryInformations() {
		return getExtendsClassLoader().getExtendsLibraryInformations();
	}

	public boolean removeExtendsPackage(String jarName) {
		if (!hasExtendsPackage(jarName))
			return false;

		File file = null;
		try {
			file = getExtendsClassLoader().removeExtendsClassPath(jarName);
		} catch (IOException e) {
			Log.error(String.format("移除扩展包(%s)时发生错误: %s", jarName, e.getMessage()), e);
		}

		// Deletion is tried up to 60 times, one second apart (delCount 1 through 60), with a
		// garbage collection requested before each try; an interrupt ends the loop early.
		int delCount = 1;
		boolean result = false;
		System.gc();
		// With no file, after a failed removal, nothing is retried.
		while (file != null && !(result = FileUtils.deleteQuietly(file)) && delCount < 60) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
			delCount++;
			System.gc();
		}

		try {
			// The loader reloads its jars whether or not the deletion succeeded; the return value
			// reports only whether the file was deleted.
			getExtendsClassLoader().loadJars();
			return result;
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void saveExtendsPackage(String packageName, byte[] fileBytes) throws IOException {
		Assert.notNull(packageName);
		Assert.isTrue(fileBytes != null, "无文件内容");
		assertAlreadyInit();

		packageName = packageName.toLowerCase();
		String tmpDirPath = System.getProperty("java.io.tmpdir");
		File file = new File(tmpDirPath);
		if (!file.exists() || !file.isDirectory()) {
			throw new IOException(String.format("临时目录(%s)不存在？", file.getPath()));
		}

		// The bytes first go to a temp file named after the package plus a 17-digit timestamp, for
		// example plugin.jar followed by the yyyyMMddHHmmssSSS stamp. The canonical-path check
		// rejects names such as ../x that would escape the temp directory.
		File tmpFile = new File(file, packageName + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		if (!isWithinDirectory(file, tmpFile)) {
			throw new IOException(String.format("文件名(%s)无效", packageName));
		}
		try {
			// Opening the file as a JarFile checks that it is an archive. Any failure becomes an
			// IOException, and the temp file is deleted in every case.
			FileUtils.writeByteArrayToFile(tmpFile, fileBytes);
			// 校验是否为有效的压缩包
			new JarFile(tmpFile).close();
		} catch (Throwable e) {
			throw new IOException(String.format("文件(%s)不是有效的压缩文件", packageName), e);
		} finally {
			tmpFile.delete();
		}

		File extDir = getExtendsClassLoader().getLibrariesDirectory();

		packageName = packageName.toLowerCase();
		// Names without a .jar or .zip suffix get .jar appended, so plugin becomes plugin.jar
		// while plugin.zip is kept.
		if (!packageName.endsWith(".jar") && !packageName.endsWith(".zip")) {
			packageName += ".jar";
		}

		File pFile = new File(extDir, packageName);
		if (!isWithinDirectory(extDir, pFile)) {
			throw new IOException(String.format("文件名(%s)无效", packageName));
		}
		// An existing file with the same name is overwritten, and loadJars is then called on the
		// loader.
		FileUtils.writeByteArrayToFile(pFile, fileBytes);

		getExtendsClassLoader().loadJars();
	}

	/**
	 * Compares canonical paths. A trailing separator is added to the base so that a sibling such
	 * as /tmp/extsX does not match /tmp/exts; the directory itself also fails the check.
	 */
	private static boolean isWithinDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private List<String> getCoreResourceLines(String classpath) throws IOException {
		Assert.hasText(classpath);
		// A name without a leading slash resolves relative to this class's package.
		URL resURL = getClass().getResource(classpath);
		if (resURL == null) {
			throw new IOException("Resource not found!");
		}
		InputStream stream = null;
		try {
			stream = resURL.openStream();
			return IOUtils.readLines(stream);
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	// 依赖jar名称列表
	public String[] getJarNamesOfDepends() {

		List<String> jarNames = null;

		// A configured list that can be read takes precedence. If it is unset, missing or
		// unreadable, the bundled depends.list is used; if that also fails, the result is an empty
		// array. Each line becomes one entry, blank lines included.
		if (StringUtils.hasText(dependListFileLocation)) {
			Resource resource = resourceLoader.getResource(dependListFileLocation);
			if (resource != null && resource.exists()) {
				InputStream stream = null;
				try {
					stream = resource.getInputStream();
					jarNames = IOUtils.readLines(stream);
				} catch (IOException e) {
				} finally {
					IOUtils.closeQuietly(stream);
				}
			}
		}

		if (jarNames == null) {
			try {
				jarNames = getCoreResourceLines("depends.list");
			} catch (IOException e) {
			}
		}

		return jarNames != null ? jarNames.toArray(new String[0]) : new String[0];
	}

	/**
	 * Returns null here, so tasks leave the thread's ContextUtils context untouched; subclasses
	 * supply a context to install.
	 */
	protected ApplicationContext getOwnerContext() {
		return null;
	}

	/**
	 * Runs one callback with the extension loader as the context class loader and hands its result
	 * or failure to getResult.
	 */
	public static class ExecutionInExtendsTask<T> implements Runnable {

		private T result;

		private RuntimeException error;

		private final ReturnExecutionCallback<T> callback;

		private final ClassLoader classLoader;

		private final ApplicationContext ctx;

		/**
		 * The permit is given when run ends. getResult waits on it, then gives it back at once.
		 */
		private Semaphore semObject = new Semaphore(0);

		public ExecutionInExtendsTask(ClassLoader classLoader, ReturnExecutionCallback<T> callback, ApplicationContext ctx) {
			Assert.notNull(classLoader);
			Assert.notNull(callback);
			this.classLoader = classLoader;
			this.callback = callback;
			this.ctx = ctx;
		}

		public T getResult() {
			try {
				semObject.acquire();
			} catch (InterruptedException e) {
				// The interrupt flag is set again before the wait is abandoned.
				Thread.currentThread().interrupt();
				throw new IllegalStateException("等待执行结果被中断:", e);
			}
			semObject.release();
			// A failure of the callback on another thread reaches the caller here.
			if (error != null) {
				throw error;
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		public void run() {
			ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
			ApplicationContext oldAppCtx = null;
			ThreadLocal<ApplicationContext> contextThreadLocal = null;
			try {
				if (ctx != null) {
					// 通过反射替换当前线程的应用上下文
					Field contextLocalField = null;
					try {
						// The static contextLocal field of ContextUtils is read by reflection, and
						// its accessibility flag is put back afterwards.
						contextLocalField = ContextUtils.class.getDeclaredField("contextLocal");
					} catch (Exception e) {
						throw new IllegalStateException(e.getMessage(), e);
					}

					boolean oldAccessible = contextLocalField.isAccessible();
					contextLocalField.setAccessible(true);
					contextThreadLocal = ((ThreadLocal<ApplicationContext>) contextLocalField.get(null));
					// If the thread-local is null, no context is installed and the finally block
					// has nothing to restore.
					if (contextThreadLocal != null) {
						oldAppCtx = contextThreadLocal.get();
						contextThreadLocal.set(ctx);
					}
					contextLocalField.setAccessible(oldAccessible);
				}

				Thread.currentThread().setContextClassLoader(classLoader);

				result = callback.callback();

			} catch (Throwable e) {
				// Any failure, including from the callback, is kept for getResult and rethrown
				// wrapped. The finally block still restores the thread state.
				error = new IllegalStateException("执行错误:", e);
				throw error;
			} finally {
				// Restores the previous context and class loader, then releases the permit last,
				// so getResult sees result or error only after the thread state is restored.
				if (ctx != null && contextThreadLocal != null) {
					contextThreadLocal.set(oldAppCtx);
				}
				Thread.currentThread().setContextClassLoader(oldClassLoader);
				semObject.release();
			}
		}
	}
}
