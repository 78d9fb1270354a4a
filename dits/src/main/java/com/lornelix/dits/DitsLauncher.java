package com.lornelix.dits;

import com.lornelix.dits.log.Log4jAdhesives;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * 程序入口：载入属主上下文，各管理器在上下文刷新时初始化，在停止时结束
 * <p>
 * dits.root defaults to the working directory; the log4j file (dits.log4j.config.location,
 * default ${dits.root}/conf/log4j.properties) is re-read every dits.log4j.config.interval
 * milliseconds (default 10000), since switching database logging rewrites it.
 */
public class DitsLauncher {

	public static final String DEFAULT_ASSEMBLER_LOCATION = "conf/dits-assembler.xml";

	public static void main(String[] args) throws IOException, InterruptedException {
		final ConfigurableApplicationContext ctx = start(args.length > 0 ? args[0] : DEFAULT_ASSEMBLER_LOCATION);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				ctx.stop();
				ctx.close();
			}
		});
		// The managers' threads may all be daemons: the program runs until it is stopped.
		Thread.currentThread().join();
	}

	public static ConfigurableApplicationContext start(String assemblerLocation) throws IOException {
		if (System.getProperty("dits.root") == null) {
			System.setProperty("dits.root", new File(".").getCanonicalPath());
		}
		if (System.getProperty(Log4jAdhesives.LOG4J_LOCATION_ARG) == null) {
			System.setProperty(Log4jAdhesives.LOG4J_LOCATION_ARG,
					new File(System.getProperty("dits.root"), "conf/log4j.properties").getPath());
		}
		if (System.getProperty(Log4jAdhesives.LOG4J_INTERVAL_ARG) == null) {
			System.setProperty(Log4jAdhesives.LOG4J_INTERVAL_ARG, "10000");
		}
		PropertyConfigurator.configureAndWatch(System.getProperty(Log4jAdhesives.LOG4J_LOCATION_ARG),
				Long.parseLong(System.getProperty(Log4jAdhesives.LOG4J_INTERVAL_ARG)));
		return new FileSystemXmlApplicationContext(new File(assemblerLocation).getCanonicalFile().toURI().toString());
	}
}
