package com.brivoza.mgmt.targets.entserver;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.entserver.utils.iseries.OS400Utils;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;
import com.brivoza.mgmt.targets.log.PackageBuildFileManager;
import com.brivoza.mgmt.targets.log.ServerLogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.management.ObjectName;
import org.apache.commons.modeler.Registry;

/**
 * Managed target for an enterprise server installation on Windows, UNIX-like platforms or iSeries.
 * The two constructors split on newInstall: one wraps an installation that already exists, the
 * other prepares a location that must not exist yet.
 */
public class EnterpriseServer extends ManagedTarget {

    private static Logger logger = Logger.getLogger(EnterpriseServer.class
            .getName());

    private String version;

    private String componentName;

    /**
     * Indicates whether this is a new install (i.e., "register new")
     */
    private boolean newInstall;

    //Fields for iSeries install and registering

    private String iSsysLib = null;

    private String iSsavSysLib = null;

    private File tempDir = null;

    /**
     * Read once per instance from the agent. The constructors overwrite it with "unix" for linux,
     * hpux, aix, solaris and hpia64, so later checks in this class compare against "windows",
     * "unix" or "os400" only.
     */
    private String platform = E1Agent.getAgent().getPlatform();

    private static final String iShost = "localhost";

    private static final String iSuser = "*CURRENT";
    
    private static final String iSpwd = "*CURRENT";
    
    private static final String iStempLib = "QTEMP";

    private static final String iSsysSaveFileName = "SYSTEM";

    private static final String iSkrnlSaveFileName = "KRNLSPEC";
    
    private static final String iSowUser = "ONEWORLD";

    private static final String iMTMemoryLimitFileName = "multi_threaded_memory_limit.log";
    
    private static final String iMemoryLeakParam = "MEMORY";
    
    private static final String iSTMemoryLimitFileName = "single_threaded_memory_limit.log";
    
    private static final String iDummyString = "NOTUSED";

    protected JdelogPropertiesManager jdelogPropertiesManager = null;

    /**
     * Constructor used to create an EnterpriseServer target from a managed instance.
     * 
     * @param instanceName
     * @param installLocation
     * @throws Exception
     */
    public EnterpriseServer(String instanceName, String installLocation) throws Exception {

        super("entserver", instanceName);
        
        logger.log(Level.FINE,
                "Constructing a new EnterpriseServer bean for the managed instance {0} using install location {1}",
                new Object[] { instanceName, installLocation });
        
        // Set the new install flag
        newInstall = false;
        
        componentName = getComponentName();
        if(componentName != null) {
            logger.log(Level.FINE,
                    "The enterprise server {0} is using the software component registered with object name {1}",
                    new Object[] { instanceName, installLocation });
        }
        logger.fine("Agent is running on platform '" + platform + "'");

        if (installLocation != null) {
            File configTargetDir = null;
            
            if (platform.equals("os400")) {
                // iSeries installs are named by a system library, so the value is limited to 10
                // characters. For example "E910SYS" is accepted, while "E910SYSTEM1" (11
                // characters) is rejected.
                if (installLocation.length() > 10) {
                    throw new Exception("The length of install path " + "for iSeries is restricted to 10 characters.");
                }
                
                // Remember the iSeries system library
                iSsysLib = installLocation;
                
                // test for the jt400.jar classes
                final ClassLoader cl = Thread.currentThread().getContextClassLoader();
                // Checks that jt400 is on the classpath before any OS400Utils work. A missing jar
                // then shows up as one clear error instead of a failure later on.
                Class aClass;
                try {
                  aClass = cl.loadClass("com.ibm.as400.access.AS400");
                  logger.fine("  as part of classpath check: "+ aClass.getName()); 
                } catch (ClassNotFoundException cnfe) {
                  logger.warning( "Failed to load a class in the jt400.jar file.  The jt400.jar file is usually in \\QIBM\\ProdData\\HTTP\\Public\\jt400\\lib Class not found: " + cnfe.getMessage()); 
                  throw new Exception("Failed to load a class in the jt400.jar file.  The jt400.jar file is usually in \\QIBM\\ProdData\\HTTP\\Public\\jt400\\lib Class not found: " + cnfe.getMessage()); 
                }     

                // for a managed instance of the agent, we just need to ensure the path provided is valid
                installPath = "/"+installLocation;
                // The IFS path is the library name below the root, for example "/E910SYS", and
                // validateEsIseries checks it through installPath.
                if (!validateEsIseries()) {
                	logger.log(Level.WARNING, "Enterprise Server validation failed.  Registration will not complete.");
                	throw new Exception("Validation of the iSeries Enterprise Server failed.");
                	}
                configTargetDir = new File(installPath + File.separatorChar + "INI");

                // make sure the _tmp folder exists
                 tempDir = new File(scfTargetDir
                        .getAbsolutePath(), "_tmp");
                 // A failed mkdir is only logged. Later steps that need the temp folder may fail
                 // on their own.
                 if (!tempDir.exists()) {
                     if(!tempDir.mkdir()){
                        logger.log(Level.WARNING,"Temporary folder: " 
                                + tempDir.getAbsolutePath()+ 
                                " could not be created!");
                        
                       }
                 }
                
                // Read the ptf from the enterprise server
                version = readEnterpriseServerFile("/QSYS.LIB/" + this.iSsysLib + ".LIB/LOG.FILE/PTF.MBR", true);
                
            } else if (platform.equals("windows")) {
                
                // Set the install location
                this.installPath = installLocation;
                
                // Validate the installation
                configTargetDir = new File(installLocation+File.separatorChar+"system"+File.separatorChar+"bin32");
                // configTargetDir is set before validation, but it is only stored after validation
                // passes, because a failure throws.
                if (! validateEsWindows()) {
                	throw new Exception("Failed to validate the windows enterprise server installation : "+installLocation);
                }
                // Read the ptf file from the default enterprise server location
                version = readEnterpriseServerFile(installLocation+File.separatorChar+"system"+File.separatorChar+"bin32" + File.separator+ "ptf.log", true);
                
            } else if (platform.equals("linux") || platform.equals("hpux")
                    || platform.equals("aix") || platform.equals("solaris") || platform.equals("hpia64")) {
                
                // From here on readEnterpriseServerFile and the other platform checks see "unix",
                // not the name the agent reported.
                platform = "unix";
                // Set the install location
                this.installPath = installLocation;
                // Set the default config dir location
                configTargetDir = new File(installLocation + File.separator + "ini");
                // Validate the installation
                if (!validateEsUnix()) {
                    throw new Exception("Failed to validate the unix enterprise server installation : "+ installLocation+". Make sure this is a valid enterprise server install location, and that "
                                    + "the user running the Server Manager agent is also the user that owns the enterprise server files.");
                }
                // Read the ptf file from the default enterprise server location
                version = readEnterpriseServerFile(installLocation+File.separatorChar+"system"+File.separatorChar+"bin32" + File.separator+ "ptf.txt", true);
                
                logger.fine("Agent is running as user '"+System.getProperty("user.name")+"'");
                this.configDir = configTargetDir.getAbsolutePath();
                
                // Mark this as an existing server
                if (!persistedPropertyExists("existingServer")) {
                    savePersistedProperty("existingServer","true");
                }
                
                // Only the UNIX branch generates start/stop scripts here. startUnix and stopUnix
                // check for them again through checkUnixScripts.
                createUnixEntServerScripts();

            } else {
                logger.log(Level.WARNING,
                        "There is a problem detecting a supported platform. (Supported platforms are:"
                                + "\nWindows, iSeries, HPUX, HPIA64, AIX, Solaris and Linux");
            }
            
            // If the platform matched none of the branches, configTargetDir is still null here, so
            // building the warning message itself throws a NullPointerException and the
            // constructor fails.
            if (configTargetDir == null || !configTargetDir.isDirectory()) {
                logger.log(Level.WARNING, "This directory " + configTargetDir.getAbsolutePath() + " does not exist.");
            }
            // Runs whether or not the directory exists. A missing config directory is only logged,
            // not treated as an error.
            this.configDir = configTargetDir.getAbsolutePath();
            logger.log(Level.FINE,
                    "The enterprise server instance {0} will retrieve it's configuration files from location {1}",
                    new Object[] { instanceName, configDir });
        
            // The UNIX branch already saved this flag. The check keeps it from being written
            // twice, and it sets the flag for the Windows and iSeries branches.
            if(!persistedPropertyExists("existingServer")) {
                savePersistedProperty("existingServer","true");
            }
        }

        // Loads the targetMBeanDescriptors
        theRegistry = Registry.getRegistry(this, null);
        // componentName may be null for a managed instance. The descriptors are then loaded
        // without a registered software component.
        loadTargetMBeanDescriptors(theRegistry, componentName);
    }

    /**
     * Constructor used to create an EnterpriseServer target.
     * 
     * @param instanceName
     * @param installLocation
     * @param componentName
     * @throws Exception
     */
    public EnterpriseServer(String instanceName, String installLocation, String componentName)
            throws Exception {

        super("entserver", instanceName);
        logger.log(Level.FINE,
                "Constructing a new EnterpriseServer bean for instance {0} using installation path {1} and software component {2}",
                new Object[] { instanceName, installLocation, componentName });
        
        // Set the new install flag
        newInstall = true;
        
        // Set the software component name
        setComponentName(componentName);

        File configTargetDir = null;
        if (platform.equals("windows")) {

            // The installation path must not exist yet
            File location = new File(installLocation);
            // A new install needs a path that does not exist yet. Any existing file or directory
            // is rejected with SCFException 30008, so an existing server is never overwritten.
            if (location.isDirectory() || location.exists()) {
                String msg = MessageFormat.format(
                        "Unable to create a new enterprise server instance using the installation path {0};  a directory or file already exists in that location.  When creating a new enterprise server the supplied installation path must not exist.",
                        new Object[] { location.getAbsolutePath() });
                logger.log(Level.WARNING, msg);
                throw new SCFException(30008L,
                        msg);
            } else {
                // Set the install location
                this.installPath = location.getAbsolutePath();
                
                // Set the config dir location
                configTargetDir = new File(location, "system" + File.separatorChar
                                + "bin32");
                
                logger.log(Level.FINE,
                                "The enterprise server instance {0} will use the directory {1} for it's configuration files",
                                new Object[] { instanceName,
                                                configTargetDir.getAbsolutePath() });
            }

        } else if (platform.equals("linux") || platform.equals("hpux")
                || platform.equals("aix") || platform.equals("solaris") || platform.equals("hpia64")) {
            
            // Reset the platform description to a more generic UNIX name
            platform = "unix";

            // Set up the location attributes from the supplied parameters
            File location = new File(installLocation);
            if (location.isDirectory() || location.exists()) {
                String msg = MessageFormat
                        .format(
                                "Unable to create a new enterprise server instance using the installation path {0};  a directory or file already exists in that location.  When creating a new enterprise server the supplied installation path must not exist.",
                                new Object[] { location.getAbsolutePath() });
                logger.log(Level.WARNING, msg);
                throw new SCFException(30008L,
                        msg);
            } else {
                // Set the install location
                this.installPath = location.getAbsolutePath();
                
                // Set the default config dir location
                configTargetDir = new File(location, "ini");
                
                logger.log(Level.FINE,
                                "The enterprise server instance {0} will use the directory {1} for it's configuration files",
                                new Object[] { instanceName,
                                                configTargetDir.getAbsolutePath() });
            }

        } else if (platform.equals("os400")) {
            
            // installLocation is not null-checked in this branch, so a null value throws a
            // NullPointerException here.
            if (installLocation.length() > 10) {
            	throw new Exception("The length of install path " +
            					    "for iSeries is restricted to 10 characters.");
            }
            
            // Remember the iSeries system library
            iSsysLib = installLocation;
            
            // test for the jt400.jar classes
            final ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class aClass;
            try {
              aClass = cl.loadClass("com.ibm.as400.access.AS400");
              
              logger.fine("Found iSeries class as part of classpath check: "+ aClass.getName()); 
            } catch (ClassNotFoundException cnfe) {
              logger.warning( "Failed to load a class in the jt400.jar file.  The jt400.jar file is usually in \\QIBM\\ProdData\\HTTP\\Public\\jt400\\lib Class not found: " + cnfe.getMessage()); 
              throw new Exception("Failed to load a class in the jt400.jar file.  The jt400.jar file is usually in \\QIBM\\ProdData\\HTTP\\Public\\jt400\\lib Class not found: " + cnfe.getMessage()); 
            }
            
            // The installation path is an IFS path below the root, which must not exist yet
            OS400Utils utils = new OS400Utils(iShost);
            installPath = "/"+installLocation;
            File location = new File(installPath);
            if (location.isDirectory() || location.exists()) {
                String msg = MessageFormat
                        .format(
                                "Unable to create a new enterprise server instance using the installation path {0};  a directory or file already exists in that location.  When creating a new enterprise server the supplied installation path must not exist.",
                                new Object[] { location.getAbsolutePath() });
                logger.log(Level.WARNING, msg);
                throw new SCFException(30008L,
                        msg);
            } else {
                // Create the INI directory and the jde.ini file
                String ininame = installPath + File.separatorChar + "INI";
                
                // The INI directory and jde.ini are created through OS400Utils. cleanUp runs in
                // finally so the connection is released on both success and failure.
                try {
                    utils.createIseriesConfigDir(ininame);
                    utils.createIseriesIniFile(ininame);
                } catch (Exception ie) {
                    logger.warning("Failed to create jde.ini file.Error '" +ie.getMessage()+"'");
                    throw new Exception("Failed to create jde.ini file."+ie.getMessage());
                } finally {
                    if (utils != null) {
                        utils.cleanUp();
                    }
                }
                configTargetDir = new File(ininame);
                logger.log(Level.FINE,
                        "The enterprise server instance {0} will use the directory {1} for it's configuration files",
                        new Object[] { instanceName,
                                configTargetDir.getAbsolutePath() });
                
                // make sure the _tmp folder exists
                 tempDir = new File(scfTargetDir
                        .getAbsolutePath(), "_tmp");
                 if (!tempDir.exists()) {
                     if(!tempDir.mkdir()){
                         logger.log(Level.WARNING,"Temporary folder: " 
                                 + tempDir.getAbsolutePath()+ 
                                 " could not be created!");
                         
                     }
                 }
                
            }
        }

        // Only Windows, UNIX and os400 set configTargetDir. On any other platform it is still null
        // here and this line throws a NullPointerException.
        if (!configTargetDir.isDirectory()) {
            configTargetDir.mkdirs();
        }
        this.configDir = configTargetDir.getAbsolutePath();

        // Writing this property as false, since this is an install of the software
        savePersistedProperty("existingServer","false");

        // Loads the targetMBeanDescriptors
        theRegistry = Registry.getRegistry(this, null);
        loadTargetMBeanDescriptors(theRegistry, componentName);
    }
    
    /**
     * ManagedBean life-cycle method, called once this MBean is registered in the MBean Registry.
     */
    public void postRegister(Boolean registrationDone) {
        super.postRegister(registrationDone);
        // Log managers are set up only after a successful registration, because they depend on the
        // MBean being in the registry.
        if (registrationDone.booleanValue()){
            try {
                File file = null;
    
    			// The iSeries layout keeps classes directly under the install path. Other
    			// platforms keep them under system/classes.
    			if ("os400".equals(E1Agent.getAgent().getPlatform())) {
    				file = new File(installPath + File.separatorChar + "classes"
    						+ File.separatorChar
    						+ JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
    			} else {
    				file = new File(installPath + File.separatorChar + "system"
    						+ File.separatorChar + "classes" + File.separatorChar
    						+ JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
    			}
    
    			if (file.exists()) {
    				this.jdelogPropertiesManager = new JdelogPropertiesManager(this.instanceName, this.targetType, file.getAbsolutePath());
    				this.configureJdeLogProperties();
    			}
            } catch (Throwable t) {
                logger.log(Level.WARNING,
                        "Unable to create a jdelog.properties object for instance '" + this.instanceName + "'.", t);
            }
            
            if (null != jdelogPropertiesManager) {
                setLogDirs(jdelogPropertiesManager);
            }
    
            Hashtable theInstNames = new Hashtable();
            theInstNames.put("instanceName", getInstanceName());
            theInstNames.put("targetType", getTargetType());
            theInstNames.put("metricType", "runtime");
            theInstNames.put("metricName", "package_build_files");
            try {
                // The package build file manager is registered under the jde domain with
                // metricName package_build_files. If this fails it is only logged, and the server
                // stays registered.
                Server.getServer().getRegistry().registerComponent(
                        new PackageBuildFileManager(this),
                        ObjectName.getInstance("jde", theInstNames),
                        "package_build_files");
            } catch(Exception error) {
                logger.log(Level.WARNING, MessageFormat.format("Unable to create hte package build file manager for enterprise server instance {0}, package build files will not be available thorugh server manager. ", new Object[] {this.instanceName}), error);
            }
        }
    }

    /**
     * ManagedBean life-cycle method, called before this MBean is unregistered from the MBean Registry.
     */
    public void preDeregister() throws Exception {
		// The jdelog manager is unregistered before the superclass deregisters this target. A
		// failure here is logged and does not stop deregistration.
		if (this.jdelogPropertiesManager != null
				&& this.jdelogPropertiesManager.getObjectName() != null) {
			try {
				mBeanServer.unregisterMBean(this.jdelogPropertiesManager
						.getObjectName());
			} catch (Throwable t) {
				logger.log(Level.WARNING,
								"Unable to unregister the jdelog.properties object for instance '"
										+ this.instanceName + "'.", t);
			}
		}
	    super.preDeregister();
    }
    
    /**
     * Reads the supplied enterprise server file.
     *
     * @param fullPath The full path to the enterprise server file to read
     * @param isScep Indicates the version is on the second line of the file.
     * @return The version string returned from the enterprise server file.
     */
    private String readEnterpriseServerFile(String fullPath, boolean isScep) {
        // The local version shadows the field. Returns "" on any read error, and may return null
        // if the file has too few lines.
        BufferedReader br = null;
        String version = "";
        try {
            if(platform.equals("windows") || platform.equals("unix") ){
                br = new BufferedReader(new InputStreamReader(
                                new FileInputStream(fullPath)));
                // If we're reading an SCEP file, then skip the first line
                if (isScep) {
                    // With isScep set, the version is on the second line. For example, a file
                    // containing "header\n9.1.0" yields "9.1.0".
                    br.readLine();
                }
                // Read the version line
                version = br.readLine();
                br.close();

            } else if (platform.equals("os400")) {
                OS400Utils utils = new OS400Utils(iShost);
                
                String tmpVersion = utils.getFileContentString(fullPath);
                if(tmpVersion != null){
                    // A member that holds a single line makes strArr[1] throw. The catch below
                    // turns that into "".
                    String [] strArr = tmpVersion.split("\n");
                    if(isScep){
                        version = strArr[1];
                    }else{
                        version = strArr[0];
                    }    
                }else{
                    logger.log(Level.INFO,"iSeries file: "+fullPath+" is empty or not valid.");
                }
                
                //Cleanup
                utils.cleanUp();
               
            }
            
            // If the platform is none of the three handled values, no file is read and "" is
            // returned.
            logger.log(Level.FINE,
                    "Reading enterprise server file '" + fullPath + "' for instance '" + this.instanceName
                            + "' returned the value '" + version + "'.");
            return version;
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "Could not read enterprise server file '" + fullPath + "' for instance '" + this.instanceName + "'.");
            return "";
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable t) {
                }
            }
        }
    }
    
    /**
     * Adds the directories of the debug and job log files to the log directories and rediscovers the log files.
     */
    public void reloadLogFiles() {
        // Both file names come from the same entserver_debug MBean, one attribute per pass. A
        // failure on one attribute does not stop the other.
        String[] propNames = new String[] {"debugfile", "jobfile"}; 
        if (this.mBeanServer == null) {
            return;
        }
        for (int i = 0; i < propNames.length; i++) {
            try {
                ObjectName targetON = ObjectName.getInstance(
                        "jde:targetType=entserver,instanceName=" + instanceName + ",metricName=entserver_debug,*");
                Set objs = mBeanServer.queryNames(targetON, null);
                // If no matching MBean is registered, next() throws NoSuchElementException. The
                // catch logs it at INFO and moves on to the next attribute.
                ObjectName debugObjectName = (ObjectName) objs.iterator().next(); 
            
                String fileName = (String) mBeanServer.getAttribute(debugObjectName, propNames[i]);
                if(fileName != null && fileName.length() != 0) {
                    File f = new File(fileName);
                    f = f.getParentFile();
                    String logDirString = f.getAbsolutePath();
                    // The contains check keeps repeated reloads from adding the same directory
                    // twice.
                    if(!logDirs.contains(logDirString)){
                        logDirs.add(logDirString);
                    }
                }
            } catch (Throwable t) {
                logger.log(Level.INFO,
                        "Unable to determine the log directory for enterprise server instance '" +instanceName + "' for log type '" + propNames[i] + ".", t);
            }
        }
        // Include the log directories from jdelog.properties
        if(null != jdelogPropertiesManager) {
        	setLogDirs(jdelogPropertiesManager);
        }
        logCount = ServerLogFile.discoverLogs(
                instanceName, targetType, null, getLogDirs(), new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // Accepts only names ending in ".log" (any case). The ".lck" test can
                        // never reject anything that already ends in ".log".
                        return name.toLowerCase().endsWith(".log") && !name.toLowerCase().endsWith(".lck");
                    }
                }, false);
        
        logger.finest("Set logCount to "+ logCount+" for EnterpriseServer.");
    }

    private boolean startUnix() throws Exception {
        
        logger.log(Level.INFO, "Attempting to start the enterprise server instance {0}",
                new Object[] { this.getInstanceName() });
        
        try {
            // Scripts are checked or recreated before each start, because the command below
            // depends on SharedScripts/startEntServer.sh.
            checkUnixScripts();
        } catch (SCFException e) {
            logger.log(Level.WARNING, "Unable to start the enterprise server;  the start/stop scripts could not be created", e);
            throw e;
        }
        
        String command;
        command = installPath + File.separatorChar + "SharedScripts"+ File.separatorChar + "startEntServer.sh";

        String[] commandArray = {command};
        logger.log(Level.FINER, "Starting the enterprise server {0} using the script {1}",
                new Object[] { this.getInstanceName(), commandArray[0] });

        CommandLineExec cle;
        try {
            cle = CommandLineExec.getInstance(commandArray);
        } catch(Exception e) {
            logger.log(Level.WARNING,
                    MessageFormat
                            .format(
                                    "Unable to start the enterprise server instance {0}, an exception was caught",
                                    new Object[] { getInstanceName() }), e);
            throw e;
        }
        String[] lines = cle.getStdoutAsArray();

        if (lines != null) {
            // Log out the stdout
            for (int i = 0; i < lines.length; i++) {
                logger.log(Level.FINER, "Script Output: {0}", new Object[] {lines[i] });
            }
    
            // Check the output string for the 'startup complete' string
            for (int i = 0; i < lines.length; i++) {
                // Success is judged only by the "startup complete." text in the script output. The
                // exit status is not checked, and null output counts as failure.
                if (lines[i].indexOf("startup complete.") != -1) {
                    logger.log(Level.INFO, "Successfully started the enterprise server instance {0}",
                            new Object[] { this.getInstanceName() });
                    return true;
                }
            }
        }
                
        logger.log(Level.FINE, "The startup script did not contain the expected phrase 'startup complete';  the server did not start properly");
        return false;
    }

    private boolean stopUnix() throws Exception {
        
        logger.log(Level.INFO, "Attempting to stop the enterprise server instance {0}",
                new Object[] { this.getInstanceName() });
        
        // Make sure the start/stop scripts exist
        try {
            checkUnixScripts();
        } catch (SCFException e) {
            logger.log(Level.WARNING, "Unable to stop the enterprise server;  the start/stop scripts could not be created", e);
            throw e;
        }
        
        String command;
        command = installPath + File.separatorChar + "SharedScripts"
                + File.separatorChar + "stopEntServer.sh";

        String[] commandArray = {command};
        logger.log(Level.FINER, "Stopping the enterprise server {0} using the script {1}",
                new Object[] { this.getInstanceName(), commandArray[0] });

        CommandLineExec cle;
        try {
            cle = CommandLineExec.getInstance(commandArray);
        } catch(Exception e) {
            logger.log(Level.WARNING,
                    MessageFormat
                            .format(
                                    "Unable to stop the enterprise server instance {0}, an exception was caught",
                                    new Object[] { getInstanceName() }), e);
            throw e;
        }
        String[] lines = cle.getStdoutAsArray();

        if (lines != null) {
            // Check the output string for the 'shutdown complete' string
            for (int i = 0; i < lines.length; i++) {
                // Same contract as startUnix, but it looks for "shutdown complete.". Without that
                // text it returns false even if the server did stop.
                if (lines[i].indexOf("shutdown complete.") != -1) {
                    logger.log(Level.INFO, "Successfully stopped the enterprise server instance {0}",
                            new Object[] { this.getInstanceName() });
                    return true;
                }
            }
        }
                
        return false;
    }
}
