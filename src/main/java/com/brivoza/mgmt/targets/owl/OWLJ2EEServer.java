package com.brivoza.mgmt.targets.owl;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.components.ComponentCollection;
import com.brivoza.mgmt.components.JDBCDriverComponent;
import com.brivoza.mgmt.targets.IJ2EEServer;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.webserver.WebServer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class OWLJ2EEServer implements IJ2EEServer,
                                      MBeanRegistration,
                                      NotificationListener
{

    /**
     * Class instance variables.
     */
    private ObjectName objectName = null;

    // Class Logger
    private static final Logger logger     = Logger.getLogger( OWLJ2EEServer.class.getName() );

    protected OWLDomain parent = null;
    protected XMLElement serverInfo = null;
    private String serverName = null;
    /**
     * These defaults stand until the server XML supplies ports. "0" means no SSL port is
     * configured, which configureHttpsPort checks for.
     */
    private String listenPort = "7001";
    private String sslListenPort = "0";
    protected String machineName = null;
    protected String clusterName = null;
    protected ObjectName remoteObjectName = null;
    private MBeanServer mBeanServer;
    // JSR-77 state: -1 unknown, 0 starting, 1 running, 2 stopping, 3 stopped, 4 failed
    private int state = ManagedTarget.STATE_UNKNOWN;
    private boolean theAdminServer = false;
    private String owlServerHome = null;
    private String initialHeapSize = null;
    private String maxHeapSize = null;
    private String deployedLocation = null;
    // appStgPath is the local staging path of the deployment; owlStgDir is the staging
    // directory reported by the WebLogic server MBean.
    private String appStgPath = null;
    private String owlStgDir = null;
    private String jmsServerName = null;
    private boolean isJmsServerCreated = false;
    private String jmsModuleName = null;
    private boolean isJmsModuleCreated = false;
    private String jmsSubDeployName = null;
    private WebServer            application = null;

    private boolean sslEnabled = false;
    
    // CONSTRUCTOR
    public OWLJ2EEServer(OWLDomain parent, String serverName, XMLElement serverInfo)
    throws Exception
    {
        logger.finer("Creating the management object for Oracle Weblogic domain '"+parent.getDomainName()+"', J2EE server '"+serverName+"'.");

        this.parent = parent;
        this.serverName = serverName;
        this.serverInfo = serverInfo;


        String port = E1AgentUtils.getChildElementValue(serverInfo, "listen-port");

        logger.finest("Setting listen port for '"+serverName+"' to '"+port+"'");
        if (port != null && !port.equals("")) {
            listenPort = port;
        }

        // If this server is the admin server, and if the parent domain does not already have admin enabled,
        // then record this port as the admin port.
        if (parent.getAdminServer().equals(serverName) && !parent.isAdminEnabled())
        {
            parent.setAdminPort(listenPort);
            logger.finest("'"+serverName+"' is the admin server for '"+parent.getDomainName()+"'");
        }

        setTheAdminServer( parent.getAdminServer().equals(serverName) );

        // ssl config
        NodeList sslNodes = serverInfo.getChildrenByTagName("ssl");
        if (sslNodes != null && sslNodes.getLength() == 1) {

            // check for port
            String sslPort = E1AgentUtils.getChildElementValue(sslNodes.item(0), "listen-port");
            // check to see if ssl is configured for this j2eeServer
            String sslEnabledV = E1AgentUtils.getChildElementValue(sslNodes.item(0), "enabled");
            // Assumes an "enabled" element is present whenever an ssl element is. A null value
            // would throw here.
            if (sslEnabledV.equalsIgnoreCase("true")) {
                this.setSslEnabled(true);
            }

            // if there is a value for sslPort, then record it as the app server port
            if (sslPort != null && sslPort != "") {
                sslListenPort = sslPort;
                listenPort = sslPort;
            }
        }
        owlServerHome = parent.getDomainPath() + File.separatorChar + "servers" + File.separatorChar + serverName;
        jmsServerName = "JMSServer-" + serverName;
        jmsModuleName = "JMSModule-" + serverName;
        jmsSubDeployName = "JMSSubDeploy-" + serverName;

        logger.fine("Created Oracle Weblogic Server object '"+getDescription()+"'.");
    }

    // interface methods

    /*
     * Method returns the ObjectName of this manageable object
     */
    public ObjectName getObjectName() {
        return objectName;
    }

    /*
     * Method returns the type of this manageable object
     */
    public String getType() {

        return "J2EEServer";
    }

    public int getState()
    {
        // If this state check is for the admin server, first check whether the admin server is running.
        if ( parent.getAdminServer().equals(serverName) ) {
            parent.checkIfAdminServerRunning();
        }

        // The state stays -1 (unknown) for a managed server whose query fails. Only the admin
        // server is forced to STOPPED.
        int tempState = ManagedTarget.STATE_UNKNOWN;

        try {
            ObjectName owlServerRtLifeCycleObjName = parent.getOwlServerRtLifeCycleObjName(serverName);
            if ( owlServerRtLifeCycleObjName == null ) {
                throw new Exception("ServerRuntimeLifeCycle object for server '"+serverName+"' is null.");
            }

            String state = (String)getAttribute(owlServerRtLifeCycleObjName, "State", OWLDomain.DOMAIN_RT_SERVER );
            tempState = convertOwlToJsr77State(state);
        } catch (Exception ex) {
            logger.finest("Problem getting state of server '"+serverName+"': "+ex.getMessage());

            // An unreachable admin server is treated as stopped and its connections are cleaned up.
            if ( parent.getAdminServer().equals(serverName) ) {
                tempState = ManagedTarget.STATE_STOPPED;
                // Cached connections are dropped, so the next call reconnects to the admin server
                // instead of reusing a dead link.
                parent.cleanupConnections();
            }
        } // end catch

        // The cached state is read by start(), stop() and startApplication() without a new query.
        state = tempState;
        return state;
    }

    /*
    * If it is a cluster setup,
    * then it checks the status of
    * all other servers in a cluster
    * and returns RUNNING if any
    * of them is running.
    */
    public int getClusteredState() {

        int tempState = getState();
        Iterator otherServerNames = null;

        // If this server is running, the other cluster members are not queried. If it is not, the
        // first running member makes the cluster count as running.
        if (ManagedTarget.STATE_RUNNING == tempState) { 
            return tempState;
        }

        // getOtherServersInCluster returns an empty set for an unknown cluster.
        otherServerNames = getOtherServersInCluster().iterator();
        String otherServerName = null;
        int otherServerTempState = 0;

        while (otherServerNames != null && otherServerNames.hasNext()) {

            otherServerName = (String) otherServerNames.next();

            otherServerTempState = ((OWLJ2EEServer)parent.getOwlActualJ2EEServers().get(otherServerName)).getState();

            if (ManagedTarget.STATE_RUNNING == otherServerTempState) {
                return otherServerTempState;
            }
        }

        return tempState;
    }

    /**
     * Maps both server lifecycle names and application state names such as STATE_ACTIVE onto
     * JSR-77 codes. UNKNOWN and any unrecognized value give -1; only unrecognized values are
     * logged. A null state throws.
     */
    public int convertOwlToJsr77State(String state) {

        int jsr77State = ManagedTarget.STATE_UNKNOWN;

        if ( state.equals("RUNNING") || state.equals("STATE_ACTIVE") )
        {
            jsr77State = ManagedTarget.STATE_RUNNING;
        }
        else if ( state.equals("STARTING") || state.equals("RESUMING") )
        {
            jsr77State = ManagedTarget.STATE_STARTING;
        }
        else if ( state.equals("STOPPING") || state.equals("SHUTTING_DOWN") || state.equals("FORCE_SHUTTING_DOWN") )
        {
            jsr77State = ManagedTarget.STATE_STOPPING;
        }
        else if ( state.equals("FAILED") || state.equals("FAILED_NOT_RESTARTABLE") || state.equals("STATE_FAILED") )
        {
            jsr77State = ManagedTarget.STATE_FAILED;
        }
        else if ( state.equals("SHUTDOWN") || state.equals("STATE_PREPARED") || state.equals("STATE_NEW") )
        {
            jsr77State = ManagedTarget.STATE_STOPPED;
        }
        else if ( !state.equals("UNKNOWN") )
        {
            logger.info("WLS state '"+state+"' is unrecognized.");
        } 
        return jsr77State;
    }

    public int getApplicationState(String appName)
    {
        // Determine the server state, and if that's good, then ask about the application state.
        int tempState = ManagedTarget.STATE_UNKNOWN;

        // For a cluster this reports the server state across the cluster, not the application
        // state.
        if(isClustered()){
            return getClusteredState();
        }

        tempState = getState();

        if ( tempState != ManagedTarget.STATE_RUNNING ) return tempState;

        // When no application is attached, a running server is reported as the state.
        if ( getApplicationComponentName()  == null ) {
            return tempState;
        }

        // Now that the server is running, ask about the application.
        ObjectName owlRTappStateObjName = null;
        Set appRtStateSet = null;

        try {
            ObjectName appRtStateObjName = ObjectName.getInstance("com.bea:Name=AppRuntimeStateRuntime,Type=AppRuntimeStateRuntime,*");
            appRtStateSet = parent.queryNames(appRtStateObjName, null, OWLDomain.DOMAIN_RT_SERVER);
        }
        catch (Exception ex)
        {
            logger.finer( "Failed to query WebLogic domain runtime server: "+ex.getMessage()+". Returning STATE_UNKNOWN for "+appName+"." );
            return ManagedTarget.STATE_UNKNOWN;
        }

        // Only the first AppRuntimeStateRuntime MBean returned is used. An empty result set throws
        // NoSuchElementException, which is not caught here.
        owlRTappStateObjName = (ObjectName)appRtStateSet.iterator().next();

        String owlState = null;
        try
        {
            // The operation "getCurrentState" takes two arguments: string AppDeployment, string target.  The target here is the serverName.
            Object[] params = { appName, serverName };
            String[] signature = { "java.lang.String", "java.lang.String" };
            // A Throwable is caught so that any failure of the remote invoke, including errors,
            // reports unknown (-1) instead of propagating.
            owlState = (String)parent.invoke(owlRTappStateObjName, "getCurrentState", params, signature, OWLDomain.DOMAIN_RT_SERVER );
            tempState = convertOwlToJsr77State(owlState);
        } catch ( Throwable t )
        {
            logger.finer("Failed on invoke of 'getCurrentState': "+t.getMessage()+". Returning STATE_UNKNOWN for "+appName+"." );
            tempState = ManagedTarget.STATE_UNKNOWN;
        }
        return tempState;
    }

    /*
     * Method returns displayable description for this managable object
     */
    public String getDescription()
    {
        StringBuffer sb = new StringBuffer( 128 );

        sb.append( "Oracle WebLogic Instance: " );
        sb.append( parent.getParent().getInstanceName() );
        sb.append( ", Domain: " );
        sb.append( parent.getDomainName() );
	if(isClustered()){
        	sb.append( ", Cluster: " );
        	sb.append( getClusterName() );
	}
        sb.append( ", Server: " );
        sb.append( serverName );

        return sb.toString();
    }


    public String getName()
    {
        return serverName;
    }


    public void start() throws Exception
    {
        logger.finer("Recieved request to start server '"+serverName+"'");

        // For the admin server, use the last recorded 'this.state' member instead of querying it again.
        int serverState;
        // For the admin server the cached state is reused, presumably to avoid the reconnect and
        // cleanup side effects of getState(). The cache may be stale, and it is -1 if getState()
        // was never called.
        if ( isTheAdminServer() ) {
            serverState = this.state;
        }
        else {
            serverState = getState();
        }

        // Running (1) and starting (0) count as already started, so the call returns without
        // error.
        if ( serverState == ManagedTarget.STATE_RUNNING || serverState == ManagedTarget.STATE_STARTING )
        {
            String msg = "Server '"+serverName+"' is already in a running or starting state.  No need to start.";
            logger.fine(msg);
            return;
        }

        try {
                parent.startServer(serverName, theAdminServer);
                logger.finer("Started server '"+serverName+"' successfully.");
        } catch (Exception ex) {
            String msg = "Server '"+serverName+"' could not be started:  "+ex.getLocalizedMessage();
            logger.warning(msg);
            throw new Exception(msg);
        }

        // During start of the server, the 'remoteObjectName' could have changed, so re-discover the domain.
        try {
            // The server's runtime ObjectName can change after a start, so the domain is
            // rediscovered. A failure here is only logged.
            parent.discover();
        } catch ( Exception ex ) {
            String msg = "Error during discover of domain '"+parent.getDomainName()+"'.";
            logger.fine(msg);
        }
    }

    public void stop() throws Exception
    {
        logger.finer("Recieved request to stop server '"+serverName+"'");

        int serverState;
        if ( isTheAdminServer() ) {
            serverState = this.state;
        }
        else {
            serverState = getState();
        }

        // Unlike start(), an already stopped or stopping server is reported as an error. restart()
        // and stopAll() swallow that error.
        if ( serverState == ManagedTarget.STATE_STOPPED || serverState == ManagedTarget.STATE_STOPPING )
        {
            String msg = "Server '"+serverName+"' is already in a stopped or stopping state.  No need to stop.";
            logger.fine(msg);
            throw new Exception(msg);
        }

	try {
		parent.stopServer(serverName, true, theAdminServer );
		logger.finer("Stopped server '"+serverName+"' successfully.");
	        discover();
		} catch (Exception ex) {
		String msg = "Server '"+serverName+"' could not be stopped:  "+ex.getLocalizedMessage();
		logger.warning(msg);
		throw new Exception(msg);
		}
    }


    public void stopAll(String clusterName) throws Exception
    {
        logger.finer("Recieved request to stop "+clusterName);

        // A failure stopping this server does not prevent the other cluster members from being
        // stopped.
        try {
                stop();
        } catch (Exception ex) {
                String msg = "Server '"+serverName+"' could not be stopped:  "+ex.getLocalizedMessage();
                logger.warning(msg);
        }

	// stop all other servers in cluster
	    if(isClustered()){
	    	stopClusteredServers();
	    }

        try{
                discover();
                logger.finer("All servers stopped'");
            } catch (Exception ex) {
                String msg = "Server '"+serverName+"' could not be stopped:  "+ex.getLocalizedMessage();
                logger.warning(msg);
                throw new Exception(msg);
        }

    }

    public void restart() throws Exception
    {
        logger.finer("Attmepting to restart server '"+serverName+"'");

        // Issue a 'stop'.
        try {
            stop();
        }
        catch (Exception ex) { }

        int tempState = getState();
        long timer = 4000L;
        int attempts = 0;
        // Waits up to 10 polls, 4 seconds apart, which is about 40 seconds, for STOPPED (3) before
        // giving up.
        while ( tempState != ManagedTarget.STATE_STOPPED && attempts < 10 )
        {
            try {
                // An interrupt is swallowed and the interrupt flag is not restored. Polling simply
                // continues.
                Thread.currentThread().sleep(timer);
            }
            catch (InterruptedException e) { }

            tempState = getState();
            ++attempts;
        }

        if (tempState == ManagedTarget.STATE_STOPPED) {
            start();
            logger.finer("Restarted server '"+serverName+"'");
        } else {
            String msg = "Couldn't restart server '"+serverName+"', server state is not 'STOPPED'.";
            logger.finer(msg);
            throw new Exception(msg);
        }
    }

    public void startWithWlst() throws Exception
    {
        // if the server is already running then we're done
        if (getState() == ManagedTarget.STATE_RUNNING) return;

        logger.finer("Attempting to start server '"+serverName+"' using WLST.");

        // create the command line for running WLST
        ArrayList cmds = parent.getParent().getWlstCmdStart();        // gives us the WLST command
        cmds.add( parent.getParent().wlstStart( serverName, "Server", parent.getWlstConnUrl() ) ); // append the command line args
        Map environ = null;
        String inputArg = null;

        logger.finest("About to run command: "+cmds.toString());

        E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
        String stdout = wlst.getStdout();
        String stderr = wlst.getStderr();
        int exitCode = wlst.getExitCode();

        // use a loose verification, ie contains "started successfully"
        if ( exitCode == 0 && stdout.indexOf("started successfully") != -1) {
            logger.finer("Successfully started server '"+serverName+"' using WLST.");
        } else {
            // If an exception was thrown, output stdout and stderr as FINEST.
            logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
            logger.finest("Failure Stderr: "+stderr);
            String msg = "WLST FAILED: Could not start server '"+serverName+"' using WLST.";

            throw new Exception(msg);
        }
    }


    public void startApplication(String appName) throws Exception
    {
	// The state is refreshed first because the branches below read the cached field.
	getState();	
        if(state != ManagedTarget.STATE_RUNNING && state != ManagedTarget.STATE_STARTING){
		// When the server is not running, starting it is taken to start the application as well.
		// No WLST start of the application is issued on this path.
		start();
	
            	if(isClustered())
            	{
                	startClusteredServers();
            	}

	}else if(state == ManagedTarget.STATE_RUNNING) {
	    ArrayList cmds = parent.getParent().getWlstCmdStart();        // gives us the WLST command
	    cmds.add( parent.getParent().wlstStartApplication( parent.getWlstConnUrl(), appName, getTarget()) ); // append the command line args
	    Map environ = null;
	    String inputArg = null;

	    logger.finest("About to run command: "+cmds.toString());

	    // Max wait time = 120 seconds (120000 milliseconds).
	    long    defaultMaxWaitTime = 120000L;
	    E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg, defaultMaxWaitTime);
	    String stdout = wlst.getStdout();
	    String stderr = wlst.getStderr();
	    int exitCode = wlst.getExitCode();
	    
	    if ( exitCode == 0 ) {
		logger.finer("Successfully executed the starting of application '"+appName+"' Return code "+wlst.getExitCode()+"'");
	    } else {
		logger.finer("WLST: Start of application '"+appName+"'");
		logger.finest("Stdout: "+stdout);
		logger.finest("Stderr: "+stderr);

		String msg = "Error starting application'"+appName+"' - See log for details.";
		throw new Exception(msg);
	    }
	}else{

		String msg="Container '"+serverName+"' for application '"+appName+"' is STARTING.  Please check application state after container is running.";
		logger.finer(msg);
	 }
    }


    public void stopApplication(String appName)
    {
        ArrayList cmds = parent.getParent().getWlstCmdStart();        // gives us the WLST command
        cmds.add( parent.getParent().wlstStopApplication( parent.getWlstConnUrl(), appName, getTarget()) ); // append the command line args
        Map environ = null;
        String inputArg = null;

        logger.finest("About to run command: "+cmds.toString());

        E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
        String stdout = wlst.getStdout();
        String stderr = wlst.getStderr();
        int exitCode = wlst.getExitCode();
       
        // A non-zero exit code is only logged. Callers such as restartApplication go on to start
        // the application regardless.
        if ( exitCode == 0 ) {
        	logger.finer("Successfully executed the stop of application '"+appName+"' Return code "+wlst.getExitCode()+"'");
        } 
        
        logger.finer("WLST: Stop of application '"+appName+"'");
        logger.finest("Stdout: "+stdout);
        logger.finest("Stderr: "+stderr);
    }


    /*
     * Restart the application (stop/start).
     */

    public void restartApplication(String appName) throws Exception {

        stopApplication(appName);
        startApplication(appName);
    }

    /**
     * Takes the auth provider and anything else needed to setup the JAAS authentication.
     * @param componentLocation The File to the e1 owl unix component from the scf.
     */
    protected void configureJAASAuthenticator( File componentLocation )
    throws SCFException
    {

        logger.finest( "Configuring JAAS authentication at '"+componentLocation+"'" );

            // Authentication info is read from the SCF manifest file.

            String manifestPath = componentLocation.getAbsolutePath() + File.separatorChar + "scf-manifest.xml";

            String securityProvider = (String)E1AgentUtils.extractXMLValue(manifestPath, "/scf-manifest/SBFAppServer/JAASConfig/wls/@WLSLoginModule", "java.lang.String", null);
            String SBFBeaLoc = (String)E1AgentUtils.extractXMLValue(manifestPath, "/scf-manifest/SBFAppServer/JAASConfig/wls/@location", "java.lang.String", null);
            String SBFBeaLib = parent.getParent().getWlServerDir() + File.separator + SBFBeaLoc;
            // The provider name is the jar name without ".jar". For example, "Foo.jar" gives
            // provider "Foo" and type "security.Foo". The manifest value has to contain ".jar",
            // otherwise substring throws.
            String SBFBeaName = securityProvider.substring(0, securityProvider.indexOf(".jar"));
            String SBFBeaType = "security."+SBFBeaName;

            File bssvLoginModulePath = new File( componentLocation, securityProvider );

            ObjectName realm = null;
            String securityConfigName = "com.bea:Name="+parent.getDomainName()+",Type=SecurityConfiguration";
            try {
                parent.checkIfAdminServerRunning();
                ObjectName secObjName = ObjectName.getInstance(securityConfigName);
                // The default realm is looked up on the edit server. That is why
                // checkIfAdminServerRunning is called first.
                realm = (ObjectName)parent.invoke(secObjName, "findDefaultRealm", null, null, OWLDomain.EDIT_SERVER);

                Object[] params = { SBFBeaName };
                String[] signature = { "java.lang.String" };

                ObjectName obn = (ObjectName)parent.invoke(realm, "lookupAuthenticationProvider", params, signature, OWLDomain.EDIT_SERVER);
                if ( obn != null )
                    logger.finer( "E1 authentication provider '"+SBFBeaName+"' already exists." );
                else
                {

                    try {

                        // For a new provider: copy the jar file into the server directory, restart the admin server,
                        // then create the provider (uses the MBeanServer).
                        // After that, restart the admin server again to make the provider take hold.

                        E1AgentUtils.copyFile(bssvLoginModulePath, new File(SBFBeaLib));

                        // A new provider needs the jar in the WebLogic directory and an admin
                        // restart both before it is created and after. Without the second restart
                        // the provider is not active.
                        parent.stopAdminServer();
                        parent.startAdminServer();
                        int pauseTimeout = 120;
                        // Polls every 10 seconds for up to 12 iterations, which is 120 seconds. It
                        // sleeps only while the admin server is not yet reported running, so the
                        // loop ends early in effect.
                        for (int i=0; i<pauseTimeout/10; i++)
                        {
                            if ( parent.adminServerRunning != true )
                            {
                                parent.checkIfAdminServerRunning();
                                Thread.currentThread().sleep( 10000L );    // wait 10 seconds, stop after 2 minutes
                            }
                        }
                        if ( parent.adminServerRunning != true )
                            throw new Exception( "Could not connect to the admin server within the timeout of "+pauseTimeout+" seconds.  Check the admin server log for possible problems." );

                        parent.createAuthenticationProvider(realm, SBFBeaName, SBFBeaType);

                        parent.stopAdminServer();
                        parent.startAdminServer();
                        for (int i=0; i<pauseTimeout/10; i++)
                        {
                            if ( parent.adminServerRunning != true )
                            {
                                parent.checkIfAdminServerRunning();
                                Thread.currentThread().sleep( 10000L );    // wait 10 seconds, stop after 2 minutes
                            }
                        }
                        if ( parent.adminServerRunning != true )
                            throw new Exception( "Could not connect to the admin server within the timeout of "+pauseTimeout+" seconds.  Check the admin server log for possible problems." );
                    } catch (Exception ex) {
                        logger.warning("Error creating authentication provider: "+ex.getMessage());
                        // Error code 80008 is used both for creation failures and for lookup
                        // failures. The outer catch wraps this SCFException again.
                        throw new SCFException( 80008L, ex.getMessage() );
                    }
                } // end else
            } catch (Exception e) {
                String msg = "Error during lookup of E1 authentication provider: "+e.getMessage();
                logger.warning(msg);
                throw new SCFException( 80008L, msg );
            }
    }


    /**
     * Configure the SBF class loader by adding the conversion jar and the SBF jars to the server class path.
     */
    private void configureSBFClassPath(File componentLocation, String ear, String appName, File conversionJar) throws SCFException
    {
        logger.finest( "Configuring classpath for '" + componentLocation + "'" );
        try {
            // Get the individual jars that make up the runtime so we can add them to the classpath
            String manifestPath = componentLocation.getAbsolutePath() + File.separatorChar + "scf-manifest.xml";
            // The manifest attribute holds a comma-separated jar list. Whitespace around each name
            // is trimmed below.
            String SBFBeaJars = (String)E1AgentUtils.extractXMLValue(manifestPath, "/scf-manifest/SBFAppServer/JAASConfig/wls/SBFJARS/@name", "java.lang.String", null);
	    ArrayList jars = new ArrayList();
	    
	    StringTokenizer stk = new StringTokenizer(SBFBeaJars, ",");
	    
	    while(stk.hasMoreTokens())
		{		
	    		jars.add(stk.nextToken().trim());
		}

	    // The conversion jar is added to the classpath only if it exists in the temporary EAR
	    // directory. stageDeployment copies it to WEB-INF/lib under the same condition.
	    if(conversionJar.exists())
		{
	    		jars.add(conversionJar.getName());
		}

	    // Determine the web-uri for the cep wars.  This can be done by looking at the application.xml included in the EAR.
	    String cepWebModuleName = E1AgentUtils.getApplXmlElementValue(ear, "web-uri");
		
	    // Example: a staging dir "/stg" with app "App" and web-uri "web.war" gives
	    // /stg/App/app/web.war/WEB-INF/lib. This layout has to match what stageDeployment
	    // extracts, where each WAR becomes a directory named after the WAR file.
	    String wlsWebInfLib = getDeployedLocation(appName)+File.separatorChar+"app"+File.separatorChar+cepWebModuleName+File.separatorChar+"WEB-INF"+File.separatorChar+"lib";
	    String wlsWebInfClasses = getDeployedLocation(appName)+File.separatorChar+"app"+File.separatorChar+cepWebModuleName+File.separatorChar+"WEB-INF"+File.separatorChar+"classes";


		ObjectName serverObj = null;
               // Modify server classpath to include the SBF jars and the WEB-INF classes directory.
               serverObj = new ObjectName("com.bea:Name="+serverName+",Type=ServerStart,Server="+serverName);

               String SBFBeaJarsDir = parent.getParent().getOwlWeblogicJar();
               // The existing ServerStart classpath, such as installed JDBC driver jars, is kept, as in
               // installJDBCDriver; the WebLogic jar is added only when it is not there yet.
               String classpath = (String)parent.getAttribute(serverObj, "ClassPath", OWLDomain.EDIT_SERVER);
               if (classpath != null && classpath.trim().length() > 0)
                   SBFBeaJarsDir = (classpath.indexOf(SBFBeaJarsDir) == -1) ? classpath.trim() + File.pathSeparatorChar + SBFBeaJarsDir : classpath.trim();

		// Each SBF jar is resolved under the deployed web module's WEB-INF/lib. The
		// WEB-INF/classes directory is then appended once, after all the jars.
		for(int i=0;i<jars.size();i++){
			//Check if SBF server jar is not in weblogic class path.  In case it is there already do not add them.
		  	if(SBFBeaJarsDir.indexOf(jars.toArray()[i].toString())==-1){
                        	SBFBeaJarsDir += File.pathSeparatorChar + wlsWebInfLib + File.separatorChar + jars.toArray()[i].toString();
		  	}
		}

               if (SBFBeaJarsDir.indexOf(wlsWebInfClasses) == -1)
                   SBFBeaJarsDir += File.pathSeparatorChar + wlsWebInfClasses;

	       parent.editAttribute(serverObj, new Attribute("ClassPath", SBFBeaJarsDir));

           } catch (Exception e)
           {
               logger.finer("Failure occurred: "+e.getMessage());
               throw new SCFException(e.getMessage());
           }
        // Print final log message.
        logger.info("Successfully configured classpath for server '"+getDescription()+"'.");
    }


    /**
     * Hook for SBF server security configuration; currently does nothing.
     */
    private void configureSBFSecurity() {

    }

    /**
     * Stage the weblogic server deployment directory.
     */
    private void stageDeployment(String ear, String appName) throws SCFException
    {

       // At the start of deployment, get the staging directory set up.  This allows the user to
       // "Undeploy" the app to get rid of all the artifacts.
       //
       // Use the parent of the "ear" argument to build up the default staging directory, something like:
       // //my/path/to/files/owl_deployment/MassPayrollSubmitPROD.ear/app
       File earFile  = new File(ear);
       // Example: ear "/a/b/X.ear" gives "/a/b/owl_deployment/X.ear/app". This same path is later
       // passed to the WLST deploy command as the application source.
       appStgPath = earFile.getParent()+File.separatorChar+"owl_deployment"+File.separatorChar+earFile.getName()+File.separatorChar+"app";

       File appStgFile = new File(appStgPath);
       if (!appStgFile.exists()) appStgFile.mkdirs();
       
       try {           
           // Copy the contents of the extracted EAR directory into the staging directory

           File tmpE1Dir = new File(ear+".tmp");

	   File earMetaINF = new File(tmpE1Dir.getAbsolutePath()+File.separatorChar+"META-INF");
	   E1AgentUtils.copyDirectory(earMetaINF, appStgFile);

	   File rte = new File(tmpE1Dir.getAbsolutePath()+File.separatorChar+"rte");

	   if(rte.exists()){
	   	E1AgentUtils.copyDirectory(rte, appStgFile);
 	   }
		
	   File scf = new File(tmpE1Dir.getAbsolutePath()+File.separatorChar+"scf");

	   if(scf.exists()){
	   	E1AgentUtils.copyDirectory(scf, appStgFile);
 	   }

	   // A failure to set up the authenticator is logged and deployment continues without it. The
	   // log text says every managed server must be stopped for setup to succeed.
	   if ("sbfserver".equals(getApplicationType()) ) {
               File componentLocation = tmpE1Dir.getParentFile();
	       try {
        	      this.configureJAASAuthenticator( componentLocation );
	       } catch (Exception e)
		{
		      logger.info("E1 BSSV custom authentication provider could not be set up.  This is likely due to one or more WebLogic managed servers that were running.  In order for Server Manager to configure the E1 BSSV authentication provider automatically, all WebLogic managed servers must be stopped.");
		}
           }

	   FilenameFilter filefilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".jar");
                    		}
		};

               File[] allJars = tmpE1Dir.listFiles(filefilter);

	   if(allJars!=null && allJars.length>0){
		for(int i=0;i<allJars.length;i++){
		       	// Copy the jar to where we will be staging the deployment.
                       E1AgentUtils.copyFile(allJars[i], appStgFile);
		}

	   }

	   filefilter = new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".txt");
                                }
                };

		File[] allTxts = tmpE1Dir.listFiles(filefilter);	

		if (allTxts != null && allTxts.length >0) {
		     for(int i=0;i<allTxts.length;i++){
			// Copy the txt to where we will be staging  the deployment.
	            E1AgentUtils.copyFile(allTxts[i], appStgFile);
		     }
		}
		
           
	   filefilter = new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".war");
                                }
                };

		// Extract WAR files.
		File[] allWars = tmpE1Dir.listFiles(filefilter);
		File temp = null;
	 	// When several WARs exist, temp ends up pointing at the last one extracted. The SBF
	 	// conversion jar is copied into that module only.
	 	for(int i=0;i<allWars.length;i++){
		    String dbgWarMsg = "Extracting the WAR file '"+allWars[i].getAbsolutePath()+"'.";
		    logger.log(Level.FINE, dbgWarMsg);
		
		    temp = new File(appStgPath+File.separatorChar+allWars[i].getName());

		    if(!temp.exists()) temp.mkdirs();
		
		    // Extract the jar
		    E1AgentUtils.extractJarFile(allWars[i].getAbsolutePath(),temp.getAbsolutePath(),true);
		}

	  // set deployedAppDir
          setDeployedLocation( getOwlStgDir() );
	    
          // Some preliminary work for the SBF
	  if ("sbfserver".equals(getApplicationType()) ) {

	      File conversionJar = new File(tmpE1Dir,"APP-INF"+File.separatorChar+"lib"+File.separatorChar+"oc4jwsbackward.jar");

	      if(conversionJar.exists()){
		E1AgentUtils.copyFile(conversionJar, new File(temp,"WEB-INF"+File.separatorChar+"lib"));
	      }else{
		logger.finest("Conversion JAR '"+conversionJar.getAbsolutePath()+"' does not exist.");		
	      }

              this.configureSBFClassPath(tmpE1Dir.getParentFile(), ear, appName, conversionJar);
           }
        }
        catch (IOException ex)
        {
           String exMsg = "Couldn't process ear file '"+ear+"' to '"+appStgPath+"' Error: "+ex.getLocalizedMessage();
           logger.finer( exMsg );
           throw new SCFException(50004L, exMsg);
        }
    }

    /*
     * The method stages the EAR artifact (SBF,CEP) and deploys it to the target
     * appserver (server or cluster) using WLST.
     */
    public String deployEAR(String ear, String appName, Map deployProps)
    		throws SCFException
    {
        logger.finer("Beginning the deployEAR for application '"+appName+"' using file '"+ear+"'");

       	try {
        // At the start of deployment, get the staging directory set up.  This allows the user to
        // "Undeploy" the app to get rid of all the artifacts.
        stageDeployment(ear, appName);

        // Invoke the WLST deploy.
        ArrayList cmds = parent.getParent().getWlstCmdStart();        // gives us the WLST command
        cmds.add( parent.getParent().wlstDeployApp(parent.getWlstConnUrl(), appName, appStgPath, getTarget()) ); // append the command line args
        Map environ = null;
        String inputArg = null;

        logger.finest("About to run command: "+cmds.toString());

        final E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
        String stdout = wlst.getStdout();
        String stderr = wlst.getStderr();
        int exitCode = wlst.getExitCode();

        if ( exitCode == 0 ) {
        	logger.finer("Successfully executed the deploy command of application '"+appName+"' Return code "+wlst.getExitCode()+"'");
	        // The deployment only counts as successful if stdout reports a completed status.
	        if ( stdout.indexOf("Completed the deployment of Application with status completed") != -1 ) 
		{

                       	if ("sbfserver".equals(getApplicationType()) )
                        {
                       	       configureSBFSecurity();
                        }

			logger.info("Deployment succeeded for application '"+appName+"', to server '"+serverName+"'");
                     	// Clears the dirty flag on the attached application only after a confirmed
                     	// deployment.
                     	if ( application != null ) application.setConfigDirty( false );
                     	return "Success";
	        }
	    } 

        // If an exception was thrown, output stdout and stderr as FINEST.
        logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
        logger.finest("Failure Stderr: "+stderr);
        String msg = "WLST FAILED: Deployment to server '"+serverName+"' of application '"+appName+"' using ear file '"+ear+"'.";
        // Thrown inside the try, so it is wrapped by the catch below as SCFException 50004.
        throw new Exception( msg);

        } catch (Exception e) {
        	String exMsg = "Deployment error thrown.  Exception: "+e.getLocalizedMessage();
        	logger.finer( exMsg );
        	throw new SCFException(50004L, exMsg );
        }
    }

    /*
     * Method to perform "fast" deployments.
     * Runs the deployer "redeploy" command.  This saves the trouble of stopping the
     * container and bringing it back up.  However, since OWL servers can be
     * clustered, any stopped server in the cluster is started first.
     */
	public boolean updateApplicationFiles( String appName, String componentName, String fileLoc, String updateStatusLoc )
	throws Exception
	{
		// Determine if any of the servers are down in the cluster.  If so, start them all, so that
		// all nodes get the updated files.
		boolean startedAServer = false;

		// All stopped cluster members are started first, so the redeploy reaches every node.
		// Otherwise WebLogic defers the update.
		if (isClustered()) {

			Iterator otherServerNames = getOtherServersInCluster().iterator();
			String otherServerName = null;
			int otherServerTempState = 0;
			logger.finest( "Checking status of cluster '" + clusterName + "'" );

			while (otherServerNames != null && otherServerNames.hasNext()) {

				otherServerName = (String) otherServerNames.next();
				otherServerTempState = ((OWLJ2EEServer)parent.getOwlActualJ2EEServers().get(otherServerName)).getState();

				// If the server is not running, start it.
				if (ManagedTarget.STATE_RUNNING != otherServerTempState) {
					((OWLJ2EEServer)parent.getOwlActualJ2EEServers().get(otherServerName)).start();
					startedAServer = true;
					logger.finest( "Attempting to start server '" + otherServerName + "' for updating purposes." );
				}
			}
			
		}
		// Server it self is down, so start it.
		if (state != ManagedTarget.STATE_RUNNING) {

                	this.start();
	                startedAServer = true;
			logger.finest( "Attempting to start server '" + serverName + "' for updating purposes." );
		}
		// Have to wait until the server is finished starting up.
		if ( startedAServer )
		{
			logger.finest("Pausing to allow servers to start before issuing an update to static files.");

			// Give it a limited period of time to start; the redeploy is attempted afterwards anyway.
			int pauseTimeout = 180;
			int t = 0;
			// Waits for up to 18 intervals of 10 seconds (180 seconds) for this server to report
			// running. Other members are not checked, and the redeploy proceeds even after a
			// timeout.
			for (t=0; t<pauseTimeout/10; t++)
			{
				Thread.currentThread().sleep( 10000L );    // wait 10 seconds, stop after "pauseTimeout" seconds
				if ( this.getState() == ManagedTarget.STATE_RUNNING )
					break;
			}
		}

		try {

		        ArrayList cmds = parent.getParent().getDeployerCmdStart();        // gives us the deployer command
		        cmds = parent.getParent().updateCmdLineParms(cmds, appName, parent.getWlstConnUrl(), fileLoc);
		        Map environ = null;
	        	String inputArg = null;

		        logger.finest("About to run command: "+cmds.toString());

		        final E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
		        String stdout = wlst.getStdout();
		        String stderr = wlst.getStderr();
		        int exitCode = wlst.getExitCode();

		        if ( exitCode == 0 ) {
		        	logger.finer("Successfully executed the redeploy command of application '"+appName+"' Return code "+wlst.getExitCode()+"'");
			        // stdout reports "redeploy completed on" when successful, and "redeploy deferred on"
			        // when the update could not be applied to all targets.

	                       	if (stdout.indexOf("Target state: redeploy completed on") != -1) {
					logger.info("Update succeeded for application '"+appName+"', from location '"+fileLoc+"'");
					return true;
				} else if (stdout.indexOf("Target state: redeploy deferred on") != -1) {
					logger.info("Update deferred for application '"+ appName +"', from location '" + fileLoc + "'");
					logger.finer("Update deferred.  Most likey because one or more of the managed servers in cluster is not running."
								+ "  Make sure all servers are running and execute the synch configuration again.");
					logger.finest("Failure Stdout: "+ stdout +" Exitcode: " + wlst.getExitCode());
					logger.finest("Failure Stderr: " + stderr);
					throw new Exception("Update deferred.  Most likey because one or more of the managed servers in cluster is not running."
							    	+ "  Make sure all servers are running and execute the synch configuration again.");
				}
			}
	
		        // If an exception was thrown, output stdout and stderr as FINEST.
		        logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
		        logger.finest("Failure Stderr: "+stderr);
		        String msg = "UPDATE FAILED: Redeploy of application '"+appName+"' using location '"+fileLoc+"'.";
		        throw new Exception(msg);

        	} catch (Exception e) {
		        String exMsg = "Update application files.  Exception: "+e.getLocalizedMessage();
		        logger.finer( exMsg );
		        throw new SCFException(50005L, exMsg );
		}
	}


        /**
	* The method stages the EAR artifact (SBF,CEP) and redeploys it
	* to the target appserver using WLST.
	*/
	public String redeployEAR(String ear, String appName, Map deployProps)
	    		throws Exception
	{
	        logger.finer("Beginning the redeployEAR for application '"+appName+"' using file '"+ear+"'");

	       	try {
	        // At the start of deployment, get the staging directory set up.  This allows the user to
	        // "Undeploy" the app to get rid of all the artifacts.
	        stageDeployment(ear, appName);

	        // Invoke the WLST redeploy.
	        ArrayList cmds = parent.getParent().getWlstCmdStart();        // gives us the WLST command
	        // Unlike deployEAR, the redeploy command is given no target or staging path. Staging
	        // still runs first, so the files are refreshed in appStgPath.
	        cmds.add( parent.getParent().wlstRedeployApp(parent.getWlstConnUrl(), appName) ); // append the command line args
	        Map environ = null;
	        String inputArg = null;

	        logger.finest("About to run command: "+cmds.toString());

	        final E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
	        String stdout = wlst.getStdout();
	        String stderr = wlst.getStderr();
	        int exitCode = wlst.getExitCode();

	        if ( exitCode == 0 ) {
	        	logger.finer("Successfully executed the redeploy command of application '"+appName+"' Return code "+wlst.getExitCode()+"'");
		        // The redeployment only counts as successful if stdout reports a completed status.
		        if ( stdout.indexOf("Completed the redeployment of Application with status completed") != -1 ) 
			{
	                       	if ("sbfserver".equals(getApplicationType()) )
	                        {
	                       	       configureSBFSecurity();
	                        }

				logger.info("Redeployment succeeded for application '"+appName+"', to server '"+serverName+"'");
	                     	if ( application != null ) application.setConfigDirty( false );
	                     	return "Success";
		        }

		    }

	        // If an exception was thrown, output stdout and stderr as FINEST.
	        logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
	        logger.finest("Failure Stderr: "+stderr);
	        String msg = "WLST FAILED: Deployment to server '"+serverName+"' of application '"+appName+"' using ear file '"+ear+"'.";
	        throw new Exception( msg);

	        } catch (Exception e) {
	        	String exMsg = "Deployment error thrown.  Exception: "+e.getLocalizedMessage();
	        	logger.finer( exMsg );
	        	throw new SCFException(50004L, exMsg );
	        }
	}


    public void unconfigureHttpPort( String appName, int port, String scpRoot)
   {
       // nothing to do here for the moment
   }

    public boolean undeployApplication(String appName)
	{
		logger.fine( "Beginning to undeploy application '" + appName + "'" );
		int appState = getApplicationState( appName );
	
		// Stop the application first if it is running or starting.
		if ( appState == ManagedTarget.STATE_RUNNING || appState == ManagedTarget.STATE_STARTING ) {
			this.stopApplication( appName );
		}

		// Every failure below is only logged. The method always returns true and always detaches
		// the application.
		try {
	
		// If there is no AppDeployment object for the application, there is nothing to undeploy.
		try {
			ObjectName appDeploymentToCheckName= new ObjectName("com.bea:Name="+appName+",Type=AppDeployment");
			Set appDeploymentSet = parent.queryNames( appDeploymentToCheckName, null, OWLDomain.EDIT_SERVER);

			// No AppDeployment MBean means nothing to undeploy, so the application link is cleared
			// and success is returned early.
			if ( appDeploymentSet.isEmpty() ) {
				logger.finer("Executed a query to find the AppDeployment object and did not find anything.  Undeploy does not need to happen for application '"+appName+"'");
				application = null;
				return true;
			}
		} catch (Exception ex) {
			logger.warning("Problem when trying to make sure the deployment was deleted.  Not a critical error, just a warning.");
		}

		// Execute the WLST undeploy command.
		ArrayList cmds = parent.getParent().getWlstCmdStart();        // gives us the WLST command
		cmds.add( parent.getParent().wlstUndeployApp(parent.getWlstConnUrl(), appName, getTarget()) ); // append the command line args
		Map environ = null;
		String inputArg = null;

        logger.finest("About to run command: "+cmds.toString());

		E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
		String stdout = wlst.getStdout();
		String stderr = wlst.getStderr();
		int exitCode = wlst.getExitCode();

			if ( exitCode == 0 ) {
				logger.finer("Successfully executed the undeployment of application '"+serverName+"' Return code "+wlst.getExitCode()+"'");
			}

			logger.finer("WLST: Undeployment to server '"+serverName+"' of application '"+appName+"'");
			logger.finest("Stdout: "+stdout);
			logger.finest("Stderr: "+stderr);

			// Check again whether the AppDeployment object is gone.
			try {
				ObjectName tryAgain = new ObjectName("com.bea:Name="+appName+",Type=AppDeployment");
				Set foundAppSet = parent.queryNames( tryAgain, null, OWLDomain.EDIT_SERVER);

				if ( foundAppSet.isEmpty() ) {
					logger.finer("Executed a query to find the AppDeployment object and did not find anything.  This shows successful undeploy.");
				}
			} catch (Exception ex) {
				logger.warning("Problem when trying to make sure the deployment was deleted.  Not a critical error, just a warning.");
			}

			// The deployed directory is removed whatever WLST reported.
			try {
				String appDirName = getDeployedLocation(appName);
				logger.finer("Attempting to delete the folder. '"+appDirName+"'");
				E1AgentUtils.recursiveDelete(new File(appDirName));
			} catch (Exception ex) {
				logger.finer("Tried to cleanup the weblogic directory, Exception: "+ex.getLocalizedMessage());
			}
		} catch ( Exception ex ) {
			logger.finer("Problem while undeploying the application '"+appName+"'.  Exception: '"+ex.getLocalizedMessage() );
		}

		logger.info("Successfully completed the undeploy of application '"+appName+"'");
		application = null;
		return true;
	}


    /**
     * installJDBCDriver - Installs the appropriate JDBC driver to the indicated target server.
     *
     * The SCP operation "installJDBCDrivers" calls a hook implementation on the managed
     * Oracle WebLogic J2EE server object and passes it an HTTP url to download the driver(s)
     * from, and the driver "type" (Sybase, Oracle, etc).  This code determines where the
     * drivers should be copied to, and then invokes the component collection to retrieve
     * them and copy them to the appropriate locations.  After this, the code edits
     * the server start classpath to add the drivers.
     *
     * @param driverUrl http url to download driver from
     * @param driverType Type of jdbc driver being installed ("oracle", etc...)
     *
     * @return void
     * @throws Exception just pipe the exception generated if the operation fails.
     */
    public void installJDBCDriver(String driverUrl, String driverType) throws Exception
    {
        // Oracle JDBC drivers are internal to Oracle WebLogic Server, so no action
        // need be taken to install them.
        if ( driverType.startsWith("oracle") )
        {
            logger.fine("Oracle JDBC drivers are internal to Oracle WebLogic Server.  No action taken.");
            return;
        }

        // Get the configuration directory, and the repository directory.
        String configDir = parent.getParent().getConfigDir();
        String owlJdbcLibDirStr = configDir+File.separatorChar+ "jdbc" + File.separatorChar + parent.getDomainName() + File.separatorChar + serverName;

        File owlJdbcLibDir = new File(owlJdbcLibDirStr);
        if ( !owlJdbcLibDir.exists() )
        {
            if (!owlJdbcLibDir.mkdirs())
            {
                String msg = "Unable to install the JDBC driver type '"+driverType+"';  the directory '"+owlJdbcLibDir.getAbsolutePath()+"' could not be accessed.";
                logger.warning(msg);
                throw new Exception(msg);
            }
        }

        String[] componentList = JDBCDriverComponent.getRequiredDriverFiles(driverType);
        if ( componentList == null || componentList.length == 0 )
        {
            String msg = "Unable to install the JDBC driver of type '"+driverType+"' to j2ee server '"+getDescription()+"';  the driver was not recognized.";
            logger.warning(msg);
            throw new Exception(msg);
        }
        else
        {
            if ( driverUrl == null || driverUrl.length() < 1)
            {
                String msg = "Unable to download the JDBC driver from url '"+driverUrl+"' to location '"+owlJdbcLibDirStr+"';  the URL does not specify an actual file to download.";
                logger.warning(msg);
                throw new Exception(msg);
            }

            ObjectName owlRTserverObjName = null;
            try {
                // Get the existing classpath from WebLogic.
                owlRTserverObjName = new ObjectName("com.bea:Name="+serverName+",Type=ServerStart,Server="+serverName);
                String classpath = (String)parent.getAttribute(owlRTserverObjName, "ClassPath", OWLDomain.EDIT_SERVER);
                // The classpath is normalized to a trimmed, possibly empty string, so the
                // separator logic below is correct.
                if (classpath != null && classpath.length() > 0) classpath = classpath.trim();
                if ( classpath == null ) classpath = "";
                String SBFBeaJarsDir = parent.getParent().getOwlWeblogicJar();
                // The WebLogic jar is added only once. A separator is added only when there is
                // already content, so the result never starts with a separator.
                if ( classpath.indexOf(SBFBeaJarsDir) == -1 ) {
                    if (classpath.length() > 0 ) classpath += File.pathSeparatorChar;
                    classpath += SBFBeaJarsDir;
                }

                for (int i=0; i<componentList.length; i++)
                {
                    // For each driver jar in the list of required JDBC files, do this:
                    // 1. download the jar to the config directory
                    // 2. modify WebLogic classpath and add the JAR path to the end
                    ComponentCollection.downloadFile(driverUrl+componentList[i], owlJdbcLibDirStr);
                    // Jars are appended without a duplicate check, so installing the same driver
                    // twice repeats its entries.
                    classpath += File.pathSeparatorChar+new File(owlJdbcLibDirStr, componentList[i]).getAbsolutePath();
                }

                parent.editAttribute(owlRTserverObjName, new Attribute("ClassPath", classpath));
            }
            catch (Exception e)
            {
                logger.finer("Failure occurred: "+e.getMessage());
                throw e;
            }
        }

        // Print final log message.
        logger.info("Successfully installed the JDBC driver '"+driverType+"' to server '"+getDescription()+"'.");
    }


    /**
     * uninstallJDBCDriver - Uninstalls the appropriate JDBC driver from the indicated target server.
     *
     * The SCP operation "uninstallJDBCDrivers" calls a hook implementation on the managed
     * Oracle WebLogic J2EE server object and passes it the driver "type" (Sybase, Oracle, etc).
     * This code deletes the driver libraries and removes them from the server start classpath.
     *
     * @param driverType Type of jdbc driver being uninstalled ("oracle", etc...)
     *
     * @return void
     * @throws Exception if the directory is not accessible or the driver is not known
     */
    public void uninstallJDBCDriver(String driverType) throws Exception
    {
        // Oracle JDBC drivers are internal to Oracle WebLogic Server, so no action
        // need be taken to uninstall them.
        if ( driverType.startsWith("oracle") )
        {
            logger.fine("Oracle JDBC drivers are internal to Oracle WebLogic Server.  No action taken.");
            return;
        }

        // Get the configuration directory, and the repository directory.
        String configDir = parent.getParent().getConfigDir();
        String owlJdbcLibDirStr = configDir+File.separatorChar+"jdbc" + File.separatorChar + parent.getDomainName() + File.separatorChar + serverName;

        File owlJdbcLibDir = new File(owlJdbcLibDirStr);
        if ( !owlJdbcLibDir.exists() || !owlJdbcLibDir.canRead() )
        {
            String msg = "Unable to uninstall the JDBC driver type '"+driverType+"';  the directory '"+owlJdbcLibDir.getAbsolutePath()+"' could not be accessed.";
            logger.warning(msg);
            throw new Exception(msg);
        }

        String[] componentList = JDBCDriverComponent.getRequiredDriverFiles(driverType);
        if ( componentList == null || componentList.length == 0 )
        {
            String msg = "Unable to uninstall the JDBC driver of type '"+driverType+"' from j2ee server '"+getDescription()+"';  the driver was not recognized.";
            logger.warning(msg);
            throw new Exception(msg);
        }

        ObjectName owlRTserverObjName = null;
        try {
            // Get the existing classpath from WebLogic.
            owlRTserverObjName = new ObjectName("com.bea:Name="+serverName+",Type=ServerStart,Server="+serverName);
            String classpath = (String)parent.getAttribute(owlRTserverObjName, "ClassPath", OWLDomain.EDIT_SERVER);
            // The WebLogic jar entry is removed even when other drivers still installed may rely
            // on it.
            classpath = E1AgentUtils.removePathEntry( classpath, parent.getParent().getOwlWeblogicJar() );

            for (int i=0; i<componentList.length; i++)
            {
                File jdbcToDelete = new File(owlJdbcLibDir, componentList[i]);
                if ( jdbcToDelete.exists() )
                {
                    // A file that is missing, or that cannot be deleted, keeps its classpath
                    // entry.
                    if (jdbcToDelete.delete())
                    {
                        logger.log(Level.FINE, "Removing the JDBC driver file '"+jdbcToDelete.getAbsolutePath()+"' : ");
                        classpath = E1AgentUtils.removePathEntry( classpath, jdbcToDelete.getAbsolutePath() );
                    }
                }
            }

            // If all went well, also alter the classpath.
            parent.editAttribute(owlRTserverObjName, new Attribute("ClassPath", classpath));
        }
        catch (Exception e)
        {
            logger.finer("Failure occurred: "+e.getMessage());
            throw e;
        }

        // Print final log message.
        logger.info("Successfully uninstalled the JDBC driver '"+driverType+"' from server '"+getDescription()+"'.");
    }


    /**
     * getInstalledJDBCDrivers - Used to determine if JDBC drivers have already been
     * installed to a given managed server.  Checks for the driver files on disk
     * instead of recording driver install state as an attribute of the managed OWL
     * server.
     */
    public String[] getInstalledJDBCDrivers()
    {
        File owlJdbcLibDir = new File(parent.getParent().getConfigDir()+File.separatorChar+"jdbc" + File.separatorChar + parent.getDomainName() + File.separatorChar + serverName);
        ArrayList currentDrivers = new ArrayList();

        // For each driver supported by the platform (aka JDBCDriverComponent.DRIVER_TYPES):
        String[] dList = JDBCDriverComponent.DRIVER_TYPES;
        for (int i=0; i<dList.length; i++)
        {
            // Oracle drivers are always considered installed.
            if ( dList[i].startsWith("oracle") )
            {
                currentDrivers.add(dList[i]);
            }

            // Get the full list of driver libraries that are needed
            String[] libsNeeded = JDBCDriverComponent.getRequiredDriverFiles(dList[i]);

            // If we have no required libraries for the driver, there is some inconsistency, so don't add this driver.
            if ( libsNeeded != null && libsNeeded.length != 0 )
            {
                // Start based on the assumption that the driver is installed.
                boolean isInstalled = true;

                // The driver counts as installed only if every required file exists under this
                // server's jdbc directory.
                for (int j=0; j<libsNeeded.length; j++)
                    isInstalled &= (new File(owlJdbcLibDir, libsNeeded[j])).exists();

                // If all the components of the driver are in place, then consider the driver installed.
                if ( isInstalled ) currentDrivers.add(dList[i]);
            }
        }

        return (String[])currentDrivers.toArray(new String[currentDrivers.size()]);
    }


    /**
     * configureHttpPort    Set the non-ssl listen port for this server.
     */
    public void configureHttpPort(String appName, int port, String scpRoot)
    throws Exception
    {
            logger.finer( "Setting http port for application '"+appName+"' (server '"+serverName+"')" );
            
            // The same number is written to the ListenPort attribute and cached as a string.
            Integer portNum = new Integer(port);
            
            // Look up the server ObjectName through the domain MBean.
            ObjectName domainMBeanName = new ObjectName("com.bea:Name="+parent.getDomainName()+",Type=Domain");
            ObjectName serverMBeanName = null;
            Object[] params = { serverName };
            String[] signature = { "java.lang.String" };
            serverMBeanName = (ObjectName)parent.invoke(domainMBeanName, "lookupServer", params, signature, OWLDomain.EDIT_SERVER);
            parent.editAttribute( serverMBeanName, new Attribute("ListenPort", portNum) );

            // Update the 'listenPort' value of this managed server now that we've reconfigured it.
            setListenPort( portNum.toString() );
    }


    /**
     * configureHttpsPort   Sets the ssl listen port for the server.
     *
     */
      public void configureHttpsPort(String appName, int port, String scpRoot) throws Exception {

      ObjectName serverMBeanName = null;

      serverMBeanName = new ObjectName("com.bea:Name="+serverName+",Type=SSL,Server="+serverName);

        // SSL is configured only once, when no SSL port is recorded yet ("0") and the application
        // asks for SSL. Otherwise the call does nothing.
        if ( sslListenPort.equalsIgnoreCase("0") && applicationUsesSsl() ) {
               logger.finer("Setting https port for application '"+appName+"' (server '"+serverName+"')");
                parent.editAttribute(serverMBeanName, new Attribute("ListenPort", new Integer(port)));
                parent.editAttribute(serverMBeanName, new Attribute("Enabled", true));
                // Update the 'sslListenPort' value of this managed server now that we've reconfigured it.
                this.setSslEnabled(true);    // go ahead an reflect this change on the internal values
                setSslListenPort( new Integer(port).toString() );

                // The listen port also follows the SSL port, as that is the port the application uses.
                setListenPort(new Integer(port).toString());
        }    // end if        (sslListenPort equals 0
    }

    ///// BEA SPECIFIC METHODS /////////////////////////////////////
    /////
    /////

/**
    * Gets an object's current JVM initialHeapSize. The method retrieves the
    * setting for the initial heap size from the 'Arguments' attribute of the
    * server start configuration.
    *
    * @return the initialHeapSize the user setting for the J2EE server.
    */
    public String getInitialHeapSize() {

        // Internal WLST tree for attribute 'Arguments' looks like "-Xms75m", so
        // we need to pull off the value after the "-Xms" keyword.
        ObjectName owlServerObjName = null;
        String intHeapSizeStr = null;
        try
        {
            owlServerObjName = new ObjectName("com.bea:Name="+serverName+",Type=ServerStart,Server="+serverName);
            intHeapSizeStr = (String)getAttribute(owlServerObjName, "Arguments");

            if (intHeapSizeStr != null && intHeapSizeStr.length() > 0) {
                // The trailing space guarantees indexOf(" ") finds a terminator when the option is
                // the last token. Without it, substring would receive startIndex-1 and throw.
                intHeapSizeStr += " ";
                int startIndex = intHeapSizeStr.indexOf("-Xms");
                if ( startIndex == -1 )
                    initialHeapSize = null;
                else
                    initialHeapSize = intHeapSizeStr.substring(startIndex+4, startIndex+intHeapSizeStr.substring(startIndex).indexOf(" "));
            }
        } 
        catch (Exception e)
        {
            logger.finer("Unable to determine initialHeapSize for '"+serverName+"': "+e.getMessage());
        }

        return initialHeapSize;
    }

    /**
    * Sets an object's current JVM initialHeapSize to the value provided by argument 'initialHeapSize'.
    *
    * @param initialHeapSize value of initialHeapSize for this server managed object.
    */
    public void setInitialHeapSize(String initialHeapSize) {


        logger.info("Setting Initial Heap size to '" + initialHeapSize + "'.");
        // The stored value keeps the "-Xms" prefix, while the getter returns only the size, for
        // example "75m".
        this.initialHeapSize = "-Xms"+initialHeapSize;
        configureJVMOption("-Xms", this.initialHeapSize);

    }

/**
    * Gets an object's current JVM maxHeapSize. The method retrieves the
    * setting for the max heap size from the 'Arguments' attribute of the
    * server start configuration.
    *
    * @return the maxHeapSize the user setting for the J2EE server.
    */
    public String getMaxHeapSize() {

        // Internal WLST tree for attribute 'Arguments' looks like "-Xmx64m", so
        // we need to pull off the value after the "-Xmx" keyword.
        ObjectName owlServerObjName = null;
        String mxHeapSizeStr = null;
        try
        {
            owlServerObjName = new ObjectName("com.bea:Name="+serverName+",Type=ServerStart,Server="+serverName);
            mxHeapSizeStr = (String)getAttribute(owlServerObjName, "Arguments");

            if (mxHeapSizeStr != null && mxHeapSizeStr.length() > 0) {
                // The trailing space guarantees a terminator when "-Xmx" is the last token, so the
                // end index is never startIndex-1.
                mxHeapSizeStr += " ";
                int startIndex = mxHeapSizeStr.indexOf("-Xmx");
                if ( startIndex == -1 )
                    maxHeapSize = null;
                else
                    maxHeapSize = mxHeapSizeStr.substring(startIndex+4, startIndex+mxHeapSizeStr.substring(startIndex).indexOf(" "));
            }
        } 
        catch (Exception e)
        {
            logger.finer("Unable to determine maxHeapSize for '"+serverName+"': "+e.getMessage());
        }
        return maxHeapSize;
    }

    /**
    * Sets an object's current JVM maxHeapSize to the value provided by argument 'maxHeapSize'.
    *
    * @param maxHeapSize value of maxheapsize for this server managed object.
    */
    public void setMaxHeapSize(String maxHeapSize) {

        logger.info("Setting Max Heap size to '" + maxHeapSize + "'.");

        // The stored value keeps the "-Xmx" prefix, while the getter returns only the size.
        this.maxHeapSize = "-Xmx" + maxHeapSize;
        configureJVMOption("-Xmx", this.maxHeapSize);
    }

    /**
     * Creates a a JMSServer that only services the server that hosts the application being created.
     */
    private void createJMSServer() throws Exception
    {
        // Determine if the JMSServer already exists.  If it does, return.
	if(jmsServerExists())
        {
            logger.finest("Found the JMSServer '" + jmsServerName + "', no need to create.");
            isJmsServerCreated = true;
            return;
        }

        logger.finer("Creating JMSServer" +
                      jmsServerName + " configured for server '" + serverName + "'" );

        ArrayList cmds = parent.getParent().getWlstCmdStart();        // gives us the WLST command
        cmds.add( parent.getParent().wlstCreateJMSServer( parent.getWlstConnUrl(), jmsServerName, getOwlServerObjName().getCanonicalName() ) ); // append the command line args
        Map environ = null;
        String inputArg = null;

        logger.finest("About to run command: "+cmds.toString());

        E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
        String stdout = wlst.getStdout();
        String stderr = wlst.getStderr();
        int exitCode = wlst.getExitCode();

        if ( exitCode == 0 ) {
                logger.finer("Successfully executed the create JMSServer command, creating '" + jmsServerName + "' Return code "+wlst.getExitCode()+"'");
                // Creation counts as successful only when stdout contains "Activation completed".
                // A zero exit code alone gives the failure path.
                if (stdout.indexOf("Activation completed") != -1) {
                        logger.finer("Creation succeeded for JMS Server '" +
                                        jmsServerName + "', to server '" + serverName + "'");
                        isJmsServerCreated = true;
                        return;
                 }
        }
        logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
        logger.finest("Failure Stderr: "+stderr);
        String msg = "WLST FAILED: Creation of JMS Server '"+jmsServerName+"' for server '"+serverName+"'.";
        throw new Exception( msg );
    }

    /**
     * Creates a jms module that only services the server that hosts the application being created.
     */
    private void createJMSModuleAndSubDeploy() throws Exception
    {
        // Determine if the JMS module already exists.  If it does, then we're done - return.
        if(jmsModuleExists())
        {
            logger.finest("Found the JMSModule '" + jmsModuleName + "', no need to create.");
            isJmsModuleCreated = true;
            return;
        }

        logger.finer("Creating JMSModule '" + jmsModuleName + "' configured for server '" + serverName + "'" );

        ArrayList cmds = parent.getParent().getWlstCmdStart();        // gives us the WLST command
        cmds.add( parent.getParent().wlstCreateJMSSystemResAndSubDeploy( parent.getWlstConnUrl(), 
					jmsModuleName,getOwlServerObjName().getCanonicalName(), 
					jmsSubDeployName, getOwlJMSSvrObjName().getCanonicalName() ) ); // append the command line args
        Map environ = null;
        String inputArg = null;

        logger.finest("About to run command: "+cmds.toString());

        E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
        String stdout = wlst.getStdout();
        String stderr = wlst.getStderr();
        int exitCode = wlst.getExitCode();

        if ( exitCode == 0 ) {
                logger.finer("Successfully executed the create JMSModule command, creating '" + jmsModuleName
                                + "' and SubDeployment '" + jmsSubDeployName + "' Return code "+wlst.getExitCode()+"'");
                if (stdout.indexOf("Activation completed") != -1) {
                        logger.finer("Creation succeeded for JMS Module '" +
                                        jmsModuleName + "', to server '" + serverName + "'");
                        isJmsModuleCreated = true;
                        return;
                 }
        }
        logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
        logger.finest("Failure Stderr: "+stderr);
        String msg = "WLST FAILED: Creation of JMS Module '"+jmsModuleName+"' for server '"+serverName+"'.";
        throw new Exception( msg );
    }


    /**
     * Creates a JMS entity
     */
    public void createJmsEntity(String entityType, String jmsResourceName, 
                                    String jndiName, String username, String password,
                                    String owlScope, String stgGroup, String ctgCode, String ctgDesc, String ctgLongDesc) throws Exception
    {

	try {
	        if(!jmsServerExists()){
	                // Create the JMS Server if it does not already exist.
	                createJMSServer();
	        }

                if(!jmsModuleExists()){
	                // Create the JMS Module if it does not already exist.
	                createJMSModuleAndSubDeploy();
                }

		// Remove any existing resource of the same name first.
		removeSpecificJmsEntity(jmsResourceName, entityType);

                ArrayList cmds = parent.getParent().getWlstCmdStart();  

	        logger.finer( "Creating JMS Entity '" + jmsResourceName + "' of type '"+entityType+"'" );

	        cmds.add( parent.getParent().wlstCreateJMSResource( parent.getWlstConnUrl(), 
					jmsModuleName, jmsSubDeployName, jmsResourceName, jndiName, entityType ) ); 
	        Map environ = null;
	        String inputArg = null;

        	logger.finest("About to run command: "+cmds.toString());

	        E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
	        String stdout = wlst.getStdout();
	        String stderr = wlst.getStderr();
	        int exitCode = wlst.getExitCode();

		if ( exitCode == 0 ) {
                	logger.finer("Successfully executed the create JMSResource command, creating '" + jmsResourceName
                                + "' type '" + entityType + "' Return code "+wlst.getExitCode()+"'");
                	if (stdout.indexOf("Activation completed") != -1) {
                        	logger.finer("Creation succeeded for JMS Resource '" + jmsResourceName + "', type '" + entityType + "'");
                        	return;
                 	}
        	}

       		logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
        	logger.finest("Failure Stderr: "+stderr);

		String msg = "WLST FAILED: Creation of JMS Resource '"+jmsResourceName+"', type '"+entityType+"'";
        	throw new Exception( msg );
       	
	}catch (Exception e) {
            logger.finer( "Failure occurred: "+e.getMessage() );
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Creates a JMS entity factory
     */
    public void createJmsEntityFactory( String jmsFactoryType, String jmsFactoryName, String jndiName, String username, String password)
				throws Exception
    {

	try{
        	// Remove the Factory if it exists already.
        	removeSpecificJmsEntity(jmsFactoryName, "connectionfactory");

    	    ArrayList cmds = parent.getParent().getWlstCmdStart();

	        logger.finer( "Creating JMS Entity Factory '" + jmsFactoryName + "' of type '" + jmsFactoryType + "'"
	                                + " with jndi '" + jndiName + "'" );

    		cmds.add( parent.getParent().wlstCreateConnFactory(parent.getWlstConnUrl(), 
					jmsModuleName, jmsSubDeployName, jmsFactoryName, jndiName ) ); // append the command line args
    		Map environ = null;
    		String inputArg = null;

    	    logger.finest("About to run command: "+cmds.toString());

    		E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
    		String stdout = wlst.getStdout();
    		String stderr = wlst.getStderr();
    		int exitCode = wlst.getExitCode();

    		if(exitCode==0){
    			if(stdout.indexOf("Activation completed")!=-1){

    				logger.finer("Creation succeeded for JMS Entity Factory '"+jmsFactoryName+"' of type '" + jmsFactoryType + "'"
    						+ " with jndi '"+jndiName + "'");
    				return;
    			}
    		}
    		// If an exception was thrown, output stdout and stderr as FINEST.
    		logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
    		logger.finest("Failure Stderr: "+stderr);

    		String msg = "WLST FAILED: Creation of JMS Entity Factory '"+jmsFactoryName+"'" +
                         " of type '" + jmsFactoryType + "'" +
                         " with jndi '" + jndiName + "'";

    		throw new Exception( msg );
     	}catch (Exception e) {
      	logger.finer( "Failure occurred: "+e.getMessage() );
        throw new Exception(e.getMessage());
     	}
    }


    /**
     * jmsModuleExists
     */
    private boolean jmsModuleExists()
    {
        ObjectName moduleObjName = null;
        Set jmsModuleObjNameSet = null;

        try
        {
            moduleObjName = new ObjectName( "com.bea:Name="+jmsModuleName+",Type=JMSSystemResource" );
            jmsModuleObjNameSet = parent.queryNames( moduleObjName, null, OWLDomain.EDIT_SERVER );
            if ( jmsModuleObjNameSet.isEmpty() )
            {
                isJmsModuleCreated = false;
            }
            else
            {
                logger.finest("Found JMSModule '"+jmsModuleName+"' for server " + serverName );
                isJmsModuleCreated = true;
            }
        }
        catch ( Exception ex )
        {
            logger.finer( "Failure occurred: "+ex.getMessage() );
            isJmsModuleCreated = false;
        }
        return isJmsModuleCreated;
    }

    /**
     * jmsServerExists
     */
    private boolean jmsServerExists()
    {
        ObjectName serverObjName = null;
        Set jmsServerObjNameSet = null;
        
	try
        {
            serverObjName = new ObjectName( "com.bea:Name="+jmsServerName+",Type=JMSServer" );
            jmsServerObjNameSet = parent.queryNames( serverObjName, null, OWLDomain.EDIT_SERVER );
            if ( jmsServerObjNameSet.isEmpty() )
            {
                isJmsServerCreated = false;
            }
            else
            {
                logger.finest("Found JMSServer '"+jmsServerName+"' for server " + serverName );
                isJmsServerCreated = true;
            }
        }
        catch ( Exception ex )
        {
            logger.warning( "Problem when trying to find JMSServer. Exception: "+ex.getMessage() );
            isJmsServerCreated = false;
        }

        return isJmsServerCreated;
    }

    /**
     * Deletes the JMSModule owned by this server.
     */
    private void deleteJMSModule() throws Exception
    {

	// Determine if the JMS module exists already.
        // If it does not exists, we're done - return.
	if(!jmsModuleExists())
	{
		logger.finest("Could not find JMSModule '" + jmsModuleName + "', no need to delete.");
		isJmsModuleCreated = false;
		return;
	}

        logger.finer("Deleting JMS Module '" + jmsModuleName + "'" );

    	ArrayList cmds = parent.getParent().getWlstCmdStart();        // gives us the WLST command
    	cmds.add( parent.getParent().wlstDeleteJMSModule(parent.getWlstConnUrl(), jmsModuleName) ); // append the command line args
    	Map environ = null;
    	String inputArg = null;

    	logger.finest("About to run command: "+cmds.toString());

    	E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
    	String stdout = wlst.getStdout();
    	String stderr = wlst.getStderr();
    	int exitCode = wlst.getExitCode();

    	if(exitCode==0){
    		logger.finer("Successfully executed the delete JMS Module '" + jmsModuleName + "' Return code "+wlst.getExitCode()+"'");
    		if (stdout.indexOf("Activation completed") != -1){
	
    			logger.finer("Deletion succeeded for JMS Module '"+jmsModuleName+"'");
			isJmsModuleCreated = false;
    			return;
    		}
    	}
    	// If an exception was thrown, output stdout and stderr as FINEST.
   	logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
   	logger.finest("Failure Stderr: "+stderr);
   	String msg = "WLST FAILED: Deletion of JMS Module '"+jmsModuleName+"'";
    	throw new Exception( msg );
    }

    /**
     * Deletes the JMSServer for this server.
     */
    private void deleteJMSServer() throws Exception
    {

	// Determine if the JMS server exists already.  
	if(!jmsServerExists() )
	{
		logger.finest("Could not find the JMSServer '" + jmsServerName + "', no need to delete.");
		isJmsServerCreated = false;
		return;
	}

        logger.finer( "Deleting JMS Server '" + jmsServerName + "'" );

    	ArrayList cmds = parent.getParent().getWlstCmdStart();        // gives us the WLST command
    	cmds.add( parent.getParent().wlstDeleteJMSServer(parent.getWlstConnUrl(), jmsServerName) ); // append the command line args
    	Map environ = null;
    	String inputArg = null;

    	logger.finest("About to run command: "+cmds.toString());

    	E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
    	String stdout = wlst.getStdout();
    	String stderr = wlst.getStderr();
    	int exitCode = wlst.getExitCode();

    	if(exitCode==0){
    		logger.finer("Successfully executed the delete JMS Server '" + jmsServerName + "' Return code "+wlst.getExitCode()+"'");
    		if (stdout.indexOf("Activation completed") != -1) {
	
    			logger.finer("Deletion succeeded for JMS Server '"+jmsServerName+"'");
    			isJmsServerCreated = false;
    			return;
	    	}
    	}
    	// If an exception was thrown, output stdout and stderr as FINEST.
    	logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
    	logger.finest("Failure Stderr: "+stderr);
    	String msg = "WLST FAILED: Deletion of JMS Server '"+jmsServerName+"'";
    	throw new Exception( msg );
    }

    public void removeSpecificJmsEntity(String jmsRsrcName, String jmsEntType)
    {

        // Log some information about what we're going to do.
        logger.finer( "Removing WebLogic JMS resource '"+jmsRsrcName+"' of type '"+jmsEntType+"'" );

	try{
			// set the WLST command
                	ArrayList cmds = parent.getParent().getWlstCmdStart();
        		cmds.add( parent.getParent().wlstDeleteJMSResource(parent.getWlstConnUrl(), jmsModuleName, jmsRsrcName, jmsEntType) );
        		Map environ = null;
        		String inputArg = null;

        		logger.finest("About to run command: "+cmds.toString());

        		E1AgentUtils.CommandLineReader wlst = E1AgentUtils.CommandLineReader.getWlstInstance((String[])cmds.toArray(new String[cmds.size()]), environ, inputArg);
        		String stdout = wlst.getStdout();
        		String stderr = wlst.getStderr();
        		int exitCode = wlst.getExitCode();

        		if(exitCode==0){
        			if(stdout.indexOf("Activation completed")!=-1){
        				logger.finer("Deleted JMS Resource '"+jmsRsrcName+"', type '"+jmsEntType+"'" );
        				return;
        			}
        		}

        		// If an exception was thrown, output stdout and stderr as FINEST.
        		logger.finest("Failure Stdout: "+stdout+" Exitcode: "+wlst.getExitCode());
        		logger.finest("Failure Stderr: "+stderr);

	  } catch (Exception e) {
      		logger.finer( "Failure occured: "+e.getMessage() );
	  }
    }
   
    public void removeJmsEntity(String jmsRsrcName) throws Exception
    {
	// Determine if the JMS module was created already.
	// If it was, delete the JMS module.
        if (isJmsModuleCreated)
	{
            deleteJMSModule();
	}else{
        		logger.finest("JMS Module is already removed.  Entity '" +  jmsRsrcName +"' does not exist.");
	}

	// Once the JMS module is gone, delete the JMS Server if it was created.
        if (!isJmsModuleCreated && isJmsServerCreated)
	{
	    	deleteJMSServer();
        }else{ 
			logger.finest("JMS Server is already removed.  No need to call deleteJMSServer()");
	}
    }

    public void removeJmsEntityFactory(String jmsRsrcName)
    {
    }

    public void createListenerPort(String rpEndPnt, String port, String username)
    {
    }

    public void removeListenerPort(String rpEndPnt, String username)
    {
    }

    public void createSIBus(String siBusName, String[] targets, String username)
    {
    }


    public void removeSiBus(String siBusName, String username)
    {
    }


   /**
     * retrieveRMIPort
     *    not supported for this server type
     * @return null
     */
    public String retrieveRMIPort(){
        return null;
    }


   /**
     * retrieveJMSServerQueuedPort
     *    not supported for this server type
     * @return null
     */
    public String retrieveJMSServerQueuedPort(){
        return null;
    }

    /**
     * Replaces or appends a single token in the ServerStart "Arguments" attribute through the edit
     * server. Failures are only logged, so callers never see an exception.
     */
    public void configureJVMOption(String option, String value) {

        // If the "Arguments" attribute contains the option, replace it with the value.  If it does not,
        // then append the value.
        Object currentOptions =  null;
        StringBuffer newOptions = null;
        ObjectName owlServerObjName = null;

        try
        {
            owlServerObjName = new ObjectName("com.bea:Name="+serverName+",Type=ServerStart,Server="+serverName);
            currentOptions =  (String)parent.getAttribute(owlServerObjName, "Arguments", OWLDomain.EDIT_SERVER);
            if ( currentOptions != null && ((String)currentOptions).length() > 0 ) currentOptions = ((String)currentOptions).trim();

            newOptions = new StringBuffer();

            // If currentOptions is null, then all we need to do is append the option/value pair to the new options.  If it isn't
            // null, then we need to parse through, find "option", and append to the new strings.
            if ( currentOptions != null && ((String)currentOptions).length() >= 1)
            {
                // This is a plain substring match. An option that is a prefix of another option,
                // such as "-Xms" inside "-Xmss", matches whichever occurs first.
                int startIndex = ((String)currentOptions).indexOf(option);
                if ( startIndex == -1 )
                {
                    newOptions.append( ((String)currentOptions) );
                    newOptions.append( " "+value );
                }
                else
                {
                    // stopIndex is relative to startIndex. The tail kept below begins at the space
                    // that ended the old token, so the surrounding options keep their separators.
                    // Example: "-Xms64m -Xmx1g" with "-Xms128m" becomes "-Xms128m -Xmx1g".
                    int stopIndex = ((String)currentOptions).substring(startIndex).indexOf(" ");
                    // The option is the last token, so everything after it is dropped and replaced
                    // by the new value.
                    if ( stopIndex == -1 )
                    {
                        newOptions.append( ((String)currentOptions).substring(0, startIndex) );
                        newOptions.append( value );
                    }
                    else
                    {
                        newOptions.append( ((String)currentOptions).substring(0, startIndex) );
                        newOptions.append( value );
                        newOptions.append( ((String)currentOptions).substring(startIndex+stopIndex) );
                    }
                }
            }
            else
            {
                // currentOptions was either null or empty.
                newOptions.append( value );
            }

            // If all went well, store the new arguments.
            parent.editAttribute(owlServerObjName, new Attribute("Arguments", newOptions.toString()));
        }
        catch (Exception e)
        {
            logger.finer("Failure occurred: "+e.getMessage());
        }

        // newOptions and owlServerObjName may still be null if the failure happened before they
        // were assigned, hence the null guards.
        logger.finer("Configured attribute 'Arguments' to '"+(newOptions == null ? "NULL" : newOptions.toString())+"' for object '"+(owlServerObjName == null ? "NULL" : owlServerObjName.getCanonicalName())+"'");

    }    // END configureJVMOption


    /**
    * Sets JVM options corresponding to user arguments.
    * @param 'arguments' String array containing
    * generic JVM arguments in the form value=string.
    */
 	public void setGenericJvmArguments(String[] arguments) throws Exception {

        List list = Arrays.asList(arguments);

        logger.fine("Setting JVM parameters '"+list.toString()+"' for Oracle WebLogic instance '"+
                getDescription()+"'.");

        for (Iterator iter = list.iterator(); iter.hasNext();) {

            String str = (String) iter.next();

            // The split limit of 2 keeps any further '=' inside the value. The text before the
            // first '=' is the key searched for in Arguments, and the whole "key=value" string is
            // what gets written.
            String [] avps = str.split("=",2);
	    // Both branches make the same call. An argument without '=' is used as both the key and
	    // the value.
	    if (avps[0].equals(str)) 
		{
		    configureJVMOption(avps[0], str);
	    	}
	    else
		{
		    configureJVMOption(avps[0], str);
		}
     	}


        return;

    }    // END setGenericJvmArguments


     /**
     * Removes specified generic JVM arguments.
     * @param 'arguments' String array containing
     * generic JVM arguments in the form value=string.
     */
    public void removeGenericJvmArguments(String[] arguments) throws Exception {

        List list = Arrays.asList(arguments);

        logger.fine("Removing JVM parameters '"+list.toString()+"' from Oracle WebLogic instance '"+getDescription()+"'.");

        for (Iterator iter = list.iterator(); iter.hasNext();) {

            // Passing an empty value removes the token but keeps the separating space, because the
            // text before startIndex and the tail from stopIndex are both kept.
            configureJVMOption((String) iter.next(), "");

        }// END for


    } // END removeGenericJvmArguments()

     /**
     * Hook for communicating MBean registry details to the J2EE server managed
     * object prior to registration.
     *
     * @return ObjectName
     *
     * @throws MalformedObjectNameException
     */
    public ObjectName preRegister( MBeanServer mbs, ObjectName name ) throws MalformedObjectNameException
       {

  	    // Build the ObjectName of this object from its key properties.  Store this ObjectName,
    		   // as it is returned to the MBean server.

           Hashtable keyProperties = new Hashtable();
           keyProperties.put("instanceName", parent.getParent().getInstanceName());
           keyProperties.put("targetType", parent.getParent().getTargetType());
           keyProperties.put("metricName", "owl_J2EEServer");
           keyProperties.put("domainName", parent.getDomainName());
           keyProperties.put("name", serverName);
           keyProperties.put("j2eeType", "J2EEServer");
           // The registered name is in the "jde" domain, keyed by instance, domain and server
           // name. It is also kept for getObjectName and the MBean server is kept for cluster
           // calls.
           objectName = ObjectName.getInstance("jde", keyProperties);
           mBeanServer  = mbs;
           return objectName;
       }

      public void postRegister( Boolean registrationDone )
       {

           logger.finest("OWLJ2EEServer: Registration done for "+serverName+": '" + registrationDone.booleanValue() + "'");
       }

      /**
       * Required method from MBeanRegistration interface
       */
      public void preDeregister()
       {

       }

      /**
       * Required method from MBeanRegistration interface
       */
      public void postDeregister()
       {

       }

      /**
       * Discovery method called by discovery mechanism to communicate details from
       * target discovery event.
       *
       * @param serverName the name of the server
       * @param serverInfo the details of the server
       */
      public void discover( String serverName, XMLElement serverInfo )
       {
           // Store the elements that describe this j2ee server object into local member variables.
            this.serverName = serverName;
            this.serverInfo = serverInfo;

            // get port
            String port = E1AgentUtils.getChildElementValue(serverInfo, "listen-port");
            if (port != null && !port.equals("")) {
                listenPort = port;
            }

            // ssl config
            NodeList sslNodes = serverInfo.getChildrenByTagName("ssl");
            if (sslNodes != null && sslNodes.getLength() == 1) {

                // check for port
                String sslPort = E1AgentUtils.getChildElementValue(sslNodes.item(0), "listen-port");
                // check to see if ssl is configured for this j2eeServer
                String sslEnabledV = E1AgentUtils.getChildElementValue(sslNodes.item(0), "enabled");
                if (sslEnabledV.equalsIgnoreCase("true")) {
                    this.setSslEnabled(true);
                }
                // if there is a value for sslPort, then record it as the app server port
                if (sslPort != null && sslPort != "") {
                    sslListenPort = sslPort;
                    listenPort = sslPort;
                }
            }
	        this.setApplicationPort(listenPort);

            this.machineName = E1AgentUtils.getChildElementValue(serverInfo, "machine");
            setClusterName(E1AgentUtils.getChildElementValue(serverInfo, "cluster"));

            discover();
       }

      /**
       * Refreshes the remote object name and the JMS server/module state of this server.
       */
      public void discover()
       {
            try
            {
  				remoteObjectName = parent.getOwlServerRtObjName(serverName);
            } 
            catch (Exception ex)
            {
                    // Without a runtime ObjectName, the server is treated as unreachable and the
                    // JMS flags keep their previous values.
                    remoteObjectName = null;
  			        return;
            }
            
            isJmsServerCreated = jmsServerExists();
            isJmsModuleCreated = jmsModuleExists();
        }

      /**
       * Hook from NotificationListener to receive management notifications
       */
      public void handleNotification( Notification notification, Object handback )
       {
       }

     /////////////////////////////////////////////////////////////////
     //
     // BEA specific attributes


     /**
      * Returns name of the server associated with this WebLogicJ2eeServer
      * @return serverName  server name associated with this WebLogicJ2eeServer object
      */
     public String getServerName()
     {

           return serverName;
     }

     /**
      * Associates this server with a cluster name
      */
     public void setClusterName(String clusterName)
     {

        // if clusterName is unchanged, return
        if (clusterName != null && clusterName.equals(this.clusterName)) {
            return;
        }

        // "NONE" indicates no cluster is to be set
        if (clusterName == null || clusterName.equals("")) {
            clusterName = "NONE";
        }
        
        // get the server clusters
        Map realClusters = parent.getOwlClusters();
        
        // if setting a cluster, first remove from current cluster
        if (this.clusterName != null) {
            
            // get owb clustermbean
            ObjectName obn = (ObjectName)realClusters.get(this.clusterName);
            try {
                // call 'removeServer' to this cluster
                mBeanServer.invoke( obn, "removeServer", new Object[] {serverName}, new String[] {"java.lang.String"} );
            }
            catch ( Throwable tr )
            {
                logger.finer("Problem calling removeServer method for object '"+obn+"'.");
            }
        }
        
        // get owb clustermbean
        ObjectName obn = (ObjectName)realClusters.get(clusterName);
        try {
            // call 'addServer' to this cluster
            mBeanServer.invoke( obn, "addServer", new Object[] {serverName}, new String[] {"java.lang.String"} );
        }
        catch ( Throwable tr )
        {
            logger.finer("Problem calling addServer method for object '"+obn+"'.");
        }

        // store the new ivar. value
        this.clusterName = clusterName;
     }

     /**
      * Returns name of the cluster associated with this WebLogic Server
      */
     public String getClusterName()
     {
           return clusterName;
     }

     /**
      * Used to figure out if an EAR file can be deployed to this server
      * @return true if the EAR can be deployed to this server
      */
      public boolean isDeployable()
      throws Exception
        {
            boolean deployable = false;
	    String serverName = getServerName();
		if ( parent.getAdminServer().equals(serverName) ) {
			deployable = false;
		} else {
			// The admin server is never a deployment target. A managed server takes only one
			// application.
			deployable = (this.application == null);
		}

            return deployable;
        }


    ////////////////////////////////////////////
    //
    // Private Utility Methods
    //
    ///////////////////////

    /**
     * Helper method to get the object name of this WebLogic server.
     */
    private ObjectName getOwlServerObjName() throws Exception
    {
        return new ObjectName("com.bea:Name="+serverName+",Type=Server");
    }

    /**
     * Helper method to get the JMS server object name.  Allows a service queue
     * to be created specifically to the server (as opposed to in the pooled JMSServer).
     */
    private ObjectName getOwlJMSSvrObjName() throws Exception
    {
        return new ObjectName("com.bea:Name="+jmsServerName+",Type=JMSServer");
    }

///////////////////////
//
//   BRIDGE METHODS
//
// These delegate to the owl domain.
//
// /////////////
    public MBeanInfo getMBeanInfo(ObjectName objName, String owlServerSearchType) throws Exception
     {

             return parent.getMBeanInfo(objName, owlServerSearchType);
     }

    public void setAttribute(ObjectName objName, Attribute viewBeanAttr) throws Exception
     {

             parent.setAttribute(objName, viewBeanAttr);
     }

     public Set queryNames(ObjectName queryObjName, QueryExp theRestOfTheQuery, String owlServerSearchType) throws Exception
     {

             return parent.queryNames(queryObjName, theRestOfTheQuery, owlServerSearchType);
     }

     public Object getAttribute(ObjectName viewBeanQueryObjName, String attrViewBeanName) throws Exception
     {

             return parent.getAttribute(viewBeanQueryObjName, attrViewBeanName);
     }

     public Object getAttribute(ObjectName rtAppStateObjName, String attribute, String owlServerSearchType) throws Exception
     {

             return parent.getAttribute(rtAppStateObjName, attribute, owlServerSearchType);
     }


     public Object invoke(ObjectName operObjName, String operName, Object[] params, String[] signature, String owlServerSearchType) throws Exception
     {

             return parent.invoke(operObjName, operName, params, signature, owlServerSearchType);
     }

    /**
     * Get remote objectName.
     */
    public ObjectName getRemoteObjectName()
    {
        return remoteObjectName;
    }


    /**
     * Mark this object as the admin server.
     */
    public void setTheAdminServer(boolean isAdmin)
    {
        this.theAdminServer = isAdmin;
    }


   /**
     * Determine whether this object is the admin server.
     */
    public boolean isTheAdminServer()
    {
        return this.theAdminServer;
    }


    /**
     * setMachineName - Set the machine name associated with this j2ee server
     */
    public void setMachineName(String machineName)
    {
        this.machineName = machineName;
    }


    /**
     * getMachineMame - Return the machine name associated with this j2ee server
     */
    public String getMachineName()
    {
        return machineName;
    }



    /**
     * setListenPort - Stores the application listen port.
     */
    public void setListenPort(String sMListenPort)
    {
        listenPort = sMListenPort;
    }


    /**
     * getListenPort - return the application listen port.
     */
    public String getListenPort()
    {
        return listenPort;
    }    // END getListenPort



    public String getDeployedLocation(String appName)
    {
        // Returns the server staging directory with the application name appended, for example
        // "/stg/App".
        return getOwlStgDir() + File.separatorChar + appName;
    }


    private void setDeployedLocation(String aDeployedLocation)
    {
        this.deployedLocation = aDeployedLocation;
    }

    /**
     * Determine the WebLogic staging directory for this server object.  Does a runtime query
     * of the appropriate OWL Server MBean and gets the attribute; if that fails, the
     * previously retrieved value is returned.
     */
    public String getOwlStgDir()
    {
        try
        {
            // Queries the live StagingDirectoryName. On failure the last value that was read
            // successfully is returned, which is null if none was ever read.
            owlStgDir = (String)getAttribute(new ObjectName("com.bea:Name=" + serverName + ",Type=Server"), "StagingDirectoryName");
        }
        catch (Exception ex)
        {
            logger.finer( "Problem getting the staging directory from the owl mbean server." );
        }

        return owlStgDir;
    }


    /**
     * Get the specific JMS Server name associated with a weblogic server.
     */
    public String getJmsServerName()
    {
        return jmsServerName;
    }


    /**
     * Deployment target: the cluster name if clustered, otherwise the server name.
     */
    private String getTarget()
    {
        String target;
        if (isClustered()) {
            target = this.clusterName;
        } else {
            target = serverName;
        }
        return target;
    }


    private boolean isClustered(){

        boolean targetCluster = false;
        // Null, empty and "NONE" all mean not clustered. "NONE" is what setClusterName stores for
        // an empty name.
        if(null!=clusterName && !"".equals(clusterName) && !"NONE".equals(clusterName)){
                targetCluster = true;
        }
        return targetCluster;
    }


    private Set getOtherServersInCluster()
    {
        Set othersInCluster = new HashSet();

        OWLCluster cluster = (OWLCluster) parent.getOwlActualClusters().get(clusterName);
        if(cluster!=null) {
            othersInCluster.addAll(cluster.getServerList());
            if(othersInCluster != null && othersInCluster.contains(serverName)){
                    // This removes the server from a copy, so the cluster's own list keeps it.
                    othersInCluster.remove(serverName);
            }
        }
        return othersInCluster;
    }


    private void startClusteredServers() throws Exception
    {

        Iterator otherServerNames = getOtherServersInCluster().iterator();
        String otherServerName = null;
	    OWLJ2EEServer wliJ2EEserver = null;

        while (otherServerNames != null && otherServerNames.hasNext()) {
	    	try
		{
			otherServerName = (String) otherServerNames.next();
			wliJ2EEserver = (OWLJ2EEServer)parent.getOwlActualJ2EEServers().get(otherServerName);
			// Other members are started as managed servers, and failures are swallowed one server
			// at a time, so one failure does not stop the rest.
			parent.startServer(wliJ2EEserver.getServerName(), false);
		}catch(Exception ex){
			logger.finest("Unable to server");
		}
	}

    }


    // stop all other servers in cluster
    private void stopClusteredServers() throws Exception
    {
   	Iterator otherServerNames = getOtherServersInCluster().iterator();
   	String otherServerName = null;
    	OWLJ2EEServer wliJ2EEserver = null;

   	while (otherServerNames != null && otherServerNames.hasNext()) {
		try
		{
   			otherServerName = (String) otherServerNames.next();

			wliJ2EEserver = (OWLJ2EEServer)parent.getOwlActualJ2EEServers().get(otherServerName);

			// Each member is stopped without the force or admin flags, and errors are swallowed
			// one server at a time.
			parent.stopServer(wliJ2EEserver.getServerName(), false, false);

		}catch(Exception ex){ 
			logger.finest("Unable to server");
		}	
   	}
    }

    /**
     * method to set the application for this server.
     */
    public void setApplication(WebServer app)
    {
        // handle individual config for this server
        storeApplication(app);

        // handle config for every other server in the cluster
        if (isClustered()) {

            // iterate thru the other servers in cluster
            Iterator otherServerNames = getOtherServersInCluster().iterator();
            while (otherServerNames != null && otherServerNames.hasNext()) {
                // get the other server
                OWLJ2EEServer wliJ2EEserver = (OWLJ2EEServer)parent.getOwlActualJ2EEServers().get((String) otherServerNames.next());
                // set the application
                wliJ2EEserver.storeApplication(app);
            }
        }
    }


    /**
     * method stores an application with the server.  This is not set on
     * all servers within a cluster.
     */
    public void storeApplication(WebServer app)
    {
        this.application = app;
        // application must not be null, because addServer is called on it. setApplication links
        // the same application into each cluster member as well.
        application.addServer(serverName, this);
    }


    /**
     * Return the current application name.
     */
    public String getApplicationName()
    {
        String appName = null;
        if ( application != null )
            appName = application.getInstanceName();

        return appName;
    }


    /**
     * Return the current application type.
     */
    public String getApplicationType()
    {
        String appType = null;
        if ( application != null )
            appType = application.getTargetType();

        return appType;
    }


    /**
     * Return the current application component name.
     */
    public String getApplicationComponentName()
    {
        String appCompName = null;
        if ( application != null )
            appCompName = application.getComponentName();

        return appCompName;
    }


    /**
     * Return the current application object name.
     */
    public ObjectName getApplicationObjectName()
    {
        ObjectName appObjName = null;
        if ( application != null )
            appObjName = application.getObjectName();

        return appObjName;
    }


    /**
     * Return true if the underlying application wants SSL or not.
     */
    public boolean applicationUsesSsl()
    {
        if ( application != null )
            return application.isUseSsl();

        return false;
    }


    /**
     * Set ssl enable state on server instance
     */
    public void setSslEnabled(boolean toEnable)
    {
        this.sslEnabled = toEnable;
    }

    /**
     * Return true if ssl is enabled
     */
    public boolean isSslEnabled()
    {
        return sslEnabled;
    }

    /**
     * Set SSL listen port on server instance.
     */
    public void setSslListenPort(String toPort)
    {
        sslListenPort = toPort;
    }

    /**
     * Retrieve instance of ssl listen port for the server.
     */
    public String getSslListenPort()
    {
        return sslListenPort;
    }

    /**
     * setApplicationPort   Set the port on the underlying application, if there is one.
     */
    private void setApplicationPort( String appPort )
    {
        if ( application != null )
            application.setHttpPort( new Integer(appPort) );
    }


}
