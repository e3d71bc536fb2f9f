package com.briberia.commons.logging;

import java.io.IOException;

import org.apache.commons.lang.ClassUtils;

/**
 * The <code>LogManagerMBean</code> is the JMX MBean that
 * allow overriding the logging levels.
 */
public interface LogManagerMBean {

	/**
	 * This is the package name, so both managers' MBean names read like
	 * "com.briberia.commons.logging:name=Log4jManager".
	 */
	public static final String MBEAN_BASE_NAME = ClassUtils.getPackageName(LogManagerMBean.class);

	/**
	 * <pre>
	 * <br><b>setLoggerLevel()</b>
	 * <br>
	 * 
	 * Set the logging level of the logger specified by its fully qualified name name. 
	 * If the name is in JavaRegex format all logger names matching it are updated. 
	 * You can get a list of logger names with the getLoggerNames() method.
	 * </pre>
	 *
	 * @param aLoggerNameRegex the name of the logger to update. The name can be
	 *                         in JavaRegex format
	 * @param aLevelName       the name of the new level for the logger
	 */
	public abstract void setLoggerLevel(String aLoggerNameRegex, String aLevelName);

	/**
	 * <pre>
	 * <br><b>setDynamicLoggerLevel()</b>
	 * <br>
	 * 
	 * Set the logging level of the logger specified by its fully qualified name name & keep the change 
	 * in the dynamic configuration, which can be saved with saveDynamicLoggerLevel().
	 * The name can be in JavaRegex format
	 * eg: com.briberia.icms.sra.*
	 * </pre>
	 *
	 * @param aLoggerNameRegex the name of the logger to update. The name can be
	 *                         in JavaRegex format
	 * @param aLevelName       the name of the new level for the logger
	 */
	public void setDynamicLoggerLevel(String aLoggerNameRegex, String aLevelName);

	/**
	 * <pre>
	 * <br><b>saveDynamicLoggerLevel()</b>
	 * <br>
	 * 
	 * Save the dynamic loggers configurations to a <filename>.dyn file.
	 * </pre>
	 */
	public void saveDynamicLoggerLevel() throws IOException;


	/**
	 * <pre>
	 * <br><b>getLoggerLevel()</b>
	 * <br>
	 * 
	 * Returns the logging level of the logger specified by its fully qualified name.
	 * </pre>
	 *
	 * @param aLoggerName the name of the logger
	 * @return the level of the logger specified by <code>aLoggerName</code>
	 */
	public abstract String getLoggerLevel(String aLoggerName);

	/**
	 * <pre>
	 * <br><b>getLoggerNames()</b>
	 * <br>
	 * 
	 * Return the list of all logger names.
	 * </pre>
	 *
	 * @return array containing the logger names
	 */
	public abstract String[] getLoggerNames();

}
