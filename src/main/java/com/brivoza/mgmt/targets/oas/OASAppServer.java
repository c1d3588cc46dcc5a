package com.brivoza.mgmt.targets.oas;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.E1AgentUtils.CommandLineReader;
import com.brivoza.mgmt.components.ComponentCollection;
import com.brivoza.mgmt.components.JDBCDriverComponent;
import com.brivoza.mgmt.targets.IJ2EEServer;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.log.ServerLogFile;
import com.brivoza.mgmt.targets.webserver.WebServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.ValueExp;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public abstract class OASAppServer extends ManagedTarget implements
		MBeanRegistration, NotificationListener {

	private static Logger logger = Logger.getLogger(OASAppServer.class
			.getName());

	/**
	 * This is the OC4J_HOME or ORACLE_HOME value, or in other words the base
	 * path to the Oracle Application Server whose installation will be
	 * interrogated by the management mbean.
	 */
	protected String oracleHome = null;
	
	/**
	 * This is the version of OAS installed in the Oracle Home. 
	 */
	protected String version = null;

	/**
	 * The port number used by OPMN for its notification server port, and to
	 * which the opmnctl application will connect to send commands and
	 * determine basic status.
	 */
	protected int opmnPort = 0;

	/**
	 * This is the opmnctl tool that exists in the OAS installation. It is used
	 * to do things such as start, stop, and get the status of the appserver
	 * instance.
	 */
	File opmnCtl = null;

	/** The periodic discovery timer */
	protected javax.management.timer.Timer timer;
	
	/** This is the OAS instance name (IASname) */
	protected String oasInstanceName = null;

	/** This is the opmn.xml XML configuration file */
	protected File opmnXml = null;

	/**
	 * This namespace resolver resolves the o: namespace used in the XML
	 * configuration file for OPMN.
	 */
	final static NSResolver opmnResolver = new NSResolver() {
		public String resolveNamespacePrefix(String prefix) {
			if ("o".equals(prefix)) {
				// Maps only the "o" prefix used in the opmn.xml XPath expressions; any other
				// prefix resolves to null.
				return "http://www.oracle.com/ias-instance";
			} else {
				return null;
			}
		}
	};

	public OASAppServer(String targetType, String instanceName, String oc4jHome)
			throws Exception {

		super(targetType, instanceName);

		oracleHome = oc4jHome;

		logger
				.log(Level.FINE, "Instantiating an OAS instance of type '"
						+ targetType + "' using ORACLE_HOME '" + oc4jHome
						+ "'.");

		// Make sure the oc4jHome value isn't null and that OC4J/ORACLE_HOME
		// points
		// to a directory.
		File ig = new File(oc4jHome);
		// A path that does not exist or is not a directory fails here; the checks below build
		// paths from this directory.
		if (ig == null || !ig.exists() || !ig.isDirectory()) {
			logger
					.log(
							Level.WARNING,
							"Unable to instantiate the OAS instance:  the specified install location '"
									+ oc4jHome + "' cannot be read.");
			throw new Exception(
					"The specified install location '" + oc4jHome
							+ "' cannot be read.");
		}

		/*
		 * At this point a valid OC4J_HOME or ORACLE_HOME exists, and now it
		 * must be verified that it's a valid OAS install. There isn't a concept
		 * of a folder validating an installation, but the 'config/ias.properties'
		 * configuration file is loaded for this purpose.
		 */
		File ias = new File(ig.getAbsolutePath() + File.separatorChar
				+ "config" + File.separatorChar + "ias.properties");

		// ias.properties marks a usable install; without it the constructor fails before any
		// property is read.
		if (ias == null || !ias.exists()) {
			logger
					.log(
							Level.WARNING,
							"Unable to instantiate the OAS instance:  the specified install location is not a valid Oracle "
									+ "Application Server install location:  The file '"
									+ ig.getAbsolutePath()
									+ File.separatorChar
									+ "config"
									+ File.separatorChar
									+ "ias.properties"
									+ "' does not exist.");

			throw new Exception(
					"Unable to instantiate the OAS instance:  the specified install location is not a valid Oracle "
							+ "Application Server install location:  The file '"
							+ ig.getAbsolutePath()
							+ File.separatorChar
							+ "config"
							+ File.separatorChar
							+ "ias.properties"
							+ "' does not exist.");
		} else {

			/*
			 * There are two important things that the management mbean needs to
			 * do here:  
			 * 
			 * (1) determine if the user running the management agent is 
			 * 		 the "owner" of the ias.properties configuraiton file;  
			 * 		 this user "owns" the oc4j installation, and is that user 
			 * 		 that must run the app server startup or shutdown scripts;
			 * 
			 * (2)  determine the instance name of the app server install &
			 *			the location of the configuration file in order to
			 *			allow for reconfiguration of the OC4J instance at
			 *			any time.
			 */

			// Determine if the user(s) match
			String owner = E1AgentUtils.getFileOwner(ias);
			String currUser = System.getProperty("user.name");

			// The owner check is skipped when the owner cannot be found (null); otherwise only the
			// file owner may manage this install.
			if (owner != null && !owner.equals(currUser)) {

				String msg = "Unable to instantiate the OAS instance:  "
						+ "the user running the Server Manager agent does not own the OAS installation. "
						+ "The user running the agent is '"
						+ currUser
						+ "', the OAS file owner is '"
						+ owner + "'";

				logger.warning(msg);
				throw new Exception(msg);
			}

			//
			// Load the properties for the instance.
			//
			logger.log(Level.FINER, "Loading the properties from '"
					+ ias.getAbsolutePath() + "'.");
			Properties p = new Properties();
			// The stream opened here is never closed by this method.
			p.load(new FileInputStream(ias));

			// Load the instance name.
			oasInstanceName = p.getProperty("IASname");
			logger.log(Level.FINER, "Setting the instance name to '"
					+ oasInstanceName + "'.");

			// Set installed version.
			version = p.getProperty("Version");
			logger
					.log(Level.FINER, "Setting the version for OAS instance '"
							+ instanceName + "' to '" + version + "'.");

			// store the config dir
			configDir = ias.getAbsolutePath();
			logger.log(Level.FINER,
					"Setting the configuration directory for OAS instance '"
							+ instanceName + "' to '" + configDir + "'.");
			
			// Validate the version installed in the Oracle Home.
			if (version == null || (!version.startsWith("10.1.2") && !version.startsWith("10.1.3")) ) { 
			
				String msg = "Unable to validate the version '" + 
						( version != null ? version : "" )
						 + "' of Oracle Application Server.  Only 10.1.2 and 10.1.3 are currently supported.";
				logger.warning(msg);
				throw new Exception (msg);
				
			}

				else {

				/*
				 * The OC4J installation appears to be valid, so now we need to
				 * validate that we can invoke opmnctl, and work with the opmn.xml
				 * configuration file.
				 */

				// Validate access to the 'opmnctl' application.
				opmnCtl = new File(oracleHome + File.separatorChar + "opmn"
						+ File.separatorChar + "bin" + File.separatorChar
						+ "opmnctl" + getExeExtension());
				opmnXml = new File(oracleHome + File.separatorChar + "opmn"
						+ File.separatorChar + "conf" + File.separatorChar
						+ "opmn.xml");

				String msg = null;

				// Validate the opmnCtl application.
				if (opmnCtl.exists() && opmnCtl.canRead()) {

					msg = "Found the opmnctl application in path '"
							+ opmnCtl.getAbsolutePath() + "'.";
					logger.log(Level.FINER, msg);
				} else {
					msg = "Failed to find the opmnctl application in the expected path '"
							+ opmnCtl.getAbsolutePath()
							+ "', cannot start the OC4J instance.";
					logger.log(Level.WARNING, msg);
					throw new Exception(msg);
				}

				// Validate the opmn.xml file, and save the opmn port number
				// configured from it.
				if ((opmnXml != null) && (opmnXml.exists())
						&& (opmnXml.canRead()) && (opmnXml.canWrite())) {
					logger.log(Level.FINER, "Found the opmn.xnl in path '"
							+ opmnXml.getAbsolutePath() + "'.");

					// Determine which port opmn is configured to use.
					logger.log(Level.FINER,
							"Determing the opmn port from '"
									+ opmnXml.getAbsolutePath() + "'.");
					Object value = E1AgentUtils.extractXMLValue(opmnXml
							.getAbsolutePath(),
							"/o:opmn/o:notification-server/o:port/@request",
							"java.lang.Integer", opmnResolver);

					// The port comes from the request attribute of the notification-server port
					// element; a missing or non-integer value stops construction.
					if (value != null && value instanceof Integer) {
						opmnPort = ((Integer) value).intValue();
						logger.log(Level.FINER,
								"Setting the opmn port for OAS instance '"
										+ instanceName + "' to '" + opmnPort
										+ "'.");
					} else {
						msg = "Unable to determine the OPMN port for OAS instance '"
								+ instanceName;
						msg += "'.  The value was expected to be found in the file '"
								+ opmnXml.getAbsolutePath() + "'.";
						logger.log(Level.WARNING, msg);
						throw new Exception(msg);
					}

				} else {
					msg = "Failed to find the opmn.xml configuration file in the expected path '"
							+ opmnXml.getAbsolutePath()
							+ "' or it is not readable and writeable;  "
							+ "this OAS instance will not be instantiated.";
					logger.log(Level.WARNING, msg);
					throw new Exception(msg);
				}
			}
		}
	}

	/**
	 * Determines whether or not the current operating system is UNIX-based.
	 * 
	 * @returns true if this is a UNIX based environment; false otherwise.
	 */

	boolean isUnix() {
		// Any platform other than exactly "windows" is treated as UNIX, and opmnctl is then run
		// through sh.
		return !"windows".equals(E1Agent.getAgent().getPlatform());
	}

	/**
	 * Invokes opmnctl reload to update the state of installed applications
	 * based on any outstanding changes to the configuration.
	 */

	protected void reloadOpmn() throws Exception {

		if (isUnix()) {
			// On UNIX opmnctl is passed to sh, so it need not have the execute bit set.
			CommandLineReader.getInstance(new String[] { "sh", opmnCtl.getAbsolutePath(),
					"reload" });
		} else {
			CommandLineReader.getInstance(new String[] { opmnCtl.getAbsolutePath(),
					"reload" });
		}
	}

	/**
	 * Override of the ManagedTarget.uninstall() operation. The OAS instance is
	 * not uninstalled if any web target uses it as its J2EE server.
	 */
	public boolean uninstall() throws Exception {

		// Validate that the OAS instance is not used by any other J2EE server
		// components.
		List serverList = new ArrayList();
		// One query value is built for each web target type, so the query matches a bean whose
		// targetType is any of them.
		ValueExp[] values = new ValueExp[IJ2EEServer.WEB_TARGET_TYPES.length];

		for (int i = 0; i < values.length; i++) {
			values[i] = Query.value(IJ2EEServer.WEB_TARGET_TYPES[i]);
		}

		Set names = mBeanServer.queryNames(ObjectName.getInstance("jde:*"),
				Query.in(Query.attr("targetType"), values));

		for (Iterator it = names.iterator(); it.hasNext();) {

			ObjectName on = (ObjectName) it.next();

			// Make sure the type property has a value.
			if (on.getKeyPropertyList().size() == 2
					&& on.getKeyProperty("instanceName") != null
					&& on.getKeyProperty("targetType") != null) {

				try {

					// Get the j2eeServer property to pick up the OAS instance
					// name.
					String j2eeServer = (String) mBeanServer.getAttribute(on,
							"j2eeServer");

					// A web target with no j2eeServer attribute does not block the uninstall.
					if (j2eeServer == null) {
						continue;
					}

					// Parse the object name
					ObjectName objname = ObjectName.getInstance(j2eeServer);

					// If the J2EE Web server is a member of the OAS instance
					// then
					// it is used by this OAS instance and will not be
					// uninstalled.
					if (instanceName.equals(objname.getKeyProperty("instanceName"))) {
						serverList.add(on.getKeyProperty("instanceName"));
					}

				} catch (Throwable e) {
					continue;
				}
			}
		}

		// Returning true allows the uninstall; when any target still uses this instance, an
		// exception listing those targets is thrown instead of returning false.
		if (serverList.isEmpty()) {
			logger.log(Level.INFO,
					"Uninstalling the OAS instance '" + instanceName + "'.");
			return true;
		} else {
			String msg = "Unable to delete the OAS instance '"
					+ instanceName
					+ "';  the application server installation is used by the folowing instance(s): "
					+ serverList.toString();

			logger.log(Level.WARNING, msg);
			throw new Exception(msg);
		}
	}

	/**
	 * Determines the state of this OAS instance and returns the integer value
	 * of the state
	 * 
	 * @return state of the OAS instance
	 */
	public int getState() {

		// The state field is overwritten on every call; this is what replaces state 4 set by a
		// failed start or stop.
		int oldState = state;
		state = getOasComponentState(null);

		// Fire an event if the state changed and neither state is unknown (-1)
		if (oldState != state && state != STATE_UNKNOWN && oldState != STATE_UNKNOWN) {

			XMLElement elm = recordHistoricalEvent("changeState");
			elm.setAttribute("objectName", getObjectName().toString());
			elm.setAttribute("oldState", Integer.toString(oldState));
			elm.setAttribute("newState", Integer.toString(state));

			saveHistoryDocument();
		}

		return state;
	}

	/**
	 * Discovers the J2EE application servers installed in this OAS instance.
	 * Invoked when the OAS instance is started.
	 */

	protected void discover() throws Exception {

		// Unregister any metrics registered for the components of this OAS
		// instance.
		Set names = mBeanServer.queryNames(
				new ObjectName("jde:targetType=" + targetType
						+ ",instanceName=" + instanceName + ",*"), null);

		for (Iterator it = names.iterator(); it.hasNext();) {

			ObjectName on = (ObjectName) it.next();

			// Only the component beans of this instance (those with a j2eeType key) are
			// unregistered. The instance's own two-key name also matches the pattern but is kept.
			if (on != null && on.getKeyProperty("j2eeType") != null
					&& mBeanServer.isRegistered(on)) {
				try {
					// unregister the mbean 
					mBeanServer.unregisterMBean(on);
				} catch (javax.management.MBeanRegistrationException e) {
					logger.log(
							Level.FINE,
							"Unable to register the metric '"
									+ on.toString()
									+ "' for OAS instance '"
									+ instanceName
									+ "'.  Although unexpected this will not negatively affect the management of the instance.",
							e);
				} catch (InstanceNotFoundException e) {
					// A bean that was removed between the query and this call needs no further
					// action.
					;
				}
			}
		}
	}

	/**
	 * @returns the extension used for scripts on the current platform, either
	 *          '.bat' on Windows platforms or '' on non-Windows platforms.
	 */

	protected String getScriptExtension() {

		// This test reads the os.name property and ignores case, unlike isUnix(), which reads the
		// agent's platform value.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
			return ".bat";
		} else {
			return "";
		}

	}

	/**
	 * @returns the extension use for executables on the current platform,
	 *          either '.exe' or on non-Windows platforms.
	 */

	protected String getExeExtension() {

		// ".exe" is appended to the opmnctl path on Windows, since the constructor builds that
		// path with this extension.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
			return ".exe";
		} else {
			return "";
		}

	}

	/**
	 * Helper method that allows the extension of this class to define how a new
	 * OC4J container will be configured on the installation.
	 */

	public abstract void createOc4jInstance(String instanceName)
			throws Exception;

	/**
	 * Removes the container with the specified name from the J2ee server.
	 */

	public abstract void deleteOc4jInstance(String instanceName)
			throws Exception;

	/**
	 * Does nothing by default; subclasses may perform any configuration
	 * needed for the specified server.
	 */

	public void performDefaultConfig(String server) {

		// Default is to do nothing
		return;
	}

	/**
	 * Nothing needs to be installed; always returns true.
	 */

	public boolean install() throws Exception {

		return true;
	}

	/**
	 * @return user-friendly version of the Oracle Application Server
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return Oracle Home location where Oracle Application Server is installed
	 */
	public String getOracleHome() {
		return oracleHome;
	}

	/**
	 * @see javax.management.MBeanRegistration#preRegister(javax.management.MBeanServer,
	 *      javax.management.ObjectName)
	 */
	public ObjectName preRegister(MBeanServer server, ObjectName name)
			throws Exception {

		// The name passed in is ignored; this target always registers as
		// jde:targetType=<type>,instanceName=<name>, and the name set by the superclass is
		// returned.
		super.preRegister(server, ObjectName.getInstance("jde:targetType="
				+ targetType + ",instanceName=" + instanceName));

		return objectName;

	}

	/**
	 * Invoke the ServerLogFile.discoverLogs on the app server and keep track of
	 * the logfiles
	 * 
	 */
	public void reloadLogFiles() {

		// Log discovery waits until the MBean server is set, that is until registration.
		if (mBeanServer != null) {
			logCount = ServerLogFile
					.discoverLogs(
							instanceName,
							targetType,
							oracleHome + File.separatorChar + "opmn"
									+ File.separatorChar + "logs",
							new FilenameFilter() {
								public boolean accept(File d, String n) {
									File f = new File(d, n);

									// A file name starting with "OC4J" is accepted even without a
									// .log or .xml suffix, but only if it is readable. The suffix
									// check ignores case; the OC4J prefix check does not.
									return (n.toLowerCase().endsWith(".log")
											|| n.toLowerCase().endsWith(".xml") || n
											.startsWith("OC4J"))
											&& f.canRead();

								}
							}, true);
		}
	}

	/**
	 * @return URL of the application server's admin page, if applicable
	 */
	public String getAdminUrl() throws Exception {

		return "";
	}

	/**
	 * @returns this target's ObjectName
	 */
	public ObjectName getObjectName() {
		return objectName;
	}

	/**
	 * @return The port used by the opmn request/notification service; for
	 *         example, the opmnctl app connects to this port to send commands
	 *         and to get the status of the OC4J instance.
	 */

	public int getOpmnPort() {
		return opmnPort;
	}

	/**
	 * Invokes the 'start' operation on opmnctl, waiting at most 60 seconds for
	 * the operation to succeed.
	 */

	public void start(String userName) throws Exception {

		String msg = "Starting the OAS instance '" + instanceName
				+ "' in ORACLE_HOME '" + oracleHome + "'.";

		logger.log(Level.INFO, msg);

		// If this component is already started then do nothing.
		if (getState() == STATE_RUNNING) {
			msg = "The OAS instance '" + instanceName + "' in ORACLE_HOME '"
					+ oracleHome + "' is already started.";
			logger.log(Level.INFO, msg);
			return;
		}

		CommandLineReader rdr = null;

		// Invoke the startup operation on opmnctl
		if (isUnix()) {
			rdr = CommandLineReader.getInstance(new String[] { "sh", opmnCtl.getAbsolutePath(),
					"start" });
		} else {
			rdr = CommandLineReader.getInstance(new String[] { opmnCtl.getAbsolutePath(),
					"start" });
		}

		// Wait up to 60 seconds for the component to startup.
		for (int i = 12; i > 0 && getOasComponentState(null) != STATE_RUNNING; i--) {

			try {
				Thread.sleep(5000);
			} catch (Throwable t) {
				break;
			}
		}

		// Get the state of the OPMN component and verify that it has been
		// started.
		if (getOasComponentState(null) != STATE_RUNNING) {

			// State 4 is set here when startup fails; getState() replaces it with the OPMN ping
			// result on its next call.
			state = STATE_FAILED;
			msg = "Unable to start the OAS instance '"
					+ instanceName
					+ "' in ORACLE_HOME '"
					+ oracleHome
					+ "';  OPMN did not startup after receiving the 'start' command.  Received error:\n\n"
					+ rdr.getStdout().toString();
			logger.log(Level.WARNING, msg);
			throw new Exception(msg);
		}

		/*
		 * Turn on the OC4J home instance. Without the home OC4J instance,
		 * opmnctrl cannot start other instances.
		 */
		if (isUnix()) {
			rdr = CommandLineReader.getInstance(new String[] { "sh", opmnCtl.getAbsolutePath(),
					"startproc", "process-type=home" });
		} else {
			rdr = CommandLineReader.getInstance(new String[] { opmnCtl.getAbsolutePath(),
					"startproc", "process-type=home" });
		}

		// Wait up to 60 seconds for the home instance to startup.
		int temp = STATE_UNKNOWN;
		// The home state is kept in temp so it can be checked after the loop. The loop makes a
		// second state call on each round, so the value that ends the loop and the value in temp
		// may come from two separate opmnctl runs.
		for (int i = 12; i > 0; i--) {

			temp = getOasComponentState("home");
			if( getOasComponentState("home") == STATE_RUNNING ) {
				break;
			}

			try {
				Thread.sleep(5000);
			} catch (Throwable t) {
				break;
			}
		}

		// Get the state of the OC4J component and verify that home has been
		// started or is starting.
		if (temp != STATE_RUNNING && temp != STATE_STARTING) {

			state = STATE_FAILED;
			msg = "Unable to start the OC4J home instance in OAS instance '" + instanceName
					+ "' in ORACLE_HOME '" + oracleHome
					+ "';  the home instance did not startup after receiving the 'startproc process-type=home'"
					+ " command.  Received error:\n\n"
					+ rdr.getStdout().toString();
			logger.log(Level.WARNING, msg);
			throw new Exception(msg);
		}

		XMLElement e = recordHistoricalEvent("start");
		e.setAttribute("result", "success");

		// Include the user name in the message if not null
		if (userName != null)
			e.setAttribute("userName", userName);

		saveHistoryDocument();

		logger.log(Level.INFO, "Started the OAS instance '" + instanceName
				+ "' in ORACLE_HOME '" + oracleHome + "'.");

		// Update the list of discovered OC4J components.
		try {
			// A failed discovery after a successful start is only logged, so start() still returns
			// normally.
			discover();
		} catch (Exception e1) {

			logger
					.log(
							Level.WARNING,
							"Caught an exception while attempting to discover the OC4J containers in OAS instance '"
									+ instanceName + "'.");
		}
	}

	/**
	 * Invokes the 'shutdown' operation on opmnctl.
	 */
	public void stop(String userName) throws Exception {
		String msg = "Stopping the OAS instance '" + instanceName
				+ "' in ORACLE_HOME '" + oracleHome + "'.";
		logger.log(Level.INFO, msg);

		CommandLineReader rdr = null;

		// Invoke the shutdown operation on opmnctl
		if (isUnix()) {
			rdr = CommandLineReader.getInstance(new String[] { "sh",
					opmnCtl.getAbsolutePath(), "shutdown" });
		} else {
			rdr = CommandLineReader.getInstance(new String[] {
					opmnCtl.getAbsolutePath(), "shutdown" });
		}

		// Check the opmnctl output for errors.
		if (rdr.getStdout() != null
				&& rdr.getStdout().indexOf("Error") != -1) {

			state = STATE_FAILED;
			msg = "Unable to start the OAS instance '"
					+ instanceName
					+ "' in ORACLE_HOME '"
					+ oracleHome
					+ "', opmctl could not be found in the expected location '"
					+ opmnCtl.getAbsolutePath() + "'.  Received error:\n\n"
					+ rdr.getStdout().toString();
			logger.log(Level.WARNING, msg);
			throw new Exception(msg);
		}

		logger.log(Level.INFO, "Stopped the OAS instance '" + instanceName
				+ "' in ORACLE_HOME '" + oracleHome + "'.");

		XMLElement e = recordHistoricalEvent("stop");
		e.setAttribute("result", "success");

		// Include the user name in the message if not null
		if (userName != null)
			e.setAttribute("userName", userName);

		saveHistoryDocument();

	}

	/**
	 * Invokes opmnctl with ping to determine the status of the Oracle
	 * Application Server instance, and then invoke status -noheaders -fmt %prt
	 * %pid %sta -fsep @ to determine the status of a subcomponent of the OAS
	 * instance, e.g., an OC4J instance, the Apache instance, or any other
	 * component of the instance.
	 * 
	 * @returns the numeric state of OPMN or of the component, or -1 if it
	 *          could not be determined.
	 */

	protected int getOasComponentState(String component) {

		// Set the default state flag to unknown.
		int state = STATE_UNKNOWN;

		logger.log(Level.FINER, "Determing the state for OAS instance '"
				+ (component != null ? component : "opmn")
				+ "'.");

		// The return value of this will be two possible values:
		// (1) opmnping: failed to connect to port [port], reason [reason]
		// (2) opmnping: 10.1.3.1.0 successfully connected to localhost:80 after
		// 1 seconds
		// The second is obviously that OPMN has successfully been connected to,
		// so save the state not being unknown:
		int opmnState = STATE_UNKNOWN;

		CommandLineReader rdr = null;
		if (isUnix()) {
			rdr = CommandLineReader.getInstance(new String[] { "sh", opmnCtl.getAbsolutePath(),
					"ping", "1" });
		} else {
			rdr = CommandLineReader.getInstance(new String[] { opmnCtl.getAbsolutePath(), "ping",
					"1" });
		}

		// "failed" is checked before "succ", so output containing both counts as failed. If
		// neither word appears, the OPMN state stays -1 (unknown).
		if (rdr.getStdout().indexOf("failed") != -1) {
			opmnState = STATE_STOPPED;
		} else if (rdr.getStdout().indexOf("succ") != -1) {
			opmnState = STATE_RUNNING;
		}

		logger.log(Level.FINER, "OPMN state " + opmnState + ".");

		// If only the state of OPMN was requested then there is no need to
		// perform any follow-up status.
		if (component == null) {
			return opmnState;
		}

		// Only query the component state if OPMN did not fail.

		if (opmnState != STATE_STOPPED && component != null) {

			// Use the status command to get the state of the component.
			rdr = null;
			if (isUnix()) {
				rdr = CommandLineReader.getInstance(new String[] { "sh",
						opmnCtl.getAbsolutePath(), "status", "-noheaders",
						"-fmt", "%prt%pid%sta", "-fsep", "@" });
			} else {
				rdr = CommandLineReader.getInstance(new String[] {
						opmnCtl.getAbsolutePath(), "status", "-noheaders",
						"-fmt", "%prt%pid%sta", "-fsep", "@" });
			}

			/*
			 * The following is normal output for the bpm_server component
			 * 
			 * OC4J:bpm_server@2@started
			 * 
			 * The flag for successful startup in its running state is the
			 * second '@', which will not be included if the instance is not
			 * properly running.
			 * 
			 * Note about regex matching: use the Pattern utility's matches
			 * function, and this must match the entire pattern.
			 */

			String[] outputLines = rdr.getStdoutAsArray();
			for (int i = 0; i < outputLines.length; i++) {

				// Both the bare name and the "OC4J:"-prefixed name are accepted, so "home@..." and
				// "OC4J:home@..." both match the component "home". Only the first matching line is
				// used, because the loop breaks after it.
				if (outputLines[i].startsWith(component + "@")
						|| outputLines[i].startsWith("OC4J:" + component + "@")) {

					// A line counts as running only if a numeric process id sits between two '@'
					// separators, for example "OC4J:home@1234@Alive"; a line such as
					// "OC4J:home@N/A@Down" fails this match and the component gets state 3.
					if (Pattern.matches(".*@\\d+@.*", outputLines[i])) {
						state = STATE_RUNNING;
						String lastWord = outputLines[i].substring(outputLines[i]
								.lastIndexOf("@") + 1);
						// The text after the last '@' refines state 1: "init" or "started" gives
						// 0, "stop" or "stopped" gives 2, and any other word keeps 1. The
						// comparison ignores case.
						if ("init".equalsIgnoreCase(lastWord)
								|| "started".equalsIgnoreCase(lastWord)) {
							state = STATE_STARTING;

						} else if ("stop".equalsIgnoreCase(lastWord)
								|| "stopped".equalsIgnoreCase(lastWord)) {
							state = STATE_STOPPING;
						}
					} else {
						state = STATE_STOPPED;
					}

					break;
				}
			}

			logger.log(Level.FINER, "Returning state '" + state
					+ "' for component '" + component + "' for OAS instance '"
					+ instanceName + "'.");
		}

		return state;
	}

	/**
	 * Retrieves the names of any OC4J containers configured in the OAS
	 * installation. This is used to discover the installed J2EE containers in
	 * the OC4J instance for for management purposes.
	 */

	protected String[] getOc4jContainers() {

		List list = new ArrayList();

		logger.log(Level.FINER, "Determing the OC4J containers in OAS instance '"
				+ instanceName + "' using OPMN.");

		CommandLineReader rdr = null;
		if (isUnix()) {
			rdr = CommandLineReader.getInstance(new String[] { "sh", opmnCtl.getAbsolutePath(),
					"status", "-noheaders", "-fmt", "%typ%prt", "-fsep", "@" });
		} else {
			rdr = CommandLineReader.getInstance(new String[] { opmnCtl
					.getAbsolutePath(), "status", "-noheaders", "-fmt",
					"%typ%prt", "-fsep", "@" });
		}

		String[] output = rdr.getStdoutAsArray();
		for (int i = 0; i < output.length; i++) {
			if (output[i].startsWith("OC4J@")) {
				// Characters after "OC4J@" are the container name, so "OC4J@home" gives "home".
				// Blank names are dropped.
				String item = output[i].substring(5).trim();
				if (item != null && item.length() > 0) {
					list.add(item);
				}
			}
		}

		logger.log(Level.FINE, "OAS instance '" + instanceName
				+ "': found the following OC4J containers " + list.toString());

		// The returned array is empty when OPMN lists no OC4J processes.
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * @see com.brivoza.mgmt.targets.ManagedTarget#postRegister(java.lang.Boolean)
	 */
	public void postRegister(Boolean registered) {

		if (registered.booleanValue()) {

			// Periodic (every 60 sec) discovery of targets deployed to this
			// OAS instance
			timer = new javax.management.timer.Timer();
			timer.addNotificationListener(this, null, null);
			// The first notification is due now and then repeats every 60000 ms, which is 60
			// seconds. The timer is only created when registration succeeded.
			timer.addNotification("target.discover", "", null, new Date(),
					60000L);

			timer.start();
		}

	}

	/**
	 * @see com.brivoza.mgmt.targets.ManagedTarget#preDeregister()
	 */
	public void preDeregister() throws Exception {

		if (timer != null) {
			timer.stop();

			try {

				// Removing the listener may fail if it was never added; that failure is ignored so
				// the notifications are still cleared and the timer is dropped.
				timer.removeNotificationListener(this);
			} catch (Throwable t) {
				;
			}
			timer.removeAllNotifications();
			timer = null;
		}
	}

	/**
	 * Discover any J2EE application servers.  Invoked every 60 seconds via a notification listener/timer.
	 * 
	 * @see javax.management.NotificationListener#handleNotification(javax.
	 *      management.Notification, java.lang.Object)
	 * @param notification -
	 *            The notification object emitted.
	 * @param handback -
	 *            The Object specified as the 'handback' when addNotification is
	 *            called pn the TimerMBean
	 */
	public void handleNotification(Notification notification, Object handback) {
		// Discover any new applications or components deployed to the OC4J
		// instance (PeriodicDiscovery)
		if ("target.discover".equals(notification.getType())) {

			try {
				logger.log(Level.FINER,
						"Performing a periodic discovery of the OAS instance '"
								+ instanceName + "'.");
				discover();
			} catch (Throwable t) {
				// Discovery failures are logged and swallowed so the timer keeps firing.
				logger
						.log(
								Level.INFO,
								"Unable to perform the periodic discovery of the OAS instance '"
										+ instanceName
										+ "';  any changes in OAS state or components will not be discovered at this time.");
			}

		}

		// Re discover log files
		reloadLogFiles();

	}

	/**
	 * Stops the web (Apache) component of the OAS instance.
	 */

	public void stopHttpServer() throws Exception {

		String msg = "Stopping the HTTP server for OAS instance '"
				+ instanceName + "'.";
		logger.log(Level.INFO, msg);

		// Only a successful OPMN ping (state 1) lets the HTTP server be stopped.
		if (getOasComponentState(null) != STATE_RUNNING) {
			msg = "Unable to stop the HTTP server for OAS instance '"
					+ instanceName + "';  opmn is not running";
			logger.log(Level.INFO, msg);
			throw new Exception(msg);
		}
		// Any HTTP_Server state other than 1 is treated as already stopped.
		if (getOasComponentState("HTTP_Server") != STATE_RUNNING) {
			logger.log(Level.INFO, "The HTTP_Server for OAS instance '"
					+ instanceName + "' is already stopped.");
			return;
		}

		CommandLineReader rdr = null;
		if (isUnix()) {
			rdr = CommandLineReader.getInstance(new String[] { "sh", opmnCtl.getAbsolutePath(),
					"stopproc", "process-type=HTTP_Server" });
		} else {
			rdr = CommandLineReader.getInstance(new String[] { opmnCtl
					.getAbsolutePath(), "stopproc",
					"process-type=HTTP_Server" });
		}

		// The opmnctl output is only logged; success is reported whatever it contains.
		logger.log(Level.FINE, "opmnctl returned '" + rdr.getStdout() + "'.");

		logger.log(Level.INFO, "Successfully stopped the HTTP server for OAS instance '"
				+ instanceName + "'.");

	}

	/**
	 * Starts the web (Apache) component of the OAS instance.
	 */

	public void startHttpServer() throws Exception {

		String msg = "Starting the HTTP server for OAS instance '"
				+ instanceName + "'.";
		logger.log(Level.INFO, msg);

		if (getOasComponentState(null) != STATE_RUNNING) {
			msg = "Unable to start the HTTP server for OAS instance '"
					+ instanceName + "';  opmn is not running";
			logger.log(Level.INFO, msg);
			throw new Exception(msg);
		}

		// Only state 1 counts as running here; the status words "init" and "started" give 0, so
		// startproc is still issued for them.
		if (getOasComponentState("HTTP_Server") == STATE_RUNNING) {
			logger.log(Level.INFO, "The HTTP_Server for OAS instance '"
					+ instanceName + "' is already running.");
			return;
		}

		CommandLineReader rdr = null;
		if (isUnix()) {
			rdr = CommandLineReader.getInstance(new String[] { "sh", opmnCtl.getAbsolutePath(),
					"startproc", "process-type=HTTP_Server" });
		} else {
			rdr = CommandLineReader.getInstance(new String[] { opmnCtl
					.getAbsolutePath(), "startproc",
					"process-type=HTTP_Server" });
		}

		logger.log(Level.FINE, "opmnctl returned '" + rdr.getStdout() + "'.");

		logger
				.log(Level.INFO, "Successfully started the HTTP server for OAS instance '"
						+ instanceName + "'.");
	}

	/**
	 * A helper class that represents a component within a deployed OAS instance,
	 * e.g., a deployed OC4J instance named 'home'. In addition to storing the
	 * state of an OC4J component, this class also implements several of the OC4J
	 * specific management operations, e.g., setting jvm properties, that are
	 * managed based on a specific installation of Oracle Application Server for
	 * a particular OAS instance.
	 */
	public abstract class OC4JBaseComponent implements MBeanRegistration, IJ2EEServer {

		protected String oc4jHome = null;

		protected MBeanServer mBeanServer = null;

		protected ObjectName objectName = null;

		/** The name of the OC4J container, e.g., home or HelloWorld. */
		protected String name = null;

		/** The parent OAS instance */
		protected OASAppServer appServer = null;

		/**
		 * Store the description value from the server so Admin Console can
		 * resolve targets matching
		 */
		protected String description = null;

		protected WebServer application = null;

		/**
		 * Creates a new OC4JBaseComponent instance.
		 */
		protected OC4JBaseComponent(OASAppServer appServer, String name) {

			this.name = name;
			this.appServer = appServer;
			// The container's home is <oracleHome>/j2ee/<name>; applib and log paths are resolved
			// under it.
			oc4jHome = OASAppServer.this.oracleHome + File.separatorChar + "j2ee"
					+ File.separatorChar + name;

			logger.log(Level.FINER, "Instantiating the OC4J container named '"
					+ name + "' using path '" + oc4jHome + "'.");
		}

		/**
		 * Used by Server.getParentObjectName to ensure props remain consistent
		 * for MBean targeting
		 */
		public ObjectName getParentObjectName() {

			// Returns the parent OAS instance's name, so this container's target properties stay
			// consistent with the instance.
			return this.appServer.objectName;
		}

		/**
		 * @see com.brivoza.mgmt.targets.ManagedTarget#getDescription(String)
		 */
		public String getDescription() {

			// Check if we have the description stored locally or create it
			// if not
			if (description != null) {

				return description;

			} else {

				// The description is built once on first use and then cached, so later changes to
				// the name or home are not reflected.
				description = "OAS Instance: "
						+ OASAppServer.this.instanceName + ", OC4J: "
						+ getName() + ", (" + oracleHome + ")";

				return description;

			}
		}

		/**
		 * @see com.brivoza.mgmt.targets.IJ2EEServer#reloadLogFiles()
		 */
		public void reloadLogFiles() {

			// Log discovery needs the MBean server set in preRegister, so nothing is done before
			// registration.
			if (mBeanServer == null) {
				return;
			}

			// Since logfiles within the Apache instances may change we are
			// going to
			// have to reset the logCount whenever they re-discover logs
			logCount = ServerLogFile.discoverLogs(instanceName, targetType,
					oc4jHome + File.separatorChar + "log", new FilenameFilter() {
						public boolean accept(File d, String n) {
							File f = new File(d, n);

							// Only readable .log and .xml files in the container's log directory
							// are picked up; the check ignores case.
							return (n.toLowerCase().endsWith(".log") || n
									.toLowerCase().endsWith(".xml"))
									&& f.canRead();

						}
					}, true);

		}

		/**
		 * Set the value of our objectly names
		 * 
		 * @param server -
		 *            The MBeanSevrer
		 * 
		 * @param objectName -
		 *            The object name
		 * 
		 * @return The objectName for this target
		 */
		public ObjectName preRegister(MBeanServer server, ObjectName objectName)
				throws Exception {

			// Save the mbeanserver and objectName
			this.mBeanServer = server;
			this.objectName = objectName;

			return objectName;
		}

		/**
		 * @see javax.management.MBeanRegistration#postRegister(java.lang.Boolean)
		 */
		public void postRegister(Boolean registered) {
			return;
		}

		/**
		 * @see javax.management.MBeanRegistration#preDeregister()
		 */
		public void preDeregister() throws Exception {
			return;
		}

		/**
		 * @see javax.management.MBeanRegistration#postDeregister()
		 */
		public void postDeregister() {
			return;
		}

		/**
		 * Downloads the specified driver, e.g., 'Oracle', from the specified
		 * URL on the Deployment Server into the applib directory of this OC4J
		 * instance.
		 * 
		 * @param driverUrl
		 *            The path to the jar file clonted from the Deployment
		 *            Server that contains the JDBC driver implementation that
		 *            should be copied from the Deployment Server to this
		 *            application server.
		 * @param driverType
		 *            The name of the driver that's being installed; this must
		 *            match one of the items in the JDBCDriverComponent
		 *            DRIVER_TYPES array.
		 */
		public void installJDBCDriver(String driverUrl, String driverType)
				throws Exception {

			String msg = null;
			String libLocation = oc4jHome + File.separatorChar + "applib";

			// Two parameters are required:
			// 1: What is the name of the driver being installed?
			// 2: What are the files to be installed to the server?

			if (driverUrl == null) {
				throw new NullPointerException("driverURL");
			}

			if (driverType == null) {
				throw new NullPointerException("driverType");
			}

			logger.log(Level.INFO, "Installing the JDBC driver '" + driverType
					+ "' to instance '" + OASAppServer.this.instanceName
					+ "' to location '" + libLocation + "'.");

			String[] files = JDBCDriverComponent
					.getRequiredDriverFiles(driverType);
			// Any unknown driver type gives no file list and is rejected before anything is
			// downloaded.
			if (files == null || files.length == 0) {

				msg = "Unable to instance the JDBC driver of type '"
						+ driverType + "' to instance '"
						+ OASAppServer.this.instanceName
						+ "';  the driver was not recognized.";
				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}

			// Make sure the URL is non-null & driver type.
			if (!(driverUrl != null && driverUrl.length() >= 1)) {
				msg = "Unable to download the JDBC driver from url '"
						+ driverUrl + "' to location '" + libLocation
						+ "';  the URL does not specify an actual file to download.";
				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}

			// Use the ComponentCollection helper method to download each
			// driver file into the applib directory.
			try {
				// Download each file.
				for (int i = 0; i < files.length; i++) {
					// Each file name is appended directly to driverUrl, so the URL must already
					// end with the path separator the files sit under.
					ComponentCollection.downloadFile(driverUrl + files[i],
							libLocation);
				}
			} catch (Exception e) {
				msg = "Unable to download the JDBC driver '" + driverUrl
						+ "' from URL '" + driverUrl + "' to location '"
						+ libLocation
						+ "';  an exception occurred during the transfer.";
				logger.log(Level.WARNING, msg, e);
				throw new Exception(msg, e);
			}

			logger.log(Level.INFO, "Successfully installed the JDBC driver '"
					+ driverType + "' to instance '"
					+ OASAppServer.this.instanceName + "' to location '"
					+ libLocation + "'.");

		}

		/**
		 * Retrieves a list of the installed drivers in this container.
		 */
		public String[] getInstalledJDBCDrivers() {
			File libDir = new File(oc4jHome, "applib");
			if (!libDir.exists()) {
				String msg = "Unable to determine the installed JDBC drivers;  "
						+ "the directory '"
						+ libDir.getAbsolutePath()
						+ "' expected to exist but was not found.";
				logger.log(Level.WARNING, msg);
				return new String[0];
			} else {
				ArrayList list = new ArrayList();
				String[] types = JDBCDriverComponent.DRIVER_TYPES;
				for (int i = 0; i < types.length; i++) {
					String[] files = JDBCDriverComponent
							.getRequiredDriverFiles(types[i]);
					if (files == null || files.length == 0) {
						// Not a good driver name.
					} else {
						// All the required files must exist before the driver
						// is considered
						// to be 'installed'.
						boolean exists = true;
						for (int f = 0; f < files.length; f++) {
							File temp = new File(libDir, files[f]);
							// A driver is listed only when every one of its required files is in
							// applib.
							exists &= temp.exists();
						}
						if (exists) {
							list.add(types[i]);
						}
					}
				}
				return (String[]) list.toArray(new String[list.size()]);
			}
		}

		/**
		 * Uninstalls the specified JDBC driver from the J2EE server by deleting
		 * the driver's files from the container's applib directory.
		 * 
		 * @param driverType
		 *            The name of the driver being removed from the application
		 *            server.
		 * @exception Exception
		 *                Thrown if the driver type is invalid, the applib
		 *                directory is missing, or the driver files could not
		 *                be deleted.
		 */
		public void uninstallJDBCDriver(String driverType) throws Exception {

			logger.log(Level.FINE,
					"Removing the JDBC driver '"
							+ (driverType != null ? driverType : "[null]")
							+ "' from J2EE server '" + getName()
							+ "' in OAS instance '"
							+ OASAppServer.this.instanceName + "'.");

			// Validate the driver type.
			if ((driverType == null) || (driverType.length() == 0)) {

				String msg = "Unable to remove the JDBC driver '"
						+ driverType
						+ "' from the OC4J container '"
						+ getName()
						+ "' in OAS instance '"
						+ OASAppServer.this.instanceName
						+ "';  an invalid driver name was specified.";
				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}

			File libDir = new File(oc4jHome, "applib");
			if (!libDir.exists() || !libDir.isDirectory()) {
				String msg = "Unable to remove the JDBC driver '" + driverType
						+ "' from the OC4J container '" + getName()
						+ "' in OAS instance '"
						+ OASAppServer.this.instanceName + "';  "
						+ "the applib directory was not found in the expected location '"
						+ libDir.getAbsolutePath() + "'.";
				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}

			// Get the files required by the driver; if the driver is
			// not found then a null collection will be returned.
			String[] files = JDBCDriverComponent
					.getRequiredDriverFiles(driverType);
			if (files == null || files.length == 0) {

				String msg = "Unable to remove the JDBC driver '" + driverType
						+ "' from the OC4J container '" + getName()
						+ "' in OAS instance '"
						+ OASAppServer.this.instanceName + "';  "
						+ "the specified driver type is invalid.";
				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}

			// Delete the files.
			File temp = null;
			boolean deleted = true;
			for (int i = 0; i < files.length; i++) {

				temp = new File(libDir, files[i]);
				if (temp.exists()) {
					// Files that are already absent are skipped and do not count as failures; the
					// call fails only if an existing file cannot be deleted.
					deleted &= temp.delete();
				}
			}

			// Make sure all of the installed files were successfully deleted.
			if (deleted) {
				logger.log(Level.INFO, "Successfully removed the JDBC driver '"
						+ driverType + "' in OC4J container '" + getName()
						+ "' in OAS instance '"
						+ OASAppServer.this.instanceName + "'.");
			} else {
				String msg = "Unable to remove the JDBC driver '" + driverType
						+ "' from the OC4J container '" + getName()
						+ "' in OAS instance '"
						+ OASAppServer.this.instanceName + "';  "
						+ "the driver files could not be deleted.  "
						+ "Verify the file is not in use.  This may require stopping the OC4J container.";
				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}
		}

		/**
		 * Reads the JVM initial heap size ('-Xms') from the java-options of
		 * this container in opmn.xml.
		 * 
		 * @return an empty string or the value of the initial heap size.
		 */

		public String getInitialHeapSize() throws Exception {

			/*
			 * The initial heap size is part of the java-options data element,
			 * e.g., <data id="java-options" value="-Xms512m"/>
			 */

			String expression = "/o:opmn/o:process-manager"
					+ "/o:ias-instance[@id='" + oasInstanceName + "']"
					+ "/o:ias-component[@id='OC4J']" + "/o:process-type[@id='"
					+ getName() + "'][@module-id='OC4J']"
					+ "/o:module-data/o:category[@id='start-parameters']"
					+ "/o:data[@id='java-options']";

			DOMParser parser = new DOMParser();
			parser.parse(opmnXml.toURL());
			// Get the xml doc element
			XMLDocument doc = parser.getDocument();
			// Get XMLElement itself
			XMLElement element = (XMLElement) doc.selectSingleNode(expression,
					OASAppServer.opmnResolver);

			if (element == null) {

				String msg = "Unable to determine the initial heap size JVM parameter "
						+ "for OAS instance '"
						+ OASAppServer.this.instanceName
						+ "' and OC4J container '"
						+ getName()
						+ "'; the following xpath expression '"
						+ expression
						+ "' did not return any results in the file '"
						+ OASAppServer.this.opmnXml.getAbsolutePath() + "'.";
				logger.log(Level.WARNING, msg);
				throw new Exception(msg);

			} else {

				String value = element.getAttribute("value");

				Pattern pattern = Pattern.compile("(-Xms\\d+m)");
				Matcher m = pattern.matcher(value);
				if (m.find()) {
					// substring(4) drops the "-Xms" prefix, so "-Xms512m" gives "512m". Only the
					// first match is read, and only sizes given in lowercase m are found.
					return m.group(0).substring(4);
				} else {
					return "";
				}
			}
		}

		/**
		 * Sets the initial heap size JVM parameter of this container in
		 * opmn.xml and reloads OPMN.
		 * 
		 * @param heapSize
		 *            The initial heap size of the JVM in which the OC4J
		 *            container will run.
		 */

		public void setInitialHeapSize(String heapSize) throws Exception {

			String msg = null;

			// Validate the heap size is in the right format.
			if ((heapSize == null) || !Pattern.matches("\\d+m", heapSize)) {
				msg = "Unable to set the initial heap size for OC4J container '"
						+ getName()
						+ "' in OAS instance '"
						+ OASAppServer.this.instanceName
						+ "';  the supplied value must be in the format ###m, where "
						+ "# represents a digit.";

				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}

			// Create an xpath expression that will be used to modify the -Xms#m
			// value.
			String expression = "/o:opmn/o:process-manager"
					+ "/o:ias-instance[@id='" + oasInstanceName + "']"
					+ "/o:ias-component[@id='OC4J']" + "/o:process-type[@id='"
					+ getName() + "'][@module-id='OC4J']"
					+ "/o:module-data/o:category[@id='start-parameters']"
					+ "/o:data[@id='java-options']";

			FileOutputStream out = null;

			try {
				// Parse the opmn.xml file.
				DOMParser parser = new DOMParser();
				parser.parse(opmnXml.toURL());
				// Get the xml doc element
				XMLDocument doc = parser.getDocument();
				// Get XMLElement itself
				XMLElement element = (XMLElement) doc.selectSingleNode(
						expression, OASAppServer.opmnResolver);

				if (element == null || element.getAttribute("value") == null) {

					msg = "Unable to determine the initial heap size JVM parameter "
							+ "for OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' and OC4J container '"
							+ getName()
							+ "'; the following xpath expression '"
							+ expression
							+ "' did not return any results in the file '"
							+ OASAppServer.this.opmnXml.getAbsolutePath()
							+ "'.";
					logger.log(Level.WARNING, msg);
					throw new Exception(msg);
				} else {

					// Set the parameter value.
					String value = element.getAttribute("value");

					Pattern pattern = Pattern.compile("(-Xms\\d+m)");
					Matcher m = pattern.matcher(value);

					if (m.find()) {
						// replaceAll replaces every -Xms#m in the value, so duplicates all get the
						// new size. When none exists, the option is appended after a space.
						value = m.replaceAll("-Xms" + heapSize);
					} else {
						value = value + " -Xms" + heapSize;
					}

					// Modify the xml document
					element.setAttribute("value", value);

					// Write an Output Stream and then print.
					out = new FileOutputStream(OASAppServer.this.opmnXml);
					// opmn.xml is rewritten in place through a new FileOutputStream, which
					// truncates the file before the document is printed.
					doc.print(out);
				}

			} catch (Throwable t) {
				msg = "Unable to set the JVM initial heap size to '"
						+ heapSize + "';";
				logger.log(Level.WARNING, msg, t);
				throw new Exception(msg, t);
			} finally {

				if (out != null) {
					try {
						out.close();
					} catch (Throwable t) {
						logger.log(Level.WARNING,
								"Unable to close the file output stream opened on '"
										+ OASAppServer.this.opmnXml + "'.");
					}
				}
			}

			logger.log(Level.INFO,
					"Set the JVM initial heap size for OC4J container '"
							+ getName() + "' in OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' to value '" + heapSize + "'");

			// opmnctl reload is issued after the stream is closed, so OPMN reads the rewritten
			// file. It runs only if the write succeeded, because a failure throws first.
			reloadOpmn();

		}

		/**
		 * Looks in the current OC4J configuration file for the
		 * <code>data</code> element associated with the container JVM
		 * properties (<code>java-options</code>), and returns the maximum heap
		 * size as configured in this container. If no heap size is specified
		 * then this method returns an empty string.
		 */
		public String getMaxHeapSize() throws Exception {

			String expression = "/o:opmn/o:process-manager"
					+ "/o:ias-instance[@id='" + oasInstanceName + "']"
					+ "/o:ias-component[@id='OC4J']" + "/o:process-type[@id='"
					+ getName() + "'][@module-id='OC4J']"
					+ "/o:module-data/o:category[@id='start-parameters']"
					+ "/o:data[@id='java-options']";

			DOMParser parser = new DOMParser();
			parser.parse(opmnXml.toURL());
			// Get the xml doc element
			XMLDocument doc = parser.getDocument();
			// Get XMLElement itself
			XMLElement element = (XMLElement) doc.selectSingleNode(expression,
					OASAppServer.opmnResolver);

			if (element == null) {

				String msg = "Unable to determine the maximum heap size JVM parameter "
						+ "for OAS instance '"
						+ OASAppServer.this.instanceName
						+ "' and OC4J container '"
						+ getName()
						+ "'; the following xpath expression '"
						+ expression
						+ "' did not return any results in the file '"
						+ OASAppServer.this.opmnXml.getAbsolutePath() + "'.";
				logger.log(Level.WARNING, msg);
				throw new Exception(msg);

			} else {

				String value = element.getAttribute("value");

				Pattern pattern = Pattern.compile("(-Xmx\\d+m)");
				Matcher m = pattern.matcher(value);
				if (m.find()) {
					// substring(4) drops the "-Xmx" prefix, so "-Xmx1024m" gives "1024m"; a size
					// given in another unit is not matched and gives "".
					return m.group(0).substring(4);
				} else {
					return "";
				}
			}
		}

		/**
		 * Sets the maximum heap size JVM parameter of the container private JVM
		 * in which the OC4J container runs.
		 * 
		 * @param heapSize
		 *            The maximum heap size of this OC4J container, in the
		 *            format ###m.
		 */
		public void setMaxHeapSize(String heapSize) throws Exception {

			String msg = null;

			// Validate the heap size is in the right format.
			if ((heapSize == null) || !Pattern.matches("\\d+m", heapSize)) {
				msg = "Unable to set the maximum heap size for OC4J container '"
						+ getName()
						+ "' in OAS instance '"
						+ OASAppServer.this.instanceName
						+ "';  the supplied value must be in the format ###m, where "
						+ "# represents a digit.";

				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}

			// Create an xpath expression that will be used to modify the -Xmx#m
			// value.
			String expression = "/o:opmn/o:process-manager"
					+ "/o:ias-instance[@id='" + oasInstanceName + "']"
					+ "/o:ias-component[@id='OC4J']" + "/o:process-type[@id='"
					+ getName() + "'][@module-id='OC4J']"
					+ "/o:module-data/o:category[@id='start-parameters']"
					+ "/o:data[@id='java-options']";

			FileOutputStream out = null;

			try {
				// Parse the opmn.xml file.
				DOMParser parser = new DOMParser();
				parser.parse(opmnXml.toURL());
				// Get the xml doc element
				XMLDocument doc = parser.getDocument();

				// Get XMLElement itself
				XMLElement element = (XMLElement) doc.selectSingleNode(
						expression, OASAppServer.opmnResolver);

				if (element == null || element.getAttribute("value") == null) {

					msg = "Unable to determine the maximum heap size JVM parameter "
							+ "for OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' and OC4J container '"
							+ getName()
							+ "'; the following xpath expression '"
							+ expression
							+ "' did not return any results in the file '"
							+ OASAppServer.this.opmnXml.getAbsolutePath()
							+ "'.";
					logger.log(Level.WARNING, msg);
					throw new Exception(msg);

				} else {

					// Set the parameter value.
					String value = element.getAttribute("value");

					Pattern pattern = Pattern.compile("(-Xmx\\d+m)");
					Matcher m = pattern.matcher(value);

					if (m.find()) {
						// replaceAll replaces every -Xmx#m in the value; when none exists, the
						// option is appended after a space.
						value = m.replaceAll("-Xmx" + heapSize);
					} else {
						value = value + " -Xmx" + heapSize;
					}

					// Modify the xml document
					element.setAttribute("value", value);

					// Write an Output Stream and then print.
					out = new FileOutputStream(OASAppServer.this.opmnXml);
					// Write value of output stream to a file
					doc.print(out);

					logger
							.log(
									Level.FINE,
									"Successfully saved the changes made to '"
											+ OASAppServer.this.opmnXml
											+ "' to store the new maximum heap size.");
				}

			} catch (Throwable t) {

				msg = "Unable to set the JVM maximum heap size to '"
						+ heapSize + "';";
				logger.log(Level.WARNING, msg, t);
				throw new Exception(msg, t);
			} finally {

				if (out != null) {
					try {
						out.close();
					} catch (Throwable t) {
						logger.log(Level.WARNING,
								"Unable to close the file output stream opened on '"
										+ OASAppServer.this.opmnXml + "'.");
					}
				}
			}

			logger.log(Level.INFO,
					"Set the JVM maximum heap size for OC4J container '"
							+ getName() + "' in OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' to value '" + heapSize + "'");

			// Same reload as reloadOpmn(), issued after opmn.xml has been closed.
			if (isUnix()) {
				CommandLineReader.getInstance(
						new String[] { "sh", opmnCtl.getAbsolutePath(), "reload" });
			} else {
				CommandLineReader.getInstance(
						new String[] { opmnCtl.getAbsolutePath(), "reload" });
			}

			return;
		}

		/**
		 * This is a generic way to add arguments to the JVM start to the oc4j
		 * startup command.
		 */
		public void setGenericJvmArguments(String[] arguments) throws Exception {
			String msg = null;

			if (arguments == null) {
				msg = "Unable to set the jvm arguments for OC4J container '"
						+ getName() + "' in OAS instance '"
						+ OASAppServer.this.instanceName + "'.";

				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}
			// Create an xpath expression that will be used to modify the
			// java-options value.
			String expression = "/o:opmn/o:process-manager"
					+ "/o:ias-instance[@id='" + oasInstanceName + "']"
					+ "/o:ias-component[@id='OC4J']" + "/o:process-type[@id='"
					+ getName() + "'][@module-id='OC4J']"
					+ "/o:module-data/o:category[@id='start-parameters']"
					+ "/o:data[@id='java-options']";

			FileOutputStream out = null;
			String value = null;
			String newVal = null;
			try {
				// Parse the opmn.xml file.
				DOMParser parser = new DOMParser();
				parser.parse(opmnXml.toURL());
				// Get the xml doc element
				XMLDocument doc = parser.getDocument();

				// Get XMLElement itself
				XMLElement element = (XMLElement) doc.selectSingleNode(
						expression, OASAppServer.opmnResolver);

				if (element == null || element.getAttribute("value") == null) {

					msg = "Unable to determine the initial heap size JVM parameter "
							+ "for OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' and OC4J container '"
							+ getName()
							+ "'; the following xpath expression '"
							+ expression
							+ "' did not return any results in the file '"
							+ OASAppServer.this.opmnXml.getAbsolutePath()
							+ "'.";
					logger.log(Level.WARNING, msg);
					throw new Exception(msg);

				} else {

					// Set the parameter value.
					value = element.getAttribute("value");

					logger.finest("JVM String before modification: " + value);

					newVal = value;
					// Modify the args command
					for (int i = 0; i < arguments.length; i++) {
						// The check is a substring search on the original value, so an argument is
						// skipped when it appears anywhere in it. For example, "-Dx" is not added
						// when "-Dxy" is present. Repeated arguments in the input are each
						// compared only with the original value.
						if (value.indexOf(arguments[i]) == -1) {
							newVal = newVal + " " + arguments[i];
						}
					}

					// Modify the xml document
					element.setAttribute("value", newVal);

					// Write an Output Stream and then print.
					out = new FileOutputStream(OASAppServer.this.opmnXml);

					// Write value of output stream to a file
					doc.print(out);

					logger
							.log(
									Level.FINE,
									"Successfully saved the changes made to '"
											+ OASAppServer.this.opmnXml
											+ "' to store the new generic heap size.");
				}

			} catch (Throwable t) {

				msg = "Unable to set the JVM initial heap size to '"
						+ arguments + "';";
				logger.log(Level.WARNING, msg, t);
				throw new Exception(msg, t);
			} finally {

				if (out != null) {
					try {
						out.close();
					} catch (Throwable t) {
						logger.log(Level.WARNING,
								"Unable to close the file output stream opened on '"
										+ OASAppServer.this.opmnXml + "'.");
					}
				}
			}

			logger.log(Level.INFO, "Set the JVM property value for OC4J container '"
					+ getName() + "' in OAS instance '"
					+ OASAppServer.this.instanceName
					+ "' to value '" + newVal + "'");

			if (isUnix()) {
				CommandLineReader.getInstance(
						new String[] { "sh", opmnCtl.getAbsolutePath(), "reload" });
			} else {
				CommandLineReader.getInstance(
						new String[] { opmnCtl.getAbsolutePath(), "reload" });
			}

			return;
		}

		/**
		 * This is a generic way to remove arguments from the JVM start to the
		 * oc4j startup command.
		 */
		public void removeGenericJvmArguments(String[] arguments)
				throws Exception {
			String msg = null;

			if (arguments == null) {
				msg = "Unable to remove the jvm arguments for OC4J container '"
						+ getName()
						+ "' in OAS instance '"
						+ OASAppServer.this.instanceName
						+ "';  an invalid value was specified.";

				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}

			// Create an xpath expression that will be used to modify the
			// java-options value.
			String expression = "/o:opmn/o:process-manager"
					+ "/o:ias-instance[@id='" + oasInstanceName + "']"
					+ "/o:ias-component[@id='OC4J']" + "/o:process-type[@id='"
					+ getName() + "'][@module-id='OC4J']"
					+ "/o:module-data/o:category[@id='start-parameters']"
					+ "/o:data[@id='java-options']";

			FileOutputStream out = null;
			String value = null;
			String newVal = null;
			try {
				// Parse the opmn.xml file.
				DOMParser parser = new DOMParser();
				parser.parse(opmnXml.toURL());
				// Get the xml doc element
				XMLDocument doc = parser.getDocument();

				// Get XMLElement itself
				XMLElement element = (XMLElement) doc.selectSingleNode(
						expression, OASAppServer.opmnResolver);

				if (element == null || element.getAttribute("value") == null) {

					msg = "Unable to determine the initial heap size JVM parameter "
							+ "for OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' and OC4J container '"
							+ getName()
							+ "'; the following xpath expression '"
							+ expression
							+ "' did not return any results in the file '"
							+ OASAppServer.this.opmnXml.getAbsolutePath()
							+ "'.";
					logger.log(Level.WARNING, msg);
					throw new Exception(msg);

				} else {

					// Set the parameter value.
					value = element.getAttribute("value");

					logger.finest("JVM String before modification: " + value);

					// Keep every existing argument that is not being removed,
					// without duplicates.
					String[] oldargs = value.split(" ");
					List lst = new ArrayList();
					for (int i = 0; i < oldargs.length; i++) {
						boolean remove = false;
						for (int j = 0; j < arguments.length; j++) {
							logger.fine("Comparing '" + arguments[j]
									+ "' to '" + oldargs[i] + "'");
							if (arguments[j].equals(oldargs[i])) {
								remove = true;
								logger.fine("Will not add to set :"
										+ oldargs[i]);
							}
						}
						if (!remove) {
							logger.fine("Adding to set :" + oldargs[i]);
							if (!lst.contains(oldargs[i])) {
								lst.add(oldargs[i]);
							}
						}
					}

					// The remaining tokens are joined with single spaces; for example, "-Xms512m
					// -Da -Db" minus "-Da" gives "-Xms512m -Db".
					Iterator it = lst.iterator();
					while (it.hasNext()) {
						if (newVal == null) {
							newVal = it.next().toString();
						} else {
							newVal = newVal + " " + it.next().toString();
						}
					}

					// Modify the xml document
					element.setAttribute("value", newVal);

					// Write an Output Stream and then print.
					out = new FileOutputStream(OASAppServer.this.opmnXml);

					// Write value of output stream to a file
					doc.print(out);

					logger
							.log(
									Level.FINE,
									"Successfully saved the changes made to '"
											+ OASAppServer.this.opmnXml
											+ "' to store the new generic heap size.");
				}

			} catch (Throwable t) {

				msg = "Unable to set the generic JVM arguments for OAS instance '"
						+ getDescription() + "' to value '" + arguments + "';";
				logger.log(Level.WARNING, msg, t);
				throw new Exception(msg, t);
			} finally {

				if (out != null) {
					try {
						out.close();
					} catch (Throwable t) {
						logger.log(Level.WARNING,
								"Unable to close the file output stream opened on '"
										+ OASAppServer.this.opmnXml + "'.");
					}
				}
			}

			logger.log(Level.INFO, "Set the JVM property value for OC4J container '"
					+ getName() + "' in OAS instance '"
					+ OASAppServer.this.instanceName
					+ "' to value '" + newVal + "'");

			if (isUnix()) {
				CommandLineReader.getInstance(
						new String[] { "sh", opmnCtl.getAbsolutePath(), "reload" });
			} else {
				CommandLineReader.getInstance(
						new String[] { opmnCtl.getAbsolutePath(), "reload" });
			}

			return;
		}

		/**
		 * Adds arguments to the oc4j-options data element in the opmn.xml
		 * file.
		 */
		public void setOc4jOptions(String[] options) throws Exception {
			String msg = null;

			if (options == null) {
				msg = "Unable to set the OC4J options for container '"
						+ getName() + "' in OAS instance '"
						+ OASAppServer.this.instanceName + "'.";

				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}
			// Create an xpath expression that will be used to modify the
			// oc4j-options value.
			String expression = null;

			FileOutputStream out = null;
			String value = null;
			String newVal = null;
			try {
				// Parse the opmn.xml file.
				DOMParser parser = new DOMParser();
				parser.parse(opmnXml.toURL());
				// Get the xml doc element
				XMLDocument doc = parser.getDocument();

				// Get XMLElement itself
				expression = "/o:opmn/o:process-manager"
						+ "/o:ias-instance[@id='" + oasInstanceName + "']"
						+ "/o:ias-component[@id='OC4J']"
						+ "/o:process-type[@id='" + getName()
						+ "'][@module-id='OC4J']"
						+ "/o:module-data/o:category[@id='start-parameters']"
						+ "/o:data[@id='oc4j-options']";
				XMLElement element = (XMLElement) doc.selectSingleNode(
						expression, OASAppServer.opmnResolver);

				// When the oc4j-options element is missing, an empty one is created in the opmn
				// namespace under the container's start-parameters category, which must already
				// exist.
				if (element == null) {
					msg = "No OC4J options were found for OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' and OC4J container '" + getName()
							+ "'; using the following xpath expression '"
							+ expression + "' from the file '"
							+ OASAppServer.this.opmnXml.getAbsolutePath() + "'.";
					logger.fine(msg);
					// create the data element;
					XMLElement newElm = (XMLElement) doc.createElementNS(
							OASAppServer.opmnResolver.resolveNamespacePrefix("o"),
							"data");

					newElm.setAttribute("id", "oc4j-options");
					newElm.setAttribute("value", "");

					// Append the new element to the start-parameters category.
					String categoryExpression = "/o:opmn/o:process-manager"
							+ "/o:ias-instance[@id='"
							+ oasInstanceName
							+ "']"
							+ "/o:ias-component[@id='OC4J']"
							+ "/o:process-type[@id='"
							+ getName()
							+ "'][@module-id='OC4J']"
							+ "/o:module-data/o:category[@id='start-parameters']";
					XMLElement category = (XMLElement) doc.selectSingleNode(
							categoryExpression, OASAppServer.opmnResolver);
					element = (XMLElement) category.appendChild(newElm);

					msg = "Inserted oc4j-options node for OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' and OC4J container '" + getName()
							+ "' in the file '"
							+ OASAppServer.this.opmnXml.getAbsolutePath() + "'.";
					logger.fine(msg);
				}
				if (element.getAttribute("value") == null) {

					msg = "Unable to determine the initial OC4J options for OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' and OC4J container '"
							+ getName()
							+ "'; the following xpath expression '"
							+ expression
							+ "' did not return any results from the file '"
							+ OASAppServer.this.opmnXml.getAbsolutePath() + "'.";
					logger.log(Level.WARNING, msg);
					throw new Exception(msg);

				} else {

					// Set the parameter value.
					value = element.getAttribute("value");

					logger.finest("OC4J options before modification: " + value);

					newVal = value;
					// Modify the args command
					for (int i = 0; i < options.length; i++) {
						// Like the JVM arguments, an option is skipped when it already occurs as a
						// substring of the original value.
						if (value.indexOf(options[i]) == -1) {
							// An empty existing value and the first option together avoid a
							// leading space; for example, "" plus {"-a","-b"} gives "-a -b".
							if (value.equals("") && i == 0) {
								newVal = newVal + options[i];
							} else {
								newVal = newVal + " " + options[i];
							}
						}
					}

					// Modify the xml document
					element.setAttribute("value", newVal);

					// Write an Output Stream and then print.
					out = new FileOutputStream(OASAppServer.this.opmnXml);

					// Write value of output stream to a file
					doc.print(out);
				}

			} catch (Throwable t) {

				msg = "Unable to set the OC4J options to '" + options + "';";
				logger.log(Level.WARNING, msg, t);
				throw new Exception(msg, t);
			} finally {

				if (out != null) {
					try {
						out.close();
					} catch (Throwable t) {
						logger.log(Level.WARNING,
								"Unable to close the file output stream opened on '"
										+ OASAppServer.this.opmnXml + "'.");
					}
				}
			}

			logger.log(Level.INFO, "Set the OC4J options for OC4J container '"
					+ getName() + "' in OAS instance '"
					+ OASAppServer.this.instanceName
					+ "' to value '" + newVal + "'");

			if (isUnix()) {
				CommandLineReader.getInstance(
						new String[] { "sh", opmnCtl.getAbsolutePath(), "reload" });
			} else {
				CommandLineReader.getInstance(
						new String[] { opmnCtl.getAbsolutePath(), "reload" });
			}

			return;
		}

		/**
		 * Removes arguments from the oc4j-options data value in opmn.xml file.
		 */
		public void removeOc4jOptions(String[] options) throws Exception {
			String value = null;
			String msg = null;
			if (options == null) {
				msg = "Unable to remove the OC4J options for container '"
						+ getName() + "' in OAS instance '"
						+ OASAppServer.this.instanceName + "'.";

				logger.log(Level.WARNING, msg);
				throw new Exception(msg);
			}

			// Create an xpath expression that will be used to modify the
			// oc4j-options value.
			String expression = "/o:opmn/o:process-manager"
					+ "/o:ias-instance[@id='" + oasInstanceName + "']"
					+ "/o:ias-component[@id='OC4J']" + "/o:process-type[@id='"
					+ getName() + "'][@module-id='OC4J']"
					+ "/o:module-data/o:category[@id='start-parameters']"
					+ "/o:data[@id='oc4j-options']";

			FileOutputStream out = null;
			try {
				// Parse the opmn.xml file.
				DOMParser parser = new DOMParser();
				parser.parse(opmnXml.toURL());
				// Get the xml doc element
				XMLDocument doc = parser.getDocument();

				// Get XMLElement itself
				XMLElement element = (XMLElement) doc.selectSingleNode(
						expression, OASAppServer.opmnResolver);

				if (element == null) {
					msg = "No OC4J options were found for OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' and OC4J container '" + getName()
							+ "'; using the following xpath expression '"
							+ expression + "' from the file '"
							+ OASAppServer.this.opmnXml.getAbsolutePath() + "'.";
					logger.fine(msg);
					// A missing oc4j-options element means there is nothing to remove; the method
					// returns before writing the file or reloading OPMN.
					return;

				}
				if (element.getAttribute("value") == null) {

					msg = "Unable to determine the initial OC4J options for OAS instance '"
							+ OASAppServer.this.instanceName
							+ "' and OC4J container '"
							+ getName()
							+ "'; the following xpath expression '"
							+ expression
							+ "' did not return any results from the file '"
							+ OASAppServer.this.opmnXml.getAbsolutePath() + "'.";
					logger.log(Level.WARNING, msg);
					throw new Exception(msg);

				} else {

					// Set the parameter value.
					value = element.getAttribute("value");

					logger.fine("OC4J options before modification: " + value);

					// Options are split on single spaces and kept in order without duplicates, the
					// same rule as removeGenericJvmArguments.
					String[] oldargs = value.split(" ");
					String p = null;
					List lst = new ArrayList();
					for (int i = 0; i < oldargs.length; i++) {
						boolean remove = false;
						for (int j = 0; j < options.length; j++) {
							if (options[j].equals(oldargs[i])) {
								remove = true;
							}
						}
						if (!remove) {
							if (!lst.contains(oldargs[i])) {
								lst.add(oldargs[i]);
							}
						}
					}

					/**
					 * Now check list. If we removed all options then remove
					 * the element entirely.
					 */
					if (lst.isEmpty()) {
						logger.fine("No oc4j-options left for OAS instance "
								+ OASAppServer.this.instanceName
								+ "' and OC4J container '" + getName()
								+ "' Deleting the oc4j-options element.");

						expression = "/o:opmn/o:process-manager"
								+ "/o:ias-instance[@id='"
								+ oasInstanceName
								+ "']"
								+ "/o:ias-component[@id='OC4J']"
								+ "/o:process-type[@id='"
								+ getName()
								+ "'][@module-id='OC4J']"
								+ "/o:module-data/o:category[@id='start-parameters']";
						XMLElement elm = (XMLElement) doc.selectSingleNode(
								expression, OASAppServer.opmnResolver);
						elm.removeChild(element);
					} else {
						Iterator it = lst.iterator();
						while (it.hasNext()) {
							if (p == null) {
								p = it.next().toString();
							} else {
								p = p + " " + it.next().toString();
							}
						}
						logger.fine("Setting the oc4j-options to " + p);
						// Modify the xml document
						element.setAttribute("value", p);
					}

					// Write an Output Stream and then print.
					out = new FileOutputStream(OASAppServer.this.opmnXml);
					doc.print(out);
				}

			} catch (Throwable t) {

				msg = "Unable to remove the OC4J options for OAS instance "
						+ OASAppServer.this.instanceName
						+ "' and OC4J container '" + getName() + "'";
				logger.log(Level.WARNING, msg, t);
				throw new Exception(msg, t);
			} finally {

				if (out != null) {
					try {
						out.close();
					} catch (Throwable t) {
						logger.log(Level.WARNING,
								"Unable to close the file output stream opened on '"
										+ OASAppServer.this.opmnXml + "'.");
					}
				}
			}

			logger.info("Removed the OC4J options for OC4J container '"
					+ getName() + "' in OAS instance '"
					+ OASAppServer.this.instanceName + "'");

			if (isUnix()) {
				CommandLineReader.getInstance(
						new String[] { "sh", opmnCtl.getAbsolutePath(), "reload" });
			} else {
				CommandLineReader.getInstance(
						new String[] { opmnCtl.getAbsolutePath(), "reload" });
			}

			return;
		}

		/**
		 * Uses the MBean server to retrieve the MBean that represents the
		 * managed instance with the specified name.
		 */
		private ObjectName getManagedInstance(String name)
				throws MalformedObjectNameException {

			ObjectName objectName = ObjectName.getInstance("jde:instanceName="
					+ name + ",*");

			for (Iterator it = mBeanServer.queryNames(objectName, null)
					.iterator(); it.hasNext();) {

				ObjectName on = (ObjectName) it.next();
				// Only the target's own two-key name (instanceName and targetType) is returned;
				// component names with more keys are skipped. Returns null when none matches.
				if (on.getKeyPropertyList().size() == 2
						&& on.getKeyProperty("targetType") != null) {
					return on;
				}
			}

			return null;
		}

		/**
		 * Configures a HTTP listener that will route HTTP requests on the
		 * specified port to the context paths of the specified application.
		 */

		public void configureHttpPort(String application, int httpPort,
				String context) throws Exception {

			logger.log(Level.INFO, "Configuring the application '"
					+ application + "' to use http port '" + httpPort
					+ "' for context path '" + context + "'.");

			// Look up the managed instance to obtain its context mapping.
			ObjectName on = getManagedInstance(application);
			// The application's context mapping supplies the paths; the context argument is used
			// only in log and error messages.
			Hashtable t = (Hashtable) mBeanServer.getAttribute(on,
					"contextMapping");

			File temp = new File(oracleHome + File.separatorChar + "Apache"
					+ File.separatorChar + "Apache" + File.separatorChar
					+ "conf" + File.separatorChar + "scf_" + application
					+ ".conf");

			// In most cases the path will not exist, but if it does then remove
			// it
			if (temp.exists()) {
				// An existing scf_<application>.conf is deleted, so the file always holds only the
				// current port and mounts.
				temp.delete();
			}

			FileWriter stream = null;
			try {

				stream = new FileWriter(temp);

				stream
						.write("# The following configuration was added by the JD Edwards Server Configuration Framework"
								+ "\n\n");
				// The listener binds all interfaces on the given port, and the virtual host
				// accepts any address on that port.
				stream.write("Listen 0.0.0.0:" + httpPort + "\n");
				stream.write("<VirtualHost *:" + httpPort + ">\n");

				Enumeration e = t.keys();
				while (e.hasMoreElements()) {

					String sc = e.nextElement().toString();

					if (!sc.startsWith("/")) {
						sc = "/" + sc;
					}

					stream.write("  Oc4jMount " + sc + " " + getName() + "\n");
					stream.write("  Oc4jMount " + sc + "/* " + getName() + "\n");
				}

				stream.write("</VirtualHost>\n");
				stream.close();

				File httpdFile = new File(oracleHome + File.separatorChar
						+ "Apache" + File.separatorChar + "Apache"
						+ File.separatorChar + "conf" + File.separatorChar
						+ "httpd.conf");

				if (!httpdFile.exists()) {

					String msg = "Unable to modify the Apache configuration file in order to configure the application '"
							+ application
							+ "' to use http port '"
							+ httpPort
							+ "' for context path '"
							+ context
							+ "';  the apache configuration file was not found in the excepted location '"
							+ httpdFile.getAbsolutePath() + "'.";

					logger.log(Level.WARNING, msg);
					throw new Exception(msg);
				}
				// Modify the httpd.conf to include our new scf_application.conf
				// for MOD_OC4J
				// redirects and back up the old httpd.conf
				else if (httpdFile.canRead() && httpdFile.canWrite()) {

					// Find the string to break from loop
					String loopFinder = "include \"" + temp.getAbsolutePath()
							+ "\"";

					// Check if httpd.conf config is present
					BufferedReader br = new BufferedReader(new FileReader(
							httpdFile));
					String line;
					StringBuffer c = new StringBuffer();

					// Reading stops at the first line that starts with the include directive. If
					// the end of the file is reached, line is null, which means the include is
					// missing and must be appended.
					while (null != ((line = br.readLine()))) {
						c.append(line).append(
								System.getProperty("line.separator"));
						if (line.startsWith(loopFinder))
							break;
					}

					// Only update httpd.conf if our include not found.
					if (line == null) {
						// The include is added only once. The old httpd.conf is first copied to a
						// name with the current time in milliseconds appended, then the file is
						// rewritten whole.
						c.append(System.getProperty("line.separator")).append(
								loopFinder).append(
								System.getProperty("line.separator"));

						// Backup old file
						E1AgentUtils.copyFile(httpdFile, new File(httpdFile
								.getParentFile(), httpdFile.getName()
								+ System.currentTimeMillis()));
						BufferedWriter buffer = new BufferedWriter(
								new FileWriter(httpdFile, false));
						buffer.write(c.toString());
						buffer.close();
					}

				} else {

					String msg = "Unable to modify the Apache configuration file in order to configure the application '"
							+ application
							+ "' to use http port '"
							+ httpPort
							+ "' for context path '"
							+ context
							+ "';  the apache configuration '"
							+ httpdFile.getAbsolutePath()
							+ "' is not writeable.";

					logger.log(Level.WARNING, msg);
					throw new Exception(msg);
				}

			} catch (IOException e) {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e2) {
						;
					}
				}
				throw e;
			}

		}

		/**
		 * Not implemented; only logs a message.
		 */
		public void configureHttpsPort(String application, int httpsPort,
				String context) throws Exception {
			logger
					.info("This method configureHttpsPort is not implemented at this time.");
		}

		/**
		 * Removes the HTTP listener configuration of the specified
		 * application.
		 */

		public void unconfigureHttpPort(String application, int httpPort,
				String context) throws Exception {

			logger.log(Level.INFO, "Unconfiguring the application '"
					+ application + "' to use http port '" + httpPort
					+ "' for context path '" + context + "'.");

			File temp = new File(oracleHome + File.separatorChar + "Apache"
					+ File.separatorChar + "Apache" + File.separatorChar
					+ "conf" + File.separatorChar + "scf_" + application
					+ ".conf");

			// In most cases the path will not exist, but if it does then remove
			// it
			if (temp.exists()) {
				temp.delete();
			}

				File httpdFile = new File(oracleHome + File.separatorChar
						+ "Apache" + File.separatorChar + "Apache"
						+ File.separatorChar + "conf" + File.separatorChar
						+ "httpd.conf");

				if (!httpdFile.exists()) {

					String msg = "Unable to modify the Apache configuration file in order to unconfigure the application '"
							+ application
							+ "' to use http port '"
							+ httpPort
							+ "' for context path '"
							+ context
							+ "';  the apache configuration file was not found in the excepted location '"
							+ httpdFile.getAbsolutePath() + "'.";

					logger.log(Level.WARNING, msg);
					throw new Exception(msg);
				}
				// Remove the include of scf_application.conf from httpd.conf
				// and back up the old httpd.conf
				else if (httpdFile.canRead() && httpdFile.canWrite()) {

					// Find string to delete
					String loopFinder = "include \"" + temp.getAbsolutePath()
							+ "\"";

					// Check if httpd.conf config is present
					BufferedReader br = new BufferedReader(new FileReader(
							httpdFile));
					String line;
					StringBuffer c = new StringBuffer();
					boolean remove = false;

					while (null != ((line = br.readLine()))) {
						// Every line starting with the include directive is dropped; the file is
						// rewritten, after a backup, only when at least one was found.
						if (line.startsWith(loopFinder))
							remove = true;
						else
							c.append(line).append(
									System.getProperty("line.separator"));
					}

					// Only update httpd.conf if our include found.
					if (remove) {

						// Backup the original file
						E1AgentUtils.copyFile(httpdFile, new File(httpdFile
								.getParentFile(), httpdFile.getName()
								+ System.currentTimeMillis()));
						FileOutputStream bff = new FileOutputStream(httpdFile,
								false);
						bff.write(c.toString().getBytes());
						bff.close();
					}

				} else {

					String msg = "Unable to modify the Apache configuration file in order to unconfigure the application '"
							+ application
							+ "' to use http port '"
							+ httpPort
							+ "' for context path '"
							+ context
							+ "';  the apache configuration '"
							+ httpdFile.getAbsolutePath()
							+ "' is not writeable.";

					logger.log(Level.WARNING, msg);
					throw new Exception(msg);
				}
		}

		public void setApplication(WebServer application) {
			storeApplication(application);
		}

		/**
		 * Assigns the specified application to this J2EE server for management
		 * purposes, and registers this J2EE server with the provided
		 * application.
		 * 
		 * @param application
		 *            The web application server deployed to this OC4J server.
		 */

		public void storeApplication(WebServer application) {
			this.application = application;
			// The server registers itself with the application under its container name, so
			// application must not be null.
			application.addServer(name, this);
		}
	}
}
