/*
 * Stand-in for the WebSphere Application Server application management interface
 * (com.ibm.websphere.management.application.AppManagement), which no public registry serves.
 * Only the members the management agent calls.
 */
package com.ibm.websphere.management.application;

import java.util.Hashtable;

/**
 * Installs, updates and runs applications on a WebSphere server. The operations run on the
 * server; their progress comes back as AppNotification user data.
 */
public interface AppManagement {

    void installApplication(String earPath, String appName, Hashtable options, String sessionId) throws Exception;

    void redeployApplication(String earPath, String appName, Hashtable options, String sessionId) throws Exception;

    void updateApplication(String appName, String contentUri, String content, String contentOperation,
            Hashtable options, String sessionId) throws Exception;

    void uninstallApplication(String appName, Hashtable options, String sessionId) throws Exception;

    String startApplication(String appName, Hashtable options, String sessionId) throws Exception;

    String stopApplication(String appName, Hashtable options, String sessionId) throws Exception;
}
