/*
 * Reads and rewrites the properties-format Log4j configuration file whose location and refresh
 * interval are given as system properties, so that a database-backed appender can be added to or
 * removed from the root logger. Every query reloads the file from disk, and nothing is cached
 * between calls. doSetupLogDataSource is the single write path: it loads the current properties,
 * drops the appender's keys and its root-logger token, optionally adds them back for a named data
 * source, then overwrites the file. Subclasses supply the data-source lookup, its connection
 * descriptor and an optional layout namespace.
 */
package com.lornelix.dits.log;

import com.lornelix.dits.dsm.DataSourceDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;
import org.springframework.util.SystemPropertyUtils;

/**
 * 抽象的数据源Log4J辅助类
 * 
 * @see DataSourceLog4jAdhesives
 */
public abstract class AbstractDataSourceLog4jAdhesives implements DataSourceLog4jAdhesives {

	/**
	 * 根日志配置KEY
	 */
	public static final String LOG4J_ROOT_NODE = "log4j.rootLogger";

	/**
	 * 附加器配置KEY
	 */
	public static final String LOG4J_APPENDER_PREFIX = "log4j.appender.";

	/**
	 * 数据源日志名称
	 */
	protected String dataSourcelogAppenderName = "DB";

	/**
	 * {@inheritDoc}
	 * 
	 * @see DataSourceLog4jAdhesives#getDataSourcelogAppenderName()
	 */
	@Override
	public String getDataSourcelogAppenderName() {
		// A null, empty or whitespace-only name falls back to "DB", so generated keys and
		// root-logger tokens always have a non-empty appender name.
		return StringUtils.hasText(dataSourcelogAppenderName) ? dataSourcelogAppenderName : "DB";
	}

	/**
	 * Set the <code>dataSourcelogAppenderName</code> property of this
	 * {@link AbstractDataSourceLog4jAdhesives} to the given
	 * <code>dataSourcelogAppenderName</code>
	 * 
	 * @param dataSourcelogAppenderName
	 *            the dataSourcelogAppenderName to set
	 */
	public void setDataSourcelogAppenderName(String dataSourcelogAppenderName) {
		// No check is made here; the getter applies the fallback at each read.
		this.dataSourcelogAppenderName = dataSourcelogAppenderName;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see DataSourceLog4jAdhesives#clearLogDataSourceConfig()
	 */
	@Override
	public void clearLogDataSourceConfig() throws IOException {
		// A null name makes the rewrite strip the appender without adding it back.
		doSetupLogDataSource(null, null);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 * @see DataSourceLog4jAdhesives#setupLogDataSource(String, String)
	 */
	@Override
	public void setupLogDataSource(String dsName, String dsLogLevel) throws IOException {
		Assert.notNull(dsName);
		// Level.toLevel maps null or an unrecognised name to DEBUG, so a misspelt level still
		// configures the appender.
		doSetupLogDataSource(dsName, Level.toLevel(dsLogLevel));
	}

	public String getLog4JConfigLocation() {
		Assert.isTrue(isLog4JConfigured(), "未配置Log4J上下文");
		// Returned unresolved; ${...} placeholders are expanded only when a stream to the file is
		// opened.
		return System.getProperty(LOG4J_LOCATION_ARG);
	}

	public long getLog4JConfigInterval() {
		Assert.isTrue(isLog4JConfigured(), "未配置Log4J上下文");
		// The assertion above has already confirmed that this value parses as a long.
		return Long.parseLong(System.getProperty(LOG4J_INTERVAL_ARG));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see DataSourceLog4jAdhesives#isLog4JConfigured()
	 */
	@Override
	public boolean isLog4JConfigured() {
		// Counts as configured only if both system properties have text, the file loads as
		// properties, and the interval parses as a long.
		if (StringUtils.hasText(System.getProperty(LOG4J_LOCATION_ARG))
				&& StringUtils.hasText(System.getProperty(LOG4J_INTERVAL_ARG))) {
			try {
				loadPropertiesFromLog4JConfig();
			} catch (Exception e) {
				return false;
			}
			try {
				Long.parseLong(System.getProperty(LOG4J_INTERVAL_ARG));
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see DataSourceLog4jAdhesives#isLogDataSourceConfigured()
	 */
	@Override
	public boolean isLogDataSourceConfigured() {
		Properties props = null;
		try {
			props = loadPropertiesFromLog4JConfig();
		} catch (Exception e) {
			return false;
		}
		if (props.containsKey(LOG4J_ROOT_NODE)) {
			// This is a substring test, not a token match, and a hit at index 0 is not counted.
			// For example, "INFO,DB" finds "DB" at index 5 and returns true.
			return props.getProperty(LOG4J_ROOT_NODE).indexOf(getDataSourcelogAppenderName()) > 0;
		}
		return false;
	}

	public String getDataSourceLogLevel() {
		Assert.isTrue(isLogDataSourceConfigured(), "未设置Log4J上下文");
		try {
			Properties props = loadPropertiesFromLog4JConfig();
			// Uses the appender's own threshold if one is set, and otherwise falls back to the
			// root logger's level.
			String lname = props.getProperty(appenderKey("threshold"));
			if (StringUtils.hasText(lname)) {
				return Level.toLevel(lname).toString();
			} else {
				return getRootLogLevel();
			}
		} catch (Exception e) {
			// Any load or parse failure is reported as IllegalArgumentException.
			throw new IllegalArgumentException("未设置Log4J上下文");
		}
	}

	/**
	 * 配置信息是否已经配置了指定的数据源
	 * 
	 * @param props
	 *            配置信息
	 * @return true 配置了则返回
	 */
	protected boolean isLogDataSourceConfigured(Properties props) {
		if (props.containsKey(LOG4J_ROOT_NODE)) {
			// Unlike the public no-argument check, this one also counts an occurrence at index 0.
			return props.getProperty(LOG4J_ROOT_NODE).indexOf(getDataSourcelogAppenderName()) >= 0;
		}
		return false;
	}

	public String getRootLogLevel() {
		Assert.isTrue(isLog4JConfigured(), "未配置Log4J上下文");
		try {
			return getRootLogLevel(loadPropertiesFromLog4JConfig());
		} catch (Exception e) {
			throw new IllegalArgumentException("未配置Log4J上下文");
		}
	}

	protected String getRootLogLevel(Properties props) {
		String lName = null;
		if (props.containsKey(LOG4J_ROOT_NODE)) {
			String rootLoggerValue = props.getProperty(LOG4J_ROOT_NODE);
			String[] rootLoggers = rootLoggerValue.split(",");
			// The first comma-separated token is taken as the level, so "WARN, stdout" gives
			// "WARN". If the key is absent, the null name turns into DEBUG.
			lName = rootLoggers[0];
		}
		return Level.toLevel(lName).toString();
	}

	/**
	 * 获取Log4j配置输出流
	 * 
	 * @return Log4j配置输出流
	 * @throws IOException
	 */
	protected OutputStream getLog4JConfigOutputStream() throws IOException {
		Assert.hasText(System.getProperty(LOG4J_LOCATION_ARG), "未设置LOG4J上下文变量");
		// Placeholders are resolved against system properties, and ResourceUtils accepts
		// "classpath:", URL or plain file-path locations.
		String resolvedLocation = SystemPropertyUtils.resolvePlaceholders(System
				.getProperty(LOG4J_LOCATION_ARG));
		File file = ResourceUtils.getFile(resolvedLocation);
		// The file must already exist. Opening it truncates it, so its contents must be loaded
		// before this is called, as doSetupLogDataSource does.
		if (!file.exists()) {
			throw new FileNotFoundException("Log4j配置文件(" + resolvedLocation + ")不存在");
		}
		return new FileOutputStream(file);
	}

	/**
	 * 获取Log4j配置输入流
	 * 
	 * @return Log4j配置输入流
	 * @throws IOException
	 */
	protected InputStream getLog4JConfigInputStream() throws IOException {
		Assert.hasText(System.getProperty(LOG4J_LOCATION_ARG), "未设置LOG4J上下文变量");
		String resolvedLocation = SystemPropertyUtils.resolvePlaceholders(System
				.getProperty(LOG4J_LOCATION_ARG));
		File file = ResourceUtils.getFile(resolvedLocation);
		if (!file.exists()) {
			throw new FileNotFoundException("Log4j配置文件(" + resolvedLocation + ")不存在");
		}
		return new FileInputStream(file);
	}

	/**
	 * Builds a fresh Properties on each call, and the stream is closed even if loading fails.
	 */
	protected Properties loadPropertiesFromLog4JConfig() throws IOException {
		InputStream istream = getLog4JConfigInputStream();
		Properties props = new Properties();
		try {
			props.load(istream);
		} finally {
			IOUtils.closeQuietly(istream);
		}
		return props;
	}

	/**
	 * Subclasses report whether the named data source is known.
	 */
	protected abstract boolean hasDataSource(String dsName);

	/**
	 * Supplies the connection settings that are copied into the appender's layout keys.
	 */
	protected abstract DataSourceDescriptor getDataSourceDescriptor(String dsName);

	protected void doSetupLogDataSource(String dsName, Level logLevel) throws IOException {
		Assert.notNull(hasDataSource(dsName), "未设置数据源工厂");
		// A null level becomes INFO, but it is written only when a data-source name is given.
		logLevel = (logLevel == null) ? Level.INFO : logLevel;
		// 加载现有配置
		Properties props = loadPropertiesFromLog4JConfig();
		Properties newProps = new Properties();
		String keyPrefix = LOG4J_APPENDER_PREFIX + getDataSourcelogAppenderName();
		// Removes every existing key of this appender so that no old settings survive. The prefix
		// match also drops appenders whose names start with this one, such as "DB2" for "DB".
		for (Map.Entry<Object, Object> prop : props.entrySet()) {
			String key = (String) prop.getKey();
			if (key.startsWith(keyPrefix)) {
				continue;
			}
			newProps.put(prop.getKey(), prop.getValue());
		}

		// 处理根
		String rootLogger = newProps.getProperty(LOG4J_ROOT_NODE);
		// Example: "INFO, stdout, DB" splits and trims to INFO, stdout and DB. DB is skipped,
		// which gives "INFO,stdout", and a given dsName makes it "INFO,stdout,DB".
		String[] loggers = rootLogger.split(",");
		StringBuffer rootLoggerValue = new StringBuffer();
		boolean appended = false;
		for (String logger : loggers) {
			logger = logger.trim();
			if (!StringUtils.hasText(logger) || ObjectUtils.nullSafeEquals(logger, getDataSourcelogAppenderName())) {
				continue;
			}
			if (appended) {
				rootLoggerValue.append(",");
			}
			rootLoggerValue.append(logger);
			appended = true;
		}
		// If no tokens remained, INFO stands in as the root level so that the value still starts
		// with a level.
		if (!appended) {
			rootLoggerValue.append("INFO");
		}
		// With a null or blank name, only the removal takes effect.
		if (StringUtils.hasText(dsName)) {
			rootLoggerValue.append(",").append(getDataSourcelogAppenderName());
			// 现在改变配置

			DataSourceDescriptor dsd = getDataSourceDescriptor(dsName);

			Properties logProps = getDataSourceLogAppenderProperties(dsd, logLevel);
			for (Map.Entry<Object, Object> prop : logProps.entrySet()) {
				newProps.put(prop.getKey(), prop.getValue());
			}
		}
		newProps.setProperty(LOG4J_ROOT_NODE, rootLoggerValue.toString());
		// The output stream is opened only after the new properties are fully built, because
		// opening it empties the file.
		OutputStream ostream = getLog4JConfigOutputStream();
		try {
			newProps.store(ostream, null);
		} finally {
			IOUtils.closeQuietly(ostream);
		}
	}

	protected String getDataSourceLogAppenderClass() {
		// This is the default appender class, and subclasses may override it.
		return AdaptedDaemonLogAppender.class.getName();
	}

	/**
	 * May return blank, in which case no layout.namespace key is written.
	 */
	protected abstract String getNamespace();

	/**
	 * 获取设置DataSourceLog配置信息
	 * 
	 * @param dsd
	 * @param logLevel
	 * @return 返回Apache Commons DBCP的配置属性信息
	 */
	protected Properties getDataSourceLogAppenderProperties(DataSourceDescriptor dsd, Level logLevel) {
		Properties props = new Properties();
		// The bare prefix key, for example "log4j.appender.DB", names the appender class.
		props.setProperty(appenderKeyPrefix().toString(), getDataSourceLogAppenderClass()); // 日志输出类
		props.setProperty(appenderKey("threshold"), logLevel.toString()); // 日志级别
		props.setProperty(appenderKey("layout"), getDataSourceLogAppenderLayoutClass()); // 布局类
		if (StringUtils.hasText(getNamespace())) {
			props.setProperty(appenderKey("layout.namespace"), getNamespace());
		}
		// The descriptor's driver, validation query, URL, user and password are copied as layout.*
		// keys for the layout class to use.
		props.setProperty(appenderKey("layout.driverClassName"), dsd.getDriverClassName());
		props.setProperty(appenderKey("layout.validationQuery"), dsd.getValidationQuery());
		props.setProperty(appenderKey("layout.url"), dsd.getUrl());
		props.setProperty(appenderKey("layout.username"), dsd.getUsername());
		props.setProperty(appenderKey("layout.password"), dsd.getPassword());
		return props;
	}

	/**
	 * 获取数据源日志布局类
	 * 
	 * @return DataSourceLayout实现类
	 * @see AbstractDataSourceLog4jAdhesives#getDataSourceLogAppenderProperties(DataSourceDescriptor,
	 *      Level)
	 */
	protected String getDataSourceLogAppenderLayoutClass() {
		// Subclasses may override this to substitute another layout class.
		return DbcpLayout.class.getName();
	}

	/**
	 * 声明字符串
	 * 
	 * @return 数据源附加器配置KEY前缀
	 */
	private StringBuffer appenderKeyPrefix() {
		// A new buffer is built on each call, so suffixes appended by appenderKey never
		// accumulate.
		return new StringBuffer(LOG4J_APPENDER_PREFIX).append(getDataSourcelogAppenderName());
	}

	/**
	 * 获取字符串节点
	 * 
	 * @param name
	 *            节点名称
	 * @return 字符串节点
	 */
	private String appenderKey(String name) {
		// With the default name, appenderKey("threshold") gives "log4j.appender.DB.threshold".
		return appenderKeyPrefix().append(".").append(name).toString();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see DataSourceLog4jAdhesives#setupLogDataSource(String)
	 */
	@Override
	public void setupLogDataSource(String dsName) throws IOException {
		Assert.notNull(dsName);
		// Same as the two-argument form, but with INFO fixed as the level.
		doSetupLogDataSource(dsName, Level.INFO);
	}

}
