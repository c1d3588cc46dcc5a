/*
 * Models one WebSphere profile directory and the servers configured in it, and is itself
 * registered as an MBean. The constructor reads the cell's cluster.xml, cell.xml and security.xml
 * files to learn cluster membership, the cell type and whether security is on. When an MBean
 * server registers the object, preRegister builds its name and postRegister runs discover.
 * discover scans every node's serverindex.xml, registers one component per server, and keeps two
 * maps in step: server key to ObjectName, and ObjectName to server object. It also picks the admin
 * and portal servers. The virtual host, JAAS and server create/delete operations then work through
 * the admin server's AdminClient, so discover must have set the admin server name first.
 */
package com.brivoza.mgmt.targets.was;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.log.ServerLogFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The MBeanRegistration callbacks supply the object name and the MBean server reference.
 * deleteServer queries that MBean server, so it only works between registration and
 * deregistration.
 */
public class WASProfile implements MBeanRegistration {
    /**
     * Server type strings as they appear in the serverType attribute of serverindex.xml entries.
     * discover matches against the same literals.
     */
    static final String APP_SERVER_TYPE = "APPLICATION_SERVER";
    static final String WEB_SERVER_TYPE = "WEB_SERVER";
    static final String DEP_MANAGER_TYPE = "DEPLOYMENT_MANAGER";
    private static final Logger logger = Logger.getLogger(WASProfile.class.getName());
    /**
     * Set once by the constructor from security.xml. It stays false when that file can't be read
     * or its enabled attribute isn't "true".
     */
    private boolean securityEnabled;
    private String wasPassword;
    private String wasUser;
    private WASServer wasInstance;
    private String profileName;
    private String profilePath;
    private String profileType;
    /**
     * Fixed to "SOAP". discover likewise reads the SOAP_CONNECTOR_ADDRESS endpoint as each
     * server's client port.
     */
    private final String connectorType;
    private ObjectName objectName;
    /**
     * Maps a server key of the form "node/server" (see getServerKey) to the ObjectName the
     * component was registered under. It is filled and pruned by discover, and its key set drives
     * getApplicationServers and preDeregister.
     */
    Map wasJ2EEServers;
    /**
     * Second half of the two-step lookup: the ObjectName from wasJ2EEServers maps to the
     * WASJ2EEServer or WebServerNode object itself. discover adds and removes entries in step with
     * wasJ2EEServers.
     */
    private Map wasJ2EEServerActuals;
    /**
     * Node names taken from each node.xml; it is a sorted set, so getNodes returns them in order.
     * createServer and deleteServer reject nodes that are not in it.
     */
    private Set nodesInProfile;
    /**
     * Node name to the serverType of the first matching entry in that node's serverindex.xml.
     * discover never clears it, so nodes that disappear keep their last type.
     */
    private Map nodesAndTypes;
    private MBeanServer mBeanServer;
    /**
     * The cellType attribute of the cell element in cell.xml. It stays null when that file could
     * not be read. "DISTRIBUTED" changes how discover identifies the admin server.
     */
    private String cellType;
    /**
     * A server key such as "Node01/server1". Every admin operation resolves the admin server
     * through this name, so it must be set, normally by discover, before those operations run.
     */
    private String adminServerName;
    private boolean isPortalProfile;
    private String portalServerName;
    /**
     * Server key ("node/member") to cluster name, filled from cluster.xml files during
     * construction. discover uses it to mark servers as clustered.
     */
    private Map clusterMembers;
    /**
     * Directory-only filter used when walking the config tree. It is initialised in the static
     * block at the end of the class.
     */
    private static final FileFilter directoryFilter;
    /**
     * The number returned by the last reloadLogFiles call, 0 until that runs.
     */
    protected int logCount;

    public WASProfile(final WASServer wasInstance, final String profileName, final String profilePath, final String profileType) throws Exception {
        this.wasInstance = null;
        this.profileName = null;
        this.profilePath = null;
        this.profileType = null;
        this.connectorType = "SOAP";
        this.objectName = null;
        this.wasJ2EEServers = new Hashtable();
        this.wasJ2EEServerActuals = new Hashtable();
        this.nodesInProfile = new TreeSet();
        this.nodesAndTypes = new TreeMap();
        this.mBeanServer = null;
        this.cellType = null;
        this.adminServerName = null;
        this.isPortalProfile = false;
        this.portalServerName = null;
        this.clusterMembers = new Hashtable();
        this.logCount = 0;
        // Local directory filter, equivalent to the static directoryFilter, used to pick the cell
        // and cluster subdirectories.
        final FileFilter dirFilter = new FileFilter() {
            @Override
            public boolean accept(final File pathname) {
                return pathname.isDirectory();
            }
        };
        WASProfile.logger.log(Level.FINE, "Creating the management object for websphere instance '" + wasInstance.getInstanceName() + "', profile '" + profileName + "' in path '" + profilePath + "' of type '" + profileType + "'.");
        this.wasInstance = wasInstance;
        this.profileName = profileName;
        this.profilePath = profilePath;
        this.profileType = profileType;
        try {
            // Takes the first subdirectory of config/cells as the profile's cell. With no
            // subdirectory, indexing [0] throws, and the catch below only logs a warning because
            // cellType is still null.
            final File cellsDir = new File(String.valueOf(this.profilePath) + File.separatorChar + "config" + File.separatorChar + "cells" + File.separatorChar);
            final File cellFile = cellsDir.listFiles(dirFilter)[0];
            // Cluster membership is read before cell.xml. If findCluster throws, cell.xml is
            // skipped too and cellType stays null, which the catch turns into a warning rather
            // than a failure.
            this.findCluster(cellFile.listFiles(dirFilter));
            final DOMParser parser = new DOMParser();
            parser.parse(new File(cellFile, "cell.xml").toURL());
            // XPath with a namespace resolver that binds prefix "x" to the topology cell schema.
            // It picks the cellType attribute of the Cell whose name equals the cell directory's
            // name.
            this.cellType = parser.getDocument().selectSingleNode("//x:Cell[@name='" + cellFile.getName() + "']/@cellType", new NSResolver() {
                @Override
                public String resolveNamespacePrefix(final String prefix) {
                    if ("x".equals(prefix)) {
                        return "http://www.ibm.com/websphere/appserver/schemas/5.0/topology.cell.xmi";
                    }
                    return null;
                }
            }).getNodeValue();
            // A profile inside a DISTRIBUTED cell is accepted only when its type is "dmgr". For
            // any other type this exception is thrown, and the catch rethrows because cellType has
            // already been set, so construction fails.
            if ("DISTRIBUTED".equals(this.cellType) && !"dmgr".equals(profileType)) {
                throw new Exception("");
            }
        }
        catch (Throwable t) {
            // The catch tells a rejected profile apart from an unreadable cell. A non-null
            // cellType means the throw above came after a successful read, so the object must not
            // be built. A null cellType means the files couldn't be read, so construction
            // continues with only a warning.
            if (this.cellType != null) {
                throw new Exception("");
            }
            WASProfile.logger.log(Level.WARNING, "Unable to determine the cell type for profile '" + profileName + "' in path '" + profilePath + "' for WebSphere instance '" + wasInstance.getInstanceName());
        }
        try {
            final File cellsDir2 = new File(String.valueOf(this.profilePath) + File.separatorChar + "config" + File.separatorChar + "cells" + File.separatorChar);
            final File cellFile2 = cellsDir2.listFiles(dirFilter)[0];
            final DOMParser parser2 = new DOMParser();
            parser2.parse(new File(cellFile2, "security.xml").toURL());
            // Reads the enabled attribute of the Security element, with "x" bound to the security
            // schema. A missing node makes getNodeValue throw, which leaves securityEnabled false
            // and logs a warning.
            if (parser2.getDocument().selectSingleNode("//x:Security/@enabled", new NSResolver() {
                @Override
                public String resolveNamespacePrefix(final String prefix) {
                    if ("x".equals(prefix)) {
                        return "http://www.ibm.com/websphere/appserver/schemas/5.0/security.xmi";
                    }
                    return null;
                }
            }).getNodeValue().equalsIgnoreCase("true")) {
                this.securityEnabled = true;
            }
            else {
                this.securityEnabled = false;
            }
        }
        catch (Throwable t) {
            WASProfile.logger.log(Level.WARNING, "Unable to determine the if security is enabled for profile '" + profileName + "' in path '" + profilePath + "' for WebSphere instance '" + wasInstance.getInstanceName() + t);
        }
    }

    /**
     * Asks ConfigService, through the admin server's AdminClient, to resolve "VirtualHost=<name>"
     * in the given session. Any match counts as existing. Every failure, including an unset admin
     * server, is rethrown wrapped with the host name.
     */
    public boolean virtualHostExists(final Session session, final String virtualHostName) throws Exception {
        try {
            final ConfigService configService = new ConfigServiceProxy(this.getAdminServer().getAdminClient());
            final ObjectName[] virtualHostName_objectNames = configService.resolve(session, "VirtualHost=" + virtualHostName);
            if (virtualHostName_objectNames == null || virtualHostName_objectNames.length == 0) {
                return false;
            }
            final String msg = "The specified virtual host already exists " + virtualHostName;
            WASProfile.logger.fine(msg);
            return true;
        }
        catch (Throwable e) {
            final String msg = "Unable to search for the virtual host named '" + virtualHostName + "'" + e.getMessage();
            WASProfile.logger.log(Level.WARNING, msg);
            throw new Exception(msg, e);
        }
    }

    /**
     * Works inside the caller's session and never saves or discards it, so the new virtual host
     * exists only in that session until its owner saves. The outer catch rewraps every failure,
     * including the ones thrown inside, so messages can nest the prefix twice.
     */
    public void createVirtualHost(final Session session, final String virtualHostName, final String hostName, final String portNum) throws Exception {
        WASProfile.logger.log(Level.INFO, "Creating the virtual host '" + virtualHostName + "' in WAS configuration session '" + session.toString() + "' with host alias '" + hostName + "' and port '" + portNum + "'.");
        try {
            if (this.virtualHostExists(session, virtualHostName)) {
                WASProfile.logger.log(Level.INFO, "No need to create the virtual host '" + virtualHostName + "' in WAS configuration session '" + session.toString() + "' with host alias '" + hostName + "' and port '" + portNum + "'. It already exists.");
                return;
            }
            final WASJ2EEServer adminServer = this.getAdminServer();
            // The admin server must be reachable before its AdminClient can be used. If it is not
            // in the running state it is started and connected first, and failures abort with a
            // wrapped exception.
            if (adminServer.getState() != ManagedTarget.STATE_RUNNING) {
                try {
                    adminServer.start();
                    adminServer.connect();
                }
                catch (Throwable t2) {
                    final String msg = "Unable to create the virtual host named '" + virtualHostName + "' with alias '" + hostName + "' on port '" + portNum + "';  " + t2.getMessage();
                    WASProfile.logger.log(Level.WARNING, msg);
                    throw new Exception(msg, t2);
                }
            }
            if (adminServer.getAdminClient() == null) {
                final String msg = "Unable to create the virtual host named '" + virtualHostName + "' with alias '" + hostName + "' on port '" + portNum + "';  " + "Unable to get AdminClient for the AdminServer";
                WASProfile.logger.log(Level.WARNING, msg);
                throw new Exception(msg);
            }
            final ConfigService configService = new ConfigServiceProxy(this.getAdminServer().getAdminClient());
            final ObjectName[] virtualHostName_objectNames = configService.resolve(session, "VirtualHost=" + virtualHostName);
            // Re-resolves the name after the admin server may have been started, and refuses to
            // create a duplicate if it now exists.
            if (virtualHostName_objectNames != null && virtualHostName_objectNames.length != 0) {
                final String msg = "Unable to create the virtual host '" + virtualHostName + "';  the specified virtual host already exists";
                WASProfile.logger.log(Level.WARNING, msg);
                throw new Exception(msg);
            }
            final AttributeList newVhostAttrs = new AttributeList();
            newVhostAttrs.add(new Attribute("name", virtualHostName));
            // The virtual host is created directly under the cell that the admin server belongs
            // to, taking the first resolved Cell object.
            final ObjectName[] cellObjNames = configService.resolve(session, "Cell=" + this.getAdminServer().getCellName());
            final ObjectName cell = cellObjNames[0];
            final ObjectName newVhostName = configService.createConfigData(session, cell, "VirtualHost", "VirtualHost", newVhostAttrs);
            final AttributeList vhostAliasAttrs = new AttributeList();
            vhostAliasAttrs.add(new Attribute("hostname", hostName));
            vhostAliasAttrs.add(new Attribute("port", portNum));
            // The aliases attribute takes a list of attribute lists, one per alias. Here it gets a
            // single entry, for example hostname "myhost" with port "9080".
            final ArrayList vhostAliasAttrsList = new ArrayList();
            vhostAliasAttrsList.add(vhostAliasAttrs);
            final AttributeList vhostAliasListAttrs = new AttributeList();
            vhostAliasListAttrs.add(new Attribute("aliases", vhostAliasAttrsList));
            configService.setAttributes(session, newVhostName, vhostAliasListAttrs);
            WASProfile.logger.log(Level.INFO, "Succesfully created the virtual host '" + virtualHostName + "' in WAS configuration session '" + session.toString() + "' with host alias '" + hostName + "' and port '" + portNum + "'.");
        }
        catch (Throwable t) {
            final String msg2 = "Unable to create the virtual host named '" + virtualHostName + "' with alias '" + hostName + "' on port '" + portNum + "';  " + t.getMessage();
            WASProfile.logger.log(Level.WARNING, msg2);
            throw new Exception(msg2, t);
        }
    }

    /**
     * default_host is never deleted; the call just logs and returns. For other names the method
     * uses its own new Session rather than the one passed in. The passed session only appears in
     * the first log line.
     */
    public void deleteVirtualHost(final Session session, final String virtualHostName) throws Exception {
        if ("default_host".equals(virtualHostName)) {
            WASProfile.logger.log(Level.INFO, "Cannot ever delete the virtual host '" + virtualHostName + "' in WAS configuration session '" + session.toString() + "'.");
            return;
        }
        WASProfile.logger.log(Level.INFO, "Deleting the virtual host '" + virtualHostName + "' in WAS configuration session '" + session.toString() + "'.");
        try {
            final Session commitseesion = new Session();
            final WASJ2EEServer adminServer = this.getAdminServer();
            if (adminServer.getState() != ManagedTarget.STATE_RUNNING) {
                try {
                    adminServer.start();
                    adminServer.connect();
                }
                catch (Throwable t) {
                    final String msg2 = "Unable to delete the virtual host named '" + virtualHostName + "';  " + t.getMessage();
                    WASProfile.logger.log(Level.WARNING, msg2);
                    throw new Exception(msg2, t);
                }
            }
            if (adminServer.getAdminClient() == null) {
                final String msg2 = "Unable to delete the virtual host named '" + virtualHostName + "';  " + "Could not get an AdminClient for the admin Server";
                WASProfile.logger.log(Level.WARNING, msg2);
                throw new Exception(msg2);
            }
            final ConfigService configService = new ConfigServiceProxy(this.getAdminServer().getAdminClient());
            final ObjectName[] virtualHostName_objectNames = configService.resolve(commitseesion, "VirtualHost=" + virtualHostName);
            // Deletes only when exactly one configuration object resolves. Zero or several matches
            // are logged as "does not exist" and the private session is discarded without saving.
            if (virtualHostName_objectNames != null && virtualHostName_objectNames.length == 1) {
                configService.deleteConfigData(commitseesion, virtualHostName_objectNames[0]);
                WASProfile.logger.log(Level.INFO, "Successfully deleted the virtual host '" + virtualHostName + "' in WAS configuration session '" + commitseesion.toString() + "'.");
                // Saves the private session before discarding it, so the deletion is written to
                // the configuration without any save by the caller.
                configService.save(commitseesion, true);
                configService.discard(commitseesion);
            }
            else {
                WASProfile.logger.log(Level.INFO, "Unable to delete the virtual host '" + virtualHostName + "' in WAS configuration session '" + commitseesion.toString() + "';  the virtual host does not exist.");
                configService.discard(commitseesion);
            }
        }
        catch (Throwable t) {
            final String msg2 = "Unable to delete the virtual host named '" + virtualHostName + "';  " + t.getMessage();
            WASProfile.logger.log(Level.WARNING, msg2);
            throw new Exception(msg2, t);
        }
    }

    /**
     * All three arguments must be non-null and at least one class name given. Otherwise the method
     * logs SEVERE and returns without throwing. On success it saves and discards the caller's
     * session; on finding an existing alias it returns without either.
     */
    public void createAppJAASLoginModule(final Session session, final String[] classNames, final String alias) throws Exception {
        if (session != null && classNames != null && alias != null && classNames.length >= 1) {
            WASProfile.logger.log(Level.INFO, "Creating the JAAS Login module for JAAS '" + alias + "' in WAS configuration session '" + session.toString());
            for (int i = 0; i < classNames.length; ++i) {
                WASProfile.logger.log(Level.INFO, "Login module '" + alias + "' will use class '" + classNames[i] + "'");
            }
            try {
                final WASJ2EEServer adminServer = this.getAdminServer();
                if (adminServer.getState() != ManagedTarget.STATE_RUNNING) {
                    try {
                        adminServer.start();
                        adminServer.connect();
                    }
                    catch (Throwable t2) {
                        final String msg = "Unable to create the JAAS Login module named '" + alias + "'" + t2.getMessage();
                        WASProfile.logger.log(Level.WARNING, msg);
                        throw new Exception(msg, t2);
                    }
                }
                if (adminServer.getAdminClient() == null) {
                    final String msg = "Unable to create the JAAS Login module named '" + alias + "';  " + "Unable to get AdminClient for the AdminServer";
                    WASProfile.logger.log(Level.WARNING, msg);
                    throw new Exception(msg);
                }
                final ConfigService configService = new ConfigServiceProxy(this.getAdminServer().getAdminClient());
                // Template ObjectName of type JAASConfigurationEntry, used to query every existing
                // JAAS entry under the cell's Security object.
                final ObjectName completeObjName = ConfigServiceHelper.createObjectName(null, "JAASConfigurationEntry");
                final ObjectName[] cellObjNames = configService.resolve(session, "Cell=" + this.getAdminServer().getCellName());
                final ObjectName[] securityObjNames = configService.resolve(session, cellObjNames[0], "Security");
                final ObjectName[] exisitingJAASLists = configService.queryConfigObjects(session, securityObjNames[0], completeObjName, null);
                boolean next = false;
                // Aliases are compared case-insensitively, so "MyLogin" and "mylogin" count as the
                // same entry. A match ends the method early with no change made.
                for (int j = 0; j < exisitingJAASLists.length; ++j) {
                    if (alias.equalsIgnoreCase(configService.getAttribute(session, exisitingJAASLists[j], "alias").toString())) {
                        final String msg2 = "No need to create the Login Module '" + alias + "';  the specified Login module already exists.  This is not a failure point.";
                        WASProfile.logger.log(Level.WARNING, msg2);
                        next = true;
                        break;
                    }
                }
                if (next) {
                    return;
                }
                final ObjectName[] jaasConfigs = configService.resolve(session, securityObjNames[0], "JAASConfiguration");
                final AttributeList entry = new AttributeList();
                entry.add(new Attribute("alias", alias));
                // Builds one attribute list per class name, each marked REQUIRED. For classNames
                // {"a.B", "c.D"} the entry gets two login modules in that order.
                final ArrayList vhostAliasAttrsList = new ArrayList();
                for (int k = 0; k < classNames.length; ++k) {
                    final AttributeList vhostAliasAttrs = new AttributeList();
                    vhostAliasAttrs.add(new Attribute("moduleClassName", classNames[k]));
                    vhostAliasAttrs.add(new Attribute("authenticationStrategy", "REQUIRED"));
                    vhostAliasAttrsList.add(vhostAliasAttrs);
                }
                entry.add(new Attribute("loginModules", vhostAliasAttrsList));
                // Adds the entry to the "entries" attribute of the first JAASConfiguration under
                // Security. The session is then saved with overwrite and discarded, which ends it
                // for any later use by the caller.
                final ObjectName newJAASObjectName = configService.createConfigDataByTemplate(session, jaasConfigs[0], "entries", entry, null);
                WASProfile.logger.log(Level.INFO, "Succesfully created the JAAS Login module '" + alias + "' in WAS configuration session '" + session.toString() + "' ObjectName is '" + newJAASObjectName.getCanonicalName() + "'");
                configService.save(session, true);
                configService.discard(session);
            }
            catch (Throwable t) {
                final String msg = "Unable to create the JAAS Login module named '" + alias + "'; " + t.getMessage();
                WASProfile.logger.log(Level.WARNING, msg);
                throw new Exception(msg, t);
            }
        }
        else {
            final String msg3 = "Could not create the JAAS Login Module, one or more parameter values are not valid classNames '" + classNames + "' " + "Alias '" + alias + "'";
            WASProfile.logger.log(Level.SEVERE, msg3);
        }
    }

    /**
     * Unlike createAppJAASLoginModule, this method does not save or discard the session, so the
     * removal stays pending in the caller's session.
     */
    public void removeAppJAASLoginModule(final Session session, final String alias) throws Exception {
        WASProfile.logger.log(Level.INFO, "Removing the JAAS Login module for JAAS '" + alias + "' in WAS configuration session '" + session.toString());
        try {
            final WASJ2EEServer adminServer = this.getAdminServer();
            if (adminServer.getState() != ManagedTarget.STATE_RUNNING) {
                try {
                    adminServer.start();
                    adminServer.connect();
                }
                catch (Throwable t2) {
                    final String msg = "Unable to remove the JAAS Login module named '" + alias + "'" + t2.getMessage();
                    WASProfile.logger.log(Level.WARNING, msg);
                    throw new Exception(msg, t2);
                }
            }
            if (adminServer.getAdminClient() == null) {
                final String msg = "Unable to remove the JAAS Login module named '" + alias + "';  " + "Unable to get AdminClient for the AdminServer";
                WASProfile.logger.log(Level.WARNING, msg);
                throw new Exception(msg);
            }
            final ConfigService configService = new ConfigServiceProxy(this.getAdminServer().getAdminClient());
            final ObjectName completeObjName = ConfigServiceHelper.createObjectName(null, "JAASConfigurationEntry");
            final ObjectName[] cellObjNames = configService.resolve(session, "Cell=" + this.getAdminServer().getCellName());
            final ObjectName[] securityObjNames = configService.resolve(session, cellObjNames[0], "Security");
            final ObjectName[] existingEntries = configService.queryConfigObjects(session, securityObjNames[0], completeObjName, null);
            // Deletes every entry whose alias matches case-insensitively, not just the first, and
            // logs each removal at WARNING.
            for (int i = 0; i < existingEntries.length; ++i) {
                if (alias.equalsIgnoreCase(configService.getAttribute(session, existingEntries[i], "alias").toString())) {
                    configService.deleteConfigData(session, existingEntries[i]);
                    final String msg2 = "Removed JAAS Login Module '" + alias + "' ObjectName is '" + existingEntries[i].getCanonicalName() + "'";
                    WASProfile.logger.log(Level.WARNING, msg2);
                }
            }
        }
        catch (Throwable t) {
            final String msg = "Unable to remove the JAAS Login module '" + alias + "'; " + t.getMessage();
            WASProfile.logger.log(Level.WARNING, msg);
            throw new Exception(msg, t);
        }
    }

    public String[] getApplicationServers() {
        // Returns every discovered server key, web servers included, in the form "node/server".
        return (String[])this.wasJ2EEServers.keySet().toArray(new String[0]);
    }

    /**
     * Two-step lookup: admin server key to ObjectName, then ObjectName to server object. Both maps
     * are Hashtables, so a null admin name, or a name with no entry, makes a get(null) call throw
     * NullPointerException rather than return null.
     */
    public WASJ2EEServer getAdminServer() {
        return (WASJ2EEServer)this.wasJ2EEServerActuals.get(this.wasJ2EEServers.get(this.getAdminServerName()));
    }
    
    public WASJ2EEServer getPortalServer() {
        // Only profiles flagged by discover (a deployed wps.ear application) have a portal server.
        // Otherwise it returns null without touching the maps.
        if(this.isPortalProfile()) {
        	return (WASJ2EEServer)this.wasJ2EEServerActuals.get(this.wasJ2EEServers.get(getPortalServerName()));
        } else {
        	return null;
        }
    }
    
    public ObjectName getPortalServerObjectName() {
    	return getPortalServer() != null ? getPortalServer().getObjectName() : null;
    }
    
    public ObjectName getAdminServerObjectName() {
    	return getAdminServer() != null ? getAdminServer().getObjectName() : null;
    }

    /**
     * Connects the admin server and asks it for MBeans matching
     * "WebSphere:type=NodeAgent,node=<node>,*". When several match, the first one the set's
     * iterator gives is used. No match throws InstanceNotFoundException.
     */
    public ObjectName getNodeAgent(final String node) throws Exception {
        final WASJ2EEServer adminServer = this.getAdminServer();
        adminServer.connect();
        final Set nodeAgentSet = adminServer.queryNames(ObjectName.getInstance("WebSphere:type=NodeAgent,node=" + node + ",*"), null);
        if (!nodeAgentSet.isEmpty()) {
            return (ObjectName)nodeAgentSet.iterator().next();
        }
        throw new InstanceNotFoundException("nodeAgent");
    }

    /**
     * Rejects unknown nodes before contacting the server. After any attempt, successful or not,
     * discover runs so the registered components match what was saved. The captured exception is
     * then rethrown.
     */
    public void createServer(final String nodeName, final String serverName) throws Exception {
        Exception execp = null;
        WASProfile.logger.log(Level.INFO, "Creating a WebSphere J2EEServer '" + serverName + "' in node '" + nodeName + "'.");
        Session session = null;
        if (!this.nodesInProfile.contains(nodeName)) {
            final String msg = "Unable to create the J2EE server'" + serverName + "' in node '" + nodeName + "' in profile '" + this.profileName + "' for WebSphere instance '" + this.wasInstance.getInstanceName() + "';  the specified node was not found within the profile.";
            WASProfile.logger.log(Level.WARNING, msg);
            throw new Exception(msg);
        }
        try {
            final WASJ2EEServer wasjs = this.getAdminServer();
            wasjs.connect();
            WASProfile.logger.log(Level.FINE, "Creating a WebSphere session.");
            session = new Session();
            final ConfigService configService = new ConfigServiceProxy(wasjs.getAdminClient());
            WASProfile.logger.log(Level.FINE, "Resolving the specified node '" + nodeName + "'.");
            final ObjectName[] node_objectNames = configService.resolve(session, "Node=" + nodeName);
            if (node_objectNames == null || node_objectNames.length == 0) {
                final String msg = "The specified  node '" + nodeName + "' could not be resolved;  verify the snode name is correct.";
                WASProfile.logger.log(Level.WARNING, msg);
                WASProfile.logger.log(Level.FINE, "Freeing the WebSphere configuration session.");
                configService.discard(session);
                throw new Exception(msg);
            }
            WASProfile.logger.log(Level.FINE, "Node '" + nodeName + "' resolves to '" + node_objectNames[0] + "'.");
            final ObjectName theNode = node_objectNames[0];
            final AttributeList newServerAttrs = new AttributeList();
            newServerAttrs.add(new Attribute("name", serverName));
            WASProfile.logger.log(Level.FINE, "Creating the configuration data for the new J2EE server.");
            configService.createConfigData(session, theNode, "Server", "Server", newServerAttrs);
            // Sets PARENT_LAST on a Classloader ObjectName built without a parent. Any failure
            // here is ignored, so the server is still saved without that setting.
            final ObjectName newClassLoaderName = ConfigServiceHelper.createObjectName(null, "Classloader", null);
            final AttributeList newClassLoaderAttrs = new AttributeList();
            newClassLoaderAttrs.add(new Attribute("mode", "PARENT_LAST"));
            try {
                configService.setAttributes(session, newClassLoaderName, newClassLoaderAttrs);
                WASProfile.logger.log(Level.FINE, "Successfully created the configuration data for the new J2EE server.");
            }
            catch (Throwable t3) {}
            try {
                // Listing unsaved documents is for FINE logging only. Its failures are ignored and
                // do not stop the save.
                final String[] uc = configService.getUnsavedChanges(session);
                WASProfile.logger.log(Level.FINE, "The following WebSphere configuration documents will be saved:");
                for (int k = 0; k < uc.length; ++k) {
                    WASProfile.logger.log(Level.FINE, "\t" + uc[k]);
                }
            }
            catch (Throwable t4) {}
            WASProfile.logger.log(Level.FINE, "Saving the WebSphere configuration changes.");
            configService.save(session, true);
            configService.discard(session);
            WASProfile.logger.log(Level.FINE, "The server '" + serverName + "' was successfully created in node '" + nodeName + "'.");
        }
        catch (Throwable t) {
            final String msg2 = "Unable to create the server '" + serverName + "' within the node '" + nodeName + "';  an exception was thrown during the create server process.";
            WASProfile.logger.log(Level.WARNING, msg2, t);
            execp = new Exception(msg2, t);
        }
        this.discover();
        if (execp != null) {
            throw execp;
        }
    }

    /**
     * Checks that the node is known and that the server is registered. Then it refuses servers
     * still referenced by other jde MBeans, refuses when the admin server isn't running, and
     * refuses administrative servers. discover runs after any attempt past those checks.
     */
    public void deleteServer(final String nodeName, final String serverName) throws Exception {
        Exception execp = null;
        WASProfile.logger.log(Level.INFO, "Deleting the WebSphere J2EEServer '" + serverName + "' in node '" + nodeName + "'.");
        if (!this.nodesInProfile.contains(nodeName)) {
            final String msg = "Unable to delete the J2EE server'" + serverName + "' in node '" + nodeName + "' in profile '" + this.profileName + "' for WebSphere instance '" + this.wasInstance.getInstanceName() + "';  the specified node was not found within the profile.";
            WASProfile.logger.log(Level.WARNING, msg);
            throw new Exception(msg);
        }
        final ObjectName actualServer = (ObjectName)this.wasJ2EEServers.get(this.getServerKey(nodeName, serverName));
        if (actualServer != null && this.mBeanServer.isRegistered(actualServer)) {
            // Finds jde MBeans whose j2eeServer attribute equals this server's canonical
            // ObjectName. Their distinct instanceName key values are listed in the refusal
            // message, for example "[inst1, inst2]".
            final Set serverSet = this.mBeanServer.queryNames(ObjectName.getInstance("jde:*"), Query.eq(Query.attr("j2eeServer"), Query.value(actualServer.getCanonicalName())));
            if (serverSet != null && serverSet.size() > 0) {
                String msg = "Unable to delete the server '" + serverName + "';  it is being used by the following instances:  ";
                final ArrayList names = new ArrayList();
                final Iterator serverSetIT = serverSet.iterator();
                while (serverSetIT.hasNext()) {
                    final ObjectName on = (ObjectName)serverSetIT.next();
                    if (on.getKeyProperty("instanceName") != null) {
                        if (!names.contains(on.getKeyProperty("instanceName"))) {
                            names.add(on.getKeyProperty("instanceName"));
                        }
                    }
                }
                msg = String.valueOf(msg) + names.toString();
                WASProfile.logger.log(Level.WARNING, msg);
                throw new Exception(msg);
            }
            // Resolves the admin server through the WebSphere instance's profile map under this
            // profile's name, and requires it to be in the running state before any configuration
            // change.
            final WASProfile wasProfile = (WASProfile)wasInstance.profileMap.get(this.profileName);
            final WASJ2EEServer adminSrvr = wasProfile.getAdminServer();
            if (adminSrvr.getState() != ManagedTarget.STATE_RUNNING) {
                final String msg = "Unable to delete the server '" + serverName + "';  the administrative server '" + adminSrvr.getName() + "' must be running.";
                WASProfile.logger.log(Level.WARNING, msg);
                throw new Exception(msg);
            }
            Session session = null;
            try {
                // "server1", "dmgr" and the current admin server key are never deleted, compared
                // case-insensitively. The throw is caught below, so discover still runs before the
                // error reaches the caller.
                if ("server1".equalsIgnoreCase(serverName) || "dmgr".equalsIgnoreCase(serverName) || this.getAdminServerName().equalsIgnoreCase(this.getServerKey(nodeName, serverName))) {
                    throw new Exception("The server '" + serverName + "' application server has the administrative application and may not be deleted.");
                }
                final WASJ2EEServer wasjs = this.getAdminServer();
                final ConfigService configService = new ConfigServiceProxy(wasjs.getAdminClient());
                WASProfile.logger.log(Level.FINE, "Creating a WebSphere session.");
                session = new Session();
                WASProfile.logger.log(Level.FINE, "Resolving the specified node '" + nodeName + "'.");
                // Resolves the server under its node with a containment path, for example
                // "Node=Node01:Server=app2".
                final ObjectName[] serverName_objectNames = configService.resolve(session, "Node=" + nodeName + ":Server=" + serverName);
                if (serverName_objectNames == null || serverName_objectNames.length == 0) {
                    final String msg2 = "The specified server '" + serverName + "' in node '" + nodeName + "' could not be resolved;  verify the server name and node name are correct.";
                    WASProfile.logger.log(Level.WARNING, msg2);
                    WASProfile.logger.log(Level.FINE, "Freeing the WebSphere configuration session.");
                    configService.discard(session);
                    throw new Exception(msg2);
                }
                WASProfile.logger.log(Level.FINE, "Node '" + nodeName + "' resolves to '" + serverName_objectNames[0] + "'.");
                WASProfile.logger.log(Level.FINE, "Deleting the configuration data for the J2EE server.");
                configService.deleteConfigData(session, serverName_objectNames[0]);
                WASProfile.logger.log(Level.FINE, "Successfully created the configuration data for the new J2EE server.");
                try {
                    final String[] uc = configService.getUnsavedChanges(session);
                    WASProfile.logger.log(Level.FINE, "The following WebSphere configuration documents will be saved:");
                    for (int k = 0; k < uc.length; ++k) {
                        WASProfile.logger.log(Level.FINE, "\t" + uc[k]);
                    }
                }
                catch (Throwable t3) {}
                WASProfile.logger.log(Level.FINE, "Saving the WebSphere configuration changes.");
                configService.save(session, true);
                WASProfile.logger.log(Level.FINE, "Freeing the WebSphere configuration session.");
                configService.discard(session);
                WASProfile.logger.log(Level.FINE, "The server '" + serverName + "' was successfully deleted in node '" + nodeName + "'.");
            }
            catch (Throwable t) {
                final String msg2 = "Unable to delete the server '" + serverName + "' within the node '" + nodeName + "';  an exception was thrown during the create server process.";
                WASProfile.logger.log(Level.WARNING, msg2, t);
                execp = new Exception(msg2, t);
            }
            this.discover();
            if (execp != null) {
                throw execp;
            }
        }
        else {
            final String msg = "Unable to delete the J2EE server'" + serverName + "' in node '" + nodeName + "' in profile '" + this.profileName + "' for WebSphere instance '" + this.wasInstance.getInstanceName() + "';  the specified server was not found within the profile.";
            WASProfile.logger.log(Level.WARNING, msg);
            throw new Exception(msg);
        }
    }

    public String getProfileType() {
        return this.profileType;
    }

    /**
     * Looks up the server by "node/server" key. It then chooses between running the profile's
     * startServer script, when the server shares the admin server's node, and asking that node's
     * agent to launch it.
     */
    public void startServer(final String nodeName, final String serverName) throws Exception {
        final ObjectName actualServer = (ObjectName)this.wasJ2EEServers.get(this.getServerKey(nodeName, serverName));
        if (actualServer == null) {
            final String msg = "Unable to start the server '" + serverName + "';  the specified server is not known to exist in the profile '" + this.profileName + "'.";
            WASProfile.logger.log(Level.WARNING, msg);
            throw new Exception(msg);
        }
        final WASJ2EEServer serverToStart = (WASJ2EEServer)this.wasJ2EEServerActuals.get(actualServer);
        WASProfile.logger.fine("Server node Name : " + serverToStart.getNodeName());
        WASProfile.logger.fine("AdminServer node Name : " + this.getAdminServer().getNodeName());
        if (serverToStart.getNodeName().equals(this.getAdminServer().getNodeName())) {
            WASProfile.logger.fine("Starting non-federated server.");
            // The script path is <profile>/bin/startServer plus the instance's script extension,
            // followed by the server name. On non-Windows platforms "/bin/sh" is prepended. The
            // command array is handed to E1AgentUtils.CommandLineReader.getInstance.
            if ("windows".equals(E1Agent.getAgent().getPlatform())) {
                E1AgentUtils.CommandLineReader.getInstance(new String[] { String.valueOf(this.profilePath) + File.separatorChar + "bin" + File.separatorChar + "startServer" + this.wasInstance.getScriptExtension(), serverName });
            }
            else {
                E1AgentUtils.CommandLineReader.getInstance(new String[] { "/bin/sh", String.valueOf(this.profilePath) + File.separatorChar + "bin" + File.separatorChar + "startServer" + this.wasInstance.getScriptExtension(), serverName });
            }
        }
        else {
            WASProfile.logger.fine("Starting federated server.");
            ObjectName nodeAgent = null;
            try {
                nodeAgent = this.getNodeAgent(serverToStart.getNodeName());
                WASProfile.logger.fine("Federated server's nodeagent is " + nodeAgent);
            }
            catch (Throwable t) {
                final String msg2 = "Uanble to start the server.  The node agent for server '" + serverName + "'  on node '" + serverToStart.getNodeName() + "' could not be contacted.";
                WASProfile.logger.log(Level.WARNING, msg2, t);
                throw new Exception(msg2, t);
            }
            try {
                WASProfile.logger.fine("Starting server by invoking launchprocess on nodeagent thru adminServer. " + this.getAdminServer());
                // Calls launchProcess(String) on the node agent MBean through the admin server's
                // invoke, passing the server name.
                this.getAdminServer().invoke(nodeAgent, "launchProcess", new Object[] { serverName }, new String[] { "java.lang.String" });
            }
            catch (Throwable t) {
                final String msg2 = "Uanble to start the server.  The launch process method failed on the node agent for '" + serverName + "'  on node '" + serverToStart.getNodeName() + "' could not be contacted.";
                WASProfile.logger.log(Level.WARNING, msg2, t);
                throw new Exception(msg2, t);
            }
        }
    }

    /**
     * Mirrors startServer: the stopServer script for servers on the admin server's node, otherwise
     * the node agent.
     */
    public void stopServer(final String nodeName, final String serverName) throws Exception {
        final ObjectName actualServer = (ObjectName)this.wasJ2EEServers.get(this.getServerKey(nodeName, serverName));
        if (actualServer == null) {
            final String msg = "Unable to stop the server '" + serverName + "';  the specified server is not known to exist in the profile '" + this.profileName + "'.";
            WASProfile.logger.log(Level.WARNING, msg);
            throw new Exception(msg);
        }
        final WASJ2EEServer serverToStop = (WASJ2EEServer)this.wasJ2EEServerActuals.get(actualServer);
        if (serverToStop.getNodeName().equals(this.getAdminServer().getNodeName())) {
            if ("windows".equals(E1Agent.getAgent().getPlatform())) {
                E1AgentUtils.CommandLineReader.getInstance(new String[] { String.valueOf(this.profilePath) + File.separatorChar + "bin" + File.separatorChar + "stopServer" + this.wasInstance.getScriptExtension(), serverName });
            }
            else {
                E1AgentUtils.CommandLineReader.getInstance(new String[] { "/bin/sh", String.valueOf(this.profilePath) + File.separatorChar + "bin" + File.separatorChar + "stopServer" + this.wasInstance.getScriptExtension(), serverName });
            }
        }
        else {
            ObjectName nodeAgent = null;
            try {
                nodeAgent = this.getNodeAgent(serverToStop.getNodeName());
            }
            catch (Throwable t) {
                final String msg2 = "Uanble to stop the server.  The node agent for server '" + serverName + "'  on node '" + serverToStop.getNodeName() + "' could not be contacted.";
                WASProfile.logger.log(Level.WARNING, msg2, t);
                throw new Exception(msg2, t);
            }
            try {
                // Tries the node agent's stopProcess first and falls back to terminate with the
                // same server name. The error below is raised only if both fail.
                try {
                    this.getAdminServer().invoke(nodeAgent, "stopProcess", new Object[] { serverName }, new String[] { "java.lang.String" });
                }
                catch (Throwable t2) {
                    this.getAdminServer().invoke(nodeAgent, "terminate", new Object[] { serverName }, new String[] { "java.lang.String" });
                }
            }
            catch (Throwable t) {
                final String msg2 = "Uanble to stop the server.  The stopProcess and terminate methods failed on the node agent for '" + serverName + "'  on node '" + serverToStop.getNodeName() + "'.";
                WASProfile.logger.log(Level.WARNING, msg2, t);
                throw new Exception(msg2, t);
            }
        }
    }

    /**
     * Scans <profile>/logs through ServerLogFile.discoverLogs, tagging the logs with this
     * profile's name. The filter accepts directories and readable files ending in ".log" in any
     * case, so "SystemOut.LOG" counts. The returned number becomes logCount.
     */
    public void reloadLogFiles() {
        final Hashtable properties = new Hashtable();
        properties.put("profileName", this.profileName);
        this.logCount = ServerLogFile.discoverLogs(this.wasInstance.getInstanceName(), this.wasInstance.getTargetType(), properties, String.valueOf(this.profilePath) + File.separatorChar + "logs", new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return (new File(dir, name).isDirectory()) || (name.toLowerCase().endsWith(".log") && new File(dir, name).canRead());
            }
        }, true);
    }

    /**
     * Rebuilds the server registry from disk. It walks cells/<cell>/nodes/<node>, reads node.xml
     * and serverindex.xml, registers servers not yet known and reconnects known ones. It sets the
     * admin and portal server names and finally unregisters servers no longer listed.
     * nodesInProfile is cleared first; nodesAndTypes and the server maps are updated in place.
     */
    public void discover() {
        WASProfile.logger.log(Level.FINE, "Discovering the cells, nodes, and servers contained within profile '" + this.profileName + "' in instance WebSphere instance '" + this.wasInstance.getInstanceName() + "' in path '" + this.profilePath + "'.");
        final HashSet knownServers = new HashSet();
        File serverIndexFile = null;
        final DOMParser domParser = new DOMParser();
        this.nodesInProfile.clear();
        final File cellsDir = new File(String.valueOf(this.profilePath) + File.separatorChar + "config" + File.separatorChar + "cells" + File.separatorChar);
        if (cellsDir.exists() && cellsDir.isDirectory()) {
            final File[] cellList = cellsDir.listFiles(WASProfile.directoryFilter);
            for (int i = 0; i < cellList.length; ++i) {
                final File nodesDir = new File(cellList[i], "nodes");
                if (nodesDir.exists() && nodesDir.isDirectory()) {
                    final File[] nodeList = nodesDir.listFiles(WASProfile.directoryFilter);
                    for (int j = 0; j < nodeList.length; ++j) {
                        // Nodes whose serverindex.xml is missing, unreadable or a directory are
                        // skipped entirely and don't appear in nodesInProfile.
                        serverIndexFile = new File(nodeList[j], "serverindex.xml");
                        if (serverIndexFile.exists() && !serverIndexFile.isDirectory() && serverIndexFile.canRead()) {
                            WASProfile.logger.log(Level.FINE, "Parsing the server index file '" + serverIndexFile.getAbsolutePath() + "'.");
                            try {
                                domParser.parse(new File(nodeList[j], "node.xml").toURL());
                                // The node name comes from node.xml and goes into nodesInProfile
                                // and nodesAndTypes. Server keys, however, use the node's
                                // directory name (nodeList[j].getName()).
                                final String nodeName = domParser.getDocument().selectSingleNode("//*[local-name() = 'Node']/@name").getNodeValue();
                                if (nodeName != null) {
                                    this.nodesInProfile.add(nodeName);
                                }
                                domParser.parse(serverIndexFile.toURL());
                                // Selects only application server, deployment manager and web
                                // server entries; other server types in the index are ignored.
                                final NodeList list = domParser.getDocument().selectNodes("//serverEntries[@serverType='APPLICATION_SERVER' or @serverType='DEPLOYMENT_MANAGER' or @serverType='WEB_SERVER']");
                                final XMLNode serverEntries = (XMLNode)list.item(0);
                                // Records the type of the first matching entry. When no entry
                                // matches, item(0) is null, the getAttribute call throws, and the
                                // catch at the end of the node skips its servers, though the node
                                // stays in nodesInProfile.
                                if (list.getLength() == 1 && serverEntries != null && "WEB_SERVER".equals(((Element)serverEntries).getAttribute("serverType"))) {
                                    this.nodesAndTypes.put(nodeName, "WEB_SERVER");
                                }
                                else {
                                    this.nodesAndTypes.put(nodeName, ((Element)serverEntries).getAttribute("serverType"));
                                }
                                for (int k = 0; k < list.getLength(); ++k) {
                                    final XMLNode aNode = (XMLNode)list.item(k);
                                    ObjectName on = null;
                                    if (aNode != null) {
                                        if (aNode.getNodeType() == 1) {
                                            final String serverName = ((Element)aNode).getAttribute("serverName");
                                            // Every server seen on this pass goes into
                                            // knownServers. The cleanup after the loops keeps only
                                            // those keys.
                                            final String theServerKey = this.getServerKey(nodeList[j].getName(), serverName);
                                            if (serverName != null) {
                                                knownServers.add(theServerKey);
                                            }
                                            // A web server is registered only the first time it is
                                            // seen. Missing or unparsable WEBSERVER_ADDRESS or
                                            // WEBSERVER_ADMIN_ADDRESS ports stay 0.
                                            if ("WEB_SERVER".equals(((Element)aNode).getAttribute("serverType")) && !this.wasJ2EEServers.containsKey(theServerKey)) {
                                                final File confFile = new File(nodeList[j], "servers" + File.separatorChar + serverName + File.separatorChar + "server.xml");
                                                final Node httpPortNode = aNode.selectSingleNode("specialEndpoints[@endPointName='WEBSERVER_ADDRESS'][1]/endPoint/@port");
                                                final Node httpAdminPortNode = aNode.selectSingleNode("specialEndpoints[@endPointName='WEBSERVER_ADMIN_ADDRESS'][1]/endPoint/@port");
                                                int httpPort = 0;
                                                int httpAdminPort = 0;
                                                try {
                                                    httpPort = Integer.valueOf(httpPortNode.getNodeValue());
                                                }
                                                catch (Throwable t3) {}
                                                try {
                                                    httpAdminPort = Integer.valueOf(httpAdminPortNode.getNodeValue());
                                                }
                                                catch (Throwable t4) {}
                                                final WebServerNode theWebServer = new WebServerNode(this, cellList[i].getName(), nodeName, serverName, httpPort, httpAdminPort, confFile);
                                                // Registered as a "was_webserver" component. Both
                                                // maps are updated together so the key to ObjectName
                                                // to object lookup stays consistent.
                                                on = Server.getServer().registerComponent(theWebServer, (ObjectName)null, "was_webserver").getObjectName();
                                                this.wasJ2EEServers.put(theServerKey, on);
                                                this.wasJ2EEServerActuals.put(on, theWebServer);
                                                continue;
                                            }
                                            else if (serverName == null || this.wasJ2EEServers.containsKey(theServerKey)) {
                                                try {
                                                    Server.getServer().getMBeanServer().invoke((ObjectName)this.wasJ2EEServers.get(theServerKey), "connect", null, null);
                                                }
                                                catch (Throwable t) {}
                                                continue;
                                            }
                                            Node bootNode;
                                            // The client port and host come from the
                                            // SOAP_CONNECTOR_ADDRESS endpoint, matching the SOAP
                                            // connector this class uses.
                                            if ("SOAP".equals("SOAP")) {
                                                bootNode = aNode.selectSingleNode("specialEndpoints[@endPointName='SOAP_CONNECTOR_ADDRESS']/endPoint/@port");
                                            }
                                            else {
                                                bootNode = aNode.selectSingleNode("specialEndpoints[@endPointName='BOOTSTRAP_ADDRESS']/endPoint/@port");
                                            }
                                            Node hostNode;
                                            if ("SOAP".equals("SOAP")) {
                                                hostNode = aNode.selectSingleNode("specialEndpoints[@endPointName='SOAP_CONNECTOR_ADDRESS']/endPoint/@host");
                                            }
                                            else {
                                                hostNode = aNode.selectSingleNode("specialEndpoints[@endPointName='BOOTSTRAP_ADDRESS']/endPoint/@host");
                                            }
                                            final Node mqPortNode = aNode.selectSingleNode("specialEndpoints[@endPointName='SIB_MQ_ENDPOINT_ADDRESS']/endPoint/@port");
                                            final Node rmiPortNode = aNode.selectSingleNode("specialEndpoints[@endPointName='BOOTSTRAP_ADDRESS']/endPoint/@port");
                                            final Node jmsServerQueuedPort = aNode.selectSingleNode("specialEndpoints[@endPointName='JMSSERVER_QUEUED_ADDRESS']/endPoint/@port");
                                            final String serverType = ((Element)aNode).getAttribute("serverType");
                                            if ("APPLICATION_SERVER".equals(serverType) || "DEPLOYMENT_MANAGER".equals(serverType)) {
                                                WASProfile.logger.info("Server type is '" + ((Element)aNode).getAttribute("serverType") + "'");
                                                WASProfile.logger.info("Server name is '" + ((Element)aNode).getAttribute("serverName") + "'");
                                                // In a DISTRIBUTED cell the deployment manager is
                                                // the admin server, taken straight from its type.
                                                if ("DEPLOYMENT_MANAGER".equals(serverType) && "DISTRIBUTED".equals(this.cellType)) {
                                                    this.setAdminServerName(theServerKey);
                                                    WASProfile.logger.info("Found admin server in profile:'" + this.getProfileName() + "' Server: '" + serverName + "' in serverindex.xml");
                                                }
                                                final NodeList deployedAppsNodeList = aNode.selectNodes("deployedApplications");
                                                for (int l = 0; l < deployedAppsNodeList.getLength(); ++l) {
                                                    if (deployedAppsNodeList.item(l).getNodeType() == 1) {
                                                        final NodeList textNodeList = ((XMLElement)deployedAppsNodeList.item(l)).getChildNodes();
                                                        for (int x = 0; x < textNodeList.getLength(); ++x) {
                                                            if (textNodeList.item(x).getNodeType() == 3) {
                                                                // In a non-distributed cell, an application server
                                                                // with an application path containing "ivtApp"
                                                                // becomes the admin server. One with
                                                                // "wps.ear/deployments/wps" marks the whole profile
                                                                // as a portal profile and becomes the portal server.
                                                                if ("APPLICATION_SERVER".equals(serverType) && !"DISTRIBUTED".equals(this.cellType)) {
                                                                    if (textNodeList.item(x).getNodeValue().indexOf("ivtApp") != -1) {
                                                                        this.setAdminServerName(theServerKey);
                                                                        WASProfile.logger.info("Found admin server in profile:'" + this.getProfileName() + "' Server: '" + serverName + "' in serverindex.xml - deployed application '" + textNodeList.item(x).getNodeValue() + "'");
                                                                    }
                                                                    if (textNodeList.item(x).getNodeValue().indexOf("wps.ear/deployments/wps") != -1) {
                                                                    	WASProfile.logger.info("Setting this profile '"+profileName+"' as a Portal Profile. Server name is '"+serverName+"'");
                                                                    	this.setPortalProfile(true);
                                                                    	this.setPortalServerName(theServerKey);
                                                                    }
                                                                }
                                                                else {
                                                                    // All other cases reach here: deployment managers,
                                                                    // and application servers in DISTRIBUTED cells. Only
                                                                    // a deployment manager deploying an "isclite"
                                                                    // application is taken as admin server; the rest
                                                                    // skip to the next text node.
                                                                    if (!"DEPLOYMENT_MANAGER".equals(serverType) || textNodeList.item(x).getNodeValue().indexOf("isclite") == -1) {
                                                                        continue;
                                                                    }
                                                                    this.setAdminServerName(theServerKey);
                                                                    WASProfile.logger.info("Found admin server in profile:'" + this.getProfileName() + "' Server: '" + serverName + "' in serverindex.xml - deployed application '" + textNodeList.item(x).getNodeValue() + "'");
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Defaults to 2809 when the SOAP endpoint port is
                                            // absent or not a number, for example "abc" falls back
                                            // to 2809.
                                            int realClientPort = 2809;
                                            if (bootNode != null) {
                                                try {
                                                    realClientPort = Integer.valueOf(bootNode.getNodeValue());
                                                }
                                                catch (Throwable t5) {
                                                    realClientPort = 2809;
                                                }
                                            }
                                            // hostNode must exist. Without a SOAP host endpoint
                                            // getNodeValue throws, and the catch ends processing
                                            // of the rest of this node.
                                            final WASJ2EEServer theServer = new WASJ2EEServer(serverName, this, cellList[i].getName(), nodeList[j].getName(), hostNode.getNodeValue(), realClientPort);
                                            // MQ, RMI (bootstrap) and queued JMS ports are
                                            // optional. Each is set only when its endpoint exists
                                            // and parses as an integer.
                                            try {
                                                theServer.setMqPort(Integer.valueOf(mqPortNode.getNodeValue()));
                                            }
                                            catch (Throwable t6) {}
                                            try {
                                                theServer.setRmiPort(Integer.valueOf(rmiPortNode.getNodeValue()));
                                            }
                                            catch (Throwable t7) {}
                                            try {
                                                theServer.setJmsServerQueuedAddress(Integer.valueOf(jmsServerQueuedPort.getNodeValue()));
                                            }
                                            catch (Throwable t8) {}
                                            // Cluster keys use the same "node/member" format as
                                            // getServerKey, so a server key "Node01/app1" matches
                                            // a cluster.xml member with nodeName Node01 and
                                            // memberName app1.
                                            if (this.clusterMembers.containsKey(theServerKey)) {
                                                theServer.isClustered(true);
                                                theServer.setClusterName((String)this.clusterMembers.get(theServerKey));
                                            }
                                            on = Server.getServer().registerComponent(theServer, (ObjectName)null, "was_component").getObjectName();
                                            this.wasJ2EEServers.put(theServerKey, on);
                                            this.wasJ2EEServerActuals.put(on, theServer);
                                        }
                                    }
                                }
                                // Runs after each node. If no admin server has been found so far,
                                // it defaults to "<node dir>/server1". A later node can still
                                // overwrite it: for example node A sets "A/server1", then a dmgr
                                // on node B with isclite replaces it.
                                if (this.getAdminServerName() == null) {
                                    this.setAdminServerName(this.getServerKey(nodeList[j].getName(), "server1"));
                                    WASProfile.logger.info("Could not find admin server Profile:'" + this.getProfileName() + "' setting admin Server as: '" + this.getAdminServerName() + "', because it could not be found in the serverindex.xml file.");
                                }
                            }
                            catch (Throwable t2) {
                            }
                        }
                    }
                }
            }
        }
        // Stale servers are removed in two passes. Removing keys from the Hashtable while
        // iterating its key set would make the fail-fast iterator throw. A node whose parsing
        // failed midway loses every server not yet reached in its index.
        final ArrayList unknownServers = new ArrayList();
        final Iterator serverStringIT = this.wasJ2EEServers.keySet().iterator();
        while (serverStringIT.hasNext()) {
            final String serverString = (String)serverStringIT.next();
            if (!knownServers.contains(serverString)) {
                unknownServers.add(serverString);
                final ObjectName unregisterME = (ObjectName)this.wasJ2EEServers.get(serverString);
                this.wasJ2EEServerActuals.remove(unregisterME);
                Server.getServer().unregisterComponent(unregisterME);
            }
        }
        final Iterator unknownServerIT = unknownServers.iterator();
        while (unknownServerIT.hasNext()) {
            final String serverString = (String)unknownServerIT.next();
            this.wasJ2EEServers.remove(serverString);
        }
    }

    /**
     * Always reports running; the profile itself has no lifecycle of its own.
     */
    public int getState() {
        return ManagedTarget.STATE_RUNNING;
    }

    public String getProfileName() {
        return this.profileName;
    }

    public String getProfilePath() {
        return this.profilePath;
    }

    public ObjectName getObjectName() {
        return this.objectName;
    }

    @Override
    public ObjectName preRegister(final MBeanServer server, final ObjectName name) throws MalformedObjectNameException {
        final Hashtable properties = new Hashtable();
        properties.put("instanceName", this.wasInstance.getInstanceName());
        properties.put("targetType", this.wasInstance.getTargetType());
        properties.put("metricName", "was_profile");
        properties.put("metricType", "config");
        properties.put("profileName", this.profileName);
        this.objectName = ObjectName.getInstance("jde", properties);
        this.mBeanServer = server;
        return this.objectName;
    }

    @Override
    public void postRegister(final Boolean status) {
        // Discovery runs only when registration succeeded, so servers are registered as components
        // only after this profile's own registration.
        if (status) {
            this.discover();
        }
    }

    @Override
    public void preDeregister() {
        final Iterator names = this.wasJ2EEServers.keySet().iterator();
        while (names.hasNext()) {
            final Object serverName = names.next();
            try {
                Server.getServer().unregisterComponent((ObjectName)this.wasJ2EEServers.get(serverName));
            }
            catch (Throwable t) {
                WASProfile.logger.log(Level.FINE, "WAS Instance '" + this.wasInstance.getInstanceName() + "', profile '" + this.profileName + "':  Caught an exception while unregistering the server named '" + serverName.toString() + "'.  This is not a critical problem.", t);
            }
        }
        this.wasJ2EEServers.clear();
    }

    @Override
    public void postDeregister() {
        // Dropping the reference means deleteServer can no longer query registered beans after
        // deregistration.
        this.mBeanServer = null;
    }

    public WASServer getWasInstance() {
        return this.wasInstance;
    }

    public String[] getNodes() {
        // Sorted order, because nodesInProfile is a TreeSet.
        return (String[])this.nodesInProfile.toArray(new String[this.nodesInProfile.size()]);
    }

    public void setAdminServerName(final String name) {
        this.adminServerName = name;
    }

    public String getAdminServerName() {
        return this.adminServerName;
    }

    /**
     * Reads the user attribute of the root "profile" element in <configDir>/<profileName>.xml. It
     * returns null when the file is missing or can't be parsed, and the failure is logged at
     * FINER.
     */
    public String getWasUser() {
        File settingsFile = null;
        try {
            settingsFile = new File(this.wasInstance.getConfigDir(), String.valueOf(this.profileName) + ".xml");
            final DOMParser parser = new DOMParser();
            parser.parse(settingsFile.toURL());
            return ((XMLElement)parser.getDocument().selectSingleNode("/profile")).getAttribute("user");
        }
        catch (Throwable t) {
            WASProfile.logger.log(Level.FINER, "Unable to read the was user for the profile ' " + this.profileName + "' in WAS instance '" + this.wasInstance.getInstanceName() + "' using path '" + settingsFile.getAbsolutePath() + ".");
            return null;
        }
    }

    /**
     * Same file and element as getWasUser, reading the password attribute. It returns null on any
     * read or parse failure.
     */
    public String getWasPassword() {
        File settingsFile = null;
        try {
            settingsFile = new File(this.wasInstance.getConfigDir(), String.valueOf(this.profileName) + ".xml");
            final DOMParser parser = new DOMParser();
            parser.parse(settingsFile.toURL());
            return ((XMLElement)parser.getDocument().selectSingleNode("/profile")).getAttribute("password");
        }
        catch (Throwable t) {
            WASProfile.logger.log(Level.FINER, "Unable to read the was password for the profile ' " + this.profileName + "' in WAS instance '" + this.wasInstance.getInstanceName() + "' using path '" + settingsFile.getAbsolutePath() + ".");
            return null;
        }
    }

    public void setWasPassword(final String wasPassword) {
        this.wasPassword = wasPassword;
    }

    /**
     * Stores the user in the field and in <configDir>/<profileName>.xml. A missing file is created
     * with a new "profile" root holding name, user and password attributes; an existing one has
     * only its user attribute replaced. The file is then rewritten whole.
     */
    public void setWasUser(final String wasUser) {
        this.wasUser = wasUser;
        File settingsFile = null;
        XMLDocument doc = null;
        try {
            settingsFile = new File(this.wasInstance.getConfigDir(), String.valueOf(this.profileName) + ".xml");
            if (!settingsFile.exists()) {
                settingsFile.createNewFile();
                doc = new XMLDocument();
                final XMLElement root = (XMLElement)doc.appendChild(doc.createElement("profile"));
                root.setAttribute("name", this.profileName);
                root.setAttribute("user", wasUser);
                root.setAttribute("password", "");
            }
            else {
                final DOMParser parser = new DOMParser();
                parser.parse(settingsFile.toURL());
                doc = parser.getDocument();
                final XMLElement root = (XMLElement)doc.selectSingleNode("/profile");
                root.setAttribute("user", wasUser);
            }
        }
        catch (Throwable t) {
            WASProfile.logger.log(Level.FINER, "Unable to save the was user for the profile ' " + this.profileName + "' in WAS instance '" + this.wasInstance.getInstanceName() + "' using path '" + settingsFile.getAbsolutePath() + ".");
            return;
        }
        FileOutputStream settingsOS = null;
        try {
            settingsOS = new FileOutputStream(settingsFile);
            doc.print(settingsOS);
        }
        catch (Throwable t2) {
            WASProfile.logger.log(Level.FINER, "Unable to save the was user for the profile ' " + this.profileName + "' in WAS instance '" + this.wasInstance.getInstanceName() + "' using path '" + settingsFile.getAbsolutePath() + ".");
        }
        finally {
            if (settingsOS != null) {
                try {
                    settingsOS.close();
                }
                catch (Throwable t3) {}
            }
        }
    }

    public boolean isSecurityEnabled() {
        return this.securityEnabled;
    }

    /**
     * Joins node and server with a slash; ("Node01", "server1") gives "Node01/server1". A null
     * node becomes the text "null".
     */
    private String getServerKey(final String nodeName, final String serverName) {
        return String.valueOf(nodeName) + "/" + serverName;
    }

	public boolean isPortalProfile() {
		return isPortalProfile;
	}

	/**
	 * Bean-style alias returning the same flag as isPortalProfile.
	 */
	public boolean getIsPortalProfile() {
		return this.isPortalProfile();
	}
	
	private void setPortalProfile(boolean isPortalProfile) {
		this.isPortalProfile = isPortalProfile;
	}
    
    public void setPortalServerName(String portalServerName) {
        this.portalServerName = portalServerName;
    }

    public String getPortalServerName() {
        return this.portalServerName;
    }
    
    /**
     * Returns the serverType recorded by discover for this node, or null when the node hasn't been
     * seen. nodesAndTypes is a TreeMap, so nodeName must not be null.
     */
    public String getNodeType(String nodeName) {
         String nodeType = null;
         if (nodesAndTypes.containsKey(nodeName)) {
            nodeType = (String)nodesAndTypes.get(nodeName);
        }    
    return nodeType;
    } 

    /**
     * Iterate through all the cluster elements in cell parse to find members
     * @param cellList
     * @throws MalformedURLException
     * @throws XMLParseException
     * @throws SAXException
     * @throws IOException
     */
    private void findCluster(File[] cellList) throws MalformedURLException, XMLParseException, SAXException, IOException {
        // Scans the cell's immediate subdirectories for one named "clusters". Without it,
        // clusterMembers stays empty and no server is marked clustered.
        logger.log(Level.FINEST, "Entering WAS findCluster");
        File clusterDir = null;
        for (int i = 0; i < cellList.length; i++) {
             if ("clusters".equals(cellList[i].getName())) {
                 clusterDir = cellList[i];
            break;
        }
    }
        if (clusterDir != null) {
            File[] clusterList = clusterDir.listFiles(directoryFilter);
            
            for (int i = 0; i < clusterList.length; i++) {
                parseCluster(clusterList[i]);
        }
    }
    }

    /**
     * Parse cluster.xml to find cluster members and store in clusterMembers
     * @param clusterDir
     * @throws MalformedURLException
     * @throws XMLParseException
     * @throws SAXException
     * @throws IOException
     */
    private void parseCluster(File clusterDir) throws MalformedURLException, XMLParseException, SAXException, IOException {
        // The cluster's name is its directory name. Each "members" element adds a
        // "nodeName/memberName" key mapped to that name. A member listed in several clusters keeps
        // the last one parsed, and a member missing either attribute makes this throw out to the
        // constructor.
        if (clusterDir != null) {
             String clusterName = clusterDir.getName();
            DOMParser parser = new DOMParser();
            parser.parse(new File(clusterDir, "cluster.xml").toURL());
            XMLDocument doc = parser.getDocument();
            NodeList node = doc.getElementsByTagName("members");
            for (int j = 0; j < node.getLength(); j++) {            	
                NamedNodeMap attrs = node.item(j).getAttributes();
                StringBuffer buffer = new StringBuffer(attrs.getNamedItem("nodeName").getNodeValue());
                buffer.append("/");
                buffer.append(attrs.getNamedItem("memberName").getNodeValue());             	
                this.clusterMembers.put(buffer.toString(), clusterName);
            }
        }
    }
    
    /**
     * Package-level lookup by "node/server" key through both maps. The key must not be null, since
     * Hashtable.get(null) throws.
     */
    WASJ2EEServer getServer(String serverName) {
        return (WASJ2EEServer)this.wasJ2EEServerActuals.get(this.wasJ2EEServers.get(serverName));
    }
    
    /**
     * Returns an iterator over a new set, so callers can't change clusterMembers through it. The
     * containsValue check skips the key scan when the cluster is unknown, giving an empty
     * iterator. clusterName must not be null, since Hashtable.containsValue(null) throws.
     */
    public Iterator getClusterMembersByClusterName(final String clusterName) {
        final Set result = new HashSet(this.clusterMembers.size());
        if (this.clusterMembers.containsValue(clusterName)) {
            final Iterator keySetIt = this.clusterMembers.keySet().iterator();
            while (keySetIt.hasNext()) {
                final String key = (String)keySetIt.next();
                if (clusterName.equals(this.clusterMembers.get(key))) {
                    result.add(key);
                }
            }
        }
        return result.iterator();
    }
    
    public int getLogCount() {
        return this.logCount;
    }

    static {
        // Initialises the shared directory filter used by discover and findCluster.
        directoryFilter = new FileFilter() {
            @Override
            public boolean accept(final File file) {
                return file.isDirectory();
            }
        };
    }
}
