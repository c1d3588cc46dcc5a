/*
 * Deploys three enterprise applications (event processor, JDENET server and monitor) as one
 * instance inside an application server, and drives that server entirely through JMX operations on
 * its MBean. Installation extracts the component, reads scf-manifest.xml from the install path to
 * create JMS queues, topics, listener ports and connection factories, sets JVM and container
 * options for each server type, and then hands deployment to the WebServer superclass. Start,
 * state and uninstall address the three applications by the instance name joined to each
 * application constant with an underscore, while stop shuts down the whole container. Lifecycle
 * actions are recorded as history events, and default configuration fills the monitoring and
 * events metrics with URLs and JNDI settings chosen by the server's target type.
 */
package com.brivoza.mgmt.targets.rte;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.targets.webserver.WebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * RTEServer represents the deployment of the core RTE services
 * (EventProcessor_EAR Monitor_EAR and JDENETServer_EAR) as an instance
 * into an application server
 */
public class RTEServer extends WebServer
{
    private static final Logger logger = Logger.getLogger(RTEServer.class.getName());
    
    /**
     * Bus name passed to both createSIBus and removeSiBus and built into the WASMEName metric, so
     * install, uninstall and configuration must agree on it.
     */
    private static final String RTE_BUS = "ORABus";
    /**
     * Each deployed application is named instanceName + "_" + one of these constants; for instance
     * "rte1" that gives "rte1_EventProcessor_EAR", and install also opens
     * "<installPath>/EventProcessor_EAR.ear".
     */
    public static final String APP_EVENT_PROCESSOR = "EventProcessor_EAR";
    public static final String APP_JDENET = "JDENETServer_EAR";
    public static final String APP_MONITOR = "Monitor_EAR";
   		
    /**
     * Fixes the target type as "rteserver" through the superclass and stores the component, the
     * J2EE server path and the HTTP port. When scfTargetDir is set, a "config" subdirectory is
     * created under it if absent, and its absolute path is saved in configDir; when scfTargetDir
     * is null, configDir is not touched here.
     */
    public RTEServer(String targetInstanceName, String j2eeServerPath, String rteContainerComp, int eailtePort) throws Exception
    {
        super("rteserver", targetInstanceName);
        logger.log(Level.FINER, "Creating a new instance of '" + RTEServer.class.getName() +
                "' with instance name '" + targetInstanceName + "' using J2EEServer '" + 
                j2eeServerPath + "' and software component '" + rteContainerComp + "'.");

        componentName = rteContainerComp;
        j2eeServer = j2eeServerPath;
        // Every URL built in performDefaultConfig uses this port, including the WebLogic t3 JNDI
        // provider.
        httpPort = eailtePort;
        
        // Set up the config directory under the scf target directory.
        if (scfTargetDir != null)
        {
           // Make sure the targets directory has the config subdirectory
           File configDir = new File(scfTargetDir, "config");
           if (!configDir.isDirectory())
           {
               configDir.mkdirs();  // make sure we have a place to write to
           }

           // save this off for later use.
           this.configDir = configDir.getAbsolutePath();
        }        
    }
    
    /**
     * Rewrites a web.xml in place so that the lifecycle servlet receives default_path, jde.home
     * and jde.instance.name as init params. It returns false only when parsing, lookup or writing
     * throws; if no matching servlet element exists, the file is left unchanged and true is still
     * returned.
     */
    protected boolean updateWebXml(String webXmlPath)
    {
       try 
       {           
           DOMParser parser = new DOMParser();
           parser.setValidationMode(0);
           parser.setAttribute("oracle.xml.parser.XMLParser.Standalone",Boolean.TRUE);
           parser.parse((new File(webXmlPath)).toURL());
           XMLDocument document = parser.getDocument();
           
           // The XPath picks the first servlet element whose servlet-class child equals the
           // lifecycle servlet class; other servlets in the file are not touched.
           Node servletNode = document.selectSingleNode("//servlet[servlet-class = 'com.peoplesoft.pt.e1.server.enterprise.events.servlet.JVMLifecycleServlet']");
           if (servletNode != null && servletNode.getNodeType() == Node.ELEMENT_NODE)
           {
               setInitParam((Element)servletNode, "default_path", getConfigDir());
               setInitParam((Element)servletNode, "jde.home", E1Agent.getAgent().getJdeHome());
               setInitParam((Element)servletNode, "jde.instance.name", this.instanceName);
               // The modified document overwrites the same path it was read from.
               document.print(new FileOutputStream(webXmlPath));
           }
       } 
       catch (Exception e) 
       {
       	   logger.log(Level.WARNING, "Unable to obtain XML document builder, unable to continue modifying web.xml", e);
       	   return false;
       } 
       
       return true;       
    }

    /**
     * The order matters. extractComponent writes the EARs and scf-manifest.xml into installPath,
     * which the context mapping and createJMSEntites then read. JVM and container options are set
     * before super.install deploys. Any exception propagates to the caller, and nothing done
     * before the failure is undone here.
     */
    public boolean install() throws Exception
    {
        // Install and activate the component
		logger.log(Level.FINER, "Extracting component :" + componentName);

		/**
         * Extract component into the target directories. The manifest
         * component file is written into the installPath.
         */
        extractComponent(componentName, installPath, true);
        
        // EP
        String epContextRootJN = installPath  + File.separator + APP_EVENT_PROCESSOR + ".ear";
        // context-root and web-uri are read from the event processor EAR through E1AgentUtils and
        // stored in contextMapping, keyed by the context root. The variable width holds the
        // web-uri. Only the event processor and the monitor get mappings; the JDENET EAR does not.
        String contextRootJN = E1AgentUtils.getApplXmlElementValue(epContextRootJN, "context-root");
        String width = E1AgentUtils.getApplXmlElementValue(epContextRootJN, "web-uri");
        contextMapping.put(contextRootJN, width);
        
        // MON
        epContextRootJN = installPath  + File.separator + APP_MONITOR + ".ear";
        contextRootJN = E1AgentUtils.getApplXmlElementValue(epContextRootJN, "context-root");
        width = E1AgentUtils.getApplXmlElementValue(epContextRootJN, "web-uri");
        contextMapping.put(contextRootJN, width);    
 
        // Create JMS Destinations
        createJMSEntites();
        
        // Add '-Ddefault_path' to the JVM option list
        String[] jvmArgs = new String[] { "-Ddefault_path=" + getConfigDir() };
        // The option string added here must match exactly the one uninstall removes; both build it
        // from getConfigDir().
        mBeanServer.invoke(getAppServerObjectName(), "setGenericJvmArguments",
                          new Object[] { jvmArgs }, 
                          new String[] { "[Ljava.lang.String;" });
        
        // Add '-properties' and '-userThreads' to the Oc4J options list.
        String targetType = getAppServerObjectName().getKeyProperty("targetType");
        // The type comes from the targetType key of the app server MBean name. Types beginning
        // with "oas" also receive the OC4J options "-properties" and "-userThreads".
        if (targetType.startsWith("oas"))
        {
            String[] args = new String[] { "-properties", "-userThreads" };
            mBeanServer.invoke(getAppServerObjectName(), "setOc4jOptions",
                               new Object[] { args }, 
                               new String[] { "[Ljava.lang.String;" });
        }
        
        // If this is an WebSphere installation, then we need to also 
        // set the MQ home (lookup from the jas.ini [EVENTS] metric)
        if (targetType.equalsIgnoreCase("Was6") || targetType.equalsIgnoreCase("Was7"))
        {
            // For "Was6" or "Was7" servers, the MQ install root is copied from this instance's
            // jas_events config metric. The query uses this object's own targetType field, not the
            // app server type held in the local variable. If no metric matches, itr.next() throws
            // NoSuchElementException and install stops before deployment.
            Iterator itr = mBeanServer.queryNames(ObjectName.getInstance("jde:metricType=config,instanceName=" + 
                    instanceName + ",targetType=" + 
                    this.targetType + 
            ",metricName=jas_events,*"), null).iterator();
            ObjectName jasConfig = (ObjectName) itr.next();            

            // Only the first matching metric is read; its MQInstallRoot value is converted to text
            // and passed to setMQInstallRoot on the app server MBean.
            String mqHome = mBeanServer.getAttribute(jasConfig, "MQInstallRoot").toString();
            logger.log(Level.FINE, "MQInstallRoot from [EVENTS] section in jas.ini is set to '" + mqHome + "'.");
            mBeanServer.invoke(getAppServerObjectName(), "setMQInstallRoot",
                    new Object[] { mqHome },
                    new String[] { "java.lang.String" });  
        }
        
        // Install the component
        logger.log(Level.INFO, "Starting the deployment process for instance '" + instanceName + "'.");
        // The superclass deploys only after all JMS resources and options exist; install returns
        // true whenever it gets here without throwing.
        super.install();
        return true;       
    }
    
    /**
     * Returns b as decimal text, left-padded with zeros to at least digits characters. The loop
     * counts decimal digits: b = 7 with digits = 3 gives l = 1 and "007", while b = 1234 with
     * digits = 3 returns "1234" unchanged, since nothing is truncated. Zero needs the special case
     * because the loop never runs for it; l would stay 0 and "0" would become "0000" instead of
     * "000". Both create and cleanup use this, so generated names match.
     */
    private String padLeadingZeroes(Integer b, int digits)
    {
        int l = 0;
        int i = b;
        while (i>0) 
        { 
            l++; 
            i = i / 10; 
        }
        // 0 is weird
        if (b == 0)
        {
            l = 1;
        }
        String retVal = b.toString();
        if (l < digits)
        {
            for(int x=0; x<digits-l; x++) retVal = "0" + retVal;
        }
        return retVal;
    }


    /**
     * Undeploys the three applications, removes the bus and JMS entities, and removes the options
     * install added. Each group sits in its own try block, so a failure in one is logged and the
     * next group still runs. An "uninstall" history event is recorded, and true is returned once
     * the end is reached.
     */
    public boolean uninstall() throws Exception
    {
        // appName is updated before each undeploy, so the warning names the application whose
        // undeploy failed. The three undeploys share one try block, so after a failure the
        // remaining ones are skipped.
        String appName = "";
        try 
        {            
            // Undeploy the three RTE applications
            logger.log(Level.FINE, "Uninstalling EventProcessor");
            // Names follow the same instanceName + "_" + constant pattern used by getState and
            // start.
            appName = instanceName + "_" + APP_EVENT_PROCESSOR;
            mBeanServer.invoke(getAppServerObjectName(), "undeployApplication",
                    new String[] { appName },
                    new String[] { "java.lang.String" });
            
           
            logger.log(Level.FINE, "Uninstalling Jdenet Server ");
            appName = instanceName + "_" + APP_JDENET;
            mBeanServer.invoke(getAppServerObjectName(), "undeployApplication",
                    new String[] { appName },
                    new String[] { "java.lang.String" });
          
            logger.log(Level.FINE, "Uninstalling Monitor EAR");
            appName = instanceName + "_" + APP_MONITOR;
            mBeanServer.invoke(getAppServerObjectName(), "undeployApplication",
                    new String[] { appName },
                    new String[] { "java.lang.String" });            
        }
        catch (InstanceNotFoundException e) 
        {
            // InstanceNotFoundException means the app server MBean is not registered; that case is
            // logged at FINE rather than as a warning.
            logger.log(Level.FINE, "Unable to find the application server that was associated " +
                    "with the instance.  Uninstall will proceed without " +
            		"removing any artifacts from the J2EE server.");
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Unable to uninstall application '" + appName + "', caught exception", e);
        }
        
        try 
        {
            // Remove the SIBus and the jms entities listed in scf-manifest.xml
            logger.log(Level.FINE, "Uninstalling Queues, Topics, Factories, Buses etc.");
            // cleanupJMSEntities stops at its first failure, so entries listed after the failing
            // one remain in the server.
            cleanupJMSEntities();
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Unable to clean-up jms-entities '" + appName + "', caught exception", e);
        }
      
        // Remove the '-Ddefault_path' from the JVM option list.
        logger.fine("Removing the jvm options set on installation.");
        // Built the same way as in install, so the exact argument added there is the one removed.
        String[] args = new String[] { "-Ddefault_path=" + getConfigDir() };
        try 
        {
            // Throwable is caught here, so even errors from this MBean call are only logged.
            mBeanServer.invoke(getAppServerObjectName(), "removeGenericJvmArguments",
                                      new Object[] { args }, 
                                      new String[] { "[Ljava.lang.String;" });
        } 
        catch (Throwable e)
        {
        	logger.log(Level.WARNING, "Unable to remove the JVM arguments '" + args[0] + "';  the value may need " +
        			       "to be removed manually.", e);
        }
        
        // Remove the '-properties' and '-userThreads' from the OOC4J execution parameters.
        if (getAppServerObjectName().getKeyProperty("targetType").startsWith("oas"))
        {
            // Runs only for app server types beginning with "oas", matching the options added in
            // install.
            try 
            {
                String[] sargs = new String[] { "-properties", "-userThreads" };
                mBeanServer.invoke(getAppServerObjectName(), "removeOc4jOptions",
                                   new Object[] { sargs }, 
                                   new String[] { "[Ljava.lang.String;" });
            } catch (Throwable e)
            {
                logger.log(Level.WARNING, "Unable to remove the Oc4J options;  the value may need " +
                        "to be removed manually.", e);
            }
        }               
        
        // Record the uninstall in the history
        recordHistoricalEvent("uninstall");
        // Persists the history document holding the uninstall event just recorded.
        saveHistoryDocument();
        
        return true;        
    }
    
      
    /**
     * Queries each application's state through getApplicationState and reports one value. Whenever
     * all three agree, that common value is returned; any mix leaves STATE_UNKNOWN, so running,
     * running, stopped gives STATE_UNKNOWN. A result different from the cached state field adds a
     * "stateChanged" history event with the old and new values before the field is overwritten.
     */
    public int getState()
    {
        int currentState = STATE_UNKNOWN;
        
        try 
        {           
            ObjectName targetONConfig = getAppServerObjectName();
            
            // Get state of EP
            int epState = ((Integer) mBeanServer.invoke(targetONConfig, "getApplicationState",
                    new Object[] { instanceName + "_" + APP_EVENT_PROCESSOR },
                    new String[] { "java.lang.String" })).intValue();
            
            // Get state of JDENET
            int jdeNetState = ((Integer) mBeanServer.invoke(targetONConfig, "getApplicationState",
                    new Object[] { instanceName + "_" + APP_JDENET },
                    new String[] { "java.lang.String" })).intValue();
            
            // Get state of MON
            int monState = ((Integer) mBeanServer.invoke(targetONConfig, "getApplicationState",
                    new Object[] { instanceName + "_" + APP_MONITOR },
                    new String[] { "java.lang.String" })).intValue();
            
            
            // The first two branches pick out running and stopped; the third copies any other
            // value the three share.
            if ( (epState == jdeNetState && epState == monState) && epState == STATE_RUNNING)
            {
                currentState = STATE_RUNNING;
            }
            else if ( (epState == jdeNetState && epState == monState) && epState == STATE_STOPPED)
            {
                currentState = STATE_STOPPED;
            }
            else if ( epState == jdeNetState && epState == monState)
            {
                currentState = epState;
            }
        } 
        catch (Exception e) 
        {
            // A missing app server MBean yields STATE_UNKNOWN silently. Other exceptions are
            // logged and also reset the cached state field to STATE_UNKNOWN, so no change event is
            // recorded for them.
            if (e instanceof InstanceNotFoundException)
            	currentState = STATE_UNKNOWN;
            else {
            	logger.log(Level.WARNING, "Caught an exception while trying to figure out the '" + targetType + "' inwtance '" + instanceName + "'s status", e);
            	state = STATE_UNKNOWN;
            }
        }
        
        // This method adds the event but does not save the history document; saving is left to a
        // later saveHistoryDocument call.
        if (currentState != state)
        {
            XMLElement event = recordHistoricalEvent("stateChanged");
            event.setAttribute("oldState", Integer.toString(state));
            event.setAttribute("newState", Integer.toString(currentState));
        }
        state = currentState;
        
        return currentState;
    }
    
    /**
     * Starts the three applications in the order event processor, JDENET, monitor, and records a
     * "start" history event with the user name when one is given. Only the monitor's return value
     * decides the recorded result: a Boolean is written as "true" or "false", anything else as
     * "false". An exception from any start is recorded in the event, the history is saved and the
     * exception is rethrown; applications already started are left running.
     */
    public void start(String userName) throws Exception
    {
        logger.info("Attempting to start '" + targetType + "' instance '" + instanceName + 
            		"' using J2EE Server '" + j2eeServer + "'.");
        
        XMLElement startEvent = recordHistoricalEvent("start");
        if (userName != null)
        {
        	startEvent.setAttribute("userName", userName);
        }
        
        // truefalse first holds each application name for the invoke calls and is later reused for
        // the result text.
        String truefalse = "";
        
        try 
        {
        	// invoke startApplication operation:
            ObjectName targetONConfig = getAppServerObjectName();
            
            // EP
            truefalse = instanceName + "_" + APP_EVENT_PROCESSOR;
            mBeanServer.invoke(targetONConfig, "startApplication",
                    new Object[] { truefalse },
                    new String[] { "java.lang.String" });
           
                      
            // JDENET   
            truefalse = instanceName + "_" + APP_JDENET;
            mBeanServer.invoke(targetONConfig, "startApplication",
                    new Object[] { truefalse },
                    new String[] { "java.lang.String" });
          
            
            // Monitor
            truefalse 
            = instanceName + "_" + APP_MONITOR;
            Object obj = mBeanServer.invoke(targetONConfig, "startApplication",
                    new Object[] { truefalse },
                    new String[] { "java.lang.String" });
            
            // A Boolean result is saved and returns early; the code after the try handles every
            // other return value.
            if (obj instanceof Boolean)
            {              
                truefalse = ((Boolean)(obj)).toString();                
                startEvent.setAttribute("result", truefalse);
                saveHistoryDocument();
                return;
            }
            else 
            {
                truefalse = "false";
            }
            
        } 
        catch (Exception e) 
        {
            E1AgentUtils.recordException(startEvent, e);
            saveHistoryDocument();
            logger.log(Level.WARNING, "Caught exception while attempting to start '" + targetType + 
                    		"' instance '" + instanceName + "'.", e);
        	throw e;        
        }
        
        startEvent.setAttribute("result", truefalse);
        saveHistoryDocument();
    }
    
    /**
     * Stops the whole container through the app server MBean's "stop" operation, not the three
     * applications one by one. getState runs first, so this call may also add a stateChanged
     * event. If the state is STATE_STOPPED or STATE_STOPPING, it returns without recording a stop
     * event.
     */
    public void stop(String userName) throws Exception
    {
        logger.fine("Attempting to stop '" + targetType + "' instance '" + instanceName + 
        			"' by stopping the container that it is running in.");
        
        // This local variable shadows the inherited state field, which getState has already
        // updated as well.
        int state = getState();
        
        if (state == STATE_STOPPED || state ==STATE_STOPPING)
        {
            logger.info("The instance '" + getInstanceName() + "' is already stopped or stopping." );
            return;
        }
        
        XMLElement stopEvent = recordHistoricalEvent("stop");
        if (userName != null)
        {
        	stopEvent.setAttribute("userName", userName);
        }
        
        try 
        {
            //invoke stop operation
            ObjectName targetONConfig = getAppServerObjectName();
            // The "stop" operation takes no parameters, so null is passed for both the values and
            // the signature.
            mBeanServer.invoke(targetONConfig, "stop", null, null);

            String truefalse = "success";
            stopEvent.setAttribute("result", truefalse);
            saveHistoryDocument();
        } 
        catch (Exception e)
        {
            E1AgentUtils.recordException(stopEvent, e);
            logger.log(Level.INFO, "Caught exception while attempting to stop " + targetType +
                        " server instance '" + instanceName + "'.", e);
            stopEvent.setAttribute("result", "false");
            saveHistoryDocument();
            // The thrown exception carries only a generic message; the cause is kept in the log
            // and in the recorded event.
            throw new Exception("Error stopping application.  See the agent log for details.");
        } 
    }
    
    /**
     * Reads scf-manifest.xml from installPath, so extractComponent must have run first. It
     * creates, in this order: the plain jms-entity destinations with optional listener ports, the
     * jms-entity-factory connection factories, and the numbered jms-entity-repetitive
     * destinations. For "Was6" or "Was7" servers it finally creates a bus holding every queue. The
     * first failure logs a warning and throws an exception naming the entity, so later entries are
     * not created and earlier ones stay in place.
     */
    private void createJMSEntites() throws Exception
    {
    	// This will be used to store queue names (needed for subsequent SIBus creation)
    	String[] queueNames = new String[200];
    	// queueNames has fixed room for 200 names across the plain and repetitive sections, and
    	// queueCount is the next free slot. A queue past the 200th throws
    	// ArrayIndexOutOfBoundsException inside the try, which is reported as a failed jms-entity.
    	int queueCount = 0;
        
        logger.log(Level.INFO, "Creating jms queues and topics for instance '" + instanceName + 
        			"' in the application server.");
        
        String targetType = getAppServerObjectName().getKeyProperty("targetType");  
        
        // For Weblogic only, stop the server before launching the MBean operations
        if(targetType.startsWith("owl"))
        {
           // For server types beginning with "owl", the server is stopped through stop(null)
           // before any MBean operation. Unless it is already stopped or stopping, this also
           // records a stop history event with no user name.
           stop(null);
        }
        
        DOMParser parser = new DOMParser();
        parser.parse((new File(installPath, "scf-manifest.xml")).toURL());
        
        // Get root node
        Element docElement = (Element)parser.getDocument().selectSingleNode("/scf-manifest");
        
        // First section is the simple <jms-entity>'s
        NodeList manifestNL = docElement.getElementsByTagName("jms-entity");
        
        // For each jms-entity node, 
        for (int i = 0; i < manifestNL.getLength(); i++) 
        {
            String function = "";
            Element manifestElement = (Element) manifestNL.item(i);            
            
            // The ten values are passed positionally to createJmsEntity, in this order: type,
            // name, jndi, description, persistence-file, persistence, priority, specifiedPriority,
            // expiry, specifiedExpiry.
            String[] args = new String[10];

            try {
				// EX: <jms-entity name="RTEPOR" jndi="/uda/top/a/rtepor" type="QUEUE" description="list of artificial message traffic"/>
                args[0] = manifestElement.getAttribute("type");        // QUEUE / TOPIC
                args[1] = manifestElement.getAttribute("name");
                args[2] = manifestElement.getAttribute("jndi");
                args[3] = manifestElement.getAttribute("description");
                args[4] = manifestElement.getAttribute("persistence-file");
                args[5] = manifestElement.getAttribute("persistence");
                args[6] = manifestElement.getAttribute("priority");
                args[7] = manifestElement.getAttribute("specifiedPriority");
                args[8] = manifestElement.getAttribute("expiry");
                args[9] = manifestElement.getAttribute("specifiedExpiry");

                // Collect an array of each queue name:
                if (args[0].equalsIgnoreCase("QUEUE"))
                {
                	// Only entries whose type equals "QUEUE", ignoring case, are kept for the bus;
                	// topics are created but not added to it.
                	queueNames[queueCount++] = args[1];
                }
                
                logger.log(Level.FINE, "Creating jms-entity '" + args[1] + "' in the application server.");
                
                mBeanServer.invoke(getAppServerObjectName(),"createJmsEntity", args, 
                        new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String",
                                       "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String",
                       				   "java.lang.String", "java.lang.String" });
                
                // Now check for listener-port under this entity node:
                Element listenerPortElement = (Element) manifestElement.getElementsByTagName("listener-port").item(0);
                // Only the first listener-port child is used. The port takes the entity's name and
                // jndi, plus the connection factory JNDI name given on the listener-port element.
                if (listenerPortElement != null)
                {
                	String[] lpargs = new String[3];
                	try {
                		lpargs[0] = manifestElement.getAttribute("name"); // same name as the jms-entity
                		lpargs[1] = listenerPortElement.getAttribute("connectionFactoryJNDIName");
                		lpargs[2] = manifestElement.getAttribute("jndi");
                		
                		logger.log(Level.FINE, "Creating listenerPort '" + lpargs[0] + "' in the application server.");
                		mBeanServer.invoke(getAppServerObjectName(), "createListenerPort", lpargs, 
                                new String[] { "java.lang.String", "java.lang.String", "java.lang.String" });
                	
                	} catch (Exception e) {
                		function = "Failed to create listener-port '" + lpargs[0] + 
		                                   "' for jms-entity '" + args[1] + "'";
                		logger.log(Level.WARNING, function, e);
                		// This exception is caught again by the outer handler and wrapped once
                		// more, so the final exception reports a failed jms-entity with the
                		// listener-port failure as its cause.
                		throw new Exception(function, e);
                	}
                }
            } catch (Exception e)
            {
                function = "Failed to create jms-entity '" + args[1] + "' of type '" + args[0] + "'";
                logger.log(Level.WARNING, function, e);
                throw new Exception(function, e);
            }
        }
        
        logger.log(Level.INFO, "Creating jms connection-factories for instance '" + instanceName + 
        			"' in the application server.");
        
        // Next section is <jms-entity-factory>'s specs...
        NodeList manifestEFNL = docElement.getElementsByTagName("jms-entity-factory");
        // Factories are created only after all plain destinations; the five values go to
        // createJmsEntityFactory in the order type, name, jndi, port, connPoolMaxConnections.
        for (int i = 0; i < manifestEFNL.getLength(); i++) 
        {
            String function = "";
            Element manifestElement = (Element) manifestEFNL.item(i);            
            
            String[] args = new String[5];

            try {
				// EX: <jms-entity-factory name="EventsQCF" jndi="jms/som/shipConfirm" type="QCF" port="LPAR2"/>
                args[0] = manifestElement.getAttribute("type");        // TCF / QCF / AQCF / ATCF /DEFAULT 
                args[1] = manifestElement.getAttribute("name");
                args[2] = manifestElement.getAttribute("jndi");
                args[3] = manifestElement.getAttribute("port");
                args[4] = manifestElement.getAttribute("connPoolMaxConnections");

                logger.log(Level.FINE, "Creating jms-entity factory '" + args[1] + "' in the application server.");
                
                mBeanServer.invoke(getAppServerObjectName(),"createJmsEntityFactory", args, 
                        new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"});
            } catch (Exception e)
            {
                function = "Failed to create jms-entity factory '" + args[1] + "' of type '" + args[0] + "'";
                logger.log(Level.WARNING, function, e);
                throw new Exception(function, e);
            }
        }
        
        logger.log(Level.INFO, "Creating jms queues and topics defined as 'collections' for instance '" + instanceName + 
        			"' in the application server.");
        
       // Last section of scf-manifest.xml is a more complicated "repetitive" set of JMS definitions which
       // must be coaxed out:
       NodeList manifestRepNL = docElement.getElementsByTagName("jms-entity-repetitive");
       // Each jms-entity-repetitive element expands to count destinations, numbered from begin and
       // padded to digits. For example, name "RTEQ", jndi "jms/rteq", begin 1, count 2 and digits
       // 3 create RTEQ001 at jms/rteq001 and RTEQ002 at jms/rteq002.
       for (int i = 0; i < manifestRepNL.getLength(); i++)
       {
           Element manifestRepElement = (Element) manifestRepNL.item(i);
           // count and begin are parsed outside the inner try, so a non-numeric value throws
           // NumberFormatException straight out of this method, without the wrapping message.
           int count = (new Integer(manifestRepElement.getAttribute("count"))).intValue();
           Integer begin = new Integer(manifestRepElement.getAttribute("begin"));    // saved as an Integer because we will increment...
           for (int r=0; r<count; r++)
           {
               String function = "";
               String[] args = new String[10];
     
               try {
                   // digits is re-read on every iteration; a non-numeric value fails inside the
                   // try and is reported as a failed jms-entity.
                   String pad = padLeadingZeroes(begin, (new Integer(manifestRepElement.getAttribute("digits"))).intValue());
                   args[0] = manifestRepElement.getAttribute("type");
                   args[1] = manifestRepElement.getAttribute("name") + pad;
                   args[2] = manifestRepElement.getAttribute("jndi") + pad;
                   // Only name, jndi, description and persistence-file receive the numeric suffix;
                   // the persistence, priority and expiry settings are shared by every copy.
                   args[3] = manifestRepElement.getAttribute("description") + pad;
                   args[4] = manifestRepElement.getAttribute("persistence-file") + pad;
                   args[5] = manifestRepElement.getAttribute("persistence");
                   args[6] = manifestRepElement.getAttribute("priority");
                   args[7] = manifestRepElement.getAttribute("specifiedPriority");
                   args[8] = manifestRepElement.getAttribute("expiry");
                   args[9] = manifestRepElement.getAttribute("specifiedExpiry");

                   // Collect an array of each queue name:
                   if (args[0].equalsIgnoreCase("QUEUE"))
                   {
                       queueNames[queueCount++] = args[1];
                   }

                   logger.log(Level.INFO, "Creating jms-entity '" + args[1] + "' in the application server.");
                   
                   mBeanServer.invoke(getAppServerObjectName(), "createJmsEntity", args, 
                           new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String",
                                          "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String",
                                          "java.lang.String", "java.lang.String" });
                   
                   // Moving on... increment before for next shot at loop:
                   begin = new Integer(begin.intValue() + 1);  
               
               } catch (Exception e)
               {
                  function = "Failed to create jms-entity '" + args[1] + "' of type '" + args[0] + "'";
                  logger.log(Level.WARNING, function, e);
                  throw new Exception(function, e);
               }
           }
       }
       
       // Now we have to deploy these definitions once again to the bus
       // if this is a WebSphere target:
       if (getAppServerObjectName().getKeyProperty("targetType").equalsIgnoreCase("Was6") || getAppServerObjectName().getKeyProperty("targetType").equalsIgnoreCase("Was7"))
       {
           logger.log(Level.INFO, "Creating the SIBus for instance '" + instanceName + 
                   "' in the application server.");
           
           // rte.jacl is expected in "bin" under the grandparent of the scf target directory
           File d = new File(scfTargetDir.getParentFile().getParentFile(), "bin");
           // A copy of rte.jacl is placed in the target directory.
           E1AgentUtils.copyFile(new File(d, "rte.jacl"), scfTargetDir);
           // rte.jacl is copied from the "bin" directory two levels above scfTargetDir into
           // scfTargetDir, and the copy's absolute path is passed to createSIBus together with the
           // bus name and queueNames. The array is passed whole, so its slots at or beyond
           // queueCount are null.
           Object[] args = new Object[3];
           args[0] = RTE_BUS;
           args[1] = queueNames;
           args[2] = (new File(scfTargetDir, "rte.jacl")).getAbsolutePath();
           mBeanServer.invoke(getAppServerObjectName(), "createSIBus", args, 
                              new String[] { "java.lang.String",
                                             "[Ljava.lang.String;",
                                             "java.lang.String" });           
       }
    }
    
    /**
     * Reverses createJMSEntites. It removes the bus first, for every server type, then plain
     * entities by name, factories by jndi, and repetitive entities by the same padded names that
     * creation produced. The rte.jacl path points at the copy placed in scfTargetDir during
     * creation. Any failure throws at once, so entries after it remain.
     */
    private void cleanupJMSEntities() throws Exception 
    {
        // Always remove the SIBus first:
        mBeanServer.invoke(getAppServerObjectName(), "removeSiBus", 
                           new String[] {RTE_BUS, (new File(scfTargetDir, "rte.jacl")).getAbsolutePath() },
                           new String[] { "java.lang.String",  "java.lang.String" });  
        
        // Remove the jms destinations listed in the scf-manifest.xml:
        DOMParser parser = new DOMParser();
        parser.parse((new File(installPath, "scf-manifest.xml")).toURL());
        // Get root node
        Element docElement = (Element)parser.getDocument().selectSingleNode("/scf-manifest");
        
        // First section is the simple <jms-entity>'s
        NodeList manifestNL = docElement.getElementsByTagName("jms-entity");
        
        // For each jms-entity node, 
        for (int i = 0; i < manifestNL.getLength(); i++) 
        {
            Element manifestElement = (Element) manifestNL.item(i);            
            String[] args = new String[1];

            try {
                args[0] = manifestElement.getAttribute("name");
                logger.log(Level.INFO, "Removing jms-entity '" + args[0] + "' from the application server." );
                mBeanServer.invoke(getAppServerObjectName(), "removeJmsEntity", args, 
                                             new String[] { "java.lang.String" });
            } catch (Exception e)
            {
                String function = "Failed to remove jms-entity '" + args[0] + "'";
                logger.log(Level.WARNING, function, e);
                throw new Exception(function, e);
            }
        }
    
        NodeList manifestEFNL = docElement.getElementsByTagName("jms-entity-factory");
        for (int i = 0; i < manifestEFNL.getLength(); i++) 
        {
            Element manifestElement = (Element) manifestEFNL.item(i);            

            String[] jndiArgs = new String[1];
            try {
                // Factories are removed by their jndi attribute, whereas entities are removed by
                // name.
                jndiArgs[0] = manifestElement.getAttribute("jndi");

                logger.log(Level.INFO, "Removing jms-entity factory '" + jndiArgs[0] + "' from the application server.");
                mBeanServer.invoke(getAppServerObjectName(), "removeJmsEntityFactory", jndiArgs, 
                                              new String[] { "java.lang.String" });
            } catch (Exception e)
            {
                String function = "Failed to remove jms-entity factory '" + jndiArgs[0] + "'";
                logger.log(Level.WARNING, function, e);
                throw new Exception(function, e);
            }
        }
        
        // Last section of scf-manifest.xml is a more complicated "repetitive" set of JMS definitions which
        // must be coaxed out:
        NodeList manifestRepNL = docElement.getElementsByTagName("jms-entity-repetitive");
        for (int i = 0; i < manifestRepNL.getLength(); i++)
        {
            Element manifestRepElement = (Element) manifestRepNL.item(i);
            int count = (new Integer(manifestRepElement.getAttribute("count"))).intValue();
            // count, begin and digits are read exactly as in createJMSEntites, so each removal
            // targets a name created there.
            Integer begin = new Integer(manifestRepElement.getAttribute("begin"));    // saved as an Integer because we will increment...
            for (int r=0; r<count; r++)
            {
                String[] args = new String[1];
      
                try {
                    String pad = padLeadingZeroes(begin, (new Integer(manifestRepElement.getAttribute("digits"))).intValue());
                    args[0] = manifestRepElement.getAttribute("name") + pad;
                    
                    logger.log(Level.INFO, "Removing jms-entity '" + args[0] + "' from the application server.");                    
                    mBeanServer.invoke(getAppServerObjectName(), "removeJmsEntity", args, 
                                                 new String[] { "java.lang.String" });                   
                    // Moving on... increment before for next shot at loop:
                    begin = new Integer(begin.intValue() + 1);  
                
                } catch (Exception e)
                {
                   String function = "Failed to remove jms-entity '" + args[0] + "'";
                   logger.log(Level.WARNING, function, e);
                   throw new Exception(function, e);
                }
            }
        }       
    }
    
	/**
	 * Need to override the WebServer performConfig setting of jndiProviderUrl.
     *
	 */
	public void performDefaultConfig(String userName)
	{
	   // run the normal WebServer config steps:
	   super.performDefaultConfig(userName);
	   
	   // Runs the WebServer defaults first, then overwrites monitoring, collector and events
	   // metric attributes with values built from the agent host, httpPort and the app server
	   // type. Any exception is only logged as a warning and ends the method; attributes set
	   // before the failure stay set and later ones are skipped.
	   try
	   {       
          String hostName = E1Agent.getAgent().getHostName();
          ObjectName targetONConfig = getMetricObjectName("config", "jas_perfmon");          
          
          String monitorUrl = "http://" + hostName + ":" + httpPort + "/ppm/monitor";
          mBeanServer.setAttribute(targetONConfig, new Attribute("monitorUrl", monitorUrl));
          
          String hostPort = "http://" + hostName + ":" + httpPort;
          mBeanServer.setAttribute(targetONConfig, new Attribute("hostPort", hostPort));
          
          String ppmIUrl = "http://" + hostName + ":" + httpPort + "/ppm/ppmi";
          mBeanServer.setAttribute(targetONConfig, new Attribute("ppmiUrl", ppmIUrl));

          
          // rteserver_perfcol receives the same ppmi URL as jas_perfmon, under the lower-case
          // attribute name ppmiurl.
          targetONConfig = getMetricObjectName("config", "rteserver_perfcol");
          mBeanServer.setAttribute(targetONConfig, new Attribute("ppmiurl", ppmIUrl));
          String collatorurl = "http://" + hostName + ":" + httpPort + "/ppm/Collator";
          mBeanServer.setAttribute(targetONConfig, new Attribute("collatorurl", collatorurl));

          // From here on targetONConfig points at the jas_events metric, so every later
          // setAttribute in this method, including the server-specific JNDI settings, writes to
          // jas_events.
          targetONConfig = getMetricObjectName("config", "jas_events");
          Iterator itr = mBeanServer.queryNames(ObjectName.getInstance("jde:metricType=config,instanceName=" + 
                                                                  instanceName + ",targetType=" + 
                                                                  targetType + 
                                                                  ",metricName=jdbj_bootstrap_datasource,*"), null).iterator();
           
          // The database type comes from the first jdbj_bootstrap_datasource config metric of this
          // instance; if none matches, itr.next() throws and the rest of the configuration is
          // skipped. "O" or "S" set the event transfer isolation to serializable, "W" or "I" set
          // it to repeatable read, and any other value leaves it unset by this method.
          ObjectName dbmsMetric = (ObjectName) itr.next();
          String dbmsType = mBeanServer.getAttribute(dbmsMetric, "databaseType").toString();
          if (dbmsType.equalsIgnoreCase("O") ||
         	dbmsType.equalsIgnoreCase("S"))
          {
         	mBeanServer.setAttribute(targetONConfig, new Attribute("eventtransfertransactionisolation", "serializable"));
          }
          else if (dbmsType.equalsIgnoreCase("W") ||
         		dbmsType.equalsIgnoreCase("I"))
          {
         	mBeanServer.setAttribute(targetONConfig, new Attribute("eventtransfertransactionisolation", "repeatable read"));
          }
          
          // Set some default values:
          ObjectName asConfig = getAppServerObjectName();
          // This local targetType, taken from the app server MBean name, shadows the field used in
          // the query above.
          String targetType = asConfig.getKeyProperty("targetType");
          // servername rebuilds an object name from only the app server's targetType and
          // instanceName keys; the oas branch reads opmnPort from it.
          String servername = "jde:targetType=" + asConfig.getKeyProperty("targetType") + ",instanceName=" + asConfig.getKeyProperty("instanceName");

          if (targetType.equalsIgnoreCase("Was6") || targetType.equalsIgnoreCase("Was7"))
          {                    
              // For WebSphere, the rmiPort attribute serves as the IIOP port, so host "h1" and
              // port 2809 give "corbaloc:iiop:h1:2809/NameServiceServerRoot".
              Integer iiopPort = (Integer) mBeanServer.getAttribute(asConfig, "rmiPort");

              // Set the JNDI provider on the metrics.xml:
              String jndiprovider = "corbaloc:iiop:" + hostName + ":" + iiopPort.intValue() + "/NameServiceServerRoot";
              mBeanServer.setAttribute(targetONConfig, new Attribute("jndiProviderURL", jndiprovider));
              
              mBeanServer.setAttribute(targetONConfig, new Attribute("initialContextFactory", "com.ibm.websphere.naming.WsnInitialContextFactory"));              
              // Set correct "localhost" variables metrics.xml:                          
              Object mqPort = mBeanServer.getAttribute(asConfig, "mqPort");               
                                       
              String nodeName = mBeanServer.getAttribute(asConfig, "nodeName").toString();            
              String serverName = asConfig.getKeyProperty("name");
               
              mBeanServer.setAttribute(targetONConfig, new Attribute("embeddedMQPort", mqPort));
              mBeanServer.setAttribute(targetONConfig, new Attribute("useembeddedmq", "true"));
              mBeanServer.setAttribute(targetONConfig, new Attribute("embeddedMQServerName", serverName));
              // Hyphens become underscores only in embeddedMQHostName; WASMEName keeps the raw
              // node name. Node "n-1" and server "s1" give host "n_1" and "n-1.s1-ORABus".
              mBeanServer.setAttribute(targetONConfig, new Attribute("embeddedMQHostName", nodeName.replace('-','_')));
              mBeanServer.setAttribute(targetONConfig, new Attribute("WASMEName", nodeName + "." + serverName + "-" + RTE_BUS));                
           }
           else if (targetType.startsWith("oas"))
           {                  
              String opmnPort = mBeanServer.getAttribute(ObjectName.getInstance(servername), "opmnPort").toString();
              // "opmn:ormi://<host>:<opmnport>:<dgroup>/<app>"
              String jndiprovider = "opmn:ormi://" + hostName + ":" + opmnPort + ":" + asConfig.getKeyProperty("J2EEServerGroup") + "/" + instanceName + "_" + APP_EVENT_PROCESSOR;
                
              mBeanServer.setAttribute(targetONConfig, new Attribute("jndiProviderURL", jndiprovider));
              mBeanServer.setAttribute(targetONConfig, new Attribute("initialContextFactory", "com.evermind.server.rmi.RMIInitialContextFactory"));              
              mBeanServer.setAttribute(targetONConfig, new Attribute("useembeddedmq", "false"));
           }
           else if (targetType.startsWith("owl"))
           {                         
              // The WebLogic t3 provider reuses httpPort, the same port as the monitoring URLs.
              String jndiprovider = "t3://" + hostName + ":" + httpPort;    
    
              mBeanServer.setAttribute(targetONConfig, new Attribute("jndiProviderURL", jndiprovider));
              mBeanServer.setAttribute(targetONConfig, new Attribute("initialContextFactory", "weblogic.jndi.WLInitialContextFactory"));  
              mBeanServer.setAttribute(targetONConfig, new Attribute("useembeddedmq", "false"));
           }
           else
           {
              // An unrecognized type leaves the JNDI and embedded MQ attributes on jas_events
              // unset by this method.
              logger.warning("Unrocognized web server type '" + targetType + "'");
           }
       }
       catch (AttributeNotFoundException e)
       {
          logger.log(Level.WARNING, "Failed when configuring metrics for instance '" + instanceName, e);
       }
       catch (InstanceNotFoundException e)
       {
           logger.log(Level.WARNING, "Failed when configuring metrics for instance '" + instanceName, e);
       }
       catch (Exception e)
       {
           logger.log(Level.WARNING, "Failed when configuring metrics for instance '" + instanceName, e);
       }
	}
	
    /**
     * Extracts the new component, then creates the JMS entities listed in its manifest before the
     * superclass performs the change. On "owl" servers this also stops the server, as
     * createJMSEntites does. No cleanupJMSEntities call runs first.
     */
    public void changeComponentWithUserName(String componentName, String userName) throws Exception
	{
       // Extract component into the target directories. The manifest component file is written into the installPath.
       logger.log(Level.FINER, "Extracting component :" + componentName);  
       extractComponent(componentName, installPath, true);        
            
       createJMSEntites();
            
       logger.log(Level.INFO, "Starting the changeComponent process for instance '" + instanceName + "'.");
       super.changeComponentWithUserName(componentName, userName);
    }
}
