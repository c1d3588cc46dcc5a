/*
 * Stand-in for the WebSphere Application Server configuration session
 * (com.ibm.websphere.management.Session), which no public registry serves.
 * A session names one set of configuration changes; its string form is the session id.
 */
package com.ibm.websphere.management;

import java.io.Serializable;

public class Session implements Serializable {

    private static final long serialVersionUID = 1L;

    private static long lastId = 0;

    private final String id;

    public Session() {
        synchronized (Session.class) {
            lastId = Math.max(lastId + 1, System.currentTimeMillis());
            id = Long.toString(lastId);
        }
    }

    public String toString() {
        return id;
    }
}
