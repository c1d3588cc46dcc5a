/*
 * Installs, redeploys, removes and monitors a Collaborative Portal target inside a WebSphere
 * Portal profile, doing all of its work through JMX MBean attributes and operations. install,
 * uninstall and changeComponentWithUserName follow one path: read profilePath, cellName and
 * nodeName from the profile and application server MBeans, find WPS_HOME and WAS_INSTALL_ROOT in
 * the node's variables.xml, choose a portal version from wps.properties, then copy or delete the
 * wps.ear, jar and config files and clear the portal cache. Each of the three starts the portal
 * admin server first and stops or restarts servers at the end based on the run states it read
 * earlier. getState, start and stop act on the jdewebgui, jdeinheritedtrust and wps applications
 * and record their actions in the history document.
 */
package com.brivoza.mgmt.targets.cp;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.targets.webserver.WebServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CollabPortal extends WebServer { 
	private static final Logger logger = Logger.getLogger(CollabPortal.class.getName());


	/**
	 * Absolute path of the wpsOriginal directory under scfTargetDir; install copies the deployed
	 * wps.ear here before replacing it, and uninstall restores from wpsOriginal/wps.ear only when
	 * that backup exists.
	 */
	private String wpsOriginalPath = null;
	/**
	 * Read once when the object is built; the values os400 and windows choose different jar
	 * destinations and a different way of moving webgui.css.
	 */
	private String platform = E1Agent.getAgent().getPlatform();
	/**
	 * Application name suffix for the jdewebgui.war file extracted from the scf file
	 */
	final private static String APP_JDEWEBGUI = "jdewebgui_war";
	/**
	 * Application name suffix for the jdeinheritedtrust.war file extracted from the scf file
	 */
	final private static String APP_JDEINHERITEDTRUST = "jdeinheritedtrust_war";
	
	/**
	 * Name of the WebSphere Portal application; replaced by the WpsAppName
	 * portal property when present.
	 */
	private String wpsApp = "wps";

	private String url = null;

	/**
	 * ServerName from the portal properties file; it names one folder in the cache path
	 * profile/temp/<node>/<ServerName>/wps that install, uninstall and changeComponentWithUserName
	 * delete.
	 */
	private String wpsServerName = null;

	
	/**
	 * Version codes returned by getPortalVersion; 5.1 is the fallback, and each code selects a
	 * different wps.ear layout and a different portal properties file.
	 */
	public static final int WP_VERSION_51 = 1;
	public static final int WP_VERSION_60 = 2;
	public static final int WP_VERSION_61 = 3;

	/**
	 * Constructor. Collaborative Portal can be installed only to
	 * WebSphere 6.x/WebSphere 7.0.
	 *
	 * @param name Name of the instance
	 * @param j2eeServer An object that can be used to access the mBeanServer.
	 * @param componentName Name of the E1 component.
	 *
	 * @throws Exception Thrown if the J2EE server is not a supported
	 *       WebSphere server.
	 */
	public CollabPortal( String name, String j2eeServer, String componentName )
		throws Exception {
		super( "collabportal", name );
		logger.log(Level.FINER, "Creating a new instance of '" + CollabPortal.class.getName() + "' " +
			"with instance name '" + name + "' " +
			"using J2EEServer '" + j2eeServer + "' " +
			"and software component '" + componentName + "'.");

		this.componentName = componentName;
		this.j2eeServer = j2eeServer;
		
		// Only j2eeServer values that compareTargetType matches to was6 or was7 pass; any other
		// value throws, so no instance is created for other server types.
		if ( E1AgentUtils.compareTargetType( j2eeServer, "was6" ) 
				|| E1AgentUtils.compareTargetType( j2eeServer, "was7" ) ) {
			//
			//all is good.
			//
			logger.finer("Found valid targetType to deploy Collaborative Portal.");
		} else {
			logger.severe("Collaborative Portal can ONLY be installed to Websphere 6.x/WebSphere 7.0 .  "+
					"Please select a supported WebSphere J2EEServer deploying a target of type EnterpriseOne Collaborative Portal.");
			throw new Exception("Collaborative Portal can ONLY be installed to Websphere 6.x/WebSphere 7.0 .  "+
					"Please select a supported WebSphere J2EEServer deploying a target of type EnterpriseOne Collaborative Portal.");
		}

		// Portal pages are served under /wps/portal; install joins this to the host name and port
		// to build the URL.
		context = "/wps/portal";

		// The config directory is created only when scfTargetDir is set; its absolute path becomes
		// the -Ddefault_path JVM argument that install adds and uninstall removes.
		if ( scfTargetDir != null ){
			File file = new File( scfTargetDir, "config" );
			if( !file.isDirectory() )
				file.mkdirs();
			configDir = file.getAbsolutePath();
		}
		
		// Created whether or not scfTargetDir is set; with a null parent, File resolves
		// wpsOriginal against the working directory.
		File file = new File( scfTargetDir, "wpsOriginal" );
		if( !file.isDirectory() )
			file.mkdirs();
		wpsOriginalPath = file.getAbsolutePath();
	}

	/**
	 * Installs the component and deploys the Collaborative Portal files into
	 * the WebSphere Portal profile.
	 */
	public boolean install()
		throws Exception {

		// Profile path, cell and node build every file path below; getWasProfileObjectName throws
		// InstanceNotFoundException if the profile MBean is not registered, which ends install
		// before anything is changed.
		String profilePath  = (String)mBeanServer.getAttribute( getWasProfileObjectName(), "profilePath" );
		String cellName     = (String)mBeanServer.getAttribute( getAppServerObjectName(), "cellName" );
		String nodeName     = (String)mBeanServer.getAttribute( getAppServerObjectName(), "nodeName" );
		
		String wpsHome      =  null;
		String wasRoot      =  null;
		
		int serverState;
		// localhost:9081 as default
		String hostName = "localhost";
		String hostPort = "9081";
		
		
		// add the verification of portalServer whether installed into the profile
		File fileDir = new File(profilePath + "/installedApps/" + cellName);
		File f1 = null;
		String filename = profilePath + "/installedApps/" + cellName + "/wps.ear";
		File f2 = new File(filename);
		
		logger.fine("Validating existence of Webshpere Portal application in selected profile.");
		
		// first validate that a portal profile exists.    
		boolean pp = (Boolean)mBeanServer.getAttribute(getWasProfileObjectName(),
													   "isPortalProfile" );
		logger.fine("Value of boolean Portal Profile '"+pp+"'");
		// Two guards run before any change: the profile must report isPortalProfile, and the
		// deployed wps.ear directory must exist; either failure throws, with nothing copied.
		if (!pp) {
			String msg = "Collaborative Portal can ONLY be installed to a profile that has Websphere Portal intalled within it. Profile '"
						 + (String)mBeanServer.getAttribute(getWasProfileObjectName(),"profileName");
			logger.severe( msg );
			throw new Exception( msg );
		}
		
		if (!f2.exists()) {
			String msg = "Websphere Portal has not been installed to this websphere profile."
				+ "  Directory '" + f2.getAbsolutePath() + "' does not exist.";
			logger.severe(msg);
			throw new Exception(msg);
		}

		// The portal admin server is started before the application server state is read.
		boolean starts_successfully = startAdminServer();
		
		Integer objState = (Integer)mBeanServer.getAttribute( getAppServerObjectName(), "state" );
		serverState = objState.intValue();
		// The earlier run state decides the final restart; a stopped application server is started
		// here before the base install runs, and a failure to start it aborts the install.
		boolean appServerWasRunning = ( serverState == STATE_RUNNING );		
		if ( ! appServerWasRunning ){
			try {
				logger.fine( "Starting the j2eeServer '" + j2eeServer + "'" );
				mBeanServer.invoke( getAppServerObjectName(), "start", null, null );
			} catch ( Exception e ) {
				String msg = "Failed to start j2eeServer" + j2eeServer + "'";
				logger.log( Level.WARNING,  msg, e );
				throw new Exception( msg, e );
			}
		}

		//
		// Install the base class.
		//
		super.install();

		// Both install roots are looked up after the base install; wpVer then chooses the layout
		// for every copy step below.
		wpsHome = getWpsInstallPath();
		wasRoot = getWasInstallPath();
		
        int wpVer = getPortalVersion(wpsHome);
        
		// The version-specific properties file supplies the HTTP port, an optional application
		// name and the server name; new Integer throws NumberFormatException if WpsHostPort is
		// absent or not numeric.
		Properties wpProps = getPortalProperties( wpsHome, profilePath );
		String wpHostPort = wpProps.getProperty( "WpsHostPort");
		httpPort = new Integer(wpHostPort);
		
		// When WpsAppName is present, it replaces the default wps name that getState and start use
		// for the portal application.
		if( wpProps.getProperty( "WpsAppName") != null )
			wpsApp = wpProps.getProperty( "WpsAppName");
		
		wpsServerName = wpProps.getProperty( "ServerName");
		
		logger.fine( "Setting httpPort to '"+httpPort+"'. Instance '"+instanceName+"'." );
		
		// The agent's own MBean supplies the host name, replacing the localhost default, so the
		// URL and the webgui.css rewrite both use the agent's host.
		ObjectName oname = ObjectName.getInstance( "jde:targetType=jdeAgent" );
		hostName = (String)mBeanServer.getAttribute( oname, "hostName" );
		
		setUrl( "http://"+hostName+":"+wpHostPort+context );
		
		logger.fine("Determine if the Portal Server is running - We will stop it at this point in the process.");
		// get the portal server we are looking for
		ObjectName portalServerName = (ObjectName)mBeanServer.getAttribute( getWasProfileObjectName(), 
																			"portalServerObjectName" );

		// The portal server state is read before any change, so the last step stops it only if it
		// was running and is a different MBean from the application server.
		Integer pobjState = (Integer)mBeanServer.getAttribute( portalServerName, "state" );
		int portalServerState = pobjState.intValue();		
		boolean portalServerWasRunning = ( portalServerState == STATE_RUNNING );		

		logger.fine("Set JVM arguments");
		// Passes the config directory to the portal JVM as a system property; the signature string
		// must match the operation's String[] parameter, and uninstall removes the same argument
		// string.
		String[] paramStr = {"-Ddefault_path=" + getConfigDir()};
		mBeanServer.invoke( portalServerName, "setGenericJvmArguments", new Object[]{paramStr}, new String[] {"[Ljava.lang.String;"} );

		//
		// copy all of the files from the scf installation into the places that they are
		// supposed to be.
		//
 
		logger.fine( "Copy in the wps.ear folder from the extracted location" );
		File f3 = null;
		// All three versions first back up the deployed wps.ear into wpsOriginal, then deploy the
		// extracted content in their own way; a version code outside these three copies nothing.
		if(wpVer == WP_VERSION_51){
			
		    // Back up the original wps application and replace it with the extracted wps.ear
			E1AgentUtils.copyDirectory(f2, new File(wpsOriginalPath));
			E1AgentUtils.copyDirectory( new File( scfTargetDir.getAbsolutePath() + "/wps.ear" ), fileDir );

		}else if(wpVer == WP_VERSION_60){
			
            // Back up the original wps application
			E1AgentUtils.copyDirectory(f2, new File(wpsOriginalPath));
			
			// For 6.0, the extracted wps60.ear/wps.war is copied into the extracted wps.ear before
			// that ear is copied into the cell, and the wps.war source is then deleted from the
			// temp area.
			f1 = new File(scfTargetDir.getAbsolutePath() + "/wps60.ear/wps.war");
			f3 = new File(scfTargetDir.getAbsolutePath() + "/wps.ear");
			
			E1AgentUtils.copyDirectory(f1, f3);
			E1AgentUtils.copyDirectory(f3, fileDir);
			
		    // Remove files from temp directory
			E1AgentUtils.recursiveDelete(f1);
			
		}else if(wpVer == WP_VERSION_61){
			
            // Back up the original wps application
			E1AgentUtils.copyDirectory(f2, new File(wpsOriginalPath));
			
			// Remove the extracted wps.ear
			E1AgentUtils.recursiveDelete(new File( scfTargetDir.getAbsolutePath() + "/wps.ear" ) );
			
			// For 6.1, the extracted wps.ear is deleted and wps61.ear is renamed to take its
			// place, so the copy step below deploys the 6.1 content under the name wps.ear.
			f1 = new File(scfTargetDir.getAbsolutePath() + "/wps61.ear");
			f3 = new File(scfTargetDir.getAbsolutePath() + "/wps.ear");
			
			f1.renameTo( f3);
			
			E1AgentUtils.copyDirectory(f3, fileDir);
			
		}

		// copy the e1 jar files located in scfTargetDir to somewhere.
		File[] jarFiles = scfTargetDir.listFiles(
			new FilenameFilter() {
				// Accepts any file whose name ends in .jar, ignoring case.
				public boolean accept( File dir, String name ) {
					if( name.toLowerCase().endsWith( ".jar" ) )
						return true;
					return false;
				}
			}
		);

		// The jar destination depends on platform and version: on os400, 6.1 uses
		// WAS_INSTALL_ROOT/lib/ext and older versions use the profile's lib; every other platform
		// uses WAS_INSTALL_ROOT/lib. uninstall and changeComponentWithUserName use the same three
		// destinations.
		for( int i=0; i<jarFiles.length; i++ ) {
			logger.fine( "Copying E1 jar file '"+jarFiles[i]+"'" );
			if ( platform.equals( "os400" ) ){
				if ( wpVer == WP_VERSION_61 ) {
					E1AgentUtils.copyFile( jarFiles[i], new File( wasRoot + "/lib/ext" ));
				} else {
					E1AgentUtils.copyFile( jarFiles[i], new File( profilePath + "/lib" ));
				}
			} else {
				E1AgentUtils.copyFile( jarFiles[i], new File( wasRoot + "/lib" ) );
			}
		}
		
		// Both files go into the profile's properties directory; uninstall deletes them there by
		// the same names.
		String[] confFiles = new String[]{ "browscap.ini", "webclient_portlet.properties"};
		for ( int i = 0; i < confFiles.length; i++ ) {
			logger.fine( "Copying conf file '"+confFiles[i]+"'" );
			E1AgentUtils.copyFile( new File( scfTargetDir.getAbsolutePath() + "/" + confFiles[i] ),
					               new File( profilePath + "/properties" ) );
		}

		// The themes import file is deployed only for 5.1, into WPS_HOME/bin, and uninstall
		// removes it only for 5.1.
		if(wpVer == WP_VERSION_51){
			File iptthemesFile = new File( scfTargetDir.getAbsolutePath() + "/" + "import-psftthemes.xml" );
			E1AgentUtils.copyFile( iptthemesFile, new File( wpsHome + "/bin") );		
		}
		
		//
		// delete the cache - Theme changes were not showing up if the caching was not deleted.
		//
		File cacheDir = new File( profilePath + "/temp/"+nodeName+"/"+wpsServerName+"/wps" );
		logger.info( "Deleting cache directory '"+cacheDir.getAbsolutePath()+"'" );
		E1AgentUtils.recursiveDelete( cacheDir );

		try {
	   		  File jdewguiCSS = new File( profilePath + "/installedApps/" + cellName + "/" + instanceName + "_jdewebgui_war.ear" + "/jdewebgui.war/webgui.css");
	
			  File tmpJdewguiCSS = null;
			  
			  tmpJdewguiCSS = new File( scfTargetDir.getAbsolutePath() + "/webguicss.tmp" );
			  
			  E1AgentUtils.replaceFileText(jdewguiCSS, 
			  	    tmpJdewguiCSS, "'/jdewebgui", 
			  	    "'http://" + hostName + ":" + wpHostPort + "/jdewebgui");
		  
			  // The original is deleted first so the destination name is free for the move below;
			  // if the delete fails, install throws.
			  if (! jdewguiCSS.delete()){
				  String msg = "File could not be deleted '" + jdewguiCSS.getAbsolutePath() +"'";
				  logger.severe( msg );
				  throw new Exception(msg);
			  }
			  
			  logger.fine("Moving file '" + tmpJdewguiCSS.getAbsolutePath() 
					      + "' to '" + jdewguiCSS.getAbsolutePath() + "'");
			  // Outside os400 and windows, the move runs the external mv -f command and treats a
			  // nonzero exit code as failure, including its stdout and stderr in the message; on
			  // those two platforms File.renameTo is used instead.
			  if ( ! (platform.equals("os400") || platform.equals("windows") ) ) {
				  String [] cmds = new String [4];
				  cmds [0] = "mv";
				  cmds [1] = "-f";
				  cmds [2] = tmpJdewguiCSS.getAbsolutePath();
				  cmds [3] = jdewguiCSS.getAbsolutePath();
				  E1AgentUtils.CommandLineReader cmdReader = E1AgentUtils.CommandLineReader.getInstance( cmds );
				  if (cmdReader.getExitCode() != 0){
					  String msg = "The '" + tmpJdewguiCSS.getAbsolutePath() 
					  + "' file could not be moved to '" + jdewguiCSS.getAbsolutePath() + "'"+"\n"
					  + cmdReader.getStdout()+"\n"
					  + cmdReader.getStderr();
					  logger.log(Level.FINER, msg );
					  throw new Exception(msg);
				  }
			  }
			  else {
				  if(tmpJdewguiCSS.renameTo(jdewguiCSS) == false){
					  String msg = "File could not be renamed and moved'" + tmpJdewguiCSS.getAbsolutePath() +"'";
					  logger.severe( msg );
					  throw new Exception(msg);
				  }
			  }
			  
		  	} catch (IOException ioex) {
		  		// Any failure while updating the css aborts the install with an Exception that
		  		// carries the cause's message.
		  		String msg = "An error occurred updating the webgui.css with '"
		  						+ ioex.getMessage() + "'";
		  		logger.severe( msg );
				throw new Exception( msg );
		  	} catch (Exception ex) {
		  		String msg = "An error occurred updating the webgui.css with '"
		  						+ ex.getMessage() + "'";
		  		logger.severe( msg );
				throw new Exception( msg );
		  	} 

		// The application server is always stopped so the copied files take effect, then restarted
		// only if it was running when install began; failures in these steps are logged, not
		// thrown.
		try {
			logger.log( Level.INFO, "Stopping the j2eeServer'" + j2eeServer + "'" );
			mBeanServer.invoke( getAppServerObjectName(), "stop", null, null );
		} catch ( Exception e ) {
			logger.log( Level.WARNING,
				"Failed to stop j2eeServer, the server must be stopped and started for the changes to take affect.", e);
		}
		
		if ( appServerWasRunning ) {
			try {
				logger.log( Level.INFO, "Starting the j2eeServer'" + j2eeServer + "'");
				mBeanServer.invoke( getAppServerObjectName(), "start", null, null );
			} catch ( Exception e ) {
				logger.log( Level.WARNING, "Failed to start j2eeServer", e );
			}
		}
		// The portal server is stopped only when it is a different MBean from the application
		// server and was running before install; when the two are the same, the stop above already
		// covered it.
		if ( ! portalServerName.equals(getAppServerObjectName()) && portalServerWasRunning ) {
			try {
				logger.log( Level.INFO, "Stopping the portal server'" + mBeanServer.getAttribute( portalServerName, "name") + "'");
				mBeanServer.invoke( portalServerName, "stop", null, null );
			} catch ( Exception e ) {
				String msg = "Failed to stop j2eeServer portal server '"+mBeanServer.getAttribute( portalServerName, "name") + "'";
				logger.log( Level.WARNING, msg, e );
			}
		}

		// Reaching here means every required step succeeded; those failures throw instead of
		// returning false.
		return true;
	}

	/**
	 * Parses the node's variables.xml and returns the value attribute of the entries element whose
	 * symbolicName is WPS_HOME; when several match, the last one wins, and when none matches the
	 * method throws.
	 */
	private String getWpsInstallPath() throws Exception {

	    String targetDirectory = null;
		DOMParser parser = null;
		
		
		String profilePath  = (String)mBeanServer.getAttribute( getWasProfileObjectName(), "profilePath" );
		String cellName     = (String)mBeanServer.getAttribute( getAppServerObjectName(), "cellName" );
		String nodeName     = (String)mBeanServer.getAttribute( getAppServerObjectName(), "nodeName" );
		
		// locate the WPS_HOME entry in the node's variables.xml file
		logger.fine("Find wps install location from variables.xml file");
		String variablesFile = profilePath + "/config/cells/"+cellName + "/nodes/"+nodeName+"/variables.xml";
		parser = new DOMParser();
	    parser.setValidationMode( 0 );
		parser.setAttribute( "oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
		parser.parse( new File( variablesFile ).toURL() );
		NodeList entries = parser.getDocument().getElementsByTagName("entries");
		for ( int i = 0; i < entries.getLength(); i++ )
		{
		    Node aNode = entries.item( i );
		    // Only nodes with attributes are checked; DOM getAttribute returns an empty string for
		    // a missing symbolicName, so such entries never match.
		    if( aNode.hasAttributes() )
		    {
				Element aElement = (Element)aNode;
		        if(aElement.getAttribute("symbolicName").equals( "WPS_HOME" )){
					targetDirectory = aElement.getAttribute("value"); 
				}
		    }
		}

		if ( targetDirectory == null )
		{
			String msg = "WebSphere Portal installation path could not be found in file '"
						  + variablesFile + "', install failed.";
			logger.severe( msg );
			throw new Exception( msg );
		}
		
		return targetDirectory;
	}

	
	/**
	 * Same lookup as getWpsInstallPath, but for WAS_INSTALL_ROOT, the base of the jar
	 * destinations; variables.xml is parsed again on each call.
	 */
	private String getWasInstallPath() throws Exception {

	    String targetDirectory = null;
		DOMParser parser = null;
		
		
		String profilePath  = (String)mBeanServer.getAttribute( getWasProfileObjectName(), "profilePath" );
		String cellName     = (String)mBeanServer.getAttribute( getAppServerObjectName(), "cellName" );
		String nodeName     = (String)mBeanServer.getAttribute( getAppServerObjectName(), "nodeName" );
		
		// locate the WAS_INSTALL_ROOT entry in the node's variables.xml file
		logger.fine("Find was install location from variables.xml file");
		String variablesFile = profilePath + "/config/cells/"+cellName + "/nodes/"+nodeName+"/variables.xml";
		parser = new DOMParser();
	    parser.setValidationMode( 0 );
		parser.setAttribute( "oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
		parser.parse( new File( variablesFile ).toURL() );
		NodeList entries = parser.getDocument().getElementsByTagName("entries");
		for ( int i = 0; i < entries.getLength(); i++ )
		{
		    Node aNode = entries.item( i );
		    if( aNode.hasAttributes() )
		    {
				Element aElement = (Element)aNode;
		        if(aElement.getAttribute("symbolicName").equals( "WAS_INSTALL_ROOT" )){
					targetDirectory = aElement.getAttribute("value"); 
				}
		    }
		}

		if ( targetDirectory == null )
		{
			String msg = "WebSphere Application Server installation path could not be found in file '"
						  + variablesFile + "', install failed.";
			logger.severe( msg );
			throw new Exception( msg );
		}
		
		return targetDirectory;
	}

	
	
	private int getPortalVersion(String targetDirectory){
		int ret = WP_VERSION_51;
		logger.fine("Find WebSphere Portal version");
		try{
			File f = new File(targetDirectory + "/wps.properties");
			if (f.exists()){
				Properties wpsProp = new Properties();
				FileInputStream fis = new FileInputStream(f);
				wpsProp.load(fis);
				String ver = wpsProp.getProperty("version");
				if (ver.startsWith("6.1")){
					ret = WP_VERSION_61;
					logger.fine("WebSphere Portal version is 6.1.x, WPS_HOME = "+ targetDirectory);
				}else if (ver.startsWith("6.0")){
					ret = WP_VERSION_60;
					logger.fine("WebSphere Portal version is 6.0.x, WPS_HOME = "+ targetDirectory);
				}
				fis.close();
			}else{
				ret = WP_VERSION_51;
				logger.fine("WebSphere Portal version is 5.1.x, WPS_HOME = "+ targetDirectory);
			}
		}catch (Exception e){
			logger.fine("WebSphere Portal is 5.1.x");
		}
		return ret;                                               
	}
	
	/**
	 * Chooses the properties file by version: WPS_HOME/config/work/was/wp_portal.properties for
	 * 5.1, WPS_HOME/config/wpconfig.properties for 6.0, and the profile's
	 * ConfigEngine/properties/wkplc.properties for 6.1. Any read failure throws with the file
	 * name.
	 */
	private Properties getPortalProperties(String targetDirectory, String profilePath) throws Exception {
		int wpVer = getPortalVersion(targetDirectory);
		logger.fine("Load WebSphere Portal property");
		File scfFile = null;
		if( wpVer == WP_VERSION_51 ) {
			scfFile = new File(targetDirectory + "/config/work/was/wp_portal.properties" );
		} else if( wpVer == WP_VERSION_60 ) {
			scfFile = new File( targetDirectory + "/config/wpconfig.properties" );
		} else if (wpVer == WP_VERSION_61 ) {
			scfFile = new File( profilePath + "/ConfigEngine/properties/wkplc.properties");
		}
		try {
			FileInputStream wpInfo = new FileInputStream( scfFile );
			Properties props = new Properties();
			props.load(wpInfo);
			wpInfo.close();
			return props;
		} catch (Exception pe) {
			String msg = "An error occurred reading the properties file: " + scfFile.getName();
			logger.severe( msg );
			throw new Exception( msg );
		}
	}

	/**
	 * Undeploys the jdewebgui and jdeinheritedtrust applications, removes the
	 * copied files and restores the original wps.ear.
	 *
	 * @return boolean <b>true</b> when the uninstall completes
	 * @exception Exception if the servers cannot be accessed or the original wps.ear cannot be restored
	 */
	public boolean uninstall()
		throws Exception {

		// The same paths, install roots and version as install are computed here, so files are
		// removed from the places install wrote them.
		String profilePath  = (String)mBeanServer.getAttribute( getWasProfileObjectName(), "profilePath" );
		String cellName     = (String)mBeanServer.getAttribute( getAppServerObjectName(), "cellName" );
		String nodeName     = (String)mBeanServer.getAttribute( getAppServerObjectName(), "nodeName" );
	
    	String wpsHome = getWpsInstallPath();
    	String wasRoot = getWasInstallPath();
		
    	int wpVer = getPortalVersion(wpsHome);
		
		Properties wpProps = getPortalProperties( wpsHome, profilePath );
		wpsServerName = wpProps.getProperty( "ServerName");

		Integer objState;
		Integer pobjState;
		String appName = "";
		boolean appServerWasRunning = false;
		boolean portalServerWasRunning = false;

		boolean starts_successfully = startAdminServer();
		
		// Both applications are undeployed as <instance>_jdewebgui_war and
		// <instance>_jdeinheritedtrust_war. A missing server MBean is tolerated quietly and other
		// failures are only logged, so file cleanup still runs; if the first undeploy throws, the
		// second is not attempted.
		try {
			logger.log(Level.FINE, "Uninstalling JdeWebGui application");
			appName = instanceName + "_" + APP_JDEWEBGUI;
			mBeanServer.invoke( getAppServerObjectName(), "undeployApplication", 
					new String[]{ appName }, new String[]{ "java.lang.String" }
			);
			logger.log(Level.FINE, "Uninstalling JdeInheritedTrust application");
			appName = instanceName + "_" + APP_JDEINHERITEDTRUST;
			mBeanServer.invoke( getAppServerObjectName(), "undeployApplication", 
					new String[]{ appName }, new String[]{ "java.lang.String" }
			);	
		} catch ( InstanceNotFoundException e ) {
			logger.log(Level.FINE, 
				"Unable to find the application server that was associated with the instance.  " +
				"Uninstall will proceed without removing any artifacts from the J2EE server.");
		} catch ( Exception e ) {
			logger.log(Level.WARNING, "Unable to uninstall application '" + appName +
				"', caught exception", e);
		}
		
		// Unlike install, the state is read after the undeploy; a stopped server is started here,
		// and a failure to start it aborts the uninstall.
		objState = (Integer)mBeanServer.getAttribute( getAppServerObjectName(), "state" );
		appServerWasRunning = ( objState.intValue() == STATE_RUNNING );
		

		if ( ! appServerWasRunning ){
			try {
				logger.log( Level.INFO, "Starting the j2eeServer '" + j2eeServer + "'" );
				mBeanServer.invoke( getAppServerObjectName(), "start", null, null );
			} catch ( Exception e ) {
				String msg = "Failed to start j2eeServer" + j2eeServer + "'";
				logger.log( Level.WARNING,  msg, e );
				throw new Exception( msg, e );
			}
		}
		
		// clear the portal setting
		// get the portal server we are looking for
		ObjectName portalServerName = (ObjectName)mBeanServer.getAttribute( getWasProfileObjectName(), 
																			"portalServerObjectName" );

		
		// Removes the same -Ddefault_path string that install added to the portal JVM; a failure
		// is only logged.
		String[] paramStr = {"-Ddefault_path=" + getConfigDir()};
		try {
			mBeanServer.invoke( portalServerName, "removeGenericJvmArguments", new Object[]{paramStr}, new String[] {"[Ljava.lang.String;"} );
		} catch (Exception e) {
			logger.warning("An exception was thrown removing the jvm arguments '"+e.getMessage()+"'");
		}
		
		// Deletes the two config files from the profile's properties directory, using the names
		// install copied them under.
		String[] confFiles = new String[] {"browscap.ini", "webclient_portlet.properties"};
		for( int i = 0; i < confFiles.length; i++ ) {
			File scfFile = new File( profilePath 
									+ "/properties/" + confFiles[i] );
			scfFile.delete(); 
		}
		
		if( wpVer == WP_VERSION_51 ) {
			File scfFile = new File( wpsHome + "/bin/import-psftthemes.xml");
			scfFile.delete(); 
		}	
		
		File cacheDir = new File( profilePath + "/temp/"+nodeName+"/"+wpsServerName+"/wps" );
		E1AgentUtils.recursiveDelete( cacheDir );
			
		// Unlike install, the portal server is stopped whenever it is running, even when it is the
		// same MBean as the application server.
		pobjState = (Integer)mBeanServer.getAttribute( portalServerName, "state" );
		portalServerWasRunning = ( pobjState.intValue() == STATE_RUNNING );		
		if ( portalServerWasRunning ) {
			try {
				logger.log( Level.INFO, "Stopping the portal server'" + mBeanServer.getAttribute( portalServerName, "name") + "'");
				mBeanServer.invoke( portalServerName, "stop", null, null );
			} catch ( Exception e ) {
				String msg = "Failed to stop j2eeServer portal server '" + mBeanServer.getAttribute( portalServerName, "name") + "'";
				logger.log( Level.WARNING, msg, e );
			}
		}
		// remove the e1 jar files that were copied from scfTargetDir.
		File[] jarFiles = scfTargetDir.listFiles(
			new FilenameFilter() {
				public boolean accept( File dir, String name ) {
					if( name.toLowerCase().endsWith( ".jar" ) )
						return true;
					return false;
				}
			}
		);

		// Each jar is removed by the name it has in scfTargetDir, from the same destination
		// install chose, so the extracted jars must still be in scfTargetDir.
		for( int i=0; i<jarFiles.length; i++ ) {
			logger.info( "Remvoing E1 jar file '"+jarFiles[i]+"'" );
			if ( platform.equals( "os400" ) && wpVer == WP_VERSION_61 ){
				E1AgentUtils.recursiveDelete( new File( wasRoot + File.separator + "lib" + File.separator + "ext" + File.separator + jarFiles[i].getName() ) );
			}else if ( platform.equals( "os400" ) ){
				E1AgentUtils.recursiveDelete( new File( profilePath + File.separator + "lib" + File.separator + jarFiles[i].getName() ) );
			}else{
				E1AgentUtils.recursiveDelete( new File( wasRoot + File.separator + "lib" + File.separator + jarFiles[i].getName() ) );
			}
		}
		
		// The deployed wps.ear is replaced only when the backup wpsOriginal/wps.ear exists: the
		// deployed copy is deleted first, and a failed copy throws. Without a backup, the deployed
		// wps.ear is left in place and a warning is logged.
		String destPath = profilePath + "/installedApps/" + cellName + "/wps.ear";
		File fileDir = new File(destPath);
		File f1 = new File( wpsOriginalPath + "/wps.ear" );
		if ( f1.exists() ) {
			// Use the copy to restore to the original wps.ear
			E1AgentUtils.recursiveDelete( fileDir );
			boolean copySucc = E1AgentUtils.copyDirectory(f1, new File(profilePath + "/installedApps/" + cellName));
			if ( ! copySucc ) {
				String msg = "Copy of original wps directory failed, '" 
								+ fileDir +"' uninstall failed.";
				logger.severe( msg );
				throw new Exception( msg );
			}
		}
		else {
			logger.warning( "The directory '" + f1.getAbsolutePath() + 
							"' does not exist. So the directory '" + 
							destPath + "' will not be deleted.");
		}

		// Only a server that was already running gets another start call; a server started above
		// for the uninstall is left running.
		if ( appServerWasRunning ) {
			try {
				logger.log( Level.INFO, "Starting the j2eeServer'" + j2eeServer + "'");
				mBeanServer.invoke( getAppServerObjectName(), "start", null, null );
			} catch ( Exception e ) {
				logger.log( Level.WARNING, "Failed to start j2eeServer", e );
			}
		}
		// The uninstall event is recorded and the history saved only when everything above
		// completed; an earlier throw skips both.
		recordHistoricalEvent("uninstall");
		saveHistoryDocument();
		return true;
	}

		/**
		 * Extracts the component again and redeploys its files into the WebSphere Portal profile.
		 *
		 * @param userName the user's name
		 * @param password the user's password
		 * @exception Exception
		 */
		public void changeComponentWithUserName(String userName, String password) throws Exception {
			// Redeploys from a fresh extraction; unlike install, it takes no backup of wps.ear,
			// makes no portal profile check, and does not start a stopped application server.
			String profilePath  = (String)mBeanServer.getAttribute( getWasProfileObjectName(), "profilePath" );
			String cellName     = (String)mBeanServer.getAttribute( getAppServerObjectName(), "cellName" );
			String nodeName     = (String)mBeanServer.getAttribute( getAppServerObjectName(), "nodeName" );
		
			String wasRoot = getWasInstallPath();
			String wpsHome = getWpsInstallPath();
        	int wpVer = getPortalVersion(wpsHome);
			
			boolean appServerWasRunning = false;
			
			String wpsEar  = profilePath + "/installedApps/" + cellName + "/wps.ear";
			File fileDir = new File(profilePath + "/installedApps/" + cellName);
			File f1 = new File( wpsEar );
						
			boolean starts_successfully = startAdminServer();
			
			Integer objState 	  = (Integer)mBeanServer.getAttribute( getAppServerObjectName(), "state" );
			int serverState       = objState.intValue();
			appServerWasRunning = ( serverState == STATE_RUNNING );
			

			// extract the component (ear files, config dir, common jars...) from the scf package
			logger.log(Level.FINER,"Extracting component :"+componentName);
			// Extraction must come before the copies below, because they all read from
			// scfTargetDir.
			extractComponent( userName, installPath, true );
			
			// Only ServerName is read here, for the cache path; the port, application name and URL
			// set by install are left as they were.
			wpsServerName = getPortalProperties( wpsHome, profilePath ).getProperty( "ServerName");
			
	  
			// get the portal server we are looking for
			ObjectName portalServerName = (ObjectName)mBeanServer.getAttribute( getWasProfileObjectName(), 
																				"portalServerObjectName" );

			Integer pobjState = (Integer)mBeanServer.getAttribute( portalServerName, "state" );
			boolean portalServerWasRunning = ( pobjState.intValue() == STATE_RUNNING );		

			File f2 = null;
			// Replace the deployed wps.ear with the extracted one
			if ( wpVer == WP_VERSION_51 ) {
				E1AgentUtils.copyDirectory( new File( scfTargetDir.getAbsolutePath() + "/wps.ear" ), fileDir );
		    }else if( wpVer == WP_VERSION_60 ) {
		    	f1 = new File( scfTargetDir.getAbsolutePath() + "/wps60.ear/wps.war" );
		    	f2 = new File( scfTargetDir.getAbsolutePath() + "/wps.ear" );
		    		    			  			
		    	E1AgentUtils.copyDirectory( f1, f2);
		    	E1AgentUtils.copyDirectory( f2, fileDir);
		    	E1AgentUtils.recursiveDelete( f1 );
		    		    	
		    }else if( wpVer == WP_VERSION_61 ){
				E1AgentUtils.recursiveDelete(new File( scfTargetDir.getAbsolutePath() + "/wps.ear" ));
				
				f1 = new File( scfTargetDir.getAbsolutePath() + "/wps61.ear" );
				f2 = new File( scfTargetDir.getAbsolutePath() + "/wps.ear" );
				
				f1.renameTo( f2);
				
				E1AgentUtils.copyDirectory( f2, fileDir );
			}

			// copy the e1 jar files located in scfTargetDir to somewhere.
			File[] jarFiles = scfTargetDir.listFiles(
			new FilenameFilter() {
				public boolean accept( File dir, String name ) {
					if( name.toLowerCase().endsWith( ".jar" ) )
						return true;
					return false;
				}
			} );
			
			// Same three jar destinations as install, written as one chain of conditions.
			for ( int i = 0; i < jarFiles.length; i++ ){
				if ( platform.equals( "os400" ) && wpVer == WP_VERSION_61 ){
					// copies the e1 jars to WAS lib/ext
					E1AgentUtils.copyFile( jarFiles[i], new File( wasRoot + "/lib/ext" ) );
				}else if ( platform.equals( "os400" ) ){
					// copies the e1 jars to profile/lib
					E1AgentUtils.copyFile( jarFiles[i], new File( profilePath + "/lib" ) );			
				}else{
					E1AgentUtils.copyFile( jarFiles[i], new File( wasRoot + "/lib" ) );			
				}
			}
	
			String[] confFiles = new String[] {"browscap.ini", "webclient_portlet.properties"};
			for ( int i = 0; i < confFiles.length; i++ ) {
				E1AgentUtils.copyFile( new File( scfTargetDir.getAbsolutePath() + "/" + confFiles[i] ),
						               new File( profilePath + "/properties" ) );
			}

			if( wpVer == WP_VERSION_51 ) {
				File iptthemesFile = new File( scfTargetDir.getAbsolutePath() + "/" + "import-psftthemes.xml" );
				E1AgentUtils.copyFile( iptthemesFile, new File( wpsHome + "/bin") );		
			}
		
			File cacheDir = new File( profilePath + "/temp/"+nodeName+"/"+wpsServerName+"/wps" );
			E1AgentUtils.recursiveDelete( cacheDir );
						
			// The base class change runs after the files are in place and before the application
			// server is stopped and restarted.
			super.changeComponentWithUserName( userName, password );
			
			// As in install: always stop the application server, restart it only if it was
			// running, then stop a separate portal server that had been running.
			try {
				logger.log( Level.INFO, "Stopping the j2eeServer." );
				mBeanServer.invoke( getAppServerObjectName(), "stop", null, null );
			} catch ( Exception e ) {
				logger.log( Level.WARNING,
					"Failed to stop j2eeServer, the server must be stopped and started for the changes to take affect.", e);
			}
			
			if ( appServerWasRunning ) {
				try {
					logger.log( Level.INFO, "Starting the j2eeServer." );
					mBeanServer.invoke( getAppServerObjectName(), "start", null, null );
				} catch ( Exception e ) {
					logger.log( Level.WARNING, "Failed to start j2eeServer", e );
				}
			}
			if ( ! portalServerName.equals(getAppServerObjectName()) && portalServerWasRunning ) {
				try {
					logger.log( Level.INFO, "Stopping the portal server'" + mBeanServer.getAttribute( portalServerName, "name") + "'");
					mBeanServer.invoke( portalServerName, "stop", null, null );
				} catch ( Exception e ) {
					String msg = "Failed to stop j2eeServer portal server '"+mBeanServer.getAttribute( portalServerName, "name") + "'";
					logger.log( Level.WARNING, msg, e );
				}
			}
		}

		/**
		 * Queries the state of three applications through the portal server MBean: this instance's
		 * jdewebgui and jdeinheritedtrust applications and the wps application. Only all three at
		 * STATE_RUNNING gives running; any other mix gives stopped, so running, running, stopped
		 * gives STATE_STOPPED. A missing MBean also counts as stopped, and any other exception is
		 * logged and gives STATE_UNKNOWN.
		 */
		public int getState(){
			int newState = STATE_UNKNOWN;
			try{
				ObjectName portalServerName = (ObjectName)mBeanServer.getAttribute( getWasProfileObjectName(), 
						"portalServerObjectName" );

			    int webguiState = ((Integer)mBeanServer.invoke( portalServerName, "getApplicationState", new Object[]{instanceName+"_"+APP_JDEWEBGUI}, new String[]{"java.lang.String"} )).intValue();
			    int trustState = ((Integer)mBeanServer.invoke( portalServerName, "getApplicationState", new Object[]{instanceName+"_"+APP_JDEINHERITEDTRUST}, new String[]{"java.lang.String"} )).intValue();
			    int wpsState = ((Integer)mBeanServer.invoke( portalServerName, "getApplicationState", new Object[]{wpsApp}, new String[]{"java.lang.String"} )).intValue();
			    
			    // These strings are used only for the log line; the decision below compares the
			    // raw state codes.
			    String websguiStateStr = (webguiState == STATE_RUNNING? "Running" : "Stopped");
			    String trustStateStr = (trustState == STATE_RUNNING? "Running" : "Stopped");
			    String wpsStateStr = (wpsState == STATE_RUNNING? "Running" : "Stopped");
				logger.fine("WebGui state is '"+websguiStateStr+"' InheritedTrust state is '"+trustStateStr+"' Wps state is '"+wpsStateStr+"'");
				
			    if ( (webguiState == trustState) && (trustState == wpsState) && (webguiState == STATE_RUNNING) ){
			    	newState = STATE_RUNNING;
			    } else if ((webguiState == trustState) && (trustState == wpsState) && (webguiState == STATE_STOPPED)){
			    	newState = STATE_STOPPED;
			    } else {
			    	newState = STATE_STOPPED;
			    }
						
			}catch(Exception e){
				if( e instanceof InstanceNotFoundException) {
					newState = STATE_STOPPED;
				}else{
					logger.log( Level.WARNING, "Caught an exception while trying to figure out the '"+targetType
							+"' inwtance '"+instanceName+"'s status" , e );
				    state = STATE_UNKNOWN;
				}
			}
			// A stateChanged event with the old and new codes is recorded only when the computed
			// state differs from the stored one; the history is not saved here.
			if (newState != state) {
				XMLElement history = recordHistoricalEvent("stateChanged");
				
				history.setAttribute("oldState",Integer.toString(state));
		        history.setAttribute("newState",Integer.toString(newState));
			}
			state = newState;
			return state;

		}
		
		/**
		 * Starts wps through the portal server MBean, then this instance's jdewebgui and
		 * jdeinheritedtrust applications through the application server MBean. Only the result of
		 * the last call is recorded, and only when it is a Boolean. Any exception records result
		 * false, is logged and rethrown, and the finally block saves the history on every path.
		 */
		public void start(String userName) throws Exception{
			logger.info("Attempting to start '"+targetType+"' instance '"
						+instanceName+"' using J2EE Server '"+j2eeServer+"'." );
			        
			XMLElement history = recordHistoricalEvent("start");
			if (userName != null)
				history.setAttribute("userName",userName);
			
			try {
			    // get the portal server we are looking for
				ObjectName portalServerName = (ObjectName)mBeanServer.getAttribute( getWasProfileObjectName(), "portalServerObjectName" );
				ObjectName appServerObjectName = getAppServerObjectName();
			    String webGuiAppName = instanceName+"_"+APP_JDEWEBGUI;
			    String wpsWebGuiAppName = instanceName+"_"+APP_JDEINHERITEDTRUST;
	
				mBeanServer.invoke( portalServerName, "startApplication", new Object[]{wpsApp}, new String[]{"java.lang.String"} );
				mBeanServer.invoke( appServerObjectName, "startApplication", new Object[]{webGuiAppName}, new String[]{"java.lang.String"} );
				Object startResult = mBeanServer.invoke( appServerObjectName, "startApplication", new Object[]{wpsWebGuiAppName}, new String[]{"java.lang.String"} );
				if ( startResult instanceof Boolean ){
					history.setAttribute("result", startResult.toString() );
					saveHistoryDocument();
				}
			} catch ( Exception e ) {
				history.setAttribute("result", "false" );
				E1AgentUtils.recordException(history,e);
				saveHistoryDocument();
				logger.log( Level.WARNING, 
						"Caught exception while attempting to start '"+targetType
						+"' instance '"+instanceName+"'.", e );
				throw e;
			} finally {
				saveHistoryDocument();
			}

		}
		
		/**
		 * Stops the portal server, then the application server too when it is a different MBean,
		 * and records the last result in the history. A non-Boolean result, or any exception,
		 * records false; exceptions are logged, not thrown.
		 */
		public void stop( String userName ) {		
			XMLElement history = recordHistoricalEvent("stop");
			if (userName != null)
				history.setAttribute("userName",userName);
			logger.info("Attempting to stop '"+targetType+"' instance '"+instanceName+"'." );
			try {
				ObjectName appServerObjectName = getAppServerObjectName();
				ObjectName portalServerName = (ObjectName)mBeanServer.getAttribute( getWasProfileObjectName(), 
																					"portalServerObjectName" );
				Object result = mBeanServer.invoke( portalServerName, "stop", null, null );
				// When the portal and application server are the same MBean, it is stopped only
				// once.
				if ( ! appServerObjectName.equals(portalServerName) ) result = mBeanServer.invoke( appServerObjectName, "stop", null, null );
				if ( result instanceof Boolean ){
					history.setAttribute("result", result.toString() );
					saveHistoryDocument();
					return;
				}

			} catch ( Exception e ) {
				E1AgentUtils.recordException(history,e);
				logger.log( Level.INFO, 
						"Caught exception while attempting to stop web server instance '"
						+instanceName+"'." , e);
			}
			history.setAttribute("result", "false" );
			saveHistoryDocument();
		}

		
		/*
		 * This method starts the WPS admin server if it is not already started
		 */
		private boolean startAdminServer() {

			Integer adminServerState;
			ObjectName WPAdminServerON;
			
			
			// Returns false when the admin server MBean cannot be found or read, or when its start
			// call throws; returns true when the server was already running or the start call
			// returned.
			try {
				WPAdminServerON = (ObjectName)mBeanServer.getAttribute( getWasProfileObjectName(), "adminServerObjectName" );
				adminServerState = (Integer) mBeanServer.getAttribute( WPAdminServerON, "state" );
				boolean adminServerWasRunning = (adminServerState.intValue() == STATE_RUNNING);
				if (! adminServerWasRunning) {
					try {
						logger.fine("CollabPortal.startAdminServer(): Starting the WebSphere portal administrative server");
						mBeanServer.invoke( WPAdminServerON, "start", null, null );
					} catch ( Exception Ex ) {
						logger.log( Level.WARNING, "CollabPortal.startAdminServer(): Failed to start the WebSphere portal administrative server", Ex );
						return false;
					}
				} else {
					logger.fine("CollabPortal.startAdminServer(): WebSphere portal administrative server is already running");
				}
			} catch ( MalformedObjectNameException Ex ) {
				logger.log( Level.WARNING, "CollabPortal.startAdminServer(): MalformedObjectNameException");
				return false;
			} catch ( InstanceNotFoundException Ex ) {
				logger.log( Level.FINE, "CollabPortal.startAdminServer(): InstanceNotFoundException");
				return false;
			} catch ( AttributeNotFoundException Ex ) {
				logger.log( Level.FINE, "CollabPortal.startAdminServer(): AttributeNotFoundException");
				return false;
			} catch ( ReflectionException Ex ) {
				logger.log( Level.FINE, "CollabPortal.startAdminServer(): ReflectionException");
				return false;
			} catch ( MBeanException Ex ) {
				logger.log( Level.FINE, "CollabPortal.startAdminServer(): MBeanException");
				return false;
			}

			return true;

		}

	/**
	 * Makes no changes to the web.xml file.
	 *
	 * @param xml The original web.xml file
	 * @return boolean make no changes will always return <b>true</b>
	 */
	protected boolean updateWebXml( String xml ) {
		return true;
	}

	/**
	 * Builds the profile config MBean name from j2eeServer as comma-separated fields: the fields
	 * containing instanceName= and profileName= are reused as they are, and targetType is set to
	 * was6 or was7. For example, fields instanceName=srv1 and profileName=wp1 with was6 give
	 * jde:instanceName=srv1,profileName=wp1,targetType=was6,metricName=was_profile,metricType=config.
	 */
	private ObjectName getWasProfileObjectName()
			throws MalformedObjectNameException, InstanceNotFoundException {
		
		String profileNamePart = null;
		String instanceNamePart = null;
		
		try {
			String instanceOfj2eeServer = j2eeServer;
			String profileNameInstName = instanceOfj2eeServer.substring(4);
			String fields[] = instanceOfj2eeServer.split(",");
			for(int i=0; i<fields.length; i++) {
				if(fields[i].indexOf("profileName=") != -1)
					profileNamePart = fields[i];
				if(fields[i].indexOf("instanceName=") != -1)
					instanceNamePart = fields[i];

			}
			
			// define and verify the portal profile we will call this often so we will make sure we can
			// get the profile info here....
			String targetTypeName = null;
			if ( E1AgentUtils.compareTargetType( j2eeServer, "was6" ) ) {
				targetTypeName = "was6";
			} else if ( E1AgentUtils.compareTargetType( j2eeServer, "was7" ) ) {
				targetTypeName = "was7";
			}
	
			String objNameStr = "jde:"+instanceNamePart+","+profileNamePart+",targetType="+targetTypeName+",metricName=was_profile,metricType=config";
			logger.finest( "Profile ObjectName is '"+objNameStr+"'" );
			ObjectName pObjectName = ObjectName.getInstance( objNameStr );		
			// Confirms the MBean is registered; when it is not, InstanceNotFoundException is
			// rethrown, which startAdminServer turns into false and getState turns into stopped.
			mBeanServer.getObjectInstance( pObjectName );
			logger.finest("Profile ObjectName validated.");
			
			return pObjectName;
		} catch(MalformedObjectNameException oname){
			logger.log( Level.WARNING,
					"The instance property j2eeServer is invalid :  '" + j2eeServer + "'." , oname );
			throw oname;
		} catch (InstanceNotFoundException e){
			logger.log( Level.FINE,
					"Unable to find the requested j2ee server object with name '" + j2eeServer + 
					"', the server may not be running." );
			throw e;
		}
	}
	
	/**
	 * Sets the portal URL.
	 * 
	 * @param url the portal URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the portal URL.
	 * 
	 * @return the portal URL
	 */
	public String getUrl() {
		return this.url;
	}


}
