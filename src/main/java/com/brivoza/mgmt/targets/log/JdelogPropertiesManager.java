package com.brivoza.mgmt.targets.log;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.IniDynamicMBean;
import com.brivoza.mgmt.targets.ManagedTarget;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import oracle.xml.parser.v2.XMLElement;

/**
 * JdelogPropertiesManager manages the JDE.LOG entries in
 * the <code>jdelog.properties</code> file for a managed target.
 */
public class JdelogPropertiesManager
	extends NotificationBroadcasterSupport
	implements MBeanRegistration
{	private static Logger logger = Logger.getLogger(com.brivoza.mgmt.targets.log.JdelogPropertiesManager.class.getName());
	/** constant containing the default name of the jdelog.properties files */
	public static String JDELOG_PROP_FILE_NAME = "jdelog.properties";

	private String filename = null;
	private String instanceName = null;
	private String targetType = null;
	
	/**
	 * INIFileParser used to access the jdelog.properties file.
	 */
	private IniDynamicMBean.INIFileParser ifp = null;
	
	/**
	 * The map that contains WebServerLog objects defining each log file.
	 */
	private Map managedLogs = new Hashtable();
	
	/**
	 * The map that contains WebServerLog objects defining each user logging log file.
	 */
	private Map managedUserLogs = new Hashtable();
	
	/**
	 * The ObjectName for this mbean
	 */
	private ObjectName objectName = null;
	
	/**
	 * MBeanServer where this file is registered.
	 */
	private MBeanServer mBeanServer = null;
	
	/**
	 * The parent of this bean.
	 */
	private ManagedTarget parent = null;

	/**
	 * Creates a JdelogPropertiesManager.
	 * 
	 * @param instanceName name of the managed instance for which the log files will be monitored.
	 * @param targetType target type
	 * @param filename fully-qualified path to a jdelog.properties file that contains information about the log files.
	 */
	public JdelogPropertiesManager(String instanceName, String targetType, String filename) throws Exception
	{	super();
		this.filename = filename;
		this.instanceName = instanceName;
		this.targetType = targetType;
		
		Server.getServer().registerComponent(this, (ObjectName) null, "jdelog.properties_manager");
	}
	
	/**
	 * Creates a JdelogPropertiesManager.
	 * @param parent the ManagedTarget parent instance.
	 * @param filename fully-qualified path to a jdelog.properties file that contains information about the log files.
	 */
	public JdelogPropertiesManager(ManagedTarget parent, String filename) throws Exception {
		super();
		this.parent = parent;
		this.instanceName = parent.getInstanceName();
		this.targetType = parent.getTargetType();
		this.filename = filename;

		Server.getServer().registerComponent(this, (ObjectName) null, "jdelog.properties_manager");
	}
	
	private void discover()
	{	if (logger.isLoggable(Level.FINER))
		{	logger.log(Level.FINER, "Discovering jdelog.properties entry definitions for instance '" + this.instanceName + "' of type '" + this.targetType + "'.");
		}

		try
		{	// parse the log configuration file, if one was provided
			// With no file on disk, ifp stays null and no logs are discovered.
			if (new File(filename).exists())
			{	if (ifp == null)
				{	ifp = IniDynamicMBean.INIFileParser.getInstance(filename, true);
				}
				else
				{	reload();					/* make sure we've got the latest copy loaded */
				}

				// create a jdelog.properties MBean for each log defined in the jdelog.properties file
				String [] subjectNames = ifp.getSubjects();
				HashSet newLogSet = new HashSet();
				for (int loop = 0; loop < subjectNames.length; loop++)
				{	newLogSet.add(subjectNames[loop]);
					// Each subject name is looked up in both maps, so a log is created only once
					// whether it was registered as a user log or as a regular log. Names already
					// registered are never rebuilt, even if their USERLOGGING flag changed in the
					// file.
					if (!managedLogs.containsKey(subjectNames[loop]) && !managedUserLogs.containsKey(subjectNames[loop]))
					{	if (logger.isLoggable(Level.FINER))
						{	logger.log(Level.FINER, "Creating MBean for log with name '" + subjectNames[loop] + "' for instance '" + this.instanceName + "'.");
						}
					
						WebServerLog log = null;
						
						// Only the exact string "TRUE" marks a user log. Any other value,
						// including a missing key or a lowercase "true", falls through to a
						// regular log.
						if ("TRUE".equals(ifp.getValue(subjectNames[loop], "USERLOGGING")))
						{	if (parent != null) {
								log = new WebServerLog(parent, subjectNames[loop], filename, true);
							} else {
								log = new WebServerLog(instanceName, targetType, subjectNames[loop], filename, true);
							}
							
							// User logs are registered under "jdelog.properties_user" and regular
							// logs under JDELOG_PROP_FILE_NAME. The two metric names must stay in
							// step with the ones used by createUserLogFile and createLogFile.
							Server.getServer().registerComponent(log, (ObjectName) null, "jdelog.properties_user");
							managedUserLogs.put(subjectNames[loop], log);
						}
						else
						{	if (parent != null) {
								log = new WebServerLog(parent, subjectNames[loop], filename, false);
							} else {
								log = new WebServerLog(instanceName, targetType, subjectNames[loop], filename, false);
							}
							
							Server.getServer().registerComponent(log, (ObjectName) null, JDELOG_PROP_FILE_NAME);
							managedLogs.put(subjectNames[loop], log);
						}
					}
				}

				// if any logs were removed, remove their MBeans as well
				Map combinedLogs = new Hashtable();
				// managedLogs is copied last, so when a name appears in both maps the regular
				// log's entry wins in the combined view.
				combinedLogs.putAll(managedUserLogs);
				combinedLogs.putAll(managedLogs);
				
				Iterator managedLogsIter = combinedLogs.keySet().iterator();
				while (managedLogsIter.hasNext())
				{	String logName = (String) managedLogsIter.next();
					// A subject that has dropped out of the file gets its MBean unregistered, but
					// its entry stays in managedLogs or managedUserLogs. A later call to discover
					// would therefore not recreate it if the subject came back.
					if (!newLogSet.contains(logName))
					{	Server.getServer().unregisterComponent(((WebServerLog)combinedLogs.get(logName)).getObjectName());
					}
				}
				combinedLogs = null;
			}
			
			// there must be an E1LOG; create it if it's not there.
			WebServerLog e1Log = (WebServerLog) managedLogs.get("E1LOG");
			// This check runs even when the properties file does not exist, so E1LOG is always
			// attempted. Any exception from createLogFile is caught below and only logged.
			if (e1Log == null)
			{	createLogFile("E1LOG");
			}
		}
		catch (Exception exc)
		{	logger.log(Level.WARNING, "Caught exception while attempting to parse jdelog.properties.", exc);
		}
	}
	
	/**
	 * Retrieves the list of logs which have an ObjectName associated with them.
	 */
	public String [] getManagedLogs()
	{	if (managedLogs == null)
		{	return new String [0];
		}
		else
		{	return (String []) managedLogs.keySet().toArray(new String[0]);
		}
	}
	
	/**
	 * Retrieves the list of user logs managed by this bean
	 */
	public String [] getManagedUserLogs() {
		if (managedUserLogs == null) {
			return new String [0];
		} else {
			return (String[]) managedUserLogs.keySet().toArray(new String[0]);
		}
	}

	/**
	 * Retrieves the ObjectName for a log by name.  This includes all user log files.
	 */
	public ObjectName getLogObjectName(String logName)
	{	WebServerLog log = (WebServerLog)managedLogs.get(logName);
		
		if (log == null)
		{	log = (WebServerLog)managedUserLogs.get(logName);
		}
		
		return (log != null) ? log.getObjectName() : null;
	}
	
	/**
	 * Creates a new log file entry in a jdelog.properties file.
	 * 
	 * @param logName name of the new log that is being created.
	 * 
	 * @return object name of the new log file configuration.
	 */
	public ObjectName createLogFile(String logName) throws Exception
	{	if (logName == null)
		{	throw new NullPointerException("The log file name must not be null.");
		}
		
		// Names are checked both as given and uppercased, because createLogFile stores them
		// uppercased at the put below.
		if (managedLogs.get(logName) != null || managedUserLogs.get(logName) != null
			|| managedLogs.get(logName.toUpperCase()) != null || managedUserLogs.get(logName.toUpperCase()) != null)
		{	throw new Exception("The log file named '" + logName + "' already exists.");
		}
		
		if (logger.isLoggable(Level.INFO))
		{	logger.log(Level.INFO, "Creating a new log file configuration named '" + logName.toUpperCase() + "' in jdelog.properties file '" + this.filename + "'.");
		}
		
		ObjectName mbean = null;
		WebServerLog log = null;
		
		if (parent != null) {
			log = new WebServerLog(parent, logName.toUpperCase(), filename, false);
		} else {
			log = new WebServerLog(instanceName, targetType, logName.toUpperCase(), filename, false);
		}
		WebServerLog e1Log = (WebServerLog)managedLogs.get("E1LOG");
		Attribute attr = null;
		if (e1Log != null)
		{	// use the directory of E1LOG, if it exists, for the default log file for new log files
			// This reads E1LOG's current logFile through the MBeanServer. mBeanServer is set only
			// in preRegister, so the call needs this bean to be registered first. The new file
			// goes beside it, for example /x/logs/e1root.log gives /x/logs/mylog.log.
			File e1logfile = new File(mBeanServer.getAttribute(e1Log.getObjectName(), "logFile").toString());
			attr = new Attribute("logFile", new File(e1logfile.getParentFile(), logName.toLowerCase() + ".log").getAbsolutePath());
			log.setAttribute(attr);
		}
		else
		{	// we have to create this file's directory
			// The directory is <targetsDirectory>/<instanceName>/logs. mkdirs does nothing if it
			// already exists and its result is not checked.
			File targetDir = new File(E1Agent.getAgent().getTargetsDirectory().getAbsolutePath()
														+ File.separatorChar
														+ instanceName + File.separatorChar + "logs");
			targetDir.mkdirs();
			// Without E1LOG, the new entry's file is always e1root.log, whatever logName is. This
			// is the path taken when discover creates E1LOG itself.
			attr = new Attribute("logFile", new File(targetDir, "e1root.log").getAbsolutePath());
			log.setAttribute(attr);
		}
		log.setAttribute(new Attribute("level", "WARN"));
		log.setAttribute(new Attribute("format", "APPS"));
		log.setAttribute(new Attribute("append", "TRUE"));
		log.setAttribute(new Attribute("maxFileSize", "10MB"));
		log.setAttribute(new Attribute("maxBackupIndex", "20"));
		log.setAttribute(new Attribute("component", "ALL"));
		
		// registerRuntimeMetric is expected to return a string form of the ObjectName.
		// ObjectName.getInstance throws if it is malformed, and the log is then left out of
		// managedLogs.
		mbean = ObjectName.getInstance(Server.getServer().registerRuntimeMetric(log, null, JDELOG_PROP_FILE_NAME));

		managedLogs.put(logName.toUpperCase(), log);
		
		// attr is always non-null here because both branches above assign it, so the history event
		// depends only on parent and mbean.
		if (parent != null && attr != null && mbean != null)
		{	XMLElement add = parent.recordHistoricalEvent("configMetricAdded");
			add.setAttribute("objectName", mbean.toString());
			add.setAttribute("name", logName);
			add.setAttribute("filename", this.filename);
			parent.saveHistoryDocument();
		}
		
		if (mbean != null)
		{	sendNotification(new Notification("Ini.Attribute.Changed",
			  					  mbean, System.currentTimeMillis(), this.filename));
		}
		
		return mbean;
	}

	/**
	 * Creates a new user log file entry in a jdelog.properties file.
	 * 
	 * @param logNameInput name of the new log that is being created.
	 * 
	 * @return object name of the new log file configuration.
	 */
	public ObjectName createUserLogFile(String logNameInput) throws Exception
	{	if (logNameInput == null)
		{	throw new NullPointerException("The log file name must not be null.");
		}
		
		// Unlike createLogFile, the name is normalised before the duplicate check, so the check
		// and the map key agree. For example " bob " becomes "BOB".
		String logName = logNameInput.toUpperCase().trim();
		
		if (managedLogs.get(logName) != null || managedUserLogs.get(logName) != null)
		{	throw new Exception("The log file named '" + logName + "' already exists.");
		}
		
		if (logger.isLoggable(Level.INFO))
		{	logger.log(Level.INFO, "Creating a new log file configuration named '" + logName + "' in jdelog.properties file '" + this.filename + "'.");
		}
		
		ObjectName mbean = null;
		WebServerLog log = null;
		
		if (parent != null) {
			log = new WebServerLog(parent, logName, filename, true);
		} else {
			log = new WebServerLog(instanceName, targetType, logName, filename, true);
		}
		WebServerLog e1Log = (WebServerLog)managedLogs.get("E1LOG");
		Attribute attr = null;
		if (e1Log != null)
		{	// use the directory of E1LOG, if it exists, for the default log file for new log files
			File e1logfile = new File(mBeanServer.getAttribute(e1Log.getObjectName(), "logFile").toString());
			attr = new Attribute("logFile", new File(e1logfile.getParentFile(), logName.toLowerCase() + ".log").getAbsolutePath());
			log.setAttribute(attr);
		}
		else
		{	// we have to create this file's directory
			File targetDir = new File(E1Agent.getAgent().getTargetsDirectory().getAbsolutePath()
														+ File.separatorChar
														+ instanceName + File.separatorChar + "logs");
			targetDir.mkdirs();
			// The fallback path uses the user log's own name, so "BOB" becomes logs/bob.log,
			// unlike the regular-log fallback.
			attr = new Attribute("logFile", new File(targetDir, logName.toLowerCase() + ".log").getAbsolutePath());
			log.setAttribute(attr);
		}
		log.setAttribute(new Attribute("level", "APP"));
		log.setAttribute(new Attribute("format", "TOOLS"));
		log.setAttribute(new Attribute("append", "TRUE"));
		log.setAttribute(new Attribute("maxFileSize", "10MB"));
		log.setAttribute(new Attribute("maxBackupIndex", "20"));
		log.setAttribute(new Attribute("component", "ALL"));
		log.setAttribute(new Attribute("userName", logName));
		log.setAttribute(new Attribute("userLogging", "TRUE"));
		
		mbean = ObjectName.getInstance(Server.getServer().registerRuntimeMetric(log, null, "jdelog.properties_user"));

		managedUserLogs.put(logName, log);
		
		if (parent != null && attr != null && mbean != null)
		{	XMLElement add = parent.recordHistoricalEvent("configMetricAdded");
			add.setAttribute("objectName", mbean.toString());
			add.setAttribute("name", logName);
			add.setAttribute("filename", this.filename);
			parent.saveHistoryDocument();
		}
		
		if (mbean != null)
		{	sendNotification(new Notification("Ini.Attribute.Changed",
			  					  mbean, System.currentTimeMillis(), this.filename));
		}
		
		return mbean;
	}

	/**
	 * Removes a log file entry from a jdelog.properties file
	 * @param logName name of the log file to remove from the configuration
	 */
	public void deleteLogFile(String logName)
		throws IOException
	{	logger.log(Level.INFO, "Removing the logging entries for log '" + logName + "' from properties file '" + this.filename + "' for managed instance '" + this.instanceName + "'.");
		
		// The log is looked up before the file is changed so its ObjectName is still available for
		// the notification and unregistration afterwards.
		WebServerLog log = (WebServerLog)managedLogs.get(logName);
		
		if (log == null)
		{	log = (WebServerLog)managedUserLogs.get(logName);
		}
		
		// start by removing the entry from the configuration file
		try
		{	// reload to get the most current values of the file
			// reload swallows its own IOException, so only a failure in saveFile reaches the catch
			// below. If the file never existed, ifp stays null and deleteSubject throws a
			// NullPointerException.
			reload();
			ifp.deleteSubject(logName);
			ifp.saveFile();
		}
		catch (IOException ioe)
		{	logger.log(Level.WARNING, "Unable to remove the logging entries for log '" + logName + "' from properties file '" + this.filename + "' for managed instance '" + this.instanceName + "'.", ioe);
			throw ioe;
		}
		
		// now that the entries have been removed from the file, remove them from this object also to keep them in-sync
		managedLogs.remove(logName);
		// The name is removed from both maps because the caller does not say which kind of log it
		// is.
		managedUserLogs.remove(logName);
		
		// notify subscribers that the configuration file has been changed
		if (log != null && log.getObjectName() != null)
		{	sendNotification(new Notification("Ini.Attribute.Changed",
							  log.getObjectName(), System.currentTimeMillis(), this.filename));
			// Unregistration happens after the notification, so listeners can still use the
			// ObjectName while handling it.
			Server.getServer().unregisterComponent(log.getObjectName());
		}
	}

	/**
	 * Reloads the jdelog.properties file to make sure the
	 * entries are accurate.
	 */
	public void reload()
		throws IOException
	{	try
		{	logger.log(Level.FINER, "Refreshing the log definitions from properties file '" + this.filename + "' for managed instance '" + this.instanceName + "'.");
			
			// The parser is created lazily here, so a file that appears after startup is picked up
			// on the next reload.
			if (ifp == null && new File(filename).exists())
			{	ifp = IniDynamicMBean.INIFileParser.getInstance(this.filename, true);
			}
			
			if (ifp == null)
			{	return;
			}
		
			ifp.loadFile();
			ifp.parseLines();
		}
		catch (IOException ioe)
		{	logger.log(Level.WARNING, "Unable to refresh the log definitions from properties file '" + this.filename + "' for managed instance '" + this.instanceName + "'.", ioe);
		}
	}

	/**
	 * Get method which returns the filename associated with this log.
	 * @return -- the filename of the log.
	 */
	public String getFilename() {
		return filename;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public String getTargetType() {
		return targetType;
	}

    ///////////////////////////////////////////////////////////////////////
	//
	// Implementation of the MBeanRegistration interface 
	//
	///////////////////////////////////////////////////////////////////////

	public ObjectName preRegister(MBeanServer mBeanServer, ObjectName objName)
		throws MalformedObjectNameException
	{	Hashtable properties = new Hashtable();
		// These key properties make up the ObjectName under the "jde" domain. instanceName and
		// targetType are left out when null, so two managers without them would end up with the
		// same name.
		properties.put("metricName", "jdelog.properties_manager");
		properties.put("metricType", "config");
		if (this.instanceName != null)
		{	properties.put("instanceName", this.instanceName);
		}
		if (this.targetType != null)
		{	properties.put("targetType", this.targetType);
		}
		
		this.mBeanServer = mBeanServer;
		objectName = ObjectName.getInstance("jde", properties);
		return objectName;
	}
	
	/**
	 * The registry passes a non-null Boolean here, so booleanValue is called without a guard.
	 * discover runs only after a successful registration because createLogFile needs mBeanServer.
	 */
	public void postRegister(Boolean registrationDone)
	{	if (registrationDone.booleanValue())
		{	discover();
		}
		
		// if the parent can handle notifications, listen up
		if (parent != null && parent instanceof NotificationListener)
		{	addNotificationListener((NotificationListener)parent, null, null);
		}
	}
	
	public void preDeregister()
	{	Iterator managedLogIter = managedLogs.keySet().iterator();
		while (managedLogIter.hasNext())
		{	String logName = (String) managedLogIter.next();
			WebServerLog log = (WebServerLog) managedLogs.get(logName);
			if (log != null && log.getObjectName() != null)
			{	Server.getServer().unregisterComponent(log.getObjectName());			
			}
		}
		// Each child MBean is unregistered before the maps are cleared, so that no log MBean
		// outlives this manager.
		managedLogs.clear();
	
		Iterator userlogIter = managedUserLogs.keySet().iterator();
		while (userlogIter.hasNext())
		{	String logName = (String) userlogIter.next();
			WebServerLog log = (WebServerLog) managedUserLogs.get(logName);
			if (log != null && log.getObjectName() != null)
			{	Server.getServer().unregisterComponent(log.getObjectName());			
			}		
		}
		managedUserLogs.clear();
		
		// clear the INIFileParser since the associated file will be gone
		ifp = null;

		if (parent != null && parent instanceof NotificationListener) {
			try
			{	removeNotificationListener((NotificationListener)parent);
			}
			catch (Exception exc)
			{	logger.fine("Could not remove the notification listener for bean");
			}
		}
	}
	
	public void postDeregister()
	{	// clear the mBeanServer since this bean is now gone
		// Resetting these means a createLogFile call made after deregistration fails while reading
		// E1LOG's attribute.
		mBeanServer = null;
		objectName = null;
	}
	
	public ObjectName getObjectName() {
		return objectName;
	}
}
