/*
 * Manages one WebLogic 10.3 install as a registered management bean, keeps the set of WebLogic
 * domains in step with a properties file, and builds the command lines and WLST scripts that other
 * code runs against that install. After registration a JMX timer fires every minute and calls
 * discover, which reads the domains file, registers an OWLDomain component for each new entry,
 * re-runs discovery on known ones and unregisters entries that have vanished. Admin credentials
 * come in two pairs: the current user and password, and the last pair that passed validation;
 * every generated connect command uses the validated pair. The wlst* builders return script text,
 * usually wrapped as connect, body, disconnect, and are meant to be appended to the list from
 * getWlstCmdStart and run as a separate Java process.
 */
package com.brivoza.mgmt.targets.owl;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.MBeanRegistration;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.timer.Timer;

public class OWL1031 extends OWLServer implements MBeanRegistration,
		NotificationListener {
	// table of domains discovered (WebLogic Domains)
	protected Map<String, OWLDomain> owlDomains = new Hashtable<String, OWLDomain>();

	private static final Logger logger = Logger.getLogger(OWL1031.class
			.getName());
	private static final String versionRegex = "10\\.3\\..*(\\..$)?";
	/**
	 * Bare file names for the WLST user config and key files; the constructor resolves both
	 * against getConfigDir(), and wlstConnect recreates them when either one is missing.
	 */
	private static final String owlConfigFilename = "owlConfig.secure";
	private static final String owlKeyFilename = "owlKey.secure";;

	private File owlConfigFile = null;
	private File owlKeyFile = null;

	/**
	 * Current credentials as last set; adminUser can be changed through setAdminUser without any
	 * check, so these may not yet have passed validation.
	 */
	protected String adminUser = null;
	protected String adminPassword = null;

	// holding the last know valid domain user and password
	protected String validAdminUser = null;
	/**
	 * validAdminUser and validAdminPassword hold the last pair that validated; every connect,
	 * nmConnect and startServer script reads these, and setAdminPassword restores the current pair
	 * from them when a change fails.
	 */
	protected String validAdminPassword = null;
	protected String deployerURI = null;

	// discovery timer
	protected final String timerNotification = OWL1031.class.getName()
			+ ".timer";

	Map registeredHttpServers = new HashMap();

	/**
	 * Name under which the discovery timer is registered, set in postRegister from the id returned
	 * by the server.
	 */
	protected ObjectName timerObjectName = null;
	protected Timer timer = null;

	private String clusterDeployerURI = null;
	private String clusterServiceURL = null;
	/**
	 * Ordered list of admin URLs; userPwdValidation tries them in this order and returns the first
	 * that accepts the credentials, and addAdminUrl appends to it without duplicates.
	 */
	private String[] adminURLs = null;

	private URLClassLoader owlClassLoader = null;

	private Hashtable owlHashTable = null;
	private String owlWeblogicJar = null;
	/**
	 * Set once in the constructor and replaced with a fresh list on every getWlstCmdStart call.
	 */
	private ArrayList wlstCmdStart = null;
	private String agentJar = null;

	/**
	 * Construct a new OWLServer
	 */
	public OWL1031(String owlId, String owlRoot, String adminId, String adminPwd)
			throws Exception {
		// tell superclass our type, id, and impl home
		super("owl_1031", owlId, owlRoot);

		// ensure we support the version of owl found in owlRoot
		if (!Pattern.matches("10\\.3\\..*(\\..$)?", version)) {
			String message = "Unable to create an managed bean for the OWL instance '"
					+ owlId
					+ "' in '"
					+ owlRoot
					+ "'; "
					+ " the version '"
					+ version
					+ "' is invalid.";
			logger.log(Level.WARNING, message);
			// Throwing here stops the bean from being built at all, so no unsupported install is
			// ever registered.
			throw new SCFException(10001L, message);
		} else {
			logger.config("The managed instance '" + owlId + "' in '" + owlRoot
					+ "' is running version '" + version
					+ "' of Oracle WebLogic Server.");
		}

		// Both pairs start equal, so until the password is changed the constructor arguments count
		// as the validated credentials.
		adminUser = adminId;
		adminPassword = adminPwd;
		validAdminUser = adminId;
		validAdminPassword = adminPwd;

		description = "Oracle WebLogic Server 11g";
		// weblogic.jar is expected at <wlServerDir>/server/lib/weblogic.jar; every WLST and
		// deployer command line puts it on the classpath, so its absence is fatal here rather than
		// at first use.
		owlWeblogicJar = wlServerDir + File.separatorChar + "server"
				+ File.separatorChar + "lib" + File.separatorChar
				+ "weblogic.jar";

		// insure that we can find weblogic.jar
		File f = new File(owlWeblogicJar);
		if (!f.exists()) {
			String message = "Unable to create an managed bean for the OWL instance '"
					+ getInstanceName()
					+ "' in install home '"
					+ getInstallPath()
					+ "'; "
					+ " the weblogic.jar could not be found in the location  '"
					+ owlWeblogicJar + "'.";
			logger.log(Level.WARNING, message);
			throw new SCFException(80003L, message);
		}

		// The agent jar is needed on the WLST classpath alongside weblogic.jar, since it holds the
		// OWLEmbWlst main class.
		agentJar = E1Agent.getAgent().getJdeHome() + File.separatorChar
				+ "lib" + File.separatorChar + "ManagementAgent_JAR.jar";
		// This initial list lacks the 64-bit flags and the key-file confirmation property; callers
		// get the full list from getWlstCmdStart, which overwrites this field.
		this.wlstCmdStart = new ArrayList();
		wlstCmdStart.add(javaHomeSun + File.separatorChar + "bin"
				+ File.separatorChar + "java");
		wlstCmdStart.add("-classpath");
		wlstCmdStart.add(owlWeblogicJar + File.pathSeparatorChar + agentJar);
		wlstCmdStart.add("com.brivoza.mgmt.targets.owl.utils.OWLEmbWlst");

		// Both files live in the instance's config directory; deleting either one forces
		// wlstConnect to regenerate the pair.
		this.owlConfigFile = new File(getConfigDir(), owlConfigFilename);
		this.owlKeyFile = new File(getConfigDir(), owlKeyFilename);

	} // end of constructor

	/**
	 * Only when registration succeeded does it build a JMX Timer, register it as a runtime metric
	 * tagged with instanceName and targetType, schedule a discover notification every 60000 ms
	 * starting now, subscribe this bean, run one discovery immediately and start the timer.
	 */
	public void postRegister(Boolean registrationDone) {

		super.postRegister(registrationDone);

		logger.finest("OWL1031: Registration Done: '"
				+ registrationDone.booleanValue() + "'");

		// check if registered
		if (registrationDone.booleanValue() == true) {
			// add monitoring timer
			try {
				// configure the timer
				this.timer = new javax.management.timer.Timer();
				// With past notifications off, a timer start after the first scheduled time fires
				// from the next period on instead of replaying missed ones.
				timer.setSendPastNotifications(false);
				Hashtable ht = new Hashtable();
				ht.put("instanceName", instanceName);
				ht.put("targetType", targetType);

				// register the timer
				String timerId = Server.getServer().registerRuntimeMetric(
						timer, ht, "timer");
				// The registration call returns the timer's id as a string, which is parsed back
				// into an ObjectName.
				this.timerObjectName = ObjectName.getInstance(timerId);

				// add periodic discover
				timer.addNotification(timerNotification + ".discover", null,
						null, new java.util.Date(), 60000L);

				// add account for this listener, now or later
				timer.addNotificationListener(this, null, null);

				// The first discovery runs synchronously here, so domains are registered before
				// the first periodic tick 60 seconds later.
				discover();

			} catch (Throwable t) {
			}
			// The timer is started outside the try, so it also runs when setup above threw part
			// way through.
			timer.start();

		}
	}

	/**
	 * Tear-down order: stop the timer and drop this listener first so no discover call can run
	 * while domain components are unregistered, then unregister each domain, then let the
	 * superclass deregister.
	 */
	public void preDeregister() throws Exception {

		logger.log(Level.FINE,
				"pre-deregistering the mbean for webLogic instance '"
						+ instanceName + "'.");

		// unregister any subscribers
		if (timer != null) {

			logger.log(Level.FINE,
					"stopping the discovery timer for webLogic instance '"
							+ instanceName + "'.");
			// Stopping before removing the listener keeps a pending tick from calling discover
			// during tear-down.
			timer.stop();
			timer.removeNotificationListener(this);
			timer.removeAllNotifications();
			timer = null;
		}

		// deregister domains
		logger.log(Level.FINE,
				"unregistering any profiles for the websphere instance '"
						+ instanceName + "'.");
		// The keys are copied into an array first so the loop works on a snapshot of the map.
		Object objs[] = this.owlDomains.keySet().toArray();

		for (int i = 0; i < objs.length; i++) {
			// unregister
			Server.getServer().unregisterComponent(
					this.owlDomains.get(objs[i])
							.getObjectName());
		}
		// The owlDomains map itself is not cleared here; only the components are unregistered.
		super.preDeregister();
	}

	public void postDeregister() {
	}

	/**
	 * Reads the domains properties file, where each key is a domain name and each value its path,
	 * and reconciles owlDomains with it in two passes: add or refresh every listed domain, then
	 * remove every known domain not listed this time. It does nothing when the domains file is
	 * disabled or missing.
	 */
	public void discover() {

		// get the config for the list of domains
		if (owlDomainsFileEnabled == true) {

			// verify file exists
			File file = new File(this.owlDomainsFile);
			boolean rc = file.exists();
			// When the file exists but cannot be read, props stays empty, so the removal pass
			// below unregisters every known domain.
			if (file != null && rc == true) {

				Properties props = new Properties();

				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					props.load(in);
				} catch (IOException e) {
					logger.info("Cannot read '" + this.owlDomainsFile + "'.");
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}

				// get enumeration
				Enumeration enumer = props.propertyNames();

				// create table of servers found
				Map discoveredServers = new Hashtable();

				// working with the enumeration
				while (enumer.hasMoreElements()) {
					// Property names come from a Properties load, so each key is a String and the
					// cast holds.
					String owlDomain = (String) enumer.nextElement();
					String owlPath = props.getProperty(owlDomain);

					// A domain named "DefaultDomain", in any letter case, is skipped and never
					// registered; since it is not added to discoveredServers it is also removed if
					// somehow present.
					if (!owlDomain.equalsIgnoreCase("DefaultDomain")) {
						// add to table of servers found
						try {
							// The name is recorded as found before registration, so a domain whose
							// registration fails is not removed below and is simply retried on the
							// next tick.
							discoveredServers.put(owlDomain, owlPath);

							// check if this is new
							if (this.owlDomains.containsKey(owlDomain) == false) {
								// create
								try {

									// set up the representation of the
									// domain
									OWLDomain ws = new OWLDomain(this,
											owlDomain, owlPath);

									// A null ObjectName lets the server pick the name; the domain
									// bean's own getObjectName is used later to unregister it.
									Server.getServer()
											.registerComponent(ws,
													(ObjectName) null, "owl1031_domain");

									// put it in the map
									this.owlDomains.put(owlDomain, ws);

								} catch (Throwable t) {

									logger.log(Level.WARNING,
											"Error registering WebLogic domain '"
													+ owlDomain + "'.");
								}

							} else {
								// go and discover more
								this.owlDomains
										.get(owlDomain).discover();
							}
						} catch (Throwable t) {

							logger.log(Level.WARNING,
									"Error putting '" + owlDomain
											+ "' into WebLogic domain list.");
						}
					}
				}
				// remove not-found servers

				for (Enumeration keysEnum = ((Hashtable) this.owlDomains).keys(); keysEnum
						.hasMoreElements();) {
					// The removal pass walks owlDomains through Hashtable.keys(), which needs the
					// field to stay a Hashtable; an entry is unregistered and dropped when this
					// run's file no longer lists it, e.g. a domain deleted from the file
					// disappears within one 60-second tick.
					Object key = keysEnum.nextElement();

					// check this key has been found
					if (discoveredServers.containsKey(key) == false) {
						// yes- remove

						// get bean
						OWLDomain ws = this.owlDomains
								.get(key);

						// unregister
						Server.getServer().unregisterComponent(
								ws.getObjectName());
						// The map entry is removed after the unregister call, so a throw from
						// unregister leaves the entry in place for the next pass.
						this.owlDomains.remove(key);

					}
				}

			} else {

				// domains file not found
				logger.info("Cannot find '" + this.owlDomainsFile + "'.");
			}
		} else {
			logger.info("Domains file is disabled in nodemanager.properties.");
		}

	}

	/**
	 * Returns an empty string regardless of setClusterDeployerURI; the stored value is read
	 * through get_clusterDeployerURI.
	 */
	public String getClusterDeployerURI() {

		return "";
	}

	/**
	 * A null mBeanServer means the bean is not registered, so there is nothing to refresh;
	 * otherwise the instance logs are reloaded first and then each discovered domain's logs.
	 */
	public void reloadLogFiles() {

		if (this.mBeanServer == null) {
			return;
		}

		// refresh
		super.reloadLogFiles();
		Iterator i = this.owlDomains.keySet().iterator();

		while (i.hasNext()) {
			String domainName = (String) i.next();
			this.owlDomains.get(domainName)
					.reloadLogFiles();

		}
	}

	/**
	 * Runs a separate WLST process whose script connects with the validated pair, stores them into
	 * the config and key files, and disconnects. It returns true only when stdout contains
	 * "Creating new key" and stderr is empty; the exit code is only logged.
	 */
	protected boolean createWlstSecureFiles(String owlUrl) {
		logger.finer("Attempting to create secure files for WLST use. Config '"
				+ this.owlConfigFile.getAbsolutePath() + "' and Key '"
				+ this.owlKeyFile.getAbsolutePath() + "'");

		// getWlstCmdStart returns a new list each time, so appending the script here does not
		// change any other caller's command line.
		ArrayList cl = getWlstCmdStart();
		cl.add(wlstStoreUserConfig(this.owlConfigFile.getAbsolutePath(),
				this.owlKeyFile.getAbsolutePath(), false, owlUrl));
		E1AgentUtils.CommandLineReader clr = E1AgentUtils.CommandLineReader.getWlstInstance(
				(String[]) cl.toArray(new String[cl.size()]), null, null);
		String stdout = clr.getStdout();
		String stderr = clr.getStderr();
		// The "Creating new key" text is what the run prints when it writes a fresh key, and the
		// confirmKeyfileCreation property in getWlstCmdStart lets that happen without a prompt.
		if (stdout.indexOf("Creating new key") != -1) {
			if (clr.getStderr().length() == 0) {

				logger.finer("Successfully executed the creation of the secure files '"
						+ this.owlConfigFile.getAbsolutePath()
						+ "' and '"
						+ this.owlKeyFile.getAbsolutePath()
						+ "' Return code " + clr.getExitCode() + "'");

				return true;
			}
		}
		logger.finer("Failed to create the secure files.");
		logger.finest("Stdout: " + stdout);
		logger.finest("Stderr: " + stderr);

		return false;

	}

	/**
	 * Tries the given user and password against each admin URL in order, each in its own WLST
	 * process, and returns the first URL where stdout contains "Successfully connected" and the
	 * exit code is 0; it returns null when no URL accepts them.
	 */
	private String userPwdValidation(String user, String pwd) {
		logger.finer("Attempting to connect for user and pwd validation. User '"
				+ user + "'");
		// The URL list is the one built by addAdminUrl, so validation needs at least one admin URL
		// added beforehand.
		String[] urls = getAdminURLs();
		for (int i = 0; i < urls.length; i++) {
			ArrayList cl = getWlstCmdStart();
			logger.finest("Validating user '" + user + "' with url '" + urls[i]
					+ "'");
			cl.add(wlstValidateConnect(user, pwd, urls[i]));
			E1AgentUtils.CommandLineReader clr = E1AgentUtils.CommandLineReader.getWlstInstance(
					(String[]) cl.toArray(new String[cl.size()]), null, null);
			String stdout = clr.getStdout();
			String stderr = clr.getStderr();
			// Both checks must pass; a run that prints the success text but exits non-zero moves
			// on to the next URL.
			if (stdout.indexOf("Successfully connected") != -1) {
				if (clr.getExitCode() == 0) {

					logger.finer("Successfully executed the creation of the secure files '"
							+ this.owlConfigFile.getAbsolutePath()
							+ "' and '"
							+ this.owlKeyFile.getAbsolutePath()
							+ "' Return code " + clr.getExitCode() + "'");

					return urls[i];
				}
			}
			logger.finer("Failed to connect with user '" + user
					+ "' and url '" + urls[i] + "'");
			logger.finest("Stdout: " + stdout);
			logger.finest("Stderr: " + stderr);
		}
		return null;
	}

	/**
	 * Stores the user as is; validation happens only when setAdminPassword runs, which checks the
	 * current user together with the new password.
	 */
	public void setAdminUser(String adminUser) throws Exception {
		logger.finest("User set to '" + adminUser
				+ "'.  No validation at this time.");

		this.adminUser = adminUser;
	}

	/**
	 * Managed Bean interface. Tell caller which WebLogic admin user are we
	 * using.
	 * 
	 * @return an admin user for WebLogic
	 */
	public String getAdminUser() {
		return this.adminUser;
	}

	/**
	 * Order matters: the new pair is validated first, then the password and the user are pushed to
	 * the ManagedTargets bean, then the secure files are deleted, and only then does the pair
	 * become the validated one. On any failure the current pair is rolled back to the last
	 * validated pair and an exception is thrown.
	 */
	public void setAdminPassword(String adminPassword) throws Exception {

		this.adminPassword = adminPassword;

		// Validation pairs the new password with whatever user setAdminUser stored last, so the
		// user must be set before the password.
		String validUrl = userPwdValidation(this.adminUser, this.adminPassword);
		// set passwd

		if (validUrl == null) {
			String message = "User '"
					+ adminUser
					+ "' cannot be validated with password provided.  "
					+ "<br>Credentials for instance '"
					+ instanceName
					+ "' will be set back to the valid values. "
					+ "<br>Check user and password and try again.";
			logger.finer(message);
			this.adminUser = validAdminUser;
			this.adminPassword = validAdminPassword;

			throw new Exception(message);
		}

		// The changed value is written to the instance properties through the ManagedTargets
		// bean's changeInstanceProperty operation, with the instance name, property name and value
		// as three string arguments.
		try {
			// set the configured value to console
			this.mBeanServer.invoke(new ObjectName(
					"jde:targetType=ManagedTargets"), "changeInstanceProperty",

			new String[] { this.instanceName, "adminPassword", adminPassword },
					new String[] { "java.lang.String", "java.lang.String",
							"java.lang.String" });

		} catch (Throwable t) {
			String message = "The managed instance '" + getInstanceName()
					+ "' was unable to change the administrative password "
					+ "instance property.";
			logger.log(Level.WARNING, message, t);
			this.adminUser = validAdminUser;
			this.adminPassword= validAdminPassword;
			throw new SCFException(2001L, message, t);
		}
		// The password has already been pushed when this step runs, so a failure here rolls back
		// only the in-memory pair.
		try{
			// set the configured value to console
			this.mBeanServer
					.invoke(new ObjectName("jde:targetType=ManagedTargets"),
							"changeInstanceProperty",

							new String[] { this.instanceName, "adminUser", adminUser },
							new String[] { "java.lang.String", "java.lang.String",
									"java.lang.String" });
		}catch (Throwable t) {
			String message = "The managed instance '" + getInstanceName()
					+ "' was unable to change the administrative user "
					+ "instance property.";
			logger.log(Level.WARNING, message, t);
			this.adminUser = this.validAdminUser;
			this.adminPassword = this.validAdminPassword;
			throw new SCFException(2001L, message, t);
		}

		// The stored user config and key still hold the old credentials, so both are deleted; the
		// next wlstConnect finds them missing and rebuilds them from the new validated pair.
		if(this.owlConfigFile.exists()){
			this.owlConfigFile.delete();
		}
		if(this.owlKeyFile.exists()){
			this.owlKeyFile.delete();
		}
		
		// Promotion to the validated pair is the last step, so every failure path above leaves the
		// previous valid pair in effect.
		this.validAdminUser = this.adminUser;
		this.validAdminPassword = this.adminPassword;

	}

	/**
	 * Managed Bean interface
	 * 
	 * @return an admin password for WebLogic
	 */
	public String getAdminPassword() {

		return adminPassword;
	}

	/**
	 * Appends adminURL to the list, keeping existing order and skipping a URL already present;
	 * e.g. [u1] plus u2 gives [u1, u2], and adding u1 again leaves it unchanged. A null list
	 * starts a new one-element list.
	 */
	public void addAdminUrl(String adminURL) {

		ArrayList tmp = null;
		String[] adminUrls = getAdminURLs();
		if (adminUrls == null) {
			tmp = new ArrayList();
			tmp.add(adminURL);
		} else {
			tmp = new ArrayList(Arrays.asList(adminUrls));
			if (tmp.contains(adminURL) == false)
				tmp.add(adminURL);
		}
		setAdminURL((String[]) tmp.toArray(new String[tmp.size()]));
	}
	public void setAdminURL(String[] s){
		this.adminURLs = s;
	}
	
	public String[] getAdminURLs(){
		return this.adminURLs;
	}

	public void setClusterDeployerURI(String clusterDeployerURI) {

		this.clusterDeployerURI = clusterDeployerURI;
	}

	public String get_clusterDeployerURI() {

		return this.clusterDeployerURI;
	}

	public void setClusterServiceURL(String clusterServiceURL) {

		this.clusterServiceURL = clusterServiceURL;
	}

	public String getClusterServiceURL() {

		return clusterServiceURL;
	}

	public void setOwlClassLoader(URLClassLoader owlClassLoader) {

		this.owlClassLoader = owlClassLoader;
	}

	public URLClassLoader getOwlClassLoader() {

		return owlClassLoader;
	}

	public void setOwlHashTable(Hashtable jarInfo) {

		this.owlHashTable = jarInfo;
	}

	public Hashtable getOwlHashTable() {

		return owlHashTable;
	}

	/**
	 * @see *NotificationListener*
	 */
	public void handleNotification(Notification notifyObj, Object handback) {

		// The timer sends only this bean's discover type, but the type is still compared so any
		// other notification is ignored.
		if ((timerNotification + ".discover").equals(notifyObj.getType())) {
			discover();
		}
	}

	/**
	 * Builds a fresh list for each call because callers append a script to it: java from
	 * javaHomeSun, optional -d64 and a 128m perm size on 64-bit, the key-file confirmation
	 * property, the classpath of weblogic.jar plus the agent jar, and the OWLEmbWlst main class.
	 */
	public ArrayList getWlstCmdStart() {
		ArrayList cl = new ArrayList();
		cl.add(javaHomeSun + File.separatorChar + "bin" + File.separatorChar
				+ "java");
		if (this.using64BitJVMFlags == true) {
			cl.add("-d64");
			cl.add("-XX:MaxPermSize=128m");
		}
		// Setting this property lets storeUserConfig create its key file without asking for
		// confirmation, so createWlstSecureFiles can run unattended.
		cl.add("-Dweblogic.management.confirmKeyfileCreation=true");
		cl.add("-classpath");

		cl.add(owlWeblogicJar + File.pathSeparatorChar + agentJar);
		cl.add("com.brivoza.mgmt.targets.owl.utils.OWLEmbWlst");
		// The field is replaced with the same list that is returned, so it reflects the most
		// recent command line handed out.
		this.wlstCmdStart = cl;
		return this.wlstCmdStart;
	}

	/**
	 * Command-line prefix for weblogic.Deployer: only weblogic.jar is on the classpath, and
	 * callers append deployer arguments such as those from updateCmdLineParms.
	 */
	public ArrayList getDeployerCmdStart() {
		ArrayList cl = new ArrayList();
		cl.add(javaHomeSun + File.separatorChar + "bin" + File.separatorChar
				+ "java");
		if (this.using64BitJVMFlags == true) {
			cl.add("-d64");
			cl.add("-XX:MaxPermSize=128m");
		}
		cl.add("-classpath");
		cl.add(owlWeblogicJar);
		cl.add("weblogic.Deployer");
		return cl;
	}

	/*
	 * wlstConnect connect command for weblogic.wlst.
	 */
	protected String wlstConnect(String adminUrl) {
		StringBuffer sb = new StringBuffer();
		// The stored-file form is used only when both files exist; a missing file of either kind
		// makes the method regenerate the pair and connect with the plain validated user and
		// password for this script.
		if (this.owlConfigFile.exists() && this.owlKeyFile.exists()) {
			if (adminUrl == null) {
				sb.append("connect(userConfigFile='"
						+ E1AgentUtils.escapeSpecialChars(this.owlConfigFile
								.getAbsolutePath())
						+ "',userKeyFile='"
						+ E1AgentUtils.escapeSpecialChars(this.owlKeyFile
								.getAbsolutePath()) + "')");
			} else {
				sb.append("connect(userConfigFile='"
						+ E1AgentUtils.escapeSpecialChars(this.owlConfigFile
								.getAbsolutePath())
						+ "',userKeyFile='"
						+ E1AgentUtils.escapeSpecialChars(this.owlKeyFile
								.getAbsolutePath())
						+ "',url='"
						+ adminUrl
						+ "')");
			}
		} else {

			// The result of creating the files is not checked; the plain connect below works
			// either way and the next call uses the files if they were written.
			createWlstSecureFiles(adminUrl);
			sb.append(wlstFirstConnect(adminUrl));
		}

		return sb.toString();
	}

	/*
	 * firstConnect connect command for weblogic.wlst.
	 */
	protected String wlstFirstConnect(String adminUrl) {
		// Connect command built with the validated pair; with a null URL it omits the URL argument
		// and WLST uses its own default.
		StringBuffer sb = new StringBuffer();
		if (adminUrl == null) {
			sb.append("connect('" + wlstQuote(this.validAdminUser) + "','"
					+ wlstQuote(this.validAdminPassword) + "')");
		} else {
			sb.append("connect('" + wlstQuote(this.validAdminUser) + "','"
					+ wlstQuote(this.validAdminPassword) + "','" + adminUrl + "')");
		}
		return sb.toString();
	}

	/*
	 * wlstValidateConnect Validates a user and password with the URL
	 */
	protected String wlstValidateConnect(String user, String pwd, String url) {
		StringBuffer sb = new StringBuffer();
		sb.append("connect('" + wlstQuote(user) + "','" + wlstQuote(pwd) + "','" + url + "')");
		return sb.toString();
	}

	/*
	 * wlstQuote escapes a value for a quoted string of a weblogic.wlst script.
	 */
	private static String wlstQuote(String value) {
		// String.valueOf turns null into "null"; backslashes are doubled before quotes are escaped
		// so the added backslashes are not doubled again, e.g. a'b\c becomes a\'b\\c.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	/*
	 * storeUserConfig command for weblogic.wlst.
	 */
	protected String wlstStoreUserConfig(String file, String key,
			boolean firstRun, String adminUrl) {

		// Store needs a live connection, so the script connects with the validated pair, stores,
		// and disconnects, one command per line.
		StringBuffer sb = new StringBuffer();

		// need to be connected to store
		sb.append(wlstFirstConnect(adminUrl) + "\n");
		// firstRun adds a third argument of true to storeUserConfig; createWlstSecureFiles passes
		// false.
		if (firstRun == true) {
			sb.append("storeUserConfig('"
					+ E1AgentUtils.escapeSpecialChars(file) + "','"
					+ E1AgentUtils.escapeSpecialChars(key) + "',true" + ")"
					+ "\n");
		} else {
			sb.append("storeUserConfig('"
					+ E1AgentUtils.escapeSpecialChars(file) + "','"
					+ E1AgentUtils.escapeSpecialChars(key) + "')" + "\n");
		}

		sb.append(wlstDisconnect() + "\n");
		return sb.toString();
	}

	/*
	 * wlstDisconnect disconnect command for weblogic.wlst.
	 */
	protected String wlstDisconnect() {
		StringBuffer sb = new StringBuffer();
		sb.append("disconnect()");
		return sb.toString();
	}

	/*
	 * wlstStartTransaction Begins an edit transaction for weblogic.wlst.
	 */
	protected String wlstStartTransaction() {
		StringBuffer sb = new StringBuffer();
		sb.append("edit()\n");
		sb.append("startEdit()\n");
		return sb.toString();
	}

	/*
	 * wlstEndTransaction Saves and activate an edit transaction for
	 * weblogic.wlst.
	 */
	protected String wlstEndTransaction() {
		StringBuffer sb = new StringBuffer();
		sb.append("save()\n");
		// block='true' makes activate wait until the edit is applied before the script goes on to
		// disconnect; this pairs with wlstStartTransaction, which must come first in the same
		// script.
		sb.append("activate(block='true')\n");
		return sb.toString();
	}

	protected String wlstNm() {
		StringBuffer sb = new StringBuffer();
		sb.append("nm()");
		return sb.toString();
	}

	protected String wlstNmConnect(String host, String port, String domainName,
			String domainDir) {
		// Connects to the node manager with the validated pair and the given host, port, domain
		// name and escaped domain directory; the final argument selects SSL.
		StringBuffer sb = new StringBuffer();
		sb
				.append("nmConnect('"
						+ wlstQuote(this.validAdminUser)
						+ "','"
						+ wlstQuote(this.validAdminPassword)
						+ "','"
						+ host
						+ "','"
						+ port
						+ "','"
						+ domainName
						+ "','"
						+ E1AgentUtils.escapeSpecialChars(domainDir)
						+ "','ssl')");

		return sb.toString();
	}

	protected String wlstNmDisconnect() {
		StringBuffer sbDis = new StringBuffer();
		sbDis.append("nmDisconnect()");
		return sbDis.toString();
	}

	/*
	 * wlstStartAdminServer startServer command for weblogic.wlst.
	 */
	protected String wlstStartAdminServer(String serverName, String domainName,
			String adminURL, String domainDir) {
		StringBuffer sb = new StringBuffer();
		sb.append("startServer(");
		sb.append("'" + serverName + "','" + domainName + "'");

		sb.append(",domainDir='" + E1AgentUtils.escapeSpecialChars(domainDir) + "'");

		// The boot identity file is passed as a system property at
		// <domainDir>/servers/<serverName>/data/nodemanager/boot.properties, so the server starts
		// with no user or password in the script.
		String bootProperties = domainDir + File.separator + "servers"
				+ File.separator + serverName + File.separator + "data"
				+ File.separator + "nodemanager" + File.separator
				+ "boot.properties";
		sb
				.append(",systemProperties='weblogic.system.BootIdentityFile="
						+ E1AgentUtils.escapeSpecialChars(bootProperties) + "'");
		if (this.using64BitJVMFlags == true)
			sb.append(",jvmArgs='-d64 -XX:MaxPermSize=256m'");
		// block='false' returns control to the script once the start is requested instead of
		// waiting for the server to come up.
		sb.append(",block='false'");
		sb.append(")");

		return sb.toString();
	}

	protected String wlstStartAdminServerWithUserPassword(String serverName,
			String domainName, String adminURL, String domainDir) {
		StringBuffer sb = new StringBuffer();
		sb.append("startServer(");
		// This variant passes the admin URL and the validated user and password directly instead
		// of a boot identity file, and sets no block argument.
		sb.append("'" + serverName + "','" + domainName + "','" + adminURL
				+ "'");
		sb.append(",username='" + wlstQuote(this.validAdminUser) + "',password='"
				+ wlstQuote(this.validAdminPassword) + "'");
		sb.append(",domainDir='" + E1AgentUtils.escapeSpecialChars(domainDir)
				+ "'");

		if (this.using64BitJVMFlags)
			sb.append(",jvmArgs='-d64 -XX:MaxPermSize=256m'");
		sb.append(")");

		return sb.toString();
	}

	/*
	 * nmServerStatus nmServerStatus command for weblogic.wlst.
	 */
	protected String wlstNmServerStatus(String serverName) {
		// A null name returns null instead of a script, so callers must check before running it.
		if (serverName == null) {
			logger
					.warning("Name value is [NULL], nmServerStatus commmand can't be run.");
			return null;
		} else {
			StringBuffer sb = new StringBuffer();

			sb.append("nmServerStatus('" + serverName + "')");
			return sb.toString();
		}
	}

	/*
	 * state state command for weblogic.wlst.
	 */
	protected String wlstState(String serverName, String type) {

		// Like wlstNmServerStatus, a null name returns null; a null type defaults to "Server".
		if (serverName == null) {
			logger.warning("Name value is [NULL], state commmand can't be run.");
			return null;
		} else {
			StringBuffer sb = new StringBuffer();

			if (type == null) {
				type = "Server";
			}
			sb.append("state('" + serverName + "','" + type);
			sb.append("')");
			return sb.toString();
		}
	}

	protected String wlstShutdown(String name, String type, String force,
			String block) {
		StringBuffer sb = new StringBuffer();

		// crude handling
		if (force == null) {
			// Defaults fill in any null: force and block become "true" and type becomes "Server";
			// a null name gives a bare shutdown() that acts on the connected server.
			force = "true";
		}
		if (block == null) {
			block = "true";
		}
		if ((type == null)) {
			type = "Server";
		}
		if ((name == null)) {
			sb.append("shutdown()");
		} else {
			sb.append("shutdown('" + name + "','" + type + "',force='"
					+ force + "',block='" + block + "')");
		}
		return sb.toString();
	}

	/*
	 * start command for weblogic.wlst.
	 */
	protected String wlstStart(String name, String type, String url) {
		// Returns null on a null name; otherwise the script connects, starts the named element and
		// disconnects, adding the URL as a third start argument only when one is given.
		if (name == null) {
			logger.warning("Name value is [NULL], start commmand can't be run.");
			return null;
		} else {
			StringBuffer sb = new StringBuffer();

			// connect string is captive to this command
			sb.append(wlstConnect(url) + "\n");

			if (type == null) {
				type = "Server";
			}
			if (url == null) {
				sb.append("start('" + name + "','" + type + "')" + "\n");
			} else {

				sb.append("start('" + name + "','" + type + "','" + url + "')"
						+ "\n");
			}

			// captive disconnect also
			sb.append(wlstDisconnect());
			return sb.toString();
		}
	}

	/*
	 * DeployApp command for weblogic.wlst.
	 */
	protected String wlstDeployApp(String url, String appName, String appPath,
			String target) {
		StringBuffer sb = new StringBuffer();

		// connect string is captive to this command
		sb.append(wlstConnect(url) + "\n");
		// stageMode='stage' asks WLST to stage the archive to the targets; the progress object's
		// printStatus writes the outcome to the process output for the caller to read.
		sb.append("progress=deploy('" + appName + "','"
				+ E1AgentUtils.escapeSpecialChars(appPath)
				+ "', stageMode='stage', targets='" + target + "')" + "\n");
		sb.append("progress.printStatus()" + "\n");
		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstUndeployApp command for weblogic.wlst.
	 */
	protected String wlstUndeployApp(String url, String appName, String target) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");
		// Undeploy passes a timeout of 300000 and reports status the same way as deploy.
		sb.append("progress=undeploy('" + appName + "', targets='" + target
				+ "', timeout=300000)" + "\n");
		sb.append("progress.printStatus()" + "\n");
		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstStopApplication command for weblogic.wlst.
	 */
	protected String wlstStopApplication(String url, String appName,
			String target) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");
		sb.append("progress=stopApplication('" + appName + "', targets='"
				+ target + "')" + "\n");
		sb.append("progress.printStatus()" + "\n");
		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstStartApplication command for weblogic.wlst.
	 */
	protected String wlstStartApplication(String url, String appName,
			String target) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");
		sb.append("progress=startApplication('" + appName + "', targets='"
				+ target + "')" + "\n");
		sb.append("progress.printStatus()" + "\n");
		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstRedeployApp command for weblogic.wlst.
	 */
	protected String wlstRedeployApp(String url, String appName) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");
		sb.append("progress=redeploy('" + appName + "')" + "\n");
		sb.append("progress.printStatus()" + "\n");
		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstCreateJMSServer command for weblogic.wlst.
	 */
	protected String wlstCreateJMSServer(String url, String name, String targetName) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");

		sb.append(wlstStartTransaction());

		sb.append("cd('/')" + "\n");
		sb.append("cmo.createJMSServer('" + name + "')" + "\n");
		sb.append("cd('/Deployments/" + name + "')" + "\n");
		sb.append("set('Targets',jarray.array([ObjectName('" + targetName
				+ "')], ObjectName))" + "\n");
		// The limit is wrapped in Long(...) so WLST hands the attribute a Java long.
		sb.append("set('MessagesMaximum',Long(" + 5000000 + "))" + "\n");

		sb.append(wlstEndTransaction());

		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstCreateJMSSystemResAndSubDeploy command for weblogic.wlst.
	 */
	protected String wlstCreateJMSSystemResAndSubDeploy(String url,
			String moduleName, String targetName, String subDeploymentName,
			String jmsServerName) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");

		sb.append(wlstStartTransaction());

		sb.append("cd('/')" + "\n");
		sb.append("cmo.createJMSSystemResource('" + moduleName + "')" + "\n");
		sb.append("cd('/SystemResources/" + moduleName + "')" + "\n");
		// The JMS module is targeted to targetName, while its sub-deployment below is targeted to
		// the JMS server, all inside one edit session.
		sb.append("set('Targets',jarray.array([ObjectName('" + targetName
				+ "')], ObjectName))" + "\n");
		sb.append("cmo.createSubDeployment('" + subDeploymentName + "')" + "\n");
		sb.append("cd('/SystemResources/" + moduleName + "/SubDeployments/"
				+ subDeploymentName + "')" + "\n");
		sb.append("set('Targets',jarray.array([ObjectName('" + jmsServerName
				+ "')], ObjectName))" + "\n");

		sb.append(wlstEndTransaction());
		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstCreateConnFactory command for weblogic.wlst.
	 */
	protected String wlstCreateConnFactory(String url, String moduleName,
			String subDeploymentName, String connFactoryName, String jndiName) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");

		sb.append(wlstStartTransaction());

		sb.append("cd('/JMSSystemResources/" + moduleName + "/JMSResource/"
				+ moduleName + "')" + "\n");
		sb.append("cmo.createConnectionFactory('" + connFactoryName + "')"
				+ "\n");
		sb.append("cd('/JMSSystemResources/" + moduleName + "/JMSResource/"
				+ moduleName + "/ConnectionFactories/" + connFactoryName + "')"
				+ "\n");
		sb.append("cmo.setJNDIName('" + jndiName + "')" + "\n");
		sb.append("cmo.setSubDeploymentName('" + subDeploymentName + "')"
				+ "\n");
		sb.append("cd('/JMSSystemResources/" + moduleName + "/JMSResource/"
				+ moduleName + "/ConnectionFactories/" + connFactoryName
				+ "/SecurityParams/" + connFactoryName + "')" + "\n");
		// The factory gets JMSXUserID attaching off, a transaction timeout of 3600 and XA enabled,
		// each set after cd into the matching sub-bean path.
		sb.append("cmo.setAttachJMSXUserId(false)" + "\n");
		sb.append("cd('/JMSSystemResources/" + moduleName + "/JMSResource/"
				+ moduleName + "/ConnectionFactories/" + connFactoryName
				+ "/TransactionParams/" + connFactoryName + "')" + "\n");
		sb.append("cmo.setTransactionTimeout(3600)" + "\n");
		sb.append("cmo.setXAConnectionFactoryEnabled(true)" + "\n");

		sb.append(wlstEndTransaction());
		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstCreateJMSResource command for weblogic.wlst.
	 */
	protected String wlstCreateJMSResource(String url, String moduleName,
			String subDeploymentName, String name, String jndiName, String type) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");

		sb.append(wlstStartTransaction());

		sb.append("cd('/JMSSystemResources/" + moduleName + "/JMSResource/"
				+ moduleName + "')" + "\n");

		// The type is matched ignoring case, so "Queue" or "TOPIC" work; a queue is created under
		// Queues and a topic under Topics.
		if (type.equalsIgnoreCase("topic")) {
			sb.append("cmo.createTopic('" + name + "')" + "\n");
			sb.append("cd('/JMSSystemResources/" + moduleName
					+ "/JMSResource/" + moduleName + "/Topics/" + name + "')"
					+ "\n");
		}
		if (type.equalsIgnoreCase("queue")) {
			sb.append("cmo.createQueue('" + name + "')" + "\n");
			sb.append("cd('/JMSSystemResources/" + moduleName
					+ "/JMSResource/" + moduleName + "/Queues/" + name + "')"
					+ "\n");
		}

		// Any type other than queue or topic returns null and the partly built script is
		// discarded.
		if (type != null
				&& (type.equalsIgnoreCase("queue") || type
						.equalsIgnoreCase("topic"))) {

			sb.append("cmo.setJNDIName('" + jndiName + "')" + "\n");
			sb.append("cmo.setSubDeploymentName('" + subDeploymentName + "')"
					+ "\n");

		} else {
			logger.warning("Error: wrong type of resource sent in '" + type
					+ "', types of resources must be either topic or queue.");
			return null;
		}
		sb.append(wlstEndTransaction());
		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstDeleteJMSResource command for weblogic.wlst.
	 */
	protected String wlstDeleteJMSResource(String url, String moduleName,
			String name, String type) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");

		sb.append(wlstStartTransaction());

		sb.append("cd('/JMSSystemResources/" + moduleName + "/JMSResource/"
				+ moduleName + "')" + "\n");

		// For an unmatched type no delete step is added, leaving a script that only opens and
		// activates an empty edit session.
		if (type.equalsIgnoreCase("queue")) {
			sb.append("queue=cmo.lookupQueue('" + name + "')" + "\n");
			sb.append("cmo.destroyQueue(queue)" + "\n");
		} else if (type.equalsIgnoreCase("topic")) {
			sb.append("topic=cmo.lookupTopic('" + name + "')" + "\n");
			sb.append("cmo.destroyTopic(topic)" + "\n");
		} else if (type.equalsIgnoreCase("connectionfactory")) {
			sb.append("cf=cmo.lookupConnectionFactory('" + name + "')" + "\n");
			sb.append("cmo.destroyConnectionFactory(cf)" + "\n");
		}
		sb.append(wlstEndTransaction());
		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstDeleteJMSModule command for weblogic.wlst.
	 */
	protected String wlstDeleteJMSModule(String url, String moduleName) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");

		sb.append(wlstStartTransaction());

		sb.append("cd('/JMSSystemResources')" + "\n");
		// Deletes the whole JMS module by name from the domain root's JMSSystemResources.
		sb.append("delete('" + moduleName + "','JMSSystemResources')" + "\n");

		sb.append(wlstEndTransaction());
		sb.append(wlstDisconnect());
		return sb.toString();
	}

	/*
	 * wlstDeleteJMSServer command for weblogic.wlst.
	 */
	protected String wlstDeleteJMSServer(String url, String name) {
		StringBuffer sb = new StringBuffer();
		sb.append(wlstConnect(url) + "\n");

		sb.append(wlstStartTransaction());

		sb.append("cd('/')" + "\n");
		sb.append("delete('" + name + "','JMSServer')" + "\n");

		sb.append(wlstEndTransaction());

		sb.append(wlstDisconnect());
		return sb.toString();
	}

	protected ArrayList updateCmdLineParms(ArrayList parms, String kId,
			String adminUrl, String config) {

		// The list passed in is the one modified and returned; the new ArrayList is replaced at
		// once, so callers must not rely on parms staying unchanged.
		ArrayList cl = new ArrayList();
		cl = parms;

		// Appends, in order, the admin URL, the escaped user config and key file paths, the
		// application name from kId, and -redeploy with config, so the deployer authenticates
		// through the stored files.
		cl.add("-adminurl");
		cl.add(adminUrl);
		cl.add("-userconfigfile");
		cl.add(E1AgentUtils.escapeSpecialChars(this.owlConfigFile
				.getAbsolutePath()));
		cl.add("-userkeyfile");
		cl.add(E1AgentUtils
				.escapeSpecialChars(this.owlKeyFile.getAbsolutePath()));
		cl.add("-name");
		cl.add(kId);

		cl.add("-redeploy");
		cl.add(config);

		return cl;

	}

	public String getOwlWeblogicJar() {
		return this.owlWeblogicJar;

	}

	public File getOwlConfigFile() {
		return this.owlConfigFile;
	}

	public File getOwlKeyFile() {
		return this.owlKeyFile;
	}

	public void setValidAdminUser(String user) {
		this.validAdminUser = user;
	}

	public String getValidAdminUser() {
		return this.validAdminUser;
	}

	public void setValidAdminPassword(String adminPwd) {
		this.validAdminPassword = adminPwd;
	}

	public String getValidAdminPassword() {
		return this.validAdminPassword;

	}

}
