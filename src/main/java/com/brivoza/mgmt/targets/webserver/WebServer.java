/*
 * Manages one web application instance hosted by the application server MBean named in j2eeServer,
 * handing start, stop, state queries, deployment and port setup to that MBean through
 * mBeanServer.invoke. install calls prepEarFiles, which extracts the software component and
 * rebuilds each EAR after repackWar edits its WARs; install then deploys the EARs and sets JVM
 * options, heap sizes and working folders. isWsrp, wsrpZipArtifacts and deployData carry state
 * between those steps. The synchronized methods share <configDir>/<instanceName>.properties, whose
 * configDirty and dirtyFiles keys decide what synchronizeConfiguration copies to the server.
 */
package com.brivoza.mgmt.targets.webserver;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.targets.IJ2EEServer;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.entserver.utils.iseries.OS400Utils;
import com.brivoza.mgmt.targets.entserver.utils.iseries.ProcessIseriesCommands;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;
import com.brivoza.mgmt.targets.log.ServerLogFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.apache.commons.modeler.FieldInfo;
import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the base class for Web Server Instance management in JD Edwards.  It is an MBean
 * for the management server and a ManagedTarget for the agent.
 */
public class WebServer
        extends ManagedTarget
        implements NotificationListener {

    /**
     * Every use passes this string to ObjectName.getInstance or new ObjectName, so it must be a
     * valid JMX object name of an application server MBean registered in mBeanServer. Its
     * targetType key property drives the server-specific branches below, for example types
     * containing "was", the "oas" family or "owl_1031". Changing it through setJ2eeServer
     * redirects all later calls without redeploying anything.
     */
    protected String j2eeServer = null;
    private static Logger logger = Logger.getLogger(WebServer.class.getName());
    /**
     * Holds the object name, as a string, of the software component MBean whose EARs are deployed.
     * install and prepEarFiles parse it with ObjectName.getInstance. changeComponentWithUserName
     * replaces it only after the new EARs were redeployed and the instance property was changed,
     * so a failed change leaves the old name in place.
     */
    protected String componentName;
    /**
     * Built in postRegister and rebuilt after a component change, always from
     * <configDir>/jdelog.properties. reloadLogFiles passes it to setLogDirs so the watched log
     * directories follow the log definitions, and preDeregister unregisters the MBean it
     * registered.
     */
    protected JdelogPropertiesManager jdelogPropertiesManager = null;
    /**
     * Sent to the application server by configureHttpPort in install and by unconfigureHttpPort in
     * uninstall, used as the port in getUrl, and joined to the agent host name to form the
     * host:port text written into WSDL soap addresses by repackWar.
     */
    protected int httpPort = 0;
    protected int httpsPort = 0;
    protected String httpServer = null;
    protected String context = null;
    /**
     * Filled only by install for the webserver target type, with the context-root read from
     * webclient.ear as key and its web-uri as value; a second install with the same context root
     * overwrites the entry. getContextMapping returns this same table object.
     */
    protected Hashtable contextMapping = new Hashtable();
    /**
     * Starts as the name attributes of the wsrp-zip elements in scf-manifest.xml, read in
     * prepEarFiles. Each entry that matches, ignoring case, a zip file in the SCF target directory
     * is then replaced by that zip's absolute path, which repackWar opens. It stays null until a
     * manifest lists at least one wsrp-zip element.
     */
    protected ArrayList wsrpZipArtifacts = null;
    /**
     * Set in prepEarFiles from the installWSRP configuration attribute, or to true when that
     * lookup fails, and set back to false by repackWar when the WSRP artifacts cannot be
     * extracted. Besides steering updateWebXml and repackWar, it makes PARENT_FIRST the default
     * class loader mode for deployments.
     */
    protected boolean isWsrp = false;
    /**
     * Passed as the third argument of deployEAR and redeployEAR. Before each unordered deployment
     * it is cleared and refilled with targetType and classLoaderMode, so keys from an earlier
     * install or component change are not sent again.
     */
    protected HashMap deployData = new HashMap();
    /**
     * Only changeComponentWithUserName writes this field; install uses a local variable of the
     * same name. Once the field holds a mode, later component changes reuse it instead of applying
     * the sbfserver/WSRP default rule again, unless the manifest supplies a new value.
     */
    protected String classLoaderMode = null;
    /**
     * Filled only by addServer and keyed by name; a second call with the same name replaces the
     * earlier server.
     */
    private Map serverMap = new HashMap();
    protected boolean useSsl = false;

    /**
     * <p>Creates a new instance of the ManagedInstance MBean class.
     * </p>
     * 
     * @param type the target type of the managed instance.
     * @param instanceName the name of the managed instance.
     */
    protected WebServer(String type, String instanceName) throws Exception {
        // Lets subclasses supply their own target type. Unlike the public constructor, this one
        // loads the MBean descriptors with a null component name and sets no context, config
        // directory or log directory.
        super(type, instanceName);
        logger.log(Level.FINER, "Creating the commons modeler registry for managed instance {0}", instanceName);
        // The registry has to exist before loadTargetMBeanDescriptors runs, since that call
        // receives it as its first argument.
        this.theRegistry = Registry.getRegistry(this, null);
        logger.log(Level.FINER, "Successfully the commons modeler registry for managed instance {0}", instanceName);
        loadTargetMBeanDescriptors(theRegistry, null);
    }

    /**
     * <p>Creates a new instance of the ManagedInstance MBean class.
     * </p>
     * 
     * @param instanceName the name of the managed instance.
     * @param j2eeServer the name of the J2EEServer.
     * @param componentName the name of the MBean containing the component that should be deployed to the web server instance.
     * @param httpPort the HTTP port of the instance.
     */
    public WebServer(String instanceName, String j2eeServer, String componentName, int httpPort) throws Exception {
        // The target type is fixed to "webserver", which turns on the webserver-only steps in
        // install and changeComponentWithUserName such as the context mapping, MailMerge and
        // moqueue folders.
        super("webserver", instanceName);
        try {
            logger.log(
                Level.FINER, 
                new StringBuffer()
                    .append ("Creating a new instance of '")
                    .append (WebServer.class.getName())
                    .append("' with instance name '")
                    .append(instanceName)
                    .append ("' using J2EEServer '")
                    .append (j2eeServer)
                    .append ("' and software component '")
                    .append (componentName)
                    .append("'.")
                    .toString());

            // Initialize the instance.
            this.componentName = componentName;
            this.j2eeServer = j2eeServer;
            this.httpPort = httpPort;
            // Every instance built here serves the "/jde" context; install sends it to
            // configureHttpPort and uninstall sends the same value to unconfigureHttpPort, so both
            // calls name the same binding.
            context = "/jde";

            // initialize properties
            if (this.scfTargetDir != null) {
                // When scfTargetDir is null none of the directory setup below runs, and configDir,
                // targetLogDir and logDirs keep whatever the superclass set.
                File f = new File(this.scfTargetDir, "config");

                // mkdirs also creates missing parents; its result is not checked, so configDir is
                // recorded even if the directory could not be created, and later reads of files
                // under it then fail or report missing files.
                if (!f.isDirectory()) {
                    f.mkdirs();
                }

                // The absolute path is stored because other methods build files from it, such as
                // the per-instance properties file and the ini files moved there during install.
                this.configDir = f.getAbsolutePath();

                // Example: with scfTargetDir /agent/targets/JAS1 and no log directory already
                // configured, targetLogDir becomes /agent/targets/JAS1/logs.
                if (this.targetLogDir == null) {
                    // use default
                    this.targetLogDir = new StringBuffer()
                                            .append(this.scfTargetDir.getAbsolutePath())
                                            .append(File.separatorChar)
                                            .append("logs")
                                            .toString();
                }

                // The contains check keeps the target log directory from being listed twice when
                // the superclass already added it, so log discovery does not scan the same
                // directory twice.
                if (!this.logDirs.contains(this.targetLogDir)) {
                    // always make sure target location is watched.
                    this.logDirs.add(this.targetLogDir);
                }
            }

            logger.log(Level.FINER, "Creating the commons modeler registry for managed instance {0}", instanceName);
            this.theRegistry = Registry.getRegistry(this, null);
            logger.log(Level.FINER, "Successfully created the commons modeler registry for managed instance {0}", instanceName);

            // Passing componentName, rather than null as the protected constructor does, lets the
            // descriptor load include the metrics that the deployed component defines.
            loadTargetMBeanDescriptors(theRegistry, componentName);
        }
        catch (Exception ex) {
            // The exception is logged with the instance name and type and then rethrown unchanged,
            // so callers still see its original type.
            logger.log(Level.WARNING, MessageFormat
                .format("Caught an unexpected exception while created the MBean for the managed instance {0} of type {1}", 
                        new Object[] {instanceName, targetType}), ex);
            throw ex;
        }

        logger.log(Level.FINE, "Successfully constructed the managed target base implementation for managed instance {0}", instanceName);
    }   // Close WebServer(String, String, String, int).

    /**
     * <p>The start operation starts the web server instance.
     * </p>
     * 
     * @param userName the name of the user that is attempting to take this action
     * @exception Exception if an error occurs
     */
    public void start(String userName)
            throws Exception {
        logger.info(new StringBuffer()
                        .append("Attempting to start '")
                        .append(targetType)
                        .append("' instance '")
                        .append(instanceName)
                        .append("' using J2EE Server '")
                        .append(j2eeServer)
                        .append("'.")
                        .toString());

        // getState also updates the cached state field and adds a stateChanged history event when
        // the state moved, so calling it here has side effects on the history.
        int status = getState();

        // Only RUNNING and STARTING count as up. STOPPING, STOPPED and UNKNOWN all lead to a start
        // attempt; when the state cannot be read, a start is tried rather than skipped.
        if ((status != STATE_RUNNING)
                && (status != STATE_STARTING)) {
            // The event element is created before the call so that the success path, the false
            // path and the exception path can each write their outcome into the same element
            // before the history is saved.
            XMLElement eventNode = recordHistoricalEvent("start");
            if (userName != null)
                eventNode.setAttribute("userName", userName);
            try {
                // Leverage the J2EEServer's instance startApplication operation.
                ObjectName j2eeServerObjectName = getAppServerObjectName();
                // The application server MBean performs the start. getAppServerObjectName throws
                // InstanceNotFoundException when that server MBean is no longer registered, which
                // lands in the catch below and is recorded in the history.
                Object o = mBeanServer.invoke(
                                                 j2eeServerObjectName,
                                                 "startApplication",
                                                 new Object[] { instanceName },
                                                 new String[] { "java.lang.String" });
                // A Boolean reply, true or false, is stored as the result text and the method
                // returns. Any other reply, including null, falls through and is recorded as
                // "false".
                if (o instanceof Boolean) {
                    eventNode.setAttribute("result", o.toString());
                    saveHistoryDocument();
                    return;
                }
                // will fall through to false below
            }
            catch (Exception e) {
                // The exception is written into the event and the history saved before rethrowing,
                // so a failed start is still persisted even though the caller gets the exception.
                E1AgentUtils.recordException(eventNode, e);
                saveHistoryDocument();
                logger.log(
                    Level.WARNING,
                    new StringBuffer()
                            .append("Caught exception while attempting to start '")
                            .append(targetType)
                            .append("' instance '")
                            .append(instanceName)
                            .append("'.")
                            .toString(),
                    e);
                throw e;
            }

            eventNode.setAttribute("result", "false");
            saveHistoryDocument();
        }
        else {
            logger.info(new StringBuffer()
                            .append("The '")
                            .append(targetType)
                            .append("' instance '")
                            .append(instanceName)
                            .append("' using J2EE Server '")
                            .append(j2eeServer)
                            .append("' is already running.")
                            .toString());
        }
    }   // Close start(String).

    /**
     * <p>The stop operation stops the web server instance.
     * </p>
     * 
     * @param userName the name of the user that is attempting to take this action
     * @exception Exception if an error occurs
     */
    public void stop(String userName)
            throws Exception {
        logger.fine(new StringBuffer()
                        .append("Attempting to stop '")
                        .append(targetType)
                        .append("' instance '")
                        .append(instanceName)
                        .append("'.")
                        .toString());

        // As in start, the state read here can add a stateChanged event to the history.
        int status = getState();

        // Only STOPPED and STOPPING skip the call; an UNKNOWN state still leads to stopAll, so a
        // server whose state cannot be read gets a stop request.
        if ((status != STATE_STOPPED)
                && (status != STATE_STOPPING)) {
            XMLElement eventNode = recordHistoricalEvent("stop");
            if (userName != null)
                eventNode.setAttribute("userName", userName);
            try {
                // leverage the stop operation on the j2ee server to do this
                ObjectName j2eeServerObjectName = getAppServerObjectName();
                // The return value of stopAll is ignored; getting past this call without an
                // exception is what gets recorded as success.
                mBeanServer.invoke(
                    j2eeServerObjectName,
                    "stopAll",
                    new Object[] { instanceName },
                    new String[] { "java.lang.String" });
                eventNode.setAttribute("result", "success");
                saveHistoryDocument();
                return;
            }
            catch (Exception e) {
                E1AgentUtils.recordException(eventNode, e);
                logger.log(Level.INFO, new StringBuffer()
                    .append("Caught exception while attempting to stop ")
                    .append ("web server instance '")
                    .append(instanceName)
                    .append("'.")
                    .toString(), 
                    e);

                eventNode.setAttribute("result", "false");
                saveHistoryDocument();
                // The caller receives a generic message instead of the original exception; the
                // cause is kept only in the agent log and in the history element.
                throw new Exception("Error stopping application.  See the agent log for details.");
            }
        }
        else {
            logger.info(new StringBuffer()
                            .append("The instance '")
                            .append(getInstanceName())
                            .append("' is already stopped or stopping.")
                            .toString());
        }
    }   // Close stop(String).

    /**
     * <p>The uninstall operation removes the web server instance from the J2EE server.
     * </p>
     * 
     * @exception Exception if an error occurs
     */
    public boolean uninstall() throws Exception {
        // The outer try exists for its finally block, which sends DEPLOYMENT FINISHED whether
        // uninstall succeeds or throws, so any listener waiting for the end of a deployment step
        // is released in both cases.
        try {
            try {
                // Failures of every kind from undeployApplication are logged and swallowed, so the
                // port unconfiguration still runs when the application is already gone or the
                // server rejects the undeploy.
                mBeanServer.invoke(
                    getAppServerObjectName(),
                    "undeployApplication",
                    new String[] { instanceName },
                    new String[] { "java.lang.String" });
            }
            catch (InstanceNotFoundException ine) {
                logger.log(Level.FINE, new StringBuffer()
                    .append("Unable to find the application server ")
                    .append ("that was associated with the instance.  Uninstall will proceed ")
                    .append ("without removing any artifacts from the J2EE server.")
                    .toString());
            }
            // we catch everything, even RuntimeExceptions
            catch (Exception e) {
                logger.log(Level.WARNING, "Unable to uninstall application, caught exception", e);
            }
            
            // Unlike the undeploy above, a failure here propagates. The uninstall history event,
            // the stop attempt and the target directory deletion are then skipped, though the
            // finally block still sends its notification.
            mBeanServer.invoke(getAppServerObjectName(),
                               "unconfigureHttpPort",
                               new Object[] { instanceName,
                                              new Integer(httpPort),
                                              context},
                               new String[] { "java.lang.String",
                                              "int",
                                              "java.lang.String"});
                                              
            recordHistoricalEvent("uninstall");
            
            saveHistoryDocument();

            // Attempt to stop the instance
            try {
                // stop is called without a user name, and anything it throws, including the
                // InstanceNotFoundException from a missing server, is discarded because the
                // instance is being removed anyway.
                this.stop(null);
            } catch (Throwable t) {
                // Sometimes the server is being deleted.
            }
                       
            
        } finally {
            
            this.sendNotification(new Notification(
                "com.brivoza.mgmt.instance.deploy",
                objectName, 
                System.currentTimeMillis(),
                "DEPLOYMENT FINISHED"));
        }
        
        //clean up target dir
        if (!"sbfserver".equalsIgnoreCase(targetType)){
            // Except for the sbfserver type, the whole SCF target directory is deleted after the
            // notification, including the config and logs folders the constructor placed under it.
            E1AgentUtils.recursiveDelete(scfTargetDir);
        }
        
        // A normal return is always true; every failure that is not swallowed leaves by an
        // exception instead.
        return true;
        
    }   // uninstall

    /**
     * <p>The getState operation queries the state of the application running in the web server
     * instance.
     * </p>
     */
    public int getState() {
        // Starting at UNKNOWN means any unexpected failure below returns UNKNOWN.
        int appState = STATE_UNKNOWN;
        try {
            // Call the J2EEServer MBean and ask it to locate the specified instance under
            // the server MBean and query it's state.
            ObjectName j2eeServerObjectName = getAppServerObjectName();
            // The reply is cast to Integer; a reply of another type raises ClassCastException and
            // is handled by the catch below like any other failure.
            appState = 
                ((Integer)mBeanServer.invoke(j2eeServerObjectName, 
                                         "getApplicationState",
                                         new Object[] { instanceName },
                                         new String[] { "java.lang.String" })).intValue();
        }
        catch (Exception e) {
            // InstanceNotFoundException, whether raised for the missing server MBean by
            // getAppServerObjectName or by the invoke itself, is read as STOPPED rather than
            // UNKNOWN.
            if (e instanceof InstanceNotFoundException) {
                appState = STATE_STOPPED;
            }
            else {
                logger.log(
                    Level.WARNING,
                    new StringBuffer()
                            .append("Caught an exception while trying to figure out the '")
                            .append(targetType)
                            .append("' inwtance '")
                            .append(instanceName)
                            .append("'s status")
                            .toString(),
                    e);
                // This sets the field, not appState. appState is still UNKNOWN here, so the
                // comparison below finds them equal, no stateChanged event is written, and the
                // field ends up UNKNOWN.
                state = STATE_UNKNOWN;
            }
        }

        // Example: a cached state of RUNNING and an appState of STOPPED records both integer
        // constants as oldState and newState. The history is not saved here; the event persists at
        // the next saveHistoryDocument call, such as the one in start or stop.
        if (appState != state) {
            XMLElement eventNode = recordHistoricalEvent("stateChanged");
            eventNode.setAttribute("oldState", Integer.toString(state));
            eventNode.setAttribute("newState", Integer.toString(appState));
        }
        // The cached field always ends holding the value returned, so the next call compares
        // against this reading.
        state = appState;

        return appState;
    }   // Close getState().

    /**
     * <p>A convenience method to determine whether the server the instance
     * is deployed to is a federated server
     * </p>
     */
    public boolean determineIsFederatedServer() {
        try {
            // The attribute value is turned into a string and parsed by Boolean, so only text
            // equal to "true", ignoring case, gives true. A malformed j2eeServer, a missing server
            // or attribute, or a null value each end in the catch, log a warning and give false.
            return new Boolean(mBeanServer
                .getAttribute(ObjectName.getInstance(j2eeServer), "federatedServer")
                .toString())
                .booleanValue();
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "failed to determine whether server is federated", e);
        }
        return false;
    }   // determineIsFederatedServer()

    /**
     * <p>The performDefaultConfig operation performs the default configuration tasks required
     * after the instance is defined.
     * </p>
     * 
     * @param srcInstance the instance whose configuration is looked up on the management server
     */
    public void performDefaultConfig(String srcInstance) {
        // The superclass configuration runs first; then a performDefaultConfig history event,
        // holding srcInstance when one is given, is saved before any values are copied.
        super.performDefaultConfig(srcInstance);
        XMLElement event = recordHistoricalEvent("performDefaultConfig");
        if (srcInstance != null)
            event.setAttribute("srcInstance", srcInstance);
        this.saveHistoryDocument();

        // The result is not used; the call only produces a warning in the log when the federated
        // flag cannot be read.
        determineIsFederatedServer();
        //Attempting to get some default values from the management server
        MBeanServerConnection mgmtC =
            E1Agent.getAgent().getManagementServerConnection();
        // "default" is the template server group used whenever the management server cannot say
        // which group owns this instance.
        String srvGroup = "default";
        // Without a management server connection, or with a null or empty srcInstance, no metric
        // values are copied; only the jdelog setup and the log reload at the end run.
        // changeComponentWithUserName relies on this by passing null.
        if (mgmtC != null) {
            if (srcInstance != null && srcInstance.length() > 0){
                try {
                    //do this since the management server might not be using
                    // the agent's environment
                    Set smServer = mgmtC.queryNames(ObjectName.getInstance("jde:instanceName=home,metricName=server_group_manager,*"), null);
                    Iterator iSm = smServer.iterator();
                    ObjectName smON = (ObjectName)iSm.next();
                    // The owning group is looked up for this instance's own name, while the values
                    // are later read from the MBeans of srcInstance in that group.
                    srvGroup = (String)mgmtC.invoke(smON,
                                              "getOwningServerGroup",
                                              new Object[]{getInstanceName()},
                                              new String[]{"java.lang.String"});
                } catch (Throwable t) {
                    logger.log(Level.WARNING, 
                               new StringBuffer()
                                .append("Unable to determine the server group the ")
                                .append("instance '")
                                .append(getInstanceName())
                                .append("' belongs to.  Using the default server ")
                                .append("group as the template.")
                                .toString(),
                               t);
                }
                
                // Logged at INFO even when the group lookup failed, so the log shows which
                // template group was actually used.
                logger.log(
                    Level.INFO, 
                    new StringBuffer()
                            .append("Cloning the configuration of '")
                            .append(instanceName)
                            .append("' using the server group '")
                            .append(srvGroup)
                            .append("' as the configuration template.")
                            .toString());

            
                //Iterate over the metric beans and pull values from the management server
                String[] mbNames = getRegistry().findManagedBeans(targetType);
                for (int i=0; i<mbNames.length; i++){
                    if(mbNames[i] != null) {
                        ObjectInstance configMBI = null;
                        ManagedBean mb = getRegistry().findManagedBean(mbNames[i]);
                        if (mb != null){
                            //hunt for that mbean on the management server that should already be registered
                            try{
                                // Builds the management server key. Example: bean jas_x with a
                                // metricGroup field of "Web Runtime" and group default gives
                                // jde:instanceName=<src>,targetType=<type>,metricType=config,metricName=jas_x,metricGroup=Web
                                // Runtime,groupName="default".
                                Hashtable props = new Hashtable();
                                props.put("instanceName", srcInstance);
                                props.put("targetType", objectName.getKeyProperty("targetType"));
                                props.put("metricType", "config");
                                props.put("metricName", mbNames[i]);
                                // a mbean's metricgroup field is part of the key structure
                                if (mb != null) {
                                    Iterator fields = mb.getFields().iterator();
                                    while (fields.hasNext()) {
                                        FieldInfo curFld = (FieldInfo)fields.next();
                                        // Only the first metricGroup field with a non-empty value
                                        // is used. A bean without one is looked up without the
                                        // metricGroup key, and since object names must match
                                        // exactly, the key has to mirror what the management
                                        // server registered.
                                        if ("metricGroup".equals(curFld.getName())
                                         && curFld.getValue().toString().length() > 0) { 
                                            props.put("metricGroup", curFld.getValue());
                                            break;
                                        }
                                    }
                                }
                                // quote turns the group name into a quoted value, so a name
                                // containing commas, equals signs or colons still forms a valid
                                // key.
                                props.put("groupName", 
                                          ObjectName.quote(srvGroup));
                                // getObjectInstance throws when no such MBean exists, which sends
                                // this bean to the catch below.
                                configMBI = mgmtC.getObjectInstance(
                                    new ObjectName("jde", props));
                            } catch (Exception e) {
                                // the management console might not have opened yet or the mbean might not be registered
                                logger.log(Level.FINER,
                                           new StringBuffer()
                                            .append("The management console does ")
                                            .append("not have configuration metric '")
                                            .append(mb.getName())
                                            .append("'., ignoring.")
                                            .toString());
                                // A missing MBean skips only this bean; the loop moves on to the
                                // next managed bean.
                                continue;
                            }

                            if (mb != null && mb.getAttributes() != null && mb.getName() != null){
                                // A bean-level serverGroupConfigIgnore field equal to "true" skips
                                // the whole metric, even though its management server MBean
                                // exists.
                                if ("true".equals(E1AgentUtils.getField(mb.getFields(), "serverGroupConfigIgnore"))){
                                    continue;
                                }

                                logger.log(
                                    Level.FINER,
                                    new StringBuffer()
                                            .append("Configuring the metric '")
                                            .append(mb.getName())
                                            .append("' for instance '")
                                            .append(instanceName)
                                            .append("' using the management console ")
                                            .append("as a reference.")
                                            .toString());

                                Object value = null;
                                // for each attribute see if we can obtain an object on the management server
                                for (int k=0; k<mb.getAttributes().length; k++){
                                    // Only present, writeable attributes are copied, and
                                    // modelerType and tnsnames are always excluded; read-only
                                    // attributes never receive a value from the template.
                                    if (mb.getAttributes()[k]!=null
                                        && !("modelerType".equals(mb.getAttributes()[k].getName())
                                            || !mb.getAttributes()[k].isWriteable() 
                                            || "tnsnames".equals(mb.getAttributes()[k].getName()))){
                                        // An attribute-level serverGroupConfigIgnore field of
                                        // "true" skips just that attribute while the others of the
                                        // same bean are still copied.
                                        if ("true".equals(E1AgentUtils.getField(mb.getAttributes()[k].getFields(), "serverGroupConfigIgnore"))){
                                            continue;
                                        }
                                        try  {
                                            // value is reset before each read so the warning in
                                            // the generic catch never reports the previous
                                            // attribute's value.
                                            value = null;
                                            value = 
                                                mgmtC.getAttribute(configMBI.getObjectName(),
                                                                   mb.getAttributes()[k].getName());

                                            // A null value on the management server leaves the
                                            // local attribute unchanged instead of clearing it.
                                            if (value != null){
                                                //set the attribute in the agent instance
                                                Hashtable props = configMBI.getObjectName().getKeyPropertyList();
                                                props.put("instanceName",instanceName);
                                                props.put("metricName", mb.getName());
                                                props.put("targetType", targetType);
                                                props.remove("groupName");

                                                logger.finer(
                                                    new StringBuffer()
                                                        .append("Configuring the metric '")
                                                        .append(mb.getName())
                                                        .append("', attribute '")
                                                        .append(mb.getAttributes()[k].getName())
                                                        .append("', for instance '")
                                                        .append(instanceName)
                                                        .append("' using the management ")
                                                        .append("console's value of '")
                                                        .append(value.toString())
                                                        .append("'.")
                                                        .toString());

                                                //value that we obtained from the management server
                                                mBeanServer.setAttribute(
                                                    new ObjectName("jde", props),
                                                    new Attribute(mb.getAttributes()[k].getName(),
                                                                  value));
                                            }
                                        } catch (InstanceNotFoundException ine) {
                                            //do nothing, this means that the management server was not updated with values for the current instance
                                        } catch (AttributeNotFoundException e){
                                            //do nothing, this was not a writeable attribute so it has no value
                                        } catch (Exception e) {
                                            // Any other failure is logged with the value that was
                                            // about to be written, and the loop continues with the
                                            // next attribute.
                                            logger.log(
                                                Level.WARNING,
                                                new StringBuffer()
                                                   .append("Failed to configure the metric '")
                                                   .append(mb.getName())
                                                   .append("', attribute '")
                                                   .append(mb.getAttributes()[k].getName())
                                                   .append("', for instance '")
                                                   .append(instanceName)
                                                   .append("' using the ")
                                                   .append("management console's value of '")
                                                   .append(value != null ? value.toString() : "null")
                                                   .append("'.  The current value for the ")
                                                   .append("configuration metric will not ")
                                                   .append("be changed.")
                                                   .toString(),
                                                e);
                                       }    
                                    }
                                } //for each attribute
                            }

                        } // if bean exists to get a value from
                    }
                }// for each metricbean

             }
        }
        
        // Configure the jdelog.properties for this instance.
        File logDir = new File(getInstallPath(), "logs");
        // The jdelog setup runs only when <install path>/logs exists or could be created.
        if (logDir.exists() || logDir.mkdirs()) {
            try {
                // Names the jdelog.properties manager MBean of this instance, for example
                // jde:instanceName=JAS1,targetType=webserver,metricName=jdelog.properties_manager,metricType=config.
                ObjectName jdelogConfigObjectName = ObjectName.getInstance(
                    new StringBuffer()
                        .append("jde:instanceName=")
                        .append(instanceName)
                        .append(",targetType=")
                        .append(targetType)
                        .append(",")
                        .append("metricName=")
                        .append("jdelog.properties_manager")
                        .append(",")
                        .append("metricType=config")
                        .toString());
                // an existing E1LOG definition is not overridden
                if (mBeanServer.isRegistered(jdelogConfigObjectName)
                        && (ObjectName)mBeanServer.invoke(jdelogConfigObjectName, "getLogObjectName", new Object[] {"E1LOG"}, new String[] {"java.lang.String"}) == null) {
                    // The isRegistered test short-circuits, so getLogObjectName is never invoked
                    // on a missing manager. A new E1LOG definition is created only when none
                    // exists, leaving any existing one untouched; createLogFile returns the new
                    // log's object name.
                    ObjectName o = (ObjectName)mBeanServer.invoke(jdelogConfigObjectName, "createLogFile", new Object[] {"E1LOG"}, new String[] {"java.lang.String"});

                    // Log file has just been created, we will need to set
                    // the logFile attributes.
                    AttributeList list = new AttributeList();
                    // Example: an install path of /agent/targets/JAS1 gives a logFile of
                    // /agent/targets/JAS1/logs/e1root.log.
                    list.add(new Attribute("logFile", new StringBuffer().append(logDir.getAbsolutePath()).append(File.separatorChar).append("e1root.log").toString()));
                    list.add(new Attribute("level", "WARN"));
                    list.add(new Attribute("format", "APPS"));
                    list.add(new Attribute("append", "TRUE"));
                    list.add(new Attribute("maxFileSize", "10MB"));
                    list.add(new Attribute("maxBackupIndex", "20"));
                    list.add(new Attribute("component", "ALL"));
                    // All seven attributes go in one setAttributes call. By JMX rules that call
                    // returns the attributes actually set instead of throwing for each one it
                    // could not set, and the returned list is not checked.
                    this.mBeanServer.setAttributes(o, list);
                }
            }
            catch (Throwable t) {
                // Failures here are logged only at FINE and never stop the method; the log reload
                // below still runs.
                logger.fine(
                    new StringBuffer()
                        .append("Error occurred configuring jdelog.properties for '")
                        .append(srcInstance)
                        .append("': ")
                        .append(t.getMessage())
                        .toString());
            }
        }

        // Runs last so log discovery sees the log directories as updated by the jdelog setup
        // above.
        reloadLogFiles();
    }   // Close performDefaultConfig().

    /**
     * Simple method to get EAR path from a list of Files based on the ear name
     * @param earName name of the EAR file
     * @param earFiles the files to search
     * @return the absolute path of the matching file, or null if none matches
     */
    private String getEarPathFromList(String earName, File[] earFiles)
    {
        // A linear scan with an exact, case-sensitive match on the file name alone; the first
        // match wins. When nothing matches the result is null, and deployInOrder then passes a
        // null EAR path to deployEAR.
        for (int i=0; i<earFiles.length; i++)
        {
            if (earFiles[i].getName().equals(earName))
                return earFiles[i].getAbsolutePath();
        }
        return null;
    }

    /**
     * <p>Deploys the EAR files in the order given by the deployment_order element of the
     * scf-manifest.xml.
     * </p>
     * 
     * @return false if the manifest defines no deployment order
     * @exception Exception if an error occurs
     */
    private boolean deployInOrder(File[] earFiles)
            throws Exception {
        // The manifest is read from <installPath>/scf-manifest.xml; a missing or malformed file
        // throws here and the exception leaves install.
        DOMParser parser = new DOMParser();
        parser.parse(new File(this.installPath, "scf-manifest.xml").toURL());
        // The root must be a scf-manifest element; otherwise selectSingleNode returns null and the
        // next line fails with a NullPointerException.
        Element root = (Element)parser.getDocument().selectSingleNode("/scf-manifest");

        // getElementsByTagName searches all descendants, so a deployment_order element anywhere in
        // the manifest counts.
        NodeList orders = root.getElementsByTagName("deployment_order");
        // false tells install to fall back to deploying every EAR with the shared deployData map.
        if (orders.getLength() == 0) {
            return false;
        }
        logger.log(Level.INFO, "Deploying the EARs in the order specified in the scf-manifest.xml");
        // Yea, we will just use the first match...only one is specified.
        Element deployOrderElement = (Element)orders.item(0);
        // Only the deploy elements under the first deployment_order element are considered.
        NodeList deployOrders = deployOrderElement.getElementsByTagName("deploy");
        // The outer loop runs once per deploy element while order counts 1, 2, ... n, and the
        // inner loop deploys the element whose index equals order. Example: indexes 2, 1, 3 in
        // document order deploy the second element, then the first, then the third. An order with
        // no matching element deploys nothing, and an index above n is never reached.
        for (int i1 = 0, order = 1; i1 < deployOrders.getLength(); order++,i1++) {
            for (int i2 = 0; i2 < deployOrders.getLength(); i2++) {
                Element deployElement = (Element)deployOrders.item(i2);
                String orderIndex = deployElement.getAttribute("index");
                // Every index is parsed before it is compared; a missing attribute yields empty
                // text and any non-integer throws NumberFormatException, which ends the method and
                // install.
                if (order != Integer.parseInt(orderIndex)) {
                    continue;
                }
                // The name must equal an EAR file name returned by prepEarFiles for
                // getEarPathFromList to find a path.
                String earName = deployElement.getAttribute("name");
                // at this point we have a valid order and ear name
                // The array for the main install method call include deploy app component name, the context, and
                // a mapping to deployed uri to context associated with deployment.
                Object[] deployParams = new Object[3];
                // Leverage the J2EEServer's deployEAR operation.
                deployParams[0] = getEarPathFromList(earName, earFiles);
                // In order to have multiple ears come in for multiple owt components, deployed component names must be unique for
                // the server.  To do this, we are going to prefix the deployment app component name uniquely per instance
                // to remove any chance of clashes.
                String appName = earName.substring(0,earName.indexOf(".ear"));
                // The EAR name must contain ".ear" or substring throws. Example: instance JAS1 and
                // webclient.ear give the application name JAS1_webclient, keeping names unique
                // when several instances share a server.
                deployParams[1] = new StringBuffer().append(instanceName).append("_").append(appName).toString();
                // Ordered deployments get a fresh empty map instead of deployData, so neither
                // targetType nor classLoaderMode is sent to deployEAR on this path.
                deployParams[2] = new HashMap();
                try {
                    logger.log(
                        Level.INFO,
                        new StringBuffer()
                                .append("Deploying the EAR '")
                                .append(deployParams[0])
                                .append("', order=")
                                .append(orderIndex)
                                .append(", to the application server.")
                                .toString());
                    // Deployments happen one at a time in the order found above, each waiting for
                    // the previous deployEAR call to return.
                    mBeanServer.invoke(
                        getAppServerObjectName(),
                        "deployEAR",
                        deployParams,
                        new String[] { "java.lang.String", "java.lang.String", "java.util.Map" });
                }
                catch (Exception e) {
                    String msg = new StringBuffer()
                                        .append("Failed to deploy the ear '")
                                        .append(deployParams[0])
                                        .append("' with application name '")
                                        .append(deployParams[1])
                                        .append("'.")
                                        .toString();
                    logger.log(Level.WARNING, msg, e);
                    // The first failure stops the remaining orders; EARs deployed for earlier
                    // orders stay deployed.
                    throw new Exception(msg, e);
                }
                // we have deployed something in this position, move on to the next order
                break;
            }            
        }

        // true means the manifest controlled deployment, even when some orders matched no element.
        return true;
    }

    /**
     * Compares two heap size settings such as "512m".
     * @param first
     * @param second
     * @return 1 if first is larger, -1 if it is smaller, 0 otherwise
     */
    private int compareHeapSizes(String first, String second)
    {
        // Longer text always ranks larger; only same-length values are compared by their number
        // without the last character. Examples: "1024m" against "512m" gives 1 by length alone;
        // "768m" against "512m" parses 768 and 512 and gives 1; "512m" against "512g" parses equal
        // prefixes and gives 0. Null counts as empty text, so any value beats null.
        int r = 0;
        if (first == null) {
            first = "";
        }
        if (second == null) {
            second = "";
        }
        int firstLen = first.length();
        int secondLen = second.length();
        if (firstLen > secondLen) {
            r = 1;
            return r;
        }
        else if (firstLen < secondLen) {
            r = -1;
            return r;
        }
        else {
            // Lengths are the same... try a string compare
            r = first.compareTo(second);
            if (r != 0) {
                // Different one-character values count as equal, since dropping the last character
                // leaves nothing to parse.
                if (firstLen < 2) {
                    // just one character...should not compare
                    return 0;
                }
                // not equal
                String firstSub = first.substring(0, firstLen - 1);
                int i1 = 0;
                try {
                    // A prefix that does not parse counts as 0, so "abcm" against "512m" gives -1.
                    i1 = Integer.parseInt(firstSub);
                } catch (Exception e) {
                    // do nothing
                }
                String secondSub = second.substring(0, secondLen - 1);
                int i2 = 0;
                try {
                    i2 = Integer.parseInt(secondSub);
                } catch (Exception e) {
                    // do nothing
                }
                if (i1 > i2) {
                    return 1;
                }
                else if (i1 < i2) {
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * <p>The install operation is called to deploy and install the application instance.
     * </p>
     * 
     * @exception Exception if an error occurs
     */
    public boolean install()
            throws Exception {

        // This local variable shadows the field of the same name, so install never changes the
        // classLoaderMode field that changeComponentWithUserName reuses.
        String classLoaderMode = null;

        try {
            // getAppServerObjectName throws instead of returning null, so a missing server usually
            // leaves here through its InstanceNotFoundException rather than this message.
            if (j2eeServer == null || getAppServerObjectName() == null){
                throw new Exception("Null Application Server Instance Specified");
            }
            logger.log(
                Level.INFO,
                new StringBuffer()
                    .append("Installing the instance '")
                    .append(getInstanceName())
                    .append("'.")
                    .toString());

            // Make sure the specified application server is defined.
            try {
                // A MalformedObjectNameException is ignored here; the malformed name then fails at
                // the next getAppServerObjectName call.
                mBeanServer.getObjectInstance(getAppServerObjectName());
            }
            catch (InstanceNotFoundException e) {
                throw new Exception(new StringBuffer()
                    .append("The application server named '")
                    .append(instanceName)
                    .append("' is no longer valid.")
                    .toString());
            }
            catch (javax.management.MalformedObjectNameException necessary) {
                // ignored
            }
            
            logger.log(
                Level.FINE,
                new StringBuffer()
                    .append("The instance '")
                    .append(getInstanceName())
                    .append("' will be installed to the application server '")
                    .append(mBeanServer.getAttribute(getAppServerObjectName(), "description"))
                    .append("'.")
                    .toString());

            // Two events are recorded: install, then changeComponent with an empty oldComponent,
            // since a fresh install replaces no component.
            recordHistoricalEvent("install");
            
            XMLElement changeElement = recordHistoricalEvent("changeComponent");
            changeElement.setAttribute("instanceName", instanceName);
            changeElement.setAttribute("targetType", targetType);
            changeElement.setAttribute("oldComponent", "");
            changeElement.setAttribute("newComponent", componentName);
            try {
                // A component without a readable version only leaves newVersion unset; the install
                // carries on.
                changeElement.setAttribute("newVersion", 
                    mBeanServer.getAttribute(ObjectName.getInstance(componentName), 
                                             "version").toString());
            }
            // just don't want instance creation/install to die with an exception
            catch (Throwable t) {
                //do nothing
            }
            saveHistoryDocument();

            File[] earFiles = null;
            
            try {
                // prepEarFiles extracts and repackages the component; any failure is rewrapped
                // with this message, and install stops before moving ini files or touching the
                // server.
                earFiles = prepEarFiles(ObjectName.getInstance(componentName));
            }
            catch (Throwable t) {
                String msg = new StringBuffer()
                                    .append("Unable to install the instance '")
                                    .append(getInstanceName())
                                    .append("';  ")
                                    .append("an error occurred while preping ")
                                    .append("the EAR files.")
                                    .toString();
                logger.log(Level.WARNING, msg, t);
                throw new Exception(msg, t);
            }
            
            //move out the ini files to the config dir
            if (!targetType.equals("collabportal")){
                // Every type except collabportal moves these five files; collabportal gets the
                // same list without browscap.ini.
                String[] iniFiles =
                        new String[] {"jas.ini", "jdbj.ini",
                            JdelogPropertiesManager.JDELOG_PROP_FILE_NAME, "browscap.ini",
                            "TokenGen.ini"};
                for (int i=0; i<iniFiles.length; i++){
                    File iniFile = new File(this.getInstallPath(), iniFiles[i]);
                    File iniFileInConfig = new File(getConfigDir(), iniFiles[i]);
                    // When both copies exist the packaged copy wins: the config copy is deleted
                    // and the packaged file then moved over. A file only in the config directory
                    // is left alone, and a file only in the package is moved in.
                    if (iniFile.exists() && iniFileInConfig.exists()){
                        // this config file came with the package so the one installed in the config
                        // dir could be out of date if we value the ones coming with the package
                        iniFileInConfig.delete();
                    }
                    if (iniFile.exists() && !iniFileInConfig.exists()){
                        try {
                            // moveFile copies and then deletes the source, returning false without
                            // an exception when the copy fails; that result is not checked, so the
                            // packaged file may stay where it was.
                            moveFile(iniFile, iniFileInConfig);
                        } catch (IOException e) {
                            logger.log(Level.WARNING, 
                                       new StringBuffer()
                                        .append("Unable to move file '")
                                        .append(iniFiles[i])
                                        .append("' into configuration ")
                                        .append("directory")
                                        .toString(), 
                                        e);
                        }
                    }
                    
                }                                                               
            }else { //sp
                // Same replacement rule as above, applied to the collabportal list.
                String[] iniFiles =
                    new String[] {"jas.ini", "jdbj.ini",
                        JdelogPropertiesManager.JDELOG_PROP_FILE_NAME, 
                        "TokenGen.ini"};
                for (int i=0; i<iniFiles.length; i++){
                    File iniFile = new File(this.getInstallPath(), iniFiles[i]);
                    File iniFileInConfig = new File(getConfigDir(), iniFiles[i]);
                    if (iniFile.exists() && iniFileInConfig.exists()){
                        // this config file came with the package so the one installed in the config
                        // dir could be out of date if we value the ones coming with the package
                        iniFileInConfig.delete();
                    }
                    if (iniFile.exists() && !iniFileInConfig.exists()){
                        try {
                            moveFile(iniFile, iniFileInConfig);
                        } catch (IOException e) {
                            logger.log(Level.WARNING, 
                                       new StringBuffer()
                                        .append("Unable to move file '")
                                        .append(iniFiles[i])
                                        .append("' into configuration ")
                                        .append("directory")
                                        .toString(), 
                                        e);
                        }
                    }
                    
                }                                                               
            }

            // If this is owl, we need to set the jvm option for the ini file loc if the
            // target is not a webserver
            if (E1AgentUtils.compareTargetType(j2eeServer, "owl_")
                && !targetType.equals("webserver")){
                //insert the proper JVM parameters into the installed application server
                StringBuffer jvmOptBuff = new StringBuffer("-Ddefault_path=");
                // configure for jdelog properties to exists in config dir
                jvmOptBuff.append(getConfigDir());
                // Runs only when compareTargetType matches j2eeServer against "owl_" and this is
                // not the webserver type. configureJVMOption receives "-Ddefault_path=" as its
                // first argument and the whole option, such as
                // -Ddefault_path=/agent/targets/X/config, as its second; a failure is logged and
                // install goes on.
                try {
                    mBeanServer.invoke(
                        ObjectName.getInstance(this.j2eeServer),
                        "configureJVMOption",
                        new Object[] { "-Ddefault_path=", 
                                       jvmOptBuff.toString() },
                        new String[] {"java.lang.String",
                                      "java.lang.String"});
                }
                catch (Throwable t1) {
                    //catch anything on configuring the jvm
                    logger.log(Level.WARNING, 
                               MessageFormat.format(
                                "Unable to modify the JVM option {0} ;  the application server threw an exception while configuring the values.  The JVM parameter will not be set.",
                                jvmOptBuff.toString()),
                                t1);
                }
            }

            logger.log(Level.FINE, "Initializing the default configuration..");
            // Only this first notification is guarded against a null objectName; the later ones
            // are sent without the check.
            if (objectName != null) {
                sendNotification(new Notification(
                    "com.brivoza.mgmt.instance.deploy",
                    objectName,
                    System.currentTimeMillis(),
                    "Initializing the default configuration.."));
            }
            
            logger.log(Level.FINE, "Deploying the EAR file to the J2EE server.");
            sendNotification(new Notification(
                "com.brivoza.mgmt.instance.deploy",
                objectName,
                System.currentTimeMillis(),
                "Deploying the EAR file to the J2EE server."));
                
            // Attempt to handle ordered deployment of ears.
            if (!deployInOrder(earFiles)) {
                // Reached only when the manifest has no deployment_order. Clearing first drops
                // keys left by an earlier install or component change.
                if (!deployData.isEmpty())
                        deployData.clear();
    
                // Reads the value attribute of the manifest's classLoaderMode element; a missing
                // element leaves val null and the default rule below applies.
                Object val = E1AgentUtils.extractXMLValue(
                    new StringBuffer()
                    .append(this.installPath)
                    .append(File.separatorChar)
                    .append("scf-manifest.xml")
                    .toString(),
                    "/scf-manifest/classLoaderMode/@value",
                    String.class.getName(),
                    null);        
                if (val != null){
                    classLoaderMode = (String)val;
                }
                deployData.put("targetType",targetType);
                // Without a manifest value, sbfserver or a WSRP-enabled instance gets PARENT_FIRST
                // and all others PARENT_LAST. Example: isWsrp left true by prepEarFiles gives
                // PARENT_FIRST, while a WSRP extraction failure in repackWar gives PARENT_LAST.
                if ( classLoaderMode == null) {
                    if ("sbfserver".equals(targetType) || isWsrp ) {
                        classLoaderMode = "PARENT_FIRST";
                    } else {
                        classLoaderMode = "PARENT_LAST";
                    }
                }
                deployData.put("classLoaderMode", classLoaderMode); 

                // The array for the main install method call include deploy app component name, the context, and
                // a mapping to deployed uri to context associated with deployment.
                Object[] deployParams = new Object[3];
                // With a single EAR the application name is the instance name itself; with
                // several, each EAR is named instance_ear, for example JAS1_webclient.
                deployParams[1] = instanceName;
                // Leverage the J2EEServer's deployEAR operation.
                for (int i=0; i<earFiles.length; i++)
                {
                    deployParams[0] = earFiles[i].getAbsolutePath();
                    
                    // In order to have multiple ears come in for multiple owt components, deployed component names must be unique for
                    // the server.  To do this, we are going to prefix the deployment app component name uniquely per instance
                    // to remove any chance of clashes.
                    if (earFiles.length > 1)
                    {
                        // Each EAR name must contain ".ear" or substring throws.
                        String appName = earFiles[i].getName().substring(0,earFiles[i].getName().indexOf(".ear"));
                        deployParams[1] = new StringBuffer().append(instanceName).append("_").append(appName).toString();
                    }
        
                    // All EARs in this loop share the same deployData map.
                    deployParams[2] = deployData;
                    try {
                        logger.log(
                            Level.INFO,
                            new StringBuffer()
                                    .append("Deploying the EAR '")
                                    .append(deployParams[0])
                                    .append("' to the application server.")
                                    .toString());
                        mBeanServer.invoke(
                            getAppServerObjectName(),
                            "deployEAR",
                            deployParams,
                            new String[] { "java.lang.String", "java.lang.String", "java.util.Map" });
                    }
                    catch (Exception e) {
                        String msg = new StringBuffer()
                                            .append("Failed to deploy the ear '")
                                            .append(deployParams[0])
                                            .append("' with instance name '")
                                            .append(deployParams[1])
                                            .append("'.")
                                            .toString();
                        logger.log(Level.WARNING, msg, e);
                        throw new Exception(msg, e);                
                    }   
                }
            }
            
            //need to record the context and the deployed location in the webserver case
            File deployedFile = null;
            // contextMapping and deployedFile are set only for the webserver type; deployedFile
            // stays null otherwise, and it is used only in the webserver block further down.
            if (targetType.equals("webserver")){
                // Both values are read from webclient.ear under the install path; for a webserver
                // instance that file is expected to be among the repacked EARs.
                String cRoot = E1AgentUtils.getApplXmlElementValue(this.installPath + File.separator + 
                			"webclient.ear",
                			"context-root");
                String uri = E1AgentUtils.getApplXmlElementValue(this.installPath + File.separator + 
                			"webclient.ear",
                			"web-uri");
                contextMapping.put(cRoot,uri);

                // getDeployedLocation returns null when it cannot work out a path, in which case
                // new File(null) throws NullPointerException and install stops here.
                deployedFile = new File(getDeployedLocation());
            }
            
            //configure the port and context to listen
            if (!(targetType.equals("collabportal")
                 || targetType.equals("sbfserver"))){
                // collabportal and sbfserver get no port or context configuration; every other
                // type gets httpPort and the context field sent to configureHttpPort, whose
                // failure ends install.
                String logMessage = 
                    new StringBuffer().append("Configuring ")
                                      .append("the HTTP port to '")
                                      .append(httpPort)
                                      .append("'.")
                                      .toString();
                logger.log(
                    Level.FINE, 
                    logMessage);
                sendNotification(new Notification(
                    "com.brivoza.mgmt.instance.deploy",
                    objectName,
                    System.currentTimeMillis(),
                    logMessage));
                mBeanServer.invoke(getAppServerObjectName(), 
                                   "configureHttpPort",
                                   new Object[] { instanceName, 
                                                  new Integer(httpPort),
                                                  context},
                                   new String[] { "java.lang.String", "int",
                                                  "java.lang.String"});
                logger.fine(
                    new StringBuffer()
                        .append ("Finished confiuring HTTP port for instance ")
                        .append (instanceName)
                        .toString());
            }

            // Read the heap sizes and JVM parameters from the scf-manifest.xml
            String initialHeap = null;
            // Both stay null unless the manifest's jvm-args element provides them; the defaults
            // are applied later.
            String maxHeap = null;
			try {
                // Any error in this block, including a manifest parse failure, is swallowed, and
                // the heap defaults below still apply; only configureJVMOption failures are caught
                // one by one.
                File file = new File(installPath, "scf-manifest.xml");
                if (file.exists()) {
                    DOMParser parser = new DOMParser();
                    parser.parse(file.toURL());
                    XMLElement jvmArgs = (XMLElement)E1AgentUtils.xmlFindFirstChild(
                        parser.getDocument().getDocumentElement(),
                        "jvm-args");
                    
                    if(jvmArgs!=null){
                    	initialHeap = jvmArgs.getAttribute("initialHeapSize");
                    	maxHeap = jvmArgs.getAttribute("maxHeapSize");
                    	// iterate first level children for parameter
						for(Node curChild = jvmArgs.getFirstChild();curChild != null; curChild = curChild.getNextSibling()) {
							// Only direct children named parameter are considered; other elements
							// and text nodes are skipped.
							if (curChild.getNodeType() == Node.ELEMENT_NODE && "parameter".equals(curChild.getNodeName())) {
								String appServerAttr = ((Element)curChild).getAttribute("appServer");
								// A parameter without an appServer attribute applies to every
								// server; otherwise it applies when the server's targetType
								// appears inside the attribute text. Example: appServer
								// "oas_1013,was6" applies to a server of type was6.
								if (appServerAttr == null 
									|| appServerAttr.indexOf(getAppServerObjectName().getKeyProperty("targetType")) != -1) {
									String m = ((Element)curChild).getAttribute("match");
									if (m == null) {
										logger.log(Level.WARNING, "Unable to modify the JVM options using the parameters defined in the scf-manifest.xml;  a required attribute of the 'parameter' element named 'match' was not defined.  The JVM option will not be configured.");
										continue;
									}
									String v = ((Element)curChild).getAttribute("value");
									if (v == null) {
										logger.log(Level.WARNING, "Unable to modify the JVM options using the parameters defined in the scf-manifest.xml;  a required attribute of the 'parameter' element named 'value' was not defined.  The JVM option will not be configured.");
										continue;
									}
									
									//check if agentplatform matches
									String pStr = ((Element)curChild).getAttribute("platform");
									// platform is a comma list, each entry trimmed and compared
									// exactly with the agent's platform; a parameter whose list
									// names none of them is skipped. Example: "os400, linux"
									// applies on os400.
									if (pStr != null) {
										String[] platforms = pStr.split(",");
										boolean wasMatch = false;
										if (platforms != null && platforms.length != 0) {
											for (int i1 = 0; i1 < platforms.length; i1++){
												if (E1Agent.getAgent().getPlatform().equals(platforms[i1].trim())) {
													wasMatch = true;
													break;
												}
											}
										}
										if (!wasMatch) {
											logger.log(Level.FINE, "Not modifying the JVM options to include value {0} because it is not required on the current platform", new Object[] { v });
											continue;
										}
									}
									try {
										// Each parameter's failure is logged separately and the
										// remaining parameters are still applied.
										mBeanServer.invoke(
											ObjectName.getInstance(this.j2eeServer),
											"configureJVMOption",
											new Object[] { m, v},
											new String[] {"java.lang.String", "java.lang.String"});
									} catch (Throwable t2) {
										//catch anything on configuring the jvm
										logger.log(Level.WARNING, 
												   MessageFormat.format("Unable to modify the JVM option {0} using search text {1} defined in the scf-manifest.xml;  the application server threw an exception while configuring the values.  The JVM parameter will not be set.", m, v),
													t2);
									}
								}
							}
						}
                    }
                }
        	} catch (Throwable e) {
        		// the defaults are used below
        	}
            
            // Read once before the server is stopped and reused by the os400 and folder steps,
            // which only run for non-federated servers.
            boolean isFederated = determineIsFederatedServer();
            String currentInitialHeap = 
                    (String)mBeanServer.getAttribute(getAppServerObjectName(), "initialHeapSize");
            String currentMaxHeap =
                (String)mBeanServer.getAttribute(getAppServerObjectName(), "maxHeapSize");
            // The defaults apply only when jvm-args supplied no value or reading the manifest
            // failed before the attributes were read.
            if (initialHeap == null) {
                initialHeap = "512m";
            }
            if (maxHeap == null) {
                maxHeap = "512m";
            }
            // Heap settings only grow: the server value is replaced only when compareHeapSizes
            // ranks the manifest value larger. Example: a server at 1024m keeps it when the
            // default 512m is offered.
            if (compareHeapSizes(initialHeap, currentInitialHeap) > 0) {
                logger.finer(
                    new StringBuffer()
                        .append("Setting server initialHeapSize to ")
                        .append (initialHeap)
                        .append (" for instance ")
                        .append (instanceName)
                        .toString());
                mBeanServer.setAttribute(getAppServerObjectName(),
                                         new Attribute("initialHeapSize", initialHeap));
            } else {
                logger.finer (
                    new StringBuffer()
                        .append ("Existing initialHeapSize setting of ")
                        .append (currentInitialHeap)
                        .append (" was not changed for instance ")
                        .append (instanceName)
                        .toString());	
            }
            // Same rule for the maximum heap, checked independently of the initial heap.
            if ( compareHeapSizes(maxHeap, currentMaxHeap) > 0) {
                logger.finer(
                    new StringBuffer()
                        .append("Setting server maxHeapSize to ")
                        .append (maxHeap)
                        .append (" for instance ")
                        .append (instanceName)
                        .toString());
                mBeanServer.setAttribute(getAppServerObjectName(),
                                         new Attribute("maxHeapSize", maxHeap));
            } else {
                logger.finer (
                    new StringBuffer()
                        .append ("Existing maxHeapSize setting of ")
                        .append (currentMaxHeap)
                        .append (" was not changed for instance ")
                        .append (instanceName)
                        .toString());	
            }
            try {
                logger.finer(
                    new StringBuffer()
                        .append("Stopping server for instance ")
                        .append (instanceName)
                        .toString());
                // The stop operation is invoked with no arguments on the whole server MBean. A
                // failure does not end install; instead the server's state attribute is read to
                // tell whether it is still stopping or did not stop.
                mBeanServer.invoke(getAppServerObjectName(), 
                                   "stop",
                                   null,
                                   null);
            } catch (Exception e) {
                logger.finer(new StringBuffer().append("Getting server state for instance ").append (instanceName).toString());
                // this often fails for clusters, which makes sense as the cluster probably should not be shutting down
                int serverState = Integer.parseInt(mBeanServer.getAttribute(getAppServerObjectName(), "state").toString()); 
                if (serverState == STATE_STOPPING) {
                    logger.fine(new StringBuffer()
                                    .append("The j2ee container for instance '")
                                    .append(instanceName)
                                    .append("' is stopping but has not fully stopped")
                                    .toString());
                } else if (serverState != STATE_STOPPED) {
                    logger.warning(new StringBuffer()
                                    .append("The j2ee container for instance '")
                                    .append(instanceName)
                                    .append("' could not be stopped.")
                                    .toString());
                }
            }
            
            if ("webserver".equals(targetType)) {
				// need to set authorities for the mailmerge on iseries if fully local
				if ("os400".equals(E1Agent.getAgent().getPlatform())
					&& deployedFile.exists() && !isFederated) {
					// Goes three levels above the deployed location. Example: /p/q/r/s gives /p,
					// and that whole tree gets chmod -R 755 through the command built by
					// getIseriesChmodCmd.
					String dirPath = deployedFile.getParentFile().getParentFile().getParent();
					
					String[] iseriesCommands = new String[]{"localhost","*CURRENT","*CURRENT"};
					long timeout = 0; //Hard code timeout for 0.

					//Construct iSeries command
					String chmodCommand = getIseriesChmodCmd(dirPath);

					// The command is null only when dirPath is null; then the permissions are left
					// unset and only a warning is written.
					if (chmodCommand != null) {
						ProcessIseriesCommands commandUtil = new ProcessIseriesCommands(iseriesCommands, chmodCommand, 
							null, timeout);
						logger.info(new StringBuffer().append("Configuring the appropriate file system permissions on directory '").append(dirPath).append("'").toString());
								
						try {	
							commandUtil.spawnChildProcess();
						} catch(Exception e) {
							logger.warning(new StringBuffer().append("Error occurred when running the iSeries command '")
								.append(chmodCommand).append("'. Error: ").append(e.getMessage()).toString());
							logger.warning(new StringBuffer().append("Authorities could not be set on the directory '")
								.append(dirPath).append("'.  This will need to occur before accessing the instance '")
								.append(instanceName).append("'").toString());
						} finally {
							if (commandUtil != null) {
								commandUtil.cleanUp();
							}
						}
						
					} else {
						logger.warning(new StringBuffer().append("iSeries command could not be created. Authorities could not be set on the directory '")
						.append(dirPath).append("'.  This will need to occur before accessing the instance '")
						.append(instanceName).append("'").toString());
					}
				}

                logger.log(
                    Level.FINE, 
                    new StringBuffer()
                            .append ("Configuring the mail merge location ")
                            .append("for '") 
                            .append (instanceName)
                            .append ("'.")
                            .toString());

                try{
                	// The first MBean for this instance's jas_mailmergeanddocgen metric is used.
                	// When none exists, next() throws and the Throwable catch leaves the mail
                	// merge location unset.
                	ObjectName docgenObjName = 
                		mBeanServer.queryNames(
                		ObjectName.getInstance(new StringBuffer()
                			.append("jde:instanceName=")
                			.append(instanceName)
                			.append(",")
                			.append("metricName=")
                			.append("jas_mailmergeanddocgen")
                			.append(",*")
                			.toString()), 
                		null).iterator().next();
                	
                		File mailMergeDir = new File(deployedFile.getAbsolutePath(), "MailMerge");
                		// need to create folder for docgen if not federated
                		if (!mailMergeDir.exists() && !isFederated) {
                			// The folder is created only when missing and the server is not
                			// federated; in the federated case the location attribute below is
                			// still set to a path under the deployed location.
                			logger.log(
                				Level.FINE, 
                				new StringBuffer()
                				.append("Creating the directory '") 
                				.append (mailMergeDir.getAbsolutePath())
                				.append("' for performing mail merges for instance '")
                				.append(instanceName)
                				.append("'.")
                				.toString());
                			mailMergeDir.mkdirs();

                			// On os400 the new folder's owner is changed and *PUBLIC is given
                			// *RWX; a failed grant is only logged.
                			if ("os400".equals(E1Agent.getAgent().getPlatform())
                					&& deployedFile.exists() && !isFederated) {

                       				//change owner of MailMerge folder
                       				OS400Utils or400 = new OS400Utils("localhost");
                        			or400.changeOS400DirOwner(deployedFile, "MailMerge");

                        			//add authorities to *PUBLIC
                        			String permission = "*RWX";
                        			String userID = "*PUBLIC";

                        			if (!or400.assignDirPermissions(mailMergeDir.getAbsolutePath(), userID, permission)) {
                        				logger.warning(new StringBuffer().append("Giving '").append(permission)
                        						.append("' permissions to folder '").append(mailMergeDir.getAbsolutePath())
                        						.append("' for user '").append(userID)
                        						.append("' failed, manual configuration may be necessary.").toString());
                        			}
                			}
                		}
                		// Set even when the folder already existed, so the mail merge component
                		// always points at this instance's deployed location.
                		mBeanServer.setAttribute(
                				docgenObjName, 
                				new Attribute("mailMergeLocation", 
                						mailMergeDir.getAbsolutePath()));

                } catch (Throwable t){
                	//just continue on. the user will be alerted when trying to access the outgoing email config in the console
                }

                logger.log(
                    Level.FINE, 
                    new StringBuffer().append ("Creating the MOQUEUE location for '")
                             .append (instanceName)
                             .append ("'.")
                             .toString());

               	try{                		
            		// The moqueue folder follows the same rule as MailMerge, but no MBean
            		// attribute records its location.
            		File moQueueDir = new File(deployedFile.getAbsolutePath(), 
            									"moqueue");
            		// need to create the folder if not federated
            		if (!moQueueDir.exists() && !isFederated) {
            			logger.log(
            				Level.FINE, 
            				new StringBuffer()
            				.append("Creating the directory '") 
            				.append (moQueueDir.getAbsolutePath())
            				.append("' for instance '")
            				.append(instanceName)
            				.append("'.")
            				.toString());
            			moQueueDir.mkdirs();

            			if ("os400".equals(E1Agent.getAgent().getPlatform())
            					&& deployedFile.exists() && !isFederated) {

                   				//change owner of the moqueue folder
                   				OS400Utils or400 = new OS400Utils("localhost");
                    			or400.changeOS400DirOwner(deployedFile, "moqueue");
            			}
            		}

                } catch (Throwable t){
                	//just continue on. 
                }
            }
            
            // Log discovery reruns after install so the newly deployed instance's log files are
            // found.
            reloadLogFiles();

            String logMessage = new StringBuffer()
                        .append("Successfully installed the instance named '")
                        .append(getInstanceName())
                        .append("'.")
                        .toString();
            logger.log(Level.FINE, logMessage);

            sendNotification(new Notification(
                "com.brivoza.mgmt.instance.deploy",
                objectName,
                System.currentTimeMillis(),
                logMessage));
            
        } finally {
            // The finally block sends DEPLOYMENT FINISHED whether install succeeds or throws; on
            // success it follows the success notification above.
            this.sendNotification(new Notification(
                "com.brivoza.mgmt.instance.deploy",
                objectName, 
                System.currentTimeMillis(),
                "DEPLOYMENT FINISHED"));                
        }
        // A normal return is always true; failures leave by an exception.
        return true;
    }   // Close install().

    /**
     * <p>A utility method the extracts the EAR file contained within the specified software component.
     * </p>
     * 
     * @param componentObjectName the name of the component to be prepared (i.e. ...Name=owwebApp)
     */
    protected File[] prepEarFiles(ObjectName componentObjectName)
            throws SCFException {
                
        // note: passing null will throw an NPE
        if (componentObjectName == null)
            throw new NullPointerException("null component name specified.");
        // Although only SCFException is declared, a missing target directory raises
        // IllegalStateException.
        if (this.scfTargetDir == null || !scfTargetDir.exists()) {
            String msg = new StringBuffer()
                            .append("Unable to prep the ear files for ")
                            .append("component name '")
                            .append(componentObjectName)
                            .append("';  an internal error has occurred ")
                            .append("(scf target directory is null or invalid).")
                            .toString();
            logger.log(Level.WARNING, msg);
            throw new IllegalStateException(msg);
        }

        // Collects only the EARs that were actually repackaged; it becomes the returned array.
        ArrayList earFiles = new ArrayList();

        // If the component MBean is not registered at this point, it never will be.
        if (!mBeanServer.isRegistered(componentObjectName)) {
            // The error codes used in this method are 102 for a missing component, 103 for files
            // that could not be removed or no EAR found, 101 for a failed extraction and 50001 for
            // missing WSRP zips.
            String msg = new StringBuffer()
                                .append("Unable to prepare the EAR files ")
                                .append("contained in software component '")
                                .append(componentObjectName)
                                .append("';  the component could not be located.")
                                .toString();
            logger.log(Level.WARNING, msg);
            throw new SCFException(102L, msg);
        }

        String logMessage = new StringBuffer()
                                    .append("Inspecting the software component '")
                                    .append(componentObjectName.toString())
                                    .append("'.")
                                    .toString();
        logger.log(Level.FINE, logMessage);
        sendNotification(new Notification(
            "com.brivoza.mgmt.instance.deploy",
            objectName,
            System.currentTimeMillis(),
            logMessage));

        // Clean up the existing EAR files in the SCF target directory.
        File[] earFileList = scfTargetDir.listFiles(new FilenameFilter() {
            // Accepts names ending in .ear, in any case, that are not directories, so an exploded
            // directory named like an EAR is neither deleted nor repackaged.
            public boolean accept(File dir, String name) {
                boolean retVal = false;

                if (name.toLowerCase().endsWith(".ear")) {
                    // Check to make sure the EAR portion of the filename is not a directory.
                    retVal = !new File(dir.getAbsolutePath(), name).isDirectory();
                }

                return retVal;
            }
        });

        // Traverse the list of EAR files and remove each file that is found.  If an
        // EAR file fails to delete, the setup of this instance has failed.
        boolean earFilesDeleted = true;
        // listFiles returns null on an I/O error; that case is treated as nothing to delete.
        if (earFileList != null) {
            for (int i = 0; i < earFileList.length; i++) {
                logMessage = new StringBuffer()
                                     .append("Removing the existing ear file '")
                                     .append(earFileList[i].getAbsolutePath())
                                     .toString();
                logger.log(Level.FINE, logMessage);

                if (!earFileList[i].delete()) {
                    logMessage = new StringBuffer()
                                         .append("Unable to delete the file '")
                                         .append(earFileList[i].getAbsolutePath())
                                         .append("';  the file may be in use ")
                                         .append("or the agent is ")
                                         .append("running with insufficient privelages.")
                                         .toString();
                    logger.log(Level.WARNING, logMessage);
                    // Any single failed delete makes the flag false, but every file is still tried
                    // before the method gives up.
                    earFilesDeleted &= false;
                }
            }
        }

        if (!earFilesDeleted) {
            // One or more EAR files could not be removed => stop
            logMessage = new StringBuffer()
                                 .append("Unable to prepare the EAR files ")
                                 .append("contained within '")
                                 .append(componentObjectName.toString())
                                 .append("';  one or more existing EAR files could not be removed from '")
                                 .append(this.scfTargetDir.getAbsolutePath())
                                 .append("'")
                                 .toString();
            logger.log(Level.WARNING, logMessage);
            throw new SCFException(103L,
                                   logMessage);
        }
        
        // repackage any wsrp zip artifacts...these will be needed later for ear repack.
        // make sure to cleanup zips if detected.
        File[] wsrpZipList = scfTargetDir.listFiles(new FilenameFilter() {
            // Old zips are removed so that, after extraction, the zips present are the ones from
            // this component.
            public boolean accept(File dir, String name) {

                boolean retVal = false;

                if (name.toLowerCase().endsWith(".zip")) {
                    // Check to make sure the ZIP portion of the filename is not a directory.
                    retVal = !new File(dir.getAbsolutePath(), name).isDirectory();
                }
                return retVal;
            }   // Close accept(File,String).
        });

        // Traverse the list of ZIP files and remove each file that is found.  If the supplied
        // WSRP zip files fails to delete, the setup of this instance has failed.
        boolean wsrpZipDeleted = true;
        // Same delete-all-then-check rule as for the EAR files.
        if (wsrpZipList != null) {
            for (int i = 0; i < wsrpZipList.length; i++) {
                logMessage = new StringBuffer()
                                     .append("Removing the existing zip file '")
                                     .append(wsrpZipList[i].getAbsolutePath())
                                     .toString();
                logger.log(Level.FINE, logMessage);

                if (!wsrpZipList[i].delete()) {
                    logMessage = new StringBuffer()
                                         .append("Unable to delete the file '")
                                         .append(wsrpZipList[i].getAbsolutePath())
                                         .append("';  the file may be in use ")
                                         .append("or the agent is ")
                                         .append("running with insufficient privelages.")
                                         .toString();
                    logger.log(Level.WARNING, logMessage);
                    wsrpZipDeleted &= false;
                }
            }
        }

        if (!wsrpZipDeleted) {
            // One or more ZIP files could not be removed => stop
            logMessage = new StringBuffer()
                                 .append("Unable to prepare the ZIP files ")
                                 .append("contained within '")
                                 .append(componentObjectName.toString())
                                 .append("';  one or more existing EAR files could not be removed from '")
                                 .append(this.scfTargetDir.getAbsolutePath())
                                 .append("'")
                                 .toString();
            logger.log(Level.WARNING, logMessage);
            throw new SCFException(103L,
                                   logMessage);
        }

        logMessage = new StringBuffer()
                             .append("Extracting the software component '")
                             .append(componentObjectName.toString())
                             .append("' to '")
                             .append(this.scfTargetDir.getAbsolutePath())
                             .append("'.")
                             .toString();
        logger.log(Level.FINE, logMessage);
        sendNotification(new Notification(
            "com.brivoza.mgmt.instance.deploy",
            objectName,
            System.currentTimeMillis(),
            logMessage));

        //Invoke extract component
        try {
            // The component is extracted into the SCF target directory, which is where the EAR and
            // zip listings below look.
            extractComponent(
                componentObjectName.toString(),
                scfTargetDir.getAbsolutePath(),
                true);

        }
        catch (Exception ex) {
            String msg = new StringBuffer()
                                .append("Unable to extract the software ")
                                .append("component '")
                                .append(componentObjectName)
                                .append("' to location '")
                                .append(this.scfTargetDir.getAbsolutePath())
                                .append("';  the EAR files will not be ")
                                .append("prepared.")
                                .toString();
            logger.log(Level.WARNING, msg);
            throw new SCFException(101L,
                                   msg);
        }

        // Attempt to read the manifest and obtain the filename of the wsrp artifacts
        try {
            // The manifest is read from installPath; any error here is swallowed and
            // wsrpZipArtifacts keeps its earlier value.
            File manifestFile = new File(this.installPath, "scf-manifest.xml");
            if (manifestFile.exists()) {
                DOMParser parser = new DOMParser();
                parser.parse(manifestFile.toURL());

                NodeList wsrp = parser.getDocument().getElementsByTagName("wsrp-zip");
                if (wsrp.getLength() != 0) {
                    // there is a wsrp entry...obtain the names
                    wsrpZipArtifacts = new ArrayList();
                    for (int i=0; i<wsrp.getLength(); i++){
                        XMLElement wsrpZipElem = (XMLElement)wsrp.item(i);
                        wsrpZipArtifacts.add(wsrpZipElem.getAttribute("name"));
                    }
                }
            }
        }
        catch (Throwable t) {
            // just in case
        }

        // Re-check for the EAR file.
        earFileList = scfTargetDir.listFiles(new FilenameFilter() {
            // Same filter as the cleanup listing, now run after extraction so it sees the
            // component's EARs.
            public boolean accept(File dir, String name) {
                boolean retVal = false;

                if (name.toLowerCase().endsWith(".ear")) {
                    // Check to make sure the EAR portion of the filename is not a directory.
                    retVal = !new File(dir.getAbsolutePath(), name).isDirectory();
                }

                return retVal;
            }
        });


        // The WSRP setup runs only when the manifest named artifacts, so isWsrp keeps its previous
        // value when it did not.
        if (wsrpZipArtifacts != null) {
            // Lets put the artifacts in the temp location such that the repackage call will
            // only have to worry about looping and finding them.
            try {
                // need to know if we are configuring this instance for wsrp
                ObjectName owClusterConfigObjName = ObjectName.getInstance(
                    new StringBuffer()
                        .append("jde:instanceName=")
                        .append(instanceName)
                        .append(",")
                        .append("targetType=")
                        .append(targetType)
                        .append(",")
                        .append("metricName=")
                        .append("jas_owweb_configuration")
                        .append(",")
                        .append("metricGroup=")
                        .append("Web Runtime")
                        .append(",")
                        .append("metricType=config")
                        .toString());

                // The installWSRP attribute of this instance's jas_owweb_configuration MBean in
                // the Web Runtime group decides; the cast expects a Boolean.
                isWsrp = ((Boolean)mBeanServer.getAttribute(
                    owClusterConfigObjName, 
                    "installWSRP"
                    )).booleanValue();
            } catch (Exception e) {
                // something went bad, keep default of true for wsrp
                // we will find out if we setup correctly of not (i.e. artifacts exist)
                // when attempting to repackage the ear
                logger.fine("Did not find existing configuration setting for WSRP. Default is to configure. (" + e.getMessage() + ")");
                // When the setting cannot be read, WSRP is assumed wanted; repackWar clears the
                // flag if the artifacts then cannot be extracted.
                isWsrp = true; 
            }
            if (isWsrp){
                logMessage = "Setting up WSRP artifact zip files.";
                logger.log(Level.INFO, logMessage);
                File[] archives = scfTargetDir.listFiles (new FilenameFilter() {
                    public boolean accept (File dir, String name) {
                        boolean retVal = false;
                        if (name.toLowerCase().endsWith(".zip")) {
        	    		    retVal = !(new File (dir.getAbsolutePath(), name)).isDirectory();        
                        }
                        return retVal;
                    }   // Close accept(File, String).
                });
                logger.finest("Found following WSRP Zip Artifacts " + archives.toString());
                // Fewer zips than named artifacts raises SCFException 50001; extra zips are
                // allowed.
                if (archives == null || archives.length < wsrpZipArtifacts.size()) {
                    throw new SCFException(50001L, "Expecting zip file artifacts for WSRP and failed to find the correct number.");
                }
                // Every zip is compared with every name, ignoring case, and a matching name is
                // replaced by that zip's absolute path. Example: a name WSRP_X.zip matching file
                // wsrp_x.zip becomes /scf/dir/wsrp_x.zip; names with no match stay as bare names.
                for (int j=0; j<archives.length; j++) {
                    for(int k=0; k<wsrpZipArtifacts.size(); k++) {
                        if (archives[j].getName().equalsIgnoreCase(((String)wsrpZipArtifacts.get(k)))) {
                            // match
                            logger.finest("Found WSRP Artifact at " + archives[j].getAbsolutePath());
                            // record the full path of the wsrp artifact
                            wsrpZipArtifacts.set(k, archives[j].getAbsolutePath());
                        }
                    }
                }
            }
        }

        // Check again
        if (earFileList != null && earFileList.length != 0) {
            for (int i = 0; i < earFileList.length; i++) {

                // ================================================
                // Prepare temporary directory
                // ================================================
                File extractDir = new File(this.scfTargetDir, new StringBuffer()
                                                                      .append(earFileList[i].getName())
                                                                      .append(".tmp")
                                                                      .toString());

                // A leftover <ear>.tmp directory from an earlier run is removed first so stale
                // files are not packed into the new EAR.
                if (extractDir.exists()) {
                    // Attempt to delete the temporary directory and all subdirectories.

                    E1AgentUtils.recursiveDelete(extractDir);
                }

                extractDir.mkdirs();

                // ================================================
                // Extract the EAR
                // ================================================
                logMessage = new StringBuffer()
                                     .append("Extracting the EAR file '")
                                     .append(earFileList[i].getAbsolutePath())
                                     .append("'.")
                                     .toString();
                logger.log(Level.FINE, logMessage);
                sendNotification(new Notification(
                    "com.brivoza.mgmt.instance.deploy",
                    objectName,
                    System.currentTimeMillis(),
                    logMessage));

                try {
                    // The EAR is expanded into its temporary directory, and only WAR files at the
                    // top level of that directory are found, since listFiles does not recurse.
                    E1AgentUtils.extractJarFile(
                        earFileList[i].getAbsolutePath(),
                        extractDir.getAbsolutePath(),
                        true);
                        
                    File[] webFiles = extractDir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name){
                            return name.toLowerCase().endsWith(".war");
                        }
                    });
                    
                    // An EAR without a top-level .war is skipped entirely: it is not rebuilt and
                    // not added to the result, so install never deploys it.
                    if (webFiles == null || webFiles.length==0){
                        // skip EARs that contain no war
                        continue;
                    } else {
                        for (int j=0; j<webFiles.length; j++){
                            logMessage = new StringBuffer()
                                                 .append("Repackaging the WAR file '")
                                                 .append(webFiles[j].getAbsolutePath())
                                                 .append("'.")
                                                 .toString();
                            logger.log(Level.FINE, logMessage);
                            sendNotification(new Notification(
                                "com.brivoza.mgmt.instance.deploy",
                                objectName,
                                System.currentTimeMillis(),
                                logMessage));
                                
                            // repackWar reports failure by returning false rather than throwing,
                            // so a WAR that could not be repacked does not stop the EAR from being
                            // rebuilt.
                            repackWar(
                                webFiles[j].getParentFile().getAbsolutePath(),
                                webFiles[j].getName());
                        }
                    }

                    logMessage = new StringBuffer()
                                         .append("Repackaging the EAR file '")
                                         .append(earFileList[i].getAbsolutePath())
                                         .append("'.")
                                         .toString();
                    logger.log(Level.FINE, logMessage);

                    sendNotification(new Notification(
                        "com.brivoza.mgmt.instance.deploy",
                        objectName,
                        System.currentTimeMillis(),
                        logMessage));

                    // Rebuilds the EAR at its original path from the temporary directory, which
                    // now holds the repacked WARs.
                    E1AgentUtils.createJarFile(
                        earFileList[i].getAbsolutePath(),
                        extractDir.getAbsolutePath(),
                        true);

                    // include the ear in the returnable list
                    earFiles.add(earFileList[i]);
                }
                catch (Exception e) {
                    String msg = new StringBuffer()
                                        .append("Error Repackaging the EAR file ")
                                        .append(e)
                                        .toString();
                    logger.log(Level.FINE, msg);
                    // Any failure in extraction or packing aborts all remaining EARs; the cause is
                    // kept only in the message, logged at FINE.
                    throw new SCFException(msg);
                }
            }
            // The order follows listFiles, which the platform does not promise to sort; this is
            // the order used when deploying without a deployment_order.
            return (File[])earFiles.toArray(new File[earFiles.size()]);
        }
        else {
            logMessage = new StringBuffer()
                                 .append("Unable to prep the EAR files ")
                                 .append("contained in the software component '")
                                 .append(componentObjectName)
                                 .append("';  no ear files were found")
                                 .toString();
            logger.log(Level.WARNING, logMessage);
            // Finding no EAR after extraction is reported with code 103.
            throw new SCFException(103L, 
                                   logMessage);
        }
    }   // Close prepEarFiles(ObjectName).

    /**
     * Refreshes the watched directories from the jdelog manager when one exists, then rescans
     * them; the number of logs found is kept in logCount.
     */
    public void reloadLogFiles() {
        // reset the location for the logging as they may have been updated
        if (this.jdelogPropertiesManager != null) {
            super.setLogDirs(this.jdelogPropertiesManager);
        }

        // Find the log files for this instance.
        this.logCount = ServerLogFile.discoverLogs(
                            instanceName, 
                            targetType,
                            null,
                            getLogDirs(),
                            new FilenameFilter(){
                                // Accepts names ending in .log, .err or .out, plus rolled-over
                                // files containing ".log." that do not end in .lck. Example:
                                // app.log.1 is accepted, while app.log.lck is not.
                                public boolean accept(File dir, String name){
                                    return name.toLowerCase().endsWith(".log") 
                                           || name.toLowerCase().endsWith(".err")
                                           || name.toLowerCase().endsWith(".out")
                                           // catch rollovers
                                           || (name.toLowerCase().indexOf(".log.") != -1
                                               && !name.toLowerCase().endsWith(".lck"));
                                }
                            },
                            false);

        logger.finest(
            new StringBuffer()
                .append("Found ")
                .append(this.logCount)
                .append(" logs for instance '")
                .append(instanceName).append("'")
                .toString());
    }   // Close reloadLogFiles()

    /**
     * Only the field changes; no EAR is prepared or redeployed, unlike
     * changeComponentWithUserName.
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }   // Close setComponentName(String).

    /**
     * <p> The getComponentName operation obtains the instance's mounted component name.
     * </p>
     * 
     * @return the instance's mounted component name.
     */
    public String getComponentName() {
        return componentName;
    }   // Close getComponentName().

    /**
     * Returns this instance's application server object name
     * 
     * @return the app server object name for this instance
     */
    protected ObjectName getAppServerObjectName()
            throws MalformedObjectNameException, InstanceNotFoundException {

        ObjectName j2eeServerObjectName = null;
        try {
            // getObjectInstance is called only to raise InstanceNotFoundException when the server
            // is not registered, so callers get a name known to exist at that moment.
            j2eeServerObjectName = ObjectName.getInstance(this.j2eeServer);
            // ensure a call to pop the exception if needed before returning th object name
            mBeanServer.getObjectInstance(j2eeServerObjectName);
            return j2eeServerObjectName;
        }
        catch (javax.management.MalformedObjectNameException e) {
            logger.log(
                Level.WARNING, 
                new StringBuffer()
                    .append("The instance property j2eeServer is ")
                    .append("invalid :  '")
                    .append(this.j2eeServer)
                    .append("'.")
                    .toString(), 
                e);
            // A malformed name is logged at WARNING and rethrown; a missing server below is logged
            // only at FINE because it is expected while the server is not running.
            throw e;
        }
        catch (InstanceNotFoundException e) {
            logger.log(
                Level.FINE, 
                new StringBuffer()
                    .append("Unable to find the requested j2ee server ")
                    .append("object with name '")
                    .append(this.j2eeServer)
                    .append("', the server may ")
                    .append("not be running.")
                    .toString());
            throw e;
        }
    }   // Close getAppServerObjectName().

    /**
     * Copies the specified file
     * @param src the file to copy
     * @param dest the new file, which must not exist yet
     * @return true if the file was copied
     * @throws IOException
     */
    private boolean copyFile(File src, File dest) throws IOException {
        // A null, missing or directory source gives false without an exception.
        if (src == null || !src.exists() || src.isDirectory()) {
            return false;
        }
        // The destination must not exist yet; callers delete an existing copy before calling.
        if (dest == null || dest.exists() || dest.isDirectory()) {
            return false;
        }

        // The destination is created empty first; createNewFile returns false when the file
        // appeared in the meantime.
        if (!dest.createNewFile()) {
            return false;
        }

        // copy the file using streams
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
        }
        catch (FileNotFoundException fe) {
            // cannot copy file since it doesn't exist
            return false;
        }

        // now read from input and write to the output
        byte[] bytes = new byte[1024];
        int len;
        
        // Copies in blocks of up to 1024 bytes until read returns -1; a read of zero bytes writes
        // nothing and loops. Example: a 2500-byte file can arrive as reads of 1024, 1024 and 452
        // bytes, then -1.
        do {
            // read from the file
            len = in.read(bytes, 0, 1024);
            // write the amt read to the output
            if (len > 0)
                out.write(bytes, 0, len);

        } while (len >= 0);
        
        in.close();
        out.close();
        return true;
        
    }

    /**
     * Moves the specified file
     * @param src the file to move
     * @param dest the new file, which must not exist yet
     * @return true if the file was moved
     * @throws IOException
     */
    protected boolean moveFile(File src, File dest) throws IOException {

        // The source is deleted only after a successful copy, and the result of that delete is
        // ignored, so a true return does not prove the source is gone.
        if (copyFile(src, dest)) {
            // delete src
            src.delete();
            return true;
        } else {
            // copy failed
            return false;
        }
    }

    /**
     * This method provides an implementation to do the necessary configuration 
     * updates to the web.xml file.
     * @param filePath The path to the file to be updated
     * @return Whether this process was successful.
     */
    protected boolean updateWebXml(String filePath){
        logger.info(new StringBuffer()
            .append("Updating '")
            .append(filePath)
            .append("'")
            .toString());
        // WSRP servlet entries are added only while isWsrp is set, which prepEarFiles and
        // repackWar decide before this runs.
        if (isWsrp) { // true means we need to add wsrp elements to web.xml
            logger.info(new StringBuffer()
                .append("Processing wsrp elements for file '")
                .append(filePath)
                .append("'")
                .toString());
            
        	// The three checks below run one after another, so when more than one server type
        	// matches, the last match decides the manifest element and the owning element name.
        	XMLElement nodeToBeAdded = null;
        	String ownerElement = null;
        	//insert the appropriate wsrp elements into the installed web.xml file
        	if (E1AgentUtils.compareTargetType(j2eeServer, "was")){
        		//this is what we want, get ibm-servlets from scf-manifest.xml
        		nodeToBeAdded = 
                    E1AgentUtils.getSingleElementNode("ibm-servlets",
                    	 							  new File(this.installPath, "scf-manifest.xml").getAbsolutePath());
        		ownerElement = "servlet";
        	}
        	
        	//insert the appropriate wsrp elements into the installed application server
        	if (E1AgentUtils.compareTargetType(j2eeServer, "oas")){
                //this is what we want, get oas-servlets from scf-manifest.xml
                nodeToBeAdded = 
                    E1AgentUtils.getSingleElementNode("oas-servlets",
                                                      new File(this.installPath, "scf-manifest.xml").getAbsolutePath());
                ownerElement = "servlet-mapping";
            }

        	//insert the appropriate wsrp elements into the installed application server
        	if (E1AgentUtils.compareTargetType(j2eeServer, "owl_")){
                logger.finest(
                    "Found WSRP Entries for WLS in scf-manifest.xml");
                nodeToBeAdded = 
                    E1AgentUtils.getSingleElementNode("wls-servlets",
                                                      new File(this.installPath, "scf-manifest.xml").getAbsolutePath());
                ownerElement = "servlet-mapping";
            }
            
            // When no server type matched, or the manifest lacks the element, no WSRP entries are
            // added.
            if (nodeToBeAdded != null) {
            	// The entries are inserted into web-app next to the given owner element name; a
            	// false result is only logged and does not change this method's result.
            	boolean result = E1AgentUtils.addNodeSubElements(nodeToBeAdded,
            													  filePath,
            													  "web-app",
            													  ownerElement);
            	
            	if (!result) {
            		String mess = new StringBuffer().append("Problem adding nodes to file '").append(filePath).append("'").toString();
            		logger.info(mess);
            	}
                logger.finest(
                    "Successfully added WSRP information for WLS from scf-manifest.xml to web.xml");
            }
                	
            
            logger.info(new StringBuffer()
                .append("Completed processing wsrp for file '")
                .append(filePath)
                .append("'")
                .toString());
        }
        else {
            logger.info(new StringBuffer()
                .append("No need to process file '")
                .append(filePath)
                .append("' for wsrp.")
                .toString());
        }

        try {
            DOMParser parser = new DOMParser();
            // Validation is turned off and the document marked standalone before parsing the
            // extracted web.xml.
            parser.setValidationMode(0);
            parser.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
            parser.parse((new File(filePath)).toURL());
            
            XMLDocument document = parser.getDocument();

            // Only the first servlet whose servlet-class is com.brivoza.jas.ServletProxy is
            // updated; the file is rewritten only when that servlet exists.
            Node jdeServlet = document.selectSingleNode("//servlet[servlet-class = 'com.brivoza.jas.ServletProxy']");
            
            // Only an element result is changed. When web.xml has no servlet with that class, the
            // file is left as it was and the method still returns true.
            if (jdeServlet != null && jdeServlet.getNodeType() == Node.ELEMENT_NODE) {
                // A federated server gets the management server name and port plus the instance
                // name; a local one gets default_path set to the config directory, jde.home and
                // the instance name. jde.instance.name is set in both cases.
                if (determineIsFederatedServer()) {
                    setInitParam((Element)jdeServlet, 
                                 "jde.management.server.name", 
                                 E1Agent.getAgent().getManagementServerName());
                    setInitParam((Element)jdeServlet, 
                                 "jde.management.server.port", 
                                 new Integer(E1Agent.getAgent().getManagementServerPort()).toString());
                    setInitParam((Element)jdeServlet, 
                                 "jde.instance.name", 
                                 instanceName);
                }
                else {
                    setInitParam((Element)jdeServlet, 
                                 "default_path", 
                                 this.getConfigDir());
                    setInitParam((Element)jdeServlet, 
                                 "jde.home",
                                 E1Agent.getAgent().getJdeHome());
                    setInitParam((Element)jdeServlet, 
                                 "jde.instance.name", 
                                 instanceName);
                }
                
                OutputStream os = null;
                try {
                    // The whole document is written back over the same file; closing happens in
                    // finally, where any error, including a null stream, is ignored.
                    os = new FileOutputStream(filePath);
                    document.print(os);
                }
                finally {
                    try {os.close();} catch(Throwable e){}
                }
                
            }
            // true covers both a changed file and a file without the servlet.
            return true;
  
        }
        catch(Exception e) {
            logger.log(Level.WARNING, "Unable to obtain XML document builder, unable to continue modifying web.xml", e);
            // false means the parse, query or write failed; the WSRP insertion above does not
            // affect it.
            return false;
        }
  
     }
	 
     /**
      * Finds the init-param of the servlet whose param-name equals name, creating it if missing,
      * and leaves exactly one text value in its first param-value. Example: an init-param named
      * jde.home with value /old becomes /new when called with "jde.home" and "/new".
      */
     protected void setInitParam(Element servletE, String name, String value) {
         // check to see if that existing param already exists.
         Element initParamE = null;
         
         for (Node curChild = servletE.getFirstChild(); curChild != null; curChild = curChild.getNextSibling()) {
             if (curChild.getNodeType() != Node.ELEMENT_NODE) {
                 continue;
             }
             if ("init-param".equals(curChild.getNodeName())) {
                 // have an init param, check for match
                 for (Node grandChild = curChild.getFirstChild(); grandChild != null; grandChild = grandChild.getNextSibling()) {
                     if (grandChild.getNodeType() == Node.ELEMENT_NODE && "param-name".equals(grandChild.getNodeName())) {
                         // All direct text children are joined, so a name split over several text
                         // nodes still matches; whitespace is not trimmed, so " jde.home " does
                         // not match "jde.home".
                         String p = "";// final result for payload
                         for (Node child = grandChild.getFirstChild(); child != null; child = child.getNextSibling()) {
                             if (child.getNodeType() == Node.TEXT_NODE) {
                                 p += child.getNodeValue();
                             }
                         }
                         if (name.equals(p)) {
                             initParamE = (Element)curChild;
                             break;
                         }
                     }
                 }
                 if (initParamE != null) {
                     break;
                 }
             }
         }
         // A new init-param goes right after servlet-class, or at the end when servlet-class is
         // last or missing.
         if (initParamE == null) {
             // did not find, create it
             // need to find servlet-class..then drop in after
             Node servletClass = null;
             try {
                 servletClass = ((XMLNode)servletE).selectSingleNode("servlet-class");
             } catch (XSLException e) {
                 // do nothing
             }
             initParamE = servletE.getOwnerDocument().createElement("init-param");
             if (servletClass != null && servletClass.getNextSibling() != null) {
                 servletE.insertBefore(initParamE, servletClass.getNextSibling());
             } else {
                 servletE.appendChild(initParamE);
             }
             Node paramName = initParamE.appendChild(initParamE.getOwnerDocument().createElement("param-name"));
             Node paramNameVal = initParamE.getOwnerDocument().createTextNode(name);
             paramName.appendChild(paramNameVal);
         }
         Node paramValue = null;
         // now we need to get the paramvalue...if missing, we create it
         for (paramValue = initParamE.getFirstChild(); paramValue != null; paramValue = paramValue.getNextSibling()) {
             // The first param-value element wins; one is created when none exists.
             if (paramValue.getNodeType() == Node.ELEMENT_NODE && "param-value".equals(paramValue.getNodeName())) {
                 break;
             }
         }
         if (paramValue == null) {
             paramValue = initParamE.appendChild(initParamE.getOwnerDocument().createElement("param-value"));
         }
         // strip out existing nodes
         while(paramValue.getFirstChild() != null) {
             // Every existing child of param-value is removed before the single new text node is
             // added.
             paramValue.removeChild(paramValue.getLastChild());
         }
         Node paramValueValue = initParamE.getOwnerDocument().createTextNode(value);
         // value cannot have multiple values/children
         paramValue.appendChild(paramValueValue);
     }

    /**
     * <p>A utility method that extracts the contents of the specified WAR file to the prepared temporary
     * directory, inserts the WSRP elements into the deployed web.xml file, and creates the WAR
     * archive in the SCF target directory.
     * </p>
     * @param warDir the directory containing the WAR file
     * @param warFile the name of the WAR file
     * @return true, if successfull
     */
    protected boolean repackWar(String warDir, String warFile){

        // need to extract to a new dir, then move up one to re-package and remove
        // temp dir that was created.  We would like to be able to do this in the 
        // same location, but the zip util seems to have issues with this.
        File tmpTarget = new File(warDir, "_staging");
        // The mkdir result is ignored; an existing _staging directory is reused.
        tmpTarget.mkdir();
        logger.finest(
            new StringBuffer()
                .append("Creating the directory ")
                .append(tmpTarget)
                .append(" for staging activities.")
                .toString());
        try {
            // Extract the war file deployment archive that will be inserted into the new EAR file.
            File warDeploymentArchive = new File(warDir, warFile); 
            // The WAR is expanded into the staging directory; every later edit works on that copy
            // until it is packed back.
            E1AgentUtils.extractJarFile(warDeploymentArchive.getAbsolutePath(), tmpTarget.getAbsolutePath(), true);

            // perform wsrp tasks if that is what this instance is configured for
            try {
                if (isWsrp) {

                    XMLElement wsrpZipE=null;
                    String wsrpMetaTag = null;
                    String wsdlAddressAttr = null;

                    // The name of the soap:address attribute whose host part updateWsdlSoapAddress
                    // rewrites.
                    wsdlAddressAttr = "location";


                    //host name for wsrp endpoint
                    String newAddr = E1Agent.getAgent().getHostName() + ":" + httpPort;
                    boolean succes=false;

                    logger.info("Beginning to extract wsrp artifacts.");
                    // wsrpZipArtifacts must be filled whenever isWsrp is set; a null list throws
                    // here and the catch below clears isWsrp.
                    File[] wsrpArchivesToExpand = new File[wsrpZipArtifacts.size()];
                    for (int i=0; i<wsrpZipArtifacts.size(); i++){
                        wsrpArchivesToExpand[i] = new File((String)wsrpZipArtifacts.get(i));
                    }
                    logger.finest(
                        new StringBuffer()
                            .append("Attempting to Check j2eeServer object : ")
                            .append(this.j2eeServer)
                            .append(" to see if it supports WSRP.")
                            .toString());
                
                    //insert the appropriate wsrp elements into the installed application server
                    if (E1AgentUtils.compareTargetType(j2eeServer, "oas")){
                        // Each zip whose file name contains the marker text tested below is
                        // expanded into the staging directory, so its files become part of the
                        // WAR.
                        for (int i=0; i<wsrpArchivesToExpand.length; i++){
                            if (wsrpArchivesToExpand[i].getName().indexOf("oracle") != -1){
                                    //this is what we want, expand to exp dir
                                    E1AgentUtils.extractJarFile(wsrpArchivesToExpand[i].getAbsolutePath(), tmpTarget.getAbsolutePath(), true);
                                    succes=true;
                                    logger.finer(
                                        new StringBuffer()
                                        .append("Extracted wsrp artifact '")
                                        .append(wsrpArchivesToExpand[i].getAbsolutePath())
                                        .append("'")
                                        .toString());
                            }
                        }
                        wsrpMetaTag="oas-wsdl";
                    }
        
                    //insert the appropriate wsrp elements into the installed application server
                    if (E1AgentUtils.compareTargetType(j2eeServer, "was")){
                        for (int i=0; i<wsrpArchivesToExpand.length; i++){
                              if (wsrpArchivesToExpand[i].getName().indexOf("ibm") != -1){
                                    //this is what we want, expand to exp dir
                                    E1AgentUtils.extractJarFile(wsrpArchivesToExpand[i].getAbsolutePath(), tmpTarget.getAbsolutePath(), true);
                                    succes=true;
                                    logger.finer(
                                        new StringBuffer()
                                            .append("Extracted wsrp artifact '")
                                            .append(wsrpArchivesToExpand[i].getAbsolutePath())
                                            .append("'").toString());
                            }
                        }
                        // The wasVersion attribute only feeds the log line below; when it cannot
                        // be read, a fixed default text is kept.
                        wsrpMetaTag="ibm-wsdl";
                        Object param = null;
                        try {
                            param = mBeanServer.getAttribute(ObjectName.getInstance(this.j2eeServer), "wasVersion");
                        } catch (MBeanException e) {
                            logger.warning(new StringBuffer().append("Problem getting WAS version '").append(e.getMessage()).append("'").toString());
                        } catch (AttributeNotFoundException e) {
                            logger.warning(new StringBuffer().append("Problem getting WAS version '").append(e.getMessage()).append("'").toString());
                        } catch (InstanceNotFoundException e) {
                            logger.warning(new StringBuffer().append("Problem getting WAS version '").append(e.getMessage()).append("'").toString());
                        } catch (ReflectionException e) {
                            logger.warning(new StringBuffer().append("Problem getting WAS version '").append(e.getMessage()).append("'").toString());
                        } catch (MalformedObjectNameException e) {
                            logger.warning(new StringBuffer().append("Problem getting WAS version '").append(e.getMessage()).append("'").toString());
                        }
                        String wasversion = "6.0";
                        if (param !=null){
                            wasversion = param.toString();
                            logger.info(new StringBuffer().append("Websphere Version is '").append(wasversion).append("'").toString());

                        }

                    }

                    //insert the appropriate wsrp elements into the installed application server
                    if (E1AgentUtils.compareTargetType(j2eeServer, "owl_")){
                        for (int i=0; i<wsrpArchivesToExpand.length; i++){
                            if (wsrpArchivesToExpand[i].getName().indexOf("wls") != -1){
                                //this is what we want, expand to exp dir
                                E1AgentUtils.extractJarFile(wsrpArchivesToExpand[i].getAbsolutePath(), tmpTarget.getAbsolutePath(), true);
                                succes=true;
                                logger.finer(
                                    new StringBuffer()
                                        .append("Extracted wsrp artifact '")
                                        .append(wsrpArchivesToExpand[i].getAbsolutePath())
                                        .append("'")
                                        .toString());
                            }
                        }
                        wsrpMetaTag="wls-wsdl";
                    }

                    // When no zip matched the server type, SCFException 50003 is thrown; the catch
                    // below then clears isWsrp, so updateWebXml adds no WSRP entries.
                    if (!succes) {
                        logger.finer("Extraction did not occur, war file will not contain wsrp artifacts.");
                        throw new SCFException(50003L,
                                               "Problem extracting WSRP zip file.");
                    }

                    // must query the manifest and see what wsdl file must be modified
                    wsrpZipE = E1AgentUtils.getSingleElementNode(wsrpMetaTag,
                                                                 new StringBuffer()
                                                                     .append(this.installPath)
                                                                     .append(File.separator)
                                                                     .append("scf-manifest.xml")
                                                                     .toString());

                    // The WSDL element is chosen per server type; its absence raises SCFException
                    // 50002.
                    if (wsrpZipE==null)
                        // big problem, couldn't find wsdl element in manifest
                        throw new SCFException(50002L,
                                               "Can't find wsdl Element in scf-manifest.xml");

                    // The manifest element lists file entries whose relativepath attribute points
                    // into the staging directory.
                    ArrayList wsdlFiles =
                    E1AgentUtils.getElementValues(wsrpZipE, "file", "relativepath");

                    if (wsdlFiles == null) {
                        throw new SCFException(50002L,
                                               "Problem getting wsdl relative paths.");
                    }

                    for (int i=0; i<wsdlFiles.size(); i++){

                        // Example: staging /x/_staging and relativepath WEB-INF/wsdl/a.wsdl give
                        // /x/_staging/WEB-INF/wsdl/a.wsdl; a separator is added only when the
                        // staging path lacks one.
                        String fullWsdlPath =
                        new StringBuffer()
                            .append(tmpTarget.getAbsolutePath())
                            .append(tmpTarget.getAbsolutePath().endsWith(File.separator) ? "" : File.separator)
                            .toString();
                        
                        updateWsdlSoapAddress(
                            new StringBuffer()
                                .append(fullWsdlPath)
                                .append((String)wsdlFiles.get(i))
                                    .toString(),
                            wsdlAddressAttr,
                            newAddr);
                     }
                } else {
                    // wsrp is not configured for this instance
                    logger.info("Software component does not contain WSRP artifacts or was disabled by user.");
                }

            }
            catch (Exception ex) {
                // unable to extract wsrp, the file didnt exist.  This is a
                // problem if the user believes they are actually deploying a wsrp
                // capable component, so it is logged.
                logger.info(new StringBuffer()
                                .append(ex.getLocalizedMessage())
                                .append(": WSRP zip file did not exist, or failed to extract.  Possible unsupported web server type.").toString());
                // Any WSRP failure clears isWsrp for this instance, so later WARs in the same run
                // skip WSRP and install then picks PARENT_LAST unless the manifest names a mode.
                isWsrp = false; // this instance will not have wsrp capabilites
            }
                        
            // Update the web.xml file, if this is a webclient.war, we will take this opportunity to 
            // modify the configuration files with appropriate information too.
            logger.finest("Calling updateWebXml to update the web.xml file with information from scf-manifest.xml");
            // The result of updateWebXml is not checked; the WAR is rebuilt either way.
            updateWebXml(new StringBuffer()
                    .append(tmpTarget.getAbsolutePath())
                    .append(File.separatorChar)
                    .append("WEB-INF")
                    .append(File.separatorChar)
                    .append("web.xml")
                    .toString());
            logger.finest("Successfully updated web.xml with information from scf-manifest.xml file");
            
            // Also if this is a webclient.war we want to re-set the config files in the war.
            try {
                // Config files are placed into the WAR only for webclient.war, and only when the
                // server is federated or of type owl_1031.
                boolean isFederated = determineIsFederatedServer();
                ObjectName j2eeObjName = new ObjectName(this.j2eeServer);
                String appServerType =
                    j2eeObjName.getKeyProperty("targetType");
                if ("webclient.war".equals(warFile) 
                    && (isFederated 
                        || appServerType.equals("owl_1031"))){

                    // These are the same six names synchronizeConfiguration pushes later.
                    String[] iniFiles =
                            new String[] {"jas.ini", "jdbj.ini",
                                "jdelog.properties", "browscap.ini", "tnsnames.ora",
                                "TokenGen.ini"};
                                
                    for (int i=0; i<iniFiles.length; i++){
                        File iniFileInConfig = new File(getConfigDir(), 
                                                        iniFiles[i]);
                        File iniFileInWar = 
                            new File(
                                new StringBuffer()
                                    .append(tmpTarget.getAbsolutePath())
                                    .append(File.separator)
                                    .append("WEB-INF")
                                    .append(File.separator)
                                    .append("classes")
                                    .toString(), 
                                iniFiles[i]);
                        // The config directory copy replaces the packaged copy; unlike install
                        // this is a copy, so the config directory keeps its file.
                        if (iniFileInConfig.exists() && iniFileInWar.exists()){
                            // the config dir holds the current configuration, so the
                            // one packaged in the war is replaced
                            iniFileInWar.delete();
                        }
                        if (iniFileInConfig.exists() && !iniFileInWar.exists()){
                            try {
                                copyFile(iniFileInConfig, iniFileInWar);
                            } catch (IOException e) {
                                logger.log(Level.WARNING, 
                                           new StringBuffer()
                                            .append("Unable to move file '")
                                            .append(iniFiles[i])
                                            .append("' into WAR during ")
                                            .append("re-package")
                                            .toString(), 
                                            e);
                            }
                        }
                    }
                    
                    // The folder is created inside staging, so it ends up at the root of the
                    // rebuilt WAR.
                    File mailMergeDir = new File(tmpTarget, "MailMerge");
                    // create empty MailMerge folder in case we do some mail merging
                    if (!mailMergeDir.exists()){
                        mailMergeDir.mkdir();
                    }
                    // if still nothing in it, put a text file there so it wont get dropped out
                    File dummyfile = new File(mailMergeDir, "empty.txt");
                    if (!dummyfile.exists()){
                        dummyfile.createNewFile();
                    }
                }
            }
            catch (Exception e) {
                // do nothing
            }

            // The WAR is rebuilt over its original path, and only then is the staging directory
            // deleted.
            E1AgentUtils.createJarFile(
                warDeploymentArchive.getAbsolutePath(),
                tmpTarget.getAbsolutePath(),
                true);

            //recursively delete tmp dir
            E1AgentUtils.recursiveDelete(tmpTarget);

            return true;
        }
        catch (java.io.IOException e) {
            String errorMessage = new StringBuffer()
                    .append("Caught exception while repacking WAR File '")
                    .append(warDir)
                    .append(File.separatorChar)
                    .append(warFile)
                    .append("'.")
                    .toString();
            logger.log(
                            Level.WARNING, 
                            errorMessage,
                            e);
            // I/O failures return false after a warning; any other Throwable also returns false,
            // without logging.
            return false;
        }
        catch (Throwable t){//catch any unexpected throwables
            return false;
        }
    }   // Close repackWar(String, String).

    /** 
     * <p>Changes the software component of this instance and redeploys its EAR files.
     * </p>
     */
    public void changeComponentWithUserName(String componentName, String userName)
            throws Exception {
        try {
            String oldComponentName = this.componentName;
            // The state is read before anything changes so the application can be restarted
            // afterwards if it was running.
            int status = getState();
            boolean wasRunning = (status == STATE_RUNNING) ? true : false;
            // The container MBean that changes the instance's stored componentName property once
            // redeploy succeeds.
            ObjectName managedTargetContainerObjectName = new ObjectName("jde:targetType=ManagedTargets");

            String[] params = new String[]{instanceName, "componentName", componentName};
            String[] signature = new String[]{"java.lang.String","java.lang.String","java.lang.String"};

            // Preparing the new EARs comes first; if it fails, componentName, the registry and the
            // deployed application stay as they were.
            File[] earFiles = prepEarFiles(ObjectName.getInstance(componentName));

            if (!deployData.isEmpty())
                deployData.clear();
            
            Object val = E1AgentUtils.extractXMLValue(
                new StringBuffer()
                .append(this.installPath)
                .append(File.separatorChar)
                .append("scf-manifest.xml")
                .toString(),
                "/scf-manifest/classLoaderMode/@value",
                String.class.getName(),
                null);        
            // A manifest value is stored in the field, and a field already set keeps its mode
            // across calls.
            if (val != null){
                classLoaderMode = (String)val;
            }
            deployData.put("targetType",targetType);
            if ( classLoaderMode == null) {
                if ("sbfserver".equals(targetType) || isWsrp ) {
                    classLoaderMode = "PARENT_FIRST";
                } else {
                    classLoaderMode = "PARENT_LAST";
                }
            }
            deployData.put("classLoaderMode", classLoaderMode); 
            
            //need to perform the redeploy procedure
            try
            {
                // A null srcInstance skips value cloning; the call still sets up the E1LOG
                // definition and reloads the logs.
                performDefaultConfig(null);
                // With one EAR the application name stays the instance name, matching install;
                // with several each becomes instance_ear, for example JAS1_webclient.
                String appName = instanceName;
                for (int i=0; i<earFiles.length; i++)
	            {
	                if (earFiles.length > 1)
	                {
	                	appName = earFiles[i].getName().substring(0,earFiles[i].getName().indexOf(".ear"));
	                	appName = this.instanceName + "_" + appName;
	                }
                logger.log(Level.FINE, "Redeploying ear '" + earFiles[i].getName() + " with appservername : "+ appName);
                
                // redeployEAR gets the same path, name and shared deployData shape that deployEAR
                // got during install.
                mBeanServer.invoke(getAppServerObjectName(),
                          "redeployEAR",
                          new Object[] {earFiles[i].getAbsolutePath(), appName, deployData},
                          new String[] { "java.lang.String", "java.lang.String", "java.util.Map" });
	            }

            }
            catch (Exception e)
            {
                String msg = "Caught exception while performing change component '"
                         + componentName
                             + "' for instance" 
                             + this.instanceName + "\n"
                             + e;
                logger.log(Level.WARNING, msg, e);
                // The cause is kept only as text in the message; the instance property, history
                // and registry are left unchanged.
                throw new Exception(msg);
            }
            // The stored instance property changes only after every EAR redeployed without an
            // exception.
            mBeanServer.invoke(managedTargetContainerObjectName, "changeInstanceProperty", params, signature);

            XMLElement event = recordHistoricalEvent("changeComponent");
            event.setAttribute("instanceName", this.instanceName);
            if (objectName != null)
                event.setAttribute("objectName", this.objectName.toString());
            event.setAttribute("targetType", this.targetType);
            event.setAttribute("oldComponent", oldComponentName);

            String newDescription = null;
            if (userName != null)
                event.setAttribute("userName", userName);
            // Missing version or description on the old component is ignored and only leaves those
            // attributes out.
            try {
                event.setAttribute(
                    "oldVersion",
                    mBeanServer.getAttribute(ObjectName.getInstance(oldComponentName), "version").toString());
                event.setAttribute(
                    "oldDescription",
                    mBeanServer.getAttribute(ObjectName.getInstance(oldComponentName), "description").toString());
            } catch (Throwable t) { }
            try {
                event.setAttribute(
                    "newVersion",
                    mBeanServer.getAttribute(ObjectName.getInstance(componentName), "version").toString());
                newDescription = (String)mBeanServer.getAttribute(ObjectName.getInstance(componentName), "description");
                event.setAttribute(
                    "newDescription",
                    newDescription);
            } catch (Throwable t) { }
            // The field is updated only after the redeploy and property change succeeded.
            this.componentName = componentName;
            event.setAttribute("newComponent", componentName);
            saveHistoryDocument();

            try {
                // Unregisters every config metric MBean of this instance, then rebuilds the
                // registry from the new component's descriptors, so metrics that only the old
                // component had disappear. Any failure silently stops this rebuild.
                ObjectName namesQry = ObjectName.getInstance(
                    new StringBuffer(50)
                        .append("jde:instanceName=")
                        .append(instanceName)
                        .append(",metricType=config,*")
                        .toString());
                Set mbColl = mBeanServer.queryNames(namesQry, null);
                Iterator iterator = mbColl.iterator();
                while (iterator.hasNext()){
                    ObjectName next = (ObjectName)iterator.next();
                    try {
                        mBeanServer.unregisterMBean(next);
                    } catch (Throwable t) {
                        // do nothing
                    }

                }
                //register just the metrics that the new component has
                theRegistry.resetMetadata();
                theRegistry = Registry.getRegistry(this, null);

                //get the component mbean descriptor
                extractComponentMBeanDescriptor(componentName);

                loadTargetMBeanDescriptors(theRegistry, componentName);
                
                loadConfigurationMetricsFromRegistry();

                // A new jdelog manager replaces the earlier one; setLogDirs is not called here but
                // reloadLogFiles does so.
                this.jdelogPropertiesManager = 
                    new JdelogPropertiesManager(
                        this,
                        new StringBuffer()
                            .append(this.getConfigDir())
                            .append(File.separatorChar)
                            .append(JdelogPropertiesManager.JDELOG_PROP_FILE_NAME)
                            .toString());
            } catch (Throwable t) { }

            // The notification carries the new description, which is null when it could not be
            // read.
            sendNotification(
                new Notification(
                    "jde.target.change.component",
                    objectName,
                    System.currentTimeMillis(),
                    newDescription));

            // Only an application that was RUNNING before is restarted; start reads the state
            // again before acting.
            if (wasRunning) {
                // start...will start the application
                start(null);
            } 

            // Repeats install's webserver folder steps but does not set the mail merge location
            // attribute.
            if ("webserver".equals(targetType)) {
                File deployedFile = new File(getDeployedLocation());
                boolean isFederated = determineIsFederatedServer();
				// need to set authorities for the mailmerge on iseries if fully local
				if ("os400".equals(E1Agent.getAgent().getPlatform())
					&& deployedFile.exists() && !isFederated) {
					// Three levels above the deployed location, as in install; e.g. /p/q/r/s gives
					// /p.
					String dirPath = deployedFile.getParentFile().getParentFile().getParent();
					
					String[] iseriesCommands = new String[]{"localhost","*CURRENT","*CURRENT"};
					long timeout = 0; //Hard code timeout for 0.

					//Construct iSeries command
					String chmodCommand = getIseriesChmodCmd(dirPath);

					if (chmodCommand != null) {
						ProcessIseriesCommands commandUtil = new ProcessIseriesCommands(iseriesCommands, chmodCommand, 
							null, timeout);
						logger.info(new StringBuffer().append("Setting authorities on directory '").append(dirPath).append("'").toString());
								
						try {	
							commandUtil.spawnChildProcess();
						} catch(Exception e) {
							logger.warning(new StringBuffer().append("Error occurred when running the iSeries command '")
								.append(chmodCommand).append("'. Error: ").append(e.getMessage()).toString());
							logger.warning(new StringBuffer().append("Authorities could not be set on the directory '")
								.append(dirPath).append("'.  This will need to occur before accessing the instance '")
								.append(this.instanceName).append("'").toString());
						} finally {
							if (commandUtil != null) {
								commandUtil.cleanUp();
							}
						}
						
					} else {
						logger.warning(new StringBuffer().append("iSeries command could not be created. Authorities could not be set on the directory '")
						.append(dirPath).append("'.  This will need to occur before accessing the instance '")
						.append(this.instanceName).append("'").toString());
					}
				}
                logger.log(
                    Level.FINE, 
                    new StringBuffer()
                            .append ("Creating the mail merge location for '")
                            .append (this.instanceName)
                            .append ("'.")
                            .toString());

                // Failures here are swallowed so a folder problem does not undo a completed
                // component change.
                try{
                    File mailMergeDir = new File(deployedFile.getAbsolutePath(), "MailMerge");
            		// need to create folder for docgen if not federated
            		if (!mailMergeDir.exists() && !isFederated) {
            			logger.log(
            				Level.FINE, 
            				new StringBuffer()
            				.append("Creating the directory '") 
            				.append (mailMergeDir.getAbsolutePath())
            				.append("' for performing mail merges for instance '")
            				.append(instanceName)
            				.append("'.")
            				.toString());
            			mailMergeDir.mkdirs();

            			if ("os400".equals(E1Agent.getAgent().getPlatform())
            					&& deployedFile.exists() && !isFederated) {

                   				//change owner of MailMerge folder
                   				OS400Utils or400 = new OS400Utils("localhost");
                    			or400.changeOS400DirOwner(deployedFile, "MailMerge");

                    			//add authorities to *PUBLIC
                    			String permission = "*RWX";
                    			String userID = "*PUBLIC";

                    			if (!or400.assignDirPermissions(mailMergeDir.getAbsolutePath(), userID, permission)) {
                    				logger.warning(new StringBuffer().append("Giving '").append(permission)
                    						.append("' permissions to folder '").append(mailMergeDir.getAbsolutePath())
                    						.append("' for user '").append(userID)
                    						.append("' failed, manual configuration may be necessary.").toString());
                    			}
            			}
            		}

                } catch (Throwable t){
                	//just continue on. the user will be alerted when trying to access the outgoing email config in the console
                }
                
                logger.log(
                    Level.FINE, 
                    new StringBuffer().append ("Creating the MOQUEUE location for '")
                             .append (this.instanceName)
                             .append ("'.")
                             .toString());

               	// Same creation rule as MailMerge, without a location attribute.
               	try{                		
            		File moQueueDir = new File(deployedFile.getAbsolutePath(), 
            									"moqueue");
            		// need to create the folder if not federated
            		if (!moQueueDir.exists() && !isFederated) {
            			logger.log(
            				Level.FINE, 
            				new StringBuffer()
            				.append("Creating the directory '") 
            				.append (moQueueDir.getAbsolutePath())
            				.append("' for instance '")
            				.append(instanceName)
            				.append("'.")
            				.toString());
            			moQueueDir.mkdirs();

            			if ("os400".equals(E1Agent.getAgent().getPlatform())
            					&& deployedFile.exists() && !isFederated) {

                   				//change owner of the moqueue folder
                   				OS400Utils or400 = new OS400Utils("localhost");
                    			or400.changeOS400DirOwner(deployedFile, "moqueue");
            			}
            		}

                } catch (Throwable t){
                	//just continue on. 
                }

            }

            String logMessage = new StringBuffer()
                        .append ("Finished change component for instance '")
                        .append (this.instanceName)
                        .toString();
            logger.log(Level.INFO, logMessage);
        } finally {
			// DEPLOYMENT FINISHED is sent whether the change succeeds or throws.
			this.sendNotification(new Notification(
				"com.brivoza.mgmt.instance.deploy",
				objectName, 
				System.currentTimeMillis(),
				"DEPLOYMENT FINISHED"));
        }
    }//changeComponentWithUserName

    public void setJ2eeServer(String j2eeServer) {
        // Only the field changes; nothing is redeployed to the new server.
        this.j2eeServer = j2eeServer;
    }

    /**
     * Returns this instance's application server's object name
     * 
     * @return the app server object name for this instance
     */
    public String getJ2eeServer() {
        return j2eeServer;
    }   // Close getJ2eeServer().

    public void postRegister(Boolean registered) {
        super.postRegister(registered);
        // Nothing extra happens when registration failed.
        if (registered.booleanValue()) {
            try {
                this.jdelogPropertiesManager = 
                    new JdelogPropertiesManager(
                        this,
                        new StringBuffer()
                            .append(this.getConfigDir())
                            .append(File.separatorChar)
                            .append(JdelogPropertiesManager.JDELOG_PROP_FILE_NAME)
                            .toString());

                //Spawn a thread for doing registration
                Thread registerThread = new Thread() {
                    // Each attempt is preceded by a 15-second sleep and the loop stops at the
                    // first success or after 40 attempts, so it gives up after about 40 × 15 s =
                    // 600 s, ten minutes. An interrupt ends it early.
                    public void run() {
                        try {
                            int count = 0;
                            // wait for 10 minutes 
                            while(true) {
                                Thread.sleep(15000);
                                try {
                                    count++;
                                    // An Exception from registerAppToWebServer counts as a failed
                                    // attempt; an Error ends the thread.
                                    registerAppToWebServer();
                                    break;
                                }
                                catch (Exception e) {
                                    //do nothing
                                }
                                                            
                                if (count >= 40) {
                                    break;
                                }   
                            }
                        } catch (InterruptedException e) {
                            // Do nothing                            
                        }
                    }
                };
                registerThread.start();
                
                // If the jdelog manager cannot be built, neither the thread nor this call runs,
                // and a warning is logged.
                super.setLogDirs(this.jdelogPropertiesManager);
            }
            catch (Throwable t) {
                logger.log(
                    Level.WARNING, 
                    new StringBuffer()
                        .append("Unable to create a jdelog.properties ")
                        .append("object for instance '")
                        .append(instanceName)
                        .append("'.")
                        .toString(), 
                    t);
            }
        }
    }   // Close postRegister(Boolean).

    public void preDeregister()
            throws Exception {
        // Only a manager that has an object name is unregistered; a failure is logged and
        // deregistration continues.
        if (this.jdelogPropertiesManager != null 
                && this.jdelogPropertiesManager.getObjectName() != null) {
            try {
                mBeanServer.unregisterMBean(this.jdelogPropertiesManager.getObjectName());
            }
            catch (Throwable t) {
                logger.log(
                    Level.WARNING, 
                    new StringBuffer()
                        .append("Unable to unregister the jdelog.properties ")
                        .append("object for instance '")
                        .append(instanceName)
                        .append("'.")
                        .toString(), 
                    t);
            }
        }

        // The superclass deregistration runs after the jdelog manager MBean has been removed.
        super.preDeregister();
    }   // Close preDeregister().

    /**
     * This is the URL interactive consoles will open when launching the instance
     * in a browser window.
     * This property seems odd to exist both on the agent and management server
     * level as it is intended for external launch, but we will maintain it
     * here so that the management server can query for it.
     * 
     * @return The url associated with accessing the instance.
     */
    public String getUrl() {

        String protocol = "http://";
        try {
            // fails if the application server is not registered
            getAppServerObjectName();
            if (!E1AgentUtils.compareTargetType(j2eeServer, "was")){
                // unsupported for now
                return "www.yahoo.com";
            }
            String hostName = 
                mBeanServer.getAttribute(ObjectName.getInstance(this.j2eeServer), "hostName").toString();
            protocol = "http://";
            if (useSsl) {
                protocol = "https://";
            }

            return new StringBuffer()
                               .append(protocol)
                               .append(hostName)
                               .append(":")
                               .append(httpPort)
                               .append("/jde/owhtml/")
                               .toString();
        }
        catch (Throwable t) {
            logger.log(
                Level.WARNING, 
                new StringBuffer()
                    .append("Unable to build the access url for ")
                    .append("instance '")
                    .append(instanceName)
                    .append("'.")
                    .toString(), 
                t);
        }

        // Reached after any failure, which is logged first.
        return null;
    }   // Close getUrl().

    public int getHttpPort() {
        return this.httpPort;
    }   // Close getHttpPort().
    
    public void setHttpServer(String name)
            throws Exception {
        logger.log(
            Level.FINE, 
            new StringBuffer()
                .append("Setting the http server for instance '")
                .append(getInstanceName())
                .append("' to '")
                .append(name)
                .append("'.")
                .toString());

        // A read-modify-write of <configDir>/<instanceName>.properties, so keys such as
        // configDirty and dirtyFiles are kept.
        FileOutputStream os = null;
        try {
            File configFile = 
                new File(this.configDir, this.instanceName + ".properties");

            Properties configProperties = new Properties();
            if (configFile.exists()) {
                configProperties.load(new FileInputStream(configFile));
            }

            configProperties.setProperty("httpServer", name);

            os = new FileOutputStream(configFile);
            // store writes the whole property set back, replacing the file's previous contents.
            configProperties.store(os, null);
        }
        catch (Throwable t) {
            logger.log(Level.WARNING, "Unable to persist the HTTP server", t);
            throw new Exception("Unable to persist the HTTP server", t);
        }
        finally {
            if (os != null) {
                os.close();
            }
        }
    }   // Close setHttpServer(String).

    public String getHttpServer()
            throws Exception {
        try {
            File configFile = 
                new File(this.configDir, this.instanceName + ".properties");
            // null when the properties file is missing; a file without the key also gives null.
            if (!configFile.exists()) {
                return null;
            }

            Properties configProperties = new Properties();
            configProperties.load(new FileInputStream(configFile));

            return configProperties.getProperty("httpServer");
        }
        catch (Throwable t) {
            logger.log(Level.WARNING, "Unable to obtain the HTTP server", t);
            throw new Exception("Unable to obtain the HTTP server", t);
        }
    }   // Close getHttpServer().

    public Hashtable getContextMapping() {
        // The same table object install fills is returned, so changes made by a caller affect this
        // instance.
        return contextMapping;
    }   // Close getContextMapping().

    public String getDeployedLocation() {
        try {
            String ownsLocation = null;
            ObjectName j2eeServerObjectName = getAppServerObjectName();
            String j2eeServerType = j2eeServerObjectName.getKeyProperty("targetType");

            StringBuffer objName = new StringBuffer();
            // For the oas and oas_1013 types the path is <parent MBean's home
            // attribute>/j2ee/<server name>/applications/<instance>/webclient.
            if ("oas_1013".equals(j2eeServerType)
                || "oas".equals(j2eeServerType)){
                ObjectName parentObjectName = 
                    (ObjectName)mBeanServer.getAttribute(j2eeServerObjectName, "parentObjectName");
                objName.append(mBeanServer.getAttribute(parentObjectName, "oracleHome"))
                       .append(File.separatorChar).append("j2ee");
                objName.append(File.separatorChar).append(mBeanServer.getAttribute(j2eeServerObjectName, "name")).append(File.separatorChar);       

                objName.append("applications")
                .append(File.separatorChar)
                .append(instanceName)
                .append(File.separatorChar)
                .append("webclient");

                ownsLocation = objName.toString();
            }else if (!"was6".equals(j2eeServerType) && j2eeServerType.indexOf("was") == -1) {
                // Any type containing "was" goes to the last branch; of the remaining types, only
                // owl_1031 has a location and the others return null.
                if ("owl_1031".equals(j2eeServerType)) {
                    ownsLocation = new StringBuffer()
                        .append(scfTargetDir.getAbsolutePath())
                        .append(File.separatorChar)
                        .append("owl_deployment")
                        .append(File.separatorChar)
                        .append("webclient.ear")
                        .append(File.separatorChar)
                        .append("app")
                        .append(File.separatorChar)
                        .append("webclient.war")
                        .toString();
                }
            }else {
                
                //get websphere deployed location
                //assumes the name of the ear as event web clients
                try {
                // The server's getDeployedLocation reply, plus /webclient.war, is used first.
                String locationJasAdminObjName =
                    mBeanServer.invoke(j2eeServerObjectName, 
                                       "getDeployedLocation", 
                                       new Object[] { instanceName },
                                       new String[] { "java.lang.String" }).toString();
                
                ownsLocation = 
                    new StringBuffer()
                        .append(locationJasAdminObjName)
                        .append(File.separator)
                        .append("webclient")
                        .append(".war")
                    .toString();
                
                } catch (Throwable t) {
                // fall back to the profile path, also assumes ear name will be web client
                ObjectName profileObjName = 
                    (ObjectName)mBeanServer.getAttribute(j2eeServerObjectName, "profileObjectName");
                // The fallback path is built from profilePath, installedApps, cellName and
                // <instance>.ear. Example: profile /p, cell c1 and instance JAS1 give
                // /p/installedApps/c1/JAS1.ear/webclient.war.
                objName.append(mBeanServer.getAttribute(profileObjName, "profilePath"));
                objName.append(File.separatorChar).append("installedApps");
                objName.append(File.separatorChar).append(mBeanServer.getAttribute(j2eeServerObjectName, "cellName"));
                objName.append(File.separatorChar).append(instanceName).append(".ear").append(File.separatorChar);
                objName.append("webclient").append(".war");
                ownsLocation = objName.toString();
                }
            }

            return ownsLocation;
        }
        catch (Throwable jexp) {
            logger.log(
                Level.WARNING, 
                new StringBuffer().append("Unable to determine the deployed location for ")
                                  .append("instance '")
                                  .append(instanceName)
                                  .append("'")
                                  .toString());
        }

        // Any failure is logged and gives null, which callers building a File from it cannot
        // handle.
        return null;
    }   // Close getDeployedLocation().

    /**
     * Chmod command to be used when creating a process iSeries.\n
     * The altered permissions for the directory is as follows.\n
     * Owner:       read, write, execute\n
     * Group:       read, execute\n
     * Public:      read, execute\n
     * @param dirLocation Fully qualified dir path on iSeries file system.
     * @return String value representing iSeries command.
     */
    private String getIseriesChmodCmd(String dirLocation) {
        
        //Validate parameters
        if (dirLocation == null ) {
            logger.warning("Paremeters are incorrect for method getIseriesChmodCmd to construct the iSeries command.");
            return null;
        }
        
        // Example: dir /www/jas gives STRQSH CMD('chmod -R 755 /www/jas'); a null dir gives null
        // and callers then only log a warning.
        return new StringBuffer()
            .append("STRQSH CMD('chmod -R 755 ")
            .append(dirLocation)
            .append("')")
            .toString();
    }

    public void handleNotification(Notification notification, Object handback) {
        System.out.println("Notification received by instance '" + this.instanceName 
                         + "': " 
                         + notification.getType());
        // Only Ini.Attribute.Changed is acted on: the instance is marked dirty and the message is
        // stored as a dirty file, reduced by setDirtyFilename to its last path part.
        if (notification.getType().equals("Ini.Attribute.Changed")){
            this.setConfigDirty(true);
            this.setDirtyFilename(notification.getMessage());
        }
    }

    /**
     * Copies the agent's file system configuation files to the remote
     * J2EE server file system.
     */
    public synchronized void synchronizeConfiguration()
            throws Exception {
        // Nothing is done when the instance is not dirty; otherwise every stored dirty file is
        // synced.
        if (!this.isConfigDirty())
            return;
        synchronizeConfiguration(null);        
    }

    /**
     * Copies the agent's file system configuation files to the remote
     * J2EE server file system.
     * @param filelist List of files to copy to target.
     */
    public synchronized void synchronizeConfiguration(List filelist)
            throws Exception {
        try {
            
            List dirtyFiles;
            // A given list overrides the stored dirty names and decides what gets marked clean
            // afterwards.
            if (filelist != null) {
                dirtyFiles = filelist;
            } else {
                dirtyFiles = getDirtyFilenames();
            }
            // Only these six names are ever pushed; any other dirty name is ignored.
            String[] fileNames = new String[] {
                "jas.ini", 
                "jdbj.ini",
                JdelogPropertiesManager.JDELOG_PROP_FILE_NAME,
                "browscap.ini",
                "tnsnames.ora",
                "TokenGen.ini"};
            
            ObjectName j2eeServerObjectName = new ObjectName(this.j2eeServer);
            String j2eeServerType = j2eeServerObjectName.getKeyProperty("targetType");
            // Types containing "was" get a zip upload; owl_1031 gets files copied into place; any
            // other type fails.
            if (j2eeServerType.indexOf("was") !=-1){
                // The staging tree under the install path is recreated empty on each call so only
                // the current dirty files are uploaded.
                File tmpPath = new File(
                                    new StringBuffer()
                                        .append(getInstallPath())
                                        .append(File.separator)
                                        .append("tempZip") 
                                        .append(File.separator)
                                        .append("webclient.war")
                                        .append(File.separator)
                                        .append("WEB-INF")
                                        .append(File.separator)
                                        .append("classes")
                                        .toString());
                if (tmpPath.exists()){
                    E1AgentUtils.recursiveDelete(tmpPath);                        
                }
                tmpPath.mkdirs();
                for (int i=0; i<fileNames.length; i++) {
                    // Only files that are dirty and exist in the config directory are copied;
                    // clean ones stay out of the zip.
                    if (dirtyFiles.contains(fileNames[i])) {
                        File ini = new File(getConfigDir(), fileNames[i]);
                        File dest = new File(tmpPath, fileNames[i]);
                        if (ini.exists() && dest.exists()){
                            dest.delete();
                        }
                        if (ini.exists() && !dest.exists()){
                            try {
                                copyFile(ini, dest);
                            } catch (IOException e) {
                                logger.log(Level.WARNING, 
                                           new StringBuffer()
                                            .append("Unable to copy file '")
                                            .append(fileNames[i])
                                            .append("' into zip during ")
                                            .append("synchronize config. ")
                                            .toString(), 
                                            e);
                            }
                        }
                    }
                }
                // the changed files are packed into a zip in the install path
                String tempZip = getInstallPath() +File.separator +"config.zip";
                // An old config.zip is removed first so the zip holds just this call's files.
                File tmpZip = new File(tempZip);
                if (tmpZip.exists()) {
                    tmpZip.delete();
                }
                //create zip file, assumes the jdk of the agent will have compression classes
                E1AgentUtils.createJarFile(tempZip, getInstallPath() + File.separator + "tempZip", true);

                //this method is used to update a web clients partial application, the second argument
                //is the zip path
                mBeanServer.invoke(
                    getAppServerObjectName(),
                    "updateApplicationFiles",
                    new Object[] { 
                        instanceName, 
                        tempZip,
                        null,
                        "partialapp"},
                    new String[] { 
                        "java.lang.String",
                        "java.lang.String",
                        "java.lang.String",
                        "java.lang.String"});
                
                if (tmpZip != null && tmpZip.exists()) {
                    tmpZip.delete();
                }

            } else if(j2eeServerType.equals("owl_1031")) {
                // for this server type the files are copied directly to the deployed location
                String deployedDir = this.getDeployedLocation() + File.separatorChar+ "WEB-INF" + File.separatorChar + "classes";
                logger.finest("Target config dir '" + deployedDir + "'");
                // For owl_1031 the files are copied straight into the deployed WEB-INF/classes,
                // and the server is then told to refresh webclient.war/WEB-INF/classes without a
                // zip.
                File destDir = new File(deployedDir);
                
                for (int i=0; i<fileNames.length; i++) {
                    if (dirtyFiles.contains(fileNames[i])) {
                        File ini = new File(getConfigDir(), fileNames[i]);
                        File dest = new File(destDir, fileNames[i]);
                        if (ini.exists() && dest.exists()){
                            dest.delete();
                        }
                        if (ini.exists() && !dest.exists()){
                            try {
                                copyFile(ini, dest);
                                logger.finest("Copied '" + ini.getAbsolutePath() + " to '" + dest.getAbsolutePath() + "'");
                            } catch (IOException e) {
                                logger.log(Level.WARNING, 
                                           new StringBuffer()
                                            .append("Unable to copy file '")
                                            .append(fileNames[i])
                                            .append("' into target ")
                                            .append("location '")
                                            .append(dest.getAbsolutePath())
                                            .append("' during ")
                                            .append("synchronize config. ")
                                            .toString(), 
                                            e);
                            }
                        }
                    }
                }
                //this method is used to update a web clients partial application files
                mBeanServer.invoke(
                    getAppServerObjectName(),
                    "updateApplicationFiles",
                    new Object[] { 
                        instanceName, 
                        null,
                        "webclient.war/WEB-INF/classes",
                        "partialapp"},
                    new String[] { 
                        "java.lang.String",
                        "java.lang.String",
                        "java.lang.String",
                        "java.lang.String"});

            } else {
                // Other server types raise an exception that the catch below rewraps; the dirty
                // flags stay set.
                String errorll = "No logic for updating the config files for Application server of type '" + j2eeServerType + "'";
                throw new Exception(errorll);
            }
        } catch (Throwable t) {
            String msg = 
                new StringBuffer()
                    .append ("Could not update remote configuration files")
                    .append(" for instance ")
                    .append(this.instanceName)
                    .append("\n")
                    .append("This is usually the result when one of the application servers of a cluster not running.\n")
                    .append("Make sure all servers are running and issue the sychronization again. Check logs for root cause.\n")
                    .append(t.getMessage())
                    .toString();
            
            logger.warning(msg);
            // Every failure loses its original exception type; only its message is kept in the new
            // text.
            throw new Exception(msg);
        }
        //Sucessfully synced
        if(filelist == null) {
            // A full sync clears configDirty and dirtyFiles; a sync of a given list removes only
            // those names.
            setConfigDirty(false);
        } else {
            setCleanFiles(filelist);
        }
    }
    
    
    /**
     * Ensures that any jdelog.properties changes get sync'd 
     * before another notification is sent to the agent.
     */
    public synchronized void syncAndReloadJdelogProperties() {
        // sync any updates that the user made to jdelog.properties prior to 
        // notifying the agents. This is done so we don't need to lock perpetually
        // on the agent roundtrip for one mbean
        if (this.isSynchronizationRequired()) {
            // Only jdelog.properties is synced here, whatever else is dirty; a sync failure is
            // logged and the reload is still requested.
            ArrayList dirtyFileNames = new ArrayList();
            dirtyFileNames.add(JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
            try {
                synchronizeConfiguration(dirtyFileNames);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Encountered exception while sync-ing jdelog.properties", e);
            }            
        }
        
        try {
            // A missing management server connection ends in the catch and is only logged.
            MBeanServerConnection mgmtServerC = E1Agent.getAgent().getManagementServerConnection();
            mgmtServerC.invoke(
                E1Agent.getAgent().getObjectName(), 
                "reloadJdelogPropertiesForInstance",
                new Object[] {this.getInstanceName()},
                new String[] {"java.lang.String"});             
        } catch (Exception e) {
            logger.log(
                Level.WARNING, 
                "Exception encountered when trying to trigger reload of jdelog.properties",
                e);
        }
    }
    
    /**
     * Boolean is used for indicating if config files
     * have been modified and are left dirty for immediate synch
     */
    public synchronized boolean isConfigDirty()
            throws Exception {
        
        try {
            // A missing file or key gives false; only the exact text "true" counts as dirty, and
            // read errors give false with a warning.
            File configFile = new File(this.configDir, this.instanceName + ".properties");
            if (!configFile.exists()) {
                return false;
            }//Check to see if the file is there

            Properties configProperties = new Properties();
            configProperties.load(new FileInputStream(configFile));
            if (!configProperties.containsKey("configDirty")) {
                return false;
            }

            return (configProperties.getProperty("configDirty").equals("true"));
        }
        catch (Throwable t) {
            logger.log(Level.WARNING, "Unable to obtain the config dirty flag", t);
            return false;
        }
    }   // Close isConfigDirty().

    /**
     * Get the list of dirty files
     * @return the names of the dirty files, never null
     */
    public synchronized List getDirtyFilenames() {
        List dirtyNames = null;
        
        try { 
            
            File configFile = new File(
                this.configDir, 
               this.instanceName + ".properties");
            Properties configProperties = new Properties();
            if (configFile.exists()) {
                configProperties.load(new FileInputStream(configFile));
            }
            // Example: dirtyFiles "jas.ini,jdbj.ini" gives [jas.ini, jdbj.ini]; an empty or
            // missing value gives an empty Vector, so the result is never null.
            if (null != configProperties.getProperty("dirtyFiles") 
                && !"".equals(configProperties.getProperty("dirtyFiles"))) {
                String[] list = 
                    configProperties.getProperty("dirtyFiles").split(",");
                if (list != null) {
                    // Arrays.asList gives a fixed-size list, so callers cannot add to or remove
                    // from it.
                    dirtyNames = Arrays.asList(list);
                }
            }
            
        } catch (Throwable t) {
            logger.log(Level.WARNING, "error reading dirtyFiles property", t);
        } finally {
            if (dirtyNames == null)
                dirtyNames = new Vector(0);
        }
        return dirtyNames;                
    }
    
     /**
      * Set a file as dirty
      * @param name Name of file to mark dirty
      * 
      */    
    public synchronized void setDirtyFilename(String name) {
        // A name already stored exactly as given returns early without rewriting the file.
        if (getDirtyFilenames().contains(name))
            return;
        FileOutputStream os = null;
        try {
            File configFile = new File(
                this.configDir, 
               this.instanceName + ".properties");

            Properties configProperties = new Properties();
            if (configFile.exists()) {
                configProperties.load(new FileInputStream(configFile));
            }
            StringBuffer sb = new StringBuffer(48);
            if (null!= configProperties.getProperty("dirtyFiles"))
                sb.append(configProperties.getProperty("dirtyFiles"));

            if (sb.length() > 0)
                sb.append(",");
            // Only the last path part is stored. Example: stored "jas.ini" plus name /cfg/jdbj.ini
            // gives "jas.ini,jdbj.ini".
            File f = new File(name);
            sb.append(f.getName());
            configProperties.setProperty("dirtyFiles", sb.toString());
            os = new FileOutputStream(configFile);
            configProperties.store(os, null);
        }
        catch (Throwable t) {
            
            logger.log(Level.WARNING, "Unable to persist the dirtyFiles flag", t);

        }
        finally {
            try { if (os != null) os.close(); } catch (IOException e2) {/*do nothing*/}
        }
        
        
    }

    /**
     * Removes the given filenames from the dirtyFiles property
     * @param filelist names of the files to mark clean
     */
    public synchronized void setCleanFiles(List filelist) {
        FileOutputStream os = null;
        try {
            File configFile = new File(
                this.configDir, 
                this.instanceName + ".properties");
            
            Properties configProperties = new Properties();
            if (configFile.exists()) {
                configProperties.load(new FileInputStream(configFile));
            }
            // A missing dirtyFiles property makes split throw; the catch logs it and the file is
            // left unchanged.
            String[] list = 
                configProperties.getProperty("dirtyFiles").split(",");
            // Each stored name found in filelist is set to null before the rest are joined back
            // with commas.
            for (int i = 0; i<list.length; i++){
                for (int j = 0; j< filelist.size(); j++){
                    if (list[i].equals((String)filelist.get(j))){
                        list[i] = null;
                        break;
                    }
                }
            }
            // Join the properties with a comma
            String joinedList = E1AgentUtils.joinStringArray(list, ",");
            configProperties.setProperty("dirtyFiles", joinedList);
            
            os = new FileOutputStream(configFile);
            configProperties.store(os, null);
            // When nothing remains dirty, setConfigDirty(false) rewrites the file, also setting
            // dirtyFiles to empty.
            if (joinedList.length() == 0){
                setConfigDirty(false);
            }
        }
        catch (Throwable t) {
            
            logger.log(Level.WARNING, "Unable to mark certain files as clean", t);

        }
        finally {
            try { if (os != null) os.close(); } catch (IOException e2) {/*do nothing*/}
        }
    }
    
    /**
     * Set the configuration configDirty flag for the instance.
     * 
     * @param isDirty Whether or not this file has been modified with late binded settings
     *                that are not reflected in the cloned config.
     */
    public synchronized void setConfigDirty(boolean isDirty) {
        FileOutputStream os = null;
        try {
            File configFile = new File(
                this.configDir, 
               this.instanceName + ".properties");

            Properties configProperties = new Properties();
            if (configFile.exists()) {
                configProperties.load(new FileInputStream(configFile));
            }

            configProperties.setProperty("configDirty", Boolean.valueOf(isDirty).toString());
            // Clearing the dirty flag also empties dirtyFiles, so the two keys never disagree
            // after a false.
            if(!isDirty){
                configProperties.setProperty("dirtyFiles", new String(""));
            }
            os = new FileOutputStream(configFile);
            configProperties.store(os, null);
        }
        catch (Throwable t) {
            
            logger.log(Level.WARNING, "Unable to persist the configDirty flag", t);

        }
        finally {
            try { if (os != null) os.close(); } catch (IOException e2) {/*do nothing*/}
        }
    }

    /**
     * Determines if the target requires synchronization to cause a configuration change
     * to take effect.
     * @return true if synchronization is needed before activation.
     */
    public boolean isSynchronizationRequired() {
        
        try {
            
            boolean isFederated = false;
            ObjectName j2eeServerObjectName = new ObjectName(this.j2eeServer);
            String appServerType =
                j2eeServerObjectName.getKeyProperty("targetType");
                
            // The federated flag is read only for types containing "was"; other types are never
            // treated as federated.
            if (appServerType.indexOf("was") != -1) {
                ObjectName.getInstance(this.j2eeServer);
                isFederated = determineIsFederatedServer();
            }
            
            logger.finest("Type of application server is '" + appServerType + "' for sychronization (federated="+isFederated+").");
            logger.finest("Config dirty '" + isConfigDirty() + "'");
            
            //synchronize if federated or if the owl_1031 server type
            if ((isFederated || appServerType.equals("owl_1031"))
                && isConfigDirty()){
                // Example: owl_1031 with configDirty=true returns true, while a "was" type that is
                // not federated returns false.
                logger.finest("Synch Required, YES.");
                return true;
            } else {    
                logger.finest("Synch Required, NO.");
                return false;
            }
        }
        catch (Exception e) {
            logger.finest(
                new StringBuffer().append("Exception checking for SynchronizationRequired: ")
                                  .append(e.getClass().getSimpleName())
                                  .append(": ")
                                  .append(e.getMessage())
                                  .toString());
        }
        // Any exception gives false, logged only at FINEST.
        return false;
    }   // Close isSynchronizationRequired().
    
    /**
     * <p>A utility method that updates the soap address to reflect the host and port for a webserver 
     * instance on the same host as the agent
     * </p>
     * @param wsdlFile path of the wsdl file to update.
     * @param oldStr name of the soap:address attribute holding the address.
     * @param newStr host and port that replace the existing host in the address.
     */
    public boolean updateWsdlSoapAddress(String wsdlFile, String oldStr, String newStr)
            throws Exception {

        logger.finer(
            new StringBuffer()
                .append("Beginning to update the wsdl file '")
                .append(wsdlFile)
                .append("' with value '")
                .append(newStr)
                .append("'")
                .toString());
        boolean success=false;
        String mTag="soap:address";

        XMLElement elementE=null;

        XMLDocument doc = null;
        File f = null;
        OutputStream os = null;
        try {
            f= new File(wsdlFile);
            if (f.exists()) {
                DOMParser parser = new DOMParser();
                parser.parse(f.toURL());
                doc = parser.getDocument();
                NodeList nodes = parser.getDocument().getElementsByTagName("*");

                if(nodes==null || nodes.getLength()==0)
                    success=false;
                else {
                    // Every element is checked and each soap:address, ignoring case, gets its host
                    // part rewritten.
                    for (int i=0; i<nodes.getLength(); i++){
                        elementE = (XMLElement)nodes.item(i);
                        if (mTag.equalsIgnoreCase(elementE.getTagName())){
                            String value = elementE.getAttribute(oldStr);
                            logger.finest("Added attribute to list: " + elementE.getAttribute(oldStr));
                            // take old value and swap only host name with new
                            int start1 = value.indexOf("//");
                            
                            // The host part runs from after "//" to the next "/"; with no "/"
                            // after it, end1 is -1, substring throws, and the catch keeps the
                            // edits made so far.
                            int end1 = value.indexOf("/", start1+2);
                            
                            // find old host name in the string
                            String oldHost = value.substring(start1+2, end1);
                            
                            String newValue = 
                                value.replaceAll(oldHost, newStr);
                            
                            if (newValue != null) {
                                elementE.setAttribute(oldStr, newValue);
                                logger.finest("New attribute value is: " + newValue);
                                success=true;
                            }
                        }
                    }
                }
            }

        } catch (Throwable t) {
            // keep the updates made so far
        }
        
        // The file is rewritten only when at least one address was changed.
        if (success) {
        	// need to write out wsdl
        	os = new FileOutputStream(f);
        	try{
                doc.print(os);
        	} catch(Exception e) {
        		
        	} finally {
        		if (os != null) {
        			os.close();
        		}
        	}
        }
        logger.finer(new StringBuffer().append("Completed update of file '")
        								.append(wsdlFile).append("' with value '")
        								.append(newStr).append("'").toString());
        
        // true means at least one address was updated and the write was attempted.
        return success;

    }


    protected void registerAppToWebServer() 
            throws Exception {
                
        ObjectName j2EEServerObjectName = getAppServerObjectName();

        // The server receives this object itself, declared as WebServer; a missing server throws
        // here, which the postRegister thread retries.
        mBeanServer.invoke(j2EEServerObjectName, 
                           "setApplication", 
                           new Object[] { this },
                           new String[] { "com.brivoza.mgmt.targets.webserver.WebServer" });        
    }

    public void addServer(String name, IJ2EEServer server) {
        // A second call with the same name replaces the earlier server.
        serverMap.put(name, server);
    }

    public void setUseSsl(boolean b) {
        useSsl = b;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public void setHttpPort(int port) {
        // Only the field changes; the server learns the new port only when install or uninstall
        // sends it.
        this.httpPort = port;
    }

    /**
     * @param l the HTTPS port
     */
    public void setHttpsPort(int l) {
        // Only stored; no method here sends the HTTPS port to the server.
        this.httpsPort = l;
    }

    /**
     * @return the HTTPS port
     */
    public int getHttpsPort() {
        return httpsPort;
    }
}   // Close WebServer.
