/*
 * Manages one named instance of a target type as a JMX MBean, and subclasses add start, stop,
 * install and uninstall. The constructor checks the type, creates a per-instance directory under
 * the agent's targets directory, and loads or creates that directory's scf-history.xml, which is
 * kept in memory and rewritten whole by saveHistoryDocument. Registration drives most of the rest:
 * preRegister stores the MBeanServer and name, and postRegister builds the metric MBeans that the
 * commons-modeler Registry lists for the target type. performDefaultConfig then applies each
 * config metric's configureOnInstall rules, with ${...} macros expanded. preDeregister unregisters
 * the instance's other MBeans, and postDeregister saves the history and clears the server
 * reference, so server-backed methods only work between those two points. Separately, key/value
 * pairs persist in an <instanceName>.properties file in the same directory.
 */
package com.brivoza.mgmt.targets;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.Descriptor;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.Registry;

/**
 * Inherits notification broadcasting from NotificationBroadcasterSupport and implements
 * MBeanRegistration so that the JMX server passes in its own reference and this object's name.
 * Concrete subclasses must supply start, stop, install and uninstall. Every method that touches
 * mBeanServer assumes registration has already happened.
 */
public abstract class ManagedTarget
        extends NotificationBroadcasterSupport
        implements MBeanRegistration {

    /**
     * Enumeration that identifies that the state of the managed instance
     * cannot be determined.
     */
    public static final int STATE_UNKNOWN = -1;
    /**
     * Enumeration that identifies that the state of the managed instance
     * is starting
     */
    public static final int STATE_STARTING = 0;
    /**
     * Enumeration that identifies that the state of the managed instance
     * is running
     */
    public static final int STATE_RUNNING = 1;
    /**
     * Enumeration that identifies that the state of the managed instance
     * is stopping
     */
    public static final int STATE_STOPPING = 2;
    /**
     * Enumeration that identifies that the state of the managed instance
     * is stopped
     */
    public static final int STATE_STOPPED = 3;
    /**
     * Enumeration that identifies that the state of the managed instance
     * is failed.
     */
    public static final int STATE_FAILED = 4;
    private final static Logger logger =
            Logger.getLogger(ManagedTarget.class.getName());
    protected String targetType = null;
    protected String instanceName = null;
    protected String installPath = null;
    /**
     * Starts at STATE_UNKNOWN and nothing in this class changes it; getState only reports whatever
     * a subclass has assigned.
     */
    protected int state = ManagedTarget.STATE_UNKNOWN;
    /**
     * Expanded for ${configDir} in substituteMacros and listed by getConfigFileContents; set
     * through setConfigDir.
     */
    protected String configDir = "";
    protected String description = "";
    /**
     * Both are assigned in preRegister and reset to null in postDeregister. The query-based
     * methods (performDefaultConfig, getDiagnosticReport, getMetricObjectName) need them to be
     * non-null.
     */
    protected ObjectName objectName = null;
    protected MBeanServer mBeanServer = null;
    /**
     * scfTargetDir is <targets directory>/<instanceName>, and the history file and persisted
     * properties file both live inside it. scfHistoryDocument is the in-memory copy that
     * saveHistoryDocument writes back over scfHistoryFile.
     */
    protected File scfTargetDir = null;
    protected File scfHistoryFile = null;
    protected XMLDocument scfHistoryDocument = null;
    public final static String DEPLOYMENT_NOTIFICATION =
            "com.brivoza.mgmt.instance.deploy";
    public final static String FINAL_DEPLOYMENT_MESSAGE =
            "DEPLOYMENT FINISHED";
    /**
     * When this stays null, getRegistry falls back to the server-wide registry.
     */
    protected Registry theRegistry = null;
    /**
     * Set to true only by the constructor, and only for a 64-bit JVM on the solaris, hpia64 or
     * hpux platforms.
     */
    protected boolean using64BitJVMFlags = false;
    // jdelog management support
    protected String targetLogDir = null;
    /**
     * Only read through getLogCount; nothing in this class assigns it.
     */
    protected int logCount = 0;
    protected ArrayList logDirs = new ArrayList();

    /**
     * Builds the on-disk state for the instance before any JMX registration, so mBeanServer is
     * still null for the whole constructor. A null instanceName is accepted, but it leaves no
     * target directory and no history document.
     */
    protected ManagedTarget(String targetType, String instanceName)
            throws Exception {

        // Rejects a null or empty type before any field is set, so a failed construction leaves no
        // partial state behind.
        if ((null == targetType) || (0 == targetType.length())) {

            String msg = "An invalid target type '" +
                    ((null != targetType) ? targetType : "null") +
                    "' was supplied when attempting to construct the instance '" +
                    ((null != instanceName) ? instanceName : "null") +
                    ", the instance cannot be created.";

            logger.log(Level.WARNING, msg);
            throw new IllegalArgumentException(msg);
        }

        // The sun.arch.data.model system property reports "64" on a 64-bit JVM; on a 32-bit JVM
        // the flag stays false.
        if ("64".equals(System.getProperty("sun.arch.data.model"))) {

            // 64 bit JVM on a platform that needs the 64 bit JVM flags

            String platform = E1Agent.getAgent().getPlatform();

            if ("solaris".equals(platform) ||
                    "hpia64".equals(platform) ||
                    "hpux".equals(platform)) {
                using64BitJVMFlags = true;
            }
        }

        // Any exception from here on is logged with the instance and type, then rethrown unchanged
        // to the creator.
        try {
            logger.log(Level.FINER, "Instantiating the ManagedTarget base " +
                    "implementation for instance ' " + instanceName + "' of " +
                    "target type '" + targetType + "'.");

            this.instanceName = instanceName;
            this.targetType = targetType;

            // Field initializers have already left installPath null at this point, so the default
            // is built from the targets directory. For example, targets directory /agent/targets
            // and instance ent1 give /agent/targets/ent1. setInstallPath can replace it later.
            if (null == this.installPath) {
                this.installPath =
                        E1Agent.getAgent().getTargetsDirectory().getAbsolutePath() +
                        File.separatorChar + instanceName;
            }

            // The mkdirs result is ignored here because the existence and directory checks that
            // follow cover both a new and an already existing directory.
            if (null != instanceName) {
                File targetsDir = E1Agent.getAgent().getTargetsDirectory();

                if (null != targetsDir) {
                    this.scfTargetDir = new File(targetsDir, instanceName);
                    this.scfTargetDir.mkdirs();
                }
            }

            // Returning early leaves scfHistoryFile, scfHistoryDocument and targetLogDir null.
            // Afterwards saveHistoryDocument only logs, and recordHistoricalEvent throws
            // IllegalStateException.
            if ((null == this.scfTargetDir) || (!this.scfTargetDir.exists())
                    || (!this.scfTargetDir.isDirectory())) {
                return;
            }

            this.scfHistoryFile =
                    new File(scfTargetDir, "scf-history.xml");

            // An existing archive is parsed so that earlier events survive a restart of the agent.
            if (this.scfHistoryFile.exists()) {

                logger.log(Level.FINER,
                        "Parsing the scf history archive for the instance ' " +
                        instanceName + "' of target type '" + targetType +
                        "' using path '" + scfHistoryFile.getAbsolutePath() +
                        ".");

                try {
                    DOMParser parser = new DOMParser();
                    // The file is parsed by URL with the Oracle DOM parser, and getDocument
                    // returns the resulting tree.
                    parser.parse(scfHistoryFile.toURL());

                    this.scfHistoryDocument = parser.getDocument();
                } catch (Throwable t) {
                    logger.log(Level.WARNING,
                            "Unable to parse the history archive for the " +
                            "instance ' " + instanceName + "' of target type '" +
                            targetType + "' using path '" +
                            scfHistoryFile.getAbsolutePath() + ".  Any " +
                            "previous history will be lost.", t);
                }
            }

            // A new archive gets an scf-history root element that carries the instance name and
            // target type. It is written to disk at once, so the file exists from the first
            // construction onward.
            if (null == this.scfHistoryDocument) {

                logger.log(Level.FINER,
                        "Creating the scf history archive for the instance ' " +
                        instanceName + "' of target type '" + targetType +
                        "' using path '" + scfHistoryFile.getAbsolutePath() +
                        ".");

                this.scfHistoryDocument = new XMLDocument();

                XMLElement elem =
                        (XMLElement) scfHistoryDocument.appendChild(scfHistoryDocument.createElement("scf-history"));

                elem.setAttribute("instanceName", instanceName);
                elem.setAttribute("targetType", targetType);

                // The description attribute is written only here, when the document is created, so
                // later setDescription calls never reach the archive.
                if (this.description != null) {
                    elem.setAttribute("description", this.description);
                }

                saveHistoryDocument();
            }

            // Prepare the target log directory
            this.targetLogDir =
                    this.scfTargetDir.getAbsolutePath() + File.separatorChar +
                    "logs";
            // The contains check keeps logDirs free of duplicates; setLogDirs applies the same
            // check to the entries it adds.
            if (!this.logDirs.contains(this.targetLogDir)) {
                this.logDirs.add(this.targetLogDir);
            }
        } catch (Exception e) {
            // The message names both the instance and the type before the exception is rethrown,
            // so the warning in the log identifies which construction failed.
            logger.log(Level.WARNING, MessageFormat.format(
                    "Caught an unexpected exception while created the MBean " +
                    "for the managed instance {0} of type {1}", instanceName,
                    targetType), e);
            throw e;
        }
    }

    /**
     * Returns a registry assigned by a subclass if there is one, otherwise the registry owned by
     * the agent's Server.
     */
    public final Registry getRegistry() {
        return (null != this.theRegistry) ? this.theRegistry :
               Server.getServer().getRegistry();
    }

    /**
     * Requests the managed target start up using a provided arguments string.
     *
     * @param arguments State required to start the target.
     */
    public abstract void start(String arguments) throws Exception;

    /**
     * Requests the managed target stop using a provided arguments string.
     *
     * @param arguments State required to stop the target.
     */
    public abstract void stop(String arguments) throws Exception;

    /**
     * Performs the default configuration of the configuration metrics of
     * this instance, optionally relative to a provided source instance.
     */
    public void performDefaultConfig(String sourceInstance) {

        // Verify that the instance MBean is initialized
        //
        if ((null == this.instanceName) || (null == this.mBeanServer)) {
            // Does nothing before preRegister has supplied the server, or when the instance has no
            // name.
            return;
        }

        // The event is recorded and saved before any configuration work. Every failure is
        // swallowed (for example the IllegalStateException thrown when no history document
        // exists), so a missing archive never blocks default configuration.
        try {
            XMLElement elem = this.recordHistoricalEvent("performDefaultConfig");
            if ((null != elem) && (null != sourceInstance)) {
                elem.setAttribute("srcInstance", sourceInstance);
            }

            saveHistoryDocument();
        } catch (Throwable t) {
        }

        logger.log(Level.INFO, "Initiating the default configuration of " +
                "the instance '" + this.instanceName + "' of target type '" +
                targetType + "'.");

        try
        {
            // Find all of the configuration metrics for this managed instance
            // and perform the default configuration;  failures are logged
            for (ObjectName objName : this.mBeanServer.queryNames(ObjectName.getInstance("jde:metricType=config,instanceName=" + instanceName + ",*"), null))
            {
                ModelMBeanInfo mbeanInfo = null;

                try {
                    // A metric whose info is not a ModelMBeanInfo fails this cast and is skipped,
                    // along with any metric whose info cannot be read.
                    mbeanInfo = (ModelMBeanInfo) this.mBeanServer.getMBeanInfo(objName);
                } catch (Throwable t) {
                    continue;
                }

                if (null == mbeanInfo) {
                    continue;
                }

                // First check to attempt to perform the default for the mbean
                if (null !=
                        mbeanInfo.getOperation("performDefaultConfig")) {
                    // Default configure the instance of the metric
                    try {
                        logger.log(Level.FINER,
                                "Performing default configuration on object " +
                                "'" + objName.toString() + "' for instance '" +
                                this.instanceName + "'.  The corresponding " +
                                "object will not be default configured.");

                        this.mBeanServer.invoke(objName,
                                "performDefaultConfig",
                                new Object[] { sourceInstance },
                                new String[] { String.class.getName() });
                    } catch (Throwable t) {
                        // A failing metric is logged and left as it is, and its configuration
                        // rules below are still attempted.
                        logger.log(Level.WARNING, "Caught exception while " +
                                "performing default configuration on object " +
                                "'" + objName.toString() + "' for instance '" +
                                this.instanceName + "'.  The corresponding " +
                                "object will not be default configured.", t);
                    }
                }

                // The configuration rules are only processed with a source instance
                if (null == sourceInstance) {
                    // Without a source instance, only the metric's own operation runs; neither
                    // mbean-level nor attribute-level configureOnInstall rules are applied.
                    continue;
                }

                // Check to process mbean level configuration rules
                String sAttrConfig = null;

                // The mbean descriptor's configureOnInstall field holds a comma-separated list of
                // rule names. For example, "mkdir,replaceMacro" gives two rules, each applied at
                // mbean level with a null attribute name.
                if (null !=
                        (sAttrConfig =
                         getDescriptorFieldValueForObject(objName, null,
                                                          "configureOnInstall"))) {

                    // String.split drops trailing empty strings but keeps leading and inner ones.
                    // So "mkdir,,mkfile" yields three entries, and the empty middle entry is
                    // skipped below.
                    String[] configRules = sAttrConfig.split(",");

                    if (null != configRules) {
                        for (int i = 0; i < configRules.length; i++) {

                            if (((null == configRules[i])) ||
                                    (configRules[i].length() == 0)) {
                                continue;
                            }

                            try {
                                logger.log(Level.FINER,
                                        "Performing the default " +
                                        "configuration rule '" +
                                        configRules[i] +
                                        "' on the mbean in metric '" +
                                        objName.toString() +
                                        "' in managed instance '" +
                                        this.instanceName +
                                        "'.");

                                // At mbean level, mkdir and mkfile create the named resource but
                                // set no attribute, and replaceMacro does nothing because it needs
                                // an attribute name.
                                performConfigurationRule(objName,
                                        null,
                                        configRules[i]);
                            } catch (Throwable t) {
                                // One failing rule is logged and the remaining rules of the same
                                // list still run.
                                logger.log(Level.WARNING, "Caught an " +
                                        "exception while default " +
                                        "configuring the rule '" +
                                        configRules[i] +
                                        "' for the mbean in metric '" +
                                        objName.toString() +
                                        "' in managed instance '" +
                                        this.instanceName + "'.", t);
                            }
                        }
                    }
                }

                // Check for configure on install operations for particular attributes
                ModelMBeanAttributeInfo[] attrInfos = (ModelMBeanAttributeInfo[]) mbeanInfo.getAttributes();
                // Attribute-level rules follow the mbean-level ones, so a directory created at
                // mbean level already exists when an attribute rule refers to it.
                if (null != attrInfos && 0 != attrInfos.length) {
                    for (int i = 0; i < attrInfos.length; i++) {

                        // For each exposed attribute, check for configureOnInstall attribute in descriptor
                        Descriptor attrDescriptor =
                                attrInfos[i].getDescriptor();

                        // Only attributes whose own descriptor carries configureOnInstall are
                        // processed; attributes without the field are left untouched.
                        if (null != attrDescriptor &&
                                attrDescriptor.getFieldValue("configureOnInstall") !=
                                null) {

                            String[] configRules = attrDescriptor.getFieldValue("configureOnInstall").toString().split(",");
                            if (null != configRules) {
                                for (int j = 0; j < configRules.length; j++) {

                                    if ((null == configRules[j]) ||
                                            (configRules[j].length() == 0)) {
                                        continue;
                                    }

                                    try {
                                        logger.log(Level.FINER,
                                                "Performing the default " +
                                                "configuration rule '" +
                                                configRules[j] +
                                                "' on the attribute '" +
                                                attrInfos[i].getName() +
                                                "' in metric '" +
                                                objName.toString() +
                                                "' in managed instance '" +
                                                this.instanceName +
                                                "'.");

                                        // Passing the attribute name makes mkdir and mkfile write
                                        // the created absolute path into that attribute, and it
                                        // gives replaceMacro an attribute to fill.
                                        performConfigurationRule(objName,
                                                attrInfos[i].getName(),
                                                configRules[j]);
                                    } catch (Throwable t) {
                                        logger.log(Level.WARNING, "Caught " +
                                                "an exception while default " +
                                                "configuring the rule '" +
                                                configRules[j] +
                                                "' for attribute '" +
                                                attrInfos[i].getName() +
                                                "' in metric '" +
                                                objName.toString() +
                                                "' in managed instance '" +
                                                this.instanceName + "'.", t);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // This catch covers failures outside the per-metric guards, such as the query itself
            // or reading the attribute array. Any of them ends the walk over the remaining
            // metrics.
            logger.log(Level.WARNING, "Caught an unexpected expection " +
                    "while attempting to default configure the instance " +
                    "'" + this.instanceName + ".", e);
        }
    }

    /**
     * Requests the managed target perform installation.
     */
    public abstract boolean install() throws Exception;

    /**
     * Requests the managed target perform un-installation.
     */
    public abstract boolean uninstall() throws Exception;

    /**
     * Changes what ${installPath} expands to in later macro substitutions.
     */
    public void setInstallPath(String path) {
        this.installPath = path;
    }

    public String getInstallPath() {
        return this.installPath;
    }

    public int getState() {
        return this.state;
    }

    public String getInstanceName() {
        return this.instanceName;
    }

    public String getConfigDir() {
        return this.configDir;
    }

    /**
     * Changes what ${configDir} expands to, and which directory getConfigFileContents lists.
     */
    public void setConfigDir(String configDir) {
        this.configDir = configDir;
    }

    /**
     * Unpacks a component jar into sInstallDir. The jar is found by reading the "jarfile"
     * attribute of the MBean registered under componentName and resolving it against the agent's
     * components directory. A lookup failure is logged and rethrown, and the boolean result is
     * whatever the jar extraction returns.
     */
    protected boolean extractComponent(String componentName, String sInstallDir, boolean force) throws
            Exception {

        logger.log(Level.FINE, "Extracting the software component '" +
                componentName + "' to the location '" + sInstallDir +
                "' (overwrite:  " + force + ").");

        boolean success = false;

        File componentFile = null;
        try {
            componentFile =
                    new File(E1Agent.getAgent().getComponentsDir(),
                             (String) Server.getServer().getMBeanServer().getAttribute(ObjectName.getInstance(componentName),
                    "jarfile"));

            if (!componentFile.exists()) {
                // A missing jar is thrown as an exception so that the catch below handles it in
                // the same way as a failed lookup: it logs the problem and rethrows.
                throw new NullPointerException("file");
            }
        } catch (Exception e) {

            logger.warning("Unable to find jar file for component " +
                    componentName);
            throw e;
        }

        File targetDirFile = new File(sInstallDir);
        // && binds tighter than ||, so an existing directory is reused, and otherwise mkdirs must
        // succeed. A path that exists as a plain file fails isDirectory, falls to mkdirs, and ends
        // in the exception below.
        if (targetDirFile.exists() && targetDirFile.isDirectory() ||
                targetDirFile.mkdirs()) {
            // force is passed through as the overwrite flag of the extraction.
            success =
                    E1AgentUtils.extractJarFile(componentFile.getAbsolutePath(),
                    targetDirFile.getAbsolutePath(),
                    force);
        } else {
            logger.warning("Unable to create instance directory '" +
                    targetDirFile.getAbsolutePath() + "'");
            throw (new Exception("Unable to create instance directory '" +
                    targetDirFile.getAbsolutePath() + "'"));
        }

        return success;
    }

    /**
     * Copies just the mbeans-descriptors.xml entry of a component jar into scfTargetDir and
     * returns that file. It returns null when the name is not registered, the jar is missing, or
     * extraction fails, and it throws NullPointerException only for a null argument.
     */
    protected File extractComponentMBeanDescriptor(String objectName) {

        if (null == objectName) {

            String message = "An invalid null value was passed into " +
                    "extractCompnentMBeanDescripor;  this parameter must " +
                    "contain a valid ObjectName of a component to extract.";

            logger.log(Level.WARNING, message);
            throw new NullPointerException(message);
        }

        logger.log(Level.FINE, "Extracting the mbeans-descriptors.xml file " +
                "from the software component {0} to the directory [1}",
                new Object[] { objectName,
                               (null != scfTargetDir) ?
                               scfTargetDir.getAbsolutePath() :
                               "[null target directory]" });

        File componentFile = null;

        // Find component associated with the name
        try {
            // A malformed name or a failing server call lands in the catch below and returns null,
            // in the same way as an unregistered name.
            ObjectName objName = ObjectName.getInstance(objectName);
            MBeanServer mbs = Server.getServer().getMBeanServer();

            if (!mbs.isRegistered(objName)) {
                logger.log(Level.WARNING, "Unable to extract the " +
                        "mbeans-descriptors.xml from the software component " +
                        "with object name {0};  the specified object name is " +
                        "not registered with the MBeanServer", objectName);

                return null;
            }

            // Get the jar file name
            componentFile = new File(E1Agent.getAgent().getComponentsDir(),
                    (String) mbs.getAttribute(objName, "jarfile"));

            if (!componentFile.exists()) {

                logger.log(Level.WARNING, "Unable to find the software " +
                        "component file {0} that was identified by the " +
                        "object name {1}", new Object[] {
                        componentFile.getAbsolutePath(), objectName });

                return null;
            }

        } catch (Exception e) {

            logger.log(Level.WARNING, "Unable to extract the " +
                    "mbeans-descriptors.xml from the software component " +
                    "with object name {0};  the specified software component " +
                    "could not be located", objectName);

            return null;
        }

        try {

            // The final argument forces overwrite, so a stale copy from an earlier extraction is
            // replaced. A null scfTargetDir throws here and is caught below, which returns null.
            E1AgentUtils.extractJarFileEntry(componentFile.getAbsolutePath(),
                    scfTargetDir.getAbsolutePath(),
                    "mbeans-descriptors.xml",
                    true);

            File theFile = new File(scfTargetDir, "mbeans-descriptors.xml");

            logger.log(Level.FINE, "Successfully extracted the " +
                    "mbeans-descriptors.xml file as {0} from the software " +
                    "component {1} registered with object name {2}",
                    new Object[] { theFile.getAbsolutePath(),
                                   objectName,
                                   componentFile });

            return theFile;

        } catch (Throwable t) {

            logger.log(Level.WARNING,
                    MessageFormat.format("Unable to extract the " +
                    "mbeans-descriptors.xml from the software component {0} " +
                    "with object name {1};  an exception occurred while " +
                    "extracting the file", componentFile.getAbsolutePath(),
                    objectName), t);

            return null;
        }
    }

    public String getTargetType() {
        return targetType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Finds the MBean of one metric of this instance in up to three steps. First it looks up the
     * exact name from instanceName, metricType and metricName, for example
     * jde:instanceName=ent1,metricName=jvm,metricType=config. Then it tries the same name with
     * targetType added. Finally it runs a pattern query that allows any extra keys and returns the
     * first match.
     */
    protected ObjectName getMetricObjectName(String metricType,
            String metricName) throws MalformedObjectNameException,
            InstanceNotFoundException {

        // Hashtable rejects null values, so a null instanceName or argument throws
        // NullPointerException before any lookup.
        Hashtable props = new Hashtable();
        props.put("instanceName", this.instanceName);
        props.put("metricType", metricType);
        props.put("metricName", metricName);

        try {
            return mBeanServer.getObjectInstance(ObjectName.getInstance("jde",
                    props)).getObjectName();
        } catch (InstanceNotFoundException ee) {
            // Only InstanceNotFoundException moves the lookup on to the second form; other
            // failures of the first lookup propagate to the caller.
            props.put("targetType", this.targetType);

            try {
                return mBeanServer.getObjectInstance(ObjectName.getInstance("jde",
                        props)).getObjectName();
            } catch (Throwable t) {
                ObjectName queryObjectName =
                        ObjectName.getInstance("jde:instanceName=" +
                        instanceName + ",metricName=" + metricName +
                        ",metricType=" + metricType + ",*");

                // When the query matches nothing, next() throws NoSuchElementException. When it
                // matches several names, which one comes back depends on the iteration order of
                // the returned set.
                return mBeanServer.queryNames(queryObjectName,
                        null).iterator().next();
            }
        }
    }

    /**
     * Allows the MBean to perform any registration required (such as
     * obtaining a reference to the MBeanServer)or any other pre-registration
     * operations.
     *
     * @param server MBeanServer into which the MBean is being registered
     * @param name ObjectName under which JMX registers the MBean
     *
     * @return ObjectName desired ObjectName under which the MBean should be
     * registered; null to accept the provided MBeanName.
     */
    public ObjectName preRegister(MBeanServer server,
            ObjectName name) throws Exception {
        logger.log(Level.FINER, "Registring the managed instance with name " +
                "'" + this.instanceName + "' and objectName '" +
                ((null !=
                  name) ? name.toString() : "null") + "'.");

        // Keeps the server and name for later calls; returning the given name unchanged accepts
        // the name chosen by the registering code.
        this.mBeanServer = server;
        this.objectName = name;

        return name;
    }

    public void postRegister(Boolean registrationDone) {

        // Metrics are created only after registration succeeded, so each metric's constructor can
        // already see this target's server and name.
        if (registrationDone) {
            // Register the metrics defined in the registry for the target type
            loadConfigurationMetricsFromRegistry();
        }
    }

    /**
     * Creates one MBean for each managed bean that the registry lists under this target type as
     * its group. Each one is built by reflection with the constructor (ManagedTarget, String) and
     * registered through the registry; any single failure skips only that metric.
     */
    protected void loadConfigurationMetricsFromRegistry() {
        logger.log(Level.FINE, "Registering the configuration and runtime " +
                "metrics for managed target instance '" + this.instanceName +
                "'.");

        String theInstanceName = this.instanceName;
        Registry theRegistry = getRegistry();
        String theTargetType = this.targetType;

        // Instantiate and register all of the configuration metric objects based
        // on the metrics defined for the instance
        String[] managedBeans = theRegistry.findManagedBeans(theTargetType);

        if ((null != managedBeans) && (managedBeans.length > 0)) {

            for (int i = 0; i < managedBeans.length; i++) {
                ManagedBean mb = theRegistry.findManagedBean(managedBeans[i]);

                if (null != mb) {
                    // The descriptor field platform limits a metric by a substring test. For
                    // example, the value "solaris,hpux" on platform hpux keeps the metric, while
                    // on platform linux it is skipped. An absent or empty field applies the metric
                    // on every platform.
                    String onlyForPlatform =
                            E1AgentUtils.getField(mb.getFields(), "platform");
                    if ((null != onlyForPlatform) &&
                            (onlyForPlatform.length() > 0) &&
                            (onlyForPlatform.indexOf(E1Agent.getAgent().getPlatform()) ==
                            -1)) {
                        logger.log(Level.FINER,
                                "Skipping the metric '" + mb.getName() +
                                "' because it is only applicable for the platforms '" +
                                onlyForPlatform + "';  the current platform is '" +
                                E1Agent.getAgent().getPlatform() + "'.");
                        continue;
                    }

                    try {
                        logger.log(Level.FINER, "Registring the metric '" +
                                mb.getName() + "' for managed target instance '" +
                                theInstanceName + "'.");

                        // The bean class needs a public constructor taking exactly (ManagedTarget,
                        // String), and it receives this target and the managed-bean name.
                        Class beanClass = Class.forName(mb.getType());
                        Class[] params =
                        { Class.forName("com.brivoza.mgmt.targets.ManagedTarget"),
                          Class.forName("java.lang.String") };
                        Constructor constructor =
                                beanClass.getConstructor(params);
                        Object mbean =
                                constructor.newInstance((Object) this,
                                                        (Object) managedBeans[i]);

                        // The bean has already been constructed, but it is dropped without being
                        // registered.
                        if (!(mbean instanceof MBeanRegistration)) {
                            logger.log(Level.SEVERE, "The configuration " +
                                    "metric with name '" + mb.getName() +
                                    "' of class '" + mb.getType() +
                                    "' does not implement MBeanRegistration, " +
                                    "it will be ignored.");

                            continue;
                        }

                        // Every metric is handed the same name string here. Requiring
                        // MBeanRegistration above lets each bean's preRegister return the name it
                        // is actually registered under.
                        theRegistry.registerComponent(mbean,
                                "jde:ignore=me", managedBeans[i]);

                        // Register the mbean to receive notifications
                        if (mbean instanceof NotificationBroadcaster) {
                            ((NotificationBroadcaster) mbean).addNotificationListener(E1Agent.getAgent(),
                                    null, null);
                        }
                    } catch (java.lang.Throwable t) {
                        logger.log(Level.WARNING, "Unable to create the " +
                                "metric '" + mb.getName() + "' for managed " +
                                "instance '" + theInstanceName + "', the " +
                                "metric will not be available.", t);
                    }
                }
            }
        }
    }

    /**
     * Before this MBean leaves the server, unregisters every other MBean whose instanceName key
     * matches this instance; the set comes from a single query taken up front. An exception stops
     * the loop and propagates, and JMX then keeps this MBean registered.
     */
    public void preDeregister() throws Exception {
        logger.log(Level.FINE, "Unegistring the configuration and runtime " +
                "metrics for managed target instance '" + this.instanceName +
                "'.");
        MBeanServer theMBeanServer = this.mBeanServer;
        String theInstanceName = this.instanceName;
        ObjectName theObjectName = this.objectName;
        ObjectName qualifiedInstance =
                ObjectName.getInstance("jde:instanceName=" + theInstanceName +
                ",*");

        Set set = theMBeanServer.queryNames(qualifiedInstance, null);
        Iterator invokes = set.iterator();

        while (invokes.hasNext()) {
            ObjectName objName = (ObjectName) invokes.next();
            // Skips this target's own name, because the server unregisters it after this callback
            // returns.
            if (objName.equals(theObjectName)) {
                continue;
            }

            theMBeanServer.unregisterMBean(objName);
        }
    }

    /**
     * Writes the archive one last time and then drops the document, server and name. After this,
     * recordHistoricalEvent throws IllegalStateException and the server-backed methods return
     * early or fail.
     */
    public void postDeregister() {
        saveHistoryDocument();
        this.scfHistoryDocument = null;
        this.mBeanServer = null;
        this.objectName = null;
    }

    /**
     * Applies one configureOnInstall rule to a metric or to one of its attributes. It returns true
     * for each of the three known rules, mkdir, mkfile and replaceMacro, even when that rule's
     * work fails (failures are logged). It returns false for any other rule name, or when the
     * metric is null or not registered.
     */
    public boolean performConfigurationRule(ObjectName metricName,
            String attributeName, String rule) {
        if ((null == metricName) ||
                (!this.mBeanServer.isRegistered(metricName))) {

            logger.log(Level.WARNING,
                    "An invalid JMX object was specified in the call to " +
                    "performConfigurationRule, it will be ignored.  " +
                    "ObjectName = '" +
                    (null != metricName ? metricName.toString() : "[null]") +
                    "'.");

            return false;
        }

        // The descriptor field mkdirName, read from the attribute or from the mbean when no
        // attribute is given, names the directory; when the field is absent or empty, nothing is
        // done.
        if ("mkdir".equals(rule)) {

            // The directory to create is named by the 'mkdirName' descriptor
            // field of the attribute, or of the mbean when no attribute is given
            String resource =
                    this.getDescriptorFieldValueForObject(metricName,
                    attributeName,
                    "mkdirName");

            if ((null != resource) && (resource.length() > 0)) {
                // Perform the requested substitution of macros
                resource = substituteMacros(resource);

                // Matching "indows" in os.name detects Windows, where each forward slash is turned
                // into the native separator.
                if (System.getProperty("os.name").indexOf("indows") != -1) {
                    resource = resource.replace('/', File.separatorChar);
                }

                logger.log(Level.FINER, "Creating the directory '" + resource +
                        "' for object '" + metricName.toString() +
                        "' for attribute '" +
                        ((null != attributeName) ? attributeName :
                         "[mbean level]") + "'.");

                File dirToCreate = new File(resource);
                // An already existing path counts as success, so the rule can run again without
                // error.
                if (dirToCreate.exists() || (dirToCreate.mkdirs())) {
                    // The attribute receives the absolute path, so a relative mkdirName is
                    // resolved against the agent's working directory.
                    if (null != attributeName) {
                        try {
                            this.mBeanServer.setAttribute(metricName,
                                    new Attribute(attributeName,
                                                  dirToCreate.getAbsolutePath()));

                            logger.log(Level.FINER, "Created the directory " +
                                    "'" + resource + "' for object '" +
                                    metricName.toString() +
                                    "' for attribute '" +
                                    ((null != attributeName) ? attributeName :
                                     "[mbean level]") + "'.");
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "Failed to set the " +
                                    "attribute '" + attributeName +
                                    "' in the metric '" +
                                    metricName.toString() + "' to the " +
                                    "created file path '" +
                                    dirToCreate.getAbsolutePath() + "'.", e);
                        }
                    }
                } else {
                    logger.log(Level.WARNING, "Failed to create the " +
                            "directory '" + resource + "' for object '" +
                            metricName.toString() + "' for attribute '" +
                            ((null != attributeName) ? attributeName :
                             "[mbean level]") + "'.");
                }
            }

            return true;
        } else if ("mkfile".equals(rule)) {

            // The file to create is named by the 'mkfileName' descriptor
            // field of the attribute, or of the mbean when no attribute is given
            String resource =
                    this.getDescriptorFieldValueForObject(metricName,
                                                          attributeName,
                                                          "mkfileName");

            // Works like mkdir, using the mkfileName field, but it creates missing parent
            // directories and then an empty file.
            if ((null != resource) && (resource.length() > 0)) {
                // Perform the requested substitution of macros
                resource = substituteMacros(resource);

                if (System.getProperty("os.name").indexOf("indows") != -1) {
                    resource = resource.replace('/', File.separatorChar);
                }

                logger.log(Level.FINER, "Creating the directory '" + resource +
                        "' for object '" + metricName.toString() +
                        "' for attribute '" +
                        ((null != attributeName) ? attributeName :
                         "[mbean level]") + "'.");

                File fileToCreate = new File(resource);
                try {
                    if (!fileToCreate.getParentFile().exists()) {
                        fileToCreate.getParentFile().mkdirs();
                    }

                    // An existing file is kept as it is and counts as success; createNewFile only
                    // creates a file when none exists.
                    if (fileToCreate.exists() || (fileToCreate.createNewFile())) {
                        if (null != attributeName) {
                            try {
                                this.mBeanServer.setAttribute(metricName,
                                        new Attribute(attributeName,
                                                      fileToCreate.getAbsolutePath()));

                                logger.log(Level.FINER, "Created the " +
                                        "directory '" + resource + "' for " +
                                        "object '" + metricName.toString() +
                                        "' for attribute '" +
                                        ((null != attributeName) ?
                                         attributeName : "[mbean level]") + "'.");
                            } catch (Exception e) {
                                logger.log(Level.WARNING, "Failed to set the " +
                                        "attribute '" + attributeName +
                                        "' in the metric '" +
                                        metricName.toString() + "' to the " +
                                        "created file path '" +
                                        fileToCreate.getAbsolutePath() + "'.",
                                        e);
                            }
                        }
                    } else {
                        logger.log(Level.WARNING, "Failed to create the " +
                                "file '" + resource + "' for object '" +
                                metricName.toString() + "' for attribute '" +
                                ((null != attributeName) ? attributeName :
                                 "[mbean level]") + "'.");
                    }
                } catch (IOException ioe) {

                    logger.log(Level.WARNING, "Failed to set the " +
                            "attribute '" + attributeName +
                            "' in the metric '" + metricName.toString() +
                            "' to the created file path '" +
                            fileToCreate.getAbsolutePath() + "'.", ioe);
                }
            }

            return true;
        } else if ("replaceMacro".equals(rule)) {

            // Fills an attribute from a descriptor macro, and does nothing at mbean level.
            if (attributeName != null) {

                String platform = E1Agent.getAgent().getPlatform();
                // A platform-specific field is checked before the generic one. For example, on
                // platform hpux the field macroValue.hpux is used when present, and otherwise
                // macroValue.
                String macroName =
                        this.getDescriptorFieldValueForObject(metricName,
                                                              attributeName,
                                                              "macroValue." +
                                                              platform);
                if (macroName == null) {
                    macroName =
                            this.getDescriptorFieldValueForObject(metricName,
                                                                  attributeName,
                                                                  "macroValue");
                }

                // Perform the requested substitution of macros
                if ((null != macroName) && (macroName.length() > 0)) {
                    macroName = substituteMacros(macroName);

                    try {
                        Object attributeValue =
                                mBeanServer.getAttribute(metricName,
                                                         attributeName);
                        // Only a null or empty current value is replaced, so values that were
                        // already configured are never overwritten.
                        if ((attributeValue == null) ||
                                ("".equals(attributeValue.toString()))) {
                            mBeanServer.setAttribute(metricName,
                                    new Attribute(attributeName,
                                                  macroName));
                            logger.log(Level.FINER,
                                    "The configuration rule 'replaceMacro' " +
                                    "replaced the set attribute " +
                                    attributeName + " for object name '" +
                                    metricName.toString() + "' to  value:" +
                                    macroName);
                        }
                    } catch (Exception e) {

                        logger.log(Level.WARNING, "Failed to set the " +
                                "attribute '" + attributeName +
                                "' in the metric '" + metricName.toString() +
                                "' in the replaceMacro config rule " +
                                "for macro: " + macroName);
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Reads one descriptor field as a string, from the named attribute's descriptor, or from the
     * mbean descriptor when attributeName is null. It returns null when the MBean is not a model
     * MBean, the attribute is not found, the field is absent, or any call fails.
     */
    protected String getDescriptorFieldValueForObject(ObjectName metricName,
            String attributeName,
            String fieldName) {
        MBeanInfo mBeanInfo;
        Descriptor tempDesc = null;

        try {
            mBeanInfo = this.mBeanServer.getMBeanInfo(metricName);

            if ((null == mBeanInfo) || (!(mBeanInfo instanceof ModelMBeanInfo))) {
                return null;
            }

            if (attributeName != null) {
                ModelMBeanAttributeInfo[] attrInfos =
                        (ModelMBeanAttributeInfo[]) ((ModelMBeanInfo) mBeanInfo).getAttributes();
                if (null == attrInfos || 0 == attrInfos.length) {
                    return null;
                }

                for (int i = 0; i < attrInfos.length; i++) {
                    if (attributeName.equals(attrInfos[i].getName())) {
                        tempDesc = attrInfos[i].getDescriptor();
                        break;
                    }
                }
            } else {
                tempDesc =
                        ((ModelMBeanInfo) mBeanInfo).getMBeanDescriptor();
            }

            // Return the field value of the descriptor, if present
            if (tempDesc != null &&
                    tempDesc.getFieldValue(fieldName) != null) {
                return tempDesc.getFieldValue(fieldName).toString();
            }
        } catch (Throwable t) {
            return null;
        }

        return null;
    }

    /**
     * Expands ${targetDir}, ${instanceName}, ${targetType}, ${installPath}, ${configDir} and
     * ${jdeHome} in that order. A macro whose value is null is left in the text as written, except
     * jdeHome, which is always applied.
     */
    protected String substituteMacros(String toProcess) {
        if (null == toProcess) {
            return null;
        }

        // Expand macros
        String toExpand = toProcess;

        if (scfTargetDir != null) {
            // replaceAll treats backslash and dollar in the replacement string specially, so each
            // value is escaped first. For example, the path C:\jde\ent1 is inserted intact instead
            // of having its backslashes consumed.
            toExpand =
                    toExpand.replaceAll("\\$\\{targetDir\\}", escapeForRegexReplacement(scfTargetDir.getAbsolutePath()));
        }
        if (getInstanceName() != null) {
            toExpand =
                    toExpand.replaceAll("\\$\\{instanceName\\}", escapeForRegexReplacement(getInstanceName()));
        }
        if (getTargetType() != null) {
            toExpand =
                    toExpand.replaceAll("\\$\\{targetType\\}", escapeForRegexReplacement(getTargetType()));
        }
        if (getInstallPath() != null) {
            toExpand =
                    toExpand.replaceAll("\\$\\{installPath\\}", escapeForRegexReplacement(getInstallPath()));
        }
        if (getConfigDir() != null) {
            toExpand =
                    toExpand.replaceAll("\\$\\{configDir\\}", escapeForRegexReplacement(getConfigDir()));
        }
        toExpand =
                toExpand.replaceAll("\\$\\{jdeHome\\}", escapeForRegexReplacement(E1Agent.getAgent().getJdeHome()));

        return toExpand;
    }

    /**
     * Prefixes each backslash and dollar sign with a backslash, so the text is copied literally as
     * a regex replacement. For example, a$b\c becomes a\$b\\c. The 20 extra characters of buffer
     * capacity are headroom for the added escapes.
     */
    protected String escapeForRegexReplacement(String str) {
        if (str == null) {
            return null;
        }

        StringBuffer tokenBuffer = new StringBuffer(str.length() + 20);
        StringCharacterIterator iter = new StringCharacterIterator(str);

        for (char currentChar = iter.current();
                currentChar != CharacterIterator.DONE;
                currentChar = iter.next()) {
            switch (currentChar) {
            case '\\':
                tokenBuffer.append("\\\\");
                break;
            case '$':
                tokenBuffer.append("\\$");
                break;
            default:
                tokenBuffer.append(currentChar);
            }
        }

        return tokenBuffer.toString();
    }

    /**
     * Used by managed instances.  If this managed instance has a scf-history file
     * already associated with the instance, use this method to persist it to
     * disk.
     */
    public final void saveHistoryDocument() {
        // Both the file and the document must exist; they are missing when the target directory
        // could not be set up, and after postDeregister.
        if ((this.scfHistoryFile == null) || (null == this.scfHistoryDocument)) {
            logger.log(Level.FINE, "Unable to  save the scf " +
                    "history archive for the instance ' " + instanceName +
                    "': either the history file or live document are invalid.");

            return;
        }

        logger.log(Level.FINER, "Saving the scf history archive for the " +
                "instance ' " + this.instanceName + "' of target type '" +
                this.targetType + "' using path '" +
                this.scfHistoryFile.getAbsolutePath() + ".");

        FileOutputStream fileOut = null;
        try {
            // Opening the stream truncates the file and the whole document is written again, so an
            // interrupted write can leave a partial archive on disk.
            fileOut = new FileOutputStream(this.scfHistoryFile);
            this.scfHistoryDocument.print(fileOut);

        } catch (java.lang.Throwable t) {
            // Write failures are logged only at FINER and the caller is not told.
            logger.log(Level.FINER, "Unable to save the scf " +
                    "history archive for the instance ' " + instanceName +
                    "' of target type '" + this.targetType + "' using path '" +
                    this.scfHistoryFile.getAbsolutePath() + ".");
        } finally {
            if (null != fileOut) {
                try {
                    fileOut.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Records an event in the history document of this managed instance.
     * <p>
     * @param event A string representing the event being recorded.
     */
    public XMLElement recordHistoricalEvent(String event) {
        // Appends an element named after the event, so event must be a legal XML element name. The
        // element carries a timeStamp attribute in epoch milliseconds. It is only changed in
        // memory; callers must call saveHistoryDocument to keep it and may add attributes to the
        // returned element first.
        logger.log(Level.FINE, "Recording historical event '" + event +
                "' for instance '" + this.instanceName + "'.");

        if (null == this.scfHistoryDocument) {
            String msg = "Invalid state:  A managed target called " +
                    "recordHistoricalEvent but a scf history event document " +
                    "does not exist for instance '" + instanceName +
                    ".  The event will not be recorded.";

            logger.log(Level.WARNING, msg);
            throw new IllegalStateException(msg);
        }
        XMLElement ret =
                (XMLElement) this.scfHistoryDocument.getDocumentElement().appendChild(this.scfHistoryDocument.createElement(event));

        ret.setAttribute("timeStamp",
                Long.toString(System.currentTimeMillis()));

        return ret;
    }

    /**
     * Returns a copy of the history document of the managed instance.
     */
    public XMLDocument getHistoryDocument() {
        // Returns a deep clone taken while holding the document's lock, so callers can change or
        // serialize the copy without touching the live archive. It returns null when no archive
        // exists.
        XMLDocument doc = null;

        if (null != this.scfHistoryDocument) {
            synchronized (this.scfHistoryDocument) {
                doc =
                        (XMLDocument) this.scfHistoryDocument.cloneNode(true);
            }
        }

        return doc;
    }

    /**
     * Generates a diagnostic report for the instance containing its history
     * and the other mbeans registered for it.
     */
    public XMLDocument getDiagnosticReport() {

        // Needs a name, a type and a registered server; otherwise there is nothing to query and no
        // report is produced.
        if ((null == this.instanceName) || (null == this.targetType) ||
                (null == this.mBeanServer)) {
            return null;
        }

        logger.log(Level.FINE, "Creating a diagnostic report for the instance '" +
                this.instanceName + "'.");

        // The report root carries a timestamp in milliseconds and a deep import of the history
        // root, followed by one section per other MBean of the instance, written by
        // generateXMLFromMBean.
        XMLDocument doc = new XMLDocument();

        XMLElement diagElement =
                (XMLElement) doc.appendChild(doc.createElement("diagnostic-report"));

        diagElement.setAttribute("timestamp",
                Long.toString(System.currentTimeMillis()));

        XMLDocument histDoc = this.getHistoryDocument();
        if (null != histDoc) {
            diagElement.appendChild(doc.importNode(histDoc.getDocumentElement(),
                    true));
        }

        // Create documentation of the other metrics under the diagnostic report
        try {
            for (ObjectName objName : this.mBeanServer.queryNames(ObjectName.getInstance("jde:instanceName=" +
                    this.instanceName + ",*"),
                    null)) {
                // This target itself is skipped; its own state is represented by the imported
                // history.
                if (objName.equals(this.objectName)) {
                    continue;
                }

                try {
                    E1AgentUtils.generateXMLFromMBean(this.mBeanServer, objName,
                            diagElement);
                } catch (Throwable t) {
                    // An MBean that cannot be documented is left out, and the rest of the report
                    // is still produced.
                    logger.log(Level.WARNING, "Unable to document the mbean '" +
                            objName.toString() + "' in the generated diagnostic " +
                            "report;  it will be ignored.", t);
                }
            }

            return doc;
        } catch (Throwable t) {
            // Any failure of the query itself discards the partly built report and the method
            // returns null.
            logger.log(Level.WARNING, "Unable to create a diagnostic report " +
                    "for the instance '" + this.instanceName + "'.", t);
        }

        return null;
    }

    /**
     * This method loads the mbeans-descriptors.xml of the instance into the
     * supplied registry.  It looks for a 'mbeans-descriptors.xml' file under
     * the scfTargetDir directory.  If the file exists, it is loaded into the
     * registry.  If it does not, then the file is extracted from the named
     * componentName software component file into the scfTargetDir directory.
     * When neither works, the descriptors contained within the management
     * agent are used.
     */
    protected void loadTargetMBeanDescriptors(Registry theRegistry,
            String componentName) {
        logger.log(Level.FINER, "Loading the mbean definitions for the " +
                "managed instance {0} of type {1}", new Object[] {
                this.instanceName, this.targetType });

        // With a null scfTargetDir this resolves against the working directory, so the existence
        // check can simply fail and fall through to the next source.
        File mBeanDescriptorsFile =
                new File(this.scfTargetDir, "mbeans-descriptors.xml");

        try {
            if (mBeanDescriptorsFile.exists()) {
                // Loading from the per-instance copy first lets a descriptor file edited in the
                // target directory take priority over the component's version.
                theRegistry.loadDescriptors(mBeanDescriptorsFile.toURL());

                logger.log(Level.FINER, "Successfully loaded the mbean " +
                        "definitions for the managed instance {0} of type " +
                        "{1} from the location {2}", new Object[] {
                        this.instanceName, this.targetType,
                        mBeanDescriptorsFile.getAbsolutePath() });

                return;
            }
        } catch (Throwable t) {

            logger.log(Level.WARNING, "Unable to load the mbean definitions " +
                    "for the managed instance {0} of type {1} from the file " +
                    "{2};  the mbean descriptor definitions will be " +
                    "re-obtained from the corresponding software component",
                    new Object[] { this.instanceName, this.targetType,
                                   mBeanDescriptorsFile.getAbsolutePath() });
        }

        // Otherwise, extract the descriptors file from the software component
        // and load it

        try {
            // When componentName is null or empty, extraction is skipped and control reaches the
            // built-in descriptors at the end of the method.
            if ((null != componentName) && (!"".equals(componentName))) {
                mBeanDescriptorsFile =
                        extractComponentMBeanDescriptor(componentName);

                if ((null != mBeanDescriptorsFile) &&
                        (mBeanDescriptorsFile.exists())) {
                    theRegistry.loadDescriptors(mBeanDescriptorsFile.toURL());

                    logger.log(Level.FINER, "Successfully loaded the mbean " +
                            "definitions for the managed instance {0} of type " +
                            "{1} from the location {2}", new Object[] {
                            this.instanceName,
                            this.targetType,
                            mBeanDescriptorsFile.getAbsolutePath() });

                    return;
                }
            }
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Unable to load the mbean definitions " +
                    "for the managed instance {0} of type {1} from the file " +
                    "{2};  the descriptors contained within the management " +
                    "agent will be used for this instance.", new Object[] {
                    this.instanceName, this.targetType,
                    mBeanDescriptorsFile.getAbsolutePath() });

            // An exception during extraction or loading switches to the descriptors bundled in the
            // agent and returns from here. When extraction returns null without throwing, control
            // instead reaches the same bundled load further down.
            try {
                // The resource path is built from the mapped package name. For example, type
                // oas_1013 maps to oas, giving
                // /com/brivoza/mgmt/targets/oas/mbeans-descriptors.xml.
                theRegistry.loadDescriptors(Server.getServer().getResourceURL("/com/brivoza/mgmt/targets/" +
                        getPackgeNameforTagetType(this.targetType) +
                        "/mbeans-descriptors.xml"));

                return;
            } catch (Throwable t1) {
                logger.log(Level.WARNING, "Unable to load the mbean " +
                        "descriptors for the managed instance {0} of type {1}",
                        new Object[] { this.instanceName, this.targetType });
            }
        }

        try {
            theRegistry.loadDescriptors(Server.getServer().getResourceURL("/com/brivoza/mgmt/targets/" +
                    getPackgeNameforTagetType(this.targetType) +
                    "/mbeans-descriptors.xml"));
        } catch (Throwable t1) {
            logger.log(Level.WARNING, "Unable to load the mbean " +
                    "descriptors for the managed instance {0} of type {1}",
                    new Object[] { this.instanceName, this.targetType });
        }
    }

    /**
     * Maps a target type to the resource package that holds its built-in descriptors. For example,
     * "was7" maps to "was", giving /com/brivoza/mgmt/targets/was/mbeans-descriptors.xml. Types
     * not listed map to themselves.
     */
    private String getPackgeNameforTagetType(String ttName) {
        // Exact, case-sensitive comparisons made in sequence; a null ttName matches none of them
        // and is returned as null.
        if ("sbfserver".equals(ttName)) {
            return "sbf";
        }
        if ("ocm".equals(ttName)) {
            return "ccr";
        }
        if ("collabportal".equals(ttName)) {
            return "cp";
        }
        if ("entserver".equals(ttName)) {
            return "entserver";
        }
        if ("mgmtconsole".equals(ttName)) {
            return "mgmtconsole";
        }
        if ("oas_1013".equals(ttName)) {
            return "oas";
        }
        if ("oas".equals(ttName)) {
            return "oas";
        }
        if ("owl_1031".equals(ttName)) {
            return "owl";
        }
        if ("pimsync".equals(ttName)) {
            return "pim";
        }
        if ("rteserver".equals(ttName)) {
            return "rte";
        }
        if ("was6".equals(ttName)) {
            return "was";
        }
        if ("was7".equals(ttName)) {
            return "was";
        }
        if ("webserver".equals(ttName)) {
            return "webserver";
        }
        if ("jdbcserver".equals(ttName)) {
            return "jdbcserver";
        }
        if ("dadriver".equals(ttName)) {
            return "dadriver";
        }
        return ttName;
    }

    /**
     * Read-modify-write of <scfTargetDir>/<instanceName>.properties; for instance ent1 that is
     * ent1.properties. Every other key already in the file is kept. Any failure, including a null
     * key or value, is logged and not reported to the caller.
     */
    protected void savePersistedProperty(String key, String value) {

        logger.finer("Saving the property '" + key +
                "' for instance " + instanceName);

        java.io.OutputStream targetOut = null;

        final java.io.File targetFile =
                new java.io.File(scfTargetDir, instanceName + ".properties");

        try {
            Properties props = new Properties();

            // The input stream is closed before the output stream is opened on the same file, so
            // the file is fully read before it is truncated.
            if (targetFile.exists()) {
                java.io.InputStream targetIn =
                        new java.io.FileInputStream(targetFile);
                try {
                    props.load(targetIn);
                } finally {
                    targetIn.close();
                }
            }

            props.setProperty(key, value);

            targetOut = new java.io.FileOutputStream(targetFile);

            // Properties.store rewrites the whole file, escaping keys and values as the properties
            // format requires.
            props.store(targetOut, null);
        } catch (Throwable t) {
            String msg = "Unable to persist the property '" + key +
                    "' for instance " + instanceName;

            logger.log(Level.WARNING, msg, t);
        } finally {

            if (null != targetOut) {
                try {
                    targetOut.close();
                } catch (Throwable t) {
                    logger.log(Level.WARNING,
                            MessageFormat.format("Unable to close the " +
                            "persisted file {0};  the file may remain open",
                            targetFile.getAbsolutePath()), t);
                }
            }
        }
    }

    /**
     * Returns the stored value, or the empty string when the file or the key is missing or reading
     * fails. An empty result therefore cannot tell a stored empty value from an absent one;
     * persistedPropertyExists makes that distinction.
     */
    protected String retrievePersistedProperty(String key) {

        logger.finer("Retrieving the property '" + key +
                "' for instance " + instanceName);

        final java.io.File targetFile =
                new java.io.File(scfTargetDir, instanceName + ".properties");

        java.io.InputStream targetIn = null;

        try {

            // The finally block still runs on this early return, but no stream has been opened
            // yet.
            if (!targetFile.exists()) {
                return "";
            }

            Properties props = new Properties();

            targetIn = new java.io.FileInputStream(targetFile);

            props.load(targetIn);

            if (!props.containsKey(key)) {
                return "";
            }

            return props.getProperty(key);
        } catch (Throwable t) {
            String msg = "Unable to retrieve the property '" + key +
                    "' for instance " + instanceName;

            logger.log(Level.WARNING, msg, t);
        } finally {

            if (null != targetIn) {
                try {
                    targetIn.close();
                } catch (Throwable t) {
                    logger.log(Level.WARNING,
                            MessageFormat.format("Unable to close the " +
                            "persisted file {0};  the file may remain open",
                            targetFile.getAbsolutePath()), t);
                }
            }
        }

        return "";
    }

    /**
     * Returns true only when the file exists, loads, and contains the key. A read failure yields
     * false just like an absent key, and each call is logged at INFO level.
     */
    protected boolean persistedPropertyExists(String key) {

        logger.info("Checking if the property '" + key +
                "' for instance " + instanceName + " exists.");

        InputStream in = null;

        final java.io.File targetFile =
                new java.io.File(scfTargetDir, instanceName + ".properties");
        try {

            if (!targetFile.exists()) {
                return false;
            }

            Properties props = new Properties();
            in = new java.io.FileInputStream(targetFile);
            props.load(in);

            if (props.containsKey(key)) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            String msg = "Unable to retrieve the property '" + key +
                    "' for instance " + instanceName;

            logger.log(Level.WARNING, msg, t);
        } finally {

            if (null != in) {
                try {
                    in.close();
                } catch (Throwable t) {
                    logger.log(Level.WARNING,
                            MessageFormat.format("Unable to close the " +
                            "persisted file {0};  the file may remain open",
                            targetFile.getAbsolutePath()), t);
                }
            }
        }

        return false;
    }

    /**
     * Rewrites the properties file without the given key. A missing file makes this a no-op, and
     * removing a key that is not present rewrites the file with the same contents.
     */
    protected void removePersistedProperty(String key) {

        logger.info("Removing property '" + key + "' for instance '" +
                this.instanceName + "'");

        InputStream in = null;
        OutputStream out = null;

        final java.io.File targetFile =
                new java.io.File(scfTargetDir, instanceName + ".properties");

        try {
            if (targetFile.exists()) {
                Properties props = new Properties();
                in = new java.io.FileInputStream(targetFile);
                props.load(in);

                props.remove(key);
                out = new java.io.FileOutputStream(targetFile);
                props.store(out, null);
            }
        } catch (Throwable t) {
            String msg = "Unable to remove the property '" + key +
                    "' for instance " + instanceName;

            logger.log(Level.WARNING, msg, t);
        } finally {

            if (null != in) {
                try {
                    in.close();
                } catch (Throwable t) {
                    logger.log(Level.WARNING,
                            MessageFormat.format("Unable to close the " +
                            "persisted file {0};  the file may remain open",
                            targetFile.getAbsolutePath()), t);
                }
            }

            if (null != out) {
                try {
                    out.close();
                } catch (Throwable t) {
                    logger.log(Level.WARNING,
                            MessageFormat.format("Unable to close the " +
                            "persisted file {0};  the file may remain open",
                            targetFile.getAbsolutePath()), t);
                }
            }
        }
    }

    /**
     * Lists the keys of the properties file. A missing or unreadable file gives an empty
     * enumeration, not null. The keys come from the loaded in-memory object, so the enumeration
     * remains usable after the stream is closed.
     */
    protected Enumeration persistedPropertyNames() {

        logger.finer("Retrieving the property names for instance " +
                instanceName);

        InputStream in = null;
        final java.io.File targetFile =
                new java.io.File(scfTargetDir, instanceName + ".properties");
        try {

            if (!targetFile.exists()) {
                return new Properties().propertyNames();
            }

            Properties props = new Properties();
            in = new java.io.FileInputStream(targetFile);
            props.load(in);

            return props.propertyNames();
        } catch (Throwable t) {
            String msg = "Unable to retrieve the property names for " +
                    "instance " + instanceName;

            logger.log(Level.WARNING, msg, t);
        } finally {

            if (null != in) {
                try {
                    in.close();
                } catch (Throwable t) {
                    logger.log(Level.WARNING,
                            MessageFormat.format("Unable to close the " +
                            "persisted file {0};  the file may remain open",
                            targetFile.getAbsolutePath()), t);
                }
            }
        }

        return new Properties().propertyNames();
    }

    /**
     * Null before preRegister and after postDeregister.
     */
    public ObjectName getObjectName() {
        return objectName;
    }

    /**
     * Maps each entry name in configDir to a StringBuffer holding its text, and returns an empty
     * map when the directory is missing. Each file is read with a single read into a char array
     * sized by its length in bytes; for example, a 120-byte file gets a 120-char array. The buffer
     * keeps only the characters that the read returned. I/O failures propagate to the caller.
     */
    public Map getConfigFileContents() throws Exception {
        Map configMap = new HashMap(4);

        File configDir = new File(getConfigDir());
        if ((configDir.exists()) && (configDir.isDirectory())) {
            File[] files = configDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                FileReader r = new FileReader(files[i]);
                char[] content =
                        new char[((new Long(files[i].length())).intValue())];

                int bytes = r.read(content);
                r.close();

                // bytes is the count of characters read, not bytes, and it bounds both the buffer
                // capacity and the appended range.
                StringBuffer fileContents = new StringBuffer(bytes);
                fileContents.append(content, 0, bytes);

                configMap.put(files[i].getName(), fileContents);
            }
        }

        return configMap;

    }

    /**
     * Adds the parent directory of each managed jdelog's logFile attribute to logDirs. For
     * example, /x/logs/jde.log contributes /x/logs, and only once however many logs share it. A
     * log whose attribute cannot be read is logged at FINER and skipped. Needs mBeanServer, so it
     * only works after registration.
     */
    protected void setLogDirs(JdelogPropertiesManager jdelogProps) {
        // Collect the directories of the log files of the managed jdelogs
        String[] logNames = jdelogProps.getManagedLogs();
        if (null != logNames && 0 != logNames.length) {
            for (int i = 0; i < logNames.length; i++) {
                ObjectName jObjName = jdelogProps.getLogObjectName(logNames[i]);
                try {
                    String logFile =
                            (String) mBeanServer.getAttribute(jObjName, "logFile");
                    File logFileFile = new File(logFile);
                    if (!this.logDirs.contains(logFileFile.getParent())) {
                        this.logDirs.add(logFileFile.getParent());
                    }
                } catch (Exception e) {
                     logger.finer("Problem identifying log file entry used to discover log files for " +
			          "instance '" + instanceName + "'. Problem with jdelog entry '" + logNames[i] + "'");
                }
            }
        }
    }

    protected String[] getLogDirs() {
        // Returns a fresh array in insertion order, so callers cannot change logDirs through it.
        return (String[]) this.logDirs.toArray(new String[this.logDirs.size()]);
    }

    public int getLogCount() {
        return this.logCount;
    }
}
