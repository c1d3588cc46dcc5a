package com.brivoza.mgmt.agent;

import com.brivoza.mgmt.PlatformBeans;
import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.targets.ccr.CCR;
import com.brivoza.mgmt.targets.log.ServerLogFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.management.Descriptor;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.modelmbean.ModelMBean;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.jmxmp.JMXMPConnector;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLNodeList;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.modeler.ManagedBean;
import org.w3c.dom.Node;

/**
* Default implementation of the agent.
*/
public final class E1Agent implements NotificationListener, MBeanRegistration {
  public static final long SCFAGENT_BUILD_NUMBER = 8984017L;

  public static final int MANAGEMENT_SERVER = 1;
  public static final int STANDALONE_AGENT = 2;
  public static final int EMBEDDED_AGENT = 4;
  private static final int UNKNOWN_AGENT = -1;
  private int agentType = UNKNOWN_AGENT;
  private final String version = "8.98.4";

  private static final Logger logger = Logger.getLogger(E1Agent.class.getName());
  private final String CONFIG_DIR = "config";
  private final String CONFIG_FILENAME = "agent.properties";
  private final String JDEHOME_PROPERTY = "jde.home";
  private final String TARGETS_DIR = "targets";
  private final String LOG_DIR = "logs";
  private final String COMPONENTS_DIR = "components";
  private File componentsDir = null;

  private String jdeHome = null;

  private static E1Agent theAgent = null;
  private String managementServerName = null;
  private int managementServerPort = 14501;
  private int managementServerHttpPort = -1;
  private String managementServerIP = null;
  private boolean managementServerUsingSSL = false;
  private String webConfigFile = null;
  private File configDir = null;
  private static boolean isShutDown = false;
  private ManagementServerDaemonThread clientDaemonThread = null;
  private ModelMBean modelMBean = null;

  private String targetType = null;

  private long startTime = 0L;

  //------------------------- ENCRYPTION ------------------------------
  // Triple-DES key (24 bytes); placeholder value.
  private static final byte[] rawkey = new byte[24];

  private static String platform = null;

  Properties agentConfigProperties = new Properties();
  private String hostName = null;
  private ObjectName objectName;
  private static String nodeId = null;
  private Hashtable logHash = new Hashtable();

  /**
  * Constructs the agent based on system properties
  * Agent is a singleton. See the getAgent method.
  */
  private E1Agent() throws Exception {
    theAgent = this;

    startTime = System.currentTimeMillis();

    getAgentType();

    // resolve the hostname
    getHostName();

    // Determine the JDE home
    File jdeHomePrs = null;
    String jdeHomePrsstr = System.getProperty(JDEHOME_PROPERTY);
    if (agentType != EMBEDDED_AGENT && jdeHomePrsstr == null) {
      throw new Exception("Unable to create E1Agent until the system property '" + JDEHOME_PROPERTY + "' is set.");
    }

    String instanceNameProperty = System.getProperty("jde.instance.name");
    String targetTypeProperty = System.getProperty("jde.targetType");
    if (targetTypeProperty != null) {
      setTargetType(targetTypeProperty);
    }

    if (jdeHomePrsstr != null) {
      jdeHomePrs = new File(jdeHomePrsstr);
    }

    if (jdeHomePrs != null && jdeHomePrs.exists() && jdeHomePrs.isDirectory()) {
      // allow the OS to determine the correct path
      jdeHome = jdeHomePrs.getCanonicalPath();

      logger.log(Level.FINE, "The JDE_HOME location used by this management console is '" + jdeHome + "'.");
    }

    if ((agentType == EMBEDDED_AGENT || agentType == MANAGEMENT_SERVER) && (instanceNameProperty == null || instanceNameProperty.length() == 0)) {
      // Without an instance name, embedded agents are named after the host
      // and the management console is always 'home'.
      if (agentType == EMBEDDED_AGENT) {
        System.setProperty("jde.instance.name", "unknown." + getHostName());
      } else {
        System.setProperty("jde.instance.name", "home");
      }
    } // end if instanceNameProperty is null;

    // Determine the location from which we'll read the agent properties
    if (jdeHomePrs != null && jdeHomePrs.exists() && jdeHomePrs.isDirectory()) {
      File aconfigFile = new File(jdeHomePrs.getAbsolutePath() + File.separatorChar + CONFIG_DIR + File.separatorChar + CONFIG_FILENAME);
      logger.log(Level.FINE, "Parsing the agent configuration stored in the file '" + aconfigFile.getAbsolutePath() + "'.");

      if (aconfigFile.exists()) {
        FileInputStream input = new FileInputStream(aconfigFile);
        try {
          agentConfigProperties.load(input);

          for (Enumeration setings = agentConfigProperties.elements(); setings.hasMoreElements();) {
            String propName = (String) setings.nextElement();

            logger.log(Level.FINE, "Using the configuration '" + propName + "' with value '" + agentConfigProperties.get(propName));
          }
        } finally {
          try {
            input.close();
          } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to close the file '" + aconfigFile.getAbsolutePath()
                        + "';  initialization will continue however the file may remain open.  This could prevent saving changes to the file at a later time.", e);
          }
        }
      } else {
        agentConfigProperties = new Properties();
      }
    }

    // If neccesary, determine the logging mechanism used
    if (agentType == STANDALONE_AGENT || agentType == MANAGEMENT_SERVER || "true".equals(agentConfigProperties.get("log.embedded.instances"))) {
      File logDir = new File(jdeHomePrs, LOG_DIR);

      if (logDir.exists() == false) {
        logDir.mkdirs();
      }

      try {
        // name the log file after the instance when one is known
        FileHandler fh = null;
        if (instanceNameProperty != null) {
          fh = new FileHandler(new File(logDir, instanceNameProperty + "_%g.log").getAbsolutePath(), 10 * 1024 * 1024, 10, false);
          logHash.put(instanceNameProperty, fh);
        } else {
          fh = new FileHandler(new File(logDir, "e1agent_%g.log").getAbsolutePath(), 10 * 1024 * 1024, 10, false);
          logHash.put("e1agent", fh);
        }

        fh.setFormatter(new SimpleFormatter());
        Logger.getLogger("com.brivoza.mgmt").addHandler(fh);
        fh.setLevel(java.util.logging.Level.ALL);
        Level lvl = Level.FINER;

        if (agentConfigProperties.get("log.level") != null) {
          lvl = Level.parse(agentConfigProperties.get("log.level").toString());
        }

        Logger.getLogger("com.brivoza.mgmt").setLevel(lvl);
        logger.log(Level.FINE, "Starting the management agent logging.");
      } catch (Throwable e) {
        // the logging is not operational.
        logger.log(Level.FINE, "Caught an exception while initializing the logging mechanism.", e);
        // If e contains an error message that could be helpful for a user.
        // system out it.
        System.out.print(e.getMessage());
      } // end catch
    } // end if STANDALONE_AGENT or MANAGEMENT_SERVER

    logger.log(Level.FINER, "Constructed the global management agent singleton.");
  }

  /**
  * Retrieves the global agent singleton.
  */
  public static E1Agent getAgent() {
    logger.log(Level.FINEST, "Obtaining the management agent singleton");

    synchronized (E1Agent.class) {
      try {
        if (theAgent == null) {
          E1Agent tempAgent = new E1Agent();
          theAgent = tempAgent.init();

          return theAgent;
        } // end if
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Could not instantiate the management agent.");

        return null;
      }
    }

    return theAgent;
  } // end getAgent

  /**
  * Gets the agent state.
  */
  public int getState() {
    return 1;
  }

  /**
  * Initializes the agent and starts an appropriate listener.
  */
  private E1Agent init() throws Exception {
    logger.log(Level.FINER, "Initializng the agent");

    try {
      logger.log(Level.FINER, "Initializing the management agent of type '" + this.getAgentType() + "'.");

      // initialize the agent configuration
      if (jdeHome != null) {
        String pathmsg = "Retrieving the management agent configuration in '" + jdeHome + File.separatorChar + CONFIG_DIR + "'.";
        logger.fine(pathmsg);

        configDir = new File(jdeHome, CONFIG_DIR);

        if (configDir == null || !configDir.exists()) {
          if (configDir.mkdir() == false) {
            throw new Exception("Unable to create configuration directory " + jdeHome + File.separatorChar + CONFIG_DIR);
          }
        }
      }

      // initialize the management server name/port
      if (agentType == EMBEDDED_AGENT) {
        managementServerName = System.getProperty("management.server.name");

        if (managementServerName == null) {
          managementServerName = System.getProperty("jde.management.server.name");
        } // end if

        try {
          managementServerPort = Integer.parseInt(System.getProperty("management.server.port"));
        } catch (Throwable e1) {
          try {
            managementServerPort = Integer.parseInt(System.getProperty("jde.management.server.port"));
          } catch (Throwable e2) {
            managementServerPort = -1;
          } // end catch
        } // end catch
      } // end if EMBEDDED_AGENT

      if (managementServerName == null || managementServerPort < 0) {
        try {
          File configFile = new File(configDir, CONFIG_FILENAME);

          // Verify that the properties file exists
          if (configFile.exists() == false && agentType == STANDALONE_AGENT) {
            String s = "Unable to initialize the management agent;  the properties file '" + configFile.getAbsolutePath() + "' does not exist.  This configuration file is necessary in order to communicate with the management console.";
            logger.log(Level.SEVERE, s);

            throw new Exception(s);
          } // end if

          if (configFile.exists() == false && agentType == MANAGEMENT_SERVER) {
            // create a new configuration file
            configFile.getParentFile().mkdirs();

            if (configFile.createNewFile() == false) {
              String s = "Unable to create the configuration file '" + configFile.getAbsolutePath() + "';  verify the user running the management console has appropriate privelages.";

              logger.log(Level.SEVERE, s);
              throw new Exception(s);
            } // end if
          } // end if

          // read the management server from the configuration
          if (agentType == MANAGEMENT_SERVER) {
            managementServerName = getHostName();
            this.agentConfigProperties.put("management.server.name", this.managementServerName);

            saveAgentConfiguration();
          } else {
            // parse the E1 configuration file for these values.
            managementServerName = agentConfigProperties.getProperty("management.server.name");
          }

          if (managementServerName == null || managementServerName.length() == 0) {
            String s = "Invalid configuration file '" + configFile.getAbsolutePath() + "';  the file does not contain an entry 'management.server.name' containing the management console machine name.";
            logger.log(Level.FINER, s);

            throw new Exception(s);
          } // end if

          String sPort = agentConfigProperties.getProperty("management.server.port");

          if (sPort != null && sPort.length() != 0) {
            try {
              managementServerPort = Integer.valueOf(sPort).intValue();
            } catch (Throwable e) {
              String s = "Invalid configuration file '" + configFile.getAbsolutePath() + "';  the file does not contain a valid integer entry 'management.server.port' containing the management console JMX listen port.";
              logger.log(Level.FINER, s);

              throw new Exception(s);
            } // end catch
          } // end if
          else {
            if (agentType == MANAGEMENT_SERVER){
              // store the default port in the configuration
              String managementServerPortAsString = Integer.toString(managementServerPort);
              agentConfigProperties.put("management.server.port", managementServerPortAsString);

              saveAgentConfiguration();
            }
            else {
              // We require a management server JMX port number.
              String s = "Invalid configuration file '" + configFile.getAbsolutePath() + "';  the file does not contain an entry 'management.server.port' containing the management console JMX listen port.";
              logger.log(Level.FINER, s);

              throw new Exception(s);
            } // end else
          } // end else

        } catch (Exception e) {
          logger.log(Level.SEVERE, "Unable to obtain the management server details from '" + configDir.getAbsolutePath() + File.separatorChar
                      + CONFIG_FILENAME + "'.  Verify the configuration file exists and has both the server name and port within.  This may be ignored if you are not managing this instance using the management framework.", e);
          managementServerName = null;
          managementServerPort = -1;
        } // end catch
      } // end if

      logger.log(Level.FINE, "The management server name:port  is '" + managementServerName + ":" + managementServerPort + "'.");

      if (agentType != MANAGEMENT_SERVER) {
        logger.log(Level.FINE, "This agent will use the management server '" + managementServerName + ":" + managementServerPort + ".");
      }

      // initialize the targets directory
      if (agentType == STANDALONE_AGENT || agentType == MANAGEMENT_SERVER) {
        File targets = new File(jdeHome + File.separatorChar + TARGETS_DIR);

        if (targets.exists() == false) {
          if (targets.mkdirs() == false) {
            throw new Exception("Unable to create targets directory " + jdeHome + File.separatorChar + TARGETS_DIR);
          }
        }

        logger.log(Level.FINER, "The targets directory will be '" + targets.getAbsolutePath() + "'.");
      }

      // initialize the components directory
      if (agentType == STANDALONE_AGENT || agentType == MANAGEMENT_SERVER) {
        componentsDir = new File(jdeHome + File.separatorChar + COMPONENTS_DIR);

        if (componentsDir.exists() == false) {
          if (componentsDir.mkdir() == false) {
            throw new Exception("Unable to create components directory " + jdeHome + File.separatorChar + COMPONENTS_DIR);
          }
        }

        logger.log(Level.FINER, "The components directory will be '" + componentsDir.getAbsolutePath() + "'.");
      }

      // create the server
      logger.log(Level.FINER, "Creating the management server");

      Server.getServer();

      logger.log(Level.FINE, "The server created is identified by '" + Server.serverExists());

      PlatformBeans.getInstance();

      // start the listener
      if (agentType == MANAGEMENT_SERVER && managementServerPort != -1) {
        Server.getServer().startListener(managementServerPort);
      } // end if

      if (agentType != MANAGEMENT_SERVER && managementServerName != null && managementServerPort > 0) {
        this.clientDaemonThread = new ManagementServerDaemonThread();

        Thread t = new Thread(clientDaemonThread);
        t.setPriority(3);
        t.setName("SCF-ManagementServerHeartbeat-Thread");

        if (getAgentType() == EMBEDDED_AGENT || getAgentType() == MANAGEMENT_SERVER) {
          t.setDaemon(true);
        }

        t.start();
      } // end if this is not the management console, and it knows its server name/port

      // Register the OCM mbean: always on the management console,
      // on standalone agents only when not on OS/400.
      if (System.getProperty("os.name").toLowerCase().indexOf("os/400") == -1 && agentType == STANDALONE_AGENT || agentType == MANAGEMENT_SERVER) {
        logger.fine("Registering the Oracle Configuration Manager");
        Server.getServer().getRegistry().registerComponent(new CCR(), "jde:targetType=ocm,instanceName=ocm", "ocm");
      } // end if

    } catch (Exception e) {
      if (agentType == EMBEDDED_AGENT) {
        logger.log(Level.FINE, "SCF management agent initialized successfully.  This product is not being managed through SCF.");
      } else {
        logger.log(Level.SEVERE, "Unable to initialize the management agent.  SCF management capability will be unavailable.", e);
      }
    } // end catch

    return this;
  } // end init

  /**
  * Run through the discovery mechanism and load any new log files.
  */
  public void reloadLogFiles() {
    if (getAgentType() == MANAGEMENT_SERVER || getAgentType() == STANDALONE_AGENT) {
      String agentId = "jdeAgent";
      File logDir = new File(jdeHome, LOG_DIR);
      logger.log(Level.FINE, "Discovering the log files exposed by the scf agent in path '" + logDir.getAbsolutePath() + "'.");

      ServerLogFile.discoverLogs(agentId, agentId, logDir.getAbsolutePath(), new FilenameFilter() {
        public boolean accept(File dir, String name) {
          // accept log, err and out files, and rotated logs other than lock files
          return name.toLowerCase().endsWith(".log") || name.toLowerCase().endsWith(".err") || name.toLowerCase().endsWith(".out") || (name.toLowerCase().indexOf(".log.") != -1) && name.toLowerCase().endsWith(".lck") == false;
        } // end accept
      }, false); // end ServerLogFile.discoverLogs(...)
    } // end if (getAgentType() == MANAGEMENT_SERVER || getAgentType() == STANDALONE_AGENT)
  } // end reloadLogFiles

  public void reloadJdelogPropertiesForInstance(String instanceName)
  {
    MBeanServerConnection[] targetMBeanConnections = getEmbeddedAgentConnections(instanceName);

    ObjectName targetObjectName = null;
    String objectNameString = "jde:" + "instanceName=" + instanceName + "," +
            "targetType=webserver,metricName=saw_log_manager,metricType=runtime";
    try
    {
      targetObjectName = new ObjectName(objectNameString);
    } catch (MalformedObjectNameException mone)
    {
      logger.warning("Attempted to create objectName using a malformed String in " +
              "reloadJdelogPropertiesForAllJVMsOfInstance.  Malformed String is '" +
              objectNameString + "'");
    } // end catch
    String operationName = "reloadJdelogProperties";
    Object[] params = new Object[0];
    String[] signature = new String[0];

    // no connections are available when the instance is not running
    if (targetMBeanConnections == null)
    {
      return;
    }

    for (int x = 0; x < targetMBeanConnections.length; x++)
    {
      try
      {
        targetMBeanConnections[x].invoke(targetObjectName, operationName, params, signature);
      } catch (java.lang.Exception e)
      {
        logger.log(Level.WARNING, "Encountered an exception triggering reload of jdelog.properties", e);
      } // end catch
    } // end for targetMBeanConnections

    return;
  } // end reloadJdelogPropertiesForInstance

  /**
  * Retrieve a set of MBeanServerConnections to ALL live embedded agents for the
  * given E1 instance name.
  * As there may be more than one connection for a given
  * instance, we return an array
  * @param instanceName - The name of the instance
  * @return An array of MBeanServerConnections to the embedded agents,
  * or null if not able to retrieve the connections.
  */
  public MBeanServerConnection[] getEmbeddedAgentConnections(String instanceName) {
    MBeanServer localMBeanServer = Server.getServer().getMBeanServer();

    if (instanceName == null) {
      throw new java.lang.NullPointerException("instanceName must not be null");
    }

    logger.log(Level.FINER, "Attempting to obtain a connection to the embedded instance named '" + instanceName + "'.");

    if ("home".equals(instanceName)) {
      // If we're managing the home, the local JMX server
      // is the one with the agent we'll need.
      return new MBeanServerConnection[] { localMBeanServer };
    }

    // Query the client connections of the embedded agents for
    // the given instance name.
    java.util.List someConnections = new ArrayList();

    try {
      for (ObjectName someAgentName : localMBeanServer.queryNames(ObjectName.getInstance("jde:targetType=client_connection,*"),
                  Query.and(Query.eq(Query.attr("instanceName"), Query.value(instanceName)),
                  Query.eq(Query.attr("agentType"), Query.value(EMBEDDED_AGENT))))) {
        someConnections.add(localMBeanServer.getAttribute(someAgentName, "mBeanServerConnection"));
      } // end for

      MBeanServerConnection[] connectionsArray = new MBeanServerConnection[someConnections.size()];
      connectionsArray = (MBeanServerConnection[]) someConnections.toArray(connectionsArray);

      return connectionsArray;
    } catch (Throwable t) {
      // if the embedded agent is not started, or the instance is not even running,
      // this will fail.
      logger.log(Level.FINE, "Unable to obtain the embedded agent MBeanServerConnection for instance '" + instanceName +
                  "'.  It may not be running or may not contain a management agent.", t);
    } // end catch

    return null;
  } // end getEmbeddedAgentConnections(String)

  /**
  * Returns the JDE home directory within which to operate this framework.
  */
  public String getJdeHome() {
    return jdeHome;
  }

  /**
  * Retrieves the host name for the server JVM.
  */
  public String getHostName() {
    if (hostName != null) {
      return hostName;
    } // end if hostName is set

    synchronized (E1Agent.class) {
      try {
        hostName = InetAddress.getLocalHost().getCanonicalHostName();
      } catch (UnknownHostException uhe) {
        // fall back to the plain host name
        try {
          hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhe2) {
          try {
            hostName = InetAddress.getLocalHost().getHostAddress();
          } catch (UnknownHostException uhe3) {
            // the management server falls back to localhost;
            // any other agent treats this as fatal.
            if (getAgentType() == MANAGEMENT_SERVER){
                return "localhost";
            }
            else{
                throw new NullPointerException("Unable to determine the host name.");
            }
          } // end catch
        } // end catch
      } // end try/catch
    } // end sync

    logger.log(Level.CONFIG, "Resolved the local host name to be '" + hostName + "'.");

    return hostName;
  } // end getHostName

  /**
  * Initiates the agent's connection to the management console.
  * This method does nothing if the agent is running within the
  * management console.
  * @throws MalformedURLException an invalid management server was specified.
  */
  public void connect() throws MalformedURLException {
    if (isManagementServer() == false) {
      logger.log(Level.FINE, "Creating the daemon thread used to establish a connection to the management console.");

      new Thread(new ManagementServerDaemonThread()).start();
    }
  }

  /**
  * Retrieves the directory within which target instances' descriptions are maintained.
  */
  public File getTargetsDirectory() {
    File targets = new File(jdeHome + File.separatorChar + TARGETS_DIR);

    if (targets.exists() && targets.isDirectory()) {
      return targets;
    } else {
      if (targets.mkdir()) {
        return targets;
      } else {
        return null;
      }
    }
  }

  /**
  * Retrieves the file used to store information concerning managed instances known to
  * this agent.
  */
  public File getTargetInstanceRepository() {
    File targets = getTargetsDirectory();

    if (targets == null) {
      return null;
    } // end if

    return new File(targets, "targets.xml");
  } // end getTargetInstanceRepository

  /**
  * Retrieves the version of this agent.
  */
  public String getVersion() {
    return version;
  }

  /**
  * Retrieves the directory within which components' descriptions are maintained.
  */
  public File getComponentsDir() {
    return componentsDir;
  }

  /**
  * Retrieves a boolean specifying whether this agent is the management server for
  * the managed targets.
  */
  public boolean isManagementServer() {
    return agentType == MANAGEMENT_SERVER;
  }

  /**
  * Retrieves a system property for operation by the management console.
  * @param systemPropertyName the name of the property (per #getProperty)
  */
  public String getSystemProperty(String systemPropertyName) {
    return System.getProperty(systemPropertyName);
  }

  /**
  * Retrieves an array of system properties for display to the end user,
  * each formatted as 'name = value'.
  */
  public String[] getSystemProperties() {
    Properties systemProperties = System.getProperties();

    String[] properties = new String[systemProperties.size()];

    int x = 0;

    for (Enumeration propNames = systemProperties.keys(); propNames.hasMoreElements();) {
      String propName = (String) propNames.nextElement();
      properties[x++] = propName + " = " + systemProperties.get(propName);
    }

    return properties;
  }

  /**
  * Retrieves the current system time, in milliseconds.
  */
  public long getCurrentTime() {
    return System.currentTimeMillis();
  }

  /**
  * Sets the management console machine name in the agent configuration.
  * Note that this does not change the connection the agent has with the management
  * server;  in order for this change to take effect it is necessary to stop and start
  * the management agent.
  * @param serverName the new management server machine name
  */
  public void setManagementServerName(String serverName) {
    if (serverName == null || serverName.length() == 0) {
      throw new java.lang.NullPointerException("Invalid name send to setManagementServerName()");
    }

    try {
      this.agentConfigProperties.setProperty("management.server.name", serverName);
      saveAgentConfiguration();
    } catch (java.io.IOException ioe) {
      logger.log(Level.WARNING, "Unable to change the management server name to '" + serverName +
                  "';  the current value '" + managementServerName + "' will still be used.");

      // ensure that our configured properties are retained
      agentConfigProperties.setProperty("management.server.name", managementServerName);
    }
  }

  /**
  * Retrieves the management console machine name.
  */
  public String getManagementServerName() {
    return managementServerName;
  }

  /**
  * Retrives the management server port for use with the JMXMP JMX Connector.
  */
  public int getManagementServerPort() {
    return managementServerPort;
  } // end getManagementServerPort

  /**
  * Sets the management server JMX port.
  */
  public void setManagementServerPort(int newManagementServerPort) throws SCFException {
    if (this.managementServerPort == newManagementServerPort) {
      return;
    } // end if new value is the same as the old value

    logger.log(Level.INFO, "Configuring the management console JMX port to value '" + newManagementServerPort + "' from value '" + this.managementServerPort);

    // Reconfigure the management server accordingly; save to
    // the properties
    try {
      // restart the listener on the new port
      if (agentType == MANAGEMENT_SERVER) {
        if (Server.getServer().isListening()) {
          Server.getServer().stopListener();
        } // end if mgmt server is running

        Server.getServer().startListener(newManagementServerPort);
      } // end if management server

      // store the new value
      this.agentConfigProperties.put("management.server.port", Integer.toString(newManagementServerPort));
      saveAgentConfiguration();

      this.managementServerPort = newManagementServerPort;
    } catch (IOException ioe) {
      // at this point, assume that the management console could not be
      // started on the given port
      String messagetext = "Unable to save the change in the management console JMX port from value '" + this.managementServerPort + "' to value " + newManagementServerPort + ";  the server could not be started.  Verify the port is not already in use.";

      logger.log(Level.WARNING, messagetext, ioe);
      throw new SCFException(0x68, messagetext, ioe);
    } finally {
      // keep the stored value in line with the current port
      this.agentConfigProperties.put("management.server.port", Integer.toString(managementServerPort));
    } // end catch
  } // end setManagementServerPort

  private String getOc4jConfigDir(){
      return getJdeHome() +
             File.separatorChar + "targets" +
             File.separatorChar + "oc4j" +
             File.separatorChar + "j2ee" +
             File.separatorChar + "home" +
             File.separatorChar + "config" +
             File.separatorChar;
  }

  private String getWebConfigFile(){
    // return cached copy generated on the first call
    if (webConfigFile != null){
      return webConfigFile;
    }

    String configDir = getOc4jConfigDir();
    String serverXmlPath = configDir + "server.xml";
    String xpath = "/application-server/web-site";
    XMLNodeList nodes = E1AgentUtils.extractMultipleXMLNodes(serverXmlPath,xpath,null);
    int index = 0;

    // Multiple web-sites to choose from.
    // find the default web-site (amongst a few).
    if ((nodes != null) && (nodes.getLength() > 0)){
      if (nodes.getLength() > 1) {
        for (int i=0; i<nodes.getLength(); i++){
          XMLNode node =  (XMLNode)nodes.item(i);
          Node defaa = node.getAttributes().getNamedItem("default");
          if ((defaa != null) && ((defaa.getNodeValue()).equalsIgnoreCase("true") == true)){
            index = i;
            break;
          }
        }
      }

      // one or more web-sites, and either of the above found the default or
      // or supplied the first.
      Node pathAttr = ((XMLNode)nodes.item(index)).getAttributes().getNamedItem("path");
      if (pathAttr != null){
        String rpath = pathAttr.getNodeValue();
        if (rpath != null){
          // the path is stored with '/' for OC4J.
          // replace the forward slash with the path separator.
          rpath = rpath.replace('/',File.separatorChar);
          webConfigFile = configDir + rpath;
          return webConfigFile;
        }
      }
    }

    // Fall back to the default web site file if no site path is found.
    webConfigFile = configDir + "default-web-site.xml";
    logger.log(Level.WARNING, "Was not able to determine appropriate webconfigfile for SM from " + serverXmlPath +
    ".  Using default value of " + webConfigFile + ".");

    return webConfigFile;
  } // end getWebConfigFile

  /**
  * Stores the HTTP port of the management server.
  * The stored value is not used on the management console itself.
  *
  * @param newManagementServerHttpPort the new value.
  */
  public void setManagementServerHttpPort(int newManagementServerHttpPort) {

    this.managementServerHttpPort = newManagementServerHttpPort;

    return;
  }

  /**
  * Retrieves the HTTP port of the management server.
  * On the management console itself it is looked up in the web site
  * configuration.
  */
  public int getManagementServerHttpPort() {
    // When called on management console, do the lookup.
    if (getAgentType() != MANAGEMENT_SERVER) {
      return managementServerHttpPort;
    }

    // Get the value from the web site configuration directly
    return lookupManagementServerHttpPort();
  } // end getManagementServerHttpPort

  /**
  * Always reads the web site configuration to obtain the http port.
  *
  * A null value will NOT be sent in the event of failure.
  * -1 will be returned instead.
  */
  public int lookupManagementServerHttpPort() {
    // this method is only valid for the management console.

    if (this.getAgentType() != MANAGEMENT_SERVER) {
      logger.warning("lookupManagementServerHttpPort() called on a non-management agent.\n");
      return -1;
    } // end if not called on management agent

    String fname = getWebConfigFile();
    String xpath = "/web-site/@port";
    logger.info("Looking up management server's http port at xpath '" + xpath + "' in file '" + fname + "'.");

    try {
      String portStr = (String) E1AgentUtils.extractXMLValue(fname, xpath, "java.lang.String", null);

      if (portStr == null) {
        logger.warning("Obtained null for the String portStr when trying to read management server's http port from '" + fname + "' using xpath '" + xpath + "'.");
      }

      return Integer.parseInt(portStr);
    } catch (Exception e) {
      logger.warning("Caught exception while trying to obtain management server's http port:  " + e.getMessage());

      return -1;
    }
  } // end lookupManagementServerHttpPort


  /**
  * Retrieves the IP address of the management server, or its host name if
  * it cannot be resolved; an empty value yields null.
  * The result is cached after the first call.
  */
  public String getManagementServerIP() {

    // cache the resolution for the next invocation
    if (managementServerIP != null){
      return managementServerIP;
    }

    managementServerIP = getManagementServerName();

    try{
      managementServerIP = java.net.InetAddress.getByName(managementServerIP).getHostAddress();
    } catch (java.net.UnknownHostException uhe){
      // keep the host name
      logger.warning("Could not resolve management server's http hostname (" + managementServerIP + ") to an IP address (unknown host).  Storing hostname instead of IP.  [" + uhe.getMessage() + "]");
    } catch (java.lang.SecurityException se){
      logger.warning("Could not resolve management server's http hostname (" + managementServerIP + ") to an IP address (security exception).  Storing hostname instead of IP.  [" + se.getMessage() + "]");
    } // end catches

    if (managementServerIP.equals("")){
      managementServerIP = null;
    }

    return managementServerIP;
  } // end getManagementServerIP

  /**
  * Stores the http/https choice for the management server.
  *
  * @param usingssl the new value.
  */
  public void setManagementServerUsingSSL(boolean usingssl) {

    this.managementServerUsingSSL = usingssl;

    return;
  }

  /**
  * Retrieves whether the management server uses https.
  * On the management console itself this is always looked up in the web site
  * configuration; other agents use the stored value.
  */
  public boolean isManagementServerUsingSSL() {
    // When called on management console, do lookups directly
    if (getAgentType() != MANAGEMENT_SERVER) {
      return managementServerUsingSSL;
    }

    return lookupManagementServerUsingSSL();
  }


  public boolean getManagementServerUsingSSL() {
    return isManagementServerUsingSSL();
  }

  /**
  * Looks up whether the management server web site is secure, reading the
  * web site configuration at the moment of the request.
  */
  public boolean lookupManagementServerUsingSSL() {
    // only valid for the management console.

    if (this.getAgentType() != MANAGEMENT_SERVER) {
      logger.warning("lookupManagementServerUsingSSL() called on a non-management agent.\n");
      return false;
    } // end if not called on management agent

    String fname = getWebConfigFile();
    String xpath = "/web-site/@secure";
    logger.info("Looking up whether management server is using ssl/https at xpath '" + xpath + "' in file '" + fname + "'.");

    boolean usingssl = false;

    try {
      String secureStr = (String) E1AgentUtils.extractXMLValue(fname, xpath, "java.lang.String", null);

      if (secureStr != null) {
        if (secureStr.compareToIgnoreCase("true") == 0) {
          usingssl = true;
        }
      } // end if not null
    } catch (Exception e) {
      logger.warning("Caught exception while trying to determine whether management server is using ssl/https:  " + e.getMessage());
      return false;
    } // end catch

    return usingssl;
  } // end lookupManagementServerUsingSSL


  /**
  * Retrieves the management console URL for the current instance,
  * or null if the address, http port or instance name is unknown.
  */
  public String getManagementServerURL() {

    String serverIP = getManagementServerIP();
    int serverPort = getManagementServerHttpPort();
    String instanceName = getInstanceName();
    String protocolName = "http";
    String mgmtServerURL = "";

    if (serverIP != null && serverPort != -1 && instanceName != null) {
      if (isManagementServerUsingSSL()) {
        protocolName = "https";
      }

      mgmtServerURL = protocolName + "://" + serverIP + ":" + serverPort + "/manage/target?" + "instanceName=" + instanceName +
                      "&targetType=webserver";

      return mgmtServerURL;
    }

    // debug the cause of the unresolvable URL.
    if (serverIP == null) {
      logger.warning("getManagementServerURL cannot determine URL - hostname for management server is unknown.");
    }

    if (serverPort == -1) {
      logger.warning("getManagementServerURL cannot determine URL - http port for management server is unknown.");
    }

    if (instanceName == null) {
      logger.warning("getManagementServerURL cannot determine URL - instanceName is unknown.");
    }

    return null;
  } // end getManagementServerURL

  /**
  * Retrieves the logs directory.
  */
  public String getLogsDirectory() {
    File logsDir = new File(getJdeHome(), LOG_DIR);

    if (logsDir.isDirectory() || logsDir.mkdirs()) {
      return logsDir.getAbsolutePath();
    } // end if

    return null;
  }

  /**
  * Determines if the supplied file exists.
  * @param path the fully qualfied path to the file.
  * @returns true if the file exists; false if the it does not exist or is not a file.
  */
  public boolean fileExists(String path) {
    try {
      File file = new File(path);
      return file.exists() && file.isDirectory() == false;
    } catch (Throwable t) { /* do nothing */

    } // end try/catch

    return false;
  } // end fileExists

  /**
  * Determines if the supplied directory exists.
  * @param path the fully qualfied path to the file.
  * @returns true if the directory exists; false if the it does not exist or is
  * not a directory.
  */
  public boolean directoryExists(String path) {
    if (path == null) {
      throw new NullPointerException("Invalid directory passed to directoryExists()");
    } // end if

    try {
      File file = new File(path);
      return file.exists() && file.isDirectory();
    } catch (Throwable t) { /* do nothing */

    } // end try/catch

    return false;
  } // end directoryExists

  /**
  * Retrieves the instance name - used when this agent is operating as a target.
  * Retrieves 'home' on the management console.
  */
  public String getInstanceName() {
    switch (agentType) {
    case (MANAGEMENT_SERVER):
      {
        return "home";
      } // end case management server

    case (EMBEDDED_AGENT):
      {
        return System.getProperty("jde.instance.name");
      } // end case embedded agent
    } // end switch agentType

    return null;
  } // end getInstanceName

  /**
  * Retrieves the configuration directory - used when this agent is operating
  * as a target to store configuration details.
  */
  public File getConfigDir() {
    return configDir;
  } // end getConfigDir

  /**
  * Retrieves the port the server listens on.
  */
  public int getListenPort() {
    return Server.getServer().getListenPort();
  } // end getListenPort

  /**
  * Retrieves the Java heap size in use in the server VM.
  */
  public long getJavaHeapSize() {
    return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
  } // end getJavaHeapSize

  public long getJavaTotalMemory(){
    return Runtime.getRuntime().totalMemory();
  }

  public long getJavaFreeMemory(){
    return Runtime.getRuntime().freeMemory();
  }

  public long getJavaMaxMemory(){
    return Runtime.getRuntime().maxMemory();
  }

  /**
  * Returns the file with the given name in the given directory.
  * @param directory String
  * @param fileName String
  * @return Object
  */
  public Object getPersistenceLocation(String directory, String fileName) {
    return new File(directory, fileName);
  } // end getPersistenceLocation(String, String)

  public void handleNotification(Notification notif, Object handback) {
    System.out.println("E1Agent received notification '" + notif.getType() + "'.");

    try {
      if (modelMBean != null) {
        modelMBean.sendNotification(notif);
      } // end if my managedBean is set
    } catch (Throwable t) {
      logger.log(Level.WARNING, "Failed to send notification '" + notif.getType() + "' to the modelMBean implementation.", t);
    } // end catch
  } // end handleNotification

  public void setTargetType(String targetType) {
    this.targetType = targetType;
  } // end setTargetType

  public String getTargetType() {
    if (getAgentType() == E1Agent.MANAGEMENT_SERVER) {
      return "mgmtconsole";
    } // end if

    return targetType;
  } // end getTargetType

  /**
  * Indentifies what type of agent this is: the management server,
  * a standalone agent or an embedded agent.
  */
  public int getAgentType() {
    if (agentType != E1Agent.UNKNOWN_AGENT) {
      return agentType;
    } // end if

    if ("true".equals(System.getProperty("jde.agent.standalone", "false"))) {
      agentType = STANDALONE_AGENT;
    } else {
      try {
        // the servlet is present if running the management console
        Class.forName("com.brivoza.mgmt.web.BaseServlet");
        agentType = MANAGEMENT_SERVER;
      } catch (Throwable t) {
        // otherwise, we must be running embedded
        agentType = EMBEDDED_AGENT;
      } // end catch
    } // end else

    logger.log(Level.CONFIG, "Resolved the agent type to '" + agentType + "'.");

    return agentType;
  } // end agentType (property)

  /**
  * Retrieves a connection to the MBeanServerConnection; on the management server returns
  * a direct connection.
  */
  public MBeanServerConnection getManagementServerConnection() {
    if (this.agentType == MANAGEMENT_SERVER) {
      return Server.getServer().getMBeanServer();
    } // end if

    if (this.clientDaemonThread == null) {
      return null;
    } // end if client thread is not running

    return this.clientDaemonThread.getMBeanServerConnection();
  } // end getManagementServerConnection

  public static String[] getCreateManagedBeanSignature() {
    return new String[] { "java.lang.String", "java.lang.String", "[Ljava.lang.Object;", "[Ljava.lang.String;" };
  } // end getCreateMBeanSignature()

  /**
  * Creates and registers a managed bean of the given registry type, and
  * listens to its notifications if it broadcasts any.
  */
  public String createManagedBean(String beanType, String objectName, Object[] parameters, String[] parameterTypes)
  throws Exception {
    if (beanType == null || objectName == null) {
      return null;
    }

    ManagedBean managedBean = Server.getServer().getRegistry().findManagedBean(beanType);

    if (managedBean == null) {
      throw new Exception("The specified managed bean type '" + beanType + "' was not found in the registry.");
    } // end if no managedBean

    // Load the managed bean class through the MBeanServer's class loaders,
    // falling back to this class loader.
    Class klazz = null;

    try {
      klazz = Server.getServer().getMBeanServer().getClassLoaderRepository().loadClass(managedBean.getType());
    } catch (ClassNotFoundException cnfe) {
      klazz = Class.forName(managedBean.getType());
    } // end catch

    // create the specified MBean using the parameter information
    Class params[] = new Class[parameterTypes.length];

    for (int j = 0; j < parameterTypes.length; j++) {
      params[j] = E1AgentUtils.getPrimitiveClass(parameterTypes[j]) != null ? E1AgentUtils.getPrimitiveClass(parameterTypes[j]) :
                  Class.forName(parameterTypes[j]);
    } // end for parameters

    // instantiate the object with the supplied parameters.
    Object objBean = klazz.getConstructor(params).newInstance(parameters);

    objectName = Server.getServer().registerComponent(objBean, ObjectName.getInstance(objectName), beanType).getObjectName().toString(); // ensure we have proper case, etc...

    if (objBean instanceof NotificationBroadcaster) {
      try {
        Server.getServer().getMBeanServer().addNotificationListener(ObjectName.getInstance(objectName), this, null, objBean);
      } catch (Throwable t) {
        logger.log(Level.WARNING, "Failed to add a notification listener for the  MBean with name '" + objectName + "', notifications not be handled.", t);
      }
    } // end if the managedBean supports notifications

    return objectName;
  } // end createManagedBean

  /**
  * Returns the name under which this agent is registered.
  */
  public ObjectName getObjectName() {
    return objectName;
  } // end getObjectName

  /* *******************************************************************
  / On MBeanRegistration interface
  / ******************************************************************* */
  public void postDeregister() {
    objectName = null;
  } // end postDeregister

  public void postRegister(Boolean registrationDone) {
  } // end postRegister

  public void preDeregister() {
  } // end preDeregister

  public ObjectName preRegister(MBeanServer server, ObjectName objectName) {
    this.objectName = objectName;
    return objectName;
  } // end preRegister

  public synchronized void shutdown() {
    isShutDown = true;
    if (Server.serverExists()) {
      try {
        Server.getServer().shutdown();
      } catch (Throwable t) {
        logger.log(Level.WARNING, "Caught an unexpected exception while shutting down the server, this can be ignored.", t);
        theAgent = null;
      } // end catch
    } // end if the server has been created
  } // end shutdown

  public void setModelMBean(ModelMBean managedBean) {
    this.modelMBean = managedBean;
  } // end setModelMBean

  /**
  * Retrieves the time in milliseconds at which this SCF agent within the
  * current JVM process was started.
  * @return a Java long time in milliseconds after the epoch.  The epoch is
  * January 1, Universal Coordinated Time, 1970.
  */
  public long getStartTime() {
    return this.startTime;
  } // end getStartTime

  /**
  * Retrieves the management agent's build number.
  */
  public long getAgentBuildNumber() {
    return SCFAGENT_BUILD_NUMBER;
  } // end getAgentBuildNumber

  /**
  * Shuts down this agent and exits the JVM.
  * @param buildnumber the build number of the update (not used).
  */
  public synchronized void updateAgent(long buildnumber) {
    shutdown();

    // exit the current JVM
    Runtime.getRuntime().exit(32);
  } // end updateAgent

  public String getDescriptorFieldValueForObject(ObjectName targetObjName, String attrName, String fieldName) {
    try {
      MBeanInfo info = Server.getServer().getMBeanServer().getMBeanInfo(targetObjName);

      // Return nothing if the managed bean is not a model mbean
      if (info == null || !(info instanceof ModelMBeanInfo)) {
        return null;
      } // end if

      ModelMBeanInfo mBeanInfo = (ModelMBeanInfo) info;
      Descriptor desc = null;

      if (attrName != null) {
        // get the attribute info
        ModelMBeanAttributeInfo[] attrInfos = (ModelMBeanAttributeInfo[]) mBeanInfo.getAttributes();

        if (attrInfos == null || attrInfos.length == 0) {
          return null;
        } // end if an attribute cannot be found

        for (int x = 0; x < attrInfos.length; x++) {
          if (attrName.equals(attrInfos[x].getName())) {
            desc = attrInfos[x].getDescriptor();
            break;
          } // end if the attribute has been found
        } // end for all attributes
      } else {
        // get the metadata for this mbean itself
        desc = mBeanInfo.getMBeanDescriptor();
      } // end else the description is required for the managed bean object itself

      if (desc != null) {
        if (desc.getFieldValue(fieldName) == null) {
          return null;
        } // end if not found

        // return the field's value
        return desc.getFieldValue(fieldName).toString();
      } // end if a descriptor was found
    } catch (Throwable t) {
      // do nothing
    } // end try/catch

    return null;
  } // end getDescriptorFieldValueForObject

  public void stopAgent() {
    if (this.agentType != STANDALONE_AGENT) {
      throw new IllegalStateException("Only standalone agents (the management agents within a managed home) may be remotely stopped.");
    } // end if not standalone agent

    logger.log(Level.FINE, "Initiating the shutdown of the management agent.");
    shutdown();
    System.exit(1);
  } // end stopAgent

  public void restartAgent() throws Exception {
    if (this.agentType != STANDALONE_AGENT) {
      throw new IllegalStateException("Only standalone agents (the management agents within a managed home) may be remotely stopped.");
    } // end if not standalone agent

    String scriptName = null;
    File agentRestartScript = null;
    String agentPlatform = getPlatform();

    if (agentPlatform.equals("windows")) {
      scriptName = "restartAgent.bat";
    } else if (agentPlatform.equals("linux") || agentPlatform.equals("solaris") || agentPlatform.equals("hpia64") || agentPlatform.equals("aix") || agentPlatform.equals("hpux")) {
      scriptName = "remoteRestart";
    } else {
      scriptName = "restartAgent";
    }

    File binDir = new File(jdeHome, "bin");
    agentRestartScript = new File(binDir, scriptName);

    logger.log(Level.FINE, "Initiating the restart of the management agent using script '" + agentRestartScript.getAbsolutePath() + "'.");

    try {
      if ("windows".equals(this.getPlatform())) {
        // wait for the batch file to complete
        Runtime.getRuntime().exec(new String[] { agentRestartScript.getAbsolutePath() }, null, binDir).waitFor();
      } // end if windows
      else {
        // just kick off the script
        Runtime.getRuntime().exec(new String(agentRestartScript.getAbsolutePath()), null, binDir);
      } // end else not windows
    } catch (Exception e) {
      String errorMessage = "Uanble to invoke the script '" + agentRestartScript.getAbsolutePath() + "';  the agent needs to be manually restarted: " + e.getLocalizedMessage();
      logger.log(Level.WARNING, errorMessage);
      throw new Exception(errorMessage, e);
    }
  } // end restartAgent

  /**
  * Updates the local standalone management agent from some external source.
  * @param downloadUrl a URL which responds successfully to an HTTP GET (eg
  * jar file or similar).
  * Downloads the source to $JDE_HOME/lib/_staging/agentUpdate.jar,
  * deleting the previous file if present, then restarts the agent.
  */
  public void updateAgent(String downloadUrl) throws Exception {
    if (this.agentType != STANDALONE_AGENT) {
      throw new IllegalStateException("Only standalone agents (the management agents within a managed home) may be remotely updated.");
    } // end if not standalone agent

    FileOutputStream fos = null;
    InputStream in = null;
    HttpClient hok = null;
    GetMethod getMethod = null;
    logger.log(Level.FINE, "Updating the management agent using the source '" + downloadUrl + "'.");

    if (downloadUrl == null || downloadUrl.length() == 0) {
      logger.warning("Unable to download agent update:  invalid URL specified");
      throw new IOException("Invalid download url specified to updateAgent");
    }

    try {
      hok = new HttpClient();
      getMethod = new GetMethod(downloadUrl);
      int status = hok.executeMethod(getMethod);
      if (status != HttpStatus.SC_OK) {
        throw new IOException("Unable to download the agent update from '" + downloadUrl + "';  the server returned status " + status + ".");
      } // end if download failed

      File stagingDirectory = new File(jdeHome + File.separatorChar + "lib" + File.separatorChar + "_staging");

      if (!stagingDirectory.exists() && !stagingDirectory.mkdirs()) {
        String messagetext = "Unable to create the agent update staging location '" + stagingDirectory.getAbsolutePath() + "', the agent will not be updated.";
        logger.log(Level.WARNING, messagetext);
        throw new IOException(messagetext);
      } // end if
      File downloadFile = new File(stagingDirectory, "agentUpdate.jar");
      if (downloadFile.exists()) // previous failed attempt
      {
        if (downloadFile.delete() == false) {
          String messagetext = "Unable to delete the existing agent file '" + downloadFile.getAbsolutePath() + "', the agent will not be updated.";
          logger.log(Level.WARNING, messagetext);
          throw new IOException(messagetext);
        } // end if
      } // end if
      if (downloadFile.createNewFile() == false) {
        String errstr = "Unable to create the agent update staging file file '" + downloadFile.getAbsolutePath() + "', the agent will not be updated.";
        logger.log(Level.WARNING, errstr);
        throw new IOException(errstr);
      } // end if

      in = getMethod.getResponseBodyAsStream();
      fos = new FileOutputStream(downloadFile);

      int byteCount = E1AgentUtils.copy(in, fos);
      fos.close();

      logger.fine("Successfully downloaded the agent update file of size " + byteCount + " bytes to file " + downloadFile.getAbsolutePath() + " from " + downloadUrl
      + ", initiating the restart of the standalone agent.");

      restartAgent();
    } // end try
    catch (IOException ioe) {
      logger.log(Level.WARNING, "Caught an unexpected exception while updating the management agent, the agent will not be updated.", ioe);

      throw ioe;
    } // end catch
    finally {

      try {
        fos.close();
      } // end try to ensure output file is closed
      catch (Throwable fosct) {
      } // end catch

      try {
        in.close();
      } // end try to ensure input stream closed.
      catch (Throwable inct) {
      } // end catch

      if (getMethod != null) {
        getMethod.releaseConnection();
      } // end release the httpclient http connection pool
    } // end finally
  } // end updateAgent

  /**
  * Retrieves the type of platform on which this agent runs.
  */
  public String getPlatform() {
    if (platform == null) {
      synchronized (this) {
        String osName = System.getProperty("os.name").toLowerCase();

        logger.log(Level.FINER, "Determining the platform for os.name '" + osName + "'.");

        if (osName.indexOf("windows") != -1) {
          platform = "windows";
        } else if (osName.indexOf("linux") != -1) {
          platform = "linux";
        } else if (osName.indexOf("sunos") != -1) {
          platform = "solaris";
        } else if (osName.indexOf("hp-ux") != -1) {
          // Determine whether this is Itanium HP-UX.
          if (System.getProperty("os.arch").toLowerCase().indexOf("ia64") != -1) {
            platform = "hpia64";
          } else {
            platform = "hpux";
          }
        } else if (osName.indexOf("aix") != -1) {
          platform = "aix";
        } else if (osName.indexOf("os/400") != -1) {
          platform = "os400";
        } else {
          logger.log(Level.WARNING, "Unable to determine the current platform for os.name '" + osName + "', platform specific default values will be unavailable.");
          platform = "undefined";
        }
      } // end sync

      logger.log(Level.CONFIG, "The current platform is {0}", platform);
    } // end if platform not determined

    return platform;
  } // end getPlatform

  //------------------------- ENCRYPTION ------------------------------

  public static void encrypt(InputStream in, OutputStream out) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IOException, InvalidKeySpecException {
    Cipher dCipher = Cipher.getInstance("DESede");

    // Build the key

    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
    SecretKey key = keyFactory.generateSecret(new DESedeKeySpec(rawkey));

    dCipher.init(Cipher.ENCRYPT_MODE, key);

    // Bytes written to out will be encrypted

    CipherOutputStream cipherOut = new CipherOutputStream(out, dCipher);

    E1AgentUtils.copy(in, cipherOut);

    // Closing the stream without flushing
    // the cipher may cause the last block to
    // not be written.

    cipherOut.flush();
    cipherOut.close();
  }

  public static void decrypt(InputStream in, OutputStream out) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IOException, InvalidKeySpecException {
    Cipher dCipher = Cipher.getInstance("DESede");

    // Build the key
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
    SecretKey key = keyFactory.generateSecret(new DESedeKeySpec(rawkey));

    dCipher.init(Cipher.DECRYPT_MODE, key);

    // Bytes written to out will be decrypted
    CipherOutputStream cipherOut = new CipherOutputStream(out, dCipher);

    E1AgentUtils.copy(in, cipherOut);

    // Closing the stream without flushing
    // the cipher may cause the last block to
    // not be written.
    cipherOut.flush();
    cipherOut.close();
  }

  public static CipherInputStream decrypt(InputStream in) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException {
    Cipher dCipher = Cipher.getInstance("DESede");

    // Build the key
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
    SecretKey key = keyFactory.generateSecret(new DESedeKeySpec(rawkey));

    dCipher.init(Cipher.DECRYPT_MODE, key);

    CipherInputStream cipherIn = new CipherInputStream(in, dCipher);

    return cipherIn;
  }

  public static CipherOutputStream encrypt(OutputStream out) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException {
    Cipher dCipher = Cipher.getInstance("DESede");

    // Build the key

    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
    SecretKey key = keyFactory.generateSecret(new DESedeKeySpec(rawkey));

    dCipher.init(Cipher.ENCRYPT_MODE, key);

    CipherOutputStream cipherOut = new CipherOutputStream(out, dCipher);

    return cipherOut;
  }

  public static byte[] encrypt(byte[] buf) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IOException, InvalidKeySpecException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    encrypt(new ByteArrayInputStream(buf), out);

    return out.toByteArray();
  }

  public static byte[] decrypt(byte[] buf) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IOException, InvalidKeySpecException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    decrypt(new ByteArrayInputStream(buf), out);

    return out.toByteArray();
  }

  public static String decrypt(String codedtxt) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IOException, InvalidKeySpecException {
    byte[] dec64 = Base64.decodeBase64(codedtxt.getBytes());

    return new String(decrypt(dec64));
  }

  public static String encrypt(String codedtxt) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IOException, InvalidKeySpecException {
    return new String(Base64.encodeBase64(encrypt(codedtxt.getBytes())));
  }

  // Write the property list (key and element pairs) to the configuration file.
  void saveAgentConfiguration() throws IOException {
    File targetFile = new File(configDir, CONFIG_FILENAME);
    FileOutputStream output = null;

    logger.log(Level.FINE, "Saving the agent configuration file '" + targetFile.getAbsolutePath() + "' using the following values:");

    for (Enumeration settingsIt = this.agentConfigProperties.elements(); settingsIt.hasMoreElements();) {
      Object someSetting = settingsIt.nextElement();

      logger.log(Level.FINE, "... configuration value '" + someSetting.toString() + "' with value '" + agentConfigProperties.get(someSetting));
    } // end for someSetting

    try {
      output = new FileOutputStream(targetFile);
      agentConfigProperties.store(output, null);
    } catch (Exception e) {
      String messageText = "Failed to save the agent configuration to file '" + targetFile.getAbsolutePath() + "';  changes made to the configuration will not be saved.";
      logger.log(Level.WARNING, messageText, e);
      throw new IOException(messageText);
    } // end catch
    finally {
      if (output != null) {
        try {
          output.close();
        } // end try to close the file output stream.
        catch (Throwable t) {
          logger.log(Level.WARNING, "Unable to close the file output stream created for configuration file '" + targetFile.getAbsolutePath() + "';  the file may remain open and prevent future configuration changes from being saved.");
        } // end catch
      } // end if output was created
    } // end finally
  } // end saveAgentConfiguration

  public static String getNodeId() {
    if (nodeId != null) {
      return nodeId;
    } // end if

    if (null != System.getProperty("oracle.home")) {
      if (System.getProperty("OPMN", "false").equals("true")) {
        nodeId = System.getProperty("oracle.ons.indexid");
      } else {
        nodeId = "standalone";
      }
    } // end jvm is OC4J or OPMN

    else if (System.getProperty("was.home") != null) {
      nodeId = System.getProperty("cloneId");

      if (nodeId == null) {
        nodeId = "singleton";
      } // end if
    } // end if WAS process

    else if (System.getProperty("weblogic.Name") != null) {
      nodeId = System.getProperty("cloneId");

      if (nodeId == null) {
        nodeId = "singleton";
      } // end if
    } // end if WebLogic process

    if (nodeId != null) {
      logger.log(Level.FINEST, "NodeId set to: '" + nodeId + "'");
    }

    return nodeId;
  } // end getNodeId

  public void createDebugLog(String muid, String logLevel) {
    File logDir = new File(jdeHome, LOG_DIR);

    if (!logDir.exists()) {
      logDir.mkdirs();
    }
    try {
      FileHandler fh = new FileHandler(new File(logDir, muid + "_%g.log").getAbsolutePath(), 10 * 1024 * 1024, 10, false);

      fh.setFormatter(new SimpleFormatter());
      Logger.getLogger("com.brivoza.mgmt").addHandler(fh);
      Logger.getLogger("com.brivoza.mgmt").setLevel(Level.parse(logLevel));

      logHash.put(muid, fh);
    } catch (IOException ioe) {
    } // end catch
  } // end createDebugLog

  public void removeDebugLog(String muid) {

    FileHandler fh = (FileHandler) logHash.get(muid);

    if (fh != null) {
      Logger.getLogger("com.brivoza.mgmt").removeHandler(fh);
      fh.close();
    } // end if the Filehandler was found
  } // end removeDebugLog

  public String getLogLevel() {
    return Logger.getLogger("com.brivoza.mgmt").getLevel().toString();
  } // end getLogLevel

  public void setLogLevel(String logLevel) {
    Level level = null;

    try {
      level = Level.parse(logLevel);
    } catch (IllegalArgumentException iae) {
      logger.log(Level.WARNING, "An invalid log level {0} was passed to the set log level.  The log level will not be changed.", logLevel);
      return;
    } // end catch

    // change the properties on disk
    this.agentConfigProperties.setProperty("log.level", level.toString());

    Logger.getLogger("com.brivoza.mgmt").setLevel(level);

    try {
      saveAgentConfiguration();
    } catch (IOException ioe) {
      // do nothing
    } // end catch
  } // end setLogLevel

  public boolean getMBeanBrowserEnabled() {
    return "true".equals( this.agentConfigProperties.get("mbeanbrowser.enabled"));
  } // end getMBeanBrowserEnabled

  /**
  * Retrieves the agent configuration property with the name given.
  */
  public String getAgentProperty(String settingName) {
    return agentConfigProperties.getProperty(settingName);
  } // end getAgentProperty

  //-------------------------- Connection Daemon Thread -----------------------//
  private final class ManagementServerDaemonThread implements Runnable, NotificationListener {
    private final int SLEEP_INTERVAL = 30000;
    private final int SLEEP_STEP = 5000;
    private int lastSleepInterval = 0;

    private JMXConnector jmxc = null;
    private JMXServiceURL serviceUrl = null;

    public ManagementServerDaemonThread() throws MalformedURLException {

      if (agentType == MANAGEMENT_SERVER) {
        throw new IllegalStateException("The management server daemon thread should not run within the management server.");
      } // end if management server

      // Construct the URL for the connection here
      serviceUrl = new JMXServiceURL("jmxmp", getManagementServerName(), getManagementServerPort());
    } // end constructor

    public MBeanServerConnection getMBeanServerConnection() {
      if (this.jmxc == null) {
        return null;
      } // end if jmxc not available

      try {
        return this.jmxc.getMBeanServerConnection();
      } catch (Throwable t) {
        // Caught something that suggests we're not connected to the server.
        // release the connection so the daemon thread reconnects.
        try {
          jmxc.removeConnectionNotificationListener(this);
        } catch (ListenerNotFoundException lnfe) {
          // do nothing
        } // end try/catch

        try {
          jmxc.close();
        } // end try to close jmxc
        catch (IOException ie) {
          // do nothing
        } // end catch

        jmxc = null;
        return null;
      } // end catch
    } // end getMBeanServerConnection

    public int getNextSleepInterval() {
      if (lastSleepInterval + SLEEP_STEP >= SLEEP_INTERVAL) {
        lastSleepInterval = SLEEP_INTERVAL;
        return SLEEP_INTERVAL;
      }

      lastSleepInterval += SLEEP_STEP;

      return lastSleepInterval;
    } // end getNextSleepInterval

    public void run() {

      while (isShutDown == false) {
        try {
          // create the MBeanServerConnection;  block until successful
          if (getAgentType() != MANAGEMENT_SERVER && jmxc == null) {
            while (isShutDown == false) {
              try {
                String logMessage = "Attempting to connect to " + serviceUrl.toString();
                logger.finer(logMessage);

                jmxc = new JMXMPConnector(serviceUrl, Server.getServer().getJmxEnvironment());

                jmxc.connect();

                try {
                  jmxc.addConnectionNotificationListener(this, // listener: who handles notification
                      new NotificationFilter() { // filter: only connection notifications
                        public boolean isNotificationEnabled(Notification notif) {
                          // simple check for a JMX connection notification
                          return notif instanceof JMXConnectionNotification;
                        } // end isNotificationEnabled
                      }, // end notification filter (inner class)
                      null); // end addNotificationListener
                } // end try/and set up notifications
                catch (Throwable t) { /* do nothing */

                } // end catch

                // Reset the sleep interval since we obtained a connection
                lastSleepInterval = 0;

                break;
              } // end catch
              catch (Throwable t) {
                int interval = this.getNextSleepInterval();
                String theMessage = "Unable to communicate with the management server '" + this.serviceUrl.getHost()
                                    + "' on port '" + this.serviceUrl.getPort()
                                    + "'.  This is normal if the management server is not running.  Will try again in "
                                    + interval / 1000 + " seconds;  Exception:  " + t.getMessage();
                logger.log(Level.FINER, theMessage);

                try {
                  Thread.sleep(interval);
                } // catch interruption, possibly due to shutdown.
                catch (InterruptedException ie) {
                  if (isShutDown) {
                    // cleanup before returning in case of inconsistent state
                    if (jmxc != null) {
                      try {
                        jmxc.removeConnectionNotificationListener(this);
                      } catch (Throwable ignore) {
                        /* do nothing */
                      } // end catch

                      if (jmxc != null) {
                        try {
                          jmxc.close();
                        } // end problem closing jmxc - force reset
                        catch (Throwable ignore) {
                          // do nothing
                        } // end catch
                      } // end if a valid jmxc was created and may be active

                      jmxc = null;
                    } // end if jmxc created
                  } // end if shutting down
                } // end catch
              } // end catch from attempt to connect to the management server to back off retry
            } // end while forever: not shutdown
          } // end if connecting

          if (!isShutDown) {
            // Get the MBeanServerConnection;  do this each loop through.
            MBeanServerConnection mbsc = null;
            if (getAgentType() != MANAGEMENT_SERVER) {
              mbsc = jmxc.getMBeanServerConnection();
            } else {
              mbsc = Server.getServer().getMBeanServer();
            } // end else

            // Create the parameters for registering the agent
            Object[] registerParams = new Object[] { getHostName(), new Integer(Server.getServer().getListenPort()),
                                                     new Integer(E1Agent.getAgent().getAgentType()), getJdeHome() };

            // check whether the local server is already listening
            boolean alreadyRegistered = Server.getServer().isListening();

            if (jmxc.getConnectionId() != null) {
              ObjectName clientConn = new ObjectName("jde:targetType=client_connection,connectionId=" + ObjectName.quote(jmxc.getConnectionId()));

              Integer listenPort = null;

              // register with the management server, which returns the port to listen on
              listenPort = (Integer) mbsc.invoke(clientConn, "register", registerParams, new String[] { "java.lang.String",
                                                                                                       "int", "int",
                                                                                                       "java.lang.String" });

              // start the listener if necessary, or restart it when the port changed
              if (Server.getServer().isListening() == false && ((theAgent.getAgentType() == STANDALONE_AGENT) || (theAgent.getAgentType() == EMBEDDED_AGENT)) && listenPort.intValue() > 0) {
                // start the server
                Server.getServer().startListener(listenPort);
              } // end if not listening yet
              else if (getAgent().getAgentType() != MANAGEMENT_SERVER && Server.getServer().isListening() && Server.getServer().getListenPort() != listenPort.intValue()) {
                Server.getServer().stopListener();
                Server.getServer().startListener(listenPort);
              }

              clientConn = new ObjectName("jde:targetType=client_connection,connectionId=" + ObjectName.quote(jmxc.getConnectionId()));
            } // end if connection is available

            try {
              // sleep longer once the listener is running
              Thread.sleep(alreadyRegistered ? SLEEP_INTERVAL : SLEEP_STEP);

              if (isShutDown) {
                // cleanup before returning in case of inconsistent state
                if (jmxc != null) {
                  try {
                    jmxc.removeConnectionNotificationListener(this);
                  } catch (Throwable ignore) {
                    /* do nothing */
                  } // end catch
                  if (jmxc != null) {
                    try {
                      jmxc.close();
                    } // end problem closing jmxc - force reset
                    catch (IOException ignore) {
                      // do nothing
                    } // end catch
                  } // end if a valid jmxc was created and may be active
                  jmxc = null;
                } // end if jmxc created
                break;
              } // end if shutting down
            } // end catch
            catch (InterruptedException ie) {
              // Thread killed - could be from a shutdown
              if (isShutDown) {
                // cleanup before returning in case of inconsistent state
                if (jmxc != null) {
                  try {
                    jmxc.removeConnectionNotificationListener(this);
                  } catch (Throwable ignore) {
                    /* do nothing */
                  } // end catch
                  jmxc.close();
                  jmxc = null;
                } // end if jmxc created
              } // end if shutdown activity
              break; // break out of the Runnable
            } // end catch
          } // end if shutting down
        } // end try
        catch (Exception e) {
          logger.log(Level.WARNING, "caught exception in client thread thread", e);

          // cleanup before looping again
          if (jmxc != null) {
            try {
              jmxc.removeConnectionNotificationListener(this);
            } catch (Throwable ignore) {
              /* absorb exception */
            } // end catch

            try {
              jmxc.close();
            } catch (IOException closeProblem) {
              // do nothing
            } // end catch problem closing current JMXConnector
          } // end if jmxc set for the thread used to connect to the management server

          jmxc = null;
        } // end catch exception creating/registering with the mgmt console
      } // end while forever
    } // end run

    public void handleNotification(Notification notification, Object handback) {

      if ((notification instanceof JMXConnectionNotification) == false) {
        return;
      }

      // simply release the server in the event of a JMX failure of any time.
      if ("jmx.remote.connection.closed".equals(notification.getType()) || "jmx.remote.connection.failed".equals(notification.getType())) {
        synchronized (ManagementServerDaemonThread.class) {
          // reconnect without waiting on the next attempt
          lastSleepInterval = 0;

          // release the connection
          try {
            jmxc.removeConnectionNotificationListener(this);
          } // end try/cleanup before shutting down
          catch (ListenerNotFoundException lnfe) {
            // do nothing
          } // end catch
          try {
            jmxc.close();
          } // end try to close jmxc
          catch (Throwable t) {
            // do nothing
          } // end catch

          jmxc = null;

          logger.log(Level.FINER, "Lost connection with the management server.  Will attempt to reconnect with the management server.");

          // stop listening
          if (Server.getServer().isListening()) {
            Server.getServer().stopListener();
          } // end if server is running/listener exists
        } // end sync
      } // end if server failure
    } // end handleNotification
  } // end class

  private class E1Handler extends Handler {
    private Class[] methodSignature = { Integer.TYPE, Class.forName("java.lang.String"), Class.forName("java.lang.String"), Class.forName("java.lang.Object"), Class.forName("java.lang.Throwable") };
    private Object e1Logger = Class.forName("com.brivoza.base.logging.JdeLog").getMethod("getE1Logger", new Class[] { Class.forName("java.lang.String") }).invoke(null, new String[] { "com.brivoza.mgmt" });
    private Method severe = e1Logger.getClass().getMethod("severe", methodSignature);
    private Method debug = e1Logger.getClass().getMethod("debug", methodSignature);
    private Method warn = e1Logger.getClass().getMethod("warn", methodSignature);
    private Method app = e1Logger.getClass().getMethod("app", methodSignature);

    public E1Handler() throws Exception {
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void publish(LogRecord logRecord) {
      try {
        Object[] invokeArgs = new Object[5];
        invokeArgs[0] = new Integer(42);
        invokeArgs[1] = logRecord.getMessage();
        invokeArgs[2] = null;
        invokeArgs[3] = null;
        invokeArgs[4] = logRecord.getThrown();
        if (logRecord.getLevel().equals(Level.SEVERE)) {
          severe.invoke(e1Logger, invokeArgs);
        } else if (logRecord.getLevel().equals(Level.INFO)) {
          app.invoke(e1Logger, invokeArgs);
        } else if (logRecord.getLevel().equals(Level.FINE) || logRecord.getLevel().equals(Level.FINER) || logRecord.getLevel().equals(Level.FINEST)) {
          debug.invoke(e1Logger, invokeArgs);
        } else if (logRecord.getLevel().equals(Level.WARNING)) {
          warn.invoke(e1Logger, invokeArgs);
        } else {
          debug.invoke(e1Logger, invokeArgs);
        }
      } catch (Throwable t) {
        // do nothing - there isn't anything we can log here.
      } // end catch
    } // end publish
  } // end inner class E1Handler
} // end class
