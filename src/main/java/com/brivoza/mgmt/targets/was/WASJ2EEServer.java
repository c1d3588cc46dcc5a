package com.brivoza.mgmt.targets.was;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.application.AppConstants;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;
import com.ibm.websphere.management.application.AppNotification;
import com.ibm.websphere.management.application.client.AppDeploymentController;
import com.ibm.websphere.management.application.client.AppDeploymentTask;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.components.ComponentCollection;
import com.brivoza.mgmt.components.JDBCDriverComponent;
import com.brivoza.mgmt.targets.IJ2EEServer;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.entserver.utils.iseries.OS400Utils;
import com.brivoza.mgmt.targets.webserver.WebServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Provides methods and properties for a J2EE server instance running in a WebSphere application server.
 */
public class WASJ2EEServer implements MBeanRegistration, IJ2EEServer, NotificationListener {

    /**
     * Set only through setFederatedServer; isFederatedServer works out the answer from node names
     * instead of reading this flag.
     */
    private boolean federatedServer;
    /**
     * Written by connect: RUNNING after the object-name lookup query returns, STOPPED after any
     * connection failure. getState asks the server directly and does not read this field.
     */
    private int state;
    /**
     * Port value stored by setMqPort and returned by getMqPort; it is not sent to WebSphere by any
     * code here.
     */
    private int mqPort;
    /**
     * Port returned as text by retrieveJMSServerQueuedPort.
     */
    private int jmsServerQueuedAddress;
    /**
     * Port returned as text by retrieveRMIPort and as an int by getRmiPort.
     */
    private int rmiPort;
    /**
     * Host given to the AdminClient connector; the constructor falls back to localhost when no
     * host is passed in.
     */
    private String hostName;
    /**
     * Owning profile. It supplies the admin server, the security flag, the profile path, cluster
     * member lists, server lookup by node/server address, and the start and stop operations.
     */
    private WASProfile wasProfile;
    /**
     * Taken from the profile in the constructor; it gives the WebSphere version, the config
     * directory used for JDBC driver files, and the WebSphere home used when copying jars.
     */
    private WASServer wasInstance;
    /**
     * Local MBean server received in preRegister and cleared in postDeregister. Deploy, redeploy
     * and the http port methods read attributes of other jde MBeans through it, so they need this
     * MBean to be registered.
     */
    private MBeanServer mBeanServer;
    /**
     * Copied from wasInstance by setWasVersion; stays null when no instance was available.
     */
    private String wasVersion;
    /**
     * Name this MBean is registered under, built in preRegister and cleared in postDeregister.
     */
    private ObjectName objectName;
    /**
     * Remote connection to the server. Null means never connected or dropped; connect creates it
     * and isConnectionActive sets it back to null when the liveness check throws.
     */
    private AdminClient adminClient;
    /**
     * WebSphere's own J2EEServer MBean name for this server, found once by connect and reset when
     * a connection attempt fails; getState reports STOPPED while it is null.
     */
    private ObjectName wasObjectName;
    /**
     * WebServer component hosted on this server, set by storeApplication and cleared by
     * undeployApplication; a non-null value makes isDeployable return false.
     */
    private WebServer application;
    /**
     * Name of the asynchronous task in progress, set before install, uninstall and update and
     * cleared by handleNotification; matching of notifications uses the asyncTask entry of the
     * callback map, not this field.
     */
    private String asyncTask;
    /**
     * Cached name of the AppManagement MBean, filled on the first successful lookup and reused
     * afterwards.
     */
    protected ObjectName appManagementObjectName;
    /**
     * Admin connector port handed to the AdminClient and returned by getAdminPort.
     */
    private int connectorPort;  
    private String cell;
    private String node;
    private String serverName; 
    /**
     * Module-target string for this server in WebSphere's form, built once in the constructor and
     * used in moduleToServer mappings during deploy and redeploy.
     */
    private String target; 	
    /**
     * Rebuilt from scratch on every connection attempt, so security settings always reflect the
     * profile's current state.
     */
    private Properties connectionProperties;
    /**
     * JAAS login module name read from the managed instance MBean when an sbfserver EAR is
     * deployed.
     */
    private String BssvLoginModName;
    /**
     * JAAS login module class names read with the module name and passed to the profile to create
     * the module.
     */
    private String[] BssvJaasClassNames;
    /**
     * When true, getApplicationState, startApplication, stopApplication, setApplication and
     * redeployEAR also take the other members of clusterName into account.
     */
    private boolean isClustered;
    /**
     * Cluster whose members the profile lists by node/server address; only meaningful when
     * isClustered is true.
     */
    private String clusterName;

	private static final Logger logger = Logger.getLogger(WASJ2EEServer.class.getName());
	
    /** The connection type being used to connect to the WebSphere instance.  */
    public String connectorType = "SOAP";

    /**
     * Constructs a new instance for the specified server in the specified cell.
     * 
     * @param serverName the name of the actual server instance.
     * @param cell the name of the cell where the server resides.
     */
    public WASJ2EEServer(String serverName, WASProfile wasProfile, String cell, String node, String host, int connectorPort) {
        // Every field is first reset to its default and then the real values are assigned below;
        // connectorType keeps its SOAP initial value.
        this.hostName = null;
        this.wasInstance = null;
        this.wasVersion = null;
        this.wasProfile = null;
        this.wasObjectName = null;
        this.objectName = null;
	this.appManagementObjectName = null;
        this.connectorPort = 0;
        this.adminClient = null;
        this.cell = null;
        this.node = null;
        this.serverName = null;
        this.target = null;
        this.connectionProperties = null;
        this.asyncTask = null;
        this.state = ManagedTarget.STATE_UNKNOWN;   
        this.mBeanServer = null;       
        this.mqPort = 0;
	this.rmiPort = 0;
        this.jmsServerQueuedAddress = 0;
        this.federatedServer = false;
        this.BssvJaasClassNames = null;
        this.BssvLoginModName  = null;
	this.isClustered = false;
	this.clusterName = null;
	this.application = null;
	
        // Read from the wasProfile parameter, not the field, because the field is still null at
        // this point; a null profile makes construction fail here.
        this.wasInstance = wasProfile.getWasInstance();

        this.serverName = serverName;
        this.wasProfile = wasProfile;
        this.cell = cell;
        this.node = node;
        this.connectorPort = connectorPort;
        this.wasObjectName = null;
        // Must come after wasInstance is set, since setWasVersion reads it.
        this.setWasVersion();
        // Any non-null host, even an empty one, is used as given; only null falls back to
        // localhost.
        this.hostName = (host != null) ? host : "localhost";		

        // For cell c1, node n1 and server s1 this gives WebSphere:cell=c1,node=n1,server=s1, the
        // form WebSphere expects in moduleToServer values.
        target = new StringBuffer().append("WebSphere:cell=").append(cell).append(",node=").append(node).append(",server=").append(serverName).toString();
        
        // getDescription needs wasInstance and wasProfile, which are set above; isClustered is
        // still false here, so no cluster part appears in the message.
        logger.log(Level.FINE, new StringBuffer().append("Constructed a new WebSphere J2EE server mbean for '").append(this.getDescription()).append("'.").toString());
    }

    /**
     * Name of the owning profile's MBean, used as the source for profilePath and
     * portalServerObjectName attribute reads through the local MBean server.
     */
    public ObjectName getProfileObjectName() {
        return this.wasProfile.getObjectName();
    }

    /**
     * Allows the MBean to perform any operations it needs before being registered in the MBean server. 
     * If the name of the MBean is not specified, the MBean can provide a name for its registration. If any exception is raised, the MBean is not registered in the MBean server.
     * @param mBeanServer
     * @return
     * @throws MalformedObjectNameException
     */
    public ObjectName preRegister(MBeanServer mBeanServer, ObjectName objectName) throws MalformedObjectNameException {
        // The name passed in by the caller is ignored; the MBean always registers under a name
        // built from these nine key properties in the jde domain.
        Hashtable<String, String> properties = new Hashtable<String, String>();            
        properties.put("instanceName", wasInstance.getInstanceName());
        properties.put("targetType", wasInstance.getTargetType());
        properties.put("metricName", "was_component");
        properties.put("metricType", "runtime");
        properties.put("profileName", wasProfile.getProfileName()); 
        properties.put("cell", this.cell); 
        properties.put("node", this.node); 
        properties.put("name", serverName); 
        properties.put("j2eeType", "J2EEServer");
               
        // A value containing a character that an unquoted key value may not hold, such as a comma,
        // makes getInstance throw, and the MBean server then abandons the registration.
        this.objectName = ObjectName.getInstance("jde", properties);
        logger.log(Level.FINER, new StringBuffer().append("pre-registering the WASJ2EEEServer mbean with name '").append(this.objectName.toString()).append("'.").toString());

        // Kept so that later methods can read attributes of the profile and managed instance
        // MBeans in the same server.
        this.mBeanServer = mBeanServer;

        return(this.objectName);
    }

    /**
     * Allows the MBean to perform any operations needed after having been registered in the MBean server or after the registration has failed.
     * @param registrationDone
     */
    public void postRegister(Boolean registrationDone) {
        // registrationDone is false when the MBean server rejected the registration, for example
        // after preRegister threw.
        logger.log(Level.FINER, new StringBuffer().append("post-registering the WASJ2EEEServer mbean with name '").append(this.objectName.toString()).append("' (registrationDone = '").append(registrationDone.toString()).append("').").toString());

        // Connection work runs only after a successful registration, since connect may read the
        // profile MBean through mBeanServer.
        if (registrationDone.booleanValue() == true) {
            // connect swallows its own failures, so a server that is down leaves registration
            // intact and only records the STOPPED state.
            this.connect();
            // Fills the AppManagement name cache while the new connection is available; the result
            // is null if the connection failed.
            this.getAppManagementObjectName();
        }
    }

    /**
     * Allows the MBean to perform any operations it needs before being unregistered by the MBean server.
     */
    public void preDeregister() {
        logger.log(Level.FINER, new StringBuffer().append("pre-deregistering the WASJ2EEEServer mbean with name '").append(this.objectName.toString()).append("'.").toString());
    }

    /**
     * Allows the MBean to perform any operations needed after having been unregistered in the MBean server.
     */
    public void postDeregister() {
        logger.log(Level.FINER, new StringBuffer().append("post-deregistering the WASJ2EEEServer mbean with name '").append(this.objectName.toString()).append("'.").toString());

        // After deregistration, methods that read attributes through mBeanServer no longer have a
        // server to use.
        this.mBeanServer = null;
        this.objectName = null;
    }

    /**
     * Returns the IJ2EEServer type.
     * 
     * @see IJ2EEServer#getType
     */
    public String getType() {
        return("J2EEServer");
    }

    /**
     * Retrieves the version of the WebSphere application server to which the managed instance is running.
     */
    public void setWasVersion() {
        // With no instance the version stays null and getWasVersion returns null.
        if (wasInstance == null) {
            logger.finer("Problem getting WebSphere version value.  Other problems may occur as a result.");
        } else {
            this.wasVersion = this.wasInstance.getVersion();
        }
    }

    /**
     * Return the WebSphere application server version.
     */
    public String getWasVersion() {
        return(this.wasVersion);
    }

    /** 
     * Returns the object name for the actual WebSphere application server. 
     */
    public ObjectName getTargetObjectName() {
        return(this.wasObjectName);
    }

    /**
     * Determines if there is an active connection to server.
     * 
     * @return true if there is an active connection, false otherwise.
     */
    public boolean isConnectionActive() {

        // No client means no connection, without touching the network.
        if (adminClient == null) {
            return(false);
	    }

        try {
	        // a convenient test to see if the connection is active
            return(this.adminClient.isAlive() != null);
        } catch (Exception e) {
            // Any exception from the liveness call is treated as a lost connection.
            logger.log(Level.FINER, new StringBuffer().append("The WAS J2EE server '").append(this.getDescription()).append("' connection has been closed.").toString());
            // Clearing the client makes the next connect build a new one instead of reusing the
            // broken one.
            adminClient = null;
            return(false);
        }
    }

    /**
     * Gets the MBeanInfo of a specific MBean from the MBean server. If no MBean is found, a InstanceNotFoundException is thrown.
     * @see javax.management.MBeanServer#getMBeanInfo
     */
    public MBeanInfo getMBeanInfo(ObjectName objectName) throws Exception {
        // connect does nothing when the connection is already alive and otherwise tries once to
        // reconnect; it never throws.
        connect();

        // Because connect hides its failures, the connection is checked again and an IOException
        // is thrown; getState relies on this exception type to report STOPPED.
        if (!isConnectionActive()) {
            throw new IOException(new StringBuffer().append("Not connected to WAS at '").append(this.serverName).append("'.").toString());
        }

        // Exceptions from WebSphere, such as a missing MBean, pass straight to the caller.
        return(this.adminClient.getMBeanInfo(objectName));
    }

    /**
     * Sets the value of a specific attribute of a named MBean. The MBean is identified by its object name. If the MBean is not found, an InstanceNotFoundException is thrown.
     * @see javax.management.MBeanServer#setAttribute
     */
    public void setAttribute(ObjectName objectName, Attribute attribute) throws Exception {
        // Same connect-then-check pattern as getMBeanInfo, so a server that is down surfaces as an
        // IOException.
        connect();

        if (!isConnectionActive()) {
            throw new IOException(new StringBuffer().append("Not connected to WAS at '").append(this.serverName).append("'.").toString());
        }

        this.adminClient.setAttribute(objectName, attribute);
    }

    /**
     * Gets MBeans controlled by the MBean server. This method allows any of the following to be obtained:  All MBeans, a set of MBeans specified by pattern matching on the ObjectName and/or a Query expression, a specific MBean when the object name is a unique identifier without wildcards. When the object name is null or no domain and key properties are specified, all objects are to be selected (and filtered if a query is specified). It returns the set of the ObjectInstance objects selected.
     * 
     * @see javax.management.MBeanServer#queryNames
     */
    public Set queryNames(ObjectName objectName, QueryExp queryExp) throws Exception {
        // Also called by connect itself during the object-name lookup; by then the client exists
        // and is alive, so the nested connect returns at once.
        connect();

        if (!isConnectionActive()) {
            throw new IOException(new StringBuffer().append("Not connected to WAS at '").append(this.serverName).append("'.").toString());
        }

        return(this.adminClient.queryNames(objectName, queryExp));
    }

    /**
     * Gets the value of a specific attribute of a named MBean. The MBean is identified by its object name. If the MBean is not found, an InstanceNotFoundException is thrown.
     * @see javax.management.MBeanServer#getAttribute
     */
    public Object getAttribute(ObjectName objectName, String attribute) throws Exception {
        // Same connect-then-check pattern; getState calls this with the cached WebSphere name and
        // the state attribute.
        connect();

        if (!isConnectionActive()) {
            throw new IOException(new StringBuffer().append("Not connected to WAS at '").append(this.serverName).append("'.").toString());
        }

        return(this.adminClient.getAttribute(objectName, attribute));
    }

    /**
     * Invokes an operation on the specified object name
     * 
     * @see javax.management.MBeanServer#invoke
     */
    public Object invoke(ObjectName objectName, String operationName, Object[] params, String[] signature) throws Exception {
        // Same connect-then-check pattern; used for remote operations such as variable expansion
        // and plugin generation through the admin server.
        connect();

        if (!isConnectionActive()) {
            throw new IOException(new StringBuffer().append("Not connected to WAS at '").append(this.serverName).append("'.").toString());
        }

        return(this.adminClient.invoke(objectName, operationName, params, signature));
    }

    /**
     * Establishes a new connection to WAS if one has not already been established.
     */
    public void connect() {

        // only connect if the client has not yet connected, or if an connected has been established but got lost
        if ((adminClient == null) || ((this.isConnectionActive() == false))) {		
            // Reached when no client exists or the existing one failed its liveness check, which
            // also cleared it.
            logger.log(Level.FINER, new StringBuffer().append(this.getDescription()).append(": initializing a new AdminClient using ").append(connectorType).append("' port '").append(connectorPort).append("'.").toString());

            // Every step of the attempt sits inside one handler, so a failure anywhere leaves the
            // object cleanly disconnected rather than half set up.
            try {
                logger.log(Level.FINER, new StringBuffer().append(this.getDescription()).append(": building the connection for a new AdminClient.").toString());
                // A new Properties object is built for each attempt, so no setting from an earlier
                // attempt carries over.
                this.connectionProperties = new Properties();
                // The public connectorType field chooses the connector: exactly SOAP selects the
                // SOAP connector and any other value, including null, selects RMI.
                connectionProperties.setProperty(AdminClient.CONNECTOR_TYPE, ("SOAP".equals(connectorType) ? AdminClient.CONNECTOR_TYPE_SOAP : AdminClient.CONNECTOR_TYPE_RMI));
                // hostName is never null here because the constructor defaults it.
                connectionProperties.setProperty(AdminClient.CONNECTOR_HOST, hostName);
                // The port is passed as text, as AdminClient properties are string-valued.
                connectionProperties.setProperty(AdminClient.CONNECTOR_PORT, Integer.toString(connectorPort));

                // Secured profiles need the SOAP client configuration file and the key and trust
                // store settings below; unsecured ones connect with host and port only.
                if (wasProfile.isSecurityEnabled() == true) {
                    logger.log(Level.FINER, new StringBuffer().append(this.getDescription()).append(": Security is enabled.").toString());

		            // Starts empty and is replaced by one of the two branches below.
		            String  profilePathStr = "";
                    // A server on a different node from the admin server takes its profile path
                    // from the admin server's profile MBean, which requires this MBean to be
                    // registered so mBeanServer is set.
                    if(isFederatedServer()) {
                        ObjectName profileObjectName = wasProfile.getAdminServer().getProfileObjectName();
                        // Read from the local MBean server, not from the remote WebSphere server.
                        profilePathStr = (String)mBeanServer.getAttribute(profileObjectName, "profilePath");	
		            } else {
		                // A server on the admin server's node uses the path of its own profile.
		                profilePathStr = this.wasProfile.getProfilePath();
                    }

                    connectionProperties.setProperty("com.ibm.SOAP.ConfigURL", new StringBuffer().append("file:").append(profilePathStr).append(File.separator).append("properties").append(File.separator).append("soap.client.props").toString());

                    // Both stores are expected in the profile's etc directory; the files are only
                    // named here and are not checked for existence.
                    File dummyTrustStore = new File(new StringBuffer().append(profilePathStr).append(File.separator).append("etc").append(File.separator).append("DummyClientTrustFile.jks").toString());
                    File dummyKeyStore = new File(new StringBuffer().append(profilePathStr).append(File.separator).append("etc").append(File.separator).append("DummyClientKeyFile.jks").toString());

                    // Absolute paths are passed so the stores are found regardless of the process
                    // working directory.
                    connectionProperties.setProperty("javax.net.ssl.trustStore", dummyTrustStore.getAbsolutePath());
                    connectionProperties.setProperty("javax.net.ssl.keyStore", dummyKeyStore.getAbsolutePath());                

                    // The key and trust store passwords are set alongside the store locations.
                    connectionProperties.setProperty("javax.net.ssl.trustStorePassword", "WebAS");
                    connectionProperties.setProperty("javax.net.ssl.keyStorePassword", "WebAS");
                }

                // A client is created only when none exists, so the properties above take effect
                // only on a fresh client.
                if (adminClient == null) {
                    logger.log(Level.FINER, new StringBuffer().append("Creating an AdminClient interface for '").append(getDescription()).append("'.").toString());
                    // Creating the client contacts the server, so a stopped server fails here and
                    // goes to the handler below.
                    adminClient = AdminClientFactory.createAdminClient(this.connectionProperties);
                    logger.log(Level.FINER, new StringBuffer().append("Successfully created an AdminClient interface for '").append(getDescription()).append("'.").toString());
                }

                // The lookup runs once per connection lifetime; a name found earlier is kept until
                // a failed attempt clears it.
                if (wasObjectName == null) {
                    logger.log(Level.FINER, new StringBuffer().append(this.getDescription()).append(": determing the WebSphere JMX object name.").toString());
                    // For server s1 in cell c1 and node n1 the pattern is
                    // WebSphere:j2eeType=J2EEServer,name=s1,cell=c1,node=n1,* so any other key
                    // properties may differ.
                    Set<?> names = this.queryNames(ObjectName.getInstance(new StringBuffer().append("WebSphere:j2eeType=J2EEServer,name=").append(serverName).append(",cell=").append(cell).append(",node=").append(node).append(",*").toString()), null);

                    // the query should only find a single item; if it found something the one and only item should be the name
                    if ((names == null) || (names.size() != 1)) {
                        // Zero or several matches leave wasObjectName null, so the next connect or
                        // getState call tries the lookup again.
                        logger.log(Level.WARNING, new StringBuffer().append(this.getDescription()).append(": unable to find the WebSphere JMX object name corresponding to the server.").toString());
                    } else {
                        // obtain the single object name for the WAS instance
                        wasObjectName = (ObjectName)names.iterator().next();
                    }

                    // Set as soon as the lookup query returns, whether or not exactly one name was
                    // found.
                    this.state = ManagedTarget.STATE_RUNNING;
                }
            } catch (Throwable e) {
                // clean out any resources to either forces the construction of new requested objects or indicate there is no wasObjectName
                adminClient = null;
                // With no cached name, getState reports STOPPED and the next connect repeats the
                // lookup.
                wasObjectName = null;

                // The message points at soap.client.props only when security is on, because only
                // then does the connection depend on it.
                if (wasProfile.isSecurityEnabled() == true) {
                    logger.log(Level.FINE, new StringBuffer().append("Unable to connect to the WAS server `").append(this.getName()).append("' in profile '").append(wasProfile.getProfileName()).append("'  (").append(wasProfile.getProfilePath()).append(").  The server may not be running or the file '").append(wasProfile.getProfilePath()).append(File.separator).append("properties").append(File.separator).append("soap.client.props").append("' has not been correctly configured").toString());
                } else {
                    logger.log(Level.FINE, new StringBuffer().append("Unable to connect to the WAS server `").append(this.getName()).append("' in profile '").append(wasProfile.getProfileName()).append("'  (").append(wasProfile.getProfilePath()).append(").  The server may not be running.").toString());
                }

                // Records the failure; callers still learn about it only through
                // isConnectionActive or a later IOException.
                this.state = ManagedTarget.STATE_STOPPED;
            }
        }
    }

    /**
     * Refuses the servers named server1 or dmgr and the profile's admin server; otherwise a server
     * counts as deployable only while no application is stored on it.
     */
    public boolean isDeployable() throws Exception {
        // the default servers, the admin server and servers already hosting an application cannot be deployed on
        if ( "server1".equals(this.getName()) || "dmgr".equals(this.getName())) {
			// Name checks are exact and case-sensitive, so a server named Server1 is not caught
			// here.
			return false;
        } else if ( wasProfile.getAdminServer().getName()
                .equals(this.getName())) {
            //Cannot deploy on admin server
            return false;
        } else {
            // The application field is set by storeApplication and cleared by undeployApplication.
            return this.application == null ? true : false;
        }

    }

    /**
     * Retrieves the state of the application server instance.
     * 
     * @see IWASServer#getState
     */
    public int getState() {
        // Every failure is turned into a state value, so callers never receive an exception from
        // this method.
        try {
            // A missing name means either no connection yet or a lookup that found nothing, so a
            // connect is tried before giving up.
            if (this.wasObjectName == null) {
                // connect also refreshes the connection when it has dropped.
                this.connect();
            }

		    // Still missing after connect means the server could not be reached or was not
		    // uniquely found, which is reported as stopped.
		    if (this.wasObjectName == null) {
                // Stopped is reported without asking WebSphere anything further.
                return(ManagedTarget.STATE_STOPPED);
            }

			// returns STARTED and STOPPED states, and beyond those, STARTING and STOPPING states
            String stateType = (String)getAttribute(this.wasObjectName, "state");

            // Exact, case-sensitive matches map WebSphere's four state strings; any other value,
            // including null, becomes UNKNOWN.
            if ("STARTED".equals(stateType)) {
                return(ManagedTarget.STATE_RUNNING);
            } else if ("STARTING".equals(stateType)) {
                return(ManagedTarget.STATE_STARTING);
            } else if ("STOPPING".equals(stateType)) {
                return(ManagedTarget.STATE_STOPPING);
            } else if ("STOPPED".equals(stateType)) {
                return(ManagedTarget.STATE_STOPPED);
            } else { 
                return(ManagedTarget.STATE_UNKNOWN);
            }
            
        } catch (IOException ioe) {
            // getAttribute throws IOException when the connection cannot be made, so a server that
            // is down reads as stopped.
            return(ManagedTarget.STATE_STOPPED);
        } catch (Throwable e) {
            // Reached for errors other than connection loss, such as a missing state attribute;
            // the cached name is non-null here because a null name returns earlier.
            logger.log(Level.WARNING, new StringBuffer().append("Unable to determine the current state of J2EEServer '").append(this.wasObjectName.toString()).append("' in profile '").append(this.wasProfile.getProfileName()).append("'.").toString(), e);
            // Unknown is reported so callers can tell an unreadable state apart from a stopped
            // server.
            return(ManagedTarget.STATE_UNKNOWN);
        }
    }
    
    /**
     * The cluster counts as running when this server or any other member is running; the first
     * running peer ends the scan.
     */
    public int getClusteredState() {
        // This server's own state is used whenever it is RUNNING, without contacting any peer.
        int state = this.getState();
        
        // Example: this server STOPPED, members n1/s1 (this one) and n2/s2 with n2/s2 running,
        // gives RUNNING; with no running member the local state is returned unchanged.
        if(state != ManagedTarget.STATE_RUNNING) {

	    // if I'm not ok, check my cluster peers.
	    String address = new StringBuffer().append(node).append("/").append(serverName)
		    .toString(); 
	    // Member entries are node/server strings in the same form as the address built above,
	    // which is how this server's own entry is skipped.
	    Iterator<?> peerIter = wasProfile.getClusterMembersByClusterName(this.clusterName); 
	    // Declared outside the loop and reassigned for each member.
	    WASJ2EEServer peer = null; 

	    // A null iterator, for example for an unknown cluster name, simply leaves the local state.
	    while (peerIter != null && peerIter.hasNext()) {
		// Each element is cast to String, so the profile must list members as node/server text.
		String peerAddress = (String) peerIter.next(); 

		// Skipping the own entry avoids asking this server for its state a second time.
		if (!address.equals(peerAddress)) {
		        // The profile resolves the node/server address to that member's server object.
		        peer = wasProfile.getServer(peerAddress); 

			// Each peer runs its own getState, which may connect to that peer as a side effect.
			int peerState = peer.getState(); 

		        // Only a running peer changes the result; STARTING or UNKNOWN peers are passed
		        // over.
		        if(ManagedTarget.STATE_RUNNING == peerState) {
			    state = peerState;
			    break;
		        }
			
		}
	    }
        }
    
        return(state);
    }

    /**
     * appName is not used; the result is the state of the server, or of its cluster when
     * clustered.
     */
    public int getApplicationState(String appName) { 
        // Overwritten by one of the two branches below.
        int state = ManagedTarget.STATE_UNKNOWN;
        
        // Clustered servers use the peer-aware check so a stopped member does not hide an
        // application still running elsewhere in the cluster.
        if (isClustered()) {
            state = getClusteredState();
        } else {
	        state = getState();
        }

        return(state);
    }

    

    /**
     * Returns the name of the location where the ear was deployed.
     *
     * @param appName the name of the application on whose behalf the request is to be made
     * @return the name of the location where the ear was deployed.  Null if not found.
     */
    public String getDeployedLocation(String appName) {
        // Resolves the Deployment object for appName, follows its deployedObject to read
        // binariesURL, expands any $(...) variables, and returns the path; any failure gives null.
        ConfigService configService = null;
        Session session = null;
        String location = null;
        String locationKey = "binariesURL";
        // Any failure below, including an unknown application, goes to the single handler that
        // returns null.
        try {
            // deployedObject is the attribute on the Deployment that points to the application's
            // deployment configuration.
            String codeBaseKey = "deployedObject";
            session = new Session();
            // Uses the admin server's client when this server is on another node, since
            // configuration is held there.
            configService = this.getNdConfigService();
            // For appName App1 the containment path is Deployment=App1.
            String deploymentKey = "Deployment=" + appName;
            String[] attrsToQuery = {codeBaseKey};
            // An empty result makes names[0] throw, which the handler turns into a null return.
            ObjectName[] names = configService.resolve(session, deploymentKey);


            // Only the deployedObject attribute is requested, and its value is an ObjectName of
            // the deployment object.
            ObjectName codeBaseOb = (ObjectName) ConfigServiceHelper.getAttributeValue(configService.getAttributes(session, names[0], attrsToQuery, false), codeBaseKey);
            // binariesURL may contain WebSphere variables such as $(VAR) that must be expanded
            // before use as a file path.
            location = configService.getAttribute(session, codeBaseOb, locationKey).toString();
            // Expansion only runs when a $( marker is present; a plain path is returned as read.
            if (location.indexOf("$(") != -1) {
                // The pattern splits at every closing parenthesis together with any opening
                // parentheses directly before it; for $(VAR)/cell1/app.ear the pieces are $(VAR
                // and /cell1/app.ear.
                String[] locationFrags = location.split("\\(*\\)");
                // Pieces are processed in order so the rebuilt path keeps its original sequence.
                for (int i = 0; i < locationFrags.length; i++) {
                    // Only pieces that start with $( are variables; the rest are literal path text
                    // kept as is.
                    if(locationFrags[i].startsWith("$(")) {
                        //This means variable expansion

                        locationFrags[i] = this.resolveWebsphereVariable(locationFrags[i].substring(2));
                    }

                }
                // The path is rebuilt by plain concatenation of the processed pieces, with no
                // separators added.
                location = "";
                // With VAR expanding to /w/apps the example above becomes /w/apps/cell1/app.ear.
                for (int i = 0; i < locationFrags.length; i++) {
                  location = (location + locationFrags[i]);
                }
                
            }
            // Logged at the finest level, so it only appears when that level is enabled.
            logger.log(Level.FINEST, "The deployed location is '"+ location + "'");
        }
        catch (Throwable e) {
            // The cause is not logged, only the application name.
            String txt = "Could not get the deployed location for application " + appName;
            logger.log(Level.WARNING, txt);
            // Discarding the session releases its workspace on the server; a failed discard is
            // ignored so null is still returned.
            try {
                // Either value may still be null when the failure happened before they were
                // assigned.
                if (configService != null && session != null) {
                    configService.discard(session);
                }
            }
            catch (Throwable t) {
            }
            // getConfFileContent treats null as a signal to build the path from the profile's
            // installedApps directory instead.
            return null;
        }
        return location;
    }
    /*
     * This method returns the variable value from the Websphere config
     * docs.  ($WAS_INSTALL_HOME)
     */
    private String resolveWebsphereVariable(String var) throws Exception {
	    // Expands one variable name by invoking expandVariable on the AdminOperations MBean of
	    // this node through the admin server's connection.
	    String resolved = null;
        // For node n1 the pattern is WebSphere:*,node=n1,name=AdminOperations.
        ObjectName filter = new ObjectName("WebSphere:*,node=" + this.getNodeName()+ ",name=AdminOperations");
        // The query runs through the admin server object, which has its own connection.
        WASJ2EEServer  adminServer = this.wasProfile.getAdminServer();
        // queryNames on the admin server connects it first when needed and throws IOException when
        // it cannot be reached.
        Set<?> names = adminServer.queryNames(filter, null);
        Iterator<?> iter = names.iterator();
        // The first match is used; an empty result throws, which getDeployedLocation turns into a
        // null location.
        ObjectName  adminOpsO = (ObjectName) iter.next();
        // The name is wrapped back into $(...) form, so VAR is sent as $(VAR), and the returned
        // value is converted to text.
        resolved = adminServer.invoke(adminOpsO, "expandVariable", new Object[]{"$("+ var+")"}, new String[]{"java.lang.String"}).toString();
        return resolved;
    	} 
    /**
     * Finds the J2EEApplication MBean for appName on this server and returns the first match; no
     * match throws NoSuchElementException.
     */
    private ObjectName getApplicationObjectName(String appName) throws Exception {
    	
    	// For server s1, application App1, cell c1 and node n1 the pattern is
    	// WebSphere:J2EEServer=s1,J2EEName=App1,j2eeType=J2EEApplication,cell=c1,node=n1,* so
    	// other key properties may vary.
    	Set<?> objectNames = this.queryNames(ObjectName.getInstance(new StringBuffer().append("WebSphere:J2EEServer=").append(this.serverName).append(",J2EEName=").append(appName).append(",j2eeType=J2EEApplication,cell=").append(this.cell).append(",node=").append(this.node).append(",*").toString()), null);        	
    	// An empty result set makes next throw, since no emptiness check is made.
    	return (ObjectName) objectNames.iterator().next();
    	
    }

    /**
     * Obtains a human-readable description of the WAS managed instance.
     */
    public String getDescription() {
        // Example result: WebSphere Instance:i1, Profile: p1, c1/n1/s1, with , Cluster: cl1
        // inserted before the cell when the server is clustered.
        StringBuffer description = new StringBuffer(128);

        description.append("WebSphere Instance:");
        description.append(wasInstance.getInstanceName());
        description.append(", Profile: ");
        description.append(wasProfile.getProfileName());
        
        // The cluster part is only added when the clustered flag is set, even if a cluster name is
        // stored.
        if (this.isClustered()) {
            description.append(", Cluster: ");
            description.append(this.getClusterName());
        }
        description.append(", ");
        description.append(cell);
        description.append("/");
        description.append(node);
        description.append("/");
        description.append(serverName);

        return(description.toString());
    }

    public String getName() {
        return(this.serverName);
    }

    /**
     * Starts the specified application running in the WAS instance.
     *
     * @param applicationName the name of the application to be started.
     * @see IJ2EEServer#startApplication
     */
    public void startApplication(String applicationName) throws Exception {
        // Address in node/server form, matching the cluster member entries so this server can skip
        // itself below.
        String address = new StringBuffer().append(node).append("/").append(serverName)
		    .toString(); 

        // Logged before any work so failed starts still show the attempt.
        logger.log(Level.FINE, new StringBuffer().append("Starting the application '").append(applicationName).append("' in server '").append(this.getDescription()).append("'.").toString());

        // Any failure from the local start goes to the handler, which logs it and rethrows with a
        // fixed message.
        try {
            // Call startApp to start this local node, then start the other cluster members.
            this.startApp(applicationName);
            // Cluster members are started only after the local start succeeded.
            if (this.isClustered() ) {
		// Member addresses come from the profile in node/server form.
		Iterator<?> peerIter = wasProfile.getClusterMembersByClusterName(this.clusterName); 
		WASJ2EEServer peer = null; 

	    	// A null iterator means no members are known and nothing more is started.
	    	while (peerIter != null && peerIter.hasNext()) {
		    // Each member entry is expected to be a String.
		    String peerAddress = (String) peerIter.next(); 
			// Each member is handled in its own try so one unreachable member does not stop the
			// others.
			try{
		    	// The own entry is skipped because it was started above.
		    	if (!address.equals(peerAddress)) {
                			// The profile maps the node/server address to that member's server
                			// object.
                			peer = wasProfile.getServer(peerAddress); 
		        		// startApp on the peer also starts that peer's server first when it is not
		        		// running.
		        		peer.startApp(applicationName);
			    }
			}catch(Exception e){
					//Probably node does not exist or server does not 
					// exist, log and continue.
					logger.log(Level.FINE,"Caught"+ e.getMessage()+" while starting "+address);
			}
	    	}
            }

            // Reached even when some members failed, since member errors are only logged.
            logger.log(Level.FINE, new StringBuffer().append("Succesfully started the application '").append(applicationName).append("' in server '").append(this.getDescription()).append("'.").toString());
            
        } catch (Throwable e) {
            // Built once so the log entry and the thrown exception carry the same text.
            String message = new StringBuffer().append("Failed to start the application '").append(applicationName).append("' in server '").append(this.getDescription()).append("'.").toString();
            logger.log(Level.WARNING, message, e);
            // The original failure is attached as the cause.
            throw new Exception(message, e);

        }

        return;
    }

    /**
     * Starts the specified application running in the WAS instance.
     *
     * @param applicationName the name of the application to be started.
     */
    public void startApp(String applicationName) throws Exception {
        // Starts the server when it is not running, reconnects, then starts the application
        // through AppManagement.
        int state = getState();
        // Anything other than RUNNING, including STARTING and UNKNOWN, triggers a start request.
        if(state != ManagedTarget.STATE_RUNNING){
            // The profile performs the actual start; failures propagate to the caller.
            this.start();
        }
        // Reconnects after a possible start so the client used below is live.
        this.connect();
        
        // The proxy goes through the admin server's client when this server is on a different
        // node.
        AppManagement appManagement = AppManagementProxy.getJMXProxyForClient(this.getNdAdminClient());
        // An empty options table asks for the default start behaviour; the last argument is passed
        // as null.
        appManagement.startApplication(applicationName, new Hashtable<String,Object>(), null);
    }

	/**
	 * Same as stopApplication; the name only offers another entry point for it.
	 */
	public void stopAll(String applicationName) throws Exception {
		this.stopApplication(applicationName);
	}
    /**
     * Stops the specified application running in the WAS instance.
     *
     * @param applicationName the name of the application to be stopped.
     * @see IJ2EEServer#stopApplication
     */
    public void stopApplication(String applicationName) throws Exception {
	// Node/server address used to skip this server in the cluster member list.
	String address = new StringBuffer().append(node).append("/").append(serverName)
		    .toString(); 

        logger.log(Level.FINE, new StringBuffer().append("Stopping the application '").append(applicationName).append("' in server '").append(this.getDescription()).append(" on ").append(address).append("'.").toString());

        // For clustered servers this is the cluster-wide state, so a stopped local server with a
        // running peer still goes on to stop.
        int state = this.getApplicationState(applicationName);

        // Any state other than RUNNING means there is nothing to stop, and the method returns
        // without contacting the server.
        if ( state != ManagedTarget.STATE_RUNNING ) {
            logger.log(Level.FINE, new StringBuffer().append("The  application '").append(applicationName).append("' in server '").append(this.getDescription()).append("' was not running.").toString());
            return;
        }
        
        // Failures from the local stop are handled by trying to stop the whole server instead.
        try {
            // Call stopApp to stop this local node, then stop the other cluster members.
            this.stopApp(applicationName);

            // Other members are handled only after the local stop succeeded.
            if (this.isClustered()) {
                
                // Member addresses in node/server form, as in startApplication.
                Iterator<?> peerIter = wasProfile.getClusterMembersByClusterName(this.clusterName);
                WASJ2EEServer peer = null;
                // Starts as null and is not assigned anywhere in the loop below.
                WASJ2EEServer latestPeer = null;
	    		// A null iterator means no members to stop.
	    		while (peerIter != null && peerIter.hasNext()) {
	    			String peerAddress = (String) peerIter.next(); 
					try{
	    			if (!address.equals(peerAddress)) {
                        		peer = wasProfile.getServer(peerAddress); 
						peer.stopApp(applicationName);
					}
	    			}catch(Exception e){
					//Probably node does not exist or server does not 
					// exist, log and continue.
					logger.log(Level.FINE,"Caught"+ e.getMessage()+" while stopping "+address+"'. Will attempt to stop the container now.");
					
					if(latestPeer != null){
						try{
							latestPeer.stop();
						} catch(Exception e1){
                                                    logger.log(Level.WARNING,"Caught"+ e1.getMessage()+" while stopping "+latestPeer.getName()+"' there may be problems with this container. ");
						}
					}
                	}
	    		}
            }
            logger.log(Level.FINE, new StringBuffer().append("Succesfully stopped the application '").append(applicationName).append("' in server '").append(this.getDescription()).append("'.").toString());
            
        } catch (Throwable e) {
            // The message says a container stop follows, which the next block attempts.
            String message = new StringBuffer().append("Failed to stop the application '").append(applicationName).append("' in server '").append(this.getDescription()).append("'. Will now attempt to stop the container.").toString();
            logger.log(Level.WARNING, message, e);

            // Stops the server itself as a fallback. If that succeeds, the method returns normally
            // and the original failure is only logged.
            try {
                    // Delegates to the profile's stopServer for this node and server.
                    this.stop();
            } catch(Exception e2) { 
                        logger.log(Level.FINE,"Caught"+ e2.getMessage()+" while stopping "+this.getDescription()+"' there may be problems with this container. ");
                        // Only when the fallback stop also fails is the original error rethrown,
                        // with its own cause attached.
                        throw new Exception(message, e);
            } 

        }
        return;
    }

    /**
     * Stops the specified application running in the WAS instance.
     *
     * @param applicationName the name of the application to be stopped.
     */
    public void stopApp(String applicationName) throws Exception {
        
        // The proxy uses the admin server's client when this server is on a different node.
        AppManagement appManagement = AppManagementProxy.getJMXProxyForClient(this.getNdAdminClient());
        // Empty options ask for the default stop behaviour.
        appManagement.stopApplication(applicationName, new Hashtable<String,Object>(), null);
        // After the application stops, the whole application server is stopped as well.
        this.stop();

    }

    /**
     * Restarts the specified application running in the WAS.
     *
     * @param applicationName the name of the application to be restarted.
     * @see IJ2EEServer#restartApplication
     */
    public void restartApplication(String applicationName) throws Exception {
        // Logged once for the combined stop and start.
        logger.log(Level.FINE, new StringBuffer().append("Restarting the application '").append(applicationName).append("' in server '").append(this.getDescription()).append("'.").toString());
        // A failure in either half is caught and rethrown with a restart message.
        try {
            // stopApplication returns quietly when the application is not running, so the start
            // below still runs.
            this.stopApplication(applicationName);
            // Starts locally and, when clustered, on the other members.
            this.startApplication(applicationName);
            logger.log(Level.FINE, new StringBuffer().append("Succesfully restarted the application '").append(applicationName).append("' in server '").append(this.getDescription()).append("'.").toString());
        } catch (Throwable e) {    
            String message = new StringBuffer().append("Failed to restart the application '").append(applicationName).append("' in server '").append(this.getDescription()).append("'.").toString();
            logger.log(Level.WARNING, message, e);
            throw new Exception(message, e);
        }
    }
    
    /**
     * This method returns the proper managed instance for a given application.
     * 
     * @param appName the name of the application
     * @return the ObjectName of the instance mbean
     */
    private ObjectName getManagedInstance(String appName) throws MalformedObjectNameException {
        
        // Example: appName Web1 gives the query jde:instanceName=Web1,* which matches every MBean
        // with that instance name.
        String query = new StringBuffer()
                .append("jde:instanceName=")
                .append(appName)
                .append(",*")
                .toString();
        
        // A value with characters not allowed in an unquoted key value makes this throw
        // MalformedObjectNameException.
        ObjectName queryName = ObjectName.getInstance(query);
        // The query runs against the local MBean server, so this MBean must be registered.
        Set<?> instances = mBeanServer.queryNames(queryName, null);
        Iterator<?> iter = instances.iterator();
        ObjectName instance = null;
        // The scan stops at the first MBean that passes both tests below.
        while(iter.hasNext()) {
            instance = (ObjectName) iter.next();
            //The instance mbean has exactly two key properties, one of them the target type.
            if (instance.getKeyPropertyList().size() == 2) {
                // Together with the instanceName pattern, this leaves only MBeans whose keys are
                // exactly instanceName and targetType, which rules out this class's nine-key
                // J2EEServer MBean.
                if (instance.getKeyProperty("targetType") != null) {
                    return instance;
                }
            }
            // Reset so that a rejected MBean is never returned.
            instance = null;
        }
        // Null when no MBean matched.
        return instance;
    }
    
    /**
     * This method returns the targetType property for an application.
     * 
     * @param earPath the fully qualified path to the ear file
     * @return String containing targetType property
     * @throws Exception if the method can't get the value
     */
    private String getEarType(String earPath) throws Exception {
        
        // Starts empty; a web-uri matching none of the markers below leaves it empty.
        String targetType = "";
        // Reads the web-uri element of the EAR's application descriptor through the agent utility.
        String webURI = E1AgentUtils.getApplXmlElementValue(earPath, "web-uri");
        // Checks run in order and the first marker found in the web-uri decides the type.
        if (webURI.indexOf("webclient.war") != -1) {
            targetType = "webserver";
        }
        else if (webURI.indexOf("EventProcessor_WAR.war") != -1 
                || webURI.indexOf("JDENETServer_WAR.war") != -1
                || webURI.indexOf("Monitor_WAR.war") != -1) {
            // Any one of these three module names marks the runtime server type.
            targetType = "rteserver";
        }
        else if (webURI.indexOf("PIMSync_WAR.war") != -1) {
            // Checked before the generic _WEB.war suffix, so this module keeps its own type.
            targetType = "pimsync";
        }
        else if ((webURI.indexOf("InheritedTrust.war") != -1)
                || webURI.indexOf("jdewebgui.war") != -1) {
            // Either of these two module names marks the portal type.
            targetType = "collabportal";
        }
        else if (webURI.indexOf("_WEB.war") != -1) {
            //We will assume it is a sbf
            targetType = "sbfserver";
        }
        
        // Example: a web-uri of Orders_WEB.war matches only the last marker and gives sbfserver.
        return targetType;

    }
    
    /**
     * This method will get the instance name out of the application name.
     * 
     * @param appName the name of the application
     * @return String containing the instance name.  This method assumes that the instance name is the part without EAR included
     */
    private String getInstanceName(String appName) throws Exception {
        
        // Returns null when appName contains none of the three markers.
        String instanceName = null;
        // Example: ABC_EventProcessor_EAR finds the marker at index 4 and keeps characters 0 to 2,
        // giving ABC, so the separator before the marker is dropped as well.
        if (appName.indexOf("EventProcessor_EAR") != -1) {
            //pull off the ear part
            instanceName = appName.substring(0, appName.indexOf("EventProcessor_EAR") - 1);
        }
        else if (appName.indexOf("JDENETServer_EAR") != -1) {
            //pull off the ear part
            instanceName = appName.substring(0, appName.indexOf("JDENETServer_EAR") - 1);
        }
        else if (appName.indexOf("Monitor_EAR") != -1) {
            //pull off the ear part
            instanceName = appName.substring(0, appName.indexOf("Monitor_EAR") - 1);
        }
        // Callers use the result to name the per-instance virtual host, vh_ plus this value.
        return instanceName;
        
    }

    /**
     * Deploy the EAR located at the specified path to the service.
     *
     * @param earPath the path to the EAR file.
     * @param appName the name to be used for the application.
     * @param args the optional arguments to be used during the deployment process.
     *
     * @see IJ2EEServer#deployEAR
     */
    public String deployEAR(String earPath, String appName, Map args) throws Exception {
        // Logged before any server state changes.
        logger.log(Level.FINE, new StringBuffer().append("Deploying the EAR '").append(earPath).append("' using application name '").append(appName).append("' to server '").append(getDescription()).append("'.").toString());
        
        // Created later, once the configuration client is known.
        Session session = null;
        
        // Managed instance MBean whose attributes give the http server, port, and for sbfserver
        // the JAAS settings.
        ObjectName instance = null;  //contains information about jde instance corresponding to the application installed; 
        
        // The local server must be running for the install to reach it; a server on another node
        // is not started from here.
        int state = this.getState();
        // Servers on a different node from the admin server are deployed through the admin server,
        // so their own state is not required here.
        if (state != ManagedTarget.STATE_RUNNING && !this.isFederatedServer()) {
            // A failed start stops the deployment before any configuration is touched.
            try {
                // Delegates to the profile's startServer for this node and server.
                this.start();
            } catch (Throwable e) {
                String message = new StringBuffer().append("Unable to deploy the application '").append(appName).append("' using EAR file '").append(earPath).append("' to J2EE server '").append(this.getDescription()).append("';  the J2EE server could not be started.").toString();
                logger.log(Level.WARNING, message);
                throw new Exception(message, e);
            }
        }
        
        //Now get a connection to the server
        this.connect();
        
        //Now get the target type.  If RTE we need the virtual host
        String targetType = null; 
        // Decides the class loading mode written into the deployment options and configuration
        // below.
        String classLoaderMode = null; 
        
        // A non-empty map supplies both values from the caller; an empty map makes them derived
        // from the EAR.
        if(!args.isEmpty()) {
        	// Taken as given, with no check against the known types.
        	targetType = (String) args.get("targetType");	
            classLoaderMode = (String) args.get("classLoaderMode");
        }
        else {
        	// Derived from the web-uri of the EAR descriptor; an unrecognised module gives an
        	// empty type.
        	targetType = this.getEarType(earPath);
                // Make it easier by assuming that we are going to PARENT_FIRST if BSSV and PARENT_LAST for the rest
                if ("sbfserver".equals(targetType)) {
                    // sbfserver applications load parent classes first.
                    classLoaderMode = "PARENT_FIRST";
                }
                else {
		    // Every other type, including an unrecognised one, uses parent-last loading.
		    classLoaderMode = "PARENT_LAST";
                }
        }
        // Logged so the chosen mode and type can be checked later.
        logger.finer ("Class loading mode will be '" + classLoaderMode
                + "' for instance type '" + targetType + "'");
        // Only the file name is needed, not the directory.
        java.io.File earFile = new java.io.File(earPath);
        // For /tmp/Web_EAR.ear this is Web_EAR.ear.
        String earName = earFile.getName();
        // Keeps the name up to one character before .ear, so Web_EAR.ear gives Web_EA; it is used
        // only as a search string inside appName below.
        String baseAppName = earName.substring(0, earName.indexOf(".ear") - 1);
        

        //for RTE and portal the instance name is the application name without the EAR base name
        if (targetType.equals("rteserver") || targetType.equals("collabportal")) {
        	// Example: appName ABC_Web_EAR with base Web_EA finds it at index 4 and keeps ABC, the
        	// managed instance name, dropping the separator.
        	instance = this.getManagedInstance(appName.substring(0, appName.indexOf(baseAppName) - 1));
        }
        else {
            // Other types use the application name itself as the instance name.
            instance = this.getManagedInstance(appName);
        }
        
        // The attribute holds the http server's ObjectName in text form.
        String httpServer = (String)mBeanServer.getAttribute(instance, "httpServer");
	// Read now and used as the port of any virtual host created below.
	Object httpPortObj = mBeanServer.getAttribute(instance, "httpPort");
        
        //Now we must get the correct target
	ObjectName httpServerODN = ObjectName.getInstance(httpServer);
	// Example: an http server name with cell c1, node n1 and name web1 gives
	// WebSphere:cell=c1,node=n1,server=web1.
	String httpServerTarget = new StringBuffer().append("WebSphere:cell=").append(
		httpServerODN.getKeyProperty("cell")).append(",node=").append(
		httpServerODN.getKeyProperty("node")).append(",server=").append(
		httpServerODN.getKeyProperty("name")).toString();
			
        
        // Options for reading the archive; filled with locale and default bindings further down.
        Hashtable<String,Object> table = new Hashtable<String,Object>();
        
        
        // Shared between this thread and handleNotification. It carries the task name to match,
        // the client for removing the listener, and finally asyncResult; it is also the monitor
        // this thread waits on.
        Map<String,Object> callbackInfo = new HashMap<String,Object>();
        // handleNotification ignores notifications whose task name differs from this value.
        callbackInfo.put("asyncTask", "InstallApplication");
        // Records the pending task on the object as well; handleNotification clears it when the
        // task ends.
        this.asyncTask = "InstallApplication";

        
        // Reconnects if the connection dropped since the earlier connect, because the listener
        // registration below needs a live client.
        if (!this.isConnectionActive() ){
            this.connect();
        }
        //Call the add Application
        AdminClient configClient = null;
        // Same node as the admin server: listen on this server's own AppManagement MBean through
        // its own client.
        if(!this.isFederatedServer()) {
            // The client used for the install, the listener and configuration edits.
            configClient = this.adminClient;
            // Stored so handleNotification can remove the listener from the same client.
            callbackInfo.put("adminClient", configClient);
    
            // The listener is registered before the install is started, so the completion
            // notification cannot arrive unobserved; callbackInfo is passed as handback.
            configClient.addNotificationListener(
                    this.getAppManagementObjectName(), this, null, callbackInfo);

        } else {
            // Other node: the install and its notifications go through the admin server.
            WASJ2EEServer adminServer = this.wasProfile.getAdminServer();
            // The admin server's existing client; it is not reconnected here.
            configClient = adminServer.getAdminClient();
            callbackInfo.put("adminClient", configClient);

            // Listens on the admin server's AppManagement MBean with the same handback map.
            configClient.addNotificationListener(adminServer.getAppManagementObjectName(), this, null, callbackInfo);
            
        }

        // Both the install and the configuration edits below use the chosen client.
        AppManagement appManagement = AppManagementProxy.getJMXProxyForClient(configClient);
        // Configuration edits made through this proxy stay in the session until it is saved.
        ConfigService configService = new ConfigServiceProxy(configClient);
        // The same session holds the virtual host, JAAS and deployment changes until the final
        // save.
        session = new Session();


        //Now if BSSV we must create the JAAS login module
        if (targetType.equals("sbfserver")) {
          // The module name comes from the managed instance MBean in the local MBean server.
          this.BssvLoginModName = (String)mBeanServer.getAttribute(instance, "jaasLoginModuleName");
          // The class names are expected as a String array.
          this.BssvJaasClassNames = (String[])mBeanServer.getAttribute(instance, "jaasClassNames");
          // The profile creates the login module in the same configuration session.
          this.wasProfile.createAppJAASLoginModule(session, this.BssvJaasClassNames, this.BssvLoginModName);
        }

        //Now create the virtual host for the application
        String virtualHost = null;
        // These three types each get their own virtual host named after the application.
        if (targetType.equals("webserver") ||
	    targetType.equals("pimsync") ||
	    targetType.equals("sbfserver")) {

            // Example: appName Web1 gives vh_Web1.
            virtualHost = "vh_" + appName;
            // Hosts any host name on the managed instance's http port.
            wasProfile.createVirtualHost(session, virtualHost, "*", httpPortObj.toString());
        }
        else if (targetType.equals("rteserver")) {
            // Runtime server applications share one virtual host per instance, named from the
            // instance part of the application name.
            String shortAppName = getInstanceName(appName);
            // Example: ABC_EventProcessor_EAR gives vh_ABC.
            virtualHost = "vh_" + shortAppName;
            //Check to see if the virtual host already exists
            if(!wasProfile.virtualHostExists(session, virtualHost)) {
	        // Created only when missing, since several runtime applications of one instance use
	        // the same host.
	        wasProfile.createVirtualHost(session, virtualHost, "*", httpPortObj.toString());
            }
        }
        else {
            //portal uses the default_host
            virtualHost = "default_host";
        }
            
        // The primary key on these commands is the name=server element, this
        // should never change, thereby eliminating a maintainability issue
        // regarding the J2EE connector
        AttributeList info = new AttributeList();
        // Built here but not passed to any later call.
        info.add(new Attribute("name", serverName));
        
        // after all the configuration has been completed, the install of the
        // ear can start
        logger.log(Level.FINE, "Creating the configuration data for the new J2EE server.");
        
        
        
        // Passed to the archive reader with the binding options.
        table.put("app.client.locale", Locale.getDefault());
        // Default bindings route web modules to the chosen virtual host instead of default_host.
        Properties defaultbindings = new Properties(); //Reset Virtual Host Defaults
        // The value is the virtual host chosen above.
        defaultbindings.put("defaultbinding.virtual.host", virtualHost);        
        // Put into the options used when reading the archive.
        table.put("usedefaultbindings", defaultbindings);
        
        // Read in the EAR from the supplied path
 	AppDeploymentController deployCtrl = AppDeploymentController.readArchive(earPath, table);
 	// Tasks are walked one by one with getNextTask until it returns null.
 	AppDeploymentTask curTask   = deployCtrl.getFirstTask(); //Get the first task
        // Process the task list, remapping the virtual host and the deployws option
        while (curTask != null) {
            //Update the task data
            curTask.setTaskData(curTask.getTaskData());
            // Logged for every task so the full task list can be inspected.
            logger.finest("Task Name is '" + curTask.getName() + "'");
            // Only the web-module-to-virtual-host mapping task is rewritten here.
            if ("MapWebModToVH".equalsIgnoreCase(curTask.getName())) {
                // A two-dimensional table of rows and columns for the module mappings.
                String taskData[][] = curTask.getTaskData();
                // An empty task is left untouched apart from a log line.
                if (!curTask.isTaskEmpty()) {
                    logger.finest("Task data length is '" + taskData.length + "'");
                    // A table with no rows is skipped.
                    if (taskData.length > 0) {
                        // Every cell is scanned, since the position of the virtual host column is
                        // not assumed.
                        for (int i = 0; i < taskData.length; i++) {
                            for (int j = 0; j < taskData[i].length; j++) {
                                // Case-insensitive match, so DEFAULT_HOST is also replaced.
                                if (taskData[i][j].equalsIgnoreCase("default_host")) {
                                    logger.fine("Resetting virtual host from '" + taskData[i][j] + "' to '" + virtualHost + "'");
                                    // Example: a cell default_host with virtual host vh_Web1
                                    // becomes vh_Web1.
                                    taskData[i][j] = virtualHost;
                                }
                            }
                        }
                    }
                }
                else {
                    logger.finest("\tTask is empty");
                }
                // Written back so the controller stores the edited table.
                curTask.setTaskData(taskData);
            }
            // Deployment options are changed only for sbfserver applications.
            if("AppDeploymentOptions".equalsIgnoreCase(curTask.getName()) && "sbfserver".equalsIgnoreCase(targetType)) {
                // Read separately from the mapping task above.
                String taskData[][] = curTask.getTaskData();
                if (!curTask.isTaskEmpty()) {
                    logger.finer ("Task name is '" + curTask.getName() + "'");
                    if (taskData.length > 0) {
                        // the first row holds the option names, the second row their values
                        int i = 0;
                        // Scans the option names in the first row.
                        for (int j = 0; j < taskData[i].length; j++) {
                            logger.finer ("Value of task '" + curTask.getName() + "' data [" + i + "][" + j + "] is '" + taskData[i][j] + "' and data [" + (i+1) + "][" + j + "] value is '" + taskData[i+1][j] + "'");
                            // The option name is compared ignoring case.
                            if (taskData[i][j].equalsIgnoreCase("deployws")) {
                                logger.finer ("Resetting deployws from '" + taskData[i+1][j] + "' to AppDeploymentOption.Yes");
                                // The value cell below the name is set so web services are
                                // deployed.
                                taskData[i+1][j] = "AppDeploymentOption.Yes";
                            }
                        }
                    }
                }
                // Written back so the edited option value is kept.
                curTask.setTaskData(taskData);
            }
            
            //Get the next task
            curTask = deployCtrl.getNextTask();
        }
        // Update the EAR file that was just imported to include all changes
        // that were processed above, using the Xalan transformer to avoid an exception

        String transformerFactoryProperty = System.getProperty("javax.xml.transform.TransformerFactory");
        // The archive is saved with the Xalan transformer factory set as a system property, which
        // affects the whole JVM while it is set.
        System.setProperty("javax.xml.transform.TransformerFactory","org.apache.xalan.processor.TransformerFactoryImpl");
        // Writes the task changes back into the archive and closes the controller.
        deployCtrl.saveAndClose();
        // If no factory was set beforehand, a different factory class is set afterwards; a
        // non-empty earlier value leaves the Xalan class in place.
        if (transformerFactoryProperty==null||transformerFactoryProperty.equals("")) {
            System.setProperty("javax.xml.transform.TransformerFactory","oracle.xml.jaxp.JXTransformer");
        }

        // Read again from the EAR descriptor to build the module key.
        String webModule = E1AgentUtils.getApplXmlElementValue(earPath, "web-uri");

        // Without a web module no module-to-server mapping can be built, so deployment stops here.
        if (webModule == null) {
            logger.severe("Could not get the webModule value out of the ear file, cannot deploy.");
            throw new Exception("Could not get the webModule value out of the ear file, cannot deploy.");
        }
        // Example: webclient.war gives webclient.war+WEB-INF/web.xml, the module key form used in
        // moduleToServer.
        String webModuleKey = webModule + "+WEB-INF/web.xml";
        
        Hashtable<String,Object> deployOptions = new Hashtable<String,Object>();
        // The controller's saved results replace the empty table created on the line above.
        deployOptions = deployCtrl.getAppDeploymentSavedResults();

        deployOptions.put("node.name", instance.getKeyProperty("node"));
        deployOptions.put("server.name", instance.getKeyProperty("name"));
        deployOptions.put("distributeApp", Boolean.TRUE);
        deployOptions.put("useMetaDataFromBinary", Boolean.TRUE);
        // The application is installed under appName, not the name inside the EAR.
        deployOptions.put("appname", appName);

        // Only parent-last is written as an option; parent-first is left to the server default.
        if ("PARENT_LAST".equalsIgnoreCase(classLoaderMode)) {
            deployOptions.put("classLoadingMode", AppConstants.APPDEPL_CLASSLOADINGMODE_PARENTLAST);
        }

        // Maps module keys to one or more targets joined by plus signs.
        Hashtable<String, String> moduleToServerHash = new Hashtable<String, String>(); // Array for Map-Module-Server
        
      
        // Portal applications go to the portal server named by the profile, not to this server.
        if(targetType.equals("collabportal")) {
            // Read from the profile MBean through the local MBean server.
            ObjectName portalTargetDO = (ObjectName) mBeanServer.getAttribute(this.getProfileObjectName(), "portalServerObjectName");
            // Built from the cell, node and name keys of the portal server's ObjectName.
            moduleToServerHash.put(webModuleKey, "WebSphere:cell=" + portalTargetDO.getKeyProperty("cell") + ",node=" + portalTargetDO.getKeyProperty("node") + ",server=" + portalTargetDO.getKeyProperty("name"));
        }
	else {
    	    // Example: WebSphere:cell=c1,node=n1,server=s1+WebSphere:cell=c1,node=n1,server=web1
    	    // maps the web module to both this server and the web server.
    	    moduleToServerHash.put(webModuleKey, new StringBuffer().append(target).append("+").append(httpServerTarget).toString());
	}
        
        
        //Now for RTE we must create meta data for the processes
        if (targetType.equals("rteserver") && webModuleKey.indexOf("EventProcessor_WAR.war") != -1) {
            // Name of the EJB module read from the EAR descriptor.
            String metaKey = E1AgentUtils.getApplXmlElementValue(earPath, "ejb");
            // The EJB module is mapped to this application server only, not to the web server.
            moduleToServerHash.put(metaKey + "+META-INF/ejb-jar.xml", target);
            logger.info("Mapping '" + metaKey + "' to server '" + target + "'");
        }
        // Replaces any earlier mapping option with the table built above.
        deployOptions.put("moduleToServer", moduleToServerHash); 

        // Only for the webserver and rteserver types on a WAS7 instance.
        if ((targetType.equals("webserver") || targetType.equals("rteserver")) && (this.wasInstance instanceof WAS7)) {
            // Add the jmxremote_optional.jar for WAS7 and above
            java.io.File jmxRemoteFile = null;
            // Set to the JRE extension directory below and replaced on os400.
            java.io.File wasExtDirectory = null;
            // The jar is taken from the lib directory under the agent's home.
            String jmxRemotePath = E1Agent.getAgent().getJdeHome()
                    + File.separator + "lib" + File.separator
                    + "jmxremote_optional.jar";
            // Logged at info level so the source path is visible.
            logger.log(Level.INFO, "Location of jmxremote_optional.jar is "
                    + jmxRemotePath);

            // Source file for the copy.
            jmxRemoteFile = new File(jmxRemotePath);
            // Default destination: java/jre/lib/ext under the WebSphere home.
            wasExtDirectory = new File(this.wasInstance.getWasHome()
                    + File.separator + "java" + File.separator + "jre"
                    + File.separator + "lib" + File.separator + "ext");
	    // Only used on os400, where a second destination exists.
	    String wasExtj9Directory = null;
            // On os400 the extension directories are under java/ext and java/extj9.
	    if("os400".equals(E1Agent.getAgent().getPlatform())) {
	        // On os400 the main destination is java/ext under the WebSphere home.
	        wasExtDirectory = new File(this.wasInstance.getWasHome() + File.separator + "java" + File.separator + "ext");
	        // Second os400 destination, java/extj9.
	        wasExtj9Directory = this.wasInstance.getWasHome() + File.separator + "java" + File.separator + "extj9";
	    }

            // Logged so the chosen destination is visible.
            logger.log(Level.INFO, "Location of destination directory  is "
                    + wasExtDirectory.getPath());
            // Checked before copying so an existing jar is not overwritten.
            File destFile = new File(wasExtDirectory, "jmxremote_optional.jar");
            // if file is already there do not copy.
            if (!destFile.exists()) {
                // Copies the jar into the destination directory.
                E1AgentUtils.copyFile(jmxRemoteFile, wasExtDirectory);
            }
	    // The second copy only happens on os400.
	    if("os400".equals(E1Agent.getAgent().getPlatform())) {
	        // Directory object for the second destination.
	        File extj9File = new File(wasExtj9Directory);
	        // Existence check for the jar in the second destination.
	        destFile = new File(wasExtj9Directory, "jmxremote_optional.jar");
                // if file is already there do not copy.
                if (!destFile.exists()) {
                    // Copies the jar into java/extj9.
                    E1AgentUtils.copyFile(jmxRemoteFile, extj9File);
	        }
	    }



        }

        //Now deploy the app
        appManagement.installApplication(earPath, appName, deployOptions, session.toString());
        
        // Wait for the notification that the installComplete
        synchronized (callbackInfo) {
                
            // Rechecked under the monitor, so a result stored before this thread reached wait is
            // seen at once; a spurious wakeup simply loops again.
            while (callbackInfo.get("asyncResult") == null) {
                // An interrupt or any other error from wait is ignored and the loop keeps waiting.
                try {
                    // Waits until handleNotification stores the result and calls notifyAll on this
                    // map; without a Completed or Failed notification for this task the thread
                    // stays here.
                    callbackInfo.wait();
                } catch (Throwable t) {
                }
            } 
        } 
	
	// Set by handleNotification for a Completed or Failed status.
	AppNotification appNot = (AppNotification)callbackInfo.get("asyncResult");
	// Only Failed stops here; Completed goes on to the configuration steps.
	if(appNot.taskStatus.equals("Failed")) {
			// Includes the message from the notification.
			String txt = new StringBuffer().append("Failed to deploy the application;  ").append(appNot.message).toString();
			logger.log(Level.WARNING, txt);
	        // Thrown without saving the session.
	        throw new Exception(txt);
        }

        // Wait for the application to resolve, and then resolve the app
        ObjectName[] appDep = null;
        // Counts the resolve attempts.
        int i = 0;
        // Retries until the deployment resolves, ten attempts pass, or a sleep is interrupted.
        while(true) {
            // Stops as soon as the deployment resolves to at least one object.
            if (appDep != null && appDep.length != 0) {
                break;
            }
            // Checks i before incrementing it: values 0 to 9 let the loop continue and 10 stops
            // it, so at most ten resolves run.
            if(i++ >= 10) {
                break;
            }
             // An interrupted sleep ends the loop early.
             try {
                // Waits ten seconds before each resolve, so a full run takes about a hundred
                // seconds.
                Thread.currentThread().sleep(10000);
              } catch (Throwable t) {
                // Leaves the loop; the check below then decides whether the deployment was found.
                break;
               }
            // Resolves the new deployment by its name in the configuration.
            appDep = configService.resolve(session, "Deployment=" + appName); 
         }

    	// Null or empty after the retries means the deployment never appeared.
    	if (appDep == null || appDep.length == 0) {
    		String txt = "Unable to deploy the application '" + appName +"';  after deploying the EAR the application could not be resolved by the WebSphere configuration service.";
    		logger.log(Level.WARNING, txt);
	        throw new Exception(txt);
    	}
    	
        // Now get the deploymentObject from the result of the deployment
    	ObjectName deploymentObject = (ObjectName)ConfigServiceHelper.getAttributeValue(configService.getAttributes(session, appDep[0],
		     new String[] {"deployedObject"}, false), "deployedObject");
    	
        //Now set the weight
        
	AttributeList attributes = new AttributeList();
        // The start weight is written together with the class loader settings in one call.
        Integer	startingWeight = new Integer(9); // Start the apps immediately after the server
	// Start weight attribute for the deployment.
	attributes.add(new Attribute("startingWeight",	startingWeight));
        // The classloader mode must also be set, this parameter 
        // will be written back to the attribute list and overwrite all the original contents of attribute list
        AttributeList classLoaderInfo = (AttributeList) configService.getAttribute(session, deploymentObject, "classloader");
        // Changes only the mode inside the existing class loader attributes, keeping the others.
        ConfigServiceHelper.setAttributeValue(classLoaderInfo, "mode", classLoaderMode);
        // The whole class loader attribute list is written back.
        attributes.add(new Attribute("classloader", classLoaderInfo));

        
        // Writes the weight and class loader changes into the session.
        configService.setAttributes(session, deploymentObject, attributes);
            
        // only set the class loader mode of the web modules of the application
        try {
        	// Finds every web module deployment under the application's Deployment object.
        	ObjectName[] wmds = configService.queryConfigObjects(session, appDep[0], ConfigServiceHelper.createObjectName(null, "WebModuleDeployment"), null);
        	// Each web module gets the same class loader mode as the application.
        	for (int i0 = 0; i0 < wmds.length; i0++) {
        	    AttributeList setAtts = new AttributeList();
        	    // The mode is the one chosen from args or derived from the EAR type.
        	    setAtts.add(new Attribute("classloaderMode", classLoaderMode));
        	    // Set per module in the same session.
        	    configService.setAttributes(session, wmds[i0], setAtts);
        	}
        } catch (Throwable t) {
        	// The message names parent-last even when the chosen mode was parent-first.
        	logger.log(Level.WARNING, "Unable to configure the WAR class loading mode to PARENT_LAST.", t);
        	// Discarding drops every unsaved change made in this session.
        	configService.discard(session);
        	throw new Exception("Unable to configure the WAR class loading mode to PARENT_LAST.", t);
        }
        
        // The new application should now be configured and ready to be installed
        configService.save(session, false);
        // Releases the session after the save.
        configService.discard(session);
        
        // Success is reported as the string true.
        return "true";

    }

    /**
     * Update the specified application installed on the WebSphere.
     *
     * @param appName The name of the application to be updated.
     *
     * @see IJ2EEServer#updateApplicationFiles
     */
    public boolean updateApplicationFiles(String appName, String updatedFile, String targetModuleOrFile, String updateType ) throws Exception {

        // synchronized the configuration to the application server; if the admin server is not available, an exception will be raised
        WASJ2EEServer adminServer = this.wasProfile.getAdminServer();

        // The admin server must run because the update goes through it.
        if (adminServer.getState() != ManagedTarget.STATE_RUNNING) {
            try {
            		// Started through the profile.
            		adminServer.start();
            		// Reconnects so the admin server's client is live.
            		adminServer.connect();
            } catch (Throwable e) {
                String message = new StringBuffer().append("Unable to synchronize configuration.;  The administrative server '").append(adminServer.getDescription()).append("' is not running and could not be started.  The server must be started before proceeding.").toString();
                logger.log(Level.WARNING, message, e);
                throw new Exception(message, e);
            }
        }
        
        // The remote update only runs when this server is on a different node from the admin
        // server; on the admin server's node nothing is sent and the method just logs and returns
        // true.
        if(!this.getNodeName().equals(this.wasProfile.getAdminServer().getNodeName())){
        	// Every failure in the update, including a Failed notification, ends up in one
        	// handler.
        	try {
        		// The task name that notifications must carry to be matched.
        		String updateTask = "UpdateApplication";
                // Shared map with handleNotification, as in deployEAR.
                Map<String,Object> callbackInfo = new HashMap<String,Object>();
                callbackInfo.put("asyncTask", updateTask);
                // Cleared by handleNotification once the task ends.
                this.asyncTask = updateTask;

                // Uses the admin server's existing client.
                AdminClient configClient = adminServer.getAdminClient();

                // Lets handleNotification remove its listener from this client.
                callbackInfo.put("adminClient", configClient);
        
                // Registered before the update starts so the completion notification is not
                // missed.
                configClient.addNotificationListener(
                    adminServer.getAppManagementObjectName(), this, null, callbackInfo);

                // AppManagement proxy on the admin server connection.
                AppManagement appManagement = AppManagementProxy.getJMXProxyForClient(configClient);
                // Options for the update request.
                Hashtable<String,Object> updateOptions = new Hashtable<String,Object>();
                // Locale of the client.
                updateOptions.put("app.client.locale", Locale.getDefault());
                // Sets the recycle option to none.
                updateOptions.put("update.recycle", "update.recycle.none");
                // partialapp sends the updated content with no target module or operation.
                if ("partialapp".equals(updateType) ) {
                	updateOptions.put("contenttype",  updateType);
                	// The content type decides how the updatedFile is applied.
                	appManagement.updateApplication(appName, null, updatedFile, null, updateOptions, null);
		} else if ("file".equals(updateType)) {
		 	// file updates target one module or file within the application.
		 	updateOptions.put("contenttype",  updateType);
                	// The addupdate operation adds or replaces the target file.
                	appManagement.updateApplication(appName, targetModuleOrFile, updatedFile, "addupdate", updateOptions, null);
                }
                        // Same wait-until-result loop as in deployEAR.
                        synchronized (callbackInfo) { 
                   		// Rechecked under the monitor after each wakeup.
                   		while (callbackInfo.get("asyncResult") == null) { 
                           try { 
                        	callbackInfo.wait();
                           } catch (Throwable t) {}
                        } 
                 }
		// Holds the notification that ended the task.
		AppNotification appNot = (AppNotification)callbackInfo.get("asyncResult");
		// A Failed status ends the update with an exception.
		if(appNot.taskStatus.equals("Failed")) {
		String txt = new StringBuffer().append("Failed to update the application;  ").append(appNot.message).toString();
		        logger.log(Level.WARNING, txt);
		        throw new Exception(txt);
	         }
        	} catch(Exception e) {
        		// Every failure is rethrown with this message only, so the specific reason appears
        		// in the warning logged before it, when there is one.
        		String txt = new StringBuffer().append("Failed to update files on federated server for application;  ").append(appName).toString();
        		logger.log(Level.WARNING, txt);
	        	throw new Exception(txt);
        		
        	}
        }
        	
        // Reached both after a remote update and when no remote update was needed.
        String txt = new StringBuffer().append("Finished updating the application files for instance '").append(getNodeName()).append("/").append(getName()).append("'").toString();
        // Also printed to standard output.
        System.out.println(txt);
		logger.fine(txt);

        // Always true when no exception was thrown.
        return true;
    }

    /**
     * Uninstall the specified application from the WAS instance.
     *
     * @param applicationName the name of the application to be undeployed.
     * @see IJ2EEServer#undeployApplication
     */
    public boolean undeployApplication(String applicationName) throws Exception {
        // Logged before any state changes.
        logger.log(Level.FINE, new StringBuffer().append("Undeploying the application '").append(applicationName).append("' from '").append(this.getDescription()).append("'.").toString());

        // The server is started if needed before undeploying.
        int state = this.getState();
        // Any state other than RUNNING triggers a start.
        if (state != ManagedTarget.STATE_RUNNING) {
            try {
            this.start();
        } catch (Throwable e) {
            String message = new StringBuffer().append("Unable to undeploy the application '").append(applicationName).append("' to J2EE server '").append(this.getDescription()).append("';  the J2EE server could not be started.").toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message, e);
        }
        }

        // if the WAS instance is in an error state, connect will establish a new connection and reset the state
			this.connect();

			// The session holds the virtual host deletion until the save at the end.
			Session session = new Session();
			// Resolved through the admin server when this server is on another node.
			ConfigService configService = this.getNdConfigService();

        // Looks up the deployment by name to see whether it exists.
        ObjectName[] names = configService.resolve(session, "Deployment="+applicationName);

        // A non-empty result means the application is deployed and will be uninstalled.
        if (names != null && names.length != 0) {
            logger.log(Level.FINER, new StringBuffer().append("The application '").append(applicationName).append("' resovles to '").append(names[0].toString()).append("'.").toString());
        } else {
            // Builds the message naming the cell, node and server that lack the application.
            String txt = new StringBuffer().append("The application '").append(applicationName).append("' will not be uninstalled;  it has not been deployed to '").append(cell).append("/").append(node).append("/").append(this.getName()).append("'.").toString();
            logger.log(Level.INFO, txt);
			// Nothing was changed, so the session is just released.
			configService.discard(session);
            // Cleared even though nothing was uninstalled, so the server counts as free again.
            application = null;
            // A missing application counts as a successful undeploy.
            return true;
        }

        // Shared map with handleNotification, as in deployEAR.
        Map<String,Object> callbackInfo = new HashMap<String,Object>();
        // Notifications for other tasks are ignored.
        callbackInfo.put("asyncTask", "UninstallApplication");
        // Cleared again by handleNotification.
        this.asyncTask = "UninstallApplication";
        AdminClient configClient = null;
        
        // Same node as the admin server: uses this server's client and AppManagement MBean.
        if(!this.isFederatedServer()) {
        	configClient = this.adminClient;
        	callbackInfo.put("adminClient", configClient);
        	//Add the listner
        	configClient.addNotificationListener(
        			this.getAppManagementObjectName(), this, null, callbackInfo);
        } else {
                // Other node: uses the admin server's client and AppManagement MBean.
                WASJ2EEServer adminServer = this.wasProfile.getAdminServer();
                // Uses the admin server's existing client.
                configClient= adminServer.getAdminClient();
                callbackInfo.put("adminClient", configClient);
            //Add the listner
            configClient.addNotificationListener(
                    adminServer.getAppManagementObjectName(), this, null, callbackInfo);
        }

        // Call the actual api to uninstall this ear.
        AppManagement appManagement = AppManagementProxy.getJMXProxyForClient(configClient);
        // Logged before the asynchronous call.
        logger.log(Level.FINE, "Invoking the WebSphere uninstallApplication api.");
        // The session's text form ties the uninstall to the same workspace.
        appManagement.uninstallApplication(applicationName, new Hashtable<String,Object>(), session.toString());
        
        // Wait for the notification that the uninstall completed
        synchronized (callbackInfo) {
            
            // Same wait-until-result loop as in deployEAR.
            while (callbackInfo.get("asyncResult") == null) {
                try {
                    callbackInfo.wait();
		} catch (Throwable t) {
                }
            } 
        } 
	
	// The notification that ended the uninstall.
	AppNotification appNot = (AppNotification)callbackInfo.get("asyncResult");
	// The status is only logged; a Failed status still continues to the virtual host cleanup and
	// returns true.
	logger.log(Level.INFO, new StringBuffer().append("The uninstallAppliation returned with result '").append(appNot.taskStatus).append("'.").toString());
	

        // Named the same way as in deployEAR so the matching host is removed.
        String virtualHost = null;
        // Failure to delete the host is logged and does not stop the undeploy.
        try {
            //Since the webclient targets the same virtual host as the
            //EventProcessor and Processor, this must be handled special
            String shortAppName = getInstanceName(applicationName);
            // Runtime server names give vh_ plus the instance part, for example vh_ABC for
            // ABC_EventProcessor_EAR.
            if (shortAppName != null) {
                virtualHost = "vh_" + shortAppName;
            }
            else {
                // Other applications use vh_ plus the full application name, for example vh_Web1.
                virtualHost = "vh_" + applicationName;
            }
            
            // Deleted in the same session as the rest of the undeploy.
            wasProfile.deleteVirtualHost(session, virtualHost);
        }
        catch (Throwable t) {
            // The message names the host that could not be removed.
            String txt = new StringBuffer().append("Unable to delete the virtual host '").append(virtualHost).append("'").toString();
            logger.log(Level.WARNING, txt);
            //Allow to continue.
        }
       
       // Saves the session's changes.
       configService.save(session, true);
	   configService.discard(session);
       // Clears the stored application so isDeployable can return true again.
       application = null;

       // True is returned once the uninstall notification has arrived.
       return true;

    }
    /**
     * Obtains the object name associated with the WebSphere application server.
     *
     * @see IJ2EEServer#targetObjectName
     */
    public ObjectName targetObjectName() {
        return(this.wasObjectName);
    }

    /**
     * Obtain the object name of the MBean for the J2EEServer mbean
     *
     * @see IJ2EEServer#getObjectName
     */
    public ObjectName getObjectName() {
        return(this.objectName);
    }

    /**
     * Handles MBean notification events.
     */
    public void handleNotification(Notification notification, Object data) {

        // Only application management notifications are matched to pending tasks; any other type
        // is logged and printed.
        if ("websphere.admin.appmgmt".equals(notification.getType())) {
            // The user data must be an AppNotification to read task name and status.
            if (notification.getUserData() instanceof AppNotification) {
                // Carries task and subtask names, statuses and a message.
                AppNotification taskNotification = (AppNotification)notification.getUserData();
                // Progress line written to standard output and to the log.
                String message = new StringBuffer().append("Task: ").append(taskNotification.taskName).append("; Task Status: ").append(taskNotification.taskStatus).append("; Sub Task: ").append(taskNotification.subtaskName).append("; Subtask Status: ").append(taskNotification.subtaskStatus).toString();
                // Printed for every application management notification, including subtask
                // progress.
                System.out.println(message);
		logger.log(Level.FINER, message);
                logger.log(Level.FINER, taskNotification.message);
                // data is the callbackInfo map registered as handback, so only notifications for
                // the waiting task are acted on.
                if (taskNotification.taskName.equals(((Map<String,Object>)data).get("asyncTask"))) {
                    // Completed and Failed are the two final statuses that end a wait; any other
                    // status is only logged.
                    if (taskNotification.taskStatus.equals("Completed")) {
                        ((Map<String,Object>)data).put("asyncResult", taskNotification);
                        // Failure to remove the listener is logged and the waiting thread is still
                        // woken.
                        try {
                            logger.log(Level.FINER, "Removing the notification listener from the WebSphere admin client.");
                            // The client stored by the method that added the listener.
                            AdminClient client = (AdminClient) ((Map<String,Object>)data).get("adminClient");
                            if (client != null) {
                            	// The two-argument removal drops every registration of this
                            	// listener on the source MBean.
                            	client.removeNotificationListener((ObjectName)notification.getSource(), (NotificationListener)this);
                            }
                	} catch (Exception e) {
                            logger.log(Level.FINER, "Unable to remove the notification listener from the WebSphere admin client.", e);
                	}
                        // Marks that no task is pending anymore.
                        asyncTask = null;
                        // The waiting thread is woken only when a handback map exists.
                        if (data != null) {
                            // notifyAll must hold the map's monitor, the same one the waiting
                            // thread waits on.
                            synchronized ( data ) { 
                                // Wakes the waiting thread, which then finds asyncResult set.
                                data.notifyAll();
                            } 
                        } 
                    }
		    else if (taskNotification.taskStatus.equals("Failed")) {
                        ((Map<String,Object>)data).put("asyncResult", taskNotification);
                        try {
                            logger.log(Level.FINER, "Removing the notification listener from the WebSphere admin client.");
                            AdminClient client = (AdminClient) ((Map<String,Object>)data).get("adminClient");
                            if (client != null) {
                            	client.removeNotificationListener((ObjectName)notification.getSource(), (NotificationListener)this);
                            }
                	} catch (Exception e) {
                            logger.log(Level.FINER, "Unable to remove the notification listener from the WebSphere admin client.", e);
                	}
                        asyncTask = null;
                        if (data != null) {
                            synchronized ( data ) { 
                                data.notifyAll();
                            } 
                        } 
	    	    }
			}
        	}
	} else {
            // Notifications of other types are logged at info level and printed.
            logger.log(Level.INFO, new StringBuffer().append("WAS server '").append(this.serverName).append("' received notification '").append(notification.getMessage()).append("'.").toString());
            System.out.println(new StringBuffer().append("WAS server '").append(this.serverName).append("' received notification '").append(notification.getMessage()).append("'.").toString());
        }
    }

    /**
     * Obtains the object name associated with the WebSphere AppManagement MBean.
     */
    private ObjectName getAppManagementObjectName() {

        // Connects first so the lookup and the cache are only used with a live connection.
        this.connect();
        // A failed connection gives null, even when a name is already cached.
        if (!this.isConnectionActive()) {
            return(null);
        }

	// Reuses the cached name, so the query runs at most once while it succeeds.
	if (this.appManagementObjectName != null) {
            return(this.appManagementObjectName);
        }

        try {
            // Pattern WebSphere:type=AppManagement,* matches any AppManagement MBean on the
            // connection.
            Set<?> mbeans = this.queryNames(ObjectName.getInstance("WebSphere:type=AppManagement,*"), null);
            // No match gives null and the cache stays empty, so the next call tries again.
            if (mbeans.isEmpty() == true) {
                return(null);
            } else {
                // The first match is cached and returned.
                this.appManagementObjectName = (ObjectName)mbeans.iterator().next();
                return(this.appManagementObjectName);
            }
        } catch (Exception e) {
            // Logs with the cached server name.
            logger.log(Level.WARNING, new StringBuffer().append("Unable to obtain the AppManagement mbean for WAS component '").append(wasObjectName.toString()).append("'.").toString(), e);
            return(null);
        }
    }

    /**
     * Starts the actual WebSphere application server instance.
     */
    public void start() throws Exception {
        // Logged before the profile call.
        logger.log(Level.FINE, new StringBuffer().append("Starting the application server '").append(this.getDescription()).append("'.").toString());

        try {
            // The profile starts the server by node and server name.
            this.wasProfile.startServer(this.getNodeName(), this.getName());
            logger.log(Level.FINE, new StringBuffer().append("Successfully started the application server '").append(this.getDescription()).append("'.").toString());
        } catch (Throwable e) {
            String message = new StringBuffer().append("Unable to start the application server '").append(this.getDescription()).append("'.").toString();
            logger.log(Level.WARNING, message, e);
            // Only the message is kept; the original cause is logged above but not attached.
            throw new Exception(message);
        }
    }

    /**
     * Stops the actual application server instance.
     */
    public void stop() throws Exception {
        logger.log(Level.FINE, new StringBuffer().append("Stopping the application server '").append(this.getDescription()).append("'.").toString());
        
        try {
            // The profile stops the server by node and server name.
            this.wasProfile.stopServer(this.getNodeName(), this.getName());
            logger.log(Level.FINE, new StringBuffer().append("Successfully stopped the application server '").append(this.getDescription()).append("'.").toString());
        } catch (Throwable e) {
            String message = new StringBuffer().append("Unable to stop the application server '").append(this.getDescription()).append("'.").toString();
            logger.log(Level.WARNING, message, e);
            throw new Exception(message);
        }
    }

    /**
     * Restarts the actual WebSphere application server instance.
     */
    public void restart() throws Exception {
        logger.log(Level.FINE, new StringBuffer().append("Restarting the application server '").append(this.getDescription()).append("'.").toString());
        
        try {
            // A failed stop skips the start, and either failure becomes one restart exception.
            this.stop();
            this.start();
            logger.log(Level.FINE, new StringBuffer().append("Successfully restarted the application server '").append(this.getDescription()).append("'.").toString());
        } catch (Throwable e) {
            String message = new StringBuffer().append("Unable to restart the application server '").append(this.getDescription()).append("'.").toString();
            logger.log(Level.WARNING, message, e);
            throw new Exception(message);
        }
    }
    
    /**
     * Redeploy the EAR located at the specified path to the service.
     *
     * @param earPath the path to the EAR file.
     * @param appName the name to be used for the application.
     * @param args the optional arguments to be used during the deployment process.
     *
     * @see IJ2EEServer#redeployEAR
     */
    public String redeployEAR(String earPath, String appName, Map args) throws Exception {
        // Follows the same steps as deployEAR but calls redeployApplication, creates no virtual
        // host or JAAS module, and maps clustered servers to their cluster as well.
        logger.log(Level.FINE, new StringBuffer().append("Redeploying the EAR '").append(earPath).append("' using application name '").append(appName).append("' to server '").append(getDescription()).append("'.").toString());
        
        Session session = null;
        
        ObjectName instance = null; //the jde instance corresponding to the application

        // A server on another node is not started here, as in deployEAR.
        int state = this.getState();
        // Any state other than RUNNING triggers a start for a server on the admin server's node.
        if (state != ManagedTarget.STATE_RUNNING && !this.isFederatedServer()) {
            try {
                this.start();
            } catch (Throwable e) {
                String message = new StringBuffer().append("Unable to redeploy the application '").append(appName).append("' using EAR file '").append(earPath).append("' to J2EE server '").append(this.getDescription()).append("';  the J2EE server could not be started.").toString();
                logger.log(Level.WARNING, message);
                throw new Exception(message, e);
            }
        }
        
        //Now get a connection to the server
        this.connect();
        
        //Now get the target type.  If RTE we need the virtual host
        String targetType = null; 
        String classLoaderMode = null;
        
        // A non-empty args map supplies the target type and class loader mode.
        if(!args.isEmpty()) {
        	targetType = (String) args.get("targetType");	
            classLoaderMode = (String) args.get("classLoaderMode");
        }
        else {
        	targetType = this.getEarType(earPath);
                // Make it easier by assuming that we are going to PARENT_FIRST if BSSV and PARENT_LAST for the rest
                if ("sbfserver".equals(targetType)) {
                    classLoaderMode = "PARENT_FIRST";
                }
                else {
		    classLoaderMode = "PARENT_LAST";
                }
        }
        logger.finer ("Class loading mode will be '" + classLoaderMode
                + "' for instance type '" + targetType + "'");
        java.io.File earFile = new java.io.File(earPath);
        String earName = earFile.getName();
        // Same shortened base name as in deployEAR, used only to find the instance part of
        // appName.
        String baseAppName = earName.substring(0, earName.indexOf(".ear") - 1);
        

        //for RTE and portal the instance name is the application name without the EAR base name
        if (targetType.equals("rteserver") || targetType.equals("collabportal")) {
        	// Example: ABC_Web_EAR with base Web_EA gives the instance name ABC.
        	instance = this.getManagedInstance(appName.substring(0, appName.indexOf(baseAppName) - 1));
        }
        else {
	        instance = this.getManagedInstance(appName);
        }
        
        // The managed instance's http server, as an ObjectName in text form.
        String httpServer = (String)mBeanServer.getAttribute(instance, "httpServer");
        
        //Now we must get the correct target
	ObjectName httpServerODN = ObjectName.getInstance(httpServer);
	// Target string of the web server built from its cell, node and name keys.
	String httpServerTarget = new StringBuffer().append("WebSphere:cell=").append(
		httpServerODN.getKeyProperty("cell")).append(",node=").append(
		httpServerODN.getKeyProperty("node")).append(",server=").append(
		httpServerODN.getKeyProperty("name")).toString();
			
        
        Hashtable<String,Object> table = new Hashtable<String,Object>();
        
        
        // Shared with handleNotification; the task name is InstallApplication here as well.
        Map<String,Object> callbackInfo = new HashMap<String,Object>();
        callbackInfo.put("asyncTask", "InstallApplication");
        this.asyncTask = "InstallApplication";

        //Call the add Application
        AdminClient configClient = null;
        // Same client choice as in deployEAR.
        if(!this.isFederatedServer()) {
            configClient = this.adminClient;
            callbackInfo.put("adminClient", configClient);
    
            configClient.addNotificationListener(
                    this.getAppManagementObjectName(), this, null, callbackInfo);

        } else {
            WASJ2EEServer adminServer = this.wasProfile.getAdminServer();
            configClient = adminServer.getAdminClient();
            callbackInfo.put("adminClient", configClient);

            configClient.addNotificationListener(adminServer.getAppManagementObjectName(), this, null, callbackInfo);
            
        }

        // Redeploy and configuration both use the chosen client.
        AppManagement appManagement = AppManagementProxy.getJMXProxyForClient(configClient);
        ConfigService configService = new ConfigServiceProxy(configClient);
        session = new Session();

        // Only names the virtual host; the host must already exist from the original deployment.
        String virtualHost = null;
        // Unlike deployEAR, sbfserver is not listed here, so it falls to the default_host branch.
        if (targetType.equals("webserver") || targetType.equals("pimsync") ) {
            virtualHost = "vh_" + appName;
        }
        else if (targetType.equals("rteserver")) {
            // Runtime server applications share vh_ plus the instance part.
            String shortAppName = getInstanceName(appName);
            virtualHost = "vh_" + shortAppName;
        }
        else {
            //portal uses the default_host
            virtualHost = "default_host";
        }
        // Logged at info level.
        logger.info("Virtual host is set to '" + virtualHost +"'");
            
        // The primary key on these commands is the name=server element, this
        // should never change, thereby eliminating a maintainability issue
        // regarding the J2EE connector
        AttributeList info = new AttributeList();
        info.add(new Attribute("name", serverName));
        
        // after all the configuration has been completed, the install of the
        // ear can start
        logger.log(Level.FINE, "Creating the configuration data for updating J2EE server.");
        
        
        
        // Locale option for reading the archive.
        table.put("app.client.locale", Locale.getDefault());
        
        // Default bindings that point web modules at the chosen virtual host.
        Properties defaultbindings = new Properties();
        // The table holds the Properties object itself, so the entry added on the next line is
        // also seen by the archive reader.
        table.put("usedefaultbindings", defaultbindings);  //Reset Virtual Host Defaults
        // Sets the default virtual host binding.
        defaultbindings.put("defaultbinding.virtual.host", virtualHost); 
        
        // Read in the EAR from the supplied path
 	AppDeploymentController deployCtrl = AppDeploymentController.readArchive(earPath, table);
 	// Tasks are walked until getNextTask returns null.
 	AppDeploymentTask curTask   = deployCtrl.getFirstTask(); //Get the first task
        // Process the task list, remapping the virtual host
        while (curTask != null) {
            //Update the task data
            curTask.setTaskData(curTask.getTaskData());
            logger.finest("Task Name is '" + curTask.getName() + "'");
            // Only the virtual host mapping task is changed; no deployment options are changed
            // here.
            if ("MapWebModToVH".equalsIgnoreCase(curTask.getName())) {
                String taskData[][] = curTask.getTaskData();
                if (!curTask.isTaskEmpty()) {
                    logger.finest("Task data length is '" + taskData.length + "'");
                    if (taskData.length > 0) {
                        for (int i = 0; i < taskData.length; i++) {
                            for (int j = 0; j < taskData[i].length; j++) {
                                // Case-insensitive match against default_host, as in deployEAR.
                                if (taskData[i][j].equalsIgnoreCase("default_host")) {
                                    logger.fine("Resetting virtual host from '" + taskData[i][j] + "' to '" + virtualHost + "'");
                                    taskData[i][j] = virtualHost;
                                }
                            }
                        }
                    }
                }
                else {
                    logger.finest("\tTask is empty");
                }
                curTask.setTaskData(taskData);
            }
            
            //Get the next task
            curTask = deployCtrl.getNextTask();
        }
        // Update the EAR file that was just imported to include all changes
        // that were processed above, using the Xalan transformer to avoid an exception

        String transformerFactoryProperty = System.getProperty("javax.xml.transform.TransformerFactory");
        // Same transformer property handling as in deployEAR around the save.
        System.setProperty("javax.xml.transform.TransformerFactory",
                "org.apache.xalan.processor.TransformerFactoryImpl");
        // Writes the task changes into the archive and closes the controller.
        deployCtrl.saveAndClose();
        // A factory that was unset or empty beforehand is replaced by another class afterwards.
        if (transformerFactoryProperty==null||transformerFactoryProperty.equals("")) {
            System.setProperty("javax.xml.transform.TransformerFactory",
                  "oracle.xml.jaxp.JXTransformer");
        }

        // Used to build the module key for the mapping.
        String webModule = E1AgentUtils.getApplXmlElementValue(earPath, "web-uri");

        if (webModule == null) {
            logger.severe("Could not get the webModule value out of the ear file, cannot deploy.");
            throw new Exception("Could not get the webModule value out of the ear file, cannot deploy.");
        }
        String webModuleKey = webModule + "+WEB-INF/web.xml";
        
        Hashtable<String,Object> deployOptions = new Hashtable<String,Object>();
        // The controller's saved results become the redeploy options.
        deployOptions = deployCtrl.getAppDeploymentSavedResults();
        // Module key to targets joined by plus signs.
        Hashtable<String,String> moduleToServerHash = new Hashtable<String,String>(); // Array for Map-Module-Server

        deployOptions.put("node.name", instance.getKeyProperty("node"));
        deployOptions.put("server.name", instance.getKeyProperty("name"));
        deployOptions.put("distributeApp", Boolean.TRUE);
        deployOptions.put("useMetaDataFromBinary", Boolean.TRUE);
        deployOptions.put("appname", appName);

        // Only parent-last is written as an option.
        if ("PARENT_LAST".equalsIgnoreCase(classLoaderMode)) {
            deployOptions.put("classLoadingMode", AppConstants.APPDEPL_CLASSLOADINGMODE_PARENTLAST);
        }
      
        // Portal applications go to the portal server from the profile.
        if(targetType.equals("collabportal")) {
            ObjectName portalTargetDO = (ObjectName) mBeanServer.getAttribute(this.getProfileObjectName(), "portalServerObjectName");
            moduleToServerHash.put(webModuleKey, "WebSphere:cell=" + portalTargetDO.getKeyProperty("cell") + 
                ",node=" + portalTargetDO.getKeyProperty("node") + 
                ",server=" + portalTargetDO.getKeyProperty("name"));
        } else if (this.isClustered()) { 
                        // Cluster target built from the cell key of the managed instance MBean and
                        // the cluster name.
                        String clusterTarget = new StringBuffer().append("WebSphere:cell=").append(
                                instance.getKeyProperty("cell")).append(",cluster=").append(
                                this.getClusterName()).toString();
		// Clustered: the module maps to the cluster, this server and the web server, joined by
		// plus signs.
		moduleToServerHash.put(webModuleKey, new StringBuffer().append(clusterTarget).append("+").append(target).append("+").append(httpServerTarget).toString());
        } else {
            // Not clustered: the module maps to this server and the web server.
            moduleToServerHash.put(webModuleKey, new StringBuffer().append(target).append("+").append(httpServerTarget).toString());
		}
        
        //Now for RTE we must create meta data for the processes
        if (targetType.equals("rteserver") && webModuleKey.indexOf("EventProcessor_WAR.war") != -1) {
            // EJB module name from the EAR descriptor.
            String metaKey = E1AgentUtils.getApplXmlElementValue(earPath, "ejb");
            moduleToServerHash.put(metaKey + "+META-INF/ejb-jar.xml", target);
            logger.info("Mapping '" + metaKey + "' to server '" + target + "'");
        }
        // Stores the mapping table in the options.
        deployOptions.put("moduleToServer", moduleToServerHash);  

        // Marks the content as a whole application.
        deployOptions.put("contenttype", "app");

        //Now redeploy the app
        appManagement.redeployApplication(earPath, appName, deployOptions, session.toString());
        // Wait for the notification that the redeploy completed
        synchronized (callbackInfo) {
                
            // Same wait-until-result loop as in deployEAR.
            while (callbackInfo.get("asyncResult") == null) {
                try {
                    callbackInfo.wait();
                } catch (Throwable t) {
                }
            } 
        } 
	
	// The notification that ended the redeploy.
	AppNotification appNot = (AppNotification)callbackInfo.get("asyncResult");
	// Any final status other than Completed, not just Failed, makes the redeploy fail.
	if(!appNot.taskStatus.equals("Completed"))	{
    	    String txt = new StringBuffer().append("Unable to update the application '").append(appName).append("';  ").append(appNot.message).toString();
    	    logger.log(Level.WARNING, txt);
            throw new Exception(txt);
    }
        
        // The new application should now be configured and ready to be installed
        configService.save(session, false);
        // Releases the session after the save.
        configService.discard(session);
        
        // Success is reported as the string true.
        return "true";

    }

    /**
     * Install the JDBC driver of the specified type to service.
     *
     * @param driverURL the URL where the driver is to be downloaded.
     * @param driverType the type of driver to be installed.
     *
     * @throws Exception may be thrown
     * @see IJ2EEServer#installJDBCDriver
     */
    public void installJDBCDriver(String driverURL, String driverType) throws Exception {
        // A null URL is rejected before any directory work.
        if (driverURL == null) {
            throw(new NullPointerException("driverURL"));
        }
        // A null type is rejected as well.
        if (driverType == null) {
            throw(new NullPointerException("driverType"));
        }
        // Directory where the driver files are placed.
        String calulatedJdbcDriverDir=null;
        
        
        // Example: config dir /w/config, profile p1, node n1, server s1 gives /w/config/p1/n1/s1.
        calulatedJdbcDriverDir = this.wasInstance.getConfigDir() + File.separatorChar + wasProfile.getProfileName() + File.separatorChar + this.getNodeName() + File.separatorChar + this.getName();
        
        logger.log(Level.INFO,"Installing the JDBC driver '" +driverType+"' to j2ee server '"+this.getName()+"' to location '"+calulatedJdbcDriverDir+"'.");
        
        
        // Created below if it does not yet exist.
        File installDir = new File(calulatedJdbcDriverDir);
        // mkdirs creates any missing parent directories as well.
        if (installDir.exists() == false) {

            // Returns false when the directory could not be created.
            boolean created = installDir.mkdirs();

            // Failure to create the directory stops the install.
            if (created == false) {
                String message = new StringBuffer().append("Unable to install the JDBC driver type '").append(driverType).append("' to j2ee server '").append(this.getDescription()).append("';  the directory '").append(installDir.getAbsolutePath()).append("' could not be created.").toString();
                logger.log(Level.WARNING, message);
                throw new Exception(message);
            }
        }

        // Admin server state before this method touched it; UNKNOWN until it is read.
        int originalState = ManagedTarget.STATE_UNKNOWN;

        // File names that make up the driver type.
        String requiredDrivers[] = JDBCDriverComponent.getRequiredDriverFiles(driverType);

        // A type with no known files is rejected.
        if ((requiredDrivers == null) || (requiredDrivers.length == 0)) {
            String message = new StringBuffer().append("Unable to install the JDBC driver of type '").append(driverType).append("' to j2ee server '").append(this.getDescription()).append("';  the driver was not recognized.").toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message);
        } else if ((driverURL == null) || (driverURL.length() < 1)) {
            String message = new StringBuffer().append("Unable to download the JDBC driver from url '").append(driverURL).append("' to location '").append(calulatedJdbcDriverDir).append("';  the URL does not specify an actual file to download.").toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message);
        } else {
            // Configuration changes go through the admin server.
            WASJ2EEServer adminServer = this.wasProfile.getAdminServer();
            // Recorded so the admin server can be stopped again at the end.
            originalState = adminServer.getState();

            // Any state other than RUNNING triggers a start of the admin server.
            if (originalState != ManagedTarget.STATE_RUNNING) {
            // A failed start stops the install.
            try {
					// Started through the profile.
					adminServer.start();
   	            	// Reconnects so the client below is live.
   	            	adminServer.connect();
                } catch (Throwable e) {
                    String message = new StringBuffer().append("Unable to install the JDBC driver of type '").append(driverType).append("' to j2ee server '").append(this.getDescription()).append("';  the administrative server '").append(adminServer.getDescription()).append("' is not running and could not be started.  The server must be started before proceeding.").toString();
                    logger.log(Level.WARNING, message, e);
                    throw new Exception(message, e);
                }
            }

            // Local variable that hides the field of the same name.
            AdminClient adminClient = null;

            // The admin server's current client, which is null when it is not connected.
            adminClient = adminServer.getAdminClient();

            // A missing client stops the install before any file is downloaded.
            if (adminClient == null) {
                String message = new StringBuffer().append("Unable to install the JDBC driver of type '").append(driverType).append("' to j2ee server '").append(this.getDescription()).append("';  a conection to the administrative server '").append(adminServer.getDescription()).append("' could not be established.  Verify the administrative server is running.").toString();
                logger.log(Level.WARNING, message);
                throw new Exception(message);
            }

            // Session for the JDBC provider changes.
            Session session = new Session();
            // Proxy on the admin server connection.
            ConfigService configService = new ConfigServiceProxy(adminClient);

	    // Download and configuration failures both end in the handler that deletes downloaded
	    // files.
	    try {
		    // Classpath built from every downloaded file.
		    String driverPaths = new String();

		    // Each required file is downloaded in turn.
		    for(int j = 0; j < requiredDrivers.length; j++)
		    {
		    	// The URL is joined directly with each file name, so it must end with its own
		    	// separator.
		    	ComponentCollection.downloadFile(driverURL + requiredDrivers[j], calulatedJdbcDriverDir);
		    	// Absolute path of the downloaded file.
		    	String currentDrivePath = new File(calulatedJdbcDriverDir, requiredDrivers[j]).getAbsolutePath();

			    // Each path is followed by the platform path separator, so the string ends with
			    // one.
			    driverPaths += currentDrivePath+File.pathSeparatorChar;
		    }

		    // now that the file has been downloaded, generate the JDBCDriver entry in the configuration
		    // (note that as soon as the proper records are added in the WebSphere configuration, the driver will be active)

		    ObjectName node = configService.queryConfigObjects(session, null, ConfigServiceHelper.createObjectName(null, "Node", null), null)[0];
		    // Resolves the Server object for this node and server name.
		    ObjectName server = configService.resolve(session, "Node=" + this.node + ":" + "Server=" + this.getName())[0];
		    // All JDBCProvider templates known to the configuration.
		    ObjectName[] templates = configService.queryTemplates(session, "JDBCProvider");

		    // Set when the template with the wanted display name is found.
		    ObjectName userDefinedProviderJDBC = null;

		    logger.log(Level.FINER, "Querying the JDBCProvider templates looking for 'User-defined JDBC Provider'.");
		    // Templates are searched by display name.
		    for (int i = 0; i < templates.length; i++) {
		        logger.log(Level.FINER, new StringBuffer().append("Found the JDBCProvider template '").append(ConfigServiceHelper.getDisplayName(templates[i])).append("'.").toString());
		        // Exact match on the display name; the first match ends the search.
		        if ("User-defined JDBC Provider".equals(ConfigServiceHelper.getDisplayName(templates[i]))) {
		            userDefinedProviderJDBC = templates[i];
		            break;
		        }
		    }

		    // Without the template no provider can be created.
		    if (userDefinedProviderJDBC == null) {
		    	String message = new StringBuffer().append("Unable to install the JDBCProvider for driver type '").append(driverType).append("';  the template '").append("User-defined JDBC Provider").append("' could not be found.").toString();
		        logger.log(Level.WARNING, message);
		        throw new Exception(message);
		    }

		    // Attributes for the new provider.
		    AttributeList jdbcAttributes = new AttributeList();

		    jdbcAttributes.clear();

		    // The provider is named after the driver type.
		    ConfigServiceHelper.setAttributeValue(jdbcAttributes, "name", driverType);
		    // Implementation class for the driver type.
		    jdbcAttributes.add(new Attribute("implementationClassName", JDBCDriverComponent.getImplementationClass(driverType)));
		    // Description that includes the driver type.
		    jdbcAttributes.add(new Attribute("description", new StringBuffer().append("SCF Prepared JDBC Provider for '").append(driverType).append("'").toString()));

	    	    // Creates the provider under this server from the template.
	    	    ObjectName jdbcProvider = configService.createConfigDataByTemplate(session, server, "JDBCProvider", jdbcAttributes, userDefinedProviderJDBC);

		    // Adds the classpath string to the provider's classpath list.
		    configService.addElement(session, jdbcProvider, "classpath", driverPaths, 0);
			
                    logger.log(Level.FINE, new StringBuffer().append("Successfully created the JDBC provider with object name '").append(jdbcProvider.toString()).append("'.").toString());

		    // Saves the provider to the configuration.
		    configService.save(session, true);

		} catch (Exception e) {
    	    // Message naming the URL and the local directory.
    	    String message = new StringBuffer().append("Unable to download the JDBC driver '").append(driverURL).append("' from URL '").append(driverURL).append("' to location '").append(calulatedJdbcDriverDir).append("';  an exception occurred during the transfer.").toString();

		    // delete any downloaded files
		    for(int i = 0; i < requiredDrivers.length; i++) {	
		    	// Each required file is removed from the install directory if it was downloaded.
		    	File driverFile = new File(installDir, requiredDrivers[i]);

			    // Files that were never downloaded are skipped.
			    if (driverFile.exists() == true) {
			        driverFile.delete();
			    }
		    }

		    // Logged with the cause before rethrowing.
		    logger.log(Level.WARNING, message, e);
		    throw(new Exception(message, e));
            }

	    // Releases the session after a successful save.
	    configService.discard(session);

        // shutdown the admin server and return state to what it was originally
        if (originalState == ManagedTarget.STATE_STOPPED) {
            // The admin server is only stopped again when it had been STOPPED before; UNKNOWN or
            // other states leave it running.
            try {
                // Stopped through the profile.
                adminServer.stop();
                    } catch (Throwable e) {
                        // A failed stop is logged and the install still counts as successful.
                        String message = new StringBuffer().append("Unable to restore the administrative server '").append(adminServer.getDescription()).append("' to it's previous state of 'stopped';  the server will remain running.").toString();
                        logger.log(Level.WARNING, message);
                    }
                }
    	// Final message naming the driver type and location.
    	logger.log(Level.INFO,"Successfully installed the JDBC driver '" +driverType+"' to instance '"+this.getName()+"' to location '"+calulatedJdbcDriverDir+"'.");
        	}	
    }

    /**
     * Obtain a list of currently installed JDBC drivers.
     *
     * @see IJ2EEServer#getInstalledJDBCDrivers
     */
    public String[] getInstalledJDBCDrivers() {
        // Same directory layout as installJDBCDriver: config dir, profile, node, server.
        File driverDirectory = new File(this.wasInstance.getConfigDir() + File.separatorChar + wasProfile.getProfileName() + File.separatorChar + this.getNodeName() + File.separatorChar + this.getName());

        // A missing directory gives an empty array instead of an error.
        if (driverDirectory.exists() == false) {
            String message = new StringBuffer().append("Unable to determine the installed JDBC drivers;  the directory '").append(driverDirectory.getAbsolutePath()).append("' expected to exist but was not found.").toString();
            logger.log(Level.WARNING, message);
            return(new String[0]);
		}

        // Driver types whose files are all present.
        ArrayList<String> installedDrivers = new ArrayList<String>();
		// Every known driver type is checked.
		String[] driverTypes = JDBCDriverComponent.DRIVER_TYPES;

        // One pass per driver type.
        for (int i=0; i<driverTypes.length; i++) {
            // File names required by this type.
            String[] requiredFiles = JDBCDriverComponent.getRequiredDriverFiles(driverTypes[i]);

            // Types with no required files are never reported as installed.
            if ((requiredFiles == null) || (requiredFiles.length == 0)) {
                continue;
            }

            // Starts true and turns false at the first missing file.
            boolean fileExists = true;

            // Every required file is checked.
            for (int j=0; j<requiredFiles.length; j++) {
                File requiredFile = new File(driverDirectory, requiredFiles[j]);
                // Example: a type needing a.jar and b.jar with only a.jar present ends with false.
                fileExists &= requiredFile.exists();
            }
			
            // A type counts as installed only when all its files exist.
            if (fileExists) {
                // if all of the identified files exist, the driver exists
                installedDrivers.add(driverTypes[i]);
			}
		}

        // An empty array when no type is complete.
        return(installedDrivers.toArray(new String[installedDrivers.size()]));
	}

    /**
     * Null when this server has never connected or its connection was dropped.
     */
    public AdminClient getAdminClient() {
        return(this.adminClient);
    }

    public String getNodeName() {
        return(this.node);
    }

    public String getCellName() {
        return(this.cell);
    }
    /**
     * The connector port given to the constructor.
     */
    public int getAdminPort() {
        return(this.connectorPort);
    }

    public String getProfileName() {
        return(this.wasProfile.getProfileName());
    }
    /**
     * Picks the client for configuration and application calls: this server's own on the admin
     * server's node, the admin server's otherwise.
     */
    private AdminClient getNdAdminClient() {
        AdminClient client = null;
        // Node names are compared exactly.
        if( this.getNodeName().equals(this.wasProfile.getAdminServer().getNodeName())) {
            client = this.adminClient;
        } else {
            // Servers on other nodes are reached through the admin server.
            client = this.wasProfile.getAdminServer().getAdminClient();
        }
		return client;
	}
    /**
     * Wraps the chosen client in a ConfigService proxy, or returns null when the proxy cannot be
     * built.
     */
    private ConfigService getNdConfigService() throws Exception {

        // Errors from building the proxy are logged and end in a null return.
        try {
            //Get the configService 
            return new ConfigServiceProxy(this.getNdAdminClient());
        }
        catch (Exception t) {
            // Message naming the server and the WebSphere instance.
            String txt = "Unable to get the configService for '" + this.getName() + "' in WAS instance '" + this.wasInstance.getInstanceName() + "'";
            logger.log(Level.WARNING, txt);
        }
        // Null is returned when building the proxy failed.
        return null;
    }
    /**
     * Uninstall the JDBC driver of the specified type from the WAS instance.
     *
     * @param driverType the type of driver to be uninstalled.
     *
     * @throws Exception may be thrown
     * @see IJ2EEServer#uninstallJDBCDriver
     */
    public void uninstallJDBCDriver(String driverType) throws Exception {
        // A null type is rejected before any work.
        if (driverType == null) {
            throw(new NullPointerException("driverType"));
        }
        String calulatedJdbcDriverDir=null;
        // Same directory layout as installJDBCDriver.
        calulatedJdbcDriverDir = this.wasInstance.getConfigDir() + File.separatorChar + wasProfile.getProfileName() + File.separatorChar + this.getNodeName() + File.separatorChar + this.getName();
        logger.log(Level.INFO,"Uninstalling the JDBC driver '" +driverType+"' to j2ee server '"+this.getName()+"' from location '"+calulatedJdbcDriverDir+"'.");
        File installDir = new File(calulatedJdbcDriverDir);
        // The directory is created when missing, as in installJDBCDriver.
        if (installDir.exists() == false) {

            boolean created = installDir.mkdirs();

            if (created == false) {
                String message = new StringBuffer().append("Unable to uninstall the JDBC driver type '").append(driverType).append("' to j2ee server '").append(this.getDescription()).append("';  the directory '").append(installDir.getAbsolutePath()).append("' could not be created.").toString();
                logger.log(Level.WARNING, message);
                throw new Exception(message);
            }
        }

        // Configuration changes go through the admin server.
        WASJ2EEServer adminServer = this.wasProfile.getAdminServer();
        // Recorded so the admin server can be stopped again afterwards.
        int originalState = adminServer.getState();

        // Any state other than RUNNING triggers a start.
        if (originalState != ManagedTarget.STATE_RUNNING) {
            try {
                adminServer.start();
   	            adminServer.connect();
            } catch (Throwable e) {
                String message = new StringBuffer().append("Unable to uninstall the JDBC driver of type '").append(driverType).append("' to j2ee server '").append(this.getDescription()).append("';  the administrative server '").append(adminServer.getDescription()).append("' is not running and could not be started.  The server must be started before proceeding.").toString();
                logger.log(Level.WARNING, message, e);
                throw new Exception(message, e);
            }
        }

        // Local variable that hides the field.
        AdminClient adminClient = null;
        adminClient = adminServer.getAdminClient();

        // A missing client stops the uninstall before any change.
        if (adminClient == null) {
            String message = new StringBuffer().append("Unable to uninstall the JDBC driver of type '").append(driverType).append("' to j2ee server '").append(this.getDescription()).append("';  a conection to the administrative server '").append(adminServer.getDescription()).append("' could not be established.  Verify the administrative server is running.").toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message);
        }

            // Session for the provider removal.
            Session session = new Session();
            // Proxy on the admin server connection.
            ConfigService configService = new ConfigServiceProxy(adminClient);

	    // Any failure discards the session and is rethrown.
	    try {
                // File names to delete from the driver directory.
                String requiredDriverFiles[] = JDBCDriverComponent.getRequiredDriverFiles(driverType);
		    
		    // remove the JDBC provider with the driver type's name from the server configuration
                    ObjectName server = configService.resolve(session, "Node=" + this.node + ":" + "Server=" + this.getName())[0];

		// All JDBC providers under this server.
		ObjectName[] relationship = configService.getRelationship(session, server, "JDBCProvider");
		// Searched in order until the first provider named after the driver type.
		for(int i = 0; i < relationship.length; i++) 
		{
			// The provider's name attribute.
			Object appIndformation = configService.getAttribute(session, relationship[i], "name");
			// Exact match between the driver type and the provider name.
			if(driverType.equals(appIndformation))
			{
			    // Deletes only the first matching provider.
			    configService.deleteConfigData(session, relationship[i]);
			    break;
			}   
	  	}

		    // The configuration is saved before any file is deleted.
		    configService.save(session, true);

		// Deletes each required file from the driver directory.
		for(int k = 0; k < requiredDriverFiles.length; k++) {
		    File driverFile = new File(calulatedJdbcDriverDir, requiredDriverFiles[k]);

		    // Missing files and files that cannot be deleted are skipped silently.
		    if ((driverFile.exists() == true) && (driverFile.delete() == true)) {
			    logger.log(Level.FINE, new StringBuffer().append("Removing the JDBC driver file '").append(driverFile.getAbsolutePath()).append("' : ").toString());
                }
            }

		} catch (Exception e) {
			// Drops any unsaved change in the session.
			configService.discard(session);
			String message = new StringBuffer().append("Unable to uninstall the uninstall the JDBC driver of type + '").append(driverType).append("'.").toString();
            logger.log(Level.WARNING, message, e);
            throw new Exception(message, e);
		}
        // Releases the session after the save.
        configService.discard(session);
            // shutdown the admin server and return state to what it was originally
        if (originalState == ManagedTarget.STATE_STOPPED) {
	        try {
                // Stops the admin server only when it had been STOPPED before.
                adminServer.stop();
                } catch (Throwable e) {
                    String message = new StringBuffer().append("Unable to restore the administrative server '").append(adminServer.getDescription()).append("' to it's previous state of 'stopped';  the server will remain running.").toString();
                    logger.log(Level.WARNING, message);
                }
            }
    	logger.log(Level.INFO,"Successfully uninstalled the JDBC driver '" +driverType+"' to instance '"+this.getName()+"' to location '"+calulatedJdbcDriverDir+"'.");
	}



	/**
	 * Builds the web server configuration text for one application: a header, a Listen and
	 * VirtualHost block on port, an Alias per context entry of options, and Directory blocks.
	 */
	private String getConfFileContent(String appName, int port, Hashtable options) {

		// Header comment placed at the top of the text.
		String confContent = new StringBuffer().append("# The following configuration").append(
		" was added by the EnterpriseOne Server Configuration Framework\n\n").toString();

		confContent = new StringBuffer().append(confContent).append("Listen 0.0.0.0:").append(
			port).append("\n").toString();

		// Virtual host on any address for the same port.
		confContent = new StringBuffer().append(confContent).append("<VirtualHost *:").append(
			 port).append(">\n").toString();
		// Path of the deployed WAR for the current entry, also used by the Directory blocks after
		// the loop.
		String deploymentDir = null;
		/*First for each context root we add this line
	        Alias <contextRoot> "<path_to_war_or_contextRoot>"

		*/

Enumeration keys = options.keys();
// One Alias line per entry in options; the order depends on the Hashtable.
while( keys.hasMoreElements() ){
// The key is the context root.
String context = keys.nextElement().toString();
// The value is the WAR file name.
String warFile = options.get(context).toString();
// Runtime WARs are found under installedApps in a fixed EAR directory name.
if( warFile.indexOf("EventProcessor_WAR.war") != -1 ) {
  // Example: profile /w/p1, cell c1, app ABC, war EventProcessor_WAR.war gives
  // /w/p1/installedApps/c1/ABC_EventProcessor_EAR.ear/EventProcessor_WAR.war.
  deploymentDir = new StringBuffer().append(this.wasProfile.getProfilePath()).append(File.separatorChar).append("installedApps").append(File.separatorChar).append(cell).append(File.separatorChar).append(appName).append("_EventProcessor_EAR.ear").append(File.separatorChar).append(warFile).toString();
} else if( warFile.indexOf("Monitor_WAR.war") != -1 ) {
   // Same layout with the Monitor EAR directory name.
   deploymentDir = new StringBuffer().append(this.wasProfile.getProfilePath()).append(File.separatorChar).append("installedApps").append(File.separatorChar).append(cell).append(File.separatorChar).append(appName).append("_Monitor_EAR.ear").append(File.separatorChar).append(warFile).toString();
} else {
	// Other WARs are located through the deployed location recorded in WebSphere.
	logger.info("Getting the deployed location when building conf file content for application "+appName);
    // Null when the location cannot be read.
    String deployedLocation = this.getDeployedLocation(appName);
    // Falls back to installedApps/cell/appName.ear when the location cannot be read.
    if(deployedLocation == null) {
    logger.info("Could not get the deployed location when building conf file content for application "+appName + ". This will be done differently");
    // Example: /w/p1/installedApps/c1/Web1.ear/webclient.war.
    deploymentDir = new StringBuffer().append(this.wasProfile.getProfilePath()).append(File.separatorChar).append("installedApps")
                                .append(File.separatorChar).append(cell).append(File.separatorChar).append(appName).append(".ear")
                              .append(File.separatorChar).append(warFile).toString();	
	} else {
    // Joins the deployed location and the WAR name with the platform separator.
    deploymentDir = deployedLocation + File.separatorChar + warFile;
    }
    
}

	// A context that already starts with a slash is used as is.
	if(context.startsWith("/")) {
		// Example: /jde gives Alias /jde followed by the quoted WAR path.
		confContent = new StringBuffer().append(confContent).append("Alias ").append(context).append(" \"").append(deploymentDir).append("\"\n").toString();
			}
	else {
			// A context without a leading slash gets one, so jde also gives Alias /jde.
			confContent = new StringBuffer().append(confContent).append("Alias /").append(context).append(" \"").append(deploymentDir).append("\"\n").toString();
	}

}

// Closes the virtual host block.
confContent = new StringBuffer().append(confContent).append("</VirtualHost>\n").toString();

    // The Directory blocks use deploymentDir from the last mapping entry processed, denying the
    // WEB-INF subdirectory and allowing the rest.
    confContent = new StringBuffer().append(confContent).append("<Directory \"").append(deploymentDir).append(File.separatorChar).append("WEB-INF\">\n").toString();
    // Denies access to the WEB-INF directory.
    confContent = new StringBuffer().append(confContent).append("Order Deny,Allow\n").append("Deny from All\n").append("</Directory>\n").toString();

    // Opens the block for the WAR directory itself.
    confContent = new StringBuffer().append(confContent).append("<Directory \"").append(deploymentDir).append("\">\n").toString();
    // Allows access to the rest of the WAR directory.
    confContent = new StringBuffer().append(confContent).append("Order Deny,Allow\n").append("Allow from All\n").append("</Directory>\n").toString();

    // Returned text, written to a file by configureHttpPort.
    return confContent;
	}
	 /**
     * Configures the dynamic http port to the appropriate server using service indep handling if applies.
     *
     * @param appName
     * The name of the application to be used as identifier
     * @param port
     * The http port to be configured
     * @param contextRoot
     * The context root where application is configured
     *
     * @see IJ2EEServer#configureHttpPort
     */
    public void configureHttpPort(String appName, int port, String contextRoot) throws Exception {
	
        // Logged before any work.
        logger.log(Level.INFO, new StringBuffer().append("Configuring the application '").append(appName).append("' to use http port '").append(port).append("' for context path '").append(contextRoot).append("'.").toString());

        // Reconnects so later remote calls can run.
        this.connect();
        // Instance MBean found by application name.
        ObjectName instance = this.getManagedInstance(appName);
        // The managed instance's http server as ObjectName text.
        String httpServer = (String)mBeanServer.getAttribute(instance, "httpServer");
        // Parsed so its attributes and keys can be read.
        ObjectName httpServerON = ObjectName.getInstance(httpServer);
	//Now add the context root to the contextMapping 
	Hashtable mappingHash = (Hashtable)mBeanServer.getAttribute(instance, "contextMapping");

	// Stops quietly when any of the three objects is missing.
	if (instance == null || httpServer == null || httpServerON == null) {
	    logger.info(new StringBuffer().append("Configuration objects will not allow configuration of application").append(
			appName).append("' httpport '").append(port).append("'").toString());
	    return;
	}	
	
	// A server on another node is not configured here; a readme with manual steps is written
	// instead.
	if ((this.isFederatedServer())) {
		logger.log(Level.INFO, new StringBuffer().append("Cannot configure'").append(appName)
			.append("' to use http port '")
			.append(port)
			.append(
				"' as the target server is federated. This has to be done manually. A readme file will be produced")
			.toString());
			
		// Two levels above the config directory; for /w/p1/config this is /w.
		String nodePath = new java.io.File(wasInstance.getConfigDir()).getParentFile().getParent();
		// Example: /w/Web1/Readme.txt.
		java.io.File readMeFile = new java.io.File(new StringBuffer().append(nodePath).append(File.separator).append(appName)
			.append(File.separator).append("Readme.txt").toString());
		// An existing readme is replaced.
		if (readMeFile.exists()) {
	        	readMeFile.delete();
		}
		// A write failure is logged and rethrown with its message.
		try {
			// The directory for the readme must already exist.
			java.io.FileWriter writer = new java.io.FileWriter(readMeFile);
            writer.write("Please perform the following manual steps.\n");
            writer.write("------------------------------------------\n\n");
            writer.write(
                	"1. Set the \"tns\" setting to \"tnsnames.ora\" in the jdbj.ini.\n");
			writer.write("   Navigation in server manager : Configuration > JDBJ Database Configuration > Oracle Database Settings > TNSNAMES.ORA Location\n");
            writer.write("2a. Configure the j2eeserver to use the appropriate JDBC driver.\n");
            writer.write("2b. Move the JDBC drivers to the federated node machine.\n");
            writer.write("2c. Using the IBM console, modify the JDBC provider of the federated server to point to the local JDBC drivers.\n");
            writer.write("------------------------------------------------------------------------------------\n\n");
            writer.write("3. Make other configuration changes if required to the managed instance.\n");
            writer.write("4. Add the following text to the federated node's HTTP server's httpd.conf file.\n");
            writer.write("------------------------------------------------------------------------------------\n\n");
			// The same configuration text a local setup would write, for manual use.
			String confContent = getConfFileContent(appName, port, mappingHash);
            writer.write(confContent);
            writer.write("------------------------------------------------------------------------------------\n\n");
            writer.write("5. Synchronize configuration from the managed instance's page in Server Manager.\n");
			writer.close();
				} catch (Exception e) {
            		// Only the message of the write failure is kept.
            		String message = new StringBuffer().append("Problem configuring http port '").append(e.getMessage()).append("'").toString();
            		logger.severe(message);
            throw new Exception(message);
        	}
		// Logs where the readme was written.
		logger.info(new StringBuffer().append("Readme file for application '").append(appName)
				.append("' has been created at '").append(readMeFile.getAbsolutePath()).append("'")
				.toString());
		return;


		}
	// A configuration file name means a web server whose config file can be edited here.
	Object attr = mBeanServer.getAttribute(httpServerON, "configurationFilename");

	// Null when the attribute is missing.
	String confFileName = null;
	// Converted to text when present.
	if (attr != null) {
		(confFileName) = attr.toString();
	}
	// Assumed type when a configuration file is given.
	String webServerType = "IHS";
	// Without a config file, the web server type decides what happens.
	if (confFileName == null) {
		//Did we get a webserver type
		attr = mBeanServer.getAttribute(httpServerON, "webserverType");
		// Replaces the assumed type when the attribute is present.
		if (attr != null) {
			webServerType = attr.toString();
		}
		// A null type stops with an exception.
		if (webServerType == null) {
			logger.info(new StringBuffer().append(
				"There is a problem finding appropriate webserver (httpserver) configuration for server '").append(
				httpServer).append("'").toString());
			// Thrown when the web server type cannot be determined.
			throw new Exception("Http port can not be configured based on webserver configuration within WebSphere environment.  Correct webserver setup problems and try again.");
		}
		// Logged with the type that was found.
		logger.info(new StringBuffer().append("Configuring http for a webserver of type '").append(webServerType).append(
			"'").toString());

		//Handle the unknown webserver type for IIS
		
		if ("IIS".equalsIgnoreCase(webServerType)) {
			// IIS gets a readme instead of automatic changes.
			logger.log(Level.INFO, new StringBuffer().append("Cannot configure '").append(appName)
				.append("' to use http port '")
				.append(port)
				.append(
					"' as the webserver type is IIS. This has to be done manually. A IISReadme file will be produced.")
				.toString());

			// Same location rule as the federated readme.
			String nodePath = new java.io.File(wasInstance.getConfigDir()).getParentFile().getParent();
		    
			// Example: /w/Web1/IISReadme.txt.
			java.io.File readMeFile = new java.io.File(new StringBuffer().append(nodePath).append(File.separator).append(
				appName).append(File.separator).append("IISReadme.txt").toString());
			if (readMeFile.exists()) {
		        	readMeFile.delete();
			}

			// A write failure is logged and rethrown.
			try {
				java.io.FileWriter writer = new java.io.FileWriter(readMeFile);

            			writer.write("Please perform the manual steps.\n");
            			writer.write("------------------------------------------\n\n");
            			writer.write(
                	    "Steps are defined within the EnterpriseOne HTML Server configuration documentation.\n");
				writer.write("------------------------------------------------------------------------------------\n\n");
            			// Names the port and application in the readme.
            			writer.write(new StringBuffer().append(
				"Be sure to follow steps exactly as defined in the documentation and access to port '").append(
				port)
                    				.append("' for your application '")
                    				.append(appName)
                    				.append("' \n")
                    				.toString());
            			writer.close();
			} catch (Exception e) {
            		String message = new StringBuffer().append("Problem creating IISReadme file '").append(e.getMessage()).append("'")
                    			.toString();
            		logger.severe(message);
            			throw new Exception(message);
        		}
			// Logs where the readme was written.
			logger.info(new StringBuffer().append("IISReadme file for application '").append(appName)
				.append("' has been created at '").append(readMeFile.getAbsolutePath()).append("'").toString());
			return;
        	}
		else {
			// Any other type without a config file cannot be configured here.
			String message = new StringBuffer().append("Cannot configure the webserver type of '").append(webServerType).append("' config inforamtoin is not complete within WebSphere.").toString();
			logger.severe(message);
			throw new Exception(message);

		}
	}			

	//If we have a configFileName inserted we do not know the webserver, so do ihs httpd.
	logger.info(new StringBuffer().append("Configuring http for a webserver of type '").append(webServerType).append(
		"'").toString());
        //Get the conf file name
        if (confFileName.indexOf("${WEB_INSTALL_ROOT}") != -1) {
            // The web server's install root replaces the placeholder.
            String installRoot = mBeanServer.getAttribute(httpServerON, "webserverInstallRoot").toString();
            // Example: ${WEB_INSTALL_ROOT}/conf/httpd.conf with root /ihs gives
            // /ihs/conf/httpd.conf.
            confFileName = confFileName.replace("${WEB_INSTALL_ROOT}", installRoot);
        }
	    
        //Here get the job across OS
        String scfConfName = new StringBuffer().append("scf_").append(appName).append(".conf").toString();
	    
        // os400 uses the OS400 utility for file work; other platforms use plain java.io.
        if("os400".equals(E1Agent.getAgent().getPlatform())) {
            
        	// Main web server configuration file.
        	java.io.File currentFile = new java.io.File(confFileName);
        	// The application's own file, scf_appName.conf, sits beside the main file.
        	String scfFilePath = new StringBuffer().append(currentFile.getParent()).append(File.separatorChar).append(scfConfName).toString();
        	// Utility created for the local system and cleaned up in finally.
        	OS400Utils util = new OS400Utils("localhost");
        	try {
        		// The CCSID of the main file is read and logged.
        		int ccsid  = util.getFileCcsid(confFileName);
        		logger.finer(new StringBuffer().append("CCSID value for file '").append(confFileName).append("' is '").append(ccsid).append("'").toString());
        		// Creates the application's config file; false stops with an exception.
        		if (!util.createScfConfFile(confFileName, scfFilePath, getConfFileContent(appName, port, mappingHash))) {
        			String message = new StringBuffer().append("Failed to create the SCF specific config file for the http server '").append(
        				httpServer)
                    			.append("' Application '")
                    			.append(appName)
                    			.append("'")
                    			.toString();
            		logger.severe(message);
            		throw new Exception(message);
        		}
        		// Adds an unquoted include line for the new file to the main file.
        		if (!util.addTextToFile(confFileName, new StringBuffer().append("include ").append(scfFilePath).toString())) {
        			String message = new StringBuffer().append("Failed to modify the httpd.conf file for the http server '").append(
        				httpServer)
                    			.append("' Application '")
                    			.append(appName)
                    			.append("'")
                    			.toString();
            		logger.severe(message);
            		throw new Exception(message);
        		}
        	} catch (Exception e) {
        		// Every failure is rethrown with its message only.
        		String message = new StringBuffer().append("Problem configuring http port '").append(e.getMessage()).append("'").toString();
            		logger.severe(message);
            		throw new Exception(message);
        		} finally {
        			// Cleanup always runs.
        			if(util != null ) {
        			util.cleanUp();
        		
        		}
		}
        	
    	}
	else {
        	// Main configuration file.
        	java.io.File currentFile = new java.io.File(confFileName);
        	// The application's own file beside the main file.
        	java.io.File confFile = new java.io.File(currentFile.getParentFile(), scfConfName);
        	// An existing application file is replaced.
        	if (confFile.exists()) {
            	confFile.delete();
        	}

        	// IO failures in this block are caught and ignored, and the method goes on to plugin
        	// generation.
        	try {
            	// Writes the application's configuration text.
            	java.io.FileWriter writer = new java.io.FileWriter(confFile);
			// Same text as the os400 branch.
			String confContent = getConfFileContent(appName, port, mappingHash);
            writer.write(confContent);
            writer.close();

            // A missing main file stops with an exception.
            if (!currentFile.exists()) {
                String txt = new StringBuffer().append("Unable to modify the Apache configuration file in order to configure the application '").append(appName).append("' to use http port '").append(port).append("' for context path '").append(contextRoot).append("';  the apache configuration file was not found in the expected location '").append(currentFile.getAbsolutePath()).append("'.").toString();
                logger.log(Level.WARNING, txt);
	            throw new Exception(txt);
            }
            // The main file must be readable and writable.
            if (currentFile.canRead() == false || currentFile.canWrite() == false) {
                String txt = new StringBuffer().append("Unable to modify the Apache configuration file in order to configure the application '").append(appName).append("' to use http port '").append(port).append("' for context path '").append(contextRoot).append("';  the apache configuration '").append(currentFile.getAbsolutePath()).append("' is not writeable.").toString();
                logger.log(Level.WARNING, txt);
	            throw new Exception(txt);
            }

            // Quoted include line that is searched for and appended.
            String lookFor = new StringBuffer().append("include \"").append(confFile.getAbsolutePath()).append("\"").toString();

            // Reads the main file line by line.
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(currentFile));

            // Null at the end means the include line was not found.
            String line = null;
            // Stops at the first line starting with the include text.
            while ((null != (line = reader.readLine()))) {
                // startsWith allows trailing text after the include.
                if (line.startsWith(lookFor)) {
                    break;
                }
            }
            // Reader is closed before any write.
            reader.close();

            // Only a file without the include line is changed.
            if( line == null ) {
		    // the server does not contain the SCF lines, add them
	        E1AgentUtils.copyFile(currentFile, new java.io.File(currentFile.getParentFile(), new StringBuffer().append("httpd.conf_").append(System.currentTimeMillis()).toString()));
		// Logged before appending.
		logger.fine(new StringBuffer().append("Writing to file : ").append(currentFile.getAbsolutePath()).toString());

		java.io.FileOutputStream outF = null;
		java.io.OutputStreamWriter outW = null;
		// Opened in append mode so existing content is kept.
		outF = new java.io.FileOutputStream(currentFile, true);
		outW = new java.io.OutputStreamWriter(outF);

		// The include line is written between newlines.
		outW.write(new StringBuffer().append("\n").append(lookFor).append("\n").toString());

		outW.close();
		outF.close();
            }
        } 
        catch (java.io.IOException ioe) {
            }
        }

        //Now regenerate the plugin configuration through the admin server
        ObjectName queryName = ObjectName.getInstance("WebSphere:type=PluginCfgGenerator,*");
        // The plugin configuration is generated through the admin server.
        WASJ2EEServer adminServer = this.wasProfile.getAdminServer();
        //Get the name for the PlugInGen
        Set names = adminServer.queryNames(queryName, null);
        // The first PluginCfgGenerator MBean found is used.
        ObjectName target = (ObjectName) names.iterator().next();
        //Now we must generate
        try {
            // Profile config directory passed to the generator.
            String configDir = this.wasProfile.getProfilePath() + File.separatorChar + "config";
            // Generates for the web server named by the http server's cell, node and name keys.
            adminServer.invoke(target, "generate", new Object[] {configDir, httpServerON.getKeyProperty("cell"), httpServerON.getKeyProperty("node"), httpServerON.getKeyProperty("name"), java.lang.Boolean.TRUE}, new String[] {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.Boolean"});
        }
        catch (Throwable t) {
                // Any failure is logged and rethrown with its cause.
                logger.log(Level.WARNING, "Unable to generate and propogate the plugin-cfg.xml file.", t);
                throw new Exception("Unable to generate and propogate the plugin-cfg.xml file.", t);
        }
    }

    /**
     * Configures the dynamic https port to the appropriate server using service indep handling if applies.
     * @see IJ2EEServer#configureHttpsPort
     * 
     * @param appName The name of the application to be used as identifier
     * @param port The http port to be configured
     * @param contextRoot The context root where application is configured
     */
    public void configureHttpsPort(String appName, int port, String contextRoot)
            throws Exception {
        // Only logs; no https configuration is done.
        logger.info("This method configureHttpsPort is not implemented at this time.");
    }

    /**
     * Unconfigures the dynamic http port to the appropriate server using service indep handling if applies.
     *
     * @param appName
     * The name of the application to be used as identifier
     * @param port
     * The http port to be configured
     * @param contextRoot
     * The context root where application is configured
     *
     * @see IJ2EEServer#unconfigureHttpPort
     */
    public void unconfigureHttpPort(String appName, int port, String contextRoot) throws Exception {
        // Servers on another node are skipped with a log message.
        if ((this.isFederatedServer())) {
            logger.log(Level.INFO, new StringBuffer().append("Cannot unconfigure'").append(appName).append(
			    "' to use http port '").append(port).append("' as the target server is federated. This has to be done manually.").toString());
            return;
        }
	
        logger.log(Level.INFO, new StringBuffer().append("Unconfiguring the application '").append(appName).append("' to use http port '").append(port).append("' for context path '").append(contextRoot).append("'.").toString());

        // Reconnects before remote calls.
        this.connect();
        // Instance MBean found by application name.
        ObjectName instance = this.getManagedInstance(appName);
        String httpServer = (String)mBeanServer.getAttribute(instance, "httpServer");
        ObjectName httpServerON = ObjectName.getInstance(httpServer);
	
        // Stops quietly when any of the three objects is missing.
        if (instance == null || httpServer == null || httpServerON == null) {
		logger.info(new StringBuffer().append("Configuration objects will not allow unconfiguration of application '").append(
			appName).append("' httpport '").append(port).append("' manual unconfig may be necessary.").toString());
		return;
	}	
	
        // Config file name of the web server, as in configureHttpPort.
        Object attr = mBeanServer.getAttribute(httpServerON, "configurationFilename");

        String confFileName = null;
        if (attr != null) {
            (confFileName) = attr.toString();
	}
        // Assumed type when a config file is given.
        String webServerType = "IHS";
        // Without a config file nothing can be removed automatically.
        if (confFileName == null) {
            //Did we get a webserver type
            webServerType = mBeanServer.getAttribute(httpServerON, "webserverType").toString();
            // Null type is logged and the method returns.
            if (webServerType == null) {
                logger.info(new StringBuffer().append("There is a problem finding appropriate webserver (httpserver) configuration for server '").append(httpServer).append("'. Configuration data may be left around after uninstall.").toString());
                return;
            }
            // Any known type without a config file is left to manual steps.
            logger.info(new StringBuffer().append("No unconfiguration of http for a webserver of type '").append(webServerType).append("' is necessary.  Manually unconfigure based on type of webserver.").toString());
            return;
        }

        //Get the conf file name
        if (confFileName.indexOf("${WEB_INSTALL_ROOT}") != -1) {
            // Same placeholder replacement as in configureHttpPort.
            String installRoot = mBeanServer.getAttribute(httpServerON, "webserverInstallRoot").toString();
            confFileName = confFileName.replace("${WEB_INSTALL_ROOT}", installRoot);
        }

        // Main web server configuration file.
        java.io.File currentFile = new java.io.File(confFileName);
	    //Here get the job across OS
        String scfConfName = new StringBuffer().append("scf_").append(appName).append(".conf").toString();
        // Platforms other than os400 edit the files with java.io.
        if(!"os400".equals(E1Agent.getAgent().getPlatform())) {
	    // The application's own file beside the main file.
	    java.io.File confFile = new java.io.File(currentFile.getParentFile(), scfConfName);
	   
	    // Deleted when present.
	    if (confFile.exists()) {
            	confFile.delete();
        }
    
        // IO failures in this block are caught and ignored.
        try {
	    // A missing main file is reported with an exception.
	    if (!currentFile.exists()) {
                String txt = new StringBuffer().append("Unable to modify the Apache configuration file in order to configure the application '").append(appName).append("' to use http port '").append(port).append("' for context path '").append(contextRoot).append("';  the apache configuration file was not found in the excepted location '").append(currentFile.getAbsolutePath()).append("'.").toString();
                logger.log(Level.WARNING, txt);
            throw new Exception(txt);
            }
            // The main file must be readable and writable.
            if (currentFile.canRead() == false || currentFile.canWrite() == false) {
                String txt = new StringBuffer().append("Unable to modify the Apache configuration file in order to configure the application '").append(appName).append("' to use http port '").append(port).append("' for context path '").append(contextRoot).append("';  the apache configuration '").append(currentFile.getAbsolutePath()).append("' is not writeable.").toString();
                logger.log(Level.WARNING, txt);
            throw new Exception(txt);
            }
	    
            // The same quoted include line configureHttpPort appends.
            String lookFor = new StringBuffer().append("include \"").append(confFile.getAbsolutePath()).append("\"").toString();
	    
            // Reads the main file line by line.
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(currentFile));
	    
            // Collects every line that is kept.
            StringBuffer newContent = new StringBuffer();
                
            // Set when at least one include line is dropped.
            boolean modifyFile = false;
            String line = null;
            // Reads until the end of the file.
            while ((null != (line = reader.readLine()))) {
                // Lines starting with the include text are dropped; all others are kept.
                if (!line.startsWith(lookFor)) {
                    newContent.append(line).append(System.getProperty("line.separator"));
                } else {
                    // Marks the file for rewriting.
                    modifyFile = true;
                }
            }
            // Reader is closed before writing.
            reader.close();
                
	    // The file is only backed up and rewritten when a line was dropped.
	    if(modifyFile) { 
                // file modified, make a backup
                E1AgentUtils.copyFile(currentFile, new java.io.File(currentFile.getParentFile(), new StringBuffer().append(currentFile.getName()).append("_").append(System.currentTimeMillis()).toString()));
	    	
			// Output stream for the rewrite.
			java.io.FileOutputStream outF = null;
			// Opened without append, so the file is replaced.
			outF = new java.io.FileOutputStream(currentFile, false);
			// Written with the platform line separator and default character set.
			outF.write(newContent.toString().getBytes());
			outF.close();
            }
	    
        } catch (java.io.IOException ioe) {
        } 
        
    } else {
        
	// Path of the application's file on os400.
	String scfFilePath = new StringBuffer().append(currentFile.getParent()).append(File.separatorChar).append(scfConfName).toString();
        // Utility created for the local system and cleaned up in finally.
        OS400Utils util = new OS400Utils("localhost");
        try {

	// Deletes the application's file when it exists.
	if (util.objectExists(scfFilePath)) {
		try {
        		// A failed delete is logged and the include removal still runs.
        		util.deleteIFSDir(scfFilePath);
        		} catch(Exception e) {
				String txt = new StringBuffer().append("File '").append(scfFilePath).append("' could not be deleted.").toString();
			    logger.warning (txt + " " + e.getMessage());
			}
	    }
   	    // The unquoted include text that configureHttpPort adds on os400.
   	    String partialLine = new StringBuffer().append("include ").append(scfFilePath).toString();
	    // Removes the include text from the main file.
	    if (util.removeTextFromFile(currentFile.getAbsolutePath(), partialLine)) {
        	String txt = new StringBuffer().append("Could not remove '").append(partialLine).append("' from file '").append(currentFile.getAbsolutePath()).append("'").toString();
		logger.warning (txt);
	    }
	} catch (java.lang.Exception e) {
		// Every failure is rethrown with its message only.
		String message = new StringBuffer().append("Problem unconfiguring http port '").append(e.getMessage()).append("'").toString();
		logger.severe(message);
		throw new Exception(message);
	} finally {
		// Cleanup always runs.
		if(util != null) {
			util.cleanUp();
		}
    	}
    
    }    
}

    /**
     * Reads initialHeapSize of this server's JVM and returns it with an m suffix, for example 512
     * gives 512m.
     */
    public String getInitialHeapSize() throws Exception {
        int value = 0;
        // Session for the reads.
        Session session = new Session();

        try {
            ConfigService configService = this.getNdConfigService();
            ObjectName JVMQuery = ConfigServiceHelper.createObjectName(null, "JavaVirtualMachine");
            ObjectName WCQuery = ConfigServiceHelper.createObjectName(null, "WebContainer");

            // Resolves the Server object for this node and server name.
            ObjectName[] nodes = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString());// It will return the node which this server belongs to.
            
            // The first JVM found under the server is used.
            ObjectName[] JVMs = configService.queryConfigObjects(session, nodes[0], JVMQuery, null);  //It will return the JVM, which should only be one.
            ObjectName[] WCs =  configService.queryConfigObjects(session, nodes[0], WCQuery, null);  //It will return the web container.
            AttributeList attrList = configService.getAttributes(session, WCs[0], new String[] {"threadPool"}, false); 

            // Heap size read as an Integer.
            Integer heapSize = (Integer)configService.getAttribute(session, JVMs[0], "initialHeapSize");

            configService.discard(session);

            // A missing value fails here and is rethrown as an Exception.
            value = heapSize.intValue();
        } catch (Throwable e) {
            throw new Exception (e);
        }

        // Example result: 512m.
        return(String.valueOf(value) + "m");
    }

    /**
     * Accepts digits followed by m, stores the number as initialHeapSize of this server's JVM, and
     * saves.
     */
    public void setInitialHeapSize(String size) throws Exception {
        logger.log(Level.FINE, new StringBuffer().append("Setting the initial heap size to '").append(size).append("' for server '").append(this.getDescription()).append("'.").toString());

		// Example: 1024m is accepted; 1024, 1g or null are rejected.
		if((size == null) || (Pattern.matches("\\d+m", size) == false)) {
            String message = new StringBuffer().append("Unable to set the initial heap size for container '").append(this.getName()).append("' in WAS instance '").append(wasInstance.getInstanceName()).append("';  the supplied value must be in the format ###m, where # represents a digit.").toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message);
		}
        Integer value = null;

		try {
            // Removes the m; 1024m gives 1024. Digits too large for an int fail and get the same
            // message.
            value = Integer.valueOf(size.substring(0, size.length() - 1));
		} catch (Throwable t) {
            String message = new StringBuffer().append("Unable to set the initial heap size for container '").append(this.getName()).append("' in WAS instance '").append(wasInstance.getInstanceName()).append("';  the supplied value must be in the format ###m, where # represents a digit.").toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message);
		}

        // Session for the write.
        Session session = new Session();

        try {
            ConfigService configService = this.getNdConfigService();
            ObjectName JVMQuery = ConfigServiceHelper.createObjectName(null, "JavaVirtualMachine");

            // Resolves the Server object for this node and server name.
            ObjectName[] nodes = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString());// It will return the node which this server belongs to.
            
            // The first JVM found under the server is written.
            ObjectName[] JVMs = configService.queryConfigObjects(session, nodes[0], JVMQuery, null);  //It will return the JVM, which should only be one.

	        AttributeList attrList = new AttributeList();
            // The value is written as an Integer.
            attrList.add(new Attribute("initialHeapSize", value));

            configService.setAttributes(session, JVMs[0], attrList);
    
            // Saves the change.
            configService.save(session, true);
            configService.discard(session);

        } catch (Throwable e) {
            throw new Exception(e);
        }
    }


    /**
     * Reads maximumHeapSize of this server's JVM with an m suffix, for example 2048m.
     */
    public String getMaxHeapSize() throws Exception {
        int value = 0;
        Session session = new Session();

        try {
            ConfigService configService = this.getNdConfigService();
            ObjectName JVMQuery = ConfigServiceHelper.createObjectName(null, "JavaVirtualMachine");

            ObjectName[] nodes = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString());// It will return the node which this server belongs to.
            ObjectName[] JVMs = configService.queryConfigObjects(session, nodes[0], JVMQuery, null);  //It will return the JVM, which should only be one.

            // Heap size read as an Integer.
            Integer heapSize = (Integer)configService.getAttribute(session, JVMs[0], "maximumHeapSize");

            configService.discard(session);

            value = heapSize.intValue();
        } catch (Throwable e) {
            throw new Exception (e);
        }

        // Example result: 2048m.
        return(String.valueOf(value) + "m");

    }

    /**
     * Same validation and write as setInitialHeapSize, for maximumHeapSize.
     */
    public void setMaxHeapSize(String size) throws Exception {
       
        logger.log(Level.FINE, new StringBuffer().append("Setting the maximum heap size to '").append(size).append("' for server '").append(getDescription()).append("'.").toString());

		// Digits followed by m only.
		if((size == null) || (Pattern.matches("\\d+m", size) == false)) {
           String message = new StringBuffer().append("Unable to set the maximum heap size for container '").append(getName()).append("' in WAS instance '").append(wasInstance.getInstanceName()).append("';  the supplied value must be in the format ###m, where # represents a digit.").toString();
           logger.log(Level.WARNING, message);
           throw new Exception(message);
		}
        Integer value = null;

		try {
            // Example: 2048m gives 2048.
            value = Integer.valueOf(size.substring(0, size.length() - 1));
		} catch (Throwable t) {
            String message = new StringBuffer().append("Unable to set the maximum heap size for container '").append(getName()).append("' in WAS instance '").append(wasInstance.getInstanceName()).append("';  the supplied value must be in the format ###m, where # represents a digit.").toString();
            logger.log(Level.WARNING, message);
            throw new Exception(message);
		}

       

		// Now we must update the jvm
        Session session = new Session();
    
        // Built before the try so the handler can discard the session.
        ConfigService configService = this.getNdConfigService();
        try {
            ObjectName JVMQuery = ConfigServiceHelper.createObjectName(null, "JavaVirtualMachine");

            ObjectName[] nodes = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString());// It will return the node which this server belongs to.
            ObjectName[] JVMs = configService.queryConfigObjects(session, nodes[0], JVMQuery, null);  //It will return the JVM, which should only be one.

	        AttributeList attrList = new AttributeList();
            // The value is written as an Integer.
            attrList.add(new Attribute("maximumHeapSize", value));

            configService.setAttributes(session, JVMs[0], attrList);
    
            configService.save(session, true);
            configService.discard(session);
        } catch (Throwable e) {
            // Drops the unsaved change before rethrowing.
            configService.discard(session);
            throw new Exception (e);
        }
    }

    /**
     * Adds each argument not already present to the JVM's generic arguments, separated by single
     * spaces, and saves.
     */
    public void setGenericJvmArguments(String jvmArguments[]) throws Exception {
        String newJvmArgs = null;
	    
        // A null array is rejected.
        if (jvmArguments == null) {
            String message = new StringBuffer().append("Unable to set the JVM values for container '").append(this.getName()).append("' in WAS instance '").append(wasInstance.getInstanceName()).append("';  the supplied value must not be null.").toString();
            logger.log(Level.SEVERE, message);
            throw new Exception(message);
        }

		// The server is started when it is not running.
		int state = this.getState();
        if (state != ManagedTarget.STATE_RUNNING) {
            try {
				this.start();
            } catch (Throwable e) {
                String message = new StringBuffer().append("Unable to set generic jvm arguments '").append(jvmArguments).append("' for J2EE server '").append(this.getDescription()).append("';  the J2EE server could not be started.").toString();
                logger.log(Level.WARNING, message);
                throw new Exception(message, e);
			}
		}

		// Reconnects when the connection dropped.
		if( !this.isConnectionActive() ) {
            this.connect();
        }

        // Current arguments, trimmed.
        String existingJvmArgs = this.getGenericJvmArguments();

        logger.log(Level.FINE, new StringBuffer().append("Configuring the JVM parameters for server '").append(this.getDescription()).append("'.").toString());

        logger.finer (new StringBuffer().append("JVM String before modification: ").append(existingJvmArgs).toString());
    
        //Append to the existing ones.
        newJvmArgs = existingJvmArgs.trim();
        // Each requested argument is checked against the original argument string.
        for (int i = 0; i < jvmArguments.length; i++) {
                // A substring check: an argument already inside the existing text, even as part of
                // a longer one, is not added. Duplicates within the array are both added, since
                // newly added ones are not checked.
                if (existingJvmArgs.indexOf(jvmArguments[i]) == -1) {
                    // With an empty original string the first new argument replaces it without a
                    // leading space.
                    if (existingJvmArgs.length() <= 1 && newJvmArgs.length() <= 1) {
                        // Example: empty original and -Dx=1 gives -Dx=1.
                        newJvmArgs = jvmArguments[i];                
                    } else {
                        // Example: -Da=1 plus -Db=2 gives -Da=1 -Db=2.
                        newJvmArgs = new StringBuffer().append(newJvmArgs).append(" ").append(jvmArguments[i]).toString();
                    }
                } else {
                    // Logs arguments that are skipped.
                    logger.log(Level.INFO, new StringBuffer().append("JVM setting '").append(jvmArguments[i]).append(
                            "' already exists.  It will not be added.").toString());
                }
			}

        logger.finer (new StringBuffer().append("JVM String will be set to: ").append(newJvmArgs).toString());
        
		// Now we must update the jvm
		Session session = new Session();
    
		ConfigService configService = this.getNdConfigService();
        try {
			ObjectName JVMQuery = ConfigServiceHelper.createObjectName(null, "JavaVirtualMachine");

			ObjectName[] nodes = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString());// It will return the node which this server belongs to.
			ObjectName[] JVMs = configService.queryConfigObjects(session, nodes[0], JVMQuery, null);  //It will return the JVM, which should only be one.

			AttributeList attrList = new AttributeList();
            // The full new string replaces genericJvmArguments.
            attrList.add(new Attribute("genericJvmArguments", newJvmArgs));

			configService.setAttributes(session, JVMs[0], attrList);
    
			// Saves the change.
			configService.save(session, true);
	        configService.discard(session);
            logger.log(Level.FINE, new StringBuffer().append("Configuring the JVM parameters for server '").append(this.getDescription()).append("'.").toString());

        } catch (Throwable e) {
            configService.discard(session);
            throw new Exception (e);
        }
    }

    /**
     * Removes exact matches of each given argument from the JVM's generic arguments and saves the
     * result joined by single spaces.
     */
    public void removeGenericJvmArguments(String[] jvmArgsToBeRemoved) throws Exception {
        String newJvmArgs = null;

        Session session = null;
        ConfigService configService = null;

            logger.log(Level.FINE, new StringBuffer().append("Unconfiguring the JVM parameters for server '").append(this.getDescription()).append("'.").toString());
            // Scratch list reused for each removal pass.
            ArrayList<String> valuesToPick = new ArrayList<String>();

        try {
            // A null array is rejected.
            if (jvmArgsToBeRemoved == null) {
                String message = new StringBuffer().append("Unable to set the JVM values for container '").append(this.getName()).append("' in WAS instance '").append(wasInstance.getInstanceName()).append("';  the supplied value must not be null.").toString();
                logger.log(Level.SEVERE, message);
                throw new Exception(message);
            }

            String existingJvmArgs = null;
            // The server is started when it is not running.
            int state = this.getState();
            if (state != ManagedTarget.STATE_RUNNING) {
                try {
                    this.start();
                } catch (Throwable e) {
                    String message = new StringBuffer().append("Unable to set generic jvm arguments '").append(jvmArgsToBeRemoved).append("' for J2EE server '").append(this.getDescription()).append("';  the J2EE server could not be started.").toString();
                    logger.log(Level.WARNING, message);
                    throw new Exception(message, e);
                }
		    }
		    // Current arguments, trimmed.
		    existingJvmArgs = this.getGenericJvmArguments();
		    // An empty string returns early without changes.
		    if (existingJvmArgs.length() < 1 || existingJvmArgs == null || existingJvmArgs.equals(" "))
		    {
		        logger.log(Level.WARNING, "The existing setting is empty, no need to remove anything.");
		        return;
		    }

		    // Tokens of the current argument string.
		    String[] splitArr = null;
		    // Split on single spaces; two spaces in a row give an empty token.
		    if (existingJvmArgs.indexOf(" ")>-1) {
		        // Example: -Da=1 -Db=2 gives two tokens.
		        splitArr = existingJvmArgs.split(" ");
            } else {
		    // A single argument becomes a one-element array.
		    splitArr = new String[1];
            splitArr[0] = existingJvmArgs;
		    }

		    // One filtering pass per argument to remove.
		    for (int i = 0; i < jvmArgsToBeRemoved.length; i++) {
		        // Each token is compared in full.
		        for (int j = 0; j < splitArr.length; j++){
		            // Empty tokens are dropped with a log line.
		            if (splitArr[j].length() > 0) {
		                // Exact, case-sensitive comparison; only tokens that differ are kept.
		                if (jvmArgsToBeRemoved[i].equals(splitArr[j]) == false) valuesToPick.add(splitArr[j]);    
		            } else {
		                logger.info("Found an empty string in the value.");
		            }
		        }

		        // The kept tokens become the input for the next pass.
		        splitArr = valuesToPick.toArray(new String[valuesToPick.size()]);
		        // Cleared for the next pass.
		        valuesToPick.clear();
		    }

		    // The rebuilt argument string.
		    newJvmArgs = "";
		    // Joins the remaining tokens.
		    for (int i = 0; i < splitArr.length; i++) {
		        // The first token is added without a leading space.
		        if (newJvmArgs == "") 
		        {
		            // First token.
		            newJvmArgs = new StringBuffer().append(newJvmArgs).append(splitArr[i]).toString();
		        }
		        else
		        {
		            // Later tokens are preceded by one space; removing -Da=1 from -Da=1 -Db=2
		            // gives -Db=2.
		            newJvmArgs = new StringBuffer().append(newJvmArgs).append(" ").append(splitArr[i]).toString();
		        }
		    }

		    // Session for the write.
		    session = new Session();
		    configService = this.getNdConfigService();
    
		    ObjectName JVMQuery = ConfigServiceHelper.createObjectName(null, "JavaVirtualMachine");

		    ObjectName[] nodes = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString());// It will return the node which this server belongs to.
		    ObjectName[] JVMs = configService.queryConfigObjects(session, nodes[0], JVMQuery, null);  //It will return the JVM, which should only be one.

		    AttributeList attrList = new AttributeList();
            // Replaces genericJvmArguments with the rebuilt string.
            attrList.add(new Attribute("genericJvmArguments", newJvmArgs));

		    configService.setAttributes(session, JVMs[0], attrList);
    
		    configService.save(session, true);
		    configService.discard(session);

            } catch (Throwable e) {
            throw new Exception (e);
        } finally {
	        // Runs after success and failure alike.
	        if( configService != null && session != null)
		    try
		    {
		        configService.discard(session);
		    }
		    catch(Throwable configServiceEx)
		    {
			    // Discard method will probably not fail
		    }
            }
	}

    /**
     * Returns the JVM's generic arguments trimmed.
     */
    public String getGenericJvmArguments() throws Exception {
        Session session = new Session();

        try {
            ConfigService configService = this.getNdConfigService();
            ObjectName JVMQuery = ConfigServiceHelper.createObjectName(null, "JavaVirtualMachine");

            ObjectName[] nodes = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString());// It will return the node which this server belongs to.
            ObjectName[] JVMs = configService.queryConfigObjects(session, nodes[0], JVMQuery, null);  //It will return the JVM, which should only be one.

            // Read as a String.
            String oldArgs = (String)configService.getAttribute(session, JVMs[0], "genericJvmArguments");

            configService.discard(session);
            // Leading and trailing spaces are removed.
            return (oldArgs.trim());

        } catch (Throwable e) {
            throw new Exception (e);
        }
    }

	/**
	 * Replaces a JMS queue or topic of the default JMS provider: an existing entity with the same
	 * JNDI name or name is deleted first, then a new one is created and saved.
	 */
	public void createJmsEntity(String domain, String name, String jndi, String description, String persistenceFile, 
        String persistence, String priority, String specifiedPriority, String expiry, String specifiedExpiry) throws Exception {
		// Summary of all arguments for the log line.
		String arguments = new StringBuffer().append("'").append("domain: ").append(domain).append("; ").append("name: ").append(name).append("; ").append("jndi: ").append(jndi).append("; ").append("description: ").append(description).append("; ").append("persistenceFile: ").append(persistenceFile).append("; ").append("persistence: ").append(persistence).append("; ").append("priority: ").append(priority).append("; ").append("specifiedPriority: ").append(specifiedPriority).append("; ").append("expiry: ").append(expiry).append("; ").append("specifiedExpiry: ").append(specifiedExpiry).append("';").toString();
        logger.log(Level.FINE, new StringBuffer().append("Creating the jms entity ").append(arguments).append("' in server '").append(this.getDescription()).append("'.").toString());

		// The server is started when it is not running.
		int state = this.getState();
        	if (state != ManagedTarget.STATE_RUNNING) {
			this.start();
        	}

        	// if the WAS instance is in an error state, connect will establish a new connection and reset the state
			this.connect();
        	
        	// Session for the JMS changes.
        	Session session = new Session();
        	// Uses this server's own client, not the admin server's.
        	ConfigService configService = new ConfigServiceProxy(this.adminClient);

               	// Resolves the Server object for this node and server name.
               	ObjectName server = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString())[0];

            	ObjectName JMSProvider = null;
		
		// JMS providers under the server.
		ObjectName[] jmsRelationship = configService.getRelationship(session, server, "JMSProvider");
		for(int i = 0; i < jmsRelationship.length; i++) 
		{
			Object jmsAppInfo = configService.getAttribute(session, jmsRelationship[i], "name");
			// The provider is picked by its exact name.
			if("WebSphere JMS Provider".equals(jmsAppInfo))
			{
				JMSProvider = jmsRelationship[i];
				break;
			}
	  	}	

        // Deletes an existing entity with the same JNDI name or name.
        this.deleteJmsEntity(session, configService, name, jndi, JMSProvider);

		// Attributes for the new entity.
		AttributeList jmsFactory = new AttributeList();
		jmsFactory.add(new Attribute("name", name));	
		jmsFactory.add(new Attribute("jndiName", jndi));
		jmsFactory.add(new Attribute("persistence", persistence));
		jmsFactory.add(new Attribute("priority", priority));
		// Parsed as an Integer; text that is not a number throws.
		jmsFactory.add(new Attribute("specifiedPriority", new Integer(specifiedPriority)));
		jmsFactory.add(new Attribute("expiry", expiry));
		// Expiry is only set when a non-empty value is given.
		if(specifiedExpiry != null && !specifiedExpiry.equals("")) {
			// Parsed as a Long.
			jmsFactory.add(new Attribute("specifiedExpiry", new Long(specifiedExpiry)));
		}
		// QUEUE and TOPIC are compared ignoring case.
		if("QUEUE".equalsIgnoreCase(domain)) 
		{
			// A queue is tied to this server's node.
			jmsFactory.add(new Attribute("node", this.node));
			// Creates a WASQueue under the provider.
			configService.createConfigData(session, JMSProvider, "WASQueue",
						"resources.jms.internalmessaging:WASQueue", jmsFactory);
		}
		else if ("TOPIC".equalsIgnoreCase(domain)) {
			// The topic name is the entity name.
			jmsFactory.add(new Attribute("topic", name));
			configService.createConfigData(session, JMSProvider, "WASTopic", 
						"resources.jms.internalmessaging:WASTopic", jmsFactory);
		}
		else {
			// Any other domain stops with an exception.
			String txt = new StringBuffer().append("Incorrect domain type").append(domain).append(" passed in for entity").append(jndi).toString();	
			logger.log(Level.WARNING, txt);
			throw new Exception(txt);
		}

		// Cleared after use.
		jmsFactory.clear();

		// Saves the change.
		configService.save(session, false);
        	configService.discard(session);

		return;	
	}
	
	/**
	 * Replaces a JMS queue or topic connection factory of the default JMS provider, with its
	 * connection pool, mapping module and session pool.
	 */
	public void createJmsEntityFactory(String domain, String name, String jndi, String port, String maxConnections) throws Exception {
		String arguments = new StringBuffer().append("'").append("domain: ").append(domain).append("; ").append("name: ").append(name).append("; ").append("jndi: ").append(jndi).append("; ").append("port: ").append(port).append("; ").append("connPoolMaxConnections: ").append(maxConnections).append("'").toString();
        	logger.log(Level.FINE, new StringBuffer().append("Creating jms entity factory ").append(arguments).append("' in server '").append(this.getDescription()).append("'.").toString());

		// The server is started when it is not running.
		int state = this.getState();
        	if (state != ManagedTarget.STATE_RUNNING) {
			this.start();
        	}

        	// if the WAS instance is in an error state, connect will establish a new connection and reset the state
			this.connect();
        	
        	Session session = new Session();
        	// Uses this server's own client.
        	ConfigService configService = new ConfigServiceProxy(this.adminClient);

               	ObjectName server = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString())[0];

            	ObjectName JMSProvider = null;
		ObjectName[] jmsRelationship = configService.getRelationship(session, server, "JMSProvider");
		for(int i = 0; i < jmsRelationship.length; i++) 
		{
			Object jmsAppInfo = configService.getAttribute(session, jmsRelationship[i], "name");
			if("WebSphere JMS Provider".equals(jmsAppInfo))
			{
				JMSProvider = jmsRelationship[i];
				break;
			}
	  	}	

        	// Deletes an existing factory with the same JNDI name.
        	this.deleteJmsEntityFactory(session, configService, jndi, JMSProvider);

		// Attributes for the new factory.
		AttributeList jmsFactory = new AttributeList();

		jmsFactory.add(new Attribute("name", name));	
		jmsFactory.add(new Attribute("jndiName", jndi));
		// BASIC_PASSWORD authentication preference.
		jmsFactory.add(new Attribute("authMechanismPreference", "BASIC_PASSWORD"));
		// XA enabled.
		jmsFactory.add(new Attribute("XAEnabled", Boolean.TRUE));
		// Tied to this server's node.
		jmsFactory.add(new Attribute("node", this.node));

		//Create the connection factory for the domain
		ObjectName jmsFact = null;
		// QUEUE creates a queue connection factory.
		if(domain.equalsIgnoreCase("QUEUE")) {
			jmsFact = configService.createConfigData(session, JMSProvider, "WASQueueConnectionFactory",
						"resources.jms.internalmessaging:WASQueueConnectionFactory", jmsFactory);
		}
		else if (domain.equalsIgnoreCase("TOPIC")) {
			// Topic factories also get the port.
			jmsFactory.add(new Attribute("port", port));
			// Topic factories also get a fixed client ID.
			jmsFactory.add(new Attribute("clientID", "DUMMY"));
			jmsFact = configService.createConfigData(session, JMSProvider, "WASTopicConnectionFactory", 
						"resources.jms.internalmessaging:WASTopicConnectionFactory", jmsFactory);
		}
	
		// Connection pool attributes.
		AttributeList connPool = new AttributeList();
		configService.getAttributesMetaInfo("ConnectionPool");
		// Timeout values are Longs.
		connPool.add(new Attribute("connectionTimeout", new Long(180)));
		// Parsed as an Integer; text that is not a number throws.
		connPool.add(new Attribute("maxConnections", new Integer(maxConnections)));
		connPool.add(new Attribute("minConnections", new Integer(1)));
		connPool.add(new Attribute("reapTime", new Long(180)));
		connPool.add(new Attribute("unusedTimeout", new Long(1800)));
		connPool.add(new Attribute("agedTimeout", new Long(0)));
		connPool.add(new Attribute("purgePolicy", "FailingConnectionOnly"));
		
		// Connection pool under the factory.
		configService.createConfigData(session, jmsFact, "connectionPool", "ConnectionPool", connPool);
	
		// Mapping module attributes.
		AttributeList mapping = new AttributeList();
		mapping.add(new Attribute("mappingConfigAlias", "DefaultPrincipalMapping"));
		mapping.add(new Attribute("authDataAlias", ""));
		// Mapping module under the factory.
		configService.createConfigData(session, jmsFact, "mapping", "MappingModule", mapping);
	
		// The same attribute list is reused for the session pool with maxConnections set to 10.
		ConfigServiceHelper.setAttributeValue(connPool, "maxConnections", new Integer(10));

		// Session pool under the factory.
		configService.createConfigData(session, jmsFact, "sessionPool", "ConnectionPool", connPool);

		// Saves all parts together.
		configService.save(session, false);
        configService.discard(session);

		return;	
	}

	/**
	 * Removes a JMS entity of the default JMS provider and saves only when something was deleted.
	 */
	public void removeJmsEntity(String jndi) throws Exception {
		ObjectName JMSProvider = null;
		int state = this.getState();
        	if (state != ManagedTarget.STATE_RUNNING) {
			this.start();
        	}

        	/*
                	if the WAS instance is in an error state, connect 
                	will establish a new connection and reset the state
                */
		this.connect();
        	
        	Session session = new Session();
        	boolean successful = false;
        	// Uses this server's own client.
        	ConfigService configService = new ConfigServiceProxy(this.adminClient);
               	ObjectName server = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString())[0];


		ObjectName[] jmsRelationship = configService.getRelationship(session, server, "JMSProvider");
		for(int i = 0; i < jmsRelationship.length; i++) 
		{
			Object jmsAppInfo = configService.getAttribute(session, jmsRelationship[i], "name");
			if("WebSphere JMS Provider".equals(jmsAppInfo))
			{
				JMSProvider = jmsRelationship[i];
				break;
			}
	  	}	

		// Deletes a matching entity if one exists.
		successful = this.deleteJmsEntity(session, configService, jndi, "", JMSProvider);
		// Saves only when something was deleted.
		if(successful) {
            logger.log(Level.FINE, new StringBuffer().append("Removed the jms entity '").append(jndi).append("' from server '").append(this.getDescription()).append("'.").toString());
            // Saves the deletion.
            configService.save(session, false); 
        }
        configService.discard(session);

		return;	
	}
	
	/**
	 * Deletes at most one WASQueue and at most one WASTopic under the provider, each matched by
	 * exact JNDI name or by name ignoring case; returns true when any was deleted.
	 */
	private boolean deleteJmsEntity(Session session, ConfigService configService, String name, 
			String jndi, ObjectName JMSProvider) throws Exception {
		boolean deleted = false;
		
		// Queues under the provider.
		ObjectName[] jmsRelationship = configService.getRelationship(session, JMSProvider, "WASQueue");
		for(int i = 0; i < jmsRelationship.length; i++) 
		{
			Object jmsAppInfo = configService.getAttribute(session, jmsRelationship[i], "jndiName");

			// A match on either the JNDI name or the name is enough.
			if(jndi.equals(jmsAppInfo) || name.equalsIgnoreCase(configService.getAttribute(session, jmsRelationship[i], "name").toString())) 
			{
				// Deletes the first matching queue only.
				configService.deleteConfigData(session, jmsRelationship[i]);
				System.out.println(new StringBuffer().append("Deleting ").append(name).toString());
				deleted = true;
			        break;
			}
	  	}	
	  		
		// Topics are checked even after a queue was deleted.
		jmsRelationship = configService.getRelationship(session, JMSProvider, "WASTopic");
		for(int i = 0; i < jmsRelationship.length; i++) 
		{
			Object jmsAppInfo = configService.getAttribute(session, jmsRelationship[i], "jndiName");
			// Same match rule for topics.
			if(jndi.equals(jmsAppInfo) || name.equalsIgnoreCase(configService.getAttribute(session, jmsRelationship[i], "name").toString())) 
			{
				configService.deleteConfigData(session, jmsRelationship[i]);
				System.out.println(new StringBuffer().append("Deleting ").append(name).toString());
					deleted =	true;
					break;
			}
	  	}	

		// True when a queue or topic was deleted.
		return deleted;
	}

	/**
	 * Removes a JMS connection factory by JNDI name and saves only when something was deleted.
	 */
	public void removeJmsEntityFactory(String jndi) throws Exception {
		ObjectName JMSProvider = null;
		int state = this.getState();
        	if (state != ManagedTarget.STATE_RUNNING) {
			this.start();
        	}

        	/*
                	if the WAS instance is in an error state, connect 
                	will establish a new connection and reset the state
                */
		this.connect();
        	
        	Session session = new Session();
        	boolean successful = false;
        	ConfigService configService = new ConfigServiceProxy(this.adminClient);

               	ObjectName server = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString())[0];


		ObjectName[] jmsRelationship = configService.getRelationship(session, server, "JMSProvider");
		for(int i = 0; i < jmsRelationship.length; i++) 
		{
			Object jmsAppInfo = configService.getAttribute(session, jmsRelationship[i], "name");
			if("WebSphere JMS Provider".equals(jmsAppInfo))
			{
				JMSProvider = jmsRelationship[i];
				break;
			}
	  	}	

		// Deletes a matching factory if one exists.
		successful = this.deleteJmsEntityFactory(session, configService, jndi, JMSProvider);
		// Saves only after a deletion.
		if(successful) {
            logger.log(Level.FINE, new StringBuffer().append("Removed the jms entity factory '").append(jndi).append("' from server '").append(this.getDescription()).append("'.").toString());
            configService.save(session, false); 
        }
        configService.discard(session);

		return;	
	}
	
	/**
	 * Deletes at most one queue connection factory and one topic connection factory whose JNDI
	 * name equals jndi.
	 */
	private boolean deleteJmsEntityFactory(Session session, ConfigService configService, String jndi, ObjectName JMSProvider) throws Exception {
		boolean deleted = false;
		// Queue connection factories under the provider.
		ObjectName[] jmsRelationship = configService.getRelationship(session, JMSProvider, "WASQueueConnectionFactory");
		for(int i = 0; i < jmsRelationship.length; i++) 
		{
			Object jmsAppInfo = configService.getAttribute(session, jmsRelationship[i], "jndiName");
			// Exact JNDI name match.
			if(jndi.equals(jmsAppInfo)) 
			{
				configService.deleteConfigData(session, jmsRelationship[i]);
				deleted =	true;
			    break;
			}
	  	}	

		// Topic connection factories are checked as well.
		jmsRelationship = configService.getRelationship(session, JMSProvider, "WASTopicConnectionFactory");
		for(int i = 0; i < jmsRelationship.length; i++) 
		{
			Object jmsAppInfo = configService.getAttribute(session, jmsRelationship[i], "jndiName");
			if(jndi.equals(jmsAppInfo)) 
			{
				configService.deleteConfigData(session, jmsRelationship[i]);
				deleted =	true;
				break;
			}
	  	}	

		// True when any factory was deleted.
		return deleted;
	}

	/**
	 * Replaces a listener port on this server's message listener service and saves.
	 */
	public void createListenerPort(String listenPortName, String connFactoryJndi, String destinationJndi) throws Exception {
		ObjectName messageResource = null;
        logger.log(Level.FINE, new StringBuffer().append("Creating the listener port 'name: ").append(listenPortName).append("; ").append("connectionFactoryJNDI: ").append(connFactoryJndi).append("; ").append("destinationJNDI: ").append(destinationJndi).append("' in server '").append(this.getDescription()).append("'.").toString());

		int state = this.getState();
        	if (state != ManagedTarget.STATE_RUNNING) {
			this.start();
        	}

        	/*if the WAS instance is in an error state, connect will establish a new connection and reset the state*/
			this.connect();
        	
        	Session session = new Session();
        	ConfigService configService = new ConfigServiceProxy(this.adminClient);

               	ObjectName server = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString())[0];
           	
		// The first MessageListenerService under the server is used.
		messageResource = configService.queryConfigObjects(session, server, ConfigServiceHelper.createObjectName(null, "MessageListenerService"), null)[0];


        	// Deletes an existing port with the same name or destination JNDI name.
        	this.deleteListenerPort(session, configService, messageResource, listenPortName, destinationJndi);

		// Attributes for the new port.
		AttributeList listenerPort = new AttributeList();
		listenerPort.add(new Attribute("name", listenPortName));	
		listenerPort.add(new Attribute("description", ""));	
		listenerPort.add(new Attribute("connectionFactoryJNDIName", connFactoryJndi));
		listenerPort.add(new Attribute("destinationJNDIName", destinationJndi));
		// One session, no retries, one message.
		listenerPort.add(new Attribute("maxSessions", new Integer(1)));
		listenerPort.add(new Attribute("maxRetries", new Integer(0)));
		listenerPort.add(new Attribute("maxMessages", new Integer(1)));
		// Creates the port under the listener service.
		configService.createConfigData(session, messageResource, "listenerPorts", "ListenerPort", listenerPort);

		configService.save(session, false);
        	configService.discard(session);

		return;	

	}
	
	/**
	 * Removes a listener port by name or destination and saves only when one was deleted.
	 */
	public void removeListenerPort(String listenPortName, String destinationJndi) throws Exception {
       		ObjectName messageResource = null;
		int state = this.getState();
        	if (state != ManagedTarget.STATE_RUNNING) {
				this.start();
        	}

        	/*If the WAS instance is in an error state, connect will establish a new connection and reset the state*/
			this.connect();
        	
        	Session session = new Session();
        	boolean successful = false;
        	ConfigService configService = new ConfigServiceProxy(this.adminClient);

               	ObjectName server = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).append(":Server=").append(this.getName()).toString())[0];
           	
		// The first MessageListenerService under the server is used.
		messageResource = configService.queryConfigObjects(session, server, ConfigServiceHelper.createObjectName(null, "MessageListenerService"), null)[0];

		// Deletes a matching port if one exists.
		successful = this.deleteListenerPort(session, configService, messageResource, listenPortName, destinationJndi);

		// Saves only after a deletion.
		if(successful) {
            logger.log(Level.FINE, new StringBuffer().append("Removed the listener port 'name: ").append(listenPortName).append("; ").append("destinationJNDI:  ").append(destinationJndi).append("' from server '").append(this.getDescription()).toString());
            configService.save(session, false); 
        }
        configService.discard(session);

		return;	
	}
	
	/**
	 * Deletes the first listener port whose name equals portName or whose destination JNDI name
	 * equals destinationJndi.
	 */
	private boolean deleteListenerPort(Session session, ConfigService configService, ObjectName messageResource, 
			String portName, String destinationJndi) throws Exception {
		boolean deleted = false;
		
                // Reads the listener ports as attribute lists, each holding the port's config data
                // id.
                ArrayList<?> values = (ArrayList<?>)ConfigServiceHelper.getAttributeValue(configService.getAttributes(session, messageResource, new String[] {"listenerPorts"}, true), "listenerPorts");

		// Searched in order.
		for(int i = 0; i < values.size(); i++) 
		{
			// A match on either name or destination is enough.
			if(portName.equals(ConfigServiceHelper.getAttributeValue((AttributeList) values.get(i), "name")) ||
					destinationJndi.equals(ConfigServiceHelper.getAttributeValue((AttributeList) values.get(i), "destinationJNDIName")))
			{
				// Builds the port's ObjectName from its config data id and deletes it.
				configService.deleteConfigData(session, ConfigServiceHelper.createObjectName(ConfigServiceHelper.getConfigDataId((AttributeList) values.get(i))));
				deleted =	true;
				break;
			}
	  	}	

		return deleted;
	}
	
	/**
	 * Creates the bus in the cell when none with that name exists, then runs a Jacl script through
	 * wsadmin to add this server as a bus member.
	 */
	public void createSIBus(String busName, String[] queues, String adminJacl) throws Exception {
        // The server is started when it is not running.
        if (this.getState() != ManagedTarget.STATE_RUNNING) {
            this.start();
        }

        // if the WAS instance is in an error state, connect will establish a new connection and reset the state
		this.connect();
        logger.log(Level.FINE, new StringBuffer().append("Creating the SIBus '").append(busName).append("' in server '").append(this.getDescription()).append("'.").toString());

        // Session for the bus configuration.
        Session session = new Session();
	// Set only when a new bus is created.
	boolean saveConfig = false;
        ConfigService configService = new ConfigServiceProxy(this.adminClient);
        // Query type for SIBus objects.
        ObjectName configSst = ConfigServiceHelper.createObjectName(null, "SIBus");
        // Resolves the Cell object.
        ObjectName cell = configService.resolve(session, new StringBuffer().append("Cell=").append(this.cell).toString())[0];
        // All buses in the cell.
        ObjectName[] values = configService.queryConfigObjects(session, cell, configSst, null);

        boolean appExists = false;

        ObjectName serverOb = null;
        // Searched by name.
        for (int i = 0; i < values.length; i++) {
            Object nameObj = configService.getAttribute(session, values[i], "name");
            // Case-insensitive name match.
            if (busName.equalsIgnoreCase(nameObj.toString())) {
                appExists = true;
                serverOb = values[i];
                break;
            }

        }
        // A new bus is created only when none matched.
        if (appExists != true) {

            AttributeList bus = new AttributeList();
            bus.add(new Attribute("name", busName));
            bus.add(new Attribute("description", "E1 Transaction Server Bus - Managing queues and topics"));
            // Creates the bus under the cell.
            ObjectName templateSIBus = configService.createConfigDataByTemplate(session, cell, "SIBus", bus, null);
	    
            // Default topic space for the new bus.
            AttributeList topicSpace = new AttributeList();
            // Identifier of the topic space.
            topicSpace.add(new Attribute("identifier", "Default.Topic.Space"));
            configService.createConfigDataByTemplate(session, templateSIBus, "SIBTopicSpace", topicSpace, null);

            //Add the security
            configService.createConfigDataByTemplate(session, templateSIBus, "SIBAuthSpace", new AttributeList(), configService.queryTemplates(session, "SIBAuthSpace")[0]);
	    saveConfig = true;
        }
        // Saves only when a bus was created.
        if (saveConfig == true)
            configService.save(session, false);
        // Releases the session.
        configService.discard(session);

        // Start of a Jacl command that sets the queues variable.
        String params = "set queues [list";
        // Each non-null queue name is appended with a space.
        for (int i = 0; i < queues.length; i++) {
            // Null entries are skipped.
            if (queues[i] != null) {
                params = new StringBuffer().append(params).append(" ").append(queues[i]).toString();
            }
        }
        // Example: queues Q1 and Q2 give set queues [list Q1 Q2].
        params = new StringBuffer().append(params).append("]").toString();

        // The script passed in by the caller.
        java.io.File jaclFile = new java.io.File(adminJacl);
        java.io.File currentDir = jaclFile.getParentFile();
        // A temporary script temp.rte.jacl beside it; removeSiBus looks for the same file.
        java.io.File newJacl = new java.io.File(currentDir, "temp.rte.jacl");
        // Any older copy is replaced.
        if (newJacl.exists()) {
            newJacl.delete();
        }
        // Creates the empty file.
        newJacl.createNewFile();
        // Source script.
        java.io.FileInputStream jaclStream = new java.io.FileInputStream(adminJacl);
        java.io.FileOutputStream newJaclStream = new java.io.FileOutputStream(newJacl);

        // The queues command is written first.
        newJaclStream.write(params.getBytes());

        // The caller's script is copied after the queues command.
        E1AgentUtils.copy(jaclStream, newJaclStream);

        jaclStream.close();
        newJaclStream.close();

        // ensure the admin server is started
		this.startAdminServer();

        // add the server as a member of the bus using wsadmin
        String[] wsadminArgs = new String[]{getWsadmin(), "-f", newJacl.getAbsolutePath(), "addBusMember", busName, this.serverName};
           
	// Reader for the wsadmin process output.
	E1AgentUtils.CommandLineReader wsadminReader = null;
           
        // Runs wsadmin with the temporary script and the addBusMember arguments.
        wsadminReader = E1AgentUtils.CommandLineReader.getInstance(wsadminArgs);
 
        // Standard output of the run.
        String result = wsadminReader.getStdout();

        // Success is recognised only by this text in standard output.
        if (result.indexOf("Processing completed successfully") == -1) {
            String txt = new StringBuffer().append("Failed when creating the bus members or mq-client links").append("\n").append(wsadminReader.getStdout()).append(wsadminReader.getStderr()).toString();
            logger.log(Level.WARNING, txt);
            throw new Exception(txt);
        }

    }

	
    /**
     * Removes this server from the bus by running the temporary script with removeBusMember;
     * nothing happens when that script does not exist.
     */
    public void removeSiBus(String busName, String adminJacl) throws Exception {
        logger.log(Level.FINE, new StringBuffer().append("Removing the SI Bus '").append(busName).append("' from server '").append(this.getDescription()).append("'.").toString());

        // The script passed in by the caller.
        java.io.File jaclFile = new java.io.File(adminJacl);
        java.io.File currentDir = jaclFile.getParentFile();
        // Same file name createSIBus writes.
        java.io.File newJacl = new java.io.File(currentDir, "temp.rte.jacl");   // the same name as used when the bus was created

        // Here we can not check if SI Bus has been created, because we do not know when and where this operation will be called in the first place.
        // Here must guarantee that this removeSiBus operation will only be called at the successful case, or some failures can occur when the SIBus does not exist.
        if (newJacl.exists()) {

            // Check server status  before setting this.
            startAdminServer();
            // Remove the server from the bus.
            String[] wsadminArgs = new String[] {getWsadmin(), "-f", newJacl.getAbsolutePath(), "removeBusMember", busName, this.serverName};

            // Reader for the wsadmin process output.
            E1AgentUtils.CommandLineReader wsadminReader = null;
            wsadminReader = E1AgentUtils.CommandLineReader.getInstance(wsadminArgs);

            // Standard output of the run.
            String result = wsadminReader.getStdout();

            // Success is recognised only by this text in standard output.
            if (result.indexOf("Processing completed successfully") == -1) {
                String txt = new StringBuffer().append("Failed when removing the bus \n").append(wsadminReader.getStdout()).append(wsadminReader.getStderr()).toString();
                logger.log(Level.WARNING, txt);
                throw new Exception(txt);
            }
        }
    }
	

    /**
     * Returns the stored RMI port as text; 0 when never set.
     */
    public String retrieveRMIPort() {
        return Integer.toString(this.rmiPort);
    }

    /**
     * Returns the stored queued address port as text.
     */
    public String retrieveJMSServerQueuedPort() {
        return Integer.toString(this.getJmsServerQueuedAddress());
    }
	
    /**
     * Starts the admin server (wrapper of start method that uses the wasProfile reference implicitly)
     * 
     */
    private void startAdminServer() throws Exception {
        // Starts the admin server when it is not running and reconnects it.
        WASJ2EEServer adminServer = this.wasProfile.getAdminServer();
        // Any state other than RUNNING triggers a start.
        if (adminServer.getState() != ManagedTarget.STATE_RUNNING) {
            try {
                logger.log(Level.FINE, new StringBuffer().append("Attempting to start the admin server '").append(adminServer.getDescription()).append("'.").toString());
				// Started through the profile.
				adminServer.start();
		// You must call this method to cause the connect method to update the objectName cache
				adminServer.connect();
                logger.log(Level.FINE, new StringBuffer().append("Successfully started the admin server '").append(adminServer.getDescription()).append("'.").toString());

            } catch (Throwable e) {
                String message = new StringBuffer().append("Unable to start the administrative server '").append(adminServer.getDescription()).append("'. For J2EEServer '").append(this.serverName).append("'.  The server must be started before proceeding.").toString();
                logger.log(Level.WARNING, message, e);
                throw new Exception(message, e);
            }
        }
    }

    /**
     * Only stores the value and logs it.
     */
    public void setMqPort(int port) {
        logger.log(Level.FINER, new StringBuffer().append("Setting the SIB_MQ_ENDPOINT_ADDRESS port for server '").append(getDescription()).append("'  to '").append(port).append("'.").toString());
        
        this.mqPort = port;
    }

    public int getMqPort() {
        return this.mqPort;
    }

    public int getRmiPort() {
        return this.rmiPort;
    }
    
    /**
     * Only stores the value and logs it.
     */
    public void setRmiPort(int port) {
        logger.log(Level.FINER, new StringBuffer().append("Setting the RMI port for server '").append(getDescription()).append("'  to '").append(port).append("'.").toString());

        this.rmiPort = port;
    }

    /**
     * Only stores the value and logs it.
     */
    public void setJmsServerQueuedAddress( int port ) {

        logger.log(Level.FINER, new StringBuffer().append("Setting the jms server queued address port for server '").append(getDescription()).append("'  to '").append(port).append("'.").toString());

        this.jmsServerQueuedAddress = port;
    }

    public int getJmsServerQueuedAddress() {
        return this.jmsServerQueuedAddress;
    }

    /**
     * Returns the full command string for running wsadmin.
     * 
     * @return the full command string for running wsadmin.
     */
    private String getWsadmin() {  
        // Builds the wsadmin command path under the profile's bin directory.
        StringBuffer commandLine = new StringBuffer(200);
		commandLine.append(this.wasProfile.getProfilePath()).append(File.separator);
        commandLine.append("bin").append(File.separator).append("wsadmin");

        // The platform name chooses the file extension.
        String platform = E1Agent.getAgent().getPlatform();
        // Windows uses wsadmin.bat.
        if (platform.equals("windows")) {
            commandLine.append(".bat");
        } else if (!platform.equals("os400")) {
	        commandLine.append(".sh");
	    }

        // Example: /w/p1/bin/wsadmin.sh, or no extension on os400.
        return(commandLine.toString());
    }

    /**
     * Computed on each call: true when this server's node differs from the admin server's node.
     */
    public boolean isFederatedServer() {
        // Exact node name comparison.
        if( this.getNodeName().equals(this.wasProfile.getAdminServer().getNodeName())) {
            return false;
        }
		return true;
    }

    /**
     * Stores the flag; isFederatedServer does not read it.
     */
    public void setFederatedServer(boolean val) {
        this.federatedServer = val;
    }

    public String getHostName() {
        return this.hostName;
    }

    /**
     * Only logs a warning.
     */
    public void configureJVMOption(String option, String value) {
        logger.log(Level.WARNING, new StringBuffer().append("configureJVMOption is not yet implemented in '").append(this.getClass().getName()).append("'.").toString());
    }


    /**
     * Returns the full path to the base directory where IBM WebSphere MQ is located.
     * 
     * @return the full path to the base directory where IBM WebSphere MQ is
     *         installed.
     */
    public String getMQInstallRoot() throws Exception {
        // Reads the MQ_INSTALL_ROOT value from the node's variable map; returns empty text when
        // the variable is not defined.
        Session session = null;
        ConfigService configService = null;
        // Stays empty when no entry matches.
        String value = new String();

       

        session = new Session();
        // Resolved through the admin server when this server is on another node.
        configService = this.getNdConfigService();
   
        try {           
            // Query type for variable maps.
            ObjectName filter = ConfigServiceHelper.createObjectName(null, "VariableMap");

            // Resolves the Node object.
            ObjectName[] nodes = configService.resolve(session, new StringBuffer().append("Node=").append(this.node).toString());
            logger.log(Level.FINE, new StringBuffer().append("VariableMap node equals '").append(this.node).append("'.").toString());

            // The first variable map under the node is used.
            ObjectName[] objectNames = configService.queryConfigObjects(session, nodes[0], filter, null);
            logger.log(Level.FINE, new StringBuffer().append("Using variable.xml from '").append(objectNames[0].toString()).append("' for MQ_INSTALL_ROOT value.").toString());

         	// Variable entries as attribute lists.
         	ArrayList<?> values = (ArrayList<?>) ConfigServiceHelper.getAttributeValue(configService.getAttributes(session, objectNames[0], new String[] {"entries"}, true), "entries");
       		
       		// Searched in order.
       		for(int i = 0; i < values.size(); i++) 
       		{
				// Exact match on the symbolic name.
				if("MQ_INSTALL_ROOT".equals(ConfigServiceHelper.getAttributeValue((AttributeList) values.get(i), "symbolicName")))
				{
					// Value of the matching entry as text.
					value = ConfigServiceHelper.getAttributeValue((AttributeList) values.get(i), "value").toString();
					break;
				}
       		}
             
            // Releases the session.
            configService.discard(session);

            logger.log(Level.FINE, new StringBuffer().append("MQ_INSTALL_ROOT for node '").append(this.node).append("' equals '").append(value.trim()).append("'.").toString());
        
        } catch (Throwable e) {
            // Releases the session before rethrowing.
            configService.discard(session);
            throw new Exception (e);
             }

        // Trimmed value, or empty text when not found.
        return value.trim();
    }

    /**
     * Sets the full path to the base directory where IBM WebSphere MQ is
     * installed.
     * 
     * @param value the full path to the base directory where IBM WebSphere MQ
     *        is installed.
     */
    public void setMQInstallRoot(String value) throws Exception {
        // Writes MQ_INSTALL_ROOT in the node's variable map when the entry exists; null or empty
        // input leaves the current value.
        Session session = null;
        ConfigService configService = null;
        AttributeList config = null;
        ObjectName[] objectNames = null;
        // The current value is read first, so configuration access must work even when nothing
        // will change.
        String old = this.getMQInstallRoot();

		// Null or empty input skips the change.
		if ( value == null || value.length() <= 0 || value == " "){
        	logger.log(Level.FINE, new StringBuffer().append("WebSphere environment variable MQ_INSTALL_ROOT not specified.  WebSphere default '").append(old).append("' value will remain.  Skipping configuration.").toString());
            return;
		}
		
		logger.log(Level.FINE, new StringBuffer().append("Attempting to set the WebSphere environment variable MQ_INSTALL_ROOT from '").append(old).append("' to '").append(value).append("'.").toString());
        
        // Session for the write.
        session = new Session();
        configService = this.getNdConfigService();
     
        try {
            // Query type for variable maps.
            ObjectName filter = ConfigServiceHelper.createObjectName(null, "VariableMap");
            // The first variable map under the node is used.
            objectNames = configService.queryConfigObjects(session, configService.resolve(session, new StringBuffer().append("Node=").append(this.node).toString())[0], filter, null);

	        // The full entries attribute, which is written back below.
	        config = configService.getAttributes(session, objectNames[0], new String[] {"entries"}, true);

            // get the correct WebSphere variable instance
            ArrayList<?> values = (ArrayList<?>) ConfigServiceHelper.getAttributeValue(config, "entries");
            // Searched until the first match.
            for (int i=0; i<values.size(); i++) {
                // Exact match on the symbolic name.
                if ("MQ_INSTALL_ROOT".equals(ConfigServiceHelper.getAttributeValue((AttributeList) values.get(i), "symbolicName"))) {
    		        // Changes the value inside the fetched attribute list.
    		        ConfigServiceHelper.setAttributeValue((AttributeList) values.get(i), "value", value);
	                // Writes the whole entries list back.
	                configService.setAttributes(session, objectNames[0], config);
                    // Saves only when the entry was found.
                    configService.save(session, true);
                    logger.log(Level.FINE, new StringBuffer().append("WebSphere environment variable MQ_INSTALL_ROOT set succesfully for node'").append(this.node).append("' to value '").append(value).append("'.").toString());
                    break;
		        }
		    }

            // Releases the session; when no entry matched nothing was changed.
            configService.discard(session);
    } catch (Throwable e) {
        // Releases the session before rethrowing.
        configService.discard(session);
        throw new Exception (e);
    }
	}

    /**
     * Stores the application on this server and, when clustered, on every other cluster member.
     */
    public void setApplication(WebServer webServer) {

	// First store the application on this server
	this.storeApplication(webServer);

	// Cluster members get the application as well.
	if (this.isClustered() == true) {

	    // For Clusters to work, the application must be stored on
	    // the all of the servers in the cluster too.  That way, 
	    // if the addServer message is sent, the handling code should
	    // be able to undeploy the apps of the installed component.
	    String address = new StringBuffer().append(node).append("/").append(serverName)
		    .toString(); 
	    // Member addresses in node/server form.
	    Iterator<?> clusterMembers = wasProfile.getClusterMembersByClusterName(this.clusterName); 
	    IJ2EEServer clusterMember = null; 

	    // A null iterator means no members.
	    while (clusterMembers != null && clusterMembers.hasNext()) {
		String memberNodeServerAddress = (String) clusterMembers.next(); 

		// The own entry is skipped because it was stored above.
		if (!address.equals(memberNodeServerAddress)) {
	        	// The profile maps the address to the member's server.
	        	clusterMember = wasProfile.getServer(memberNodeServerAddress); 
			((WASJ2EEServer)clusterMember).storeApplication(webServer); 
		}
	    } 
	}

	return; 
    }

    /**
     * Stores the application and registers this server with it under its name.
     */
    public void storeApplication(WebServer webServer) {
	// Makes isDeployable return false.
	this.application = webServer; 
	// The application records this server under its name.
	this.application.addServer(this.getName(), this); 

	return; 
    }

    /**
     * Null when no application is stored.
     */
    public String getApplicationName() {
	String applicationName = null; 
        if(this.application != null) {
	    applicationName = application.getInstanceName(); 
        }
	
	return applicationName; 
    }

    /**
     * Null when no application is stored.
     */
    public String getApplicationType() {
	String applicationType = null; 
        if(this.application != null) {
	    applicationType = application.getTargetType(); 
        }
	
        return applicationType; 
    }

    /**
     * Null when no application is stored.
     */
    public ObjectName getApplicationObjectName() {
	ObjectName applicationObjectName = null; 
        if(this.application != null) {
	    applicationObjectName = application.getObjectName(); 
        }
	
	return applicationObjectName; 
    }

    public String getClusterName() {
	return clusterName; 
    }

    public void setClusterName(String theName) {
        this.clusterName = theName; 
    }

    /**
     * Setter for the clustered flag, despite its name.
     */
    public void isClustered(boolean setting) {
        this.isClustered = setting; 
    }

    /**
     * True when set through isClustered(true).
     */
    public boolean isClustered() {
        return isClustered; 
    }
}
