package com.brivoza.mgmt.agent;

import com.brivoza.mgmt.components.ComponentCollection;
import com.brivoza.mgmt.targets.TargetCollection;
import com.brivoza.mgmt.targets.mgmtconsole.ManagementConsole;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.ProtectionDomain;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ValueExp;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.Registry;

/**
 * I am the main MBeanServer factory;  all requests to obtain the MBeanServer
 * should funnel through me and all requests to create a new MBeanServer should
 * also funnel through me.
 *
 */
public final class Server
	implements
		NotificationListener,
		MBeanRegistration
{
	/**
	 * The client port defines the starting port on which "client connections" from 
	 * remote agents attempt to connect.  The port is incremented between  1 and x 
	 * where x is the number of client connections currently established back to any
	 * connected agents.
	 */
	private int clientPort=14502;

		/**
		 * This is the port that the management agent is listening on.
		 */
    private int listenPort=-1;

  /**
   * The Log for this class.
   */
  private static Logger logger = Logger.getLogger(Server.class.getName());

  /**
   * The  MBeanServer;
   */
  private MBeanServer mBeanServer = null;

  /**
   * The agent object I communicate with.
   */
  private E1Agent theAgent = null;

  /**
   * The commons-modeler registry, containing information about all of the commons-modeler MBeans.
   */
  private Registry registry = null;

  /**
   * The singleton instance.
   */
  private static Server theServer = null;

    /**
     * This is the JMXMP connector server.
     */
    JMXConnectorServer cs = null;

    /**
     * The environment passed to the JMX connectors and connector server.
     */
    private HashMap jmxEnvironment = null;

    /**
     * This is the class name that we test to see whether we can create the
     * JMXConnectorServer that connects to the remote JVM.
     */
    private final String JMX_TEST_CLASS = "javax.management.remote.message.HandshakeBeginMessage";

    /**
     * Whether the service has shutdown.
     */
    private static boolean isShutDown = false;

    /**
     * I hold the notifications received from remote agents.
     */
    private NotificationLogger remoteNotificationLogger = null;

    /**
     * My target collection.
     */
    private TargetCollection targetCollection = null;

    private ObjectName objectName = null;

  /**
   * I am private right now since I'm a singleton factory
   */
  private Server () {

	// Enable the JMX remote RI 1.0.0 compatibility mode.
	System.setProperty("com.sun.jmx.remote.bug.compatible", "RI1.0.0");

       // Check to see if I'm running under an IBM JVM.
    try
    {
            // An IBM vendor string jumps straight to the catch block. IBM JVMs therefore always
            // get a new "jde" MBeanServer from MBeanServerFactory, never the platform server. A
            // missing java.vendor property also ends in the catch.
            if (System.getProperty("java.vendor").indexOf("IBM") != -1) throw new Exception("");
            // If running on Java 5 or newer, then we should use the platform MBeanServer.
            Class managementFactoryClass = Class.forName("java.lang.management.ManagementFactory");

            // If I got here, then I'm running Java 5 or later and I should use the platform MBeanServer.
            Method getPlatformMBeanServerMethod = managementFactoryClass.getMethod("getPlatformMBeanServer", null);
            // The method is looked up through reflection, so this class still loads where
            // java.lang.management is absent. Any failure here, ClassNotFoundException included,
            // falls back to the factory below.
            mBeanServer = (MBeanServer)getPlatformMBeanServerMethod.invoke(null, null);
    }
    catch(Throwable t)
    {
          // I do not know whether the "javax.management.builder.initial" system
          // property was already set, so I will preserve its state across the
          // MBeanServer creation process.
          try
          {

                  // setProperty returns the previous value. That value is put back below only when
                  // it was non-null.
                  String preservedMbeanInitial =
                             System.setProperty(
                                      "javax.management.builder.initial",
                                      "com.sun.jmx.mbeanserver.JmxMBeanServerBuilder");

                  // Create the JMX MBeanServer Object.
                  mBeanServer = MBeanServerFactory.createMBeanServer("jde");

                  // Restore the previous property, if it was set.
                  if (preservedMbeanInitial != null)
                  {
                          System.setProperty("javax.management.builder.initial", preservedMbeanInitial);
                  }
          }
          catch (Throwable t1)
          {
                  logger.log(Level.SEVERE, "Unable to create an MBeanServer;  The current process must be restarted in order for SCF management to properly function.", t1);
                  // Returning here skips the rest of construction and leaves mBeanServer,
                  // jmxEnvironment and registry null. getServer still calls initializeServer on
                  // this instance.
                  return;
          }
    }

    // Log the MBeanServer that was created.
    logger.log(Level.FINER, "Created MBeanServer of class '" + mBeanServer.getClass().getName() + "'");

 	// See whether JMXMPConnectorServer can be properly created.
    logger.log(Level.FINEST, "Trying to load 'javax.management.remote.message.HandshakeBeginMessage'.");

 	// Set up the JMX environment...
    jmxEnvironment = new HashMap();
    // The provider packages are joined with '|'. Every connector and connector server built from
    // jmxEnvironment searches them for the JMXMP provider.
    jmxEnvironment.put("jmx.remote.protocol.provider.pkgs",
    		"com.sun.jmx.remote.protocol" +
    		"|com.sun.jmx.remote.protocol.jmxmp" +
    		"|com.sun.jmx.remote.protocol.jmxmp.ClientProvider");

 	// Store the default class loader into the jmx environment.
 	try
	{
 		Class testClass = Class.forName(JMX_TEST_CLASS);
 		// The loader that could load the JMXMP message class becomes the default class loader for
 		// the connectors.
 		jmxEnvironment.put("jmx.remote.default.class.loader", testClass.getClassLoader());
 		logger.log(Level.FINEST, "Successfully stored the classloader into the jmx environment.");
	}
 	catch (Throwable t)
 	{
 		try
 		{
 			// Fall back to the context class loader if it can load the test class.
			Thread.currentThread().getContextClassLoader().loadClass(JMX_TEST_CLASS);
	 		// The context class loader is stored only after it has loaded the test class. If
	 		// neither loader can load it, the environment carries no default class loader.
	 		jmxEnvironment.put("jmx.remote.default.class.loader", Thread.currentThread().getContextClassLoader());
	 		logger.log(Level.FINEST, "Successfully stored the classloader into the jmx environment. (2)");
 		}
 		catch(Throwable t1)
 		{
 			logger.severe("Unable to find a class loader that can load '" + JMX_TEST_CLASS + "', JMXMP connections may not work.  Starting the server anyways.");
 		}
	}

 	// Support for TLS JMXMP connections.
 	try
 	{
            logger.log(Level.CONFIG, "Java System Properties: '" + System.getProperties() + "'.");

            SSLSocketFactory sslSocketFactory = null;
            SSLContext sslContext = null;


            // IBM JVMs and WebSphere-embedded agents use the IBMJSSE2 provider with
            // MyX509TrustManager. All other JVMs use the default SSLContext trust managers.
            if (System.getProperty("java.vendor").indexOf("IBM") != -1 || isEmbeddedInWebSphere())
            {
                   // Attach the custom trust manager to a SSL Context.
		    Security.addProvider((Provider)Class.forName("com.ibm.jsse2.IBMJSSEProvider2").newInstance());
                   sslContext = SSLContext.getInstance("TLSv1", "IBMJSSE2");
                   sslContext.init(
                            null,
 		                     new TrustManager[]{new MyX509TrustManager()},
 		                     null);
            }
            else
            {
                   sslContext = SSLContext.getInstance("TLSv1");
 		    // Passing null for all three arguments makes JSSE use its default key managers, trust
 		    // managers and random source.
 		    sslContext.init(null, null, null);
            }
            sslSocketFactory = sslContext.getSocketFactory();

            String[] cipherSuites = sslSocketFactory.getSupportedCipherSuites();
 		for (int i=0; i<cipherSuites.length; i++)
 		{
 			logger.log(Level.FINEST, "Available Cipher:  " + cipherSuites[i]);
 		}
 		// These TLS keys go into the same jmxEnvironment used by startListener and by the outgoing
 		// connectors in ClientConnection.register. Both ends are therefore configured alike.
 		jmxEnvironment.put("jmx.remote.profiles", "TLS");
 		jmxEnvironment.put("jmx.remote.tls.socket.factory", sslSocketFactory);
 		jmxEnvironment.put("jmx.remote.tls.enabled.protocols", "TLSv1");
 		jmxEnvironment.put("jmx.remote.tls.enabled.cipher.suites", "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");
 	}
 	catch (Throwable t)
 	{
 		// After a failure the environment lacks the TLS keys, but it keeps the provider packages
 		// and class loader set above.
 		logger.log(Level.SEVERE, "Unable to initialize the TLS secure socket communications;  the management agent will not be available.", t);
 	}

    // Modeler support.
    logger.log(Level.FINER, "Creating the commons-modeler registry.");
    Registry oldRegistry = registry;
    Registry.setUseContextClassLoader(true);
    oldRegistry = registry;
    registry = Registry.getRegistry(this, this);

    // Connect to the mBeanServer
    try
    {
      // Set the MBeanServer and load up the mBeanDescriptors.
      registry.setMBeanServer(mBeanServer);
      // All descriptor files share one try block. The first one that fails to load stops every
      // load after it.
      registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/mbeans-descriptors.xml"));
      registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/agent/mbeans-descriptors.xml"));
      registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/targets/mbeans-descriptors.xml"));
      registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/targets/entserver/mbeans-descriptors.xml"));
      registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/targets/log/mbeans-descriptors.xml"));
      registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/targets/oas/mbeans-descriptors.xml"));
      registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/targets/owl/mbeans-descriptors.xml"));
      registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/targets/was/mbeans-descriptors.xml"));
      registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/targets/ccr/mbeans-descriptors.xml"));
      registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/targets/jdbcserver/mbeans-descriptors.xml"));
        registry.loadDescriptors(getResourceURL("/com/brivoza/mgmt/targets/dadriver/mbeans-descriptors.xml"));
    }
    catch (Throwable t)
    {
      logger.log(Level.SEVERE, "Caught exception while attemptnig to load the commons modeler mbean descriptors.  The behavior of SCF is indetermined.", t);
    }

    // End the constructor.
    logger.log(Level.FINER, "Created the management server.");
  }


   /***************************************************************************
    * My singleton accessor method.
    ***************************************************************************
    * @return The single instance of myself.
    */
   public static synchronized Server getServer()
   {
      // theServer is assigned before initializeServer runs. A reentrant getServer call from the
      // same thread during initialization therefore gets this same instance instead of building
      // another one.
      return (theServer == null) ? (theServer = new Server()).initializeServer() : theServer;
   }

    /**
     * Use this method to tell whether the server has been created yet.
     * @return Whether the server exists yet.
     */
    public static synchronized boolean serverExists()
    {
         return theServer != null;
    }


    /**
     * I return whether the Java virtual machine is embedded in a WebSphere
     * instance.  I am used to decide which SSL settings to use.
     * @return Whether I'm running in a WebSphere instance.
     */
    public boolean isEmbeddedInWebSphere()
    {
            // A property set to the literal text "empty" counts as absent. The agent is treated as
            // embedded as soon as any one of the three properties has another value.
            if ("empty".equals(System.getProperty("was.repository.root", "empty")) &&
                 "empty".equals(System.getProperty("was.status.socket", "empty")) &&
                 "empty".equals(System.getProperty("ibm.websphere.internalClassAccessModel", "empty")))
            {
                    logger.log(Level.CONFIG, "While determining SSL settings, isEmbeddedInWebSphere() has detected this is NOT an Embedded Agent running in WebSphere.");
                    return false;
            }
            else
            {
                    logger.log(Level.CONFIG, "While determining SSL settings, isEmbeddedInWebSphere() has detected this is an Embedded Agent running in WebSphere.");
                    return true;
            }
    }

  /**
   * Initializes the server.
   * @return The server object.
   */
  private Server initializeServer ()
  {
        logger.log(Level.FINER, "Initializing the management server.");

        // Obtain the agent.
        theAgent = E1Agent.getAgent();

        // Try to see what the management client port is by default.
        String clientPortText = (String)theAgent.agentConfigProperties.get("management.client.port");
        if (clientPortText != null)
        {
                try 
                {
                        // A value that does not parse leaves clientPort at its current value.
                        this.clientPort = Integer.valueOf(clientPortText);
                }
                catch (Throwable t) 
                {
                        // Ignored.
                }
        }

        logger.log(Level.FINER, "Creating the remote notification logger.");

        // Register myself with the MBeanServer.
        logger.log(Level.FINER, "Registering the management server with the the JMX MBeanServer.");

        // Register the agent and the management MBeans.
        try
        {
                logger.log(Level.FINER, "Registring the management agent MBean with name jde:targetType=jdeAgent");
                // Other code names this agent MBean directly. It is the listener added in
                // registerRuntimeMetric and removed in unregisterComponent, so its name must stay
                // "jde:targetType=jdeAgent".
                registry.registerComponent(theAgent, "jde:targetType=jdeAgent", "jdeAgent");

                // Register myself as an MBean.
                try
                {
                       registry.registerComponent(this, ObjectName.getInstance("jde:targetType=management_agent_server"), "management_agent_server");
                }
                catch (Throwable t)
                {
                       logger.log(Level.SEVERE, "Unable to register the management agent server mbean", t);
                }

                // Agent types 2 and 1 get both collections. Each collection is registered in its
                // own try block, so a failure in one does not prevent the other.
                if (theAgent.getAgentType() == 2 ||
                          theAgent.getAgentType() == 1)
                {
                       // create the type specific servers.
                       ComponentCollection theCollection = null;

                       try
                       {
                               theCollection = new ComponentCollection();
                               registry.registerComponent(theCollection, "jde:targetType=ManagedComponents", "ManagedComponents");
                       }
                       catch (Exception ex)
                       {
                              logger.log(Level.SEVERE, "Unable to create the software repository manager, managing software components will be unavailable", ex);
                       }

                      try
                      {
                            targetCollection = new TargetCollection();
                            registry.registerComponent(targetCollection, "jde:targetType=ManagedTargets", "ManagedTargets");
                           
                      }
                      catch (Exception ex)
                      {
                              logger.log(Level.WARNING, "Unable to create the managed instance manager, managed instances will not be available", ex);
                      }
                }

                if (theAgent.getAgentType() == 1)
                {
                      // A failure in this type 1 block is caught by the outer catch and only
                      // logged.
                      ManagementConsole theManagementConsole = new ManagementConsole();
                      registry.registerComponent(theManagementConsole, "jde:targetType=mgmtconsole,instanceName=home", "mgmtconsole");
                      ManagementConsole.getInstance().addManagedHome(theAgent.getHostName(), theAgent.getJdeHome(), this.getMBeanServer());
                }

        }
	  	catch (Exception e)
	  	{ 
	  		logger.log(Level.SEVERE, "Unable to create management agent server", e); 
	  	}

        // This always returns the instance, even when some registrations above only logged a
        // failure.
        return this;
    }


  /**
   * I return the Registry Object
   * @return The Registry Object.
   */
  public Registry getRegistry()
  {
    return registry;
  }

  /**
   * I return the MBeanServer Object used by this server.
   * @return The MBeanServer Object.
   */
  public MBeanServer getMBeanServer ()
  {
    return mBeanServer;
  }

	/**
	 * Returns the port on which we're listening.
	 *
	 * @return The port on which this end is listening.
	 */
     public int getListenPort()
    {
		  return listenPort;
    }

  /**
   * Returns whether I'm currently listening for remote connections.
   * @return Whether I'm listening.
   */
   public boolean isListening()
   {
	 	// cs is null before the first startListener and after stopListener.
	 	return (cs != null) && cs.isActive();
   }


  /**
   * Starts up the remote listener.
   *
   * @param listenerPort The port on which to listen for remote connections.
   *
   * @throws java.io.IOException if an I/O error occurs.
   */
  public synchronized void startListener(int listenerPort)
	throws MalformedURLException, IOException
  {
	  	logger.log(Level.INFO, "Starting the management agent listener on port '" + listenerPort + "'.");

		// See if we're already listening.
		if (cs != null && cs.isActive()) return;

		// We're going to start using the JMXMP protocol from this point on.
		JMXServiceURL url = new JMXServiceURL("jmxmp", null, listenerPort);

		// Create the local JMXMP connector server with the prepared environment.
		logger.fine("Attempting to start the local management agent listener on port " + listenerPort);
		try
		{
			cs = javax.management.remote.JMXConnectorServerFactory.newJMXConnectorServer(url, jmxEnvironment, mBeanServer);

			// Listen for client connection notifications.
			cs.addNotificationListener(this,
				   					 new NotificationFilter() {
					// Only connection open, close and failure notifications reach
					// handleNotification.
					public boolean isNotificationEnabled(Notification n)
						  {
							 return n instanceof JMXConnectionNotification;
						 }}
						, null);
		}
		catch (IOException e)
		{
			logger.log(Level.WARNING, "Unable to start the local management agent listener on port " + listenerPort +
					", caught an exception", e);
			throw e;
		}

		// Attempt to listen for the incoming connections.
		cs.start();
		logger.fine("Succesfully started the management agent listener on port " + listenerPort);
		// listenPort changes only after start has succeeded.
		this.listenPort = listenerPort;
  }

  /**
   * This stops listening for incoming notifications.
   */
  public synchronized void stopListener()
  {
  	logger.entering(getClass().getName(), "stopListener");
	if (cs == null || !cs.isActive()) return;
	logger.fine("Attempting to stop the management agent listener.");

	try
	{
		try { cs.removeNotificationListener(this); }
		catch (ListenerNotFoundException ex)
		{
			// This is ignored.
		}
		cs.stop();
		logger.fine("Successfully stopped management agent listener.");
	}
	catch (IOException e)
	{
		logger.log(Level.WARNING, "Caught an exception while stopping the management agent listener.  The listener is effectively stopped, however.", e);
	}
	// These are reset even when stop threw, so isListening reports false and getListenPort reports
	// -1.
	cs = null;
	listenPort = -1;
  }

    /**
     * Registers a component like Registry.registerComponent does, and returns the registered
     * instance, whose name the component may have chosen itself in preRegister when objectName
     * is null.
     */
    public ObjectInstance registerComponent(Object bean, ObjectName objectName, String type) throws Exception
    {
        ManagedBean managedBean = registry.findManagedBean(bean.getClass(), type);
        // A name that is already registered is unregistered first. Registering again replaces the
        // MBean instead of failing because the name is taken.
        if (objectName != null && mBeanServer.isRegistered(objectName))
        {
            mBeanServer.unregisterMBean(objectName);
        }
        return mBeanServer.registerMBean(managedBean.createMBean(bean), objectName);
    }

    public void unregisterComponent(String objectName)
    {
        try
        {
            // An unparseable name is logged as a warning and never thrown to the caller.
            unregisterComponent(ObjectName.getInstance(objectName));
        }
        catch(Throwable t)
        {
            logger.log(Level.WARNING, "Failed to unregister the component with objectName '" + objectName + "'.", t);
        }
    }

    public void unregisterComponent(ObjectName objectName)
    {
        if (objectName == null)
        {
           return;
        }
        logger.finer("Unregistering component with name '" + objectName.toString() + "'.");
        try
        {
            if (mBeanServer.isRegistered(objectName))
            {
                try
                {
                    // This removes the jdeAgent listener that registerRuntimeMetric adds to
                    // broadcasting metrics. A component that never had the listener just ends up
                    // here and is ignored.
                    mBeanServer.removeNotificationListener(
                                  ObjectName.getInstance("jde:targetType=jdeAgent"),
                                  objectName);
                }
                catch(Throwable t)
                {
                       // Ignored.
                }
                mBeanServer.unregisterMBean(objectName);
            }
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Failed to unregister the component with objectName '" + objectName + "'.", t);
        }
    }

    /**
     * This method is responsible for registering a newly created runtime metric.<br><br>
     */
    public String registerRuntimeMetric(Object theObject, Hashtable properties, String metricName)
    {
        try
        {
            // A non-null properties table belongs to the caller and is changed in place. It gains
            // instanceName, metricName, metricType and targetType.
            if (properties == null) properties = new Hashtable();

            // Assign the instance name (unless I inherit the instance name).
            if (!properties.containsKey("instanceName") && theAgent.getInstanceName() != null)
            {
                   // An instanceName supplied by the caller is kept. The agent's value only fills
                   // a gap.
                   properties.put("instanceName", theAgent.getInstanceName());
            }

            // Add the name property.
            if (metricName != null) properties.put("metricName", metricName);

            // Set the metric type to runtime in order to identify the metric at runtime (versus a MBean metric).
            properties.put("metricType", "runtime");

            // Inherit the targetType if one isn't set and one exists on the agent.
            if (!properties.containsKey("targetType") && theAgent.getTargetType() != null)
            {
                   // A targetType supplied by the caller is kept. The agent's value only fills a
                   // gap.
                   properties.put("targetType", theAgent.getTargetType());
            }

            // Create the name under the "jde" domain with the Hashtable that was supplied.
            ObjectName objectName;
            try
            {
                objectName = new ObjectName("jde", properties);
            }
            catch(Exception e)
            {
                String message =
                       new StringBuffer("Unable to create the runtime metric with name '")
                               .append(metricName)
                               .append("'.")
                               .toString();
                logger.log(Level.WARNING, message, e);
                throw e;
            }

            // Register the runtime metric.
            String message =
                  new StringBuffer("Registering runtime metric with name '")
                          .append(objectName.toString())
                          .append("'.")
                          .toString();
            logger.finer(message);
            
            // metricName also serves as the commons-modeler type that registerComponent looks up.
            // The notification logger, for example, is registered as "notification_logger".
            ObjectInstance objectInstance = registerComponent(theObject, objectName, metricName);

            if (theObject instanceof NotificationBroadcaster)
            {
                   try
                   {
                            // The jdeAgent MBean listens to every runtime metric that broadcasts.
                            // If adding the listener fails, the metric stays registered and the
                            // failure is only logged.
                            mBeanServer.addNotificationListener(
                                     objectInstance.getObjectName(),
                                     ObjectName.getInstance("jde:targetType=jdeAgent"),
                                     null,
                                     null);
                   }
                   catch(Throwable t)
                   {
                           String warningMessage = 
                                       new StringBuffer("Failed to add a notification listener for the  MBean with name '")
                                               .append(objectName.toString())
                                               .append("', notifications not be handled.")
                                               .toString();
                           logger.log(Level.WARNING, warningMessage, t);
                   }
            }

            // Return the string representation of the object name that got registered.
            return objectInstance.getObjectName().toString();
        }

        catch (Throwable t)
        {
            // Create the exceptionMessage.
            StringBuffer exceptionMessage = new StringBuffer(60);
            // properties is never null here, because the first statement replaced a null argument.
            exceptionMessage.append("Unable to successfully register object with name '")
                            .append("jde")
                            .append(':');

            // The keys appear in the Hashtable's iteration order. The text is for the log only and
            // is not a usable ObjectName.
            for (Iterator keys = properties.keySet().iterator(); keys.hasNext();)
            {
               String key = (String)keys.next();

               exceptionMessage.append(key).append('=').append(properties.get(key));

               if (keys.hasNext())
               {
                  exceptionMessage.append(',');
               }
            }
            exceptionMessage.append('.');
            logger.log(Level.WARNING, exceptionMessage.toString(), t);
            // Null is the only signal of failure. The cause is only logged.
            return null;
        }
    }

    public boolean removeRuntimeMetric(Hashtable properties, String metricName)
    {
        logger.entering(getClass().getName(), "removeRuntimeMetric");
        try
        {
            if (properties == null) properties = new Hashtable();

            // Assign the instance name.
            if (theAgent.getInstanceName() != null && !theAgent.getInstanceName().equals(properties.get("instanceName")))
            {
                   properties.put("instanceName", theAgent.getInstanceName());
            }

            // Add the name property.
            if (metricName != null) properties.put("metricName", metricName);

            // Inherit the targetType if one exists on the server;
            if (theAgent.getTargetType() != null)
            {
                   // The agent's targetType always replaces the caller's value here.
                   properties.put("targetType", theAgent.getTargetType());
            }

            // Set the metric type to runtime in order to identify the metric at runtime (versus a MBean metric).
            properties.put("metricType", "runtime");

            // Unregister the component.
            unregisterComponent((new ObjectName("jde", properties)).toString());

            return true;
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Caught exception while removing runtime metric with name '" + metricName + "'.", t);
            return false;
        }
    }

    /**
     * Returns the JMX Environment.
     *
     * @return The JMX Environment.
     */
    public Map getJmxEnvironment()
    {
      return jmxEnvironment;
    }


    /**
     * I return the URL of the resource described by the input resource name.
     *
     * @param resourceName The name of the resource, in the form of a canonical
     *	resource name such as /com/brivoza/tools/resources/agent/logsynch/E1SyncServerJdecfg.xml.
     * @return the URL of the resource described by the input resource name.
     */
    public URL getResourceURL(String resourceName)
    {
      logger.finest("Attempting to load resource with name '" +
                                    resourceName + "'.");

      // Try to load up the URL.
      URL returnURL = Server.class.getResource(resourceName);

      // See if the URL is null.
      if (returnURL == null)
      {
        logger.finest("Unable to load '" + resourceName + "' using Server.class.getResource()");
        returnURL = Thread.currentThread().getContextClassLoader().getResource(resourceName);

        // See if the URL is still null.
        if (returnURL == null)
        {
          logger.finest("Unable to load '" + resourceName + "' using Thread.currentThread().getContextClassLoader().getResource()");
          returnURL = this.getClass().getClassLoader().getResource(resourceName);

          // See if the URL is still null after trying to load it with my own class loader.
          if (returnURL == null)
          {
            logger.finest("Still uable to load '" + resourceName + "' using ClassLoader.getSystemResource(), trying to load from a JAR");

            // As a last resort, build the URL from the location of my own code source.
            ProtectionDomain domain = this.getClass().getProtectionDomain();
            if (domain != null)
            {
              CodeSource source = domain.getCodeSource();
              if (source != null)
              {
                String jarLocation = source.getLocation().toString();
                // For a jar code source at file:/lib/agent.jar and the name /com/x.xml, this
                // builds "jar:file:/lib/agent.jar!/com/x.xml". Any other code source location is
                // used as the URL unchanged.
                if (jarLocation.endsWith(".jar"))
                {
                  jarLocation = new StringBuffer("jar:")
                                    .append(jarLocation)
                                    .append("!")
                                    .append(resourceName)
                                    .toString();
                }
                try
                {
                  returnURL = new URL(jarLocation);
                }
                catch (MalformedURLException mE)
                {
                  logger.finer("I truely give up for resource '" + resourceName + "'.");
                  // Null is also returned further down when there is no protection domain or code
                  // source.
                  return null;
                }
              }
            }
          }
        }
      }
      logger.finer("Found URL for resource '" + resourceName + "' as '" +
                                    ((returnURL != null) ? returnURL.toString() : "null") + "'.");
      return returnURL;
    }



   /**
    * Queries for MBean names across all management servers from a JDE Home running
    * that corresponds to the input parameters to the method.
    * @return The corresponding names.
    */
   public Map queryNamesAcrossAgents(int agentType, Set urls, ObjectName name, QueryExp query)
           throws Exception
   {
          MBeanServerConnection agentServer = null;

         // Get the server that the names must come from.
         if (theAgent.getAgentType() != 1)
         {
             if (null == (agentServer = theAgent.getManagementServerConnection()))
             {
                   throw new Exception("Unable to query names across agents when a management console connection is not available.");
             }
         }
         else
         {
                agentServer = getMBeanServer();
         }

         HashMap namesMap = new HashMap();

         if (agentServer == null)
         {
                // A console whose MBeanServer is null gets an empty map.
                return namesMap;
         }

         // Check to see if the urls are known.
         if (urls == null || urls.isEmpty())
         {
               // A non-empty urls set skips discovery. An empty set passed in is filled in place
               // with the discovered URLs.
               if (urls == null) urls = new HashSet();
               // Only client connections that have been given a port (hostPort > 0) are
               // considered.
               QueryExp result = Query.gt(Query.attr("hostPort"), Query.value(0));

               // Return all servers for a wild card.
               if (agentType == -1)
               {
                      // The wildcard -1 keeps every agent type except 2.
                      QueryExp innerQuery =
                               Query.not(Query.eq(
                                        Query.value(2),
                                        Query.attr("agentType")));
                      result = Query.and(innerQuery, result);
               }

               // Return servers having at least one of the input types.
               else if (agentType > 0)
               {
                       // agentType is read as a bit set. For example, 3 selects types 2 and 1. A
                       // positive value without bits 1, 2 or 4, such as 8, produces an empty
                       // in-list that matches no connection. Zero and negative values other than
                       // -1 add no type filter.
                       ArrayList querylist = new ArrayList();
                       if ((agentType & 2) != 0)
                       {
                              querylist.add(Query.value(2));
                       }
                       if ((agentType & 4) != 0)
                       {
                              querylist.add(Query.value(4));
                       }
                       if ((agentType & 1) != 0)
                       {
                              querylist.add(Query.value(1));
                       }
                       QueryExp innerQuery = 
                                Query.in(Query.attr("agentType"), (ValueExp[])querylist.toArray(new ValueExp[0]));
                       result = Query.and(innerQuery, result);
               }

               // Search scoped to the client connection objectname domain.
               Set clientConnections = 
                            agentServer.queryNames(
                                    new ObjectName("jde:targetType=client_connection,*"),
                                    result);

              if (clientConnections != null)
              {
                  Iterator cursor = clientConnections.iterator();
                  while (cursor.hasNext())
                  {
                         ObjectName connectionName = (ObjectName)cursor.next();
                         String hostName = agentServer.getAttribute(connectionName, "hostName").toString();
                         Integer hostPort = (Integer)agentServer.getAttribute(connectionName, "hostPort");
                         if (hostName != null && hostPort != null)
                         {
                                // Each discovered connection becomes a jmxmp URL built from its
                                // host name and its assigned port.
                                urls.add(new JMXServiceURL("jmxmp", hostName, hostPort));
                         }
                  }
              }
         }
         Iterator urlcursor = urls.iterator();
         while (urlcursor.hasNext())
         {
             JMXServiceURL url = (JMXServiceURL)urlcursor.next();
             try
             {
                    // Agents that cannot be reached or that fail the query are left out without
                    // notice. Only non-empty results are stored, keyed by the connection that
                    // produced them.
                    MBeanServerConnection remoteConnection = getRemoteAgentConnection(url.getHost(), url.getPort());
                    Set results = remoteConnection.queryNames(name, query);
                    if (results != null && !results.isEmpty())
                    {
                            namesMap.put(remoteConnection, results);
                    }
             }
             catch (Throwable t)
             {
                        // ignored;
             }
         }

        // If this is a console, and it should query the local agent.
        if ((agentType & 1) != 0
               && theAgent.getManagementServerConnection() != null)
        {
             try
             {
                    Set results = theAgent.getManagementServerConnection().queryNames(name, query);
                    if (results != null && !results.isEmpty())
                    {
                            namesMap.put(theAgent.getManagementServerConnection(), results);
                    }
             }
             catch (Throwable t)
             {
                    // Ignored.
             }
        }

        // Return the result.
        return namesMap;
    }


   /**
    * I will return the config file contents for the desired instance.
    *
    * @param instanceName The name of the instance whose config files we are
    *   to return.
    * @return The config files for the desired instance.
    */
   public Map findConfigFilesByInstanceName(String instanceName) throws Exception
   {
       Map searchResults = new HashMap();
       StringBuffer objectNameBuf = new StringBuffer(128);
       // instanceName goes into the name unquoted. A value containing characters such as ',' or
       // '=' makes getInstance throw.
       objectNameBuf.append("jde:targetType=webserver,instanceName=")
                .append(instanceName);

       ObjectName WebServerBeanObjectName = ObjectName.getInstance(objectNameBuf.toString());

       searchResults = queryNamesAcrossAgents(
                         2,
                         null,
                         WebServerBeanObjectName,
                         Query.eq(Query.attr("instanceName"), Query.value(instanceName)));

       // Only the first connection and the first non-null name found are used. HashMap order
       // decides which one wins when several match.
       Iterator instanceIterator = searchResults.keySet().iterator();
       MBeanServerConnection serverConnection = null;
       ObjectName theInstanceBean = null;

       while (instanceIterator.hasNext())
       {
           serverConnection = (MBeanServerConnection)instanceIterator.next();
           Iterator iterator = 
               ((Set)searchResults.get(serverConnection)).iterator();
           while (iterator.hasNext())
           {
               theInstanceBean = (ObjectName)iterator.next();
               if (theInstanceBean != null) break;
           }
           if (serverConnection != null && theInstanceBean != null) break;
       }

       // See whether we have found the server connection and the bean
       // name.  At this point, we know what we need to do.
       if (serverConnection != null && theInstanceBean != null)
       {
           // searchResults changes meaning here: the map of connections to names is replaced by
           // the attribute's map of config files.
           searchResults =
               (Map)serverConnection.getAttribute(
                     theInstanceBean,
                     "configFileContents");
       }
       else searchResults = new HashMap();

       // Return whatever we found.
       return searchResults;
   }

    /**
     * I will get the MBeanInfo from the commons-modeler.
     *
     * @param metadataLocation The name of the mbean defined in the commons-modeler XML that I
     *   will turn into a MBeanInfo.
     * @return The ModelMBeanInfo from the  MBean.
     */
    public ModelMBeanInfo getMBeanInfoFromMBean(String metadataLocation)
    {
      // Null means metadataLocation is not among the loaded descriptors.
      ManagedBean managedBean = registry.findManagedBean(metadataLocation);
      if (managedBean != null)
      {
        return managedBean.createMBeanInfo();
      }
      return null;
    }

        /**
	 * I want to formally implement the finalize method since the
	 * class represents a shared resource.
	 */
	public void finalize()
		throws Throwable
	{
        if (remoteNotificationLogger != null &&
                  mBeanServer != null &&
                  remoteNotificationLogger.getObjectName() != null)
        {
            try
            {
                   mBeanServer.unregisterMBean(remoteNotificationLogger.getObjectName());
            }
            catch(Throwable t)
            {
                    // Ignored.
            }
        }
        // shutdown returns at once when the singleton has already been cleared.
        shutdown();
	}


  /**
   * Stops the listener, unregisters myself and releases the MBeanServer.
   */
  public synchronized void shutdown () throws MalformedObjectNameException
  {
    // Make sure I'm not already shutdown.
    if (theServer == null) return;

    // I'm shutting servers down.
    isShutDown = true;

    // Stop listening for new connections.
    if (theServer != null)
    {
        theServer.stopListener();
    }

    // An instance that was never registered reaches the ignored InstanceNotFoundException.
    try { mBeanServer.unregisterMBean(this.objectName); }
    catch (MBeanRegistrationException | InstanceNotFoundException e)
    {
        // Ignored.
    }

    // Clean up my Registry and MBeanServer stuff.
    registry.resetMetadata();
    registry = null;
    // Once cleared, the next getServer call builds and initializes a new server.
    theServer = null;
    if (mBeanServer != null)
    {
        // Names still registered under "jde" are only logged at FINER. They are not unregistered
        // here.
        Iterator namesIterator = mBeanServer.queryNames(ObjectName.getInstance("jde:*"), null).iterator();
        ObjectName theName = null;
        while (namesIterator.hasNext())
        {
              theName = (ObjectName)namesIterator.next();
              logger.finer("Still Registered:  " + theName.toString());
        }
        MBeanServerFactory.releaseMBeanServer(mBeanServer);
    }
    mBeanServer = null;
  }

    /*******************************************************************************************
     * I implement the NotificationListener interface to handle remote JMX Connection Notifications.
     *
     *******************************************************************************************
     *
	 * {@inheritDoc}
	 */
	public void handleNotification(Notification notification, Object handback)
	{
        if (notification instanceof JMXConnectionNotification)
        {
            JMXConnectionNotification connectionNotification = (JMXConnectionNotification)notification;
            if (JMXConnectionNotification.OPENED.equals(connectionNotification.getType()))
            {
                logger.log(Level.FINEST, "A new JMX client connection has been received with id '" +
                                                 connectionNotification.getConnectionId() + "'.");
                try
                {
                    // Quoting keeps connection ids that contain characters such as ':' or ' '
                    // legal as a key value. The close branch builds the same quoted name, so both
                    // branches refer to the same MBean.
                    registry.registerComponent(
                                      new ClientConnection(connectionNotification.getConnectionId()),
                                      "jde:targetType=client_connection,connectionId=" +
                                            ObjectName.quote(connectionNotification.getConnectionId()),
                                      "client_connection");
                }
                catch (Exception ex)
                {
                    logger.log(Level.WARNING, "Failed to register a new client connection with id '" +
                             connectionNotification.getConnectionId() + "'.", ex);
                }
            }
            else if (JMXConnectionNotification.CLOSED.equals(connectionNotification.getType()) ||
                           JMXConnectionNotification.FAILED.equals(connectionNotification.getType()))
            {
                logger.log(Level.FINEST, "The JMX client connection with id '" +
                                                 connectionNotification.getConnectionId() + "' has been closed.");
                registry.unregisterComponent("jde:targetType=client_connection,connectionId=" +
                                                     ObjectName.quote(connectionNotification.getConnectionId()));
            }
        }
	}

    /**
     * I maintain information about a remote agent that has EVER connected to this
     * server.  I listen for connection related events from the clients that I know about and 
     * fire off notifications.
     *
     * @see javax.management.NotificationListener
     */
    public final class ClientConnection
            implements NotificationListener
    {
        /**
         * The host name that this Client represents.
         */
        private String hostName = null;

        /**
         * If known, the JDE Home that I am representing.
         */
        private String jdeHome = null;

        /**
         * The Port that this client is listening on.
         */
        private int hostPort = 0;

        /**
         * The last time this client was contacted.
         */
        private String lastContact = null;

        /**
         * The Agent type running on the client.
         */
        private int agentType = -1;

        /**
         * The identifier used by the JMX Service for the connection.
         */
        private String connectionId = null;

        /**
         * The name of the instance.
         */
        private String instanceName = null;

        /**
         * The type of target that this is.
         */
        private String targetType = null;

        /**
         * The node ID maintained for the client.
         */
        private String nodeId = null;

        /**
         * The remote agent connection.
         */
        private JMXConnector remoteAgentConnection = null;

        /**
         * Whether I've successfully queried to see the instances for this remote agent.
         */
        private boolean instancesQueried = false;

        /**
         * Creates a new client connection for the given connection id.
         *
         */
        public ClientConnection(String connectionId)
        {
            // A null id would give a ClientConnection that cannot be named or looked up. It is
            // rejected before any field is set.
            if (connectionId == null)
            {
                throw new NullPointerException("connectionId must not be null");
            }
            this.connectionId = connectionId;
            // lastContact holds Date.toString text in the JVM's default time zone, not a parsable
            // timestamp.
            lastContact = Calendar.getInstance().getTime().toString();
        }

        /**
         * All clients must register themselves to me so that I can track them when a connection is
         * established.
         *
         * @param name The name to assign to this client server.
         * @param port  The port that this server is listening on.
         * @param agentType The type of agent that is running on this client.
         *
         * @return The assigned client port, or -1 if a new client port is not known.
         */
        public int register(String name, int port, int agentType)
        {
              return register(name, port, agentType, null);
        }

        public int register(String name, int port, int agentType, String jdeHomeLocation)
        {
            // Store the last contact time.
            String thisContact = Calendar.getInstance().getTime().toString();

            // Store the hostname and server type.
            this.hostName = name;
            this.agentType = agentType;
            // The first non-null home location is kept. Later heartbeats cannot change it.
            if (this.jdeHome == null && jdeHomeLocation != null) this.jdeHome = jdeHomeLocation;

            // Assign the new last contact time.
            lastContact = thisContact;

            logger.log(
                    Level.FINER,
                    "Received heartbeat from the remote management agent on {0} listening on port {1} of type {2} in managed home {3}",
                    new Object[]{name, new Integer(port), new Integer(agentType), jdeHomeLocation});

            // Assign a new port if the one I have is not correct.
            if (hostPort <= 0)
            {
                // Assign the Port being listened to by the remote agent
                if (agentType != 1)
                {

                    logger.finer("Determining the port the remote agent '" + name + "' should start listening on.");

                    try
                    {
                        // The search starts at clientPort and moves up while another connection
                        // from the same host already holds the port. With clientPort 14502 and
                        // host "h" already on 14502 and 14503, the result is 14504. This
                        // connection still has hostPort 0 during the search, so it never matches
                        // itself.
                        int availablePort = clientPort;

                        while(true)
                        {
                            Set existingClients = mBeanServer.queryNames(
                                                        ObjectName.getInstance("jde:targetType=client_connection,*"),
                                                        Query.and(
                                                                Query.eq(Query.attr("hostName"), Query.value(name)),
                                                                Query.eq(Query.attr("hostPort"), Query.value(availablePort))));
                            if (existingClients != null && !existingClients.isEmpty())
                            {
                                availablePort++;
                            }
                            else break;
                        }

                        hostPort = availablePort;
                        logger.finer("Assigning the port " + hostPort + " to the remote agent '" + name + "'.");
                    }
                    catch (Throwable t)
                    {
                        logger.log(Level.WARNING, 
                                            "Unable to determine the next available port for incoming connection from host '" +
                                            name +
                                            "'.  Will try again on the next heartbeat received from the agent.",
                                            t);
                        // A return of -1 tells the remote agent that no port is known yet.
                        // hostPort stays 0, so the next heartbeat searches again.
                        return -1;
                    }
                }
                else
                {
                        // A type 1 remote gets this server's own listenPort, which is -1 when no
                        // listener is running.
                        hostPort = listenPort;
                        logger.finer("Assigning the port " + hostPort + " to the remote agent '" + name + "'.");
                }
            }
            else if ((E1Agent.getAgent().getAgentType() == 1)
                         && remoteAgentConnection == null &&
                         !("localhost".equals(name)))
            {
                // Port assignment and connecting never happen on the same heartbeat. The console
                // connects on a later heartbeat, to the port the remote reported and not to
                // hostPort.
                logger.log(Level.FINE, "Attemping to establish a connection from the management console to the remote agent '" +
                                                    name + "' on port " + port + ".");
                try
                {
                    remoteAgentConnection = JMXConnectorFactory.newJMXConnector(new JMXServiceURL("jmxmp", name, port), jmxEnvironment);
                    remoteAgentConnection.connect();
                    // The connection id is the handback. Close and failure events from this
                    // connector reach handleNotification below.
                    remoteAgentConnection.addConnectionNotificationListener(this, null, remoteAgentConnection.getConnectionId());

                    // Add myself as a listener for notifications from the remote agent.
                    remoteAgentConnection.getMBeanServerConnection().addNotificationListener(
                                   ObjectName.getInstance("jde:targetType=jdeAgent"),
                                   this,
                                   null,
                                   null);

                    logger.log(Level.FINE, "Successfully established a connection from the management console to the remote agent '" +
                                                        name + "' on port " + port + " with connection id '" + remoteAgentConnection.getConnectionId() + ".");

                    try
                    {
                        ObjectName jdeObjectName = E1Agent.getAgent().getObjectName();
                        // These pushes are best effort. A failure here does not undo the
                        // connection just made.
                        remoteAgentConnection.getMBeanServerConnection().setAttribute(
                                 jdeObjectName,
                                 new Attribute(
                                         "managementServerHttpPort",
                                         new Integer(E1Agent.getAgent().lookupManagementServerHttpPort())));
                        remoteAgentConnection.getMBeanServerConnection().setAttribute(
                                 jdeObjectName,
                                 new Attribute(
                                         "managementServerUsingSSL",
                                         new Boolean(E1Agent.getAgent().lookupManagementServerUsingSSL())));
                    }
                    catch (Throwable t)
                    {
                        // The remote agent may not support these attributes.
                        logger.log(Level.FINE, "Could not supply the remote agent with http hostname/port/protocol.  Most likely " +
                                                         "explanation is that remote agent is older than the console and does not support the required MBean.");
                    }
                }
                catch (Throwable t)
                {
                    // The connection is retried on the next heartbeat.
                    if (remoteAgentConnection != null)
                    {
                        // A partly built connector is closed and dropped, so the next heartbeat
                        // starts again from scratch.
                        try
                        {
                                remoteAgentConnection.close();
                        }
                        catch (Throwable t0)
                        {
                                // Ignored.
                        }
                        remoteAgentConnection = null;
                    }
                    logger.log(Level.FINE, "Failed to establish a connection from the management console to the remote agent '" +
                                                    name + "' on port " + port + ".  Will retry again when the next heartbeat is received from the remote agent.", t);
                }
            }

            if (remoteAgentConnection != null && !instancesQueried && (agentType == 2
                      || agentType == 1))
            {
                try
                {
                    String managedHostName = remoteAgentConnection.getMBeanServerConnection()
                                                                                        .getAttribute(ObjectName.getInstance("jde:targetType=jdeAgent"), "hostName").toString();
                    String managedJDEHome = remoteAgentConnection.getMBeanServerConnection()
                                                                                        .getAttribute(ObjectName.getInstance("jde:targetType=jdeAgent"), "jdeHome").toString();

                    // The managed home is added only for a host name other than "localhost" that
                    // is longer than one character, and only with a non-empty home.
                    if (!"localhost".equals(managedHostName) && managedHostName != null && managedHostName.length() > 1
                                && managedJDEHome != null && managedJDEHome.length() > 0)
                    {
                          ManagementConsole.getInstance().addManagedHome(
                                       managedHostName,
                                       managedJDEHome,
                                       remoteAgentConnection.getMBeanServerConnection());
                    }
                    instancesQueried = false;
                    logger.log(Level.FINE, "Successfully registered the managed home from '" + managedHostName + ":" + port + ": using location '" + managedJDEHome + "'.");
                }
                catch (Throwable t)
                {
                        try 
                        {
                                remoteAgentConnection.close();
                        } 
                        catch (Throwable t0) 
                        {
                                remoteAgentConnection = null;
                        }
                        // The connection is dropped even when close failed, so the next register
                        // reconnects.
                        remoteAgentConnection = null;
                        logger.log(
                            Level.INFO,
                            "Unable to query the managed home from '" + name + ":" + port + "' to determine the managed instances, will try again on next registration.");
                }
            }

            if (agentType == 4 && remoteAgentConnection != null
                            && instanceName == null)
            {
                try 
                {
                        // Each of these three remote values is read once. A failure or a
                        // non-String value leaves the field null, and the read is tried again on
                        // the next heartbeat.
                        instanceName = (String)getMBeanServerConnection().getAttribute(
                                                  ObjectName.getInstance("jde:targetType=jdeAgent"), "instanceName");
                } 
                catch (Throwable t) 
                {
                       instanceName = null;
                }			
            }

            if (agentType == 4 && remoteAgentConnection != null
                                    && targetType == null)
            {
                try 
                {
                         targetType = (String)getMBeanServerConnection().getAttribute(
                                  ObjectName.getInstance("jde:targetType=jdeAgent"), "targetType");
                } 
                catch (Throwable t) 
                {
                        targetType = null;
                }
			
            }

            if (agentType == 4 && remoteAgentConnection != null
                                   && nodeId == null)
            {
                try 
                {
                         nodeId = (String)getMBeanServerConnection().getAttribute(
                                  ObjectName.getInstance("jde:targetType=jdeAgent"), "nodeId");
                } 
                catch (Throwable t) 
                {
                        nodeId = null;
                }
			
            }

            // Return the port that this user should listen on.
            return hostPort;
        }


       /**
        * Returns the name of the host.
        */
       public String getHostName()
       {
            return hostName;
       }

       /**
        * Returns the managed home, if known.
        */
       public String getJdeHome()
       {
            return jdeHome;
       }

 	/**
        * Returns the port that this connection listens to.
        */
       public int getHostPort()
       {
            return hostPort;
       }

       public String getNodeId()
       {
            return nodeId;
       }

	/**
		* The instance name (for embedded servers)
		*/
       public String getInstanceName()
       {
            return instanceName;
       }

    /**
        * The connectionId.
        */
    public String getConnectionId()
    {
            return connectionId;
    }

       /**
        * Returnst he last contact time.
        * @return The last contact time.
        */
       public String getLastContact()
       {
            return lastContact;
       }

       /**
        * Sets the last contact time.
        *
        * @param lastContact The last contact time.
        */
       public void setLastContact(String lastContact)
       {
           this.lastContact = lastContact;
       }

       /**
        * Returns the type of agent that is running on the remote host.
        */
       public int getAgentType()
       {
           return agentType;
       }

        /**
         * Returns the MBeanServerConnection of the established remote
         * agent connection.
         */
        public MBeanServerConnection getMBeanServerConnection() throws IOException
        {
             // Callers get an IOException instead of a null connection when no connection is
             // established.
             if (remoteAgentConnection == null)
             {
                   throw new IOException("The connection is not established");
             }
             return remoteAgentConnection.getMBeanServerConnection();
        }

        /*******************************************************************************************
         * I implement the NotificationListener interface to handle remote JMX Connection Notifications.
         *
         *******************************************************************************************
         * {@inheritDoc}
         */
        public void handleNotification(Notification notification, Object handback)
        {
            // Anything except a close or failure connection notification is recorded. That
            // includes notifications forwarded from the remote jdeAgent.
            if (!(notification instanceof JMXConnectionNotification) ||
                          (!JMXConnectionNotification.CLOSED.equals(notification.getType())
                                && !JMXConnectionNotification.FAILED.equals(notification.getType())))
            {
                // On a console, the OPENED event of a type 2 home with a known jdeHome is replaced
                // by a "jde.managed.home.up" notification that lists the home's instances.
                if (theAgent.getAgentType() == 1 &&
                             (notification instanceof JMXConnectionNotification) &&
                             JMXConnectionNotification.OPENED.equals(notification.getType()) &&
                             (jdeHome != null) && (agentType == 2))
                {
                    try
                    {
                        Notification connectionTrap =
                                new Notification("jde.managed.home.up",
                                                     ObjectName.getInstance("jde:targetType=jdeAgent"),
                                                     System.currentTimeMillis(),
                                                     "The connection to the standalone management agent on '" + hostName + "' [" +
                                                     jdeHome + "] was established.");

                        StringBuffer userObject = new StringBuffer();
                        userObject.append("Host Name: ").append(hostName).append("\r\n");
                        userObject.append("Managed Home: ").append(jdeHome).append("\r\n");

                        // Obtain the managed instances from the managed home.
                        Map managedHomes = ManagementConsole.getInstance().getManagedHomes();
                        // Managed homes are keyed as host and home joined by ':', for example
                        // "h1:/jde".
                        ManagementConsole.ManagedHome managedHome =
                              (ManagementConsole.ManagedHome)managedHomes.get(hostName + ":" + jdeHome);

                        if (managedHome != null)
                        {
                           userObject.append("Instances Managed by Home Agent: \r\n");
                           for (Iterator iterator = managedHome.getManagedInstances().iterator();
                                            iterator.hasNext();)
                           {
                                       String splitUpText[];
                                       // Only entries with exactly one ':' are listed. For
                                       // example, "inst1:webserver" becomes "  inst1 (webserver)".
                                       if ((splitUpText = iterator.next().toString().split(":")) != null)
                                       {
                                               if (splitUpText.length == 2)
                                               {
                                                       userObject.append("  ")
                                                               .append(splitUpText[0])
                                                               .append(" (")
                                                               .append(splitUpText[1])
                                                               .append(")\r\n");
                                               }
                                       }
                           }
                        }

                        connectionTrap.setUserData(userObject.toString());

                        remoteNotificationLogger.recordNotification(hostName, hostPort, connectionTrap);
                    }
                    catch (Throwable t)
                    {
                        // Ignored.
                    }
                }
                else
                {
                    remoteNotificationLogger.recordNotification(hostName, hostPort, notification);
                    System.out.println("Received notification '" +
                                         notification.getType() + "' from " +
                                         notification.getSource().toString() + "' from server '" +
                                         hostName + ":" + hostPort);
                }
                // The return keeps non-closing events away from the teardown below.
                return;
            }

            // The connection to the remote agent was closed or failed.
            if ((notification instanceof JMXConnectionNotification)
                   && (JMXConnectionNotification.CLOSED.equals(notification.getType())
                          || JMXConnectionNotification.FAILED.equals(notification.getType())))
            {
                // Remove myself as a listener and close the remote connection.
                try
                {
                    remoteAgentConnection.removeConnectionNotificationListener(this);
                }
                catch (ListenerNotFoundException ignored) { }

                try
                {
                    remoteAgentConnection.close();
                }
                catch (IOException e)
                { }
                finally
                {
                    // The field is cleared in finally, so the next register call tries a new
                    // connection.
                    remoteAgentConnection = null;
                }

                // The embedded-agent down notification needs both instanceName and targetType for
                // its source name. If the name cannot be built, the notification is dropped in the
                // catch.
                if (theAgent.getAgentType() == 1 &&
			  (agentType == 4) &&
                          (instanceName != null) && targetType != null)
                {
                    try
                    {
                        Notification connectionTrap =
                                  new Notification(
                                       "jde.embedded.agent.down",
                                       ObjectName.getInstance("jde:instanceName=" + instanceName + ",targetType=" + targetType),
                                                 System.currentTimeMillis(),
                                                 "The connection to the embedded management agent for instance '" + instanceName +
                                                 "' of type '" + targetType + "' with node Id '" + nodeId + "' was lost.");
		      remoteNotificationLogger.recordNotification(hostName, hostPort, connectionTrap);

                    }
                    catch (Throwable t)
                    {
					  // Ignored
                    }
                }

                // This mirrors the up notification above for a type 2 home, with the same instance
                // listing.
                if (theAgent.getAgentType() == 1 &&
                       (agentType == 2) &&
                       (jdeHome != null))
                {
                    try
                    {
                        Notification connectionTrap =
                               new Notification(
                                     "jde.managed.home.down",
                                     ObjectName.getInstance("jde:targetType=jdeAgent"),
                                     System.currentTimeMillis(),
                                     "The connection to the standalone management agent on '" + hostName + "' [" + jdeHome + "] was lost.");

                        StringBuffer userObject = new StringBuffer();
                        userObject.append("Host Name: ").append(hostName).append("\r\n");
                        userObject.append("Managed Home: ").append(jdeHome).append("\r\n");

                        // Obtain the managed instances from the managed home.
                        Map managedHomes = ManagementConsole.getInstance().getManagedHomes();
                        ManagementConsole.ManagedHome managedHome =
                                       (ManagementConsole.ManagedHome)managedHomes.get(hostName + ":" + jdeHome);

                        if (managedHome != null)
                        {
                           userObject.append("Instances Managed by Home Agent: \r\n");
                           for (Iterator iterator = managedHome.getManagedInstances().iterator();
                                    iterator.hasNext();)
                           {
                                    String splitUpText[];
                                    if ((splitUpText = iterator.next().toString().split(":")) != null)
                                    {
                                            if (splitUpText.length == 2)
                                            {
                                                    userObject.append("  ")
                                                            .append(splitUpText[0])
                                                            .append(" (")
                                                            .append(splitUpText[1])
                                                            .append(")\r\n");
                                            }
                                        }
                           }
                        }

                        connectionTrap.setUserData(userObject.toString());

                        remoteNotificationLogger.recordNotification(hostName, hostPort, connectionTrap);
                    }
                    catch (Throwable t)
                    {
					  // Ignored.
                    }
                }
            }

        }

        /**
         * Returns information about an MBean.
         */
        public MBeanInfo getMBeanInfo (ObjectName objectName)	throws Exception
        {
                // Every delegate here throws IOException through getMBeanServerConnection while no
                // connection is established.
                return getMBeanServerConnection().getMBeanInfo(objectName);
        }

        /**
         * Sets an attribute of an MBean.
         */
        public void setAttribute (ObjectName objectName, Attribute attribute)
                throws Exception
        {
            getMBeanServerConnection().setAttribute(objectName, attribute);
        }

        /**
         * Returns the query names.
         */
        public Set queryNames(ObjectName objectName, QueryExp query)
                throws Exception
        {
                return getMBeanServerConnection().queryNames(objectName, query);
        }

        /**
         * Returns an attribute of an MBean.
         */
        public Object getAttribute (ObjectName objectName, String property)
                throws Exception
        {
                return getMBeanServerConnection().getAttribute(objectName, property);
        }

        /**
         * Invokes the management operation.
         */
        public Object invoke (ObjectName objectName, String property, Object[] params, String signature[])
                throws Exception
        {
                return getMBeanServerConnection().invoke(objectName, property, params, signature);
        }

    }

    /**
     * Returns a connection to the agent listening on the given host and port.
     */
     public MBeanServerConnection getRemoteAgentConnection(String hostname, int hostPort) throws IOException
     {
            // Port 0 with any host, or localhost with this server's own listen port, returns the
            // local MBeanServer.
            if (("localhost".equalsIgnoreCase(hostname) && hostPort == this.getListenPort()) ||
                  hostPort == 0)
            {
                   return this.getMBeanServer();
            }
            else if ((hostname.equalsIgnoreCase(theAgent.getManagementServerName()) ||
                           (("localhost".equalsIgnoreCase(hostname)) &&
                                theAgent.getManagementServerName().equals(theAgent.getHostName())))
                             && hostPort == theAgent.getManagementServerPort())
            {
                   return theAgent.getManagementServerConnection();
            }

            // This is thrown before the try block, so it reaches the caller as
            // UnsupportedOperationException and not as IOException.
            if (theAgent.getAgentType() != 1)
            {
                    throw new UnsupportedOperationException("The getRemoteAgentConnection method may only be called from the management console.");
            }

            try
            {
                    // See if we can lookup the remote management server.
                    Set connections = mBeanServer.queryNames(
                               ObjectName.getInstance("jde:targetType=client_connection,*"),
                               Query.and(
                                    Query.eq(Query.attr("hostName"), Query.value(hostname)),
                                    Query.eq(Query.attr("hostPort"), Query.value(hostPort))));
                    // Query.eq compares host names exactly, unlike the case-insensitive checks
                    // above.
                    if (connections.isEmpty())            
                    {
                           throw new IOException("Unable to obtain a connection to '" + hostname + 
                                                              ":" + hostPort + "' : ");
                    }
                    return (MBeanServerConnection)mBeanServer.getAttribute(
                                  (ObjectName)connections.iterator().next(),
                                  "mBeanServerConnection"); 
            }
            catch (Throwable t)
            {
                    // Every failure, including the empty-lookup IOException above, is rewrapped
                    // here. The message keeps the inner message text but not the cause.
                    throw new IOException("Unable to obtain a connection to '" + hostname + 
                                                              ":" + hostPort + "' : " + t.getMessage());
            }
     }

    /**
     * I will return the reference to the notification logger.
     *
     * @return The remote notification logger.
     */
    public NotificationLogger getRemoteNotificationLogger()
    {
      return remoteNotificationLogger;
    }

    /**
     * Invoked before the MBean is registered; remembers the assigned name.
     */
    public ObjectName preRegister(MBeanServer mBeanServer, ObjectName name)
    {
            this.objectName = name;
            return name;
    }

    /**
     * Invoked automatically after the mBean was successfully registered.
     */
    public void postRegister(Boolean dierRegistration)
    {
            // The logger is created at most once, and only for agent types 2 and 1 after a
            // successful registration.
            if (dierRegistration && (theAgent.getAgentType() == 2 ||
                                                 theAgent.getAgentType() == 1) &&
                          remoteNotificationLogger == null)
            {
                   try
                   {
                           // Register the logger for notifications from remote agents.
                           remoteNotificationLogger = new NotificationLogger("remote_notifications");
                           // registerRuntimeMetric returns null on failure instead of throwing.
                           // The logger then stays assigned even when it is not registered.
                           registerRuntimeMetric(remoteNotificationLogger, null, "notification_logger");
                   }
                   catch (Exception ex)
                   {
                            // A logger whose constructor failed is dropped. A later postRegister
                            // call can try again.
                            remoteNotificationLogger = null;
                   }
            }
    }

    /**
     * Invoked immediately before the MBean was unregistered.
     */
    public void preDeregister()
    {
            if (targetCollection != null && targetCollection.getObjectName() != null &&
                     mBeanServer != null)
            {
                    // The target collection goes first. The scan below then skips any of its names
                    // that are already gone, because unregisterComponent checks isRegistered.
                    try { mBeanServer.unregisterMBean(targetCollection.getObjectName()); }
                    catch (MBeanRegistrationException me) { }
                    catch (InstanceNotFoundException nfe) { }
                    targetCollection = null;
            }

            try
            {
                Iterator namesIterator = mBeanServer.queryNames(ObjectName.getInstance("jde:*"), null).iterator();
                ObjectName theName = null;
                while (namesIterator.hasNext())
                {
                   theName = (ObjectName)namesIterator.next();
                   // The server's own name is left for the MBeanServer to remove as part of this
                   // deregistration.
                   if (theName.equals(this.objectName)) continue;
                   try
                   {
                               theServer.unregisterComponent(theName);
                   }
                   catch (Throwable t)
                   {
                           logger.log(Level.WARNING, "In server shutdown:  Failed to unregister the MBean '" +
                                    theName.toString() + "'.", t);
                   }
                }
            }
            catch (MalformedObjectNameException me) { }
    }

    /**
     * Invoked immediately after the MBean was unregistered.
     */
    public void postDeregister()
    {
    }

    /**
     * Sets the essential core port from which remote agent connections
     * will be accepted:
     *
     * @param clientPort The starting client port.
     */
    public void setClientPort(int clientPort)
            throws Exception
    {
            // Setting the current value again writes nothing.
            if (this.clientPort != clientPort)
            {
                theAgent.agentConfigProperties.put(
                          "management.client.port",
                          Integer.toString(clientPort));

                try
                {
                        theAgent.saveAgentConfiguration();
                        logger.log(Level.INFO, "Modifying the management client start port from '" +
                                         this.clientPort + "' to value '" +
                                         clientPort + "'.");
                        // The field changes only after the configuration has been saved. An
                        // IOException puts the old property value back and keeps the old port.
                        this.clientPort = clientPort;
                }
                catch (IOException ex)
                {
                        theAgent.agentConfigProperties.put(
                                  "management.client.port",
                                  Integer.toString(this.clientPort));
                        logger.log(Level.WARNING,
                                   "Unable to change the management client port;  the configuration file could not be saved.",
                                   ex);
                        throw new Exception(
                                   "Unable to change the management client port;  the configuration file could not be saved.",
                                   ex);
                }
            }
    }

    /**
     * Obtains the client base port.
     */
    public int getClientPort()
    {
        return clientPort;
    }

    public ObjectName getObjectName()
    {
        return this.objectName;
    }

    /**
     * Delegates to the X509 trust manager of the IBM JSSE2 provider.
     */
    class MyX509TrustManager
       implements 		
          X509TrustManager
    {
       X509TrustManager ibmJSSEX509TrustManager;

       /**
        * The delegate is the first X509TrustManager from an IbmX509 factory initialized with a
        * null key store. If there is none, this throws, and the TLS setup in the constructor ends
        * in its catch block.
        */
       MyX509TrustManager() throws Exception
       {
	    javax.net.ssl.TrustManagerFactory factory =
	                javax.net.ssl.TrustManagerFactory.getInstance("IbmX509", "IBMJSSE2");
	    factory.init((KeyStore)null);
	    TrustManager tms[] = factory.getTrustManagers();
	    for (int i = 0; i < tms.length; i++)
	    {
	      if (tms[i] instanceof X509TrustManager)
	      {
	         ibmJSSEX509TrustManager = (X509TrustManager)tms[i];
	         return;
	      }
	    }

	    throw new Exception("Couldn't initialize");
      }

      /*******************************************************************************************
       * Return an array of issuer X509Certificates from the delegate trust manager.
       *
       *******************************************************************************************
       * @return An array of issuer X509Certificates.
       */
      public X509Certificate[] getAcceptedIssuers()
      {
            // All three checks delegate to the IBM trust manager without changing its result.
            return ibmJSSEX509TrustManager.getAcceptedIssuers();
      }
      public void checkClientTrusted(X509Certificate [] certs, String authType)
               throws CertificateException
      {
            ibmJSSEX509TrustManager.checkClientTrusted(certs, authType);
      }
      public void checkServerTrusted(X509Certificate [] certs, String authType)
               throws CertificateException
      {
            ibmJSSEX509TrustManager.checkServerTrusted(certs, authType);
      }

  }

   /******************************************************************
    * I implement a trust manager that trusts every certificate.
    ******************************************************************
    */
   public class DummyTrustManager
           implements
                 X509TrustManager
   {

       /********************************************************************
        * Always trusts the client.
        ********************************************************************
        * @return Always TRUE.
        */
        public boolean isClientTrusted (X509Certificate[] formalNameParm)
        {
                return true;
        }

       /********************************************************************
        * Always trusts the server.
        ********************************************************************
        * @return Always TRUE.
        */
        public boolean isServerTrusted (X509Certificate[] formalNameParm)
        {
                return true;
        }

       /*******************************************************************************************
        * Return an array of issuer X509Certificates. We always return an empty array.
        *
        *******************************************************************************************
        * @return An array of issuer X509Certificates. We always return an empty array.
        */
        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
                return new X509Certificate[0];
        }
        @Override
        public void checkClientTrusted(X509Certificate [] certs, String authType)
                   throws CertificateException
        {
                // Ignored.
        }
        @Override
        public void checkServerTrusted(X509Certificate [] certs, String authType)
                   throws CertificateException
        {
                // Ignored.
        }
   }
}
