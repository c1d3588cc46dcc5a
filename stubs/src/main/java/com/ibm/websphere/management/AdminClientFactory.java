/*
 * Stand-in for the WebSphere Application Server admin client factory
 * (com.ibm.websphere.management.AdminClientFactory), which no public registry serves.
 * The SOAP and RMI connectors to a WebSphere server come only with WebSphere's own admin client
 * jars, so this stand-in creates no connection: it reports that the admin client is missing, and
 * the agent's WebSphere targets log the failure as they do for a server that cannot be reached.
 */
package com.ibm.websphere.management;

import java.util.Properties;

public class AdminClientFactory {

    private AdminClientFactory() {
    }

    public static AdminClient createAdminClient(Properties connectionProperties) throws Exception {
        throw new Exception("Unable to connect to the WebSphere server at "
                + connectionProperties.getProperty(AdminClient.CONNECTOR_HOST) + ":"
                + connectionProperties.getProperty(AdminClient.CONNECTOR_PORT) + " ("
                + connectionProperties.getProperty(AdminClient.CONNECTOR_TYPE)
                + "): the WebSphere admin client is not installed.");
    }
}
