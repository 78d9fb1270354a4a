package com.lornelix.dits;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The program as the launcher starts it from the repository's conf/dits-assembler.xml, with
 * dits.root in a new temporary folder, so each test starts from empty profiles.
 */
public class StartedProgram {

	public static final File ASSEMBLER = new File("../conf/dits-assembler.xml");

	public final File root;

	public ConfigurableApplicationContext context;

	public StartedProgram() throws Exception {
		root = Files.createTempDirectory("dits-root").toFile();
		FileUtils.copyFile(new File("../conf/log4j.properties"), new File(root, "conf/log4j.properties"));
		start();
	}

	public void start() throws Exception {
		System.setProperty("dits.root", root.getCanonicalPath());
		System.setProperty("dits.log4j.config.location", new File(root, "conf/log4j.properties").getPath());
		System.setProperty("dits.db.url", TestDatabase.URL);
		System.setProperty("dits.db.user", TestDatabase.USER);
		System.setProperty("dits.db.password", TestDatabase.PASSWORD);
		context = DitsLauncher.start(ASSEMBLER.getPath());
	}

	/** Stops and closes the context as the launcher's shutdown hook does, then starts again. */
	public void restart() throws Exception {
		close();
		start();
	}

	public <T> T bean(Class<T> type) {
		return context.getBean(type);
	}

	public void close() {
		context.stop();
		context.close();
	}

	/** Closes the program and removes its folder. */
	public void stop() {
		close();
		FileUtils.deleteQuietly(root);
	}

	/** Waits up to 15 seconds for the condition. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}
}
