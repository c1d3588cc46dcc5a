package com.brivoza.mgmt.targets.jdbcserver;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.components.ComponentCollection;
import com.brivoza.mgmt.components.JDBCDriverComponent;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.entserver.utils.iseries.OS400Utils;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;
import com.brivoza.mgmt.targets.log.ServerLogFile;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import oracle.xml.parser.v2.XMLElement;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.modeler.FieldInfo;
import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.Registry;

/**
 * Provides a major implementation for going through the various steps to manage a JDBC Server.
 */
public class JDBCServer extends ManagedTarget {
	/**
	 * These are the control script names written into installPath by createControlScript: das.bat
	 * on Windows, das.sh elsewhere.
	 */
	public static final String DAS_BAT = "das.bat";
    public static final String DAS_SH = "das.sh";
    /**
     * These phrases are matched as substrings of the Data Access Server's stdout, by getState and
     * changePassword. Changing them must follow the jar's actual output, or the state always reads
     * UNKNOWN and password changes always fail.
     */
    public static final String STOPPED_STATE = "server is not responding";
    public static final String RUNNING_STATE = "server is alive";
    public static final String CHPWD_SUCCESS = "Admin password was successfully changed";
    private static Logger logger = Logger.getLogger(JDBCServer.class.getName());
    private String componentName;
    /**
     * The port is a decimal string and the password is raw unencrypted bytes. Both are null until
     * restored from persisted properties or set by start. stop and changePassword refuse to act
     * while either is null.
     */
    private String dataAccessServicePort = null;
    private byte[] dataAccessServicePassword = null;
    /**
     * This field is read once per object. The constructor rewrites it to "unix" for the Unix
     * flavours, so later comparisons see only "windows", "unix" or "os400".
     */
    private String platform = E1Agent.getAgent().getPlatform();

    /**
     * Holds the object which manages the JDELOG properties for this instance.
     * 
     * @see JdelogPropertiesManager
     */
    protected JdelogPropertiesManager jdelogPropertiesManager = null;
    /**
     * String containing the host of the iSeries, default value is localhost.
     */
    private static final String iShost = "localhost";
    
    /**
     * The name of the directory containing jdbc jar files, default value is 
     * classes.
     */
    private static final String classes = "classes";
    
    /**
     * This flag is set only when an install on this same object finds a non-empty target folder.
     * It is not persisted, so a freshly constructed object always starts with false.
     */
    private boolean nonEmptyInstalllFolder = false;
    
    /**
     * Constructs a JDBC server instance with the supplied instance name and installation directory.
     * 
     * @param instanceName
     *            the user defined instance name.
     * @param installDir
     *            the install directory of the instance.
     * @param componentName
     *            the software component of the Data Access Server to install.
     */

    public JDBCServer(String instanceName, String installDir, String componentName) throws Exception {
        super("jdbcserver", instanceName);
        try {
            // Set the member variables and initialize.
            // The 'installDir' parameter contains the path of the Data Access Server directory.
            logger
                    .log(
                            Level.FINER,
                            "Constructing a new JDBCServer bean for instance {0} using installation path {1} and software component {2}",
                            new Object[] { instanceName, installDir, componentName });
            this.componentName = componentName;
            if (platform.equals("windows")) {
                this.installPath = new File(installDir).getAbsolutePath();
            } else if (platform.equals("linux") || platform.equals("hpux") || platform.equals("aix")
                    || platform.equals("solaris") || platform.equals("hpia64")) {
            	// All Unix flavours collapse to the single value "unix", and every later platform
            	// test only checks "windows", "unix" or "os400". A new Unix flavour must be added
            	// here, or it will get no installPath, no control script and no install.
            	platform = "unix";
                this.installPath = new File(installDir).getAbsolutePath();
            } else if (platform.equals("os400")) {
                // Check to see if the jt400 class is available for use.
                ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();
                try {
                    // The iSeries platform needs the jt400 class on the thread's context class
                    // loader. Without it, construction fails with an exception, and no install
                    // path is set.
                    Class foundClass = threadLoader.loadClass("com.ibm.as400.access.AS400");
                    logger.fine(new StringBuffer().append("Found iSeries class as part of classpath check: ").append(
                            foundClass.getName()).toString());
                } catch (ClassNotFoundException cnfe) {
                    logger
                            .warning(new StringBuffer()
                                    .append(
                                            "Failed to load a class in the jt400.jar file.  The jt400.jar file is usually in \\QIBM\\ProdData\\HTTP\\Public\\jt400\\lib Class not found: ")
                                    .append(cnfe.getMessage()).toString());
                    throw new Exception(
                            new StringBuffer()
                                    .append(
                                            "Failed to load a class in the jt400.jar file.  The jt400.jar file is usually in \\QIBM\\ProdData\\HTTP\\Public\\jt400\\lib Class not found: ")
                                    .append(cnfe.getMessage()).toString());
                }

                this.installPath = new File(installDir).getAbsolutePath();
            }

            // With a target directory present, its config subdirectory is created if needed. The
            // log directory defaults to <scfTargetDir>/logs unless it was already set, and is
            // registered in logDirs.
            if (this.scfTargetDir != null) {
                // Check for existence of the configuration directory. If it does not exist then try and create a new
                // one.
                File dir = new File(this.scfTargetDir, "config");
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }

                this.configDir = dir.getAbsolutePath();

                if (this.targetLogDir == null) {
                    // If the log directory has not already been set by reading one of the configuration
                    // files then set it now.
                    this.targetLogDir = new StringBuffer().append(this.scfTargetDir.getAbsolutePath()).append(
                            File.separatorChar).append("logs").toString();
                }

                // Add the log directory for the target to the list of target log directories.
                this.logDirs.add(this.targetLogDir);
            }

            // Construct the registry for the mbean
            logger.log(Level.FINER, "Creating the commons modeler registry for managed instance {0}", instanceName);
            // The registry must exist before the MBean descriptors are loaded into it on the next
            // step.
            this.theRegistry = Registry.getRegistry(this, null);
            logger.log(Level.FINER, "Successfully the commons modeler registry for managed instance {0}", instanceName);

            // Load the metadata for all the mbeans (logs, commands, traces etc...) associated with the target.
            loadTargetMBeanDescriptors(this.theRegistry, componentName);

            // The stored values are used if the server is stopped
            if (persistedPropertyExists("DataAccessServicePort")) {
                // The port and password restored here let stop, getState and changePassword work
                // when the server was started by an earlier run of the agent. Without them,
                // getState reports STOPPED and stop only logs a message.
                dataAccessServicePort = retrievePersistedProperty("DataAccessServicePort");
            }

            if (persistedPropertyExists("DataAccessServicePassword")) {
                String encodedPwd = retrievePersistedProperty("DataAccessServicePassword");
                if (encodedPwd != null) {
                    // This reverses the save in start: the stored text is Base64 of the encrypted
                    // bytes, so it is Base64-decoded first and then decrypted. Swapping the order
                    // or changing only one side makes the restored password unusable for stop and
                    // changePassword.
                    dataAccessServicePassword = E1Agent.decrypt(org.apache.commons.codec.binary.Base64
                            .decodeBase64(encodedPwd.getBytes()));
                }

            }

        } catch (Exception e) {
            // If we encounter any exception throw to the management server.
            logger.log(Level.WARNING, MessageFormat.format(
                            "Caught an unexpected exception while created the MBean for the managed instance {0} of type {1}",
                            instanceName, targetType), e);
            
            // This is rethrown after logging so the caller sees the instance could not be built.
            throw e;
        }
        logger.log(Level.FINE,
                "Successfully constructed the managed target base implementation for managed instance {0}",
                instanceName);
    }

    public void postRegister(Boolean registrationDone) {
        logger.log(Level.FINEST, "Entering JDBCServer.postRegister()");
        super.postRegister(registrationDone);
        // The jdelog manager is created only after a successful registration. A failure is logged
        // and not thrown, so reloadLogFiles then runs without it.
        if (registrationDone.booleanValue()) {
            try {
                // Create the JdelogPropertiesManager for this instance
                this.jdelogPropertiesManager = new JdelogPropertiesManager(instanceName, targetType, new StringBuffer()
                        .append(getConfigDir()).append(File.separatorChar).append(JdelogPropertiesManager.JDELOG_PROP_FILE_NAME).toString());
                if (null != this.jdelogPropertiesManager) {
                    setLogDirs(this.jdelogPropertiesManager);
                }
            } catch (Throwable t) {
                logger.log(Level.WARNING, new StringBuffer().append(
                        "Unable to create a jdelog.properties object for instance '").append(instanceName).append(
                        "'.").toString(), t);
            }
        }
        logger.log(Level.FINEST, "Leaving JDBCServer.postRegister()");
    }

    /**
     * @see com.brivoza.mgmt.targets.ManagedTarget#preDeregister()
     */
    public void preDeregister() throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.preDeregister()");
        // Deregister the jdelog.properties MBean.
        if ((this.jdelogPropertiesManager != null) && (this.jdelogPropertiesManager.getObjectName() != null)) {
            try {
                this.mBeanServer.unregisterMBean(this.jdelogPropertiesManager.getObjectName());
            } catch (Throwable t) {
                logger.log(Level.WARNING, new StringBuffer().append(
                        "Unable to unregister the jdelog.properties object for instance '").append(instanceName)
                        .append("'.").toString(), t);
            }
        }
        super.preDeregister();
        logger.log(Level.FINEST, "Leaving JDBCServer.preDeregister()");
    }

    /**
     * Start the jdbc server instance.
     * 
     * @param jdeUser
     * @throws Exception
     * @see com.brivoza.mgmt.targets.ManagedTarget#start(java.lang.String)
     */
    public void start(String jdeUser) throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.start()");
        logger.log(Level.INFO, new StringBuffer().append("Starting the JDBC server instance '").append(instanceName)
                .append("'.").toString());
        // Get the data access service settings so that we have access to them if the instance gets unregistered during
        // a uninstall.

        // Access the defaults
        ObjectName dmgrConfigName = getMetricObjectName("config", "jdbcserver_das_configuration");
        // The config attribute must be an Integer; it is held as a string (1234 becomes "1234")
        // because it is passed straight into command lines. It is persisted on every start so it
        // is still known after a restart or an unregister.
        dataAccessServicePort = Integer.toString(((Integer) mBeanServer.getAttribute(dmgrConfigName,
                "dataAccessServicePort")).intValue());

        // Make sure the port is specified
        if (dataAccessServicePort == null) {
            throw new Exception(new StringBuffer().append("Unable to start '").append(instanceName).append(
                    "', the dataAccessServicePort may not be null.").toString());
        } else {
            savePersistedProperty("DataAccessServicePort", dataAccessServicePort);
        }

        // The password must be set on every start. Keep it for later stop and password change calls and
        // persist it in encrypted form.

        byte[] pwd = null;

        String encodedPwd = (String) mBeanServer.getAttribute(dmgrConfigName, "dataAccessServicePassword");

        if (encodedPwd == null) {
            throw new Exception(new StringBuffer().append("Unable to start '").append(instanceName).append(
                    "', the dataAccessServicePassword must be set.").toString());
        } else {
            pwd = encodedPwd.getBytes();
            dataAccessServicePassword = pwd;
            // The password is kept as raw bytes in memory and persisted as Base64(encrypt(bytes)).
            // The constructor reverses exactly this pair of steps.
            savePersistedProperty("DataAccessServicePassword", new String(Base64.encodeBase64(E1Agent
                    .encrypt(dataAccessServicePassword))));
        }

        // Start the server using the Data Access Control Script (das.bat/das.sh). The first
        // parameter is the action (-start, -shutdown)
        String[] params = new String[2];
        // The script is regenerated on every start, so vmOptions and configDir changes take effect
        // here. A null result, when the classes directory is missing or writing fails, makes start
        // return without launching anything and without an exception.
        String controlScript = createControlScript();
        if (controlScript != null) {

            params[0] = controlScript;
            params[1] = "-start";

            try {
                Runtime.getRuntime().exec(params);
                if (!platform.equals("windows")) { // For UNIX make sure we waited till server starts successfully.
                    // now wait 60 seconds for the Data Access Server to be in the started state
                    long startTime = System.currentTimeMillis();
                    // The wait is at most 60 seconds, pinging about every 10 seconds, so roughly
                    // six pings. Reaching the limit does not throw: start returns whether or not
                    // the server came up. On Windows there is no wait at all.
                    while (((System.currentTimeMillis() - startTime) < (1000 * 60))) {
                        if (getState() == STATE_RUNNING) // Continue until we go to the started state.
                        {
                            break;
                        }
                        try {
                            Thread.currentThread().sleep(10000); // Check every 10 seconds.
                        } catch (Throwable t) {
                            // An interrupt during the sleep ends the wait early rather than
                            // propagating.
                            break;
                        }
                    }
                }
            } catch (java.io.IOException e) {
                logger.log(Level.INFO, new StringBuffer().append("Failed to start the Data Access Server for ").append(
                        instanceName).toString(), e);
            }
            logger.log(Level.INFO, new StringBuffer().append("Successfully called start on the Data Access Server instance '").append(instanceName).append(
            "'.").toString());
        }        
        
        logger.log(Level.FINEST, "Leaving JDBCServer.start()");
    }

    /**
     * Stops the Jdbc server instance.
     * 
     * @param jdeUser
     * @throws Exception
     * @see com.brivoza.mgmt.targets.ManagedTarget#stop(java.lang.String)
     */
    public void stop(String jdeUser) throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.stop()");

        // If we don't have the required elements to stop the Data Access Server
        // (port and password) then abort the stop.
        if ((dataAccessServicePort == null) || (dataAccessServicePassword == null)) {
            logger.log(Level.INFO, new StringBuffer().append("Failed to stop the Data Access Server for ").append(
                    instanceName).append(". host: ").append(E1Agent.getAgent().getHostName()).append(
                    ".  The Data Access Server password or port is null.  These items should have been captured when the Data Access Server was started.  ").append(
                    "Data Access Server must be started from Server Manager if you are attempting to stop from Server Manager.")
                    .toString());
        } else {
        	 logger.log(Level.INFO, new StringBuffer().append("Stoping the JDBC server instance '").append(instanceName)
                     .append("'.").toString());
            // Stop the server using the Data Access Control Script (DAS.bat/das.sh). The first
            // parameter is the action (-start, -shutdown)
            String[] params = new String[5];
            String controlScript = createControlScript();
            if (controlScript != null) {
                params[0] = controlScript;
                params[1] = "-shutdown";
                params[2] = E1Agent.getAgent().getHostName();
                params[3] = dataAccessServicePort;
                // The argument order here is fixed by the generated script. params[1..4] become
                // %1..%4 on Windows or $1..$4 on Unix, so the jar sees "-shutdown <host> <port>
                // <password>", for example "-shutdown myhost 1234 secret". The password is passed
                // as plain text on the command line.
                params[4] = new String(dataAccessServicePassword);

                try {
                    Runtime.getRuntime().exec(params);
                    // now wait 60 seconds for the Data Access Server to be in the stopped state
                    long startTime = System.currentTimeMillis();
                    // Unlike start, stop polls on every platform. It uses the same 60-second limit
                    // and 10-second interval and does not throw on timeout.
                    while (((System.currentTimeMillis() - startTime) < (1000 * 60))) {
                        if (getState() == STATE_STOPPED) // Continue until we go to the stopped state.
                        {
                            break;
                        }
                        try {
                            Thread.currentThread().sleep(10000); // Check every 10 seconds.
                        } catch (Throwable t) {
                            break;
                        }
                    }
                } catch (java.io.IOException e) {
                    logger.log(Level.INFO, new StringBuffer().append("Failed to stop the Data Access Server for ")
                            .append(instanceName).append(". host: ").append(E1Agent.getAgent().getHostName()).append(
                                    " port: ").append(dataAccessServicePort).toString(), e);
                }

                logger.log(Level.INFO,
                        new StringBuffer().append("Successfully called stop on the Data Access Server instance '")
                                .append(instanceName).append("'.").toString());
            }
        }
        logger.log(Level.FINEST, "Leaving JDBCServer.stop()");
    }

    /**
     * Uninstalls the jdbc server instance.
     * 
     * @return true if the jdbc server instance is stopped and un-registered and the installation folder is deleted.
     * @throws Exception
     */

    public boolean uninstall() throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.uninstall()");
        // The state is captured before the stop attempt. Any exception from stop is ignored,
        // because the state is re-checked below and decides the outcome.
        boolean wasRunning = (getState() == STATE_RUNNING);

        // Stop the Jdbc Server if it is running currently.
        try {
            if (wasRunning) {
                stop("");
            }
        } catch (Exception e) {
            // ignore the exception.
        }

        // Check if it stopped
        if (getState() == STATE_RUNNING) {
            String message = new StringBuffer().append("Instance '").append(instanceName).append(
                    "' is not in the stopped state.  Stop instance then try again.").toString();
            logger
            .log(Level.WARNING,
                    message);
            throw new Exception(message);
        }

        // If the source folder was not empty we did not copy anything new there so don't have to clean it up.
        // Otherwise delete the install directory for the JDBC Server since it was installed by us.
        if (nonEmptyInstalllFolder) {
            logger
            .log(Level.FINE,
                    "Do not delete any files from install path, since install did not copied any files in a non empty install folder.");
        } else {
            if (platform.equals("windows") || platform.equals("unix")) { // on windows or unix
                E1AgentUtils.recursiveDelete(new File(this.installPath));
            }

            // iSeries paths are removed via the localhost IFS utilities, and only if the path
            // exists. The system object is released in finally even on failure. A failure throws
            // before the SCF directory below is deleted.
            if (platform.equals("os400")) { // on iSeries
                // Now remove the instance IFS directory but only if it does exist.
            	OS400Utils os400Utilities = new OS400Utils(iShost);
                try {
                    if (os400Utilities.objectExists(installPath))// check if iSeries IFS file exists.
                    {
                        os400Utilities.deleteIFSDir(installPath);// remove the IFS directory
                    }
                } catch (Exception e) {
                    String message = new StringBuffer().append("Exception when running uninstall commands '").append(
                            e.getMessage()).append("'").toString();
                    logger
                            .warning(
                                    message);
                    throw new Exception(message);
                } finally {
                    if (os400Utilities != null) {
                        os400Utilities.cleanUp(); // cleanup the system object
                    }
                }
            }
        }

        // delete the SCF file for the JDBC Server
        E1AgentUtils.recursiveDelete(this.scfTargetDir);

        // Finished
        logger.log(Level.FINEST, "Leaving JDBCServer.uninstall()");
        return true;
    }

    /**
     * Get the state of the jdbc server instance.
     * 
     * @return int represents the state of the jdbc server.
     */

    public int getState() {
        logger.log(Level.FINEST, "Entering JDBCServer.getState()");
        logger.log(Level.FINE, new StringBuffer().append("Determining the state for jdbc server instance '").append(
                instanceName).append("'.").toString());

        // The state comes from the text the ping prints. No stdout gives UNKNOWN, text containing
        // STOPPED_STATE gives STOPPED, text containing RUNNING_STATE gives RUNNING, and anything
        // else gives UNKNOWN. A missing port short-circuits to STOPPED without pinging.
        int state = STATE_UNKNOWN;
        // Ping the Data Access Server to determine its current state
        if (dataAccessServicePort != null) {
            String[] jdbcPingCommand = new String[] {
        	        E1AgentUtils.getJavaExe(),
                    "-jar",
                    new StringBuffer().append(installPath).append(File.separator).append(classes)
                            .append(File.separator).append("JdbcDas_JAR.jar").toString(), "-ping",
                    E1Agent.getAgent().getHostName(), dataAccessServicePort };
            E1AgentUtils.CommandLineReader commandLineReader = E1AgentUtils.CommandLineReader.getInstance(jdbcPingCommand);
            String tempState = commandLineReader.getStdout();
            if (tempState.length() > 0) {
                // The stopped text is tested first, so output containing both phrases counts as
                // STOPPED.
                if (tempState.indexOf(JDBCServer.STOPPED_STATE) != -1) {
                    state = STATE_STOPPED; // stopped
                } else if (tempState.indexOf(JDBCServer.RUNNING_STATE) != -1) {
                    state = STATE_RUNNING; // started
                } else {
                    state = STATE_UNKNOWN;
                }
                logger.log(Level.FINE, new StringBuffer().append("Successfully pinged the Data Access Server '")
                        .append(tempState).toString());
            } else {
                state = STATE_UNKNOWN;
                logger
                        .log(Level.WARNING, new StringBuffer().append(
                                "Could not ping the Data Access Server to determine state. host: ").append(
                                E1Agent.getAgent().getHostName()).append(" port: ").append(dataAccessServicePort)
                                .toString());
            }
        } else {
            // If the port was never set then the Data Access Server was never started prior to being in this stopped state.
            // Assume that the Data Access Server is in the stopped state
            state = STATE_STOPPED;
        }

        logger.log(Level.FINE, new StringBuffer().append("The state for Data Access Server instance '").append(
                instanceName).append("': ").append(state).toString());
        logger.log(Level.FINEST, "Leaving JDBCServer.getState()");

        // The result is cached in the inherited state field on every call, including UNKNOWN
        // results.
        this.state = state;

        return state;
    }

    /**
     * Sets the default configuration for jdbc server instance.
     * 
     * @param copyFrom
     */
    
    public void performDefaultConfig(String copyFrom) {
        logger.log(Level.FINEST, "Entering JDBCServer.performDefaultConfig()");
        // *************************************************************
        // BEGIN: Copy the configuration for the instance
        // *************************************************************
        // First copy configuration parameters logically relative
        // to the demarcation of managed target.
        super.performDefaultConfig(copyFrom);
        // Begin the instance configuration from server template, we use
        // attribute destination from the server template metadata. Note that
        // this must occur BEFORE we start setting server specific configuration
        // in order that we do not overwrite the server specific configuration.
        MBeanServerConnection msc = E1Agent.getAgent().getManagementServerConnection();
        // Cloning needs a management server connection and a non-empty template instance. Without
        // either, both the cloning and the classloader/jdeHome settings below are skipped, and
        // only the logging setup runs.
        if ((msc != null) && (copyFrom != null) && (copyFrom.length() > 0)) {
            String group = "default";
            try {
                // The first matching server group manager is used. Any failure, including no
                // match, falls back to the group "default".
                Set s = msc.queryNames(ObjectName.getInstance(
                        "jde:instanceName=home,metricName=server_group_manager,*"), null);
                ObjectName sgm = (ObjectName) s.iterator().next();
                Object jdeResult = msc.invoke(sgm, "getOwningServerGroup", new Object[] { getInstanceName() },
                        new String[] { "java.lang.String" });
                group = (String) jdeResult;
            } catch (Throwable t) {
                // Fall back to the default server group.
                logger.log(Level.WARNING, new StringBuffer().append(
                        "Unable to determine the server group the instance '").append(getInstanceName()).append(
                        "' belongs to.  Using the default server group as the template.").toString(), t);
            }
            logger.log(Level.INFO, new StringBuffer().append("Cloning the configuration of '").append(
                    this.instanceName).append("' using the server group '").append(group).append(
                    "' as the configuration template.").toString());
            // For each configuration metric in the server instance mbean...copy it from the template
            String[] beanNames = getRegistry().findManagedBeans(this.targetType);
            for (int i = 0; i < beanNames.length; i++) {
                if (beanNames[i] != null) {
                    ObjectInstance oi = null;
                    ManagedBean mb = getRegistry().findManagedBean(beanNames[i]);
                    if (mb == null) {
                        // Skip to next if metric descriptor not found
                        continue;
                    } else {
                        try {
                            // Construct the configuration metric objectname from the deployment template
                            Hashtable h = new Hashtable();
                            h.put("instanceName", copyFrom);
                            h.put("targetType", objectName.getKeyProperty("targetType"));
                            h.put("metricType", "config");
                            h.put("metricName", beanNames[i]);
                            if (mb != null) {
                                FieldInfo fi = null;
                                for (Iterator fItor = mb.getFields().iterator(); fItor.hasNext();) {
                                    fi = (FieldInfo) fItor.next();
                                    if ("metricGroup".equals(fi.getName()) && (fi.getValue().toString().length() > 0)) {
                                        h.put("metricGroup", fi.getValue());
                                        break;
                                    }
                                }
                            }
                            // Get the objectname instance or throw an InstanceNotFoundException
                            h.put("groupName", ObjectName.quote(group));
                            oi = msc.getObjectInstance(new ObjectName("jde", h));
                        } catch (Exception e) {
                            // Expecting to end up here if there is no metric. Log it and skip it...continue on
                            logger.log(Level.FINER, new StringBuffer().append(
                                    "The management console does not have configuration metric '")
                                    .append(mb.getName()).append("'., ignoring.").toString());
                            // A template that lacks this metric is normal; the metric keeps its
                            // current value.
                            continue;
                        }
                        // Now that we have the metric, if it is valid to do so, pull the value for each attribute
                        // from the templates and set it in the new instance. This is the default configuration for
                        // the new instance.
                        if ((mb != null) && (mb.getAttributes() != null) && (mb.getName() != null)) {
                            // Skip if the metric is ignored
                            if (!"true".equals(E1AgentUtils.getField(mb.getFields(), "serverGroupConfigIgnore"))) {
                                logger.log(Level.FINER, new StringBuffer().append("Configuring the metric '").append(
                                        mb.getName()).append("' for instance '").append(this.instanceName).append(
                                        "' using the management console as a reference.").toString());
                                // Iterate over each attribute
                                for (int j = 0; j < mb.getAttributes().length; j++) {
                                    // Attributes that are descriptor: 'serverGroupConfigIgnore=true' are ignored.
                                    if ((mb.getAttributes()[j] != null)
                                            && (!"modelerType".equals(mb.getAttributes()[j].getName()))
                                            && (mb.getAttributes()[j].isWriteable())
                                            && (!"tnsnames".equals(mb.getAttributes()[j].getName()))
                                            && (!"true".equals(E1AgentUtils.getField(mb.getAttributes()[j].getFields(),
                                                    "serverGroupConfigIgnore")))) {
                                        // Get the value from the template's metric and set it into the destination.
                                        Object jdeResult = null;
                                        try {
                                            jdeResult = msc.getAttribute(oi.getObjectName(), mb.getAttributes()[j]
                                                    .getName());
                                            // Null template values are not copied, so the local
                                            // attribute keeps its current value.
                                            if (jdeResult != null) {
                                                // The local target name is the template's key list
                                                // with instanceName, metricName and targetType
                                                // replaced and groupName dropped. metricType and any
                                                // metricGroup are kept. For example,
                                                // "jde:instanceName=T,targetType=jdbcserver,metricType=config,metricName=M,groupName=\"default\""
                                                // becomes
                                                // "jde:instanceName=<this>,targetType=jdbcserver,metricType=config,metricName=M".
                                                Hashtable h = oi.getObjectName().getKeyPropertyList();
                                                h.put("instanceName", this.instanceName);
                                                h.put("metricName", mb.getName());
                                                h.put("targetType", this.targetType);
                                                h.remove("groupName");
                                                logger.log(Level.FINER, new StringBuffer().append("Configuring the metric '").append(mb.getName()).append("', attribute '").append(mb.getAttributes()[j].getName()).append("', for instance '").append(this.instanceName).append("' using the management console's value of '").append(jdeResult.toString()).append("'.").toString());
                                                mBeanServer.setAttribute(new ObjectName("jde", h),
                                                        new Attribute(mb.getAttributes()[j].getName(), jdeResult));
                                            }
                                        } catch (InstanceNotFoundException inf) {
                                            // expect that if this happens that the attribute is ignored
                                        } catch (AttributeNotFoundException anf) {
                                            // expect that if this happens that the attribute is ignored
                                        } catch (Exception e) {
                                            // Missing instances or attributes are ignored silently
                                            // above. Any other failure is logged, and that
                                            // attribute alone keeps its value.
                                            logger.log(Level.WARNING, new StringBuffer().append("Failed to configure the metric '").append(mb.getName()).append("', attribute '").append(mb.getAttributes()[j].getName()).append("', for instance '").append(this.instanceName).append("' using the management console's value of '").append(jdeResult != null ? jdeResult
                                                    .toString()
                                                    : "null").append(
                                                    "'.  The current value for the configuration metric will not be changed.")
                                                    .toString(), e);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
            // Put all the paths in the configuration file that are needed for the instance to run by the agent. This
            // way we are sure they are there.
            try {
                String host = E1Agent.getAgent().getHostName();
                ObjectName instanceConfig = getMetricObjectName("config", "jdbcserver_das_configuration");
                Boolean startClassloaderService = (Boolean) mBeanServer.getAttribute(instanceConfig,
                        "startClassloaderService");
                // The classloader host and directory are written only when the service is enabled.
                // The directory is <installPath>/classes, the same place the driver jars go.
                if (startClassloaderService.booleanValue()) { // if classloader service start option is true.
                    // Put host name in configuration
                    mBeanServer.setAttribute(instanceConfig, new Attribute("classloaderServiceHost", host));
                    // Put classes folder name in configuration
                    String classloaderServiceDir = new StringBuffer().append(this.installPath).append(File.separator)
                            .append(classes).toString();
                    mBeanServer.setAttribute(instanceConfig, new Attribute("classloaderServiceDir",
                            classloaderServiceDir));
                }
                // Now add jdeHome and jdeInstanceName to instance screen
                ObjectName embeddedInstanceConfig = getMetricObjectName("config",
                        "jdbcserver_das_embedded_configuration");
                String jdeHome = E1Agent.getAgent().getJdeHome();
                mBeanServer.setAttribute(embeddedInstanceConfig, new Attribute("jdeHome", jdeHome));
                String jdeInstanceName = this.instanceName;
                mBeanServer.setAttribute(embeddedInstanceConfig, new Attribute("jdeInstanceName", jdeInstanceName));
            } catch (AttributeNotFoundException e) {
                logger.log(Level.WARNING, new StringBuffer().append("Failed when configuring metrics for instance '")
                        .append(this.instanceName).toString(), e);
            } catch (InstanceNotFoundException e) {
                logger.log(Level.WARNING, new StringBuffer().append("Failed when configuring metrics for instance '")
                        .append(this.instanceName).toString(), e);
            } catch (Exception e) {
                logger.log(Level.WARNING, new StringBuffer().append("Failed when configuring metrics for instance '")
                        .append(this.instanceName).toString(), e);
            }
        }
        // *************************************************************
        // END: Copy the configuration for the instance
        // *************************************************************
        // *************************************************************
        // BEGIN: Setup logging configuration
        // *************************************************************
        File logFileDirectory = new File(scfTargetDir, "logs");
        if (!logFileDirectory.exists() || !logFileDirectory.isDirectory()) {
            logFileDirectory.mkdir(); // make folder if not existent
        }
        // Create the discovered log files in a new log directory within the
        // instance home directory
        File logDir = new File(this.scfTargetDir, "logs");
        // The E1LOG logger is configured only when the jdelog.properties manager MBean is
        // registered. Any failure here is swallowed, so default configuration never fails because
        // of logging.
        if (logDir.exists() || logDir.mkdirs()) {
            try {
                ObjectName instanceObjectName = ObjectName.getInstance(new StringBuffer().append("jde:instanceName=")
                        .append(this.instanceName).append(",targetType=").append(this.targetType).append(
                                ",metricName=jdelog.properties_manager,metricType=config").toString());
                if (mBeanServer.isRegistered(instanceObjectName)) {
                    // The MBean exists
                    ObjectName loggerObjectName = (ObjectName) mBeanServer.invoke(instanceObjectName,
                            "getLogObjectName", new Object[] { "E1LOG" }, new String[] { "java.lang.String" });
                    // E1LOG is created on demand so that its file and attributes can be set below.
                    if (loggerObjectName == null) {
                        // The 'E1LOG' logger currently does not exist so we try to create it by calling
                        loggerObjectName = (ObjectName) mBeanServer.invoke(instanceObjectName, "createLogFile",
                                new Object[] { "E1LOG" }, new String[] { "java.lang.String" });
                    }
                    // Set the log file
                    mBeanServer.setAttribute(loggerObjectName, new Attribute("logFile", new StringBuffer().append(
                            logDir.getAbsolutePath()).append(File.separatorChar).append("e1root.log").toString()));
                    // Set values for other attributes
                    AttributeList jdelogConfiguration = new AttributeList();
                    // These fixed values are applied after the template copy, so they override
                    // whatever the template had for E1LOG.
                    jdelogConfiguration.add(new Attribute("level", "WARN"));
                    jdelogConfiguration.add(new Attribute("format", "APPS"));
                    jdelogConfiguration.add(new Attribute("append", "TRUE"));
                    jdelogConfiguration.add(new Attribute("maxFileSize", "10MB"));
                    jdelogConfiguration.add(new Attribute("maxBackupIndex", "20"));
                    jdelogConfiguration.add(new Attribute("component", "ALL"));
                    mBeanServer.setAttributes(loggerObjectName, jdelogConfiguration);
                }
            } catch (Throwable ignored) {
            }
        }
        // *************************************************************
        // END: Setup logging configuration
        // *************************************************************

        // Discover the log files for the instance.
        reloadLogFiles();
        logger.log(Level.FINEST, "Leaving JDBCServer.performDefaultConfig()");
    }

    /**
     * Looks up the object name of a metric of this jdbc server instance.
     * 
     * @param metricType
     * @param metricName
     * @return ObjectName is the object name of the metric
     * @throws MalformedObjectNameException
     * @throws InstanceNotFoundException
     */

    protected ObjectName getMetricObjectName(String metricType, String metricName) throws MalformedObjectNameException,
            InstanceNotFoundException {
        MBeanServer mBeanServer = Server.getServer().getMBeanServer();
        // This returns the first MBean matching the pattern, and extra keys are allowed by ",*".
        // When nothing matches, iterator().next() throws NoSuchElementException rather than
        // InstanceNotFoundException.
        Set objects = mBeanServer.queryNames(new ObjectName(new StringBuffer().append("jde:instanceName=").append(
                this.instanceName).append(",targetType=").append(this.targetType)
                .append(",metricName=").append(metricName).append(",metricType=").append(metricType).append(
                        ",*").toString()), null);
        return (ObjectName) objects.iterator().next();
    }

    /*
     * Installs jdbc server depending on its native platform.
     */
    public boolean install() throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.install()");

        // The install event is recorded and saved before the platform install runs, so a failed
        // install still leaves an install entry. oldComponent is empty on install.
        XMLElement history = recordHistoricalEvent("install");
        history.setAttribute("instanceName", this.instanceName);
        history.setAttribute("targetType", this.targetType);
        history.setAttribute("oldComponent", "");
        history.setAttribute("newComponent", this.componentName); 
        saveHistoryDocument();        
        
        try {
            if (platform.equals("windows")) { // if platform is windows call installer of Windows server
                installWindows();
            } else if (platform.equals("unix")) { // if platform is unix call installer of UNIX server
                installUnix();
            } else if (platform.equals("os400")) { // if platform is iSeries call installer of iSeries server
                installIseries();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, new StringBuffer().append("Unable to install the jdbc server instance '").append(
                    instanceName).append("'.").toString(), e);
            throw e;
        }

        logger.log(Level.FINEST, "Leaving JDBCServer.install()");
        return true;
    }

    /*
     * Windows server installation into the install path.
     */
    private void installWindows() throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.installWindows()");
        logger.log(Level.INFO, "Beginning install of Windows jdbc server.");
        File deployDir = new File(this.installPath);
        // A non-empty target folder is refused with SCFException 60001. The flag set here keeps
        // uninstall from deleting content this install never placed.
        if (deployDir.isDirectory() || deployDir.exists()) {
            File[] children = deployDir.listFiles();
            if ((children != null) && (children.length != 0)) {
                String message = MessageFormat
                        .format(
                                "Skipping installation:  Installation path {0} is not empty in the supplied install location.",
                                deployDir.getAbsolutePath());
                // Do not delete any files from install path, since install will not copy any files in a nonempty
                // install folder.
                nonEmptyInstalllFolder = true;
                logger.log(Level.WARNING, message);
                throw new SCFException(60001L, message);
            }
        }

        this.installPath = deployDir.getAbsolutePath();

        // extract the component installables in install directory
        logger.log(Level.FINER, new StringBuffer().append("Extracting component :").append(this.componentName)
                .toString());
        // The component is extracted first; the JAR files it leaves in installPath are then
        // expanded in place and removed by extractJDBCJar.
        extractComponent(this.componentName, this.installPath, true);

        // extract the jar file that got downloaded as part of component
        extractJDBCJar(this.installPath);

        logger.log(Level.FINEST, "Leaving JDBCServer.installWindows()");
    }

    /*
     * Unix server installation into the install path.
     */
    private void installUnix() throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.installUnix()");
        logger.log(Level.INFO, "Beginning install of Unix jdbc server.");
        File deployDir = new File(this.installPath);
        if (deployDir.isDirectory() || deployDir.exists()) {
            File[] children = deployDir.listFiles();
            if ((children != null) && (children.length != 0)) {
                String message = MessageFormat
                        .format(
                                "Skipping installation:  Installation path {0} is not empty in the supplied install location.",
                                deployDir.getAbsolutePath());
                // Do not delete any files from install path, since install will not copy any files in a nonempty
                // install folder.
                nonEmptyInstalllFolder = true;
                logger.log(Level.WARNING, message);
                throw new SCFException(60001L, message);
            }
        }

        this.installPath = deployDir.getAbsolutePath();

        // extract the component installables in install directory
        logger.log(Level.INFO, new StringBuffer().append("Extracting component : ").append(this.componentName)
                .toString());
        extractComponent(componentName, this.installPath, true);

        // extract the jar file that got downloaded as part of component
        extractJDBCJar(this.installPath);

        logger.log(Level.FINEST, "Leaving JDBCServer.installUnix()");
    }

    /*
     * IBM i Series server installation into the install path.
     */
    private void installIseries() throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.installIseries()");
        logger.log(Level.INFO, "Beginning install of iSeries jdbc server.");
        File deployDir = new File(this.installPath);
        if (deployDir.isDirectory() || deployDir.exists()) {
            File[] children = deployDir.listFiles();
            if ((children != null) && (children.length != 0)) {
                String message = MessageFormat
                        .format(
                                "Skipping installation:  Installation path {0} is not empty in the supplied install location.",
                                deployDir.getAbsolutePath());
                // Do not delete any files from install path, since install will not copy any files in a nonempty
                // install folder.
                nonEmptyInstalllFolder = true;
                logger.log(Level.WARNING, message);
                throw new SCFException(60001L, message);
            }
        }

        this.installPath = deployDir.getAbsolutePath();

        // extract the component installables in install directory
        logger.log(Level.INFO, new StringBuffer().append("Extracting component : ").append(this.componentName)
                .toString());
        extractComponent(componentName, this.installPath, true);

        // extract the jar file that got downloaded as part of component
        extractJDBCJar(this.installPath);

        logger.log(Level.FINEST, "Leaving JDBCServer.installIseries()");
    }

    /**
     * Changes the jdbc server support pack version.
     * 
     * @param newComponentName
     * @param userName
     */
    public void changeComponentWithUserName(String newComponentName, String userName) throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.changeComponentWithUserName()");

        String oldComponentName = this.componentName;

        // The state is captured before the stop attempt; stop failures are swallowed, and the
        // state is re-checked before any change.
        boolean wasRunning = (getState() == STATE_RUNNING);

        // Stop the Jdbc Server
        try {
            if (wasRunning) {
                stop("");
            }
        } catch (Exception e) {
            // ignore the exception.
        }

        // Only change the component if it stopped
        if (getState() == STATE_STOPPED) {

            if (platform.equals("windows")) {
                changeComponentWindows(newComponentName, oldComponentName);
            } else if (platform.equals("unix")) {
                changeComponentUnix(newComponentName, oldComponentName);
            } else if (platform.equals("os400")) {
                changeComponentIseries(newComponentName, oldComponentName);
            }

            // Remove old component mbean descriptor from registry
            try {
                // Have to remove all config and log metadata from the management console
                Set localServerObjectNames = mBeanServer.queryNames(ObjectName
                        .getInstance(new StringBuffer().append("jde:instanceName=").append(this.instanceName).append(
                                ",metricType=config,*").toString()), null);
                // Every config MBean of this instance is unregistered, whatever its targetType.
                // Individual unregister failures are ignored so the rest still go.
                for (Iterator lsonItor = localServerObjectNames.iterator(); lsonItor.hasNext();) {
                    try {
                        mBeanServer.unregisterMBean((ObjectName) lsonItor.next());
                    } catch (Throwable t) {
                    }
                }

                // Create a new registry for the support pack
                theRegistry.resetMetadata();
                theRegistry = Registry.getRegistry(this, null);

                // Extract the new metadata from the scp
                extractComponentMBeanDescriptor(newComponentName);
                // Load the new metadata into the registry to initialize the local mbeans
                loadTargetMBeanDescriptors(this.theRegistry, newComponentName);
                // Now use the metadata to register all the mbeans with the management console
                loadConfigurationMetricsFromRegistry();

                // Create the JdelogPropertiesManager for this instance
                this.jdelogPropertiesManager = new JdelogPropertiesManager(this.instanceName, this.targetType,
                        new StringBuffer().append(this.getConfigDir()).append(File.separatorChar).append(
                                JdelogPropertiesManager.JDELOG_PROP_FILE_NAME).toString());
            } catch (Throwable t) {
                // Trying to remove the old mbeans. Failure is OK as perform default
                // config 'might' make up for this.
            }
            // null skips the template cloning and the classloader/jdeHome settings. Only the E1LOG
            // setup and log discovery run here.
            performDefaultConfig(null);

            // If no exception, set this property to the new path.
            this.componentName = newComponentName;
            // Internal history
            XMLElement history = recordHistoricalEvent("changeComponent");
            history.setAttribute("instanceName", this.instanceName);
            history.setAttribute("targetType", this.targetType);
            history.setAttribute("oldComponent", oldComponentName);
            if (userName != null) {
                history.setAttribute("userName", userName);
            }
            history.setAttribute("newComponent", this.componentName);
            saveHistoryDocument();
        }

        // This runs even if the component change was skipped, so a server that was running is
        // always started again.
        if (wasRunning) {
            start("");
        }

        logger.log(Level.FINEST, "Leaving JDBCServer.changeComponentWithUserName()");
    }

    /**
     * Changes the jdbc server support pack version on windows platform.
     * 
     * @param newComponentName
     * @param oldComponentName
     * @throws Exception
     */
    private boolean changeComponentWindows(String newComponentName, String oldComponentName) throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.changeComponentWindows()");
        logger.log(Level.FINER, new StringBuffer().append("Extracting component :").append(newComponentName).append(
                "replacing component : ").append(oldComponentName).toString());

        // Update the new SCP to install
        this.extractComponent(newComponentName, this.installPath, true);
        this.extractJDBCJar(this.installPath);

        logger.log(Level.FINEST, "Leaving JDBCServer.changeComponentWindows()");
        return true;
    }

    /**
     * Changes the jdbc server support pack version on unix platform.
     * 
     * @param newComponentName
     * @param oldComponentName
     * @throws Exception
     */
    private boolean changeComponentUnix(String newComponentName, String oldComponentName) throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.changeComponentUnix()");
        logger.log(Level.FINER, new StringBuffer().append("Extracting component :").append(newComponentName).append(
                "replacing component : ").append(oldComponentName).toString());

        // Update the new SCP to install
        this.extractComponent(newComponentName, this.installPath, true);

        // Extract the JAR files
        extractJDBCJar(this.installPath);

        logger.log(Level.FINEST, "Leaving JDBCServer.changeComponentUnix()");
        return true;
    }

    /**
     * Changes the jdbc server support pack version on iseries platform.
     * 
     * @param newComponentName
     * @param oldComponentName
     * @throws Exception
     */
    private boolean changeComponentIseries(String newComponentName, String oldComponentName) throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.changeComponentIseries()");
        logger.log(Level.FINER, new StringBuffer().append("Extracting component :").append(newComponentName).append(
                "replacing component : ").append(oldComponentName).toString());

        // Update the new SCP to install
        this.extractComponent(newComponentName, this.installPath, true);

        // Extract the JAR files
        extractJDBCJar(this.installPath);

        logger.log(Level.FINEST, "Leaving JDBCServer.changeComponentIseries()");
        return true;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentName() {
        return this.componentName;
    }

    /**
     * @see com.brivoza.mgmt.targets.ManagedTarget#reloadLogFiles()
     */
    public void reloadLogFiles() {
        logger.log(Level.FINE, "Entering JDBCServer.reloadLogFiles()");
        // We must always reset the logs directory from the jdelog.properties file that this
        // agent will explicitly manage.
        if (null != this.jdelogPropertiesManager) {
            // Log directories are reset from jdelog.properties before every discovery, so changes
            // to that file are picked up here.
            setLogDirs(this.jdelogPropertiesManager);
        }

        // Discover the log files for the instance.
        this.logCount = ServerLogFile.discoverLogs(this.instanceName, this.targetType, null, getLogDirs(),
                new java.io.FilenameFilter() {
                    public boolean accept(File directory, String fileName) {
                        // Accepted names end in .log, .err or .out, or contain ".log." without
                        // ending in .lck, all case-insensitively. For example, "jas.log.3" is
                        // accepted and "jas.log.lck" is rejected.
                        return ((fileName.toLowerCase().endsWith(".log")) || (fileName.toLowerCase().endsWith(".err")) || (fileName.toLowerCase().endsWith(".out"))
                                || ((fileName.toLowerCase().indexOf(".log.") != -1) && !fileName.toLowerCase()
                                        .endsWith(".lck")));
                    }
                }, false);
        logger.log(Level.FINEST, "Leaving JDBCServer.reloadLogFiles()");
    }

    /**
     * Installs a JDBC driver, this involves downloading the driver files to the classes/ directory of the server
     * installation directory.
     * 
     * @param jdbcDriversURL
     *            the URL that is used to indicate where the driver packages should be pulled from.
     * @param jdbcDriversSetting
     *            type of driver to install.
     */
    public void installJDBCDriver(String jdbcDriversURL, String jdbcDriversSetting) throws java.lang.Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.installJDBCDriver()");
        // The null checks throw NullPointerException naming the argument. An empty URL passes here
        // and is rejected below.
        if (jdbcDriversURL == null) {
            throw new NullPointerException("driverURL");
        }

        if (jdbcDriversSetting == null) {
            throw new NullPointerException("driverType");
        }

        // Copy the jdbc driver libraries to the classes/ directory of the server installation directory
        String installLocation = new StringBuffer().append(this.installPath).append(File.separatorChar).append(classes)
                .toString();

        logger.log(Level.INFO, new StringBuffer().append("Installing the JDBC driver '").append(jdbcDriversSetting)
                .append("' to JDBCServer '").append(this.instanceName).append("' to location '").append(
                        installLocation).append("'.").toString());
        // Make sure the destination directory exists.
        File installDir = new File(installLocation);
        if ((!installDir.exists()) && (!installDir.mkdirs())) {
            String message = new StringBuffer().append("Unable to install the JDBC driver type '").append(
                    jdbcDriversSetting).append("' to JDBCServer '").append(this.instanceName).append(
                    "';  the directory '").append(installDir.getAbsolutePath()).append("' could not be created.")
                    .toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message);
        }

        // Based on the driver type, determine the files that need to be downloaded.
        String[] requiredDriverFiles = JDBCDriverComponent.getRequiredDriverFiles(jdbcDriversSetting);
        if ((requiredDriverFiles == null) || (requiredDriverFiles.length == 0)) {
            String message = new StringBuffer().append("Unable to install the JDBC driver of type '").append(
                    jdbcDriversSetting).append("' to JDBCServer '").append(this.instanceName).append(
                    "';  the driver was not recognized.").toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message);
        } else if ((jdbcDriversURL == null) || (jdbcDriversURL.length() < 1)) {
            String message = new StringBuffer().append(
                    "Unable to download the JDBC driver from url '").append(jdbcDriversURL).append(
                    "' to location '").append(installLocation).append(
                    "';  the URL does not specify an actual file to download.").toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message);
        } else {
            // Each required file is downloaded from below the supplied URL.
            try {
                for (int i = 0; i < requiredDriverFiles.length; i++) {
                    ComponentCollection.downloadFile(new StringBuffer().append(jdbcDriversURL).append(
                            requiredDriverFiles[i]).toString(), installLocation);
                }
            } catch (Exception e) {
                String message = new StringBuffer().append("Unable to download the JDBC driver '").append(
                        jdbcDriversSetting).append("' from URL '").append(jdbcDriversURL).append("' to location '").append(
                        installLocation).append("';  an exception occurred during the transfer.").toString();

                // Cleanup all associated files that were downloaded
                File deleteMe = null;
                // After any download failure, every file of the driver's list is deleted from
                // classes/, including ones already there before this call.
                for (int i = 0; i < requiredDriverFiles.length; i++) {
                    deleteMe = new File(installDir, requiredDriverFiles[i]);
                    if (deleteMe.exists()) {
                        deleteMe.delete();
                    }
                }
                // Log the message and throw an exception
                logger.log(Level.WARNING, message, e);
                throw new Exception(message, e);
            }
        }
        logger.log(Level.FINEST, "Leaving JDBCServer.installJDBCDriver()");
    }

    /**
     * Obtains the list of installed JDBC drivers.
     * 
     * @return An array of <CODE>String</CODE> objects, one element for each installed driver.
     */
    public String[] getInstalledJDBCDrivers() {
        logger.log(Level.FINEST, "Entering JDBCServer.getInstalledJDBCDrivers()");
        // A missing classes directory yields an empty array rather than an error.
        File configDir = new File(new StringBuffer().append(this.installPath).append(
                File.separatorChar).append(classes).toString());
        if (!configDir.exists()) {
            String message = new StringBuffer().append(
                    "Unable to determine the installed JDBC drivers;  the directory '").append(
                    configDir.getAbsolutePath()).append("' expected to exist but was not found.").toString();

            logger.log(Level.WARNING, message);
            return new String[0];
        }
        ArrayList installedDrivers = new ArrayList();
        String[] driverTypes = JDBCDriverComponent.DRIVER_TYPES;
        for (int i = 0; i < driverTypes.length; i++) {
            String[] requiredDriverFiles = JDBCDriverComponent.getRequiredDriverFiles(driverTypes[i]);
            if ((requiredDriverFiles != null) && (requiredDriverFiles.length != 0)) {
                // A driver counts as installed only if every one of its required files exists.
                // Types with no file list are never reported.
                boolean found = true;
                for (int f = 0; f < requiredDriverFiles.length; f++) {
                    // A driver is available only if the directory contains all the required files.
                    found &= new File(configDir, requiredDriverFiles[f]).exists();
                }
                if (found) {
                    installedDrivers.add(driverTypes[i]);
                }
            }
        }
        logger.log(Level.FINEST, "Leaving JDBCServer.getInstalledJDBCDrivers()");
        return (String[]) installedDrivers.toArray(new String[installedDrivers.size()]);
    }

    /**
     * Uninstalls a JDBC driver. This removes all the required library files, available for a specific driver type,
     * from the classes directory of the server installation directory.
     * 
     * @param jdbcDriversSetting
     *            the type of driver to uninstall.
     */
    public void uninstallJDBCDriver(String jdbcDriversSetting) throws java.lang.Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.uninstallJDBCDriver()");
        if (jdbcDriversSetting == null) {
            throw new NullPointerException("driverType");
        }
        // The jdbc driver libraries are in the classes/ directory of the server installation directory
        String installLocation = new StringBuffer().append(this.installPath).append(File.separatorChar).append(classes)
                .toString();
        logger.log(Level.INFO, new StringBuffer().append("Uninstalling the JDBC driver '").append(jdbcDriversSetting)
                .append("' from JDBCServer '").append(this.instanceName).append("' from location '").append(
                        installLocation).append("'.").toString());
        // Make sure the directory exists.
        File installDir = new File(installLocation);
        if ((!installDir.exists()) && (!installDir.mkdirs())) {
            String message = new StringBuffer().append(
                    "Unable to uninstall the JDBC driver type '").append(jdbcDriversSetting).append(
                    "' from JDBCServer '").append(this.instanceName).append("';  the directory '").append(
                    installDir.getAbsolutePath()).append("' could not be created.").toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message);
        }
        try {
            File deleteMe = null;
            // Based on the driver type, determine the files that need to be deleted.
            String[] requiredDriverFiles = JDBCDriverComponent.getRequiredDriverFiles(jdbcDriversSetting);
            // Missing files are skipped, and a failed delete is neither logged nor reported. If
            // the type has no file list, the loop throws and the catch reports it as a failed
            // uninstall.
            for (int f = 0; f < requiredDriverFiles.length; f++) {
                deleteMe = new File(installLocation, requiredDriverFiles[f]);
                if (deleteMe.exists()) {
                    if (deleteMe.delete()) {
                        logger.log(Level.FINE, new StringBuffer().append("Removing the JDBC driver file '").append(
                                deleteMe.getAbsolutePath()).append("' : ").toString());
                    }
                }
            }
        } catch (Exception e) {
            String message = new StringBuffer().append("Unable to uninstall the JDBC driver of type + '").append(
                    jdbcDriversSetting).append("'.").toString();
            logger.log(Level.WARNING, message, e);
            throw new Exception(message, e);
        }
        logger.log(Level.INFO, new StringBuffer().append("Successfully uninstalled the JDBC driver '").append(
                jdbcDriversSetting).append("' from instance '").append(this.instanceName).append(
                "' in location '").append(installLocation).append("'.").toString());
        logger.log(Level.FINEST, "Leaving JDBCServer.uninstallJDBCDriver()");
    }

    /**
     * Extracts every JAR file found in the given directory into it and deletes the JAR files afterwards.
     * 
     * @param caminoHome
     *            The directory to extract the driver JAR files to.
     * @throws SCFException
     *             if no jar file was found.
     */
    private void extractJDBCJar(String caminoHome) throws Exception {

        logger.log(Level.FINEST, "Entering JDBCServer.extractJDBCJar()");
        File deploydir = new File(caminoHome);
        // If the path is not a directory, this does nothing and raises no error. If it is a
        // directory without JAR files, it throws SCFException 103.
        if (deploydir.isDirectory()) {
            File[] driverJARFiles = deploydir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if ((name.toLowerCase().endsWith(".jar")) && !(new File(dir.getAbsolutePath(), name).isDirectory())) {
                        return true;
                    }
                    return false;
                }
            });
            if ((driverJARFiles == null) || (driverJARFiles.length == 0)) {
                // No jar files extracted
                String message = new StringBuffer().append(
                        "Unable to extract the JAR files contained in the software component '").append(
                        componentName).append("';  no jar files were found").toString();
                logger.log(Level.WARNING, message);
                throw new SCFException(103L, message);
            }
            // The list is taken once before the loop, so JAR files produced by extracting others
            // are neither extracted nor deleted. Each JAR is deleted right after its extraction.
            for (int i = 0; i < driverJARFiles.length; i++) {
                String message = new StringBuffer()
                        .append("Extracting the JAR file '").append(
                                driverJARFiles[i].getAbsolutePath()).append("'.").toString();
                logger.log(Level.FINE, message);
                // Now extract the jar file which got downloaded
                E1AgentUtils.extractJarFile(driverJARFiles[i].getAbsolutePath(), deploydir.getAbsolutePath(), true);
                // Since jar file might be big, we can delete the jar file
                // after extracting it
                E1AgentUtils.recursiveDelete(driverJARFiles[i]);
            }
        }
        logger.log(Level.FINEST, "Leaving JDBCServer.extractJDBCJar()");
    }

    /**
     * Creates an JDBC Server instance control script (DAS.bat for Windows, DAS.sh for Unix). THis includes getting the
     * extra vm arguments, setting up right java instance to be used to start the server and the
     * data access support pack jar to be run.
     * 
     * @return The absolute path of the control script, or null if it could not be created.
     */
    private String createControlScript() {
        logger.log(Level.FINEST, "Entering JDBCServer.createControlScript()");

        File controlScript = null;

        // A blank space, not an empty string, keeps the command's spacing. If the vmOptions lookup
        // fails, the failure is logged and the script is still written with no extra options.
        String vmArgs = " "; // Extra vm arguments used to start the jdbc server

        // Do not try to create a das.bat or das.sh if the classes directory does not exist yet.
        File classesDir = new File(this.installPath + File.separator + classes);
        // The script needs classes/JdbcDas_JAR.jar. Without the classes directory, null is
        // returned and start and stop launch nothing.
        if (!classesDir.isDirectory()) {
            logger
                    .log(
                            Level.FINE,
                            new StringBuffer()
                                    .append(this.installPath)
                                    .append(File.separator)
                                    .append(
                                            "classes directory not available at this time to create the Data Access Server control script.")
                                    .toString());
            logger.log(Level.FINEST, "Leaving JDBCServer.createControlScript()");

            return null;
        }

        try { // Get the extra vm arguments to be used to start the jdbc server instance.
            ObjectName jdbcServerConfigObjectName = getMetricObjectName("config", "jdbcserver_das_configuration");
            vmArgs = (String) mBeanServer.getAttribute(jdbcServerConfigObjectName, "vmOptions");
            if ((vmArgs == null) || (vmArgs.length() == 0)) { // if vmOptions is null or blank set it to blank space.
                vmArgs = " ";
            }
        } catch (AttributeNotFoundException e) {
            logger.log(Level.WARNING, new StringBuffer()
                    .append("Failed when configuring metrics for instance '").append(this.instanceName).toString(), e);
        } catch (InstanceNotFoundException e) {
            logger.log(Level.WARNING, new StringBuffer()
                    .append("Failed when configuring metrics for instance '").append(this.instanceName).toString(), e);
        } catch (Exception e) {
            logger.log(Level.WARNING, new StringBuffer()
                    .append("Failed when configuring metrics for instance '").append(this.instanceName).toString(), e);
        }

        if (platform.equals("windows")) { // For Windows das.bat is formed.

            // The script hands its first six command-line arguments to the jar. For example, start
            // runs "das.bat -start", which becomes "<java> <vmArgs> -Ddefault_path=<configDir>
            // -jar <installPath>\classes\JdbcDas_JAR.jar -start". Stop fills four of the six
            // slots. Calls needing more than six arguments would lose the extras.
            StringBuffer windowsCommand = new StringBuffer().append(E1AgentUtils.getJavaExe())// java exe
                    .append(" ").append(vmArgs).append(" ") // vmargs
                    .append("-Ddefault_path=").append(this.configDir)// config directory
                    .append(" ").append("-jar") // jar switch
                    .append(" ").append(this.installPath).append(File.separator) // support home
                    .append(classes).append(File.separator).append("JdbcDas_JAR.jar")// jar name
                    .append(" ").append("%1") // %1 command line arg
                    .append(" ").append("%2") // %2 command line arg
                    .append(" ").append("%3") // %3 command line arg
                    .append(" ").append("%4") // %4 command line arg
                    .append(" ").append("%5") // %5 command line arg
                    .append(" ").append("%6"); // %6 command line arg
            try {
                // Any existing script is deleted and written again from scratch on each call, so
                // manual edits never survive.
                controlScript = new File(installPath + File.separatorChar + DAS_BAT);// das.bat
                if (controlScript.exists()) {// delete it if already exists
                    E1AgentUtils.recursiveDelete(controlScript);
                }
                controlScript.createNewFile();// create a new das.bat.

                FileWriter writer = new FileWriter(controlScript);
                writer.write(new StringBuffer().append(windowsCommand).append("\n").toString());
                writer.flush();
                writer.close();

            } catch (Exception e) {
                logger.log(Level.WARNING,
                        new StringBuffer().append("Unable to create ").append(installPath).append(File.separator)
                                .append(DAS_BAT).append("for Data Access Server control.").toString(), e);
                logger.log(Level.FINE, "Leaving JDBCServer.createControlScript()");
                return null;
            }
        } else if (platform.equals("os400")) { // For iSeries das.sh is formed.
            // The trailing '&' runs the server in the background, so Runtime.exec in start returns
            // at once. That is why start and stop poll getState instead of waiting on the process.
            StringBuffer linixCommand = new StringBuffer().append(E1AgentUtils.getJavaExe())// java exe
                    .append(" ").append(vmArgs).append(" ") // vmargs
                    .append("-Ddefault_path=").append(this.configDir)// config directory
                    .append(" ").append("-jar") // jar switch
                    .append(" ").append(this.installPath).append(File.separator) // support home
                    .append(classes).append(File.separator).append("JdbcDas_JAR.jar")// jar name
                    .append(" ").append("$1") // $1 command line arg
                    .append(" ").append("$2") // $2 command line arg
                    .append(" ").append("$3") // $3 command line arg
                    .append(" ").append("$4") // $4 command line arg
                    .append(" ").append("$5") // $5 command line arg
                    .append(" ").append("$6") // $6 command line arg
                    .append(" ").append("&"); // appending '&'.. to run it in background.

            try {
                controlScript = new File(installPath + File.separatorChar + DAS_SH);// das.sh
                if (controlScript.exists()) {
                    E1AgentUtils.recursiveDelete(controlScript);
                }
                controlScript.createNewFile();
                FileWriter writer = new FileWriter(controlScript);
                // The iSeries script uses /bin/sh and gets no chmod; chmodUnix would return at
                // once on this platform anyway.
                writer.write("#! /bin/sh\n");
                writer.write("# Do not modify this script directly,\n");
                writer
                        .write("# they are dynamically created each time the server is started using server manager.\n");
                writer.write("# \n");
                writer.write(new StringBuffer().append(linixCommand).append("\n").toString());
                writer.flush();
                writer.close();
            } catch (Exception e) {
                logger.log(Level.WARNING,
                        new StringBuffer().append("Unable to create ").append(installPath).append(File.separator)
                                .append(DAS_SH).append("for Data Access Server control.").toString(), e);
                logger.log(Level.FINE, "Leaving JDBCServer.createControlScript()");
                return null;
            }
        } else if (platform.equals("unix")) { // For UNIX das.sh is formed.
            // This is the same command as the iSeries script, including the trailing '&'. This
            // variant alone gets a ksh shebang and a chmod to 0750 afterwards (owner rwx, group
            // r-x, others none).
            StringBuffer linixCommand = new StringBuffer().append(E1AgentUtils.getJavaExe())// java exe
                    .append(" ").append(vmArgs).append(" ") // vmargs
                    .append("-Ddefault_path=").append(this.configDir)// config directory
                    .append(" ").append("-jar") // jar switch
                    .append(" ").append(this.installPath).append(File.separator) // support home
                    .append(classes).append(File.separator).append("JdbcDas_JAR.jar")// jar name
                    .append(" ").append("$1") // $1 command line arg
                    .append(" ").append("$2") // $2 command line arg
                    .append(" ").append("$3") // $3 command line arg
                    .append(" ").append("$4") // $4 command line arg
                    .append(" ").append("$5") // $5 command line arg
                    .append(" ").append("$6") // $6 command line arg
                    .append(" ").append("&"); // appending '&'.. to run it in background.

            try {
                controlScript = new File(installPath + File.separatorChar + DAS_SH);// das.sh
                if (controlScript.exists()) {
                    E1AgentUtils.recursiveDelete(controlScript);
                }
                controlScript.createNewFile();
                FileWriter writer = new FileWriter(controlScript);
                writer.write("#!/bin/ksh\n");
                writer.write("# Do not modify this script directly,\n");
                writer
                        .write("# they are dynamically created each time the server is started using server manager.\n");
                writer.write("# \n");
                writer.write(new StringBuffer().append(linixCommand).append("\n").toString());
                writer.flush();
                writer.close();

                // execute the chmod for the script to set execute permissions for the current user.
                chmodUnix(controlScript.getAbsolutePath(), "0750");
            } catch (Exception e) {
                logger.log(Level.WARNING,
                        new StringBuffer().append("Unable to create ").append(installPath).append(File.separator)
                                .append(DAS_SH).append("for Data Access Server control.").toString(), e);
                logger.log(Level.FINE, "Leaving JDBCServer.createControlScript()");
                return null;
            }
        }

        logger.log(Level.FINEST, "Leaving JDBCServer.createControlScript()");
        return (controlScript == null ? null : controlScript.getAbsolutePath());
    }

    /**
     * Changes the Data Access Service Password
     */
    public void changePassword() throws Exception {
        logger.log(Level.FINEST, "Entering JDBCServer.changePassword()");

        // With no known port or current password, this only logs and returns normally; no change
        // is attempted.
        if ((dataAccessServicePort == null) || (dataAccessServicePassword == null)) {
            logger.log(Level.INFO, new StringBuffer().append(
                    "Failed to change password for the Data Access Server for ").append(instanceName).append(
                    ". host: ").append(E1Agent.getAgent().getHostName()).append(
                    ".  The Data Access Server current password or port is null.  These items should have been captured when the Data Access Server was started.  ").append(
                    "Data Access Server must be started from Server Manager if you are attempting to stop from Server Manager.")
                    .toString());
        } else {

            ObjectName jdbcServerConfigObjectName = getMetricObjectName("config", "jdbcserver_das_configuration");
            String newPassword = null;

            // The new password comes from the same config attribute that start reads. The current
            // one is the password held in memory since the last start or change.
            newPassword = (String) mBeanServer.getAttribute(jdbcServerConfigObjectName, "dataAccessServicePassword");

            if (newPassword == null) {
                throw new Exception(new StringBuffer().append("Unable to change password for instance '").append(
                        instanceName).append("'.  The dataAccessServicePassword must be set in the ini.").toString());
            }

            // The running server itself performs the change. When stopped, this throws, and the
            // ini value is taken on the next start instead.
            if (getState() != STATE_RUNNING) {
                String message = new StringBuffer().append(
                        "Unable to change the Data Access Server password for instance '")
                        .append(instanceName).append("' ").append(" host: ").append(E1Agent.getAgent().getHostName())
                        .append(" port: ").append(dataAccessServicePort).append(
                                ".  The Data Access Server must be in a started state to chanage the password.  If in a stopped state, ").append(
                                "the DataAccessServicePassword will be taken from the ini when the Data Access Server is started.")
                        .toString();
                logger.log(Level.WARNING, message);
                throw new Exception(message);

            }
            logger.log(Level.FINE, new StringBuffer().append("Changing the password for Data Access Server instance '")
                    .append(instanceName).append("'.").toString());
            // The jar is given, in order, "-chpwd", host, port, current password, new password,
            // for example "-chpwd myhost 1234 old new". Both passwords appear in plain text on the
            // command line.
            String[] jdbcChangePwdCommand = new String[] {
            		E1AgentUtils.getJavaExe(),
                    "-jar",
                    new StringBuffer().append(installPath).append(File.separator).append(classes)
                            .append(File.separator).append("JdbcDas_JAR.jar").toString(), "-chpwd",
                    E1Agent.getAgent().getHostName(), dataAccessServicePort, new String(dataAccessServicePassword),
                    newPassword };
            E1AgentUtils.CommandLineReader commandLineReader = E1AgentUtils.CommandLineReader
                    .getInstance(jdbcChangePwdCommand);
            String tempState = commandLineReader.getStdout();

            if (tempState.length() <= 0) {
                String message = new StringBuffer().append(
                        "Unable to change the Data Access Server password for instance '").append(instanceName).append(
                        "'.").append(" host: ").append(E1Agent.getAgent().getHostName()).append(" port: ").append(
                        dataAccessServicePort).toString();
                logger.log(Level.WARNING, message);
                throw new Exception(message);
            } else {

                // Success is recognised only by CHPWD_SUCCESS appearing in stdout. Anything else,
                // including a zero exit, counts as failure.
                if (tempState.indexOf(JDBCServer.CHPWD_SUCCESS) == -1) {
                    String message = new StringBuffer().append(
                            "Unable to change the Data Access Server password for instance '").append(instanceName)
                            .append("'.").append(" host: ").append(E1Agent.getAgent().getHostName()).append(" port: ")
                            .append(dataAccessServicePort).toString();
                    logger.log(Level.WARNING, message);
                    throw new Exception(message);
                }

                // successfully changed the password, now need to save it for futher calls.
                dataAccessServicePassword = newPassword.getBytes();
                savePersistedProperty("DataAccessServicePassword", new String(Base64.encodeBase64(E1Agent
                        .encrypt(dataAccessServicePassword))));

                logger.log(Level.FINE, new StringBuffer().append(
                        "Successfully changed the Data Access Server for instance '").append(instanceName).append(
                        "'.").append(" host: ").append(E1Agent.getAgent().getHostName()).append(" port: ").append(
                        dataAccessServicePort).toString());
            }

        }

        logger.log(Level.FINEST, "Leaving JDBCServer.changePassword()");
    }

    /**
     * Sets permissions to all the files/directories as indicated by the permissions.
     * 
     * @param path
     * @param permissions
     * @throws SCFException
     */
    private void chmodUnix(String path, String permissions) throws SCFException {
        // This is a no-op for a null path and for every platform except "unix".
        if (path == null || !(platform.equals("unix"))) {
            return;
        }
        logger.log(Level.FINE, "Performing the chmod operation on the file/directory {0} to mode {1}", new Object[] {
                path, permissions });

        File binDir = new File(path);
        E1AgentUtils.CommandLineReader chmodReader = null;

        // If it's a file, just execute a chmod on it.
        if (binDir.isFile()) {
            // A file gets a plain chmod; a directory gets "chmod -R", so every file beneath it
            // ends up with the same mode.
            String[] cmd = new String[] { "chmod", permissions, binDir.getAbsolutePath() };
            chmodReader = E1AgentUtils.CommandLineReader.getInstance(cmd);
        }
        // If it's a directory, have chmod recurse into the directory and change all the files to the same thing.
        else if (binDir.isDirectory()) {
            String[] cmd = new String[] { "chmod", "-R", permissions, binDir.getAbsolutePath() };
            chmodReader = E1AgentUtils.CommandLineReader.getInstance(cmd);
        }
        // A non-zero exit code is logged together with chmod's stderr and raised as SCFException
        // 30007.
        if (chmodReader.getExitCode() != 0) // Failure in chmod command
        {
            String message = MessageFormat.format("Unable to execute the chmod operation on file {0} to mode {1}}",
                    new Object[] { path, permissions });
            logger.log(Level.WARNING, message);
            logger.log(Level.WARNING, chmodReader.getStderr());
            throw new SCFException(30007L, message);
        }

        logger
                .log(
                        Level.FINEST,
                        "Successfully performed the chmod operation on the file/directory {0} to mode {1}",
                        new Object[] { path, permissions });
    }

}
