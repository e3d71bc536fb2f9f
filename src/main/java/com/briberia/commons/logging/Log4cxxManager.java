/*
 * Exposes the levels of native log4cxx loggers through the LogManagerMBean operations by
 * delegating to native methods. Class initialization loads the native library first. If that
 * succeeds and the configured properties resource resolves to an existing file, its absolute path
 * is passed to initClass. The single instance comes from getInstance, and building it runs the
 * base-class constructor, which registers the MBean and applies stored levels through
 * setLoggerLevelNoRegex. Wildcard name patterns are turned into regexes, matched against the
 * native logger list, and the level is then set on each matching name.
 */
package com.briberia.commons.logging;

import com.briberia.commons.library.NativeLoader;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>Log4cxxManager</code> is the JMX MBean instrumentation for the Logging Levels.
 */
public class Log4cxxManager extends LogManagerAbstract {

	private static final String LOGGER_TYPE = "log4cxx";

	private static final Log log = LogFactory.getLog(Log4cxxManager.class);

	public static final String MBEAN_NAME = MBEAN_BASE_NAME + ":name=Log4cxxManager";

	private static Log4cxxManager instance;

	private static final String LIBRARY_NAME = "LoggerConfigurator";

	private static boolean isLoaded = false;

	private static native boolean initClass(String log4cxxConfig);

	public static native String[] getNativeLoggers();

	public static native void setNativeLoggerLevel(String loggerName, String level);

	public static native String getNativeLoggerLevel(String loggerName);

	static {
		if (!isLoaded) {
			try {
				// Any Throwable, UnsatisfiedLinkError included, is logged and leaves isLoaded
				// false, so the configuration step below is skipped.
				NativeLoader.loadLibrary(LIBRARY_NAME);
				isLoaded = true;
			} catch (Throwable e) {
				log.error("<clinit> - LIBRARY " + LIBRARY_NAME + " NOT FOUND:" + e);
				System.out.println("<clinit> - LIBRARY " + LIBRARY_NAME + " NOT FOUND:" + e);
				log.error("<clinit> - java.library.path=" + System.getProperty("java.library.path"));
				log.error(e.toString());
			}
		}

		if (isLoaded) {
			// The resource name comes from the log4cxx.configuration system property, defaulting
			// to log4cxx.properties, and is looked up on the class path.
			String log4cxxConfig = System.getProperty("log4cxx.configuration", "log4cxx.properties");
			URL loggerConfigLocation = Log4cxxManager.class.getClassLoader().getResource(log4cxxConfig);
			if (loggerConfigLocation != null && StringUtils.isNotBlank(loggerConfigLocation.toString())) {
				try {
					URI locationUri = loggerConfigLocation.toURI();
					// Throws IllegalArgumentException when the URI is not a file: URI, such as a
					// resource inside a jar; that case is caught below.
					File log4cxxConfigFile = new File(locationUri);
					if (log4cxxConfigFile.exists()) {
						String absolutePath = log4cxxConfigFile.getAbsolutePath();

						log.info("<clinit> - Log4cxx initialized with configuration : " + absolutePath);
						// A false result is only logged, and class initialization still completes.
						if (!initClass(absolutePath)) {
							log.info("<clinit> - library \"" + LIBRARY_NAME + "\" initialisation failed");
						}

					} else {
						log.warn("<clinit> - Could not find the " + log4cxxConfig + " file on the filesystem. Log4cxx will not be initialized.");
					}
				} catch (IllegalArgumentException ex) {
					log.warn("<clinit> - Could not access the " + log4cxxConfig + " file on the filesystem. Log4cxx will not be initialized.");
				} catch (URISyntaxException ex) {
					log.warn("<clinit> - Could not convert the configuration file location [" + loggerConfigLocation
					  + "] to a File object. Log4cxx will not be initialized.");
				}
			}
		}
	}
	
	private Log4cxxManager() {
	}

	/**
	 * Returns the singleton instance.
	 *
	 * @return the singleton instance
	 */
	public static synchronized Log4cxxManager getInstance() {
		// Lazy creation is synchronized, so the base constructor's MBean registration and level
		// loading run once.
		if (instance == null) {
			instance = new Log4cxxManager();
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
		setNativeLoggerLevel(aLoggerName, aLevelName);
	}

	private List<String> getLoggerNames(String aLoggerNameRegex) {
		String regex = aLoggerNameRegex;
		// Dots are escaped before "*" becomes ".*"; in the other order the dot added for the
		// wildcard would be escaped too. For example, "com.foo.*" becomes "com\.foo\..*", which
		// matches "com.foo.bar" but not "comXfoo.bar". Other regex characters pass through
		// unchanged.
		regex = regex.replaceAll("\\.", "\\\\.");
		regex = regex.replaceAll("\\*", ".*");

		List<String> loggersMatching = new ArrayList<String>();

		String[] loggerNames = getNativeLoggers();

		for (String loggerName : loggerNames) {
			// String.matches needs a whole-name match, so "com.foo" without a wildcard selects
			// only that exact logger.
			if (loggerName.matches(regex)) {
				loggersMatching.add(loggerName);
			}
		}
		
		return loggersMatching;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setLoggerLevel(String aLoggerNameRegex, String aLevelName) {

		boolean loggerFound = false;
		List<String> loggerNames = getLoggerNames(aLoggerNameRegex);
		for (String loggerName : loggerNames) {
			setLoggerLevelNoRegex(loggerName, aLevelName);
			loggerFound = true;
		}

		if (!loggerFound) {
			// Thrown only when nothing matched; the message shows the pattern as given, before
			// conversion.
			throw new IllegalArgumentException("No logger match '" + aLoggerNameRegex + "' regex.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setDynamicLoggerLevel(String aLoggerNameRegex, String aLevelName) {

		List<String> loggerNames = getLoggerNames(aLoggerNameRegex);
		for (String loggerName : loggerNames) {
			// Unlike setLoggerLevel, an empty match is silently ignored here. Each matched name is
			// recorded so saveDynamicLoggerLevel can persist it.
			setNativeLoggerLevel(loggerName, aLevelName);
			// Add the logger to the dynamic configuration content
			dynamicConfigContent.put(loggerName, aLevelName);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getLoggerLevel(String aLoggerName) {
		return getNativeLoggerLevel(aLoggerName);	}

	/** {@inheritDoc} */
	@Override
	public String[] getLoggerNames() {
		return getNativeLoggers();
	}

}
