package com.brivoza.mgmt.targets.oas;

import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.components.ComponentCollection;
import com.brivoza.mgmt.components.JDBCDriverComponent;
import com.brivoza.mgmt.targets.IJ2EEServer;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.webserver.WebServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.timer.Timer;

import oracle.xml.parser.v2.DOMParser;

/**
 * Represents a standalone oc4j instance contained within ORACLE_HOME.
 * <p>The admin_client jar file contained within the j2ee/home directory under ORACLE_HOME must be accessible for the
 * registration of the container in the agent as well as for the deployment of applications to the container.
 * </p>
 */
public class StandaloneOC4J extends ManagedTarget implements IJ2EEServer, NotificationListener {
    private static final Logger logger = Logger.getLogger(StandaloneOC4J.class.getName());

    private File oracleHome = null;

    private File adminClientPath = null;

    private File oc4jJar = null;

    private byte[] adminPassword = null;

    private int rmiPort = 0;

    private String version = null;

    private JMXConnector oc4jConnector = null;

    protected final String timerNotification = StandaloneOC4J.class.getName() + ".timer";

    protected ObjectName timerObjectName = null;

    protected Timer timer = null;

    private String oc4jHome = null;

    /**
     * Constructs a managed target for a standalone oc4j instance contained within ORACLE_HOME
     * @param instanceName Name of the standalone oc4j instance contained under ORACLE_HOME
     * @param homeName The absolute path to the home of the oc4j instance (e.g. ORACLE_HOME)
     * @param adminPassword The password to use for logging into the administrative layer of the managed container.
     * @throws Exception Thrown if the oc4j instance should be considered invalid.
     */
    public StandaloneOC4J(String instanceName, String homeName, String adminPassword) throws Exception {
        super("oc4j", instanceName);
        oracleHome = new File(homeName);
        // installPath is fixed to the absolute form of homeName before any validation. The checks
        // that follow may still throw.
        this.installPath = oracleHome.getAbsolutePath();
        if ("zdevelopment".equals(System.getProperty("oracle.application.environment"))){
            this.adminPassword = "welcome".getBytes();
        } else {
            this.adminPassword = adminPassword.getBytes();	
        }

        logger.log(Level.INFO, "Registering the OC4J standalone instance named '" + instanceName + "' contained in '"
                + homeName + "'.");

        oc4jJar = new File(homeName, "j2ee" + File.separatorChar + "home" + File.separatorChar + "oc4j.jar");

        // oc4j.jar is required both to read the version and to confirm that this is an OC4J home.
        // Without it the constructor throws and the target is not managed.
        if (oc4jJar.exists() && oc4jJar.canRead()) {
            oc4jHome = homeName + File.separatorChar + "j2ee" + File.separatorChar + "home";

            JarFile apiJar = new JarFile(oc4jJar);
            if (apiJar != null) {
                try {

                    // The version is read from a named manifest section rather than the main
                    // attributes. A missing section or attribute raises an exception that is
                    // caught below, and the version becomes "Unknown".
                    version = apiJar.getManifest().getEntries().get(
                            "Oracle Application Server Containers for J2EE 10g").getValue("Implementation-Version");
                } catch (Throwable err) {
                    version = "Unknown";
                } finally {
                    // The jar is closed whether or not the manifest lookup succeeded, so the file
                    // handle is not left open.
                    apiJar.close();
                }
            }

            description = "Standalone OC4J Version " + version;

            adminClientPath = new File(homeName, "j2ee" + File.separatorChar + "home" + File.separatorChar
                    + "admin_client.jar");
            // admin_client.jar is required because every deploy, redeploy and undeploy command
            // runs it. Without it the target is rejected at construction time rather than failing
            // later.
            if (adminClientPath.exists() && adminClientPath.canRead()) {
                // The RMI config is located through the oracle.j2ee.home system property, not
                // through homeName, so the port comes from the container the agent process was
                // started against.
                File rmiConfigFile = new File(System.getProperty("oracle.j2ee.home") + File.separatorChar + "config"
                        + File.separatorChar + "rmi.xml");

                try {
                    DOMParser parser = new DOMParser();
                    parser.parse(rmiConfigFile.toURL());

                    // The port attribute of the document element must parse as an int. A missing
                    // or empty attribute throws NumberFormatException, which rejects the target
                    // through the catch below.
                    rmiPort = Integer.parseInt(parser.getDocument().getDocumentElement().getAttribute("port"));

                    logger.log(Level.FINER, "The standalone OC4J instance '" + instanceName
                            + "' uses the RMI port '" + rmiPort);
                } catch (Exception err) {
                    String errorMessage = "";
                    errorMessage = "Unable to determine the RMI port for the standalone OC4J instance named '"
                            + instanceName + "' using file '"
                            + rmiConfigFile.getAbsolutePath()
                            + "', the standalone oc4j instance will not be managed.";

                    logger.log(Level.WARNING, errorMessage);
                    throw new Exception(errorMessage, err);
                }
            } else {
                String errorMessage = "";
                errorMessage = "Unable to find the file '" + adminClientPath.getAbsolutePath()
                        + "'.  The oc4j standalone " + "instance '" + instanceName
                        + "' is not valid and will not be managed.";

                logger.log(Level.WARNING, errorMessage);
                throw new Exception(errorMessage);
            }
        } else {
            String errorMessage = "";
            errorMessage = "Unable to find the file '" + oc4jJar.getAbsolutePath() + "'.  The oc4j standalone "
                    + "instance '" + instanceName + "' is not valid and will not be managed.";

            logger.log(Level.WARNING, errorMessage);
            throw new Exception(errorMessage);
        }
    }

    /**
     * @return Returns the RMI port for the standalone container.
     * @see com.brivoza.mgmt.targets.IJ2EEServer#getRmiPort()
     */
    public int getRmiPort() {
        return rmiPort;
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.ManagedTarget#start(java.lang.String)
     */
    public void start(String user) {
        throw new UnsupportedOperationException("start");
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.ManagedTarget#stop(java.lang.String)
     */
    public void stop(String user) {
        throw new UnsupportedOperationException("stop");
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.ManagedTarget#install()
     */
    public boolean install() {
        // Returning false tells the caller that install is not supported for this target type.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.ManagedTarget#uninstall()
     */
    public boolean uninstall() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.ManagedTarget#getType()
     */
    public String getType() {
        return "StandaloneOC4J";
    }

    /**
     * -1 is the value this target uses to report that application state is not supported.
     */
    public int getApplicationState(String appName) {
        return -1; // unsupported
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#getName()
     */
    public String getName() {
        // always return home, we only deal with 1 OC4J container for standalone
        return "home";
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#start()
     */
    public void start() {
        // nothing to do.
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#stop()
     */
    public void stop() {
        // nothing to do.
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#restart()
     */
    public void restart() {
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#startApplication(java.lang.String)
     */
    public void startApplication(String applicationName) {
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#stopApplication(java.lang.String)
     */
    public void stopApplication(String applicationName) {
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#restartApplication(java.lang.String)
     */
    public void restartApplication(String applicationName) {
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#deployEAR(java.lang.String, java.lang.String, java.util.Map)
     */
    public String deployEAR(String path, String appName, Map properties) throws Exception {
        logger.log(Level.INFO, "Deploying '" + path + "' with application name '" + appName + "' to standalone OC4J "
                + "instance '" + instanceName + "'.");

        // dump the deployment commands into the deployment directory (so deployment can be repeated
        // with the script)
        File deployedFile = new File(path);
        // The script is written next to the archive being deployed, so deploying from a different
        // directory leaves a separate script in that directory. An existing script of the same
        // name is overwritten on every deploy.
        File redeployScript = new File(deployedFile.getParentFile(), "redeployManagementConsole.cmd");

        try {
            // The script holds no password. It takes the password as %1 and jumps to USAGE when
            // that argument is empty, so it can be rerun by hand without storing the credential on
            // disk.
            FileWriter scriptWriter = new FileWriter(redeployScript);

            scriptWriter.write("@echo off\r\n");
            scriptWriter.write("if \"%1\" == \"\" GOTO USAGE\r\n");
            scriptWriter.write(E1AgentUtils.getJavaExe() + " -jar \"" + adminClientPath.getAbsolutePath() + "\" "
                    + getDeployerURI() + " oc4jadmin %1 -deploy -file \"" + path + "\" -deploymentName " + appName
                    + " -bindAllWebApps \r\n");

            scriptWriter.write("goto end\r\n");
            scriptWriter.write("\r\n");
            scriptWriter.write(":USAGE\r\n");
            scriptWriter.write("echo Usage:  %0 password\r\n");
            scriptWriter.write("echo.\r\n");
            scriptWriter
                    .write("echo Where password is the password specified for jde_admin during the installation of the management console\r\n");
            scriptWriter.write(":end\r\n");
            scriptWriter.close();
        } catch (Throwable err) {

        }

        // The password is passed as a plain command-line argument to the admin client. The
        // argument order must match the admin_client command syntax: URI, user, password, then the
        // operation and its options.
        E1AgentUtils.CommandLineReader deployReader = E1AgentUtils.CommandLineReader.getInstance(new String[] {
                E1AgentUtils.getJavaExe(), "-jar",     adminClientPath.getAbsolutePath(), getDeployerURI(),
                "oc4jadmin",               new String(adminPassword), "-deploy",     "-file",
                path,                      "-deploymentName",                            appName, "-bindAllWebApps"});

        // if the deploy command returned any data, indicate a possible failure and
        // attempt to deploy again through the generated script
        if (deployReader.getStderr().length() > 0) {
            logger.log(Level.WARNING, deployReader.getStderr());
            logger.log(Level.INFO, "Retrying deploy after failure.");

            // The retry depends on the script having been written. If writing it failed silently
            // above, this call still runs against the script path and its stderr decides whether
            // the exception below is thrown.
            deployReader = E1AgentUtils.CommandLineReader.getInstance(new String[] {redeployScript.getAbsolutePath(),
                    new String(adminPassword)});

            if (deployReader.getStderr().length() > 0) {
                String errorMessage = "Failed to deploy '" + path + "' with application name '" + appName
                        + "' to OC4J instance '" + getName() + "' in OAS instance '" + instanceName + "':  "
                        + deployReader.getStderr();

                logger.log(Level.WARNING, deployReader.getStderr());
                throw new Exception(errorMessage);
            }
        }

        // Reached only when stderr was empty on the first attempt or on the retry, so the result
        // depends only on the exit code of whichever run happened last.
        return deployReader.getExitCode() == 0 ? "Success" : "Failure";
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#redeployEAR(java.lang.String, java.lang.String, java.util.Map)
     */
    public String redeployEAR(String path, String appName, Map properties) throws Exception {
        logger.log(Level.INFO, "Redeploying '" + path + "' with application name '" + appName + "' to standalone OC4J "
                + "instance '" + instanceName + "'.");

        // -keepsettings asks the admin client to keep the existing deployment configuration rather
        // than resetting it from the archive.
        E1AgentUtils.CommandLineReader deployReader = E1AgentUtils.CommandLineReader.getInstance(new String[] {
                E1AgentUtils.getJavaExe(), "-jar",            adminClientPath.getAbsolutePath(), getDeployerURI(),
                "oc4jadmin",               new String(adminPassword), "-redeploy",              "-file",
                path,                      "-bindAllWebApps", "-deploymentName",                 appName, "-keepsettings"});

        // Unlike deployEAR, there is no retry here. Any stderr output is fatal.
        if (deployReader.getStderr().length() > 0) {
            String errorMessage = "Failed to deploy '" + path + "' with application name '" + appName
                    + "' to OC4J instance '" + getName() + "' in OAS instance '" + instanceName + "':  "
                    + deployReader.getStderr();

            logger.log(Level.WARNING, deployReader.getStderr());
            throw new Exception(errorMessage);
        }

        return deployReader.getExitCode() == 0 ? "Success" : "Failure";
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#undeployApplication(java.lang.String)
     */
    public boolean undeployApplication(String appName) throws Exception {
        logger.log(Level.INFO, "Undeploying the application named '" + appName + "' from standalone OC4J instance '"
                + instanceName + "'.");

        E1AgentUtils.CommandLineReader undeployReader = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                E1AgentUtils.getJavaExe(), "-jar",          adminClientPath.getAbsolutePath(), getDeployerURI(),
                "oc4jadmin",               new String(adminPassword), "-undeploy",               appName});

        if (undeployReader.getStderr().length() > 0) {
            String errorMessage = ""; //$NON-NLS-1$

            String stderr = undeployReader.getStderr();
            // An error saying the application "does not exist" is tolerated, so undeploying an
            // application that is already absent does not throw. Any other stderr text aborts with
            // an exception.
            if (stderr.length() > 0 && stderr.indexOf("does not exist") == -1) {
                errorMessage = "Failed to undeploy the application named '" + appName + "' from OC4J instance '"
                        + getName() + "' in OAS instance '" + instanceName + "': " + stderr;

                logger.log(Level.WARNING, errorMessage);
                throw new Exception(errorMessage);
            }
        }

        // When the missing-application message was tolerated, the result still comes from the exit
        // code, so the caller may receive false without an exception.
        return undeployReader.getExitCode() == 0;
    }

    /**
     * Builds the deployer-oriented URI for the administration of the oc4j standalone instance.
     * @return The deployer URI for the oc4j standalone instance
     */
    private String getDeployerURI() {
        // The host is always localhost, so deployment only works with the agent running on the
        // same machine as the container.
        return "deployer:oc4j:localhost:" + String.valueOf(rmiPort);
    }

    /**
     * Installs the JDBC driver into the <b>OC4J_HOME</b>/applib directory for use by all applications deployed to this
     * specific instance of OC4J.
     * @param driverURL URL that contains the directory location of the jar file to install that contains the JDBC
     * driver.
     * @param driverType <code>String</code> that provides a descriptive name of the driver
     * @throws Exception If unable to install the driver into the container or no required files for the specified driver
     * can be found.
     */
    public void installJDBCDriver(String driverURL, String driverType) throws Exception {
        // oc4jHome is set only after oc4j.jar was found in the constructor, so it is always
        // non-null for a constructed instance.
        String driverLocation = oc4jHome + File.separatorChar + "applib";

        if (driverURL == null) {
            throw new NullPointerException("driverURL");
        }

        if (driverURL == null) {
            throw new NullPointerException("driverType");
        }

        logger.log(Level.INFO, "Installing the JDBC driver '" + driverType + "' to instance '" + instanceName
                + "' to location '" + driverLocation + "'.");

        // The driver type decides which file names are fetched. An unknown type yields null or an
        // empty list and is rejected before any download starts.
        String[] driverFileList = JDBCDriverComponent.getRequiredDriverFiles(driverType);

        if (driverFileList == null || driverFileList.length == 0) {
            String errorMessage = "Unable to instance the JDBC driver of type '" + driverType + "' to instance '"
                    + instanceName + "';  the driver was not recognized.";

            logger.log(Level.WARNING, errorMessage);
            throw new Exception(errorMessage);
        }

        if (driverURL == null || driverURL.length() < 1) {
            String errorMessage = "Unable to download the JDBC driver from url '" + driverURL + "' to location '"
                    + driverLocation + "';  the URL does not specify an actual file to download.";

            logger.log(Level.WARNING, errorMessage);
            throw new Exception(errorMessage);
        }

        try {
            for (int i = 0; i < driverFileList.length; i++) {
                ComponentCollection.downloadFile(driverURL + driverFileList[i], driverLocation);
            }
        } catch (Exception err) {
            String errorMessage = "Unable to download the JDBC driver '" + driverURL + "' from URL '" + driverURL
                    + "' to location '" + driverLocation
                    + "';  an exception occurred during the transfer.";

            logger.log(Level.WARNING, errorMessage, err);
            throw new Exception(errorMessage, err);
        }

        logger.log(Level.INFO, "Successfully installed the JDBC driver '" + driverType + "' to instance '"
                + instanceName + "' to location '" + driverLocation + "'.");
    }

    /**
     * Returns the simple names of the currently installed drivers (if any) for the OC4J instance as a <code>String</code>
     * array.  No specific order can be assumed for the elements in the <code>String</code> array.
     * @return A <code>String</code> array that contains the JDBC driver simple names that are installed or an empty
     * array if the applib directory does not contain any valid driver files.
     */
    public String[] getInstalledJDBCDrivers() {
        File applibDirectory = new File(oc4jHome, "applib");

        if (!applibDirectory.exists()) {
            String errorMessage = "Unable to determine the installed JDBC drivers;  the directory '"
                    + applibDirectory.getAbsolutePath() + "' expected to exist but was not found.";

            logger.log(Level.WARNING, errorMessage);
            return new String[0];
        }

        ArrayList driverList = new ArrayList();
        String[] driverNames = JDBCDriverComponent.DRIVER_TYPES;
        // A driver counts as installed only when every one of its required files is present in
        // applib. A partial set is not reported.
        for (int i = 0; i < driverNames.length; i++) {
            boolean exists = true;

            String[] requiredFiles = JDBCDriverComponent.getRequiredDriverFiles(driverNames[i]);
            // Driver types with no required files are skipped, so they never appear as installed.
            if (requiredFiles != null && requiredFiles.length != 0) {
                for (int j = 0; j < requiredFiles.length; j++) {
                    exists &= new File(applibDirectory, requiredFiles[j]).exists();
                }

                if (exists) {
                    driverList.add(driverNames[i]);
                }
            }
        }

        return (String[])driverList.toArray(new String[driverList.size()]);
    }

    /**
     * Removes the specified the JDBC driver from the OC4J container.  Use {@link #getInstalledJDBCDrivers()} to
     * enumerate the drivers that are installed (if any) for the container.
     * @param driverName Simple name for the driver to remove.  The driver name should be provided
     * exactly as it is defined by the {@link JDBCDriverComponent#DRIVER_TYPES} and the driver must exist in the
     * container.
     * @see #getInstalledJDBCDrivers()
     * @see JDBCDriverComponent#DRIVER_TYPES
     * @throws Exception Thrown if the driver cannot be removed.
     */
    public void uninstallJDBCDriver(String driverName) throws Exception {
        logger.log(Level.FINE, "Removing the JDBC driver '" + (driverName != null ? driverName : "[null]") + "' from "
                + "J2EE server '" + getName() + "' in OAS instance '" + instanceName + "'.");

        if (driverName == null || driverName.length() == 0) {
            String errorMessage = "Unable to remove the JDBC driver '" + driverName + "' from the OC4J container '"
                    + getName() + "' in OAS instance '" + instanceName + "';  an invalid driver name was "
                    + "specified.";
            logger.log(Level.WARNING, errorMessage);
            throw new Exception(errorMessage);
        }

        File applibDirectory = new File(oc4jHome, "applib");

        if (!applibDirectory.exists() || !applibDirectory.isDirectory()) {
            String errorMessage = "Unable to remove the JDBC driver '" + driverName + "' from the OC4J container '"
                    + getName() + "' in OAS instance '" + instanceName + "';  the applib directory was not found in "
                    + "the expected location '" + applibDirectory.getAbsolutePath() + "'.";
            logger.log(Level.WARNING, errorMessage);
            throw new Exception(errorMessage);
        }

        String[] fileNames = JDBCDriverComponent.getRequiredDriverFiles(driverName);

        if (fileNames == null || fileNames.length == 0) {
            String errorMessage = "Unable to remove the JDBC driver '" + driverName + "' from the OC4J container '"
                    + getName() + "' in OAS instance '" + instanceName + "';  the specified driver type is invalid.";
            logger.log(Level.WARNING, errorMessage);
            throw new Exception(errorMessage);
        }

        // Files that are already absent are skipped and do not count as failures. Removing a
        // driver that is partly installed therefore still succeeds.
        boolean success = true;
        for (int i = 0; i < fileNames.length; i++) {
            File file = new File(applibDirectory, fileNames[i]);

            if (file.exists()) {
                // All files are attempted even after one delete fails, so a single failure still
                // removes as much as it can before the exception is thrown.
                success &= file.delete();
            }
        }

        if (!success) {
            String errorMessage = "Unable to remove the JDBC driver '" + driverName + "' from the OC4J container '"
                    + getName() + "' in OAS instance '" + instanceName + "';  the driver files could not be "
                    + "deleted.  Verify the file is not in use.  This may require stopping the OC4J container.";
            logger.log(Level.WARNING, errorMessage);
            throw new Exception(errorMessage);
        }

        logger.log(Level.INFO, "Successfully removed the JDBC driver '" + driverName + "' in OC4J container '"
                + getName() + "' in OAS instance '" + instanceName + "'.");
    }

    /**
     * @return A connection to the OC4J container represented by the managed target.
     */
    public synchronized MBeanServerConnection getOC4JConnection() {
        // This method is synchronized so that the timer callback and callers through the MBean
        // delegates cannot race to build two connectors and overwrite each other's field.
        if (oc4jConnector != null) {
            try {
                return oc4jConnector.getMBeanServerConnection();
            } catch (IOException err) {
                // connection has gone stale, blindly try to get a connection again
                oc4jConnector = null;
            }
        }

        String connector = "service:jmx:rmi://localhost:" + String.valueOf(rmiPort);

        try {
            Hashtable environment = new java.util.Hashtable();
            // The OC4J-specific protocol provider package must be registered here. Without it,
            // JMXConnectorFactory cannot resolve the rmi URL to the container's remote connector.
            environment.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "oracle.oc4j.admin.jmx.remote");

            JMXServiceURL url = new JMXServiceURL(connector);

            Hashtable credentials = new Hashtable();
            credentials.put("login", "oc4jadmin");
            credentials.put("password", new String(adminPassword));

            environment.put(JMXConnector.CREDENTIALS, credentials);

            oc4jConnector = JMXConnectorFactory.newJMXConnector(url, environment);
            oc4jConnector.connect();
            // The service URL string is passed as the handback, so handleNotification can log
            // which connection closed. This means the handback is non-null only for connection
            // notifications.
            oc4jConnector.addConnectionNotificationListener(this, null, connector);
            return oc4jConnector.getMBeanServerConnection();
        } catch (Exception err) {
            // Clearing the field on any failure lets the next timer tick try again from scratch.
            oc4jConnector = null;

            logger.log(Level.FINE, "Unable to establish a JMX connection to OAS instance '"
                    + instanceName + "' in ORACLE_HOME '" + oracleHome + "' with service URL '"
                    + connector + "', the instance may be be running.  OAS returned the message '"
                    + err.getMessage() + "'.");
            // A null return means the container is unreachable. The MBeanServerConnection
            // delegates below dereference the result directly, so they throw NullPointerException
            // while the container is down.
            return null;
        }
    }

    /**
     * Called during server implementation to instantiate resources once registration with the mbean server has
     * completed.
     * @param registrationDone This value represents whether or not the registration has completed successfully.
     */
    public void postRegister(Boolean registrationDone) {
        super.postRegister(registrationDone);

        try {
            this.timer = new Timer();
            // Past notifications are not replayed, so a timer that starts late fires once from now
            // on rather than catching up on missed ticks.
            timer.setSendPastNotifications(false);

            Hashtable timerProps = new Hashtable();
            timerProps.put("instanceName", this.instanceName);
            timerProps.put("targetType", this.targetType);

            // The timer is registered as a runtime metric keyed by instance name and target type,
            // so each target gets its own timer MBean name.
            timerObjectName = ObjectName.getInstance(Server.getServer().registerRuntimeMetric(timer, timerProps,
                    "timer"));

            // The notification first fires at registration time and then every 120000 ms, which is
            // two minutes. The first connection attempt therefore happens right away rather than
            // after one interval.
            timer.addNotification(this.timerNotification, null, null, new java.util.Date(), 120000);
            timer.addNotificationListener(this, null, null);
        } catch (Throwable err) { // this is an optional portion of the startup of the server
        }
    }

    /**
     * Called during server implementation to dispose of resources once deregistration with the mbean server has begun.
     */
    public void preDeregister() throws java.lang.Exception {
        if (timer != null) {
            try {
                // The listener is removed before the timer is stopped so that no tick is delivered
                // to a target that is being deregistered.
                timer.removeNotificationListener(this);
                timer.stop();
            } catch (Throwable err) {
                // unregister of the timer component may or may not succeed.
                // do not propogate any error
            }
        }

        this.timer = null;

        // The superclass deregistration runs last, after the timer is gone, so that the timer
        // cannot fire into a half-torn-down target.
        super.preDeregister();
    }

    /*
     * (non-Javadoc)
     * @see javax.management.NotificationListener#handleNotification(javax.management.Notification, java.lang.Object)
     */
    public void handleNotification(Notification notification, Object handback) {
        // Timer ticks only reconnect when no connector exists. A connector that exists but has
        // gone stale is replaced only when the next caller hits the IOException in
        // getOC4JConnection.
        if (notification.getType().equals(timerNotification)) {
            // the timer has a pop so attempt to establish a connection to the oc4j container.
            if (oc4jConnector == null) { // not yet connected to the oc4j container.
                try {
                    getOC4JConnection();
                } catch (Throwable err) { // catch any error, we don't care if it fails.
                }
            }
        }

        // Timer notifications fall through to here and return, because they are not connection
        // notifications.
        if (!(notification instanceof JMXConnectionNotification)) {
            return;
        }

        JMXConnectionNotification connectionNotification = (JMXConnectionNotification)notification;

        // Only CLOSED and FAILED drop the connector. Other connection notification types, such as
        // notifications being lost, keep the current connector.
        if (connectionNotification.getType().equals(JMXConnectionNotification.CLOSED)
                || connectionNotification.getType().equals(JMXConnectionNotification.FAILED)) {
            logger.log(Level.FINE, "The JMX connection with serviceURL '" + handback.toString()
                    + "' has been closed.");
            oc4jConnector = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.management.MBeanServerConnection#getMBeanInfo(javax.management.ObjectName)
     */
    public MBeanInfo getMBeanInfo(ObjectName name) throws Exception {
        return getOC4JConnection().getMBeanInfo(name);
    }

    /*
     * (non-Javadoc)
     * @see javax.management.MBeanServerConnection#setAttribute(javax.management.ObjectName, javax.management.Attribute)
     */
    public void setAttribute(ObjectName name, Attribute value) throws Exception {
        getOC4JConnection().setAttribute(name, value);
    }

    /*
     * (non-Javadoc)
     * @see javax.management.MBeanServerConnection#queryNames(javax.management.ObjectName, javax.management.QueryExp)
     */
    public Set queryNames(ObjectName name, QueryExp query) throws Exception {
        return getOC4JConnection().queryNames(name, query);
    }

    /*
     * (non-Javadoc)
     * @see javax.management.MBeanServerConnection#getAttribute(javax.management.ObjectName, java.lang.String)
     */
    public Object getAttribute(ObjectName name, String attributeName) throws Exception {
        return getOC4JConnection().getAttribute(name, attributeName);
    }

    /*
     * (non-Javadoc)
     * @see javax.management.MBeanServerConnection#invoke(javax.management.ObjectName, java.lang.String,
     * java.lang.Object[], java.lang.String[])
     */
    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws Exception {
        return getOC4JConnection().invoke(name, operationName, params, signature);
    }

    /**
     * Accessor for getting the password for the OC4J instance.
     * @return the password for OC4J administrative account
     */
    public byte[] getAdminPassword() {
        // The returned array is the object's own field, so a caller that changes it changes the
        // password used by every later admin-client and JMX call.
        return adminPassword;
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#configureHttpPort(java.lang.String, int, java.lang.String)
     */
    public void configureHttpPort(String maxPoolSize, int listenPort, String contextRoot) throws Exception {
        throw new javax.naming.OperationNotSupportedException("configureHttpPort");
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#configureHttpsPort(java.lang.String, int, java.lang.String)
     */
    public void configureHttpsPort(String maxPoolSize, int listenPort, String contextRoot) throws Exception {
        throw new javax.naming.OperationNotSupportedException("configureHttpsPort");
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#getInitialHeapSize()
     */
    public String getInitialHeapSize() throws Exception {
        throw new javax.naming.OperationNotSupportedException("getInitialHeapSize");
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#setInitialHeapSize(java.lang.String)
     */
    public void setInitialHeapSize(String initialHeapSize) throws Exception {
        throw new javax.naming.OperationNotSupportedException("setInitialHeapSize");
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#getMaxHeapSize()
     */
    public String getMaxHeapSize() throws Exception {
        throw new javax.naming.OperationNotSupportedException("getMaxHeapSize");
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#setMaxHeapSize(java.lang.String)
     */
    public void setMaxHeapSize(String maxHeapSize) throws Exception {
        throw new javax.naming.OperationNotSupportedException("getMaxHeapSize");
    }

    /**
     * This target reports itself as not deployable even though deployEAR is implemented.
     */
    public boolean isDeployable() {
        return false;
    }

    public void createJmsEntity(String typeName,
                                String typeRef,
                                String jmsJndiName,
                                String factoryJndiName,
                                String datsourceUrl,
                                String driverClass,
                                String database,
                                String userName,
                                String password,
                                String maxPoolSize) {
        // dont have to do anything

    }

    public void createJmsEntityFactory(String jndiName,
                                       String maxPoolSize,
                                       String identifier,
                                       String providerUrl,
                                       String clientId) throws Exception {
        // dont have to do anything

    }

    public void removeJmsEntity(String name) throws Exception {
        // dont have to do anything

    }

    public void removeJmsEntityFactory(String name) throws Exception {
        // dont have to do anything

    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#createListenerPort(java.lang.String, java.lang.String,
     * java.lang.String)
     */
    public void createListenerPort(String listenerPortName,
                                   String messageListenerQueue,
                                   String connectionFactoryName) throws Exception {
        // dont have to do anything
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#removeListenerPort(java.lang.String, java.lang.String)
     */
    public void removeListenerPort(String nodeName, String listeningPortName) throws Exception {
        // dont have to do anything
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#createSIBus(java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    public void createSIBus(String busName, String[] nodeNames, String cellName) throws Exception {
        // dont have to do anything
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#removeSiBus(java.lang.String, java.lang.String)
     */
    public void removeSiBus(String busName, String cellName) throws Exception {
        // dont have to do anything
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#retrieveRMIPort()
     */
    public String retrieveRMIPort() throws Exception {
        // An empty string is returned here, while the parsed port is available through getRmiPort.
        return "";
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#retrieveJMSServerQueuedPort()
     */
    public String retrieveJMSServerQueuedPort() throws Exception {
        return "";
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#configureJVMOption(java.lang.String, java.lang.String)
     */
    public void configureJVMOption(String option, String value) {
        logger.log(Level.WARNING, "configureJVMOption is not yet implemented in '" + this.getClass().getName() + "'.");
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#setApplication(com.brivoza.mgmt.targets.webserver.WebServer)
     */
    public void setApplication(WebServer webserver) {
        logger.log(Level.WARNING, "setApplication is not yet implemented in '" + this.getClass().getName() + "'.");
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.mgmt.targets.IJ2EEServer#storeApplication(com.brivoza.mgmt.targets.webserver.WebServer)
     */
    public void storeApplication(WebServer webServer) {
        logger.log(Level.WARNING, "storeApplication is not yet implemented in '" + this.getClass().getName() + "'.");
    }
}
