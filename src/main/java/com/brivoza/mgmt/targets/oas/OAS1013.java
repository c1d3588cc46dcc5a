package com.brivoza.mgmt.targets.oas;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.E1AgentUtils.CommandLineReader;
import com.brivoza.mgmt.agent.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.timer.Timer;

/**
 * Holds the admin credentials, the lazily built cluster connector with its class loader and
 * environment, and the bookkeeping collections that discover and the inner components keep in
 * step. The MBeanRegistration callbacks create and tear down the discovery timer. The
 * NotificationListener side receives both timer ticks and JMX connection events.
 */
public final class OAS1013 extends OASAppServer implements MBeanRegistration, NotificationListener {

	private final static Logger logger = Logger.getLogger(OAS1013.class.getName());

	/**
	 * Used with Pattern.matches, so the whole version string must match, and it must begin with
	 * "10.1.3.". For example "10.1.3.1.0" passes, while "10.1.2.0.2" fails and makes the
	 * constructor throw SCFException 10001. The optional trailing group adds no restriction,
	 * because ".*" already accepts any tail.
	 */
	private static final String versionRegex = "10\\.1\\.3\\..*(\\..$)?";
	/**
	 * These credentials go with every new cluster or container JMX connection and onto every
	 * admin_client.jar command line. Each one changes only after the registry accepts the new
	 * value in setAdminUser or setAdminPassword.
	 */
	protected String adminUser = null;
	protected String adminPassword = null;
	/**
	 * The full path of admin_client.jar, built in the constructor. The constructor requires the
	 * file to exist. Both the cluster and the container class loaders are built over it, and it is
	 * the -jar argument for deploy and application commands.
	 */
	protected String adminClientPath = null;
	protected String deployerURI = null;
	/**
	 * The single cached connector to the OPMN cluster MBean server. Null means no connection.
	 * getConnection, handleNotification and connection failures all reset it to null, so the next
	 * getConnection builds a fresh connector.
	 */
	private JMXConnector clusterConnector = null;
	/**
	 * The notification type the timer emits: the fully qualified class name plus ".timer". This
	 * class and every OASComponent compare incoming types with it to tell timer ticks apart from
	 * connector events.
	 */
	protected final String timerNotification = OAS1013.class.getName() + ".timer";

	/**
	 * Keys are the remote OHS ObjectNames found on the cluster; values are the OASHttpServer
	 * components registered for them. discover adds and removes entries in step with the remote
	 * query, and clears the map when the instance is not running.
	 */
	Map registeredHttpServers = new HashMap<>();
	/**
	 * The timer and its name are created in postRegister and torn down in preDeregister.
	 * OASComponent instances also add themselves as timer listeners, so the timer must exist
	 * before any component registers.
	 */
	protected ObjectName timerObjectName = null;
	protected Timer timer = null;
	/**
	 * Names of OASComponent MBeans whose registration succeeded. Each component adds itself in
	 * postRegister and removes itself in preDeregister. reloadLogFiles and both deleteOc4jInstance
	 * variants walk this set.
	 */
	protected Set registeredContainers = new HashSet<>();

	/**
	 * Built lazily by their getters and then reused, so each reflects the OPMN port seen on the
	 * first call.
	 */
	private String clusterDeployerURI = null;
	private String clusterServiceURL = null;
	/**
	 * A one-element array so it can be passed straight to URLClassLoader. The slot is filled on
	 * the first reconnect in getConnection.
	 */
	private URL[] adminClientURL = new URL[] {
		null
	};
	/**
	 * A loader shared by every cluster connection, whose parent is this class's loader. It is
	 * created once and installed as the thread context loader only while connecting.
	 */
	private URLClassLoader oasClassLoader = null;
	/**
	 * The JMX environment reused for every cluster connection. Only its credentials entry is
	 * replaced on each connect, so a changed user or password takes effect the next time a
	 * connector is built.
	 */
	private java.util.Hashtable oasHashTable = null;

	/**
	 * Rejects the instance early, so no MBean exists for an unsupported or incomplete home. It
	 * checks the version, which is already set once the superclass constructor returns, against
	 * versionRegex (SCFException 10001), then requires admin_client.jar to exist (SCFException
	 * 10002). Credentials are stored only after the version check passes.
	 */
	public OAS1013(String scfInstanceName, String location, String username, String password)
		throws Exception {
		super("oas_1013", scfInstanceName, location);

		if (Pattern.matches(versionRegex, version)) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(scfInstanceName);
			message.append("' in ORACLE_HOME is running version '");
			message.append(version);
			message.append("' of Oracle Application Server.");
			logger.config(message.toString());
		}
		else {
			StringBuffer message = new StringBuffer();
			message.append("Unable to create an managed bean for the OAS instance '");
			message.append(scfInstanceName);
			message.append("' in ORACLE_HOME '");
			message.append(location);
			message.append("';  the version '");
			message.append(version);
			message.append("' is not supported.");
			logger.log(Level.WARNING, message.toString());
			throw new SCFException(10001, message.toString());
		}

		this.adminUser = username;
		this.adminPassword = password;
		// For a location of /opt/oh on Unix, this gives /opt/oh/j2ee/home/admin_client.jar.
		this.adminClientPath = new StringBuffer().append(location).append(File.separatorChar).append("j2ee")
							   .append(File.separatorChar).append("home").append(File.separatorChar)
							   .append("admin_client.jar").toString();

		// Only the file's existence is checked; the jar is first loaded when a connection or
		// command needs it.
		if (new File(adminClientPath).exists()) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(scfInstanceName);
			message.append("' of type '");
			message.append(getTargetType());
			message.append("' will use the admin_client.jar located in '");
			message.append(adminClientPath);
			message.append("'.");
			logger.config(message.toString());
		}
		else {
			StringBuffer message = new StringBuffer();
			message.append("Unable to create an managed bean for the OAS instance '");
			message.append(scfInstanceName);
			message.append("' in ORACLE_HOME '");
			message.append(location);
			message.append("';  the admin_client.jar administrative program could not be found in the location  '");
			message.append(adminClientPath);
			message.append("'.");
			logger.log(Level.WARNING, message.toString());
			throw new SCFException(10002, message.toString());
		}
	}

	public String getClusterDeployerURI() {
		if (clusterDeployerURI == null) {
			clusterDeployerURI = new StringBuffer().append("deployer:cluster:opmn://localhost:")
								 .append(opmnPort).append("/").append(oasInstanceName).append("/home").toString();

			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' will use the cluster deployer URI '");
			message.append(clusterDeployerURI);
			message.append("'.");
			logger.config(message.toString());
		}

		return clusterDeployerURI;
	}

	public String getClusterServiceURL() {
		if (clusterServiceURL == null) {
			clusterServiceURL = new StringBuffer().append("service:jmx:rmi:///opmn://localhost:")
								.append(getOpmnPort()).append("/").append("cluster").toString();

			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' will use the cluster JMX service URL '");
			message.append(clusterServiceURL);
			message.append("'.");
			logger.config(message.toString());
		}

		return clusterServiceURL;
	}

	public boolean isBaseRelease() {
		return this.getVersion().startsWith("10.1.3.0");
	}

	/**
	 * Determines the state of a state manageable object in the OPMN cluster.
	 */
	private int getOasObjectState(ObjectName objectName) throws SCFException {
		// Reads the remote stateManageable flag straight from the connection, then the state
		// attribute through this class's getAttribute wrapper. Any failure, including the
		// SCFException thrown inside the try for a non-manageable object, lands in the catch.
		// There it is rethrown as a new SCFException 10004 with the broader message and the
		// original as cause. OASComponent.getState catches this and falls back to
		// getOasComponentState.
		int state;

		MBeanServerConnection con = null;

		try {
			con = getConnection();

			// Boolean.TRUE.equals treats a null or non-Boolean attribute as not manageable instead
			// of throwing a ClassCastException.
			if (Boolean.TRUE.equals(con.getAttribute(objectName, "stateManageable"))) {
				state = ((java.lang.Integer) getAttribute(objectName, "state")).intValue();

				if (logger.isLoggable(Level.FINER)) {
					logger.log(Level.FINER,
							   new StringBuffer().append("The managed instance '").append(getInstanceName())
							   .append("' determined the state for object '").append(objectName).append("' as '")
							   .append(state).append("'.").toString());
				}
			}
			else {
				StringBuffer message = new StringBuffer();
				message.append("The managed instance '");
				message.append(getInstanceName());
				message.append("' is unable to determine the state for object '");
				message.append(objectName.getCanonicalName());
				message.append("';  the object is not state manageable.");
				logger.log(Level.WARNING, message.toString());
				throw new SCFException(10004, message.toString());
			}
		} catch (Exception e) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' is unable to determine the state for object '");
			message.append(objectName.getCanonicalName());
			message.append("';  the object is not state manageable or a exception was caught while querying the object.");
			logger.log(Level.WARNING, message.toString(), e);
			throw new SCFException(10004, message.toString(), e);
		}

		return state;
	}

	/**
	 * Reconciles the local components with the remote instance. It is called on every timer tick,
	 * from postRegister, and after a container is created or deleted. Any Exception from the steps
	 * below is logged at INFO without detail and not rethrown, so callers never receive it.
	 */
	public void discover() {
		try {
			// Collects every local MBean under this instance's targetType and instanceName keys.
			// Names carrying exactly those two keys are left alone below; names with more keys are
			// treated as components.
			Set scfObjectNames =
				mBeanServer.queryNames(new ObjectName(new StringBuffer().append("jde:targetType=").append(
										   this.targetType).append(",instanceName=").append(this.instanceName).append(
										   ",*")
									   .toString()), null);

			// if our state is not 1 then remove any references to base components from this mbean and return
			if (this.getState() != STATE_RUNNING) {
				// When the instance is not running, each name whose key count is not two is
				// unregistered directly. A name that cannot be unregistered is skipped.
				for (final Iterator it = scfObjectNames.iterator(); it.hasNext(); ) {
					final ObjectName o = (ObjectName) it.next();
					if ((o != null) && (o.getKeyPropertyList().entrySet().size() != 2)) {
						try {
							mBeanServer.unregisterMBean(o);
						} catch (final InstanceNotFoundException ex) {
							continue;
						} catch (final MBeanRegistrationException ex) {
							continue;
						}

						// unregister all HTTP servers
						for (final Iterator httpIt = registeredHttpServers.keySet().iterator(); httpIt.hasNext(); ) {
							// HTTP servers are unregistered after the first component is removed,
							// and the map is then cleared, so later iterations find nothing left
							// to remove.
							Server.getServer().unregisterComponent(
								((OASHttpServer) registeredHttpServers.get(httpIt.next())).
								getObjectName());
						}

						registeredHttpServers.clear();
					}
				}

				return;
			}

			MBeanServerConnection con = null;

			// Failing to connect is logged only at FINE and ends the pass, leaving every current
			// registration as it is.
			try {
				con = getConnection();
			} catch (final Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append("While discovering OAS components SCF was unable to connect to OPMN for instance '");
				message.append(instanceName);
				message.append("', OPMN may be down.");
				logger.log(Level.FINE, message.toString());
				return;
			}

			// The domain's servers attribute lists each container as an ObjectName string. A null
			// result counts as no containers, so the cleanup loop below then unregisters every
			// J2EEServer component that has extra keys.
			String[] containerNames = (String[]) con.getAttribute(new ObjectName("ias:j2eeType=J2EEDomain,name=ias"),
									  "servers");
			final HashSet jdeNames = new HashSet();

			if (containerNames != null) {
				for (int i = 0; i < containerNames.length; i++) {
					// Builds the local name from instanceName and targetType plus every key of the
					// remote container name. For example, remote keys j2eeType=J2EEServer and
					// name=app1 give a jde name with all four keys. ObjectName equality ignores
					// key order, so the contains check below recognises an earlier registration.
					Hashtable parts = new Hashtable();
					parts.put("instanceName", this.getInstanceName());
					parts.put("targetType", this.getTargetType());

					parts.putAll(ObjectName.getInstance(containerNames[i]).getKeyPropertyList());

					ObjectName targetName = new ObjectName("jde", parts);
					jdeNames.add(targetName);

					if (!scfObjectNames.contains(targetName)) {
						// The new OASComponent keeps the remote name for state and start/stop
						// calls, and is registered under the local name with type
						// oas1013_component.
						Server.getServer().getRegistry().registerComponent(
							new OASComponent(this,
											 ObjectName.getInstance(containerNames[i])), targetName,
											 "oas1013_component");
					}
				}
			}

			// unregister our component if it is not found
			for (final Iterator it = scfObjectNames.iterator(); it.hasNext(); ) {
				// Only J2EEServer names with more than two keys are candidates. They are removed
				// only if this pass did not rebuild them from the remote list and they are still
				// registered, which drops containers that vanished remotely.
				final ObjectName name = (ObjectName) it.next();
				if ("J2EEServer".equals(name.getKeyProperty("j2eeType")) && (name.getKeyPropertyList().size() > 2)) {
					if (!jdeNames.contains(name) && mBeanServer.isRegistered(name)) {
						Server.getServer().unregisterComponent(name);
					}
				}
			}

			if (!this.isBaseRelease()) {
				// Remote OHS objects are keyed by their cluster ObjectName. If creating or
				// registering one fails, nothing is stored, so the next pass tries again.
				Set httpServerNames = con.queryNames(ObjectName.getInstance("ias:j2eeType=OHS,*"), null);

				for (Iterator it = httpServerNames.iterator(); it.hasNext(); ) {
					ObjectName httpName = (ObjectName) it.next();
					if (!registeredHttpServers.containsKey(httpName)) { //NOPMD
						try { //NOPMD

							OASHttpServer mbean = new OASHttpServer(this, httpName);
							// Registered with a null ObjectName. Removal later uses the name the
							// component itself reports from getObjectName.
							Server.getServer().registerComponent(mbean, (ObjectName) null, "oracle_http_server");
							registeredHttpServers.put(httpName, mbean);
						} catch (final Throwable t) {
							StringBuffer message = new StringBuffer();
							message.append(
								"Unable to create and register an 'oracle_http_server' mbean for the object '");
							message.append(httpName.getCanonicalName());
							message.append("'.");
							logger.log(Level.WARNING, message.toString(), t);
						}
					}
				}

				// loop through currently registered HTTP servers to see if any need to be removed
				Set httpServersToRemove = new HashSet();
				// Names to drop are gathered first and removed after the loop, because removing
				// from the map while iterating its key set would throw
				// ConcurrentModificationException. A server whose unregister fails stays in the
				// map and is retried on the next pass.
				for (Iterator it = this.registeredHttpServers.keySet().iterator(); it.hasNext(); ) {
					ObjectName httpServerName = (ObjectName) it.next();

					if (!httpServerNames.contains(httpServerName)) {
						try {
							Server.getServer().unregisterComponent(
								((OASHttpServer) registeredHttpServers.get(httpServerName)).getObjectName());
							httpServersToRemove.add(httpServerName);
						} catch (final Throwable t2) {
							StringBuffer message = new StringBuffer();
							message.append(
								"Unable to unregister the 'oracle_http_server' mbean for the object '");
							message.append(httpServerName.getCanonicalName());
							message.append("'.");
							logger.log(Level.WARNING, message.toString(), t2);
						}
					}
				}

				for (Iterator it = httpServersToRemove.iterator(); it.hasNext(); ) {
					this.registeredHttpServers.remove(it.next());
				}
			}

		} catch (Exception e) {
			// Any failure, such as an unparseable entry in the servers list, ends the pass here.
			// The remaining steps, such as HTTP server reconciliation, wait for the next tick.
			logger.log(Level.INFO, "Unable to query the OAS components;  OAS may not be running. ");
		}
	}

	/**
	 * Does nothing while no local MBean server is set. After the superclass reload, it asks each
	 * registered container MBean on the local server to reload its log files. A failure for one
	 * container is ignored, so the rest still run.
	 */
	public void reloadLogFiles() {
		if (mBeanServer == null) {
			return;
		}

		super.reloadLogFiles();

		ObjectName oc4jName = null;

		for (Iterator it = this.registeredContainers.iterator(); it.hasNext(); ) {
			try {
				oc4jName = (ObjectName) it.next();

				mBeanServer.invoke(oc4jName, "reloadLogFiles", null, null);
			} catch (final Throwable t) {
				continue;
			}
		}
	}

	/**
	 * Makes OPMN pick up configuration changes. The base release uses the superclass mechanism;
	 * later releases invoke reloadOPMN on ias:type=OpmnConfig,name=<oasInstanceName> over the
	 * cluster connection. Any failure becomes SCFException 10005. OASComponent calls this after
	 * each configuration change.
	 */
	protected void reloadOpmn() throws SCFException {
		try {
			if (isBaseRelease()) {
				super.reloadOpmn();
			}
			else {
				MBeanServerConnection con = getConnection();
				ObjectName oasConfigName = ObjectName.getInstance(new StringBuffer().append("ias:type=OpmnConfig,name=")
									  .append(this.oasInstanceName).toString());

				con.invoke(oasConfigName, "reloadOPMN", null, null);
			}

			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append(
				"' successfully instructed OPMN to reload the configuration changes made to opmn.xml.");
			logger.log(Level.FINE, message.toString());
		} catch (Exception e) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to tell OPMN to reload the configuration changes made to opmn.xml");
			logger.log(Level.WARNING, message.toString(), e);
			throw new SCFException(10005, message.toString(), e);
		}
	}

	/**
	 * Creates a container on the base release only, by running the createinstance script. A null
	 * name throws NullPointerException before the try, so it is not wrapped. Every other failure
	 * becomes SCFException 10006: a blank name, "home" in any case, or a non-base version, which
	 * raises IllegalStateException inside the try.
	 */
	public void createOc4jInstance(String name) throws SCFException {
		if (null == name) {
			throw new NullPointerException("Invalid name specified to createOc4jInstance");
		}

		try {
			logger.fine(instanceName + " : Attempting to create OC4J instance named " + name);
			if (name.trim().length() == 0) {
				logger.log(Level.WARNING, "Unable to create a new OC4J instance;  the specified name is invalid.");
				throw new Exception("Unable to create a new OC4J instance;  the specified name is invalid.");
			}

			if ("home".equals(name.toLowerCase())) {
				logger.log(Level.WARNING, "The home OC4J instance may not be created or removed through SCF");
				throw new Exception("The home OC4J instance may not be created or removed through SCF");
			}

			if (this.getVersion().startsWith("10.1.3.0")) {
				StringBuffer sb = new StringBuffer();
				// Runs <oracleHome>/bin/createinstance plus the platform script extension, with
				// -instanceName and the trimmed name. The arguments are passed as an array, so no
				// shell splits or parses them.
				Process p =
					java.lang.Runtime.getRuntime().exec(new String[] {
								new StringBuffer().append(oracleHome).append(File.separatorChar)
								.append("bin").append(File.separatorChar).append("createinstance")
								.append(getScriptExtension()).toString(), "-instanceName", name.trim()
							});
				OutputStream os = p.getOutputStream();
				InputStream is = p.getInputStream();
				byte[] buffer = new byte[1024];
				int count = -1;
				int pos = -1;

				// answer the script's password prompt with the admin password
				do {
					try {
						count = is.read(buffer);

						if (count > 0) {
							sb.append(new String(buffer, 0, count));
							// Output is accumulated so that a prompt split across reads is still
							// found. For example, reads of "Enter pa" then "ssword:" leave a
							// buffer containing "assword:". After the password and a line
							// separator are written, the buffer is reset so the same prompt text
							// is not answered twice.
							pos = sb.toString().indexOf("assword:");

							if (pos != -1) {
								os.write(adminPassword.getBytes());
								os.write(
									System.getProperty("line.separator")
									.getBytes());
								sb = new StringBuffer();

							}
						}
					} catch (IOException e) {
						// keep reading after a read error
						count = 0;
					}
				} while (count >= 0);

				// The read loop ends only when read returns -1, i.e. when the script closes its
				// output. The exit status is then collected but not consulted; success is judged
				// by the container's state below.
				p.waitFor();

				// Any state other than STATE_UNKNOWN or STATE_FAILED counts as created. discover
				// then registers the new container, and its errors are ignored.
				if ((this.getOasComponentState(name) != STATE_UNKNOWN) && (this.getOasComponentState(name) != STATE_FAILED)) {
					try {
						this.discover();
					} catch (final Throwable t) {}
				}
				else {
					throw new Exception(
						new StringBuffer().append("Unable to create the OC4J instance named '")
						.append(name).append("'. ").toString());
				}
			}
			else {
				throw new IllegalStateException(
					new StringBuffer().append("Invalid call to createOc4jInstance(String) on OAS version '")
					.append(this.getVersion()).append("'.").toString());
			}
		}
		catch (Exception e) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to create the OC4J container '");
			message.append(name);
			message.append("'.");
			logger.log(Level.WARNING, message.toString(), e);
			throw new SCFException(10006, message.toString(), e);
		}
	}

	/**
	 * For later releases: asks the OPMN group MBean to create the container, reloads OPMN,
	 * registers an OASComponent immediately, then runs discover. Unlike the one-argument form, the
	 * null check sits inside the try, so a null name also surfaces as SCFException 10006.
	 */
	public void createOc4jInstance(String instanceName, String groupName) throws SCFException {
		try {
			if (null == instanceName) {
				throw new NullPointerException("Invalid name specified to createOc4jInstance");
			}

			logger.fine(
				new StringBuffer().append(this.instanceName).append(" : Attempting to create OC4J instance named ")
				.append(instanceName).toString());

			if (instanceName.trim().length() == 0) {
				logger.log(Level.WARNING, "Unable to create a new OC4J instance;  the specified name is invalid.");
				throw new Exception("Unable to create a new OC4J instance;  the specified name is invalid.");
			}

			if ("home".equals(instanceName.toLowerCase())) {
				logger.log(Level.WARNING, "The home OC4J instance may not be created or removed through SCF");
				throw new Exception("The home OC4J instance may not be created or removed through SCF");
			}

			MBeanServerConnection opmnConnection = this.getConnection();

			if (opmnConnection == null) {
				throw new Exception(
					"Unable to create a new OC4J instance;  the home instance is not currently running.  "
					+ "Please start the home instance and try again."
				);
			}

			// The group MBean name. For instance inst1 and group g1 it is
			// ias:OpmnConfig=inst1,name=g1,type=OpmnCompOc4jGroup in canonical order. A null
			// groupName makes Hashtable.put throw, which is wrapped as 10006.
			Hashtable parts = new Hashtable();
			parts.put("type", "OpmnCompOc4jGroup");
			parts.put("OpmnConfig", this.oasInstanceName);
			parts.put("name", groupName);

			ObjectName groupName2 = ObjectName.getInstance("ias", parts);

			if (opmnConnection.isRegistered(groupName2)) {
				// createOc4j receives the container name, the admin password, false for its
				// boolean argument and an empty map. The signature lists the primitive type
				// boolean to match the remote operation.
				Object[] params = new Object[] {
					instanceName, getAdminPassword(), Boolean.FALSE, new Hashtable()
				};

				String[] signature = new String[] {
					"java.lang.String", "java.lang.String", "boolean", "java.util.Map"
				};

				ObjectName oc4jObjectName = (ObjectName) opmnConnection.invoke(groupName2, "createOc4j", params,
											signature);
				// OPMN is reloaded through the same connection, so the new container's
				// configuration takes effect before it is registered locally.
				opmnConnection.invoke(
					ObjectName.getInstance(new StringBuffer().append("ias:type=OpmnConfig,name=")
										   .append(this.oasInstanceName).toString()), "reloadOPMN", null, null);

				// parts still holds the group's type, OpmnConfig and name keys. Adding
				// instanceName, targetType and the new container's keys overwrites any key they
				// share, so the jde name combines both sets.
				parts.put("instanceName", this.getInstanceName());
				parts.put("targetType", this.getTargetType());
				parts.putAll(oc4jObjectName.getKeyPropertyList());

				ObjectName targetName = new ObjectName("jde", parts);

				Server.getServer().getRegistry().registerComponent(new OASComponent(this,
						oc4jObjectName), targetName, "oas1013_component");

				this.discover();
			}
			else {
				throw new Exception("Unable to obtain a connection to the OPMN configuration object.");
			}
		} catch (Exception e) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to create the OC4J container '");
			message.append(instanceName);
			message.append("' in the group '");
			message.append(groupName);
			message.append("'.");
			logger.log(Level.WARNING, message.toString(), e);
			throw new SCFException(10006, message.toString(), e);
		}
	}

	/**
	 * Later-release deletion through the OPMN group MBean. It refuses a blank name, "home" in any
	 * case, a name with no registered component, and a container another managed instance depends
	 * on. It then removes the container, reloads OPMN and runs discover. All failures become
	 * SCFException 10007.
	 */
	public void deleteOc4jInstance(String instanceName, String groupName) throws SCFException {
		try {
			if (null == instanceName) {
				throw new NullPointerException("Invalid name specified to deleteOc4jInstance");
			}

			logger.fine(
				new StringBuffer().append(this.instanceName).append(" : Attempting to create OC4J instance named ")
				.append(instanceName).toString());

			if (instanceName.trim().length() == 0) {
				logger.log(Level.WARNING, "Unable to delete a the specified OC4J instance;  the specified name is invalid.");
				throw new Exception("Unable to delete a the specified OC4J instance;  the specified name is invalid.");
			}

			if ("home".equals(instanceName.toLowerCase())) {
				logger.log(Level.WARNING, "The home OC4J instance may not be created or removed through Server Manager");
				throw new Exception("The home OC4J instance may not be created or removed through Server Manager");
			}

			ObjectName scfObjectName = null;
			String canonicalName = null;

			// The container is found by the name attribute of each registered component on the
			// local MBean server. An error reading that attribute on any component aborts the
			// delete.
			for (Iterator it = this.registeredContainers.iterator(); it.hasNext(); ) {
				scfObjectName = (ObjectName) it.next();

				if (instanceName.equals(mBeanServer.getAttribute(scfObjectName, "name"))) {
					canonicalName = scfObjectName.getCanonicalName();
					break;
				}
			}

			if (canonicalName == null) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to delete the OC4J container '");
				message.append(instanceName);
				message.append("';  the specified container does not exist in OAS instance '");
				message.append(this.instanceName);
				message.append("'.");
				logger.log(Level.WARNING, message.toString());
				throw new Exception(message.toString());
			}

			// Any local jde MBean whose j2eeServer attribute equals the container's canonical name
			// depends on it and blocks the delete. OASComponent.isDeployable uses the same query.
			Set objectNames = mBeanServer.queryNames(ObjectName.getInstance("jde:*"),
											  Query.eq(Query.attr("j2eeServer"),
														 Query.value(canonicalName)));

			if ((objectNames != null) && (objectNames.size() > 0)) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to delete the OC4J instance '");
				message.append(instanceName);
				message.append("';  it is being used by the following instances:  ");

				// Each distinct instanceName key is listed once, in first-seen order. For example,
				// dependents with instanceName a, b and a give the list [a, b] in the message.
				ArrayList instances = new ArrayList();

				for (Iterator intsanceNameIterator = objectNames.iterator(); intsanceNameIterator.hasNext(); ) {
					ObjectName objName = (ObjectName) intsanceNameIterator.next();
					if (objName.getKeyProperty("instanceName") != null) {
						if (!instances.contains(objName.getKeyProperty("instanceName"))) {
							instances.add(objName.getKeyProperty("instanceName"));
						}
					}
				}

				message.append(instances.toString());

				logger.log(Level.WARNING, message.toString());
				throw new Exception(message.toString());
			}

			MBeanServerConnection opmnConnection = this.getConnection();

			if (opmnConnection == null) {
				throw new Exception(
					"Unable to delete the oc4j OC4J instance;  the home OC4J instance is not currently running.  "
					+ "Please start the home instance and try again."
				);
			}

			Hashtable parts = new Hashtable();
			parts.put("type", "OpmnCompOc4jGroup");
			parts.put("OpmnConfig", this.oasInstanceName);
			parts.put("name", groupName);

			ObjectName groupName2 = ObjectName.getInstance("ias", parts);

			if (opmnConnection.isRegistered(groupName2)) {
				// removeOc4j receives only the container name, with a one-entry String signature.
				// After OPMN reloads, discover no longer finds the container remotely and
				// unregisters its component.
				opmnConnection.invoke(groupName2, "removeOc4j", new Object[] {
										  instanceName
									  }, new String[] {
										  "java.lang.String"
									  });
				opmnConnection.invoke(
					ObjectName.getInstance(new StringBuffer().append("ias:type=OpmnConfig,name=")
										   .append(this.oasInstanceName).toString()), "reloadOPMN", null, null);

				this.discover();
			}
			else {
				throw new Exception("Unable to obtain a connection to the OPMN configuration object.");
			}
		} catch (final Exception e) {
			StringBuffer message = new StringBuffer();
			message.append("Unable to delete the OC4J container '");
			message.append(instanceName);
			message.append("' in the group '");
			message.append(groupName);
			message.append("'.");
			logger.log(Level.WARNING, message.toString(), e);
			throw new SCFException(10007, message.toString(), e);
		}
	}

	/**
	 * Returns the name key of every group that the OpmnConfig MBean reports from getOc4jGroups, in
	 * that order. The base release yields an empty array without any remote call. Any failure,
	 * including a null result, becomes SCFException 10008.
	 */
	public String[] getGroupNames() throws SCFException {
		if (this.isBaseRelease()) {
			return new String[0];
		}

		try {
			ArrayList groupNames = new ArrayList();
			ObjectName opmnGroupObjectName = ObjectName.getInstance(
												 new StringBuffer().append("ias:type=OpmnConfig,name=").append(
													 this.oasInstanceName).toString());
			ObjectName[] names = (ObjectName[]) getConnection().invoke(opmnGroupObjectName, "getOc4jGroups", null,
								 null);

			for (int i = 0; i < names.length; i++) {
				groupNames.add(names[i].getKeyProperty("name"));
			}

			String[] retval = new String[groupNames.size()];
			groupNames.toArray(retval);
			return retval;
		}
		catch (Throwable t) {
			StringBuffer message = new StringBuffer();
			message.append("Uanble to determine the OC4J groups for instance '");
			message.append(getInstanceName());
			message.append("'.");
			logger.log(Level.WARNING, message.toString(), t);
			throw new SCFException(10008, message.toString(), t);
		}
	}

	/**
	 * Deletes an oc4j instance.
	 *
	 * @param name the name of the OC4J instance to delete.
	 *
	 * @throws SCFException if the instance cannot be deleted.
	 */
	public void deleteOc4jInstance(String name) throws SCFException {
		// The base-release path, using the removeinstance script; no version check is made. Checks
		// run in this order: null, blank, registered component lookup, dependent instances, the
		// name home, then the container must report STATE_STOPPED. Failures inside the try are
		// wrapped in SCFException 10007 without being logged here.
		if (null == name) {
			throw new NullPointerException("Invalid name specified to deleteOc4jInstance");
		}

		try {
			logger.log(Level.INFO,
					   new StringBuffer().append("Deleting the OC4J container '").append(name).append(
						   "' from OAS instance '").append(this.instanceName).append("'.").toString());

			if (name.trim().length() == 0) {
				logger.log(Level.WARNING, "Unable to delete the OC4J instance;  the specified name is invalid.");
				throw new Exception("Unable to delete the OC4J instance;  the specified name is invalid.");
			}

			ObjectName scfObjectName = null;
			String canonicalName = null;

			for (Iterator it = this.registeredContainers.iterator(); it.hasNext(); ) {
				scfObjectName = (ObjectName) it.next();
				if (name.equals(mBeanServer.getAttribute(scfObjectName, "name"))) {
					canonicalName = scfObjectName.getCanonicalName();
					break;
				}
			}

			if (canonicalName == null) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to delete the OC4J container '");
				message.append(name);
				message.append("';  the specified container does not exist in OAS instance '");
				message.append(this.instanceName);
				message.append("'.");
				logger.log(Level.WARNING, message.toString());
				throw new Exception(message.toString());
			}

			Set objectNames = mBeanServer.queryNames(ObjectName.getInstance("jde:*"),
											  Query.eq(Query.attr("j2eeServer"),
														 Query.value(canonicalName)));

			if ((objectNames != null) && (objectNames.size() > 0)) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to delete the OC4J instance '");
				message.append(name);
				message.append("';  it is being used by the following instances:  ");

				ArrayList instances = new ArrayList();

				for (Iterator instanceName = objectNames.iterator(); instanceName.hasNext(); ) {
					ObjectName objName = (ObjectName) instanceName.next();
					if (objName.getKeyProperty("instanceName") != null) {
						if (!instances.contains(objName.getKeyProperty("instanceName"))) {
							instances.add(objName.getKeyProperty("instanceName"));
						}
					}
				}

				message.append(instances.toString());

				logger.log(Level.WARNING, message.toString());
				throw new Exception(message.toString());
			}

			logger.log(Level.FINE,
					   new StringBuffer().append("OAS instance '").append(this.instanceName).append(
						   "'; attempting to delete the OC4J instance named ").append(name).toString());

			if ("home".equals(name.toLowerCase())) {
				logger.log(Level.WARNING, "The home OC4J instance may not be created or removed through SCF");
				throw new Exception("The home OC4J instance may not be created or removed through SCF");
			}

			if (this.getOasComponentState(name) != STATE_STOPPED) {
				StringBuffer message = new StringBuffer();
				message.append("The OC4J instance '");
				message.append(name);
				message.append("' in OAS instance '");
				message.append(this.instanceName);
				message.append("' cannot be deleted;  it is currently running.");
				logger.log(Level.WARNING, message.toString());
				throw new Exception(message.toString());
			}

			// The script command line is handed to CommandLineReader. The stdout and stderr text
			// it reports is searched below; the exit status is not consulted.
			Object p =
				CommandLineReader.getInstance(new String[] {
						new StringBuffer().append(oracleHome).append(File.separatorChar).append(
							"bin").append(File.separatorChar).append("removeinstance").append(getScriptExtension())
						.toString(), "-instanceName", name
					});

			// the script reports failures in its output
			if ((((CommandLineReader) p).getStdout().indexOf("does not exist") != -1)
					|| (((CommandLineReader) p).getStderr().indexOf("does not exist") != -1)
					|| (((CommandLineReader) p).getStderr().indexOf("can not be removed") != -1)) {
				// For example, stderr containing "can not be removed" raises this exception, with
				// stdout attached. The same phrase appearing only in stdout does not.
				throw new Exception(new StringBuffer().append("Unable to delete the OC4J instance named '").append(
										name)
									.append("'.  Output:\n")
									.append(((CommandLineReader) p).getStdout()).toString());
			}

			// discover errors are ignored because the removal has already been judged successful
			// at this point.
			try {
				this.discover();
			} //end try
			catch (Throwable t) {
			} //end catch
		} catch (Exception e) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to delete the OC4J instance '");
			message.append(name);
			message.append("'.");
			throw new SCFException(10007, message.toString(), e);
		}

		logger.log(Level.FINE,
				   new StringBuffer().append("Successfully deleted the OC4J container '").append(name).append(
					   "' from OAS instance '").append(instanceName).append("'.").toString());
	}

	/**
	 * Sets the AdminUser instance property.
	 *
	 * @param username the new administrative user.
	 *
	 * @throws SCFException if the instance property cannot be changed.
	 */
	public void setAdminUser(String username) throws SCFException {
		// Updates the registry first, through changeInstanceProperty on
		// jde:targetType=ManagedTargets. The field changes only if that succeeds, so a failure
		// (SCFException 2001) leaves the old user in place. An open cluster connection keeps its
		// old credentials; the new user is used the next time getConnection builds a connector.
		try {
			mBeanServer.invoke(new ObjectName("jde:targetType=ManagedTargets"), "changeInstanceProperty",
							   new String[] {
								   this.instanceName, "adminUser", username
							   },
							   new String[] {
								   "java.lang.String", "java.lang.String", "java.lang.String"
							   });
		} catch (Throwable t) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to change the administrative user instance property.");
			logger.log(Level.WARNING, message.toString(), t);
			throw new SCFException(2001, message.toString(), t);
		}

		this.adminUser = username;

		StringBuffer message = new StringBuffer();
		message.append("The managed instance '");
		message.append(getInstanceName());
		message.append("' successfully changed the administrative user instance property.");
		logger.log(Level.INFO, message.toString());
	}

	public String getAdminUser() {
		return this.adminUser;
	}

	/**
	 * Sets the AdminPassword instance property.
	 *
	 * @param password the new administrative password.
	 *
	 * @throws SCFException if the instance property cannot be changed.
	 */
	public void setAdminPassword(String password) throws SCFException {
		// Same order as setAdminUser: registry first, then the field. The password also reaches
		// createOc4j, the createinstance prompt and every admin_client.jar command built after the
		// change.
		try {
			mBeanServer.invoke(new ObjectName("jde:targetType=ManagedTargets"), "changeInstanceProperty",
							   new String[] {
								   this.instanceName, "adminPassword", password
							   },
							   new String[] {
								   "java.lang.String", "java.lang.String", "java.lang.String"
							   });
		} catch (Throwable t) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to change the administrative password instance property.");
			logger.log(Level.WARNING, message.toString(), t);
			throw new SCFException(2001, message.toString(), t);
		}

		this.adminPassword = password;

		StringBuffer message = new StringBuffer();
		message.append("The managed instance '");
		message.append(getInstanceName());
		message.append("' successfully changed the administrative password instance property.");
		logger.log(Level.INFO, message.toString());
	}

	public String getAdminPassword() {
		return this.adminPassword;
	}

	/**
	 * This method and the setAttribute, queryNames, getAttribute and invoke wrappers below forward
	 * to the cluster connection. Each turns any Throwable, including a failure to connect, into
	 * SCFException 10009 and logs a WARNING.
	 */
	public MBeanInfo getMBeanInfo(ObjectName name) throws SCFException {
		try {
			return getConnection().getMBeanInfo(name);
		} catch (Throwable t) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to query the MBeanInfo for the object '");
			message.append(name.getCanonicalName());
			message.append("'.");
			logger.log(Level.WARNING, message.toString(), t);
			throw new SCFException(10009, message.toString(), t);
		}
	}

	/**
	 * Implements setAttribute(ObjectName,Attribute)
	 */
	public void setAttribute(ObjectName name, Attribute attribute) throws SCFException {
		try {
			getConnection().setAttribute(name, attribute);
		} catch (Throwable t) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to set the attribute '");
			message.append(attribute.getName());
			message.append("' for the object '");
			message.append(name.getCanonicalName());
			message.append("'.");
			logger.log(Level.WARNING, message.toString(), t);
			throw new SCFException(10009, message.toString(), t);
		}
	}

	/**
	 * Implements queryNames(ObjectName,QueryExp).
	 */
	public Set queryNames(ObjectName name, QueryExp query) throws SCFException {
		try {
			return getConnection().queryNames(name, query);
		} catch (Throwable t) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to query the names for the object '");
			message.append(name.getCanonicalName());
			message.append("'.");
			logger.log(Level.WARNING, message.toString(), t);
			throw new SCFException(10009, message.toString(), t);
		}
	}

	/**
	 * Implements getAttribute(ObjectName,String)
	 */
	public Object getAttribute(ObjectName name, String attribute) throws SCFException {
		try {
			return getConnection().getAttribute(name, attribute);
		} catch (Throwable t) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to set the attribute '");
			message.append(attribute);
			message.append("' for the object '");
			message.append(name.getCanonicalName());
			message.append("'.");
			logger.log(Level.WARNING, message.toString(), t);
			throw new SCFException(10009, message.toString(), t);
		}
	}

	/**
	 * Implements invoke(ObjectName,String,Object[],String[])
	 */
	public Object invoke(ObjectName name, String method, Object[] parameters, String[] types) throws Exception {
		// Declared to throw Exception, but the catch turns every failure into SCFException 10009.
		try {
			return getConnection().invoke(name, method, parameters, types);
		} catch (Throwable t) {
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(getInstanceName());
			message.append("' was unable to invoke the method '");
			message.append(method);
			message.append("' for the object '");
			message.append(name.getCanonicalName());
			message.append("'.");
			logger.log(Level.WARNING, message.toString(), t);
			throw new SCFException(10009, message.toString(), t);
		}
	}

	/**
	 * Gets a connection to the managed instances MBeanServer.
	 *
	 * @return the connection to the OPMN cluster MBeanServer.
	 */
	MBeanServerConnection getConnection() throws SCFException {
		// Returns the cached connection while its connector still answers. An IOException here
		// closes and drops the connector and falls through to reconnect. Reconnecting runs inside
		// synchronized(this), so only one thread at a time builds a connector. A failed reconnect
		// throws SCFException 10003 and leaves clusterConnector null.
		if (clusterConnector != null) {
			try {
				return clusterConnector.getMBeanServerConnection();
			} catch (java.io.IOException ioe) {
				// we need to reopen the connection
				try {
					clusterConnector.close();
				} catch (final Throwable t) {}

				clusterConnector = null;
			}
		}

		MBeanServerConnection mBeanServerConnection = null;
		synchronized (this) {
			// The thread's context class loader is switched to the admin_client.jar loader during
			// the connect. The finally block restores the original loader on every path, success
			// or failure.
			Thread currentThread = Thread.currentThread();
			ClassLoader originalLoader = currentThread.getContextClassLoader();

			if (logger.isLoggable(Level.FINER)) {
				StringBuffer message = new StringBuffer();
				message.append(
					"The managed instance '");
				message.append(getInstanceName());
				message.append("' is attempting to establish a JMX connection OPMN cluster MBeanServer using the JMX service URL '");
				message.append(getClusterServiceURL());
				message.append("'.");
				logger.log(Level.FINER, message.toString());
			}

			try {
				// The jar URL and the class loader are created on the first reconnect and reused
				// for the life of this object.
				if (adminClientURL[0] == null) {
					File file = new File(adminClientPath);
					adminClientURL[0] = file.toURL();
				}

				if (oasClassLoader == null) {
					oasClassLoader = new URLClassLoader(adminClientURL, getClass().getClassLoader());
				}

				// set the classloader for the adminclient.jar
				currentThread.setContextClassLoader(oasClassLoader);

				// The environment names the provider package for JMXConnectorFactory to search and
				// the loader for provider and default classes. It is built once.
				if (oasHashTable == null) {
					oasHashTable = new java.util.Hashtable();
					oasHashTable.put("jmx.remote.protocol.provider.pkgs", "oracle.oc4j.admin.jmx.remote");
					oasHashTable.put("jmx.remote.protocol.provider.class.loader", oasClassLoader);
					oasHashTable.put("jmx.remote.default.class.loader", oasClassLoader);
				}

				// A fresh credentials map holding the current adminUser and adminPassword replaces
				// the previous one on every connect.
				Hashtable h = new Hashtable();
				h.put("login", adminUser);
				h.put("password", adminPassword);

				oasHashTable.put("jmx.remote.credentials", h);

				clusterConnector = JMXConnectorFactory.newJMXConnector(new JMXServiceURL(getClusterServiceURL()),
								   oasHashTable);
				clusterConnector.connect();
				// This object listens for the connector's events. The handback is the service URL
				// string, which handleNotification prints when the connection closes.
				clusterConnector.addConnectionNotificationListener(this, null, getClusterServiceURL());

				mBeanServerConnection = clusterConnector.getMBeanServerConnection();
			} catch (java.lang.Exception ex) {
				// Removes the listener whenever a connector exists. ListenerNotFoundException is
				// ignored for the case where connect failed before the listener was added.
				if (clusterConnector != null) {
					try {
						clusterConnector.removeConnectionNotificationListener(this);
					} catch (final ListenerNotFoundException lnfe) {}
				}

				clusterConnector = null;

				StringBuffer message = new StringBuffer();
				message.append(
					"The managed instance '");
				message.append(getInstanceName());
				message.append(
					"' is unable to establish a JMX connection to OAS instance '");
				message.append(instanceName);
				message.append(
					"' with service URL '");
				message.append(getClusterServiceURL());
				message.append("'.");
				// The exception detail goes to FINEST and the message to FINER, so a connection
				// failure shows only at fine log levels before the SCFException is thrown.
				logger.log(Level.FINEST, message.toString(), ex);
				logger.log(Level.FINER, message.toString());
				throw new SCFException(10003, message.toString(), ex);
			} finally {
				// reset the class loader from the thread
				currentThread.setContextClassLoader(originalLoader);
			}
		}

		return mBeanServerConnection;
	}

	//-------------------------------------------
	// Implementation of the NotificationListener
	//-------------------------------------------

	/**
	 * This method handles notifications received from objects that are registered as listeners.
	 *
	 * @param notification the received notification.
	 * @param handback the service URL of the connection the notification belongs to.
	 */
	public void handleNotification(Notification notification, Object handback) {
		// Handles two sources. On a timer tick it runs discover and, if no connector is held,
		// tries to reconnect, ignoring errors. On connector events it acts only on closed and
		// failed, by removing the listener, closing and nulling the connector. Timer notifications
		// are not JMXConnectionNotification instances, so they stop at the instanceof check.
		if (notification.getType().equals(timerNotification)) {
			try {
				this.discover();
			} catch (final Throwable t) {}

			// if we don't have a jmx connection try to reopen one
			if (clusterConnector == null) {
				try {
					getConnection();
				} catch (final Throwable t) {}
			}
		}

		if (!(notification instanceof JMXConnectionNotification)) {
			return;
		}

		JMXConnectionNotification jmxNotification = (JMXConnectionNotification) notification;

		if (jmxNotification.getType().equals("jmx.remote.connection.closed")
				|| jmxNotification.getType().equals("jmx.remote.connection.failed")) {
			logger.log(Level.FINE,
					   new StringBuffer().append("The JMX connection with serviceURL '").append(handback.toString())
					   .append("' has been closed.").toString());

			try {
				clusterConnector.removeConnectionNotificationListener(this);
			} catch (ListenerNotFoundException ex) {}

			try {
				clusterConnector.close();
			} catch (java.io.IOException ex) {}

			// With the connector null, the next getConnection call or timer tick opens a new
			// connection.
			clusterConnector = null;
		}
	}

	/**
	 * Runs the superclass deregistration first. Then it stops the timer and stops listening to it
	 * before unregistering the timer MBean, ignoring errors, and clears timerObjectName.
	 * Components remove their own timer listeners in their own preDeregister.
	 */
	public void preDeregister() throws Exception {
		super.preDeregister();

		timer.stop();
		timer.removeNotificationListener(this);

		if (timerObjectName != null) {
			try {
				mBeanServer.unregisterMBean(timerObjectName);
			} catch (final Throwable t) {}

			timerObjectName = null;
		}
	}

	/**
	 * Creates, registers and arms the discovery timer, runs discover once directly, then starts
	 * the timer. Errors while building the timer are swallowed, and so are discover errors.
	 */
	public void postRegister(Boolean success) {
		super.postRegister(success);

		try {
			timer = new Timer();
			// With past notifications not sent, periods missed while the timer was not running are
			// skipped rather than delivered in a burst.
			timer.setSendPastNotifications(false);

			Hashtable instanceProperties = new Hashtable();
			instanceProperties.put("instanceName", this.instanceName);
			instanceProperties.put("targetType", this.targetType);

			// The timer is registered through Server as a runtime metric, keyed by instanceName
			// and targetType. The returned value is turned into the ObjectName that preDeregister
			// later unregisters.
			this.timerObjectName =
				ObjectName.getInstance(Server.getServer().registerRuntimeMetric(timer, instanceProperties,
									   "timer"));

			// A single periodic notification of type timerNotification, starting now and repeating
			// every 120000 ms (two minutes). Discovery and every component's reconnect attempt run
			// on this schedule.
			timer.addNotification(timerNotification, null, null, new Date(), 120000);
			timer.addNotificationListener(this, null, null);
		} catch (final Throwable t) {
		}

		try {
			this.discover();
		} catch (final Throwable t) {}

		timer.start();
	}

	/** An OC4J container of the OAS instance, managed through the OPMN cluster connection. */
	public final class OASComponent extends OC4JBaseComponent implements NotificationListener {

		/**
		 * OASComponent wraps one remote container. Its cluster ObjectName, kept here, drives
		 * state, start and stop. Application, JMS and MBean calls use a separate per-container
		 * connection from getOC4JConnection. On later releases its configuration methods edit the
		 * container's OPMN process MBean and then reload OPMN; on the base release they defer to
		 * OC4JBaseComponent.
		 */
		private ObjectName clusterObjectName = null;
		/**
		 * The per-container connector. It is dropped on IOException, close or failure events and
		 * deregistration, and rebuilt on demand or on the next timer tick.
		 */
		private JMXConnector oc4jConnector = null;
		/**
		 * Loader over admin_client.jar for this container's connection. It is created once, on the
		 * first getOC4JConnection call that finds the jar.
		 */
		private ClassLoader containerClassLoader = null;

		/**
		 * The name given to the superclass is the remote name's J2EEServerGroup key on the base
		 * release and its name key later, matching what getName returns.
		 */
		public OASComponent(OAS1013 oasApp, ObjectName objectName) {
			super(oasApp, ((true == oasApp.isBaseRelease()) ? objectName.getKeyProperty("J2EEServerGroup") : objectName.getKeyProperty("name")));

			if (objectName == null) {
				throw new NullPointerException("The ObjectName must not be null");
			}

			this.clusterObjectName = objectName;
		}

		protected String getDeployerURI() {
			if (OAS1013.this.isBaseRelease()) {
				return new StringBuffer().append("deployer:oc4j:opmn://localhost:").append(OAS1013.this.opmnPort)
					   .append("/").append(this.objectName.getKeyProperty("name")).append("/").append(this.getName())
					   .toString();
			}
			else {
				return new StringBuffer().append("deployer:oc4j:opmn://localhost:").append(OAS1013.this.opmnPort)
					   .append("/").append(OAS1013.this.oasInstanceName).append("/")
					   .append(this.getName()).toString();
			}
		}

		/**
		 * Returns the type of object that this MBean represents.
		 *
		 * @return always "J2EEServer".
		 */
		public String getType() {
			return "J2EEServer";
		}

		/**
		 * Gets the integer representation for the current state of the component.
		 */
		public int getState() {
			// Prefers the live state from the cluster. If that fails for any reason, it falls back
			// to the instance-level getOasComponentState for this component's name.
			try {
				return getOasObjectState(this.clusterObjectName);
			} catch (Throwable t) {
				return OAS1013.this.getOasComponentState(this.getName());
			}
		}

		public ObjectName getClusterObjectName() {
			return this.clusterObjectName;
		}

		/**
		 * Read from this component's objectName, not clusterObjectName. The key chosen depends on
		 * the release, as in the constructor.
		 */
		public String getName() {
			return ((OAS1013) this.appServer).isBaseRelease() ? this.objectName.getKeyProperty("J2EEServerGroup")
				   : this.objectName.getKeyProperty("name");
		}

		/**
		 * Starts the OC4J container unless it is already starting or running.
		 *
		 * @exception SCFException if the container cannot be started.
		 */
		public void start() throws SCFException {
			// Returns at once if the container is STARTING or RUNNING. Otherwise it asks the
			// cluster to start the remote container and returns when that call returns, without
			// polling the state. Failures become SCFException 10010.
			int state = getState();

			if ((state == STATE_STARTING) || (state == STATE_RUNNING)) {
				return;
			}

			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(appServer.getInstanceName());
			message.append("' is attempting to start the OC4J container '");
			message.append(getName());
			message.append("'.");

			logger.log(Level.FINE, message.toString());

			try {
				logger.log(Level.FINE,
						   new StringBuffer().append("Attempting to start the OC4J instance '").append(getName())
						   .append("'.").toString());
				((OAS1013) appServer).getConnection().invoke(this.clusterObjectName, "start", null, null);
				logger.log(Level.FINE,
						   new StringBuffer().append("Successfully started the OC4J instance '").append(getName())
						   .append("'.").toString());
			} catch (Throwable t) {
				message = new StringBuffer();
				message.append("The managed instance '");
				message.append(appServer.getInstanceName());
				message.append("' was unable to start the OC4J container '");
				message.append(getName());
				message.append("'.");
				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10010, message.toString(), t);
			}

			message = new StringBuffer();
			message.append("The managed instance '");
			message.append(appServer.getInstanceName());
			message.append("' successfully started the OC4J container '");
			message.append(getName());
			message.append("'.");

			logger.log(Level.INFO, message.toString());
		}

		/**
		 * Stops the OC4J container.
		 *
		 * @exception SCFException if the container cannot be stopped.
		 */
		public void stop() throws SCFException {
			// STOPPED or FAILED return at once. STOPPING waits a fixed 30 seconds (six 5-second
			// sleeps) and returns without checking again. Otherwise the remote stop is invoked and
			// the state polled every 5 seconds while it reads RUNNING, at least once and at most
			// six times. Success is logged even if the container still reads RUNNING after 30
			// seconds.
			int state = getState();

			if ((state == STATE_STOPPED) || (state == STATE_FAILED)) {
				return;
			}
			else if (state == STATE_STOPPING) {
				try {
					int count = 0;
					do {
						count++;
						Thread.sleep(5000L);
					} while (count < 6);

					return;
				} catch (Throwable t) {
					StringBuffer message = new StringBuffer();
					message.append("The managed instance '");
					message.append(appServer.getInstanceName());
					message.append("' was unable to Stop the OC4J container '");
					message.append(getName());
					message.append("'.");
					logger.log(Level.WARNING, message.toString(), t);
					throw new SCFException(10011, message.toString(), t);
				}
			}

			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(appServer.getInstanceName());
			message.append("' is attempting to stop the OC4J container '");
			message.append(getName());
			message.append("'.");

			logger.log(Level.FINE, message.toString());

			try {
				logger.log(Level.FINE,
						   new StringBuffer().append("Attempting to stop the OC4J instance '").append(getName())
						   .append("'.").toString());
				((OAS1013) appServer).getConnection().invoke(this.clusterObjectName, "stop", null, null);

				// The do-while always sleeps once before the first check, so a stop that is
				// actually invoked takes at least 5 seconds.
				int count = 0;
				do {
					count++;
					Thread.sleep(5000L);
				} while ((getState() == STATE_RUNNING) && (count < 6));

				logger.log(Level.FINE,
						   new StringBuffer().append("Successfully stopped the OC4J instance '").append(getName())
						   .append("'.").toString());
			} catch (Throwable t) {
				message = new StringBuffer();
				message.append("The managed instance '");
				message.append(appServer.getInstanceName());
				message.append("' was unable to stop the OC4J container '");
				message.append(getName());
				message.append("'.");
				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10011, message.toString(), t);
			}

			message = new StringBuffer();
			message.append("The managed instance '");
			message.append(appServer.getInstanceName());
			message.append("' successfully stopped the OC4J container '");
			message.append(getName());
			message.append("'.");

			logger.log(Level.INFO, message.toString());
		}

		/**
		 * Stops the whole container; applicationName appears only in log and error messages. Any
		 * failure from stop is rewrapped as SCFException 10011.
		 */
		public void stopAll(String applicationName)
			throws Exception {
			logger.finer(new StringBuffer().append("Recieved request to stop application ").append(applicationName)
						 .toString());

			try {
				this.stop();
			} catch (Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to stop the application '");
				message.append(applicationName);
				message.append("'.");
				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10011, message.toString(), t);
			}

			logger.finer(new StringBuffer().append("Successfully stopped application ").append(applicationName)
						 .toString());
		}

		/**
		 * Restarts the OC4J container by stopping and then starting it.
		 *
		 * @exception SCFException if the container cannot be restarted.
		 */
		public void restart() throws SCFException {
			// After stop, which may already have polled, it waits again for up to six 5-second
			// polls while RUNNING. A restart therefore spends at least 5 seconds here even when
			// the container was already stopped. start then does nothing if the state reads
			// STARTING or RUNNING. Any failure becomes SCFException 10011.
			StringBuffer message = new StringBuffer();
			message.append("The managed instance '");
			message.append(appServer.getInstanceName());
			message.append("' is attempting to restart the OC4J container '");
			message.append(getName());
			message.append("'.");

			logger.log(Level.FINE, message.toString());

			try {
				this.stop();

				// Loop bounds: one sleep minimum, six maximum, i.e. 5 to 30 seconds of extra
				// waiting before start is called.
				int count = 0;
				do {
					count++;
					Thread.sleep(5000L);
				} while ((getState() == STATE_RUNNING) && (count < 6));

				this.start();
			} catch (Throwable t) {
				message = new StringBuffer();
				message.append("The managed instance '");
				message.append(appServer.getInstanceName());
				message.append("' was unable to restart the OC4J container '");
				message.append(getName());
				message.append("'.");
				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10011, message.toString(), t);
			}

			message = new StringBuffer();
			message.append("The managed instance '");
			message.append(appServer.getInstanceName());
			message.append("' successfully restarted the OC4J container '");
			message.append(getName());
			message.append("'.");

			logger.log(Level.INFO, message.toString());
		}

		/**
		 * Starts an application, through JMX or else through admin_client.jar.
		 *
		 * @param applicationName the name of the application to start.
		 *
		 * @throws Exception if the application cannot be started.
		 */
		public void startApplication(String applicationName) throws Exception {
			// Starts the container first if it is not RUNNING. JMX is tried first, through this
			// container's own connection. Any Throwable there, including the NullPointerException
			// when no connection could be made, is discarded and admin_client.jar is run instead.
			// For the jar, any stderr output counts as failure and becomes the exception message;
			// the exit code is not checked.
			if (this.getState() != STATE_RUNNING) {
				this.start();
			}

			logger.log(Level.FINE,
					   new StringBuffer().append("Attempting to start the application '").append(applicationName)
					   .append("' in OC4J instance '").append(this.getName()).append("' in OAS instance '").append(
						   OAS1013.this.instanceName).append("'.").toString());

			try {
				// The application MBean name. For app myapp it is
				// oc4j:j2eeType=J2EEApplication,name=myapp,J2EEServer=standalone. A name with
				// characters that are illegal in an ObjectName value makes getInstance throw,
				// which also leads to the jar path.
				this.invoke(ObjectName.getInstance(new StringBuffer().append(
								"oc4j:j2eeType=J2EEApplication,name=").append(applicationName)
							.append(",J2EEServer=standalone")
							.toString()), "start", null, null);
				logger.log(Level.FINE,
						   new StringBuffer().append("Successfully started the application '").append(applicationName)
						   .append("' in OC4J instance '").append(this.getName()).append("' in OAS instance '").append(
							   OAS1013.this.instanceName).append("' using JMX.").toString());

				return;
			}
			catch (Throwable t) {}

			// The command line is java -jar <admin_client.jar> <deployer URI> <user> <password>
			// -start <app>. It is passed as an array to CommandLineReader, so no shell parses it.
			String[] command =
				new String[] {
					E1AgentUtils.getJavaExe(), "-jar", OAS1013.this.adminClientPath,
					this.getDeployerURI(), OAS1013.this.adminUser, OAS1013.this.adminPassword, "-start",
					applicationName
				};

			CommandLineReader reader = CommandLineReader.getInstance(command);

			String error = reader.getStderr();

			if (error.length() > 0) {
				logger.log(Level.WARNING,
						   new StringBuffer().append(
							   "Failued to successfully start the application '").append(applicationName).append(
							   "' in OC4J instance '").append(getName()).append("' in OAS instance '").append(
								   OAS1013.this.instanceName).append("' using admin_client.jar.").toString());
				throw new Exception(error);
			}
			else {
				logger.log(Level.FINE,
						   new StringBuffer().append("Successfully started the application '").append(applicationName)
						   .append("' in OC4J instance '").append(this.getName()).append("' in OAS instance '")
						   .append(OAS1013.this.instanceName).append("' using admin_client.jar.").toString());
			}
		}

		/**
		 * Stops an application, through JMX or else through admin_client.jar.
		 *
		 * @param applicationName the name of the application to stop.
		 *
		 * @throws Exception if the application cannot be stopped.
		 */
		public void stopApplication(String applicationName) throws Exception {
			// Mirrors startApplication, using the stop operation and the -stop flag. The container
			// is started first if it is not RUNNING, so the application's MBean can be reached.
			if (this.getState() != STATE_RUNNING) {
				this.start();
			}

			logger.log(Level.FINE,
					   new StringBuffer().append("Attempting to stop the application '").append(applicationName)
					   .append("' in OC4J instance '").append(this.getName()).append("' in OAS instance '").append(
						   OAS1013.this.instanceName).append("'.").toString());

			try {
				this.invoke(ObjectName.getInstance(new StringBuffer().append(
								"oc4j:j2eeType=J2EEApplication,name=").append(applicationName)
							.append(",J2EEServer=standalone")
							.toString()), "stop", null, null);
				logger.log(Level.FINE,
						   new StringBuffer().append("Successfully stopped the application '").append(applicationName)
						   .append("' in OC4J instance '").append(this.getName()).append("' in OAS instance '").append(
							   OAS1013.this.instanceName).append("' using JMX.").toString());

				return;
			}
			catch (Throwable t) {}

			String[] command =
				new String[] {
					E1AgentUtils.getJavaExe(), "-jar", OAS1013.this.adminClientPath, this.getDeployerURI(),
					OAS1013.this.adminUser, OAS1013.this.adminPassword, "-stop", applicationName
				};

			CommandLineReader reader = CommandLineReader.getInstance(command);

			String error = reader.getStderr();

			if (error.length() > 0) {
				logger.log(Level.WARNING,
						   new StringBuffer().append(
							   "Failed to successfully stop the application '").append(applicationName).append(
							   "' in OC4J instance '").append(getName()).append("' in OAS instance '").append(
								   OAS1013.this.instanceName).append("' using admin_client.jar.").toString());
				throw new Exception(error);
			}
			else {
				logger.log(Level.FINE,
						   new StringBuffer().append("Successfully stopped the application '").append(applicationName)
						   .append("' in OC4J instance '").append(this.getName()).append("' in OAS instance '")
						   .append(OAS1013.this.instanceName).append("' using admin_client.jar.").toString());
			}
		}

		/**
		 * Stops and then starts an application.
		 *
		 * @param applicationName the name of the application to restart.
		 *
		 * @throws Exception if the application cannot be stopped or started.
		 */
		public void restartApplication(String applicationName) throws Exception {
			// A failed stop throws before start is attempted, leaving the application as stop left
			// it.
			this.stopApplication(applicationName);
			this.startApplication(applicationName);
		}

		/**
		 * Builds the OPMN process MBean name for this container: type OpmnProcOc4j, OpmnConfig the
		 * instance, OpmnCompOc4jGroup the J2EEServerGroup key of clusterObjectName, and name from
		 * getName(). The base release throws IllegalStateException here. A cluster name without a
		 * J2EEServerGroup key makes Hashtable.put throw NullPointerException, because Hashtable
		 * rejects null values.
		 */
		private ObjectName getOpmnProcObjectName() throws MalformedObjectNameException {
			if (((OAS1013) this.appServer).isBaseRelease()) {
				throw new IllegalStateException("getOpmnProcObjectName may only be called for OAS 10.1.3.1 or later");
			}

			Hashtable parts = new Hashtable();
			parts.put("type", "OpmnProcOc4j");
			parts.put("OpmnConfig", OAS1013.this.oasInstanceName);
			parts.put("OpmnCompOc4jGroup",
					  this.clusterObjectName.getKeyProperty("J2EEServerGroup"));
			parts.put("name", this.getName());

			return ObjectName.getInstance("ias", parts);
		}

		/**
		 * The base release always reports one process. Otherwise numProcs is read from the process
		 * MBean. A failure is logged with its cause, but the SCFException 10016 thrown carries
		 * only the message.
		 */
		public int getNumProcs() throws SCFException {
			if (((OAS1013) this.appServer).isBaseRelease()) {
				return 1;
			}

			Integer returnValue = null;

			try {
				MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
				returnValue = (Integer) opmnConnection.getAttribute(this.getOpmnProcObjectName(), "numProcs");
			} catch (Exception e) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to determine the configured number of JVM processes for OC4J instance '");
				message.append(this.getDescription());
				message.append("'.");

				logger.log(Level.WARNING, message.toString(), e);
				throw new SCFException(10016, message.toString());
			}

			return returnValue.intValue();
		}

		/**
		 * Does nothing on the base release. Zero is accepted; negative values are rejected with
		 * 10017 before any remote call. The value is written and OPMN reloaded. A failure in
		 * either step, including reloadOpmn's own SCFException, is rethrown as 10017 without the
		 * cause attached.
		 */
		public void setNumProcs(int value) throws SCFException {
			if (((OAS1013) this.appServer).isBaseRelease()) {
				return;
			}

			if (value < 0) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to set the configured number of JVM processes for OC4J instance '");
				message.append(this.getDescription());
				message.append("';  the specified value '");
				message.append(value);
				message.append("' is not valid.");

				logger.log(Level.WARNING, message.toString());
				throw new SCFException(10017, message.toString());
			}

			try {
				MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
				opmnConnection.setAttribute(this.getOpmnProcObjectName(),
											new Attribute("numProcs", new Integer(value)));
				OAS1013.this.reloadOpmn();

				StringBuffer message = new StringBuffer();
				message.append("Successfully configured the number of JVM processes for OC4J '");
				message.append(this.getDescription());
				message.append("' to value '");
				message.append(value);
				message.append("'.");

				logger.log(Level.INFO, message.toString());
			} catch (Exception e) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to configure the number of JVM processes for OC4J instance '");
				message.append(this.getDescription());
				message.append("'.");

				logger.log(Level.WARNING, message.toString(), e);
				throw new SCFException(10017, message.toString());
			}
		}

		/**
		 * Gets the Initial Heap Size configuration value for the OAS application server instance.  This method finds the '-Xms' value of the
		 * generic JVM arguments in the J2EEServer.
		 *
		 * @return the size of the initial JVM heap (i.e. '128m').
		 *
		 * @throws SCFException if the initial JVM heap size cannot be obtained.
		 */
		public String getInitialHeapSize() throws SCFException {
			// Takes the first -Xms<digits>m token and drops its 4-character -Xms prefix, so
			// "-server -Xms256m -Xmx1024m" yields "256m". Sizes in other units or in upper case,
			// such as -Xms1g or -Xms512M, do not match and give an empty string. A null options
			// string fails in matcher and becomes SCFException 10012.
			try {
				if (((OAS1013) this.appServer).isBaseRelease()) {
					return super.getInitialHeapSize();
				}

				String value = null;
				MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
				value =
					(String) opmnConnection.invoke(this.getOpmnProcObjectName(), "getJVMOptions", null, null);

				Matcher matcher = Pattern.compile("(-Xms\\d+m)").matcher(value);
				if (matcher.find()) {
					return matcher.group(0).substring(4);
				}
				else {
					return "";
				}
			} catch (Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append("The managed instance '");
				message.append(OAS1013.this.getInstanceName());
				message.append("' was unable to get the initial heap size for the OC4J instance '");
				message.append(this.getName());
				message.append("'.");

				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10012, message.toString(), t);
			}
		}

		/**
		 * Sets the Initial Heap Size configuration of the OAS application server instance.  This method finds any '-Xms' values of the generic JVM
		 * arguments in the OC4J Instance and replaces them with the specified value.
		 *
		 * @param size the new initial heap size (i.e. '128m').
		 *
		 * @throws SCFException if the initial heap size cannot be set.
		 */
		public void setInitialHeapSize(String size) throws SCFException {
			// Every -Xms<digits>m occurrence is replaced; if there is none, the option is appended
			// after a space. With size 256m, "-Xms128m -Xmx512m" becomes "-Xms256m -Xmx512m" and
			// "-Xmx512m" becomes "-Xmx512m -Xms256m". size is used as a regex replacement, so a $
			// or backslash in it has special meaning for replaceAll. OPMN is reloaded on both
			// release paths.
			try {
				if (((OAS1013) this.appServer).isBaseRelease()) {
					super.setInitialHeapSize(size);
				}
				else {
					MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
					String value =
						(String) opmnConnection.invoke(this.getOpmnProcObjectName(), "getJVMOptions", null,
													   null);

					String newValue = null;
					Matcher matcher = Pattern.compile("(-Xms\\d+m)").matcher(value);
					if (matcher.find()) {
						newValue = matcher.replaceAll(new StringBuffer().append("-Xms").append(size).toString());
					}
					else {
						newValue = new StringBuffer().append(value).append(" -Xms").append(size).toString();
					}

					opmnConnection.invoke(this.getOpmnProcObjectName(), "setJVMOptions",
										  new Object[] {
											  newValue
										  },
										  new String[] {
											  "java.lang.String"
										  });
				}

				StringBuffer message = new StringBuffer();
				message.append("The managed instance '");
				message.append(OAS1013.this.getInstanceName());
				message.append("' set the initial heap size for OC4J container '");
				message.append(this.getName());
				message.append("' to '");
				message.append(size);
				message.append("'.");

				logger.log(Level.INFO, message.toString());
				((OAS1013) this.appServer).reloadOpmn();
			} catch (Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append("The managed instance '");
				message.append(OAS1013.this.getInstanceName());
				message.append("' was unable to get the initial heap size for the OC4J instance '");
				message.append(this.getName());
				message.append("'.");

				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10012, message.toString(), t);
			}
		}

		/**
		 * Gets the Maximum Heap Size configuration value for the OAS application server instance.  This method finds the '-Xmx' value of the generic
		 * JVM arguments in the J2EEServer.
		 *
		 * @return the size of the max JVM heap (i.e. '512m').
		 *
		 * @throws SCFException if the max JVM heap size cannot be obtained.
		 */
		public String getMaxHeapSize() throws SCFException {
			// Same extraction rule for -Xmx: "-Xms256m -Xmx1024m" yields "1024m", and a value with
			// no lower-case-m match gives "".
			try {
				if (((OAS1013) this.appServer).isBaseRelease()) {
					return super.getMaxHeapSize();
				}

				String value = null;
				MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
				value =
					(String) opmnConnection.invoke(this.getOpmnProcObjectName(), "getJVMOptions", null, null);

				Matcher matcher = Pattern.compile("(-Xmx\\d+m)").matcher(value);
				if (matcher.find()) {
					return matcher.group(0).substring(4);
				}
				else {
					return "";
				}
			} catch (Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append("The managed instance '");
				message.append(OAS1013.this.getInstanceName());
				message.append("' was unable to get the initial heap size for the OC4J instance '");
				message.append(this.getName());
				message.append("'.");

				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10012, message.toString(), t);
			}
		}

		/**
		 * Sets the Maximum Heap Size configuration of the OAS application server instance.  This method finds any '-Xmx' values of the generic JVM
		 * arguments in the OC4J Instance and replaces them with the specified value.
		 *
		 * @param size the new maximum heap size (i.e. '512m').
		 *
		 * @throws SCFException if the maximum heap size cannot be set.
		 */
		public void setMaxHeapSize(String size) throws SCFException {
			// Same replace-or-append rule with -Xmx. For example, "-Xmx512m" with size 1024m
			// becomes "-Xmx1024m". Here OPMN is reloaded before the success message is logged.
			try {
				if (((OAS1013) this.appServer).isBaseRelease()) {
					super.setMaxHeapSize(size);
				}
				else {
					MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
					String value =
						(String) opmnConnection.invoke(this.getOpmnProcObjectName(), "getJVMOptions", null,
													   null);

					String newValue = null;
					Matcher matcher = Pattern.compile("(-Xmx\\d+m)").matcher(value);
					if (matcher.find()) {
						newValue = matcher.replaceAll(new StringBuffer().append("-Xmx").append(size).toString());
					}
					else {
						newValue = new StringBuffer().append(value).append(" -Xmx").append(size).toString();
					}

					opmnConnection.invoke(this.getOpmnProcObjectName(), "setJVMOptions",
										  new Object[] {
											  newValue
										  },
										  new String[] {
											  "java.lang.String"
										  });
				}

				OAS1013.this.reloadOpmn();

				StringBuffer message = new StringBuffer();
				message.append("The managed instance '");
				message.append(OAS1013.this.getInstanceName());
				message.append("' set the maximum heap size for OC4J container '");
				message.append(this.getName());
				message.append("' to '");
				message.append(size);
				message.append("'.");

				logger.log(Level.INFO, message.toString());
			} catch (Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append("The managed instance '");
				message.append(OAS1013.this.getInstanceName());
				message.append("' was unable to get the initial heap size for the OC4J instance '");
				message.append(this.getName());
				message.append("'.");

				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10012, message.toString(), t);
			}
		}

		public ObjectName getObjectName() {
			return this.objectName;
		}

		/**
		 * This and the MBean pass-throughs below use the per-container connection with no
		 * wrapping. When getOC4JConnection returns null they throw NullPointerException, which
		 * startApplication and stopApplication catch as a Throwable before falling back to
		 * admin_client.jar.
		 */
		public MBeanInfo getMBeanInfo(ObjectName name) throws Exception {
			return this.getOC4JConnection().getMBeanInfo(name);
		}

		/**
		 * Implements setAttribute(ObjectName,Attribute)
		 */
		public void setAttribute(ObjectName name, Attribute attribute) throws Exception {
			this.getOC4JConnection().setAttribute(name, attribute);
		}

		/**
		 * Implements queryNames(ObjectName,QueryExp).
		 */
		public Set queryNames(ObjectName name, QueryExp query) throws Exception {
			return this.getOC4JConnection().queryNames(name, query);
		}

		/**
		 * Implements getAttribute(ObjectName,String)
		 */
		public Object getAttribute(ObjectName name, String attribute) throws Exception {
			return this.getOC4JConnection().getAttribute(name, attribute);
		}

		/**
		 * Implements invoke(ObjectName,String,Object[],String[])
		 */
		public Object invoke(ObjectName name, String method, Object[] parameters, String[] types)
			throws Exception {
			return this.getOC4JConnection().invoke(name, method, parameters, types);
		}

		/**
		 * Deploys an EAR file to the component.
		 *
		 * @param archivePath the path of the EAR file.
		 * @param deployedName the application name to deploy under.
		 * @param ignored not used.
		 *
		 * @return "Success" if admin_client.jar exited with 0, "Failure" otherwise.
		 *
		 * @throws Exception if the container cannot be started or the deployment reports an error.
		 */
		public String deployEAR(String archivePath, String deployedName, Map ignored) throws Exception {
			// Starts the container if needed, then deploys with admin_client.jar, binding all web
			// apps. Any stderr text is a failure and throws. Otherwise the exit code chooses
			// between "Success" (0) and "Failure".
			logger.log(Level.INFO,
					   new StringBuffer().append("Deploying '").append(archivePath).append(
						   "' with application name '").append(deployedName).append(
						   "' to OC4J instance '").append(this.getName()).append("' in OAS instance '")
					   .append(OAS1013.this.instanceName).append("'.").toString());

			if (this.getState() != STATE_RUNNING) {
				try {
					this.start();
				} catch (Throwable t) {
					StringBuffer message = new StringBuffer();
					message.append("Unable to deploy the application '");
					message.append(deployedName);
					message.append("' using EAR file '");
					message.append(archivePath);
					message.append("' to J2EE server '");
					message.append(getDescription());
					message.append("';  the J2EE server could not be started.");

					logger.log(Level.WARNING, message.toString());
					throw new Exception(message.toString(), t);
				}
			}

			CommandLineReader reader = null;

			// The path ending is compared in lower case, so any capitalisation matches. That
			// archive gets a deployment plan written to scfTargetDir/deployment-plan.dat: the
			// first line is applicationID=<deployedName>, followed by the bundled resource copied
			// byte for byte. The plan file is deleted after the command returns.
			if (archivePath.toLowerCase().endsWith("eventprocessor_ear.ear")) {
				File file = new File(OAS1013.this.scfTargetDir, "deployment-plan.dat");

				if (file.exists()) {
					file.delete();
				}

				URL url = Server.getServer().getResourceURL(
							  "/com/brivoza/mgmt/targets/rte/deployment-plan.dat");
				InputStream inputStream = null;
				FileOutputStream fileOutputStream = null;

				try {
					inputStream = url.openStream();
					fileOutputStream = new FileOutputStream(file);

					String propertiesFileLine =
						new StringBuffer().append("applicationID=").append(deployedName)
						.append("\n").toString();
					// getBytes uses the platform default charset.
					fileOutputStream.write(propertiesFileLine.getBytes());

					E1AgentUtils.copy(inputStream, fileOutputStream);
				} finally {
					// Streams are closed with close errors ignored, so an exception from the copy
					// itself still propagates out of deployEAR.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (final Throwable t) {}
					}

					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (final Throwable t) {}
					}
				}

				String[] command =
					new String[] {
						E1AgentUtils.getJavaExe(), "-jar", OAS1013.this.adminClientPath,
						this.getDeployerURI(), OAS1013.this.adminUser, OAS1013.this.adminPassword, "-deploy",
						"-file", archivePath, "-bindAllWebApps", "-deploymentName", deployedName,
						"-deploymentPlan", file.getAbsolutePath()
					};

				reader = CommandLineReader.getInstance(command);
				file.delete();
			}
			else {
				String[] command =
					new String[] {
						E1AgentUtils.getJavaExe(), "-jar", OAS1013.this.adminClientPath,
						this.getDeployerURI(), OAS1013.this.adminUser, OAS1013.this.adminPassword, "-deploy",
						"-file", archivePath, "-bindAllWebApps", "-deploymentName", deployedName
					};

				reader = CommandLineReader.getInstance(command);
			}

			String error = reader.getStderr();

			if (error.length() > 0) {
				StringBuffer message = new StringBuffer();
				message.append("Failed to deploy '");
				message.append(archivePath);
				message.append("' with application name '");
				message.append(deployedName);
				message.append("' to OC4J instance '");
				message.append(this.getName());
				message.append("' in OAS instance '");
				message.append(OAS1013.this.instanceName);
				message.append("':  ");
				message.append(error);

				logger.log(Level.WARNING, message.toString());
				throw new Exception(message.toString());
			}

			return (reader.getExitCode() == 0) ? "Success" : "Failure";
		}

		/**
		 * Deploys an WAR file to the component.
		 *
		 * @param archivePath the path of the WAR file.
		 * @param deployedName the application name to deploy under.
		 * @param contextRoot the context root of the web application.
		 *
		 * @return "Success" if admin_client.jar exited with 0, "Failure" otherwise.
		 *
		 * @throws Exception if the container cannot be started or the deployment reports an error.
		 */
		public String deployWAR(String archivePath, String deployedName, String contextRoot) throws Exception {
			// A single leading slash is stripped from contextRoot: "/hr" becomes "hr" and "//hr"
			// becomes "/hr". contextRoot must be non-null. Results follow the same stderr and
			// exit-code rules as deployEAR.
			logger.log(Level.INFO,
					   new StringBuffer().append("Deploying '").append(archivePath).append(
						   "' with application name '").append(deployedName).append(
						   "' to OC4J instance '").append(this.getName()).append("' in OAS instance '")
					   .append(OAS1013.this.instanceName).append("' using context root '")
					   .append(contextRoot).append("'.").toString());

			if (this.getState() != STATE_RUNNING) {
				try {
					this.start();
				} catch (Throwable t) {
					StringBuffer message = new StringBuffer();
					message.append("Unable to deploy the application '");
					message.append(deployedName);
					message.append("' using WAR file '");
					message.append(archivePath);
					message.append("' to J2EE server '");
					message.append(getDescription());
					message.append("';  the J2EE server could not be started.");

					logger.log(Level.WARNING, message.toString());
					throw new Exception(message.toString(), t);
				}
			}

			String[] command =
				new String[] {
					E1AgentUtils.getJavaExe(), "-jar", OAS1013.this.adminClientPath, this.getDeployerURI(),
					OAS1013.this.adminUser, OAS1013.this.adminPassword, "-deploy", "-file", archivePath,
					"-bindAllWebApps", "-deploymentName", deployedName, "-contextRoot",
					(contextRoot.startsWith("/") ? contextRoot.substring(1) : contextRoot)
				};

			CommandLineReader reader = CommandLineReader.getInstance(command);

			String error = reader.getStderr();

			if (error.length() > 0) {
				StringBuffer message = new StringBuffer();
				message.append("Failed to deploy '");
				message.append(archivePath);
				message.append("' with application name '");
				message.append(deployedName);
				message.append("' to OC4J instance '");
				message.append(this.getName());
				message.append("' in OAS instance '");
				message.append(OAS1013.this.instanceName);
				message.append("' using context root '");
				message.append(contextRoot);
				message.append("':  ");
				message.append(error);

				logger.log(Level.WARNING, message.toString());
				throw new Exception(message.toString());
			}

			return (reader.getExitCode() == 0) ? "Success" : "Failure";
		}

		/**
		 * Redeploys a WAR file to the component.
		 *
		 * @param archivePath the path of the WAR file.
		 * @param deployedName the application name to redeploy.
		 * @param contextRoot the context root, used only in messages.
		 *
		 * @return "Success" if admin_client.jar exited with 0, "Failure" otherwise.
		 *
		 * @throws Exception if the container cannot be started or the redeployment reports an error.
		 */
		public String redeployWAR(String archivePath, String deployedName, String contextRoot)
			throws Exception {
			// Redeploys with -keepSettings under the existing deployment name; contextRoot is not
			// passed to the tool. Results follow the same stderr and exit-code rules as the deploy
			// methods.
			logger.log(Level.INFO,
					   new StringBuffer().append("Redeploying '").append(archivePath).append(
						   "' with application name '").append(deployedName).append(
						   "' to OC4J instance '").append(this.getName()).append("' in OAS instance '")
					   .append(OAS1013.this.instanceName).append("' using context root '")
					   .append(contextRoot).append("'.").toString());

			if (this.getState() != STATE_RUNNING) {
				try {
					this.start();
				} catch (Throwable t) {
					StringBuffer message = new StringBuffer();
					message.append("Unable to redeploy the application '");
					message.append(deployedName);
					message.append("' using WAR file '");
					message.append(archivePath);
					message.append("' to J2EE server '");
					message.append(getDescription());
					message.append("';  the J2EE server could not be started.");

					logger.log(Level.WARNING, message.toString());
					throw new Exception(message.toString(), t);
				}
			}

			String[] command =
				new String[] {
					E1AgentUtils.getJavaExe(), "-jar", OAS1013.this.adminClientPath, this.getDeployerURI(),
					OAS1013.this.adminUser, OAS1013.this.adminPassword, "-redeploy", "-file", archivePath,
					"-deploymentName", deployedName, "-keepSettings"
				};

			CommandLineReader reader = CommandLineReader.getInstance(command);

			String error = reader.getStderr();

			if (error.length() > 0) {
				StringBuffer message = new StringBuffer();
				message.append("Failed to redeploy '");
				message.append(archivePath);
				message.append("' with application name '");
				message.append(deployedName);
				message.append("' to OC4J instance '");
				message.append(this.getName());
				message.append("' in OAS instance '");
				message.append(OAS1013.this.instanceName);
				message.append("' using context root '");
				message.append(contextRoot);
				message.append("':  ");
				message.append(error);

				logger.log(Level.WARNING, message.toString());
				throw new Exception(message.toString());
			}

			return (reader.getExitCode() == 0) ? "Success" : "Failure";
		}

		/**
		 * Redeploys an EAR file to the component.
		 *
		 * @param archivePath the path of the EAR file.
		 * @param deployedName the application name to redeploy.
		 * @param ignored not used.
		 *
		 * @return "Success" if admin_client.jar exited with 0, "Failure" otherwise.
		 *
		 * @throws Exception if the container cannot be started or the redeployment reports an error.
		 */
		public String redeployEAR(String archivePath, String deployedName, Map ignored)
			throws Exception {
			// Builds the same -redeploy -keepSettings command line as redeployWAR, with the same
			// result rules.
			logger.log(Level.INFO,
					   new StringBuffer().append("Redeploying '").append(archivePath).append(
						   "' with application name '").append(deployedName).append(
						   "' to OC4J instance '").append(this.getName()).append("' in OAS instance '")
					   .append(OAS1013.this.instanceName).append("'.").toString());

			if (this.getState() != STATE_RUNNING) {
				try {
					this.start();
				} catch (Throwable t) {
					StringBuffer message = new StringBuffer();
					message.append("Unable to redeploy the application '");
					message.append(deployedName);
					message.append("' using EAR file '");
					message.append(archivePath);
					message.append("' to J2EE server '");
					message.append(getDescription());
					message.append("';  the J2EE server could not be started.");

					logger.log(Level.WARNING, message.toString());
					throw new Exception(message.toString(), t);
				}
			}

			String[] command =
				new String[] {
					E1AgentUtils.getJavaExe(), "-jar", OAS1013.this.adminClientPath, this.getDeployerURI(),
					OAS1013.this.adminUser, OAS1013.this.adminPassword, "-redeploy", "-file", archivePath,
					"-deploymentName", deployedName, "-keepSettings"
				};

			CommandLineReader reader = CommandLineReader.getInstance(command);

			String error = reader.getStderr();

			if (error.length() > 0) {
				StringBuffer message = new StringBuffer();
				message.append("Failed to redeploy '");
				message.append(archivePath);
				message.append("' with application name '");
				message.append(deployedName);
				message.append("' to OC4J instance '");
				message.append(this.getName());
				message.append("' in OAS instance '");
				message.append(OAS1013.this.instanceName);
				message.append("':  ");
				message.append(error);

				logger.log(Level.WARNING, message.toString());
				throw new Exception(message.toString());
			}

			return (reader.getExitCode() == 0) ? "Success" : "Failure";
		}

		/**
		 * Undeploys an application from the J2EE component.
		 *
		 * @return <code>true</code> if the application was undeployed or does not exist.
		 */
		public boolean undeployApplication(String applicationName) throws Exception {
			// stderr containing "does not exist" is accepted, so undeploying an absent application
			// returns true. Any other stderr output throws. The method returns true or throws; it
			// never returns false.
			logger.log(Level.INFO,
					   new StringBuffer().append("Undeploying the application named '").append(applicationName)
					   .append("' from OC4J '").append(this.getName()).append("' in the OAS instance '")
					   .append(OAS1013.this.instanceName).append("'.").toString());

			if (this.getState() != STATE_RUNNING) {
				try {
					this.start();
				} catch (Throwable t) {
					StringBuffer message = new StringBuffer();
					message.append("Unable to undeploy the application '");
					message.append(applicationName);
					message.append("' from J2EE server '");
					message.append(getDescription());
					message.append("';  the J2EE server could not be started.");

					logger.log(Level.WARNING, message.toString());
					throw new Exception(message.toString(), t);
				}
			}

			String[] command =
				new String[] {
					E1AgentUtils.getJavaExe(), "-jar", OAS1013.this.adminClientPath, this.getDeployerURI(),
					OAS1013.this.adminUser, OAS1013.this.adminPassword, "-undeploy", applicationName
				};

			CommandLineReader reader = CommandLineReader.getInstance(command);
			String error = reader.getStderr();

			if ((error.length() > 0) && (error.indexOf("does not exist") == -1)) {
				StringBuffer message = new StringBuffer();
				message.append("Failed to undeploy the application named '");
				message.append(applicationName);
				message.append("' from OC4J instance '");
				message.append(this.getName());
				message.append("' in OAS instance '");
				message.append(OAS1013.this.instanceName);
				message.append("': ");
				message.append(error);

				logger.log(Level.WARNING, message.toString());
				throw new Exception(message.toString());
			}

			return true;
		}

		/**
		 * Gets the state of a J2EE application.
		 *
		 * @param applicationName the name of the application to check.
		 *
		 * @return the current state of the application, or of the container if the application state cannot be read.
		 */
		public int getApplicationState(String applicationName) {
			// Reads state from the application MBean through this container's connection. On any
			// failure it reports the container state from getState instead. The inner catch runs
			// only if getState itself throws an unchecked exception, and then asks the instance
			// directly.
			int state;

			logger.log(Level.FINE,
					   new StringBuffer().append("Determing the state of application '").append(applicationName)
					   .append("' in OC4J instance '").append(this.getName()).append("' in OAS instance '")
					   .append(OAS1013.this.instanceName).append("'.").toString());

			try {
				ObjectName appObjectName =
					ObjectName.getInstance(new StringBuffer().append(
											   "oc4j:j2eeType=J2EEApplication,name=").append(
											   applicationName).append(",J2EEServer=standalone")
											   .toString());

				state = ((java.lang.Integer) this.getAttribute(appObjectName, "state")).intValue();
				logger.log(Level.FINE,
						   new StringBuffer().append("The application '").append(applicationName).append(
							   "' in OC4J instance '").append(this.getName()).append("' in OAS instance '").append(
								   OAS1013.this.instanceName).append("' in in state ").append(state).toString());
			} catch (Throwable t) {
				try {
					state = this.getState();
					logger.log(Level.FINE,
							   new StringBuffer().append("The application '").append(applicationName).append(
								   "' in OC4J instance '").append(this.getName()).append("' in OAS instance '").append(
								   OAS1013.this.instanceName).append("' in in state ").append(state).toString());
				} catch (Exception ex) {
					state = OAS1013.this.getOasComponentState(this.getName());

					logger.log(Level.FINE,
							   new StringBuffer().append("The application '").append(applicationName).append(
								   "' in OC4J instance '").append(this.getName()).append("' in OAS instance '").append(
								   OAS1013.this.instanceName).append("' in in state ").append(state).toString());
				}
			}

			return state;
		}

		public MBeanServerConnection getOC4JConnection() {
			if (oc4jConnector != null) {
				try {
					return oc4jConnector.getMBeanServerConnection();
				} catch (java.io.IOException ioe) {
					oc4jConnector = null;
				}
			}

			String serviceURL = new StringBuffer().append("service:jmx:rmi:///opmn://localhost:").append(
				OAS1013.this.getOpmnPort()).append("/").append(this.getName()).toString();

			Thread currentThread = Thread.currentThread();
			ClassLoader originalLoader = currentThread.getContextClassLoader();
			logger.finer(
				new StringBuffer().append("Attempting to establish a JMX connection to the OAS instance '")
				.append(OAS1013.this.instanceName).append("' in ORACLE_HOME '").append(
					OAS1013.this.oracleHome).append("' with service URL '")
				.append(serviceURL).append("'.")
				.toString());

			// The class loader is built once per component, under this component's lock. If the
			// jar is missing, nothing is cached and the check repeats on the next call. A
			// MalformedURLException leaves the URL slot null.
			if (this.containerClassLoader == null) {
				synchronized (this) {
					File file = new File(OAS1013.this.adminClientPath);
					if (!file.exists()) {
						StringBuffer message = new StringBuffer();
						message.append(
							"Unable to establish a JMX connection to the OAS instance '");
						message.append(OAS1013.this.instanceName);
						message.append("' in ORACLE_HOME '");
						message.append(OAS1013.this.oracleHome);
						message.append(
							"', the admin_client.jar was not found in the expected location of '");
						message.append(file.getAbsolutePath());
						message.append("'.");
						logger.log(Level.WARNING, message.toString());

						return null;
					}

					URL[] urls = new URL[1];

					try {
						urls[0] = file.toURL();
					} catch (MalformedURLException ex) {}

					this.containerClassLoader = new URLClassLoader(urls, this.getClass().getClassLoader());
				}
			}

			try {
				currentThread.setContextClassLoader(this.containerClassLoader);

				// A fresh environment and credentials map is built on each connect, so changed
				// admin credentials take effect on the next reconnect.
				Hashtable ht = new java.util.Hashtable();
				ht.put("jmx.remote.protocol.provider.pkgs", "oracle.oc4j.admin.jmx.remote");
				ht.put("jmx.remote.protocol.provider.class.loader", this.containerClassLoader);
				ht.put("jmx.remote.default.class.loader", this.containerClassLoader);

				JMXServiceURL jmxServiceUrl = new JMXServiceURL(serviceURL);

				Hashtable h = new Hashtable();
				h.put("login", OAS1013.this.adminUser);
				h.put("password", OAS1013.this.adminPassword);

				ht.put("jmx.remote.credentials", h);

				this.oc4jConnector = JMXConnectorFactory.newJMXConnector(jmxServiceUrl, ht);
				this.oc4jConnector.connect();
				// The handback is the service URL, which the close log in handleNotification
				// prints.
				this.oc4jConnector.addConnectionNotificationListener(this, null, serviceURL);

				return this.oc4jConnector.getMBeanServerConnection();
			} catch (java.lang.Exception ex) {
				logger.log(Level.FINE,
						   new StringBuffer().append("Unable to establish a JMX connection to OAS instance '")
						   .append(OAS1013.this.instanceName).append("' in ORACLE_HOME '")
						   .append(OAS1013.this.oracleHome).append("' with service URL '")
						   .append(serviceURL).append(
							   "', the instance may be be running.  OAS returned the message '")
						   .append(ex.getMessage()).append("'.").toString());
			} finally {
				// reset the class loader from the thread
				currentThread.setContextClassLoader(originalLoader);
			}

			return null;
		}

		/**
		 * This method handles notifications received from objects that are registered as listeners.
		 *
		 * @param notification the received notification.
		 * @param handback the service URL of the connection the notification belongs to.
		 */
		public void handleNotification(Notification notification, Object handback) {
			// On a timer tick it tries to reconnect if it holds no connector, logging at FINE when
			// that succeeds and ignoring errors. A closed or failed connection event removes the
			// listener and closes and drops the connector, which the next tick then rebuilds.
			logger.log(Level.FINER,
					   new StringBuffer().append("The OAS isntance '").append(this.getDescription()).append(
						   "' received the JMX notification '").append(notification.getType()).append(" (").append(
							   notification.getMessage()).append(")'.").toString());

			if (notification.getType().equals(OAS1013.this.timerNotification)) {
				if (this.oc4jConnector == null) {
					try {
						this.getOC4JConnection();

						if (this.oc4jConnector != null) {
							OAS1013.logger.log(Level.FINE,
													new StringBuffer()
													.append(
														"Established a JMX connection to the OC4J contaienr '")
													.append(this.getDescription()).append("'.").toString());
						}
					} catch (final Throwable t) {}
				}
			}

			if (!(notification instanceof JMXConnectionNotification)) {
				return;
			}

			JMXConnectionNotification jmxConnectionNotification = (JMXConnectionNotification) notification;

			if (jmxConnectionNotification.getType().equals("jmx.remote.connection.closed")
					|| jmxConnectionNotification.getType().equals("jmx.remote.connection.failed")) {
				logger.log(Level.FINE,
						   new StringBuffer().append("The JMX connection with serviceURL '")
						   .append(handback.toString()).append("' has been closed.").toString());

				if (this.oc4jConnector != null) {
					try {
						this.oc4jConnector.removeConnectionNotificationListener(this);
						this.oc4jConnector.close();
					} catch (final Throwable t) {}
				}

				this.oc4jConnector = null;
			}
		}

		/**
		 * Only a successful registration records this component in the parent's
		 * registeredContainers and subscribes it to the parent's timer. The timer must already
		 * exist, so the parent's postRegister must have run first.
		 */
		public void postRegister(Boolean success) {
			super.postRegister(success);

			if (success.booleanValue()) {
				OAS1013.this.registeredContainers.add(this.objectName);
				OAS1013.this.timer.addNotificationListener(this, null, null);
			}
		}

		/**
		 * Undoes postRegister: closes the connector, leaves the timer (ignoring a listener that
		 * was never added) and drops the name from registeredContainers. The superclass runs last.
		 */
		public void preDeregister() throws Exception {
			if (oc4jConnector != null) {
				try {
					oc4jConnector.close();
				} catch (final Throwable t) {}
			}

			this.oc4jConnector = null;

			try {
				OAS1013.this.timer.removeNotificationListener(this);
			} catch (final ListenerNotFoundException ex) {}

			OAS1013.this.registeredContainers.remove(this.objectName);
			super.preDeregister();
		}

		/**
		 * A fixed name, J2EEServer standalone. Each container exposes it on its own connection, so
		 * the same name serves every component. It returns null only if parsing that constant
		 * fails.
		 */
		public ObjectName getTargetObjectName() {
			try {
				return ObjectName.getInstance("oc4j:j2eeType=J2EEServer,name=standalone");
			} catch (final Throwable t) {
				return null;
			}
		}

		/**
		 * The container named exactly "home" is never deployable; the match is case-sensitive
		 * here. Any other container is deployable only while no local jde MBean's j2eeServer
		 * attribute equals this component's canonical name. This is the same dependency query
		 * deleteOc4jInstance uses.
		 */
		public boolean isDeployable() throws Exception {
			if ("home".equals(this.getName())) {
				return false;
			}
			else {
				return Server.getServer().getMBeanServer().queryNames(ObjectName.getInstance("jde:*"),
						Query.eq(Query.attr("j2eeServer"), Query.value(this.objectName.getCanonicalName())))
					   .isEmpty();
			}
		}

		/**
		 * Appends each argument not already found as a substring of the current JVM options,
		 * separated by a space. Options "-Xmx512m" with arguments -Dx=1 and -Xmx512m give
		 * "-Xmx512m -Dx=1". Because the test is a substring search, -Dfoo counts as present when
		 * -Dfoo=bar exists. A null current value starts from "", so the result begins with a
		 * space. Failures, including those from the OPMN reload, become SCFException 10013.
		 */
		public void setGenericJvmArguments(String[] arguments) throws Exception {
			if (arguments == null) {
				throw new NullPointerException("Invalid valid passed to setGenericJvmArguments");
			}

			if (OAS1013.this.isBaseRelease()) {
				super.setGenericJvmArguments(arguments);
				return;
			}

			List parameters = Arrays.asList(arguments);

			logger.log(Level.FINE,
					   new StringBuffer().append("Setting JVM parameters '").append(parameters.toString()).append(
						   "' for OAS instance '").append(this.getDescription()).append("'.").toString());

			try {
				MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
				String value =
					(String) opmnConnection.invoke(this.getOpmnProcObjectName(), "getJVMOptions", null, null);

				if (value == null) {
					value = "";
				}

				logger.log(Level.FINE,
						   new StringBuffer().append("The current JVM parameters for OAS instance '").append(
							   this.getDescription()).append("':  '").append(value).append("'.").toString());

				for (Iterator it = parameters.iterator(); it.hasNext(); ) {
					String parameter = (String) it.next();
					if (value.indexOf(parameter) == -1) {
						value = new StringBuffer().append(value).append(" ").append(parameter).toString();
					}
				}

				logger.log(Level.FINE,
						   new StringBuffer().append("The new JVM parameters for OAS instance '").append(
							   this.getDescription()).append("' will be:  '").append(value).append("'.").toString());

				opmnConnection.invoke(this.getOpmnProcObjectName(), "setJVMOptions",
									  new Object[] {
										  value
									  },
									  new String[] {
										  "java.lang.String"
									  });

				logger.log(Level.INFO,
						   new StringBuffer().append("Set the JVM parameters '").append(parameters.toString())
						   .append("' for OAS instance '").append(this.getDescription()).append("'.").toString());

				((OAS1013) this.appServer).reloadOpmn();
			} catch (Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to set the JVM parameters '");
				message.append(parameters.toString());
				message.append("' for OAS instance '");
				message.append(this.getDescription());
				message.append("'.");
				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10013, message.toString(), t);
			}
		}

		/**
		 * Cuts every substring occurrence of each argument and keeps the surrounding spaces.
		 * Removing -Da from "-Da -Db -Da" gives " -Db ". Matching is by substring, so removing
		 * -Xms turns -Xms256m into 256m. The result is written back and OPMN reloaded; errors
		 * become 10013.
		 */
		public void removeGenericJvmArguments(String[] arguments) throws Exception {
			if (arguments == null) {
				throw new NullPointerException("Invalid valid passed to removeGenericJvmArguments");
			}

			if (OAS1013.this.isBaseRelease()) {
				super.removeGenericJvmArguments(arguments);
				return;
			}

			List parameters = Arrays.asList(arguments);

			logger.log(Level.FINE,
					   new StringBuffer().append("Removing JVM parameters '").append(parameters.toString()).append(
						   "' for OAS instance '").append(this.getDescription()).append("'.").toString());

			try {
				MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
				String value =
					(String) opmnConnection.invoke(this.getOpmnProcObjectName(), "getJVMOptions", null, null);

				if (value == null) {
					value = "";
				}

				logger.log(Level.FINE,
						   new StringBuffer().append("The current JVM parameters for OAS instance '").append(
							   this.getDescription()).append("':  '").append(value).append("'.").toString());

				String parameter = null;
				String oldValue = null;
				for (Iterator it = parameters.iterator(); it.hasNext(); ) {
					parameter = (String) it.next();
					while (value.indexOf(parameter) != -1) {
						oldValue = value.substring(0, value.indexOf(parameter));
						value = new StringBuffer().append(oldValue).append(
							value.substring(value.indexOf(parameter) + parameter.length()))
							.toString();
					}
				}

				logger.log(Level.FINE,
						   new StringBuffer().append("The new JVM parameters for OAS instance '").append(
							   this.getDescription()).append("' will be:  '").append(value).append("'.").toString());

				opmnConnection.invoke(this.getOpmnProcObjectName(), "setJVMOptions",
									  new Object[] {
										  value
									  },
									  new String[] {
										  "java.lang.String"
									  });

				logger.log(Level.INFO,
						   new StringBuffer().append("Set the JVM parameters '").append(parameters.toString())
						   .append("' for OAS instance '").append(this.getDescription()).append("'.").toString());

				((OAS1013) this.appServer).reloadOpmn();
			} catch (Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to set the JVM parameters '");
				message.append(parameters.toString());
				message.append("' for OAS instance '");
				message.append(this.getDescription());
				message.append("'.");

				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10013, message.toString(), t);
			}
		}

		/**
		 * Same append-if-absent rule as setGenericJvmArguments, applied to the process MBean's
		 * OC4J options through getOC4JOptions and setOC4JOptions. Failures become 10014.
		 */
		public void setOc4jOptions(String[] options) throws Exception {
			if (options == null) {
				throw new NullPointerException("Invalid valid passed to setOc4jOptions");
			}

			if (OAS1013.this.isBaseRelease()) {
				super.setOc4jOptions(options);
				return;
			}

			List parameters = Arrays.asList(options);

			logger.log(Level.FINE,
					   new StringBuffer().append("Setting OC4J options '").append(parameters.toString()).append(
						   "' for OAS instance '").append(this.getDescription()).append("'.").toString());

			try {
				MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
				String value =
					(String) opmnConnection.invoke(this.getOpmnProcObjectName(), "getOC4JOptions", null,
												   null);

				if (value == null) {
					value = "";
				}

				logger.log(Level.FINE,
						   new StringBuffer().append("The current OC4J options for OAS instance '").append(
							   this.getDescription()).append("':  '").append(value).append("'.").toString());

				for (Iterator it = parameters.iterator(); it.hasNext(); ) {
					String parameter = (String) it.next();
					if (value.indexOf(parameter) == -1) {
						value = new StringBuffer().append(value).append(" ").append(parameter).toString();
					}
				}

				logger.log(Level.FINE,
						   new StringBuffer().append("The new OC4J options for OAS instance '").append(
							   this.getDescription()).append("' will be:  '").append(value).append("'.").toString());

				opmnConnection.invoke(this.getOpmnProcObjectName(), "setOC4JOptions",
									  new Object[] {
										  value
									  },
									  new String[] {
										  "java.lang.String"
									  });

				logger.log(Level.INFO,
						   new StringBuffer().append("Set the OC4J options '").append(parameters.toString())
						   .append("' for OAS instance '").append(this.getDescription()).append("'.").toString());

				((OAS1013) this.appServer).reloadOpmn();
			} catch (Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to set the OC4J options '");
				message.append(parameters.toString());
				message.append("' for OAS instance '");
				message.append(this.getDescription());
				message.append("'.");

				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10014, message.toString(), t);
			}
		}

		/**
		 * Removes every occurrence of the given OC4J options.
		 *
		 * @param options the options to remove.
		 *
		 * @throws Exception if the options cannot be changed.
		 */
		public void removeOc4jOptions(String[] options) throws Exception {
			// Same substring removal as removeGenericJvmArguments, applied to the OC4J options.
			// Failures become 10014.
			if (options == null) {
				throw new NullPointerException("Invalid valid passed to removeOc4jOptions");
			}

			if (OAS1013.this.isBaseRelease()) {
				super.removeOc4jOptions(options);
				return;
			}

			List parameters = Arrays.asList(options);

			logger.log(Level.FINE,
					   new StringBuffer().append("Removing OC4J options '").append(parameters.toString()).append(
						   "' for OAS instance '").append(this.getDescription()).append("'.").toString());

			try {
				MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
				String value =
					(String) opmnConnection.invoke(this.getOpmnProcObjectName(), "getOC4JOptions", null,
												   null);

				if (value == null) {
					value = "";
				}

				logger.log(Level.FINE,
						   new StringBuffer().append("The current OC4J options for OAS instance '").append(
							   this.getDescription()).append("':  '").append(value).append("'.").toString());

				String parameter = null;
				String oldValue = null;
				for (Iterator it = parameters.iterator(); it.hasNext(); ) {
					parameter = (String) it.next();
					while (value.indexOf(parameter) != -1) {
						oldValue = value.substring(0, value.indexOf(parameter));
						value = new StringBuffer().append(oldValue).append(
							value.substring(value.indexOf(parameter) + parameter.length()))
							.toString();
					}
				}

				logger.log(Level.FINE,
						   new StringBuffer().append("The new OC4J options for OAS instance '").append(
							   this.getDescription()).append("' will be:  '").append(value).append("'.").toString());

				opmnConnection.invoke(this.getOpmnProcObjectName(), "setOC4JOptions",
									  new Object[] {
										  value
									  },
									  new String[] {
										  "java.lang.String"
									  });

				logger.log(Level.INFO,
						   new StringBuffer().append("Set the OC4J options '").append(parameters.toString())
						   .append("' for OAS instance '").append(this.getDescription()).append("'.").toString());

				((OAS1013) this.appServer).reloadOpmn();
			} catch (Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append("Unable to set the OC4J options '");
				message.append(parameters.toString());
				message.append("' for OAS instance '");
				message.append(this.getDescription());
				message.append("'.");

				logger.log(Level.WARNING, message.toString(), t);
				throw new SCFException(10014, message.toString(), t);
			}
		}

		/**
		 * Creates a JMS destination, replacing an existing one with the same name and domain.
		 *
		 * @throws Exception if the destination cannot be created.
		 */
		public void createJmsEntity(String jmsDomain, String jndiName, String location, String factory,
									String dbTableName, String t1columnName, String t2columnName, String t3columnName,
									String mqTablespace, String mqIndexTablespace)
			throws Exception {
			// Starts the container if needed, then replaces or creates a destination through the
			// container's JMSAdministrator MBean. The first existing destination whose name equals
			// jndiName, and whose domain equals jmsDomain in lower case, is removed with both
			// boolean flags true. addDestination then receives domain, jndiName, location,
			// dbTableName and factory, in that order.
			if (this.getState() != STATE_RUNNING) {
				try {
					this.start();
				} catch (Throwable t) {
					StringBuffer message = new StringBuffer();
					message.append("Unable to create Jms Entity '");
					message.append(jndiName);
					message.append("' in the OAS container '");
					message.append(this.getDescription());
					message.append("'.");

					logger.log(Level.WARNING, message.toString());
					throw new Exception(message.toString(), t);
				}
			}

			// The name value is quoted in the ObjectName. A quoted value is a different key value
			// from the unquoted one, so the quotes must stay for the lookup to find the MBean.
			ObjectName destinationName =
				ObjectName.getInstance(
					"oc4j:j2eeType=JMSAdministratorResource,name=\"JMSAdministrator\",J2EEServer=standalone");

			// The destinations attribute is read as a List of Maps, each read by its name and
			// domain keys.
			List destinations = (List) this.getAttribute(destinationName, "destinations");

			for (Iterator it = destinations.iterator(); it.hasNext(); ) {
				// Each entry is copied into a HashMap before reading. Only the argument is
				// lowercased for the domain comparison, so a remote domain stored in another case
				// does not match.
				HashMap destination = new HashMap((Map) it.next());
				if (destination.get("name").equals(jndiName)
						&& destination.get("domain").equals(jmsDomain.toLowerCase())) {
					this.invoke(destinationName, "removeDestination",
								new Object[] {
									jndiName, Boolean.TRUE, Boolean.TRUE
								},
								new String[] {
									"java.lang.String", "java.lang.Boolean", "java.lang.Boolean"
								});
					break;
				}
			}

			this.invoke(destinationName, "addDestination",
						new Object[] {
							jmsDomain, jndiName, location, dbTableName, factory
						},
						new String[] {
							"java.lang.String", "java.lang.String", "java.lang.String",
							"java.lang.String", "java.lang.String"
						});
		}

		
		/**
		 * Matches an existing factory by location and by domain against the lower-cased jmsDomain,
		 * and removes the first match by location. It then adds a factory with the domain and
		 * location, five null strings and TRUE as the last argument, matching the eight-entry
		 * signature.
		 */
		public void createJmsEntityFactory(String jmsDomain, String jndiName, String location,
										   String url, String transactionStyle)
			throws Exception {
			if (this.getState() != STATE_RUNNING) {
				try {
					this.start();
				} catch (Throwable t) {
					StringBuffer message = new StringBuffer();
					message.append("Unable to create Jms Entity Factory'");
					message.append(jndiName);
					message.append("'");

					logger.log(Level.WARNING, message.toString());
					throw new Exception(message.toString(), t);
				}
			}

			ObjectName factoryObjectName =
				ObjectName.getInstance(
					"oc4j:j2eeType=JMSAdministratorResource,name=\"JMSAdministrator\",J2EEServer=standalone");

			List connectionFactories = (List) this.getAttribute(factoryObjectName, "connectionFactories");

			for (Iterator it = connectionFactories.iterator(); it.hasNext(); ) {
				HashMap factory = new HashMap((Map) it.next());
				if (factory.get("location").equals(location) && factory.get("domain").equals(jmsDomain.toLowerCase())) {
					this.invoke(factoryObjectName, "removeFactory",
								new Object[] {
									location
								}, new String[] {
									"java.lang.String"
								});
					break;
				}
			}

			this.invoke(factoryObjectName, "addFactory",
						new Object[] {
							jmsDomain, location, null, null, null, null, null, Boolean.TRUE
						},
						new String[] {
							"java.lang.String", "java.lang.String", "java.lang.String",
							"java.lang.String", "java.lang.String", "java.lang.String",
							"java.lang.String", "java.lang.Boolean"
						});
		}

		/**
		 * Removes a JMS destination by name.
		 *
		 * @param name the name of the JMS destination to remove.
		 *
		 * @throws Exception if the entity cannot be removed.
		 */
		public void removeJmsEntity(String name) throws Exception {
			// Removes only the first destination with this name, in any domain. Finding no match
			// is not an error.
			if (this.getState() != STATE_RUNNING) {
				try {
					this.start();
				} catch (Throwable t) {
					StringBuffer message = new StringBuffer();
					message.append("Unable to remove Jms Entity '");
					message.append(name);
					message.append("'");

					logger.log(Level.WARNING, message.toString());
					throw new Exception(message.toString(), t);
				}
			}

			ObjectName destinationName =
				ObjectName.getInstance(
					"oc4j:j2eeType=JMSAdministratorResource,name=\"JMSAdministrator\",J2EEServer=standalone");

			List destinations = (List) this.getAttribute(destinationName, "destinations");

			for (Iterator it = destinations.iterator(); it.hasNext(); ) {
				HashMap destination = new HashMap((Map) it.next());
				if (destination.get("name").equals(name)) {
					this.invoke(destinationName, "removeDestination",
								new Object[] {
									name, Boolean.TRUE, Boolean.TRUE
								},
								new String[] {
									"java.lang.String", "java.lang.Boolean", "java.lang.Boolean"
								});
					break;
				}
			}
		}

		/**
		 * Removes a JMS connection factory by location.
		 *
		 * @param locationOrName the location of the factory to delete.
		 *
		 * @throws Exception if the factory cannot be removed.
		 */
		public void removeJmsEntityFactory(String locationOrName) throws Exception {
			// Removes the first factory whose location equals the argument. Finding no match is
			// accepted silently.
			if (this.getState() != STATE_RUNNING) {
				try {
					this.start();
				} catch (Throwable t) {
					StringBuffer message = new StringBuffer();
					message.append("Unable to remove Jms Entity Factory'");
					message.append(locationOrName);
					message.append("'");

					logger.log(Level.WARNING, message.toString());
					throw new Exception(message.toString(), t);
				}
			}

			ObjectName factoryObjectName =
				ObjectName.getInstance(
					"oc4j:j2eeType=JMSAdministratorResource,name=\"JMSAdministrator\",J2EEServer=standalone");

			List connectionFactories = (List) this.getAttribute(factoryObjectName, "connectionFactories");

			for (Iterator it = connectionFactories.iterator(); it.hasNext(); ) {
				HashMap factory = new HashMap((Map) it.next());
				if (factory.get("location").equals(locationOrName)) {
					this.invoke(factoryObjectName, "removeFactory",
								new Object[] {
									locationOrName
								}, new String[] {
									"java.lang.String"
								});
					break;
				}
			}
		}

		/**
		 * Does nothing for OAS.
		 */
		public void createListenerPort(String ignored, String ignored2, String ignored3)
			throws Exception {}

		/**
		 * Does nothing for OAS.
		 */
		public void removeListenerPort(String ignored, String ignored2) throws Exception {}

		/**
		 * Does nothing for OAS.
		 */
		public void createSIBus(String ignored, String[] ignored2, String ignored3)
			throws Exception {}

		/**
		 * Does nothing for OAS.
		 */
		public void removeSiBus(String ignored, String ignored2) throws Exception {}

		/**
		 * Always returns an empty string for OAS.
		 */
		public String retrieveRMIPort() throws Exception {
			return "";
		}

		/**
		 * Always returns an empty string for OAS.
		 */
		public String retrieveJMSServerQueuedPort() throws Exception {
			return "";
		}

		/**
		 * This method will configure a JVM option replacing the existing value of option with value.
		 *
		 * @param option the name of the option to set. (e.g. "-Xmx")
		 * @param value the value to set the option to. (e.g. "-Xmx512m")
		 *
		 * @throws SCFException if the option cannot be set.
		 */
		public void configureJVMOption(String option, String value) throws SCFException {
			// Treats the first occurrence of option, up to the next space, as the token to
			// replace, and appends value at the end. "-server -Xmx512m" with option -Xmx and value
			// -Xmx1024m gives "-server -Xmx1024m". "-Xmx512m -server" gives " -server -Xmx1024m",
			// because the option was at index 0 and the kept prefix is empty. An absent option is
			// appended after a space; null options become value alone.
			try {
				OAS1013.logger.log(
					Level.FINE, "Attempting to configure the JVM options for {0}, searching for the value {1} and replacing it with {2}",
					new Object[] {
						this.getDescription(), option, value
					});

				MBeanServerConnection opmnConnection = ((OAS1013) this.appServer).getConnection();
				String currentValues =
					(String) opmnConnection.invoke(this.getOpmnProcObjectName(), "getJVMOptions", null,
												   null);

				String newValues = null;
				if (currentValues == null) {
					newValues = value;
				}
				else {
					int optionIndex = currentValues.indexOf(option);
					if (optionIndex == -1) {
						newValues = new StringBuffer().append(currentValues).append(" ").append(value).toString();
					}
					else {
						String remainder = currentValues.substring(optionIndex);
						// The kept prefix stops one character before the option, which drops the
						// separating space. Math.max keeps an option at index 0 from producing a
						// negative end index.
						int endOfOption = remainder.indexOf(" ");
						if (endOfOption == -1) {
							String tempRemainder = currentValues.substring(0, Math.max(optionIndex - 1, 0));
							remainder = new StringBuffer().append(tempRemainder).append(" ").append(value).toString();
						}
						else {
							String tempRemainder = currentValues.substring(0, Math.max(optionIndex - 1, 0));
							tempRemainder = new StringBuffer().append(tempRemainder).append(" ")
											.append(remainder.substring(endOfOption + 1)).toString();
							remainder = new StringBuffer().append(tempRemainder).append(" ").append(value).toString();
						}

						newValues = remainder;
					}
				}

				opmnConnection.invoke(this.getOpmnProcObjectName(), "setJVMOptions",
									  new Object[] {
										  newValues
									  },
									  new String[] {
										  "java.lang.String"
									  });

				OAS1013.logger.log(
					Level.INFO, "Successfully configured the JVM options for {0}, searching for the value {1} and replacing it with {2}",
					new Object[] {
						this.getDescription(), option, value
					});

				OAS1013.this.reloadOpmn();
			} catch (Throwable t) {
				StringBuffer message = new StringBuffer();
				message.append(
					"Unable to configure the JVM options for {0}, searching for the value {1} and replacing it with {2}");

				// The same MessageFormat text fills both the log entry and the SCFException 10018;
				// only the log entry carries the cause.
				OAS1013.logger.log(Level.WARNING, MessageFormat.format(message.toString(),
						new Object[] { this.getDescription(), option,
							value }), t);

				throw new SCFException(10018,
									   MessageFormat.format(message.toString(),
															new Object[] { this.getDescription(),
																option, value }));
			}
		}
	} // end class OASComponent
}
