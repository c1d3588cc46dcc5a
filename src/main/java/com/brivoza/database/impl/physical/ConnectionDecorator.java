/*
 * Wraps a JDBC Connection and passes the core calls straight to the wrapped connection, returning
 * its results unchanged. These calls cover statement and call preparation, commit and rollback,
 * auto-commit, catalog, isolation level, read-only mode, type map, warnings and close. Decorators
 * can be stacked because the wrapped connection may itself be a decorator, and the static
 * unwinding helper walks such a chain back to the innermost connection. Holdability, savepoint,
 * generated-key, schema, abort and network-timeout calls throw SQLException instead of forwarding.
 * The remaining interface methods return null or false, or do nothing, without touching the
 * wrapped connection.
 */
package com.brivoza.database.impl.physical;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;

/**
 * The constructor is package-private, so instances can only be created, and subclasses only
 * declared, inside this package.
 */
public class ConnectionDecorator implements Connection
{
    /**
     * The wrapped connection that every forwarding method calls. It is set once by the constructor
     * and never reassigned here. No null check is made, so a null argument surfaces as a
     * NullPointerException on the first forwarded call.
     */
    private Connection mDelegate;


    ConnectionDecorator( Connection connection )
    {
        mDelegate = connection;
    }


    /**
     * Returns only the next layer, which may itself be another decorator. Use unwindDelegates to
     * reach the innermost connection.
     */
    public Connection getDelegate()
    {
        return mDelegate;
    }


    /**
     * Follows getDelegate repeatedly while the current object is a decorator. Example: for A
     * wrapping B wrapping a driver connection C, the loop moves from A to B to C and stops there,
     * returning C. A non-decorator argument comes back as is, and null comes back as null because
     * instanceof is false for null. A decorator whose delegate is null also ends the loop with
     * null.
     */
    public static Connection unwindDelegates( Connection connection )
    {
        Connection result = connection;

        while (result instanceof ConnectionDecorator)
        {
            result = ((ConnectionDecorator) result).getDelegate();
        }
        return result;
    }


    public void clearWarnings()
        throws SQLException
    {
        mDelegate.clearWarnings();
    }


    /**
     * Closes the wrapped connection itself. The decorator keeps no closed flag of its own, so
     * isClosed afterwards reports the delegate's state.
     */
    public void close()
        throws SQLException
    {
        mDelegate.close();
    }


    /**
     * The returned statement is the delegate's own object; this class does not wrap statements,
     * prepared statements or callable statements.
     */
    public Statement createStatement()
        throws SQLException
    {
        return mDelegate.createStatement();
    }


    public Statement createStatement(
        final int resultSetType,
        final int resultSetConcurrency )
        throws SQLException
    {
        return mDelegate.createStatement( resultSetType, resultSetConcurrency );
    }


    /**
     * Commit and rollback act on the delegate's transaction, so the auto-commit and isolation
     * settings forwarded below decide their effect.
     */
    public void commit()
        throws SQLException
    {
        mDelegate.commit();
    }


    public boolean getAutoCommit()
        throws SQLException
    {
        return mDelegate.getAutoCommit();
    }


    public String getCatalog()
        throws SQLException
    {
        return mDelegate.getCatalog();
    }


    public DatabaseMetaData getMetaData()
        throws SQLException
    {
        return mDelegate.getMetaData();
    }


    public int getTransactionIsolation()
        throws SQLException
    {
        return mDelegate.getTransactionIsolation();
    }


    public Map getTypeMap()
        throws SQLException
    {
        return mDelegate.getTypeMap();
    }


    public SQLWarning getWarnings()
        throws SQLException
    {
        return mDelegate.getWarnings();
    }


    public boolean isClosed()
        throws SQLException
    {
        return mDelegate.isClosed();
    }


    public boolean isReadOnly()
        throws SQLException
    {
        return mDelegate.isReadOnly();
    }


    public String nativeSQL( final String sql )
        throws SQLException
    {
        return mDelegate.nativeSQL( sql );
    }


    public CallableStatement prepareCall(
        final String sql,
        final int resultSetType,
        final int resultSetConcurrency )
        throws SQLException
    {
        return mDelegate.prepareCall( sql, resultSetType, resultSetConcurrency );
    }


    public CallableStatement prepareCall( final String sql )
        throws SQLException
    {
        return mDelegate.prepareCall( sql );
    }


    public PreparedStatement prepareStatement( final String sql )
        throws SQLException
    {
        return mDelegate.prepareStatement( sql );
    }


    public PreparedStatement prepareStatement(
        final String sql,
        final int resultSetType,
        final int resultSetConcurrency )
        throws SQLException
    {
        return mDelegate.prepareStatement( sql, resultSetType, resultSetConcurrency );
    }


    public void rollback()
        throws SQLException
    {
        mDelegate.rollback();
    }


    public void setAutoCommit( final boolean autoCommit )
        throws SQLException
    {
        mDelegate.setAutoCommit( autoCommit );
    }


    public void setCatalog( final String catalog )
        throws SQLException
    {
        mDelegate.setCatalog( catalog );
    }


    public void setReadOnly( final boolean readOnly )
        throws SQLException
    {
        mDelegate.setReadOnly( readOnly );
    }


    public void setTransactionIsolation( final int level )
        throws SQLException
    {
        mDelegate.setTransactionIsolation( level );
    }


    public void setTypeMap( final Map typeMap )
        throws SQLException
    {
        mDelegate.setTypeMap( typeMap );
    }


    /**
     * From here through the generated-key prepareStatement overloads, every call throws
     * SQLException and never reaches the delegate. Callers that need statements or calls must use
     * the two- and three-argument overloads above, which do forward.
     */
    public void setHoldability( int holdability )
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public int getHoldability()
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public Savepoint setSavepoint()
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public Savepoint setSavepoint( String name )
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public void rollback( Savepoint savepoint )
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public void releaseSavepoint( Savepoint savepoint )
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public Statement createStatement(
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability )
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public PreparedStatement prepareStatement(
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability )
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public CallableStatement prepareCall(
        String sql,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability )
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public PreparedStatement prepareStatement(
        String sql,
        int autoGeneratedKeys )
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public PreparedStatement prepareStatement(
        String sql,
        int[] columnIndexes )
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    public PreparedStatement prepareStatement(
        String sql,
        String[] columnNames )
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented due to JDev and JDK 1.4 adoption" );
    }


    /**
     * From here through isWrapperFor, each method answers with a fixed value (null, false, or no
     * action) and never consults the delegate. For example, isValid is false for any timeout, even
     * while the delegate is open.
     */
    public Clob createClob()
    {
        return null;
    }


    public Blob createBlob()
    {
        return null;
    }


    public NClob createNClob()
    {
        return null;
    }


    public SQLXML createSQLXML()
    {
        return null;
    }


    public boolean isValid( int timeout )
    {
        return false;
    }


    /**
     * Client info set here is discarded, so getClientInfo below cannot read it back.
     */
    public void setClientInfo( String name, String value )
    {
    }


    public void setClientInfo( Properties properties )
    {
    }


    public String getClientInfo( String name )
    {
        return null;
    }


    public Properties getClientInfo()
    {
        return null;
    }


    public Array createArrayOf( String typeName, Object[] elements )
    {
        return null;
    }


    public Struct createStruct( String typeName, Object[] attributes )
    {
        return null;
    }


    /**
     * Always null, so unwrap cannot reach the wrapped connection. unwindDelegates or getDelegate
     * are the ways to get at it.
     */
    public Object unwrap( Class iface )
    {
        return null;
    }


    public boolean isWrapperFor( Class iface )
    {
        return false;
    }
    
    /**
     * Like the holdability and savepoint group, the schema, abort and network-timeout methods
     * throw SQLException unconditionally instead of forwarding to the delegate.
     */
    public int getNetworkTimeout()
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented for JDK 1.7" );
    }
    
    public void setSchema( String schema ) 
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented for JDK 1.7" );
    }
    
    public String getSchema()
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented for JDK 1.7" );
    }
	
    public void abort(java.util.concurrent.Executor executor)
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented for JDK 1.7" );
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds)
        throws SQLException
    {
        throw new SQLException( "Method Not Implemented for JDK 1.7" );
    }
    
}
