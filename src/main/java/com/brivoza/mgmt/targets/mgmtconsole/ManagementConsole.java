package com.brivoza.mgmt.targets.mgmtconsole;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.IJ2EEServer;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;
import com.brivoza.mgmt.targets.oas.StandaloneOC4J;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.ValueExp;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the management console.
 */
public class ManagementConsole extends ManagedTarget implements
		NotificationListener {

	/**
	 * This is the instance name used when a persistent URN is required within the management console target type.
	 */
	public static final String INSTANCE_NAME = "home";
	
	/**
	 * A handle to the logger for this class
	 */
	private static Logger logger = Logger.getLogger(ManagementConsole.class
			.getName());

	/**
	 * A xml document instance used to maintain the on disk configuration of the
	 * management console.
	 */
	private XMLDocument managementConsoleConfig = null;
	
	private static ManagementConsole theInstance = null;

	/**
	 * Provides a map of the managed homes
	 */
	private Hashtable managedHomes = new Hashtable();
	
	/**
	 * A reference to the jdelog.properties object.
	 */
	protected JdelogPropertiesManager jdelogPropertiesManager = null;
	
	/**
	 * The software component that is deployed, if one exists and is known.
	 */
	private String componentName = null;
	
	/**
	 * The reference to the J2EEServer we will be working with, if this is
	 * a standalone JAM.
	 */
	IJ2EEServer j2eeServer = null;
	
	/**
	 * RegisterComponent creation of the object name for the StandaloneOC4J instance
	 */
	private ObjectName j2eeServerObjectName = null;
	
	/**
	 * The oc4jadmin password, if it is known.  This password is initialized
	 * by a number of means:
	 * 1.  Initially, it may be set from the user details stored encrypted within 
	 * 		the user manager
	 * 2.  When the bootstrapping entity (i.e. installer) passes it the password
	 * 		in the scf.properties file 
	 */
	private byte[] oc4jadminPassword = null;
	
	/**
	 * The location of the management console xml configuration file
	 */
	private File managementConsoleXMLFile = null;

	/**
	 * The runtime metric name of the user manager
	 */
	private ObjectName userManagerObjectName = null;
	
	/**
	 * The runtime metric name of the group manager
	 */
	private ObjectName serverGroupManagerObjectName = null;
	
	/**
	 * The runtime metric name of the monitor manager
	 */
	private ObjectName monitorManagerObjectName = null;
	
	/**
	 * A reference to the favorites manager for the log viewer
	 */
	private ObjectName logViewerFavoritesManagerObjectName = null;

	private String persistedNewComponentName = null;
	
	private String persistedUserName = null;
	
	/**
	 * Default constructor to obtain a reference to the management console 
	 * instance.
	 */
	public ManagementConsole() throws Exception {
		super("mgmtconsole", ManagementConsole.INSTANCE_NAME);
		// The class-level lock makes the single-instance check and the assignment atomic. A second
		// construction throws even after the first has finished, because theInstance is never
		// reset.
		synchronized (ManagementConsole.class) {
			if (theInstance != null)
				throw new IllegalStateException(
						"Only a single management console may be created.");
			theInstance = this;
		}
		/*
		 * Reassign the config directory to be tied to the target directory, so that all
		 * of the files can be maintained in the same place.
		 */
		if (scfTargetDir != null) {
			File f = new File(scfTargetDir, "config");
			if (!f.isDirectory())
				f.mkdirs();
			configDir = f.getAbsolutePath();
		}
		// This is set after configDir may have been moved under the target directory, so the
		// property always holds the final config location.
		System.setProperty("default_path", configDir);
		
		/*
		 * Determine whether the installation was performed and if so see how to handle 
		 * the captured oc4jadmin password.
		 */
		boolean removePreliminaryConfig = false;
		// This file is only consumed once. It is deleted after a successful decrypt, and its
		// password is then re-encrypted into management-console.xml below.
		File preliminaryConfig = new File(scfTargetDir, "scf.properties");
		if (preliminaryConfig.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(preliminaryConfig);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				E1Agent.decrypt(fis, baos);
				oc4jadminPassword = baos.toByteArray();
				// This flag is set only after decryption succeeds. A read or decrypt failure
				// leaves the file in place, and the password is not persisted.
				removePreliminaryConfig = true;
			} catch (Throwable t) {
				/* Don't complain if the properties file fails to load. */
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (IOException ioe) {
					}
				// The delete happens inside the log argument, so the file is removed whether or
				// not FINER logging is enabled.
				if (removePreliminaryConfig)
					logger.log(Level.FINER, "Removing the properties file configured by the installer {0} results in {1}", 
							new Object[] { preliminaryConfig.getAbsolutePath(), ((preliminaryConfig.delete()) ? "success" : "failure")});
			}
		}
		
		try {
			getRegistry().loadDescriptors(Server.getServer().getResourceURL(
					"/com/brivoza/mgmt/targets/mgmtconsole/mbeans-descriptors.xml"));
		} catch (Throwable t) {
			/*
			 * Do not complain if this descriptor load file operation fails.
			 */
		}
		
		logger.log(Level.FINE, "Starting up the management console managed target instance");
		// The state is set to 1 before the configuration is loaded.
		state = STATE_RUNNING;
		managementConsoleXMLFile = new File(scfTargetDir, "management-console.xml");
		// A first start writes an empty root element to disk straight away, so later saves always
		// have a file to replace.
		if (!managementConsoleXMLFile.exists()) {
			/*
			 * Just build a shell document, then make sure that it gets saved.  Populate this content at a later time.
			 */
			managementConsoleConfig = new XMLDocument();
			managementConsoleConfig.appendChild(managementConsoleConfig
					.createElement("management-console"));
			saveConfig();
		} else {
			// Read the contents of the management console document and open 
			// the DOM document.
			DOMParser p = new DOMParser();
			try {
				p.parse(managementConsoleXMLFile.toURL());
				managementConsoleConfig = p.getDocument();
			} catch (Throwable t) {
				/* 
				 * Just build a shell document.
				 */
				managementConsoleConfig = new XMLDocument();
				managementConsoleConfig.appendChild(managementConsoleConfig
						.createElement("management-console"));
			}
		}

		/* Populate any persisted information */
		if (removePreliminaryConfig && (oc4jadminPassword != null)) {
			String encodedCredentials = new String(Base64.encodeBase64(E1Agent
					.encrypt(oc4jadminPassword)));
			managementConsoleConfig.getDocumentElement().setAttribute(
					"credentials", encodedCredentials);
			saveConfig();
		}
		
		/* 
		 * Validate the user's credentials are stored.  This thin operating system level 
		 * check is created to provide greater resiliency.
		 */
		try {
			// This runs after the installer password has been persisted, so recovery from the
			// service registry is only attempted when no credentials exist yet.
			checkCredentials();
		} catch (Exception e) {
			logger.fine("Tried to check 'credentials' attirbute in management-console.xml, but got "
					+ "exception: " + e.getMessage());
		}
	
		// Register interest in the notification mechanism to maintain on disk 
		// properties
		Server.getServer().getRemoteNotificationLogger().addNotificationListener(this, null,
				null);
		/* Force the component name to be restored at startup */
		componentName = retrievePersistedProperty("componentName");
		logger.finest("Component name at startup is '" + componentName + "'");
	}

	/**
	 * Try to store the credentials used to authenticate the user into the
	 * management console. This should only happen if there is something wrong
	 * with installation, or if persisting the oc4jadmin password had a previous
	 * problem.
	 * 
	 * <p>
	 * The service ID is read from installManagementConsoleService.bat and the
	 * credentials are taken from the service's stop parameters in the registry.
	 * 
	 * @throws Exception
	 *             if there was a problem getting the credentials
	 */
	private void checkCredentials() throws Exception {

		E1Agent.getAgent();
		// A missing attribute gives an empty string, which decodes to no bytes. Only a non-empty
		// decryption result counts as stored credentials.
		String encrypted = managementConsoleConfig
				.getDocumentElement().getAttribute("credentials");
		byte[] decrypted = E1Agent.decrypt(Base64.decodeBase64(encrypted
				.getBytes()));
		
		// Credentials are already persisted, so the registry recovery below is skipped.
		if (decrypted != null && decrypted.length > 0) {
			return;
		}
		
		logger.info("Missing credentials from management-console.xml" +
				" - trying to recover from original installation" +
				" information.");
		
		String installMcService = 
			E1Agent.getAgent().getJdeHome() + File.separator + "bin"
			+ File.separator + "installManagementConsoleService.bat";
		
		String serviceId = E1AgentUtils.findValueInFile("MC_SERVICE_ID",
				installMcService);
		
		if (serviceId == null) {
			throw new Exception("Failed to get service ID from "
					+ "installManagementConsoleService.bat");
		}
				
		String command[] = new String[5];
		command[0] = "reg";
		command[1] = "query";
		command[2] = 
			"\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Software Foundation" +
			"\\Procrun 2.0\\" +
			serviceId + "\\Parameters\\Stop\"";
		command[3] = "/v";
		command[4] = "Params";		
		
		/* The stop parameters contain: ... oc4jadmin "xxx" -shutdown ... */
		String commandOutput = E1AgentUtils.CommandLineReader.getInstance(command)
				.getStdout();
		
		if (commandOutput.indexOf("oc4jadmin") != -1)
		{
			// The substring skips "oc4jadmin" plus two characters (a space and the opening quote)
			// and stops two characters before "-shutdown" (the closing quote and a space). For
			// stop parameters `oc4jadmin "abc" -shutdown`, this yields abc. If "-shutdown" is
			// absent or precedes the start, substring throws and the whole check fails through the
			// caller's catch.
			String userCredentials = commandOutput.substring(
					commandOutput.indexOf("oc4jadmin") + "oc4jadmin".length() + 2,
					commandOutput.indexOf("-shutdown") - 2);
			
			String encodedCredentials = new String(Base64
					.encodeBase64(E1Agent.encrypt(userCredentials
							.getBytes())));
			
			managementConsoleConfig.getDocumentElement()
				.setAttribute("credentials",
					encodedCredentials);
			
			saveConfig();			
			logger.info("Successfully recovered oc4jadmin credentials.");
		} else {
			/* Try the 64 bit version, in case you are running a 64 bit OS */
			command[2] = 
				"\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Apache Software Foundation" +
				"\\Procrun 2.0\\" +
				serviceId + "\\Parameters\\Stop\"";
			commandOutput = E1AgentUtils.CommandLineReader.getInstance(command)
					.getStdout();
			
			if (commandOutput.indexOf("oc4jadmin") != -1)
			{
				String userCredentials = commandOutput.substring(
						commandOutput.indexOf("oc4jadmin") + "oc4jadmin".length() + 2,
						commandOutput.indexOf("-shutdown") - 2);
				
				String encodedCredentials = new String(Base64
						.encodeBase64(E1Agent.encrypt(userCredentials
								.getBytes())));
				
				managementConsoleConfig.getDocumentElement()
					.setAttribute("credentials",
						encodedCredentials);
				
				saveConfig();			
				logger.info("Successfully recovered oc4jadmin credentials.");
			} else {				
				// Neither registry view held the stop parameters. The caller logs this at FINE and
				// startup continues without stored credentials.
				throw new Exception("Failed to find registry key for " +
					serviceId);
			}
		}
	}

	/**
	 * Retrieves the scf.targetDirectory property set by the agent when it 
	 * created the management console.
	 *  
	 * @return The directory manged by the management console where things are kept.
	 */
	public File getScfTargetDir() {
		return scfTargetDir;
	}
	
	/**
	 * Report on the version of the management console, as given by the system 
	 * property "scf.version".
	 * @return The version of the management console
	 */
	public String getVersion() {
		return System.getProperty("scf.version");
	}
	
	/**
	 * Retrieve the name of the software component as it is currently deployed.
	 * 
	 * @return The name of the currently deployed component.
	 */
	public String getComponentName() {
		return componentName;
	}
	
	/**
	 * Force the persisted component name to be one that is known.  This function should
	 * only be used during internal state management, such as when the 
	 * component is being initialized or upgraded.
	 */
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
	
	/**
	 * Used to obtain a reference to the ManagementConsole instance.
	 */
	public static ManagementConsole getInstance() {
		return theInstance;
	}

	/**
	 * Write out the state for the management console instance.
	 * 
	 * @throws IOException
	 *             If an exception occurs when writing.
	 */
	public synchronized void saveConfig() throws IOException {
		// This truncates and rewrites the whole file in place. A failure partway through can leave
		// a partial document on disk.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(managementConsoleXMLFile);
			managementConsoleConfig.print(fos);
			logger.log(Level.FINE, "Successfully saved the management console configuration to '" +
							managementConsoleXMLFile.getAbsolutePath() + "'.");
		} catch (IOException ie) {
			logger.log(Level.WARNING, "Unable to save the management console configuration to '" +
								managementConsoleXMLFile.getAbsolutePath() + "'.", ie);
			throw ie;
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException ioe) {
				}
		}
	} 

	/**
	 * This operation will destroy the current Software Component and deploy
	 * a new one into the application server.  
	 * <p>
	 * This operation is inherently dangerous and should be used with
	 * care.  When applied it can result in destruction of the System 
	 * Control instance.
	 * 
	 * @throws Exception if the operation fails for any reason 
	 */
	public synchronized void changeComponentWithUserName(
			String persistedNewComponentName,
			String persistedUserName)
		throws Exception {
		
		// A null user name keeps any name recorded by an earlier call. That name is written into
		// the history event at deregistration.
		if (persistedUserName != null) {
			this.persistedUserName = persistedUserName;
		}
		
		logger.log(Level.INFO, "Changing the tools release for the management console to the software component '" + 
				persistedNewComponentName + "'.");
		
		/* Clean up the existing content if it is present */
		File md = null;
		File stagingDirectory = new File(installPath, "_staging");
		// Any leftover staging content is removed first. If it is still present (for example,
		// locked files), the change is refused rather than mixing old and new content.
		if (stagingDirectory.exists()) {
			/* Try to recursively delete old content, but if it doesn't delete
				complain and return */
			E1AgentUtils.recursiveDelete(stagingDirectory);
			if (stagingDirectory.exists()) {
				String msg = 
					"Unable to change the management console software component;  " + 
					"the temporary directory '" +
					stagingDirectory.getAbsolutePath() +
					"' is in use and could not be deleted.  Try restarting the " + 
					"management console.";
				logger.log(Level.WARNING, msg);
				throw new Exception(msg);					
			}
		}

		if (!stagingDirectory.mkdirs()) {
			String msg = 
				"Unable to change the management console software component;  " + 
				"the temporary directory '" +
				stagingDirectory.getAbsolutePath() +
				"' could not be created.  Verify the user running the management " +
				"console service has appropriate privelages to this managed home " +
				"location.";
			logger.log(Level.WARNING, msg);
			throw new Exception(msg);		
		}

		try {
			String earFileName = "ManagementConsole_WAR.ear";
			
			ObjectName mbeanResource = null;
			File scfModuleFile = null; 
			try {
				/*
				 * The component name is an MBean name; make sure it is registered.
				 */
				mbeanResource = ObjectName.getInstance(persistedNewComponentName);
				// This only confirms the MBean is registered. The InstanceNotFoundException is
				// mapped to a "could not be found" message.
				mBeanServer.getObjectInstance(mbeanResource);
			} catch (MalformedObjectNameException onfe) {
				String msg = 
					"An invalid component name '" + 
					persistedNewComponentName + 
					"' was specified.";
				throw new Exception(msg);
			} catch (InstanceNotFoundException onfe) {
				String msg = 
					"The specified software component '" + 
					persistedNewComponentName + 
					"' could not be found.";
				throw new Exception(msg);
			}

			/*
			 * Make sure the selected component is available to be expanded completely.
			 */	
			try {
				scfModuleFile = new File((String)mBeanServer.getAttribute(mbeanResource, "absolutePath"));
				if (!scfModuleFile.exists() || !scfModuleFile.canRead())
					throw new FileNotFoundException(scfModuleFile.getAbsolutePath());
			} catch (Exception fnfe) {
				/*
				 * Indicate the the file could not be found as it was expected to be.  
				 * Throw an exception back to the caller.
				 */
				throw new Exception(
						"The specified software component '" + 
						persistedNewComponentName + 
						"' could not be found or read in the expected location '" + 
						(scfModuleFile != null ? scfModuleFile.getAbsolutePath() : "null") +
						"'.");
			}
			
			/*
			 * Create a directory to hold all of the content to be 
			 * extracted.
			 */
			if (stagingDirectory.exists() && !E1AgentUtils.recursiveDelete(stagingDirectory))
				throw new Exception(
						"The staging directory '" + 
						stagingDirectory.getAbsolutePath() + 
						"' could not be deleted.  Verify the directory is not locked by another user or process.");
			if (!stagingDirectory.mkdirs())
				throw new Exception(
						"The staging directory '" + 
						stagingDirectory.getAbsolutePath() + 
						"' could not be created.  Verify the operating system user running the management " +
						"console has sufficient privelages to access the path '" + 
						installPath + 
						"'.");
				
			/* 
			 * Expand the archive.
			 */
			if (!E1AgentUtils.extractJarFile(
					scfModuleFile.getAbsolutePath(), 
					stagingDirectory.getAbsolutePath(), 
					true))
				throw new Exception(
						"Failed to extract the software component '" + 
						scfModuleFile.getAbsolutePath() + 
						"' to the directory '" + 
						stagingDirectory.getAbsolutePath() + 
						"'.");
			/*
			 * The component is expanded properly at this point in time.  Continue 
			 * onward to deploy the newly expanded EAR archive.
			 */
			md = new File(stagingDirectory,	earFileName);
			if (!md.exists())
				throw new Exception(
						"Failed to find the expected file '" + 
						md.getAbsolutePath() + 
						"'.");
		
			// This is recorded before deployEAR. Redeploying may deregister this target, and
			// preDeregister then uses this field to persist the new name and record history even
			// if this method never returns.
			this.persistedNewComponentName = persistedNewComponentName;
			// If this instance was constructed without a StandaloneOC4J (postRegister failed to
			// create it), j2eeServer is null here. The resulting exception is reported through the
			// generic message below.
			j2eeServer.deployEAR(md.getAbsolutePath(), "ManagementConsole", new HashMap());
		} catch (Exception e) {
			this.persistedNewComponentName = null;
			String msg = 
				"Unable to change the management console tools release;  " + 
				e.getMessage();
			logger.log(Level.WARNING, msg);
			throw new Exception(msg);
		}
		
		// This is reached only when deployment returns normally. A failed deployment leaves
		// componentName and the persisted property unchanged.
		componentName = persistedNewComponentName;
		savePersistedProperty("componentName", persistedNewComponentName);
		logger.finer("Completed change component and saving the componentName value to the properties file '" +
				componentName + "'");
	}
	

	public void start(String parameters) {
	}

	public void stop(String parameters) {
	}

	public boolean uninstall() {
		return false;
	}

	public int getState() {
		return state;
	}

	public void performDefaultConfig(String parameters) {
	}

	/**
	 * Does nothing; always reports success.
	 * @throws Exception 
	 */
	public boolean install() throws Exception {
		return true;
	}
	/**
	 * Forces the instance to reload all of it's log files based
	 * on the configured objectNames
	 */
	@SuppressWarnings("unchecked")
	public void reloadLogFiles() {
		/*
		 * Do nothing if there is no MBean server to interact with.
		 */
		if (mBeanServer == null)
			return;
		try {
			
			// This matches every jdelog.properties metric under this instance. One failing
			// discovery is logged and the rest still run.
			Iterator i =
				mBeanServer
					.queryNames(
						ObjectName.getInstance(
							"jde:instanceName="
								+ instanceName
								+ ",targetType="
								+ targetType
								+ ",metricName=jdelog.properties,*"
								),
						null)
					.iterator();
			while (i.hasNext()) {
				ObjectName o = (ObjectName) i.next();
				try {
					mBeanServer.invoke(o, "discoverLogs", null, null);
				} catch (Throwable t) {
					logger.log(
						Level.WARNING,
						"Failed to perform log discovery for the jdelog.properties entry identified by '"
							+ o.toString()
							+ "'.");
				}
			}
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Provides access to the attribute content when accessed by the MBeanServer.
	 */
	public Map getManagedHomes() {
		return managedHomes;
	}
	
	
	/**
	 * Query the full set of agents for a managed instance of a particular type.
	 * The returned content from this is appropriate for injection into a suggest field as a list of
	 * valid return content.
	 */
	@SuppressWarnings("unchecked")
	public Set getConnectedManagedInstances(String targetType) {
		TreeSet connectedInstances = new TreeSet();
		/*
		 * The one managed target type that can easily be told is this
		 * managed target type.
		 */
		if ((targetType == null) || (targetType.equals(getTargetType())))
			connectedInstances.add(INSTANCE_NAME);
		try {
			// A null query expression means all jdeAgent-matched names are returned from each
			// agent. Each key is an agent connection and each value is a Set of ObjectNames.
			Map agentEntries =
				Server
					.getServer()
					.queryNamesAcrossAgents(
						4,
						null,
						ObjectName.getInstance("jde:targetType=jdeAgent"),
						(targetType != null
							? Query.eq(
								Query.attr("targetType"),
								Query.value(targetType))
							: null));
			for (Iterator agents = agentEntries.keySet().iterator();
				agents.hasNext();
				) {
				MBeanServerConnection mbsc =
					(MBeanServerConnection) agents.next();
				for (Iterator i =
					((Set) agentEntries.get(mbsc)).iterator();
					i.hasNext();
					) {
					ObjectName objectName = (ObjectName) i.next();
					Object instanceName =
						mbsc.getAttribute(objectName, "instanceName");
					// Non-String instanceName values are dropped. The TreeSet removes duplicates
					// across agents and keeps the names sorted.
					if ((instanceName != null)
						&& (instanceName instanceof String))
						connectedInstances.add(instanceName);
				}
			}
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Unable to determine all the connected managed instances.", t);
		}
		return connectedInstances;
	}
	
	
	
	/**
	 * Query the full set of agents for all managed instances 
	 * as an array of strings.
	 */
	@SuppressWarnings("unchecked")
	public Set getConnectedEnterpriseOneInstances(String[] enterpriseOneTypes) {
		TreeSet connectedInstances = new TreeSet();
		ValueExp[] typeExpressions = null;
		
		/*
		 * The one managed target type that can easily be told is this
		 * managed target type.
		 */
		if ((enterpriseOneTypes != null) && (enterpriseOneTypes.length > 0)) {
			typeExpressions = new ValueExp[enterpriseOneTypes.length];
			for (int i = 0; i < enterpriseOneTypes.length; i++) {
				if (getTargetType().equals(enterpriseOneTypes[i]))
					connectedInstances.add(INSTANCE_NAME);
				typeExpressions[i] = Query.value(enterpriseOneTypes[i]);
			}
		}
		
		try {
			Map agentEntries =
				Server
					.getServer()
					.queryNamesAcrossAgents(
						4,
						null,
						ObjectName.getInstance("jde:targetType=jdeAgent"),
						(typeExpressions != null
							? Query.in(
								Query.attr("targetType"),
								typeExpressions)
							: null));
			for (Iterator agents = agentEntries.keySet().iterator();
				agents.hasNext();
				) {
				MBeanServerConnection mbsc =
					(MBeanServerConnection) agents.next();
				for (Iterator i =
					((Set) agentEntries.get(mbsc)).iterator();
					i.hasNext();
					) {
					ObjectName objectName = (ObjectName) i.next();
					Object instanceName =
						mbsc.getAttribute(objectName, "instanceName");
					if ((instanceName != null)
						&& (instanceName instanceof String))
						connectedInstances.add(instanceName);
				}
			}
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Unable to determine all the connected managed instances.", t);
		}
		return connectedInstances;
	}

	/**
	 * Verify that a JAM has been associated with this Management Console and validate it's instance name.
	 */
	public boolean validateInstanceName(String instanceName) {
		boolean result = false;

		if (instanceName == null) {
			result = false;
		} else if (managedHomes == null) {
			result = false;
		} else {
			Iterator	d = managedHomes.keySet().iterator();
			loop:
			while (d.hasNext()) {
				String mantraName = (String)d.next();
				ManagedHome whichHome = (ManagedHome)managedHomes.get(mantraName);
				Set inhabitants = whichHome.getManagedInstances();
				for (Iterator i = inhabitants.iterator(); i.hasNext(); ) {
					String instName = i.next().toString();
					// Entries are stored as "instanceName:targetType", so the appended colon
					// prevents "abc" from matching "abcd:entserver".
					if (instName.startsWith(instanceName + ":")) {
						result = true;
						break loop;
					}
				}
			}
		}
		logger.log(Level.FINE, "Validating an instance exists with name '" + 
				instanceName + "' returns '" + 
				result + "'.");
		return result;
	}
	
	/**
	 * Return the managed home in which to find the specified instance
	 */
	public String[] findManagedHomeForInstance(String instanceName, String targetType) {
		String result[] = new String[0];
		if (managedHomes == null) {
			return result;
		} 
		String searchFor;
		// With no type given, the type is taken from the first home listing the instance. If none
		// is found, the search string ends in ":null" and nothing matches.
		if (targetType == null)
			targetType = getInstanceTargetType(instanceName);
		searchFor = instanceName + ":" + targetType;
		for (Iterator i = managedHomes.keySet().iterator(); i.hasNext(); ) {
			String mkey = (String)i.next();
			ManagedHome mh = (ManagedHome)managedHomes.get(mkey);
			if ((mh != null) && mh.getManagedInstances().contains(searchFor)) {
				result = new String[2];
				// Keys have the form "host:jdeHome", split at the first colon. For example,
				// "srv1:C:\jde" gives { "srv1", "C:\jde" }. A host name containing a colon would
				// split wrongly.
				result[0] = mkey.substring(0, mkey.indexOf(":"));
				result[1] = mkey.substring(mkey.indexOf(":") + 1);
				break;
			}
		}
		return result;
	}

	/**
	 * Registers a new managed home received through the notification mechanism.
	 */
	public void addManagedHome(String hostName, String jdeHome, MBeanServerConnection jamServer) {
		// Collect the managed instances on the remote machine.  For now
		// just use the existing mechanism.
		if ((hostName == null) || ("localhost".equals(hostName.toLowerCase()))) {
			/*
			 * In no case should localhost managed instances be registered.
			 */
			return;
		}
		ManagedHome mh = (ManagedHome)
			managedHomes.get(hostName + ":" + jdeHome);
		// Only the first sighting registers an MBean and persists the home. Later calls for the
		// same host and home only refresh its instances.
		if (null == mh) {
			mh = new ManagedHome(hostName, jdeHome);
			
			// Create and register an objectName for the managed home.
			Hashtable objectNameExt = new Hashtable();
			objectNameExt.put("hostName", hostName);
			objectNameExt.put("jdeHome", ObjectName.quote(jdeHome));
			Server.getServer().registerRuntimeMetric(mh, objectNameExt, "managed_home");		
			
			// Commit the new home to the local memory
			managedHomes.put(hostName + ":" + jdeHome, mh);

			// Store in the configuration
			mh.store(managementConsoleConfig);
		}
		
		// Send the refresh request to the remote home
		mh.updateManagedInstances(jamServer);
	}
	

	/**
	 * Removes a managed home from the persisted knowledge of the management console and removes it's object name.
	 * @param hostName
	 * @param jdeHome
	 */
	public void removeManagedHome(String hostName, String jdeHome) {
		// The in-memory entry is removed first. If the XML removal fails, the home reappears on
		// the next start.
		ManagedHome mh = (ManagedHome)
			managedHomes.remove(hostName + ":" + jdeHome);
		if (mh != null) {
			mh.remove(managementConsoleConfig);
			if (null != mh.getObjectName()) {
				try {
					Server.getServer().unregisterComponent(mh.getObjectName());
				} catch (Throwable t) {
				}
			}
			try {
				saveConfig();
			} catch (IOException ioe) {
			}
		}
	}
	
	/**
	 * Remote notifications are currently ignored.
	 */
	public void handleNotification(Notification notification, Object handback) {
	}

	/**
	 * Registers the managed target and returns its object name.
	 */
	public ObjectName preRegister(
		MBeanServer mBeanServer,
		ObjectName originalObjectName)
		throws Exception {
		// The object name chosen by the superclass is returned, not the name requested by the
		// caller.
		super.preRegister(mBeanServer, originalObjectName);
		return objectName;
	}
	
	/**
	 * Once registration is done, initialize the default configuration and the helper components.
	 */
	@SuppressWarnings("unchecked")
	public void postRegister(Boolean registrationDone) {
		if (registrationDone.booleanValue()) {
			// Nothing is initialised when registration failed. This leaves j2eeServer and the
			// manager names null.
			super.postRegister(registrationDone);		
			/* Initialize the default MBean configuration */
			try {
				Iterator i =
					mBeanServer
						.queryNames(
							ObjectName.getInstance(
								"jde:instanceName=home,targetType=mgmtconsole,metricType=config,*"),
									null)
									.iterator();
				while (i.hasNext()) {
					ObjectName o = (ObjectName) i.next();
					try {
						mBeanServer
							.invoke(
								o,
								"performDefaultConfig",
								new Object[] { null },
								new String[] { "java.lang.String" });
					} catch (Throwable t) {
					}
				}
			} catch (Throwable t) {
			}
			
			/* 
			 * Initialize the Collaboration Portal database access level properties without allowing 
			 * an exception operation to influence behavior.
			 */
			try {
				ObjectName collaborationPortalDatabaseAccessObjectName = 
					ObjectName.getInstance(
					"jde:instanceName=home,targetType=collabportal,metricName=jdbj_oracle,metricGroup=JDBJ Database Configuration," +
					"groupName=\"default\",metricType=config");
				String tnsnames = (String)mBeanServer.getAttribute(collaborationPortalDatabaseAccessObjectName, "tnsnames");
				if ((tnsnames == null) || (tnsnames.trim().length() == 0)) {
					mBeanServer.setAttribute(collaborationPortalDatabaseAccessObjectName, 
							new Attribute("tnsnames", (new File(configDir, "tnsnames.ora")).getAbsolutePath()));
					mBeanServer.setAttribute(collaborationPortalDatabaseAccessObjectName, new Attribute("content", ""));
				}
			} catch (Throwable t) {
			}
	
			/*
			 * Create a reference to the SCF user manager.  This will be added in the context 
			 * of the Management Console management portal instance, and thus it may be found
			 * under this particular instance's objectName.
			 */
			try {
				// The user manager is created through reflection with this console as its
				// constructor argument. If it fails, the server group and monitor managers after
				// it are skipped too, because they share this try block.
				Object scfUserManager = Class.forName("com.brivoza.mgmt.security.UserManager").
					getConstructor(ManagementConsole.class).
					newInstance(ManagementConsole.this);
				userManagerObjectName = ObjectName.getInstance(
						Server.getServer().registerRuntimeMetric(scfUserManager, 
								null, 
								"scf_user_manager"));
				serverGroupManagerObjectName = 
					Server.getServer().registerComponent(Class.forName("com.brivoza.mgmt.security.ServerGroupManager").newInstance(), 
						(ObjectName)null, "server_group_manager").getObjectName();
				logger.log(Level.FINE, "Successfully created the server group manager instance.");

				monitorManagerObjectName =
					Server.getServer().registerComponent(Class.forName("com.brivoza.mgmt.web.monitors.MonitorManager").newInstance(), 
							(ObjectName)null, "monitor_manager").getObjectName();
			} catch (Exception ue) {
				/*
				 * Just log the problem for the moment.
				 */
				logger.log(Level.SEVERE, "Failed to create the server group manager instance.", ue);
			}
			
			/*
			 *  Store the reference to the mbean registry as a special managed home.  This is done to be consistent 
			 *  with expectations and will simplify the UI greatly if it can be assumed that all managed instance
			 *  hosting agent are consistent.
			 */
			addManagedHome(E1Agent.getAgent().getHostName(),
					E1Agent.getAgent().getJdeHome(),
					E1Agent.getAgent().getManagementServerConnection());

			/*
			 *  Validate the existence of all pre-existing known homes within the node.  This is done without 
			 *  checking for the actual existence of the managed instance.  The managed instance will be verified
			 *  in time after startup.
			 */
			try {
				// Homes persisted earlier are re-registered without a live connection. Their
				// instance sets are taken from the XML in the ManagedHome constructor.
				NodeList nl = managementConsoleConfig.selectNodes("/*/managed-homes/managed-home");
				if (nl != null) {
					for (int i = 0; i < nl.getLength(); i++) {
						XMLElement e = (XMLElement)nl.item(i);
						addManagedHome(e.getAttribute("hostName"), e.getAttribute("jdeHome"), null);
					}
				}
			} catch (Throwable t) {
				/* IGNORE THE EXCEPTION ABOUT THE MANAGED HOMES VALIDATION.  */
			}
			
			/*
			 * Key properties for the database access bean.
			 */
			try {
				Hashtable dbAccessKeys = new Hashtable();
				dbAccessKeys.put("instanceName", INSTANCE_NAME);
				dbAccessKeys.put("targetType", targetType);
			} catch (Exception t) {
				logger.log(
					Level.WARNING,
					"Unable to register the database access bean;  no database access will be available.",
					t);
			}	
			
			/*
			 * Create references to the StandaloneOC4J instance.
			 */
			try {
				// The installer-supplied password takes priority. The user manager's stored
				// oc4jadmin password is only consulted when none was supplied.
				if (oc4jadminPassword == null) {
					String encryptedPassword = null;
					try {
						encryptedPassword = (String)
								mBeanServer.invoke(userManagerObjectName, 
										"getEncryptedPassword", new Object[] { "oc4jadmin" }, new String[] { java.lang.String.class.getName() });
					} catch (Throwable t) {
						
						 logger.info("Failed to retrieve oc4jadmin password: " +
									t.getMessage());
					}
					if (encryptedPassword != null) {
						oc4jadminPassword = E1Agent.decrypt(
								Base64.decodeBase64(encryptedPassword.getBytes()));
					}
				}
				
				// If no password was found, new String(null) throws a NullPointerException. It is
				// caught below, so no StandaloneOC4J is created and component changes then fail.
				j2eeServer = 
					new StandaloneOC4J("oc4j", 
							E1Agent.getAgent().getTargetsDirectory().getAbsolutePath() + File.separatorChar + "oc4j", 
							new String(oc4jadminPassword));
				j2eeServerObjectName = ObjectName.getInstance(Server.getServer().
						registerRuntimeMetric(j2eeServer, null, "StandaloneOC4J"));
			} catch (Exception e) {
				/*
				 * The interface could not be instantiated where expected.  Just log the exception.
				 */
				logger.log(Level.WARNING, "Unable to create the StandaloneOC4J object:", e);
			}
			
			/*
			 * Create a reference to the staged jdelog.properties file that will be uploaded when this managed target
			 * is configured.
			 */
			try {
				jdelogPropertiesManager = new JdelogPropertiesManager(instanceName, targetType, getConfigDir() + 
						File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
			} catch (Throwable t) {
				/*
				 * Just log a warning, do not actually impact the start of the application.
				 */
				logger.log(Level.WARNING, "Unable to create a jdelog.properties object for instance '" + 
						instanceName + "'.", t);
			}
			/*
			 * Register the log viewer favorites manager.  This will allow operators to set favorites
			 */
			try {
				// Only a malformed returned name is caught. Other registration exceptions
				// propagate out of postRegister.
				logViewerFavoritesManagerObjectName = 
					ObjectName.getInstance(Server.getServer().registerRuntimeMetric(
							new LogViewerFavoritesManager(ManagementConsole.this), 
							null, "favorites_manager"));
			} catch (MalformedObjectNameException mone) { }
		}
	}
	
	/**
	 * Unregister any necessary active state from the management console.
	 */
	@SuppressWarnings("unchecked")
	public void preDeregister() throws Exception {
		logger.log(Level.FINE, "Unregistering the management console target with the MBeanServer.");		
		
		/*
		 * If there was a requested component change, then store the component changed 
		 * event into the management console historical data.
		 * 
		 * This code is related to changeComponentWithUserName.
		 */
		if (persistedNewComponentName != null) {
			// This completes a component change started by changeComponentWithUserName, which may
			// not have reached its own save. componentName still holds the old name here, so the
			// history records old against new.
			logger.finer("Adding persisted information to the right place. New component '" + 
					persistedNewComponentName + "'");
			savePersistedProperty("componentName", persistedNewComponentName);
			
			XMLElement e = recordHistoricalEvent("changeComponent");
			e.setAttribute("oldComponent", componentName);
			e.setAttribute("newComponent", persistedNewComponentName);
			if (persistedUserName != null)
				e.setAttribute("userName", persistedUserName);
			saveHistoryDocument();
		}
		
		if ((j2eeServerObjectName != null) && mBeanServer.isRegistered(j2eeServerObjectName))
			Server.getServer().unregisterComponent(j2eeServerObjectName);
		j2eeServerObjectName = null;
		if (monitorManagerObjectName != null) {
			if (mBeanServer.isRegistered(monitorManagerObjectName))
				Server.getServer().unregisterComponent(monitorManagerObjectName);
		}
		monitorManagerObjectName = null;

		if (serverGroupManagerObjectName != null) {
			if (mBeanServer.isRegistered(serverGroupManagerObjectName))
				Server.getServer().unregisterComponent(serverGroupManagerObjectName);
		}
		serverGroupManagerObjectName = null;
		
		if (userManagerObjectName != null) {
			if (mBeanServer.isRegistered(userManagerObjectName))
				Server.getServer().unregisterComponent(userManagerObjectName);
		}
		userManagerObjectName = null;
		// Unlike the other helper names, this one is unregistered without an isRegistered check,
		// and the field is not cleared.
		if (logViewerFavoritesManagerObjectName != null)
			Server.getServer().unregisterComponent(logViewerFavoritesManagerObjectName);
		/*
		 * Unregister the managed homes and clear out the index that holds them.
		 */
		for (Iterator i = managedHomes.keySet().iterator(); i.hasNext(); ) {
			ManagedHome mh = (ManagedHome)managedHomes.get(i.next());
			if (mh.getObjectName() != null) {
				try {
					Server.getServer().unregisterComponent(mh.getObjectName());
				} catch (Throwable t) {
				}
			}
			// The iterator's remove is used so the map can be cleared while it is being traversed
			// without a ConcurrentModificationException.
			i.remove();
		}
		
		// Continue to deregister the super-object
		super.preDeregister();
	}
	
	/**
	 * Directly expose the management console config document.
	 * @return	An instance of the management console DOM in XML form.
	 */
	public XMLDocument getManagementConsoleConfig() {
		return managementConsoleConfig;
	}

	/**
	 * Validate the existence of the specified managed instance within 
	 * known managed homes.  This is done by iterating across the known  
	 * contents of the managed homes.
	 * @param instanceName
	 * @return The target type of the managed instance contained within a JAM, or
	 * null, if the specified instance could not be resolved or there could be no match found.
	 */
	public String getInstanceTargetType(String instanceName) {
		if (instanceName == null)
			return null;
		for (Iterator i = managedHomes.keySet().iterator(); i.hasNext(); ) {
			ManagedHome whichHome = (ManagedHome)managedHomes.get(i.next());
			Set mis = whichHome.getManagedInstances();
			for (Iterator j = mis.iterator(); j.hasNext(); ) {
				String misStr = (String)j.next();
				if (misStr.startsWith(instanceName + ":"))
					return misStr.substring(misStr.indexOf(":") + 1);
			}
		}
		return null;
	}

	/**
	 * Retrieves the welcome screen step.  Return 1 if the step is not 
	 * recorded.
	 * 
	 * @see #setWelcomeStep
	 * @return The current welcome step
	 */
	public int getWelcomeStep() {
		XMLElement rootElement = (XMLElement)
			getManagementConsoleConfig().getDocumentElement();
		if (!rootElement.hasAttribute("wizardStep"))
			return 1;
		try {
			// A non-numeric stored value falls back to step 1, the same as a missing one.
			return Integer.valueOf(rootElement.getAttribute("wizardStep")).
				intValue();
		} catch (Throwable t) {
			return 1;
		}
	}
	
	/**
	 * Store the welcome screen step
	 * @param step The step to be recorded as the wizard step.
	 * @throws IOException
	 * @see #getWelcomeStep()
	 */
	public void setWelcomeStep(int step) 
		throws IOException {
		XMLElement rootElement = (XMLElement)
			getManagementConsoleConfig().getDocumentElement();
		rootElement.setAttribute("wizardStep", 
				Integer.toString(step));
		saveConfig();
	}
	
	/**
	 * Restarts the management console by running the 'restartManagementConsole.bat'
	 * script, creating it first if necessary.
	 */
	public void restart() {
		E1Agent agent = E1Agent.getAgent();
		/*
		 * Ensure the 'restartManagementConsole.bat' file exists on the operating system
		 */
		File restart = new File(agent.getJdeHome() +
				File.separatorChar + "bin" +
				File.separatorChar + 
				"restartManagementConsole.bat");
		// The script is created only when missing. An existing script is run as is, even if its
		// content differs.
		if (!restart.exists()) {
			try {
				restart.createNewFile();
				FileWriter writer = new FileWriter(restart); 
				writer.write("@call stopManagementConsole.bat" + 
						System.getProperty("line.separator"));
				writer.write("@call startManagementConsole.bat" + 
						System.getProperty("line.separator"));
				writer.close();
			} catch (IOException ioe) {
				/*
				 * Just continue on, the main purpose of the operation 
				 * fails, but do not throw this exception up for later 
				 * handling.
				 */
			}
		}
		/*
		 * Just run this within the same context.
		 */
		try {
			// The script is launched without waiting, so it can stop this very process.
			Runtime.getRuntime().exec(restart.getAbsolutePath());
		} catch (Throwable t) {
		}
	}

	/**
	 * A managed home (host name and jdehome) known to the management console, 
	 * along with the managed instances it contains.
	 */
	public class ManagedHome implements MBeanRegistration {

		private String hostName = null;
		private String jdeHome = null;
		private int hostPort = 0;
		private ObjectName objectName = null;
		private Set managedInstances = new HashSet();
		
		/**
		 * The instance set is seeded from the persisted XML. When a persisted entry matches,
		 * monitors start and no live query is made.
		 */
		public ManagedHome(String hostName, String jdeHome) {
			if ((hostName == null) || (jdeHome == null)) {
				throw new NullPointerException("The host name and jdehome must not be null.");
			}
			this.hostName = hostName;
			this.jdeHome = jdeHome;
			logger.log(Level.FINER, "Loading the persisted state for the managed home '" +
					hostName + ":" + jdeHome + "' from the management console's peristed knowledge.");
			try {
				// Retrieve it from the management console document so that it can be loaded internally.
				NodeList nl = managementConsoleConfig.selectNodes("/*/managed-homes/managed-home");
				if ((nl != null) && (nl.getLength() != 0)) {
					for (int i = 0; i < nl.getLength(); i++) {
						XMLElement e = (XMLElement)nl.item(i);
						if (hostName.equals(e.getAttribute("hostName")) &&
								jdeHome.equals(e.getAttribute("jdeHome"))) {
								for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
									if ((n.getNodeType() == Node.ELEMENT_NODE) &&
											("instance".equals(n.getNodeName()))) {
										XMLElement e1 = (XMLElement)n;
										managedInstances.add(e1.getAttribute("instanceName")  + ":" +
												e1.getAttribute("targetType"));
									}
								}
							// Monitors start only if the monitor manager was created. Otherwise
							// each invoke fails and is logged per instance.
							startMonitors();
							return;
						}
					}
				} else {
					/* No managed homes are stored in the document, so there is nothing else to do. */
					return;
				}
			} catch (Throwable t) {
				logger.log(Level.WARNING, 
						"Unable to remove the managed home '" + 
						hostName + ":" + jdeHome +
						"' from the management console's knowledge, it will still appear in the toplogy.",
						t);
			}
			// This is reached only when homes exist in the XML but none matches this one, or when
			// loading threw. A live query across agents is then attempted.
			updateManagedInstances();
		}
		
		/**
		 * @return Returns the hostName.
		 */
		public String getHostName() {
			return hostName;
		}
		/**
		 * @return Returns the hostPort.
		 */
		public int getHostPort() {
			return hostPort;
		}
		/**
		 * @return Returns the jdeHome.
		 */
		public String getJdeHome() {
			return jdeHome;
		}
	
		/**
		 * Reads the latest set of managed instances via the specified jam OS, but only
		 * store the object if it's contents differ from those already found in the system.
		 * @param jamOS	The connection used to query on attribute to update the managed instances.
		 * @return	The number of managed instances within the local cache, or -1 if they could not be determined.
		 */
		@SuppressWarnings("unchecked")
		public int updateManagedInstances(MBeanServerConnection jamOS) {
			long time = System.currentTimeMillis();
			logger.log(Level.FINER, 
					"Determinging the managed instances contained within the managed home {0} " +
					"on host {1}", new Object[] { jdeHome, hostName } );
			try {
				Set installedMIs = 
					(Set) jamOS.getAttribute(
							ObjectName.getInstance("jde:targetType=ManagedTargets"), "managedInstances");
				for (Iterator i = installedMIs.iterator(); i.hasNext(); ) {
					String instance = i.next().toString();
					logger.log(Level.FINER, 
							"The managed home {0} on host {1} contains the managed instance {2}",
							new Object[] { jdeHome, hostName, instance } );
				}
				// Storing and restarting monitors happen only on change, so repeated refreshes
				// with the same set cause no disk writes.
				if (!installedMIs.equals(managedInstances)) {
					logger.log(Level.FINER, 
							"The managed home {0} on host {1} contains a different set of " +
							"managed instances than the last the the agent was querying;  " +
							"the managed instances will be stored for offline use.",  new Object[] { jdeHome, hostName } );
					/* 
					 * Commit the installed managed instances in this particular managed home to active storage.
					 */
					managedInstances = installedMIs;
					store(managementConsoleConfig);
					startMonitors();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, 
						"Unable to determine the managed instances contained within the managed home {0} " +
						"on host {1};  An exception occurred.  The managed home will be requeried during it's next heartbeat.",  
						new Object[] { jdeHome, hostName });
				return -1;
			} finally {
				logger.log(Level.FINER, 
						"Determining the managed instances in managed home {0} on host {1} took " +
						"{2,number,integer} milliseconds to perform", new Object[] { jdeHome, hostName, new Long(System.currentTimeMillis() - time) });
			}
			// After a successful query, this count reflects the remote set whether or not it
			// changed.
			return managedInstances.size();
		}

		/**
		 * Use this method to force the set of managed instances stored within the 
		 * cache to be refreshed;  the update is only stored if the contents differ from 
		 * those already found in the system.
		 * @return	The number of managed instances within the local cache, or -1 if they could not be determined.
		 */
		@SuppressWarnings("unchecked")
		public int updateManagedInstances() {
			try {
				Map jamSubset = 
					Server.getServer().queryNamesAcrossAgents(
							3,
							null, 
							ObjectName.getInstance("jde:targetType=jdeAgent"), 
							Query.and(
									Query.eq(
											Query.attr("jdeHome"),
											Query.value(jdeHome)
											),
											Query.eq(
													Query.attr("hostName"),
													Query.value(hostName)
													)
											));
				if ((jamSubset == null) || (jamSubset.isEmpty()))
					return -1;
				/* 
				 * The agents subset is built.  Retrieve the first entry and query on
				 * it's content.
				 */
				MBeanServerConnection jamOS = 
					(MBeanServerConnection)jamSubset.keySet().iterator().next();
				return updateManagedInstances(jamOS);
			} catch (Exception e) {

				logger.log(Level.INFO, "Unable to determine the managed instances for host '" +
						hostName + "', jdehome '" +
						jdeHome + "'.  The managed  home will be queried at a later time.");
				return -1;
			}
		}
		
		/**
		 * Provide access to the managed instances contained within managed
		 * homes on the local system.  Internally this is stored as a set of
		 * String objects, each built with the format instancename:targettype.
		 */
		public Set getManagedInstances() {
			return managedInstances;
		}
		
		/**
		 * Write out the current state of the managed home under the appropriate area of the
		 * root node in the XML configuration document.
		 * @param managementConsoleConfig
		 */
		private synchronized void store(XMLDocument managementConsoleConfig)
		{
			logger.log(Level.FINER, 
					"Storing the managed home details for '" + 
					hostName + "' in jdehome '" +
					jdeHome + "'.");
			try {
				XMLElement e;
				e =
					(XMLElement)
						managementConsoleConfig.selectSingleNode("/*/managed-homes");
				if (e == null) {
					e =
						(XMLElement) 
						managementConsoleConfig.getDocumentElement()
							.appendChild(managementConsoleConfig.createElement("managed-homes"));
				}
				Node n = e.getFirstChild();
				/* Search for the existing entry */
				while ((n != null) &&
					((n.getNodeType() != Node.ELEMENT_NODE) ||
					!("managed-home".equals(n.getNodeName())) ||
					!(hostName.equals(((XMLElement)n).getAttribute("hostName"))) ||
					!(jdeHome.equals(((XMLElement)n).getAttribute("jdeHome")))))
					{
					n = n.getNextSibling();
				}
				if (n == null) {
					n = e.appendChild(managementConsoleConfig.createElement("managed-home"));
					((XMLElement)n).setAttribute("hostName", hostName);
					((XMLElement)n).setAttribute("jdeHome", jdeHome);
				}
				/* Erase all of the child elements */
				while (n.hasChildNodes()) {
					n.removeChild(n.getLastChild());
				}
				/* Rebuild the managed instances */
				for (Iterator i = managedInstances.iterator(); i.hasNext(); ) {
					String instanceStr = (String)i.next();
					XMLElement instance =
						(XMLElement) n.appendChild(
								managementConsoleConfig.createElement("instance"));
					// Each entry is split at its first colon. For example, "e1ent:entserver" gives
					// instanceName "e1ent" and targetType "entserver".
					instance.setAttribute("instanceName", instanceStr.substring(
							0, instanceStr.indexOf(":")));
					instance.setAttribute("targetType", instanceStr.substring(
							instanceStr.indexOf(":") + 1));
				}
				try {
					// Every store rewrites the whole console file. A save failure is only logged,
					// leaving the document changed in memory.
					ManagementConsole.this.saveConfig();
				} catch (IOException ioe) {
					logger.warning("Failed to save management-console.xml file: " +
							ioe.getMessage());
				}
			} catch (Throwable t) {
				logger.log(Level.WARNING, 
						"Unable to persist the managed home '" + 
						hostName + ":" + jdeHome +
						"', the managed home will not be remembered if the managed agent goes offline.", t);				
			}
		}
		/**
		 * Removes information about this managed home from the management console's persisted knowledge.
		 * @param managementConsoleConfig
		 */
		private synchronized void remove(XMLDocument managementConsoleConfig) {
			logger.log(Level.FINER, 
					"Removing the managed home '" +
					hostName + ":" + jdeHome +
					"' from the management console's peristed knowledge.");
			try {
				// Find the managed home entry in the management console document.
				NodeList nl = managementConsoleConfig.selectNodes("/*/managed-homes/managed-home");
				if ((nl != null) && (nl.getLength() != 0)) {
					for (int i = 0; i < nl.getLength(); i++) {
						XMLElement e = (XMLElement)nl.item(i);
						if (hostName.equals(e.getAttribute("hostName")) &&
								jdeHome.equals(e.getAttribute("jdeHome"))) {
							// Only the first matching element is removed. Duplicates, if any,
							// remain in the document.
							e.getParentNode().removeChild(e);
							return;
						}
					}
					return;
				}
				/* Nothing else to do, the home is not defined in the document. */
			} catch (Throwable t) {
				logger.log(Level.WARNING, 
						"Unable to remove the managed home '" + 
						hostName + ":" + jdeHome +
						"' from the management console's knowledge, it will still appear in the toplogy.",
						t);
			}
		}

		public ObjectName getObjectName() {
			return objectName;
		}

		public ObjectName preRegister(
			MBeanServer mbeanServer,
			ObjectName objectName) {
			// The name is captured on registration so it can be used to unregister later.
			// postDeregister clears it.
			this.objectName = objectName;
			return objectName;
		}

		public void postRegister(Boolean registrationDone) {
		}

		public void preDeregister() {
		}

		public void postDeregister() {
			objectName = null;
		}
		
		/**
		 * Start up the resource monitor for every enterprise server instance in this home.
		 */
		private void startMonitors() {
			for (Iterator i = managedInstances.iterator(); i.hasNext();) {
				String nextInstance = i.next().toString();
				String instanceName = nextInstance.substring(
						0, nextInstance.indexOf(":"));				
				// Only instances whose type after the colon is exactly "entserver" get a resource
				// monitor.
				if ("entserver".equals(nextInstance.substring(
						nextInstance.indexOf(":") + 1))) {
					try {
						mBeanServer.invoke(monitorManagerObjectName, 
								"loadMonitor", new Object[] { instanceName, "entresources_monitor" },
								new String[] { String.class.getName(), String.class.getName() });	
					} catch (Exception e) { 
						logger.log(Level.WARNING, 
								"Unable to start resource monitor for instance " +
								instanceName + ": ", 
								e);
					}
				}
			}
		}
	}

}
