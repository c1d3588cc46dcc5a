package com.brivoza.database.impl.physical;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.mgmt.agent.Server;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import oracle.jdbc.OraclePreparedStatement;

/**
 * A PreparedStatement handed out by <code>JDBPooledConnection</code>. A statement that belongs to
 * the connection's statement cache stays open when it is closed, so it can be used again; only
 * <code>deActivate</code> closes the driver's statement.
 */
public class JDBPreparedStatement extends PreparedStatementDecorator
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBPreparedStatement.class);

    /**
     * One daemon timer is shared by every statement to cancel executions that run past their
     * timeout; after stopTimer it cannot schedule again.
     */
    private static final Timer STATEMENT_TIMER = new Timer(true);

    /**
     * Fixed at construction; decides whether close keeps the driver's statement open or closes it.
     */
    private boolean mCached;
    private String mSqlStatement;
    /**
     * Name under which the runtime metric was registered, or null when none is registered.
     */
    private String mObjectName;

    /**
     * @param statement the driver's statement.
     * @param cached true if the statement belongs to the connection's statement cache.
     */
    JDBPreparedStatement(PreparedStatement statement, boolean cached)
    {
        super(statement);
        mCached = cached;
    }

    /**
     * Cancels the shared statement timer. Call this method during shutdown.
     */
    public static void stopTimer()
    {
        STATEMENT_TIMER.cancel();
    }

    /**
     * A cached statement only drops its parameters and stays open for the next use; any other
     * statement is closed.
     */
    public void close() throws SQLException
    {
        if (mCached) {
            // Clearing the bindings keeps the next user of the cached statement from inheriting
            // these parameter values.
            clearParameters();
        }
        else {
            super.close();
        }
    }

    /**
     * Closes the driver's statement and removes its runtime metric, whether or not it is cached.
     */
    public void deActivate() throws SQLException
    {
        try {
            super.close();
        }
        finally {
            // This runs in finally so the metric is removed even when closing the driver's
            // statement throws.
            if (mObjectName != null) {
                Server.getServer().unregisterComponent(mObjectName);
                // Clearing the name means a repeated deActivate does not unregister the metric a
                // second time.
                mObjectName = null;
            }
        }
    }

    /**
     * Runs executeUpdate and cancels it if it has not returned after the given number of
     * milliseconds; the cancelled execution throws its SQLException.
     *
     * @param timeout milliseconds; 0 or less runs without a timeout.
     */
    public int executeUpdate(int timeout) throws SQLException
    {
        if (timeout <= 0) {
            return executeUpdate();
        }
        // The timer thread runs this task, not the thread that waits in executeUpdate.
        TimerTask cancelTask = new TimerTask()
        {
            public void run()
            {
                try {
                    // The statement's cancel, not this task's.
                    JDBPreparedStatement.this.cancel();
                }
                catch (SQLException e) {
                    sE1Logger.debug(LogUtils.SYS_JDBJ, "Cancelling a timed out statement failed: " + e.getMessage(), null, null, e);
                }
            }
        };
        // Once stopTimer has cancelled the timer, this schedule throws IllegalStateException.
        STATEMENT_TIMER.schedule(cancelTask, timeout);
        try {
            return executeUpdate();
        }
        finally {
            // Without this, a task still pending after the update returns could cancel a later
            // execution of the same cached statement.
            cancelTask.cancel();
        }
    }

    /**
     * Binds the parameter as national character data on an Oracle statement; other drivers need
     * nothing for this.
     */
    public void setFormOfUse(int parameterIndex)
    {
        // The Oracle-specific calls need the driver's statement beneath the decorators, which are
        // not OraclePreparedStatement.
        PreparedStatement statement = unwindDelegates(this);
        if (statement instanceof OraclePreparedStatement) {
            ((OraclePreparedStatement) statement).setFormOfUse(parameterIndex, OraclePreparedStatement.FORM_NCHAR);
        }
    }

    /**
     * Binds a string as fixed length CHAR data, so it compares with blank padding on Oracle; other
     * drivers bind it as a plain string.
     */
    public void setFixedCHAR(int parameterIndex, String value) throws SQLException
    {
        PreparedStatement statement = unwindDelegates(this);
        if (statement instanceof OraclePreparedStatement) {
            ((OraclePreparedStatement) statement).setFixedCHAR(parameterIndex, value);
        }
        else {
            setString(parameterIndex, value);
        }
    }

    public String getSqlStatement()
    {
        return mSqlStatement;
    }

    public void setSqlStatement(String sqlStatement)
    {
        mSqlStatement = sqlStatement;
    }

    public String getObjectName()
    {
        return mObjectName;
    }

    public void setObjectName(String objectName)
    {
        mObjectName = objectName;
    }
}
