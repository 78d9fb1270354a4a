/*
 * Loads SQL template sources from resource locations and passes each opened stream to the
 * InputStream overload of addDsmOriginalSQLs. Locations come from the constructors,
 * setDsmOriginalSqlLocations or addDsmOriginalSQLs(String), and afterPropertiesSet reads them in
 * list order. The location-taking constructors call it at once, while the no-argument one leaves
 * that call to the Spring container.
 */
package com.lornelix.dits.dsm;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class ResourceDsmSQLProviderFactory extends AbstractDsmSQLProviderFactory implements InitializingBean {

	protected ResourceLoader resourceLoader = new PathMatchingResourcePatternResolver();
	
	private List<String> dsmOriginalSqlLocations = new LinkedList<String>();
	
	public ResourceDsmSQLProviderFactory() {
		
	}
	
	/**
	 * Any failure during loading is rethrown as IllegalArgumentException, with the original kept
	 * as the cause.
	 */
	public ResourceDsmSQLProviderFactory(List<String> dsmOriginalSqlLocations) {
		this.setDsmOriginalSqlLocations(dsmOriginalSqlLocations);
		try {
			afterPropertiesSet();
		} catch(Throwable e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	
	public ResourceDsmSQLProviderFactory(String[] dsmOriginalSqlLocations) {
		// Copying into a LinkedList keeps the list growable, unlike the fixed-size Arrays.asList
		// view.
		this(new LinkedList<String>(Arrays.asList(dsmOriginalSqlLocations)));
	}
	
	public ResourceDsmSQLProviderFactory(String dsmOriginalSqlLocation) {
		this(new String[] {dsmOriginalSqlLocation});
	}
	
	protected List<String> getDsmOriginalSqlLocations() {
		synchronized(this) {
			// List.equals compares contents, so any empty list, immutable ones included, is
			// swapped for a fresh LinkedList before anything is appended to it.
			if (dsmOriginalSqlLocations == null || dsmOriginalSqlLocations.equals(Collections.EMPTY_LIST)) {
				dsmOriginalSqlLocations = new LinkedList<String>();
			}
			return dsmOriginalSqlLocations;
		}
	}

	public void setDsmOriginalSqlLocations(List<String> dsmOriginalSqlLocations) {
		this.dsmOriginalSqlLocations = dsmOriginalSqlLocations;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public void addDsmOriginalSQLs(String dsmOriginalSqlLocation) {
		this.getDsmOriginalSqlLocations().add(dsmOriginalSqlLocation);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		List<InputStream> inputStreams = new LinkedList<InputStream>();
		try {
			for (String location : getDsmOriginalSqlLocations()) {
				try {
					InputStream inputStream = this.resourceLoader.getResource(location).getInputStream();
					inputStreams.add(inputStream);
					addDsmOriginalSQLs(inputStream);
				} catch (Throwable e) {
					String message = String.format("occur an error when parse file \"%s\": %s", location, e.getMessage());
					// The first location that fails stops the loop, and the message names that
					// location.
					throw new IllegalArgumentException(message, e);
				} 
			}
		} finally {
			// Streams are closed only once every location has been handed over or one has failed;
			// closeQuietly ignores errors raised on close.
			for (InputStream inputStream : inputStreams) {
				IOUtils.closeQuietly(inputStream);
			}
		}
	}
	
}
