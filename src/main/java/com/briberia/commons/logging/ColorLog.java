/*
 * Reads lines from standard input until end of stream. It writes each line to standard output,
 * wrapped in the ANSI color sequence of the first ErrorLevel that matches and followed by a reset
 * sequence. Levels are tried in declaration order, so a line that matches several patterns takes
 * the earliest level's color. A shutdown hook writes the reset sequence if the JVM stops before
 * input ends, and the hook is removed after input ends normally.
 */
package com.briberia.commons.logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.regex.Pattern;

/**
 * Class for coloring log file outputted to the screen.
 */
public class ColorLog {

	private enum TerminalColor {

		/**
		 * These are ANSI SGR sequences: a leading 1 selects the bright variant, and NONE resets
		 * all attributes.
		 */
		RED("\033[0;31m"), LIGHT_RED("\033[1;31m"), LIGHT_YELLOW("\033[1;33m"), LIGHT_BLUE("\033[1;34m"), NONE(
		  "\033[0m");

		private final String colorCode;

		private TerminalColor(String colorCode) {
			this.colorCode = colorCode;
		}

		public String getColorCode() {
			return colorCode;
		}

	};

	private enum ErrorLevel {

		FATAL(TerminalColor.RED),
		ERROR(TerminalColor.LIGHT_RED),
		EXCEPTION(TerminalColor.LIGHT_RED,
		  ".*\\.\\w*Exception.*",
		  ".*\\.\\w*Error.*",
		  ".*\\tat .*",
		  ".*\\t... \\d+ more.*"),
		WARN(TerminalColor.LIGHT_YELLOW),
		DEBUG(TerminalColor.LIGHT_BLUE),
		INFO(TerminalColor.NONE);

		private final Pattern[] patterns;
		private final TerminalColor color;

		private ErrorLevel(TerminalColor color) {
			this.color = color;
			// The default pattern needs the level name, optional spaces, then "[": "x WARN  [main]
			// y" matches WARN, but "WARNING: y" does not.
			this.patterns = new Pattern[] { Pattern.compile(".*" + this.name() + " *\\[.*") };
		}

		private ErrorLevel(TerminalColor color, String... patternStrings) {
			this.color = color;
			this.patterns = new Pattern[patternStrings.length];
			int index = 0;
			for (String patternString : patternStrings) {
				patterns[index++] = Pattern.compile(patternString);
			}
		}

		public boolean matches(String line) {
			if (line == null) {
				return false;
			}

			for (Pattern pattern : patterns) {
				// Pattern.matches needs the whole line to match, which is why each pattern begins
				// and ends with ".*".
				if (pattern.matcher(line).matches()) {
					return true;
				}
			}

			return false;
		}

		public TerminalColor getColor() {
			return color;
		}
	}

	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	private final PrintWriter out = new PrintWriter(System.out);

	public static void main(String[] args) throws IOException {
		new ColorLog().run();
	}

	public void run() throws IOException {
		Thread shutdownHook = new Thread() {

			@Override
			public void run() {
				// Restores the terminal color if the JVM shuts down, for example on Ctrl-C, while
				// lines are still being colored.
				System.out.println(TerminalColor.NONE.getColorCode());
				System.out.flush();
			};

		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		String line;
		while ((line = in.readLine()) != null) {
			line = colorLine(line);
			out.println(line);
			// Flushing after each line makes colored output appear as piped input arrives.
			out.flush();
		}

		try {
			// Throws IllegalStateException once the JVM is already shutting down, and in that case
			// the hook runs anyway.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (IllegalStateException e) {
			// Catch exceptions caused by the JVM shutting down
		}
	}

	public String colorLine(String line) {
		TerminalColor color = TerminalColor.NONE;

		ErrorLevel level = getErrorLevel(line);
		if (level != null) {
			color = level.getColor();
		}

		// Every line gets the reset suffix, uncolored ones included, so color never bleeds into
		// the next line.
		line = color.getColorCode() + line + TerminalColor.NONE.getColorCode();

		return line;
	}

	public ErrorLevel getErrorLevel(String line) {
		// A null or unmatched line returns null, and colorLine then falls back to NONE.
		for (ErrorLevel level : ErrorLevel.values()) {
			if (level.matches(line)) {
				return level;
			}
		}
		return null;
	}

}
