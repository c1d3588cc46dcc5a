/*
 * Represents one WebSphere 6 installation as a managed target and manages its profiles, servers
 * and applications. The constructor checks the home directory and reads the product name and
 * version from its XML descriptor. It then builds a separate URLClassLoader over the
 * installation's admin jars and loads AdminClient and related classes from it through reflection.
 * Registering this object runs discover, which creates a WASProfile per registry entry. Each
 * profile scans its cells/nodes configuration and registers WASJ2EEServer or WASWebServer objects.
 * Servers forward JMX calls to the remote server through the shared loader and Class/Method
 * handles, swapping the thread context class loader around those calls.
 */
package com.brivoza.mgmt.targets.was;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.IJ2EEServer;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.log.ServerLogFile;
import com.brivoza.mgmt.targets.webserver.WebServer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.naming.OperationNotSupportedException;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WAS6 class is used as a configuration object and an operations
 * object for WebSphere instances.
 */
public class WAS6 extends ManagedTarget implements MBeanRegistration {
	
	/**
	 * One logger shared by the outer class and all inner classes, so profile and server messages
	 * appear under the WAS6 class name.
	 */
	private static Logger logger = Logger.getLogger(WAS6.class.getName());
	
	/**
	 * These Class handles come from wasClassLoader in the constructor. They stay null when jar
	 * loading fails, because the constructor then returns early without throwing.
	 */
	private Class adminClientClass = null;
	private Class adminClientFactoryClass = null;
	private Class connectorExceptionClass = null;
	/**
	 * Parent is the system class loader, as with any URLClassLoader built from a URL array alone.
	 * Callers install it as the thread context class loader around reflective AdminClient calls
	 * and restore the previous loader afterwards.
	 */
	private ClassLoader wasClassLoader = null;
	
	/**
	 * Filled from the static fields APPDEPL_APPNAME and APPDEPL_MODULE_TO_SERVER of AppConstants.
	 * They serve as keys in the option Hashtables passed to installApplication,
	 * redeployApplication and uninstallApplication.
	 */
	private String APPDEPL_APP_NAME = null;
	private String APPDEPL_MODULE_TO_SERVER = null;
	
	/** The home directory for the WebSphere installation */
	private String wasHome = null;
	/** Map of WASProfile objects */
	private Map profileMap = new Hashtable();
	
	/**
	 * Text of the /product/version element in properties/version/WAS.product, read in the
	 * constructor.
	 */
	private String version = null;
	
	/**
	 * Credentials used by WASJ2EEServer.connect. Security properties are added only when both are
	 * non-null.
	 */
	private String wasUser = null;
	private String wasPassword = null;
	/**
	 * Static AdminClientFactory.createAdminClient(Properties), looked up once, when
	 * connectionProperties is first built.
	 */
	private Method createAdminClientMethod = null;
	/**
	 * Looked up on the runtime class of the created admin client. It keeps its previous value,
	 * possibly null, if that lookup fails. deployEAR and redeployEAR invoke it to register a
	 * listener.
	 */
	Method addListenerMethod = null;
	
	/**
	 * Paths are relative to wasHome. Their order here is the search order of wasClassLoader.
	 */
	private static final String[] websphereJars = new String[] {
		"etc" + File.separatorChar + "tmx4jTransform.jar",
		"lib" + File.separatorChar + "admin.jar",
		"lib" + File.separatorChar + "bootstrap.jar",
		"lib" + File.separatorChar + "classloader.jar",
		"lib" + File.separatorChar + "client.jar",
		"lib" + File.separatorChar + "emf.jar",
		"lib" + File.separatorChar + "ffdc.jar",
		"lib" + File.separatorChar + "j2ee.jar",
		"lib" + File.separatorChar + "mail-impl.jar",
		"lib" + File.separatorChar + "management.jar",
		"lib" + File.separatorChar + "ras.jar",
		"lib" + File.separatorChar + "sas.jar",
		"lib" + File.separatorChar + "security.jar",
		"lib" + File.separatorChar + "soap.jar",
		"lib" + File.separatorChar + "utils.jar",
		"lib" + File.separatorChar + "wasjmx.jar",
		"lib" + File.separatorChar + "wsexception.jar",
		"lib" + File.separatorChar + "wasproduct.jar",
		"lib" + File.separatorChar + "wsprofile.jar",
		"lib" + File.separatorChar + "wssec.jar",
		"lib" + File.separatorChar + "wssoap.jar",	
	};
	
	/**
	 * Chosen by name while scanning AdminClient's public methods. If several overloads were named
	 * queryNames, the last one returned by getMethods would be kept.
	 */
	private Method queryNamesMethod = null;
	
	// Those jar files loaded only on platforms other than os400
	private static final String[] nonOS400WebsphereJars = new String[] {
		"java" + File.separatorChar + "jre" + File.separatorChar + "lib" + File.separatorChar + "ibmcertpathprovider.jar",
		"java" + File.separatorChar + "jre" + File.separatorChar + "lib" + File.separatorChar + "ext" + File.separatorChar + "ibmjceprovider.jar",
		"java" + File.separatorChar + "jre" + File.separatorChar + "lib" + File.separatorChar + "ext" + File.separatorChar + "ibmjcefips.jar",
	};
	
	

	/**
	 * Constructor that takes the instance name of the WebSphere instance and the
	 * WebSphere home directory.
	 * 
	 * @param String
	 *            instanceName
	 * @param String
	 *            wasHome
	 */
	public WAS6(String instanceName, String wasHome) throws Exception {
		// Delegates with null credentials, so connections made for this instance never carry
		// security properties.
		this(instanceName, wasHome, null, null);
	}

	/**
	 * Constructor that takes the instance name of the WebSphere instance, the
	 * WebSphere home directory and the administrative credentials.
	 * 
	 * @param String
	 *            instanceName
	 * @param String
	 *            wasHome
	 */
	public WAS6(String instanceName, String wasHome, String wasUser, String wasPassword) throws Exception {
		// Passes the target type string "was6" and the instance name up. The inner classes read
		// instanceName and targetType back when building their ObjectNames.
		super("was6",instanceName);
		this.wasUser = wasUser;
		this.wasPassword = wasPassword;
		
		// Determine if this is a valid wasHome
		File file = new File(wasHome);

		// Only an existing directory is accepted. Anything else throws, so no instance is built
		// without a usable home.
		if (file.exists() && file.isDirectory()) {
			this.wasHome = wasHome;
		} else {
			String message = "The specified wasHome '" + wasHome
					+ "' is not a valid directory.";
			logger.log(Level.WARNING, message);
			throw new Exception(message);
		}

		logger.log(Level.INFO,
				"Instantiating a new WAS6 instance using wasHome '" + wasHome
						+ "'.");

		// Set the version and description
		DOMParser parser = new DOMParser();
		// Parses <wasHome>/properties/version/WAS.product. A missing or malformed file throws out
		// of the constructor before any jar loading happens.
		parser.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
		parser.setValidationMode(0);
		parser.parse(new FileInputStream(wasHome + File.separatorChar+ "properties" + File.separatorChar+ "version" + File.separatorChar + "WAS.product"));
		XMLDocument document = parser.getDocument();
		
		// The description field is set to the root element's name attribute. Per DOM rules this is
		// an empty string when the attribute is absent.
		description = document.getDocumentElement()
		.getAttribute("name");		
		this.version = E1AgentUtils.getNodeContent((Element)document.selectSingleNode("/product/version"));

		// Build the class path of the WebSphere JARs
		ArrayList urlList = new ArrayList();
		// File.toURL does not check existence, so a missing jar simply becomes a URL that finds
		// nothing.
		for (int i = 0; i < websphereJars.length; i++) {
			URL classURL = new File(wasHome + File.separatorChar
					+ websphereJars[i]).toURL();
			urlList.add(classURL);
		}
		// The three JRE security jars are added only when the agent platform is not "os400".
		if (!"os400".equals(E1Agent.getAgent().getPlatform())) {
			for (int i = 0; i < nonOS400WebsphereJars.length; i++) {
				URL classURL = new File(wasHome + File.separatorChar + nonOS400WebsphereJars[i]).toURL();
				urlList.add(classURL);
			}
		}

		// The caller's context loader is saved here and restored in the finally block, on success
		// and on failure alike.
		ClassLoader saveClassLoader = Thread.currentThread()
				.getContextClassLoader();
		try {
			// Load the JARs in the appropriate order.
			wasClassLoader = new URLClassLoader((URL[]) urlList
					.toArray(new URL[urlList.size()]));
			Thread.currentThread().setContextClassLoader(wasClassLoader);
			// If any class or field below cannot be loaded, the catch logs a warning and the
			// object is still built. It then has null reflective handles and cannot connect.
			adminClientClass = wasClassLoader
					.loadClass("com.ibm.websphere.management.AdminClient");

			// Besides recording queryNames, each public method is logged at FINER. For example, a
			// queryNames(ObjectName, QueryExp) method logs
			// "queryNames(javax.management.ObjectName, javax.management.QueryExp, )", because each
			// parameter type name is followed by ", ".
			Method[] foo = adminClientClass.getMethods();
			if (foo != null) {
				for (int i = 0; i < foo.length; i++) {
					if ("queryNames".equals(foo[i].getName()))
						queryNamesMethod = foo[i];
					StringBuffer buffer = new StringBuffer();
					buffer.append("AdminClient contains method '"
							+ foo[i].getName() + "(");
					Class[] params = foo[i].getParameterTypes();
					if (params != null) {
						for (int j = 0; j < params.length; j++) {
							buffer.append(params[j].getName()).append(", ");
						}
					}
					buffer.append(")");
					logger.log(Level.FINER, buffer.toString());
				}
			}
			adminClientFactoryClass = wasClassLoader
					.loadClass("com.ibm.websphere.management.AdminClientFactory");
			connectorExceptionClass = wasClassLoader
					.loadClass("com.ibm.websphere.management.exception.ConnectorException");

			// Get the constants for later reference
			Class appManagementConstants = wasClassLoader
					.loadClass("com.ibm.websphere.management.application.AppConstants");
			// Static fields are read with get(null), and their values are kept as strings.
			APPDEPL_APP_NAME = appManagementConstants.getField("APPDEPL_APPNAME")
					.get(null).toString();
			APPDEPL_MODULE_TO_SERVER = appManagementConstants.getField(
					"APPDEPL_MODULE_TO_SERVER").get(null).toString();
			logger.log(Level.FINER,
					"Successfully loaded the WAS 6 JARs for wasHome '"
							+ wasHome + "'.");
		} catch (Throwable t) {
			String message = "Failed to instantiate a new WAS 6 instance due to a URL class loading problem.  The WAS6 instance will not be manageable.";
			logger.log(Level.WARNING, message, t);
			// Returns normally rather than throwing. The caller gets an object whose later connect
			// attempts fail and are logged.
			return;
		} finally {
			// Restoring here keeps the WAS loader from leaking into the caller's thread.
			Thread.currentThread().setContextClassLoader(saveClassLoader);
		}
	}

	/**
	 * Chooses by the JVM os.name property, not the agent platform string. Any name containing
	 * "windows" in any case gives ".bat"; for example "Linux" gives ".sh".
	 */
	private String getScriptExtension() {
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
			return ".bat";
		} else {
			return ".sh";
		}
	}
	
	/**
	 * Instance-level start, stop and default config do nothing. Server start and stop live in
	 * WASJ2EEServer.
	 */
	public void start(String serverName) {
		
	}

	public void stop(String serverName) {
	}
	
	public void performDefaultConfig(String partitionName) {
	}

	/**
	 * Install and uninstall are not performed for this target and always report false.
	 */
	public boolean install() {
		return false;
	}

	public boolean uninstall() {
		return false;
	}

	/**
	 * Reloads the log files of every profile.
	 * 
	 */
	public void reloadLogFiles() {
		// Delegates to every known profile, including profiles that discover later unregistered
		// but left in the map.
		Iterator iterator = profileMap.keySet().iterator();

		while (iterator.hasNext()) {
			((WASProfile) profileMap.get(iterator.next())).reloadLogFiles();
		}
	}

	/**
	 * Performs discovery on the specific WAS instance. This typically entails
	 * discovering the profiles and appropriate servers.
	 */
	public void discover() {
		// Reads the profile registry and reconciles it with profileMap. It adds and registers new
		// profiles, rediscovers known ones and unregisters ones no longer listed. Any failure is
		// logged at WARNING and nothing is thrown.
		logger.log(Level.FINE,
				"Performing discovery for the WAS home '" + wasHome + "'.");
		try {
			DOMParser parser = new DOMParser();
			// Off os400 the registry file lives under wasHome. On os400 a fixed absolute path is
			// read regardless of wasHome.
			if (!"os400".equals(E1Agent.getAgent().getPlatform())) {
				parser
						.parse(new File(wasHome + File.separatorChar
								+ "properties" + File.separatorChar
								+ "profileRegistry.xml").toURL());
			} else {
				parser.parse(new File("/QIBM/UserData/WebSphere/AppServer/V6/ND/profileRegistry/profileregistry.xml").toURL());
			}
			
			// Get a list of all profiles
			NodeList profileList = parser.getDocument().selectNodes(
					"/profiles/profile");
			// Maps profile name to its XML element. Names that are empty (DOM returns "" for a
			// missing attribute) are skipped. A duplicate name keeps the later element, because
			// Hashtable.put replaces.
			Map currentPropertySet = new Hashtable();

			// Build up a hashtable of components currently on the system.
			for (int i = 0; i < profileList.getLength(); i++) {
				XMLElement element = (XMLElement)(profileList
						.item(i));

				String componentName = element.getAttribute("name");
				if (componentName != null && componentName.length() != 0) {
					try {
						currentPropertySet.put(componentName, element);
					} catch (Throwable t) {
						logger.log(Level.WARNING,
								"Failed to register the websphere profile '"
										+ componentName + "'.");
					}
				}
			}

			// Identify and register any components currently on the system that
			// were
			// previously not registered.
			Iterator keyIterator = currentPropertySet.keySet().iterator();

			// For a new name, a WASProfile is built from the element's path, isDefault and
			// template attributes, then registered and stored. For a known name, that profile's
			// discover runs again to pick up server changes.
			while (keyIterator.hasNext()) {
				Object key = keyIterator.next();
				if (!profileMap.containsKey(key)) {
					XMLElement element = (XMLElement) (currentPropertySet
							.get(key));
					String profilePath = element.getAttribute("path");
					String isDefault = element.getAttribute("isDefault");
					String template = element.getAttribute("template");
					WASProfile component = new WASProfile(this, (String) key,
							profilePath, isDefault, (template.endsWith("dmgr") ? "dmgr" : "default"));
					Server.getServer()
							.registerComponent(component, (ObjectName) null, "was6_profile");
					profileMap.put(key, component);
				} else {
					((WASProfile) profileMap.get(key)).discover();
				}
			}

			// Determine if any of the existing components have been uninstalled
			// and unregister them.
			for (Iterator itr=profileMap.keySet().iterator(); itr.hasNext();) {
				Object key = itr.next();
				if (!currentPropertySet.containsKey(key)) {
					WASProfile component = (WASProfile) profileMap.get(key);
					Server.getServer().unregisterComponent(
							component.getObjectName());
				}
			}
		} catch (Throwable t) {
			// Errors from parsing or registration end discovery for this pass but are only logged.
			logger.log(Level.WARNING,
					"Caught an unhandled exception while discovering WAS components in '"
							+ wasHome + "'.", t);
		}
	}

	/**
	 * Discovery runs only if the MBean server reports the registration as done, so a failed
	 * registration leaves profileMap empty.
	 */
	public void postRegister(Boolean registrationDone) {
		super.postRegister(registrationDone);
		if (registrationDone.booleanValue()) {
			discover();
		}
	}

	/**
	 * Each profile is unregistered before the superclass deregisters this target, so no profile
	 * MBean outlives its instance.
	 */
	public void preDeregister() throws Exception {
		Iterator iterator = profileMap.keySet().iterator();

		while (iterator.hasNext()) {
			Server.getServer().unregisterComponent(
					((WASProfile) profileMap.get(iterator.next()))
							.getObjectName());
		}
		super.preDeregister();
	}
	
	public void setWasHome(String wasHome) {
		this.wasHome = wasHome;
	}

	public String getWasHome() {
		return wasHome;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return this.version;
	}
	
	public String getWasUser() {
		return wasUser;
	}
	
	public String getWasPassword() {
		return wasPassword;
	}

// ///////////////////////////////////////////////////////////////////////////////
// WASWebServer -
// This class defines the WebServer objects.
// ///////////////////////////////////////////////////////////////////////////////
	public class WASWebServer implements MBeanRegistration {
		/**
		 * Plain data for a web server entry found in a node's serverindex.xml. It is registered as
		 * an MBean so it can be listed with the profile.
		 */
		private String name = null;
		private String cell = null;
		private String node = null;
		/**
		 * Both ports stay 0 when serverindex.xml lacks the endpoint or its port value is not an
		 * integer.
		 */
		private int httpPort = 0;		
		private int adminPort = 0;
		/**
		 * Captured in preRegister and cleared in postDeregister. It is non-null only while
		 * registered.
		 */
		private MBeanServer mBeanServer = null;
		private ObjectName objectName = null;
		
		/**
		 * Owning profile. It supplies the profileName key in the ObjectName.
		 */
		WASProfile profile = null;

		public WASWebServer(WASProfile profile, String cell, String node, String name, int httpPort, int adminPort) {
			this.cell = cell;
			this.node = node;
			this.name = name;
			this.httpPort = httpPort;
			this.adminPort = adminPort;
			this.profile = profile;
		}


		public String getName() {
			return name;
		}

		public String getCell() {
			return cell;
		}

		public String getNode() {
			return node;
		}

		public int getHttpPort() {
			return httpPort;
		}
		
		public int getAdminPort() {
			return adminPort;
		}

		public String getProfileName() {
			return profile.getProfileName();
		}

		/**
		 * Ignores the suggested name and builds one in the "jde" domain. For example, profile
		 * "P1", cell "c1", node "n1" and name "web1" give keys profileName=P1, cell=c1, node=n1,
		 * name=web1, metricName=was6_webserver and metricType=config. Each value must be non-null,
		 * since Hashtable rejects null values.
		 */
		public ObjectName preRegister(MBeanServer server, ObjectName arg1) throws Exception {
			Hashtable hashtable = new Hashtable();
			hashtable.put("instanceName", instanceName);
			hashtable.put("targetType", targetType);
			hashtable.put("profileName", profile.getProfileName());
			hashtable.put("name", name);
			hashtable.put("cell", cell);
			hashtable.put("node", node);
			hashtable.put("metricName", "was6_webserver");
			hashtable.put("metricType", "config");
			mBeanServer = server;
			objectName = ObjectName.getInstance("jde", hashtable);
			return objectName;
		}

		public void postRegister(Boolean arg0) {
		}

		public void preDeregister() {
		}

		/**
		 * Drops both references so a deregistered web server holds no MBean server.
		 */
		public void postDeregister() {
			mBeanServer = null;
			objectName = null;
		}
	}
	
	
	// ///////////////////////////////////////////////////////////////////////////////
	// WASJ2EEServer -
	// This class defines the J2EE servers within a WebSphere instance.
	// ///////////////////////////////////////////////////////////////////////////////
		public class WASJ2EEServer implements MBeanRegistration, IJ2EEServer, NotificationListener {			
			/**
			 * The host that connect uses for the SOAP or RMI connector. The constructor falls back
			 * to "localhost".
			 */
			private String hostName = null;
			private WAS6 wasInstance = null;
			private WASProfile wasProfile = null;
			/**
			 * Remote J2EEServer MBean name, found on the first successful connect. getState reads
			 * its "state" attribute.
			 */
			private ObjectName wasObjectName = null;
			/**
			 * Name under which this object is registered locally, built in preRegister.
			 */
			private ObjectName objectName = null;
			/**
			 * Cached remote AppManagement MBean name. Once set, it is reused for the object's
			 * lifetime, across reconnects.
			 */
			protected ObjectName appManagementObjectName = null;
			/**
			 * Connector port taken from serverindex.xml. WASProfile.discover uses 2809 when none
			 * is found.
			 */
			private int connectorPort = 0;
			/**
			 * Read only while connectionProperties is first built. "SOAP" selects the SOAP
			 * connector constant, and any other value selects RMI, so changing it after the first
			 * connect has no effect.
			 */
			public String connectorType = "SOAP";
			/**
			 * Remote client typed as Object because its class exists only in wasClassLoader. Null
			 * means disconnected, and it is reset to null whenever a liveness check or connect
			 * fails.
			 */
			private Object adminClient = null;
			private String cell = null;
			private String node = null;
			private String serverName = null;
			/**
			 * Module-to-server target used in deployment option maps. Cell "c1", node "n1" and
			 * server "server1" give "WebSphere:cell=c1,node=n1,server=server1".
			 */
			private String target = null;
			/**
			 * Built once, on the first connect attempt, and reused for every later client
			 * creation.
			 */
			private Properties connectionProperties = null;
			/**
			 * Web server application this server was attached to through storeApplication.
			 */
			private WebServer application = null;
			
			/**
			 * Creates a new WebSphere J2EEServer object.
			 */
			public WASJ2EEServer(String serverName, WASProfile wasProfile, String cell,
					String node, String hostName, int connectorPort) throws Exception {
				// The WAS6 instance comes from the profile, not from the enclosing instance,
				// though discover always passes its own enclosing instance.
				this.wasInstance = wasProfile.getWasInstance();
				this.serverName = serverName;
				this.wasProfile = wasProfile;
				this.cell = cell;
				this.node = node;
				this.connectorPort = connectorPort;
				wasObjectName = null;
				// state is not declared in this class and cannot come from an interface. It is the
				// enclosing target's field, so every server of the instance writes the same value.
				state = STATE_UNKNOWN;
				
				// A null host from serverindex.xml falls back to "localhost".
				this.hostName = hostName != null ? hostName : "localhost";

				target = "WebSphere:"
						+ "cell=" + cell + ","
						+ "node=" + node + ","
						+ "server="	+ serverName;
			}
			
			public ObjectName getProfileObjectName() {
				return wasProfile.getObjectName();
			}

			/**
			 * Registers in the "jde" domain with j2eeType=J2EEServer and metricType=runtime. The
			 * suggested objectName parameter is ignored.
			 */
			public ObjectName preRegister(MBeanServer server, ObjectName objectName)
					throws MalformedObjectNameException {
				Hashtable hashtable = new Hashtable();
				hashtable.put("instanceName", wasInstance.getInstanceName());
				hashtable.put("targetType", wasInstance.getTargetType());
				hashtable.put("metricName", "was6_component");
				hashtable.put("metricType", "runtime");
				hashtable.put("profileName", wasProfile.getProfileName());
				hashtable.put("cell", cell);
				hashtable.put("node", node);
				hashtable.put("name", serverName);
				hashtable.put("j2eeType", "J2EEServer");
				this.objectName = ObjectName.getInstance("jde", hashtable);
				return this.objectName;
			}
			
			/**
			 * Connects and caches the AppManagement name right after a successful registration.
			 * Connection failures are logged inside connect and do not fail the registration.
			 */
			public void postRegister(Boolean registrationDone) {				
				if (registrationDone.booleanValue()) {					
					connect();
					getAppManagementObjectName();
				}
			}
					
			public void preDeregister() {
			}

			public void postDeregister() {
			}

			public String getType() {
				return "J2EEServer";
			}

			public ObjectName getTargetObjectName() {
				return wasObjectName;
			}

			/**
			 * Calls the remote isAlive through reflection and ignores its result. Any throwable
			 * counts as a dead link and nulls adminClient, so the next connect builds a new
			 * client.
			 */
			public boolean isConnectionActive() {
				if (adminClient == null)
					return false;
				try {
					adminClientClass.getMethod("isAlive", null).invoke(adminClient, null);
					return true;
				} catch (Throwable t) {
					adminClient = null;
					return false;
				}
			}

			/**
			 * Like the other forwarding methods, this one connects first and refuses with
			 * IOException when no live client exists. Exceptions from the remote call arrive
			 * wrapped in InvocationTargetException by Method.invoke.
			 */
			public MBeanInfo getMBeanInfo(ObjectName targetObjectName) throws Exception {
				connect();
				if (!isConnectionActive())
					throw new IOException("Not connected to WAS at '" + serverName + "'.");

				return (MBeanInfo) adminClientClass
						.getMethod("getMBeanInfo",
								new Class[] { Class.forName("javax.management.ObjectName") })
						.invoke(adminClient, new Object[] { targetObjectName });
			}

			public void setAttribute(ObjectName targetObjectName, Attribute attribute)
					throws Exception {
				connect();
				if (!isConnectionActive())
					throw new IOException("Not connected to WAS at '" + serverName + "'.");

				adminClientClass.getMethod(
						"setAttribute",
						new Class[] { Class.forName("javax.management.ObjectName"),
								Class.forName("javax.management.Attribute") })
						.invoke(adminClient,
								new Object[] { targetObjectName, attribute });
			}

			/**
			 * Runs the cached queryNames with wasClassLoader as context loader, then restores the
			 * caller's loader even if the call throws.
			 */
			public Set queryNames(ObjectName targetObjectName, QueryExp query)
					throws Exception {
				connect();
				if (!isConnectionActive())
					throw new IOException("Not connected to WAS at '" + serverName + "'.");

				ClassLoader saved = Thread.currentThread().getContextClassLoader();
				try {
					wasClassLoader.loadClass("javax.management.ObjectName");
					Thread.currentThread().setContextClassLoader(WAS6.this.wasClassLoader);
					return (Set) queryNamesMethod.invoke(adminClient, targetObjectName, query);
				} finally {
					Thread.currentThread().setContextClassLoader(saved);
				}
				
			}

			/**
			 * Looks up getAttribute(ObjectName, String) on AdminClient on each call; no Method is
			 * cached for it.
			 */
			public Object getAttribute(ObjectName targetObjectName,
					String attributeName) throws Exception {
				connect();
				if (!isConnectionActive())
					throw new IOException("Not connected to WAS at '" + serverName + "'.");

				return adminClientClass
						.getMethod(
								"getAttribute",
								new Class[] {
										Class.forName("javax.management.ObjectName"),
										Class.forName("java.lang.String") }).invoke(
								adminClient,
								new Object[] { targetObjectName, attributeName });
			}

			/**
			 * The signature array lists the remote operation's parameter types as class-name
			 * strings. The descriptors "[Ljava.lang.Object;" and "[Ljava.lang.String;" match the
			 * Object[] and String[] parameters of AdminClient.invoke.
			 */
			public Object invoke(ObjectName targetObjectName,
					String operationName, Object[] params, String[] signature)
					throws Exception {
				connect();
				if (!isConnectionActive())
					throw new IOException("Not connected to WAS at '" + serverName + "'.");

				return adminClientClass.getMethod("invoke",
						new Class[] {
								Class.forName("javax.management.ObjectName"),
								Class.forName("java.lang.String"),
								Class.forName("[Ljava.lang.Object;"),
								Class.forName("[Ljava.lang.String;") })
						.invoke(adminClient,
								new Object[] { targetObjectName, operationName, params, signature });
			}

			/**
			 * Does nothing while a live client exists. Otherwise it builds the properties (first
			 * time only), creates the client, looks up the listener method and, on first success,
			 * locates the remote J2EEServer MBean. Any throwable nulls the client, logs briefly at
			 * INFO with the stack at FINER, and sets state to stopped. It never throws.
			 */
			public void connect() {
				// Try to connect to the server again.
				if (adminClient == null || !isConnectionActive()) {
					ClassLoader saveClassLoader = Thread.currentThread()
							.getContextClassLoader();
					try {
						if (connectionProperties == null) {
							connectionProperties = new Properties();

							// Property names are read from AdminClient's own constants.
							// connectorType "SOAP" stores the CONNECTOR_TYPE_SOAP value under
							// CONNECTOR_TYPE; any other type stores the RMI value.
							connectionProperties.put(adminClientClass.getField(
									"CONNECTOR_TYPE").get(null).toString(),
									"SOAP".equals(connectorType) ? adminClientClass
											.getField("CONNECTOR_TYPE_SOAP").get(
													null).toString()
											: adminClientClass.getField(
													"CONNECTOR_TYPE_RMI").get(null)
													.toString());
							connectionProperties
									.put(adminClientClass.getField("CONNECTOR_HOST")
											.get(null).toString(), hostName);
							connectionProperties
									.put(adminClientClass.getField("CONNECTOR_PORT")
											.get(null).toString(), Integer
											.toString(connectorPort));
							
							// Security is enabled only when both credentials are present. A user
							// with a null password connects without security.
							if (wasUser!= null && wasPassword !=null) {
								connectionProperties
									.setProperty(adminClientClass.getField(
											"CONNECTOR_SECURITY_ENABLED")
											.get(null).toString(), "true");
								connectionProperties.setProperty(adminClientClass
										.getField("USERNAME").get(null).toString(),
										wasUser);
								connectionProperties.setProperty(adminClientClass
										.getField("PASSWORD").get(null).toString(),
										wasPassword);
							} 
							// The factory method is resolved with parameter type Properties, taken
							// from connectionProperties' runtime class.
							createAdminClientMethod = adminClientFactoryClass.getMethod("createAdminClient", new Class[] {connectionProperties.getClass()});
						}
						
						// If the admin client is not filled in, then create it and
						// look up the method used to register notification listeners.
						if (adminClient == null) {
							try {
								Thread.currentThread().setContextClassLoader(wasClassLoader);
								adminClient = createAdminClientMethod.invoke(null, 
											new Object[] { connectionProperties });
								
								try {
									// Resolves the four parameter types once through the static
									// cache fields, filling each on first use. A failed lookup is
									// swallowed and leaves addListenerMethod as it was.
									addListenerMethod = adminClient.getClass().getMethod("addNotificationListenerExtended", 
											new Class[] {cachedObjectNameClass == null ? (cachedObjectNameClass = classForName("javax.management.ObjectName")) : cachedObjectNameClass, 
													cachedNotificationListenerClass == null ? (cachedNotificationListenerClass = classForName("javax.management.NotificationListener")) : cachedNotificationListenerClass, 
													cachedNotificationFilterClass == null ? (cachedNotificationFilterClass = classForName("javax.management.NotificationFilter")) : cachedNotificationFilterClass, 
													cachedObjectClass == null ? (cachedObjectClass = classForName("java.lang.Object")) : cachedObjectClass});
								} catch (Throwable t) {
								}
								
							} finally {
								Thread.currentThread().setContextClassLoader(wasClassLoader);
							}
						}
	
						// Obtain the ObjectName of the WebSphere instance
						// initially
						if (wasObjectName == null) {
							Set set = queryNames(ObjectName
									.getInstance("WebSphere:j2eeType=J2EEServer,*"),
									null);
	
							if (set != null && set.size() == 1) {
								wasObjectName = (ObjectName) ((set.iterator()).next());
							}
							state = STATE_RUNNING;
						}
					} catch (Throwable t) {
						adminClient = null;
						logger.log(
								Level.INFO,
								"Unable to connect to the WAS6 server `" + getName() + "' in profile '" 
										+ wasProfile.getProfileName()
										+ "'  (" + wasProfile.getProfilePath()
										+ ").  The server may not be running.");
						logger.log(Level.FINER,
								"Unable to connect to the WAS6 server `" + getName() + "' in profile '" 
										+ wasProfile.getProfileName()
										+ "'  (" + wasProfile.getProfilePath()
										+ ").  The server may not be running.", t);
						state = STATE_STOPPED;
					} finally {
						Thread.currentThread().setContextClassLoader(saveClassLoader);
					}
				}
			}

			/**
			 * Maps the remote state string to the target constants. For example, "STARTING" gives
			 * STATE_STARTING, and any unrecognised value gives STATE_UNKNOWN. If the read fails,
			 * such as when wasObjectName is still null, a warning is logged and unknown is
			 * returned.
			 */
			public int getState() {
				connect();
				if (!isConnectionActive())
					return STATE_STOPPED;

				try {
					String state = (String) getAttribute(wasObjectName, "state");
					if ("STARTED".equals(state))
						return STATE_RUNNING;
					else if ("STARTING".equals(state))
						return STATE_STARTING;
					else if ("STOPPING".equals(state))
						return STATE_STOPPING;
					else if ("STOPPED".equals(state))
						return STATE_STOPPED;
					else
						return STATE_UNKNOWN;
				} catch (Throwable t) {
					logger.log(Level.WARNING,
							"Unable to determine the current state of J2EEServer '"
									+ wasObjectName
									+ "' in profile '" + wasProfile.getProfileName() + "'.", t);
					return STATE_UNKNOWN;
				}
			}
			
			/**
			 * Obtains the current state the specified application.
			 * 
			 * @param applicationName
			 *            the application name
			 */
			public int getApplicationState(String applicationName) {
				// A server that is not running reports its own state for the application, calling
				// getState a second time. A missing application (NoSuchElementException) or a
				// non-Integer state attribute both end in STATE_UNKNOWN.
				if (getState() != STATE_RUNNING)
					return getState();

				try {
					Object state = getAttribute(
							getApplicationObjectName(applicationName), "state");
					return ((Integer) state).intValue();
				} catch (Throwable t) {
					return STATE_UNKNOWN;
				}
			}
			
			/**
			 * Server "server1", application "App", cell "c1" and node "n1" give the pattern
			 * WebSphere:J2EEServer=server1,J2EEName=App,j2eeType=J2EEApplication,cell=c1,node=n1,*.
			 * The first match is returned, and an empty result throws NoSuchElementException.
			 */
			private ObjectName getApplicationObjectName(String applicationName)
				throws Exception {
				return (ObjectName) queryNames(
						ObjectName.getInstance("WebSphere:J2EEServer="
								+ serverName + ",J2EEName=" + applicationName
								+ ",j2eeType=J2EEApplication,cell=" + cell
								+ ",node=" + node + ",*"), null).iterator().next();
			}

			public String getDescription() {
				return "WebSphere Instance:" + instanceName + ", Profile: " + wasProfile.getProfileName() + ", Server: " + serverName + ", Node :" + node + ", Cell: " + cell  ;
			}
			
			public String getName() {
				return serverName;
			}
			
			/**
			 * Starts an application.
			 * 
			 * @param applicationName
			 *            name of the application to start.
			 */
			public void startApplication(String applicationName) throws Exception {
				// Calls the AppManagement operation with null for the Hashtable and String
				// arguments after the application name.
				invoke(
						getAppManagementObjectName(),
						"startApplication",
						new Object[] {applicationName, null, null},
						new String[] { "java.lang.String", "java.util.Hashtable", "java.lang.String" }
					);		
			}

			/**
			 * Stops an application.
			 * 
			 * @param applicationName
			 *            name of the application to stop.
			 */
			public void stopApplication(String applicationName) throws Exception {
				invoke(
						getAppManagementObjectName(),
						"stopApplication",
						new Object[] {applicationName, null, null},
						new String[] { "java.lang.String", "java.util.Hashtable", "java.lang.String" }
					);
			}

			/**
			 * Restarts an application
			 * 
			 * @param applicationName
			 *            name of the application to restart.
			 */
			public void restartApplication(String applicationName) throws Exception {
				// Uses the same AppManagement name for both calls. If stopApplication throws,
				// startApplication is not attempted.
				ObjectName appManagementObjectName = getAppManagementObjectName();
				invoke(appManagementObjectName, "stopApplication",
						new Object[] {applicationName, null, null},
						new String[] { "java.lang.String", "java.util.Hashtable", "java.lang.String" });
				
				invoke(appManagementObjectName, "startApplication",
						new Object[] {applicationName, null, null},
						new String[] { "java.lang.String", "java.util.Hashtable", "java.lang.String" });

			}
			
			/**
			 * Deploys an ear application
			 * 
			 * @param filePath
			 * 
			 * @param applicationName
			 */
			public String deployEAR(String filePath, String applicationName, Map deploymentValues) throws Exception{
				// We need to start the server first.
				if (getState() != STATE_RUNNING) {
					// Any throwable from start is wrapped, with the server description, in an
					// Exception thrown to the caller.
					try {
						start();
					} catch (Throwable t) {
						String message = "Unable to deploy the application '" + applicationName + "' using EAR file '" + filePath + "' to J2EE server '" + getDescription() + "';  the J2EE server could not be started.";
						logger.log(Level.WARNING, message);
						throw new Exception(message, t);
					}
				}
				
				connect();
				ObjectName appManagementObjectName = getAppManagementObjectName(); 
				// One configuration session, created through its no-argument constructor, serves
				// every ConfigService call below. It is saved and then discarded at the end.
				Object deploySession = wasClassLoader.loadClass("com.ibm.websphere.management.Session").newInstance();
				
				// This listener only prints each notification to standard output.
				NotificationListener l = new NotificationListener() {
					public void handleNotification(Notification arg0, Object arg1) {
						System.out.println("Got notification: " + arg0);
					}
				};
				
				// The first name in the result becomes the listener's context, or null when the
				// query is empty. Set iteration order is not defined, so which name comes first
				// may vary.
				Set results = queryNames(new ObjectName("WebSphere:*"), null);
				ObjectName contextId = null;
				if (!results.isEmpty()) {
					contextId = (ObjectName) results.iterator().next();
				}
				
				NotificationFilterSupport filter = new NotificationFilterSupport();
				filter.enableType("websphere.admin.appmgmt");
				
				ClassLoader saveClassLoader = Thread.currentThread()
				.getContextClassLoader();
				// Listener registration failures are logged and deployment goes on. The caller's
				// context loader is restored either way.
				try {
					Thread.currentThread().setContextClassLoader(wasClassLoader);
					addListenerMethod.invoke(adminClient, new Object[] {contextId, l, null, null});
				} catch (Throwable t) {
					logger.log(Level.WARNING, "Unable to obtain the listner.", t);
				} finally {
					Thread.currentThread().setContextClassLoader(saveClassLoader);
				}
						
				// The module to server will be the name of the first web-uri tag in the application.xml
				String webModule = E1AgentUtils.getApplXmlElementValue(filePath, "web-uri");
				// Without a web-uri value there is no module key to map, so deployment stops with
				// an exception.
				if (webModule == null) {
					String errorMessage = "Could not get the webModule value out of the ear file, cannot deploy.";
					logger.severe(errorMessage);
					throw new Exception(errorMessage);
				}
							
				// The module key joins the web module URI and its descriptor path. A web-uri of
				// "app.war" gives "app.war+WEB-INF/web.xml", which maps to the target string.
				String moduleToServer = webModule + "+WEB-INF/web.xml";

				// The options map holds the application name and the nested module-to-server map
				// under the AppConstants keys.
				Hashtable map = new Hashtable();
				map.put(APPDEPL_APP_NAME, applicationName);
				Hashtable webAppMap = new Hashtable();
				
				webAppMap.put(moduleToServer, target); 
				map.put(APPDEPL_MODULE_TO_SERVER, webAppMap);												
				invoke(	appManagementObjectName, 
						"installApplication",
						new Object[] {filePath, applicationName, map, null},
						new String[] { "java.lang.String", "java.lang.String", "java.util.Hashtable", "java.lang.String" }
				);

			// Manually configure the classloader of the deployed application
			// for parent last.
				Thread.sleep(60000);
				// The first ConfigService MBean found on the remote server. An empty result throws
				// NoSuchElementException.
				ObjectName configService = (ObjectName)(queryNames(ObjectName
						.getInstance("WebSphere:type=ConfigService,*"), null)
						.iterator()).next();

				// resolve the deployment
				ObjectName[] resolveItems = null;
			// Tries resolve up to 10 times, sleeping 20 seconds after each empty answer. Counting
			// the earlier 60-second pause, ten misses take 260 seconds. The next step needs at
			// least one resolved item, or indexing it throws.
			int i = 0;
			while( i < 10) {
				resolveItems = (ObjectName[]) (invoke(configService, "resolve", new Object[]{deploySession,  "Deployment="+applicationName}, new String[]{"com.ibm.websphere.management.Session", "java.lang.String"}));
				if (resolveItems != null && resolveItems.length != 0) {
					break;
				}
				try {
					Thread.currentThread().sleep(20000);
				}catch (Throwable t) {}
				i++;
			}
				System.out.println("rootID is: " + resolveItems[0]);

				// get the deployedObject attribute list
				Class configServiceHelperClass = wasClassLoader.loadClass("com.ibm.websphere.management.configservice.ConfigServiceHelper");

				Class configDataIdClass = wasClassLoader.loadClass("com.ibm.websphere.management.configservice.ConfigDataId");
				Method	helperMethods[] = configServiceHelperClass.getMethods();

				ObjectName deploymentObjectName =(ObjectName) configServiceHelperClass.getMethod("createObjectName", new Class[] {configDataIdClass, String.class}).invoke(null, new Object[]{null, "ApplicationDeployment"});
				
				// get the `deployedObject' attribute value
				AttributeList configDataObjectNamesList = (AttributeList) invoke(
						configService,
						"getAttributes",
						new Object[]{
								deploySession,
								resolveItems[0],
								new String[]{"deployedObject"},
								Boolean.FALSE},
						new String[]{
								"com.ibm.websphere.management.Session",
								"javax.management.ObjectName",
								"[Ljava.lang.String;",
								"boolean"});
				
				// get ObjectName
				ObjectName objectName = null;
				// Picks the value of the first attribute named deployedObject. objectName stays
				// null when the list has no such entry.
				Iterator itr = configDataObjectNamesList.iterator();
				while (itr.hasNext()) {
					Attribute attribute = (Attribute)itr.next();
					if ("deployedObject".equals(attribute.getName())) {
						objectName = (ObjectName) attribute.getValue();
						break;
					}
				}			
							
				// Reads the deployed object's classloader attribute as an attribute list. A null
				// result is replaced by an empty list so the mode update below still applies.
				AttributeList classLoaderList = (AttributeList) invoke(
												configService,
												 "getAttribute",
												 new Object[]{
														deploySession,
														objectName,
														"classloader"
												 }, 
												 new String[]{
													"com.ibm.websphere.management.Session",
													"javax.management.ObjectName",
													"java.lang.String"
												 });
				if (classLoaderList == null) {
					classLoaderList = new AttributeList();
				}
				
				ListIterator listItr = null;
				// Removes only the first existing mode entry before adding PARENT_LAST. For
				// example, [mode=PARENT_FIRST, x] becomes [x, mode=PARENT_LAST].
				for (listItr = classLoaderList.listIterator(); listItr.hasNext(); ) {
					Attribute modeAttribute = (Attribute)listItr.next();					
					if ("mode".equals(modeAttribute.getName())) {
						listItr.remove();
						break;
					}
				}
				
				
				classLoaderList.add(new Attribute("mode",
												 "PARENT_LAST"));
					
				// The edited list is nested as the value of a single classloader attribute, as
				// setAttributes expects a list of attributes.
				AttributeList attrList = new AttributeList();
				attrList.add(new Attribute("classloader",classLoaderList));
				
				// The three calls run in order. setAttributes changes the session copy, save
				// writes the session's changes, and discard then releases the session.
				invoke(
						configService,		
						"setAttributes", 
						new Object[] { deploySession, objectName, attrList},
						new String[] {
								"com.ibm.websphere.management.Session",
								"javax.management.ObjectName",
								"javax.management.AttributeList" });

				// Session.save()
				invoke(	configService,		
						"save", 
						new Object[] { deploySession, Boolean.FALSE},
						new String[] {
								"com.ibm.websphere.management.Session",
								"boolean" });
				// Session.discard()
				invoke(	configService,		
						"discard", 
						new Object[] { deploySession},
						new String[] {"com.ibm.websphere.management.Session"});

				
				// A fixed "success" string is returned. Every failure surfaces as an exception
				// instead.
				return "success";
			}

			/**
			 * Deploys an war application
			 * 
			 * @param filePath
			 * 
			 * @param applicationName
			 */
			public String deployWAR(String filePath, String applicationName, String deploymentOptions) throws Exception{
				// We need to start the server first.
				if (getState() != STATE_RUNNING) {
					// Start failures are wrapped with the WAR path and server description and
					// thrown.
					try {
						start();
					} catch (Throwable t) {
						String message = "Unable to deploy the application '" + applicationName + "' using WAR file '" + filePath + "' to J2EE server '" + getDescription() + "';  the J2EE server could not be started.";
						logger.log(Level.WARNING, message);
						throw new Exception(message, t);
					}
				}
				
				// The options map carries only the application name, so no module-to-server
				// mapping is sent for WAR installs.
				ObjectName appManagementObjectName = getAppManagementObjectName(); 
				
				Hashtable map = new Hashtable();
				map.put(APPDEPL_APP_NAME, applicationName);
				// installApplication runs with the file path, the name, the options and a null
				// fourth argument, as in deployEAR.
				invoke(	appManagementObjectName, 
						"installApplication",
						new Object[] {filePath, applicationName, map, null},
						new String[] { "java.lang.String", "java.lang.String", "java.util.Hashtable", "java.lang.String" });
				return "success";
			}


			public String redeployWAR(String filePath, String applicationName, String deploymentOptions) throws Exception{
				// We need to start the server first.
				if (getState() != STATE_RUNNING) {
					try {
						start();
					} catch (Throwable t) {
						String message = "Unable to redeploy the application '" + applicationName + "' using WAR file '" + filePath + "' to J2EE server '" + getDescription() + "';  the J2EE server could not be started.";
						logger.log(Level.WARNING, message);
						throw new Exception(message, t);
					}
				}
				
				// Same flow as deployWAR but calls redeployApplication. The deploymentOptions
				// argument does not affect the request.
				ObjectName appManagementObjectName = getAppManagementObjectName(); 
				
				Hashtable map = new Hashtable();
				map.put(APPDEPL_APP_NAME, applicationName);
				invoke(	appManagementObjectName, 
						"redeployApplication",
						new Object[] {filePath, applicationName, map, null},
						new String[] { "java.lang.String", "java.lang.String", "java.util.Hashtable", "java.lang.String" });
				return "success";
			}
			
			/**
			 * Undeploys an application
			 * 
			 * @param applicationName
			 * 
			 */
			public boolean undeployApplication(String applicationName) throws Exception{
				// We need to start the server first.
				if (getState() != STATE_RUNNING) {
					try {
						// Start failures are wrapped and thrown, so undeploy never runs against a
						// server that could not be started.
						start();
					} catch (Throwable t) {
						String message = "Unable to undeploy the application '" + applicationName + "' from J2EE server '" + getDescription() + "';  the J2EE server could not be started.";
						logger.log(Level.WARNING, message);
						throw new Exception(message, t);
					}
				}
				
				connect();
				ObjectName appManagementObjectName = getAppManagementObjectName(); 
				
				NotificationFilterSupport filter = new NotificationFilterSupport();
				filter.enableType("websphere.admin.appmgmt");
				
				Hashtable map = new Hashtable();
				map.put(APPDEPL_APP_NAME, applicationName);
				Hashtable webAppMap = new Hashtable();
				
				// The module key is the fixed value "webclient.war+WEB-INF/web.xml", mapped to
				// this server's target string.
				String moduleToServer = "webclient.war+WEB-INF/web.xml";
				
				webAppMap.put(moduleToServer, target);
				map.put(APPDEPL_MODULE_TO_SERVER, webAppMap);

				invoke(	appManagementObjectName, 
						"uninstallApplication",
						new Object[] {applicationName, map, null},
						new String[] { "java.lang.String", "java.util.Hashtable", "java.lang.String" }
				);
				// Returns true whenever uninstallApplication does not throw.
				return true;
			}
			

			/**
			 * Same value as getTargetObjectName.
			 */
			public ObjectName targetObjectName() {
				return wasObjectName;
			}

			public ObjectName getObjectName() {
				return this.objectName;
			}
			
			/**
			 * Logs the message at INFO and also prints it to standard output.
			 */
			public void handleNotification(Notification arg0, Object arg1) {
				logger.log(Level.INFO, "WAS server '" + serverName
						+ "' received notification '" + arg0.getMessage() + "'.");
				System.out.println("WAS server '" + serverName
						+ "' received notification '" + arg0.getMessage() + "'.");
			}
			
			/**
			 * Returns null when there is no live connection, when the query finds nothing, or when
			 * it fails (logged at WARNING). The first name found is cached and returned from then
			 * on without a remote query.
			 */
			private ObjectName getAppManagementObjectName() {
				connect();
				if (!isConnectionActive())
					return null;

				// If we have already obtained the AppManagement objectname,
				// then return it instead
				// of going and getting it again.
				if (appManagementObjectName != null) {
					return appManagementObjectName;
				}

				try {
					Set set = queryNames(ObjectName
							.getInstance("WebSphere:type=AppManagement,*"), null);

					if (set.isEmpty())
						return null;

					appManagementObjectName = (ObjectName) (set.iterator()).next();
					return appManagementObjectName;
				} catch (Exception e) {
					logger.log(Level.WARNING,
							"Unable to obtain the AppManagement mbean for WAS component '"
									+ wasObjectName + "'.", e);
					return null;
				}
			}
			
			/**
			 * Does nothing if already running. Off the "windows" agent platform, the script runs
			 * through "sh". Profile path /opt/p1 and server "server1" give ["sh",
			 * "/opt/p1/bin/startServer.sh", "server1"]. On "windows" the script path itself is the
			 * first element.
			 */
			public void start() {
				if (getState() == STATE_RUNNING)
					return;

				// The platform string picks the launcher, while getScriptExtension picks the
				// suffix from os.name, so each uses its own source of truth.
				if (!("windows".equals(E1Agent.getAgent().getPlatform()))) {
					E1AgentUtils.CommandLineReader.getInstance(new String[] { "sh",
							wasProfile.getProfilePath()
							+ File.separatorChar + "bin"
							+ File.separatorChar + "startServer"
							+ getScriptExtension(), getName() });
				} else {
					E1AgentUtils.CommandLineReader.getInstance(new String[] {
							wasProfile.getProfilePath()
							+ File.separatorChar + "bin"
							+ File.separatorChar + "startServer"
							+ getScriptExtension(), getName() });
				}
			}

			/**
			 * Skipped only when getState reports stopped. An unknown state still runs stopServer.
			 */
			public void stop() {
				if (getState() == STATE_STOPPED)
					return;

				if (!("windows".equals(E1Agent.getAgent().getPlatform()))) {
					E1AgentUtils.CommandLineReader.getInstance(new String[] { "sh",
							wasProfile.getProfilePath()
							+ File.separatorChar + "bin"
							+ File.separatorChar + "stopServer"
							+ getScriptExtension(), getName() });
				} else {
					E1AgentUtils.CommandLineReader.getInstance(new String[] {
							wasProfile.getProfilePath()
							+ File.separatorChar + "bin"
							+ File.separatorChar + "stopServer"
							+ getScriptExtension(), getName() });
				}
			}

			/**
			 * start checks getState again after stop. If the server still reports running, no
			 * start script is launched.
			 */
			public void restart() {
				stop();
				start();
			}
			
			/**
			 * Redeploys an ear application
			 * 
			 * @param filePath
			 * 
			 * @param applicationName
			 * 
			 */
			public String redeployEAR(String filePath, String applicationName) throws Exception{
				// We need to start the server first.
				if (getState() != STATE_RUNNING) {
					// Start failures are wrapped and thrown before any connection or listener
					// work.
					try {
						start();
					} catch (Throwable t) {
						String message = "Unable to redeploy the application '" + applicationName + "' using EAR file '" + filePath + "' to J2EE server '" + getDescription() + "';  the J2EE server could not be started.";
						logger.log(Level.WARNING, message);
						throw new Exception(message, t);
					}
				}
				
				connect();
				ObjectName appManagementObjectName = getAppManagementObjectName(); 
				
				NotificationListener l = new NotificationListener() {
					public void handleNotification(Notification arg0, Object arg1) {
						System.out.println("Got notification: " + arg0);
					}
				};
				
				// Picks the listener context exactly as deployEAR does. It is the first name from
				// WebSphere:*, or null when nothing matches.
				Set results = queryNames(new ObjectName("WebSphere:*"), null);
				ObjectName contextId = null;
				if (!results.isEmpty()) {
					contextId = (ObjectName) results.iterator().next();
				}
				
				NotificationFilterSupport filter = new NotificationFilterSupport();
				filter.enableType("websphere.admin.appmgmt");
				
				ClassLoader saveClassLoader = Thread.currentThread()
				.getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(wasClassLoader);
					addListenerMethod.invoke(adminClient, new Object[] {contextId, l, null, null});
				} catch (Throwable t) {
					logger.log(Level.WARNING, "Unable to obtain the listner.", t);
				} finally {
					Thread.currentThread().setContextClassLoader(saveClassLoader);
				}
				
				// The module key is the fixed value "webclient.war+WEB-INF/web.xml", mapped to
				// this server's target string, as in undeployApplication.
				Hashtable map = new Hashtable();
				map.put(APPDEPL_APP_NAME, applicationName);
				Hashtable webAppMap = new Hashtable();
				
				String moduleToServer = "webclient.war+WEB-INF/web.xml";
				
				webAppMap.put(moduleToServer, target);
				map.put(APPDEPL_MODULE_TO_SERVER, webAppMap);
				
				invoke(	appManagementObjectName, 
						"redeployApplication",
						new Object[] {filePath, applicationName, map, null},
						new String[] { "java.lang.String", "java.lang.String", "java.util.Hashtable", "java.lang.String" }
				);

				// Returns the string "true" once redeployApplication returns without throwing.
				return "true";
			}
			
			public void installJDBCDriver(String driverClassName, String driverClassPath) {
			}
			
			/**
			 * Reports no drivers: an empty array, never null.
			 */
			public String[] getInstalledJDBCDrivers() {
				return new String[0];
			}
			
			public Object getAdminClient() {
				return adminClient;
			}
			
			public String getNodeName() {
				return node;
			}
			
			public String getCellName() {
				return cell;
			}
			
			/**
			 * The admin port reported here is the connector port taken from serverindex.xml.
			 */
			public int getAdminPort() {
				return connectorPort;
			}
			
			public String getProfileName() {
				return wasProfile.getProfileName();
			}
			
			public void uninstallJDBCDriver(String driverName) {
				
			}

			public void configureHttpPort(String server, int port, String mode) {
			}
			
			/**
			 * Always throws. HTTPS port configuration is not supported for this server type.
			 */
			public void configureHttpsPort(String server, int port, String mode) throws Exception{
				throw new OperationNotSupportedException("configureHttpsPort");
			}
			
			/**
			 * Heap size getters return an empty string and the setters change nothing.
			 */
			public String getInitialHeapSize() throws Exception {
				return "";
			}
			
			public void setInitialHeapSize(String size) throws Exception{
			}
			
			public String getMaxHeapSize() throws Exception{
				return "";
			}
			
			public void setMaxHeapSize(String size) throws Exception{
			}

			/**
			 * server1 and dmgr are never deployable. Any other server is deployable only when no
			 * local "jde" MBean has a j2eeServer attribute equal to this server's ObjectName
			 * string.
			 */
			public boolean isDeployable() throws Exception {
				// Excludes an application being deployed/undeployed on server1 and dmgr			
				if("server1".equals(this.getName()) ||
						"dmgr".equals(this.getName())) {
					return false;
				} else {
					return Server.getServer().getMBeanServer().queryNames(ObjectName.getInstance("jde:*"),
							Query.eq(Query.attr("j2eeServer"), Query.value(this.objectName.toString()))).isEmpty();
				}
			}
			
			public void createJmsEntity(String nodeScope, String username, String password, String authenticationAlias, String initialState, String type
					, String name, String jndiName, String xaRecoveryAuthenticationAlias, String description) {
			}

			public void createJmsEntityFactory(String name, String queueName,
					String queueHostName, String type, String description)
					throws Exception {
			}
			
			public void removeJmsEntity(String hostname) throws Exception {
			}

			public void removeJmsEntityFactory(String hostname) throws Exception {
			}

			public void createListenerPort(String name, String destName, String maxSessions) throws Exception {
			}
			
			public void removeListenerPort(String destName, String maxSessions) throws Exception {
			}

			public void createSIBus(String business, String[] tunning, String nno) throws Exception {
			}
			
			public void removeSiBus(String tunning, String nno) throws Exception {
			}

			public String retrieveRMIPort() throws Exception {
				return "";
			}
			
			public String retrieveJMSServerQueuedPort() throws Exception {
				return "";
			}
			
			/**
			 * Only logs a warning. No JVM option is changed.
			 */
			public void configureJVMOption(String option, String value) {
				logger.log(Level.WARNING, "configureJVMOption is not yet implemented in '" + getClass().getName() + "'.");				
			}
			

			public void setApplication(WebServer application) {
				storeApplication(application);
			}

			/**
			 * Also registers this server with the WebServer under the server's name, so
			 * application must be non-null.
			 */
			public void storeApplication(WebServer application) {
				this.application = application;
				application.addServer(this.getName(), this);			
			}
		}
	
		// ///////////////////////////////////////////////////////////////////////////////
		// WASProfile -
		// This class defines the profiles of a WebSphere instance.
		// ///////////////////////////////////////////////////////////////////////////////
		public class WASProfile implements MBeanRegistration {
			private WAS6 wasInstance = null;
			private String profileName = null;
			private String profilePath = null;
			private String isDefault = null;
			private String profileType = null;
			/**
			 * Fixed at "SOAP", so discover always reads SOAP_CONNECTOR_ADDRESS endpoints and never
			 * the bootstrap ones.
			 */
			private final String connectorType = "SOAP";

			private ObjectName objectName = null;
			/**
			 * Server name to local ObjectName, web servers included. wasJ2EEServerActuals maps
			 * that ObjectName to the object, so lookups go name → ObjectName → object.
			 */
			private Map wasJ2EEServers = new Hashtable();
			private Map wasJ2EEServerActuals = new Hashtable();
			/**
			 * Node names read from each node.xml, kept sorted. It is cleared and rebuilt on every
			 * discover, and createServer/deleteServer refuse nodes missing from it.
			 */
			private Set nodesInProfile = new TreeSet();

			/**
			 * Constructor
			 * 
			 * @param WAS6
			 *            wasInstance
			 * @param String
			 *            profileName
			 * @param String
			 *            profilePath
			 * @param String
			 *            isDefault
			 */
			public WASProfile(WAS6 wasInstance, String profileName,
					String profilePath, String isDefault, String profileType) throws IOException {
				// Only stores the values. Servers are found later, when discover runs from
				// postRegister.
				logger.log(Level.FINE,
						"Creating the management object for websphere instance '"
								+ instanceName + "', profile '" + profileName + "' in path '" +
								profilePath + "' of type '" + profileType + "'."
				);
				this.wasInstance = wasInstance;
				this.profileName = profileName;
				this.profilePath = profilePath;
				this.isDefault = isDefault;
				this.profileType = profileType;
			}

			/**
			 * Names of all discovered servers, including web servers, in the Hashtable's
			 * unspecified order.
			 */
			public String[] getApplicationServers() {
				return (String[]) wasJ2EEServers.keySet()
						.toArray(new String[0]);
			}

			/**
			 * A "dmgr" profile uses the server named dmgr, and any other profile uses server1. The
			 * result is null when that server has not been discovered.
			 */
			public WASJ2EEServer getAdminServer() {
				return (WASJ2EEServer) wasJ2EEServerActuals.get(wasJ2EEServers.get("dmgr".equals(this.getProfileType()) ? "dmgr" : "server1"));
			}

			/**
			 * Starts the admin server if it is not running, reconnects, then returns the first
			 * ConfigService MBean. An empty query throws NoSuchElementException.
			 */
			public ObjectName getConfigServiceObjectName(WASJ2EEServer adminServer) throws Exception {
				// Start the server to get the ConfigService object
				if (adminServer.getState() != STATE_RUNNING)
					adminServer.start();

				// Try to connect to the server again.
				adminServer.connect();				

				// Obtain the ObjectName of the WebSphere configuration service
				return (ObjectName) (adminServer.queryNames(
						ObjectName.getInstance("WebSphere:type=ConfigService,*"),
						null).iterator()).next();
			}


			/**
			 * Flow: check the node, then resolve it in a config session, create the Server config
			 * data, save and discard. Any throwable is wrapped in methodException. discover runs
			 * in every case, and only then is the stored exception thrown.
			 */
			public void createServer(String node, String serverName) throws Exception {
				Exception methodException = null;
				logger.log(Level.INFO, "Creating a WebSphere J2EEServer '" + serverName + "' in node '" + node + "'."); //$NON-NLS-1$ //$NON-NLS-2$
				ClassLoader saveClassLoader = Thread.currentThread()
						.getContextClassLoader();
				Object session = null;

				// See if the node is in this profile.  Print an error if it is not there.
				if (!nodesInProfile.contains(node)) {
					// The node check relies on the last discover. A node added on disk since then
					// is refused until discover runs again.
					String message = "Unable to create the J2EE server'" + serverName + "' in node '" + node + "' in profile '" + profileName + "' for WebSphere instance '" + instanceName + "';  the specified node was not found within the profile.";					
					logger.log(Level.WARNING, message);
					throw new Exception(message);
				}
								
				// Use the adminServer for creating the server.
				try {					
					// The WAS loader stays installed as context loader for the whole session and
					// is restored in finally.
					Thread.currentThread().setContextClassLoader(wasClassLoader);

					WASJ2EEServer adminServer = getAdminServer();
					ObjectName configService = getConfigServiceObjectName(adminServer);
					
					// Create the WebSphere session
					logger.log(Level.FINE, "Creating a WebSphere session."); //$NON-NLS-1$
					session = wasClassLoader.loadClass("com.ibm.websphere.management.Session").newInstance();

					// Resolve the root Id of the node config data
					logger.log(Level.FINE, "Resolving the specified node '" + node + "'."); //$NON-NLS-1$ //$NON-NLS-2$
					ObjectName[] resolveItems = null;
					// Node "n1" is resolved with the containment path "Node=n1". The first
					// returned ID is the parent for the new server.
					resolveItems = (ObjectName[]) (adminServer.invoke(configService, "resolve", new Object[]{session,  "Node=" + node}, new String[]{"com.ibm.websphere.management.Session", "java.lang.String"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// The session is discarded before throwing. The outer catch then wraps this
					// message as the cause.
					if (resolveItems == null || resolveItems.length == 0) {
						String message = "The specified  node '" + node + "' could not be resolved;  verify the snode name is correct.";
						logger.log(Level.WARNING, message);
						logger.log(Level.FINE, "Freeing the WebSphere configuration session.");
						adminServer.invoke(configService, "discard", new Object[]{session}, new String[]{"com.ibm.websphere.management.Session"}); //$NON-NLS-1$ //$NON-NLS-2$
						throw new Exception(message);
					}
					logger.log(Level.FINE, "Node '" + node + "' resolves to '" +resolveItems[0] + "'.");
					
					AttributeList attributes = new AttributeList();
					attributes.add(new Attribute("name", serverName));				
					
					// Invoke Configuration Service (ADMConfigService) to create the Server config data object
					logger.log(Level.FINE, "Creating the configuration data for the new J2EE server."); //$NON-NLS-1$
					// Creates config type "Server" from template "Server" under the node. The only
					// attribute set is the new server's name.
					ObjectName serverConfigDataID = (ObjectName) (adminServer.invoke(configService, "createConfigData", new Object[]{session,  resolveItems[0], "Server" /* configDataType */, "Server" /*templateID*/, attributes }, 
							new String[]{"com.ibm.websphere.management.Session",   //$NON-NLS-1$
									"javax.management.ObjectName",					 //$NON-NLS-1$
									"java.lang.String",								 //$NON-NLS-1$
									"java.lang.String",								 //$NON-NLS-1$
									"javax.management.AttributeList"}));			 //$NON-NLS-1$

					

					// classloader
					Class configServiceHelperClass = wasClassLoader.loadClass("com.ibm.websphere.management.configservice.ConfigServiceHelper");

					Class configDataIdClass = wasClassLoader.loadClass("com.ibm.websphere.management.configservice.ConfigDataId");
					Method	helperMethods[] = configServiceHelperClass.getMethods();

					ObjectName classLoaderObjectName =(ObjectName) configServiceHelperClass.getMethod("createObjectName", new Class[] {configDataIdClass, String.class, String.class}).invoke(null, new Object[]{null, "Classloader", null});

					adminServer.invoke(configService, "queryConfigObjects", new Object[] {session, null, classLoaderObjectName, null}, 
																	new String[] {"com.ibm.websphere.management.Session", "javax.management.ObjectName", "javax.management.ObjectName", "javax.management.QueryExp"});

					AttributeList classLoaderAttributes = new AttributeList();
					classLoaderAttributes.add(new Attribute("mode", "PARENT_LAST"));
					// Failures of this attribute call are swallowed, so creation goes on to save
					// either way.
					try {
						adminServer.invoke(configService, "setAttribute", new Object[] {session, serverConfigDataID, "Classloader"}, new String[] {"com.ibm.websphere.management.Session", "javax.management.ObjectName", "java.lang.String"});
						logger.log(Level.FINE, "Successfully created the configuration data for the new J2EE server."); //$NON-NLS-1$
					} catch (Throwable t) {						
					}
					// Print out the unsaved changes
					try {
						// Lists pending documents at FINE level only. Any failure here is ignored
						// and does not block the save.
						String[] unsavedChanges = (String[]) adminServer.invoke(configService, "getUnsavedChanges", new Object[]{session}, new String[]{"com.ibm.websphere.management.Session"});					 //$NON-NLS-1$ //$NON-NLS-2$
						logger.log(Level.FINE, "The following WebSphere configuration documents will be saved:"); //$NON-NLS-1$
						for (int i = 0; i < unsavedChanges.length; i++) {
							logger.log(Level.FINE, "\t" + unsavedChanges[i]); //$NON-NLS-1$
						}
					} catch (Throwable t) {
					}
					
					// Save the configuration
					logger.log(Level.FINE, "Saving the WebSphere configuration changes."); //$NON-NLS-1$
					// save writes the session's changes first, and discard then releases the
					// session.
					adminServer.invoke(configService, "save", new Object[]{session, Boolean.FALSE}, new String[]{"com.ibm.websphere.management.Session", "boolean"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					adminServer.invoke(configService, "discard", new Object[]{session}, new String[]{"com.ibm.websphere.management.Session"}); //$NON-NLS-1$ //$NON-NLS-2$
					logger.log(Level.FINE, "The server '" + serverName + "' was successfully created in node '" + node + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				} catch (Throwable t) {					
					String message = "Unable to create the server '" + serverName + "' within the node '" + node + "';  an exception was thrown during the create server process.";
					logger.log(Level.WARNING, message, t);					
					methodException = new Exception(message, t);					
				} finally {
					Thread.currentThread().setContextClassLoader(saveClassLoader);
				}
				// Rediscovery runs even after a failure, so the registered servers match whatever
				// serverindex.xml now says.
				discover();
				// Re-throw the exception if one was thrown
				if (methodException != null)
					throw methodException;
			}
			
			/**
			 * Refuses unknown nodes, unknown servers, servers referenced by any local "jde" MBean,
			 * a stopped admin server, and server1 or dmgr. It then deletes the server's config
			 * data in a session, saves, discards, rediscovers and rethrows any stored failure.
			 */
			public void deleteServer(String node, String serverName) throws Exception {
				Exception methodException = null;
				logger.log(Level.INFO, "Deleting the WebSphere J2EEServer '" + serverName + "' in node '" + node + "'."); //$NON-NLS-1$ //$NON-NLS-2$
				Object session = null;

				// See if the node is in this profile.  Print an error if it is not there.
				if (!nodesInProfile.contains(node)) {
					String message = "Unable to delete the J2EE server'" + serverName + "' in node '" + node + "' in profile '" + profileName + "' for WebSphere instance '" + instanceName + "';  the specified node was not found within the profile.";					
					logger.log(Level.WARNING, message);
					throw new Exception(message);
				}
				
				// See if the specified server is in the profile and verify that it is not being used by any other application instance.
				ObjectName targetServerObjectName = (ObjectName) (this.wasJ2EEServers.get(serverName));
				// mBeanServer is the enclosing target's field. The server must also still be
				// registered there, or it is reported as not found.
				if (targetServerObjectName != null && mBeanServer.isRegistered(targetServerObjectName)) {
					Set instancesUsingServer = mBeanServer.queryNames(ObjectName.getInstance("jde:*"),
							  Query.eq(Query.attr("j2eeServer"), Query.value(targetServerObjectName.toString())));
					if (instancesUsingServer != null && instancesUsingServer.size() > 0) {
						String message = "Unable to delete the server '" + serverName + "';  it is being used by the following instances:  ";
						java.util.ArrayList instanceList = new ArrayList();
						
						Iterator part2 = instancesUsingServer.iterator();
						while(part2.hasNext()) {
							ObjectName objName = (ObjectName) part2.next();
							// Collects distinct instanceName key values. Two referencing MBeans of
							// instance "A" and one of "B" end the message with "[A, B]".
							if (objName.getKeyProperty("instanceName") != null) {
								if (!instanceList.contains(objName.getKeyProperty("instanceName"))) {
									instanceList.add(objName.getKeyProperty("instanceName"));
								}
							}
						}						
						message += instanceList.toString();
						logger.log(Level.WARNING, message);
					    throw new Exception(message);
					}
				} else {
					String message = "Unable to delete the J2EE server'" + serverName + "' in node '" + node + "' in profile '" + profileName + "' for WebSphere instance '" + instanceName + "';  the specified server was not found within the profile.";					
					logger.log(Level.WARNING, message);
					throw new Exception(message);					
				}
								
				// The profile is looked up by name in the enclosing instance's map, so this
				// profile must be listed there.
				WASProfile profile = (WASProfile) profileMap.get(profileName);
				
				// The admin server has to be running to work with it.
				if (profile.getAdminServer().getState() != STATE_RUNNING) {
					String message = "Unable to delete the server '" + serverName + "';  the administrative server '" + profile.getAdminServer().getName() + "' must be running.";
					logger.log(Level.WARNING, message);
					throw new Exception(message);					
				}

				ClassLoader saveClassLoader = Thread.currentThread()
						.getContextClassLoader();
				try {
					// The check ignores case, so "Server1" is refused too. It throws inside the
					// try, so the caller gets the generic wrapped message with this as its cause.
					if ("server1".equalsIgnoreCase(serverName) || "dmgr".equalsIgnoreCase(serverName)) {
						throw new Exception("The server1 or dmgr server may not be deleted.");						
					}
					Thread.currentThread().setContextClassLoader(wasClassLoader);

					WASJ2EEServer adminServer = getAdminServer();
					ObjectName configService = getConfigServiceObjectName(adminServer);
					
					// Create the WebSphere session
					logger.log(Level.FINE, "Creating a WebSphere session."); //$NON-NLS-1$
					session = wasClassLoader.loadClass("com.ibm.websphere.management.Session").newInstance();

					// Resolve the root Id of the server config data
					logger.log(Level.FINE, "Resolving the specified node '" + node + "'."); //$NON-NLS-1$ //$NON-NLS-2$
					ObjectName[] resolveItems = null;
					// Node "n1" and server "s1" resolve through the path "Node=n1:Server=s1".
					resolveItems = (ObjectName[]) (adminServer.invoke(configService, "resolve", new Object[]{session,  "Node=" + node + ":Server=" + serverName}, new String[]{"com.ibm.websphere.management.Session", "java.lang.String"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (resolveItems == null || resolveItems.length == 0) {
						String message = "The specified server '" + serverName + "' in node '" + node + "' could not be resolved;  verify the server name and node name are correct.";						
						logger.log(Level.WARNING, message);
						logger.log(Level.FINE, "Freeing the WebSphere configuration session.");
						adminServer.invoke(configService, "discard", new Object[]{session}, new String[]{"com.ibm.websphere.management.Session"}); //$NON-NLS-1$ //$NON-NLS-2$
						throw new Exception(message);
					}
					logger.log(Level.FINE, "Node '" + node + "' resolves to '" +resolveItems[0] + "'.");
					
					// Invoke Configuration Service (ADMConfigService) to delete the server config data object
					logger.log(Level.FINE, "Deleting the configuration data for the J2EE server."); //$NON-NLS-1$
					ObjectName deleteConfigData = (ObjectName) (adminServer.invoke(configService, "deleteConfigData", new Object[]{session,  resolveItems[0]}, 
							new String[]{"com.ibm.websphere.management.Session",   //$NON-NLS-1$
									"javax.management.ObjectName"}));			 //$NON-NLS-1$										

					logger.log(Level.FINE, "Successfully created the configuration data for the new J2EE server."); //$NON-NLS-1$
					
					// Print out the unsaved changes
					try {
						String[] unsavedChanges = (String[]) adminServer.invoke(configService, "getUnsavedChanges", new Object[]{session}, new String[]{"com.ibm.websphere.management.Session"});					 //$NON-NLS-1$ //$NON-NLS-2$
						logger.log(Level.FINE, "The following WebSphere configuration documents will be saved:"); //$NON-NLS-1$
						for (int i = 0; i < unsavedChanges.length; i++) {
							logger.log(Level.FINE, "\t" + unsavedChanges[i]); //$NON-NLS-1$
						}
					} catch (Throwable t) {
					}
					
					// Save the configuration
					logger.log(Level.FINE, "Saving the WebSphere configuration changes."); //$NON-NLS-1$
					// The deletion is written by save and the session is then released by discard,
					// in that order.
					adminServer.invoke(configService, "save", new Object[]{session, Boolean.FALSE}, new String[]{"com.ibm.websphere.management.Session", "boolean"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					logger.log(Level.FINE, "Freeing the WebSphere configuration session."); //$NON-NLS-1$
					adminServer.invoke(configService, "discard", new Object[]{session}, new String[]{"com.ibm.websphere.management.Session"}); //$NON-NLS-1$ //$NON-NLS-2$
					logger.log(Level.FINE, "The server '" + serverName + "' was successfully deleted in node '" + node + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				} catch (Throwable t) {					
					String message = "Unable to delete the server '" + serverName + "' within the node '" + node + "';  an exception was thrown during the create server process.";
					logger.log(Level.WARNING, message, t);					
					methodException = new Exception(message, t);					
				} finally {
					Thread.currentThread().setContextClassLoader(saveClassLoader);
				}
				
				// Rediscovery unregisters the deleted server once it is gone from serverindex.xml.
				discover();
				
				// Re-throw the exception if one was thrown
				if (methodException != null)
					throw methodException;
			}
			
			public String getProfileType() {
				return profileType;
			}
			
			/**
			 * Always runs <profilePath>/bin/startServer.bat directly, with no shell and no
			 * platform check, unlike WASJ2EEServer.start.
			 */
			public void startServer(String server) {
				E1AgentUtils.CommandLineReader.getInstance(new String[] {
					profilePath
							+ File.separatorChar + "bin"
							+ File.separatorChar + "startServer.bat", server });
			}
			
			/**
			 * Always runs <profilePath>/bin/stopServer.bat directly, without a platform check.
			 */
			public void stopServer(String server) {
				E1AgentUtils.CommandLineReader.getInstance(new String[] {
					profilePath
							+ File.separatorChar + "bin"
							+ File.separatorChar + "stopServer.bat", server });
			}

			/**
			 * Reloads the log files
			 * 
			 */
			public void reloadLogFiles() {
				// Tags the found logs with profileName and searches <profilePath>/logs.
				// Directories are accepted, as are readable files ending in ".log" in any case, so
				// "SystemOut.LOG" passes and "trace.txt" does not.
				Hashtable hashtable = new Hashtable();
				hashtable.put("profileName", profileName);
				ServerLogFile.discoverLogs(instanceName, targetType, hashtable, profilePath + File.separatorChar + "logs",
						new FilenameFilter() {
							public boolean accept(File dir, String name) {
								if ((new File(dir, name)).isDirectory())
									return true;

								if (name.toLowerCase().endsWith(".log")
										&& (new File(dir, name)).canRead())
									return true;
								else
									return false;
							}
						}, true);
			}

			/**
			 * Discovers the items defined in this profile (servers, cells, etc.)
			 * 
			 */
			public void discover() {
				// Walks config/cells/<cell>/nodes/<node>. For each readable serverindex.xml it
				// records the node name and registers new web and J2EE servers, and it asks
				// already-known servers to reconnect. Servers that were not seen are then
				// unregistered. Any error within one node directory skips the rest of that node
				// silently.
				FileFilter directoryFilter = new FileFilter() {
					public boolean accept(File file) {
						return file.isDirectory();
					}
				};
				
				logger.log(Level.FINE, "Discovering the cells, nodes, and servers contained within profile '" + profileName + "' in instance WebSphere instance '" + instanceName + "' in path '" + profilePath + "'.");
				Set currentWasJ2EEServers = new HashSet();
				DOMParser domParser = new DOMParser();
				
				// Clearing first means nodes that vanished from disk drop out of the set.
				nodesInProfile.clear();
				
				File cellFile = new File(profilePath + File.separatorChar
						+ "config" + File.separatorChar + "cells"
						+ File.separatorChar);
				if (cellFile.exists() && cellFile.isDirectory()) {
					File[] cellDirectories = cellFile.listFiles(directoryFilter);
					for (int i = 0; i < cellDirectories.length; i++) {
						File nodeDir = new File(cellDirectories[i], "nodes");
						if (nodeDir.exists() && nodeDir.isDirectory()) {
							File[] nodeDirectories = nodeDir
									.listFiles(directoryFilter);
							for (int j = 0; j < nodeDirectories.length; j++) {
								File file = new File(nodeDirectories[j],
										"serverindex.xml");
								// Server definition file exists, parse and
								// extract the server definition
								if (file.exists() && !file.isDirectory()
										&& file.canRead()) {
									logger
											.log(
													Level.FINE,
													"Parsing the server index file '"
															+ file
																	.getAbsolutePath()
															+ "'.");
									try {
										
										// Populate the nodes that are in this profile
										domParser.parse(new File(nodeDirectories[j], "node.xml").toURL());											
										// Matches an element whose local name is Node in any
										// namespace and takes its name attribute. A missing
										// node.xml throws, and the catch below then skips that
										// node's servers entirely.
										Node node2 = domParser.getDocument().selectSingleNode("//*[local-name() = 'Node']/@name");
										String name = node2.getNodeValue();
										if (name != null) {
											nodesInProfile.add(name);
										}
										
																				
										domParser.parse(file.toURL());
										// Only application servers, deployment managers and web
										// servers are taken from the index. Other server types are
										// ignored.
										NodeList nodeList = (domParser.getDocument()
												.selectNodes("//serverEntries[@serverType='APPLICATION_SERVER' or @serverType='DEPLOYMENT_MANAGER' or @serverType='WEB_SERVER']"));

										for (int k = 0; k < nodeList.getLength(); k++) {
											XMLNode node = (XMLNode) (nodeList.item(k));
											if ((node != null && node
													.getNodeType() == Node.ELEMENT_NODE)) {
												String wasJ2EEServerName = ((Element) node)
														.getAttribute("serverName");
												if (wasJ2EEServerName != null)
													currentWasJ2EEServers
															.add(wasJ2EEServerName);
												
												//  This is a web server
												if ("WEB_SERVER".equals(((Element)node).getAttribute("serverType")) && 
														!wasJ2EEServers.containsKey(wasJ2EEServerName)) {													 
													Node endpoint = node.selectSingleNode("specialEndpoints[@endPointName='WEBSERVER_ADDRESS'][1]/endPoint/@port");
													Node adminEndpoint = node.selectSingleNode("specialEndpoints[@endPointName='WEBSERVER_ADMIN_ADDRESS'][1]/endPoint/@port");
													int port = 0;
													int adminPort = 0;
													try {
														// Integer.valueOf plus auto-unboxing parses the
														// port. A missing endpoint or a non-numeric value
														// leaves 0; for example "80" gives 80.
														port = Integer.valueOf(endpoint.getNodeValue());
													} catch (Throwable t) {
													}
													try {
														adminPort = Integer.valueOf(adminEndpoint.getNodeValue());
													} catch (Throwable t) {
													}

													// Create the web server
													WASWebServer webServer = new WASWebServer(
															this, cellDirectories[i].getName(),
															name, wasJ2EEServerName,
															port, adminPort);
													ObjectName jvmObjectName = Server.getServer()
														.registerComponent(webServer, (ObjectName) null, "was6_webserver")
														.getObjectName();
													wasJ2EEServers.put(wasJ2EEServerName,
															jvmObjectName);
													wasJ2EEServerActuals.put(jvmObjectName, webServer);												
												} else if (wasJ2EEServerName != null
														&& !wasJ2EEServers
																.containsKey(wasJ2EEServerName)) {
													// With connectorType fixed to "SOAP", the port and
													// host both come from the SOAP_CONNECTOR_ADDRESS
													// endpoint.
													Node endpoint = "SOAP"
															.equals(connectorType) ? node
															.selectSingleNode("specialEndpoints[@endPointName='SOAP_CONNECTOR_ADDRESS']/endPoint/@port")
															: node
																	.selectSingleNode("specialEndpoints[@endPointName='BOOTSTRAP_ADDRESS']/endPoint/@port");
													Node hostname = "SOAP"
															.equals(connectorType) ? node
															.selectSingleNode("specialEndpoints[@endPointName='SOAP_CONNECTOR_ADDRESS']/endPoint/@host")
															: node
																	.selectSingleNode("specialEndpoints[@endPointName='BOOTSTRAP_ADDRESS']/endPoint/@host");

													// The port falls back to 2809 when the value is
													// missing or not a number. For example, "8880" gives
													// 8880, while an empty value gives 2809.
													int port = 2809;
													try {
														port = Integer
																.valueOf(endpoint
																		.getNodeValue());
													} catch (Throwable t) {
														port = 2809;
													}
													// A missing host endpoint makes hostname null, so
													// getNodeValue throws and the catch skips this
													// node's remaining entries.
													WASJ2EEServer wasJ2EEServer = new WASJ2EEServer(
															wasJ2EEServerName, this,
															cellDirectories[i].getName(),
															nodeDirectories[j].getName(),
															hostname.getNodeValue(), port);
													// The ObjectName returned by registration is stored
													// in both maps. The later removal and reconnect
													// steps depend on it.
													ObjectName jvmObjectName = Server.getServer()
															.registerComponent(wasJ2EEServer, (ObjectName) null, "was6_component")
															.getObjectName();
													wasJ2EEServers.put(wasJ2EEServerName,
															jvmObjectName);
													wasJ2EEServerActuals.put(jvmObjectName, wasJ2EEServer);
												} else { 
													// For a known server, the local MBean's connect
													// operation is invoked so a dropped link is
													// re-established. Any failure, including on web
													// servers that lack the operation, is ignored.
													try {
														Server.getServer().getMBeanServer().invoke((ObjectName) wasJ2EEServers.get(wasJ2EEServerName), "connect", null, null);
													} catch (Throwable t) {										
													}
												}
											}
										}
									} catch (Throwable t) {
									}
								}
							}
						}
					}
				}
				// Determine which servers have been uninstalled
				List wasJ2EEServersRemove = new ArrayList();
				// Names are collected first and removed afterwards, because removing from the
				// Hashtable while iterating its key set would throw
				// ConcurrentModificationException.
				Iterator jvmIterator = wasJ2EEServers.keySet().iterator();
				while (jvmIterator.hasNext()) {
					String wasServerKey = (String) (jvmIterator.next());
					if (!currentWasJ2EEServers.contains(wasServerKey)) {
						wasJ2EEServersRemove.add(wasServerKey);
						ObjectName objectName = (ObjectName) (wasJ2EEServers
								.get(wasServerKey));
						wasJ2EEServerActuals.remove(objectName);
						Server.getServer().unregisterComponent(objectName);
					}
				}

				// Remove the servers marked for removal.
				Iterator jvmRemoveIterator = wasJ2EEServersRemove.iterator();
				while (jvmRemoveIterator.hasNext()) {
					wasJ2EEServers.remove(jvmRemoveIterator.next());
				}
			}

			/**
			 * Gets the current state of the profile, which is always 1.
			 */
			public int getState() {
				// Profiles always report running. They have no process of their own to check.
				return STATE_RUNNING;
			}

			public String getProfileName() {
				return profileName;
			}

			public String getProfilePath() {
				return profilePath;
			}

			/**
			 * Only the exact string "true" counts. "TRUE" or a missing attribute gives false.
			 */
			public boolean isDefault() {
				if ("true".equals(isDefault))
					return true;
				else
					return false;
			}

			public ObjectName getObjectName() {
				return objectName;
			}

			/**
			 * The ObjectName combines instance, target type, metric keys and profile name. The
			 * suggested name is ignored.
			 */
			public ObjectName preRegister(MBeanServer server,
					ObjectName objectName) throws MalformedObjectNameException {
				Hashtable hashtable = new Hashtable();
				hashtable.put("instanceName", instanceName);
				hashtable.put("targetType", targetType);
				hashtable.put("metricName", "was6_profile");
				hashtable.put("metricType", "config");
				hashtable.put("profileName", profileName);
				this.objectName = ObjectName.getInstance("jde", hashtable);
				
				return this.objectName;
			}

			/**
			 * Discovery runs whatever registrationDone says, unlike the outer class, which checks
			 * the flag.
			 */
			public void postRegister(Boolean registrationDone) {
				discover();
			}

			public void postDeregister() {
			}

			/**
			 * Each server is unregistered on its own. A failure is logged at FINE and does not
			 * stop the rest. The name map is cleared afterwards.
			 */
			public void preDeregister() {
				Iterator iterator = wasJ2EEServers.keySet().iterator();
				while (iterator.hasNext()) {
					Object serverKey = iterator.next();
					try {
						Server.getServer().unregisterComponent(
								(ObjectName) (wasJ2EEServers.get(serverKey)));
					} catch (Throwable t) {
						logger.log(Level.FINE,
								"WAS Instance '"
										+ instanceName
										+ "', profile '"
										+ profileName
										+ "':  Caught an exception while unregistering the server named '"
										+ serverKey.toString()
										+ "'.  This is not a critical problem.",
								t);
					}
				}
				wasJ2EEServers.clear();
			}


			/**
			 * Private, yet WASJ2EEServer's constructor uses it, which the language permits between
			 * nested classes of one outer class.
			 */
			private WAS6 getWasInstance() {
				return wasInstance;
			}
			
			/**
			 * The TreeSet keeps names in natural string order, so the array is sorted.
			 */
			public String[] getNodes() {
				return (String[]) nodesInProfile.toArray(new String[nodesInProfile.size()]);
			}

		}
		

		//////////////////////////////////////////////////////////////
		// Cached class references used for reflective method lookups.
		//////////////////////////////////////////////////////////////
		static Class cachedWAS6Class;
		static Class cachedStringClass;
		/**
		 * Static and shared by every WAS6 instance. connect fills them lazily on first use.
		 */
		static Class cachedObjectNameClass;
		static Class cachedNotificationListenerClass;
		static Class cachedNotificationFilterClass;
		static Class cachedObjectClass;

		/**
		 * Class.forName(String) resolves through the loader of WAS6 itself, not wasClassLoader. A
		 * ClassNotFoundException becomes a NoClassDefFoundError with the original as cause, so
		 * callers need no checked handling.
		 */
		static Class classForName(java.lang.String className)  {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException ex) {
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
			}
		}
			
			
		///////////////////////////////////////////////////////////// 
}
