/*
 * Runs InstalledVersionInfo.main with System.out captured and checks what it prints about the
 * installed versions. With nothing under /usr/local/k3, both versions print as Unknown. After a
 * deployment properties file, a JNLP file naming a main jar, and that jar are created there, the
 * two version numbers print. When the jar no longer has the properties entry, only the MEdit
 * version falls back to Unknown.
 */
package com.briberia.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * Creates the files the program reads under /usr/local/k3, then removes them.
 */
public class InstalledVersionInfoTest {

	private static String run() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is restored in the finally block, even if main throws, so later output isn't
		// lost.
		System.setOut(new PrintStream(out));
		try {
			InstalledVersionInfo.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	private static void write(File file, String text) throws IOException {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	@Test
	public void printsUnknownWhenAbsentAndTheVersionsWhenInstalled() throws Exception {
		File k3 = new File("/usr/local/k3");
		// An installed system is left alone.
		assumeFalse(k3.exists());
		// %n gives the platform line separator for each of the two printed lines.
		assertEquals(String.format("KXS version: Unknown%nMEdit Version: Unknown%n"), run());

		File conf = new File(k3, "conf");
		File xedit = new File(k3, "lib/xedit");
		// Files come first and then the directories, deepest first, so each delete in the finally
		// block finds its directory already empty; File.delete doesn't remove a directory that
		// still has entries.
		File[] created = { new File(conf, "kxs-deployment-info.properties"), new File(xedit, "MEdit.jnlp"),
				new File(xedit, "MEdit-Common-3.4.jar"), xedit, xedit.getParentFile(), conf, k3 };
		try {
			conf.mkdirs();
			xedit.mkdirs();
			write(created[0], "kxs.version=9.2.1\n");
			// The jar marked main="true" is the one the MEdit version is expected to come from.
			write(created[1], "<jnlp>\n  <resources>\n    <jar href=\"MEdit-Common-3.4.jar\" main=\"true\"/>\n  </resources>\n</jnlp>\n");
			JarOutputStream jar = new JarOutputStream(new FileOutputStream(created[2]));
			jar.putNextEntry(new ZipEntry("com/briberia/medit/strings.properties"));
			// The version is read from the "version" key of this properties entry inside the jar.
			jar.write("version=3.4.0\n".getBytes("UTF-8"));
			jar.close();
			assertEquals(String.format("KXS version: 9.2.1%nMEdit Version: 3.4.0%n"), run());

			// The jar is rewritten with only an unrelated entry, so the MEdit version can't be
			// found while the KXS file still gives 9.2.1.
			jar = new JarOutputStream(new FileOutputStream(created[2]));
			jar.putNextEntry(new ZipEntry("other.properties"));
			jar.close();
			assertEquals(String.format("KXS version: 9.2.1%nMEdit Version: Unknown%n"), run());
		} finally {
			for (File file : created) {
				file.delete();
			}
		}
	}
}
