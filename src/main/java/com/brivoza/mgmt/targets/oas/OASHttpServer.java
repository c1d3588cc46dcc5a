package com.brivoza.mgmt.targets.oas;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import oracle.xml.parser.v2.XMLElement;

public class OASHttpServer
        extends NotificationBroadcasterSupport
        implements MBeanRegistration, NotificationListener {

    /**
     * Owning instance; every remote call and history entry goes through it.
     */
    protected OAS1013 parent = null;

    /**
     * The object name of the http server in the Oracle Application Server
     * MBean server:
     */

    protected ObjectName clusterObjectName = null;

    /**
     * A reference to the MBean server where the HTTP server is
     * registered:
     */

    protected MBeanServer mBeanServer = null;

    /**
     * Local name assigned in preRegister and cleared in postDeregister; null while unregistered.
     */
    protected ObjectName objectName = null;

    /**
     * The logger used for the class:
     */

    private static final Logger logger = Logger.getLogger(OASHttpServer.class.getName());

    /**
     * The parent supplies the connection, the instance name and the history document, and is used
     * by every method that manages the server.
     */
    public OASHttpServer(OAS1013 parent, ObjectName clusterObjectName) {
        this.parent = parent;
        this.clusterObjectName = clusterObjectName;
    }

    public void start()
            throws Exception {
        // A null user name leaves the userName attribute off the history entry.
        startWithUserName(null);
    }

    public void startRecursive()
            throws Exception {
        startRecursiveWithUserName(null);
    }

    public void stop()
            throws Exception {
        stopWithUserName(null);
    }

    public void startWithUserName(String userName)
            throws Exception {
        // The history entry is recorded before the attempt, so an entry exists even when the
        // connection cannot be reached.
        XMLElement managementElement = parent.recordHistoricalEvent("start-http-server");
        if (userName != null) {
            managementElement.setAttribute("userName", userName);
        }
        String result = "failed";
        String message;
        try {
            logger.log(Level.FINER, new StringBuffer()
                    .append("Starting the http server '").append(clusterObjectName.toString())
                    .append("' in OAS instance '").append(parent.getInstanceName()).append("'.").toString());
            parent.getConnection().invoke(clusterObjectName, "start", null, null);
            logger.log(Level.INFO, new StringBuffer()
                    .append("Starting the http server '").append(clusterObjectName.toString())
                    .append("' in OAS instance '").append(parent.getInstanceName()).append("'.").toString());
            result = "success";
        } catch (Throwable e) {
            message = new StringBuffer()
                    .append("Unable to start the http server '").append(clusterObjectName.toString())
                    .append("' in OAS instance '").append(parent.getInstanceName()).append("'.").toString();
            logger.log(Level.WARNING, message, e);
            throw new Exception(message, e);
        } finally {
            // Runs on success and failure alike, so every attempt is stored in the history
            // document; result stays "failed" unless the invoke returned normally.
            managementElement.setAttribute("result", result);
            parent.saveHistoryDocument();
        }
    }

    public void startRecursiveWithUserName(String userName)
            throws Exception {
        XMLElement managementElement = parent.recordHistoricalEvent("start-http-server");
        if (userName != null) {
            managementElement.setAttribute("userName", userName);
        }
        String result = "failed";
        String message;
        try {
            logger.log(Level.FINER, new StringBuffer()
                    .append("Starting the http server '").append(clusterObjectName.toString())
                    .append("' in OAS instance '").append(parent.getInstanceName()).append("'.").toString());
            // Invokes "startRecursive" on the remote object, but the history event is recorded
            // under the same name as a plain start.
            parent.getConnection().invoke(clusterObjectName, "startRecursive", null, null);
            logger.log(Level.INFO, new StringBuffer()
                    .append("Starting the http server '").append(clusterObjectName.toString())
                    .append("' in OAS instance '").append(parent.getInstanceName()).append("'.").toString());
            result = "success";
        } catch (Throwable e) {
            message = new StringBuffer()
                    .append("Unable to start the http server '").append(clusterObjectName.toString())
                    .append("' in OAS instance '").append(parent.getInstanceName()).append("'.").toString();
            logger.log(Level.WARNING, message, e);
            throw new Exception(message, e);
        } finally {
            managementElement.setAttribute("result", result);
            parent.saveHistoryDocument();
        }
    }

    public void stopWithUserName(String userName)
            throws Exception {
        XMLElement managementElement = parent.recordHistoricalEvent("stop-http-server");
        if (userName != null) {
            managementElement.setAttribute("userName", userName);
        }
        String result = "failed";
        String message;
        try {
            logger.log(Level.FINER, new StringBuffer()
                    .append("Stopping the http server '").append(clusterObjectName.toString())
                    .append("' in OAS instance '").append(parent.getInstanceName()).append("'.").toString());
            parent.getConnection().invoke(clusterObjectName, "stop", null, null);
            logger.log(Level.INFO, new StringBuffer()
                    .append("Stopped the http server '").append(clusterObjectName.toString())
                    .append("' in OAS instance '").append(parent.getInstanceName()).append("'.").toString());
            result = "success";
        } catch (Throwable e) {
            message = new StringBuffer()
                    .append("Unable to stop the http server '").append(clusterObjectName.toString())
                    .append("' in OAS instance '").append(parent.getInstanceName()).append("'.").toString();
            logger.log(Level.WARNING, message, e);
            throw new Exception(message, e);
        } finally {
            managementElement.setAttribute("result", result);
            parent.saveHistoryDocument();
        }
    }

    public void restart()
            throws Exception {
        restartWithUserName(null);
    }

    public void restartWithUserName(String userName)
            throws Exception {
        // Stop and start are two separate history events; if the stop throws, the start is never
        // attempted and only the stop entry is saved.
        stopWithUserName(userName);
        startWithUserName(userName);
    }

    /**
     * Returns the index in the set of http servers of the group.
     * <p>
     *
     * @return the index
     * @throws MBeanException            if an exception occurs invoking the getAttribute method
     *                                   of the MBeanServerConnection object.
     * @throws AttributeNotFoundException if the 'indexInSet' attribute is not defined on the
     *                                   object.
     * @throws InstanceNotFoundException if the object name is not known to the MBean server.
     */

    public String getIndexInSet()
            throws Exception {
        // The attribute is read on every call; nothing is cached.
        return (String) parent.getConnection().getAttribute(clusterObjectName, "indexInSet");
    }

    public String getNode()
            throws Exception {
        return (String) parent.getConnection().getAttribute(clusterObjectName, "node");
    }

    public String getPid()
            throws Exception {
        return (String) parent.getConnection().getAttribute(clusterObjectName, "pid");
    }

    public long getStartTime()
            throws Exception {
        // Returns 0 if the 'startTime' attribute can't be read:
        try {
            // A missing or non-Long attribute, or any connection error, makes this return 0
            // instead of throwing.
            return ((Long) parent.getConnection().getAttribute(clusterObjectName, "startTime")).longValue();
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Returns the JMX object name of the http server. This object name is
     * assigned to the object when it is registered in the MBean server.
     *
     * @return the JMX object name
     */

    public ObjectName getObjectName() {
        return objectName;
    }

    /**
     * Returns the JMX object name of the http server as defined in the Oracle
     * Application Server MBean server.
     * 
     * @return the JMX object name
     */

    public ObjectName getClusterObjectName() {
        return clusterObjectName;
    }

    /**
     * Returns the state of the http server.
     * <p>
     *
     * @return the state
     * @throws MBeanException             if an exception occurs invoking the getAttribute method
     *                                    of the MBeanServerConnection object.
     * @throws AttributeNotFoundException if the 'state' attribute is not defined on the object.
     * @throws InstanceNotFoundException  if the object name is not known to the MBean server.
     */

    public int getState()
            throws Exception {
        // Throws a ClassCastException if the attribute is not an Integer, and a
        // NullPointerException if it is null.
        return ((Integer) parent.getConnection().getAttribute(clusterObjectName, "state")).intValue();
    }

    /**
     * Returns the statistics on the http server.
     * <p>
     *
     * @return the stats
     * @throws MBeanException             if an exception occurs invoking the getAttribute method
     *                                    of the MBeanServerConnection object.
     * @throws AttributeNotFoundException if the 'stats' attribute is not defined on the object.
     * @throws InstanceNotFoundException  if the object name is not known to the MBean server.
     */

    public Stats getStats()
            throws Exception {
        return (Stats) parent.getConnection().getAttribute(clusterObjectName, "stats");
    }

    public boolean getStateManageable() {
        return true;
    }

    public boolean getStatisticsProvider() {
        return true;
    }

    @Override
    public ObjectName preRegister(MBeanServer mBeanServer, ObjectName objectName)
            throws MalformedObjectNameException {
        // Kept so the server this MBean was registered in is known until deregistration.
        this.mBeanServer = mBeanServer;
        Hashtable properties = new Hashtable();
        properties.put("instanceName", parent.getInstanceName());
        properties.put("targetType", parent.getTargetType());
        properties.put("metricName", "oracle_http_server");
        properties.put("metricType", "runtime");
        properties.putAll(this.clusterObjectName.getKeyPropertyList());
        // The local name takes the key properties of the cluster object name on top of the fixed
        // keys, so a key of the same name in the cluster object name replaces the value set above.
        // For example, a cluster name "ias:j2eeType=X,name=HTTP_Server" yields
        // "jde:instanceName=...,targetType=...,metricName=oracle_http_server,metricType=runtime,j2eeType=X,name=HTTP_Server".
        // The objectName passed in by the caller is ignored.
        this.objectName = ObjectName.getInstance("jde", properties);
        logger.log(Level.FINER, new StringBuffer()
                .append("Registering the HTTP server '").append(clusterObjectName.toString())
                .append("' from the JMX MBeanServer.").toString());
        return this.objectName;
    }

    public void postRegister(Boolean registrationDone) {
        // Subscribes to the cluster object only after registration has succeeded, so no
        // notifications are forwarded for an object that failed to register. A subscription
        // failure is logged but does not undo the registration.
        if (registrationDone.booleanValue()) {
            try {
                parent.getConnection().addNotificationListener(
                        this.clusterObjectName, this, null, null);
            } catch (Throwable e) {
                logger.log(Level.WARNING, new StringBuffer().append("Unable to subscribe to the notifications emitted by the object '")
                        .append(this.clusterObjectName.toString()).append("'.").toString(), e);
            }
        }
    }

    public void preDeregister() {
    }

    public void postDeregister() {
        try {
            // Unsubscribes with null filter and handback, matching the arguments used in
            // postRegister; a failure is logged and the rest of the clean-up still runs.
            parent.getConnection().removeNotificationListener(this.clusterObjectName, this, null, null);
        } catch (Throwable e) {
            logger.log(Level.WARNING, new StringBuffer().append("Unable to subscribe to the notifications emitted by the object '")
                    .append(this.clusterObjectName.toString()).append("'.").toString(), e);
        }
        if (objectName != null) {
            // Removes this entry from the parent's map of registered servers, keyed by the local
            // object name; skipped when preRegister never assigned one.
            parent.registeredHttpServers.remove(objectName);
        }
        logger.log(Level.FINER, new StringBuffer()
                .append("Unregistering the HTTP server '").append(clusterObjectName.toString())
                .append("' from the JMX MBeanServer.").toString());
        // Cleared so the getters report no local registration after deregistration.
        mBeanServer = null;
        objectName = null;
    }

    // NotificationListener interface:

    public void handleNotification(Notification proxiedNotification, Object handback) {
        // Re-issues the remote notification with this MBean's own "jde" name as source, so local
        // listeners see it as coming from this object rather than from the cluster object. The
        // sequence number and user data of the incoming notification are not carried over, and the
        // source is null while unregistered.
        Notification notification = new Notification(proxiedNotification.getType(), objectName, System.currentTimeMillis(), proxiedNotification.getMessage());
        sendNotification(notification);
    }

    public String getName() {
        return "HTTP_Server";
    }
}
