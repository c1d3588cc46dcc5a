package com.brivoza.mgmt.targets.owl.utils;

import com.brivoza.mgmt.targets.owl.OWLDomain;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/**
 * Class for maintaining MBeanServerConnection to managed Weblogic servers.  This object supports the creation of 
 * MBeanServerConnections and associated management of the connection to the Weblogic servers.
 */
public class OWLMBeanServerConnection implements NotificationListener {

	private static final Logger logger = Logger.getLogger(OWLMBeanServerConnection.class.getName());
	private OWLDomain parent = null;

	private String owlServer = null;
	private JMXConnector owlJMXConn = null;
	private MBeanServerConnection owlMbsc = null;
	private String JNDI_ROOT = "/jndi/";
	private URL[] owlJmxURL = { null };
	private URLClassLoader owlClassLoader = null;

	/**
	 * 
	 * @param parent The domain owning this connection.
	 * @param owlServer The Weblogic server name.
	 * @param protocol The JMX protocol of the MBean server connection.
	 * @param host The host of the Weblogic server.
	 * @param port The port of the Weblogic server.
	 * @param username The Weblogic administration server user name.
	 * @param password The user's password.
	 * @param jarPath The path to the Weblogic jar used for the JMX connection.
	 * @throws Exception
	 */
	public OWLMBeanServerConnection(OWLDomain parent, String owlServer, String protocol, String host, String port, String username, String password, String jarPath) throws Exception {
		this.parent = parent;
		this.owlServer = owlServer;

		// A non-numeric port throws NumberFormatException here, before any connection, class
		// loader or listener is created.
		int pn = Integer.valueOf(port);
		// Create the connection URL to the Weblogic server
		JMXServiceURL url = new JMXServiceURL(protocol, host, pn, JNDI_ROOT + owlServer);

		logger.finest("Creating MBean server connection object to Weblogic server at '" + url + "'.");

		// Get the class loader and set it
		owlJmxURL[0] = new File(jarPath).toURL();
		// The Weblogic jar is layered over this class's own loader, so agent classes still resolve
		// while the Weblogic JMX provider classes come from the jar.
		owlClassLoader = new URLClassLoader(owlJmxURL, this.getClass().getClassLoader());
		// This replaces the calling thread's context loader and never restores it, so later work
		// on this thread also sees the Weblogic jar.
		Thread.currentThread().setContextClassLoader(owlClassLoader);

		// Setup the security credentials and weblogic remote naming handler
		Hashtable env = new Hashtable();
		// The provider package, together with the two class loader entries below, lets
		// JMXConnectorFactory find a provider for the protocol inside the Weblogic jar rather than
		// on the system class path.
		env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
		env.put("jmx.remote.protocol.provider.class.loader", owlClassLoader);
		env.put("jmx.remote.default.class.loader", owlClassLoader);
		env.put(Context.SECURITY_PRINCIPAL, username);
		env.put(Context.SECURITY_CREDENTIALS, password);

		// Wait for 10 seconds for connections to timeout
		env.put("jmx.remote.x.request.waiting.timeout", new Long(10000));

		// Get the JMX connector
		owlJMXConn = JMXConnectorFactory.newJMXConnector(url, env);
		// connect() must succeed before getMBeanServerConnection(); a failure here propagates, and
		// no listener has been registered yet.
		owlJMXConn.connect();

		// Get the MBean server connections
		owlMbsc = owlJMXConn.getMBeanServerConnection();

		// The server name is passed as the handback, so handleNotification can name the server in
		// its log without any state of its own.
		owlJMXConn.addConnectionNotificationListener(this, null, owlServer);

		logger.fine("Created connection to '" + this.owlServer + "' with connection id '" + owlJMXConn.getConnectionId() + "'.");

	}

	/**
	 * Handle JMX connection notifications from the server.  A closed or failed connection is cleaned up.
	 */
	public void handleNotification(Notification notification, Object handback) {
		// Only connection notifications carry the CLOSED and FAILED types this listener acts on;
		// any other notification is ignored.
		if (!(notification instanceof JMXConnectionNotification))
			return;

		JMXConnectionNotification jmxNotification = (JMXConnectionNotification) notification;
		if (jmxNotification.getType().equals(JMXConnectionNotification.CLOSED) || jmxNotification.getType().equals(JMXConnectionNotification.FAILED)) {
			logger.fine("The JMX connection to '" + handback.toString() + "' has been closed.");
			try {
				// The listener is removed first so a further CLOSED or FAILED notification for the
				// same connector does not run the cleanup a second time.
				owlJMXConn.removeConnectionNotificationListener(this);
			} catch (ListenerNotFoundException lnfe) {
				
				
			} finally {
				// Cleanup runs in finally, so the connection is torn down even when the listener
				// was already removed.
				cleanupConnection();
			}
		} else {
			// Ignore for now.
			logger.finest("Received JMX connection notification '" + jmxNotification.getType() + "': " + jmxNotification.getMessage() + ".  No action taken.");
		}
	}

	/**
	 * Clean up the internal connections for this Weblogic server connections.
	 */
	protected void cleanupConnection() {
		logger.finest("Cleaning up connection to '" + owlServer + "'");
		// The connector may already be null after an earlier cleanup; the null check makes
		// repeated calls harmless apart from notifying the parent.
		if (null != owlJMXConn) {
			try {
				logger.finest("Trying to close connection to '" + owlServer + "'" + ", connection id '" + owlJMXConn.getConnectionId() + "'");
				// Every close failure is swallowed, because the connection is being discarded
				// anyway.
				owlJMXConn.close();
			} catch (Throwable t) {
			}
		}
		// Both references are cleared so getOwlMbsc returns null once the connection is closed or
		// has failed.
		owlJMXConn = null;
		owlMbsc = null;

		// The owning domain is always notified, even when no connector remained to close.
		parent.cleanupConnections();
	}

	/**
	 * @return Returns the owlMbsc.
	 */
	public MBeanServerConnection getOwlMbsc() {
		// Null once the connection has been cleaned up; callers must check for it.
		return owlMbsc;
	}
}
