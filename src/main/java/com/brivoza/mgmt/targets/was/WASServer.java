/*
 * Base class for a managed WebSphere installation registered as a JMX MBean. The constructor
 * checks that wasHome is a directory, that no other managed target of the same type uses it, and
 * that the agent's user owns it, then creates the config directory. After registration,
 * postRegister starts a timer whose notification reaches handleNotification once a minute and
 * calls discover(), which subclasses override to fill profileMap. That map, from profile name to
 * WASProfile, is also walked by uninstall, reloadLogFiles and preDeregister, and preDeregister
 * stops the timer before unregistering the profiles.
 */
package com.brivoza.mgmt.targets.was;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.ManagedTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.timer.Timer;

public abstract class WASServer extends ManagedTarget implements MBeanRegistration, NotificationListener {

	private static Logger logger = Logger.getLogger(WASServer.class.getName());

	//WAS install location
	protected String wasHome = null;

	protected String targetType = null;

	protected String version = null;

	// key = profile name, value = WASProfile instance
	Map profileMap = new Hashtable();

	Timer timer = null;

	/**
	 * Holds one of the three JARSTATUS values below; subclasses set it while checking jars, and
	 * WAS7 discovery proceeds only on JARSTATUS_JARS_FOUND.
	 */
	protected int wasJarStatus;

        public static final int JARSTATUS_JARS_FOUND = 0;

        public static final int JARSTATUS_JARS_NEEDED = 1;

        public static final int JARSTATUS_RESTART_NEEDED = 2;

	protected String[] wasJars = null;

	protected String[] wasOs400Jars = null;

	public WASServer(String targetType, String instanceName, String wasHome) throws Exception {

		super(targetType, instanceName);
		// targetType and wasHome are set before isInstallPathUnique runs, since its query and
		// comparison read both.
		this.targetType = targetType;
		this.wasHome = wasHome;
		File wasDir = new File(wasHome);
        
		if (wasDir.exists() && wasDir.isDirectory()) {
			//Make sure this was location doesnt already exist as another managed was

			if (!isInstallPathUnique()) {
				String message = "The specified install location '" + wasHome +
				"' is already associated with a WAS instance in this Management Agent.";
				logger.log(Level.WARNING, message);
				throw new Exception(message);
			} else {
				File configDir = new File(scfTargetDir, "config");
				if (!configDir.exists()) {
					configDir.mkdirs();
				}

				this.configDir = configDir.getAbsolutePath();
			}

			// runtime validations
			// need to make sure the user running the agent actually owns the
			// install dir for was

			String wasHomeOwner = E1AgentUtils.getFileOwner(wasDir);
			String runningUser = System.getProperty("user.name");

			// A null owner skips this check, so only a known owner that differs from user.name
			// rejects the installation.
			if (wasHomeOwner != null && !wasHomeOwner.equals(runningUser)) {
				String message = "Unable to instantiate the WebSphere instance:  the user running the Server Manager agent does not own the WebSphere installation. The user running the agent is '" 
					+ runningUser + "', the WebSphere file owner is '" + wasHomeOwner + "'";
				logger.warning(message);
				throw new Exception(message);
			}
			
		} else {
			String message = "The specified wasHome '"
					+ wasHome + "' is not a valid directory.";
			logger.log(Level.WARNING, message);
			throw new Exception(message);
		}
	}
	
	public String getScriptExtension() {
		String scriptExtension = "";
		
		String platform = E1Agent.getAgent().getPlatform();
		
		// windows gives .bat, os400 no extension, and every other platform .sh.
		if ("windows".equals(platform)) {
			scriptExtension = ".bat";
		} else if ("os400".equals(platform)) {
			scriptExtension = "";
		} else {
			scriptExtension = ".sh";
		}
		
		return scriptExtension;
	}
	
	public void discover() {
	}

	public void start(String s) {

	}

	public void stop(String s) {

	}

	public void performDefaultConfig(String s) {

	}

	/**
	 * Reports running whatever the installation's actual state.
	 */
	public int getState() {

		return STATE_RUNNING;
	}

	public boolean update() {
		return false;
	}

	public boolean install() {
		return true;
	}
	
	public synchronized boolean uninstall() throws Exception {
		
		boolean success = true;
		List deployments = new ArrayList();
		
		Set allServers = new HashSet();
		
		for (Iterator it = profileMap.keySet().iterator(); it.hasNext(); ) {
			WASProfile profile = (WASProfile) profileMap.get(it.next());
			// Gathers the server ObjectNames of every profile; the set keeps each name once even
			// when profiles share it.
			for (Iterator servers = profile.wasJ2EEServers.keySet().iterator(); servers.hasNext(); ) {
				allServers.add(profile.wasJ2EEServers.get(servers.next()));
			}
		}
		
		for (Iterator it = allServers.iterator(); it.hasNext(); ) {
			ObjectName servername = (ObjectName) it.next();
			// Finds jde-domain MBeans whose j2eeServer attribute equals the server name's string
			// form.
			Set s = mBeanServer.queryNames(
					ObjectName.getInstance("jde:*"), 
					Query.eq(
						Query.attr("j2eeServer"),
						Query.value(servername.toString())
					)
				);
			for (Iterator iSet = s.iterator(); iSet.hasNext(); ) 
			{
				ObjectName on = (ObjectName) iSet.next();
				// Only names with exactly the two keys targetType and instanceName count as
				// dependent instances; jde:targetType=x,instanceName=y is kept, while a name with
				// a third key is skipped.
				if ((on.getKeyPropertyList().size() != 2) || (on.getKeyProperty("targetType") == null) ||
						(on.getKeyProperty("instanceName") == null)) 
				{
					continue;
				}
				
				deployments.add(on.getKeyProperty("instanceName"));
			}
		}
		
		// Uninstall goes ahead only when no instance depends on these servers; otherwise the
		// exception lists their instance names.
		if (deployments.isEmpty()) {
			logger.log(Level.INFO, "Uninstalling the WAS instance '" + this.instanceName + "'.");
		} else {
			String message = "Unable to delete the WAS instance '" + this.instanceName +
			  "';  the application server installation is used by the folowing instance(s): " + deployments.toString();
			logger.log(Level.WARNING, message);
			throw new Exception(message);
		}
		
		return success;
	}
	
	public void reloadLogFiles() {
		
		for (Iterator it = profileMap.keySet().iterator(); it.hasNext(); ) 
		{
			WASProfile profMbean = (WASProfile) profileMap.get(it.next());
			profMbean.reloadLogFiles();
		}
	}

	/**
	 * Overridden in order to kick off discovery.  MBeanRegistration method.
	 */
	public void postRegister(Boolean registrationDone) {

		super.postRegister(registrationDone);
		if (registrationDone) {
			// The first discovery notification fires at once, then every 60000 ms.
			timer = new Timer();
			timer.addNotification("was.timer.discover", "", null, new Date(), 60000);
			timer.addNotificationListener(this, null, null);
			timer.start();
		}
	}

	public void preDeregister() throws Exception {
		
		logger.log(Level.FINE, "pre-deregistering the mbean for websphere instance '" + this.instanceName + "'.");
		// Stopping the timer first keeps discover() from running while the profiles below are
		// unregistered.
		if (timer != null) {
			logger.log(Level.FINE, "stopping the discovery timer for websphere instance '" + this.instanceName + "'.");
			timer.stop();
			timer.removeNotificationListener(this);
			timer.removeAllNotifications();
			timer = null;
		}
		
		logger.log(Level.FINE, "unregistering any profiles for the websphere instance '" + this.instanceName + "'.");
		for (Iterator it = profileMap.keySet().iterator(); it.hasNext(); ) {
			Server.getServer().unregisterComponent(((WASProfile)profileMap.get(it.next())).getObjectName());
		}
		
		super.preDeregister();
	}

	public void handleNotification(Notification notification, Object handback)
	{

		// Notifications of any other type are ignored.
		if ("was.timer.discover".equals(notification.getType())) {
			discover();
		}
	}

	protected boolean isInstallPathUnique() {

		MBeanServerConnection smconnection = Server.getServer().getMBeanServer();
		try {
			// Looks for targets of the same type whose modelerType starts with
			// com.brivoza.mgmt.targets.
			Set s = smconnection.queryNames(
					ObjectName.getInstance("jde:targetType=" + this.targetType + ",*"),
					Query.initialSubString(
							Query.attr("modelerType"),
							Query.value("com.brivoza.mgmt.targets")
					)
			);

			Iterator iSet = s.iterator();

			while (iSet.hasNext()) {
				ObjectName on = (ObjectName) iSet.next();
				if (on == null) {
					continue;
				}
				if (on.getKeyPropertyList().size() != 2) {
					continue;
				} else if ((on.getKeyProperty("instanceName") == null)) {
					continue;
				}
				// wasHome is compared as a plain string, so /opt/was and /opt/was/ count as
				// different locations.
				String wash = (String) smconnection.getAttribute(on, "wasHome");
				if (wash.equals(this.wasHome)) {
					//found a match
					return false;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught an unhandled exception while querying managed instances.", e);
			// A failed query is logged and treated as unique, so construction continues.
			return true;
		}

		return true;
	}
	public int getWasJarStatus() {
		return wasJarStatus;
	}

	public void setWasJarStatus(int wasJarStatus) {
		this.wasJarStatus = wasJarStatus;
	}
	
	public void setWasHome(String home) {
		this.wasHome = home;
	}
	
	public String getWasHome() {
		return this.wasHome;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getVersion() {
		return this.version;
	}
}
