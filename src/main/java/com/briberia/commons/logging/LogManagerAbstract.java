/*
 * Shared base for the logger-level MBeans. Its constructor registers the instance under the
 * subclass's MBean name and applies fixed levels from an optional class-path resource. It then
 * replays levels saved in a ".dyn" file next to the logger configuration file. Subclasses supply
 * the MBean name, the logger type used to build system property names, and the per-logger level
 * setter. Levels set through setDynamicLoggerLevel collect in dynamicConfigContent and are written
 * back by saveDynamicLoggerLevel.
 */
package com.briberia.commons.logging;

import com.briberia.commons.management.MBeanUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>LogManagerAbstract</code> is the JMX MBean instrumentation for the Logging Levels.
 */
abstract class LogManagerAbstract implements LogManagerMBean {

	private static final Log log = LogFactory.getLog(LogManagerAbstract.class);

	/**
	 * Stays null unless the configuration resource is a file: URL, and while it is null
	 * saveDynamicLoggerLevel does nothing.
	 */
	private File dynamicConfig;

	/**
	 * Holds one entry per logger name, and a later level replaces an earlier one. Hashtable throws
	 * NullPointerException for a null name or level.
	 */
	protected Map<String, String> dynamicConfigContent = new Hashtable<String, String>();

	/**
	 * Calls abstract methods before the subclass constructor body runs, so overrides must not
	 * depend on subclass instance fields.
	 */
	protected LogManagerAbstract() {

		try {
			// Registration failures are only logged, so the object is still built and can be used
			// directly.
			MBeanUtils.registerMBean(this, getMBeanName(), LogManagerMBean.class);
		} catch (NotCompliantMBeanException ex) {
			log.error("Cannot instanciate our LogManagerMBean!", ex);
		} catch (InstanceAlreadyExistsException ex) {
			log.error("The LogManagerMBean already Exists", ex);
		} catch (MBeanRegistrationException ex) {
			log.error("Problem occured while registering our LogManagerMBean", ex);
		} catch (MalformedObjectNameException ex) {
			log.error("The name of our LogManagerMBean is not valid!", ex);
		}

		// For type "log4j", for example, the property read is log4j.configuration.commonlevels,
		// and it names a class-path resource.
		String commonLoggerConfig = System.getProperty(getLoggerType() + ".configuration.commonlevels");
		if (commonLoggerConfig != null) {
			InputStream in = this.getClass().getClassLoader().getResourceAsStream(commonLoggerConfig);
			if (in != null) {
				// The reader, and with it the resource stream, is closed on success and on error.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
					String s;
					while ((s = reader.readLine()) != null) {
						if ((s.trim().length() > 0) && (!s.startsWith("#"))) {
							// A line "com.foo=WARN" sets com.foo to WARN. A line without "="
							// throws ArrayIndexOutOfBoundsException, which is caught below and
							// stops reading the rest of the resource. Names and levels are not
							// trimmed.
							String[] parts = s.split("=");
							setLoggerLevelNoRegex(parts[0], parts[1]);
						}
					}
				} catch (Exception e) {
					log.error("Error while loading common logger levels", e);
				}
			} else {
				log.error("Cannot load common logger levels since '" + commonLoggerConfig + "' cannot be found.");
			}
		}

		// Try to load previously saved dynamic logger level
		try {
			String loggerConfig = System.getProperty(getLoggerType() + ".configuration", getLoggerType() + ".properties");
			URL loggerConfigLocation = this.getClass().getClassLoader().getResource(loggerConfig);
			if (loggerConfigLocation != null) {
				if (StringUtils.isNotBlank(loggerConfigLocation.toString())) {
					dynamicConfig = null;
					URI locationUri = loggerConfigLocation.toURI();
					String uriScheme = locationUri.getScheme();
					if (uriScheme.compareTo("file") == 0) {
						File configFile = new File(locationUri);
						// For example, /opt/app/conf/log4j.properties gives
						// /opt/app/conf/log4j.properties.dyn.
						dynamicConfig = new File(configFile.getAbsolutePath() + ".dyn");
					}

					if ((dynamicConfig != null) && (dynamicConfig.exists())) {
						try (BufferedReader reader = new BufferedReader(new FileReader(dynamicConfig))) {
							String s;
							while ((s = reader.readLine()) != null) {
								if ((s.trim().length() > 0) && (!s.startsWith("#"))) {
									String[] parts = s.split("=");
									// Saved levels are both applied and recorded, so a later save
									// keeps them alongside new ones.
									setLoggerLevelNoRegex(parts[0], parts[1]);
									// Add the logger to the dynamic configuration content
									dynamicConfigContent.put(parts[0], parts[1]);
								}
							}
						} catch (Exception e) {
							log.error("Error while loading dynamic loggers levels", e);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Cannot load dynamic logger levels", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void saveDynamicLoggerLevel() throws IOException {
		if (dynamicConfig != null) {
			// The whole file is rewritten from dynamicConfigContent, one name=level line per
			// entry, in Hashtable iteration order. Nothing here removes entries, so every level
			// recorded since startup is written.
			dynamicConfig.delete();
			FileWriter writer = new FileWriter(dynamicConfig);
			Iterator<Map.Entry<String, String>> iter = dynamicConfigContent.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
			}
			writer.flush();
			writer.close();
		}
	}

	protected abstract String getMBeanName();

	protected abstract String getLoggerType();

	protected abstract void setLoggerLevelNoRegex(String aLoggerName, String aLevelName);

}
