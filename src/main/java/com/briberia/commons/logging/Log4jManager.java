/*
 * Implements the LogManagerMBean operations on top of log4j 1.x by reading and changing the
 * loggers its LogManager holds. In name patterns, "*" is a wildcard after dots are escaped, and
 * only loggers log4j currently knows can match. Level names are converted with Level.toLevel,
 * which yields DEBUG for a name it does not recognize. The single instance comes from getInstance,
 * and constructing it also runs the base-class MBean registration and stored-level loading.
 */
package com.briberia.commons.logging;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <code>Log4jManager</code> is the JMX MBean instrumentation for the Logging Levels.
 */
public class Log4jManager extends LogManagerAbstract {

	private static final String LOGGER_TYPE = "log4j";

	public static final String MBEAN_NAME = MBEAN_BASE_NAME + ":name=Log4jManager";

	private static Log4jManager instance;

	private Log4jManager() {
	}

	/**
	 * Returns the singleton instance.
	 *
	 * @return the singleton instance
	 */
	public static synchronized Log4jManager getInstance() {
		if (instance == null) {
			instance = new Log4jManager();
		}
		return instance;
	}

	/** {@inheritDoc} */
	@Override
	protected String getLoggerType() {
		return LOGGER_TYPE;
	}

	/** {@inheritDoc} */
	@Override
	protected String getMBeanName() {
		return MBEAN_NAME;
	}

	/** {@inheritDoc} */
	@Override
	protected void setLoggerLevelNoRegex(String aLoggerName, String aLevelName) {
		// LogManager.getLogger creates the logger if it does not exist yet, so stored levels apply
		// even to loggers that have not been used.
		LogManager.getLogger(aLoggerName).setLevel(Level.toLevel(aLevelName));
	}

	@SuppressWarnings("unchecked")
	private List<Logger> getLoggers(String aLoggerNameRegex) {
		String regex = aLoggerNameRegex;
		regex = regex.replaceAll("\\.", "\\\\.");
		// Dots are escaped first so the dot of ".*" stays a wildcard; "org.x.*" becomes
		// "org\.x\..*".
		regex = regex.replaceAll("\\*", ".*");

		List<Logger> loggersMatching = new ArrayList<Logger>();

		Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
		while (loggers.hasMoreElements()) {
			Logger logger = loggers.nextElement();
			if (logger.getName().matches(regex)) {
				loggersMatching.add(logger);
			}
		}

		return loggersMatching;
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public void setLoggerLevel(String aLoggerNameRegex, String aLevelName) {
		String regex = aLoggerNameRegex;
		regex = regex.replaceAll("\\.", "\\\\.");
		regex = regex.replaceAll("\\*", ".*");

		boolean loggerFound = false;
		Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
		while (loggers.hasMoreElements()) {
			Logger logger = loggers.nextElement();
			if (logger.getName().matches(regex)) {
				// Every match is updated before the no-match check, and the level name is
				// converted again for each one.
				logger.setLevel(Level.toLevel(aLevelName));
				loggerFound = true;
			}
		}

		if (!loggerFound) {
			// The message shows the converted regex, not the pattern as given.
			throw new IllegalArgumentException("No logger match '" + regex + "' regex.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setDynamicLoggerLevel(String aLoggerNameRegex, String aLevelName) {
		// The raw level name, not the converted Level, is recorded, so the saved file holds what
		// the caller passed. An empty match is not an error here.
		Level level = Level.toLevel(aLevelName);

		List<Logger> loggers = getLoggers(aLoggerNameRegex);
		for (int x = 0; x < loggers.size(); x++) {
			Logger logger = loggers.get(x);
			logger.setLevel(level);
			// Add the logger to the dynamic configuration content
			dynamicConfigContent.put(logger.getName(), aLevelName);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getLoggerLevel(String aLoggerName) {
            String[] allLoggers = getLoggerNames();
            // Known names are checked first because getLogger would otherwise create the logger as
            // a side effect.
            if (ArrayUtils.contains(allLoggers, aLoggerName)) {
                Logger logger = LogManager.getLogger(aLoggerName);
                Level level = logger.getLevel();
                // A logger without an explicit level inherits one, so the loop climbs through
                // parents to the first ancestor that has a level set.
                while (level == null) {
                    logger = (Logger) logger.getParent();
                    level = logger.getLevel();
                }
			return level.toString();
            } else {
                // This message is returned as an ordinary value rather than thrown, so callers
                // must tell it apart from a level name.
                return "The logger doesn't exists.";
            }
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public String[] getLoggerNames() {
		Enumeration<Logger> loggers = LogManager.getCurrentLoggers();

		List<String> loggerNames = new ArrayList<String>();
		while (loggers.hasMoreElements()) {
			Logger logger = loggers.nextElement();
			loggerNames.add(logger.getName());
		}

		// Collator gives locale-sensitive order rather than plain String.compareTo order.
		Collections.sort(loggerNames, Collator.getInstance());

		return loggerNames.toArray(new String[loggerNames.size()]);
	}

}
