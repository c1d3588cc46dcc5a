package com.brivoza.mgmt.targets.dadriver;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.components.ComponentCollection;
import com.brivoza.mgmt.components.JDBCDriverComponent;
import com.brivoza.mgmt.targets.IniDynamicMBean;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;
import com.brivoza.mgmt.targets.log.ServerLogFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.apache.commons.modeler.FieldInfo;
import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.Registry;
import org.w3c.dom.NodeList;

/**
 * The DADriver class is a managed target representing a Data Access Driver component.
 */
public class DADriver extends ManagedTarget implements NotificationListener {
	/**
	 * The state of the target when the server process is stopped.
	 */
	public static final String	STOPPED_STATE						= "server is not responding";

	/**
	 * The state of the target when the server process is running.
	 */
	public static final String	RUNNING_STATE						= "server is alive";

	/**
		 * A logger instance specific to this class.
		 */
	private static Logger logger				= Logger.getLogger(DADriver.class.getName());

	/**
	 * The name of the software component that will be used when performing the
	 * install.
	 */
	private String									componentName;

	/**
	 * The usage type of DADriver indicates which application framework is
	 * referencing a particular instance of the DADriver.
	 */
	private String									usageType;

	/**
	 * The usage type for a driver referenced by a 10g BI Publisher application.
	 */
	private static final String						TEN_G_BIPUBLISHER_USAGE				= "10gBIPublisher";

	/**
	 * The usage type for a driver referenced by an 11g BI Publisher application.
	 */
	private static final String						ELEVEN_G_BIPUBLISHER_USAGE				= "11gBIPublisher";
	/**
	 * The usage type for a driver that is not tied to a BI Publisher application.
	 */
	private static final String						GENERIC_USAGE					= "Generic";
	
	
	/**
	 * The operating system of the agent. Unix variants are mapped to the
	 * generic 'unix' platform during initialization.
	 */
	private String									platform							= E1Agent.getAgent().getPlatform();

	/**
	 * The jdelog.properties manager for the DADriver.
	 */
	protected JdelogPropertiesManager				jdelogPropertiesManager				= null;

	/**
	 * The prefix of the persisted property names recording the installed files.
	 */
	private static final String						installFileRoot						= "installFile";

	/**
	 * The basenames of the configuration files to be copied from the config
	 * directory for the driver to the installation path.
	 */
	private static final String[]					configFileBaseNames					= { "jas.ini", "jdbj.ini",
			JdelogPropertiesManager.JDELOG_PROP_FILE_NAME									};

	/**
	 * A flag indicating if the installation is in a state where file copy is
	 * valid. No file copying should be performed before the driver is
	 * installed, if the install is aborted, or during the uninstall process.
	 */
	private boolean									allowConfigCopies					= false;
	
	/**
	 * The application framework that is using the DADriver ("10g", "11g" or "none").
	 * 
	 * Derived from the usageType.
	 */
	private String appPlatformVersion = null;
	
	/**
	 * Creates a new instance of DADriver and initializes a new server
	 * instance.
	 * 
	 * @param instance
	 *            The name of the Data Access Driver instance.
	 * @param usage
	 *            The usage type of the DADriver to indicate which application
	 *            framework is using DADriver.
	 * @param path
	 *            The absolute path where the driver will be are installed or are already present.
	 * @param compName
	 *            The name of the software component used to locate the install file.
	 * @throws Exception
	 *             Indicates that the instance could not be initialized or constructed.
	 */
	public DADriver(String instance, String usage, String path, String compName) throws Exception {
		// This sets the target type; which is needed by the ManagedTarget base class.
		super("dadriver", instance);
		// Usage must be one of the three known values before any initialization runs; anything
		// else, including null, is logged and rejected with error 70001 so no half-built target
		// exists.
		if (!TEN_G_BIPUBLISHER_USAGE.equals(usage) && !GENERIC_USAGE.equals(usage)  && !ELEVEN_G_BIPUBLISHER_USAGE.equals(usage)) {
			String errorMessage = new StringBuffer().append("Invalid usage type '").append(usage).append("';  must be one of '").append(
					TEN_G_BIPUBLISHER_USAGE).append("' '").append(GENERIC_USAGE).append("' or '").append(ELEVEN_G_BIPUBLISHER_USAGE).append("'").toString();
			logger.log(Level.WARNING, errorMessage);
			throw new SCFException(70001, errorMessage);
		}
		
		// appPlatformVersion is derived once here and drives every later branch: "10g" and "none"
		// get files installed and copied, while "11g" only edits the config.xml server-start
		// arguments.
		if(TEN_G_BIPUBLISHER_USAGE.equals(usage))
		{
			appPlatformVersion = "10g";
		}
		else if(ELEVEN_G_BIPUBLISHER_USAGE.equals(usage))
		{
			appPlatformVersion = "11g";
			// For 11g the caller's component name is replaced, so the name logged and passed to
			// initialize is always "11g" regardless of what was requested.
			compName = "11g";
		}
		else
		{
			appPlatformVersion = "none";
		}

		logger.log(Level.FINEST,
						"Constructing a new DADriver bean for instance {0} using installation path {1} and software component {2} for usage type {3}, driver running in {4}",
				new Object[] { instance, path, compName, usage, appPlatformVersion });
		// Initialization runs after the usage check so the registry and descriptors are only
		// loaded for a valid usage type.
		initialize(instance, usage, path, compName);

		logger.log(Level.FINEST, "Successfully constructed the managed target base implementation for managed instance {0}", instance);
	}

	/**
	 * Invoked after the registration of the MBean.
	 * 
	 * @param registered
	 *            The registration process is complete when this value is
	 *            <code>true</code>.
	 */
	public void postRegister(Boolean registered) {
		logger.log(Level.FINEST, "Entering DADriver.postRegister()");
		super.postRegister(registered);

		if (registered.booleanValue()) {
			try {
				// The jdelog.properties manager is created only once registration has succeeded,
				// because it needs this target's config directory and is itself registered as an
				// MBean.
				jdelogPropertiesManager = new JdelogPropertiesManager(this, new StringBuffer().append(getConfigDir()).append(File.separatorChar).append(
						JdelogPropertiesManager.JDELOG_PROP_FILE_NAME).toString());
				// Log directories come from the jdelog.properties settings so later log discovery
				// scans where the driver actually writes.
				if (null != jdelogPropertiesManager)
					setLogDirs(jdelogPropertiesManager);
			} catch (Throwable t) {
				// A failure here is only logged; the target stays registered without a
				// jdelog.properties manager, and reloadLogFiles then skips setLogDirs.
				logger.log(Level.WARNING,
								new StringBuffer().append("Unable to create a jdelog.properties object for instance '").append(instanceName).append(
										"'.").toString(), t);
			}
		}
		logger.log(Level.FINEST, "Leaving DADriver.postRegister()");
	}

	/**
	 * Invoked prior to unregistering the MBean.
	 * 
	 * @throws Exception
	 *             Indicates the instance did not complete the pre
	 *             de-registration process.
	 */
	public void preDeregister() throws Exception {
		logger.log(Level.FINEST, "Entering DADriver.preDeregister()");
		// The jdelog.properties manager is unregistered before the base class deregisters so it
		// does not outlive its owning target.
		if (null != jdelogPropertiesManager && null != jdelogPropertiesManager.getObjectName()) {
			try {
				// Unregister failures are logged and ignored so deregistration of the target
				// itself still completes.
				mBeanServer.unregisterMBean(jdelogPropertiesManager.getObjectName());
			} catch (Throwable t) {
				logger.log(Level.WARNING,
						new StringBuffer().append("Unable to unregister the jdelog.properties object for instance '").append(instanceName).append("'.")
								.toString(), t);
			}
		}
		super.preDeregister();
		logger.log(Level.FINEST, "Leaving DADriver.preDeregister()");
	}

	/**
	 * Start the process associated with this managed bean. For a
	 * DADriver bean, there is no actual instance task to start, so we
	 * do nothing.
	 * 
	 * @param argList
	 *            Not used.
	 * @exception Exception
	 *                Declared by the managed target contract.
	 */
	public void start(String argList) throws Exception {
		logger.log(Level.INFO, new StringBuffer().append("DADriver.start() not supported.  For Data Access Driver: ").append(instanceName)
				.append(". host: ").append(E1Agent.getAgent().getHostName()).toString());
	}

	/**
	 * Stop the process associated with this managed bean. For a
	 * DADriver bean, there is no actual instance task to stop, so we
	 * do nothing.
	 * 
	 * @param argList
	 *            Not used.
	 * @exception Exception
	 *                Declared by the managed target contract.
	 */
	public void stop(String argList) throws Exception {
		logger.log(Level.INFO, new StringBuffer().append("DADriver.stop() not supported.  For Data Access Driver: ").append(instanceName)
				.append(". host: ").append(E1Agent.getAgent().getHostName()).toString());
	}

	/**
	 * Uninstall the Dadriver associated with this managed instance.
	 * 
	 * @return <code>true</code> if the uninstall runs to completion normally.
	 * @throws Exception
	 *             Indicates that either the instance is not in the stopped
	 *             state or that the uninstall process has failed.
	 */
	public boolean uninstall() throws Exception {
		logger.log(Level.FINEST, "Entering DADriver.uninstall()");
		// 3 is the stopped state
		if (getState() != STATE_STOPPED) {
			String message = new StringBuffer().append("Instance '").append(instanceName).append(
					"' is not in the stopped state.  Stop instance then try again.").toString();
			logger.log(Level.WARNING, message);
			throw new Exception(message);
		}
		
		// Only 10g and generic drivers have files on disk that this target copied, so only they
		// are deleted here.
		if( appPlatformVersion.equalsIgnoreCase("10g") || appPlatformVersion.equalsIgnoreCase("none") )
		{
			// Copied config files are removed first, then the recorded JAR contents;
			// deleteCopiedConfig does nothing unless copying was enabled.
			deleteCopiedConfig();
			deleteInstalledFiles();
			
			File installDir = new File(installPath);
			
	        if (installDir.isDirectory()) 
			  	{
	        		// The install directory is removed only when empty, so files not placed there
	        		// by this target are never deleted with it.
	        		if( installDir.list().length == 0 )
	        			E1AgentUtils.recursiveDelete(installDir);	
	        	}
		}
		
		if(appPlatformVersion.equalsIgnoreCase("11g") )
		{
		  // For 11g nothing was copied; uninstall only strips the "-Ddefault_path=<configDir>"
		  // argument that install added to config.xml.
		  modifyConfigXml(new File(installPath).getName(), null,"-Ddefault_path=" + getConfigDir(),"remove");
		  logger.info("No files to remove for instance '" + instanceName +"' because 11g WLS BIP delivers the dadriver."); 
		}
		
		
		// The target's own working directory is removed for every usage type, after the
		// usage-specific cleanup.
		E1AgentUtils.recursiveDelete(scfTargetDir);
		logger.log(Level.FINEST, "Leaving DADriver.uninstall()");
		return true;
	}

	/**
	 * Get the state of an installed target.
	 * 
	 * @return The internal state value of the managed instance.
	 */
	public int getState() {
		logger.log(Level.FINEST, "Entering DADriver.getState()");
		logger.log(Level.FINEST, new StringBuffer().append("The state for Data Access Driver instance '").append(instanceName).append(
				"': ").append(state).toString());

		logger.log(Level.FINEST, "Leaving DADriver.getState()");
		return state;
	}

	/**
	 * Set the internal state of this managed instance.
	 * 
	 * @param state
	 *            The new state value that the DADriver instance should
	 *            exist in.
	 */
	public void setState(int state) {
		logger.log(Level.FINEST, "Entering DADriver.setState()");
		this.state = state;
		logger.log(Level.FINEST, new StringBuffer().append("Set state for Data Access Driver instance '").append(instanceName).append("' to ")
				.append(this.state).toString());
		logger.log(Level.FINEST, "Leaving DADriver.setState()");
	}

	/**
	 * Configures this target instance using the configuration of its owning
	 * server group on the management console as a template, then sets up the
	 * default log file.
	 * 
	 * @param sourceInstanceName
	 *            The instance name used to look up the configuration metrics on the management console.
	 */
	public void performDefaultConfig(String sourceInstanceName) {
		logger.log(Level.FINEST, "Entering DADriver.performDefaultConfig()");

super.performDefaultConfig(sourceInstanceName);

		ObjectInstance dadriverSvrmgrOI = null;
		// Cloning from the console needs a live management server connection and a non-empty
		// source instance name; otherwise only the default log setup below runs.
		MBeanServerConnection mgmtSConn = com.brivoza.mgmt.agent.E1Agent.getAgent().getManagementServerConnection();
		if( mgmtSConn != null &&
			sourceInstanceName != null &&
			sourceInstanceName.length() > 0)
		{
			// "default" stays the template when the owning server group cannot be looked up.
			String serverGroupName = "default";  // a reasonable default
			try
			{
				// Takes the first server group manager found; if none is registered, next() throws
				// and the catch keeps the "default" group.
				ObjectName serverGroupManagerON = mgmtSConn.queryNames(
						ObjectName.getInstance("jde:instanceName=home,metricName=server_group_manager,*"),
						null).iterator().next();
				
				serverGroupName = (String) mgmtSConn.invoke(serverGroupManagerON,
						"getOwningServerGroup",
						new Object[] { getInstanceName() },
						new String[] { String.class.getName() });
			}
			catch( Throwable t )
			{
				logger.log(Level.WARNING, new StringBuffer().append("Unable to determine the server group the instance '").append(getInstanceName()).append("' belongs to.  Using the default server group as the template.").toString(), t);
			}
			
			logger.log(Level.INFO, new StringBuffer().append("Cloning the configuration of '").append(instanceName).append("' using the server group '").append(serverGroupName).append("' as the configuration template.").toString());
			
			// Each metric descriptor known for this target type is matched against the console's
			// config metric for the same name in the chosen server group.
			String[] metricNames = getRegistry().findManagedBeans(targetType);
			for( int i=0; i<metricNames.length; i++ )
			{
				if( metricNames[i] != null )
				{
					String metricGroup = null;
					ManagedBean bean = getRegistry().findManagedBean(metricNames[i]);
					if( bean == null )
						continue;
					
					ObjectName mgmtMetricON = null;
					try
					{
						Hashtable onValues = new Hashtable();
						onValues.put("instanceName", sourceInstanceName);
						onValues.put("targetType", objectName.getKeyProperty("targetType"));
						onValues.put("metricType", "config");
						onValues.put("metricName", metricNames[i]);
						if( bean != null )
						{
							// The labeled block lets the loop stop at the first non-empty
							// "metricGroup" field; when no such field exists, the key is left out
							// of the object name.
							findGroup:
							{
								Iterator iter = bean.getFields().iterator();
								while( iter.hasNext() )
								{
									FieldInfo fi = (FieldInfo) iter.next();
									if( "metricGroup".equals(fi.getName()) &&
										fi.getValue().toString().length() > 0 )
									{
										metricGroup = fi.getValue().toString();
										break findGroup;
									}
								}
							}
						}
						if( metricGroup != null )
							onValues.put("metricGroup", metricGroup);
						// The group name is quoted because server group names may contain
						// characters not allowed in an unquoted ObjectName value.
						onValues.put("groupName", ObjectName.quote(serverGroupName));
						mgmtMetricON = new ObjectName("jde", onValues);
						
						dadriverSvrmgrOI = mgmtSConn.getObjectInstance(mgmtMetricON);
					}
					catch( Exception e )
					{
						// A metric the console does not have is skipped quietly; the local value
						// stays as it is.
						logger.log(Level.FINER, new StringBuffer().append("The management console does not have configuration metric '").append(bean.getName()).append("'., ignoring.").toString());
						continue;
					}
					
					if( bean != null &&
						bean.getAttributes() != null )
					{
						// Metrics flagged "serverGroupConfigIgnore" = "true" are never copied from
						// the template.
						if( bean.getName() != null &&
							! "true".equals(E1AgentUtils.getField(bean.getFields(), "serverGroupConfigIgnore")))
						{
							logger.log(Level.FINER, new StringBuffer().append("Configuring the metric '").append(bean.getName()).append("' for instance '").append(instanceName).append("' using the management console as a reference.").toString());
							for( int j=0; j<bean.getAttributes().length; j++ )
							{
								// Only writeable attributes are copied, skipping the modeler's
								// internal "modelerType", tnsnames, and attributes flagged to
								// ignore.
								if( bean.getAttributes()[j] != null &&
									! "modelerType".equals(bean.getAttributes()[j].getName()) &&
									bean.getAttributes()[j].isWriteable() &&
									! "tnsnames".equals(bean.getAttributes()[j].getName()) &&  // never change TNSNAMES
									! "true".equals(E1AgentUtils.getField(bean.getAttributes()[j].getFields(), "serverGroupConfigIgnore")))
								{
									Object attrValue = null;
									try
									{
										attrValue = mgmtSConn.getAttribute(dadriverSvrmgrOI.getObjectName(), bean.getAttributes()[j].getName());
										if( attrValue != null )
										{
											// The console's key properties are reused but
											// retargeted to this instance and type, and
											// "groupName" is dropped so the name matches the local
											// MBean.
											Hashtable onValues = dadriverSvrmgrOI.getObjectName().getKeyPropertyList();
											onValues.put("instanceName", instanceName);
											onValues.put("metricName", bean.getName());
											onValues.put("targetType", targetType);
											onValues.remove("groupName");
											logger.log(Level.FINER, new StringBuffer().append("Configuring the metric '").append(bean.getName()).append("', attribute '").append(bean.getAttributes()[j].getName()).append("', for instance '").append(instanceName).append("' using the management console's value of '").append(attrValue.toString()).append("'.").toString());
											// A null value from the console is never written;
											// missing instances or attributes are ignored silently
											// and other failures keep the current value.
											mBeanServer.setAttribute(new ObjectName("jde", onValues),
													new Attribute(bean.getAttributes()[j].getName(), attrValue));
										}
									}
									catch( javax.management.InstanceNotFoundException infe )
									{}
									catch( javax.management.AttributeNotFoundException anfe )
									{}
									catch( Exception e )
									{
										logger.log(Level.WARNING, new StringBuffer().append("Failed to configure the metric '").append(bean.getName()).append("', attribute '").append(bean.getAttributes()[j].getName()).append("', for instance '").append(instanceName).append("' using the management console's value of '").append((attrValue!=null?attrValue.toString():"null")).append("'.  The current value for the configuration metric will not be changed.").toString(), e);
									}
								}
							}
						}
					}
				}
			}
			
			// set the JDE home and instance name on the dadriver_svrmgr metric
			try {
				// jdeHome and jdeInstanceName on dadriver_svrmgr are set after the clone so
				// template values never overwrite them.
				String jdeHome = com.brivoza.mgmt.agent.E1Agent.getAgent().getJdeHome();
				ObjectName svrmgrON = getMetricObjectName("config", "dadriver_svrmgr");

				mBeanServer.setAttribute(svrmgrON, new Attribute("jdeHome", jdeHome));

				String jdeInstanceName = this.instanceName;
				mBeanServer.setAttribute(svrmgrON, new Attribute("jdeInstanceName", jdeInstanceName));
			} catch (javax.management.AttributeNotFoundException e) {
				logger.log(Level.WARNING, new StringBuffer().append("Failed when configuring metrics for instance '").append(this.instanceName).toString(), e);
			} catch (javax.management.InstanceNotFoundException e) {
				logger.log(Level.WARNING, new StringBuffer().append("Failed when configuring metrics for instance '").append(this.instanceName).toString(), e);
			} catch (java.lang.Exception e) {
				logger.log(Level.WARNING, new StringBuffer().append("Failed when configuring metrics for instance '").append(this.instanceName).toString(), e);
			}
		}

		// Setup the default log file
		File logFileDirHandle = new File(scfTargetDir,"logs");
		// Be sure the log directory exists (all instances require a log directory).
		if (!logFileDirHandle.exists() || !logFileDirHandle.isDirectory()) {
			// Every instance needs a logs directory under the target directory for the default log
			// file.
			logFileDirHandle.mkdir();
		}
		
		logFileDirHandle = new File(scfTargetDir,"logs");
		// mkdirs is tried as a fallback in case the single-level mkdir above failed because a
		// parent was missing.
		if( logFileDirHandle.exists() || logFileDirHandle.mkdirs()) {
			try {  // attempt to configure the new log
				String logName = "E1LOG";
				ObjectName jdelogOI = ObjectName.getInstance(new StringBuffer().append("jde:instanceName=").append(instanceName).append(",targetType=").append(targetType).append(",metricName=jdelog.properties_manager,metricType=config").toString());

				// Default log setup needs the jdelog.properties manager MBean; if it is not
				// registered, no log entry is created.
				if( mBeanServer.isRegistered(jdelogOI) )
				{
					ObjectName logON = (ObjectName) mBeanServer.invoke(jdelogOI, "getLogObjectName", new Object[] { logName }, new String[] { String.class.getName() });
					// The E1LOG entry is reused when it already exists and created only when
					// missing, so repeated default configs do not duplicate it.
					if( logON == null )
					{
						logON = (ObjectName) mBeanServer.invoke(jdelogOI, "createLogFile", new Object[] { logName }, new String[] { String.class.getName() });
					}
					
					AttributeList al = null;
					al = new AttributeList();
					// The log file path points at logs/e1root.log under this target's directory.
					mBeanServer.setAttribute(logON, new Attribute("logFile", new StringBuffer().append(logFileDirHandle.getAbsolutePath()).append(File.separatorChar).append("e1root.log").toString()));
					al.clear();
					// Defaults: WARN level, APPS format, appended output, rolling at 10MB with up
					// to 20 backups, for all components.
					al.add(new Attribute("level", "WARN"));
					al.add(new Attribute("format", "APPS"));
					al.add(new Attribute("append", "TRUE"));
					al.add(new Attribute("maxFileSize", "10MB"));
					al.add(new Attribute("maxBackupIndex", "20"));
					al.add(new Attribute("component", "ALL"));
					mBeanServer.setAttributes(logON, al);
					al = null;
				}
			} catch (java.lang.Throwable t) {
			}
		}

		// Log discovery runs after the log setup so the new e1root.log location is included.
		reloadLogFiles();
		
		logger.log(Level.FINEST, "Leaving DADriver.performDefaultConfig()");
	}

	/**
	 * Gets the ObjectName for a metric.
	 * 
	 * @param metricType
	 *            The metrics type, indicating whether the metric is for configuration,
	 *            performance, or generated content.
	 * @param metricName
	 *            The name of the metric.
	 * @return the ObjectName for the metric
	 * @throws MalformedObjectNameException
	 * @throws InstanceNotFoundException
	 */
	protected javax.management.ObjectName getMetricObjectName(String metricType, String metricName) throws MalformedObjectNameException, InstanceNotFoundException {
		// Returns the first match for the pattern; when nothing matches, next() throws
		// NoSuchElementException rather than returning null.
		return Server.getServer().getMBeanServer().queryNames(
				new ObjectName(new StringBuffer().append("jde:instanceName=").append(instanceName).append(",targetType=").append(targetType).append(",metricName=").append(metricName).append(",metricType=").append(metricType).append(",*").toString()),
				null).iterator().next();
	}

	/**
	 * Installs the driver target installation on the current machine.
	 * 
	 * @return <code>true</code> if the install process completes without
	 *         exception.
	 * @throws Exception
	 *             Thrown if there is a problem during the installation such
	 *             that the installed instance can not exist in a functional
	 *             state.
	 */
	public boolean install() throws Exception {
		logger.log(Level.FINEST, "Entering DADriver.install()");

		// Copies are disabled during install so change notifications cannot write into a
		// half-installed directory; they are re-enabled only after files install successfully.
		allowConfigCopies = false;
		
		if( appPlatformVersion.equalsIgnoreCase("none") || appPlatformVersion.equalsIgnoreCase("10g") )
		{
			// The history event is recorded before the files are installed, with an empty old
			// component because this is a fresh install.
			XMLElement el = recordHistoricalEvent("install");
			el.setAttribute("instanceName", instanceName);
			el.setAttribute("targetType", targetType);
			el.setAttribute("oldComponent", "");
			el.setAttribute("newComponent", componentName);
			saveHistoryDocument();
			
			try {
				installFiles();
			} catch (Exception e) {
				// A failed install leaves the target in the stopped state (3) so it can be
				// uninstalled or retried.
				setState(STATE_STOPPED);
				logger.log(Level.WARNING, new StringBuffer().append("Unable to install the Data Access Driver instance '").append(instanceName).append("'.").toString(), e);
				throw e;
			}
			allowConfigCopies = true;
		}
		if( appPlatformVersion.equalsIgnoreCase("11g") )
			modifyConfigXml(new File(installPath).getName(),"-Ddefault_path=", "-Ddefault_path=" + getConfigDir(),"add");

		logger.log(Level.FINEST, "Leaving DADriver.install()");

		return true;
	}
	
	/**
	 * Does the actual install triggered from the install method: extracts the
	 * software component, installs the driver JAR files and copies the
	 * configuration files to the install path.
	 * 
	 * @exception Exception
	 *                Thrown if there is an error during the installation process.
	 */
	private void installFiles() throws Exception {
		logger.log(Level.FINEST, "Entering DADriver.installFiles()");
		logger.log(Level.INFO, "Beginning install of Data Access Driver.");

		// The install path is made absolute before the extracted files and copies are recorded
		// against it.
		installPath = new File(installPath).getAbsolutePath();

		String tempDirectory = new StringBuffer().append(configDir).append(File.separatorChar).append("temp").toString();

		logger.log(Level.INFO, new StringBuffer().append("Extracting component :").append(componentName).toString());
		// The component is extracted into config/temp; extractJDBCJar deletes that temp directory
		// after unpacking the JARs.
		extractComponent(componentName, tempDirectory, true);
		extractJDBCJar(tempDirectory, installPath);
		
		// Passing null copies every known config file.
		copyConfigToInstDir(installPath, null);

		logger.log(Level.FINEST, "Leaving DADriver.installFiles()");
	}

	/**
	 * Method to change component for this target. This method is also used to
	 * track history on the target.
	 * 
	 * @param newComponentName
	 *            The software component for the new target.
	 * @param userName
	 *            Name of the user who is making the change.
	 * @exception Exception
	 *                Thrown if process was not successful.
	 */
	public void changeComponentWithUserName(String newComponentName, String userName) throws Exception {
		logger.log(Level.FINEST, "Entering DADriver.changeComponentWithUserName()");
		// For 11g there are no installed files to swap, so the call returns without doing
		// anything.
		if( appPlatformVersion.equalsIgnoreCase("11g") )
		{
			logger.info("This should never have been called when the driver is managed in WLS 11g, the call will just return without doing any work.");
			return;
		}
		// 3 is the stopped state
		if (getState() != STATE_STOPPED) {
			String message = new StringBuffer().append("Instance '").append(instanceName).append(
					"' is not in the stopped state.  Stop instance then try again.").toString();
			logger.log(Level.WARNING, message);
			throw new Exception(message);
		}

		// Copies stay off while files are replaced and MBeans reloaded, and come back on only at
		// the end.
		allowConfigCopies = false;
		String oldComponentName = componentName;
		// Files are replaced before the MBeans are rebuilt; an exception here leaves componentName
		// unchanged and copies disabled.
		changeComponentFiles(newComponentName, oldComponentName);

		try {
			Iterator mBeansIter = null;
			// All config metric MBeans for this instance are unregistered so the new component's
			// descriptors can be registered under the same names.
			Set mbeans = mBeanServer.queryNames(ObjectName.getInstance(new StringBuffer().append("jde:instanceName=").append(instanceName).append(",metricType=config,*").toString()), null);
			mBeansIter = mbeans.iterator();
			while (mBeansIter.hasNext()) {
				try {
					mBeanServer.unregisterMBean((ObjectName) mBeansIter.next());
				} catch (Throwable e) {}
			}

			// A fresh registry is built for the new component because the old one holds the
			// previous component's descriptors.
			theRegistry.resetMetadata();
			theRegistry = Registry.getRegistry(this, null);
			extractComponentMBeanDescriptor(newComponentName);
			loadTargetMBeanDescriptors(theRegistry, newComponentName);
			loadConfigurationMetricsFromRegistry();
			jdelogPropertiesManager = new JdelogPropertiesManager(this, new StringBuffer().append(getConfigDir()).append(File.separatorChar).append(JdelogPropertiesManager.JDELOG_PROP_FILE_NAME).toString());
		} catch (Throwable t) {
			// A failed reload leaves componentName and the history unchanged and copies disabled,
			// as a failed file change does.
			String message = new StringBuffer().append("Unable to load the configuration metrics of component '").append(newComponentName).append("' for instance '").append(instanceName).append("'.").toString();
			logger.log(Level.WARNING, message, t);
			throw new Exception(message, t);
		}
		// Default config reruns with a null source, so only the default log setup runs; no console
		// values are cloned.
		performDefaultConfig(null);
		// componentName changes only after the files and metrics are switched, so the history
		// entry records both old and new names.
		componentName = newComponentName;

		XMLElement el = recordHistoricalEvent("changeComponent");
		el.setAttribute("instanceName", instanceName);
		el.setAttribute("targetType", targetType);
		el.setAttribute("oldComponent", oldComponentName);
		if (userName != null)
			el.setAttribute("userName", userName);
		el.setAttribute("newComponent", newComponentName);
		saveHistoryDocument();

		allowConfigCopies = true;
		logger.log(Level.FINEST, "Leaving DADriver.changeComponentWithUserName()");
	}

	/**
	 * Does the actual file change component normally triggered from
	 * changeComponent method.
	 * 
	 * @param newComponentName
	 *            Name of new component.
	 * @param oldComponentName
	 *            Name of old component.
	 * @exception Exception
	 *                Thrown if there is an error during the application of the
	 *                change component.
	 */
	private boolean changeComponentFiles(String newComponentName, String oldComponentName) throws Exception {
		logger.log(Level.FINEST, "Entering DADriver.changeComponentFiles()");
		logger.log(Level.FINER, new StringBuffer().append("Extracting component :").append(newComponentName).append("replacing component : ")
				.append(oldComponentName).toString());

		String tempDirectory = new StringBuffer().append(configDir).append(File.separatorChar).append("temp").toString();
		extractComponent(newComponentName, tempDirectory, true);

		// Old recorded files are deleted after the new component is extracted, so a failed
		// extraction leaves the old install in place.
		this.deleteInstalledFiles();
		extractJDBCJar(tempDirectory, this.installPath);
		copyConfigToInstDir(this.installPath, null);
		
		logger.log(Level.FINEST, "Leaving DADriver.changeComponentFiles()");
		return true;
	}

	
	
	/**
	 * 		Sets the componentName that is used when performing the install action to deploy
	 *         the DADriver software.
	 * 
	 * @param name
	 *            the component name to use when performing this
	 *            managed instance's install.
	 */
	public void setComponentName(String name) {
		this.componentName = name;
	}
	public String getComponentName(){
		return this.componentName;
	}
	public String getUsageType(){
		return usageType;
	}
	
	public void reloadLogFiles()
	{
		logger.log(Level.FINEST, "Entering DADriver.reloadLogFiles()");
		if (null != jdelogPropertiesManager)
			setLogDirs(jdelogPropertiesManager);
		// Log files ending in .log, .err or .out match, as do rolled names containing ".log."
		// unless they are lock files ending in .lck.
		logCount = ServerLogFile.discoverLogs(instanceName, targetType, null, getLogDirs(),
				new FilenameFilter(){
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".log")
							|| name.toLowerCase().endsWith(".err")
							|| name.toLowerCase().endsWith(".out")
							|| name.toLowerCase().indexOf(".log.") != -1 && !name.toLowerCase().endsWith(".lck");
					}
				}, false);
		logger.log(Level.FINEST, "Leaving DADriver.reloadLogFiles()");
	}
	
	/**
	 * Installs a JDBC driver to the configured DADriver.  The
	 * driver is specified as a type declared in
	 * {@link com.brivoza.mgmt.components.JDBCDriverComponent#DRIVER_TYPES}.
	 * The <code>driverURL</code> specifies the location of the driver files to
	 * be installed.  The install directory location is the DADriver install
	 * directory.
	 * 
	 * @param driverURL
	 *            Indicates the URL location of the driver files to be installed.
	 * @param driverType
	 *            The type of driver that is being installed.  Must be one of
	 *            the recognized driver types declared by the
	 *            {@link JDBCDriverComponent#DRIVER_TYPES}
	 *            constant.
	 * @see com.brivoza.mgmt.components.JDBCDriverComponent
	 * @throws Exception
	 *             Indicates that the driver installation process failed.
	 */
	public void installJDBCDriver(String driverURL, String driverType) throws Exception {
		logger.log(Level.FINEST, "Entering DADriver.installJDBCDriver()");
		if (driverURL == null)
			throw new NullPointerException("driverURL");
		if (driverType == null)
			throw new NullPointerException("driverType");

		String installDir = installPath;
		logger.log(Level.INFO, new StringBuffer().append("Installing the JDBC driver '").append(driverType).append("' to DADriver '").append(
				instanceName).append("' to location '").append(installDir).append("'.").toString());

		File installDirFile = new File(installDir);
		// A missing install directory is created first, so download does not fail for lack of a
		// target folder.
		if (!installDirFile.exists()) {
			if (!installDirFile.mkdirs()) {
				String message = new StringBuffer().append("Unable to install the JDBC driver type '").append(driverType).append("' to DADriver '").append(
						instanceName).append("';  the directory '").append(installDirFile.getAbsolutePath()).append("' could not be created.").toString();
				logger.log(Level.WARNING, message);
				throw new Exception(message);
			}
		}

		// An unknown driver type yields no file list and is rejected before anything is
		// downloaded.
		String[] fileNames = JDBCDriverComponent.getRequiredDriverFiles(driverType);
		if (fileNames == null || fileNames.length == 0) {
			String message = new StringBuffer().append("Unable to install the JDBC driver of type '").append(driverType).append("' to DADriver '").append(
					instanceName).append("';  the driver was not recognized.").toString();
			logger.log(Level.WARNING, message);
			throw new Exception(message);
		}

		if (driverURL != null && driverURL.length() >= 1) {
			try {
				for (int i = 0; i < fileNames.length; i++)
					ComponentCollection.downloadFile(new StringBuffer().append(driverURL).append(fileNames[i]).toString(),
							installDir);
			} catch (Exception e) {
				String message = new StringBuffer().append("Unable to download the JDBC driver '").append(driverURL).append("' from URL '").append(
						driverURL).append("' to location '").append(installDir).append("';  an exception occurred during the transfer.").toString();

				// Attempt delete if any files are installed.
				for (int i = 0; i < fileNames.length; i++) {
					// On any download failure, every required file already present is deleted so
					// no partial driver set remains.
					File downloadedFile = new File(installDirFile, fileNames[i]);
					if (downloadedFile.exists())
						downloadedFile.delete();
				}

				logger.log(Level.WARNING, message, e);
				throw new Exception(message, e);
			}
		} else {
			String message = new StringBuffer().append("Unable to download the JDBC driver from url '").append(driverURL).append("' to location '").append(
					installDir).append("';  the URL does not specify an actual file to download.").toString();
			logger.log(Level.WARNING, message);
			throw new Exception(message);
		}
		logger.log(Level.FINEST, "Leaving DADriver.installJDBCDriver()");
	}

	/**
	 * Returns a <code>String[]</code> of the installed JDBC driver components.
	 * The provided component name is the name of the type of component.
	 * 
	 * @return The component names for any installed JDBC drivers.
	 * @see com.brivoza.mgmt.components.JDBCDriverComponent
	 */
	public String[] getInstalledJDBCDrivers() {
		logger.log(Level.FINEST, "Entering DADriver.getInstalledJDBCDrivers()");

		File installDirFile = new File(installPath);
		if (!installDirFile.exists()) {
			String message = new StringBuffer().append("Unable to determine the installed JDBC drivers;  the directory '").append(
					installDirFile.getAbsolutePath()).append("' expected to exist but was not found.").toString();
			logger.log(Level.WARNING, message);
			return new String[0];
		}

		ArrayList installedDriverNames = new ArrayList();
		String[] allDriverNames = JDBCDriverComponent.DRIVER_TYPES;
		for (int i = 0; i < allDriverNames.length; i++) {
			String[] allDriverFiles = JDBCDriverComponent.getRequiredDriverFiles(allDriverNames[i]);
			if (allDriverFiles != null && allDriverFiles.length != 0) {
				// All files must be present for the driver to be present.
				boolean isPresent = true;
				// A driver counts as installed only when every required file exists; one missing
				// file excludes it.
				for (int j = 0; j < allDriverFiles.length; j++)
					isPresent &= (new File(installDirFile, allDriverFiles[j])).exists();

				if (isPresent) {
					installedDriverNames.add(allDriverNames[i]);
				}
			} // else, no file names for the driver
		}
		logger.log(Level.FINEST, "Leaving DADriver.getInstalledJDBCDrivers()");
		return (String[]) installedDriverNames.toArray(new String[installedDriverNames.size()]);
	}

	/**
	 * Removes installed JDBC driver files from this target.  The
	 * removal occurs from the DADriver install directory.
	 * 
	 * @param driverType
	 *            Indicates the type of driver to remove.  Must be one of
	 *            the recognized driver types declared by the
	 *            {@link JDBCDriverComponent#DRIVER_TYPES}
	 *            constant.
	 * @throws Exception
	 *             Thrown if an error occurs removing the driver files.
	 * @see com.brivoza.mgmt.components.JDBCDriverComponent
	 */
	public void uninstallJDBCDriver(String driverType) throws Exception {
		logger.log(Level.FINEST, "Entering DADriver.uninstallJDBCDriver()");
		if (driverType == null)
			throw new NullPointerException("driverType");

		String installDir = installPath;
		logger.log(Level.INFO, new StringBuffer().append("Uninstalling the JDBC driver '").append(driverType).append("' from DADriver '")
				.append(instanceName).append("' from location '").append(installDir).append("'.").toString());

		File installDirFile = new File(installDir);
		if (!installDirFile.exists()) {
			// The directory is created even during uninstall so the following deletes run against
			// an existing path.
			if (!installDirFile.mkdirs()) {
				String message = new StringBuffer().append("Unable to uninstall the JDBC driver type '").append(driverType).append("' from DADriver '")
						.append(instanceName).append("';  the directory '").append(installDirFile.getAbsolutePath()).append("' could not be created.")
						.toString();
				logger.log(Level.WARNING, message);
				throw new Exception(message);
			}
		}

		// Do the actual removal of the driver files from the target.
		try {
			String[] allDriverFiles = JDBCDriverComponent.getRequiredDriverFiles(driverType);
			// Files that are already missing are skipped, so uninstalling a driver that is only
			// partly present still succeeds.
			for (int i = 0; i < allDriverFiles.length; i++) {
				File driverFile = new File(installDir, allDriverFiles[i]);
				if (driverFile.exists()) {
					if (driverFile.delete())
						logger.log(Level.FINE, new StringBuffer().append("Removing the JDBC driver file '").append(
								driverFile.getAbsolutePath()).append("' : ").toString());
				}
			}
		} catch (Exception ex) {
			String message = new StringBuffer().append("Unable to uninstall the JDBC driver of type + '").append(driverType).append("'.").toString();
			logger.log(Level.WARNING, message, ex);
			throw new Exception(message, ex);
		}
		logger.log(Level.INFO, new StringBuffer().append("Successfully uninstalled the JDBC driver '").append(driverType).append(
				"' from instance '").append(instanceName).append("' in location '").append(installDir).append("'.").toString());
		logger.log(Level.FINEST, "Leaving DADriver.uninstallJDBCDriver()");
	}


	/**
	 * Extracts the DADriver JAR files found in the extracted installation
	 * artifacts into the install directory and records every extracted file
	 * as a persisted property so it can be removed on uninstall.
	 * 
	 * @param sourcePath
	 *            The path of where the installation artifacts have been extracted.
	 * @param targetPath
	 *            The install directory to extract the JAR files into.
	 * @throws Exception
	 */
	private void extractJDBCJar(String sourcePath, String targetPath) throws Exception {
		logger.log(Level.FINEST, "Entering DADriver.extractJDBCJar()");
		File fromDir = new File(sourcePath);
		File toDir = new File(targetPath);

		// 10g BI Publisher installs require the target path to exist already; error 70002 is
		// raised rather than creating it.
		if (TEN_G_BIPUBLISHER_USAGE.equals(usageType) && !toDir.isDirectory())
		{
			String errorMessage = "For BI Publisher installations, specified path must already exist '" + targetPath + "'";
			logger.log(Level.WARNING, errorMessage);
			throw new SCFException(70002, errorMessage);
		}

		if (fromDir.isDirectory()) {
			ArrayList extractedFiles = new ArrayList(); 

			File[] files = fromDir.listFiles(
					new FilenameFilter() {

						public boolean accept(File dir, String name) {
							// Only regular files named dadriver*.jar, case-insensitive, are
							// extracted.
							if (name.toLowerCase().startsWith("dadriver") && name.toLowerCase().endsWith(".jar")) {
								File tryFile = new File(dir.getAbsolutePath(),name);
								if (tryFile.isDirectory()) {
									return false;
								} else {
									return true;
								}
							}
							return false;
						}
					}
				);

			if (files == null || files.length == 0) {
				String errorMessage = "Unable to extract the JAR files contained in the software component '" + componentName + "';  no jar files were found";
				logger.log(Level.WARNING, errorMessage);
				throw new SCFException(103, errorMessage);
			} else {
				for (int idx=0; idx<files.length; idx++) {
					String message = new StringBuffer().append("Extracting the JAR file '").append(files[idx].getAbsolutePath()).append("'.").toString();
					logger.log(Level.FINE, message);
					E1AgentUtils.extractJarFile(files[idx].getAbsolutePath(), toDir.getAbsolutePath(), false, extractedFiles);	
					// Each JAR and then the temp directory are deleted after extraction, so the
					// temp area never keeps copies.
					E1AgentUtils.recursiveDelete(files[idx]);
				}
				E1AgentUtils.recursiveDelete(fromDir);
				// Zero extracted files means every entry already existed from another install;
				// error 70003 is raised so this target does not claim files it does not own.
				if (extractedFiles.size() == 0) { // files existed, but they were
													// installed from another install
					String errorMessage = "Unable to install into '" + toDir.getAbsolutePath() + "';  all jar files already exist";
					logger.log(Level.WARNING, errorMessage);
					throw new SCFException(70003, errorMessage);
				}

				// record the extracted files
				for (int idx = 0; idx < extractedFiles.size(); idx++) {
					// Each extracted path is persisted as installFile0, installFile1, and so on,
					// which is how uninstall and change component find them later.
					savePersistedProperty(new StringBuffer().append(installFileRoot).append(String.valueOf(idx)).toString(), (String) extractedFiles.get(idx));
				}
			}
		}

		logger.log(Level.FINEST, "Leaving DADriver.extractJDBCJar()");
	}
	
	
	/**
	 * Deletes the DADriver installed files recorded as persisted properties,
	 * longest paths first, and removes those persisted properties.
	 */
	private void deleteInstalledFiles() {
		logger.log(Level.FINEST, "Entering DADriver.deleteInstalledFiles()");

		ArrayList tempPaths = new ArrayList();
		ArrayList tempNames = new ArrayList();

		for (Enumeration names = persistedPropertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (name.startsWith(installFileRoot)) {
				tempPaths.add(retrievePersistedProperty(name));
				tempNames.add(name);
			}
		}

		if (!tempPaths.isEmpty()) {
			// Paths are sorted longest first so files and deeper directories are removed before
			// their parents, e.g. "a/b/c.class" before "a/b".
			String[] pathsToDelete = (String[])tempPaths.toArray(new String[0]);
			// need to sort the array from longest name to shortest
			for( int i=0; i<pathsToDelete.length-1; i++ )  // loop to process all paths for sorting
			{
				int largestName = i;
				int largestLength = pathsToDelete[i].length();
				for( int j=i+1; j<pathsToDelete.length; j++ )  // loop to find the element with the longest name inside the array
				{
					if( largestLength < pathsToDelete[j].length() )
					{
						largestName = j;
						largestLength = pathsToDelete[j].length();
					}
				}
				if( i != largestName )
				{
					// tmp is used to swap in the largest path with the smallest
					String tmp = pathsToDelete[i];
					pathsToDelete[i] = pathsToDelete[largestName];
					pathsToDelete[largestName] = tmp;
				}
			}
			for( int i=0; i<pathsToDelete.length; i++ )
				E1AgentUtils.recursiveDelete(new File(pathsToDelete[i]));
		}
		if (!tempNames.isEmpty()) {
			String[] namesToDelete = (String[])tempNames.toArray(new String[0]);
			for( int i=0; i<namesToDelete.length; i++ )
			{
				// The persisted names are removed even if a delete failed, so the records no
				// longer list those paths.
				removePersistedProperty(namesToDelete[i]);
			}
		}
		
		logger.log(Level.FINEST, "Leaving DADriver.deleteInstalledFiles()");
	}
	
	/**
	 * Copies the configuration files from the configuration directory for the managed instance
	 * to the installation directory indicated from the <code>instPath</code>.
	 * 
	 * @param instPath
	 *            The path of the DADriver's installation directory.
	 * @param st
	 *            The name of the configuration file to copy.  Any name other than
	 *            a recognized configuration file is ignored.  If <code>null</code>
	 *            all configuration files are copied.
	 * @throws Exception
	 *             Indicates that the configuration files could not be copied.
	 */
	private void copyConfigToInstDir(String instPath,  String st) throws Exception
	{
		logger.log(Level.FINEST, "Entering DADriver.copyConfigToInstDir()");
		File instDir = new File(instPath);
		if( instDir.exists() && instDir.isDirectory() )
		{
			// copy config files to path
			for( int i=0; i<configFileBaseNames.length; i++ )
			{
				// A changed file is matched by suffix, e.g. "/x/config/jas.ini" matches "jas.ini";
				// names matching no known config file copy nothing.
				if( st == null || st.toLowerCase().endsWith(configFileBaseNames[i]) )
				{
					String configFilePath = new StringBuffer().append(configDir).append(File.separatorChar).append(configFileBaseNames[i]).toString();
					// The copy holds the lock on the shared parser for that file so it never
					// copies a file mid-write.
					synchronized(IniDynamicMBean.INIFileParser.getInstance(configFilePath, true))
					{
					File file = new File(configFilePath);
					if ((file.exists()) && (file.isFile())) 
						E1AgentUtils.copyFile(file, instDir);
					else
						logger.warning(new StringBuffer().append("Invalid config file '").append(file).append("'.").toString());
					}
				}
			}
		}
		else
			logger.warning(new StringBuffer().append("Invalid install directory '").append(instDir).append("'.").toString());
		logger.log(Level.FINEST, "Leaving DADriver.copyConfigToInstDir()");
	}
	
	
	/**
	 * Removes the copies of the configuration files copied to the DADriver instance
	 * installation directory.
	 */
	private void deleteCopiedConfig()
	{
		logger.log(Level.FINEST, "Entering DADriver.deleteCopiedConfig()");
		// Delete files copied from configDir to installPath dir.
		if( allowConfigCopies ) {
			for (int i=0; i<configFileBaseNames.length; ++i) {
				String filePath = new StringBuffer().append(installPath).append(File.separatorChar).append(configFileBaseNames[i]).toString();
				E1AgentUtils.recursiveDelete(new File(filePath));
			}
		}
		logger.log(Level.FINEST, "Leaving DADriver.deleteCopiedConfig()");
	}
	
	/**
	 * Catches the change notification message and copies the changed
	 * configuration file to the install path.
	 * 
	 * @param notification
	 *            Represents the notification object.
	 * @param handback
	 *            Not used.
	 */
	public void handleNotification(Notification notification, Object handback) {
		// Config edits reach the install path only while copies are allowed, and never for 11g,
		// whose files are not copied.
		if (allowConfigCopies) {
			if (notification.getType().equals("Ini.Attribute.Changed")) {
					try {
						if (appPlatformVersion != null && !appPlatformVersion.equalsIgnoreCase("11g") )
						{
						copyConfigToInstDir(installPath, notification.getMessage());
						}
					} catch (Exception e) {
						logger.log(Level.WARNING, new StringBuffer().append("DADriver.handleNotification() Warning - config file [").append(notification.getMessage()).append("] not copied to install path [").append(installPath).append("]").toString());
					}
			}
		}
	}
	
	
	/**
	 * Initialize this target: resolve the install path, set up the
	 * configuration and log directories and load the MBean descriptors.
	 * 
	 * @param instance
	 *            The name of the instance represented by this target.
	 * @param usage
	 *            The usage type of the DADriver instance.
	 * @param path
	 *            The installation location of the DADriver instance.
	 * @param compName
	 *            The software component to install or use for metrics.
	 * @throws Exception
	 *             Indicates that the target could not be constructed.
	 */
	private void initialize(String instance, String usage, String path, String compName)
			throws Exception {
		try {
			this.componentName = compName;
			this.usageType = usage;
			// Unix variants are mapped to "unix"; an unrecognized platform leaves installPath
			// unset here.
			if( platform.equals("windows") )
				this.installPath = new File(path).getAbsolutePath();
			else if( platform.equals("linux") ||
					 platform.equals("hpux") ||
					 platform.equals("aix") ||
					 platform.equals("solaris") ||
					 platform.equals("hpia64"))
			{
				platform = "unix";
				this.installPath = new File(path).getAbsolutePath();
			}
			else if( platform.equals("os400") )
			{
				// Check that the jt400.jar classes are available on the classpath.
				ClassLoader cl = java.lang.Thread.currentThread().getContextClassLoader();
				try
				{
					// On os400 a missing jt400 class aborts construction, since the iSeries access
					// classes must be on the classpath.
					Class clazz = cl.loadClass("com.ibm.as400.access.AS400");
					logger.fine(new StringBuffer().append("Found iSeries class as part of classpath check: ").append(clazz.getName()).toString());
				}
				catch( ClassNotFoundException cnfe )
				{
					logger.warning(
							new StringBuffer().append("Failed to load a class in the jt400.jar file.  The jt400.jar file is usually in \\QIBM\\ProdData\\HTTP\\Public\\jt400\\lib Class not found: ")
							.append(cnfe.getMessage())
							.toString());
					throw new Exception(
							new StringBuffer().append("Failed to load a class in the jt400.jar file.  The jt400.jar file is usually in \\QIBM\\ProdData\\HTTP\\Public\\jt400\\lib Class not found: ")
							.append(cnfe.getMessage())
							.toString());
				}
				
				this.installPath = new File(path).getAbsolutePath();
			}
			
			// Assign directory strings to shorter, easier-to-use strings.
			if (scfTargetDir != null)
			{
				File configSubDir = new File(scfTargetDir, "config");
				if (!configSubDir.isDirectory())
					configSubDir.mkdirs();
				configDir = configSubDir.getAbsolutePath();

				// The path to the log directory for this target configuration.
				if (targetLogDir == null)
					targetLogDir = new StringBuffer().append(scfTargetDir.getAbsolutePath()).append(File.separatorChar).append("logs").toString();

				// The target log directory is added once, so repeated initialization never lists
				// it twice.
				if (!logDirs.contains(targetLogDir)) {
					logDirs.add(targetLogDir);
				}
			}

			logger.log(Level.FINER, "Creating the commons modeler registry for managed instance {0}", instance);
			theRegistry = Registry.getRegistry(this, null);
			logger.log(Level.FINER, "Successfully the commons modeler registry for managed instance {0}", instance);
			loadTargetMBeanDescriptors(theRegistry, compName);
		} catch (Exception e) {
			logger.log(Level.WARNING, MessageFormat.format("Caught an unexpected exception while created the MBean for the managed instance {0} of type {1}",
					instance, targetType), e);

			throw e;
		}
		File file = new File(installPath);
		// A restarted agent re-enables config copies only when the install path exists and
		// installFile records were persisted by an earlier install.
		if (file.exists() && file.isDirectory()) {
			// should be able to copy files to installPath
			for (Enumeration names = persistedPropertyNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				if (name.startsWith(installFileRoot)) {
					allowConfigCopies = true;
					break;
				}
			}
		}
	}
	
	/**
	 * Adds an argument to, or removes it from, the server-start arguments of
	 * the named server in the config.xml file two levels above the install path.
	 * 
	 * When adding and <code>searchArg</code> is already present in the arguments,
	 * the existing argument starting with <code>searchArg</code> is replaced by
	 * <code>argument</code>. When removing, every occurrence of <code>argument</code>
	 * is removed.
	 * 
	 * @param nameOfServer
	 *            The name of the server element to modify.
	 * @param searchArg
	 *            The argument prefix to look for when adding.
	 * @param argument
	 *            The argument to add or remove.
	 * @param addOrRemoveValue
	 *            Either "add" or "remove".
	 */
	private void modifyConfigXml(String nameOfServer, String searchArg, String argument, String addOrRemoveValue)
	{
		if( addOrRemoveValue.equalsIgnoreCase("add") || addOrRemoveValue.equalsIgnoreCase("remove"))
		{	
			File installDir = new File(installPath);
			// config.xml is looked for two levels above the install path, under config/config.xml.
			File installParentDir = new File(installDir.getParent());
			File domainDir = new File(installParentDir.getParent());
			File configXml = new File(domainDir,"config/config.xml");
			
			// Without config.xml nothing is changed; the setting must then be made by hand.
			if( ! configXml.exists() )
			{
	            logger.info("Problem finding the config.xml file. The configuration should be done manually for an operatoinal Data Access Driver.");
	            return;
			}
			
			FileOutputStream outputStream = null;
			DOMParser parser = new DOMParser();
			try {
				parser.parse(configXml.toURL());
				XMLDocument document = parser.getDocument();
				XMLElement element = (XMLElement) document.getDocumentElement();
				NodeList nodeList = element.getElementsByTagName("server");
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					String serverName = E1AgentUtils.getChildElementValue((XMLElement)nodeList.item(i), "name");
					logger.finest("Config xml Server Name '" + serverName +"'");
					if(nameOfServer.equalsIgnoreCase(serverName))
					{
						NodeList nodeList2 = ((XMLElement)nodeList.item(i)).getChildrenByTagName("server-start");
						// Only a server with exactly one server-start element is edited; otherwise
						// it is left unchanged and the file is not written.
						if( nodeList2 != null && nodeList2.getLength() == 1 )
						{
							String value = E1AgentUtils.getChildElementValue(nodeList2.item(0), "arguments");
							logger.finest("Arguments value before modification '" + value +"'");
							
							
							if(addOrRemoveValue.equalsIgnoreCase("add"))
							{
								if(value.indexOf(searchArg) == -1)   //then first search term is not present 
								{
									if(value != " " && value.length() > 1)
										value =  value + " " +  argument;
									else
										value = argument;
										
								}
								else   //first search term is present
								{
									// The existing argument runs from searchArg to the next space
									// or the end, e.g. "-Ddefault_path=/old -Xmx1g" has
									// "-Ddefault_path=/old" removed.
									int theIndex = value.indexOf(searchArg);
									String remanderStr = value.substring(theIndex);
									
									int theNextIndex = remanderStr.indexOf(" ");
									String forReplace = null;
									if(theNextIndex > 0)
										forReplace = value.substring(theIndex, value.indexOf(" ",theIndex));//The search argument is not at the end, so take it up to the next space
									else
										forReplace = remanderStr; //The search argument is at the end already so just use whats left
									
									if(forReplace != null)
									{
										// replace drops every occurrence of the matched text, and
										// trailing whitespace is trimmed before the new argument
										// is appended with one space.
										value = value.replace(forReplace, "");
										
										// strip trailing whitespace
										value = value.replaceAll("\\s+$","");
									}
		
									
									if( value != " " && value.length() > 1)
										value = value + " " + argument;
									else
										value = argument;
								}
								
								E1AgentUtils.setChildElementValue(nodeList2.item(0), "arguments", value);
							}
							
							if(addOrRemoveValue.equalsIgnoreCase("remove"))
							{
								if(value.contains(argument))
								{
									// Removal also strips every occurrence of the exact argument
									// and trims trailing whitespace.
									value = value.replace(argument, "");
									 
									// strip trailing whitespace
									value = value.replaceAll("\\s+$", "");
								}
								E1AgentUtils.setChildElementValue(nodeList2.item(0), "arguments", value);
							}
								
							logger.finest("Arguments value after modification '" + value +"'");
							
							// The document is rewritten only after a matching server was changed;
							// a failure is logged and the stream is closed in finally.
							outputStream = new FileOutputStream(configXml);
			                document.print(outputStream);
						}
					}
				}
			}
			catch (Exception e) {
				logger.warning("Error occured: " + e.getLocalizedMessage());
				logger.finer("There was a problem configuring the config.xml file. The Data Access Driver may not function properly until manual configuration of this file occurs.");
			}
			finally
			{
				if( outputStream != null )
				   try
				   {
				      outputStream.close();
				   }
				   catch( Throwable cothrow )
				   {
				      logger.warning("Unable to close the file output stream opened on '" + configXml.getAbsolutePath() + "'.  This is not a critical failure point.");
				   }
			}
		}
		else 
		{
			logger.warning("Valid values for addOrRemoveValue are 'add' and 'remove' only.  Value sent in '" + addOrRemoveValue + "' is not valid. No work will be don.");
		}
	}
}
