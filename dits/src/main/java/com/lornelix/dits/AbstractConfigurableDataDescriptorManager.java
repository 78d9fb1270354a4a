/*
 * Extends the profile-backed descriptor manager with a directory of transform scripts, one per
 * descriptor, named after the descriptor identifier plus ".ftl". initContext requires the
 * directory location and resolves it through the inherited resource loader, creating the directory
 * if it is missing. It then writes and deletes a timestamp-named probe file to prove the directory
 * is writable, and only after that runs the parent initialisation that loads configured
 * descriptors. Removing a descriptor deletes its script file after the parent has dropped the
 * profile bean and the map entry. Lookups by message code scan the descriptor map, filter by an
 * equal code and an optional accepter, and sort by ordinal.
 */
package com.lornelix.dits;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

@SuppressWarnings("unchecked")
public abstract class AbstractConfigurableDataDescriptorManager<E extends DataEdgeDescriptor> extends AbstractConfigurableDescriptorManager<E> implements DataDescriptorRegistry<E>, DataDescriptorManager<E>, ConfigurableBean, DescriptorDepends<E> {
	
	/**
	 * Resource location of the script directory, resolved by the resource loader; the setter
	 * asserts that no context is loaded, so it can only change before initialisation.
	 */
	private String transformScriptDirectoryLocation;
	
	public AbstractConfigurableDataDescriptorManager() {
	}
	
	public AbstractConfigurableDataDescriptorManager(String contextConfigLocation, String transformScriptDirectoryLocation) {
		super(contextConfigLocation);
		setTransformScriptDirectoryLocation(transformScriptDirectoryLocation);
	}
	
	public AbstractConfigurableDataDescriptorManager(String contextConfigLocation, String transformScriptDirectoryLocation, boolean createNoExists) {
		super(contextConfigLocation, createNoExists);
		setTransformScriptDirectoryLocation(transformScriptDirectoryLocation);
	}
	
	public String getTransformScriptDirectoryLocation() {
		return transformScriptDirectoryLocation;
	}
	
	public void setTransformScriptDirectoryLocation(String transformScriptDirectoryLocation) {
		assertNoInit();
		this.transformScriptDirectoryLocation = transformScriptDirectoryLocation;
	}
	
	/**
	 * Resolves the location to a file and creates a single directory level (mkdir, not mkdirs)
	 * when absent. Any failure is wrapped in an IOException naming the configured location,
	 * including a resource that cannot be a file or a path that is not a directory.
	 */
	protected File getTransformScriptDirectory() throws IOException {
		String fname = getTransformScriptDirectoryLocation();
		try {
			Resource drs = getResourceLoader().getResource(fname);
			File f = drs.getFile();
			if (!f.exists()) {
				f.mkdir();
			}
			Assert.isTrue(f.isDirectory(), "必须为目录");
			return f;
		} catch (Throwable e) {
			String eMessage = String.format("脚本文件配置目录(%s)不是有效文件目录。", fname);
			throw new IOException(eMessage, e);
		}
	}

	@Override
	public void initContext() {
		// Checked before taking the lock, so a missing location fails before any loaded context is
		// torn down.
		Assert.hasText(getTransformScriptDirectoryLocation(), "必须设置脚本文件存储目录参数。");
		synchronized(this) {
			// Re-initialising first unloads the current context, so a second call reloads the
			// descriptors.
			if(isAlreadyInit()) {
				finiContext();
			}
			File probeFile = null;
			try {
				File f = getTransformScriptDirectory();
				// The probe name is a 17-digit timestamp down to milliseconds and has no .ftl
				// suffix, so it cannot collide with a descriptor script name.
				probeFile = new File(getTransformScriptDirectory(), new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
				try {
					FileUtils.writeStringToFile(probeFile, "test");
				} catch (IOException e) {
					throw new IllegalStateException(String.format("目录(%s)不可写: %s", f.getCanonicalPath(), e.getMessage()), e);
				}
				// Parent initialisation runs only after the write test passes, so configured
				// descriptors are never loaded against an unusable directory.
				super.initContext();
			} catch (Throwable e) {
				// Every failure, including the unwritable-directory IllegalStateException,
				// surfaces as IllegalArgumentException with the same message.
				throw new IllegalArgumentException(e.getMessage(), e);
			} finally {
				// Runs on success and failure; deleteQuietly tolerates the null probe left when
				// the directory could not be resolved.
				FileUtils.deleteQuietly(probeFile);
			}
		}
	}
	
	/**
	 * Script path relative to the script directory; identifier "order" maps to "order.ftl".
	 */
	protected String resolveDescriptorScriptRelativeFileName(E descriptor) {
		return resolveDescriptorIdentifier(descriptor) + ".ftl";
	}
	
	public E getDescriptor(Class<E> clazz, String id) {
		// Only the exact supported class passes, because supportDescriptor compares classes for
		// equality rather than assignability.
		Assert.isTrue(supportDescriptor(clazz));
		return getDescriptor(id);
	}
	
	/**
	 * A null messageCode matches descriptors whose code is also null, through nullSafeEquals. No
	 * match yields an empty array typed by getSupportClass.
	 */
	public E[] getDescriptors(String messageCode) {
		List<E> returnList = new LinkedList<E>();
		for(E desc : getDescriptorMap().values()) {
			if(ObjectUtils.nullSafeEquals(desc.getMessageCode(), messageCode)) {
				returnList.add(desc);
			}
		}
		Collections.sort(returnList, new Comparator<E>() {
			public int compare(E o1, E o2) {
				return o1.getOrdinal() - o2.getOrdinal();
			}
		});
		
		// A zero-length array of the runtime support class makes toArray allocate a result of that
		// type, which the cast to E[] needs.
		E[] returnArray = (E[]) Array.newInstance(getSupportClass(), 0);
		return returnList.toArray(returnArray);
	}
	
	/**
	 * A null accepter falls back to the unfiltered lookup; otherwise the accepter is consulted
	 * only for descriptors whose code already matches.
	 */
	public E[] getDescriptors(String messageCode, DescriptorAccepter<E> accepter) {
		if(accepter == null) {
			return getDescriptors(messageCode);
		}
		List<E> returnList = new LinkedList<E>();
		for(E desc : getDescriptorMap().values()) {
			if(ObjectUtils.nullSafeEquals(desc.getMessageCode(), messageCode) && accepter.accept(desc)) {
				returnList.add(desc);
			}
		}
		Collections.sort(returnList, new Comparator<E>() {
			public int compare(E o1, E o2) {
				return o1.getOrdinal() - o2.getOrdinal();
			}
		});
		
		E[] returnArray = (E[]) Array.newInstance(getSupportClass(), 0);
		return returnList.toArray(returnArray);
	}
	
	/**
	 * Stops at the first descriptor with an equal code; an empty map gives false.
	 */
	public boolean hasMessageCode(String messageCode) {
		for(E desc : getDescriptorMap().values()) {
			if(ObjectUtils.nullSafeEquals(desc.getMessageCode(), messageCode)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasMessageCode(String messageCode, DescriptorAccepter<E> accepter) {
		if(accepter == null) {
			return hasMessageCode(messageCode);
		}
		for(E desc : getDescriptorMap().values()) {
			if(ObjectUtils.nullSafeEquals(desc.getMessageCode(), messageCode) && accepter.accept(desc)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts descriptors with an equal code, so a null code counts the descriptors that have no
	 * code.
	 */
	public int countDescriptor(String messageCode) {
		int result = 0;
		for(E desc : getDescriptorMap().values()) {
			if(ObjectUtils.nullSafeEquals(desc.getMessageCode(), messageCode)) {
				result ++;
			}
		}
		return result;
	}

	public int countDescriptor(String messageCode, DescriptorAccepter<E> accepter) {
		if(accepter == null) {
			return countDescriptor(messageCode);
		}
		int result = 0;
		for(E desc : getDescriptorMap().values()) {
			if(ObjectUtils.nullSafeEquals(desc.getMessageCode(), messageCode) && accepter.accept(desc)) {
				result ++;
			}
		}
		return result;
	}
	
	@Override
	protected void postRemoveDescriptor(E descriptor) {
		try {
			// An IOException from resolving the directory is swallowed, so removal still completes
			// once the profile and map no longer hold the descriptor.
			FileUtils.deleteQuietly(new File(getTransformScriptDirectory(), resolveDescriptorScriptRelativeFileName(descriptor)));
		} catch (IOException ignore) {
		}
	}

	@Override
	protected void beforeLoadConfiguredDescriptor(E descriptor) {
		// Always throws, so any subclass that loads configured descriptors must override this with
		// code that reads the named script.
		throw new IllegalStateException(String.format("必须重载此方法，加载(%s)脚本内容", resolveDescriptorScriptRelativeFileName(descriptor)));
	}
	
	
}
