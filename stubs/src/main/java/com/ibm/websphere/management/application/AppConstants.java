/*
 * Stand-in for the WebSphere Application Server deployment constants
 * (com.ibm.websphere.management.application.AppConstants), which no public registry serves.
 * Only the constant the management agent uses.
 */
package com.ibm.websphere.management.application;

public interface AppConstants {

    /**
     * The "classLoadingMode" deployment option value that loads application classes first,
     * the mode the agent also writes into class loader configurations as "PARENT_LAST".
     */
    String APPDEPL_CLASSLOADINGMODE_PARENTLAST = "PARENT_LAST";
}
