/*
 * Runs ColorLog's main with standard input and output swapped for in-memory streams. It then
 * checks that each output line is the input line between an ANSI colour code chosen by its level
 * and a reset code. The original streams are put back in finally so later tests keep the console.
 */
package com.briberia.commons.logging;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ColorLogTest {

	private static final String RESET = "\033[0m";

	@Test
	public void eachLineIsColouredByItsLevel() throws Exception {
		String log = "10:00 FATAL [main] down\n10:01 ERROR [main] failed\njava.lang.IllegalStateException: boom\n"
				+ "\tat com.x.Y.run(Y.java:10)\n\t... 3 more\n10:02 WARN  [main] careful\n10:03 DEBUG [main] details\n"
				+ "10:04 INFO  [main] hello\nplain\n10:05 WARN  [main] retried after java.io.IOException\n";
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(log.getBytes("UTF-8")));
		System.setOut(new PrintStream(out));
		try {
			ColorLog.main(new String[0]);
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		// One code per input line: FATAL is red; ERROR and the exception, stack frame and "... 3
		// more" lines after it are bold red. WARN is bold yellow, DEBUG bold blue, and INFO and
		// the plain line get only the reset code. The last WARN line, which names an exception, is
		// bold red rather than yellow.
		String[] codes = { "\033[0;31m", "\033[1;31m", "\033[1;31m", "\033[1;31m", "\033[1;31m", "\033[1;33m", "\033[1;34m", RESET, RESET, "\033[1;31m" };
		String[] inLines = log.split("\n");
		// Output is split on the platform separator and input on "\n", so the lines pair up one to
		// one.
		String[] outLines = out.toString().split(System.lineSeparator());
		assertEquals(inLines.length, outLines.length);
		for (int i = 0; i < inLines.length; i++) {
			assertEquals(codes[i] + inLines[i] + RESET, outLines[i]);
		}
	}
}
