/*
 * Tests the transform reactor, which runs a FreeMarker-style template over a message to produce
 * another, and the extension library manager, which stores uploaded jars whose template models
 * become callable from scripts. The shared message has an inserted row and a row whose action key
 * makes it a DELETE with a null NAME. Extension tests build a jar at run time by compiling a small
 * class. The jar also holds a descriptor that registers the class under the model name shout. The
 * tests then check saving, restart, removal, refusal of non-jars, callbacks on a task executor and
 * class loader behaviour.
 */
package com.lornelix.dits.transform;

import static org.junit.Assert.*;

import com.lornelix.dits.StartedProgram;
import com.lornelix.dits.exts.ContextExtendsLibraryManager;
import com.lornelix.dits.exts.ExtendsDirectoryClassLoader;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.message.MessageEntity;
import com.lornelix.dits.message.MessageProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

public class TransformAndExtensionsTest {

	private StartedProgram program;

	private ContextTransformReactor reactor;

	@Before
	public void start() throws Exception {
		program = new StartedProgram();
		reactor = program.bean(ContextTransformReactor.class);
	}

	@After
	public void stop() {
		program.stop();
	}

	/**
	 * Shared by the message builder and the default-script generator, so both describe the same
	 * typed columns.
	 */
	static final List<DataProperty> FIELDS = Arrays.asList(new DataProperty("ID", Types.INTEGER, 10),
			new DataProperty("NAME", Types.VARCHAR, 20));

	static MessageEntity message() {
		Map<DataProperty, String> row = new HashMap<DataProperty, String>();
		row.put(FIELDS.get(0), "1");
		row.put(FIELDS.get(1), "Ann & Bo");
		Map<DataProperty, String> deleted = new HashMap<DataProperty, String>();
		deleted.put(FIELDS.get(0), "2");
		// A null NAME plus an action key means every script meets both null handling and a
		// row-level DELETE.
		deleted.put(FIELDS.get(1), null);
		deleted.put(DataProperty.DATA_ACTION, "DELETE");
		return MessageProcessor.INSTANCE.newMessage(null, "EMP", DataAction.INSERT, Arrays.asList(row, deleted), null);
	}

	@Test
	public void defaultScriptPassesTheMessageThrough() throws Exception {
		MessageEntity source = message();
		// The default script generated from FIELDS must reproduce the source exactly, compared
		// through the rendered output.
		String script = reactor.getDefaultScriptContent(FIELDS);
		MessageEntity result = reactor.transform(source, script);
		assertEquals(MessageProcessor.INSTANCE.toMessageBytes(source), MessageProcessor.INSTANCE.toMessageBytes(result));
	}

	@Test
	public void scriptRenamesAColumn() throws Exception {
		// Copies ID and writes NAME as FULL_NAME; the ! operator gives - for the deleted row's
		// null NAME, and ?xml escapes the & in Ann & Bo so the output stays well-formed XML.
		String script = "<message><header code=\"${header.messageCode}\" action=\"${header.defaultAction}\"/>"
				+ "<#list rows as row><row><field name=\"ID\">${row.ID}</field><field name=\"FULL_NAME\">${(row.NAME!'-')?xml}</field></row></#list></message>";
		// Runs the script and checks the result against the expected ID and FULL_NAME fields; NAME
		// must not survive the renaming.
		MessageEntity result = reactor.validateTransformMessageEntity(message(), script,
				new DataProperty[] { new DataProperty("ID", Types.INTEGER), new DataProperty("FULL_NAME", Types.VARCHAR) });
		assertEquals("Ann & Bo", result.getDatas()[0].getValues().get(new DataProperty("FULL_NAME")));
		assertEquals("-", result.getDatas()[1].getValues().get(new DataProperty("FULL_NAME")));
		assertFalse(result.getDatas()[0].getValues().containsKey(new DataProperty("NAME")));
	}

	@Test
	public void brokenScriptsGiveTransformException() {
		// One script has an unclosed directive and the other renders text that is not a message;
		// both must come out as TransformException.
		for (String script : new String[] { "<#if rows?size > 0>unclosed", "not a message" }) {
			try {
				reactor.transform(message(), script);
				fail(script);
			} catch (TransformException expected) {
			}
		}
	}

	/**
	 * Compiles one class for release 8 with the system compiler. It then packs that class, and a
	 * descriptor mapping the model name shout to ext.Shout, into an in-memory jar. The system
	 * compiler exists only on a JDK, so elsewhere this call fails.
	 */
	static byte[] extensionJar(File work) throws Exception {
		File src = new File(work, "ext/Shout.java");
		FileUtils.write(src, "package ext; public class Shout { public String up(String s) { return s.toUpperCase() + \"!\"; } }", "utf-8");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", work.getPath(), src.getPath()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(bytes);
		jar.putNextEntry(new JarEntry("ext/Shout.class"));
		jar.write(FileUtils.readFileToByteArray(new File(work, "ext/Shout.class")));
		jar.putNextEntry(new JarEntry("META-INF/etc/dits-extends.xml"));
		jar.write(("<extends xmlns=\"http://inteldata.surekam.cn/dits/extends\"><global-template-models name=\"\">"
				+ "<template-model name=\"shout\" class=\"ext.Shout\"/></global-template-models></extends>").getBytes("utf-8"));
		jar.close();
		return bytes.toByteArray();
	}

	@Test
	public void extensionAliasIsCalledFromAScript() throws Exception {
		ContextExtendsLibraryManager exts = program.bean(ContextExtendsLibraryManager.class);
		// Saving under Tools stores the jar as tools.jar, lower-cased and given the .jar
		// extension, as the next two assertions show.
		exts.saveExtendsPackage("Tools", extensionJar(Files.createTempDirectory("dits-ext").toFile()));
		assertTrue(exts.hasExtendsPackage("tools.jar"));
		assertEquals("tools.jar", exts.getExtendsLibraryInformations().iterator().next().getName());
		// This overload takes the template first and the message second, the reverse of the calls
		// above; without ?xml the & is left as it is.
		assertEquals("ANN & BO!", reactor.transform("${shout.up(rows[0].NAME)}", message()).toString());

		// After a restart the saved jar must be loaded again for shout to stay callable; removing
		// it then leaves no library listed.
		program.restart();
		exts = program.bean(ContextExtendsLibraryManager.class);
		assertEquals("ANN & BO!", program.bean(ContextTransformReactor.class).transform("${shout.up(rows[0].NAME)}", message()).toString());
		assertTrue(exts.removeExtendsPackage("tools.jar"));
		assertTrue(exts.getExtendsLibraryInformations().isEmpty());
	}

	@Test
	public void secondJarInANamespaceLeavesTheFirstOnesModels() throws Exception {
		ContextExtendsLibraryManager exts = program.bean(ContextExtendsLibraryManager.class);
		byte[] jar = extensionJar(Files.createTempDirectory("dits-ext").toFile());
		exts.saveExtendsPackage("Tools", jar);
		// The same jar saved under two names; removing copy.jar must leave the shout model from
		// tools.jar usable.
		exts.saveExtendsPackage("Copy", jar);
		assertTrue(exts.removeExtendsPackage("copy.jar"));
		assertEquals("ANN & BO!", reactor.transform("${shout.up(rows[0].NAME)}", message()).toString());
	}

	@Test
	public void uploadThatIsNotAJarIsRefused() {
		ContextExtendsLibraryManager exts = program.bean(ContextExtendsLibraryManager.class);
		try {
			// A name already ending in .jar, but bytes that are not a zip, must throw IOException
			// and store nothing.
			exts.saveExtendsPackage("bad.jar", "not a jar".getBytes());
			fail();
		} catch (java.io.IOException expected) {
		}
		assertFalse(exts.hasExtendsPackage("bad.jar"));
	}

	@Test
	public void callbackOnTheTaskExecutorHandsBackItsResultAndFailure() {
		ContextExtendsLibraryManager exts = program.bean(ContextExtendsLibraryManager.class);
		// Even on an asynchronous executor the call waits for the callback's result, as the 300 ms
		// sleep shows. A failure inside the callback comes back wrapped in IllegalStateException,
		// with the original exception as its cause.
		exts.setTaskExecutor(new SimpleAsyncTaskExecutor());
		assertEquals("done", exts.executeInExtends(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			return "done";
		}));
		try {
			exts.executeInExtends(() -> {
				throw new IllegalArgumentException("bad");
			});
			fail();
		} catch (IllegalStateException e) {
			assertEquals("bad", e.getCause().getMessage());
		}
	}

	@Test
	public void overridingLoaderReusesALoadedClassAndLibrariesFolderIsMadeWithItsParents() throws Exception {
		ContextExtendsLibraryManager exts = program.bean(ContextExtendsLibraryManager.class);
		exts.saveExtendsPackage("Tools", extensionJar(Files.createTempDirectory("dits-ext").toFile()));
		ExtendsDirectoryClassLoader loader = exts.getExtendsClassLoader();
		Class<?> shout = loader.loadClass("ext.Shout");
		// With overriding on, a class that is already loaded must come back as the same Class
		// object, not be defined again.
		loader.setOverriding(true);
		assertSame(shout, loader.loadClass("ext.Shout"));

		File libraries = new File(program.root, "new/parent/exts");
		// A fresh loader pointed at a folder whose parents do not exist must create the whole path
		// when initialised.
		ExtendsDirectoryClassLoader fresh = new ExtendsDirectoryClassLoader();
		fresh.setLibrariesLocation(libraries.toURI().toString());
		fresh.initContext();
		assertTrue(libraries.isDirectory());
	}
}
