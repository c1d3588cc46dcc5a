package com.brivoza.mgmt.targets.owl;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.log.ServerLogFile;
import com.brivoza.mgmt.targets.owl.utils.OWLMBeanServerConnection;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.openmbean.CompositeDataSupport;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents an OWL domain
 */
public class OWLDomain implements MBeanRegistration {
	
	private ObjectName objectName = null;
	private static final Logger logger;

	//Value is an Object Name reflecting the JMX reference
	protected Map owlJ2EEServers = new Hashtable();
	protected Set owlMachines = new TreeSet();
	
	//Value is an Object Name reflecting the JMX reference.
	protected Map owlClusters = new Hashtable();

	//Values are the actual Java objects.
	protected Map owlActualJ2EEServers = new Hashtable();
	protected Map owlActualClusters = new Hashtable();
	
	protected OWL1031 parent = null;
	
	protected File configXml = null;
	
	private String domainName = null;
	private String domainPath = null;
	private MBeanServer mBeanServer;
	
	private String adminServer = null;
	private boolean adminPortEnabled = false;
	private String adminPort ="7001";
	private String secureAdminPort = "9002";
	private static String protocol = "iiop";
	private static String sProtocol = "iiops";
	private String wlstProtocol = "t3";
	private String wlstSprotocol = "t3s";
	private String hostname = "localhost";  //This shouldn't be set when the rmi protocol is used.
    private String wlstConnUrl = wlstProtocol+"://"+hostname+":"+adminPort;

	// This is set in checkIfAdminServerRunning()
	protected boolean adminServerRunning = false;
	private OWLMBeanServerConnection drtMbsc = null;
	private OWLMBeanServerConnection edtMbsc = null;
	protected static String DOMAIN_RT_SERVER = "weblogic.management.mbeanservers.domainruntime";
	protected static String EDIT_SERVER = "weblogic.management.mbeanservers.edit";
	
	// Obtained from the instance
	protected String owlJmxJarPath = null;
	
	protected int logCount = 0;
	
	private static final ObjectName drService;
    private static final ObjectName eService;

    static
    {
    	try
    	{
    		drService = new ObjectName("com.bea:Name=DomainRuntimeService,Type=" +
    				"weblogic.management.mbeanservers.domainruntime." +
    				"DomainRuntimeServiceMBean");
    	}
    	catch (MalformedObjectNameException e)
    	{
    		// These names are constants, so a malformed name is a programming error and fails
    		// class loading.
    		throw new AssertionError(e.getMessage());
    	}
    	
    	try
    	{
    		eService = new ObjectName("com.bea:Name=EditService,Type=" +
    				"weblogic.management.mbeanservers.edit.EditServiceMBean");
    	}
    	catch (MalformedObjectNameException e)
    	{
    		throw new AssertionError(e.getMessage());
    	}
    }
	
    static
	{
    logger = Logger.getLogger(OWLDomain.class.getName());
	}
    
    /**
     * This constructor simply performs as much initialization as possible.  It
     *   does not perform a discovery.
     *   
     * @param parent
     * @param domainName
     * @param domainPath
     * @throws Exception
     */
    public OWLDomain (OWL1031 parent, String domainName, String domainPath)
    	throws Exception
    {
    	logger.fine ("Creating the management object for Oracle Weblogic "+
    			"instance '"+parent.getInstanceName() +
    			"', domain '"+domainName + "' in path '"+domainPath+"'.");
		this.parent = parent;
		this.domainName = domainName;
		this.domainPath = domainPath;
		
		// A null host name from the agent keeps the "localhost" default.
		String hostName = E1Agent.getAgent().getHostName(); 
			if (hostName != null) {
				hostname = hostName;
			}
					
		this.configXml = new File (domainPath + File.separatorChar +
					"config" + File.separatorChar + "config.xml");
		
		this.owlJmxJarPath = parent.getOwlHome() + File.separatorChar + 
			"wlserver_10.3" + File.separatorChar + "server" + 
			File.separatorChar + 	"lib" + File.separatorChar + 
			"wljmxclient.jar";
		// Construction fails with 80003 if the JMX client jar is missing, since every later mbean
		// connection needs it.
		if (!(new File(owlJmxJarPath).exists())) {
			String message = "Unable to create an managed bean for the OWL instance '"+
				parent.getInstanceName() + "' in install home '" +
				parent.getInstallPath() + "';  the wljmxclient.jar jmx program could " +
				"not be found in the location  '" + this.owlJmxJarPath + "'.";
				logger.log(Level.WARNING, message);
				throw new SCFException(80003, message);
		}

		
	}
    
    /**
     * Standard JMX method required to supply the object name during
     *   runtime registration with the MBean server.
     * 
     *   @return ObjectName object name of this mbean
     */
    public ObjectName getObjectName () {
    	return this.objectName;
    }
    
	public ObjectName preRegister(MBeanServer server, ObjectName name)
			throws MalformedObjectNameException {
		// The key properties make the name unique per instance and domain; the name passed in by
		// the registering server is ignored.
		Hashtable hash = new Hashtable();
	    
		hash.put("instanceName", parent.getInstanceName());
		hash.put("targetType", parent.getTargetType());
		hash.put("metricName", "owl1031_domain");
		hash.put("metricType", "config");
		hash.put("domainName", this.domainName);
		
		objectName = ObjectName.getInstance("jde", hash);
		mBeanServer = server;
		return objectName;
		
	}

	public void preDeregister() {
		// Nothing required.
		
	}

	public void postRegister(Boolean registered) {
		// Now discover this instance.
		logger.finest("OWLDomain: Registration Done: '"+registered+"'");
		// Discovery runs only after a successful registration, so child mbeans are registered
		// under an already-registered domain.
		if (registered) {
			discover();
		}
		
	}

	public void postDeregister() {
		// Nothing required.
		
	}

	/**
	 * Is the administration port in the domain enabled?
	 * 
	 * @return true if the administration port is enabled.
	 */
	protected boolean isAdminEnabled() {
		return this.adminPortEnabled;
	}
	
	/**
     * Start an edit session through the configuration manager.
     * 
     * @return the object name returned by startEdit
     * @throws SCFException
     */

  public ObjectName startEditSession() throws SCFException {

    ObjectName configManager = null;
    ObjectName editSession = null;

    try {

          // Each edit operation looks up the ConfigurationManager again instead of caching it, so
          // a renewed connection is picked up.
          Object result = getAttribute(eService, "ConfigurationManager", OWLDomain.EDIT_SERVER);

          configManager = (ObjectName) result;

      } catch (Exception e) {
          String message = "Couldn't get the Conifuration Manager object to edit: " + e.getMessage();

          logger.warning(message);
          throw new SCFException(message);
      }
      try {

          // startEdit takes a 60000 ms wait for the lock and a 120000 ms session timeout.
          Object result = invoke(
              configManager,
              "startEdit",
              new Object[] {
                  new Integer(60000),
                  new Integer(120000) },
              new String[] {
                  "java.lang.Integer",
                  "java.lang.Integer" },
              EDIT_SERVER);

          editSession = (ObjectName) result;
          
      } catch (MBeanException e) {
        String message = "Edit session start failed. Exception: " + e.getTargetException().getLocalizedMessage();

        logger.warning(message);
        throw new SCFException(80004, message);
      } catch (Exception e) {
        String message = "Problem getting edit session. Exception: " + "'" + e.getLocalizedMessage() + "'";

        logger.warning(message);
        throw new SCFException(80004, message);
      }
      return editSession;
  }

	/**
	 * This method forces a stop of the edit, allowing any user to get
	 * an edit session.
	 * 
	 * @throws SCFException
	 */
	protected void stopEdit ()
		throws SCFException {

		Object stopEdit = null;
		
		ObjectName configManager = null;
		
		try {
			Object attr = getAttribute(eService, "ConfigurationManager",
					EDIT_SERVER);
			configManager = (ObjectName) attr;
		} catch (Exception e) {
			throw new SCFException("Couldn't get the Configuration Manager object to edit."+
					e.getLocalizedMessage());
		}
		try {
			// An MBeanException from stopEdit is ignored and the session is treated as stopped, so
			// callers already failing don't get a second error.
			stopEdit = invoke(configManager, "stopEdit", null, null, 
					EDIT_SERVER);
		} catch (MBeanException e) {
			//Ignored; the edit is treated as stopped.
		} catch (Exception e) {
			logger.warning("Exception when stopping edit session. Exception: " +
					e.getLocalizedMessage());
			throw new SCFException("Couldn't stop the edit." + 
					e.getLocalizedMessage());
		}		
		logger.finer ("Stopped edit session successfully.");
	}
	
	/**
	 * Save the edit session.
	 * 
	 * @throws SCFException
	 */
	protected void saveEdit ()
		throws SCFException {

		Object saveSession = null;
		ObjectName configManager = null;
		
		try {
			Object attr = getAttribute(eService, "ConfigurationManager",
					EDIT_SERVER);
			configManager = (ObjectName) attr;
		} catch (Exception e) {
			throw new SCFException("Couldn't get the Configuration Manager object to edit." + 
					e.getLocalizedMessage());
		}
		try {
			saveSession = invoke(configManager, "save", null, null, 
					EDIT_SERVER);
		} catch (Exception e) {
			// The edit lock is released before rethrowing, so a failed save never leaves the lock
			// held.
			logger.warning ("Save failed, will now stop edit session.");
			stopEdit ();
			throw new SCFException("Couldn't save the edit." + 
					e.getLocalizedMessage());
		}		
		logger.finer ("Saved edit session successfully.");
	}
	
	/**
	 * Once the edits are complete, the activate task must be called to
	 *   put the changes into effect.
	 * 
	 * Edits are applied to the server as a task and the state of that task is
	 *   checked.
	 * 
	 * @throws SCFException
	 */
	public void activate ()
		throws SCFException {

		Object activationState = null;
		ObjectName configManager = null;
		try {
			Object attr = getAttribute(eService, "ConfigurationManager",
					EDIT_SERVER);
			configManager = (ObjectName) attr;
		} catch (Exception e) {
			logger.finer("Can't get the configuration object to activate the changes.");
		}
		Object activationTask = null;
		String effectiveTime = null;
		try {
			// The activation is given 120000 ms (two minutes) to complete.
			activationTask = invoke(configManager, "activate", 
					new Object[] {new Long(120000)},
					new String[] {"java.lang.Long"},
					EDIT_SERVER);
			
			activationState = getAttribute ((ObjectName) activationTask,
					"State", EDIT_SERVER);
			
			//Any task state other than 4 is treated as a failure
			if ((Integer) activationState != 4) {
				effectiveTime = "Activation failed: status '" +
				activationState + "'";
				CompositeDataSupport errorState = 
					(CompositeDataSupport) getAttribute 
					((ObjectName) activationTask,
						"Error", DOMAIN_RT_SERVER);
				if (errorState != null) {
					Object[] errorValues = errorState.values().toArray();
					effectiveTime +=" - "+errorValues[1].toString();
				}
				throw new Exception (effectiveTime);
			}
		} catch (Exception e) {
			// On any failure, unactivated changes are undone and then the edit lock is released,
			// so the next caller can start a fresh session.
			logger.finer(e.getLocalizedMessage());
            try {
            	invoke (configManager, "undoUnactivatedChanges",null,null,EDIT_SERVER);
			} catch (MBeanException e1) {
				// Do nothing
			} catch (Exception e1) {
				logger.warning("Issue with undo unactivated changes. Exception: " +
						e1.getLocalizedMessage());
			}
            stopEdit ();
            throw new SCFException (80004, "Reason for activation failure: "+
            		effectiveTime);
		}
	}
	
	/**
	 * Create an authentication provider and set the control flag of the
	 *   default authenticator to SUFFICIENT.
	 * 
	 * @param domain object name of the domain to edit
	 * @param newProviderName name of the new provider
	 * @param newProviderType type of the new provider
	 * @throws SCFException
	 */
	public void createAuthenticationProvider (ObjectName domain,
			String newProviderName, String newProviderType)
		throws SCFException {
		
		if (newProviderName == null || newProviderType == null ||
				newProviderName.equals("") || newProviderType.equals("")) {
			String message = "Invalid parameters sent to "+
				"createAuthenticationProvider: Name='" + newProviderName +
				"', Type='"+ newProviderType +"'";
			logger.fine (message);
			throw new SCFException (80008, message);
		}
		logger.finer ("Creating authentication provider '"+newProviderName+
				"' of type '"+newProviderType+"'");

		try {
			startEditSession();
		} catch (SCFException e) {
			logger.warning ("Edit session could not be started for create authentication provider.");
			throw new SCFException (80004, "Edit session could not be started for create authentication provider.");
		}

		ObjectName defAuthProviderObj = null;
	      try {
	      		// The default authenticator is looked up before the new provider is created; its
	      		// control flag is changed only once both calls succeed.
	      		defAuthProviderObj = (ObjectName) invoke(domain, "lookupAuthenticationProvider", 
	      				new Object[] {"DefaultAuthenticator"},
	      				new String[] {"java.lang.String"},
	      				EDIT_SERVER);
	      		invoke(domain,
	    			         "createAuthenticationProvider",
	    			         new Object[] {newProviderName, newProviderType},
	    			         new String[] {"java.lang.String", "java.lang.String"},
	    			         EDIT_SERVER);
	      } catch (Exception e) {
	          logger.warning ("Error during create create authentication provider");
	          stopEdit();
	          throw new SCFException(80008, "Error during create create authentication provider");
	      }
		
		
		//Now change the control flag on the default authentication provider
      try {
      	// Setting the default to SUFFICIENT means a successful login there ends authentication
      	// without consulting the new provider.
      	setAttribute (defAuthProviderObj, new Attribute ("ControlFlag", "SUFFICIENT"));
      } catch (Exception e) {
          String message = "Exception: "+ 
              e.getLocalizedMessage();
                    
          logger.warning (message);
          stopEdit ();
          throw new SCFException (80005, message);
      }
      
      
      //Now save and activate this change.
      try
      {
          // saveEdit and activate do their own cleanup of the edit session on failure, so no
          // stopEdit is needed here.
          saveEdit ();
      }
      catch (SCFException e)
      {
          String message = "Exception during saveEdit: "
                  +e.getLocalizedMessage();
          logger.warning (message);
          throw new SCFException (80008, message);
      }
  
      try
      {
          activate ();
      }
      catch (SCFException e)
      {
          String message = "Exception during activate: "
                  +e.getLocalizedMessage();
          logger.warning (message);
          throw new SCFException (80008, message);
      }

      logger.info ("Created authentication provider '"+newProviderName+
      		"' of type '"+newProviderType+"'");

     return;
	}

	
	/**
	 * Create a server on the given machine.
	 * 
	 * @param newServerName name of the new server
	 * @param listenPort listen port of the new server
	 * @param machineName machine to assign the server to
	 * @throws SCFException
	 */
	public void createServer (String newServerName, String listenPort,
			String machineName)
		throws SCFException {
		
		// All three arguments must be non-null and non-empty; this check runs before any edit
		// session is taken.
		if (newServerName == null || listenPort == null ||
				machineName == null || newServerName.equals("") ||
				listenPort.equals("") || machineName.equals("")) {
			String message = "Invalid parameters sent to "+
				"create server: name='" + newServerName +
				"', port='"+ listenPort +"', machineName='"+machineName+"'";
			logger.fine (message);
			throw new SCFException (80005, message);
		}
		logger.info ("Beginning to create server '"+newServerName+
				"' on port '"+listenPort+"' with machine '"+machineName+"'");
	
		ObjectName newServer = null;
		ObjectName editSession = null;
		ObjectName machineObj = null;
		
		try
		{
			editSession = startEditSession();
		} catch (SCFException e) {
			String message = "Edit session could not be started to create server '"+
				newServerName + "' with port '"+listenPort+"' machine '"+
				machineName+"'.";
			logger.warning (message);
			throw new SCFException (80004, message);
		}
		
		try
		{
	      newServer = (ObjectName) invoke(editSession,
	    			   "createServer",
	    			   new Object[] {newServerName},
	    			   new String[] {"java.lang.String"},
	    			   EDIT_SERVER );		
		} catch (Exception e) {
        String message = "Error during create server invokation, server '"+
        	newServerName+"'";
        logger.warning (message);
        stopEdit();
        throw new SCFException(80005, message);
		}
	    
        try {
	    //Look up the OWL machine using the passed in name.  get an object name
	    //  back for the setAttribute setup.
	       machineObj = (ObjectName) invoke (editSession, "lookupMachine", new Object[] {machineName},
					new String[] {"java.lang.String"}, EDIT_SERVER);
	       
	    } catch (Exception e) {
	            String message = "Exception: "+ 
	                e.getLocalizedMessage();
	                      
	            logger.warning (message);
	            stopEdit ();
	            throw new SCFException (80005, message);
	    }

        //Add the machine attribute to this new server obj name.
	    try {
	    	setAttribute (newServer, 
	    			new Attribute ("Machine", machineObj));
	    } catch (Exception e) {
            String message = "Exception: "+ 
                e.getLocalizedMessage();
                      
            logger.warning (message);
            stopEdit ();
            throw new SCFException (80005, message);
	    }
	    
	    //Now add the listen port
        try
        {
            // A non-numeric listenPort throws here, which is caught and releases the edit lock.
            setAttribute (newServer, 
               new Attribute ("ListenPort", new Integer(listenPort)));
        }
        catch (Exception e) {
            String message = "Exception: "+ 
                e.getLocalizedMessage();
                      
            logger.warning (message);
            stopEdit ();
            throw new SCFException (80005, message);
        }
	    
        try
        {
            saveEdit ();
        }
        catch (SCFException e)
        {
            String message = "Exception: "
                    +e.getLocalizedMessage();
            logger.warning (message);
            throw new SCFException (80005, message);
        }
    
        try
        {
            activate ();
        }
        catch (SCFException e)
        {
            String message = "Exception: "
                    +e.getLocalizedMessage();
            logger.warning (message);
            throw new SCFException (80005, message);
        }
		
        logger.info("Created a new Server '" + newServerName + 
        		"', Listen port '" + listenPort + "', machine '" + 
        		machineName + "'"); 

        //Now try to discover the newly changed domain.  This is a "best effort".
        //   If a JMX error happens here, the creation is still considered OK.
		try {
			// The server is already created and activated; a failed rediscovery only leaves the
			// cached maps out of date.
			discover();
		}catch (Throwable e) {
		}
	    return;
	}
	
	/**
	 * Delete a server.  The server must not be used by an application.
	 * 
	 * @param serverName string name of server.
	 * 
	 * @throws SCFException
	 */
	public void deleteServer (String serverName)
		throws SCFException {

		// Don't allow the delete of the admin server.
		if (serverName.equals(adminServer)) {
			throw new SCFException (80006, "Cannot delete the WebLogic administration server.");
		}
		
		logger.info ("Beginning to remove server '"+serverName+"'");
	
		ObjectName removeServer = null;
		ObjectName editSession = null;
		
		//First check on the owlActualJ2EEServers to see if it exists
		if (owlActualJ2EEServers == null || 
				!owlActualJ2EEServers.containsKey(serverName)) {
			String message = "Unable to delete the managed server '"+
					serverName+"'; the server was not found in the server list "+
					"for this domain.";
			logger.log(Level.WARNING, message);
			throw new SCFException (80006, message);

		} else {
		//Check if it's used by an instance
			String instanceName = ((OWLJ2EEServer) owlActualJ2EEServers.get(serverName)).
				getApplicationName();
			// A server bound to an application instance is refused before any edit lock is taken.
			if (instanceName != null) {
				String message = "Unable to delete the managed server '"+
					serverName+"';  it is being used by the instance '"+
					instanceName+"'";
				logger.log(Level.WARNING, message);
				throw new SCFException (80006, message);
			}
		}
		
		try
		{
			editSession = startEditSession();
		} catch (SCFException e) {
			String message = "Edit session could not be started to remove server '"+
				serverName + "' ";
			logger.warning (message);
			throw new SCFException (80006, message);
		}
		
		try
		{
			removeServer = (ObjectName) invoke(editSession,
			   "lookupServer",
			   new Object[] {serverName},
			   new String[] {"java.lang.String"},
			   EDIT_SERVER );		
		} catch (Exception e) {
		    String message = "Exception: "+ 
		        e.getLocalizedMessage();
		                  
		    logger.warning (message);
		    throw new SCFException (80006, message);
		}
		
	    // A missing server at edit time is not an error: the lock is released and the method
	    // returns quietly.
	    if (removeServer == null) {
            logger.warning ("Server '"+serverName+"' was not found so it will not be removed.");
	        stopEdit();
	        
	        return;
	    }
	    
	    ObjectName serverToRemove = null;
	    
	   try
	   {
           serverToRemove = (ObjectName) invoke (editSession,
                  "destroyServer",
                  new Object[] {removeServer},
                  new String[] {"javax.management.ObjectName"},
                  EDIT_SERVER);
   	    } catch (Exception e) {
        String message = "Error during destroy server invocation, server '"+
            serverName+"' using object name '"+removeServer+"'";
        logger.warning (message);
        stopEdit();
        throw new SCFException (80006, message);
	    }
	    
        try
        {
            saveEdit ();
        }
        catch (SCFException e)
        {
            String message = "Exception: "
                    +e.getLocalizedMessage();
            logger.warning (message);
            throw new SCFException (80006, message);
        }
    
        try
        {
            activate ();
        }
        catch (SCFException e)
        {
            String message = "Exception: "
                    +e.getLocalizedMessage();
            logger.warning (message);
            throw new SCFException (80006, message);
        }
		
        logger.info("Removed server '" + serverName + "'");
        
        //Now try to discover the newly changed domain.  This is a "best effort".
        //   If a JMX error happens here, the cleanup is still considered OK.   
		try {
			discover();
		} catch (Throwable e) {}
	    return;
	}
	
	/**
	 * Start the admin server through WLST.
	 * 
	 * @return true or false depending on start.
	 * @throws Exception
	 */
	public boolean startAdminServer ()
		throws Exception {
	
		logger.finer ("Attempting to start the admin server '" +
				adminServer + "'");
		
		ArrayList wlstCmdStart = parent.getWlstCmdStart();
		Map environment = null;
		String workingDir = null;
		

		
		// Check if the boot.properties file exists with the user and password for
		//  the admin server.  If it does, then we will use the wlstStartAdminServer.
		//  Otherwise, we need to force it to use the wlstStartAdminServerWithUserPassword.
		String fileName = domainPath +"/servers/" + adminServer + "/data/" +
			"nodemanager/boot.properties";
		
		
		// With a readable boot.properties the server is started without credentials, then polled;
		// otherwise the command that passes user and password is used.
		if (new File (fileName).canRead()) {
			wlstCmdStart.add(parent.wlstStartAdminServer(adminServer, domainName, 
					this.wlstConnUrl, domainPath));
		
			logger.finest ("About to run command: "+wlstCmdStart.toString());
			
			E1AgentUtils.CommandLineReader cmdRunReader = E1AgentUtils.CommandLineReader.getWlstInstance(
					(String[]) wlstCmdStart.toArray((new String[wlstCmdStart.size()])), 
					environment, workingDir);
			
			// Now we need to wait for the instance to start.
			int timeout = 120;
			int waitTime = 10000;
			for (int i = 0; i < (timeout/10); i++) {
				Thread.sleep(waitTime);
	
				if (isDrtConnected ()) {
					logger.finer ("Successfully executed start of the Admin server '"+
							adminServer+"'");
					
					// Reading the state refreshes the cached admin server object after start.
					OWLJ2EEServer ioJ2EEServer = (OWLJ2EEServer)owlActualJ2EEServers.get(
							adminServer);
					ioJ2EEServer.getState();
					
					return true;
				}
				
			}
			throw new Exception ("Did not start the admin server within the " +
					"timeout of "+timeout+
					" seconds.  Check the admin server log for possible problems.");
		} else {
			wlstCmdStart.add(parent.wlstStartAdminServerWithUserPassword(adminServer, domainName, 
					this.wlstConnUrl, domainPath));
		
			logger.finest ("About to run command: "+wlstCmdStart.toString());
			
			E1AgentUtils.CommandLineReader reader = null;
													
			try {
				 reader = E1AgentUtils.CommandLineReader.getWlstInstance(
					(String[]) wlstCmdStart.toArray((new String[wlstCmdStart.size()])), environment, workingDir);
			} catch (Throwable e) {
             
			  	String stdout = reader.getStdout();
			 	String stderr = reader.getStderr();
        	
        	if (stdout.indexOf("Server started successfully.") != -1 || 
        				(reader.getExitCode() == 0)) {

        		logger.finer ("Successfully executed the start of the Admin server '"+
			        adminServer+"' Return code '"+reader.getExitCode()+"'");
			        logger.finest ("Stdout: "+stdout);
			        logger.finest ("Stderr: "+stderr);
			    
				    OWLJ2EEServer ioJ2EEServer = (OWLJ2EEServer)owlActualJ2EEServers.get(adminServer);
				    ioJ2EEServer.getState();
				    
				    return true;
				}
				
          	logger.finer ("Start of the admin server '"+adminServer+"' failed: "+
						"Return code '"+reader.getExitCode()+"'");
					logger.finest ("Stdout: "+stdout);
					logger.finest ("Stderr: "+stderr);
			      	
					throw new Exception ("Failed to start the admin server.  Check the agent log " +
	        		"and admin server log for possible problems.");
			}	//first catch ends here.
			
			//Check the output and the exit code of the start command to make sure
			//   the admin server started OK.
			String stdout = reader.getStdout();
			String stderr = reader.getStderr();
			 
			if (stdout.indexOf("Server started successfully.") != -1 || 
			(reader.getExitCode() == 0)) {
				
				logger.finer ("Successfully executed the start of the Admin server '"+
			        adminServer+"' Return code '"+reader.getExitCode()+"'");
			    logger.finest ("Stdout: "+stdout);
			    logger.finest ("Stderr: "+stderr);
			    
				OWLJ2EEServer ioJ2EEServer = (OWLJ2EEServer)owlActualJ2EEServers.get(adminServer);
				ioJ2EEServer.getState();
										
				return true;
			}
    
			logger.finer ("Start of the admin server '"+adminServer+"' failed: "+
						"Return code '"+reader.getExitCode()+"'");
			logger.finest ("Stdout: "+stdout);
			logger.finest ("Stderr: "+stderr);
	      	
			throw new Exception ("Failed to start the admin server.  Check the agent log " +
        		"and admin server log for possible problems.");
			
			
		}
	}
	
	/**
	 * Stop the admin server using the wlst command.
	 * 
	 * @return true or false depending on the shutdown.
	 */
	public boolean stopAdminServer () {
		logger.finer ("Attempting to stop the admin server '" +
				adminServer + "'");
		
		ArrayList wlstCmdStart = parent.getWlstCmdStart();
		wlstCmdStart.add(parent.wlstConnect (wlstConnUrl) +"\n"+
			 parent.wlstShutdown (null, null, null, null));
		Map environment = null;
		String workingDir = null;
		
		logger.finest ("About to run command: "+wlstCmdStart.toString());
		E1AgentUtils.CommandLineReader cmdRunReader = E1AgentUtils.CommandLineReader.getWlstInstance(
				(String[]) wlstCmdStart.toArray((new String[wlstCmdStart.size()])), 
				environment, workingDir);
		
		String stdout = cmdRunReader.getStdout();
		String stderr = cmdRunReader.getStderr();
		if (cmdRunReader.getExitCode() == 0) {
			logger.finer ("Successfully executed the stop of the Admin server '"+
					adminServer+"' Return code "+cmdRunReader.getExitCode()+"'");
			
			// The admin server is down, so drop the existing connections.
			this.cleanupConnections();
			
			return true;
		}
		
		logger.finer ("Stop of the admin server '"+adminServer+"' failed.");
		logger.finest ("Stdout: "+stdout);
		logger.finest ("Stderr: "+stderr);
		
		return false;
	}

	/**
	 * Stop a server through its server lifecycle runtime mbean.
	 * 
	 * @param serverName string name of the server to stop.
	 * @param forceStop if true, forceShutdown is invoked, otherwise shutdown.
	 * @param adminServer is this a query on the admin server?
	 * 
	 * @return true to signify the server was stopped OK, jump to throw on errors.
	 * 
	 * @throws Exception
	 */
	public boolean stopServer (String serverName, boolean forceStop,
			boolean adminServer)
		throws Exception {
		
		// The admin server cannot stop itself through its lifecycle mbean, so WLST is used
		// instead.
		if (adminServer) {
			return stopAdminServer();
		}
		
		ObjectName task = null;
		
		try {
			ObjectName owlServerRtLifeCycleObjName = 
				getOwlServerRtLifeCycleObjName (serverName);
			
			if (owlServerRtLifeCycleObjName == null) {
				throw new Exception ("Could not get server lifecycle runtime object for "+
						serverName);
			}
			
			if (forceStop)
			{
				task = (ObjectName)
		            invoke (owlServerRtLifeCycleObjName, "forceShutdown",
				   null, null, DOMAIN_RT_SERVER);
			}
			else
			{
			
				task = (ObjectName)
					invoke(owlServerRtLifeCycleObjName, "shutdown",
						null, null, DOMAIN_RT_SERVER);
			}
		} catch (Exception e) {
			logger.finest ("Exception occurred: "+e.getLocalizedMessage());
			throw e;
		}

		logger.finest ("Task: '"+(task == null ? "[NULL]" : task.getCanonicalName())+"'");
		logger.finer ("Completed execution of stopping the server '"+serverName+"'");
		
		//At this point, if anything has failed, we're going to get a stop failure
		//   exception, so just return true here.
		return true;
	}
  
	   /**
     * Start up a server through its server lifecycle runtime mbean.
     * 
     * @param serverName string name of the server to start.
     * @param adminServer is this a query on the admin server?
     * 
     * @return true to signify the server was started OK; 
     * 
     * @throws Exception
     */
    public boolean startServer (String serverName, boolean adminServer)
        throws Exception {
    
        if (adminServer) {
            return startAdminServer();
        }
        
        Object startState = null;
        ObjectName task = null;

		try {
			ObjectName owlServerRtLifeCycleObjName = 
				getOwlServerRtLifeCycleObjName (serverName);
			
			if (owlServerRtLifeCycleObjName == null) {
				throw new Exception ("Could not get server lifecycle runtime object for "+
						serverName +". You may need to start the WebLogic node manager. " +
						"Try starting this server from the WebLogic administration console.");
			}
			
	        task = (ObjectName) invoke(owlServerRtLifeCycleObjName, 
	        		"start", null, null, DOMAIN_RT_SERVER);
	        
	        startState = "";
	        // The task is polled up to five times, sleeping 1000 ms only while still in progress,
	        // so it waits about five seconds at most; a task still running afterwards is reported
	        // as started.
	        int maxWait = 5; //number of status checks, one second apart while in progress
	        for (int i = 0; i < maxWait; i++) {
	        	startState = (String) getAttribute (task, "Status", DOMAIN_RT_SERVER);
		        if (startState.equals("TASK_IN_PROGRESS")) {
		        	Thread.sleep (1000);
		        }
	        }
	        logger.finest ("Task: '"+task.getCanonicalName()+
	        		"', return status: '"+startState+"'");	 
	        
	        if (startState.equals("FAILED"))
	        {
	            CompositeDataSupport errorState = 
	                (CompositeDataSupport) getAttribute 
	                (task, "Error", DOMAIN_RT_SERVER);
	            
	            Object[] errorValues = errorState.values().toArray();
	            
	            throw new Exception ("Start task failed: " +
	                    errorValues[1].toString());	            
	        }
	        
		} catch (Exception e) {
			logger.finest ("Exception occurred: "+e.getLocalizedMessage());
			throw e;
		}
		
		return true;
   }
    
	/**
	 * This method finds child objects of this object as well as siblings.
	 *   It is pretty generic and can be used with clusters, servers and machines.
	 * 
	 * @param document
	 * @param appFindName
	 * @param knownHash
	 */
	private void findChildren (Node document, String appFindName, Hashtable knownHash) {
		// Holds every name seen in this pass, so that known entries missing from the XML can be
		// told apart and removed afterwards.
		Set currentFound = new HashSet ();
		NodeList list = ((XMLElement) document).getElementsByTagName (appFindName);

		for (int i = 0; i < list.getLength(); i++) {
			String value =  E1AgentUtils.getChildElementValue((XMLElement) list.item(i), 				
				"name");
			
			// Entries without a name element are skipped and count as not found, so a known object
			// whose XML loses its name is removed below.
			if (value == null || value.equals("")) {
				continue;
			}
			
			// Keep a reference for later since we will need to compare it in
			//   our loop which destroys old objects.
			currentFound.add (value);
			
			// Don't readd ones that are already there.
			if (knownHash.containsKey(value)) {
				if (appFindName.equals ("server")) {
					// The server is already known, so rediscover it.
					try {
						((OWLJ2EEServer) this.owlActualJ2EEServers.get(value)).discover(value, 
							(XMLElement)list.item(i));
					} catch (Exception e) {
						logger.warning ("Problem in server discovery, server '"+value+
								"' Exception: "+e.getLocalizedMessage());
					}
				} else if (appFindName.equals("cluster")) {
					try {
						((OWLCluster) this.owlActualClusters.get(value)).discover();
					} catch (Exception e) {
						logger.warning ("Problem in cluster discovery, cluster '"+value+
								"'Exception: "+e.getLocalizedMessage());
					}
				}
				continue;
			}
			
			if (appFindName.equals ("cluster")) {
				try {
					OWLCluster newClusterObject = new OWLCluster (
							this, value, (XMLElement) list.item(i)); 
					// Each map is filled only after registration succeeds, so a failed
					// registration leaves no entry and the object is retried on the next
					// discovery.
					Server.getServer().registerComponent(
							newClusterObject, (ObjectName) null, "owl_cluster");
					this.owlClusters.put (value, newClusterObject.getObjectName());
					this.owlActualClusters.put(value,newClusterObject);
	
				} catch (Throwable e) {
					logger.warning("Error registering WebLogic cluster '"+value+
						"'.");
				} 
			} else if (appFindName.equals ("server")) {
				try {
					OWLJ2EEServer newServerObject = new OWLJ2EEServer (this, 
					value, (XMLElement) list.item(i));
					Server.getServer().registerComponent(newServerObject,
						(ObjectName) null, "owl_J2EEServer");
					this.owlJ2EEServers.put (value, newServerObject.getObjectName());
					this.owlActualJ2EEServers.put(value, newServerObject);
					// A server that registered but failed its own discovery stays registered and
					// mapped.
					try
					{
					    newServerObject.discover (value, (XMLElement) list.item(i));
					}
					catch (Exception e)
					{
					    logger.warning ("Problem encountered in discover of OWLJ2EEServer '"+
					            value+"'.  Not a failure point.");
					    logger.finest ("Exception: '"+e.getLocalizedMessage()+"'");					            
					}
				} catch (Throwable e) {
					logger.warning("Error registering WebLogic server '"+value+
						"'.");
				} 
			} else if (appFindName.equals ("machine")) {
				this.owlMachines.add(value);
			}
		} // for (int i = 0; i < list.getLength(); i++)
		
		Object removedChildren [] = null;
		int childrenCount = 0;
		
		//OK, now if anything has dropped OFF from the domain, we need to remove and destroy them
		   for (Object appNameKey : knownHash.keySet()) {
			   if (appNameKey == null) {
				   continue;
			   }
			   
			   if (currentFound.contains(appNameKey) || 
					   appNameKey.equals("NONE")) {
				   continue;
			   }
			   
			   // Something is no longer referenced
			   if (null == removedChildren) {
				   // Sized to the whole map, so even removing every key cannot overflow the array;
				   // only the first childrenCount slots are used.
				   removedChildren = new Object[knownHash.size()];
			   }
			   
			   removedChildren [childrenCount++] = appNameKey;
		   }
		   
		   for (int i = 0; i < childrenCount;i++) {
			   Object key = removedChildren[i];
			   
			   // For machines, knownHash is the temporary copy, so the removal has to go to
			   // owlMachines itself.
			   if (appFindName.equals("cluster")) {
					//This doesn't exist, unregister the object.
					try {
						// The map entries are dropped only if unregistration succeeds; on failure
						// the stale object stays mapped and is tried again next time.
						Server.getServer().getRegistry().unregisterComponent(
								(ObjectName) owlClusters.get(key));
						owlClusters.remove(key);
						owlActualClusters.remove(key);
					} catch (Throwable e) {
						logger.warning("Error unregistering WebLogic cluster '"+
								key+"'.");
					}
			   } else if (appFindName.equals("server")) {
					//This doesn't exist, unregister the object.
					try {
						Server.getServer().getRegistry().unregisterComponent(
								(ObjectName) owlJ2EEServers.get (key));
						owlJ2EEServers.remove(key);
						owlActualJ2EEServers.remove(key);
					} catch (Throwable e) {
						logger.warning("Error unregistering WebLogic server '"+
								key+"'.");
					}
			   } else if (appFindName.equals ("machine")) {
				   owlMachines.remove(key);
			   }
		   }
	}

	/**
	 * This method will set the attribute ioAttribute for the 
	 *   objNameObj object within an edit session that is saved and activated.
	 *   
	 * @param objNameObj object name of instance to work with
	 * @param ioAttribute attribute name/value pair to work with
	 * 
	 * @throws SCFException
	 */
	protected void editAttribute (ObjectName objNameObj, Attribute ioAttribute)
		throws SCFException {
		logger.fine ("Beginning to edit (set) attribute '"+ioAttribute.getName()+
				"' of mbean '"+objNameObj.getCanonicalName()+"'");

		// First, start the edit then.
		ObjectName editSession = null;

		try	{
			try
			{
				editSession = startEditSession();
			} catch (SCFException e) {
				String message = "Edit session could not be started to set " +
					"the attribute '"+ioAttribute.getName()+
					"' on mbean '"+objNameObj.getCanonicalName()+"'.";
				logger.finer (message);
				// A failure to start the session is reported like the later steps.
				throw new SCFException (80009, message);
			}

			try
			{
				setAttribute (objNameObj, ioAttribute);
			}
			catch (Exception e) {
				logger.finer ("Failed to set the attribute.  Exception: "+
						e.getLocalizedMessage());
				stopEdit();
				throw new Exception ("Set Failed.");
			}

			try
			{
				saveEdit ();
			}
			catch (SCFException e)
			{
				String message = "Exception: "+e.getLocalizedMessage();
				logger.warning (message);
				stopEdit();
				throw new SCFException (80005, message);
			}

			try
			{
				activate ();
			}
			catch (SCFException e)
			{
				String message = "Exception: "+e.getLocalizedMessage();
				logger.warning (message);
				try
				{
					// If activate fails, the unactivated changes are undone through the session
					// object.
					invoke (editSession, "undoUnactivatedChanges", null, null, 
						OWLDomain.EDIT_SERVER);
				} catch (MBeanException e1) {
					//Do nothing, as in stopEdit().
				} catch (Exception e1)
				{
					logger.warning ("Exception when stopping edit session. Exception: " +
							e1.getLocalizedMessage());
				}
				throw new SCFException (80009, message);
			}
		} catch (Exception e) {
			logger.finer ("Failure occurred, see previous logging for cause. "+
					"End of editAttribute.");
			throw new SCFException (80009, e.getLocalizedMessage());				
		}

		logger.info ("Set attribute '"+ioAttribute.getName()+"' to value '"+
				ioAttribute.getValue().toString()+"' for mbean '"+
				objNameObj.getCanonicalName()+"'");
		return;
	}


	/**
	 * discover reads the domain's config.xml and registers the clusters,
	 *   servers and machines it contains.
	 */
	public void discover () {
		logger.fine ("Discovering the servers contained within WebLogic"+
					" domain '"+this.domainName+"' in instance '"+
					parent.getInstanceName()+"' at file path '"+
					this.domainPath+"'.");		
		DOMParser parser = new DOMParser();
		
		try {
			// Any failure in parsing or registration is caught below and only logged at fine
			// level, so a missing or unreadable config.xml leaves the previously discovered state
			// untouched.
			parser.parse(this.configXml.toURL());
			Element document = parser.getDocument().getDocumentElement();
			
			this.adminServer = 
				E1AgentUtils.getChildElementValue((XMLElement)document,
					"admin-server-name");
			
			// The element may be missing, so we always need to check for this.
			String isAdminPortEnabledString = E1AgentUtils.getChildElementValue((XMLElement)document,
					"administration-port-enabled");
			if (isAdminPortEnabledString != null && !isAdminPortEnabledString.equalsIgnoreCase("")) {
				this.adminPortEnabled = Boolean.parseBoolean(isAdminPortEnabledString);
			}
			
			// The admin port fields only change when the element is present and true; a domain
			// that turns the port off keeps whatever was set before.
			if (this.adminPortEnabled) {
				String tmpPort = E1AgentUtils.getChildElementValue((XMLElement)document,
					"administration-port");
				
				// If no port has ever been set up, the default secure admin port
				//  is used as the admin port.
				if (tmpPort == null || tmpPort.equalsIgnoreCase("")) {
					this.adminPort = this.secureAdminPort;
					this.wlstProtocol = this.wlstSprotocol;
				} else {
					// The configured port is used as both the secure admin port and the admin
					// port that getAdminPort() feeds into the WLST URL.
					this.secureAdminPort = tmpPort;
					this.adminPort = tmpPort;
					this.wlstProtocol = this.wlstSprotocol;
				}
			}
			
			// Add 'NONE' cluster to clusters.
			if (!this.owlClusters.containsKey("NONE")) {
				OWLCluster none = new OWLCluster (this, "NONE",(XMLElement) null);
				Server.getServer().registerComponent(
						none, (ObjectName) null, "owl_cluster");
				
				this.owlClusters.put ("NONE", none.getObjectName());
			}

			// Find all clusters
			findChildren (document, "cluster", (Hashtable) this.owlClusters);
			// Then the servers.
			findChildren (document, "server", (Hashtable) this.owlJ2EEServers);
			
			// owlMachines is a TreeSet while the other two are hashtables, so a
			//   temporary hashtable of the machine names is used for findChildren.
			Map machineCacheHack = new Hashtable();
			
			for (Object machineName : this.owlMachines) {
				machineCacheHack.put (machineName, "");
			}
			// Now look for machines.
			findChildren (document, "machine", (Hashtable) machineCacheHack);
			
			// Build the WLST connection url from the protocol and admin port.
			this.wlstConnUrl = this.wlstProtocol+"://"+this.hostname+":"+
				this.getAdminPort();
			
			this.parent.addAdminUrl (wlstConnUrl);
			
			// Create the wlst secure files if they don't exist yet.
			if (!this.parent.getOwlConfigFile().exists() ||
					!this.parent.getOwlConfigFile().exists()) {
				this.parent.createWlstSecureFiles(wlstConnUrl);
			}
			
		} catch (Throwable e) {
			logger.fine ("Error parsing config.xml for domain '"+this.domainName+"'.");
			logger.finest("Exception: "+e.getMessage());
		}
	}

	public String getAdminServer() {
		return adminServer;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getDomainPath() {
		return domainPath;
	}

	public OWL1031 getParent() {
		return parent;
	}

	public Map getOwlJ2EEServers() {
		return owlJ2EEServers;
	}

	public Map getOwlClusters() {
		return owlClusters;
	}

	/**
	 * Any task state other than 4 counts as failure; the error detail is taken as the second value
	 * of the task's Error composite.
	 */
	public void setAdminPort(String adminPort) {
		this.adminPort = adminPort;
	}
	public String getAdminPort() {
		return adminPort;
	}
	
	public void reloadLogFiles ()
	{
		Hashtable keyProperties = new Hashtable();
		
		keyProperties.put ("domainName", this.domainName);
		
		logCount = ServerLogFile.discoverLogs(parent.getInstanceName(),
		parent.getTargetType(),
		keyProperties,
	        this.domainPath + File.separatorChar + "servers",
	        new FilenameFilter () {
	            public boolean accept (File file, String fileName) {
				// Directories are accepted so subfolders of servers are searched; files must end
				// in ".log" in any case and be readable.
				if (new File(file,fileName).isDirectory()) {
					return true;
				}
				
	        	    return ((fileName.toLowerCase().endsWith(".log")) &&
	        	    	(new File(file,fileName).canRead()));
	            }
	        },
		true);
	}


	public Set getOwlMachines ()
	{
		return owlMachines;
	}
	
	/**
	 * Returns true if the connection is valid or false if not.
	 * 
	 * @param type of connection: OWLDomain.DOMAIN_RT_SERVER or
	 *   OWLDomain.EDIT_SERVER
	 * @return true or false based on existence of connection
	 */
	private boolean isConnected (String type) {
		
		// Without a running admin server there is no connection, so skip
		//   the mbean server checks.
		if (!this.adminServerRunning) {
			return false;
		}
		
		if (type.equals (OWLDomain.DOMAIN_RT_SERVER)) {
			return isDrtConnected();
		}
		
		if (type.equals(OWLDomain.EDIT_SERVER)) {
			return isEdtConnected();
		}
					
		logger.finer ("Wrong connection type value '"+type+"'.");
		return false;
	}
	
	private synchronized boolean isDrtConnected () {
		// The connection is created once and cached; only cleanupConnections drops it.
		if (this.drtMbsc != null) {
			return true;
		}
		
		try {
			drtMbsc = new OWLMBeanServerConnection (
				this, DOMAIN_RT_SERVER, 
				this.adminPortEnabled ? sProtocol : protocol, 
				this.hostname, 
				this.adminPortEnabled ? this.secureAdminPort : this.adminPort, 
				parent.getValidAdminUser(), parent.getValidAdminPassword(), 
				owlJmxJarPath);
		} catch (Exception e) {
			logger.fine ("Failed to get MBean connection to '"+DOMAIN_RT_SERVER+"': "+
					e.getMessage());
			return false;
		}
		
		return (drtMbsc != null);
	}
	
	private synchronized boolean isEdtConnected () {
		if (this.edtMbsc != null) {
			return true;
		}
		
		try {
			edtMbsc = new OWLMBeanServerConnection (
				this, EDIT_SERVER, 
				this.adminPortEnabled ? sProtocol : protocol, 
				this.hostname, 
				this.adminPortEnabled ? this.secureAdminPort : this.adminPort, 
				parent.getValidAdminUser(), parent.getValidAdminPassword(), 
				owlJmxJarPath);
		} catch (Exception e) {
			logger.fine ("Failed to get MBean connection to '"+EDIT_SERVER+"': "+
					e.getMessage());
			return false;
		}
		
		return (edtMbsc != null);
	}

	/**
	 * Check through a WLST connect/disconnect whether the admin server is
	 *   running.  All queries to the mbean server require that the admin
	 *   server be running.
	 *   
	 * Once it's set to true, it's only cleared by cleanupConnections().
	 */
	protected synchronized void checkIfAdminServerRunning () {
		
		// Don't need to check again if it's OK
		if (adminServerRunning) {
			return;
		}
		
		ArrayList wlstCmdStart = parent.getWlstCmdStart();
		
		// The probe URL uses the iiop protocols, not the WLST t3 URL built in discover.
		String url = (this.adminPortEnabled ? sProtocol : protocol)+
			"://"+this.hostname+":"+(this.adminPortEnabled ? this.secureAdminPort :
				this.adminPort);
		wlstCmdStart.add(parent.wlstConnect (url) +"\n"+
			 parent.wlstDisconnect ());
		Map environment = null;
		String workingDir = null;
		
		logger.finest ("Checking if admin server is running: "+wlstCmdStart.toString());
		E1AgentUtils.CommandLineReader cmdRunReader = E1AgentUtils.CommandLineReader.getWlstInstance(
				(String[]) wlstCmdStart.toArray((new String[wlstCmdStart.size()])), 
				environment, workingDir);
		
		int exitCode = cmdRunReader.getExitCode();
		
		// Only a zero exit code from the WLST connect and disconnect counts as running.
		if (exitCode == 0) {
			adminServerRunning = true;
		} else {
			logger.finest ("Failed to connect to admin server.");
		}
	}

	public String getWlstConnUrl() {
		return wlstConnUrl;
	}

	public Map getOwlActualJ2EEServers() {
		return owlActualJ2EEServers;
	}
	
	/**
	 * Retrieves some meta data information from the MBeanServer
	 * 
	 * @param  objectName     the ObjectName of the MBean
	 * @param  type           the connection to use
	 * 
	 * @return the MBeanInfo object with metadata about the MBean
	 */
	public MBeanInfo getMBeanInfo(ObjectName objectName, String type) throws Exception{

		if (type.equals(OWLDomain.DOMAIN_RT_SERVER))
			return this.drtMbsc.getOwlMbsc().getMBeanInfo(objectName);
		else if (type.equals(OWLDomain.EDIT_SERVER))
		{
			return this.edtMbsc.getOwlMbsc().getMBeanInfo(objectName);
		}
		else
			throw new SCFException(80001, "Wrong type of mbean server connection '"+type+"'");

	}

	/**
	 * Sets the value of a specific attribute named by objNameObj of 
	 * a named MBean.
	 * 
	 * @param objNameObj  The object name of the MBean in which 
	 *                    the attribute is being changed.
	 * @param ioAttribute The identification of the attribute to 
	 *                    be set and the new value.
	 */
	public void setAttribute(ObjectName objNameObj, Attribute ioAttribute) throws Exception{

		this.edtMbsc.getOwlMbsc().setAttribute(objNameObj, ioAttribute);

	}
	
	/**
	 * Sets the value of a specific attribute named by objNameObj of 
	 * a named MBean.
	 * 
	 * @param objNameObj  The object name of the MBean in which 
	 *                    the attribute is being changed.
	 * @param ioAttribute The identification of the attribute to 
	 *                    be set and the new value.
	 *                    
	 * @param connectionType  The connection to use to perform the query.
	 */
	public void setAttribute(ObjectName objNameObj, Attribute ioAttribute, String connectionType) throws Exception{

		// The domain runtime server is read-only here; any other unknown type is ignored without
		// error.
		if (connectionType.equals(DOMAIN_RT_SERVER)) {
			// Pitch an exception here, as edits are not handled with this connection
			logger.warning ("An attempt to edit object '"+objNameObj.getCanonicalName()+"'"+
					" attribute '"+ioAttribute.getClass()+"'");
			logger.finer("The mbean server '"+connectionType+"' cannot be edited.");
			throw new Exception ("Invalid call to setAttribute");
		} else if (connectionType.equals(EDIT_SERVER)) {

			this.edtMbsc.getOwlMbsc().setAttribute(objNameObj, ioAttribute);
		}
		
		return;
	}

	/**
	 * Gets the names of MBeans controlled by the MBean server.
	 *              This method enables any of the following to be 
	 *              retrieved: the names of all MBeans, 
	 *              the names of MBeans corresponding to a 
	 *              particular class or classes of MBeans (by 
	 *              specifying a class name pattern), the names of 
	 *              MBeans whose attributes match a given query 
	 *              expression, etc.
	 * @param  name  The object name pattern identifying the 
	 *              MBeans to be retrieved. If null or has no 
	 *              domain and key properties, then all the MBeans 
	 *              registered will be retrieved.
	 * @param  query The query expression to be applied for selecting 
	 *              MBeans. If null no query expression will be 
	 *              applied for selecting MBeans.
	 *              
	 * @param  connectionType  The connection to use to perform the query.
	 *              
	 * @return The set of ObjectNames for the MBeans selected.
	 */
	public Set queryNames(ObjectName name, QueryExp query, String connectionType) throws Exception
	{
		if (!isConnected (connectionType)) {
			String message = "Couldn't get a JMX connection to the OWL mbean server type '"+connectionType+"'";
			logger.finest(message);
			throw new Exception ("Failed to connect to WebLogic.  Make sure the domain administration server is running.");
		}

		
		if (connectionType.equals (DOMAIN_RT_SERVER))
		{
			//this statement would target the queries at the Domain Runtime MBean Server
			return this.drtMbsc.getOwlMbsc().queryNames(name, query);
		}
		else if (connectionType.equals(EDIT_SERVER))
			return this.edtMbsc.getOwlMbsc().queryNames(name, query);
		else
			throw new SCFException(80001, "Wrong type of mbean server connection '"+connectionType+"'");
	}
	
	/**
	 * Gets the value of an attribute of an MBean through the domain
	 *   runtime connection.
	 *              
	 * @param  objNameObj  The object name of the MBean.
	 * @param  name        The name of the attribute.
	 * 
	 * @return The value of the attribute.
	 */
	public Object getAttribute(ObjectName objNameObj, String name) throws Exception 
	{
		if (!isConnected (DOMAIN_RT_SERVER)) {
			String message = "Couldn't get a JMX connection to the OWL mbean server type '"+DOMAIN_RT_SERVER+"'";
			logger.finest(message);
			throw new Exception ("Failed to connect to WebLogic.  Make sure the domain administration server is running.");
		}

		//this statement would target the queries at the Domain Runtime MBean Server
		return this.drtMbsc.getOwlMbsc().getAttribute(objNameObj, name);
	}
	
	/**
	 * Gets the value of an attribute of an MBean.
	 *              
	 * @param  objNameObj  The object name of the MBean.
	 * @param  name        The name of the attribute.
	 * @param  connectionType  The connection to use to perform the query.
	 * 
	 * @return The value of the attribute.
	 */
	public Object getAttribute(ObjectName objNameObj, String name, String connectionType) throws Exception 
	{
		if (!isConnected (connectionType)) {
			String message = "Couldn't get a JMX connection to the OWL mbean server type '"+connectionType+"'";
			logger.finest(message);
			throw new Exception ("Failed to connect to WebLogic.  Make sure the domain administration server is running.");
		}

		
		if (connectionType.equals(DOMAIN_RT_SERVER)) {
			//this statement would target the queries at the Domain Runtime MBean Server
			return this.drtMbsc.getOwlMbsc().getAttribute(objNameObj, name);
		} else if (connectionType.equals(EDIT_SERVER))
			return this.edtMbsc.getOwlMbsc().getAttribute(objNameObj, name);
		else
			throw new SCFException(80001, "Wrong type sent in, type '"+
				connectionType+"'");
	}
	
	/**
	 * Invokes an operation on an MBean. The MBean is identified by its object name. 
	 * @param  objNameObj The object name of the MBean on which the method is to be 
	 *                    invoked.
	 * @param  operName  The name of the operation to be invoked.
	 * @param  params     An array containing the parameters to be set when the operation 
	 *                    is invoked
	 * @param  signature  An array containing the signature of the operation. The class 
	 *                    objects will be loaded using the same class loader as the one 
	 *                    used for loading the MBean on which the operation was invoked.
	 * @param  connectionType  The connection to use.
	 */
	public Object invoke(ObjectName objNameObj, String operName, Object[] params, String[] signature, String connectionType) throws Exception 
	{
		if (!isConnected (connectionType)) {
			String message = "Couldn't get a JMX connection to the OWL mbean server type '"+connectionType+"'";
			logger.finest(message);
			throw new SCFException("Failed to connect to WebLogic.  Make sure the domain administration server is running.");
		}
		
		if (connectionType.equals (DOMAIN_RT_SERVER))
		{
			//this statement would target the actions at the Domain Runtime MBean Server
			return this.drtMbsc.getOwlMbsc().invoke(objNameObj, operName, params, signature);			
		}
		else if (connectionType.equals (EDIT_SERVER))
			return this.edtMbsc.getOwlMbsc().invoke(objNameObj, operName, params, signature);
		else
			throw new SCFException(80001, "Wrong type sent in, type '"+connectionType+"'");
	}

	/**
	 * Get the runtime object name for the given server.  Null is returned
	 *   if none or more than one is found.
	 *   
	 * @param serverName server name to get object name for
	 * 
	 * @return null for not found or the object name.
	 */
	public ObjectName getOwlServerRtObjName (String serverName) 
		throws Exception {
		String objName = "com.bea:Name="+serverName+",Location="+
			serverName+",Type=ServerRuntime";
		
		Set nameList = queryNames (ObjectName.getInstance(objName), null,
				OWLDomain.DOMAIN_RT_SERVER);
		// Zero or more than one match both return null, so callers only act on a unique runtime
		// mbean.
		if (nameList.isEmpty()) {
			return null;
		}
		
		if (nameList.size() > 1) {
			logger.warning ("Can't get the unique value of the OWL Server "+
					"object representing '"+serverName+"' found '"+nameList.size()+
					"' representing this object name.");
			return null;
		}
		
		// Should be OK at this point, only have one element.
		return (ObjectName) nameList.iterator().next();
	}
	
	/**
	 * Get the lifecycle runtime object name for the given server.  Null is
	 *   returned if none or more than one is found.
	 *   
	 * @param serverName server name to get object name for
	 * 
	 * @return null for not found or the object name.
	 */
	protected ObjectName getOwlServerRtLifeCycleObjName (String serverName)
		throws Exception {
		// com.bea:Name=OWL2,Type=ServerLifeCycleRuntime 
		// is the format of the ObjectName 
		
		String objName = "com.bea:Name="+serverName+",Type=ServerLifeCycleRuntime";
		
		Set nameList = queryNames (ObjectName.getInstance(objName), null,
				OWLDomain.DOMAIN_RT_SERVER);
		
		if (nameList.isEmpty()) {
			return null;
		}
		
		if (nameList.size() > 1) {
			logger.warning ("Can't get the unique value of the OWL " +
					"ServerRuntimeLifeCycle mbean representing '"+serverName+
					"' found '"+nameList.size()+
					"' representing this object name.");
			return null;
		}
		
		// Should be OK at this point, only have one element.
		return (ObjectName) nameList.iterator().next();
	}
	
	/**
	 * Drop the MBean server connections and reset the admin server state.
	 */
	public void cleanupConnections() {

		// The next isConnected call will rerun the admin server check before reconnecting.
		this.drtMbsc = null;
		this.edtMbsc = null;
		this.adminServerRunning = false;
	}
	
	public Map getOwlActualClusters ()
	{
		return owlActualClusters;
	}
	
	public int getLogCount() {
		return this.logCount;
	}
}
