package com.brivoza.mgmt.targets.sbf;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.webserver.WebServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents an SBF server instance deployed to a J2EE application server.
 */
public class SBFServer extends WebServer 
{
	/**
	 * The instance logger.
	 */
	private static final Logger logger =
	  Logger.getLogger(SBFServer.class.getName());

	final String DEPLOY_SUCCESS = "Success";
	final String DEPLOY_ERROR = "Error";
	final String DEPLOY_INPROGRESS = "Inprogress";
	final String DEPLOY_NONE = "None";
	final String propExt = ".properties";
    private final String SERVICE_FACTORY_CLASS_PROPERTY = "-Djavax.xml.rpc.ServiceFactory=oracle.j2ee.ws.client.ServiceFactoryImpl";
    private final String SOAPCONNECTION_FACTORY_CLASS_PROPERTY = "-Djavax.xml.soap.SOAPConnectionFactory=oracle.j2ee.ws.saaj.client.p2p.HttpSOAPConnectionFactory";
	
	private String deployStatus = DEPLOY_NONE;
	private String deployPackage = DEPLOY_NONE;
	private String[] jaasClassNames = new String[0];
	private String jaasLoginModuleName = "e1BssvLogin";
	
	/**
	 * Constructs a SBFServer using the specified J2EE server and HTTP port.
	 */
	public SBFServer(String instanceName,
					 String j2eeServer,
					 int httpPort)
	  throws Exception
	{
		super("sbfserver",
			  instanceName);

		logger.log(Level.FINER,
				   "Creating a new instance of '" + SBFServer.class.getName() +
				   "' with instance name '" + instanceName +
				   "' using J2EEServer '" + j2eeServer +
				   "' and software component '" + componentName + "'.");


          this.httpPort=httpPort;
		  this.j2eeServer = j2eeServer;
		  jaasClassNames = getSbfJaasClassnames();

		  MBeanServer mbs = Server.getServer().getMBeanServer();

		  // WebSphere targets must have a secured profile; otherwise construction fails with error
		  // 40002.
		  if (E1AgentUtils.compareTargetType(j2eeServer,"was")) {
			  if (((Boolean)mbs.getAttribute((ObjectName)mbs.getAttribute(new ObjectName(j2eeServer),"profileObjectName"),"SecurityEnabled")).booleanValue() == false) {
				  final String msg = "The profile of the J2EE server '" +
					                  j2eeServer +
									  "' is not secure.  It must be secured before creating an instance of this type.";
			   	  logger.severe(msg);
			      throw new SCFException ((long)40002, msg);
		   	  }
          }

		  // Now when we have the j2eeserver specified figure out the protocol
          if(new ObjectName(j2eeServer).getKeyProperty("targetType").indexOf("owl_")!=-1)
            setUseSsl(true);

          // The config directory under the target directory is created if missing; install passes
          // its path to the JVM as default_path.
          if (scfTargetDir != null) {
             File configDir = new File(scfTargetDir,
                                        "config");

             if (configDir.isDirectory() == false)
               configDir.mkdirs();
             this.configDir=configDir.getAbsolutePath();
          }
		  // See if the properties file exists and load the data if it does
          File file = new File(scfTargetDir.getAbsolutePath()+File.separatorChar+instanceName+propExt);
          Properties props = new Properties();

          FileInputStream in = null;
          if (file.exists()) {
             in = new FileInputStream(file);
             try {
                 props.load(in);
                 deployStatus = props.getProperty("deployStatus", deployStatus);
                 deployPackage = props.getProperty("deployPackage", deployPackage);
             }catch (Exception e)  {
                 logger.log(Level.WARNING, "Error occurred loading the properties file '"+file.getAbsolutePath()+"'",e);
             }finally {
                if (in != null) {in.close();}
             }
          }
   } 

   /**
	* Constructs a SBFServer using the specified component name, J2EE server, and HTTP port.
	*/
	public SBFServer(final String instanceName,
					 final String cmpName,
					 final String j2eeServer,
					 final int httpPort)
	  throws Exception
	{
		super("sbfserver",
			  instanceName);

		logger.log(Level.FINER,
				   "Creating instance of type '" + SBFServer.class.getName() +
				   "' with instance name '" + instanceName +
				   "' using J2EEServer '" + j2eeServer +
				   "' and software component '" + cmpName + "'.");

          this.httpPort=httpPort;
		  this.componentName = cmpName;
		  this.j2eeServer = j2eeServer;
		  jaasClassNames = getSbfJaasClassnames();
          if (scfTargetDir != null) {
             File configDir = new File(scfTargetDir,
                                        "config");

             if (configDir.isDirectory() == false)
               configDir.mkdirs();
             this.configDir=configDir.getAbsolutePath();
          }

		  // See if the properties file exists and load the data if it does
          File file = new File(scfTargetDir.getAbsolutePath()+File.separatorChar+instanceName+propExt);
          Properties props = new Properties();

          FileInputStream in = null;
          if (file.exists()) {
                 in = new FileInputStream(file);
                 try {
                   props.load(in);
                   deployStatus = props.getProperty("deployStatus", deployStatus);
                   deployPackage = props.getProperty("deployPackage", deployPackage);
                 } catch (Exception e) {
                   logger.log(Level.WARNING, "Error occurred loading the properties file '"+file.getAbsolutePath()+"'",e);
                 } finally {
                   if (in != null) {in.close();}
                 }
          }

          // Now when we have the j2eeserver specified figure out the protocol
          if(new ObjectName(j2eeServer).getKeyProperty("targetType").indexOf("owl_")!=-1)
            setUseSsl(true);

    	  // Failing to load the extra MBean descriptors only logs a warning; the instance is still
    	  // created.
    	  try {
    		  // Load the additional MBean descriptors for this type
    		  this.getRegistry().loadDescriptors(Server.getServer().getResourceURL("/com/brivoza/mgmt/targets/sbf/mbeans-descriptors.xml"));
    	  } catch (Throwable t) {
    		  logger.log(Level.WARNING,"Failed to load the MBean descriptors for instance '" + instanceName + "'.", t);
    	  }

	}

	/**
	 * Configures the JVM arguments, HTTP ports and callback endpoint for this instance.
	 */
	public boolean install()
	  throws Exception
	{
		// Add the java attribute which designates where the delivered config is 
		// found
		ArrayList jvmArgs = new ArrayList();
		jvmArgs.add("-Ddefault_path=" + getConfigDir());
        if(E1AgentUtils.compareTargetType(j2eeServer,"was7"))
        {
            jvmArgs.add(SERVICE_FACTORY_CLASS_PROPERTY);
            jvmArgs.add(SOAPCONNECTION_FACTORY_CLASS_PROPERTY);
        }
        // Proxy JVM arguments are added only when both nonProxyHosts and proxyHost are non-empty;
        // the proxy port is read only in that case.
        String httpProxyUser = null;
        String httpProxyPassword = null;
        ObjectName curName = getMetricObjectName("config", "jde_interop_http_proxy");
        String httpNonProxyHosts = mBeanServer.getAttribute(curName,"nonProxyHosts").toString();
        String httpProxyHost = mBeanServer.getAttribute(curName,"proxyHost").toString();
        
        // If proxy has been set try and set it up non proxy hosts and proxy host are required
        if((httpNonProxyHosts != null) && (httpNonProxyHosts.length() > 0) &&
                (!httpNonProxyHosts.equals("")) && (httpProxyHost != null) && 
                (httpProxyHost.length() > 0) && (!httpProxyHost.equals(""))) {
            int httpProxyPort = ((Integer)mBeanServer.getAttribute(curName,"proxyPort")).intValue();
            // On was7 the service factory property was already added above, so it is added here
            // only for other server types to avoid a duplicate argument.
            if(!E1AgentUtils.compareTargetType(j2eeServer,"was7"))
                jvmArgs.add(SERVICE_FACTORY_CLASS_PROPERTY);
            
            jvmArgs.add("-Dhttp.nonProxyHosts="+ httpNonProxyHosts);
            jvmArgs.add("-Dhttp.proxyHost="+ httpProxyHost);
            jvmArgs.add("-Dhttp.proxyPort="+ new Integer(httpProxyPort).toString());
            jvmArgs.add("-Dhttp.proxySet=true");
            logger.info("Setting up proxy settings nonProxyHosts='"+
                    httpNonProxyHosts+"' proxyHost='"+httpProxyHost+
                    "' proxyPort='"+httpProxyPort+"' proxySet=true");
          
            // Now do the proxy user and proxy password if they were set
            httpProxyUser = mBeanServer.getAttribute(curName, "proxyUser").toString();
            httpProxyPassword = mBeanServer.getAttribute(curName, "proxyPassword").toString();
            // If the proxy user is set the password is set along with it
            if((httpProxyUser != null) && (httpProxyUser.length() > 0) && (!httpProxyUser.equals(""))) {
                jvmArgs.add("-Dhttp.proxyUser="+ httpProxyUser);
                jvmArgs.add("-Dhttp.proxyPassword="+httpProxyPassword);
                logger.info("Setting up proxy user settings proxyUser='"+
                    httpProxyUser+"'");
            }
        }

        // Keep the proxy password out of the log
        String loggedArgs = jvmArgs.toString();
        if (httpProxyPassword != null && httpProxyPassword.length() > 0)
            loggedArgs = loggedArgs.replace("-Dhttp.proxyPassword="+httpProxyPassword, "-Dhttp.proxyPassword=****");
        logger.log(Level.FINEST, "Complete jvm setting to be added will be:'"+loggedArgs+"'");
        String[] jvmarg = (String[])jvmArgs.toArray(new String[jvmArgs.size()]);

		Object[] params = new Object[1];
		params[0] = jvmarg;

		String[] signatures = new String[1];
		signatures[0] = String[].class.getName();

		mBeanServer.invoke(getAppServerObjectName(),
				   "setGenericJvmArguments",
				   params,
				   signatures);

		String message = "Configuring the HTTP port to '" +
                            httpPort +
						"'.";

		logger.log(Level.FINE, message);

		sendNotification(new Notification("com.brivoza.mgmt.instance.deploy",
										  objectName,
										  System.currentTimeMillis(),
										  message));

		mBeanServer.invoke(getAppServerObjectName(),
				   "configureHttpPort",
				   new Object[] { instanceName,
								  new Integer(httpPort),
                                  context},
				   new String[] { "java.lang.String",
								  "int",
								  "java.lang.String" });

		logger.fine("Finished confiuring HTTP port for instance "+instanceName);

        // Set up https port etc.
        if(useSsl)
        {
            // The HTTPS port is always the HTTP port plus one, for example 8080 gives 8081, so
            // both ports must be free on the application server.
            int httpsPort = (new Integer(httpPort)).intValue() +1;

            message = "Configuring the HTTPS port to '" +
                                    httpsPort +
                                    "'.";
            logger.log(Level.FINE, message);

            sendNotification(new Notification("com.brivoza.mgmt.instance.deploy",
                                                objectName,
                                                System.currentTimeMillis(),
                                                message));

              mBeanServer.invoke(getAppServerObjectName(),
                         "configureHttpsPort",
                         new Object[] { instanceName,
                                        new Integer(httpsPort),
                                        context},
                         new String[] { "java.lang.String",
                                        "int",
                                        "java.lang.String" });

            // Read back the listen port from the j2eeServer
            setHttpPort((new Integer((String)mBeanServer.getAttribute(new ObjectName(j2eeServer),"listenPort"))).intValue());
            logger.fine("Finished confiuring HTTPS port for instance "+instanceName);
        }

        // Set the EventForwarder endpoint in the BrivoZaInterop MBean
        curName = getMetricObjectName("config", "jde_interop_http_callback");
        // The callback endpoint is host, port and a fixed context here;
        // changeComponentWithUserName later rewrites it with the context root read from the
        // deployed EAR.
        final String callbackEndpoint = "" +
                                        E1Agent.getAgent().getHostName() + ":" + 
                                        this.httpPort + 
                                        "/DV812_WEB";
        final Attribute callbackAttrib = new Attribute("httpCallbackEndpoint", callbackEndpoint);
        mBeanServer.setAttribute(curName, callbackAttrib);

		return true;
	}

	/**
	 * Removes the JVM arguments added by install and uninstalls the instance.
	 */
		public boolean uninstall() throws Exception
	{
		// This list must be built exactly as install builds it, because removeGenericJvmArguments
		// removes matching arguments; any difference leaves the installed ones behind.
		ArrayList jvmArgs = new ArrayList();
		jvmArgs.add("-Ddefault_path=" + getConfigDir());
        if(E1AgentUtils.compareTargetType(j2eeServer,"was7"))
        {
            jvmArgs.add(SERVICE_FACTORY_CLASS_PROPERTY);
            jvmArgs.add(SOAPCONNECTION_FACTORY_CLASS_PROPERTY);
        }
        int httpProxyPort = 0;
        String httpProxyUser = null;
        String httpProxyPassword = null;
        ObjectName curName = getMetricObjectName("config", "jde_interop_http_proxy");
        String httpNonProxyHosts = mBeanServer.getAttribute(curName,"nonProxyHosts").toString();
        String httpProxyHost = mBeanServer.getAttribute(curName,"proxyHost").toString();
        
        // If proxy has been set uninstall it nonProxyHosts and proxyHost are required
        if((httpNonProxyHosts != null) && (httpNonProxyHosts.length() > 0) &&
                (!httpNonProxyHosts.equals("")) && (httpProxyHost != null) && 
                (httpProxyHost.length() > 0) && (!httpProxyHost.equals(""))) {
            Integer tmpInteger = (Integer)mBeanServer.getAttribute(curName,"proxyPort");
            // Here a null proxy port falls back to 0, whereas install casts it directly; a port of
            // 0 would not match the argument install added.
            if (tmpInteger != null) httpProxyPort = tmpInteger.intValue();
            if(!E1AgentUtils.compareTargetType(j2eeServer,"was7"))
                jvmArgs.add(SERVICE_FACTORY_CLASS_PROPERTY);
            
            jvmArgs.add("-Dhttp.nonProxyHosts="+ httpNonProxyHosts);
            jvmArgs.add("-Dhttp.proxyHost="+ httpProxyHost);
            jvmArgs.add("-Dhttp.proxyPort="+ new Integer(httpProxyPort).toString());
            jvmArgs.add("-Dhttp.proxySet=true");
            logger.info("Removing proxy settings nonProxyHosts='"+
                    httpNonProxyHosts+"' proxyHost='"+httpProxyHost+
                    "' proxyPort='"+httpProxyPort+"' proxySet=true");
          
            // Now do the proxy user and proxy password if they were set
            httpProxyUser = mBeanServer.getAttribute(curName, "proxyUser").toString();
            httpProxyPassword = mBeanServer.getAttribute(curName, "proxyPassword").toString();
            // If the proxy user is set the password is set along with it
            if((httpProxyUser != null) && (httpProxyUser.length() > 0) && (!httpProxyUser.equals(""))) {
                jvmArgs.add("-Dhttp.proxyUser="+ httpProxyUser);
                jvmArgs.add("-Dhttp.proxyPassword="+httpProxyPassword);
                logger.info("Removing proxy user settings proxyUser='"+
                    httpProxyUser+"'");
            }
        }

        // Keep the proxy password out of the log
        String loggedArgs = jvmArgs.toString();
        if (httpProxyPassword != null && httpProxyPassword.length() > 0)
            loggedArgs = loggedArgs.replace("-Dhttp.proxyPassword="+httpProxyPassword, "-Dhttp.proxyPassword=****");
        logger.log(Level.FINEST, "Complete jvm setting to be removed will be:'"+loggedArgs+"'");
        String[] jvmarg = (String[])jvmArgs.toArray(new String[jvmArgs.size()]);

		Object[] params = new Object[1];
		params[0] = jvmarg;

		String[] signatures = new String[1];
		signatures[0] = String[].class.getName();

		// A failure to remove the JVM arguments is only logged so that the rest of the uninstall
		// still runs.
		try {
			mBeanServer.invoke(getAppServerObjectName(),
				   "removeGenericJvmArguments",
				   params,
				   signatures);
		}
		catch (Exception e) {
			String warn = "Could not remove generic jvm arguments, uninstall will continue. Admin should remove jvm arguments for the J2EE Server '" +
				j2eeServer + "'";
			logger.warning(warn + " Reason: " + e.getMessage());
		}

		super.uninstall();

		return true;

	}


	/**
	 * Changes the software component containing the deployable ear files and
	 * records the change in the history of this instance.
	 */
	 public void changeComponentWithUserName(String componentName,
                   String userName)
	   throws Exception
	 {
		// The previous component decides below whether this is a first install (null) or an
		// update, and is needed to roll back if the new install fails.
		final String previousComponent = this.componentName;

        logger.info("InstanceName is :"+instanceName);
		// At the start set the deploystatus to inprogress and set attribute
        final ObjectName curName = new ObjectName("jde:targetType=sbfserver,instanceName="+instanceName);
        // The status is set to in progress on the MBean first; it becomes Success or Error only
        // after deployment finishes.
        mBeanServer.setAttribute(curName, new Attribute("deployStatus",DEPLOY_INPROGRESS));

        // If SSL is used the https port must be configured
        if(useSsl)
        {
            int httpsPort = (new Integer(httpPort)).intValue() +1;

            String message = "Configuring the HTTPS port to '" +
                                    httpsPort +
                                    "'.";
            logger.log(Level.FINE, message);

            sendNotification(new Notification("com.brivoza.mgmt.instance.deploy",
                                                objectName,
                                                System.currentTimeMillis(),
                                                message));

              mBeanServer.invoke(getAppServerObjectName(),
                         "configureHttpsPort",
                         new Object[] { instanceName,
                                        new Integer(httpsPort),
                                        context},
                         new String[] { "java.lang.String",
                                        "int",
                                        "java.lang.String"});

            // Read back the listen port from the j2eeServer
            setHttpPort((new Integer((String)mBeanServer.getAttribute(new ObjectName(j2eeServer),"listenPort"))).intValue());
            logger.fine("Finished confiuring HTTPS port for instance "+instanceName);
        }

        //Remove existing ear files and temporary directories
        File[] sbfear = scfTargetDir.listFiles(new FilenameFilter() {
               	  public boolean accept(File dir, String name) {
               		if (name.toLowerCase().endsWith(".ear") && !(new File(dir.getAbsolutePath()+"/"+name).isDirectory()))
                      return true;
                    if (name.toLowerCase().endsWith(".tmp"))
                      return true;
                    if(name.toLowerCase().equals("owl_deployment"))
                      return true;
               		return false;
               	  }
                });
		for (int i=0;i<sbfear.length;i++){
            E1AgentUtils.recursiveDelete(sbfear[i]);
		}

		// Extract new component
		logger.log(Level.FINER,"Extracting component :"+componentName);
		extractComponent(componentName, this.installPath, true);
        // Have to check to see if there is more than one EAR file
		sbfear = scfTargetDir.listFiles(new FilenameFilter() {
					public boolean accept(File dir,
							String name) {
						if (name.toLowerCase().endsWith(".ear") && !(new File(dir.getAbsolutePath()+"/"+name).isDirectory()))
                        {
                            if("sbfserver".equals(targetType))
                            {
                                if(E1AgentUtils.compareTargetType(j2eeServer,"was"))
                                {
						            if (name.toLowerCase().indexOf("was") != -1)
						              return true;
                                }
                                if(E1AgentUtils.compareTargetType(j2eeServer,"oas"))
                                {
						            if (name.toLowerCase().indexOf("oas") != -1)
						              return true;
                                }
                                if(E1AgentUtils.compareTargetType(j2eeServer,"owl"))
                                {
						            if (name.toLowerCase().indexOf("wls") != -1)
						              return true;

                                }
                                return false;
                            }else
                                return true;
                        }
						return false;
					}
				});

		// Exactly one matching EAR is required because its context root and web URI define this
		// instance's single application.
		if (sbfear.length != 1) {
			final String msg = "Invalid component detected: '" + componentName + "' must contain a single EAR file of the appropriate type.";
			logger.warning(msg);

			throw new Exception(msg);
		}

		// The context root from application.xml becomes the instance context and is used in the
		// callback endpoint below.
		context = E1AgentUtils.getApplXmlElementValue(sbfear[0].getAbsolutePath(),
				"context-root");

		String warfilename = E1AgentUtils.getApplXmlElementValue(sbfear[0].getAbsolutePath(),
					"web-uri");
		contextMapping.put(context, warfilename);
        // Set the EventForwarder endpoint in the BrivoZaInterop MBean
        final ObjectName callbackMbName = getMetricObjectName("config", "jde_interop_http_callback");
        final String newCallbackEndpoint = "" + E1Agent.getAgent().getHostName() + ":" + httpPort + "/" + context;
        final Attribute tmpCallbackAttrib = new Attribute("httpCallbackEndpoint", newCallbackEndpoint);
        mBeanServer.setAttribute(callbackMbName, tmpCallbackAttrib);

		// Now figure out the JAAS classnames
		setJaasClassNames(getSbfJaasClassnames());
        mBeanServer.setAttribute(curName, new Attribute("jaasClassNames",jaasClassNames));
        mBeanServer.setAttribute(curName, new Attribute("jaasLoginModuleName",jaasLoginModuleName));
		// Now figure out the package
		deployPackage = getSbfDeployPackage();
        mBeanServer.setAttribute(curName, new Attribute("deployPackage", deployPackage));
		// Now deploy using the super
		try {
			// A first install only installs; an update uninstalls the old component under its own
			// name before installing the new one.
			if ( previousComponent == null) {
				// this is for install of total package i.e., just install
				this.componentName = componentName;
				super.install();
				registerAppToWebServer();
			} else {
				// Here is is more like an update
				this.componentName = previousComponent;
				super.uninstall();

				// Install the new component
				this.componentName = componentName;
				super.install();
				registerAppToWebServer();
			}
		} catch (Exception e) {
			setDeployStatus(DEPLOY_ERROR);
            mBeanServer.setAttribute(curName, new Attribute("deployStatus",DEPLOY_ERROR));
			// Try and deploy the old component
			super.uninstall();
			this.componentName = previousComponent;
			// After a failed first install the component name is reset to null, so nothing is
			// reinstalled.
			if ( previousComponent != null ) {
				// For an update try and put the old component back
				logger.log(Level.SEVERE, "Failed to install component '"+componentName+"'. Attempting to install the old "+
					"component '"+this.componentName+"'", e);
				super.install();
			}
			throw new Exception("Unable to change component '"+ previousComponent+ " with new '"+componentName+"': " +e.getLocalizedMessage());
		}

		// Update the targets.xml to reflect the update in the instance
		ObjectName target = new ObjectName("jde:targetType=ManagedTargets");
		String[] args = { instanceName,
			"componentName",
			componentName };
		String[] signature = { "java.lang.String",
			"java.lang.String",
		"java.lang.String" };

		mBeanServer.invoke(target,
				"changeInstanceProperty",
				args,
				signature);

		// Write a change event in the history for this instance
		XMLElement node = recordHistoricalEvent("changeComponent");
		node.setAttribute("instanceName",
				instanceName);
		if (objectName != null) {
			node.setAttribute("objectName",
					objectName.toString());
		}
		node.setAttribute("targetType",
				targetType);
		node.setAttribute("oldComponent",
				previousComponent);
        if (userName != null) 
          node.setAttribute("userName",
			userName);
        // We are going to put the version in just to have a nice presentation in the UI
        try {
            node.setAttribute("oldVersion",mBeanServer.getAttribute(ObjectName.getInstance(previousComponent),"version").toString());
        }catch (Throwable t) {}
        try {
          node.setAttribute("newVersion",mBeanServer.getAttribute(ObjectName.getInstance(this.componentName),"version").toString());
        }catch (Throwable t) {}

        node.setAttribute("newComponent",
				componentName);
		saveHistoryDocument();

		// If the deployment was a success set the deploy status
		setDeployStatus(DEPLOY_SUCCESS);
        mBeanServer.setAttribute(curName, new Attribute("deployStatus",DEPLOY_SUCCESS));

		// Update the repository
	    DOMParser parser = new DOMParser();

        File targetsXmlPath = E1Agent.getAgent().getTargetInstanceRepository();
        XMLDocument document =null;
		try {
            // Parse the managed targets repository into a DOM document.
            parser.parse(targetsXmlPath.toURL());
			document = parser.getDocument();
		} catch (Exception e) {
			logger.log(Level.WARNING,"Unable to parse targets.xml in '"+targetsXmlPath.getAbsolutePath()+"', no targets will be managed.",e);
		}

		// If targets.xml could not be parsed, document is null and this lookup throws, so the rest
		// of the persistence is skipped.
		final Element instanceElem =
				(Element) document.selectSingleNode("/Targets/Target[@NAME=\'"+instanceName+"\']");
		// A new componentName property is appended each time; existing componentName properties
		// under this Target are not replaced.
		Element componentPropertyElement = document.createElement("Property");
		componentPropertyElement.setAttribute("NAME", "componentName");
		componentPropertyElement.setAttribute("VALUE", this.componentName);
        instanceElem.appendChild(componentPropertyElement);

		logger.log(Level.FINER,"Saving the managed targets repository to '"+targetsXmlPath.getAbsolutePath()+"'.");

		FileOutputStream fos = new FileOutputStream(targetsXmlPath, false);
		try {
			document.print(fos);
		} catch (Throwable t) {
			logger.log(Level.WARNING,
					   "Unable to save the managed targets repository to '" +
						  targetsXmlPath.getAbsolutePath() +
						  "'.  Changes will be lost.",
					   t);
		} finally {
			fos.close();
		}

        // Save instanceName.properties file
		// If a file is present delete it
        File propertiesFile = new File(this.scfTargetDir.getAbsolutePath()+File.separatorChar+instanceName+propExt);
		if (propertiesFile.exists())
            propertiesFile.delete();
        propertiesFile.createNewFile();

        FileOutputStream out = null;
		Properties props = new Properties();
        props.setProperty("deployStatus",getDeployStatus());
        props.setProperty("deployPackage",getDeployPackage());
		try {
            out = new FileOutputStream(propertiesFile);
            props.store(out, "Persisted package deploy state information.");
		} catch (Exception e) {
			logger.log(Level.WARNING, "There was a problem persisting the deploy state to file '"  +
					        propertiesFile.getAbsolutePath() + "'", node);
		} finally {
			if (out != null)
			 out.close();
		}

   	}

	/**
	 * Updates the specified application.xml file to set the display name
	 * to the name of this instance.
	 */
	protected boolean updateApplicationXml(final String appXml)
	  throws SCFException
	{
		try {
			DOMParser parser = new DOMParser();
			parser.setValidationMode(0);
			parser.setAttribute("oracle.xml.parser.XMLParser.Standalone",
								Boolean.TRUE);
			parser.parse(new File(appXml).toURL());

			XMLDocument document = parser.getDocument();

			// Get the display-name Elem
			NodeList displayNames = document.getElementsByTagName("display-name");
			int size        = displayNames.getLength();
			// Loop thru each element and modify
			for(int ii=0;ii<size;ii++) {
				// Only the first display-name element is renamed to the instance name; any others
				// are skipped so that several instances can be deployed from the same EAR.
				if (ii > 0) {
					// This code can only handle one
					logger.log(Level.INFO,"Processing can only handle one display-name node. Using the first found.");
					continue;
				}

				XMLElement ele = (XMLElement)displayNames.item(ii);
				// Change the text node
				NodeList nl = ele.getChildNodes();

				// There should be only one TextNode anyhow
				if (nl.getLength() != 1) {
					logger.log(Level.SEVERE, "There is no TEXT_NODE associated with this element.");
					throw new SCFException("There is no TEXT_NODE associated with this element.");
				}
				Node tmp = nl.item(0);
				if (tmp.getNodeType() == Node.TEXT_NODE) {
					tmp.setNodeValue(instanceName);
					if (logger.isLoggable(Level.FINER)) {
						logger.log(Level.FINER, "Text node value is changed to: "+tmp.getNodeValue());
					}
				}
			}

			// The file is rewritten in place with the modified document.
			document.print(new FileOutputStream(appXml));

			return true;
		} catch (Exception e) {
			String msg = "Failure to change the file '"+appXml+"' and set the application name correctly.";
			logger.log(Level.SEVERE, msg+e.getMessage(), e);
			throw new SCFException(103L, msg, e);
		}

	}

	/**
	 * This will update the application name in the orion-application.xml file.
	 * @param appXml the path of the orion-application.xml file
	 * @return true if the file has been updated
	 * @throws SCFException if the file could not be updated
	 */
	protected boolean updateOrionApplicationXml(final String appXml)
	  throws SCFException
	{
		try {
			DOMParser parser = new DOMParser();
			parser.setValidationMode(0);
			parser.setAttribute("oracle.xml.parser.XMLParser.Standalone",
								Boolean.TRUE);
			parser.parse(new File(appXml).toURL());

			XMLDocument document = parser.getDocument();

			// Get the Elem named application
			NodeList weburi = document.getElementsByTagName("name");
			int size        = weburi.getLength();
			// Loop thru each element and modify
			for(int ii=0;ii<size;ii++) {
				// Only the first name element in orion-application.xml is renamed to the instance
				// name.
				if (ii > 0) {
					// This code can only handle one
					logger.log(Level.INFO,"Processing can only handle one application node. Using the first found.");
					continue;
				}

				XMLElement ele = (XMLElement)weburi.item(ii);
                
				logger.info("Parent node is :"+ele.getParentNode().getNodeName());
				// Change the text node
				NodeList nl = ele.getChildNodes();

				// There should be only one TextNode anyhow
				if (nl.getLength() != 1) {
					logger.log(Level.SEVERE, "There is no TEXT_NODE associated with this element.");
					throw new SCFException("There is no TEXT_NODE associated with this element.");
				}
				Node tmp = nl.item(0);
				if (tmp.getNodeType() == Node.TEXT_NODE) {
					tmp.setNodeValue(instanceName);
					if (logger.isLoggable(Level.FINER)) {
						logger.log(Level.FINER, "Text node value is changed to: "+tmp.getNodeValue());
					}
				}
			}

			document.print(new FileOutputStream(appXml));

			return true;
		} catch (Exception e) {
			String msg = "Failure to change the file '"+appXml+"' and set the application name correctly.";
			logger.log(Level.SEVERE, msg+e.getMessage(), e);
			throw new SCFException(103L, msg, e);
		}

	}

	/**
	 * Prepares the ear files contained in the SBF software component so that they
	 * can be deployed to an application server.
	 *
	 * @param component the SBF software component
	 * @return the ear files contained in the SBF software component
	 * @exception SCFException if the EAR files were unable be prepared
	 */
	protected File[] prepEarFiles(final ObjectName component)
	  throws SCFException
	{
		if (component == null)
			throw new NullPointerException("null component name specified.");
		else if (scfTargetDir == null || scfTargetDir.exists() == false) {
			final String msg = "Unable to prepare the ear files for component name '" +
							   component +
							   "';  an internal error has occurred (scf target directory is null or invalid).";

			logger.log(Level.WARNING,
					   msg);

			throw new IllegalStateException(msg);
		}

		ArrayList deployable = new ArrayList();

		if (mBeanServer.isRegistered(component) == false) {
			String msg = "Unable to prepare the EAR files contained in software component '" +
						 component +
						 "';  the component could not be located.";

			logger.log(Level.WARNING,
					   msg);

			throw new SCFException(102L,
								   msg);
		}

		String msg = "Inspecting the software component '" + component.toString() + "'.";

		logger.log(Level.FINE,
				   msg);

		sendNotification(new Notification("com.brivoza.mgmt.instance.deploy",
										  objectName,
										  System.currentTimeMillis(),
										  msg));


		// EAR files from an earlier extraction are deleted and the component is extracted again,
		// so the files are always prepared from a clean state.
		File[] earFiles = scfTargetDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(".ear") && !(new File(dir.getAbsolutePath()+"/"+name).isDirectory()))
					return true;

				return false;
			}
		});

		boolean cleanSuceeded = true;

		if (earFiles != null) {
			// We have extracted the scf package before, we should
			// re-extract the package to ensure we have clean state.
			for (int ii = 0; ii < earFiles.length; ii++) {
				msg = "Removing the existing ear file '" + earFiles[ii].getAbsolutePath();

				logger.log(Level.FINE,
						   msg);

				if (earFiles[ii].delete() == false) {
					msg = "Unable to delete the file '" +
						  earFiles[ii].getAbsolutePath() +
						  "';  the file may be in use or the agent is running with insufficient privelages.";

					logger.log(Level.WARNING,
							   msg);

					cleanSuceeded &= false;
				}
			}

			// If any old EAR could not be deleted the preparation stops, because re-extraction
			// would mix old and new files.
			if (cleanSuceeded == false) {
				// WE encountered a problem removing the files
				msg = "Unable to prepare the EAR files contained within '" +
							 component.toString() +
							 "';  one or more existing EAR files could not be removed from '" +
							 scfTargetDir.getAbsolutePath() +
							 "'";

				logger.log(Level.WARNING,
						   msg);

				throw new SCFException(103L,
									   msg);
			}

			msg = "Extracting the software component '" + component.toString() + "' to '" +
					scfTargetDir.getAbsolutePath() + "'.";

			logger.log(Level.FINE,
					   msg);

			sendNotification(new Notification("com.brivoza.mgmt.instance.deploy",
											  objectName,
											  System.currentTimeMillis(),
											  msg));

			try {
				extractComponent(component.toString(),
								 scfTargetDir.getAbsolutePath(),
								 true);
			} catch (Exception e) {
				msg = "Unable to extract the software component '" +
							 component +
							 "' to location '" +
							 scfTargetDir.getAbsolutePath() +
							 "';  the EAR files will not be prepared.";

				logger.log(Level.WARNING,
						   msg);

				throw new SCFException(101L,
									   msg);
			}

			// After extraction only EARs matching the J2EE server type are kept, by the same rules
			// as in changeComponentWithUserName.
			earFiles = scfTargetDir.listFiles(new FilenameFilter() {
	          	  public boolean accept(File dir, String name) {
	          		if (name.toLowerCase().endsWith(".ear") && !(new File(dir.getAbsolutePath()+"/"+name).isDirectory()))
                    {
                        if("sbfserver".equals(targetType))
                        {
                            if(E1AgentUtils.compareTargetType(j2eeServer,"was"))
                            {
                                if (name.toLowerCase().indexOf("was") != -1)
                                  return true;
                            }
                            if(E1AgentUtils.compareTargetType(j2eeServer,"oas"))
                            {
                                if (name.toLowerCase().indexOf("oas") != -1)
                                  return true;
                            }
                            if(E1AgentUtils.compareTargetType(j2eeServer,"owl"))
                            {
                                if (name.toLowerCase().indexOf("wls") != -1)
                                  return true;
                            }
                            return false;
                        }
                        else
                            return true;
                    }
	          		return false;
	          	  }
	        });
		}

		// No matching EAR at all is an error; an EAR without WAR files is only left out of the
		// result.
		if (earFiles == null || earFiles.length == 0) {
			msg = "Unable to prep the EAR files contained in the software component '" +
						 component +
						 "';  no ear files were found";

			logger.log(Level.WARNING,
					   msg);

			throw new SCFException(103L,
								   msg);
		}

		// Prepare all EAR files for the component
		for (int ii = 0; ii < earFiles.length; ii++) {
			// Extract the EAR file to a temporary location for modification
			File tmpDirectory = new File(scfTargetDir,
										 earFiles[ii].getName() + ".tmp");

			// If this directory exists - remove it.
			if (tmpDirectory.exists())
				tmpDirectory.delete();

			tmpDirectory.mkdirs();

			msg = "Extracting the EAR file '" + earFiles[ii].getAbsolutePath() + "'.";

			logger.log(Level.FINE,
					   msg);

			sendNotification(new Notification("com.brivoza.mgmt.instance.deploy",
											  objectName,
											  System.currentTimeMillis(),
											  msg));

			// Now let's unjar this file elsewhere and update the
			// application.xml to reflect the name of this application
			try {
				E1AgentUtils.extractJarFile(earFiles[ii].getAbsolutePath(),
									 tmpDirectory.getAbsolutePath(),
									 true);

				// Now it is time to update the application.xml so that we can support
				// multiple-instances of the sbf
				updateApplicationXml(tmpDirectory.getAbsolutePath() + File.separatorChar + "META-INF" + File.separatorChar + "application.xml");

				// Check for OracleAS;  if it is around, update the orion
				// application as well.
				if(E1AgentUtils.compareTargetType(j2eeServer,"oas")) {
					updateOrionApplicationXml(tmpDirectory.getAbsolutePath() +
							File.separatorChar +
							"META-INF" +
							File.separatorChar +
							"orion-application.xml");
				}

				// Find the war files contained in the EAR file
				File[] warFiles = tmpDirectory.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.toLowerCase().endsWith(".war"))
							return true;

						return false;
					}
				});

				// An EAR file without war files is not deployable
				if (warFiles != null && warFiles.length != 0) {
					// Clean up each WAR file
					for (int warIdx = 0; warIdx < warFiles.length; warIdx++) {
						msg = "Repackaging the WAR file '" + warFiles[warIdx].getAbsolutePath() + "'.";

						logger.log(Level.FINE,
								   msg);

						sendNotification(new Notification("com.brivoza.mgmt.instance.deploy",
														  objectName,
														  System.currentTimeMillis(),
														  msg));

						// A failure to repack the WAR file is not fatal
						repackWar(warFiles[warIdx].getParentFile().getAbsolutePath(),
								  warFiles[warIdx].getName());
					}

					// The WAR files have been repackaged, now jar the files back
					// up again to form the ear files
					msg = "Repackaging the EAR file '" + earFiles[ii].getAbsolutePath() + "'.";

					logger.log(Level.FINE,
							   msg);

					sendNotification(new Notification("com.brivoza.mgmt.instance.deploy",
													  objectName,
													  System.currentTimeMillis(),
													  msg));


					// The EAR is rebuilt from the modified temporary directory, overwriting the
					// original file.
					E1AgentUtils.createJarFile(earFiles[ii].getAbsolutePath(),
										tmpDirectory.getAbsolutePath(),
										true);

					deployable.add(earFiles[ii]);
				}
			} catch (IOException e) {
				msg = "Error preparing EAR files: " + e.getLocalizedMessage();

				logger.log(Level.WARNING,
						   msg);

				throw new SCFException(103L,
									   msg);
			}
		}

		return ((File[]) deployable.toArray(new File[deployable.size()]));
	}

	/**
	 * Repacks the WAR file in the specified location.
	 *
	 * @param location the location of the war file
	 * @param warFile the WAR file
	 * @return true if the WAR file has been repackaged, false otherwise
	 */
	protected boolean repackWar(final String location,
						   final String warFile)
	{
		File warTmpFolder = new File(location,
									 "_staging");

		// The WAR is extracted into a "_staging" directory next to it and rebuilt from there.
		warTmpFolder.mkdir();

		String bndIbmXmiLoc = null; // declared here so that it can be used
									// in the catch block
		String epUrl = null;
		try {
			File targetWar = new File(location,
									  warFile);

			E1AgentUtils.extractJarFile(targetWar.getAbsolutePath(),
						   warTmpFolder.getAbsolutePath(),
						   true);	

			File[] classesFile = new File(warTmpFolder.getAbsolutePath() +
					File.separatorChar +
					"WEB-INF" +
					File.separatorChar +
					"classes").listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							// jdbj.ini, jdeinterop.ini and jdelog.properties are removed from
							// WEB-INF/classes before the WAR is rebuilt, whatever their letter
							// case.
							if (name.equalsIgnoreCase("jdbj.ini") || name.equalsIgnoreCase("jdeinterop.ini") || name.equalsIgnoreCase("jdelog.properties"))
								return true;

							return false;
						}
					});

			for (int ii = 0; classesFile != null && ii < classesFile.length; ii++) {
				E1AgentUtils.recursiveDelete(classesFile[ii]);
			}

            // On WebSphere update the endpoint in ibm-webservices-bnd.xmi
            if(E1AgentUtils.compareTargetType(j2eeServer,"was")) {
			    String thisHost = E1Agent.getAgent().getHostName();
        	    String gPort = (new Integer(httpPort)).toString();

            	bndIbmXmiLoc = warTmpFolder.getAbsolutePath() +
                    	  File.separatorChar +
                    	  "WEB-INF" +
			  File.separatorChar +
			"ibm-webservices-bnd.xmi";

            String urlprotocol = "http://";
            if (useSsl)
              urlprotocol = "https://";
		    epUrl = urlprotocol+thisHost + ":" + gPort ;
		    E1AgentUtils.dftUriUpdateXmi_bnd(bndIbmXmiLoc, epUrl);
            }

			// All the files has been extracted to the warTmpFolder now jar it
			// back up to the target war file
			E1AgentUtils.createJarFile(targetWar.getAbsolutePath(),
									   warTmpFolder.getAbsolutePath(),
									   true);
			E1AgentUtils.recursiveDelete(warTmpFolder);

			return true;
		} catch (IOException e) {
			// A failed repack returns false and the EAR is still rebuilt with the WAR as it
			// stands.
			logger.log(Level.WARNING,
					   "Caught exception while repacking WAR File '" + location + File.separatorChar + warFile + "'.",
					   e);

			return false;
		}
		catch (SCFException e) {
			logger.log(Level.WARNING,
					   "Caught an exception while updating the file '" + bndIbmXmiLoc+"'"+
					   " You may need to manually configure the endpoint information '"+epUrl+"'");

            return false;
		}
	}

	/**
	 * @return the deployStatus
	 */
	public String getDeployStatus() {
		return deployStatus;
	}

	/**
	 * @param deployStatus the deployStatus to set
	 */
	public void setDeployStatus(String deployStatus) {
		this.deployStatus 	 = deployStatus;
	}

	/**
	 * @return the deployPackage
	 */
	public String getDeployPackage() {
		return deployPackage;
	}

	/**
	 * @param deployPackage the deployPackage to set
	 */
	public void setDeployPackage(String deployPackage) {
		this.deployPackage = deployPackage;
	}

	/**
	 * The package name comes from the name attribute of the Package element in scf-manifest.xml
	 * under the install path.
	 */
	private String getSbfDeployPackage() throws SCFException 
	{
		 File scfManifestFile = new File(installPath, "scf-manifest.xml");
         String xmlPath = scfManifestFile.getAbsolutePath();
         return (String)E1AgentUtils.extractXMLValue(xmlPath,
                                                       "/scf-manifest/SBFAppServer/PackageInfo/Package/@name",
                                                           "java.lang.String",
                                                           null);
    }

	private String[] getSbfJaasClassnames() 
	{
		// Without scf-manifest.xml this returns null, so jaasClassNames may be null rather than
		// the initial empty array.
		if (!new File(installPath,"scf-manifest.xml").exists())  {
           logger.log(Level.INFO, "The scf-manifest.xml doesn't exist"+
				   " so the jaasClassNames attribute cannot be set at this time.");
	       return null;
        }
		 File scfManifestFile = new File(installPath, "scf-manifest.xml");
         String xmlPath = scfManifestFile.getAbsolutePath();
         String E1LoginModuleValue = (String)E1AgentUtils.extractXMLValue(xmlPath,
                                                          "/scf-manifest/SBFAppServer/JAASConfig/was/@E1LoginModule",
                                                           "java.lang.String",
                                                           null);
         String WASLoginModuleValue = (String)E1AgentUtils.extractXMLValue(xmlPath,
                                                          "/scf-manifest/SBFAppServer/JAASConfig/was/WASLoginModule/@name",
                                                           "java.lang.String",
                                                           null);
		 // The array always has two entries, the E1 login module and then the WebSphere login
		 // module; either may be null if missing from the manifest.
		 return new String [] {E1LoginModuleValue, WASLoginModuleValue};
	}

	/**
	 * @param jaasClassNames the jaasClassNames to set
	 */
	public void setJaasClassNames(String[] jaasClassNames) {
		this.jaasClassNames = jaasClassNames;
	}

	/**
	 * @return the jaasClassNames
	 */
	public String[] getJaasClassNames() {
		return jaasClassNames;
	}

	/**
	 * @param jaasLoginModuleName the jaasLoginModuleName to set
	 */
	public void setJaasLoginModuleName(String jaasLoginModuleName) {
		this.jaasLoginModuleName = jaasLoginModuleName;
	}

  /**
	 * @return the jaasLoginModuleName
	 */
	public String getJaasLoginModuleName() {
		return jaasLoginModuleName;
	}

  	// Sets the port and persists it in the managed targets repository
	public void setHttpPort(int port) {
      // Returning early when the port is unchanged avoids parsing and rewriting targets.xml on
      // every call.
      if(port == httpPort) return;

      httpPort = port;

      logger.finer("About to save the https port to the targets.xml file. '"+this.httpPort+"'");

	  // Update the targets.xml setting the httpPort.
	  DOMParser parser = new DOMParser();

      File targetsXmlPath = E1Agent.getAgent().getTargetInstanceRepository();
	  XMLDocument document =null;

	  try {
		// Parse the managed targets repository into a DOM document.
		parser.parse(targetsXmlPath.toURL());
	    document = parser.getDocument();
	  } catch (Exception e) {
		logger.log(Level.WARNING,"Unable to parse targets.xml in '"+targetsXmlPath.getAbsolutePath()+"', no targets will be managed.",e);
		return;
	  }

	  // Use xpath to find the node
	  Node node = null;

	  try {
		// The XPath selects the httpPort property of this instance's Target; if no such element
		// exists the repository is left untouched and only the in-memory port changes.
		node = document.selectSingleNode("/Targets/Target[@NAME = \'" + instanceName + "\']/Property[@NAME =\'httpPort\']");

        if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
          return;
	    ((Element) node).setAttribute("VALUE",
					(new Integer(httpPort)).toString());
	  }catch (XSLException xsle) {
		logger.log(Level.WARNING,"Unable to find target name in targets.xml '"+instanceName+"' file will not be updated.", xsle);
		return;
	  }

	  logger.log(Level.FINER,"Saving the managed targets repository to '"+targetsXmlPath.getAbsolutePath()+"'.");

	  FileOutputStream fos = null;
	  try {
		  // Opening with append false truncates targets.xml, so from here on a failed print leaves
		  // the repository empty or partial.
		  fos = new FileOutputStream(targetsXmlPath, false);
	  } catch (FileNotFoundException fnfe) {
		  logger.log(Level.WARNING,"Unable to find targets.xml '"+targetsXmlPath.getAbsolutePath()+"' file will not be updated.", fnfe);
		  return;
	  }

	  try {
		document.print(fos);
	  } catch (Throwable t) {
		  logger.log(Level.WARNING,
				     "Unable to save the managed targets repository to '" +
					    targetsXmlPath.getAbsolutePath() +
				        "'.  Changes will be lost.",
				     t);
	  } finally {

		  try {
			  fos.close();
		  } catch (Exception e) {
			  // Ignore
		  }

	  }

	  logger.finer("Saved the https port to the targets.xml file. '"+this.httpPort+"'");

	}
}
