/*
 * Exercises the log4j manager through a JMX proxy on a loopback connector server over the platform
 * MBean server, where the manager registers itself. The tests cover wildcard level setting, the
 * reply for an unknown logger, collator order of logger names, common levels applied at start, and
 * dynamic levels saved to a ".dyn" file beside log4j.properties. A newly built manager applies the
 * saved levels again. setUp sets the common levels property before the first getInstance.
 */
package com.briberia.commons.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.LoopbackJmxServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class Log4jManagerTest {

	/**
	 * The dynamic levels file, removed after each test so a saved level cannot leak into the next
	 * test.
	 */
	private static final File DYN = new File(Log4jManagerTest.class.getResource("/log4j.properties").getFile() + ".dyn");

	private static LogManagerMBean remote;

	@BeforeClass
	public static void setUp() throws Exception {
		// This must come before getInstance, because the common levels test expects it to be
		// applied at start.
		System.setProperty("log4j.configuration.commonlevels", "commonlevels.properties");
		Log4jManager.getInstance();
		LoopbackJmxServer server = new LoopbackJmxServer(ManagementFactory.getPlatformMBeanServer());
		remote = (LogManagerMBean) JmxConnectionManager.getInstance().getMBeanProxy(server.url,
				"com.briberia.commons.logging:name=Log4jManager", LogManagerMBean.class, 1000);
	}

	@After
	public void removeDyn() {
		DYN.delete();
	}

	@Test
	public void levelsAreSetAndReadOverJmx() throws Exception {
		// Creates a logger under com.foo before the pattern is applied; its level read back over
		// JMX is then WARN.
		Logger.getLogger("com.foo.alpha.child");
		remote.setLoggerLevel("com.foo.*", "WARN");
		assertEquals(Level.WARN, Logger.getLogger("com.foo.alpha").getLevel());
		assertEquals(Level.WARN, Logger.getLogger("com.foo.beta").getLevel());
		assertEquals("WARN", remote.getLoggerLevel("com.foo.alpha.child"));
		// An unknown logger gives this message text as its level instead of null or an exception.
		assertEquals("The logger doesn't exists.", remote.getLoggerLevel("com.unknown"));
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(Log4jManager.MBEAN_NAME)));
	}

	@Test
	public void unmatchedPatternThrows() {
		try {
			remote.setLoggerLevel("org.nothing.*", "WARN");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void loggerNamesAreSortedInCollatorOrder() {
		// Plain String order puts every upper case letter before the lower case ones.
		Logger.getLogger("com.foo.Zeta");
		Logger.getLogger("com.foo.gamma");
		List<String> names = Arrays.asList(remote.getLoggerNames());
		// Both names must be present, with gamma ahead of Zeta.
		assertTrue(names.toString(), names.indexOf("com.foo.gamma") >= 0
				&& names.indexOf("com.foo.gamma") < names.indexOf("com.foo.Zeta"));
	}

	@Test
	public void commonLevelsAreAppliedAtStart() {
		// ERROR for com.common comes from commonlevels.properties, named in setUp.
		assertEquals(Level.ERROR, Logger.getLogger("com.common").getLevel());
	}

	@Test
	public void dynamicLevelsAreSavedAndReadBackByANewManager() throws Exception {
		remote.setDynamicLoggerLevel("com.foo.beta", "ERROR");
		remote.saveDynamicLoggerLevel();
		assertEquals("com.foo.beta=ERROR\n", new String(Files.readAllBytes(DYN.toPath()), "UTF-8"));

		// DEBUG replaces the level so that only reading the saved file can bring back ERROR.
		Logger.getLogger("com.foo.beta").setLevel(Level.DEBUG);
		// The constructor is private, so reflection builds a second manager; building it restores
		// the saved ERROR level.
		Constructor<Log4jManager> constructor = Log4jManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		constructor.newInstance();
		assertEquals(Level.ERROR, Logger.getLogger("com.foo.beta").getLevel());
	}
}
