package com.brivoza.database.impl.physical;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.BaseCacheStatistics;
import com.brivoza.base.util.CacheStatistics;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.config.JDBConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The pool of JDBC connections, with one list of free and checked out connections per pool key
 * (data source and database user). The settings come from the [JDBj-CONNECTION POOL] section of
 * jdbj.ini: maxConnection (connections per key), poolGrowth (connections made at once when a key
 * has none free), minConnection (free connections kept when idle ones are closed),
 * connectionTimeout (milliseconds a free connection may stay idle) and cleanPoolInterval
 * (milliseconds between two runs of the idle check, which runs as this timer task).
 * <p>
 * All methods that change the pool are synchronized on the pool.
 */
public class JDBConnectionPool extends TimerTask
{
    private static final String POOL_SECTION = "JDBj-CONNECTION POOL";

    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBConnectionPool.class);

    private static JDBConnectionPool sInstance = null;

    private int mMaxConnections = 50;
    private int mPoolGrowth = 5;
    private int mMinConnections = 0;
    /**
     * Defaults in milliseconds: 1800000 is 30 minutes of idle time, and 600000 is a 10 minute
     * check interval.
     */
    private long mConnectionTimeout = 1800000;
    private long mCleanPoolInterval = 600000;

    /** Pool key (first element) to its connections. */
    private Map mPools = new HashMap();
    /** Every live connection of the pool to its list. */
    private Map mOwners = new IdentityHashMap();
    /** Free connections to the time they were checked in. */
    private Map mCheckInTimes = new IdentityHashMap();
    /** Checked out connections whose pool was cleaned; they are closed when they come back. */
    private Map mDiscarded = new IdentityHashMap();

    /**
     * A daemon timer, so a pending idle check never keeps the JVM from exiting.
     */
    private Timer mTimer = new Timer(true);
    private PoolStatistics mStatistics = new PoolStatistics();

    private JDBConnectionPool()
    {
        JDBConfig config = JDBConfig.getInstance();
        try {
            mMaxConnections = config.getIntConfigValue(POOL_SECTION, "maxConnection", mMaxConnections);
            mPoolGrowth = config.getIntConfigValue(POOL_SECTION, "poolGrowth", mPoolGrowth);
            mMinConnections = config.getIntConfigValue(POOL_SECTION, "minConnection", mMinConnections);
            // Both millisecond settings are read as int, so configured values are limited to the
            // int range, about 24 days.
            mConnectionTimeout = config.getIntConfigValue(POOL_SECTION, "connectionTimeout", (int) mConnectionTimeout);
            mCleanPoolInterval = config.getIntConfigValue(POOL_SECTION, "cleanPoolInterval", (int) mCleanPoolInterval);
        }
        catch (JDBException e) {
            // Without a readable jdbj.ini the defaults are used; the connection manager reports the
            // configuration failure itself.
            sE1Logger.warn(LogUtils.SYS_JDBJ, "Connection pool settings not read, defaults are used.", e.getMessage(), e);
        }
        // Timer.schedule rejects a period of zero or less, so such a setting turns the idle check
        // off instead of failing construction.
        if (mCleanPoolInterval > 0) {
            // A TimerTask can be scheduled only once, which holds because this constructor runs
            // once for the single instance.
            mTimer.schedule(this, mCleanPoolInterval, mCleanPoolInterval);
        }
    }

    public static synchronized JDBConnectionPool getInstance()
    {
        if (sInstance == null) {
            sInstance = new JDBConnectionPool();
        }
        return sInstance;
    }

    /**
     * Takes a free connection of the pool key out of the pool.
     *
     * @return the connection, or null when the key has no free connection.
     */
    public synchronized JDBPooledConnection checkOut(String[] poolKey)
    {
        JDBPooledConnectionList list = getList(poolKey);
        if (list.size() == 0) {
            mStatistics.markMiss();
            return null;
        }
        // The front of the list is the longest-free connection, the same one the idle check would
        // close first.
        JDBPooledConnection connection = (JDBPooledConnection) list.getConnections().remove(0);
        // A checked out connection must have no check-in time, or run() could treat it as idle.
        mCheckInTimes.remove(connection);
        addToCheckedoutList(poolKey, connection);
        mStatistics.markHit();
        return connection;
    }

    /**
     * Puts a connection into the free connections of its pool key. A connection whose pool was
     * cleaned while it was checked out is closed instead.
     */
    public synchronized void checkIn(String[] poolKey, JDBPooledConnection connection) throws JDBException
    {
        JDBPooledConnectionList list = getList(poolKey);
        // This is checked before any list change. cleanPool already took a discarded connection
        // off the checked-out list, and close() counts it out of its key.
        if (mDiscarded.remove(connection) != null) {
            close(connection);
            return;
        }
        list.getCheckedoutConnections().remove(connection);
        // The owner is recorded again so that close() can later find the list and lower its
        // produced count.
        mOwners.put(connection, list);
        connection.setConnectionCheckedInStatus(true);
        list.getConnections().add(connection);
        // Appending together with the time keeps the free list ordered by check-in time, which
        // run() depends on.
        mCheckInTimes.put(connection, Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Records a new connection as checked out.
     */
    public synchronized void addToCheckedoutList(String[] poolKey, JDBPooledConnection connection)
    {
        JDBPooledConnectionList list = getList(poolKey);
        mOwners.put(connection, list);
        connection.setConnectionCheckedInStatus(false);
        list.getCheckedoutConnections().add(connection);
    }

    /**
     * Returns how many connections to make for a pool key that has none free: the pool growth,
     * but no more than the key's maximum allows; 0 when the key is at its maximum.
     */
    public synchronized int getCountOfNewConnectionsNeeded(String poolKey)
    {
        JDBPooledConnectionList list = getList(new String[] { poolKey });
        // Example: maximum 50, 48 produced and growth 5 give min(5, 2) = 2; with 50 produced the
        // result is 0. A growth of 0 or less counts as 1, and negative room is clamped to 0.
        int room = mMaxConnections - list.countOfConnectionsProduced();
        return Math.max(0, Math.min(Math.max(mPoolGrowth, 1), room));
    }

    public synchronized void incrementProducedConnections(int count, String poolKey)
    {
        JDBPooledConnectionList list = getList(new String[] { poolKey });
        list.setConnectionsProduced(list.countOfConnectionsProduced() + count);
    }

    /**
     * Drops a connection that can no longer be used, for example after the database connection
     * was lost, from the pool and closes it.
     */
    public synchronized void remove(JDBPooledConnection connection)
    {
        // The owner map finds the list whether the connection is free or checked out; an unknown
        // connection is still closed.
        JDBPooledConnectionList list = (JDBPooledConnectionList) mOwners.get(connection);
        if (list != null) {
            list.getConnections().remove(connection);
            list.getCheckedoutConnections().remove(connection);
        }
        mDiscarded.remove(connection);
        mCheckInTimes.remove(connection);
        close(connection);
    }

    /**
     * Closes the free connections of every pool key; checked out ones are closed when they come
     * back.
     */
    public synchronized void cleanPool()
    {
        List keys = new ArrayList(mPools.keySet());
        for (Iterator it = keys.iterator(); it.hasNext();) {
            cleanPool((String) it.next());
        }
    }

    /**
     * Closes the free connections of the pool key; checked out ones are closed when they come
     * back.
     */
    public synchronized void cleanPool(String poolKey)
    {
        JDBPooledConnectionList list = (JDBPooledConnectionList) mPools.get(poolKey);
        if (list == null) {
            return;
        }
        // Iterates a copy because the loop removes entries from the live list.
        List free = new ArrayList(list.getConnections());
        for (Iterator it = free.iterator(); it.hasNext();) {
            JDBPooledConnection connection = (JDBPooledConnection) it.next();
            list.getConnections().remove(connection);
            mCheckInTimes.remove(connection);
            close(connection);
        }
        // Checked out connections keep their owner entry, so their key's produced count drops only
        // when they come back and are closed.
        for (Iterator it = list.getCheckedoutConnections().iterator(); it.hasNext();) {
            mDiscarded.put(it.next(), Boolean.TRUE);
        }
        list.getCheckedoutConnections().clear();
        if (sE1Logger.isDebug()) {
            sE1Logger.debug(LogUtils.SYS_JDBJ, "Cleaned connection pool " + list.getPoolKey(), null, null, null);
        }
    }

    /**
     * Closes every checked out connection at once, for shutdown.
     */
    public synchronized void cleanCheckedoutPool()
    {
        for (Iterator lists = mPools.values().iterator(); lists.hasNext();) {
            JDBPooledConnectionList list = (JDBPooledConnectionList) lists.next();
            // Copied and cleared before closing. These connections get no discard mark, and
            // close() takes away their owner entry and produced count.
            List checkedOut = new ArrayList(list.getCheckedoutConnections());
            list.getCheckedoutConnections().clear();
            for (Iterator it = checkedOut.iterator(); it.hasNext();) {
                close((JDBPooledConnection) it.next());
            }
        }
    }

    /**
     * Closes the cached prepared statements of the free connections of every pool key.
     */
    public synchronized void cleanPreparedStatementCache()
    {
        for (Iterator it = mPools.keySet().iterator(); it.hasNext();) {
            cleanPreparedStatementCache((String) it.next());
        }
    }

    /**
     * Closes the cached prepared statements of the free connections of the pool key.
     */
    public synchronized void cleanPreparedStatementCache(String poolKey)
    {
        JDBPooledConnectionList list = (JDBPooledConnectionList) mPools.get(poolKey);
        if (list == null) {
            return;
        }
        // Only free connections are purged. A failure on one is logged, and the rest are still
        // purged.
        for (Iterator it = list.getConnections().iterator(); it.hasNext();) {
            JDBPooledConnection connection = (JDBPooledConnection) it.next();
            try {
                connection.purgePreparedStatements();
            }
            catch (SQLException e) {
                sE1Logger.warn(LogUtils.SYS_JDBJ, "Closing cached statements of " + connection + " failed.", e.getMessage(), e);
            }
        }
    }

    public CacheStatistics getConnectionPoolStatistics()
    {
        return mStatistics;
    }

    /**
     * Cancels the timer of the idle check. Call this method during shutdown.
     */
    public void stopTimer()
    {
        mTimer.cancel();
    }

    /**
     * The idle check: closes free connections idle for longer than the connection timeout,
     * oldest first, keeping at least the minimum number of free connections of each key.
     */
    public synchronized void run()
    {
        long now = System.currentTimeMillis();
        for (Iterator lists = mPools.values().iterator(); lists.hasNext();) {
            JDBPooledConnectionList list = (JDBPooledConnectionList) lists.next();
            // Connections are checked in at the end of the list, so the oldest come first.
            while (list.size() > mMinConnections) {
                JDBPooledConnection connection = (JDBPooledConnection) list.getConnections().get(0);
                Long checkedIn = (Long) mCheckInTimes.get(connection);
                // A free connection without a check-in time ends the pass for this key instead of
                // being closed.
                if (checkedIn == null || now - checkedIn.longValue() < mConnectionTimeout) {
                    break;
                }
                list.getConnections().remove(0);
                mCheckInTimes.remove(connection);
                close(connection);
            }
        }
    }

    private JDBPooledConnectionList getList(String[] poolKey)
    {
        // Only the first element is the map key, so arrays with the same first element share one
        // list.
        JDBPooledConnectionList list = (JDBPooledConnectionList) mPools.get(poolKey[0]);
        if (list == null) {
            list = new JDBPooledConnectionList();
            // The key shown for the pool leaves out the password where the key has such a form.
            list.setPoolKey(poolKey.length == 2 ? poolKey[1] : poolKey[0]);
            mPools.put(poolKey[0], list);
        }
        return list;
    }

    /**
     * Closes the JDBC connection and counts it out of its pool key.
     */
    private void close(JDBPooledConnection connection)
    {
        // A connection with no owner entry leaves every count unchanged, and the clamp keeps the
        // produced count from going below 0.
        JDBPooledConnectionList list = (JDBPooledConnectionList) mOwners.remove(connection);
        if (list != null) {
            list.setConnectionsProduced(Math.max(0, list.countOfConnectionsProduced() - 1));
        }
        try {
            // deActivate clears the wrapper's active flag first, so its close() closes the
            // physical connection and does not call checkIn again.
            connection.deActivate();
        }
        catch (SQLException e) {
            // deActivate logs the failure
        }
    }

    private class PoolStatistics extends BaseCacheStatistics
    {
        PoolStatistics()
        {
            super("JDBj Connection Pool");
        }

        /**
         * Returns the number of free connections of all pool keys.
         */
        public int getNumberOfEntries()
        {
            // Locks the outer pool so the free lists are not changed while they are counted.
            synchronized (JDBConnectionPool.this) {
                int count = 0;
                for (Iterator it = mPools.values().iterator(); it.hasNext();) {
                    count += ((JDBPooledConnectionList) it.next()).size();
                }
                return count;
            }
        }
    }
}
