package com.brivoza.mgmt.targets.was;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;

/**
 * Describes one web server defined in a WAS profile and registers it as a JMX MBean whose
 * ObjectName is built from the profile, instance and node identity.
 */
public class WebServerNode implements MBeanRegistration
{
	private static final Logger logger = Logger.getLogger( WebServerNode.class.getName() );
	private String name = null;
	private String cell = null;
	private String node = null;
	private int httpPort = 0;
	private int adminPort = 0;
	private MBeanServer mBeanServer = null;
	private ObjectName objectName = null;
	WASProfile profile = null;
	private XMLDocument serverxml = null;

	/**
	 * Create the WebServer Node.
	 * @param profile - The profile the web server belongs to.
	 * @param cell - Cell the node is contained in.
	 * @param node - Node name Webserver is on.
	 * @param name - The web server name.
	 * @param httpPort - The http port the web server is using.
	 * @param adminPort - The port the web server's admin console is using.
	 * @param xmlfile - The server.xml file describing the web server.
	 */
	public WebServerNode ( WASProfile profile, String cell, String node, String name, int httpPort, int adminPort, File xmlfile )
	{
		this.cell = cell;
		this.node = node;
		this.name = name;
		this.httpPort = httpPort;
		this.adminPort = adminPort;
		this.profile = profile;
		// The server.xml document is parsed once here; the install root, configuration filename
		// and type getters all query this parsed document.
		DOMParser parser = new DOMParser();
		try
		{
			// If parsing fails, the exception is logged and serverxml stays null. The XPath
			// getters then return null.
			parser.parse ( xmlfile.toURL() );
			this.serverxml = parser.getDocument();
		}
		catch ( Exception e )
		{
			logger.warning("An exception occurred parsing the server.xml file '" + e.getMessage() + "'");
		}
	}

	/**
	 * Get the web server name.
	 * @return The web server name.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Get the WAS SE Admin Cell
	 * @return Admin Cell
	 */
	public String getCell()
	{
		return this.cell;
	}

	/**
	 * Get the WAS SE Node.
	 * @return Node name.
	 */
	public String getNode()
	{
		return this.node;
	}

	/**
	 * Get the Web Server http port.
	 * @return Web Server's http port.
	 */
	public int getHttpPort()
	{
		return this.httpPort;
	}

	/**
	 * Get the web server's admin port.
	 * @return The web server's admin port.
	 */
	public int getAdminPort()
	{
		return this.adminPort;
	}



	public String getProfileName()
	{
		return this.profile.getProfileName();
	}

	public String getWebserverInstallRoot()
	{
		Node node = null;
		try
		{
			// This reads an attribute of the components element under any root element. It returns
			// null when the attribute is absent or the XPath query throws.
			if ( this.serverxml != null ) node = this.serverxml.selectSingleNode ( "/*/components/@webserverInstallRoot" );
		}catch ( XSLException e )
			{
				logger.warning("An exception occurred getting the install root path '"
				+ e.getMessage() + "'");
			}
			return node != null ? node.getNodeValue() : null;
	}

	public String getConfigurationFilename()
	{
		Node node = null;
		try
		{
			if ( this.serverxml != null ) node = this.serverxml.selectSingleNode ( "/*/components/@configurationFilename" );
	   }catch ( XSLException e )
		 {
		logger.warning("An exception occurred getting the configuration file name '" + e.getMessage() + "'");
		 }
		   return node != null ? node.getNodeValue() : null;
	}

	public String getWebserverType()
	{
		Node node = null;
		try
		{
			if ( this.serverxml != null ) node = this.serverxml.selectSingleNode ( "/*/components/@webserverType" );
		}catch ( XSLException e )
		 {
		logger.warning("An exception occurred getting the web server type '"
	+ e.getMessage() + "'");
		 }
		   return node != null ? node.getNodeValue() : null;
	}



	/**
	 * @see javax.management.MBeanRegistration#preRegister(javax.management.MBeanServer, javax.management.ObjectName)
	 */
	public ObjectName preRegister ( MBeanServer mBeanServer, ObjectName name ) throws Exception
	{
		// Every key below becomes an ObjectName key property in the "jde" domain. If any of these
		// values is null, Hashtable.put throws a NullPointerException and registration fails.
		Hashtable ht = new Hashtable();
	    ht.put("instanceName", this.profile.getWasInstance().getInstanceName());
	    ht.put("targetType", this.profile.getWasInstance().getTargetType());
	    ht.put("profileName", this.profile.getProfileName());
	    ht.put("name", this.name );
	    ht.put("cell", this.cell );
	    ht.put("node", this.node );
	    ht.put("metricName", "was_webserver" );
	    ht.put("metricType", "config");
		this.mBeanServer = mBeanServer;
		// The name passed in by the server is ignored. The MBean is always registered under this
		// identity-derived name, so two web servers with identical keys collide.
		this.objectName = ObjectName.getInstance("jde", ht);
		return this.objectName;
	}

	/**
	 * @see javax.management.MBeanRegistration#postRegister(java.lang.Boolean)
	 */
	public void postRegister(Boolean registrationDone)
	{
	}

	/**
	 * @see javax.management.MBeanRegistration#preDeregister()
	 */
	public void preDeregister()
	{

	}

	/**
	 * @see javax.management.MBeanRegistration#postDeregister()
	 */
	public void postDeregister()
	{
		// The server reference and name are cleared so that a later preRegister starts fresh.
		this.mBeanServer = null;
		this.objectName = null;
	}

}
