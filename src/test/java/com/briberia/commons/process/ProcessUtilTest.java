/*
 * Runs a small sh script through the forms of ProcessUtil.loadProcess that take either a command
 * array or one command string, with either two writers or a name used in log lines. The tests
 * check the exit code, the captured output, the log lines that FlushStream's logger receives, how
 * a caller that is already interrupted is treated, and a command that can't be started. The writer
 * forms throw IOException when the command can't start, while the logging forms return 1.
 */
package com.briberia.commons.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class ProcessUtilTest {

	/**
	 * The script prints one line to stdout and one to stderr and exits with 3, so a nonzero code
	 * can be told apart from a run that reports 0.
	 */
	private static final String[] SCRIPT = { "sh", "-c", "echo out line; echo err line >&2; exit 3" };

	@Test
	public void writerFormsReturnTheExitCodeAndTheWholeOutput() throws Exception {
		StringWriter out = new StringWriter();
		StringWriter err = new StringWriter();
		assertEquals(3, ProcessUtil.loadProcess(SCRIPT, out, err));
		assertEquals("out line\n", out.toString());
		assertEquals("err line\n", err.toString());

		out = new StringWriter();
		assertEquals(0, ProcessUtil.loadProcess("echo hello world", out, new StringWriter()));
		assertEquals("hello world\n", out.toString());
	}

	@Test
	public void loggingFormsForwardTheOutputWithTheFriendlyName() throws Exception {
		final List<String> logged = new CopyOnWriteArrayList<String>();
		// The output is expected on the logger of FlushStream, so the appender collects each event
		// there as its level and message, for example "INFO script: out line".
		Logger logger = Logger.getLogger(FlushStream.class);
		logger.setLevel(Level.INFO);
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event.getLevel() + " " + event.getMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		assertEquals(3, ProcessUtil.loadProcess(SCRIPT, "script"));
		assertEquals(0, ProcessUtil.loadProcess("echo plain", "echo"));
		// The test doesn't rely on the lines being logged by the time loadProcess returns: it
		// polls up to 50 times at 100 ms, about five seconds, until the three expected lines have
		// arrived.
		for (int i = 0; i < 50 && logged.size() < 3; i++) {
			Thread.sleep(100);
		}
		assertTrue(logged.toString(), logged.contains("INFO script: out line"));
		// Stderr lines are logged at ERROR and stdout lines at INFO, each prefixed with the name
		// passed in.
		assertTrue(logged.toString(), logged.contains("ERROR script: err line"));
		assertTrue(logged.toString(), logged.contains("INFO echo: plain"));
	}

	@Test
	public void anInterruptedCallerWaitsForTheWholeRunAndKeepsItsInterrupt() throws Exception {
		StringWriter out = new StringWriter();
		// The interrupt flag is set before the call, yet the call must return the script's real
		// exit code and all of its output.
		Thread.currentThread().interrupt();
		assertEquals(3, ProcessUtil.loadProcess(new String[] { "sh", "-c", "sleep 0.2; echo late; exit 3" }, out, new StringWriter()));
		// Thread.interrupted checks that the flag is still set and also clears it, so the next
		// step and later tests don't start out interrupted.
		assertTrue(Thread.interrupted());
		assertEquals("late\n", out.toString());

		Thread.currentThread().interrupt();
		assertEquals(0, ProcessUtil.loadProcess("sleep 0.2", "sleep"));
		assertTrue(Thread.interrupted());
	}

	@Test
	public void aCommandThatCannotStart() {
		// A start failure comes back as exit code 1 from both logging forms, whether the command
		// is a string or an array.
		assertEquals(1, ProcessUtil.loadProcess("/no/such/command", "none"));
		assertEquals(1, ProcessUtil.loadProcess(new String[] { "/no/such/command" }, "none"));
		try {
			ProcessUtil.loadProcess("/no/such/command", new StringWriter(), new StringWriter());
			fail();
		} catch (IOException expected) {
		}
		try {
			ProcessUtil.loadProcess(new String[] { "/no/such/command" }, new StringWriter(), new StringWriter());
			fail();
		} catch (IOException expected) {
		}
	}
}
