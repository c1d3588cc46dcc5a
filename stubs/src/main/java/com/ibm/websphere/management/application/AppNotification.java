/*
 * Stand-in for the WebSphere Application Server application task notification
 * (com.ibm.websphere.management.application.AppNotification), which no public registry serves.
 * It is the user data of the server's "websphere.admin.appmgmt" notifications; only the fields the
 * management agent reads.
 */
package com.ibm.websphere.management.application;

import java.io.Serializable;

public class AppNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    public String taskName;

    public String taskStatus;

    public String subtaskName;

    public String subtaskStatus;

    public String message;
}
