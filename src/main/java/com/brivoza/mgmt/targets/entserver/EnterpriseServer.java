/*
 * Manages one enterprise server instance for the agent. It can register an existing installation
 * or prepare a new one, and then install, start, stop, report state, calculate memory limits,
 * uninstall and swap the tools release component. Nearly every operation branches on the platform
 * field, which is read from the agent and narrowed to "windows", "unix" or "os400". Windows uses
 * NET START/STOP and the jdesnet service tool. Unix runs generated SharedScripts shell scripts
 * along with tar, gzip and gunzip. iSeries builds CL command strings that ProcessIseriesCommands
 * and OS400Utils execute. Configuration is read and written through MBeans found by object-name
 * queries, and each operation that completes is written to the history document by
 * recordHistoricalEvent followed by saveHistoryDocument. The persisted "existingServer" property
 * separates registered installs ("true") from installs made here ("false"), and uninstall and
 * performDefaultConfig act on it.
 */
package com.brivoza.mgmt.targets.entserver;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.E1AgentUtils.CommandLineReader;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.entserver.utils.iseries.OS400Utils;
import com.brivoza.mgmt.targets.entserver.utils.iseries.ProcessIseriesCommands;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;
import com.brivoza.mgmt.targets.log.PackageBuildFileManager;
import com.brivoza.mgmt.targets.log.ServerLogFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.apache.commons.modeler.FieldInfo;
import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.Registry;

/**
 * Managed target for an enterprise server installation on Windows, UNIX-like platforms or iSeries.
 * The two constructors split on newInstall: one wraps an installation that already exists, the
 * other prepares a location that must not exist yet.
 *
 * Manages an enterprise server target. It installs the iSeries system code, checks that an install
 * is present on iSeries, Windows and Unix, and swaps the tools release component of an existing
 * instance.
 *
 * Agent representation of an Enterprise Server.
 */
public class EnterpriseServer extends ManagedTarget {

    /**
     * Also used by the nested CommandLineExec stream readers, which log every chunk of process
     * output at FINER, so enabling FINER on this logger shows the raw output of every external
     * command.
     */
    private static Logger logger = Logger.getLogger(EnterpriseServer.class
            .getName());

    // the version of Enterprise server
    // Form to be used when creating the par name which is of
    // the form -- <internalVersion>_entserver_<date string>.jar
    private String version;

    // the name of the component to unzip
    private String componentName;

    /**
     * Indicates whether this is a new install (i.e., "register new")
     */
    private boolean newInstall;

    //Fields for iSeries install and registering

    private String iSsysLib = null;

    /**
     * Name of the saved library, read from the saved_system attribute of the component's
     * scf-manifest.xml. getRstSysLibCmd and getRstCmd put it into the restore commands, so it must
     * be set before either builder is called; installIseries and changeComponentIseries set it
     * right after extracting the component.
     */
    private String iSsavSysLib = null;

    /**
     * The _tmp folder under scfTargetDir, assigned only on the iSeries paths of the two
     * constructors. installIseries and changeComponentIseries extract components into it and list
     * its files afterwards, so on Windows and Unix it stays null.
     */
    private File tempDir = null;

    /**
     * Read once per instance from the agent. The constructors overwrite it with "unix" for linux,
     * hpux, aix, solaris and hpia64, so later checks in this class compare against "windows",
     * "unix" or "os400" only.
     * The platform is read once when the object is created. Values other than "windows", "unix" or
     * "os400" make most operations do nothing and report failure or unknown.
     * changeComponentWithUserName compares it
     * with "windows", "unix" and "os400"; any other value skips the platform step without an error.
     */
    private String platform = E1Agent.getAgent().getPlatform();

    /**
     * Host name that the constructors and readEnterpriseServerFile hand to OS400Utils. The other
     * iSeries methods pass the literal "localhost" and "*CURRENT" values directly, so changing
     * these constants alone does not redirect those calls.
     */
    private static final String iShost = "localhost";

    private static final String iSuser = "*CURRENT";
    
    private static final String iSpwd = "*CURRENT";
    
    /**
     * QTEMP is the job's temporary library, so save files created there exist only for that job.
     * The command builders below write the library name as a literal rather than reading this
     * field.
     */
    private static final String iStempLib = "QTEMP";

    /**
     * Names of the two save files. SYSTEM holds the saved system library and KRNLSPEC holds the
     * saved IFS install directory, as getSavLibCmd, getSavCmd and the restore builders show.
     */
    private static final String iSsysSaveFileName = "SYSTEM";

    private static final String iSkrnlSaveFileName = "KRNLSPEC";
    
    /**
     * User profile that becomes owner of the install path and configuration directory through the
     * CHGOWN commands. installIseries creates it only when /QSYS.LIB/ONEWORLD.USRPRF is missing.
     */
    private static final String iSowUser = "ONEWORLD";

    /**
     * File name that getMemoryLimit reads from system/bin32 after calculateMemoryLimits has run;
     * that method writes the name as a literal.
     */
    private static final String iMTMemoryLimitFileName = "multi_threaded_memory_limit.log";
    
    /**
     * Argument values passed to porttest by the calculateMemoryLimits helpers, which also write
     * them as literals.
     */
    private static final String iMemoryLeakParam = "MEMORY";
    
    private static final String iSTMemoryLimitFileName = "single_threaded_memory_limit.log";
    
    private static final String iDummyString = "NOTUSED";

    /**
     * Manager for jdelog.properties. It is set in postRegister when the file exists, in install
     * after the platform install, or in configureJdeLogProperties when no manager MBean is
     * registered. While it is null, setLogDirs is skipped and the directories named in that file
     * are not scanned for logs.
     */
    protected JdelogPropertiesManager jdelogPropertiesManager = null;

    /**
     * Constructor used to create an EnterpriseServer target from a managed instance.
     * 
     * @param instanceName
     * @param installLocation
     * @throws Exception
     */
    public EnterpriseServer(String instanceName, String installLocation) throws Exception {

        // The superclass call must come first, and the code below depends on state inherited from
        // ManagedTarget that this class does not set, such as scfTargetDir, installPath and
        // configDir.
        super("entserver", instanceName);
        
        logger.log(Level.FINE,
                "Constructing a new EnterpriseServer bean for the managed instance {0} using install location {1}",
                new Object[] { instanceName, installLocation });
        
        // Set the new install flag
        newInstall = false;
        
        // Reads the persisted "componentName" property instead of taking an argument, so a
        // re-created instance gets the name saved by an earlier setComponentName. When nothing was
        // saved, this is null and loadTargetMBeanDescriptors below receives null.
        componentName = getComponentName();
        if(componentName != null) {
            logger.log(Level.FINE,
                    "The enterprise server {0} is using the software component registered with object name {1}",
                    new Object[] { instanceName, installLocation });
        }
        logger.fine("Agent is running on platform '" + platform + "'");

        // A null installLocation skips all platform setup, leaving installPath, configDir and
        // version unset; only the MBean descriptors are loaded at the end.
        if (installLocation != null) {
            File configTargetDir = null;
            
            if (platform.equals("os400")) {
                // installLocation doubles as the iSeries system library name, which is limited to
                // 10 characters. A longer value is rejected before any object on the system is
                // touched.
                if (installLocation.length() > 10) {
                    throw new Exception("The length of install path " + "for iSeries is restricted to 10 characters.");
                }
                
                // Remember the iSeries system library
                iSsysLib = installLocation;
                
                // test for the jt400.jar classes
                final ClassLoader cl = Thread.currentThread().getContextClassLoader();
                // Probes the context class loader for the AS400 access class so that a missing
                // jt400.jar makes construction fail here with a message naming the jar.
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
                // validateEsIseries reads iSsysLib, which was set just above, and needs the
                // library plus its JDEKRNL, STRNET, ENDNET and LOG/PTF objects. Any gap stops the
                // registration.
                if (!validateEsIseries()) {
                	logger.log(Level.WARNING, "Enterprise Server validation failed.  Registration will not complete.");
                	throw new Exception("Validation of the iSeries Enterprise Server failed.");
                	}
                // On iSeries the configuration lives in the INI folder of the IFS install
                // directory, for example /E920SYS/INI for the library E920SYS.
                configTargetDir = new File(installPath + File.separatorChar + "INI");

                // make sure the _tmp folder exists
                 tempDir = new File(scfTargetDir
                        .getAbsolutePath(), "_tmp");
                 // A failed mkdir is only logged. installIseries and changeComponentIseries later
                 // list this folder, so it has to exist before those run.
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
                // installPath was assigned just above because validateEsWindows reads the field,
                // not the argument. It checks for jdenet_n.exe, jdenet_k.exe, jdekrnl.dll and
                // JDE.INI in system\bin32.
                if (! validateEsWindows()) {
                	throw new Exception("Failed to validate the windows enterprise server installation : "+installLocation);
                }
                // Read the ptf file from the default enterprise server location
                version = readEnterpriseServerFile(installLocation+File.separatorChar+"system"+File.separatorChar+"bin32" + File.separator+ "ptf.log", true);
                
            } else if (platform.equals("linux") || platform.equals("hpux")
                    || platform.equals("aix") || platform.equals("solaris") || platform.equals("hpia64")) {
                
                // Collapses every supported UNIX flavour into "unix" so the later checks in this
                // class compare against one value. getJvmLibSetupScript and createScfManifest
                // still ask the agent for the original name.
                platform = "unix";
                // Set the install location
                this.installPath = installLocation;
                // Set the default config dir location
                configTargetDir = new File(installLocation + File.separator + "ini");
                // Validate the installation
                if (!validateEsUnix()) {
                    // validateEsUnix also returns false when the owner of ini/JDE.INI differs from
                    // the user running the agent, which is why the message mentions file
                    // ownership.
                    throw new Exception("Failed to validate the unix enterprise server installation : "+ installLocation+". Make sure this is a valid enterprise server install location, and that "
                                    + "the user running the Server Manager agent is also the user that owns the enterprise server files.");
                }
                // Read the ptf file from the default enterprise server location
                version = readEnterpriseServerFile(installLocation+File.separatorChar+"system"+File.separatorChar+"bin32" + File.separator+ "ptf.txt", true);
                
                // Logged because validateEsUnix has just compared this user with the owner of
                // JDE.INI.
                logger.fine("Agent is running as user '"+System.getProperty("user.name")+"'");
                // configDir must be set before createUnixEntServerScripts runs; it is assigned
                // again after the branch with the same value.
                this.configDir = configTargetDir.getAbsolutePath();
                
                // Mark this as an existing server
                if (!persistedPropertyExists("existingServer")) {
                    // The property is written only when absent, so a value already persisted for
                    // this instance is kept.
                    savePersistedProperty("existingServer","true");
                }
                
                // Creates SharedScripts/startEntServer.sh and stopEntServer.sh only when they are
                // missing. Existing scripts are kept here; checkUnixScripts is the path that
                // deletes and regenerates them.
                createUnixEntServerScripts();

            } else {
                // On an unrecognised platform no install path, version or configuration directory
                // is set, and construction goes on with configTargetDir unassigned.
                logger.log(Level.WARNING,
                        "There is a problem detecting a supported platform. (Supported platforms are:"
                                + "\nWindows, iSeries, HPUX, HPIA64, AIX, Solaris and Linux");
            }
            
            // A missing configuration directory for an existing install is only logged;
            // registration continues and configDir still points at the expected location.
            if (configTargetDir == null || !configTargetDir.isDirectory()) {
                logger.log(Level.WARNING, "This directory " + configTargetDir.getAbsolutePath() + " does not exist.");
            }
            // configDir is the folder holding JDE.INI. changeComponentWindows backs that file up
            // from here, and the iSeries change-component commands move this folder aside and
            // back.
            this.configDir = configTargetDir.getAbsolutePath();
            logger.log(Level.FINE,
                    "The enterprise server instance {0} will retrieve it's configuration files from location {1}",
                    new Object[] { instanceName, configDir });
        
            // Only written when absent, so a "false" saved by the install constructor survives
            // when the instance is later re-created from its persisted data. That keeps uninstall
            // deleting files it installed.
            if(!persistedPropertyExists("existingServer")) {
                savePersistedProperty("existingServer","true");
            }
        }

        // Loads the targetMBeanDescriptors
        theRegistry = Registry.getRegistry(this, null);
        // Descriptors depend on the component name, which may be null here when no component was
        // ever persisted for this instance.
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

        // The same target type as the registration constructor, so both paths produce MBeans under
        // the same "entserver" names.
        super("entserver", instanceName);
        // This constructor prepares a new install: it only reserves and validates the location,
        // and install() later extracts the component into it.
        logger.log(Level.FINE,
                "Constructing a new EnterpriseServer bean for instance {0} using installation path {1} and software component {2}",
                new Object[] { instanceName, installLocation, componentName });
        
        // Set the new install flag
        newInstall = true;
        
        // Set the software component name
        setComponentName(componentName);

        // Each supported branch assigns this; an unrecognised platform leaves it null when it
        // reaches the isDirectory check below.
        File configTargetDir = null;
        if (platform.equals("windows")) {

            // The installation path must not exist yet
            File location = new File(installLocation);
            // A new install needs a path that does not exist yet. Any existing file or directory
            // there makes the request fail with SCFException code 30008 before anything is
            // written.
            if (location.isDirectory() || location.exists()) {
                // MessageFormat fills {0} with the absolute path, so a relative argument is
                // reported in its resolved form.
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
                
                // On Windows JDE.INI lives in system\bin32, which is also where validateEsWindows
                // looks for it after extraction.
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
            // The same rule as the Windows branch: an existing path fails with code 30008.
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
                
                // On Unix the configuration folder is <install>/ini, matching the path
                // validateEsUnix checks for JDE.INI.
                logger.log(Level.FINE,
                                "The enterprise server instance {0} will use the directory {1} for it's configuration files",
                                new Object[] { instanceName,
                                                configTargetDir.getAbsolutePath() });
            }

        } else if (platform.equals("os400")) {
            
            // The value becomes the library name, so the same 10-character limit as in the
            // registration constructor applies.
            if (installLocation.length() > 10) {
            	throw new Exception("The length of install path " +
            					    "for iSeries is restricted to 10 characters.");
            }
            
            // Remember the iSeries system library
            iSsysLib = installLocation;
            
            // test for the jt400.jar classes
            final ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Same jt400.jar probe as in the registration constructor; OS400Utils, created just
            // below, needs those classes.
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
            // The IFS directory is the root-level folder named after the library, so "E920SYS"
            // gives "/E920SYS". uninstall, installIseries and changeComponentIseries recover the
            // library name by dropping the leading slash.
            installPath = "/"+installLocation;
            File location = new File(installPath);
            // The IFS install directory must be absent too; otherwise the request fails with code
            // 30008 and no INI folder is created.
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
                
                // Creates the INI folder and a jde.ini on the IFS now, so the configuration MBeans
                // have a file to read before install() runs.
                try {
                    utils.createIseriesConfigDir(ininame);
                    utils.createIseriesIniFile(ininame);
                } catch (Exception ie) {
                    logger.warning("Failed to create jde.ini file.Error '" +ie.getMessage()+"'");
                    throw new Exception("Failed to create jde.ini file."+ie.getMessage());
                } finally {
                    // utils is never null at this point. The finally block releases the OS400Utils
                    // connection whether or not the INI creation succeeded.
                    if (utils != null) {
                        utils.cleanUp();
                    }
                }
                // The folder just created becomes the configuration directory, so the mkdirs check
                // below has nothing left to create on iSeries.
                configTargetDir = new File(ininame);
                logger.log(Level.FINE,
                        "The enterprise server instance {0} will use the directory {1} for it's configuration files",
                        new Object[] { instanceName,
                                configTargetDir.getAbsolutePath() });
                
                // make sure the _tmp folder exists
                 tempDir = new File(scfTargetDir
                        .getAbsolutePath(), "_tmp");
                 // Same temporary folder as in the registration constructor; installIseries
                 // extracts the component into it and fails if it is missing.
                 if (!tempDir.exists()) {
                     if(!tempDir.mkdir()){
                         logger.log(Level.WARNING,"Temporary folder: " 
                                 + tempDir.getAbsolutePath()+ 
                                 " could not be created!");
                         
                     }
                 }
                
            }
        }

        // On Windows and Unix the install path was just confirmed absent, so mkdirs creates it
        // together with the configuration folder below it. existingServer is then saved as
        // "false", which later lets uninstall delete the files.
        if (!configTargetDir.isDirectory()) {
            configTargetDir.mkdirs();
        }
        // Stored as an absolute path because installIseries and changeComponentWindows build
        // commands and file names from configDir.
        this.configDir = configTargetDir.getAbsolutePath();

        // Writing this property as false, since this is an install of the software
        savePersistedProperty("existingServer","false");

        // Loads the targetMBeanDescriptors
        theRegistry = Registry.getRegistry(this, null);
        // The component name was persisted through setComponentName above, so it is available when
        // the instance is re-created later.
        loadTargetMBeanDescriptors(theRegistry, componentName);
    }
    
    /**
     * ManagedBean life-cycle method, called once this MBean is registered in the MBean Registry.
     */
    public void postRegister(Boolean registrationDone) {
        // Superclass registration comes first. The work below only runs when the MBean server
        // reports that registration was completed.
        super.postRegister(registrationDone);
        if (registrationDone.booleanValue()){
            try {
                File file = null;
    
    			// The agent's platform is compared rather than the field, but "os400" is never
    			// rewritten, so both agree. On iSeries jdelog.properties sits in
    			// <install>/classes; elsewhere it sits in <install>/system/classes.
    			if ("os400".equals(E1Agent.getAgent().getPlatform())) {
    				file = new File(installPath + File.separatorChar + "classes"
    						+ File.separatorChar
    						+ JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
    			} else {
    				file = new File(installPath + File.separatorChar + "system"
    						+ File.separatorChar + "classes" + File.separatorChar
    						+ JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
    			}
    
    			// The manager is only created when the file exists. A fresh install has no file
    			// yet and gets its manager in install() after extraction.
    			if (file.exists()) {
    				this.jdelogPropertiesManager = new JdelogPropertiesManager(this.instanceName, this.targetType, file.getAbsolutePath());
    				// Repairs log entries whose parent directory is missing or is the file-system
    				// root, pointing them at the debug log folder or <install>/log.
    				this.configureJdeLogProperties();
    			}
            } catch (Throwable t) {
                logger.log(Level.WARNING,
                        "Unable to create a jdelog.properties object for instance '" + this.instanceName + "'.", t);
            }
            
            // Adds the directories named in jdelog.properties to logDirs, so reloadLogFiles can
            // discover logs there as well.
            if (null != jdelogPropertiesManager) {
                setLogDirs(jdelogPropertiesManager);
            }
    
            // Key properties of the package build file manager's object name.
            // changeComponentWithUserName registers the same name again after it reloads the
            // configuration metrics.
            Hashtable theInstNames = new Hashtable();
            theInstNames.put("instanceName", getInstanceName());
            theInstNames.put("targetType", getTargetType());
            theInstNames.put("metricType", "runtime");
            theInstNames.put("metricName", "package_build_files");
            try {
                // A registration failure only disables package build files for this instance; the
                // target itself stays registered.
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
		// Unregisters the jdelog manager before the superclass tears down this target. Its
		// getObjectName is null when it was never registered, and then there is nothing to remove.
		if (this.jdelogPropertiesManager != null
				&& this.jdelogPropertiesManager.getObjectName() != null) {
			try {
				// Failures, including an MBean that is already gone, are logged so deregistration
				// of the target still goes ahead.
				mBeanServer.unregisterMBean(this.jdelogPropertiesManager
						.getObjectName());
			} catch (Throwable t) {
				logger.log(Level.WARNING,
								"Unable to unregister the jdelog.properties object for instance '"
										+ this.instanceName + "'.", t);
			}
		}
	    // Runs last, whatever happened to the jdelog manager above.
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
        // Declared outside the try so the finally block can close the reader on every exit.
        BufferedReader br = null;
        String version = "";
        // The result rests on the platform field. Any other value than "windows", "unix" or
        // "os400" reads nothing and returns "".
        try {
            // Windows and Unix read a plain text file. With isScep true the first line is skipped
            // and the second is returned; a file with only one line then yields null rather than
            // "", because readLine returns null at the end of the file.
            if(platform.equals("windows") || platform.equals("unix") ){
                br = new BufferedReader(new InputStreamReader(
                                new FileInputStream(fullPath)));
                // If we're reading an SCEP file, then skip the first line
                if (isScep) {
                    // The skipped line is the header of the ptf file; the memory-limit logs are
                    // read with isScep false, so their first line is returned.
                    br.readLine();
                }
                // Read the version line
                version = br.readLine();
                // Closed here on the normal path; the finally block closes it again, which has no
                // effect on an already closed reader.
                br.close();

            } else if (platform.equals("os400")) {
                // iSeries reads the member through OS400Utils and splits its content on "\n",
                // taking element 1 for isScep and element 0 otherwise.
                OS400Utils utils = new OS400Utils(iShost);
                
                String tmpVersion = utils.getFileContentString(fullPath);
                if(tmpVersion != null){
                    String [] strArr = tmpVersion.split("\n");
                    if(isScep){
                        // When the member holds a single line, index 1 throws
                        // ArrayIndexOutOfBoundsException; the catch below turns that into "".
                        version = strArr[1];
                    }else{
                        version = strArr[0];
                    }    
                }else{
                    // A null content leaves version at "", so callers such as
                    // isPreScfEnterpriseServer get an empty string rather than null.
                    logger.log(Level.INFO,"iSeries file: "+fullPath+" is empty or not valid.");
                }
                
                //Cleanup
                utils.cleanUp();
               
            }
            
            logger.log(Level.FINE,
                    "Reading enterprise server file '" + fullPath + "' for instance '" + this.instanceName
                            + "' returned the value '" + version + "'.");
            // Returns whatever was read: the requested line, null for a file that has too few
            // lines on Windows or Unix, or "" when nothing was read.
            return version;
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "Could not read enterprise server file '" + fullPath + "' for instance '" + this.instanceName + "'.");
            return "";
        } finally {
            // Close failures are ignored because the value has already been decided.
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
        // Both attributes are read from the entserver_debug configuration MBean; each names a log
        // file whose folder is added to logDirs.
        String[] propNames = new String[] {"debugfile", "jobfile"}; 
        // Before registration there is no MBean server to query, so nothing is reloaded and
        // logCount keeps its value.
        if (this.mBeanServer == null) {
            return;
        }
        for (int i = 0; i < propNames.length; i++) {
            try {
                // The trailing ",*" makes this a pattern, so the key properties not listed, such
                // as metricType, may take any value; the same query runs for both attribute names.
                ObjectName targetON = ObjectName.getInstance(
                        "jde:targetType=entserver,instanceName=" + instanceName + ",metricName=entserver_debug,*");
                Set objs = mBeanServer.queryNames(targetON, null);
                // iterator().next() throws when no entserver_debug MBean matches. The catch below
                // logs that and moves on to the next attribute.
                ObjectName debugObjectName = (ObjectName) objs.iterator().next(); 
            
                String fileName = (String) mBeanServer.getAttribute(debugObjectName, propNames[i]);
                // An unset or empty attribute adds nothing; otherwise the parent folder of the
                // configured file is added once, e.g. /u01/es/log/jde.log adds /u01/es/log.
                if(fileName != null && fileName.length() != 0) {
                    File f = new File(fileName);
                    // A bare file name has no parent, so getParentFile returns null and the next
                    // line throws into the catch below.
                    f = f.getParentFile();
                    String logDirString = f.getAbsolutePath();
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
        	// Runs after the debug and job folders have been added, so logDirs holds all three
        	// sources before discovery.
        	setLogDirs(jdelogPropertiesManager);
        }
        // Rescans every collected folder with the filter below and stores the number of logs found
        // in logCount.
        logCount = ServerLogFile.discoverLogs(
                instanceName, targetType, null, getLogDirs(), new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // The comparison ignores case, so "JDE_1234.LOG" is accepted as well as
                        // "jde_1234.log".
                        return name.toLowerCase().endsWith(".log") && !name.toLowerCase().endsWith(".lck");
                    }
                }, false);
        
        logger.finest("Set logCount to "+ logCount+" for EnterpriseServer.");
    }

    /**
     * Runs startEntServer.sh and reports success only when a stdout line contains "startup
     * complete."; the script's exit code is not examined, so a script that exits with an error but
     * prints the phrase still counts as started.
     */
    private boolean startUnix() throws Exception {
        
        logger.log(Level.INFO, "Attempting to start the enterprise server instance {0}",
                new Object[] { this.getInstanceName() });
        
        try {
            // checkUnixScripts deletes and recreates both scripts on every start, so they reflect
            // the current environment files and the install location.
            checkUnixScripts();
        } catch (SCFException e) {
            logger.log(Level.WARNING, "Unable to start the enterprise server;  the start/stop scripts could not be created", e);
            // A script that cannot be created is rethrown as-is, so start() fails without
            // recording a history event.
            throw e;
        }
        
        String command;
        // The script created by createUnixEntServerScripts under <install>/SharedScripts.
        command = installPath + File.separatorChar + "SharedScripts"+ File.separatorChar + "startEntServer.sh";

        String[] commandArray = {command};
        logger.log(Level.FINER, "Starting the enterprise server {0} using the script {1}",
                new Object[] { this.getInstanceName(), commandArray[0] });

        CommandLineExec cle;
        try {
            // getInstance blocks until the script ends and both output streams are drained. If the
            // process cannot be launched, run returns -1 without throwing, stdout stays empty and
            // the method ends with false.
            cle = CommandLineExec.getInstance(commandArray);
        } catch(Exception e) {
            logger.log(Level.WARNING,
                    MessageFormat
                            .format(
                                    "Unable to start the enterprise server instance {0}, an exception was caught",
                                    new Object[] { getInstanceName() }), e);
            throw e;
        }
        // split always returns an array, so empty output gives a single empty line that matches
        // nothing.
        String[] lines = cle.getStdoutAsArray();

        if (lines != null) {
            // Log out the stdout
            for (int i = 0; i < lines.length; i++) {
                // Every output line is logged at FINER before the search, so a failed start can be
                // diagnosed from the agent log.
                logger.log(Level.FINER, "Script Output: {0}", new Object[] {lines[i] });
            }
    
            // Check the output string for the 'startup complete' string
            for (int i = 0; i < lines.length; i++) {
                // A substring test, so the phrase may appear anywhere in a line of the script
                // output.
                if (lines[i].indexOf("startup complete.") != -1) {
                    logger.log(Level.INFO, "Successfully started the enterprise server instance {0}",
                            new Object[] { this.getInstanceName() });
                    return true;
                }
            }
        }
                
        logger.log(Level.FINE, "The startup script did not contain the expected phrase 'startup complete';  the server did not start properly");
        // false makes start() log a warning and skip the history event; no exception is thrown.
        return false;
    }

    /**
     * Mirror of startUnix with stopEntServer.sh and the phrase "shutdown complete.", but the
     * script output is not logged line by line.
     */
    private boolean stopUnix() throws Exception {
        
        logger.log(Level.INFO, "Attempting to stop the enterprise server instance {0}",
                new Object[] { this.getInstanceName() });
        
        // Make sure the start/stop scripts exist
        try {
            // The scripts are regenerated before stopping too, so stop never runs a stale copy.
            checkUnixScripts();
        } catch (SCFException e) {
            logger.log(Level.WARNING, "Unable to stop the enterprise server;  the start/stop scripts could not be created", e);
            throw e;
        }
        
        String command;
        // Built from installPath, so a missing SharedScripts folder surfaces through
        // checkUnixScripts above rather than here.
        command = installPath + File.separatorChar + "SharedScripts"
                + File.separatorChar + "stopEntServer.sh";

        String[] commandArray = {command};
        logger.log(Level.FINER, "Stopping the enterprise server {0} using the script {1}",
                new Object[] { this.getInstanceName(), commandArray[0] });

        CommandLineExec cle;
        try {
            // Exceptions only come from run when the script's output contained "?"; a failed
            // launch returns an empty result instead.
            cle = CommandLineExec.getInstance(commandArray);
        } catch(Exception e) {
            logger.log(Level.WARNING,
                    MessageFormat
                            .format(
                                    "Unable to stop the enterprise server instance {0}, an exception was caught",
                                    new Object[] { getInstanceName() }), e);
            throw e;
        }
        // As in startUnix, split never yields null, so the null check below always passes.
        String[] lines = cle.getStdoutAsArray();

        if (lines != null) {
            // Check the output string for the 'shutdown complete' string
            for (int i = 0; i < lines.length; i++) {
                // The first matching line decides success; later lines are not read.
                if (lines[i].indexOf("shutdown complete.") != -1) {
                    logger.log(Level.INFO, "Successfully stopped the enterprise server instance {0}",
                            new Object[] { this.getInstanceName() });
                    return true;
                }
            }
        }
                
        // stop() logs a warning for false and skips the history event.
        return false;
    }




  /**
   * Starts the enterprise server instance and records the event on success
   */
  public void start(String userID) throws Exception {
    // Each supported platform sets started in its own way; an unrecognised platform leaves it
    // false and only logs a warning.
    logger.log(Level.INFO, new StringBuffer().append("Starting the enterprise server instance '").append(instanceName).append(
            "'.").toString());
    boolean started = false;
    if (platform.equals("windows")) {
      // getServiceName takes startServicePrefix from the entserver_install MBean and appends " B9
      // Network" unless the prefix contains E810, E811 or E812.
      String serviceName = getServiceName();
      if (serviceName == null) {
        throw new Exception("Unable to determine the service name for the enterprise server instance '" + instanceName + "'.");
      }
      // NET START prints "The <name> service was started successfully." on success, and the loop
      // below looks for that exact sentence.
      String argArray[] = {"NET", "START", serviceName};
      logger.fine(new StringBuffer().append("Trying to start server with serviceName '").append(argArray[2]).append(
              "' for instance '").append(instanceName).append("'").toString());
      E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
      String lines[] = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].indexOf(new StringBuffer().append("The ").append(argArray[2]).append(" service was started successfully.").toString()) != -1) {
            started = true;
          }
        }
      }
      // The second attempt appends " B9 Network" to the name from getServiceName. For a prefix
      // "JDE es1" the first try uses "JDE es1 B9 Network" and the second "JDE es1 B9 Network B9
      // Network"; for an E810–E812 prefix the second try adds the suffix once.
      if (!started) { //try again with the " B9 Network" suffix
        argArray[2] = new StringBuffer().append(serviceName).append(" B9 Network").toString();
        logger.fine(new StringBuffer().append("Trying to start server with serviceName '").append(argArray[2]).append(
                "' for instance '").append(instanceName).append("'").toString());
        stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
        lines = stdOut.getStdoutAsArray();
        if (lines != null) {
          for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf(new StringBuffer().append("The ").append(argArray[2]).append(" service was started successfully.").toString()) != -1) {
              started = true;
            }
          }
        }
      }
    } else if (platform.equals("os400")) {
      // STRNET runs with the system library on the library list, so the command is resolved from
      // the installed library.
      String i5osLibs[] = {iSsysLib};
      String i5osHosts[] = {"localhost", "*CURRENT", "*CURRENT"};
      String commandString = "STRNET";
      // The timeout argument is 0L, the same value the other iSeries command runs in this class
      // pass.
      ProcessIseriesCommands pIseriesCommands = new ProcessIseriesCommands(i5osHosts, commandString, null, 0L, i5osLibs);

      logger.log(Level.INFO, "Beginning to start up the iSeries Enterprise Server.");

      try {
        pIseriesCommands.spawnChildProcess();
      } catch (Exception e) {
        // A failed STRNET is only logged; the exception does not leave this method.
        logger.log(Level.WARNING, new StringBuffer().append("Error occurred when running the iSeries ").append(commandString).append(
                " command.").append(e.getMessage()).toString());
      } finally {
        if (pIseriesCommands != null) {
          pIseriesCommands.cleanUp();
        }
      }
      // iSeries success is assumed once the command has been submitted, whatever its outcome, so a
      // history event is recorded even when STRNET failed.
      started = true;
    } else if (platform.equals("unix")) {
      // startUnix returns false when the output lacks the completion phrase, and it throws when
      // the scripts cannot be created.
      started = startUnix();
    }
    if (started) {
      // recordHistoricalEvent returns the new element so its attributes can be set; nothing is
      // persisted until saveHistoryDocument runs.
      XMLElement element = recordHistoricalEvent("start");
      element.setAttribute("result", "success");
      // The stop call made by uninstall passes "" rather than null, so an empty userName attribute
      // is written in that case.
      if (userID != null) {
        element.setAttribute("userName", userID);
      }
      saveHistoryDocument();
      logger.log(Level.INFO, new StringBuffer().append("Successfully started the enterprise server instance '").append(
              instanceName).append("'.").toString());
    } else {
      logger.log(Level.WARNING, new StringBuffer().append("Failed to start the enterprise server instance '").append(instanceName).append(
              "'.").toString());
    }
  }

  public void stop(String userID) throws Exception {
    // Mirror of start: success is taken from the command output, and a history event is only
    // written when stopped becomes true.
    boolean stopped = false;
    logger.log(Level.INFO, new StringBuffer().append("Stopping the enterprise server instance '").append(instanceName).append("'.").toString());
    if (platform.equals("windows")) {
      String serviceName = getServiceName();
      if (serviceName == null) {
        throw new Exception("Unable to determine the service name for the enterprise server instance '" + instanceName + "'.");
      }
      // NET STOP with the name from getServiceName; success is the sentence "The <name> service
      // was stopped successfully.".
      String argArray[] = new String[3];
      argArray[0] = "NET";
      argArray[1] = "STOP";
      argArray[2] = serviceName;
      E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
      String lines[] = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].indexOf(new StringBuffer().append("The ").append(argArray[2]).append(" service was stopped successfully.").toString()) != -1) {
            stopped = true;
          }
        }
        // The retry with the extra " B9 Network" suffix only runs when the first NET STOP produced
        // output.
        if (!stopped) {
          argArray[2] = new StringBuffer().append(serviceName).append(" B9 Network").toString();
          logger.fine(new StringBuffer().append("Trying to stop server with serviceName '").append(argArray[2]).append(
                  "' for instance '").append(instanceName).append("'").toString());
          stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
          lines = stdOut.getStdoutAsArray();
          if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
              if (lines[i].indexOf(new StringBuffer().append("The ").append(argArray[2]).append(" service was stopped successfully.").toString()) != -1) {
                stopped = true;
              }
            }
          }
        }
      }
    } else if (platform.equals("unix")) {
      stopped = stopUnix();
    } else if (platform.equals("os400")) {
      // ENDNET runs with the system library on the library list, like STRNET in start.
      String i5osLibs[] = {iSsysLib};
      String i5osHosts[] = {"localhost", "*CURRENT", "*CURRENT"};
      String commandString = "ENDNET";

      ProcessIseriesCommands pIseriesCommands = new ProcessIseriesCommands(i5osHosts, commandString, null, 0L, i5osLibs);

      logger.log(Level.INFO, "Beginning to stop the iSeries Enterprise Server.");

      try {
        pIseriesCommands.spawnChildProcess();

        // After ENDNET, getState asks the iSeries for its status. If the server is not reported
        // stopped, CLRIPC is skipped and the thrown exception lands in the catch below, which only
        // logs it.
        if (getState() != STATE_STOPPED) { // not stopped
          logger.warning("All processes are not stopped. Manual stop may be necessary.");
          throw new Exception("All processes are not stopped. Manual stop may be necessary.");
        } else {
          //clean up remaining IPC
          commandString = "CLRIPC";
          // The same processor is reused by replacing its command string, so CLRIPC runs with the
          // same host, user and library list as ENDNET.
          pIseriesCommands.setCommandString(commandString);
          pIseriesCommands.spawnChildProcess();
        }
      } catch (Exception e) {
        // The message names whichever command was current, ENDNET or CLRIPC, because commandString
        // is reassigned before the second run.
        logger.log(Level.WARNING, new StringBuffer().append("Error occurred when running the iSeries ").append(commandString).append(
                " command.").append(e.getMessage()).toString());
      } finally {
        if (pIseriesCommands != null) {
          pIseriesCommands.cleanUp();
        }
      }
      stopped = true; // Controlling iseries through the commands.
    }

    if (stopped) {
      XMLElement element = recordHistoricalEvent("stop");
      element.setAttribute("result", "success");
      if (userID != null) {
        element.setAttribute("userName", userID);
      }
      saveHistoryDocument();
      logger.log(Level.INFO, new StringBuffer().append("Successfully stopped the enterprise server instance '").append(
              instanceName).append("'.").toString());
    } else {
      logger.log(Level.WARNING, new StringBuffer().append("Failed to stop the enterprise server instance '").append(instanceName).append("'.").toString());
    }
  }

  /**
   * Method to uninstall an enterprise server instance
   *
   * @return boolean <tt>true</tt> if enterprise server was successfully uninstalled
   */
  public boolean uninstall() throws Exception {
    // "false" is only written by the install constructor; a registered instance has "true" or no
    // value at all.
    String existingServer = this.retrievePersistedProperty("existingServer");
    /*if already installed, only de configue ini settings. */
    if (!"false".equals(existingServer)) {
      logger.info(new StringBuffer().append("The Enterprise server '").append(instanceName).append("' was not installed using server manager. It will be unregistered but not uninstalled.").toString());
      // installPath is pointed at the agent's own folder for this target, so no path built from it
      // afterwards refers to the server's files.
      installPath = scfTargetDir.getAbsolutePath();
      // deConfigSINIParameters
      try {
          // Clears jdeHome and instanceName in the entserver_mgmt MBean, the two values
          // performDefaultConfig writes into the [MANAGEMENT] section.
          ObjectName objectName = ObjectName.getInstance(new StringBuffer().append("jde:instanceName=").append(instanceName).append(",metricName=entserver_mgmt,*").toString());
          Set metricTables = mBeanServer.queryNames(objectName, null);
          ObjectName metricTable = (ObjectName) metricTables.iterator().next();
          mBeanServer.setAttribute(metricTable, new Attribute("jdeHome", ""));
          mBeanServer.setAttribute(metricTable, new Attribute("instanceName", ""));
          logger.log(Level.FINE,
                  new StringBuffer().append("Sucessfully unconfigured the server manager INI settings during the uninstallation of managed instance ").append(instanceName).append(".  It will no longer report to the management consonle.").toString());
      } catch (java.lang.Throwable e) {
      // Failure to clear the settings is only logged; the instance is still unregistered below.
      logger.log(Level.WARNING,
              new StringBuffer().append("Unable to unconfigure the server manager INI settings during the uninstallation of managed instance ").append(instanceName).toString(), e);
      }
      // The property is removed and the event saved, but scfTargetDir is not deleted on this path.
      removePersistedProperty("existingServer");
      recordHistoricalEvent("uninstall");
      saveHistoryDocument();
      return true;
    }
    // Only a server that is running is stopped; any exception from stop is ignored because the
    // state is checked again.
    boolean wasRunning = (getState() == STATE_RUNNING); // started
    try {
      if (wasRunning) {
        stop("");
      }
    } catch (Exception e) {
    } // ignored; the state is checked again below

    // Stopped and unknown states both pass, so uninstall continues when the state cannot be
    // determined.
    if (getState() == STATE_RUNNING) // still started
    {
      String excMsg = new StringBuffer().append("Instance '").append(instanceName).append("' is not in the stopped state.  Stop instance then try again.").toString();
      logger.log(Level.WARNING, excMsg);
      throw new Exception(excMsg);
    }

    if (platform.equals("windows")) {
      // Refuses while any process line from ProcessViewer mentions installPath, because locked
      // executables would stop the folder from being deleted.
      if (checkForLocksWindows()) {
        String excMsg = new StringBuffer().append("Some executables in location ").append(installPath).append(
                " are still running.").append(
                "Cannot continue the uninstall process. Please retry the operation in a few minutes.").toString();
        logger.log(Level.WARNING, excMsg);
        throw new Exception(excMsg);
      }
      // Removes the Windows service before deleting the files; it throws when the tool's output
      // lacks "B9 Network removed", which stops the uninstall.
      uninstallWindowsService();
    }
    //delete recursively the install path folder
    if (platform.equals("windows") || platform.equals("unix")) {
      // Deletes the whole install folder, configuration included, on Windows and Unix.
      E1AgentUtils.recursiveDelete(new File(installPath));
    }

    //Delete iseries target dir
    if (platform.equals("os400")) {
      if (iSsysLib == null) {
        // Recovers the library name from the IFS path, e.g. "/E920SYS" gives "E920SYS".
        iSsysLib = installPath.substring(1);
      }
      String i5osHosts[] = {"localhost", "*CURRENT", "*CURRENT"};
      // Created without a command; DLTLIB is set on it just before it runs.
      ProcessIseriesCommands pIseriesCommands = new ProcessIseriesCommands(i5osHosts, null, null, 0L);
      OS400Utils os400 = new OS400Utils("localhost");
      String dltLibCmd = getDltLibCmd(iSsysLib);
      try {
        // The IFS folder and the library are each removed only if present, so an uninstall that
        // stopped half way can be repeated.
        boolean exists = os400.objectExists(installPath);
        if (exists) {
          os400.deleteIFSDir(installPath);
        }

        exists = os400.objectExists("/QSYS.LIB/" + iSsysLib + ".LIB");
        if (exists) {
          pIseriesCommands.setCommandString(dltLibCmd);
          pIseriesCommands.spawnChildProcess();
        }
      } catch (Exception e) {
        String excMsg = new StringBuffer().append("Exception when running uninstall commands '").append(e.getMessage()).append("'").toString();
        logger.warning(excMsg);
        // Any iSeries failure stops the uninstall before the history event is written and before
        // scfTargetDir is deleted.
        throw new Exception(excMsg);
      } finally {
        // Both helpers are released in the finally block whether the deletion succeeded or not.
        if (pIseriesCommands != null) {
          pIseriesCommands.cleanUp();
        }
        if (os400 != null) {
          os400.cleanUp();
        }
      }
    }

    // The uninstall event is saved before the target's agent folder is deleted on the next line.
    recordHistoricalEvent("uninstall");
    saveHistoryDocument();
    //delete scf folder
    E1AgentUtils.recursiveDelete(scfTargetDir);

    // Every failure throws, so true is the only value this method returns.
    return true;
  }

  /**
   * Retrieve single-threaded memory limit of enterprise server instance
   * @return String the output max memory limit
   */

  public String getRunbatchMemoryLimit() throws Exception {
    // Reads single_threaded_memory_limit.log; the value is "Unknown" until calculateMemoryLimits
    // has written that file.
    return getMemoryLimit("single");
  }

    /**
   * Retrieve multi-threaded memory limit of enterprise server instance
   * @return String the output max memory limit
   */

  public String getKernelMemoryLimit() throws Exception {
    // Reads multi_threaded_memory_limit.log, with the same rules as getRunbatchMemoryLimit.
    return getMemoryLimit("multi");
  }

  private String getMemoryLimit(String threadContext) throws Exception {
    String memoryLimit = null;
    String logfile = null;
    // "single" selects the single-threaded log; any other value, including "multi", selects the
    // multi-threaded log.
    if (threadContext.equals("single")) {
      logfile = "single_threaded_memory_limit.log";
    } else {
      logfile = "multi_threaded_memory_limit.log";
    }

    // iSeries always reports "Not Supported"; an unrecognised platform returns null.
    if (platform.equals("os400")) {
      memoryLimit = "Not Supported";
    } else if (platform.equals("windows") || platform.equals("unix")) {
      // Reads the first line of the log in system/bin32 (isScep false), so a file whose first line
      // is "512 MB" yields that text.
      memoryLimit = readEnterpriseServerFile(new StringBuffer().append(this.installPath).append(File.separatorChar).append("system").append(File.separatorChar).append("bin32").append(File.separator).append(logfile).toString(), false);
      // readEnterpriseServerFile gives "" for a missing or unreadable file and null for an empty
      // one; both become "Unknown".
      if (memoryLimit == null || memoryLimit.equals(""))
        memoryLimit = "Unknown";
    }
    return memoryLimit;
  }


  public boolean calculateMemoryLimits(String userID) throws Exception {
    // Runs the porttest program, records the resulting limits and returns whether both runs
    // reported success.
    logger.log(Level.INFO, new StringBuffer().append("Calculating the enterprise server memory limits for instance '").append(instanceName).append("'.").toString());
    // porttest is looked up in, and run from, system/bin32 under the install path.
    String binDir = new StringBuffer().append(this.installPath).append(File.separatorChar).append("system").append(File.separatorChar).append("bin32").toString();

    boolean calculated = false;
    if (platform.equals("windows")) {
      calculated = calculateMemoryLimitsWindows(binDir);
    } else if (platform.equals("os400")) {
      // iSeries counts as calculated without running anything, so the history records "Not
      // Supported" for both limits.
      calculated = true;
    } else if (platform.equals("unix")) {
      calculated = calculateMemoryLimitsUnix(binDir);
    }

    // The limits are read back from the log files after the runs, so the history stores the values
    // the program wrote.
    if (calculated) {
      XMLElement element = recordHistoricalEvent("calculateMemoryLimits");
      element.setAttribute("result", "success");
      element.setAttribute("multi_threaded_memory_limit", getKernelMemoryLimit());
      element.setAttribute("single_threaded_memory_limit", getRunbatchMemoryLimit());
      if (userID != null) {
        element.setAttribute("userName", userID);
      }
      saveHistoryDocument();
      logger.log(Level.INFO, new StringBuffer().append("Successfully calculated memory limts for single- (Runbatch) and multi-threaded (CO Kernel) processes for enterprise server instance '").append(instanceName).append("'.").toString());
    } else {
      logger.log(Level.WARNING, new StringBuffer().append("Failed to calculate memory limits for single- (Runbatch) and multi-threaded (CO Kernel) processes for enterprise server instance '").append(instanceName).append("'.").toString());
    }
    // An unrecognised platform returns false without running anything.
    return calculated;
  }

  private boolean calculateMemoryLimitsWindows(String binDir) throws Exception {
    // calculated becomes true only when the multi-threaded and then the single-threaded run both
    // print "SUCCEEDED".
    boolean gotMemoryLimit = false;
    boolean calculated = false;
    //MULTITHREADED------------------------------------------------------------
    String heapSimulatorString = new StringBuffer().append(binDir).append(File.separatorChar).append("porttest.exe").toString();
    // Call Heap Simulator
    String e1Args[] = {heapSimulatorString, "NOTUSED", "NOTUSED", "NOTUSED", "MEMORY", "-1"};
    // The multi-threaded run carries a trailing "-1" argument; the single-threaded run below omits
    // it and is otherwise identical.
    logger.fine(new StringBuffer().append("Trying to run multi-threaded (CO Kernel) memory leak simulator with command '").append(e1Args).append("' for instance '").append(instanceName).append("'").toString());
    // Started through CommandLineReader with system/bin32 as an argument, so porttest writes its
    // log files next to itself, where getMemoryLimit reads them.
    E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getWlstInstance(e1Args,null,binDir);
    String lines[] = stdOut.getStdoutAsArray();
    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        // Success is a substring test on every output line; the exit code is not checked.
        if (lines[i].indexOf("SUCCEEDED") != -1) {
          gotMemoryLimit = true;
        }
      }
    }
    // The single-threaded run is skipped when the multi-threaded one fails, and the method then
    // returns false.
    if (!gotMemoryLimit) {
      logger.log(Level.WARNING, new StringBuffer().append("Error occurred while running multi-threaded (CO Kernel) memory leak simulator command '").append(e1Args).append("'.").toString());
    } else {
      //SINGLETHREADED------------------------------------------------------------
      // Call Heap Simulator
      gotMemoryLimit = false;
      // Same program and arguments without "-1"; only this run's success sets calculated.
      String e1Args2[] = {heapSimulatorString, "NOTUSED", "NOTUSED", "NOTUSED", "MEMORY"};
      logger.fine(new StringBuffer().append("Trying to run single-threaded (Runbatch) memory leak simulator with command '").append(e1Args).append("' for instance '").append(instanceName).append("'").toString());
      stdOut = E1AgentUtils.CommandLineReader.getWlstInstance(e1Args2,null,binDir);
      lines = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].indexOf("SUCCEEDED") != -1) {
            gotMemoryLimit = true;
            calculated = true; // both single and multi succeeded
          }
        }
      }
      if (!gotMemoryLimit) {
        logger.log(Level.WARNING, new StringBuffer().append("Error occurred while running single-threaded (Runbatch) memory leak simulator command '").append(e1Args).append("' for instance '").append(instanceName).append(
                "'.").toString());
      }
    }
    return calculated;
  }

  /**
   * Unix counterpart of calculateMemoryLimitsWindows, using CommandLineExec with system/bin32 as
   * the working directory.
   */
  private boolean calculateMemoryLimitsUnix(String binDir) throws Exception {
    boolean gotMemoryLimit = false;
    boolean calculated = false;
    //MULTITHREADED------------------------------------------------------------
    String heapSimulatorString = new StringBuffer().append(binDir).append(File.separatorChar).append("porttest").toString();
    String e1Args[] = {heapSimulatorString, "NOTUSED", "NOTUSED", "NOTUSED", "MEMORY", "-1"};
    logger.fine(new StringBuffer().append("Trying to run multi-threaded (CO Kernel) memory leak simulator with command '").append(e1Args).append("' for instance '").append(instanceName).append("'").toString());
    // Call Heap Simulator
    try {
      // A launch failure does not throw here; run returns -1 and leaves stdout empty, so
      // gotMemoryLimit stays false. Only output containing "?" raises the exception caught below.
      CommandLineExec stdOut = CommandLineExec.getInstance(e1Args, binDir);
      String lines[] = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          // Each output line is logged at FINER before the search for "SUCCEEDED".
          logger.log(Level.FINER, "Script Output: {0}", lines[i]);
        }
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].indexOf("SUCCEEDED") != -1) {
            gotMemoryLimit = true;
          }
        }
      }
    } catch (Exception e) {
      logger.log(Level.WARNING, new StringBuffer().append("Error occurred while running multi-threaded (CO Kernel) memory leak simulator command '").append(e1Args).append("' for instance '").append(instanceName).append("', exception '").append(e).toString());
    }

    // As on Windows, the single-threaded run depends on the multi-threaded one having succeeded.
    if (gotMemoryLimit) {
      //SINGLETHREADED------------------------------------------------------------
      // Call Heap Simulator
      gotMemoryLimit = false;
      String e1Args2[] = {heapSimulatorString, "NOTUSED", "NOTUSED", "NOTUSED", "MEMORY"};
      logger.fine(new StringBuffer().append("Trying to run single-threaded (Runbatch) memory leak simulator with command '").append(e1Args2).append("' for instance '").append(instanceName).append("'").toString());
      try {
        CommandLineExec stdOut = CommandLineExec.getInstance(e1Args2, binDir);
        String lines[] = stdOut.getStdoutAsArray();
        if (lines != null) {
          for (int i = 0; i < lines.length; i++) {
            logger.log(Level.FINER, "Script Output: {0}", lines[i]);
          }
          for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf("SUCCEEDED") != -1) {
              gotMemoryLimit = true;
              // The single-threaded run succeeded after the multi-threaded one, so both limits are
              // now available.
              calculated = true; // both single and multi succeeded
            }
          }
        }
      } catch (Exception e) {
        logger.log(Level.WARNING, new StringBuffer().append("Error occurred while running single-threaded (Runbatch) memory leak simulator command '").append(e1Args).append("' for instance '").append(instanceName).append("', exception '").append(e).toString());
      }

    }
    // false covers both a failed run and a run whose output lacked "SUCCEEDED".
    return calculated;
  }

  /**
   * Reports whether any running process refers to this install by listing processes with
   * ProcessViewer.exe and searching its output for installPath.
   */
  private boolean checkForLocksWindows() throws Exception {
    boolean locked = false;
    // The viewer is taken from the bin folder two levels above scfTargetDir; for scfTargetDir
    // C:\agent\targets\es1 that is C:\agent\bin\ProcessViewer.exe.
    File binDir = new File(scfTargetDir.getParentFile().getParentFile(), "bin");
    File processViewer = new File(binDir, "ProcessViewer.exe");

    String argArray[] = {processViewer.getCanonicalPath()};
    E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
    String lines[] = stdOut.getStdoutAsArray();
    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        // A substring test, so a process under a longer path that starts with installPath, such as
        // C:\E1old for C:\E1, also counts as a lock.
        if (lines[i].indexOf(this.installPath) != -1) {
          locked = true;
          logger.log(Level.FINE, new StringBuffer().append("Running process found for Windows enterprise server instance ").append(
                  instanceName).append(" :").append(lines[i]).toString());
        }
      }
    }
    return locked;
  }

  private void uninstallWindowsService() throws Exception {
    // Removes the Windows service with "jdesnet -u -s" from system\bin32, the counterpart of the
    // "-i -s" call in installWindows.
    logger.log(Level.FINER, "UnInstalling windows service.");
    String argArray[] = new String[3];
    argArray[0] = new StringBuffer().append(this.installPath).append(File.separatorChar).append("system").append(File.separatorChar).append("bin32").append(File.separatorChar).append("jdesnet").toString();
    argArray[1] = "-u";
    argArray[2] = "-s";

    E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
    boolean removed = false;
    String lines[] = stdOut.getStdoutAsArray();

    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        // Success is detected only from the text "B9 Network removed" in stdout; the exit code is
        // not used.
        if (lines[i].indexOf("B9 Network removed") != -1) {
          removed = true;
        }
      }
    }
    if (!removed) {
      // The exception carries the tool's stdout and stderr so the caller's log shows why removal
      // failed.
      String excMsg = new StringBuffer().append("Could not uninstall windows service for instance :").append(instanceName).append("\n").append(stdOut.getStdout()).append("\n").append(
              stdOut.getStderr()).toString();
      logger.log(Level.FINER, excMsg);
      throw new Exception(excMsg);
    }
  }

  /**
   * Returns the state of this target
   *
   * @return the state of this target (as an <tt>int</tt>)
   */
  public int getState() {
    logger.log(Level.FINE, new StringBuffer().append("Determining the state for enterprise server instance '").append(instanceName).append("'.").toString());
    // Stays STATE_UNKNOWN for an unrecognised platform, for Windows without a service name or
    // command output, and for an iSeries status other than "stopped" or "active".
    int value = STATE_UNKNOWN; // unknown
    if (platform.equals("windows")) {
      String serviceName = getServiceName();
      String argArray[] = new String[2];
      argArray[0] = "NET";
      argArray[1] = "START";
      // NET START with no service name lists the started services, so the server is running when
      // any line contains the service name.
      E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
      String lines[] = stdOut.getStdoutAsArray();
      // Without a service name or output the state stays unknown, which makes stop and
      // changeComponentWithUserName refuse to continue.
      if (lines != null && serviceName != null) {
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].indexOf(serviceName) != -1) {
            value = STATE_RUNNING; // started
            break;
          }
        }
        if (value != STATE_RUNNING) {
          value = STATE_STOPPED; // stopped
        }
      }
    } else if (platform.equals("unix")) {
      String argArray[] = new String[2];
      // ps -ef lists every process with its full command line; the server counts as running when
      // jdenet_n is running from this install's system/bin32.
      argArray[0] = "ps";
      argArray[1] = "-ef";
      E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
      String lines[] = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          // Matching the full path keeps other installs on the same host from being mistaken for
          // this one.
          if (lines[i].indexOf(new StringBuffer().append(installPath).append(File.separatorChar).append("system").append(File.separatorChar).append("bin32").append(File.separatorChar).append("jdenet_n").toString()) != -1) {
            value = STATE_RUNNING; // started
            break;
          }
        }
      }
      if (value != STATE_RUNNING) {
        value = STATE_STOPPED; // stopped
      }
    } else if (platform.equals("os400")) {
      logger.log(Level.INFO, "Getting the state of the iSeries Enterprise Server.");
      OS400Utils os400Utils = new OS400Utils("localhost");
      String stateString = null;
      try {
        // The status is queried for the system library; the strings "stopped" and "active" are
        // mapped below.
        stateString = os400Utils.getIseriesE1Status(iSsysLib);
        logger.log(Level.FINEST, new StringBuffer().append("Status of '").append(instanceName).append("' is '").append(
                stateString).append("'").toString());
      } catch (Exception e) {
        logger.log(Level.FINEST, "State being set to Unknown");
        // On failure the method returns at once, so the inherited state field keeps its previous
        // value.
        return STATE_UNKNOWN;
      } finally {
        if (os400Utils != null) {
          os400Utils.cleanUp();
        }
      }
      if (stateString != null) {
        if (stateString.equals("stopped")) {
          value = STATE_STOPPED;
        }
        if (stateString.equals("active")) {
          value = STATE_RUNNING;
        }
      }
    }
    logger.log(Level.FINE, new StringBuffer().append("Determined the state for enterprise server instance '").append(instanceName).append("': ").append(value).toString());
    // The result is cached in the inherited state field before it is returned.
    state = value;
    return value;
  }

  private String getServiceName() {
    MBeanServer mBeanServer = Server.getServer().getMBeanServer();
    try {
      // startServicePrefix is written by installWindows as "JDE <instanceName>"; for a registered
      // install it is whatever the entserver_install configuration holds.
      String serviceName = mBeanServer.getAttribute(this.getMetricObjectName("config", "entserver_install"), "startServicePrefix").toString();
      // Names containing E810, E811 or E812 are used unchanged; every other prefix gets the " B9
      // Network" suffix, e.g. "JDE es1" becomes "JDE es1 B9 Network".
      if (serviceName.indexOf("E810") != -1 || serviceName.indexOf("E811") != -1 || serviceName.indexOf("E812") != -1)
        return serviceName;
      return new StringBuffer().append(serviceName).append(" B9 Network").toString();
    } catch (Exception e) {
      // A missing MBean or attribute is printed to standard output and null is returned; start and
      // stop then throw and getState reports unknown.
      System.out.println(e);
    }
    return null;
  }







         
        /* (non-Javadoc)
         * @see com.brivoza.mgmt.targets.ManagedTarget#performDefaultConfig(java.lang.String)
         */
        public void performDefaultConfig(
            String targetInstanceName)
        {
            // Reassigned for each bean the registry lists when cloning from the console template
            // below.
            ManagedBean registryBean;
            
            // Registered instances whose ptf version names 8.93–8.96, SP1 or SP2 get no default
            // configuration; new installs are always configured.
            if (!newInstall && isPreScfEnterpriseServer(version))
            {
                logger.info("The Enterprise server '"+instanceName+"' has a version prior to Server Manager (8.97). It will not be default configured.");
                
                return;
            }
            
            // On Unix a registered server is left alone when a template instance name is given.
            // changeComponentWithUserName passes null, so after a tools release change the
            // configuration below still runs.
            if (platform.equals("unix") && 
                "true".equals(retrievePersistedProperty("existingServer")) &&
                targetInstanceName != null)
            {
                logger.info("The Enterprise server '"+instanceName+"' was not installed using Server Manager. It will not be default configured.");
                
                return;
            }
            
            // The superclass performs the generic default configuration before the
            // enterprise-server specific settings are applied.
            super.performDefaultConfig(targetInstanceName);

            //always set the jdeHome in the MANAGEMENT section, and make sure the instance name gets set.
            try 
            {
                // The [MANAGEMENT] section always receives the agent's JDE home and this
                // instance's name; uninstall clears these same two attributes.
                ObjectName mgmtMBean = mBeanServer.queryNames(
                        ObjectName.getInstance("jde:instanceName=" + instanceName + ",metricName=entserver_mgmt,*"), null).iterator().next();
                mBeanServer.setAttribute(mgmtMBean, new Attribute("jdeHome", E1Agent.getAgent().getJdeHome()));
                mBeanServer.setAttribute(mgmtMBean, new Attribute("instanceName", instanceName));
                
                //set the maximum kernel ranges in the JDENET section to 34
                mgmtMBean = mBeanServer.queryNames(
                        ObjectName.getInstance("jde:instanceName=" + instanceName + ",metricName=entserver_jdenet,*"), null).iterator().next();
                // The value is written as a string because the configuration attributes hold INI
                // text.
                mBeanServer.setAttribute(mgmtMBean, new Attribute("maxKernelRanges", "34"));
            }
            catch (Exception e)
            {
                // A failure in any of the three writes is logged and the remaining writes of this
                // block are skipped.
                logger.log(Level.WARNING, "Unable to configure the [MANAGEMENT] section of the JDE.INI; "+
                    " the embedded management agent within this enterprise server will be unavailable.", e);
            }

            /*
             * At this point we want to use the management server to configure
             * the new instance based on some sort of a template. If the
             * management server is available, let's get the template that this
             * environment belongs to in case that is defined.
             */

            MBeanServerConnection managementServerConnection = E1Agent.getAgent()
                    .getManagementServerConnection();

            // Cloning from the console template needs both a live console connection and a
            // template instance name; null or "" skips it.
            if (managementServerConnection != null && targetInstanceName != null
                    && targetInstanceName.length() > 0)
            {

                /**
                 * Determine the name of the server group that this target
                 * belongs to. This identifies the config groups that we will
                 * need to query from the management console to configure the
                 * new instance.
                 */
                String serverGroup = "default";
                // The server group is asked of the console's server_group_manager MBean; any
                // failure leaves "default" as the template group.
                try
                {
                    //all targets can be part of server groups.
                    serverGroup = (String)managementServerConnection.invoke(managementServerConnection.queryNames(
                            ObjectName.getInstance("jde:instanceName=home,metricName=server_group_manager,*"), null).iterator().next(),
                            "getOwningServerGroup", new Object[] { getInstanceName() }, new String[] { "java.lang.String" });
                }
                catch (Throwable e)
                {
                    logger.log(Level.WARNING,"Unable to determine the server group the instance '"+getInstanceName()+"' "+
                        "belongs to.  Using the default server group as the template.", e);
                }

                logger.log(Level.INFO, "Cloning the configuration of '" + instanceName
                    + "' using the server group '" + serverGroup + "' as the configuration template.");

                // Lists every configuration bean defined for "entserver"; each one is looked up on
                // the console under the template instance and server group.
                String[] beanNames = getRegistry().findManagedBeans(targetType);

                Object temp = null;

                for (int i = 0; i < beanNames.length; i++)
                {
                    // Null names are skipped so one bad registry entry does not stop the loop.
                    if (beanNames[i] == null)
                    {
                        continue;
                    }

                    registryBean = getRegistry().findManagedBean(beanNames[i]);
                    if (registryBean != null)
                    {
                        // build a query for the object name in the instance,
                        // group and targetType from the console.
                        ObjectInstance consoleValue = null;

                        try
                        {
                            // The console object is addressed by instance, target type, metricType
                            // "config", metric name and, when defined, the bean's metricGroup
                            // field.
                            Hashtable keyProperties = new Hashtable();
                            keyProperties.put("instanceName", targetInstanceName);
                            keyProperties.put("targetType", objectName
                                    .getKeyProperty("targetType"));
                            keyProperties.put("metricType", "config");
                            keyProperties.put("metricName", beanNames[i]);

                            if (registryBean != null)
                            {
                                // The first non-empty metricGroup field is added as a key
                                // property, since some console object names carry it.
                                for (Iterator iterField = registryBean.getFields().iterator(); iterField
                                        .hasNext();)
                                {
                                    FieldInfo info = (FieldInfo) iterField.next();
                                    if ("metricGroup".equals(info.getName())
                                            && info.getValue().toString().length() > 0)
                                    {
                                        keyProperties.put("metricGroup", info.getValue());
                                        break;
                                    }
                                }
                            }
                              
                            //Add the server group name as the groupName key property
                            keyProperties.put("groupName", ObjectName.quote(serverGroup));

                            // getObjectInstance needs an exact, non-pattern name, so every key
                            // property of the console object has to be present.
                            consoleValue = managementServerConnection.getObjectInstance(new ObjectName(
                                    "jde", keyProperties));
                        }
                        catch (Exception e)
                        {
                            /**
                             * This is not necessarily an error situation ...
                             * certain features and metrics will not be enabled
                             * in certain versions. Log it and keep going.
                             */
                            logger.log(Level.FINER, "The management console does not have " +
                            "configuration metric '"+registryBean.getName()+"'." +
                            ", ignoring.");
                            // Beans the console does not have are skipped, because older consoles
                            // lack some metrics.
                            continue;
                        }

                        if (registryBean != null && registryBean.getAttributes() != null)
                        {
                            // Beans without a name, or whose descriptor sets
                            // serverGroupConfigIgnore to "true", are not cloned.
                            if (registryBean.getName() == null || 
                                "true".equals(E1AgentUtils.getField(registryBean.getFields(), "serverGroupConfigIgnore")))
                            {
                                continue;
                            }
                            
                            logger.log(Level.FINER, "Configuring the metric '"
                                + registryBean.getName() + "' for instance '" + instanceName
                                + "' using the management console as a reference.");
       
                            for (int j = 0; j < registryBean.getAttributes().length; j++)
                            {
                                // Skips null entries, modelerType, read-only attributes, tnsnames
                                // and any attribute flagged serverGroupConfigIgnore.
                                if (registryBean.getAttributes()[j] == null || 
                                    "modelerType".equals(registryBean.getAttributes()[j].getName()) ||
                                    !registryBean.getAttributes()[j].isWriteable() ||
                                    "tnsnames".equals(registryBean.getAttributes()[j].getName()) ||
                                    "true".equals(E1AgentUtils.getField(registryBean.getAttributes()[j].getFields(), "serverGroupConfigIgnore")))
                                {
                                    continue;
                                }
                                
                                Object consoleAttribute = null;
                                
                                try
                                {
                                    //attempt to get this attribute from the management console.
                                    consoleAttribute = managementServerConnection.getAttribute(
                                            consoleValue.getObjectName(), registryBean.getAttributes()[j].getName());
   
                                    if (consoleAttribute != null)
                                    {
                                        //create the object name of this instance's mbean.
                                        Hashtable keyProps = consoleValue.getObjectName().getKeyPropertyList();
                                        keyProps.put("instanceName", instanceName);
                                        keyProps.put("metricName", registryBean.getName());
                                        keyProps.put("targetType", targetType);
                                        keyProps.remove("groupName");
                                        
                                        //get the value that is not configured on group on the local instance.
                                        temp = mBeanServer.getAttribute(
                                                new ObjectName("jde", keyProps), registryBean.getAttributes()[j].getName());
                                        
                                        //if it isn't configured, use the one from the console.
                                        if (temp == null || "".equals(temp))
                                        {
                                            logger.log(Level.FINER, "Configuring the metric '"
                                                + registryBean.getName() + "', attribute '"
                                                + registryBean.getAttributes()[j].getName()
                                                + "', for instance '" + instanceName
                                                + "' using the management console's value of '"
                                                + consoleAttribute.toString() + "'.");
        
                                            mBeanServer.setAttribute(new ObjectName("jde", keyProps), 
                                                    new Attribute(registryBean.getAttributes()[j].getName(),
                                                    consoleAttribute));
                                        }
                                    }
                                }
                                catch (InstanceNotFoundException e)
                                {
                                    //ignore. The console instance is probably not configured with this metric yet.
                                }
                                //ignore, this attribute is not implemented on this console instance
                                catch (AttributeNotFoundException e) { }
                                catch (Exception e)
                                {
                                    // Other failures are logged and leave the local value
                                    // unchanged; the loop continues with the next attribute.
                                    logger.log(Level.WARNING, "Failed to configure the metric '"
                                        + registryBean.getName() + "', attribute '"
                                        + registryBean.getAttributes()[j].getName()
                                        + "', for instance '" + instanceName
                                        + "' using the management console's value of '"
                                        + ((consoleAttribute != null)?consoleAttribute.toString():"null") +
                                            "'." +
                                            "  The current value for the configuration metric will not be changed.", e);
                                }
                            }
                        }
                    }
                }
            }

            // The workflow defaults are copied from the local [DB SYSTEM SETTINGS] values, not
            // from the console.
            logger.log(Level.FINE, "Configuring the workflow settings.");

            //default values for the workflow settings.
            try
            {
                //get the bean that contains the value
                ObjectName workflowMBean = mBeanServer.queryNames(
                        ObjectName.getInstance("jde:instanceName=" + instanceName
                                + ",metricName=entserver_workflow,*"), null).iterator().next();

                //get the instance of the database settings                                                                               
                ObjectName dbSystemSettingsMBean = mBeanServer.queryNames(
                    ObjectName.getInstance("jde:instanceName=" + instanceName
                            + ",metricName=entserver_db_system_settings,*"), null).iterator().next();

                // Pairs of workflow attribute and source attribute; the loop steps by two, so i=0
                // copies default_user into wriuser and i=6 copies default_env into wrirole.
                String[] mappings = {"wriuser", "default_user",
                                     "wripassword", "default_pwd",
                                     "wrienvironment", "default_env",
                                     "wrirole", "default_env"};

                // mappings has eight entries, so the loop handles four pairs with i = 0, 2, 4 and
                // 6.
                for (int i = 0; i < mappings.length; i = i + 2)
                {
                    try 
                    { 
                        // Only empty or unset workflow values are filled, so values set by hand
                        // are kept.
                        Object temp  = mBeanServer.getAttribute(workflowMBean, mappings[i]);
                        //if there isn't a value, configure it.
                        if (temp == null || temp.toString().length() == 0)
                        {
                            logger.log(Level.FINE, "Configuring the workflow attribute '"
                                + mappings[i]);

                            mBeanServer.setAttribute(workflowMBean,
                                    new Attribute(mappings[i],
                                            mBeanServer.getAttribute(dbSystemSettingsMBean, mappings[i+1])));
                        }
                    }
                    catch (Throwable e)
                    {
                        //attribute is not configurable, ignore.
                    }
                }
            } 
            catch (Throwable e)
            {
                // the entserver_workflow mbean didn't register for some
                // reason for
                // this instance of the enterprise server.
                logger.log(Level.WARNING, "Unable to configure the workflow settings.  Workflow " +
                			"configuration may be incomplete.", e);
            }

            /**
             * Configure the JDE_CG section on Windows by substituting the
             * DevStudio directories into the libs and makedir values.
             */
            if (platform.equals("windows"))
            {
                // Fills the development tool folders into the [JDE_CG] section on Windows only.
                try 
                {
                    //get the bean that contains the value
                    ObjectName jdeCgMBean = mBeanServer.queryNames(
                            ObjectName.getInstance("jde:instanceName=" + instanceName
                                    + ",metricName=entserver_jde_cg,*"), null).iterator().next();
                     
                    // Both folders come from registry exports made by the helpers below; each
                    // returns the value with quotes and doubled backslashes removed.
                    String devStudioDir = getDevStudioDir();
                    String devStudioSetupDir = getDevStudioSetupDir();
                     
                    //now, update the libs and makedir parameters.
                    String libs = mBeanServer.getAttribute(jdeCgMBean, "libs").toString();
                    // replaceAll treats backslashes and "$" in the replacement text specially, and
                    // Windows paths contain backslashes, so the folder passes through
                    // escapeForRegexReplacement first.
                    libs = libs.replaceAll("\\$\\{DEVSTUDIO_DIR\\}", escapeForRegexReplacement(devStudioDir));
                    
                    mBeanServer.setAttribute(jdeCgMBean, new Attribute("libs", libs));
                    
                    // makedir may hold both placeholders, so two replacements run on it.
                    String makedir = mBeanServer.getAttribute(jdeCgMBean, "makedir").toString();
                    makedir = makedir.replaceAll("\\$\\{DEVSTUDIO_SETUP\\}", escapeForRegexReplacement(devStudioSetupDir));
                    makedir = makedir.replaceAll("\\$\\{DEVSTUDIO_DIR\\}", escapeForRegexReplacement(devStudioDir));
   
                    // Written back even when no placeholder was found, leaving the value unchanged
                    // in that case.
                    mBeanServer.setAttribute(jdeCgMBean, new Attribute("makedir", makedir));
                }
                catch (Exception ee)
                {
                    logger.log(Level.WARNING, "Unable to configure the [JDE_CG] section of the " +
                    		"JDE.INI", ee);
                }
            }   
            
            /*
             * Set the default value for the lobflag based on the database type.
             */
            try
            {
                //query the management console to determine the database type.
                MBeanServerConnection server = managementServerConnection;
                
                // The console's bootstrap datasource supplies the database type. With no console
                // connection, server is null, the call throws and only a warning is logged.
                ObjectName instance = server.queryNames(ObjectName.getInstance(
                        "jde:instanceName=home,targetType=mgmtconsole,metricName=jdbj_bootstrap_datasource," +
                        "metricType=config,*"), null).iterator().next();
                
                // Only the type "S" changes anything; any other type leaves lobflag as configured.
                final String dbtype = server.getAttribute(instance, "databaseType").toString();
                
                //if the database type is 'S', we want the LOBFLAG set to N.
                if (dbtype.equals("S"))
                {
                    ObjectName dbSystemSettingsMBean = mBeanServer.queryNames(
                            ObjectName.getInstance("jde:instanceName=" + instanceName
                                    + ",metricName=entserver_db_system_settings,*"), null).iterator().next();
                    
                    mBeanServer.setAttribute(dbSystemSettingsMBean, new Attribute("lobflag", "N"));
                }
            }
            catch (Exception e)
            {
                logger.log(Level.WARNING, "Unable to configure the [DB SYSTEM SETTINGS] section of the " +
                        "JDE.INI", e);
            }
            
            //if we need to, create the log directory.
            File graalLog = new File(installPath, "log");
            
            // Creates <install>/log, the fallback folder configureJdeLogProperties uses for log
            // files when no debug folder is known.
            if (!graalLog.exists() || !graalLog.isDirectory())
            {
                graalLog.mkdir();
            }
        }   
        
        /**
         * Utility method to find a given metric name.
         * 
         * @param metricType
         * @param metricName
         * @return the objectname of the metric.
         * 
         * @throws MalformedObjectNameException
         * @throws InstanceNotFoundException
         */
        protected ObjectName getMetricObjectName(String metricType, String metricName) 
            throws MalformedObjectNameException, InstanceNotFoundException
        {
            // Builds a pattern over instance, target type, metric name and metric type and returns
            // the first match. When nothing matches, iterator().next() throws
            // NoSuchElementException, which callers see as an unchecked exception.
            return Server.getServer().getMBeanServer().queryNames(
                new ObjectName("jde:instanceName=" + instanceName + ",targetType=" + targetType + 
                    ",metricName=" + metricName + ",metricType=" + metricType + ",*"), null).iterator().next();
        }

        /**
         * Installs the enterprise server, branching according to platform.
         */
        public boolean install() throws Exception
        {
    
            // check to see if an ES already exists in this place.
            boolean alreadyInstalled = false;
            // Validation looks for the platform's key files or objects at installPath to detect an
            // install that is already present.
            if (platform.equals("windows"))
            {
                if (validateEsWindows())
                {
                    alreadyInstalled = true;
                    logger.log(Level.INFO, "Skipping installation : "
                            + "Windows Enterprise server exists in location '" + installPath + "'");
                }
            }
            else if (platform.equals("unix"))
            {
                if (validateEsUnix())
                {
                    alreadyInstalled = true;
                    logger.log(Level.INFO, "Skipping installation : "
                            + "Unix Enterprise server exists in location '" + installPath + "'");
                }
            }
            else if (platform.equals("os400"))
            {
                if (validateEsIseries())
                {
                    alreadyInstalled = true;
                    logger.log(Level.INFO, "Skipping installation : "
                            + "iSeries Enterprise server exists in location '" + installPath + "'");
                }
                //persist the need for performDefaultConfig to configure the default system.
                MBeanServer mbs = Server.getServer().getMBeanServer();
                ObjectName on = getMetricObjectName("config", "entserver_install");
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("ObjectName for entserver_install is: " + on.getCanonicalName());
                mbs.setAttribute(on, new Attribute("defaultSystem",iSsysLib));
            }
    
            // A new install cannot overwrite an existing server, while a registered instance
            // simply reports success without any change.
            if (alreadyInstalled)
            {
                if (newInstall)
                {
                    //flag was set which indicates it was trying to be newly installed.
                    //but another installation exists here already.
                    String msg = "Need to re-enter location of install. Enterprise Server already exists: "+installPath;
                    logger.log(Level.WARNING, msg);
                    throw new Exception(msg);
                }
                return true;
            }
    
            /* Record this install in the history document. */
            recordHistoricalEvent("install");
    
            // The Enterprise server create a changeComponent entry within the
            // historical log
            XMLElement changeComponentElement = recordHistoricalEvent("changeComponent");
            changeComponentElement.setAttribute("instanceName", instanceName);
            changeComponentElement.setAttribute("targetType", targetType);
            // oldComponent is empty because a fresh install replaces no component.
            changeComponentElement.setAttribute("oldComponent", "");
            changeComponentElement.setAttribute("newComponent", componentName);
    
            saveHistoryDocument();
            try
            { // component does not exist at this point. Install it.
                // Each platform installer extracts the component into installPath; an unrecognised
                // platform installs nothing but still reaches the jdelog setup.
                if (platform.equals("windows"))
                {
                    installWindows();
                }
                else if (platform.equals("unix"))
                {
                    installUnix();
                }
                else if (platform.equals("os400"))
                {
                    installIseries();
                }
                
                //set up the jdelog.properties manager for the installed file.
                File jdelogFile = null;
                
                // The same location rule as in postRegister: <install>/classes on iSeries and
                // <install>/system/classes elsewhere.
                if (("os400").equals(E1Agent.getAgent().getPlatform())){
                    jdelogFile = new File(installPath + File.separatorChar + "classes" + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
                }
                else{
                    jdelogFile = new File(installPath + File.separatorChar + "system" + File.separatorChar + "classes" + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
                }
                
                // Replaces any manager set earlier, now that the extracted file exists.
                jdelogPropertiesManager = new JdelogPropertiesManager(instanceName, targetType, jdelogFile.getAbsolutePath());                
            }
    
            catch (Exception e)
            {
                logger.log(Level.WARNING, "Unable to install the enterprise server " +
                		"instance '"+instanceName + "'.", e);
                // The exception is rethrown after logging, so configureJdeLogProperties does not
                // run for a failed install.
                throw e;
            }
            // Repairs jdelog.properties entries whose parent directories are invalid on the new
            // install.
            configureJdeLogProperties();
            return true;
        }
    
        /*
         * Performs the installation of the Enterprise Server component on Windows.
         */
        private void installWindows() throws Exception
        {
            logger.log(Level.INFO, "Beginning install of Windows Enterprise Server.");

            logger.log(Level.FINER, "Extracting component :" + componentName);
            // The component is extracted straight into installPath; system\bin32 must exist
            // afterwards for the next steps.
            extractComponent(componentName, installPath, false);

            // version comes from the second line of ptf.log and is later compared by
            // isPreScfEnterpriseServer.
            this.version = readEnterpriseServerFile(installPath + File.separatorChar + "system"
                    + File.separatorChar + "bin32" + File.separator + "ptf.log", true);

            // the service prefix is "JDE <instanceName>".
            MBeanServer mbs = Server.getServer().getMBeanServer();
            ObjectName on = getMetricObjectName("config", "entserver_install");
            // For instance "es1" the prefix is "JDE es1", and getServiceName turns it into the
            // service name "JDE es1 B9 Network".
            String servicePrefix = "JDE " + instanceName;

            logger.log(Level.FINER, "Setting service prefix to :" + servicePrefix);
            mbs.setAttribute(on, new Attribute("startServicePrefix", servicePrefix));

            logger.log(Level.FINER, "Installing service.");

            // "jdesnet -i -s" registers the Windows service; uninstallWindowsService undoes it
            // with "-u -s".
            String[] cmds = { installPath + File.separatorChar + "system" + File.separatorChar
                    + "bin32" + File.separatorChar + "jdesnet", "-i", "-s" };
            CommandLineReader clr = CommandLineReader.getInstance(cmds);
            String[] lines = clr.getStdoutAsArray();
            if (lines != null)
            {
                for (int i = 0; i < lines.length; i++)
                {
                    logger.log(Level.FINER, lines[i]);
                }
            }

            // Only exit code 0 counts as success; otherwise stdout and stderr go into the
            // exception and the install fails.
            if (clr.getExitCode() == 0)
            {
                return;
            }
            String errorMessage = "Could not install correctly." + "\n" + clr.getStdout() + "\n"
                    + clr.getStderr();
            logger.log(Level.FINER, errorMessage);
            throw new Exception(errorMessage);
        }
        
        /**
         * Utility method to locate the compressed .z version of system.
         */
        private File getCompressedSystemZ(String searchDir)
        {
            // Returns the first regular file in searchDir whose name ends in ".z" in any letter
            // case, or null when there is none.
            logger.log(Level.FINER, 
                    "Searching the directory {0} for a compressed E1 system archive ending in .z",
                    new Object[] {searchDir});
            
            File cloneSearchDir = new File(searchDir);
            
            // A missing folder is only logged; listFiles then returns null and the method returns
            // null below.
            if (!cloneSearchDir.isDirectory())
            {
                logger.log(Level.FINER, "The specified directory {0} does not" +
                    " exist;  unable to find a compressed E1 system archive",
                    new Object[] {searchDir});
            }
            
            //retrieve the list of files
            File[] files = cloneSearchDir.listFiles(new FileFilter() { 
                public boolean accept(File pathname)
                {
                    // The lower-cased absolute path is tested, so both "system.Z" and "system.z"
                    // match.
                    if (pathname.isFile() && pathname.getAbsolutePath().toLowerCase().endsWith(".z"))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            });
            
            // null means no archive was found; installUnix uses the result without a check, while
            // changeComponentUnix tests for null.
            if (files == null || files.length == 0)
            {
                logger.log(Level.FINER, "Unable to locate a compressed E1 system" +
                    " archive in the directory {0}", new Object[] {searchDir});
                
                return null;
            }
            
            logger.log(Level.FINER, "Located the compressed E1 system archive {0}" +
            	" in the directory {1}", new Object[] {files[0].getName(), files[0].getParentFile().getAbsolutePath()});
                
            // listFiles gives no ordering guarantee, so with several .z files the one returned is
            // whichever the file system lists first.
            return files[0];
        }

        /*
         *	Performs the installation of the Enterprise Server component on Unix.
         */
        private void installUnix() throws Exception
        { 
            logger.log(Level.INFO, "Beginning install of Unix Enterprise Server.");

            logger.log(Level.INFO, "Extracting component : " + componentName);
            // Extraction leaves the compressed system archive in installPath, which the next line
            // looks for.
            extractComponent(componentName, installPath, true);
            // extract the compressed system archive instead of an
            // uncompressed one.
            File cloneTar = getCompressedSystemZ(installPath);
            
            logger.log(Level.FINER, "G-unzipping system.");
            // gunzip replaces "system.Z" with "system" in the same folder; the rename below relies
            // on the archive having that name.
            String[] cmds = { "gunzip", cloneTar.getAbsolutePath() };
            CommandLineReader clr = CommandLineReader.getInstance(cmds);

            // Any non-zero exit aborts the install with gunzip's output in the message.
            if (clr.getExitCode() != 0)
            {
               String errorMessage = "Could not g-unzip correctly." + "\n" + clr.getStdout() + "\n"
                       + clr.getStderr();
               logger.log(Level.FINER, errorMessage);
               throw new Exception(errorMessage);
            }
            
            //rename the system file to be system_uncomp/
            logger.log(Level.FINER, "Renaming uncompressed system file");
            File fSystem = new File(installPath, "system");       
            // The uncompressed tar file is named "system", which is the name of the folder the tar
            // creates, so it is moved to system_uncomp before extraction.
            fSystem.renameTo(new File(installPath, "system_uncomp"));

            //write out a temporary shell script to do the decompression.  This
            //avoids character translation of the output of tar (ex. '03'c).
            File tempScript = new File(installPath, "decompressSystem.sh");
            if (tempScript.exists())
            {
                // A leftover script from an earlier run is removed so createNewFile starts from an
                // empty file.
                E1AgentUtils.recursiveDelete(tempScript);
            }
            
            //write out the temporary script to disk and make it executable.
            tempScript.createNewFile();
            FileWriter writer = new FileWriter(tempScript);
            // The script changes into installPath first so tar extracts relative to it, producing
            // <install>/system.
            String cmd = "cd " + installPath;
            writer.write(cmd + "\n");
            cmd = "tar xf system_uncomp";
            writer.write(cmd + "\n");
            writer.flush();
            writer.close();
            
            
            logger.log(Level.FINER, "Making tempScript executable : " + tempScript.getCanonicalPath());
            // 0750 gives the owner full rights and the group read and execute, enough for the sh
            // call below.
            cmds = new String[] { "chmod", "0750", tempScript.getCanonicalPath() };
            clr = CommandLineReader.getInstance(cmds);

            if (clr.getExitCode() != 0)
            {
               String errorMessage = "chmod command failed:." + "\n" + clr.getStdout() + "\n"
                       + clr.getStderr();
               logger.finer(errorMessage);
               throw new Exception(errorMessage);
            }

            logger.log(Level.FINER, "Running script to extract system.");
            cmds = new String[] { "sh", tempScript.getCanonicalPath() };            
            clr = CommandLineReader.getInstance(cmds); 
            
            // A tar failure aborts the install; the temporary script and system_uncomp are then
            // left in place.
            if (clr.getExitCode() != 0)
            {
               String errorMessage = "Could not extract correctly using tar." + "\n" + 
                  clr.getStdout() + "\n"
                       + clr.getStderr();
               logger.log(Level.FINER, errorMessage);
               throw new Exception(errorMessage);
            }
            
            logger.log(Level.FINER, "Extracted :" + cloneTar.getAbsolutePath());
            
            // Unix keeps the release in ptf.txt rather than ptf.log; the second line becomes
            // version.
            this.version = readEnterpriseServerFile(installPath + File.separatorChar + "system"
                    + File.separatorChar + "bin32" + File.separator + "ptf.txt", true);

            //create the start and stop scripts for the Enterprise Server
            logger.log(Level.FINER, "Creating start, stop scripts for "+instanceName);
            // Creates the start and stop scripts now so they exist before the first start.
            createUnixEntServerScripts();
            
            // general environment script in SharedScripts directory.
            logger.log(Level.FINER, "Configuring environment script with installLocation"+instanceName);
            // Rewrites the EVRHOME= line of enterpriseone.sh to point at this install, e.g.
            // "EVRHOME=/old" becomes "EVRHOME=/u01/es1"; a missing file is only logged.
            configureFile(installPath+File.separator + "SharedScripts"+File.separator+"enterpriseone.sh", 
                    "EVRHOME", 
                    installPath);
            
            //delete the temporary script and the uncompressed tar file
            E1AgentUtils.recursiveDelete(tempScript);
            // Cleanup only happens on success, since every earlier failure throws before reaching
            // it.
            E1AgentUtils.recursiveDelete(new File(installPath, "system_uncomp"));
            return;
        }  



  private void installIseries()
    throws Exception
  {
    // Declared outside the try so the finally block can release it.
    ProcessIseriesCommands pisc = null;
    String rstCmd = null;
    String rstSysLibCmd = null;
    // Exactly sixteen commands are stored below and the run loop walks the whole array, so the
    // size must match the number of assignments.
    String[] commands = new String[16];
    int idx = 0;

    if (iSsysLib == null)
    {
      // A missing library name is taken from the IFS path, e.g. "/E920SYS" gives "E920SYS".
      iSsysLib = installPath.substring(1);
    }

    OS400Utils os400 = new OS400Utils("localhost");

    // Both save files are created in QTEMP and then filled from the stream files extracted into
    // tempDir.
    String saveFilePathWp = getCrtSaveFileCmd("SYSTEM");
    String saveFilePathKrl = getCrtSaveFileCmd("KRNLSPEC");

    // The component is expected to contain stream files named SYSTEM and KRNLSPEC at the top of
    // the extraction folder.
    String transferImagePathWp = tempDir.getAbsolutePath() + File.separatorChar + "SYSTEM";
    String transferImagePathKrl = tempDir.getAbsolutePath() + File.separatorChar + "KRNLSPEC";

    String cpyFrmStmfCmdWp = getCpyFrmStmfCmd(transferImagePathWp, "SYSTEM");
    String cpyFrmStmfCmdKrnl = getCpyFrmStmfCmd(transferImagePathKrl, "KRNLSPEC");

    String mkDirString = getMkDirCmd(installPath);

    // The profile gets no password and the special authorities *ALLOBJ and *JOBCTL; it is created
    // only if absent.
    String crtUsrPrfCmd = getCrtUsrPrfCmd("ONEWORLD", 
      "*NONE", 
      "*PGMR", 
      "J.D. Edwards User Profile - ONEWORLD", 
      new String[] { "*ALLOBJ", "*JOBCTL" });

    // The job description's initial library list is QTEMP followed by QGPL.
    String crtJobDescCmd = getCrtJobDCmd("QGPL/ONEWORLD", 
      new String[] { "QTEMP", "QGPL" });

    // Each of the four programs is granted *USE to *PUBLIC by its own GRTOBJAUT command.
    String grtObjAutPgmQsqprcedCmd = getGrtObjAutPgmCmd("QSYS/QSQPRCED");

    String grtObjAutPgmQwtsetpCmd = getGrtObjAutPgmCmd("QSYS/QWTSETP");

    String grtObjAutPgmQsygetphCmd = getGrtObjAutPgmCmd("QSYS/QSYGETPH");

    String grtObjAutPgmQsyrlsphCmd = getGrtObjAutPgmCmd("QSYS/QSYRLSPH");

    String grtObjAutUsrPrfCmd = getGrtObjAutUsrPrfCmd("ONEWORLD");

    // Ownership of both the install path and the configuration folder moves to ONEWORLD, keeping
    // the old owner's authority.
    String chgOwnCmdWp = getChgOwnCmd(installPath, "ONEWORLD");
    String chgOwnCmdWo = getChgOwnCmd(configDir, "ONEWORLD");

    // Writes the library name into the BUILD_VER data area of that library, at the start position
    // and length given.
    String chgDtaAraBldVerCmd = getChgDtaAraBldVerCmd(iSsysLib, iSsysLib, "721", "10");

    String sbsName;
    String prefixJDE = "JDE";

    // The subsystem name is "JDE" plus the text before "SYS" plus the text after it. "E920SYS"
    // gives "JDEE920".
    int sysIdx = iSsysLib.indexOf("SYS");
    String sysPrefix;
    String sysSuffix;
    if (sysIdx == -1)
    {
      String libPrefix = prefixJDE;
      // Without "SYS" the name uses the first five and the last three characters, so "PRODLIB01"
      // gives "JDEPRODLB01". A name of fewer than five characters throws
      // StringIndexOutOfBoundsException.
      sysPrefix = libPrefix + iSsysLib.substring(0, 5);
      sysSuffix = sysPrefix + iSsysLib.substring(iSsysLib.length() - 3, iSsysLib.length());
    }
    else
    {
      String libPrefix = prefixJDE;
      sysPrefix = libPrefix + iSsysLib.substring(0, sysIdx);
      sysSuffix = sysPrefix + iSsysLib.substring(sysIdx + 3, iSsysLib.length());
    }
    // Subsystem names are at most 10 characters, so "JDEPRODLB01" is cut to "JDEPRODLB0".
    if (sysSuffix.length() > 10)
    {
      sbsName = sysSuffix.substring(0, 10);
    }
    else
    {
      sbsName = sysSuffix;
    }

    String crtOWSbsName = getCrtOwSbsCmd(sbsName, iSsysLib);

    // The builders return null only when an argument is null, such as an unset iSsysLib, and then
    // nothing is run.
    if ((saveFilePathWp == null) || (saveFilePathKrl == null) || (cpyFrmStmfCmdWp == null) || 
      (cpyFrmStmfCmdKrnl == null) || (mkDirString == null) || (crtUsrPrfCmd == null) || 
      (crtJobDescCmd == null) || (grtObjAutPgmQsqprcedCmd == null) || (grtObjAutPgmQwtsetpCmd == null) || 
      (grtObjAutPgmQsygetphCmd == null) || (grtObjAutPgmQsyrlsphCmd == null) || (grtObjAutUsrPrfCmd == null) || 
      (chgOwnCmdWp == null) || (chgOwnCmdWo == null) || (chgDtaAraBldVerCmd == null) || 
      (crtOWSbsName == null))
    {
      logger.log(Level.WARNING, "Constructing the command strings failed. Component cannot be installed.");

      throw new Exception("Commands cannot be constructed to complete the install component request.");
    }

    String[] iSeriesParms = { "localhost", "*CURRENT", "*CURRENT" };

    // Created without a command; each step below sets its command before running.
    pisc = new ProcessIseriesCommands(iSeriesParms, null, null, 0L);

    logger.log(Level.INFO, "Beginning to install the iSeries Enterprise Server system code.");
    try
    {
      // The component is extracted into tempDir, where the SYSTEM and KRNLSPEC stream files and
      // scf-manifest.xml are then found.
      extractComponent(componentName, tempDir.getAbsolutePath(), true);

      // saved_system names the library the component's save files were made from; the restore
      // commands need it to map that library onto iSsysLib.
      Object obj = E1AgentUtils.extractXMLValue(
        tempDir.getAbsolutePath() + File.separatorChar + "scf-manifest.xml", 
        "/scf-manifest/@saved_system", "java.lang.String", null);

      if (obj == null)
      {
        String err = "Unable to retrieve the name of the saved system from the scf-manifest.xml file.  Cannot continue.";
        logger.log(Level.WARNING, err);
        throw new Exception(err);
      }
      iSsavSysLib = ((String)obj);

      // The restore commands are built only now, because they include iSsavSysLib, which was read
      // just above.
      rstSysLibCmd = getRstSysLibCmd("SYSTEM");

      rstCmd = getRstCmd("KRNLSPEC");

      // Order matters: the save files must exist before the stream files are copied into them, and
      // the restores must precede the profile, authority and data area steps.
      commands[(idx++)] = saveFilePathWp;
      commands[(idx++)] = saveFilePathKrl;
      commands[(idx++)] = cpyFrmStmfCmdWp;
      commands[(idx++)] = cpyFrmStmfCmdKrnl;

      commands[(idx++)] = chgOwnCmdWp;
      commands[(idx++)] = chgOwnCmdWo;

      commands[(idx++)] = rstSysLibCmd;
      commands[(idx++)] = rstCmd;

      commands[(idx++)] = crtUsrPrfCmd;
      commands[(idx++)] = crtJobDescCmd;
      commands[(idx++)] = grtObjAutPgmQsqprcedCmd;
      commands[(idx++)] = grtObjAutPgmQwtsetpCmd;
      commands[(idx++)] = grtObjAutPgmQsygetphCmd;
      commands[(idx++)] = grtObjAutPgmQsyrlsphCmd;
      commands[(idx++)] = grtObjAutUsrPrfCmd;
      commands[(idx++)] = chgDtaAraBldVerCmd;

      // The ONEWORLD user profile and job description are only created when they do not exist yet.
      for (int i = 0; i < commands.length; ++i)
      {
        // Every other command always runs; any exception from a step ends the loop and falls into
        // the catch.
        if (((!commands[i].equals(crtUsrPrfCmd)) || (!os400.objectExists("/QSYS.LIB/ONEWORLD.USRPRF"))) && 
          ((!commands[i].equals(crtJobDescCmd)) || 
          (!os400.objectExists("/QSYS.LIB/QGPL.LIB/ONEWORLD.JOBD"))))
        {
          pisc.setCommandString(commands[i]);
          pisc.spawnChildProcess();
        }
      }
      // The subsystem description is looked for in the system library, and it is created only when
      // it does not exist yet.
      String P400SBSDPath = "/QSYS.LIB/" + iSsysLib + ".LIB/" + sbsName + ".SBSD";

      boolean owSbsExists = os400.objectExists(P400SBSDPath);
      if (!owSbsExists)
      {
        // CRTOWSBS runs with the system library on the library list, which the generic commands
        // above run without.
        pisc.setLibrarys(new String[] { iSsysLib });
        pisc.setCommandString(crtOWSbsName);
        pisc.spawnChildProcess();
      }
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "Error occurred when running the iSeries ES installation." + e.getMessage());
      // The message of the original failure is kept in the rethrown exception.
      throw new Exception("Error occurred when running the iSeries ES installation." + e.getMessage());
    }
    finally
    {
      // pisc is never null here; the finally block releases both helpers on every exit.
      if (pisc != null)
        pisc.cleanUp();
      if (os400 != null) {
        os400.cleanUp();
      }
      // The temporary folder is emptied whether the install succeeded or not, so the next install
      // or change starts clean.
      File[] files = this.tempDir.listFiles();
      for (int i = 0; i < files.length; ++i) {
        E1AgentUtils.recursiveDelete(files[i]);
      }
    }
  }

  public void setComponentName(String newComponentName)
  {
    // The field is updated together with the persisted property, which getComponentName reads.
    this.componentName = newComponentName;

    // Persisting the name lets the registration constructor restore it when the agent re-creates
    // this instance.
    savePersistedProperty("componentName", newComponentName);
  }

  public String getComponentName()
  {
    // Reads the persisted value rather than the componentName field.
    return retrievePersistedProperty("componentName");
  }

  private boolean validateEsIseries()
  {
    logger.log(Level.INFO, "Beginning validation of iSeries Enterprise Server.");
    boolean valid = false;

    // A valid install needs the library and its JDEKRNL, STRNET, ENDNET and LOG/PTF objects.
    String libraryPath = "/QSYS.LIB/" + iSsysLib + ".LIB";
    String jdeKrlPath = libraryPath + "/JDEKRNL.SRVPGM";
    String strNetPath = libraryPath + "/STRNET.CMD";
    String endNetPath = libraryPath + "/ENDNET.CMD";
    String ptfPath = libraryPath + "/LOG.FILE/PTF.MBR";

    OS400Utils os400 = new OS400Utils("localhost");
    try {
      // A failed permission check throws inside the try; the catch turns it into false after
      // logging.
      if (os400.hasPermissions("*CURRENT"))
      {
        if ((os400.objectExists(libraryPath)) && (os400.objectExists(jdeKrlPath)) && 
          (os400.objectExists(strNetPath)) && (os400.objectExists(endNetPath)) && 
          (os400.objectExists(ptfPath)))
        {
          logger.log(Level.FINE, "Enterprise Server validation is complete.");
          // valid is set only when all five objects are found.
          valid = true;
        }
      }
      else
      {
        logger.log(Level.INFO, "Permissions check failed and we cannot continue for user: *CURRENT");

        throw new Exception("iSeries User Permissions error!");
      }
    }
    catch (Exception e) {
      logger.log(Level.WARNING, "Error occured while validating the Enterprise Server." + e.getMessage());
    }
    finally {
      if (os400 != null)
        os400.cleanUp();
    }
    // false covers both missing objects and any failure talking to the system.
    return valid;
  }

  private boolean validateEsWindows()
  {
    logger.log(Level.FINEST, "Beginning validation of Windows Enterprise Server.");

    // Each &= folds in one required file, so any missing file gives false.
    boolean valid = true;
    try {
      String binPath = installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar;

      // The four files are checked under system\bin32 of installPath, which must be set before the
      // call.
      valid &= new File(binPath + "jdenet_n.exe").exists();
      valid &= new File(binPath + "jdenet_k.exe").exists();
      valid &= new File(binPath + "jdekrnl.dll").exists();
      valid &= new File(binPath + "JDE.INI").exists();
    } catch (Exception e) {
      logger.log(Level.WARNING, "Error occured while validating the Enterprise Server." + e.getMessage());
      return false;
    }
    return valid;
  }

  private boolean validateEsUnix()
  {
    logger.log(Level.FINEST, "Beginning validation of Unix Enterprise Server.");

    // Same scheme as the Windows check, with the UNIX start and end scripts and executables plus
    // ini/JDE.INI.
    boolean valid = true;
    try {
      String binPath = installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar;
      valid &= new File(binPath + "RunOneWorld.sh").exists();
      valid &= new File(binPath + "EndOneWorld.sh").exists();
      valid &= new File(binPath + "jdenet_n").exists();
      valid &= new File(binPath + "jdenet_k").exists();

      File iniFile = new File(
        this.installPath + File.separatorChar + "ini" + File.separatorChar + "JDE.INI");
      valid &= iniFile.exists();

      // The owner of JDE.INI must be the user running the agent. A mismatch throws and is turned
      // into false below; a null owner skips the check.
      String uid = E1AgentUtils.getFileOwner(iniFile);
      String userID = System.getProperty("user.name");
      if ((uid != null) && 
        (!uid.equals(userID)))
      {
        String err = "Unable to instantiate the enterprise server instance:  the user running the Server Manager agent does not own the enterprise server installation. The user running the agent is '" + userID + "', the enterprise server file owner is '" + uid + "'";

        throw new Exception(err);
      }
    }
    catch (Exception e) {
      logger.log(Level.WARNING, "Error occured while validating the Enterprise Server." + e.getMessage());
      return false;
    }
    // false covers both missing files and an ownership mismatch, each logged as a warning.
    return valid;
  }

  public void changeComponentWithUserName(String newComponent, String userName)
    throws Exception
  {
    // Captured before anything changes; it becomes the history's oldComponent and is passed to the
    // platform methods for the pre-SCF backup jar.
    String oldComponent = this.componentName;
    logger.log(Level.INFO, "Changing the tools release of the enterprise server instance {0} to the new component {1} as invoked by the user {2}", new Object[] { getInstanceName(), newComponent, userName });

    // The running state is remembered so the server can be restarted after the change.
    boolean previouslyRunning = getState() == STATE_RUNNING;
    try
    {
      if (previouslyRunning)
      {
        logger.log(Level.FINE, "The enterprise server instance {0} is currently running.  Attempting to stop the server.", new Object[] { getInstanceName() });

        // Any failure while stopping, including an exception from stop, aborts with SCFException
        // code 30010 before the install is touched.
        stop(userName);

        logger.log(Level.FINE, "Successfully stopped the enterprise server instance {0} in preparation for changing the tools release", new Object[] { getInstanceName() });
      }

    }
    catch (Exception e)
    {
      String message = MessageFormat.format("Unable to stop the enterprise server instance {0};  the tools release can not be changed on a running enterprise server.", new Object[] { getInstanceName() });

      logger.log(Level.WARNING, message, e);
      throw new SCFException(30010L, message, e);
    }

    // Anything other than stopped, including unknown, aborts; for example a Windows server whose
    // service name cannot be resolved.
    if (getState() != STATE_STOPPED)
    {
      String message = MessageFormat.format("Unable to stop the enterprise server instance {0};  the tools release can not be changed on a running enterprise server.", new Object[] { getInstanceName() });

      logger.log(Level.WARNING, message);
      throw new SCFException(30010L, message);
    }

    try
    {
      // An unrecognised platform replaces nothing but still goes through the metric reload and
      // history steps below.
      if (this.platform.equals("windows"))
        changeComponentWindows(newComponent, oldComponent);
      else if (this.platform.equals("unix"))
        changeComponentUnix(newComponent, oldComponent);
      else if (this.platform.equals("os400"))
        changeComponentIseries(newComponent, oldComponent);
    }
    catch (Throwable e)
    {
      String message = MessageFormat.format("Unable to change the tools release of the enterprise server instance {0} to software component {1}; an exception was thrown during the process}", new Object[] { getInstanceName(), newComponent });

      logger.log(Level.WARNING, message, e);
      // Every platform failure, checked or not, is wrapped in SCFException code 30011; the
      // platform methods have already tried to restore the old release.
      throw new SCFException(30011L, message, e);
    }

    try
    {
      logger.log(Level.FINER, "Unloading the existing configuration metrics so they may be updated " + "with that of the new tools release");

      // All configuration MBeans of this instance are unregistered so they can be rebuilt from the
      // new component's descriptors.
      for (ObjectName name : mBeanServer.queryNames(ObjectName.getInstance(
        "jde:instanceName=" + this.instanceName + "," + "metricType=config,*"), 
        null))
        try
        {
          mBeanServer.unregisterMBean(name);
        }
        catch (Throwable e)
        {
          logger.log(Level.WARNING, MessageFormat.format("Unable to unload the configuration metric registered as {0} for enterprise server instance {1};  the metric may have already been unloaded.  It is advisable to restart the management agent.", new Object[] { name.toString(), getInstanceName() }), e);
        }

      // The registry metadata is reset before it is fetched again, so descriptors of the old
      // component do not linger.
      this.theRegistry.resetMetadata();
      this.theRegistry = Registry.getRegistry(this, null);

      // The new component's MBean descriptor must be extracted before loadTargetMBeanDescriptors
      // reads it.
      extractComponentMBeanDescriptor(newComponent);

      loadTargetMBeanDescriptors(this.theRegistry, newComponent);
      loadConfigurationMetricsFromRegistry();

      Hashtable hashtable = new Hashtable();
      hashtable.put("instanceName", getInstanceName());
      hashtable.put("targetType", getTargetType());
      hashtable.put("metricType", "runtime");
      hashtable.put("metricName", "package_build_files");

      // The package build file manager is registered again under the same object name as in
      // postRegister.
      Server.getServer().getRegistry().registerComponent(new PackageBuildFileManager(this), ObjectName.getInstance("jde", hashtable), "package_build_files");

      logger.log(Level.FINER, "Successfully reloaded the existing configuration metrics so they may be updated " + "with that of the new tools release");
    }
    catch (Throwable e)
    {
      // A reload failure is only logged; the tools release has already been changed at this point.
      logger.log(Level.WARNING, MessageFormat.format("Caught an unexpected exception while reloading " + "the configuration metrics for the enterprise server instance {0};  " + "it is advisable to restart the management agent.", new Object[] { getInstanceName() }), e);
    }

    // A null template name skips console cloning and the Unix existingServer early return, so
    // default settings reach the new release's INI.
    performDefaultConfig(null);

    // The new name is persisted only after the files have been replaced and the metrics reloaded.
    setComponentName(newComponent);

    configureJdeLogProperties();

    XMLElement swapEvent = recordHistoricalEvent("changeComponent");
    swapEvent.setAttribute("instanceName", this.instanceName);
    swapEvent.setAttribute("targetType", this.targetType);
    swapEvent.setAttribute("oldComponent", oldComponent);
    if (userName != null) {
      swapEvent.setAttribute("userName", userName);
    }
    try
    {
      // Component names are object names of component MBeans whose "version" attribute is read;
      // any failure records "UKNOWN".
      ObjectName oNameComp = ObjectName.getInstance(oldComponent);

      Object o = mBeanServer.getAttribute(oNameComp, 
        "version");
      swapEvent.setAttribute("oldVersion", o.toString());
    }
    catch (Throwable t)
    {
      swapEvent.setAttribute("oldVersion", "UKNOWN");
    }
    try
    {
      ObjectName oNameComp = ObjectName.getInstance(this.componentName);

      Object o = mBeanServer.getAttribute(oNameComp, 
        "version");
      swapEvent.setAttribute("newVersion", o.toString()); } catch (Throwable t) {
      swapEvent.setAttribute("newVersion", "UKNOWN");
    }

    swapEvent.setAttribute("newComponent", newComponent);

    saveHistoryDocument();

    logger.log(Level.INFO, "Successfully changed the tools release of the enterprise server instance {0} to the new component {1} as invoked by the user {2}", new Object[] { getInstanceName(), newComponent, userName });

    // A restart failure is caught and only logged at FINE.
    if (previouslyRunning) {
      logger.log(Level.FINE, "Attempting to restart the enterprise server instance {0} after successfully changing its tools release because it was previously running", new Object[] { getInstanceName() });
      try
      {
        start(userName);
      }
      catch (Throwable e) {
        logger.log(Level.FINE, "Successfully started the enterprise server instance {0} after successfully changing its tools release because it was previously running", new Object[] { getInstanceName() });
      }
    }
  }

  private boolean changeComponentWindows(String component, String oldComponent)
    throws Exception
  {
    // The whole system folder is replaced; the configuration in JDE.INI and jdelog.properties is
    // saved first and put back afterwards.
    File systemPath = new File(this.installPath, "system");

    int fileCounter = 0;
    // The first free name among backupJar0, backupJar1 and so on is used, so an earlier leftover
    // backup is not overwritten.
    File backedUpSystem = new File(this.scfTargetDir, "backupJar" + fileCounter);

    while (backedUpSystem.exists()) {
      backedUpSystem = new File(this.scfTargetDir, "backupJar" + ++fileCounter);
    }
    try {
      File originalJdeIni = new File(this.configDir, "JDE.INI");

      // JDE.INI is copied into scfTargetDir because the new system folder replaces the one that
      // holds it.
      E1AgentUtils.copyFile(originalJdeIni, this.scfTargetDir);

      File jdelogFile = new File(this.installPath + File.separatorChar + "system" + File.separatorChar + "classes" + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);

      // jdelog.properties is only backed up when present; the restore step below checks for the
      // saved copy.
      if (jdelogFile.exists()) {
        E1AgentUtils.copyFile(jdelogFile, this.scfTargetDir);
      }

      logger.log(Level.FINE, "Backing up system directory {0} for enterprise server instance {1} to archive {2}", new Object[] { systemPath.getAbsolutePath(), getInstanceName(), backedUpSystem.getAbsolutePath() });

      // The restore path below reads backupJarN/system, so the copy is expected to place the
      // system folder inside the backup folder.
      if (!E1AgentUtils.copyDirectory(systemPath, backedUpSystem)) {
        String message = MessageFormat.format("Failed to back up system directory {0} for enterprise server instance {1} to archive {2};  the tools release will not proceed.", new Object[] { systemPath.getAbsolutePath(), getInstanceName(), backedUpSystem.getAbsolutePath() });

        logger.log(Level.WARNING, message);
        throw new Exception(message);
      }

      logger.log(Level.FINE, "Successfully backed up system directory {0} for enterprise server instance {1} to archive {2}", new Object[] { systemPath.getAbsolutePath(), getInstanceName(), backedUpSystem.getAbsolutePath() });
    }
    catch (IOException e)
    {
      String message = MessageFormat.format("Failed to back up system directory {0} for enterprise server instance {1} to archive {2};  the tools release will not proceed.", new Object[] { systemPath.getAbsolutePath(), getInstanceName(), backedUpSystem.getAbsolutePath() });

      logger.log(Level.WARNING, message, e);
      throw new Exception(message, e);
    }

    // Lock detection comes after the backup, so a failed check leaves only the backup folder and
    // saved INI behind.
    if (checkForLocksWindows()) {
      String errorMessage = "Some executables in location " + this.installPath + " are still locked. Cannot continue the changeComponent process. Please retry the operation in a few minutes.";

      logger.log(Level.WARNING, errorMessage);
      throw new Exception(errorMessage);
    }

    String tempSystemLocation = this.scfTargetDir.getAbsolutePath() + File.separatorChar + "tempSystem";
    try
    {
      logger.log(Level.FINER, "Deleting system directory " + this.installPath + File.separatorChar + "system");

      // The old system folder is deleted before extraction; a failure here throws into the restore
      // logic below.
      if (!E1AgentUtils.recursiveDelete(new File(this.installPath, "system"))) {
        String errMsg = "The original system could not be deleted. Cannot change the tools release";

        throw new Exception(errMsg);
      }

      logger.log(Level.FINER, "Extracting par file to " + tempSystemLocation);

      // The component is extracted into scfTargetDir/tempSystem and its system folder is then
      // copied into the install path.
      extractComponent(component, tempSystemLocation, true);

      E1AgentUtils.copyDirectory(new File(tempSystemLocation, "system"), new File(this.installPath));

      File originalJdeIni = new File(this.scfTargetDir, "JDE.INI");

      // The saved JDE.INI overwrites the one shipped with the new release, so the instance keeps
      // its settings.
      E1AgentUtils.copyFile(originalJdeIni, new File(this.configDir));

      if (new File(this.scfTargetDir, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME).exists())
      {
        // The shipped jdelog.properties is deleted and replaced by the saved copy, again keeping
        // the instance's log settings.
        File jdelogFile = new File(this.installPath + File.separatorChar + "system" + File.separatorChar + "classes" + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);

        if (jdelogFile.exists()) {
          jdelogFile.delete();
        }
        E1AgentUtils.copyFile(new File(this.scfTargetDir, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME), jdelogFile);
      }
    }
    catch (Exception e)
    {
      // On any failure the partial system folder is removed and the backup copied back; if that
      // fails too, a different message reports that the restore failed.
      try
      {
        E1AgentUtils.recursiveDelete(new File(this.installPath, "system"));

        E1AgentUtils.copyDirectory(new File(backedUpSystem, "system"), new File(this.installPath));
      }
      catch (Exception ex)
      {
        throw new Exception("Change component failed and the system could not be restored for instace : " + this.instanceName);
      }

      throw new Exception("Change component failed. Restored the original tools release for instance " + this.instanceName);
    }

    File parFileToBackup = null;
    try
    {
      String oldVersion = this.version;

      // The new release's version is read before the old one is tested, so version now reflects
      // the new system.
      this.version = readEnterpriseServerFile(this.installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separator + "ptf.log", true);

      // A pre-SCF old release is packed from the backup folder into a component jar in the agent's
      // components directory.
      if (isPreScfEnterpriseServer(oldVersion))
      {
        parFileToBackup = backedUpSystem;

        createParWindows(parFileToBackup, oldComponent);
      }

    }
    catch (Exception e)
    {
      // Failure to create that jar is only logged; the change itself has succeeded.
      logger.log(Level.FINER, new StringBuffer().append("Could not create the backup par file \n").append(e).toString());
    }

    // The saved JDE.INI, the backup and the temporary extraction folder are removed on success
    // only.
    E1AgentUtils.recursiveDelete(new File(this.scfTargetDir, "JDE.INI"));

    E1AgentUtils.recursiveDelete(backedUpSystem);

    E1AgentUtils.recursiveDelete(new File(tempSystemLocation));

    return true;
  }




	
	


	//
	// CREATE PAR (windows)
	// 
	private void createParWindows(File copyFolder,String componentName) throws Exception {

		// The jar is named "<version>_entserver_<date>.jar", where the date is Date.toString with
		// spaces turned into underscores and colons into dots.
		String parName = E1Agent.getAgent().getComponentsDir().getAbsolutePath() + File.separatorChar + version + "_entserver_" + getFormattedDate() + ".jar"; 
		// The manifest is written into the folder before jarring, so the jar carries
		// scf-manifest.xml at its top level.
		createScfManifest(copyFolder.getPath(), componentName,version);                         
		E1AgentUtils.createJarFile(parName, copyFolder.getAbsolutePath(), true);
	}

	//
	// CREATE PAR (os400)
	// 
	private void createParIseries(String jdevmgrsm,String componentName) throws Exception {
		
		// The manifest goes into the backup folder before it is jarred, as in createParWindows.
		createScfManifest(jdevmgrsm,componentName, version);

		// Create PAR file
		String parName = getFormattedDate();
		try{
			E1AgentUtils.createJarFile(E1Agent.getAgent().getComponentsDir().getAbsolutePath() +
					File.separatorChar + version + "_entserver_" + parName + ".jar", jdevmgrsm, true);
		}catch(IOException e){
			logger.warning ("IOException: " + e.getMessage());
			// The IOException's message is kept, but the original exception is not attached to the
			// new one.
			throw new Exception (e.getMessage());

		}
	}



	/**
	 * Create SCF manifest, writing it to the parDir 
	 */
	private void createScfManifest(String parDir, String componentName,String version) {
		
		// An unnamed old component is labelled "Pre 8.97 Component" in the manifest.
		if(componentName==null || componentName.equals("")){
			componentName = "Pre 8.97 Component";
		}

		// Create the scf-manifest document
		XMLDocument manifest = new XMLDocument();
		XMLElement node = (XMLElement) manifest.appendChild(manifest.createElement("scf-manifest"));
		node.setAttribute("targetType", targetType);
		// The agent's own platform name is written, e.g. "linux" rather than the narrowed "unix".
		node.setAttribute("platform", E1Agent.getAgent().getPlatform());
		node.setAttribute("version", version);
		node.setAttribute("componentName", componentName);
		node.setAttribute("description","EnterpriseOne Enterprise Server Version " +  version
				+ ", Date: " + getFormattedDate());
		// saved_system records the library the save files came from; installIseries and
		// changeComponentIseries read this attribute back when restoring.
		if (platform.equals("os400")){
			node.setAttribute("saved_system", iSsysLib);
		}
		// Write the scf-manifest document to parDir
		FileOutputStream scfManFos = null;
		// Write failures are ignored, so the jar may be built without a manifest.
		try {
			scfManFos = new FileOutputStream(parDir + File.separator + "scf-manifest.xml");
			manifest.print(scfManFos);
		} catch (Throwable e) {
			// Failures while writing the manifest are ignored.
		} finally {
			if (scfManFos != null) {
				try {
					scfManFos.close();
				} catch (Throwable e) {
					// We attempted to close the stream.
				}
			}
		}
		
	}

	/**
	 * Replaces the system directory of this Unix enterprise server with the given
	 * software component, restoring the backed up system directory on failure.
	 */
	private boolean changeComponentUnix(String componentId,String componentName) throws Exception {
		
		// Stays true only while every configured E1LOG, LOG1 and LOG2 file has an existing parent
		// folder. Then the current jdelog.properties is backed up and restored after the swap;
		// otherwise configureJdeLogProperties repairs the paths afterwards.
		boolean removeAllLogs = true;
		
		try {
		    ObjectName jpmName = ObjectName.getInstance("jde:" + 
		            "instanceName=" + instanceName + ",targetType=" + 
		            targetType + ",metricName=jdelog.properties_manager,metricType=config");
		    // Without a registered manager nothing is checked, and the file is backed up as long
		    // as it can be copied.
		    if (mBeanServer.isRegistered(jpmName)) {
		    	String[] logTypes = {"E1LOG","LOG1","LOG2"};
		    	for (int i=0; i < logTypes.length; i++) {
			        ObjectName mName = (ObjectName)mBeanServer.invoke(jpmName, "getLogObjectName", 
			                new Object[] {logTypes[i]}, 
			                new String[] {"java.lang.String"});
			        if (mName != null) {
			            String loc = (String)mBeanServer.getAttribute(mName, "logFile");
			            logger.info ("Found logFile file attribute : " + loc);
						try {
							// A path whose parent is missing, or a bare name with no parent, makes
							// the log settings unusable, so they are rebuilt rather than restored.
							if (!new File (loc).getParentFile().isDirectory()) {
								removeAllLogs = false;
							}
						} catch (Exception e1) {
							removeAllLogs = false;
						}
			        }
		    	}
		    }
		    
		    // take backup
		    if (removeAllLogs) {
				File cjd = new File(installPath + File.separator + "system" + File.separator + "classes");
				// The copy lands in scfTargetDir, where the restore step after the swap looks for
				// it.
				E1AgentUtils.copyFile(new File(cjd, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME), scfTargetDir);
		    }
		} catch (Throwable t) {
			// Failures while backing up the log configuration are ignored.
		}
		
		
		//
		// Before the installation is replaced, we must first determine if multi_instance is enabled.
		//
		logger.log(Level.FINER, "Determining if the MULTI_INSTANCE is configured (set to 1) in RunOneWorld.sh");
		// The MULTI_INSTANCE setting is read before the swap because the new release's
		// RunOneWorld.sh replaces the old one.
		File runOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "RunOneWorld.sh");
		boolean enableMultiInstance = false;
		// The file is only checked when it can be both read and written; otherwise the flag is
		// treated as off.
		if (runOneWorld.exists() && runOneWorld.canRead() && runOneWorld.canWrite()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(runOneWorld));
				String line = reader.readLine();
				while (line != null) {
					// Only a line beginning exactly with "MULTI_INSTANCE=1" counts; a commented or
					// indented setting is ignored.
					if (line.startsWith("MULTI_INSTANCE=1")) {
						enableMultiInstance = true;
						break;
					}
					line = reader.readLine();
				}
				
			} finally {
				try {
					reader.close();
				} catch (Throwable t) {
					logger.log(Level.WARNING, MessageFormat.format("Caught an exception while closing the reader on the file {0}", new Object[] {runOneWorld.getAbsolutePath()}), t);
				}
			}
		}
		logger.log(Level.FINER, "Determined the multi instance flag to be {0}", new Object[] {(enableMultiInstance ? "1" : "0")});
		
		//
		// Grab the existing system directory and archive it for backup purposes
		//
		File systemDirectory = new File(installPath, "system");
		int backupId = 0;
		// The first free name among backupJar0, backupJar1 and so on becomes the backup folder.
		File backup = new File(scfTargetDir, "backupJar" + backupId);
		while(backup.exists()) {
			++backupId;
			backup = new File(scfTargetDir, "backupJar" + backupId);
		};
		
		try {
			logger.log(Level.FINE, "Backing up system directory {0} for enterprise server instance {1} to archive {2}", new Object[] {systemDirectory.getAbsolutePath(), getInstanceName(), backup.getAbsolutePath()});
			// As on Windows, the restore logic expects the copy at backup/system.
			if (E1AgentUtils.copyDirectory(systemDirectory, backup)) {
				logger.log(Level.FINE, "Successfully backed up system directory {0} for enterprise server instance {1} to archive {2}", new Object[] {systemDirectory.getAbsolutePath(), getInstanceName(), backup.getAbsolutePath()});
			} else {
				String errorOutput = MessageFormat.format("Failed to back up system directory {0} for enterprise server instance {1} to archive {2};  the tools release will not proceed.", new Object[] {systemDirectory.getAbsolutePath(), getInstanceName(), backup.getAbsolutePath()});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
		} catch (IOException e) {
			String errorOutput = MessageFormat.format("Failed to back up system directory {0} for enterprise server instance {1} to archive {2};  the tools release will not proceed.", new Object[] {systemDirectory.getAbsolutePath(), getInstanceName(), backup.getAbsolutePath()});
			logger.log(Level.WARNING, errorOutput, e);
			throw new Exception(errorOutput, e);	
		}
		// End - Backing up existing system directory
		
		
		File tempDir = new File(scfTargetDir, "tempSystem");
	    File systemArchive = null;
	    
		try {
			//
			// We are going to rename the existing system directory to some unique name so it can be eventually deleted.
			//
			int systemRemoveMeId = 0;
			// Renaming first frees the name "system" even if the later deletion fails; the first
			// free name among system.removeme.0, system.removeme.1 and so on is used.
			File deleteMe = new File (installPath, "system.removeme." + systemRemoveMeId);
			while(deleteMe.exists()) {
				systemRemoveMeId++;
				deleteMe = new File(installPath, "system.removeme." + systemRemoveMeId);
			}
			logger.log(Level.FINE, "Attempting to rename the system directory {0} to temporary directory {1} prior to deleting it.", new Object[] {systemDirectory.getAbsolutePath(), deleteMe.getAbsolutePath()});
			if (systemDirectory.renameTo(deleteMe)) {
				systemDirectory = deleteMe;
			} else {
				String errorOutput = MessageFormat.format("Unable to rename the system directory from {0} to {1} prior to deleting it;  ensure you have appropriate privelages to create the new directory.}", new Object[] {systemDirectory.getAbsolutePath(), deleteMe.getAbsolutePath()});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
			
			//
			// Delete the renamed system directory
			//
			
			logger.log(Level.FINER, "Removing the existing system directory {0}", new Object[] {systemDirectory.getAbsolutePath()});
			// rm -rf removes the renamed folder; a non-zero exit only produces a warning, since
			// the name "system" is already free.
			CommandLineReader deleteClr = CommandLineReader.getInstance(new String[] {"rm","-rf", systemDirectory.getAbsolutePath()});
			if (deleteClr.getExitCode() != 0) {
				logger.log(Level.WARNING, "The existing system directory was renamed to {0} but could not be deleted.  To free up space this directory should be manually deleted.  The rm command returned: {1}", new Object[] {systemDirectory.getAbsolutePath(), deleteClr.getStderr()});
			}
			
			logger.log(Level.FINER, "Extracting the software component identified by {0} to the temporary location {1}", new Object[] {componentId, tempDir.getAbsolutePath()});
			// extractComponent reports failure through its return value here, which is turned into
			// an exception.
			if (!extractComponent(componentId, tempDir.getAbsolutePath(),true)) {
				String errorOutput = MessageFormat.format("Unable to extract the software component identified by {0} to the temporary location {1}}", new Object[] {componentId, tempDir});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
			
			// The component must contain a compressed system archive ending in ".z"; without it
			// the change is aborted and the backup restored.
			File systemZ = getCompressedSystemZ(tempDir.getAbsolutePath());
			if (systemZ == null) {
				String errorOutput = MessageFormat.format("Unable to located a compressed E1 system within the directory {0};  the software component may be corrupt}", new Object[] {tempDir.getAbsolutePath()});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
			
			logger.log(Level.FINE, "Copying the compressed E1 system {0} to the installation location {1}", new Object[] {systemZ.getAbsolutePath(), installPath});
			// The archive is copied rather than moved, so the extracted component in tempSystem
			// stays whole until cleanup.
			CommandLineReader copyClr = CommandLineReader.getInstance(new String[] {"cp", systemZ.getAbsolutePath(), installPath});
			if (copyClr.getExitCode() == 0) {
			} else {
			    String msg  = "copy command failed:.\n" + copyClr.getStdout() + "\n" + copyClr.getStderr();
			    logger.finer(msg);
			    throw new Exception(msg);
			}
		
			File systemZCopy = new File(installPath, systemZ.getName());
			// The exit code alone is not trusted; the copy must also appear in installPath under
			// its original name.
			if (!systemZCopy.exists()) {
				String errorOutput = MessageFormat.format("The file {0} was not successfully copied to the install location {1}", new Object[] {systemZ.getAbsolutePath(), systemZCopy.getAbsolutePath()});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
			logger.log(Level.FINE, "Successfully copied the compressed E1 system {0} to the installation location {1}", new Object[] {systemZ.getAbsolutePath(), systemZCopy.getAbsolutePath()});
			
			
			systemZ = systemZCopy;
			logger.log(Level.FINER, "Uncompressing the file {0} using gunzip", systemZ.getAbsolutePath());
			// gunzip removes the ".Z" suffix, so "system.Z" becomes "system", the name the rename
			// below relies on.
			CommandLineReader clr = CommandLineReader.getInstance(new String[] {"gunzip", systemZ.getAbsolutePath()});
			if (clr.getExitCode() != 0) {
				String errorOutput = MessageFormat.format("Unable to uncompress the file {0} using gunzip;  a non-zero result code {1} was returned from gunzip.  stdout = {2}, stderr = {3}", new Object[] {systemZ.getAbsolutePath(), new Integer(clr.getExitCode()), clr.getStdout(), clr.getStderr()});
				logger.log(Level.FINER, errorOutput);
				throw new Exception(errorOutput);
			}
			
			systemArchive = new File(installPath, "system_uncomp");
			// A leftover system_uncomp from an earlier run is deleted; if that fails, the first
			// free name among system_uncomp0, system_uncomp1 and so on is used.
			if (systemArchive.exists()) {
			    logger.log(Level.FINE, "An existing renamed system archive named {0} exists, it will be removed", new Object[] {systemArchive.getAbsolutePath()});
			    if (!systemArchive.delete()) {
			    	logger.log(Level.WARNING, "Unable to remove the existing system archived named {0};  determining a new unique name for the renamed system", new Object[] {systemArchive.getAbsolutePath()});
			        // We were unable to move the existing system archive, so determine a system unique name for the
			        // archive
			    	int saId = 0;
			    	systemArchive = new File(installPath, "system_uncomp" + saId);
			    	while (systemArchive.exists()) {
			    		saId++;
			    		systemArchive = new File(installPath, "system_uncomp" + saId);
			    	}
			    	
			    	logger.log(Level.FINE, "Determined the next available renamed system file to be {0}", new Object[] {systemArchive.getAbsolutePath()});
			    }
			}
			
			File system = new File(installPath, "system");
			logger.log(Level.FINER, "Renaming uncompressed system file {0} to {1}", new Object[] {system.getAbsolutePath(), systemArchive.getAbsolutePath()});
			// The uncompressed tar named "system" is moved aside so tar can create the system
			// folder of the same name.
			if (!system.renameTo(systemArchive)) {
				String errorOutput = MessageFormat.format("Unable to rename the uncompressed system archive {0} to {1};  verify you have appropriate privelages on the file system}", new Object[] {system.getAbsolutePath(), systemArchive.getAbsolutePath()});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
			
			// Extract the system archive with tar through a temporary script
			File tempScript = new File(installPath + File.separatorChar + "decompressSystem.sh");
			if (tempScript.exists()) {
				tempScript.delete();
			}
			tempScript.createNewFile();
			FileWriter fw = new FileWriter(tempScript);
			// The script changes into installPath first so the archive's content lands under it,
			// producing <install>/system.
			String cdString = "cd " + installPath;
			fw.write(cdString + "\n");
			String tarString = "tar xf " + systemArchive.getAbsolutePath();
			fw.write(tarString + "\n");
			fw.flush();
			fw.close();
			CommandLineReader chmod = null;
			logger.log(Level.FINER, "Making tempScript executable : " + tempScript.getCanonicalPath() );
			chmod = CommandLineReader.getInstance(new String[] {"chmod", "0750", tempScript.getCanonicalPath()});
		   	// A failed chmod is only logged here, since the script is run through sh, which does
		   	// not need execute permission.
		   	if (chmod.getExitCode() != 0){
				String msg  = "chmod command failed:.\n" + chmod.getStdout() + "\n" + chmod.getStderr();
			    logger.finer(msg);
			}

			logger.log(Level.FINER, "Running script to extract system.");
			clr = CommandLineReader.getInstance(new String[] {"sh", tempScript.getCanonicalPath()});
		   	
		    // Exit code 0 means extraction succeeded; any other code throws into the restore logic
		    // below.
		    if (clr.getExitCode() == 0) {
		       logger.log(Level.FINER, "Extracted '" + systemZ.getName() + "' to '" + installPath + "'");
		    } else {
		       String msg = "Could not extract correctly using tar:.\n" + clr.getStdout() + "\n" + clr.getStderr();
		       logger.log(Level.FINER,msg);
		       throw new Exception("Could not extract correctly using tar:" + tempScript.getCanonicalPath());
		    }
		    
		    tempScript.delete();
		    
		    // The new release's RunOneWorld.sh and EndOneWorld.sh get the flag back when the old
		    // RunOneWorld.sh had it enabled.
		    if (enableMultiInstance) {
		    	logger.log(Level.FINER, "Reconfiguring the RunOneWorld.sh script to enable the MULTI_INSTANCE flag");
		    	File originalRunOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "RunOneWorld.sh.orig");
		    	// The new script is renamed to RunOneWorld.sh.orig and rewritten line by line,
		    	// with any line starting "MULTI_INSTANCE=" replaced by "MULTI_INSTANCE=1".
		    	if (runOneWorld.renameTo(originalRunOneWorld)) {
		    		runOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "RunOneWorld.sh");
		    		BufferedReader reader = null;
		    		BufferedWriter writer = null;
		    		try {
		    			reader = new BufferedReader(new FileReader(originalRunOneWorld));
		    			writer = new BufferedWriter(new FileWriter(runOneWorld));
		    			String line = reader.readLine();
		    			while (line != null) {
		    				if (line.startsWith("MULTI_INSTANCE=")) {
		    					// Line endings follow the system line separator, which is "\n" on
		    					// these platforms.
		    					writer.write("MULTI_INSTANCE=1" + System.getProperty("line.separator"));
		    				} else {
		    					writer.write(line + System.getProperty("line.separator"));
		    				}
		    				line = reader.readLine();
		    			}
		    			
		    			
		    		} finally {
		    			try {
		    				reader.close();
		    			} catch (Throwable t) {
		    				logger.log(Level.WARNING, MessageFormat.format("Caught an exception while closing the reader on the file {0}", new Object[] {originalRunOneWorld.getAbsolutePath()}), t);
		    			}
		    			try {
		    				writer.close();
		    			} catch (Throwable t) {
		    				logger.log(Level.WARNING, MessageFormat.format("Caught an exception while closing the writer on the file {0}", new Object[] {runOneWorld.getAbsolutePath()}), t);
		    			}
		    		}
		    		
		    	}
		    	
		    	// The rewritten file is created with default permissions, so execute rights are
		    	// set again.
		    	chmodUnix(runOneWorld.getAbsolutePath(), "0750");
		    	
		    	File endOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "EndOneWorld.sh");
		    	File originalEndOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "EndOneWorld.sh.orig");
		    	// EndOneWorld.sh gets the same rewrite, so stopping uses the same multi-instance
		    	// setting as starting.
		    	if (endOneWorld.renameTo(originalEndOneWorld)) {
		    		endOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "EndOneWorld.sh");
		    		BufferedReader reader = null;
		    		BufferedWriter writer = null;
		    		try {
		    			reader = new BufferedReader(new FileReader(originalEndOneWorld));
		    			writer = new BufferedWriter(new FileWriter(endOneWorld));
		    			String line = reader.readLine();
		    			while (line != null) {
		    				if (line.startsWith("MULTI_INSTANCE=")) {
		    					writer.write("MULTI_INSTANCE=1" + System.getProperty("line.separator"));
		    				} else {
		    					writer.write(line + System.getProperty("line.separator"));
		    				}
		    				line = reader.readLine();
		    			}
		    			
		    			
		    		} finally {
		    			try {
		    				reader.close();
		    			} catch (Throwable t) {
		    				logger.log(Level.WARNING, MessageFormat.format("Caught an exception while closing the reader on the file {0}", new Object[] {originalEndOneWorld.getAbsolutePath()}), t);
		    			}
		    			try {
		    				writer.close();
		    			} catch (Throwable t) {
		    				logger.log(Level.WARNING, MessageFormat.format("Caught an exception while closing the writer on the file {0}", new Object[] {endOneWorld.getAbsolutePath()}), t);
		    			}
		    		}
		    		
		    	}
		    	
		    	// As with RunOneWorld.sh, the rewritten file needs its execute rights set again.
		    	chmodUnix(endOneWorld.getAbsolutePath(), "0750");
		    	
		    }
		    
		} catch (Exception e) {
			try {
					logger.log(Level.FINER, "Change component failed \n" + e + 
							"\nRestoring the original tools release from " + backup.getPath());
			    	// The restore deletes whatever the failed step left, copies backup/system back
			    	// and reapplies 0750 recursively.
			    	E1AgentUtils.recursiveDelete(new File(installPath, "system"));
			    	E1AgentUtils.copyDirectory(new File(backup, "system"), new File(installPath));
			    	chmodUnix(new File(installPath, "system").getAbsolutePath(), "0750");
			}catch (Exception t) {
				// A failed restore is reported separately, telling the caller the install may now
				// have no usable system folder.
				throw new Exception ("Change component failed and the system could not be restored for instace : " +instanceName +"\n" + t );
			}
			
	    		throw new Exception ("Change component failed. Restored the original tools release for instance " +instanceName + "\n" + e );

		}
		
		
	    
		try {
	        // Checks the environment setup script for a JVM_LIB setting and appends one for
	        // releases below 8.98.
	        setJvmLibVariable();
			if (removeAllLogs) {
				File cjd = new File(installPath + File.separator + "system" + File.separator + "classes");
				// The shipped jdelog.properties is replaced by the copy saved before the swap,
				// which is then deleted from scfTargetDir.
				File srcFile = new File(cjd, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
				if (srcFile.exists()) {
					srcFile.delete();
				}
				logger.fine("Restoring original jdelog.properties for instance " + instanceName);
				E1AgentUtils.copyFile(new File(scfTargetDir, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME), cjd);
				(new File(scfTargetDir, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME)).delete();
			}else{
				// When the old log locations were unusable, the new release's file is kept and its
				// paths are repaired instead.
				configureJdeLogProperties();	
				
			}
		    //Save the version of the previous installation
			String version = this.version;
		    this.version = readEnterpriseServerFile(installPath + File.separatorChar +
				      "system" + File.separatorChar + "bin32" + File.separator + "ptf.txt",
						  true);
			if(isPreScfEnterpriseServer(version)){
				// A pre-SCF old release is packed from the backup into a component jar, with the
				// old component's name in its manifest.
				createParUnix(backup,componentName);
			}
		}
		catch (Exception e) {
			// Failures in these steps are only logged; the tools release has already been
			// replaced.
			logger.log(Level.FINER, "Could not create the backup par file"+e);
		}
	    logger.log(Level.FINE, "Cleaning up the temporary location {0}", new Object[] {tempDir.getAbsolutePath()});
	    // The extraction folder, any leftover uncompressed archive and the backup are removed only
	    // after a successful change.
	    E1AgentUtils.recursiveDelete(tempDir);
		if (systemArchive != null) {
			if (systemArchive.exists()) {
	    		logger.log(Level.FINE, "Cleaning up the temporary location {0}", new Object[] {systemArchive.getAbsolutePath()});
	    		E1AgentUtils.recursiveDelete(systemArchive);
			}
		}
		logger.log(Level.FINE, "Cleaning up the temporary location {0}", new Object[] {backup.getAbsolutePath()});
		E1AgentUtils.recursiveDelete(backup);
		return true;
	}


  
  /**
   * Creates the jdelog.properties manager for this instance if it is not
   * registered yet, and re-points any configured log file whose parent
   * directory is invalid to a usable location.
   */
  private void configureJdeLogProperties() {
    // Stays null when no debug file is configured; repaired log paths then go under <install>/log.
    String debugDir = null;

    // find the debugfile configured for entserver_debug and use the same
    // location
    try {
      // The debug file's folder is reused for repaired logs, e.g. debugfile
      // /u01/es/log/jdedebug.log gives /u01/es/log.
      ObjectName oDebugConfig = mBeanServer.queryNames(ObjectName
          .getInstance("jde:targetType=entserver,instanceName="
              + instanceName + ",metricName=entserver_debug,*"), null)
          .iterator().next();
      String debugfile = (String) mBeanServer.getAttribute(oDebugConfig,
          "debugfile");
      if (debugfile != null && debugfile.length() > 0) {
        File debugDirectory = new File(debugfile);
        debugDir = debugDirectory.getParentFile().getAbsolutePath();
      }
    } catch (Exception e) {
      // we can't do this then, fall through
    }
    logger.fine("Configuring the jdelog.properties ");

    // to create the jdelog.properties manager at this point we need to
    // specify the file: <Path to Server>/system/classes, or /classes on os400
    try {
      // The manager is addressed by a fixed object name built from instance and target type.
      ObjectName jdeLogConfig = ObjectName
          .getInstance("jde:instanceName=" + instanceName + ",targetType="
              + targetType
              + ",metricName=jdelog.properties_manager,metricType=config");

      // When no manager MBean is registered, a new manager is built for the file under classes or
      // system/classes.
      if (!mBeanServer.isRegistered(jdeLogConfig)) {
        try {
          File file = null;

          if ("os400".equals(E1Agent.getAgent().getPlatform())) {
            file = new File(new StringBuffer().append(installPath).append(
                File.separatorChar).append("classes").append(File.separatorChar)
                .append(JdelogPropertiesManager.JDELOG_PROP_FILE_NAME)
                .toString());
          } else {
            file = new File(new StringBuffer().append(installPath).append(
                File.separatorChar).append("system").append(File.separatorChar)
                .append("classes").append(File.separatorChar).append(
                    JdelogPropertiesManager.JDELOG_PROP_FILE_NAME).toString());
          }

          this.jdelogPropertiesManager = new JdelogPropertiesManager(
              instanceName, targetType, file.getAbsolutePath());
        } catch (Exception e) {
          logger
              .log(
                  Level.WARNING,
                  new StringBuffer()
                      .append("Unable to create the jdelog.properties manager object for '")
                      .append(instanceName).append(
                          "'. Can't configure the properties file now.")
                      .toString(), e);
          // Rethrown into the outer catch, which logs it at INFO and ends the method.
          throw e;
        }
      }

      // Checked again after construction; if the manager is still not registered, no log entry is
      // examined.
      if (mBeanServer.isRegistered(jdeLogConfig)) {
        // get each of the 3 possible log types and see if this file location
        // needs to be re-configured.
        String[] logs = { "E1LOG", "LOG1", "LOG2" };

        for (int i = 0; i < logs.length; i++) {
          // this query returns the object name of the log, or null; if we get
          // it, we need to check its file's parent dir to verify it takes a
          // valid form.
          ObjectName jdeLog = (ObjectName) mBeanServer.invoke(jdeLogConfig,
              "getLogObjectName", new Object[] { logs[i] },
              new String[] { String.class.getName() });

          if (jdeLog != null) {
            String logFile = null;
            String defaultLogName = null;
            logFile = (String) mBeanServer.getAttribute(jdeLog, "logFile");
            logger.fine(new StringBuffer()
                .append("Found logFile file attribute : ").append(logFile)
                .toString());

            try {
              // Default file names per log type: E1LOG uses e1root.log, LOG1 jas.log and LOG2
              // jasdebug.log.
              if (logs[i].equals("E1LOG"))
                defaultLogName = new String("e1root.log");
              else if (logs[i].equals("LOG1"))
                defaultLogName = new String("jas.log");
              else if (logs[i].equals("LOG2"))
                defaultLogName = new String("jasdebug.log");

              File file = new File(logFile);
              // A log is re-pointed when its parent folder is missing or is the file-system root,
              // e.g. "/e1root.log" becomes <debugDir>/e1root.log or <install>/log/e1root.log.
              if (!file.getParentFile().isDirectory()
                  || (file.getParent().equals("/") || file.getParent().equals(
                      "\\"))) {
                logger.fine("The parent of the above file is invalid. "
                    + "This location needs to be re-configured.");

                // use the debug file's directory if known, otherwise
                // installLocation/log
                if (debugDir != null) {
                  mBeanServer.setAttribute(jdeLog, new Attribute("logFile",
                      new StringBuffer().append(debugDir).append(File.separator)
                          .append(defaultLogName).toString()));
                } else {
                  mBeanServer.setAttribute(jdeLog, new Attribute("logFile",
                      new StringBuffer().append(installPath).append(
                          File.separator).append("log").append(File.separator)
                          .append(defaultLogName).toString()));
                }
              }
            } // can also get a NPE due to parents not existing
            catch (Exception e) {
              logger.fine("The parent of the above file is invalid. "
                  + "This location needs to be re-configured.");

              if (debugDir != null) {
                mBeanServer.setAttribute(jdeLog, new Attribute("logFile",
                    new StringBuffer().append(debugDir).append(File.separator)
                        .append(defaultLogName).toString()));
              } else {
                mBeanServer.setAttribute(jdeLog, new Attribute("logFile",
                    new StringBuffer().append(installPath).append(
                        File.separator).append("log").append(File.separator)
                        .append(defaultLogName).toString()));
              }
            }
          }
        }
      }
    } catch (Throwable e) {
      // Every other failure, including one from setAttribute, is logged at INFO and stops the
      // processing of the remaining log types.
      logger.info(new StringBuffer().append("Caught exception").append(e)
          .toString());
    }
  }

  /**
   * This method returns the environment variables that need to be defined for
   * the JVM included with the tools release. The JVM_LIB value depends on the
   * Unix platform; on other platforms only the header comment and the
   * LD_LIBRARY_PATH export are returned.
   * 
   * @return The JVM environment setup lines for this platform.
   */
  private String getJvmLibSetupScript() {
    // Builds the lines appended to the environment setup script, starting with a "# Added by
    // Server Manager" marker line.
    String toReturn = "";
    String newLine = System.getProperty("line.separator");
    toReturn = toReturn + newLine + "# Added by Server Manager";

    // The agent's raw platform is needed here because the field has been narrowed to "unix".
    String platform = E1Agent.getAgent().getPlatform();

    // Each UNIX flavour gets its own JVM_LIB value pointing at the bundled JVM's library folders;
    // any other platform gets no JVM_LIB line.
    if ("solaris".equals(platform)) {
      toReturn = toReturn
          + newLine
          + "JVM_LIB=$SYSTEM/jre/1.4/lib/sparc/server:$SYSTEM/jre/1.4/lib/sparc";
    } else if ("linux".equals(platform)) {
      toReturn = toReturn
          + newLine
          + "JVM_LIB=$SYSTEM/jre/1.4/lib/i386:$SYSTEM/jre/1.4/lib/i386/server";
    } else if ("hpux".equals(platform)) {
      toReturn = toReturn
          + newLine
          + "JVM_LIB=$SYSTEM/jre/1.4/lib/PA_RISC:$SYSTEM/jre/1.4/lib/PA_RISC/server";
    } else if ("hpia64".equals(platform)) {
      toReturn = toReturn
          + newLine
          + "JVM_LIB=$SYSTEM/jre/1.4/lib/IA64N:$SYSTEM/jre/1.4/lib/IA64N/server";
    } else if ("aix".equals(platform)) {
      toReturn = toReturn + newLine
          + "JVM_LIB=$SYSTEM/jre/1.4/bin/classic:$SYSTEM/jre/1.4/bin";
    }

    // LD_LIBRARY_PATH is exported for every platform; AIX adds LIBPATH and the HP platforms add
    // SHLIB_PATH.
    toReturn = toReturn + newLine
        + "export LD_LIBRARY_PATH=$JVM_LIB:$LD_LIBRARY_PATH\n";

    if ("aix".equals(platform)) {
      toReturn = toReturn + newLine
          + "export LIBPATH=$JVM_LIB:$LIBPATH\n";
    }

    if ("hpia64".equals(platform) || "hpux".equals(platform)) {
      toReturn = toReturn + newLine
          + "export SHLIB_PATH=$JVM_LIB:$SHLIB_PATH\n";
    }

    logger
        .log(
            Level.FINE,
            "The environment setup script will be appending with the follwing to ensure the contained JVM operates properly: {0} ",
            toReturn);

    // For linux the text holds the marker, the JVM_LIB line and the LD_LIBRARY_PATH export, each
    // on its own line.
    return toReturn;
  }

  /**
   * This method verifies that the JVM environment setup script has the
   * properly configured JVM_LIB variable that tells LD_LIBRARY_PATH and SHLIB
   * where to load various java libraries from. This is only done on Unix
   * platforms. If this method detects the JVM_LIB variable is not set, it will
   * add it and the corresponding SHLIB or LD_LIBRARY_PATH variable. The
   * environment script file depends on the server version.
   */
  private void setJvmLibVariable() {
    File configFile = null;

    // Only the narrowed "unix" platform is configured; every other platform returns at once.
    if (!"unix".equals(this.platform)) {
      logger.fine("The JVM_LIB variable only applies to Unix platforms, Instance:" + this.instanceName);

      return;
    }

    // This is a unix platform, verify the JVM configuration is correct.
    logger
        .log(
            Level.FINE,
            "Verifying the JVM_LIB variable is configured correctly for the JVM delivered with the tools release.");
    
    // When toolsenv.sh is used, the script is not edited here; instead
    // E812ToolsEnvSetup.sh is run, and a failure only gets logged.
    if (new File(installPath + File.separator + "system","toolsenv.sh").exists()) {
   
        // When system/toolsenv.sh exists, no script is edited; E812ToolsEnvSetup.sh is run
        // instead, if present, and a non-zero exit is only logged.
        logger.finest("JVM_LIB environment variable is configured in toolsenv.sh");
        
        // grab the shell setup script
        File script = new File(installPath + File.separator + "system","E812ToolsEnvSetup.sh");
        if (script.exists()) {
            String[] tokens = new String[1];
            tokens[0] = script.getAbsolutePath();    
            
            E1AgentUtils.CommandLineReader reader = E1AgentUtils.CommandLineReader.getInstance(tokens);
            if (reader.getExitCode() != 0)
                logger.fine("Failed to run E812ToolEnvSetup.sh script. You may need to run this script manually.");
        }
        return;
                
    }

    // look for ~/.oneworld first, then SharedScripts/enterpriseone.sh
    File userenv = new File(System.getProperty("user.home"));
    // ~/.oneworld is preferred over SharedScripts/enterpriseone.sh when both exist.
    File nineEnvSetupSh = new File(userenv, ".oneworld");
    File twelveEnvSetupSh = new File(new StringBuffer().append(installPath)
        .append(File.separator).append("SharedScripts").toString(),
        "enterpriseone.sh");
    // couldn't find either of the configuration files
    if (!nineEnvSetupSh.exists() && !twelveEnvSetupSh.exists()) {
      logger
        .log(
          Level.WARNING,
          "Unable to configure the JVM_LIB environment variable because neither of the configuration files -  {0} or {1} - exist.  This is normal if the enterprise server was created using server manager, and atypical if the enterprise server was initially using install program for 8.9 through 8.12",
            new Object[] {
                    nineEnvSetupSh.getAbsolutePath(),
                    twelveEnvSetupSh.getAbsolutePath()});
      return;

    } else if (nineEnvSetupSh.exists()) {
      configFile = nineEnvSetupSh;
    } else {
      configFile = twelveEnvSetupSh;
    }

    logger
        .log(
            Level.FINE,
            "Configuring the environment setup script {0} for the bundled JVM",
            configFile.getAbsolutePath());

    boolean found = false;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(
          configFile)));

      String line = "";
      String jvmLibToken = null;

      // Only uncommented lines are examined, and only when the text before the first "=" is
      // exactly JVM_LIB. "JVM_LIB=$SYSTEM/..." counts, while "export LD_LIBRARY_PATH=$JVM_LIB"
      // does not.
      while ((line = reader.readLine()) != null) {
        // only check lines that are not commented out by looking for JVM_LIB
        // Verify the value set is on the left hand of the '='
        if (!line.trim().startsWith("#") && line.indexOf("JVM_LIB") != -1) {
          jvmLibToken = line.split("=")[0].trim();
          if (jvmLibToken.equals("JVM_LIB")) {
            found = true;
            break;
          }
        }
      }

    } catch (Exception e) {
      logger
          .log(
              Level.WARNING,
              MessageFormat.format(
                  "An exception occurred while parsing the environment setup script {0} while looking for the JVM_LIB setting.  The JVM configuration (and thus LD_LIBRARY_PATH and SHLIB environment variables) may not be correctly setup.",
                  configFile.getAbsolutePath()), e);
      // A read failure returns without appending, so a script that cannot be parsed is never
      // edited.
      return;
    } finally {
      try {
        reader.close();
      } catch (Throwable t) {
      }
    }

    // the script contains the JVM_LIB value necessary, just return, no need to
    // change permissions or append the variable.
    if (found) {
      logger
          .log(
              Level.FINE,
              "The JVM_LIB environment variable is already configured in the file {0};  it is not necessary to re-configure the setting.",
              new Object[] { configFile.getAbsolutePath() });
      return;
    }

    BufferedWriter writer = null;

    try {
      // we need to make the file ready for appending
      if (!configFile.canWrite()) {
        // chmod is only attempted for a file that is not writable, and writability is checked
        // again afterwards.
        chmodUnix(configFile.getAbsolutePath(), "0750");
      }

      // the command wasn't successful, can't do the append
      if (!configFile.canWrite()) {
        logger
            .log(
                Level.WARNING,
                "Unable to configure the environment setup script {0} to setup the JVM_LIB parameters for the JVM;  the file could not be made writeable.  Verify the file is writeable by the OS user {1}",
                new Object[] { configFile.getAbsolutePath(), System
                    .getProperty("user.name") });
        return;
      }

      // only tools releases below 8.98 get the JVM_LIB setup appended
      String pathToPtfFile = this.installPath
          + File.separatorChar + "system" + File.separatorChar + "bin32"
          + File.separator + "ptf.txt";
      // read the version file
      this.version = readEnterpriseServerFile(pathToPtfFile, true);
      logger.log(
              Level.FINE,
              "Tools Release retrieved from the PTF file is : " + this.version);

      // Opened in append mode, so the new lines go after the script's existing content.
      writer = new BufferedWriter(new FileWriter(configFile, true));

      // An empty version appends nothing.
      if (this.version.compareToIgnoreCase("") != 0) {
        
        // from this value, we will get the release without minor version
        String[] versions = version.split("\\.");

        double releaseLevel = new Double(versions[0] + "." + versions[1])
            .doubleValue();
      
        logger
          .log(Level.FINE,
          "Tools Release value being compared with 8.98 is : " + releaseLevel);
      
        if (releaseLevel < 8.98) {
          writer.write(getJvmLibSetupScript());
        } else {
          logger.log(
                  Level.WARNING,
                  "Configuration of the script file may not be correct as the version information is not valid.");
        }
      }
    } catch (Exception e) {
        logger
          .log(
            Level.WARNING,
            MessageFormat.format(
                    "Unable to configure the environment setup script {0};  an unexpected exception occurred while appending to the script",
                  configFile.getAbsolutePath()), e);
        return;

    } finally {
      try {
        writer.close();
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Packs a backed-up system folder into a component jar: the folder is tarred and gzipped, the
   * result is renamed to system.Z (the form the install code searches for), and the folder is then
   * jarred with its manifest.
   */
  private void createParUnix(File backupSystem, String tempScfExtractionDir)
      throws Exception {
    // .par Location
    String parFile = E1Agent.getAgent().getComponentsDir().getAbsolutePath()
        + File.separatorChar + this.version + "_entserver_"
        + getFormattedDate() + ".jar";

    // Create the SCF manifest
    createScfManifest(backupSystem.getPath(), tempScfExtractionDir, this.version);

    // tar the system dir, then compress it, and delete original
    logger.log(Level.FINER, "Tar-ing backup system.");
    // The tar holds the system folder with its full path, so extraction later recreates that
    // absolute path.
    String[] tokens = { "tar", "cf",
        backupSystem.getAbsolutePath() + File.separator + "system.tar",
        backupSystem.getAbsolutePath() + File.separator + "system" };

    E1AgentUtils.CommandLineReader reader = E1AgentUtils.CommandLineReader
        .getInstance(tokens);

    if (reader.getExitCode() != 0) {
      logger.log(Level.FINER, "Could not tar the backupSystem correctly"
          + reader.getStdout() + "\n" + reader.getStderr());
      throw new Exception("Could not tar the backupSystem correctly");
    }

    logger.log(Level.FINER, "G-zipping system.tar");
    // gzip replaces system.tar with system.tar.gz; a non-zero exit aborts with the command output
    // logged.
    tokens = new String[] {
        "gzip",
        backupSystem.getAbsolutePath() + File.separator + "system.tar", };

    reader = E1AgentUtils.CommandLineReader.getInstance(tokens);
    if (reader.getExitCode() != 0) {
      logger.log(Level.FINER, "Could not g-zip the system.tar correctly"
          + reader.getStdout() + "\n" + reader.getStderr());
      throw new Exception("Could not g-zip the system.tar correctly"
          + tokens[1]);
    }

    // we need to rename the file to Z
    new File(backupSystem, "system.tar.gz").renameTo(new File(
        backupSystem, "system.Z"));

    // cleanup , delete the system directory
    logger.log(Level.FINER, "Deleting backup system directory");
    // The uncompressed folder is removed so the jar contains only the archive and the manifest.
    E1AgentUtils.recursiveDelete(new File(backupSystem, "system"));

    // jar the contents of the backup directory
    E1AgentUtils.createJarFile(parFile, backupSystem.getAbsolutePath(), true);
  }

  private void chmodUnix(String fileOrDir, String mode) throws SCFException {
    // Does nothing for a null path or when the platform field is not "unix".
    if (fileOrDir == null || !platform.equals("unix"))
      return;

    logger
        .log(
            Level.FINE,
            "Performing the chmod operation on the file/directory {0} to mode {1}",
            new Object[] { fileOrDir, mode });
    File file = new File(fileOrDir);

    E1AgentUtils.CommandLineReader reader = null;

    // if it is a single file
    if (file.isFile()) {
      // A regular file gets a plain chmod, and a folder gets chmod -R so all of its content
      // changes mode as well.
      String[] tokens = { "chmod", mode, file.getAbsolutePath() };

      reader = E1AgentUtils.CommandLineReader.getInstance(tokens);
    } else if (file.isDirectory()) {
      String[] tokens = { "chmod", "-R", mode, file.getAbsolutePath() };

      reader = E1AgentUtils.CommandLineReader.getInstance(tokens);
    }

    // A non-zero exit is logged with stderr and raised as SCFException code 30007.
    if (reader.getExitCode() == 0) {
      logger
          .log(
              Level.FINE,
              "Successfully performed the chmod operation on the file/directory {0} to mode {1}",
              new Object[] { fileOrDir, mode });
    } else {
      String errorMessage = MessageFormat.format(
              "Unable to execute the chmod operation on file {0} to mode {1}",
              fileOrDir, mode);
      logger.log(Level.WARNING, errorMessage);
      logger.log(Level.WARNING, reader.getStderr());
      throw new SCFException(
          30007L, errorMessage);
    }
  }

    
    

    
    
    
    

    /**
     * Utility method to perform the actual change to an iSeries host.
     * 
     * @return upon successful completion the method will return true.
     * @throws Exception upon failure the implementation will throw an Exception.
     */
    private boolean changeComponentIseries(String compPath, String newEntSvrPath) 
                        throws Exception 
    {

        /*
         * Flag to keep track if the rollback failed so that in 
         * the finally block we can determine whether we should
         * cleanup the temp directory.  If the value is kept at
         * false then we know the rollback succeeded and we should
         * cleanup the temp directory since it is unnecessary.
         * 
         * If it is set to true then the rollback failed and the 
         * contents of the temp directory are required for a 
         * rollback (restore) operation.
         */
        boolean rollbackFailFlag = false;
        
        
        // The library name falls back to the IFS path without its leading slash, as in
        // installIseries.
        if( iSsysLib == null )
        {
            iSsysLib = installPath.substring(1);
        }


        // Connect to the server using default credentials for 
        // processing utility commands.
        String[] commandArgs = new String[]{ "localhost",
            "*CURRENT",
        "*CURRENT" };

        // The timeout argument is 0L, the same value every other iSeries command run in this class
        // passes.
        long timeoutTime = 0;

        ProcessIseriesCommands cmdProcessor = new ProcessIseriesCommands(commandArgs, null, null, timeoutTime);

        OS400Utils lOSUtils = new OS400Utils("localhost");


        // where the new system save file is extracted.
        String iFSSysPath = tempDir.getAbsolutePath() + File.separatorChar + "SYSTEM";
        // where the new KRNLSPEC save file is extracted.
        String iFSKrnPath = tempDir.getAbsolutePath() + File.separatorChar + "KRNLSPEC";
        // the backup of the current system is placed here.
        String iFSBakPath = tempDir.getAbsolutePath() + File.separatorChar + "_bkp";
        
        // used to store the printqueue, ini and log properties files
        //  so we can get them moved out of the way of the deletion of the install dir
        String iFSIfsPrms = tempDir.getAbsolutePath() + File.separatorChar + "_ifs";
        // The printqueue, INI folder and jdelog.properties are moved into tempDir/_ifs before the
        // install path is deleted, and moved back afterwards.
        String iFSPrnQPath = installPath + File.separatorChar + "printqueue";
        // jdelog.properties sits in the CLASSES folder of the install path on iSeries.
        String jdelogDir = installPath + File.separatorChar + "CLASSES";
        String iFSLogPropsPath = jdelogDir + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME;

        // backed up save files, used for the rollback
        String iFSBakSysPath = iFSBakPath + File.separatorChar + "SYSTEM";
        // Backup stream files of the current library and install path, read back only by the
        // rollback commands.
        String iFSBakKsPath = iFSBakPath + File.separatorChar + "KRNLSPEC";


        /* ****************************************************************
         * Save file and library commands.
         *****************************************************************/

        String sysCrtSaveFile = getCrtSaveFileCmd("SYSTEM");
        String krnCrtSaveFile = getCrtSaveFileCmd("KRNLSPEC");
        String sysCpyFrmStmf = getCpyFrmStmfCmd(iFSSysPath, "SYSTEM");
        String krnCpyFrmStmf = getCpyFrmStmfCmd(iFSKrnPath, "KRNLSPEC");
        String bakSysCpyFrmStmf = getCpyFrmStmfCmd(iFSBakSysPath, "SYSTEM");
        String bakKrnCpyFrmStmf = getCpyFrmStmfCmd(iFSBakKsPath, "KRNLSPEC");
        // The current library is deleted before the new one is restored under the same name.
        String lDleteLib = getDltLibCmd(iSsysLib);
        // The rollback restore uses iSsysLib both as saved and target library, because the backup
        // was saved from that same library.
        String rbackRestoreSysLib = getRstRlbkSysLibCmd("SYSTEM");
        String rbackRestoreKrn = getRstRlbkCmd("KRNLSPEC");

        /* ****************************************************************
         * Directory commands
         *****************************************************************/

        String mkInstallPath = getMkDirCmd(installPath);
        String mkDirIfsIfsPrms = getMkDirCmd(iFSIfsPrms);
        String mkBakPath = getMkDirCmd(iFSBakPath);
        String mkDirIfsIni = getMkDirCmd(iFSIfsPrms + File.separatorChar + "INI");
        String mkDirIfsPrint = getMkDirCmd(iFSIfsPrms + File.separatorChar + "printqueue");
        String mkDirIfsLogProps = getMkDirCmd(iFSIfsPrms + File.separatorChar + "logProps");
        String mkConfigDir = getMkDirCmd(configDir);
        String mkPrnQPath = getMkDirCmd(iFSPrnQPath);

        /* ****************************************************************
         * Backup Commands
         *****************************************************************/

        // back up the system library
        String saveSavfStmfCmd = getSavLibCmd(iSsysLib);

        // back up the install path
        String saveStmfCmd = getSavCmd(installPath);

        // The filled save files are copied to stream files in _bkp, which keeps the backup outside
        // QTEMP.
        String cpyStmfCmdSavfAs400 = getCpyToStmfCmd("SYSTEM", iFSBakPath + File.separatorChar + "SYSTEM");
        String cpyStmfCmdSavfKrnl = getCpyToStmfCmd("KRNLSPEC", iFSBakPath + File.separatorChar + "KRNLSPEC");

        // move the printqueue, config and log properties out of the install path
        String rstrInProps = getMovCmd(iFSPrnQPath, iFSIfsPrms + File.separatorChar + "printqueue");
        String rstrInit = getMovCmd(configDir, iFSIfsPrms + File.separatorChar + "INI");
        String backupLogProps = getMovFileCmd(iFSLogPropsPath, iFSIfsPrms + File.separatorChar + "logProps");

        /* ****************************************************************
         * Restore Commands
         *****************************************************************/

        // move the printqueue, config and log properties back into place
        String movPrnQRstr = getMovCmd(iFSIfsPrms + File.separatorChar + "printqueue", iFSPrnQPath);
        String rstrConfigCopy = getMovCmd(iFSIfsPrms + File.separatorChar + "INI", configDir);
        String rbacklogcopy = getMovFileCmd(iFSIfsPrms + File.separatorChar + "logProps" + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME,
                                            jdelogDir);

        // After the restore, the install path, printqueue and configuration folder are handed back
        // to ONEWORLD.
        String chOwnCmd = getChgOwnCmd(installPath, "ONEWORLD");
        String chOwnPrnQ = getChgOwnCmd(iFSPrnQPath, "ONEWORLD");
        String chOwnConfig = getChgOwnCmd(configDir, "ONEWORLD");

        String chBuildVerDtaAra = getChgDtaAraBldVerCmd(iSsysLib, iSsysLib, "721", "10");

        // build the subsystem name from the system library name, at most 10 characters
        String sbsPrefix = "JDE";
        // Same subsystem naming as installIseries: "E920SYS" gives "JDEE920".
        int sysIndex = iSsysLib.indexOf("SYS");
        String sbsName;
        if( sysIndex == -1 )
        {
            String sbsHead = sbsPrefix + iSsysLib.substring(0, 5);
            sbsName = sbsHead + iSsysLib.substring(iSsysLib.length() - 3, iSsysLib.length());
        }
        else
        {
            String sbsHead = sbsPrefix + iSsysLib.substring(0, sysIndex);
            sbsName = sbsHead + iSsysLib.substring(sysIndex + 3, iSsysLib.length());
        }
        if( sbsName.length() > 10 )
        {
            sbsName = sbsName.substring(0, 10);
        }

        String lOnbSbs = getCrtOwSbsCmd(sbsName, iSsysLib);

        // The builders return null only when iSsysLib or a path is null; then the method falls
        // through to the exception at its end.
        if( sysCrtSaveFile != null && krnCrtSaveFile != null && sysCpyFrmStmf != null && krnCpyFrmStmf != null
                && lDleteLib != null && mkInstallPath != null && saveSavfStmfCmd != null && saveStmfCmd != null && mkBakPath != null
                && cpyStmfCmdSavfAs400 != null && cpyStmfCmdSavfKrnl != null && mkDirIfsIfsPrms != null && rstrInProps != null
                && rstrInit != null && movPrnQRstr != null && rstrConfigCopy != null && chOwnCmd != null && mkDirIfsIni != null
                && mkDirIfsPrint != null && mkConfigDir != null && iFSBakSysPath != null && iFSBakKsPath != null && bakSysCpyFrmStmf != null
                && bakKrnCpyFrmStmf != null && rbackRestoreKrn != null && rbackRestoreSysLib != null && mkPrnQPath != null
                && lOnbSbs != null && chBuildVerDtaAra != null )
        {
            logger.log(Level.INFO, "Beginning to backup the iSeries Enterprise Server system code.");

            // Backup order: create save files, make the _ifs folders, move printqueue, logProps
            // and INI aside, save library and install path, then copy both save files into _bkp.
            String[] cmdCollectionOjbect = new String[] { sysCrtSaveFile, krnCrtSaveFile, mkDirIfsIfsPrms, mkDirIfsPrint, mkDirIfsLogProps, backupLogProps, rstrInProps, 
                                                          mkDirIfsIni, rstrInit, saveSavfStmfCmd, saveStmfCmd, cpyStmfCmdSavfAs400, cpyStmfCmdSavfKrnl };

            // remove all files from temp dir, clean out previous backups
            File[] fileList = tempDir.listFiles();

            for(int i = 0; i < fileList.length; i++) 
            {
                E1AgentUtils.recursiveDelete(fileList[i]);
            }

            try
            {
                cmdProcessor.setCommandString( mkBakPath );
                cmdProcessor.spawnChildProcess();

                for( int i = 0; i < cmdCollectionOjbect.length; i++ )
                {
                    // Recomputed for every command because the moves change what exists;
                    // printQObjects 0 means the printqueue holds files and jdelogLog 0 means
                    // jdelog.properties exists.
                    int printQObjects = 1;
                    int jdelogLog = 1;

                    if( lOSUtils.objectExists( iFSPrnQPath ) )
                    {
                        File[] lObjects = new File( iFSPrnQPath ).listFiles();

                        if(( lObjects != null) && (lObjects.length > 0))
                        {
                            printQObjects = 0;
                        }
                    }

                    if( lOSUtils.objectExists(iFSLogPropsPath) )
                    {
                        jdelogLog = 0;
                    }

                    // the printqueue and log properties steps only run when there is something to back up
                    if( (!cmdCollectionOjbect[i].equals(mkDirIfsPrint) && !cmdCollectionOjbect[i].equals(rstrInProps) || printQObjects == 0)
                            && (!cmdCollectionOjbect[i].equals(mkDirIfsLogProps) && !cmdCollectionOjbect[i].equals(backupLogProps) || jdelogLog == 0) )
                    {
                        cmdProcessor.setCommandString(cmdCollectionOjbect[i]);
                        cmdProcessor.spawnChildProcess();
                    }
                }
            }
            catch ( Exception e )
            {
                // A backup failure aborts before anything is deleted, so the installed release is
                // unchanged.
                logger.log(Level.WARNING, "Backup of existing system failed: " + componentName );
                throw new Exception( "Backup of existing system failed. State of component '" + componentName + 
                                     "' is unchanged." + "Reason: " + e.getMessage() );
            }

            // The replacement runs these groups in order, and rProgress counts completed steps so
            // the rollback knows how far the change got.
            String[] rfsObjectForAS400 = new String[]{ lDleteLib, sysCrtSaveFile, sysCpyFrmStmf };

            String[] rfsKrn = new String[]{ krnCrtSaveFile, krnCpyFrmStmf, mkInstallPath, chOwnCmd };

            String[] rfsPrms = new String[]{ mkPrnQPath, movPrnQRstr, rbacklogcopy, chOwnPrnQ, mkConfigDir, rstrConfigCopy, chOwnConfig };

            // A full rollback recreates both save files from the _bkp stream files, recreates the
            // install path and restores both from the backup.
            String[] rbackSystem = new String[]{ krnCrtSaveFile, sysCrtSaveFile, bakSysCpyFrmStmf, bakKrnCpyFrmStmf, mkInstallPath, chOwnCmd,
                                                 rbackRestoreKrn, rbackRestoreSysLib };

            String[] rbackPrms = new String[]{ movPrnQRstr, chOwnPrnQ, rstrConfigCopy, chOwnConfig };

            // The library-only rollback restores just the system library from the backup.
            String[] rbackSysLib = new String[]{ sysCrtSaveFile, bakSysCpyFrmStmf, rbackRestoreSysLib };

            ProcessIseriesCommands cmdRestore = new ProcessIseriesCommands(commandArgs, null, null, timeoutTime);

            logger.log(Level.INFO, "Beginning to replace the iSeries Enterprise Server system.");

            // number of the step reached, used by the rollback
            int rProgress = 1;

            try
            {
                // A failure here leaves rProgress at 1, which the rollback treats as nothing to
                // undo.
                extractComponent(compPath, tempDir.getAbsolutePath(), true);

                Object savedSystem = E1AgentUtils.extractXMLValue(tempDir.getAbsolutePath() + File.separatorChar + "scf-manifest.xml",
                                                                  "/scf-manifest/@saved_system", "java.lang.String", null);
                if( savedSystem == null )
                {
                    String errorMsg = "Unable to retrieve the name of the saved system from the scf-manifest.xml file.  Cannot continue.";
                    logger.log(Level.WARNING, errorMsg);
                    throw new Exception(errorMsg);
                }
                iSsavSysLib = (String) savedSystem;
                rProgress++;

                for( int i = 0; i < rfsObjectForAS400.length; i++ )
                {
                    cmdRestore.setCommandString(rfsObjectForAS400[i]);
                    cmdRestore.spawnChildProcess();
                    rProgress++;
                }

                // The restore runs after the old library was deleted, restoring the saved library
                // under iSsysLib.
                cmdRestore.setCommandString(getRstSysLibCmd("SYSTEM"));
                cmdRestore.spawnChildProcess();

                // create the subsystem only when it does not exist yet
                if( !lOSUtils.objectExists("/QSYS.LIB/" + iSsysLib + ".LIB/" + sbsName + ".SBSD") )
                {
                    cmdRestore.setLibrarys(new String[]{ iSsysLib });
                    cmdRestore.setCommandString(lOnbSbs);
                    cmdRestore.spawnChildProcess();
                }
                // The library list is cleared again so the following commands run without it, as
                // in installIseries.
                cmdRestore.setLibrarys(null);

                cmdRestore.setCommandString(chBuildVerDtaAra);
                cmdRestore.spawnChildProcess();
                rProgress++;

                // The IFS install folder is deleted so the KRNLSPEC restore recreates it from the
                // new release.
                lOSUtils.deleteIFSDir(installPath);
                rProgress++;

                for( int i = 0; i < rfsKrn.length; i++ )
                {
                    cmdRestore.setCommandString(rfsKrn[i]);
                    cmdRestore.spawnChildProcess();
                    rProgress++;
                }

                cmdRestore.setCommandString(getRstCmd("KRNLSPEC"));
                cmdRestore.spawnChildProcess();
                rProgress++;

                // Puts printqueue, jdelog.properties and INI back. Steps that do not apply still
                // advance rProgress, except the jdelog step, which is skipped without counting
                // when no saved copy exists.
                for( int i = 0; i < rfsPrms.length; i++ )
                {
                    if( !rfsPrms[i].equals(mkPrnQPath) && !rfsPrms[i].equals(movPrnQRstr)
                            || lOSUtils.objectExists(iFSIfsPrms + File.separatorChar + "printqueue") )
                    {
                        if( rfsPrms[i].equals(chOwnPrnQ) && !lOSUtils.objectExists(iFSPrnQPath) )
                        {
                            rProgress++;
                        }
                        else
                        {
                            if( rfsPrms[i].equals(mkConfigDir) && lOSUtils.objectExists(configDir) )
                            {
                                // A configuration folder that came with the new release is deleted
                                // so the saved INI folder can be moved back in its place.
                                lOSUtils.deleteIFSDir(configDir);
                            }

                            if( rfsPrms[i].equals(rbacklogcopy) )
                            {
                                if( !lOSUtils.objectExists(iFSIfsPrms + File.separatorChar + "logProps" + File.separatorChar
                                                           + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME) )
                                {
                                    continue;
                                }
                                if( lOSUtils.objectExists(iFSLogPropsPath) )
                                {
                                    // The shipped jdelog.properties is deleted so the saved copy
                                    // can be moved back in its place.
                                    lOSUtils.deleteIFSFile(iFSLogPropsPath);
                                }
                            }

                            cmdRestore.setCommandString(rfsPrms[i]);
                            cmdRestore.spawnChildProcess();
                            rProgress++;
                        }
                    }
                    else
                    {
                        rProgress++;
                    }
                }

                // version still holds the old release here, so a pre-SCF old release is packed
                // from _bkp under the old component's name.
                if( isPreScfEnterpriseServer(version) )
                {
                    createParIseries(iFSBakPath, newEntSvrPath);
                }

                // Only after a successful change is version refreshed from the new library's PTF
                // member.
                version = readEnterpriseServerFile("/QSYS.LIB/" + iSsysLib + ".LIB/LOG.FILE/PTF.MBR", true);

                return true;
            }
            catch( Exception e )
            {
                // The rollback step is chosen from rProgress, and the failure message is passed on
                // as the message id.
                if( !rollbackChangeIseries(rbackSystem, rbackPrms, rbackSysLib, iFSIfsPrms, rProgress, e.getMessage()) )
                {
                    rollbackFailFlag = true;

                    if( rProgress != 18 )
                    {
                        // When the rollback also fails, the backup in _bkp is packed into a
                        // component jar so the old release stays available from the components
                        // directory.
                        createParIseries(iFSBakPath, newEntSvrPath);
                    }

                    String errorMsg = "Change and Rollback FAILED! Restore instance '" + instanceName + 
                                      "', component available in directory: " + E1Agent.getAgent().getComponentsDir().getAbsolutePath();
                    logger.log(Level.WARNING, errorMsg);
                    throw new Exception(errorMsg);
                }

                String errorMsg = "Change FAILED - Rollback SUCCESS! Instance '" + instanceName + 
                                  "' restored to state prior to change execution.";
                logger.log(Level.INFO, errorMsg);
                // Even a successful rollback ends in an exception, so the caller reports the
                // change as failed.
                throw new Exception(errorMsg);
            }
            finally
            {
                if( cmdRestore != null )
                {
                    cmdRestore.cleanUp();
                }

                if( cmdProcessor != null )
                {
                    cmdProcessor.cleanUp();
                }
                
                if ( lOSUtils != null )
                {
                    lOSUtils.cleanUp();
                }

                // The temporary folder is emptied only when no rollback failed, because a failed
                // rollback leaves the backup in it.
                if( rollbackFailFlag == false )
                {
                    File[] tempFileList = tempDir.listFiles();

                    for(int i = 0; i < tempFileList.length; i++) 
                    {
                        E1AgentUtils.recursiveDelete(tempFileList[i]);
                    }
                }
            }
        }

        // Reached only when a command builder returned null above.
        logger.log(Level.WARNING, "Constructing the command strings failed. Component cannot be changed.");
        throw new Exception("Commands cannot be constructed to complete the change component request.");
    }

    /**
     * Gives "CRTSAVF FILE(QTEMP/SYSTEM)" for "SYSTEM".
     */
    private String getCrtSaveFileCmd(String saveFile)
    {
        if( "QTEMP" != null )
        {
            return "CRTSAVF FILE(QTEMP/" + saveFile + ")";
        }
        return null;
    }

    /**
     * Copies a stream file into the save file member in QTEMP without data conversion; returns
     * null while iSsysLib is unset.
     */
    private String getCpyFrmStmfCmd(String fromStmf, String saveFile)
    {
        if( iSsysLib != null && "QTEMP" != null )
        {
            return "CPYFRMSTMF FROMSTMF('" + fromStmf + "') TOMBR('/QSYS.LIB/" + "QTEMP" + ".LIB/" + saveFile
                   + ".FILE') MBROPT(*REPLACE) CVTDTA(*NONE)";
        }
        return null;
    }

    /**
     * Returns null for a null library, which makes the caller's null check fail.
     */
    private String getDltLibCmd(String library)
    {
        if( library != null )
        {
            return "DLTLIB LIB(" + library + ")";
        }
        return null;
    }

    /**
     * Restores the saved library into the installed one, e.g. saved "E920SYS" restored as
     * "PRODSYS"; iSsavSysLib must already be read from the manifest.
     */
    private String getRstSysLibCmd(String saveFile)
    {
        if( iSsysLib != null && "QTEMP" != null )
        {
            return "RSTLIB SAVLIB(" + iSsavSysLib + ") DEV(*SAVF) SAVF(" + "QTEMP" + "/" + saveFile
                   + ") MBROPT(*ALL) ALWOBJDIF(*ALL) RSTLIB(" + iSsysLib + ")";
        }
        return null;
    }

    /**
     * Used for rollback: the backup was saved from iSsysLib, so it is restored under the same
     * name.
     */
    private String getRstRlbkSysLibCmd(String saveFile)
    {
        if( iSsysLib != null && "QTEMP" != null )
        {
            return "RSTLIB SAVLIB(" + iSsysLib + ") DEV(*SAVF) SAVF(" + "QTEMP" + "/" + saveFile
                   + ") MBROPT(*ALL) ALWOBJDIF(*ALL) RSTLIB(" + iSsysLib + ")";
        }
        return null;
    }

    /**
     * Restores the saved IFS folder '/<saved library>' from the KRNLSPEC save file under the new
     * name '/<iSsysLib>'.
     */
    private String getRstCmd(String saveFile)
    {
        if( iSsysLib != null && "QTEMP" != null )
        {
            return "RST DEV('/QSYS.LIB/QTEMP.LIB/" + saveFile + ".FILE') OBJ(('/" + iSsavSysLib + "' *INCLUDE '/"
                   + iSsysLib + "')) ALWOBJDIF(*ALL)";
        }
        return null;
    }

    /**
     * Rollback form, where both folder names are the installed library because the backup was
     * taken from it.
     */
    private String getRstRlbkCmd(String saveFile)
    {
        if( iSsysLib != null && "QTEMP" != null )
        {
            return "RST DEV('/QSYS.LIB/QTEMP.LIB/" + saveFile + ".FILE') OBJ(('/" + iSsysLib + "' *INCLUDE '/"
                   + iSsysLib + "')) ALWOBJDIF(*ALL)";
        }
        return null;
    }

    /**
     * Builds an MKDIR command for any path without checking for null.
     */
    private String getMkDirCmd(String dir)
    {
        return "MKDIR DIR('" + dir + "')";
    }

    /**
     * Saves the whole library into QTEMP/SYSTEM with compression; the save file name is fixed,
     * whatever the library.
     */
    private String getSavLibCmd(String library)
    {
        if( "SYSTEM" != null && "QTEMP" != null )
        {
            return "SAVLIB LIB(" + library + ") DEV(*SAVF) SAVF(" + "QTEMP" + "/" + "SYSTEM" + ") DTACPR(*YES)";
        }
        return null;
    }

    /**
     * Saves the given IFS path into QTEMP/KRNLSPEC.
     */
    private String getSavCmd(String path)
    {
        if( "KRNLSPEC" != null && "QTEMP" != null )
        {
            return "SAV DEV('/QSYS.LIB/QTEMP.LIB/KRNLSPEC.FILE') OBJ(('" + path + "'))";
        }
        return null;
    }

    /**
     * Copies a save file out of QTEMP into a stream file so it survives outside the job.
     */
    private String getCpyToStmfCmd(String saveFile, String toStmf)
    {
        if( "QTEMP" != null )
        {
            return "CPYTOSTMF FROMMBR('/qsys.lib/QTEMP.LIB/" + saveFile + ".FILE') TOSTMF('" + toStmf + "')";
        }
        return null;
    }

    /**
     * Moves every object inside fromDir, not the folder itself, into toDir.
     */
    private String getMovCmd(String fromDir, String toDir)
    {
        return "MOV OBJ('" + fromDir + "/*') TODIR('" + toDir + "')";
    }

    /**
     * Moves a single object into toDir.
     */
    private String getMovFileCmd(String file, String toDir)
    {
        return "MOV OBJ('" + file + "') TODIR('" + toDir + "')";
    }

    /**
     * RVKOLDAUT(*NO) keeps the previous owner's authority while ownership changes.
     */
    private String getChgOwnCmd(String object, String newOwner)
    {
        if( object != null && newOwner != null )
        {
            return "CHGOWN OBJ('" + object + "') NEWOWN(" + newOwner + ") RVKOLDAUT(*NO)";
        }
        return null;
    }

    /**
     * The authorities are joined with spaces, so {"*ALLOBJ","*JOBCTL"} gives SPCAUT(*ALLOBJ
     * *JOBCTL); an empty array leaves the text "null" in the command.
     */
    private String getCrtUsrPrfCmd(String userProfile, String password, String userClass, String text, String[] specialAuthorities)
    {
        if( userProfile != null && password != null && userClass != null && text != null && specialAuthorities != null )
        {
            String authorities = null;
            for( int i = 0; i < specialAuthorities.length; i++ )
            {
                if( i == 0 )
                {
                    authorities = specialAuthorities[i];
                }
                else
                {
                    authorities = authorities + " " + specialAuthorities[i];
                }
            }
            return "CRTUSRPRF  USRPRF(" + userProfile + ") PASSWORD(" + password + ") USRCLS(" + userClass + ") TEXT("
                   + text + ") SPCAUT(" + authorities + ")";
        }
        return null;
    }

    /**
     * Libraries are joined with spaces into the initial library list, e.g. INLLIBL(QTEMP QGPL).
     */
    private String getCrtJobDCmd(String jobDescription, String[] libraries)
    {
        if( jobDescription != null && libraries != null )
        {
            String libraryList = null;
            for( int i = 0; i < libraries.length; i++ )
            {
                if( i == 0 )
                {
                    libraryList = libraries[i];
                }
                else
                {
                    libraryList = libraryList + " " + libraries[i];
                }
            }
            return "CRTJOBD JOBD(" + jobDescription + ") INLLIBL(" + libraryList + ") JOBMSGQFL(*WRAP)";
        }
        return null;
    }

    /**
     * Grants *PUBLIC *USE authority to a program; returns null for a null name.
     */
    private String getGrtObjAutPgmCmd(String program)
    {
        if( program == null )
        {
            return null;
        }
        return "GRTOBJAUT OBJ(" + program + ") OBJTYPE(*PGM) USER(*PUBLIC) AUT(*USE)";
    }

    /**
     * Writes value into the BUILD_VER data area of the library, at the given start position and
     * length.
     */
    private String getChgDtaAraBldVerCmd(String library, String value, String start, String length)
    {
        if( library != null && value != null )
        {
            return "CHGDTAARA DTAARA(" + library + "/BUILD_VER (" + start + " " + length + ")) VALUE('" + value + "')";
        }
        return null;
    }

    /**
     * Creates the subsystem in the given system library.
     */
    private String getCrtOwSbsCmd(String subsystem, String sysLib)
    {
        if( subsystem != null && sysLib != null )
        {
            return "CRTOWSBS SUBSYSTEM(" + subsystem + ") SYSLIB(" + sysLib + ")";
        }
        return null;
    }

    /**
     * Grants *PUBLIC *USE authority to a user profile; returns null for a null name.
     */
    private String getGrtObjAutUsrPrfCmd(String userProfile)
    {
        if( userProfile == null )
        {
            return null;
        }
        return "GRTOBJAUT OBJ(" + userProfile + ") OBJTYPE(*USRPRF) USER(*PUBLIC) AUT(*USE)";
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    // true for versions that predate SCF deployment
    private boolean isPreScfEnterpriseServer(String serverVersion)
    {
        if( serverVersion.indexOf("SP1") == -1 && serverVersion.indexOf("SP2") == -1 && serverVersion.indexOf("8.93") == -1
                && serverVersion.indexOf("8.94") == -1 && serverVersion.indexOf("8.95") == -1 && serverVersion.indexOf("8.96") == -1 )
        {
            return false;
        }
        return true;
    }

    private String getFormattedDate()
    {
        // Spaces become underscores and colons become dots, so the value can be part of a jar file
        // name.
        return new Date().toString().replaceAll(" ", "_").replaceAll(":", ".");
    }

  
  
  private void createUnixEntServerScripts() throws SCFException{
  		// Scripts go into <install>/SharedScripts, created with 0750 when missing; a failed mkdirs
  		// raises SCFException code 30004.
  		File scriptsDir = new File(installPath, "SharedScripts");
  		logger.log(Level.FINER, "Creating, if necessary, the scripts directory for instance {0} in location {1}", new Object[]{getInstanceName(), scriptsDir.getAbsolutePath()});
  		if(!scriptsDir.isDirectory()){
  			logger.log(Level.FINE,"The scripts directory {0} does not exist, attempting to create.",  new Object[]{scriptsDir.getAbsolutePath()});
  			if(!scriptsDir.mkdirs()){
  				String message = MessageFormat.format("Unable to create the scripts directory {0} for instance {1};  Verify the operating system permisisons granted to the user {2}", scriptsDir.getAbsolutePath(), getInstanceName(), System.getProperty("user.name"));
  				logger.log(Level.WARNING, message);
  				throw new SCFException(30004L, message);
  			}else{
  				chmodUnix(scriptsDir.getAbsolutePath(), "0750");
  				logger.log(Level.FINE,"Successfully created the scripts directory {0}.",  new Object[]{scriptsDir.getAbsolutePath()});
  			}
  		}
  		File enterpriseOneScript = new File(scriptsDir, "enterpriseone.sh");
  		File oneworldFile = new File(System.getProperty("user.home") , ".oneworld");
		File profileFile = new File(System.getProperty("user.home") , ".profile");
		
  		// When enterpriseone.sh has a known owner that differs from the agent's user, script
  		// creation stops with SCFException code 30005.
  		String fileOwner = E1AgentUtils.getFileOwner(enterpriseOneScript);
		String userName = System.getProperty("user.name");
		if (fileOwner != null && ! fileOwner.equals(userName)){
			String message = "Unable to instantiate the Oracle WebLogic instance:  the user running the Server Manager agent does not own the WebLogic installation. The user running the agent is '"+userName+"', the WebLogic file owner is '"+fileOwner + "'"; 
			logger.warning(message);
			throw new SCFException(30005L, message);
		}  		
  		
  		File startScript = new File(scriptsDir, "startEntServer.sh");
  		// An existing start script is kept; checkUnixScripts deletes both scripts first when they
  		// must be rebuilt.
  		if (! startScript.exists()){
  			logger.log(Level.FINE, "The script {0} used to start the enterprise server does not exist in location {1}, it will be created", new Object[]{startScript.getName(), scriptsDir.getAbsolutePath()});
  			try{
  				startScript.createNewFile();
	  			FileWriter fW = new FileWriter(startScript);
	  			fW.write("#!/bin/ksh\n");
	  			fW.write("# Do not modify these scripts [startEntServer.sh and stopEntServer.sh] directly,\n");
	  			fW.write("# they are dynamically created each time the server is started using server manager.\n");
	  			fW.write("# \n");
	  			File startExtrasFile = new File(scriptsDir, "startExtras.sh");	  			
	  			fW.write("# If you wish to include additional scripts or settings create a file named 'startExtras.sh'\n");
	  			fW.write("# and place it in this directory.\n");
	  			// The generated script sources startExtras.sh from SharedScripts when that file
	  			// exists, so local additions survive each regeneration.
	  			String startExtras = new StringBuffer()
	  				.append("if [ -f ").append(startExtrasFile.getAbsolutePath()).append(" ]; then\n")
	  				.toString();
	  			fW.write(startExtras);
	  			startExtras = new StringBuffer()
	  				.append("    . ").append(startExtrasFile.getAbsolutePath()).append("\n")
	  				.toString();	  				
	  			fW.write(startExtras);
	  			
	  			fW.write("fi\n");
	  			
	  			// The user's .profile is searched for a line that sources db2profile, so the same
	  			// environment is set up when the agent starts the server.
	  			if (profileFile.exists() && profileFile.canRead() ){
	  				logger.log(Level.FINER,"Searching the .profile located in {0} to find a call to db2profile", new Object[]{profileFile.getAbsolutePath()});
	  				File db2profileFile = null;
	  				BufferedReader reader = null;
	  				String foundPath = null;
					try {
						reader = new BufferedReader(new FileReader(profileFile));
						String line = reader.readLine();
		  				while(line != null){	  					
		  					// For the line ". /opt/sqllib/db2profile", group 1 is "
		  					// /opt/sqllib/db2profile", which is trimmed to the path.
		  					if (line.matches(".*\\.\\w*(\\W.*db2profile).*")){
		  						Pattern pattern = Pattern.compile(".*\\.\\w*(\\W.*db2profile).*");
		  						Matcher matcher = pattern.matcher(line);
		  						if (matcher.matches()){
		  							foundPath = matcher.group(1).trim();
		  							break;
		  						}
		  					}
		  					line = reader.readLine();
		  				}	  					  				
	  				} catch (Throwable e) {
	  					// A parse failure writes a note into the script and continues without the
	  					// db2profile call.
	  					fW.write("# Server Manager caught an exception while parsing the users .profile looking for \n");
	  					fW.write("# calls to db2profile;  if db2profile is setup in the .profile script it may need\n");
	  					fW.write("# to be added to the startExtras.sh manually\n");
	  					logger.log(Level.WARNING, "Caught an exception while parsing the users .profile looking for calls to db2profile;  if db2profile is setup in the .profile script it may need to be added to the startExtras.sh manually", e);
	  				} finally{
	  					if (reader != null){
	  						try {
								reader.close();
							} catch (Throwable e) {
								
							}
	  					}
	  				}
	  				
	  				
	  				if (foundPath != null){
	  					logger.log(Level.FINER,"Detected a call to the db2profile script {0}", new Object[]{foundPath});
	  					db2profileFile = new File(foundPath);  					
		  				// The call is only copied into the script when the detected file exists.
		  				if (db2profileFile.exists()){  					  					  				
		  					fW.write("# A call to the db2profile script was detected.  The script will be included\n");
		  					String db2profileStr = new StringBuffer()
		  							.append("if [ -f ").append(db2profileFile.getAbsolutePath()).append(" ]; then\n")
		  							.toString();
		  					fW.write(db2profileStr);	  				
		  					db2profileStr = new StringBuffer()
		  							.append(" . ").append(db2profileFile.getAbsolutePath()).append("\n")
		  							.toString();
		  					fW.write(db2profileStr);	  				
		  					fW.write("fi\n");
		  				}else{
		  					logger.log(Level.FINER,"The detected call to db2profile was to a script {0} that does not appear to exist.  It will be ignored.", new Object[]{db2profileFile.getAbsolutePath()});
		  				}
	  				}
	  			}
  				
  				// The environment comes from SharedScripts/enterpriseone.sh if present, otherwise
  				// from ~/.oneworld; with neither, a comment is written and a warning logged.
  				if (enterpriseOneScript.exists()){
  					String cdScripts = new StringBuffer().append("cd ").append(scriptsDir.getAbsolutePath()).append("\n").toString();
  					fW.write(cdScripts);
  					String sourceParams = new StringBuffer().append(". ").append(enterpriseOneScript.getAbsolutePath()).append("\n").toString();
  					fW.write(sourceParams);	
  					
	  			}else if (oneworldFile.exists()){
  					String cdScripts = new StringBuffer().append("cd ").append(oneworldFile.getParentFile().getAbsolutePath()).append("\n").toString();
  					fW.write(cdScripts);
  					String sourceParams = new StringBuffer().append(". ").append(oneworldFile.getAbsolutePath()).append("\n").toString();
  					fW.write(sourceParams);	  				
	  			}else{  			
	  				fW.write("# Could not find the SharedScripts/enterpriseone.sh or ~/.oneworld\n");
	  				fW.write("# Including these scripts [startEntServer.sh and stopEntServer.sh] may be necessary in order to setup the \n");
	  				fW.write("# environment properly for the enterprise server \n");
	  				logger.log(Level.WARNING, "Unable to find the location of the enterpriseone.sh script in {0} (8.11SP1 or later) or the .oneworld file in {1};  " +
	  						"the start and stop scripts may not set the enterprise server environment property", new Object[]{enterpriseOneScript.getAbsolutePath(), oneworldFile.getAbsolutePath()});
	  			}
  				
  				// The script then changes into system/bin32, sources RunOneWorld.sh and returns to
  				// SharedScripts.
  				String cdBin32 = new StringBuffer().append("cd ").append(installPath).append(File.separator).append("system").append(File.separator).append("bin32").append("\n").toString();
  				fW.write(cdBin32);
  				String runOneWorld = new StringBuffer().append(". ./RunOneWorld.sh\n").toString();
  				fW.write(runOneWorld);
  				String cdScripts = new StringBuffer().append("cd ").append(scriptsDir.getAbsolutePath()).append("\n").toString();
  				fW.write(cdScripts);
  				  				
  				fW.flush();
  				fW.close();
  				logger.log(Level.FINE, "Successfully created and saved the script used to start the enterprise server as {0}", new Object[]{startScript.getAbsolutePath()});
	  		}catch(Throwable e){
	  			String message = MessageFormat.format("Unable to create the start script {0} in location {1};  verify the operating system user {2} has appropriate permisisons to create this file}", startScript.getName(), scriptsDir.getAbsolutePath(), System.getProperty("user.name"));
	  			logger.log(Level.WARNING, message);
	  			throw new SCFException(30005L, message, e);
	  		}
  		}
  		
  		// The stop script is built the same way, with stopExtras.sh and EndOneWorld.sh and without
  		// the db2profile search.
  		File stopScript = new File(scriptsDir, "stopEntServer.sh");
  		if (! stopScript.exists()){
  			logger.log(Level.FINE, "The script {0} used to stop the enterprise server does not exist in location {1}, it will be created", new Object[]{stopScript.getName(), scriptsDir.getAbsolutePath()});
  			try{
  				stopScript.createNewFile();
	  			FileWriter fW = new FileWriter(stopScript);
	  			fW.write("#!/bin/ksh\n");
	  			fW.write("# Do not modify these scripts [startEntServer.sh and stopEntServer.sh] directly,\n");
	  			fW.write("# they are dynamically created each time the server is started using server manager.\n");
	  			fW.write("# \n");
	  			File stopExtrasFile = new File(scriptsDir, "stopExtras.sh");
	  			fW.write("# If you wish to include additional scripts or settings create a file named 'stopExtras.sh'\n");
	  			fW.write("# and place it in this directory.\n");
	  			String startExtras = new StringBuffer()
	  				.append("if [ -f ").append(stopExtrasFile.getAbsolutePath()).append(" ]; then\n")
	  				.toString();
	  			fW.write(startExtras);
	  			startExtras = new StringBuffer()
	  				.append("    . ").append(stopExtrasFile.getAbsolutePath()).append("\n")
  					.toString();	  				
	  			fW.write(startExtras);
	  			fW.write("fi\n");
	  			   				
  				if (enterpriseOneScript.exists()){
  					String cdScripts = new StringBuffer().append("cd ").append(scriptsDir.getAbsolutePath()).append("\n").toString();
  					fW.write(cdScripts);
  					String sourceParams = new StringBuffer().append(". ").append(enterpriseOneScript.getAbsolutePath()).append("\n").toString();
  					fW.write(sourceParams);	  					
	  			}else if (oneworldFile.exists()){
  					String cdScripts = new StringBuffer().append("cd ").append(oneworldFile.getParentFile().getAbsolutePath()).append("\n").toString();
  					fW.write(cdScripts);
  					String sourceParams = new StringBuffer().append(". ").append(oneworldFile.getAbsolutePath()).append("\n").toString();
  					fW.write(sourceParams);	
	  			}else{  			
	  				fW.write("# Could not find the SharedScripts/enterpriseone.sh or ~/.oneworld\n");
	  				fW.write("# Including these scripts [startEntServer.sh and stopEntServer.sh] may be necessary in order to setup the \n");
	  				fW.write("# environment properly for the enterprise server \n");
	  				logger.log(Level.WARNING, "Unable to find the location of the enterpriseone.sh script in {0} (8.11SP1 or later) or the .oneworld file in {1};  " +
	  						"the start and stop scripts may not set the enterprise server environment property", new Object[]{enterpriseOneScript.getAbsolutePath(), oneworldFile.getAbsolutePath()});
	  			}
  				String cdBin32 = new StringBuffer().append("cd ").append(installPath).append(File.separator).append("system").append(File.separator).append("bin32").append("\n").toString();
  				fW.write(cdBin32);
  				String endOneWorld = new StringBuffer().append(". ./EndOneWorld.sh\n").toString();
  				fW.write(endOneWorld);
  				String cdScripts = new StringBuffer().append("cd ").append(scriptsDir.getAbsolutePath()).append("\n").toString();
  				fW.write(cdScripts);
  				  				
  				fW.flush();
  				fW.close();
  				logger.log(Level.FINE, "Successfully created and saved the script used to stop the enterprise server as {0}", new Object[]{stopScript.getAbsolutePath()});
	  		}catch(Throwable e){
	  			String message = MessageFormat.format("Unable to create the start script {0} in location {1};  verify the operating system user {2} has appropriate permisisons to create this file}", startScript.getName(), scriptsDir.getAbsolutePath(), System.getProperty("user.name"));
	  			logger.log(Level.WARNING, message);
	  			throw new SCFException(30005L, message, e);
	  		}
  		}
  		
  		
  		// Both scripts get 0750 on every call, including scripts that already existed.
  		chmodUnix(startScript.getAbsolutePath(), "0750");
  		chmodUnix(stopScript.getAbsolutePath(), "0750");
  		
  	}
  	  	
  	private void configureFile( String fileName, String lookFor, String replaceWith) throws Exception
  	{
  		// Copies the file line by line into "temp" in the same folder, changes the value after the
  		// first "=" on each line that starts with lookFor, and then replaces the original.
  		File file =  new File (fileName); 
  		File file2 = new File (file.getParent(),"temp");
  		if (!file.exists())
  		{
  			// A missing file is only logged; installUnix carries on without the change.
  			logger.warning("File '"+file.getAbsolutePath() + "' does not exist "+" for instance '"+instanceName+"'");
  			return;
  		}
  		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
  		BufferedWriter out = new BufferedWriter(new FileWriter(file2));
  		String str="";
  		while ((str = in.readLine()) != null) 
  		{
  			if (str.startsWith(lookFor))
  			{
  				int equalsAt = str.indexOf("=");
  				if (equalsAt != -1)
  				{
  					// "EVRHOME=/old/path" with replaceWith "/u01/es1" becomes "EVRHOME=/u01/es1";
  					// a matching line without "=" is copied unchanged.
  					String updated = new StringBuffer(str.substring(0, equalsAt + 1)).append(replaceWith).toString();
  					// Every line is written with "\n", so the rewritten file has UNIX line
  					// endings.
  					out.write(new StringBuffer(updated).append("\n").toString());
  				}
	  			else
	  				out.write(new StringBuffer(str).append("\n").toString());

  			}
  			else
  				out.write(new StringBuffer(str).append("\n").toString());
  		}
  		out.close();
  		in.close();

  		// The original is deleted before the rename because renameTo may fail when the target
  		// exists.
  		file.delete();
  		file2.renameTo(file);
  	}

  	// //////////////////////////////////////////////////////////////////////
  	// members for iseries only
  	  
	private boolean rollbackChangeIseries(String[] cmdsRollback,
			String[] cmdsExtract, String[] cmdsMove, String mgmtLib,
			int rollbackType, String messageID) {
		/*
		 * Rolls back an iSeries change. 'rollbackType' is the commit point
		 * that was reached and 'messageID' the message id of the failure;
		 * the command arrays are run to undo the change.
		 */

		boolean rollbackCompleted = false;
		// Undoes a failed iSeries change according to the commit point reached; returns true only
		// when every command of the chosen case ran.
		OS400Utils os400Utils = new OS400Utils("localhost");
		String hostName = "localhost";
		String user = "*CURRENT";
		String password = "*CURRENT";
		long waitPeriod = 0L;
		// The first two entries of cmdsExtract are the printqueue move and its ownership change,
		// which only run when the printqueue exists in _ifs or in the install path.
		String printQueueFilePath1 = cmdsExtract[0]; // run only if the printqueue
														// file exists in the
														// temp _ifs directory
		String printQueueFilePath2 = cmdsExtract[1]; // run only if the printqueue
														// file exists in the
														// installPath directory
		
		ProcessIseriesCommands runCommand = new ProcessIseriesCommands(new String[]{hostName,user,password},null,null,waitPeriod);
		try {
			String cmd;
			// rollbackType is the rProgress value from changeComponentIseries.
			switch (rollbackType) {
				
				// At commit point 1 only extraction had been attempted, so nothing was changed on
				// the system.
				case 1: {
					logger.log(Level.INFO, "No rollback, extract component failed. Commit point is: " + rollbackType);
					rollbackCompleted = true;
					break;
				}
				case 2: {
					/*
					 * System library delete failure.
					 */
					logger.log(Level.INFO, "System library delete failure. Attempting to rollback. Commit point is: " + rollbackType);
					// The library-only restore runs only when the failure message equals the id
					// "CPF2161"; any other message skips it and logs that the library was probably
					// locked.
					if ("CPF2161".equalsIgnoreCase(messageID)) {
						for (int i = 0; i < cmdsMove.length; i++) {
						 	cmd = cmdsMove[i];
						 	runCommand.setCommandString(cmd);
						 	runCommand.spawnChildProcess();
						}
					} else {
						logger.info("Delete failed with code '" + messageID + "'.  Usual cause is the library is locked.");
					}

					// The printqueue, jdelog and INI moves are run back in every case, subject to
					// the printqueue conditions above.
					for (int i = 0; i < cmdsExtract.length; i++) {
						cmd = cmdsExtract[i];
						if (!(cmdsExtract[i].equals(printQueueFilePath1)) || (os400Utils.objectExists(new StringBuffer(tempDir.getAbsolutePath()).append(File.separatorChar).append("_ifs")
																											  .append(File.separatorChar).append("printqueue").toString()))) {
							if (!(cmdsExtract[i].equals(printQueueFilePath2)) || (os400Utils.objectExists(new StringBuffer().append(installPath).append(File.separatorChar).append("printqueue").toString()))) {
								runCommand.setCommandString(cmd);
								runCommand.spawnChildProcess();
							}
						}
					}
					rollbackCompleted = true;
					break;
				}
				case 3:
				case 4: 
				// Points 3 to 5 mean the library was deleted but the new one was not restored, so
				// the old library is restored and the moved files put back.
				case 5: {
					/*
					 * System library move failure.
					 */
					logger.log(Level.INFO, "System library move failure. Attempting to rollback. Commit point is: " + rollbackType);
					for (int i = 0; i < cmdsMove.length; i++) {
						cmd = cmdsMove[i];
						runCommand.setCommandString(cmd);
						runCommand.spawnChildProcess();
					}
					for (int i = 0; i < cmdsExtract.length; i++) {
						cmd = cmdsExtract[i];
						if (!(cmdsExtract[i].equals(printQueueFilePath1)) || (os400Utils.objectExists(new StringBuffer(tempDir.getAbsolutePath()).append(File.separatorChar).append("_ifs")
																											  .append(File.separatorChar).append("printqueue").toString()))) {
							if (!(cmdsExtract[i].equals(printQueueFilePath2)) || (os400Utils.objectExists(new StringBuffer().append(installPath).append(File.separatorChar).append("printqueue").toString()))) {
								runCommand.setCommandString(cmd);
								runCommand.spawnChildProcess();
							}
						}
					}
					rollbackCompleted = true;
					break;
				}
				// Commit points 6 to 17 remove the install path and the system library before
				// running the full set of rollback commands.
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14: 
				case 15:
				case 16:
				case 17: {
					/*
					 * Failed during a modification on the IFS tree
					 */
					logger.log(Level.INFO, "IFS change failure. Attempting to rollback. Commit point is: " + rollbackType);
					// From point 6 on, the install folder and library may be partly replaced, so
					// both are deleted before the full rollback restores them.
					if (os400Utils.objectExists(installPath)) {
						os400Utils.deleteIFSDir(installPath);
					}
					if (os400Utils.objectExists("/QSYS.LIB/" + iSsysLib + ".LIB")) {
						runCommand.setCommandString(getDltLibCmd(iSsysLib));
						runCommand.spawnChildProcess();
					}
					for (int i = 0; i < cmdsRollback.length; i++) {
						cmd = cmdsRollback[i];
						runCommand.setCommandString(cmd);
						runCommand.spawnChildProcess();
					}
					rollbackCompleted = true;
					break;
				} 
				// An unrecognised commit point runs only the full rollback commands, without
				// removing the install path and the system library first.
				default: {
					/*
					 * Undetermined commit point
					 */
					logger.log(Level.INFO, "Commit point unclear.  Attempting a full rollback. Commit point is: " + rollbackType);
					// Any other point, including one past the last step, runs the full rollback
					// without deleting first.
					for (int i = 0; i < cmdsRollback.length; i++) {
						cmd = cmdsRollback[i];
						runCommand.setCommandString(cmd);
						runCommand.spawnChildProcess();
					}
					rollbackCompleted = true;
				}
			}
		} catch (Exception e) { 
			// An exception returns false, since rollbackCompleted is only set after a case has run
			// all of its commands.
			logger.log(Level.WARNING, "Rollback exception thrown: " + e.getMessage());
			return rollbackCompleted; 
		} finally {
			// Both helpers are released on every exit.
			if (runCommand != null) {
				runCommand.cleanUp();
			}
			if (os400Utils != null) {
				os400Utils.cleanUp();
			}
		}
		return rollbackCompleted;
	}

    /*
     * This method should only be called on a Windows system.
     */
    private String getDevStudioDir()
    {
    	// Exports a registry key with REGEDIT /E into VisualStudio.reg under scfTargetDir and
    	// reads the "ProductDir" value from that export.
    	String retValue = null;
    	File regFile = null;
    	String registryValue = null;
    	String platform = E1Agent.getAgent().getPlatform();
    	if (platform.equals("windows")) 
    	{
    		String[] s1 = { "REGEDIT.EXE" , "/E", new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString(), "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VC"};
    		E1AgentUtils.CommandLineReader.getInstance(s1);
    		try {
    			// REGEDIT exports are written in UTF-16, so the file is read with that charset.
    			InputStreamReader isr = new InputStreamReader(new FileInputStream(new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString()),"UTF-16");
    			BufferedReader br = new BufferedReader(isr);
    			String readLn = "";
    			while ((readLn = br.readLine()) != null) 
    			{ 
    				if (readLn.startsWith("\"ProductDir")) 
    				{
    					// The value is the text after the first "="; a value that itself contains
    					// "=" is cut at that point.
    					registryValue = readLn.split("=")[1];
    					break;
    				}
    			}
    			if (registryValue != null) 
    			{
    				retValue = registryValue;
    			}
    			br.close();
    		} catch (FileNotFoundException fnfe)
    		{
    			
    		} catch (IOException ioe) 
    		{
    			
    		}
    	}
		// The export file is deleted after reading whether or not a value was found.
		regFile = new File(new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString());
		if (regFile.exists()) 
		{
			regFile.delete();
		}
		// Quotes are removed and every run of two or more backslashes becomes one, so the exported
		// "C:\\Tools\\VC\\" becomes C:\Tools\VC\.
		retValue = retValue.replaceAll("\"", "");
		retValue = retValue.replaceAll("\\\\\\\\+", "\\\\");
		return retValue;
    }
    
    /*
     * This method should only be called on a Windows system.
     */
    private String getDevStudioSetupDir()
    {
    	// Same process as getDevStudioDir, using a different key and the "VS7CommonDir" value.
    	String retValue = null;
    	File regFile = null;
    	String registryValue = null;
    	String platform = E1Agent.getAgent().getPlatform();
    	if (platform.equals("windows")) 
    	{
    		String[] s1 = { "REGEDIT.EXE" , "/E", new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString(), "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VS"};
    		E1AgentUtils.CommandLineReader.getInstance(s1);
    		try 
    		{    			
    			InputStreamReader isr = new InputStreamReader(new FileInputStream(new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString()),"UTF-16");
    			BufferedReader br = new BufferedReader(isr);
    			String readLn = "";
    			while ((readLn = br.readLine()) != null) 
    			{ 
    				if (readLn.startsWith("\"VS7CommonDir")) 
    				{
    					registryValue = readLn.split("=")[1];
    					break;
    				}
    			}
    			if (registryValue != null) 
    			{
    				retValue = registryValue;
    			}
    			br.close();
    		} 
    		catch (FileNotFoundException fnfe)
    		{   			
    		} 
    		catch (IOException ioe) 
    		{   			
    		}
    	}
		regFile = new File(new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString());
		if (regFile.exists()) 
		{
			regFile.delete();
		}
		// The same cleanup as getDevStudioDir: quotes removed and doubled backslashes reduced to
		// one.
		retValue = retValue.replaceAll("\"", "");
		retValue = retValue.replaceAll("\\\\\\\\+", "\\\\");
    	return retValue;
    }
        
  
  	File getScfTargetDirectory()
  	{
  		// Package-level access to the target's agent folder, inherited from ManagedTarget.
  		return scfTargetDir;
  	}
  	
  	private void checkUnixScripts() throws SCFException  	
  	{
  		// Deletes both scripts and rebuilds them, so every start and stop runs scripts that
  		// reflect the current environment files.
  		logger.log(Level.FINE, "Attempting to remove the start and stop scripts so they may be recreated");
  		File scriptsDir = new File(installPath, "SharedScripts");
  		if ( scriptsDir.isDirectory()){
  			File startScript = new File(scriptsDir, "startEntServer.sh");
  			if(startScript.exists()){
  				startScript.delete();
  			}
  			File stopScript = new File (scriptsDir, "stopEntServer.sh"); 
  			if ( stopScript.exists()){
  				stopScript.delete();
  			}
  		}  		
  		// Recreates whichever scripts are missing, which after the deletions above is both of
  		// them.
  		createUnixEntServerScripts();  		
  	}


  
  /**
   * Runs external commands. Each instance holds the result of one run.
   *
   * Executes a command line string and returns the StdOut and StdErr to a
   * StringBuffer.
   * 
   */
  public static class CommandLineExec {

    /**
     * lines is never filled; output goes into sb and errorBuffer.
     */
    ArrayList     lines        = new ArrayList();
    StringBuffer  sb           = new StringBuffer();
    StringBuffer  errorBuffer  = new StringBuffer();
    String[]      command      = null;
    /**
     * -2 means no process has finished yet. It stays -2 when the launch fails or the wait is
     * interrupted, because run returns -1 in those cases without storing it.
     */
    int           exitCode     = -2;

    private CommandLineExec() {
    }

    /**
     * The return value of run is discarded; callers read getExitCode and the buffers instead.
     */
    public static CommandLineExec getInstance(String[] command) throws Exception {
      CommandLineExec cle = new CommandLineExec();
      cle.run(command);
      return cle;
    }

    public static CommandLineExec getInstance(String[] command, String workingDir)
        throws Exception {
      CommandLineExec cle = new CommandLineExec();
      cle.run(command, workingDir);
      return cle;
    }

    public int run(String[] command) throws Exception {
      this.command = command;
      Process process;
      try {
        // exec with an array runs the program directly, without a shell, so no shell syntax in the
        // arguments is interpreted.
        process = Runtime.getRuntime().exec(command);
      }
      catch (IOException e) {
        return -1;
      }

      // Both readers get the process's standard input so either can answer a prompt.
      StreamHandler stdOut = new StreamHandler("stdout", process.getInputStream(), process
          .getOutputStream());
      StreamHandler stdErr = new StreamHandler("stderr", process.getErrorStream(), process
          .getOutputStream());
      stdOut.start();
      stdErr.start();

      try {
        // The readers are joined after the process ends, so the buffers hold all output before
        // they are read.
        exitCode = process.waitFor();
        stdOut.getThread().join();
        stdErr.getThread().join();
      }
      catch (InterruptedException e) {
        return -1;
      }
      sb = stdOut.getBuffer();
      errorBuffer = stdErr.getBuffer();

      // When either stream showed a "?", the run counts as having asked for input and throws with
      // stdout, even though the process has already finished.
      if (stdOut.processRequiredInput || stdErr.processRequiredInput) {
        throw new Exception("The command could not complete without input. \n" + sb.toString());
      }
      else {
        return exitCode;
      }
    }

    public int run(String[] command, String workingDir) throws Exception {
      this.command = command;
      Process process;
      try {
        File file = new File(workingDir);
        // The same as run(String[]) except that the process starts in workingDir.
        process = Runtime.getRuntime().exec(command, null, file);
      }
      catch (IOException e) {
        return -1;
      }

      StreamHandler stdOut = new StreamHandler("stdout", process.getInputStream(), process
          .getOutputStream());
      StreamHandler stdErr = new StreamHandler("stderr", process.getErrorStream(), process
          .getOutputStream());
      stdOut.start();
      stdErr.start();

      try {
        exitCode = process.waitFor();
        stdOut.getThread().join();
        stdErr.getThread().join();
      }
      catch (InterruptedException e) {
        return -1;
      }

      sb = stdOut.getBuffer();
      errorBuffer = stdErr.getBuffer();

      if (stdOut.processRequiredInput || stdErr.processRequiredInput) {
        throw new Exception("The command could not complete without input. \n" + sb.toString());
      }
      else {
        return exitCode;
      }
    }

    public String getStdout() {
      return sb.toString();
    }

    public String getStderr() {
      return errorBuffer.toString();
    }

    public String[] getStdoutAsArray() {
      // Split on "\n" only, so Windows output keeps a trailing "\r" on each line; callers search
      // with indexOf, which still matches.
      return sb.toString().split("\n");
    }

    public String[] getStderrAsArray() {
      // Same split for stderr.
      return errorBuffer.toString().split("\n");
    }

    public int getExitCode() {
      return exitCode;
    }

    /**
     * Drains one process stream on its own thread so the process cannot block on a full pipe.
     */
    private class StreamHandler implements Runnable {
      String       name;
      InputStream  is;
      OutputStream os;
      Thread       thread;
      StringBuffer buffer               = new StringBuffer();
      boolean      processRequiredInput = false;

      public StreamHandler(String name, InputStream is) {
        this.name = name;
        this.is = is;
      }

      public StreamHandler(String name, InputStream is, OutputStream os) {
        this.name = name;
        this.is = is;
        this.os = os;
      }

      public void start() {
        thread = new Thread(this);
        // Daemon threads do not keep the JVM alive if a process never closes its streams.
        thread.setDaemon(true);
        thread.setName("ProcessStreamReader-" + name);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
      }

      public StringBuffer getBuffer() {
        return buffer;
      }

      public Thread getThread() {
        return thread;
      }

      /**
       * Reads 512-character chunks until end of stream, logging and buffering each chunk; both
       * input and output are closed at the end.
       */
      public void run() {
        try {
          // Output is decoded with the platform default charset.
          InputStreamReader isr = new InputStreamReader(is);
          OutputStreamWriter osw = new OutputStreamWriter(os);
          int bytesRead;
          char[] buffer = new char[512];
          for (;;) {
            if ((bytesRead = isr.read(buffer)) == -1) {
              is.close();
              os.close();
              break;
            }
            String s = new String(buffer, 0, bytesRead);
            logger.log(Level.FINER, name + ": " +  s );

            // checks for "?" and then sends a newline to continue if input is required.
            if (s.indexOf("?") != -1) {
              osw.write("\n");
              osw.flush();
              processRequiredInput = true;
            }
            // The chunk is appended after the prompt check, so the buffer keeps all output,
            // prompts included.
            this.buffer.append(buffer, 0, bytesRead);
          }
        }
        catch (Exception e) {
        }
      }
    }

  }

}
