/*
 * Wraps one archive file for looking up class bytes and resources by entry name. The constructor
 * only records the File; open() must be called before any lookup, because it creates the JarFile.
 * close() releases the JarFile and nulls it so open() can be called again. Both lookups return
 * null instead of throwing on any failure, including lookups made before open().
 */
package com.lornelix.dits.exts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarClassPath implements ExtendsClassPath {

	private File file;
	private JarFile jarfile;

	public JarClassPath(String filename) {
		setJarFile(filename);
	}

	public JarClassPath(File file) {
		setJarFile(file);
	}

	public InputStream openStreamForClass(String name) {
		try {
			// The class name is mapped to its entry path: "a.b.C" becomes "a/b/C.class".
			String entryName = name.replace('.', '/') + ".class";
			JarEntry je = jarfile.getJarEntry(entryName);
			if (je == null) {
				return null;
			}
			return jarfile.getInputStream(je);
		} catch (Throwable e) {
		}
		return null;
	}

	public URL findResource(String name) {
		try {
			JarEntry je = jarfile.getJarEntry(name);
			if (je == null) {
				return null;
			}
			// Builds a jar: URL from the file's URI. For /x/lib.jar and "META-INF/MANIFEST.MF" it
			// gives jar:file:/x/lib.jar!/META-INF/MANIFEST.MF, which opens independently of this
			// JarFile.
			return new URL("jar:" + file.toURI().toURL().toString() + "!/" + name);
		} catch (Throwable e) {
		}
		return null;
	}

	public void setJarFile(String jarfilename) {
		setJarFile(new File(jarfilename));
	}

	public void setJarFile(File file) {
		this.file = file;
	}

	public void setJarfile(JarFile jarfile) {
		this.jarfile = jarfile;
	}

	public void open() throws IOException {
		this.jarfile = new JarFile(this.file);
	}

	public JarFile getJarFile() {
		return jarfile;
	}

	String getAbsolutePath() {
		return this.file.getAbsolutePath();
	}

	public File getFile() {
		return this.file;
	}

	public void close() throws IOException {
		if (jarfile != null) {
			jarfile.close();
		}
		jarfile = null;
	}
}
