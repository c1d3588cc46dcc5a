package com.brivoza.database.impl.physical;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.util.BaseCacheStatistics;
import com.brivoza.base.util.Counter;
import com.brivoza.base.util.FiniteHashMap;
import com.brivoza.database.base.JDBException;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.services.objectlookup.DatabaseType;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 Wrapper class around a database connection.
 This class is only accessible from the Connection pool framework classes
 */
public class JDBPooledConnection extends ConnectionDecorator implements Connection {

    private static final String DEFAULT_TRANSACTION_ISOLATION_LEVEL = "default";
    private static final String AS400_NATIVE_CONNECTION_NAME = "com.ibm.db2.jdbc.app.DB2Connection";
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBPooledConnection.class);

    // actual database connection that is being wrapped
    private Connection mConnection;

    // define connections key to identify the pool this associated with.
    private String[] mPpoolKey;

    // status of this wrapper connection
    private boolean mIsActive = true;

    // boolean value associated with pool of checked out connections, true if checked in, false if not.
    private boolean mIsCheckedIn = false;

    private boolean mCachePreparedStatements;
    private FiniteHashMap mPreparedStatementMap;
    private BaseCacheStatistics mCacheStatistics;
    private Counter mTotalCachedStatements;
    /**
     * A value of -1 means no level has been sent through this wrapper yet, so the first
     * setTransactionIsolation(int) call always reaches the driver.
     */
    private int mDbIsolationLevel = -1;
    private DatabaseType mDatabaseType;

    // Used for Connections that were obtained through the AS400 Native JDBC Driver.
    private boolean mIsAS400NativeJDBCDriverConnection = false;

    // Isolation level restored when the connection goes back to its default.
    private int mDefaultTransactionIsolationLevel = -1;

    // support for the TOP n clause
    private boolean mAllowTopRows = false;
    private boolean mOffsetTopRows = false;

    // identifiers for the runtime metrics
    private String uniqueId = E1AgentUtils.createUniqueId();
    private String objectName = null;

    /**
     Creates a pooled connection.
     @param conn A Database connection which will be returned to the Object pool after it has been closed.
     @param lKey The object pool identifier which is associated with this connection.
     */
    JDBPooledConnection(DatabaseType dbType,
                        Connection conn,
                        String[] lKey,
                        boolean cachePreparedStatements,
                        int initialCacheSize,
                        int loadFactor,
                        BaseCacheStatistics preparedStatementCacheStatistics,
                        Counter totalCachedPreparedStatements,
                        boolean allowTopRows,
                        boolean offsetTopRows) {
        super(conn);
        mConnection = conn;
        mPpoolKey = lKey;
        mCachePreparedStatements = cachePreparedStatements;

        // Prepared statement cache
        mPreparedStatementMap = new FiniteHashMap(initialCacheSize, loadFactor);
        mCacheStatistics = preparedStatementCacheStatistics;
        mTotalCachedStatements = totalCachedPreparedStatements;
        mDatabaseType = dbType;
        mAllowTopRows = allowTopRows;
        mOffsetTopRows = offsetTopRows;

        if(E1AgentUtils.isRunningInSCFManagedEnviroment()) {
            Hashtable ht = new Hashtable();
            // For a two-element pool key the second element identifies the pool. Otherwise the
            // first is used. getPoolKey and the statement metrics use the same rule.
            ht.put("poolId", Integer.toString(lKey.length==2?lKey[1].hashCode():lKey[0].hashCode()));
            ht.put("connectionId", E1AgentUtils.createUniqueId());
            ht.put("metricGroup", "JDBj");
            objectName = (Server.getServer()).registerRuntimeMetric(this, ht, "jdb_pooled_connection");
        }

        // Now switch the transaction isolation level of this connection.
        try{
            // DB2 uses read uncommitted, the AS/400 native driver no isolation,
            // and every other connection keeps the database default.
            if (dbType.isUDB() ) {
                // The driver's current level is kept for UDB, so that turning autocommit back on
                // can restore it in setAutoCommit.
                mDefaultTransactionIsolationLevel = conn.getTransactionIsolation();
                setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            else if ( dbType.isAS400() &&
                      conn.getClass().getName().equalsIgnoreCase(AS400_NATIVE_CONNECTION_NAME) ) {
                mIsAS400NativeJDBCDriverConnection = true;
                setTransactionIsolation(Connection.TRANSACTION_NONE);
            }
            else {
                mDefaultTransactionIsolationLevel = conn.getMetaData().getDefaultTransactionIsolation();
                setTransactionIsolation(mDefaultTransactionIsolationLevel);
            }
        }
        catch(java.sql.SQLException sqle) {
            // Intentionally Ignored
        }
    }

    /**
     * Checks in the Connection to the Connection Object Pool instead of closing
     * it directly.
     */
    public void close() throws SQLException {
        JDBConnectionPool cp = JDBConnectionPool.getInstance();
        // An active wrapper is never physically closed here. It goes back to the pool, and only
        // deActivate leads to the physical close below.
        if(mIsActive){
            // check to see if this connection is in autocommit mode
            // JIC something was done to this connection while out in the wild.
            if (!mConnection.getAutoCommit()) {
                // check connection back in and set the transaction isolation
                // to default.
                mConnection.setAutoCommit(true);
                setTransactionIsolation(DEFAULT_TRANSACTION_ISOLATION_LEVEL);
            }
            // checkIn runs under the pool's monitor. A JDBException from checkIn is swallowed, so
            // close() gives no sign that the check-in failed.
            synchronized(cp){
                try{
                    cp.checkIn(mPpoolKey, this);
                }
                catch (JDBException e){
                     // Intentionally Ignored
                }

            }
        }
        else{// deactivated: close the physical connection
            // Cached statements are closed before the physical connection, since they belong to
            // it.
            purgePreparedStatements(); // remove any cached prepared statements
            if(mConnection != null && ! mConnection.isClosed()){
                if (sE1Logger.isDebug()) {
                    sE1Logger.debug((short) 23,
                                    "Closing connection",  //$NON-NLS-1$
                                    null, null, null);
                }

                mConnection.close();
            }
        }
    }

    /**
     *
     * @param sql PreparedStatement sql string
     * @return PreparedStatement
     * @throws SQLException
     */
    public PreparedStatement prepareStatement(String sql)
		throws SQLException
    {
	    return prepareStatement(sql, java.sql.ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
    }

  /**
     * Added to support the Statement Pool framework that provides a JDBPreparedStatement instead of a regular Prepared Statement requested by the end user.
     * @return A Prepared Statement Object that is part of the Statement Pool
     * @param sql The SQL String that makes up the PreparedStatement
     * @param type (i.e. ResultSet.TYPE_FORWARD_ONLY)
     * @param concurrency (i.e. ResultSet.CONCUR_READ_ONLY)
     * @exception SQLException If the Prepared Statement cannot be returned due to some problem.
   **/

    public PreparedStatement prepareStatement(String sql, int type, int concurrency)
            throws SQLException {

        if (this.mCachePreparedStatements) {

	    // The cache key is the SQL, type and concurrency joined by underscores. For example,
	    // "SELECT X FROM T" with TYPE_FORWARD_ONLY (1003) and CONCUR_READ_ONLY (1007) gives
	    // "SELECT X FROM T_1003_1007". The same SQL with different result set options therefore
	    // gets separate cached statements.
	    StringBuffer buffer = new StringBuffer(sql.length() + 10);
	    buffer.append(sql);
	    buffer.append("_");
	    buffer.append(type);
	    buffer.append("_");
	    buffer.append(concurrency);
	    String statementKey = buffer.toString();

            JDBPreparedStatement pStmt = (JDBPreparedStatement) mPreparedStatementMap.get(statementKey);

            if (pStmt == null) {

                // Prepared Statement doesn't exist in the cache
                PreparedStatement tempStatement = mConnection.prepareStatement(sql, type, concurrency);
                // The true flag marks the statement as owned by this cache, unlike the uncached
                // statements built with false below.
                pStmt = new JDBPreparedStatement(tempStatement, true);
		pStmt.setSqlStatement(sql);
		if(E1AgentUtils.isRunningInSCFManagedEnviroment()) {
		    Hashtable ht = new Hashtable();
		    ht.put("poolId", Integer.toString(mPpoolKey.length==2?mPpoolKey[1].hashCode(): mPpoolKey[0].hashCode()));
		    ht.put("metricGroup", "JDBj");
            ht.put("statementId", E1AgentUtils.createUniqueId());
            pStmt.setObjectName(Server.getServer().registerRuntimeMetric(pStmt, ht, "jdb_prepared_statement"));
		} else {
		    pStmt.setObjectName(null);
		}

                // put returns the entries the finite map dropped to make room, or null when
                // nothing was dropped. Each dropped statement must be deactivated here and taken
                // off the shared count, or its driver statement stays open.
                Object [] flushedEntries = mPreparedStatementMap.put(statementKey, pStmt);

                if (sE1Logger.isDebug()) {
                    StringBuffer logBuff = new StringBuffer(286);
                    logBuff.append("Prepared Statement added to cache : ").append(sql).append(" - Current Cache Size :").append(mPreparedStatementMap.size());

                    sE1Logger.debug((short)23, logBuff.toString(), null, null, null);
                }

                if (flushedEntries != null) {
                    // If we have to remove statement entries from the pool, then explicitly close the Prepared Statements.
                    for (int i=0; i < flushedEntries.length; i++) {
                        JDBPreparedStatement closedStmt = (JDBPreparedStatement) flushedEntries[i];
                        closedStmt.deActivate();
                        mTotalCachedStatements.decrement();
                    }

                    if (sE1Logger.isDebug()) {
                        sE1Logger.debug((short)23, ("Prepared Statement removed from cache  - Current Cache Size :"  + mPreparedStatementMap.size()), null, null, null);
                    }
                }

                // The shared counter goes up only after any evicted entries were subtracted, so it
                // tracks the number of statements currently cached across connections.
                mTotalCachedStatements.increment();
                mCacheStatistics.markMiss();
            }
            else {
                // Prepared Statement already exists in the cache.
                mCacheStatistics.markHit();

                if (sE1Logger.isDebug()) {
                    StringBuffer logBuff = new StringBuffer(286);
                    logBuff.append("Prepared Statement obtained from cache : ").append(sql).append(" - Current Cache Size :").append(mPreparedStatementMap.size());
                    sE1Logger.debug((short)23, logBuff.toString(), null, null, null);
                }
            }

            // A cache hit hands back the same JDBPreparedStatement instance to every caller that
            // asks for this key on this connection.
            return pStmt;
        }
        else {
            // Statement is not set up to be cache-able
            PreparedStatement tmpStmt = mConnection.prepareStatement(sql, type, concurrency);
            return new JDBPreparedStatement(tmpStmt, false);
        }
    }

   /**
    * Sets the Connection's autocommit mode and adjusts the transaction isolation level.
    */
    public void setAutoCommit(boolean value)
        throws SQLException
    {
        // MSDE and SSE connections skip the driver's autocommit call.
        if (mDatabaseType.isMSDE() == false && mDatabaseType.isSSE() == false) {
            mConnection.setAutoCommit(value);
        }

        if ( mDatabaseType.isUDB() ) {
            // Only move DB2 to Committed Read if they set the autocommit value to False.
            if ( ! value ) {
                // On UDB, leaving autocommit moves to read committed, and returning to autocommit
                // restores the level recorded at construction.
                setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }
            else {
                setTransactionIsolation(mDefaultTransactionIsolationLevel);
            }
        }
        else if (mIsAS400NativeJDBCDriverConnection) {
            // The i5 native driver runs without isolation while autocommit is on.
            if (value) {
                setTransactionIsolation(Connection.TRANSACTION_NONE);
            }
        }
    }

    /**
     * Sets the Transaction Isolation level.
     * @throws SQLException
     */
    public void setTransactionIsolation(String version)
            throws SQLException{

        // The "default" level resolves by database type, matching what the constructor set.
        // Strings that match no branch are ignored without error, and comparisons are case
        // sensitive.
        if(version.equals(DEFAULT_TRANSACTION_ISOLATION_LEVEL)) {
            if (mDatabaseType.isUDB()) {
                setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            else if (mIsAS400NativeJDBCDriverConnection) {
                setTransactionIsolation(Connection.TRANSACTION_NONE);
            }
            else {
                setTransactionIsolation(mDefaultTransactionIsolationLevel);
            }
        }
        else if (version.equals("none") ) {
            setTransactionIsolation(Connection.TRANSACTION_NONE);
        }
        else if (version.equals("read uncommitted") ) {
            setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        }
        else if (version.equals("read committed")) {
            setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        }
        else if (version.equals("repeatable read") ) {
            setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        }
        else if (version.equals("serializable") ) {
            setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        }
    }

    /**
     * Sets the Transaction Isolation level.
     * @throws SQLException
     */
    public void setTransactionIsolation(int level)
            throws SQLException{
        // The driver call is skipped when the level has not changed, since mDbIsolationLevel
        // mirrors the last level sent. UDB connections always reissue it, so their level is pushed
        // even when it matches.
        if((mDbIsolationLevel != level) || mDatabaseType.isUDB()) {
            mDbIsolationLevel = level;
            mConnection.setTransactionIsolation( level );
        }
    }



    /**
     * Performs the actual database close operation and deactivates the pooled
     * connection.
     * @throws SQLException
     */ 
    public void deActivate() throws SQLException {
        // The flag must be cleared before close(), otherwise close() would just check the
        // connection back into the pool instead of closing it.
        mIsActive = false;
        try{
            close();
            // The runtime metric is unregistered only when close() succeeded. If close() throws,
            // the exception is logged and rethrown with the registration left in place.
            if(objectName != null) {
	    		(Server.getServer()).unregisterComponent(objectName);
	    		objectName = null;
            }
        }
        catch(SQLException sqle ) {
            sE1Logger.severe((short)23,
                             "Failed to close JDBJ connection="+
                             this + ",native connection=" + mConnection,
                             null, null, sqle);
            throw sqle;
        }
    }


    /**
     * Returns a boolean value associated with the checkin status of this connection
     * False if the connection is checked out of the pool, true if it is checked in.
     * @return boolean
     */
    boolean getConnectionCheckedInStatus() {
        return mIsCheckedIn;
    }


    void purgePreparedStatements()
        throws SQLException
    {
        // Keys are copied first so that removing entries from the map does not disturb the
        // iteration over its key set.
        Iterator keys = mPreparedStatementMap.keySet().iterator();

        //gather keys for deactivated statements ..
        // remove prepared statements...
        List keysToPurge = new LinkedList();

        while(keys.hasNext()){
            keysToPurge.add((String)keys.next());
        }

        for (Iterator iter = keysToPurge.iterator(); iter.hasNext();) {
            String key = (String)iter.next();

            if (sE1Logger.isDebug()) {
                sE1Logger.debug((short)23, "Clearing "  + key + " from the PreparedStatement Map.", null, null, null);
            }

            JDBPreparedStatement stmt = (JDBPreparedStatement)(mPreparedStatementMap.remove(key));
            // Each removed statement is deactivated and subtracted from the shared count, keeping
            // the counter in step with the cache.
            stmt.deActivate();
            this.mTotalCachedStatements.decrement();
        }
    }


    /**
     *
     * Sets the checkin status of this connection.
     * False if the connection is checked out of the pool, true if it is checked in.
     * @param checkedIn
     */
    void setConnectionCheckedInStatus(boolean checkedIn) {
        // The pool uses this flag to tell checked-in connections from checked-out ones; this class
        // only stores it.
        mIsCheckedIn = checkedIn ;
    }


    public void setHoldability(int holdability)
        throws SQLException {
        // Calls that need JDBC 3.0 features such as savepoints and holdability always fail on this
        // wrapper rather than reaching the driver.
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public int getHoldability()
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public Savepoint setSavepoint()
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public Savepoint setSavepoint(String inName)
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public void rollback(Savepoint incomingSavePoint)
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public void releaseSavepoint(Savepoint incomingSavePoint)
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public Statement createStatement(int resultSetType,
                                     int resultSetConcurrency,
                                     int resultSetHoldability)
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public PreparedStatement prepareStatement(String sql,
                                              int resultSetType,
                                              int resultSetConcurrency,
                                              int resultSetHoldability)
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public CallableStatement prepareCall(String sql,
                                         int resultSetType,
                                         int resultSetConcurrency,
                                         int resultSetHoldability)
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public PreparedStatement prepareStatement(String sql,
                                              int autoGeneratedKeys)
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public PreparedStatement prepareStatement(String sql,
                                              int[] columnIndexes)
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    public PreparedStatement prepareStatement(String sql,
                                              String[] columnNames)
        throws SQLException {
        throw new SQLException("Method Not Implemented due to JDev and JDK 1.4 adoption");
    }

    /**
     * Statistics accessors
     */

    // PreparedStatement Pool specific methods. ///////////////////////
    public long getPreparedStatementsCount(){
        // This is the total from the counter shared with the pool, not the size of this
        // connection's own map.
        return mTotalCachedStatements.get();
    }

    public String getDatabaseType(){
        return mDatabaseType.toString();
    }

    /**
     *
     * @return boolean true if database allows the "TOP" keyword
     */
    public boolean getAllowTopRows(){
      return mAllowTopRows;
    }
    
    /**
     *
     * @return boolean the offset top rows flag
     */
    public boolean getOffsetTopRows(){
      return mOffsetTopRows;
    }     

    public double getHitsRatio(){
        return mCacheStatistics.getHitRatio();
    }

    public long getHits(){
        return mCacheStatistics.getHits();
    }

    public long getMisses(){
        return mCacheStatistics.getMisses();
    }
    public long getTotalAccess(){
        return mCacheStatistics.getTotalAccesses();
    }
    public long getNumberOfEntries(){
        return mCacheStatistics.getNumberOfEntries();
    }

    public String getPoolKey(){
        return mPpoolKey.length==2?mPpoolKey[1]: mPpoolKey[0];
    }
    /**
     * Uniques identifiers for the MBean object names.
     * @return Unique ID associated with this object's creation.
     */
    public String getUniqueId() {
        return uniqueId;
    }

	@Override
	public Clob createClob() {
		// These JDBC 4 methods are not forwarded to the wrapped connection. They return null or
		// false, or do nothing.
		return null;
	}

	@Override
	public Blob createBlob() {
		return null;
	}

	@Override
	public NClob createNClob() {
		return null;
	}

	@Override
	public SQLXML createSQLXML() {
		return null;
	}

	@Override
	public boolean isValid(int timeout) {
		return false;
	}

	@Override
	public void setClientInfo(String name, String value) {
		
	}

	@Override
	public void setClientInfo(Properties properties) {
		
	}

	@Override
	public String getClientInfo(String name) {
		return null;
	}

	@Override
	public Properties getClientInfo() {
		return null;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) {
		return null;
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) {
		return null;
	}

	@Override
	public Object unwrap(Class iface) {
		return null;
	}

	@Override
	public boolean isWrapperFor(Class iface) {
		return false;
	}


}
