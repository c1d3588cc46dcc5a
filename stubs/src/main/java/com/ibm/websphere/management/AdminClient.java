/*
 * Stand-in for the WebSphere Application Server admin client (com.ibm.websphere.management.AdminClient),
 * which no public registry serves. Only the members the management agent calls; see AdminClientFactory.
 */
package com.ibm.websphere.management;

import java.util.Set;

import javax.management.Attribute;
import javax.management.MBeanInfo;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * A JMX connection to a WebSphere server.
 */
public interface AdminClient {

    String CONNECTOR_TYPE = "type";

    String CONNECTOR_TYPE_SOAP = "SOAP";

    String CONNECTOR_TYPE_RMI = "RMI";

    String CONNECTOR_HOST = "host";

    String CONNECTOR_PORT = "port";

    /**
     * @return the server's session, null when the server does not answer.
     */
    Session isAlive() throws Exception;

    MBeanInfo getMBeanInfo(ObjectName name) throws Exception;

    Object getAttribute(ObjectName name, String attribute) throws Exception;

    void setAttribute(ObjectName name, Attribute attribute) throws Exception;

    Set queryNames(ObjectName name, QueryExp query) throws Exception;

    Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws Exception;

    void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
            Object handback) throws Exception;

    void removeNotificationListener(ObjectName name, NotificationListener listener) throws Exception;
}
