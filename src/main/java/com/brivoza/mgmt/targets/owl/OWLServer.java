package com.brivoza.mgmt.targets.owl;

import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.log.ServerLogFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/** An abstract representation of a WebLogic instance for management.
 */
public abstract class OWLServer extends ManagedTarget
  implements MBeanRegistration, NotificationListener
{
  private static Logger logger = Logger.getLogger(OWLServer.class.getName());
  
  
  /**
   * The root of the Oracle WebLogic installation for
   * this managed instance.
   */
  protected String owlHome                    = null;
  
  /**
   * The root of the Oracle WebLogic Server installation for
   * this managed instance.
   */
  protected String wlServerDir                = null;
  
  
  /** The version of WebLogic Server discovered during instantiation. */
  protected String version                    = null;
  
  /** Does the nodemanager have a secure listener. */
  protected boolean owlNmSecureListener       = false;
  
  /** The port the nodemanager listens on. */
  protected int owlNmPort                     = 0;
  
  /** Is the domain file enabled for the nodemanager. */
  protected boolean owlDomainsFileEnabled     = false;
  
  /** The domain file used by the nodemanager. */
  protected String owlDomainsFile             = null;
  
  /** Timer service used for scheduling timer notifications on Mbeans */
  protected javax.management.timer.Timer timer;

  /** The name of the instance. */
  protected String owlInstanceName            = null;

  /** The "javaHome" value from nodemanager.properties. */
  protected String javaHomeSun = null;

  /** The "JavaHome" value from nodemanager.properties. */
  protected String javaHomeJrockit           = null;

  /**
   * Constructor
   * 
   * @param targetType String target type
   * @param instanceName String target instance name
   * @param owlHome String target install location
   */
  public OWLServer(String targetType, String instanceName, String owlHome) 
    throws Exception
  {
    super(targetType, instanceName);

    // Stored before any check, so owlHome is set even when construction fails below.
    this.owlHome = owlHome;
    
    logger.fine("Instantiating an Oracle WebLogic instance of type '" +
                 targetType + "' using install path '" + owlHome + "'.");
                 
    File owlHomeDir = new File(owlHome);
    
    // Get the version...
    if (owlHomeDir != null &&
        owlHomeDir.exists() &&
        owlHomeDir.isDirectory()) 
    {
      // registry.xml must sit directly under owlHome; its absence marks the directory as not a
      // WebLogic install.
      File registryXml = new File(owlHomeDir.getAbsolutePath() + File.separatorChar + "registry.xml");

      if (registryXml != null && registryXml.exists())
      {
        // We have a valid WebLogic installation...
        // make sure we're the owner, and if the nodemanager.properties file exists.
        
        String wlOwner = E1AgentUtils.getFileOwner(registryXml);

        // user.name is the name of the user running the agent.
        String localUser = System.getProperty("user.name");

        // A null owner (owner could not be read) is allowed through; only a known, different owner
        // stops construction.
        if (wlOwner != null && !wlOwner.equals(localUser))
        {
          // The agent user does not own the installation.
         String message = "Unable to instantiate the Oracle WebLogic instance:  " +
                          "the user running the Server Manager agent does not own the WebLogic installation. " +
                          "The user running the agent is '" +
                          localUser + "', the WebLogic file owner is '" + wlOwner + "'";
          logger.warning(message);
          throw new Exception(message); 
        }
        
        //
        // Get the version:
        //
        
        logger.finer("Reading the version from '" + registryXml.getAbsolutePath() + "'.");

        // The XPath picks the version attribute of the 'WebLogic Server' component under the
        // 'WebLogic Platform' product; any other layout yields null and the constructor throws
        // below.
        version = (String) E1AgentUtils.extractXMLValue(registryXml.getAbsolutePath(),
                                                        "/bea-product-information/host/product[@name='WebLogic Platform']/release/component[@name='WebLogic Server']/@version",
                                                        "java.lang.String", null);

        // Check to see if we were able to read the WebLogic version off of the registry.xml
        if (version == null)
        {
          // Ugh.  Could not get the version.
          String message = "Did not find 'WebLogic Server' component in '" 
                            + registryXml.getAbsolutePath() + "'.  Unable to instantiate instance.";
          logger.warning(message);
          throw new Exception(message);
        }
        
        logger.info("Found Oracle WebLogic Server version '" + version + "'.");

        // No null check here: if InstallDir is missing, the path below starts with the text "null"
        // and the nodemanager.properties check fails.
        wlServerDir = (String) E1AgentUtils.extractXMLValue(registryXml.getAbsolutePath(),
                                "/bea-product-information/host/product[@name='WebLogic Platform']/release/component[@name='WebLogic Server']/@InstallDir",
                                "java.lang.String", null);
                                
         File nodemanagerProperties = new File(wlServerDir + File.separatorChar +
                                               "common" + File.separatorChar + 
                                               "nodemanager" + File.separatorChar +
                                               "nodemanager.properties");

        if (nodemanagerProperties != null && nodemanagerProperties.exists())
        {
          // Get the information from the nodemanager.properties file.
          logger.finer("Loading properties from nodemanager.properties.");
          Properties nmProps = new Properties();

          // The stream is not closed here and stays open until garbage collection.
          nmProps.load(new FileInputStream(nodemanagerProperties));

          String prop = nmProps.getProperty("DomainsFileEnabled");

          if (prop != null)
          {
            // Any value other than "true" (ignoring case) turns the flag off; a missing key keeps
            // the default false.
            owlDomainsFileEnabled = prop.equalsIgnoreCase("true");
          }

          owlDomainsFile = nmProps.getProperty("DomainsFile");

          prop = nmProps.getProperty("SecureListener");

          if (prop != null)
          {
            owlNmSecureListener = prop.equalsIgnoreCase("true");
          }

          try
          {
            prop = nmProps.getProperty("ListenPort");
            // A missing ListenPort gives a null prop and a NullPointerException, which this catch
            // does not handle, so construction fails; a non-numeric value only logs and leaves
            // owlNmPort at 0.
            owlNmPort = Integer.parseInt(prop.trim());
          }
          catch (NumberFormatException nfe)
          {
            logger.info("Invalid ListenPort in nodemanager.properties - cannot set owlPort.");
          }
          
          // Both keys are read because Properties keys are case-sensitive: "javaHome" and
          // "JavaHome" are separate entries.
          javaHomeSun = nmProps.getProperty("javaHome");
          javaHomeJrockit = nmProps.getProperty("JavaHome");
        }
        else
        {
          String message = "Unable to instantiate the Oracle WebLogic instance:  " +
                           "Cannot find '" + wlServerDir + File.separatorChar + "common" + 
                           File.separatorChar + "nodemanager" + File.separatorChar + 
                           "nodemanager.properties'.<br><br>You must have started the WebLogic nodemanager " + 
                           "at least once to create this file."; 
          logger.warning(message);
          throw new Exception(message);
        }
        
        // scfTargetDir and configDir come from ManagedTarget; the config directory is created on
        // first construction and reused afterwards.
        File newConfigDir = new File(scfTargetDir, "config");
        
        if (!newConfigDir.exists())
        {
          newConfigDir.mkdirs();
        }
        
        configDir = newConfigDir.getAbsolutePath();
      }
      else
      {
        String message = "Unable to instantiate the Oracle WebLogic instance:  " +
                         "the specified install location is not a valid Oracle WebLogic Server install location:  " +
                         "The file '" + registryXml.getAbsolutePath() + "' does not exist.";

        logger.warning(message);

        throw new Exception(message);
      }
    }
    else
    {
      logger.warning("Unable to instantiate the Oracle WebLogic instance:  " +
                     "the specified install location '" + owlHome + "' does not exist.");
      throw new Exception("The specified install location '" + owlHome + "' does not exist.");
    }
  } 
  
  /**
   * Derives the aggregate installation status from all managed servers
   * 
   * @return int Aggregate status of servers
   */
  public int getState() 
  {
    // 3 is the value used when no server reports state 1, including when no servers are found or
    // the query fails.
    int currentState = STATE_STOPPED;
    
    logger.finer("Determing the state for OWL instance '" + this.instanceName + "'.");
    try
    {
      // Matches every J2EE server MBean for this instance across all domains, because of the
      // trailing "*" pattern.
      Set targetSet
              = mBeanServer.queryNames(ObjectName.getInstance("jde:metricName=owl_J2EEServer,instanceName=" + this.instanceName + ",*"), null);
      
      logger.finest("Found " + targetSet.size() + " J2EE servers for instance '" + this.instanceName + "'");
      
      // As long as one server is running (state 1), the aggregated value is 1.
      // If none are running, it stays 3.
      Iterator iterator = targetSet.iterator();

      while(iterator.hasNext())
      {
        // A single server in state 1 is enough; other values never lower the result back to 3, so
        // the order of iteration does not matter.
        if(((Integer)mBeanServer.getAttribute(((ObjectName)iterator.next()), "state")).intValue() == STATE_RUNNING)
        {
          currentState = STATE_RUNNING;
        }
      }
    }
    catch(Exception ex)
    {
      // Any failure, including a null mBeanServer or a missing "state" attribute, is logged and
      // returns the state found so far.
      logger.log(java.util.logging.Level.WARNING, "Caught an unexpected expection while attempting te get state of the instance: '" + this.instanceName + "'.", ex);
    }

    return currentState;
  }

  /**
   * Method called to handle notifications for the Server Mbean.
   *
   * @param n the Notification object.
   * @param hb Object instance that the listener was registered on.
   */
  public void handleNotification(Notification n, Object hb)
  {
  }
  
  /**
   * Called at Mbean post-registration time.
   *
   * @param registrationDone boolean flag indicating Mbean registration.
   */
  public void postRegister(Boolean registrationDone)
  {
  }
  
  /**
   * Called at Mbean pre-deregister time.
   */
  public void preDeregister()
    throws Exception
  {
  }
  
  /**
   * Called at Mbean post-deregister time.
   */
  public void postDeregister()
  {
  }
  
  /**
   * Method to start the HTTP server for this managed instance.
   */
  public void startHttpServer()
    throws Exception
  {
  }
  
  /**
   * Method to stop the HTTP server for this managed instance.
   */
  public void stopHttpServer()
    throws Exception
  {
  }
  
  /**
   * Performs the discovery of resources (managed beans) on the target application.
   */
  public void discover()
  {
  }
  
  /**
   * Implementation of the installation of Target instances.
   *
   */

   public boolean install()
    throws Exception
  {
    // Stub, to be overridden by subclasses
    return true;
  }

  /**
   * Implementation of the un-installation of Target instances.
   *
   */

  public boolean uninstall()
    throws Exception
  {
    // Stub, to be overridden by subclasses
    return true;
  }
  
  /**
   * Routine to load/reload the list of logfiles to monitor for changes.
   * This routine discovers new and previously known log files from default
   * patterns to monitor represented by an OWL instance.
   */
  public void reloadLogFiles()
  {
    // log the monitored logs
    if (mBeanServer != null)
    {
      // Runs only after the MBean server is set; before that, logCount is left unchanged.
      logCount = ServerLogFile.discoverLogs(instanceName,
                                            targetType,
                                            wlServerDir + File.separatorChar + "common"+ File.separatorChar + "nodemanager",
                                            new FilenameFilter()
      {
        /**
         * FilenameFilter.accept() method implementation for nodemanager log files.
         *
         * @param dir File object for the directory that a file discovered.
         * @param name String name of the file discovered.
         * @return boolean true if the file is a readable .log, .xml or OC4J file.
         */
        public boolean accept(File dir, String name)
        {
          // The OC4J prefix match is case-sensitive while the extensions are not; unreadable files
          // are always skipped.
          return (name.toLowerCase().endsWith(".log") ||
                  name.toLowerCase().endsWith(".xml") || name.startsWith("OC4J")) &&
                  new File(dir, name).canRead();
        }
      },
      true);
    }
  }

  /**
   * Method used to start the OWLServer instance.
   *
   * @param instanceName String name of the instance to start.
   */
  public void start(String instanceName)
  {
  }

  /**
   * Method used to stop the OWLServer instance.
   *
   * @param instanceName String name of the instance to stop.
   */
  public void stop(String instanceName)
  {  
  }

  /**
   * Perform the default config for the Oracle WebLogic instance.
   * 
   * @param key String
   */
  public void performDefaultConfig(String key)
  {

  }
  
  /**
   * Returns the system dependent extension for executable files.
   *
   * @return String ".exe" for windows OS, "" for other platforms.
   */
  protected String getExeExtension()
  {
    String os = System.getProperty("os.name");
    String exeExt = "";
    
    // Matches any os.name containing "windows" in any case; all other platforms get the empty
    // extension.
    if (os.toLowerCase().indexOf("windows") != -1)
    {
      // Windows OS - append .exe extension.
      exeExt = ".exe";
    }
    
    return exeExt;
  }
  
  /**
   * Get the owlHome value for the instance
   * 
   * @return String
   */
  public String getOwlHome()
  {
    return owlHome;
  }
  
  /**
   * Sets the OWL NodeManager Port
   *
   * @param owlNmPort int - the owl nm port.
   */
  
  public void setOwlNmPort(int owlNmPort)
  {
    this.owlNmPort = owlNmPort;
  }
  
  /**
   * Gets the OWL NodeManager Port
   *
   * @return int - the owl nm port.
   */
  
  public int getOwlNmPort()
  {
    return owlNmPort;
  }

  /**
   * Gets the version of the WebLogic Server for this instance.
   *
   * @return String version of the WebLogic Server for this instance.
   */
  public String getVersion()
  {
    return version;
  }
  
  /**
   * Gets the WebLogic Server home dir for this instance.
   *
   * @return String the WebLogic Server home dir.
   */
  public String getWlServerDir()
  {
    return wlServerDir;
  }
}
