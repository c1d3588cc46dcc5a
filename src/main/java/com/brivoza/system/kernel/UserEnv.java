package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.jdb.JDBSystem;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.bsfn.IUserSession;
import com.brivoza.system.lib.HAP;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.security.SecurityToken;
import com.brivoza.system.security.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A user's environment for enterprise server calls: who the user is (name, password,
 * environment, role, token), how objects are located (the object lookup service) and the remote
 * environments (one kernel environment per enterprise server) opened for the user so far.
 */
public class UserEnv {

    private static E1Logger sE1Logger = JdeLog.getE1Logger(UserEnv.class.getName());

    private final String userName;
    private final String password;
    private final String environmentName;
    private final String userRole;
    private SecurityToken token;
    private Session signonSession;
    private ObjectLookupService objectLookupService;
    private IUserSession sessionHandle;

    /** RemoteEnvs opened for this user, one per enterprise server host and port */
    private final Vector remoteEnvs = new Vector();

    public UserEnv(String userName, String password, String environmentName, String userRole) {
        this.userName = userName;
        this.password = password;
        this.environmentName = environmentName;
        this.userRole = userRole;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getEnvironmentName() {
        return this.environmentName;
    }

    public String getUserRole() {
        return this.userRole;
    }

    /**
     * @return the user's language preference; blank, the base language, as no other is set
     */
    public String getUserLanguage() {
        return "";
    }

    /**
     * The user a batch job signs on to the database with: the EnterpriseOne user.
     */
    public String getDBUserName() {
        return this.userName;
    }

    public String getDBPassword() {
        return this.password;
    }

    public SecurityToken getToken() {
        return this.token;
    }

    public void setToken(SecurityToken token) {
        this.token = token;
    }

    public Session getSignonSession() {
        return this.signonSession;
    }

    public void setSignonSession(Session signonSession) {
        this.signonSession = signonSession;
    }

    /**
     * The session business logic run in this JVM uses: it reads specs through a spec connection
     * of the signon session and keeps the business function specs it looked up.
     *
     * @return null until a signon session is set
     */
    public synchronized IUserSession getSessionHandle() {
        // Created lazily, and only once a signon session exists. The lock ensures every caller
        // gets the same UserSession.
        if (this.sessionHandle == null && this.signonSession != null) {
            this.sessionHandle = new UserSession();
        }
        return this.sessionHandle;
    }

    public ObjectLookupService getObjectLookupService() {
        return this.objectLookupService;
    }

    public void setObjectLookupService(ObjectLookupService objectLookupService) {
        this.objectLookupService = objectLookupService;
    }

    public RemoteEnv getRemoteEnv(HAP hap, String codePage) throws CallObjectSystemException {
        return getRemoteEnv(hap.getHost(), hap.getPort(), codePage);
    }

    /**
     * Returns the user's environment on the enterprise server at host and port, initializing one
     * on the server's kernel the first time.
     */
    public synchronized RemoteEnv getRemoteEnv(String host, int port, String codePage) throws CallObjectSystemException {
        // Lookup and creation share one lock, so two threads cannot open two environments on the
        // same host and port. The kernel call runs under that lock.
        RemoteEnv remoteEnv = findRemoteEnv(host, port);
        if (remoteEnv == null) {
            remoteEnv = new RemoteEnv(this, host, port, this.userName, this.password, this.environmentName, this.userRole);
            remoteEnv.setCodePage(codePage);
            // The environment is executed before it is listed, so a failed initialization throws,
            // leaves nothing in remoteEnvs, and the next call starts over.
            remoteEnv.execute(JdeUtil.getDefaultTimeout());
            this.remoteEnvs.addElement(remoteEnv);
            if (sE1Logger.isDebug()) {
                sE1Logger.debug(LogUtils.SYS_KERNEL, "UserEnv: new remote env " + host + ":" + port + " for " + this.userName, null, null, null);
            }
        }
        return remoteEnv;
    }

    public synchronized RemoteEnv[] getRemoteEnvs() {
        RemoteEnv[] envs = new RemoteEnv[this.remoteEnvs.size()];
        this.remoteEnvs.copyInto(envs);
        return envs;
    }

    /**
     * Frees the environment on the server at hap, telling its kernel.
     */
    public void freeRemoteEnv(HAP hap) {
        RemoteEnv remoteEnv = findRemoteEnv(hap.getHost(), hap.getPort());
        if (remoteEnv != null) {
            // Runs outside this object's lock; dropping the entry from remoteEnvs is left to
            // removeRemoteEnv.
            remoteEnv.free();
        }
    }

    /**
     * Forgets the environment on the server at hap without telling its kernel (the server is gone).
     */
    public void freeRemoteEnvLocal(HAP hap) {
        RemoteEnv remoteEnv = findRemoteEnv(hap.getHost(), hap.getPort());
        if (remoteEnv != null) {
            remoteEnv.freeLocal();
        }
    }

    /**
     * Called by a RemoteEnv that has been freed.
     */
    public synchronized void removeRemoteEnv(RemoteEnv remoteEnv) {
        this.remoteEnvs.removeElement(remoteEnv);
    }

    /**
     * Frees every remote environment of this user and closes the session's spec connection.
     */
    public void free() {
        // Iterates over a copy because each freed environment removes itself from the Vector.
        RemoteEnv[] envs = getRemoteEnvs();
        for (int i = 0; i < envs.length; i++) {
            envs[i].free();
        }
        // The session goes last, after every remote environment. It is cleared, so a later
        // getSessionHandle builds a new one while a signon session is still set.
        synchronized (this) {
            if (this.sessionHandle != null) {
                ((UserSession) this.sessionHandle).close();
                this.sessionHandle = null;
            }
        }
    }

    private synchronized RemoteEnv findRemoteEnv(String host, int port) {
        for (int i = 0; i < this.remoteEnvs.size(); i++) {
            RemoteEnv remoteEnv = (RemoteEnv) this.remoteEnvs.elementAt(i);
            // The host compares case-insensitively and the port exactly, so "HOST1" and "host1" on
            // one port are the same environment.
            if (remoteEnv.getPort() == port && remoteEnv.getHost().equalsIgnoreCase(host)) {
                return remoteEnv;
            }
        }
        return null;
    }

    private class UserSession implements IUserSession {

        private JDBDatabaseAccess specDBAccess;
        /**
         * Every caller of getBSFNBLCSpecMap gets this same map and sees the others' entries.
         */
        private final Map bsfnBLCSpecMap = new HashMap();

        /**
         * Opens the spec connection on first use; null (logged) when it cannot be opened.
         */
        public synchronized JDBDatabaseAccess getSpecDBAccess() {
            if (this.specDBAccess == null) {
                try {
                    // A failed open leaves specDBAccess null, so the next call tries again.
                    this.specDBAccess = JDBSystem.getSpecConnection(signonSession, objectLookupService);
                } catch (JDBException e) {
                    sE1Logger.severe(LogUtils.SYS_KERNEL, "UserEnv: unable to open the spec connection for " + userName, null, null, e);
                }
            }
            return this.specDBAccess;
        }

        synchronized void close() {
            if (this.specDBAccess != null) {
                try {
                    this.specDBAccess.close();
                } catch (JDBException e) {
                    sE1Logger.severe(LogUtils.SYS_KERNEL, "UserEnv: unable to close the spec connection for " + userName, null, null, e);
                }
                // Cleared even when close threw, so the next getSpecDBAccess opens a fresh
                // connection.
                this.specDBAccess = null;
            }
        }

        public Map getBSFNBLCSpecMap() {
            return this.bsfnBLCSpecMap;
        }

        public String toString() {
            // Prints user, environment and role joined by dots, e.g. "JDOE.PY.ADMIN" for those
            // three values.
            return userName + "." + environmentName + "." + userRole;
        }
    }
}
