package com.brivoza.mgmt.targets;

import java.util.Map;

/**
 * A J2EE application server that web targets deploy to (OC4J, Oracle AS, WebSphere, WebLogic).
 */
public interface IJ2EEServer {

    /**
     * The target types of the web applications that run on a J2EE server.
     */
    String[] WEB_TARGET_TYPES = { "webserver", "collabportal", "pimsync", "rteserver", "sbfserver" };

    /**
     * Returns this server's name; the interface places no rule on its format or uniqueness across
     * servers.
     */
    String getName();

    /**
     * Deploys the EAR file at the given path under the application name.
     */
    String deployEAR(String earPath, String appName, Map properties) throws Exception;
}
