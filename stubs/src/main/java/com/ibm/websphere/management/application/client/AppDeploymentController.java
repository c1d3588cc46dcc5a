/*
 * Stand-in for the WebSphere Application Server deployment controller
 * (com.ibm.websphere.management.application.client.AppDeploymentController), which no public
 * registry serves. The deployment tasks of an archive are worked out by WebSphere's own admin
 * client runtime, which is not part of this build, so readArchive reports that it is missing;
 * the agent's deploy then fails with that message, as it does when no WebSphere server answers.
 */
package com.ibm.websphere.management.application.client;

import java.util.Hashtable;

public class AppDeploymentController {

    private AppDeploymentController() {
    }

    public static AppDeploymentController readArchive(String archivePath, Hashtable options) throws Exception {
        throw new Exception("Unable to read the archive '" + archivePath
                + "' for deployment: the WebSphere admin client is not installed.");
    }

    public AppDeploymentTask getFirstTask() {
        return null;
    }

    public AppDeploymentTask getNextTask() {
        return null;
    }

    public void saveAndClose() throws Exception {
    }

    public Hashtable getAppDeploymentSavedResults() {
        return new Hashtable();
    }
}
