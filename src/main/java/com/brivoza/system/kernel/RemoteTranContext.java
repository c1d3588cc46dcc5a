package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.system.lib.JdeUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The transaction business functions of one user run in: auto commit or manual commit, with one
 * RemoteUser (a transaction handle on a kernel) per enterprise server environment it has used.
 * commit and rollback act on every server the transaction touched.
 */
public class RemoteTranContext {

    private static E1Logger sE1Logger = JdeLog.getE1Logger(RemoteTranContext.class.getName());

    private final UserEnv userEnv;
    private final String appName;
    private final boolean manualCommit;
    /** Set once a call has left server-side cache that later calls must find on the same kernel */
    private boolean cacheFlag;
    /** The database connection whose triggers run business functions in this transaction */
    private JDBDatabaseAccess connection;
    /**
     * One RemoteUser per RemoteEnv, added only by RemoteUser.addSelf once the kernel has returned
     * a handle and removed again when the user is freed.
     */
    private final Vector remoteUsers = new Vector();
    /** Host name (upper case) -> host that serves it instead, after a failover */
    private final Hashtable serverOverrides = new Hashtable();

    public RemoteTranContext(UserEnv userEnv, String appName, boolean manualCommit) {
        this.userEnv = userEnv;
        this.appName = appName;
        this.manualCommit = manualCommit;
    }

    public UserEnv getUserEnv() {
        return this.userEnv;
    }

    public String getAppName() {
        return this.appName;
    }

    public boolean getManualCommit() {
        return this.manualCommit;
    }

    public boolean hasCache() {
        return this.cacheFlag;
    }

    public void setCacheFlag() {
        this.cacheFlag = true;
    }

    public void setConnection(JDBDatabaseAccess connection) {
        this.connection = connection;
    }

    /**
     * The commit mode as sent to the kernel when a transaction handle is created: 1 manual, 0 auto.
     */
    byte[] getManualCommitData() {
        return new byte[] { (byte) (this.manualCommit ? 1 : 0) };
    }

    /**
     * The trigger flag as sent to the kernel: 1 when the calls come from a database trigger's
     * connection, else 0.
     */
    byte[] getTriggerFlags() {
        return new byte[] { (byte) (this.connection != null ? 1 : 0) };
    }

    /**
     * Returns this transaction's handle in the remote environment, creating it on the kernel the
     * first time.
     */
    public synchronized RemoteUser getRemoteUser(RemoteEnv remoteEnv) throws CallObjectSystemException {
        for (int i = 0; i < this.remoteUsers.size(); i++) {
            RemoteUser remoteUser = (RemoteUser) this.remoteUsers.elementAt(i);
            // The match is by object identity, so a different RemoteEnv for the same host and port
            // gets its own handle.
            if (remoteUser.getEnv() == remoteEnv) {
                return remoteUser;
            }
        }
        // The kernel round trip runs while this context's lock is held, so other threads asking
        // for a handle wait until it ends. addRemoteUser re-enters the same lock from this thread.
        RemoteUser remoteUser = new RemoteUser(remoteEnv, this);
        // execute registers the new user with the environment and with this context
        remoteUser.execute(JdeUtil.getDefaultTimeout());
        return remoteUser;
    }

    synchronized void addRemoteUser(RemoteUser remoteUser) {
        this.remoteUsers.addElement(remoteUser);
    }

    synchronized void removeRemoteUser(RemoteUser remoteUser) {
        this.remoteUsers.removeElement(remoteUser);
    }

    /**
     * Commits the transaction on every server it used.
     */
    public void commit() throws CallObjectSystemException {
        // Works on a copy, because freeing a user removes it from the Vector. A failure on one
        // server throws at once, and the servers after it are not committed.
        RemoteUser[] users = getRemoteUsers();
        for (int i = 0; i < users.length; i++) {
            users[i].commit();
        }
    }

    /**
     * Rolls the transaction back on every server it used.
     */
    public void rollback() throws CallObjectSystemException {
        RemoteUser[] users = getRemoteUsers();
        for (int i = 0; i < users.length; i++) {
            users[i].rollback();
        }
    }

    /**
     * Releases the transaction's handles on every server; server-side cache goes with them.
     */
    public void free() {
        // Iterating the Vector directly would skip entries, since each RemoteUser.free removes
        // itself through removeRemoteUser.
        RemoteUser[] users = getRemoteUsers();
        for (int i = 0; i < users.length; i++) {
            users[i].free();
        }
        // Cleared because the cache lived in the handles just released.
        this.cacheFlag = false;
        if (sE1Logger.isDebug()) {
            sE1Logger.debug(LogUtils.SYS_KERNEL, "RemoteTranContext freed: " + this.appName, null, null, null);
        }
    }

    /**
     * From now on, calls of this transaction meant for primaryHost go to backupHost.
     */
    public void overrideServer(String primaryHost, String backupHost) {
        // The key is upper-cased so overrideServerFor matches regardless of case. The backup host
        // is stored exactly as given.
        this.serverOverrides.put(primaryHost.toUpperCase(), backupHost);
    }

    /**
     * @return the host that serves host for this transaction, or null when there is no override
     */
    public String overrideServerFor(String host) {
        return (String) this.serverOverrides.get(host.toUpperCase());
    }

    /**
     * Copied under the lock so that callers can loop while users add or remove themselves.
     */
    private synchronized RemoteUser[] getRemoteUsers() {
        RemoteUser[] users = new RemoteUser[this.remoteUsers.size()];
        this.remoteUsers.copyInto(users);
        return users;
    }
}
