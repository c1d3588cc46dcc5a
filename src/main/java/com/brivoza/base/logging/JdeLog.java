package com.brivoza.base.logging;

import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.IniFileLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Static facade over a single JdeLogManager built once in the static initializer; every other
 * method delegates to it or edits the shared properties.
 */
public class JdeLog {

	private static JdeLogManager sLogMgr;
	private static Locale sLocale;
	private static String sOwVersion = null;
	public static String sCloneId = null;
	private static Properties sLogsProperties = new Properties();
	private static String rootLevel = null;

	public static boolean isUserLoggingEnabled = false;

	static {

		// Any failure here is reported only to stderr, leaving sLogMgr possibly null so later
		// calls such as getE1Logger would throw NullPointerException.
		try {

			//initialize jde log manager
			JdeLogManagerFactory factory = (JdeLogManagerFactory) Class.forName(
					"com.brivoza.base.logging.log4j.JdeLog4jManagerFactory")
					.newInstance();
			sLogMgr = factory.create();

			//initialize clone id
			sCloneId = System.getProperty("cloneId");

			//configure
			configure();
		} catch (Exception e) {
			System.err.println("Can not initialize the Logging.");
		}
	}

	public void run() {

		//do nothing
	}

	/**
	 * Return an instance of E1Logger corresponding to the specified class.
	 * 
	 * @param logClass
	 *            the specified class
	 * @return an E1Logger instance corresponding to the specified class
	 */
	public static E1Logger getE1Logger(Class logClass) {
		return getE1Logger(logClass.getName());
	}

	/**
	 * Return an instance of E1Logger with the specified name.
	 * 
	 * @param logName
	 *            name of the log
	 * @return an E1Logger instance with the specified log name
	 */
	public static E1Logger getE1Logger(String logName) {
		return sLogMgr.getE1Logger(logName);
	}

	/**
	 * Configure within the default JVM
	 * 
	 * @param configFileName
	 *            the full canonical path to a configuration file
	 */
	public static void configure(String configFileName) {
		sLogMgr.configure(configFileName);
	}

	/**
	 * Configure within the default JVM
	 * 
	 * @param props
	 *            the properties for logging configuration.
	 */
	public static void configure(Properties props) {
		sLogMgr.configure(props);
	}

	/**
	 * Configure a configuration file, which is watched periodically for changes
	 * after overriding the default configuration
	 * 
	 * @param configFileName
	 *            the full canonical path to a config file contain logging
	 *            directives
	 */
	public static void configureAndWatch(String configFileName) {
		sLogMgr.configureAndWatch(configFileName);
	}

	/**
	 * Configure a configuration file, which is watched periodically for changes
	 * after overriding the default configuration. The configuration file will
	 * be read every delay miliseconds period.
	 * 
	 * @param configFileName
	 *            the full canonical path to a config file contain logging
	 *            directives
	 * @param delay
	 *            the delay clock time interval/period for when a clock will
	 *            command a check for configuration file changes
	 */
	public static void configureAndWatch(String configFileName, long delay) {
		sLogMgr.configureAndWatch(configFileName, delay);
	}

	/**
	 * Add a user specific LogOutputHandler to the user log chain.
	 * 
	 * @param userId
	 *            the username the logger belongs to
	 * @param handler
	 *            the log handler
	 */
	public static void addUserLogOutputHandler(String userId,
			LogOutputHandler handler) {
		sLogMgr.addUserLogOutputHandler(userId, handler);
	}

	/**
	 * Add a user specific LogOutputHandler to the user log chain.
	 * 
	 * @param userId
	 *            the username the logger belongs to
	 * @param handler
	 *            the log handler
	 * @param level
	 *            the log level
	 */
	public static void addUserLogOutputHandler(String userId,
			LogOutputHandler handler, LogLevel level) {
		sLogMgr.addUserLogOutputHandler(userId, handler, level);
	}

	/**
	 * Remove the user LogOutputHandler corresponding to the userId passed from
	 * the user log chain.
	 * 
	 * @param userId
	 *            the username the logger belongs to
	 */
	public static void removeUserLogOutputHandler(String userId) {
		sLogMgr.removeUserLogOutputHandler(userId);
	}

	/**
	 * Check if DEBUG level is enabled for root.
	 */
	public static boolean isRootDebugEnabled() {
		return sLogMgr.isRootDebugEnabled();
	}

	public static Properties configProperties(String key, Hashtable settings) {

		// Each section name becomes a handler key, so section [E1LOG] produces properties like
		// jdelog.handler.E1LOG.File.
		key = "jdelog.handler." + key;

		// The root level is re-read from the shared properties on every call, so it is accumulated
		// across all sections handled by configure().
		rootLevel = sLogsProperties.getProperty("jdelog.rootLogger");
		sLogsProperties.setProperty(key,
				"com.brivoza.base.logging.log4j.FileHandler");

		String filename = (String) settings.get("FILE");
		if (null != filename) { // log file configured in the section
			File logfile = new File(filename);
			File parentDir = logfile.getParentFile();
			// The directory is created first so that the writability check below can succeed for a
			// new path.
			if (null != parentDir && !parentDir.exists()) {
				parentDir.mkdirs();
			}

			if (null != parentDir
					&& parentDir.exists()
					&& parentDir.canWrite()) {
				sLogsProperties.setProperty(key + ".File", filename);
			} else {

				//fall back to the working directory
				String userpath = System.getProperty("user.dir");
				String output = userpath + File.separator + logfile.getName();
				sLogsProperties.setProperty(key + ".File", output);
			}
		} else { // no log file configured, use JdeRoot.log next to jdelog.properties
			try {
				String pathJdelog = IniFileLoader.getAbsoluteFileName("jdelog.properties");
				// The directory part keeps its trailing separator, so File.separator added below
				// doubles it. lastIndexOf returning -1 makes substring throw, which lands in the
				// catch and leaves the File key unset; the null check never fires.
				pathJdelog = pathJdelog.substring(0, pathJdelog
						.lastIndexOf("jdelog.properties"));
				if (null == pathJdelog)
					pathJdelog = System.getProperty("user.dir");

				sLogsProperties.setProperty(key + ".File", pathJdelog
						+ File.separator
						+ "JdeRoot.log");
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		if (null != settings.get("LEVEL")) {
			sLogsProperties.setProperty(key + ".Level", (String) settings
					.get("LEVEL"));
			// The root logger takes the most verbose level of all sections: with WARN first and
			// DEBUG later, root becomes DEBUG, since a lower intValue means more verbose here.
			if (rootLevel == null) {
				rootLevel = (String) settings.get("LEVEL");
				sLogsProperties.setProperty("jdelog.rootLogger", rootLevel);
			} else if (LogUtils.getLogLevel(rootLevel).intValue() > LogUtils
					.getLogLevel((String) settings.get("LEVEL")).intValue()) {
				rootLevel = (String) settings.get("LEVEL");
				sLogsProperties.setProperty("jdelog.rootLogger", rootLevel);
			}
		} else
			sLogsProperties.setProperty(key + ".Level", "WARN");

		if (null != settings.get("APPEND"))
			sLogsProperties.setProperty(key + ".Append", (String) settings
					.get("APPEND"));
		else
			sLogsProperties.setProperty(key + ".Append", "TRUE");

		if (null != settings.get("MAXBACKUPINDEX"))
			sLogsProperties.setProperty(key + ".MaxBackupIndex",
					(String) settings.get("MAXBACKUPINDEX"));
		else
			sLogsProperties.setProperty(key + ".MaxBackupIndex", "1");

		if (null != settings.get("MAXFILESIZE"))
			sLogsProperties.setProperty(key + ".MaxFileSize", (String) settings
					.get("MAXFILESIZE"));
		else
			sLogsProperties.setProperty(key + ".MaxFileSize", "10MB"); // default file size is 10MB

		if (null != settings.get("FORMAT"))
			sLogsProperties.setProperty(key + ".Format", (String) settings
					.get("FORMAT"));
		else
			sLogsProperties.setProperty(key + ".Format", "APPS"); // default formatter is JDE APPS formatter

		if (null != settings.get("COMPONENT"))
			sLogsProperties.setProperty(key + ".COMPONENT", (String) settings
					.get("COMPONENT"));
		else
			sLogsProperties.setProperty(key + ".COMPONENT", "ALL");

		String userlogging = (String) settings.get("USERLOGGING");
		// Only a case-insensitive TRUE enables user logging; USERID is then copied as is and a
		// missing one makes setProperty throw NullPointerException.
		if (null != userlogging && userlogging.trim().length() > 0
				&& "TRUE".equalsIgnoreCase(userlogging)) {
			sLogsProperties.setProperty(key + ".USERLOGGING", "TRUE");
			sLogsProperties.setProperty(key + ".USERID", (String) settings
					.get("USERID"));
		} else {
			sLogsProperties.setProperty(key + ".USERLOGGING", "FALSE");
		}
		return sLogsProperties;
	}

	public static void configure() {

		try {

			Properties props = loadPropertiesFromfile(IniFileLoader.getAbsoluteFileName_NoConfig("jdelog.properties"));
			sLogsProperties.setProperty("jdelog.loggerFactory",
					"com.brivoza.base.logging.log4j.JdeLoggerFactory");
			// Used only when the file yields no sections, which cannot happen after
			// loadPropertiesFromfile because an empty result is replaced by the default section.
			String value = "WARN,E1LOG";
			String s = "";

			Enumeration en = props.keys();
			String key = null;
			String section = null;
			int arraySize = 0;
			while (en.hasMoreElements()) {
				arraySize++;

				section = (String) en.nextElement();
				// Section keys must contain brackets; the name inside them, such as E1LOG, becomes
				// both the handler key and an appender name on the root logger.
				key = section.substring(section.indexOf("[") + 1, section.indexOf("]"));
				if (!"TOOLS".equals(key)) {
					configProperties(key, (Hashtable) props.get(section));
					s = s + "," + key;
				} else {
					// The TOOLS section is copied verbatim as raw properties instead of becoming a
					// handler.
					sLogsProperties.putAll((Hashtable) props.get(section));
				}
			}

			if (arraySize >= 1) {

				// Root logger value is the level followed by every handler name, such as
				// WARN,E1LOG,OTHER; rootLevel stays null only if no section set LEVEL.
				sLogsProperties.setProperty("jdelog.rootLogger", rootLevel + s);
			} else {
				sLogsProperties.setProperty("jdelog.rootLogger", value);
			}

			//set loaded properties into jdelog manager
			setLoadedProperties(sLogsProperties);

			sLogMgr.configure(sLogsProperties);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static Properties loadPropertiesFromfile(String filename)
			throws IOException {
		BufferedReader reader = null;

		try {

			//open file
			FileInputStream fis = new FileInputStream(filename);

			reader = new BufferedReader(new InputStreamReader(fis));

		} catch (IOException e) {

			System.err
					.println("Jdelog.properties file not found, configuring to default log file e1log.log in the default path");

			// A missing or unreadable file does not fail configuration; the single default E1LOG
			// section is used instead.
			return loadDefaultConfig();

		}

		//load properties
		return loadPropertiesFromfile(reader);

	}

	public static Properties loadPropertiesFromfile(BufferedReader reader)
			throws IOException {
		Properties props = new Properties();

		String line = null;
		int equalsIndex = -1;
		String key = null;
		String value = null;
		String section = null;
		Hashtable<String, String> config = null;

		//read file
		while ((line = reader.readLine()) != null) {
			//comment
			if (line.startsWith(";") || line.startsWith("#")) {

				continue;
			}

			//blank line
			if (line.trim().length() == 0) {

				continue;
			}

			// Any line containing both brackets starts a section, including an entry whose value
			// contains them.
			if (line.indexOf("[") != -1 && line.indexOf("]") != -1) {

				//there is a config before, put into props
				if (section != null && config != null) {

					props.put(section, config);
					section = null;
					config = null;

				}

				//new section
				section = line.trim();

				// For a duplicate, config stays null, so entries following it are discarded until
				// the next section header.
				if ((Hashtable) props.get(section) != null) {
					//dup section
					System.err.println("Duplicated section " + section
							+ " in jdelog.properties");

				} else {

					//new a config for the coming section
					config = new Hashtable();
				}

			} else if ((equalsIndex = line.indexOf('=')) != -1
					&& config != null) {

				//key
				key = line.substring(0, equalsIndex).trim();

				//value
				value = line.substring(equalsIndex + 1).trim();

				// Keys are upper-cased to match lookups such as FILE and LEVEL; TOOLS keys keep
				// their case because they are copied as raw property names.
				if (!"[TOOLS]".equals(section)) {
					key = key.toUpperCase();
				}

				//put config
				config.put(key, value);

			} else {
				//no =
				if (config != null)
					config.put(line, line);
			}

		}

		// The last section has no following header to flush it, so it is stored here.
		if (section != null && config != null) {

			// put the last section
			props.put(section, config);
			section = null;
			config = null;

		}

		// The reader is not closed if readLine throws.
		reader.close();

		// A file with only comments or blank lines falls back to the default configuration, just
		// like a missing file.
		if (props.isEmpty()) {

			System.err
					.println("Jdelog.properties file is empty, configuring to default log file e1log.log in the default path");
			props = loadDefaultConfig();

		}

		return props;
	}

	private static Properties loadDefaultConfig() {

		Properties props = new Properties();
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("USERLOGGING", "FALSE");

		// If the default_path system property is unset, the path starts with the text "null".
		config.put("FILE", System.getProperty("default_path") + File.separator
				+ "e1log.log");
		config.put("LEVEL", "WARN");
		config.put("FORMAT", "APPS");
		config.put("MAXFILESIZE", "10MB");
		config.put("MAXBACKUPINDEX", "20");
		config.put("COMPONENT", "ALL");
		config.put("RTLOGTYPE", "ALL");
		props.put("[E1LOG]", config);

		return props;
	}

	/**
	 * Gets the bundle.
	 * @return Returns a ResourceBundle
	 */
	public static ResourceBundle getBundle() {
		ResourceBundle rbundle = null;
		try {

			if (sLocale == null)
				sLocale = Locale.ENGLISH; //default to english
			// Always true because rbundle is local, so a bundle lookup happens on every call.
			if (rbundle == null)
				rbundle = ResourceBundle.getBundle(
						"com.brivoza.base.logging.LogResource", sLocale);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rbundle;
	}

	/**
	 * Gets the locale.
	 * @return Returns a Locale
	 */
	public static Locale getLocale() {
		return sLocale;
	}

	/**
	 * Sets the locale.
	 * @param locale The locale to set
	 */
	public static void setLocale(Locale locale) {
		sLocale = locale;
	}

	/**
	 * Gets the OW version.
	 * @return the OW version
	 */
	public static String getOWVersion() {
		return sOwVersion;
	}

	/**
	 * Sets the OW version.
	 * @param version the OW version to set
	 */
	public static void setOWVersion(String version) {
		sOwVersion = version;
	}

	public static void addUserHandler(Properties properties, String username) {
		sLogMgr.configureUserHandler(properties, username);
	}

	// no initializer here: the static block above already sets it via configure()
	private static Properties sLoadedProperties;

	/**
	 * Returns the same shared Properties instance that configure() passed to the manager, so
	 * changes made to it alter that shared state.
	 */
	public static Properties getLoadedProperties() {
		return sLoadedProperties;
	}

	public static void setLoadedProperties(Properties loadedProperties) {
		sLoadedProperties = loadedProperties;
	}

	public static void changeHandlerSetting(Properties properties) {

		sLogMgr.changeHandlerSetting(properties);
	}

	public static JdeLogManager getDefaultLogManager() {
		return sLogMgr;
	}
}
