/*
 * Checks the native log4cxx manager singleton. It lists the configured logger names, sets a level
 * on every logger that matches a pattern ending in "*", throws IllegalArgumentException when a
 * pattern matches none, and saves dynamic levels to a ".dyn" file beside log4cxx.properties on the
 * class path.
 */
package com.briberia.commons.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class Log4cxxManagerTest {

	private final Log4cxxManager manager = Log4cxxManager.getInstance();

	@Test
	public void listsSetsAndReadsTheNativeLoggers() {
		List<String> names = Arrays.asList(manager.getLoggerNames());
		assertTrue(names.toString(), names.containsAll(Arrays.asList("com.foo.alpha", "com.foo.beta", "com.bar")));

		manager.setLoggerLevel("com.foo.*", "WARN");
		assertEquals("WARN", manager.getLoggerLevel("com.foo.alpha"));
		assertEquals("WARN", manager.getLoggerLevel("com.foo.beta"));
		// com.bar is outside com.foo.*, so it keeps INFO.
		assertEquals("INFO", manager.getLoggerLevel("com.bar"));
	}

	@Test
	public void unmatchedPatternThrows() {
		try {
			manager.setLoggerLevel("org.nothing.*", "WARN");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void dynamicLevelsAreSaved() throws Exception {
		// The saved file sits beside the properties resource and is deleted in finally so that one
		// run does not see another run's levels.
		File dyn = new File(getClass().getResource("/log4cxx.properties").getFile() + ".dyn");
		try {
			manager.setDynamicLoggerLevel("com.foo.beta", "ERROR");
			manager.saveDynamicLoggerLevel();
			assertEquals("ERROR", manager.getLoggerLevel("com.foo.beta"));
			// Only the logger given a dynamic level is written, as one name=LEVEL line.
			assertEquals("com.foo.beta=ERROR\n", new String(Files.readAllBytes(dyn.toPath()), "UTF-8"));
		} finally {
			dyn.delete();
		}
	}
}
