/*
 * Writes list files to temporary properties files and feeds them to NativeLibraryLoader. It counts
 * calls on a static init method to see which entries ran. Library lines may be keyed by os.arch,
 * and class lines name a class and a static method after '#'.
 */
package com.briberia.commons.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

public class NativeLibraryLoaderTest {

	public static class Init {
		/**
		 * The counter is shared by both tests, so the second test compares against the value it
		 * read at its start rather than zero.
		 */
		static int calls = 0;

		public static void init() {
			calls++;
		}
	}

	private static String listFile(String... lines) throws IOException {
		File file = File.createTempFile("libraries", ".properties");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		for (String line : lines) {
			writer.write(line + "\n");
		}
		writer.close();
		return file.getPath();
	}

	@Test
	public void loadsLibrariesAndClassesSkippingOtherArchesAndMalformedLines() throws Exception {
		// Only the library for the current os.arch is loaded. The comment, the other arch, the
		// line with two '=' and the plugin key all pass without a LoadException.
		new NativeLibraryLoader().load(listFile(
				"# native libraries",
				"library." + System.getProperty("os.arch") + "=LoggerConfigurator",
				"library.otherarch=NoSuchLibrary",
				"class=" + Init.class.getName() + "#init",
				"library=NoSuchLibrary=x",
				"plugin=NoSuchLibrary"));
		assertEquals(1, Init.calls);
	}

	@Test
	public void failingEntriesThrowLoadExceptionAndStopTheList() throws Exception {
		int calls = Init.calls;
		for (String line : new String[] { "library=NoSuchLibrary", "class=no.such.Class", "class=" + Init.class.getName() + "#none" }) {
			try {
				new NativeLibraryLoader().load(listFile(line, "class=" + Init.class.getName() + "#init"));
				fail(line);
			} catch (LoadException expected) {
				// The message ends with the text after the first '=', for example "no.such.Class"
				// for the second list.
				assertTrue(expected.getMessage().endsWith(line.substring(line.indexOf('=') + 1)));
			}
		}
		// Each list fails on its first line, so the init entry after it never runs and the count
		// is unchanged.
		assertEquals(calls, Init.calls);
	}
}
