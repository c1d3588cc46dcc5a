/*
 * Runs each database operation (count, select, insert, update and delete, plus table and index
 * lookups) over one pooled JDBC connection, using the SQL support of the vendor chosen from the
 * data source type. Each operation first checks that the connection is open. It then gets its SQL
 * and bind values from a new SQLStatementBuilder, prepares and binds them through prepare, and
 * runs the statement. When a transaction has set an operation log, the statement is recorded
 * there. Every SQLException goes through toJDBException, which marks the connection lost on a
 * lost-connect error, so that close later drops it from the pool instead of giving it back. A
 * select hands its open statement and result set to the inner SQLResultSet, which reads rows on
 * demand and updates or deletes the current row.
 */
package com.brivoza.database.impl.sql;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.Chain;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBIndexInfo;
import com.brivoza.database.base.JDBIndexMap;
import com.brivoza.database.base.JDBLostConnectionException;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSortDirection;
import com.brivoza.database.base.JDBSortField;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.database.impl.as400.AS400SQLSupport;
import com.brivoza.database.impl.condensed.JDBCondensedAccessBase;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBOperationLog;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.config.JDBSystemProperties;
import com.brivoza.database.impl.formatter.SQLObject;
import com.brivoza.database.impl.oracle.OracleSQLSupport;
import com.brivoza.database.impl.physical.JDBConnectionPool;
import com.brivoza.database.impl.physical.JDBPooledConnection;
import com.brivoza.database.impl.physical.JDBPreparedStatement;
import com.brivoza.database.impl.physical.JDBTableExistence;
import com.brivoza.database.impl.resultset.JDBCachedScrollableResultSet;
import com.brivoza.database.impl.sqlserver.SQLServerSQLSupport;
import com.brivoza.database.impl.udb.UDBSQLSupport;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.DatabaseSignon;
import com.brivoza.system.security.SecurityToken;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The physical connection to a relational database. It turns the parameters of each operation
 * (fields, selections, joins, sorts, field maps) into SQL with parameter markers, binds the values
 * and runs the statement over a pooled JDBC connection. Values arrive already converted to their
 * physical form, as <code>SQLObject</code>, by the transform layers above.
 */
public class SQLPhysicalConnection extends JDBCondensedAccessBase implements JDBPhysicalAccess
{
    /**
     * Calendar with which timestamps and dates are bound and read, so the stored values do not
     * depend on the time zone of the JVM.
     */
    public static final Calendar UTC_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /** AS/400 SQL code of a write to a table that is not journalled under commitment control. */
    private static final int AS400_NOT_JOURNALLED = -7008;

    private static E1Logger sE1Logger = JdeLog.getE1Logger(SQLPhysicalConnection.class);

    /**
     * True only when the JVM reports a 64-bit data model through sun.arch.data.model; the flag is
     * passed to every SQLFieldMap built from a row.
     */
    private static final boolean USE_64BIT_EXECUTION = "64".equals(System.getProperty("sun.arch.data.model"));

    /**
     * Every statement of this object runs on this connection; close either gives it back to the
     * pool or removes it from the pool.
     */
    private JDBPooledConnection mConnection;
    private DatabaseDataSource mDataSource;
    /**
     * The vendor support is chosen once, in the constructor. It decides the result set options,
     * the bind options and the vendor-specific error handling used below.
     */
    private SQLDatabaseSupport mDatabaseSupport;
    /**
     * Non-null only while a transaction is active. It decides auto-commit, whether statements are
     * logged, and whether the SQL Server delete retries apply.
     */
    private JDBOperationLog mOperationLog = null;
    /**
     * Set by the first close; after that, checkOpen makes every operation fail with
     * OBJECT_IS_CLOSED.
     */
    private boolean mClosed = false;
    /**
     * Set by toJDBException on a lost-connect error, so that close removes the connection from the
     * pool instead of closing it.
     */
    private boolean mLostConnection = false;

    /**
     * An unknown database type makes getDatabaseSupport throw, so no instance exists without
     * vendor support.
     */
    public SQLPhysicalConnection(JDBCondensedAccessHandle handle,
                                 JDBPooledConnection connection,
                                 DatabaseDataSource dataSource,
                                 DatabaseSignon databaseSignon,
                                 ObjectLookupService objectLookupService)
        throws JDBException
    {
        super(handle);
        mConnection = connection;
        mDataSource = dataSource;
        mDatabaseSupport = getDatabaseSupport(dataSource.getDatabaseType());
    }

    /**
     * Returns the SQL capabilities of the vendor of a database type.
     */
    static SQLDatabaseSupport getDatabaseSupport(DatabaseType type) throws JDBException
    {
        // Oracle and E1 Oracle share one support. The first matching test wins, and a type that
        // matches none of the four ends in INVALID_DATASOURCE_TYPE.
        if (type.isOracle() || type.isE1Oracle()) {
            return OracleSQLSupport.getInstance();
        }
        else if (type.isSQLServer()) {
            return SQLServerSQLSupport.getInstance();
        }
        else if (type.isUDB()) {
            return UDBSQLSupport.getInstance();
        }
        else if (type.isAS400()) {
            return AS400SQLSupport.getInstance();
        }
        throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_TYPE, type, null);
    }

    @Override
    public DatabaseDataSource getDataSource()
    {
        return mDataSource;
    }

    @Override
    public void setDataSource(DatabaseDataSource dataSource)
    {
        mDataSource = dataSource;
    }

    @Override
    public Connection getConnection()
    {
        return mConnection;
    }

    /**
     * A log is given while a transaction is active: the connection then leaves auto-commit, and
     * each statement is recorded in the log, which makes this connection a participant of the
     * transaction. Without a log every statement commits at once.
     */
    @Override
    public void setOperationLog(JDBOperationLog operationLog) throws JDBException
    {
        checkOpen();
        mOperationLog = operationLog;
        try {
            // Under JDBC, changing the auto-commit mode during a transaction commits it, so
            // setting the log back to null also commits any pending work.
            mConnection.setAutoCommit(operationLog == null);
        }
        catch (SQLException e) {
            throw toJDBException(e, null);
        }
    }

    @Override
    public JDBTransaction getTransaction() throws JDBException
    {
        checkOpen();
        // Each call wraps the same connection in a new transaction object.
        return new SQLPhysicalTransaction(mConnection);
    }

    @Override
    public SecurityToken getToken() throws JDBException
    {
        // This connection never supplies a token; every caller gets NO_TOKEN_AVAILABLE.
        throw new JDBException(JDBErrorCode.NO_TOKEN_AVAILABLE);
    }

    /**
     * Gives the JDBC connection back to the pool; a connection found lost is dropped from it.
     */
    @Override
    public void close() throws JDBException
    {
        if (mClosed) {
            return;
        }
        // The flag is set before closing, so a failing close is not tried again and later
        // operations still fail with OBJECT_IS_CLOSED.
        mClosed = true;
        if (mLostConnection) {
            // A lost connection is removed from the pool rather than given back to it.
            JDBConnectionPool.getInstance().remove(mConnection);
            return;
        }
        try {
            mConnection.close();
        }
        catch (SQLException e) {
            throw toJDBException(e, null);
        }
    }

    @Override
    public long count(JDBSelectParameters parameters) throws JDBException
    {
        checkOpen();
        SQLStatementBuilder builder = newBuilder();
        String sql = builder.count(parameters);
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = prepare(sql, builder.getBindValues(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // The single count row must not be cut off by a row limit left on a reused statement.
            statement.setMaxRows(0);
            resultSet = statement.executeQuery();
            // The count query returns one row, with the number in its first column.
            resultSet.next();
            return resultSet.getLong(1);
        }
        catch (SQLException e) {
            throw toJDBException(e, sql);
        }
        finally {
            // Both are closed whether the count succeeded or failed.
            closeQuietly(resultSet, statement);
        }
    }

    @Override
    public JDBResultSet select(JDBSelectParameters parameters) throws JDBException
    {
        checkOpen();
        boolean scrollable = getHandle().getConnectionProperty(JDBPropertyName.RESULT_SET_SCROLLABLE).getBoolean();
        boolean updatable = getHandle().getConnectionProperty(JDBPropertyName.RESULT_SET_UPDATABLE).getBoolean();
        // A database without updatable JDBC result sets updates through its cursor name instead.
        boolean positioned = updatable && !mDatabaseSupport.isUpdateableResultSetSupported();
        // Positioned updates need a FOR UPDATE clause in the SQL. A vendor that has no updatable
        // result sets and does not need that clause cannot serve an updatable select, so the
        // request is refused here.
        if (positioned && !mDatabaseSupport.isSQLForUpdateClauseNeeded()) {
            throw new JDBException(JDBErrorCode.RESULT_SET_NOT_UPDATABLE);
        }
        // Native scrolling is used only when it is asked for, the vendor supports it, and the
        // select is not positioned; any other scrollable request is met by caching further down.
        boolean nativeScroll = scrollable && mDatabaseSupport.isScrollableResultSetSupported() && !positioned;

        int topRows = parameters.getNumTopRows();
        int topRowsSyntax = SQLStatementBuilder.TOP_ROWS_NONE;
        // Example with 10 top rows: if top-row syntax is allowed, the limit goes into the SQL in
        // OFFSET or FETCH FIRST form, as the connection prefers, and the row limit below becomes
        // 0. If it is not allowed, the SQL has no limit and setMaxRows(10) is used instead.
        if (topRows > 0 && mConnection.getAllowTopRows()) {
            topRowsSyntax = mConnection.getOffsetTopRows() ? SQLStatementBuilder.TOP_ROWS_OFFSET
                                                         : SQLStatementBuilder.TOP_ROWS_FETCH_FIRST;
        }

        SQLStatementBuilder builder = newBuilder();
        String sql = builder.select(parameters, updatable, topRowsSyntax);
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            // A positioned select stays read-only for JDBC, because its updates run as separate
            // statements on the cursor name.
            statement = prepare(sql, builder.getBindValues(),
                                nativeScroll ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY,
                                updatable && !positioned ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
            // A statement may come from the cache, so its row limit is always set.
            statement.setMaxRows(topRows > 0 && topRowsSyntax == SQLStatementBuilder.TOP_ROWS_NONE ? topRows : 0);
            resultSet = statement.executeQuery();
            // The statement is logged only after the query has run, so a failing statement is not
            // recorded.
            logOperation(sql, builder.getBindValues());
            // The statement and the result set now belong to the result, and its close closes
            // both.
            JDBResultSet result = new SQLResultSet(statement, resultSet, nativeScroll, updatable, positioned,
                                                   parameters.getDatabaseObject());
            // Example: a scrollable request on a vendor without scrollable result sets gives a
            // forward-only cursor wrapped in JDBCCachedScrollableResultSet.
            if (scrollable && !nativeScroll) {
                result = new JDBCachedScrollableResultSet(result);
            }
            return result;
        }
        catch (SQLException e) {
            // On failure nothing is handed out, so both are closed here. This also happens for a
            // JDBException raised while the result is being built.
            closeQuietly(resultSet, statement);
            throw toJDBException(e, sql);
        }
        catch (JDBException e) {
            closeQuietly(resultSet, statement);
            throw e;
        }
    }

    @Override
    public long insert(JDBInsertParameters parameters) throws JDBException
    {
        checkOpen();
        // An insert from a subquery is a single statement, however many rows it copies.
        if (parameters.getSubquery() != null) {
            SQLStatementBuilder builder = newBuilder();
            return executeUpdate(builder.insertFromSubquery(parameters), builder.getBindValues(), false);
        }
        JDBFieldMap[] rows = parameters.getFieldAssignment();
        long count = 0;
        // Every other insert runs one statement per row, each with its own builder and bind
        // values, and the row counts are added up. For example, three rows of one insert each give
        // 3, and an empty array gives 0 without running any statement.
        for (int i = 0; i < rows.length; i++) {
            SQLStatementBuilder builder = newBuilder();
            count += executeUpdate(builder.insert(parameters, rows[i]), builder.getBindValues(), false);
        }
        return count;
    }

    @Override
    public long update(JDBUpdateParameters parameters) throws JDBException
    {
        checkOpen();
        SQLStatementBuilder builder = newBuilder();
        return executeUpdate(builder.update(parameters), builder.getBindValues(), false);
    }

    @Override
    public long delete(JDBDeleteParameters parameters) throws JDBException
    {
        checkOpen();
        SQLStatementBuilder builder = newBuilder();
        // Only deletes pass true, which turns on the SQL Server timeout and retries in
        // executeUpdate.
        return executeUpdate(builder.delete(parameters), builder.getBindValues(), true);
    }

    @Override
    public boolean doesTableExist(JDBDatabaseObject databaseObject) throws JDBException
    {
        checkOpen();
        return JDBTableExistence.isTableExist(mDataSource, mConnection, databaseObject.getName());
    }

    @Override
    public JDBIndexMap getIndexInfo(JDBDatabaseObject databaseObject) throws JDBException
    {
        return getIndexInfo(databaseObject, false);
    }

    /**
     * Reads the indexes of the table from the JDBC metadata; each index lists its columns in
     * order with their sort direction.
     */
    @Override
    public JDBIndexMap getIndexInfo(JDBDatabaseObject databaseObject, boolean logCompileError)
        throws JDBException
    {
        checkOpen();
        JDBIndexMap indexMap = new JDBIndexMap();
        ResultSet resultSet = null;
        try {
            DatabaseMetaData metaData = mConnection.getMetaData();
            // Asks for a null catalog, for all indexes rather than only unique ones, and for
            // approximate statistics. The schema and table name are adjusted for the data source.
            resultSet = metaData.getIndexInfo(null, JDBTableExistence.getSchema(mDataSource),
                                              JDBTableExistence.getTableName(mDataSource, databaseObject.getName()),
                                              false, true);
            while (resultSet.next()) {
                String indexName = resultSet.getString("INDEX_NAME");
                String column = resultSet.getString("COLUMN_NAME");
                if (indexName == null || column == null) {
                    // table statistics, not an index column
                    continue;
                }
                short position = resultSet.getShort("ORDINAL_POSITION");
                // An ASC_OR_DESC value of D gives descending; A, null or any other value gives
                // ascending.
                JDBSortField sortField = new JDBSortField(column,
                    "D".equals(resultSet.getString("ASC_OR_DESC")) ? JDBSortDirection.DESCENDING
                                                                  : JDBSortDirection.ASCENDING);
                // Rows are grouped by index name. The first row of an index creates it, with its
                // uniqueness, type and first column; later rows add their columns at their ordinal
                // position.
                JDBIndexInfo indexInfo = indexMap.getIndexInfo(indexName);
                if (indexInfo == null) {
                    indexMap.add(new JDBIndexInfo(indexName, !resultSet.getBoolean("NON_UNIQUE"),
                                                  resultSet.getShort("TYPE"), position, sortField));
                }
                else {
                    indexInfo.addColumnInfo(position, sortField);
                }
            }
        }
        catch (SQLException e) {
            throw toJDBException(e, null);
        }
        finally {
            // Only a result set is open here; the metadata call created no statement of this
            // class.
            closeQuietly(resultSet, null);
        }
        return indexMap;
    }

    @Override
    public void trace(Chain chain)
    {
        chain.add(this);
    }

    private SQLStatementBuilder newBuilder() throws JDBException
    {
        // Each statement gets a new builder, whose bind values are read after the SQL is built.
        // NO_WHERE_PAREN is read from the handle every time.
        return new SQLStatementBuilder(mDataSource, mDatabaseSupport,
            getHandle().getConnectionProperty(JDBPropertyName.NO_WHERE_PAREN).getBoolean());
    }

    private void checkOpen() throws JDBException
    {
        if (mClosed) {
            throw new JDBException(JDBErrorCode.OBJECT_IS_CLOSED);
        }
    }

    /**
     * Prepares the statement and binds its values: fixed CHAR binding and CLOB strings as the
     * vendor needs, national character binding on a Unicode Oracle data source.
     */
    private PreparedStatement prepare(String sql, List bindValues, int type, int concurrency)
        throws SQLException
    {
        // Type and concurrency are fixed when the statement is prepared. The statement is bound
        // before it is returned, so callers only have to execute it.
        PreparedStatement statement = mConnection.prepareStatement(sql, type, concurrency);
        boolean isOracle = mDataSource.getDatabaseType().isOracle() || mDataSource.getDatabaseType().isE1Oracle();
        // National character binding is asked for only on Oracle and E1 Oracle data sources that
        // are marked Unicode.
        SQLBind.bindObject(new StringBuffer(sql), bindValues, statement,
                           mDatabaseSupport.isCandidateForFixedCharBinding(),
                           mDatabaseSupport.isCandidateForClobStringBinding(),
                           isOracle && mDataSource.isUnicode(),
                           mDataSource);
        return statement;
    }

    /**
     * Runs an INSERT, UPDATE or DELETE and returns the number of rows it changed.
     * <p>
     * A delete outside a transaction on SQL Server runs with the MS SQL query timeout and is
     * attempted up to MS SQL query attempts times. A database that reports an update or delete of
     * no row as an error gives 0 rows; an AS/400 table that is not journalled is journalled and
     * the write reported with SQLJournalException, so that it is tried again.
     */
    private long executeUpdate(String sql, List bindValues, boolean isDelete) throws JDBException
    {
        int attempts = 1;
        int timeout = 0;
        // Timeout and retries apply only to a delete on SQL Server outside a transaction; every
        // other statement runs once, with no timeout set here.
        if (isDelete && mOperationLog == null && mDataSource.getDatabaseType().isSQLServer()) {
            JDBSystemProperties properties = JDBSystemProperties.getInstance();
            timeout = properties.getInt(JDBPropertyName.MS_SQL_QUERY_TIMEOUT);
            attempts = properties.getInt(JDBPropertyName.MS_SQL_QUERY_ATTEMPTS);
        }
        // Example with 3 attempts: a failure on the first or second attempt is logged at debug
        // level and repeated with a newly prepared statement, and a failure on the third attempt
        // is thrown. With attempts of 1 or less, the first failure is thrown.
        for (int attempt = 1; ; attempt++) {
            PreparedStatement statement = null;
            try {
                statement = prepare(sql, bindValues, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                // The timeout overload exists only on JDBPreparedStatement, so this relies on the
                // pooled connection handing out statements of that type.
                int count = timeout > 0 ? ((JDBPreparedStatement) statement).executeUpdate(timeout)
                                        : statement.executeUpdate();
                logOperation(sql, bindValues);
                return count;
            }
            catch (SQLException e) {
                // SQLSTATE 02000 is the SQL standard no-data state. For vendors that raise it on
                // an update or delete that matched no row, the result here is a count of 0.
                if (mDatabaseSupport.isNoRecordUpdatedOrDeletedErrorObtained() && "02000".equals(e.getSQLState())) {
                    return 0;
                }
                if (mDatabaseSupport.isCandidateForJournalling() && e.getErrorCode() == AS400_NOT_JOURNALLED) {
                    // The journal exception is thrown at once, without another attempt in this
                    // loop.
                    throw startJournal(e);
                }
                // A lost connection is never retried on the same connection. It falls through to
                // toJDBException, which marks the connection as lost.
                if (attempt < attempts && !SQLLostConnectMessage.isLostConnectException(e)) {
                    if (sE1Logger.isDebug()) {
                        sE1Logger.debug(LogUtils.SYS_JDBJ, "Attempt " + attempt + " of " + sql + " failed and is repeated: "
                                        + e.getMessage(), null, null, null);
                    }
                    continue;
                }
                throw toJDBException(e, sql);
            }
            finally {
                // The statement is closed after every attempt: before a retry, after a successful
                // return, and before an exception leaves the method.
                closeQuietly(null, statement);
            }
        }
    }

    /**
     * Starts journalling of the AS/400 library's tables into its QSQJRN journal, so that the
     * write that failed can be tried again under commitment control.
     */
    private JDBException startJournal(SQLException cause)
    {
        String library = JDBTableExistence.getSchema(mDataSource);
        PreparedStatement statement = null;
        try {
            statement = mConnection.prepareStatement("CALL QSYS2.QCMDEXC(?)");
            statement.setString(1, "STRJRNLIB LIB(" + library + ") JRN(" + library + "/QSQJRN)");
            statement.execute();
        }
        catch (SQLException e) {
            // If starting the journal fails, that failure is returned instead of the journal
            // exception.
            return toJDBException(e, null);
        }
        finally {
            closeQuietly(null, statement);
        }
        StringWriter trace = new StringWriter();
        cause.printStackTrace(new PrintWriter(trace));
        // The journal exception carries the message and the stack trace of the original error.
        return new SQLJournalException(cause.getMessage(), trace.toString());
    }

    /**
     * Records a statement in the transaction log, when there is one.
     */
    private void logOperation(String sql, List bindValues)
    {
        if (mOperationLog != null) {
            // The bind values are appended through the list's toString, so the log shows the SQL
            // and its values together.
            mOperationLog.log(mDataSource, sql + " " + bindValues);
        }
    }

    /**
     * Maps a SQLException: a lost connection becomes a JDBLostConnectionException, which the
     * retry layer recovers from; anything else is reported as SQL_EXCEPTION_OCCURRED.
     */
    private JDBException toJDBException(SQLException e, String sql)
    {
        if (SQLLostConnectMessage.isLostConnectException(e)) {
            // Remembered for close, so that the broken connection is removed from the pool.
            mLostConnection = true;
            return new JDBLostConnectionException(e);
        }
        // Duplicate and foreign keys are expected outcomes of a write and are not logged as severe.
        if (!mDatabaseSupport.isDuplicateKeyVendorCode(e.getErrorCode())
            && !mDatabaseSupport.isForeignKeyVendorCode(e.getErrorCode())) {
            StringBuffer buffer = new StringBuffer(286);
            buffer.append("SQL statement failed on data source ").append(mDataSource);
            if (sql != null) {
                buffer.append(": ").append(sql);
            }
            sE1Logger.severe(LogUtils.SYS_JDBJ, buffer.toString(), null, null, e);
        }
        // Every error that is not a lost connection, whether logged or not, becomes
        // SQL_EXCEPTION_OCCURRED with the SQLException as its cause.
        return new JDBException(JDBErrorCode.SQL_EXCEPTION_OCCURRED, e, e.getMessage());
    }

    /**
     * Closes the result set before its statement. A close failure is only logged at debug level,
     * so cleanup does not replace the exception the caller is already handling.
     */
    private static void closeQuietly(ResultSet resultSet, PreparedStatement statement)
    {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
        catch (SQLException e) {
            sE1Logger.debug(LogUtils.SYS_JDBJ, "Closing a statement failed: " + e.getMessage(), null, null, e);
        }
    }

    /**
     * The rows of a select. Each row is read into a <code>SQLFieldMap</code>. Rows are updated
     * and deleted through the JDBC result set, or with a positioned UPDATE or DELETE on the
     * cursor where the database has no updatable result sets.
     */
    private class SQLResultSet implements JDBResultSet
    {
        private PreparedStatement mStatement;
        private ResultSet mResultSet;
        private SQLFieldMetaData mFieldMetaData;
        /**
         * Holds the java.sql.Types code of each column, indexed from 0, while JDBC counts columns
         * from 1.
         */
        private int[] mFieldTypes;
        private boolean mScrollable;
        private boolean mUpdatable;
        private boolean mPositioned;
        private JDBDatabaseObject mTable;
        /**
         * The result set's own closed flag, separate from the connection's flag.
         */
        private boolean mClosed = false;
        /** A row read ahead by hasMoreRows, handed out by the next fetch. */
        private JDBFieldMap mNextRow = null;
        /**
         * Set once next() has returned false, so no later fetch calls next() again.
         */
        private boolean mAtEnd = false;

        SQLResultSet(PreparedStatement statement, ResultSet resultSet, boolean scrollable,
                     boolean updatable, boolean positioned, JDBDatabaseObject table)
            throws JDBException, SQLException
        {
            mStatement = statement;
            mResultSet = resultSet;
            mScrollable = scrollable;
            mUpdatable = updatable;
            mPositioned = positioned;
            mTable = table;
            ResultSetMetaData metaData = resultSet.getMetaData();
            // Column metadata and types are read once, before any row, and shared by every
            // SQLFieldMap built from this result.
            mFieldMetaData = new SQLFieldMetaData(metaData);
            mFieldTypes = new int[metaData.getColumnCount()];
            for (int i = 0; i < mFieldTypes.length; i++) {
                mFieldTypes[i] = metaData.getColumnType(i + 1);
            }
        }

        public void close() throws JDBException
        {
            if (!mClosed) {
                mClosed = true;
                try {
                    // The result set is closed before the statement that produced it.
                    mResultSet.close();
                    mStatement.close();
                }
                catch (SQLException e) {
                    throw toJDBException(e, null);
                }
            }
        }

        public boolean isClosed()
        {
            return mClosed;
        }

        public boolean isScrollable()
        {
            return mScrollable;
        }

        public boolean isUpdatable()
        {
            return mUpdatable;
        }

        public JDBFieldMetaData getFieldMetaData()
        {
            return mFieldMetaData;
        }

        public boolean hasMoreRows() throws JDBException
        {
            if (mScrollable) {
                // Only forward-only results allow reading ahead; on a scrollable result this call
                // fails.
                throw new JDBException(JDBErrorCode.HAS_MORE_ROWS_INVALID_FOR_RESULT_SET);
            }
            checkResultSetOpen();
            // The row read ahead is kept, so repeated calls read at most one row from the cursor.
            if (mNextRow == null && !mAtEnd) {
                mNextRow = readNext();
            }
            return mNextRow != null;
        }

        public JDBFieldMap fetchNext() throws JDBException
        {
            checkResultSetOpen();
            // A row buffered by hasMoreRows is returned first; after that, reading continues from
            // the cursor.
            if (mNextRow != null) {
                JDBFieldMap row = mNextRow;
                mNextRow = null;
                return row;
            }
            return mAtEnd ? null : readNext();
        }

        /**
         * Fetches up to the given number of rows; -1 fetches all remaining rows. A shorter array
         * means the end of the rows was reached.
         */
        public JDBFieldMap[] fetchNext(int rowCount) throws JDBException
        {
            if (rowCount < -1) {
                throw new JDBException(JDBErrorCode.FETCH_SIZE_NOT_VALID, new Integer(rowCount));
            }
            List rows = new ArrayList();
            // Example: asking for 5 rows with 3 left returns 3, and the next call returns an empty
            // array. Asking for 0 returns an empty array without reading.
            while (rowCount == -1 || rows.size() < rowCount) {
                JDBFieldMap row = fetchNext();
                if (row == null) {
                    break;
                }
                rows.add(row);
            }
            return (JDBFieldMap[]) rows.toArray(new JDBFieldMap[rows.size()]);
        }

        /**
         * Fetches the row with the given zero-based number; a negative number counts from the
         * end, -1 being the last row. Returns null when there is no such row.
         */
        public JDBFieldMap fetchAbsolute(int rowNumber) throws JDBException
        {
            checkScrollable();
            try {
                // Absolute positioning drops any row read ahead and clears the end flag, so
                // fetchNext continues after the new position.
                mNextRow = null;
                mAtEnd = false;
                // Zero-based numbers become JDBC's one-based rows, so 0 reads row 1. Negative
                // numbers are passed unchanged, because JDBC already counts them from the end.
                if (!mResultSet.absolute(rowNumber >= 0 ? rowNumber + 1 : rowNumber)) {
                    return null;
                }
                return new SQLFieldMap(mResultSet, mFieldTypes, mFieldMetaData, true, USE_64BIT_EXECUTION, isOracle());
            }
            catch (SQLException e) {
                throw toJDBException(e, null);
            }
        }

        public JDBFieldMap[] fetchAbsolute(int rowNumber, int rowCount) throws JDBException
        {
            JDBFieldMap first = fetchAbsolute(rowNumber);
            if (first == null) {
                return new JDBFieldMap[0];
            }
            if (rowCount == 1) {
                return new JDBFieldMap[] { first };
            }
            // The first row is already read, and the rest come from fetchNext. For example, a
            // count of 3 asks for 2 more rows, and -1 asks for all remaining rows.
            JDBFieldMap[] rest = fetchNext(rowCount == -1 ? -1 : rowCount - 1);
            JDBFieldMap[] rows = new JDBFieldMap[rest.length + 1];
            rows[0] = first;
            System.arraycopy(rest, 0, rows, 1, rest.length);
            return rows;
        }

        public void updateCurrent(JDBFieldMap fieldMap) throws JDBException
        {
            checkUpdatable();
            // Without updatable result sets, the update runs as a separate statement on the cursor
            // name. It goes through the connection's executeUpdate, so it gets the same logging
            // and error handling.
            if (mPositioned) {
                SQLStatementBuilder builder = newBuilder();
                executeUpdate(builder.updateCurrent(mTable, fieldMap, cursorName()), builder.getBindValues(), false);
                return;
            }
            try {
                JDBFieldMetaData metaData = fieldMap.getFieldMetaData();
                for (int i = 0; i < metaData.getFieldCount(); i++) {
                    // Values are written by column name, and a null value goes through updateNull.
                    // Nothing reaches the database until updateRow.
                    SQLObject value = SQLStatementBuilder.toSQLObject(fieldMap.getValue(i));
                    String column = metaData.getField(i).getField();
                    if (value.getValue() == null) {
                        mResultSet.updateNull(column);
                    }
                    else {
                        mResultSet.updateObject(column, value.getValue());
                    }
                }
                mResultSet.updateRow();
                logOperation("UPDATE CURRENT " + mTable, null);
            }
            catch (SQLException e) {
                throw toJDBException(e, null);
            }
        }

        public void deleteCurrent() throws JDBException
        {
            checkUpdatable();
            if (mPositioned) {
                // A positioned delete has no bind values, so an empty list is passed.
                executeUpdate(newBuilder().deleteCurrent(mTable, cursorName()), new ArrayList(), false);
                return;
            }
            try {
                mResultSet.deleteRow();
                logOperation("DELETE CURRENT " + mTable, null);
            }
            catch (SQLException e) {
                throw toJDBException(e, null);
            }
        }

        public void trace(Chain chain)
        {
            chain.add(this);
        }

        private JDBFieldMap readNext() throws JDBException
        {
            try {
                // Each row is turned into an SQLFieldMap read from the cursor's current row.
                if (mResultSet.next()) {
                    return new SQLFieldMap(mResultSet, mFieldTypes, mFieldMetaData, true, USE_64BIT_EXECUTION, isOracle());
                }
                mAtEnd = true;
                return null;
            }
            catch (SQLException e) {
                throw toJDBException(e, null);
            }
        }

        private String cursorName() throws JDBException
        {
            try {
                return mResultSet.getCursorName();
            }
            catch (SQLException e) {
                throw toJDBException(e, null);
            }
        }

        private boolean isOracle()
        {
            return mDataSource.getDatabaseType().isOracle() || mDataSource.getDatabaseType().isE1Oracle();
        }

        private void checkResultSetOpen() throws JDBException
        {
            if (mClosed) {
                throw new JDBException(JDBErrorCode.OBJECT_IS_CLOSED);
            }
        }

        private void checkScrollable() throws JDBException
        {
            checkResultSetOpen();
            if (!mScrollable) {
                throw new JDBException(JDBErrorCode.RESULT_SET_NOT_SCROLLABLE);
            }
        }

        private void checkUpdatable() throws JDBException
        {
            checkResultSetOpen();
            if (!mUpdatable) {
                throw new JDBException(JDBErrorCode.RESULT_SET_NOT_UPDATABLE);
            }
        }
    }
}
