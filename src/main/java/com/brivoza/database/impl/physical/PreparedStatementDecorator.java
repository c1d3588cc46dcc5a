/*
 * Forwards every PreparedStatement call, with its arguments and result unchanged, to one delegate
 * statement given at construction, so a subclass can change single calls and inherit the rest.
 * Decorators can be stacked: each holds the next statement in the chain, and unwindDelegates walks
 * that chain down to the innermost statement. No method here keeps state of its own. Closing,
 * batching, parameter values, warnings and results all live in the delegate, so a decorator and
 * the statement it wraps see the same state.
 */
package com.brivoza.database.impl.physical;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Wraps another PreparedStatement and forwards every call unchanged. Subclasses override single
 * methods and keep the rest forwarded, in the same way as <code>ConnectionDecorator</code> does
 * for connections.
 */
public class PreparedStatementDecorator implements PreparedStatement
{
    /**
     * Set only by the constructor, so one decorator always forwards to the same statement.
     */
    private PreparedStatement mDelegate;


    /**
     * Package-private, so only code in this package builds decorators. The statement is stored as
     * given; with null, every forwarded call would throw NullPointerException.
     */
    PreparedStatementDecorator( PreparedStatement statement )
    {
        mDelegate = statement;
    }


    /**
     * Returns only the next statement in the chain, which may itself be a decorator.
     */
    public PreparedStatement getDelegate()
    {
        return mDelegate;
    }


    /**
     * Follows the chain of decorators down to the first statement that is not a
     * PreparedStatementDecorator, for example the driver's own statement, so vendor methods can
     * be called on it. Null is returned as null.
     */
    public static PreparedStatement unwindDelegates( PreparedStatement statement )
    {
        // The loop stops at the first object that is not a decorator. Example: decorator A wraps
        // decorator B, which wraps a driver statement D; after two steps D is returned, and
        // passing D itself returns D at once. A decorator whose delegate is null also ends the
        // loop, because instanceof is false for null.
        PreparedStatement result = statement;

        while (result instanceof PreparedStatementDecorator)
        {
            result = ((PreparedStatementDecorator) result).getDelegate();
        }
        return result;
    }


    /**
     * Adds the delegate's current parameter values as one batch entry; executeBatch later runs
     * every collected entry.
     */
    public void addBatch()
        throws SQLException
    {
        mDelegate.addBatch();
    }


    /**
     * The SQL-text overloads of addBatch, execute, executeQuery and executeUpdate are passed on
     * too. Under the JDBC contract a PreparedStatement rejects them with SQLException, and the
     * decorator leaves that decision to the delegate.
     */
    public void addBatch( final String arg1 )
        throws SQLException
    {
        mDelegate.addBatch( arg1 );
    }


    /**
     * Cancel is meant to be called while another thread runs an execute; the decorator holds no
     * lock, so the call reaches the delegate directly.
     */
    public void cancel()
        throws SQLException
    {
        mDelegate.cancel();
    }


    public void clearBatch()
        throws SQLException
    {
        mDelegate.clearBatch();
    }


    /**
     * Parameter values set through any decorator in the chain are held by the delegate, so
     * clearing them here clears all of them.
     */
    public void clearParameters()
        throws SQLException
    {
        mDelegate.clearParameters();
    }


    public void clearWarnings()
        throws SQLException
    {
        mDelegate.clearWarnings();
    }


    /**
     * Closes the delegate; the decorator keeps no closed flag of its own, so isClosed answers for
     * the delegate.
     */
    public void close()
        throws SQLException
    {
        mDelegate.close();
    }


    /**
     * The request to close the statement once its result sets are closed is kept by the delegate,
     * and isCloseOnCompletion reads it back from there.
     */
    public void closeOnCompletion()
        throws SQLException
    {
        mDelegate.closeOnCompletion();
    }


    /**
     * The result is the delegate's: true when the first result is a result set, read with
     * getResultSet, and false for an update count, read with getUpdateCount.
     */
    public boolean execute()
        throws SQLException
    {
        return mDelegate.execute();
    }


    public boolean execute( final String arg1, final int[] arg2 )
        throws SQLException
    {
        return mDelegate.execute( arg1, arg2 );
    }


    public boolean execute( final String arg1, final String[] arg2 )
        throws SQLException
    {
        return mDelegate.execute( arg1, arg2 );
    }


    public boolean execute( final String arg1, final int arg2 )
        throws SQLException
    {
        return mDelegate.execute( arg1, arg2 );
    }


    public boolean execute( final String arg1 )
        throws SQLException
    {
        return mDelegate.execute( arg1 );
    }


    /**
     * The delegate returns one update count per batch entry, in the order the entries were added.
     */
    public int[] executeBatch()
        throws SQLException
    {
        return mDelegate.executeBatch();
    }


    /**
     * The result set is returned exactly as the delegate produced it; no decorator is put around
     * it.
     */
    public ResultSet executeQuery()
        throws SQLException
    {
        return mDelegate.executeQuery();
    }


    public ResultSet executeQuery( final String arg1 )
        throws SQLException
    {
        return mDelegate.executeQuery( arg1 );
    }


    /**
     * The decorator adds nothing around execution, so any timing, logging or retry must come from
     * a subclass that overrides this method.
     */
    public int executeUpdate()
        throws SQLException
    {
        return mDelegate.executeUpdate();
    }


    public int executeUpdate( final String arg1, final int[] arg2 )
        throws SQLException
    {
        return mDelegate.executeUpdate( arg1, arg2 );
    }


    public int executeUpdate( final String arg1, final String[] arg2 )
        throws SQLException
    {
        return mDelegate.executeUpdate( arg1, arg2 );
    }


    public int executeUpdate( final String arg1, final int arg2 )
        throws SQLException
    {
        return mDelegate.executeUpdate( arg1, arg2 );
    }


    public int executeUpdate( final String arg1 )
        throws SQLException
    {
        return mDelegate.executeUpdate( arg1 );
    }


    /**
     * Returns the delegate's connection, which is not necessarily the wrapper through which this
     * decorator was created.
     */
    public Connection getConnection()
        throws SQLException
    {
        return mDelegate.getConnection();
    }


    public int getFetchDirection()
        throws SQLException
    {
        return mDelegate.getFetchDirection();
    }


    public int getFetchSize()
        throws SQLException
    {
        return mDelegate.getFetchSize();
    }


    /**
     * Generated keys exist only when the delegate was prepared or executed with key generation
     * requested.
     */
    public ResultSet getGeneratedKeys()
        throws SQLException
    {
        return mDelegate.getGeneratedKeys();
    }


    public int getMaxFieldSize()
        throws SQLException
    {
        return mDelegate.getMaxFieldSize();
    }


    public int getMaxRows()
        throws SQLException
    {
        return mDelegate.getMaxRows();
    }


    public ResultSetMetaData getMetaData()
        throws SQLException
    {
        return mDelegate.getMetaData();
    }


    public boolean getMoreResults()
        throws SQLException
    {
        return mDelegate.getMoreResults();
    }


    /**
     * The int tells the delegate what to do with the current result set before moving on, for
     * example close it or keep it open.
     */
    public boolean getMoreResults( final int arg1 )
        throws SQLException
    {
        return mDelegate.getMoreResults( arg1 );
    }


    /**
     * The decorator never changes the SQL, so this metadata describes the same markers that
     * callers fill through the setters.
     */
    public ParameterMetaData getParameterMetaData()
        throws SQLException
    {
        return mDelegate.getParameterMetaData();
    }


    public int getQueryTimeout()
        throws SQLException
    {
        return mDelegate.getQueryTimeout();
    }


    public ResultSet getResultSet()
        throws SQLException
    {
        return mDelegate.getResultSet();
    }


    public int getResultSetConcurrency()
        throws SQLException
    {
        return mDelegate.getResultSetConcurrency();
    }


    public int getResultSetHoldability()
        throws SQLException
    {
        return mDelegate.getResultSetHoldability();
    }


    public int getResultSetType()
        throws SQLException
    {
        return mDelegate.getResultSetType();
    }


    public int getUpdateCount()
        throws SQLException
    {
        return mDelegate.getUpdateCount();
    }


    /**
     * Warnings come from the delegate's chain, which is the same chain that clearWarnings clears.
     */
    public SQLWarning getWarnings()
        throws SQLException
    {
        return mDelegate.getWarnings();
    }


    public boolean isCloseOnCompletion()
        throws SQLException
    {
        return mDelegate.isCloseOnCompletion();
    }


    public boolean isClosed()
        throws SQLException
    {
        return mDelegate.isClosed();
    }


    public boolean isPoolable()
        throws SQLException
    {
        return mDelegate.isPoolable();
    }


    /**
     * Both wrapper calls are answered by the delegate, not by this class. To reach the innermost
     * statement of a chain, use unwindDelegates, which walks the decorators instead.
     */
    public boolean isWrapperFor( final Class arg1 )
        throws SQLException
    {
        return mDelegate.isWrapperFor( arg1 );
    }


    /**
     * Every parameter setter forwards the 1-based marker index and the value unchanged; the
     * delegate checks the index, not this class.
     */
    public void setArray( final int arg1, final Array arg2 )
        throws SQLException
    {
        mDelegate.setArray( arg1, arg2 );
    }


    /**
     * The three stream overloads differ only in the length argument: an int, a long, or none, in
     * which case the delegate reads the stream to its end.
     */
    public void setAsciiStream( final int arg1, final InputStream arg2, final int arg3 )
        throws SQLException
    {
        mDelegate.setAsciiStream( arg1, arg2, arg3 );
    }


    public void setAsciiStream( final int arg1, final InputStream arg2, final long arg3 )
        throws SQLException
    {
        mDelegate.setAsciiStream( arg1, arg2, arg3 );
    }


    public void setAsciiStream( final int arg1, final InputStream arg2 )
        throws SQLException
    {
        mDelegate.setAsciiStream( arg1, arg2 );
    }


    public void setBigDecimal( final int arg1, final BigDecimal arg2 )
        throws SQLException
    {
        mDelegate.setBigDecimal( arg1, arg2 );
    }


    public void setBinaryStream( final int arg1, final InputStream arg2, final int arg3 )
        throws SQLException
    {
        mDelegate.setBinaryStream( arg1, arg2, arg3 );
    }


    public void setBinaryStream( final int arg1, final InputStream arg2, final long arg3 )
        throws SQLException
    {
        mDelegate.setBinaryStream( arg1, arg2, arg3 );
    }


    public void setBinaryStream( final int arg1, final InputStream arg2 )
        throws SQLException
    {
        mDelegate.setBinaryStream( arg1, arg2 );
    }


    /**
     * A Blob can be given as a stream, with or without a length, or as a Blob object; each form
     * goes to the delegate method that matches it.
     */
    public void setBlob( final int arg1, final InputStream arg2, final long arg3 )
        throws SQLException
    {
        mDelegate.setBlob( arg1, arg2, arg3 );
    }


    public void setBlob( final int arg1, final InputStream arg2 )
        throws SQLException
    {
        mDelegate.setBlob( arg1, arg2 );
    }


    public void setBlob( final int arg1, final Blob arg2 )
        throws SQLException
    {
        mDelegate.setBlob( arg1, arg2 );
    }


    public void setBoolean( final int arg1, final boolean arg2 )
        throws SQLException
    {
        mDelegate.setBoolean( arg1, arg2 );
    }


    public void setByte( final int arg1, final byte arg2 )
        throws SQLException
    {
        mDelegate.setByte( arg1, arg2 );
    }


    public void setBytes( final int arg1, final byte[] arg2 )
        throws SQLException
    {
        mDelegate.setBytes( arg1, arg2 );
    }


    /**
     * Character streams follow the same int, long or no-length pattern as the byte streams.
     */
    public void setCharacterStream( final int arg1, final Reader arg2, final int arg3 )
        throws SQLException
    {
        mDelegate.setCharacterStream( arg1, arg2, arg3 );
    }


    public void setCharacterStream( final int arg1, final Reader arg2, final long arg3 )
        throws SQLException
    {
        mDelegate.setCharacterStream( arg1, arg2, arg3 );
    }


    public void setCharacterStream( final int arg1, final Reader arg2 )
        throws SQLException
    {
        mDelegate.setCharacterStream( arg1, arg2 );
    }


    public void setClob( final int arg1, final Reader arg2, final long arg3 )
        throws SQLException
    {
        mDelegate.setClob( arg1, arg2, arg3 );
    }


    public void setClob( final int arg1, final Reader arg2 )
        throws SQLException
    {
        mDelegate.setClob( arg1, arg2 );
    }


    public void setClob( final int arg1, final Clob arg2 )
        throws SQLException
    {
        mDelegate.setClob( arg1, arg2 );
    }


    public void setCursorName( final String arg1 )
        throws SQLException
    {
        mDelegate.setCursorName( arg1 );
    }


    /**
     * With a Calendar, the delegate builds the value in that calendar's time zone; without one, it
     * uses the JVM default time zone.
     */
    public void setDate( final int arg1, final Date arg2, final Calendar arg3 )
        throws SQLException
    {
        mDelegate.setDate( arg1, arg2, arg3 );
    }


    public void setDate( final int arg1, final Date arg2 )
        throws SQLException
    {
        mDelegate.setDate( arg1, arg2 );
    }


    public void setDouble( final int arg1, final double arg2 )
        throws SQLException
    {
        mDelegate.setDouble( arg1, arg2 );
    }


    public void setEscapeProcessing( final boolean arg1 )
        throws SQLException
    {
        mDelegate.setEscapeProcessing( arg1 );
    }


    public void setFetchDirection( final int arg1 )
        throws SQLException
    {
        mDelegate.setFetchDirection( arg1 );
    }


    /**
     * The fetch size is only a hint for how many rows the driver fetches per round trip, and 0
     * lets the driver choose.
     */
    public void setFetchSize( final int arg1 )
        throws SQLException
    {
        mDelegate.setFetchSize( arg1 );
    }


    public void setFloat( final int arg1, final float arg2 )
        throws SQLException
    {
        mDelegate.setFloat( arg1, arg2 );
    }


    public void setInt( final int arg1, final int arg2 )
        throws SQLException
    {
        mDelegate.setInt( arg1, arg2 );
    }


    public void setLong( final int arg1, final long arg2 )
        throws SQLException
    {
        mDelegate.setLong( arg1, arg2 );
    }


    public void setMaxFieldSize( final int arg1 )
        throws SQLException
    {
        mDelegate.setMaxFieldSize( arg1 );
    }


    /**
     * Under JDBC a limit of 0 means no row limit. The value stays on the delegate until it is set
     * again.
     */
    public void setMaxRows( final int arg1 )
        throws SQLException
    {
        mDelegate.setMaxRows( arg1 );
    }


    public void setNCharacterStream( final int arg1, final Reader arg2, final long arg3 )
        throws SQLException
    {
        mDelegate.setNCharacterStream( arg1, arg2, arg3 );
    }


    public void setNCharacterStream( final int arg1, final Reader arg2 )
        throws SQLException
    {
        mDelegate.setNCharacterStream( arg1, arg2 );
    }


    public void setNClob( final int arg1, final Reader arg2, final long arg3 )
        throws SQLException
    {
        mDelegate.setNClob( arg1, arg2, arg3 );
    }


    public void setNClob( final int arg1, final Reader arg2 )
        throws SQLException
    {
        mDelegate.setNClob( arg1, arg2 );
    }


    public void setNClob( final int arg1, final NClob arg2 )
        throws SQLException
    {
        mDelegate.setNClob( arg1, arg2 );
    }


    public void setNString( final int arg1, final String arg2 )
        throws SQLException
    {
        mDelegate.setNString( arg1, arg2 );
    }


    /**
     * The int is a java.sql.Types code. The String is the type name, used for user-defined and REF
     * types.
     */
    public void setNull( final int arg1, final int arg2, final String arg3 )
        throws SQLException
    {
        mDelegate.setNull( arg1, arg2, arg3 );
    }


    public void setNull( final int arg1, final int arg2 )
        throws SQLException
    {
        mDelegate.setNull( arg1, arg2 );
    }


    /**
     * The third argument is the target java.sql.Types code and the fourth is the scale, which
     * applies to decimal and numeric targets.
     */
    public void setObject( final int arg1, final Object arg2, final int arg3, final int arg4 )
        throws SQLException
    {
        mDelegate.setObject( arg1, arg2, arg3, arg4 );
    }


    public void setObject( final int arg1, final Object arg2, final int arg3 )
        throws SQLException
    {
        mDelegate.setObject( arg1, arg2, arg3 );
    }


    public void setObject( final int arg1, final Object arg2 )
        throws SQLException
    {
        mDelegate.setObject( arg1, arg2 );
    }


    public void setPoolable( final boolean arg1 )
        throws SQLException
    {
        mDelegate.setPoolable( arg1 );
    }


    /**
     * Under JDBC the timeout is in seconds, and 0 means no limit.
     */
    public void setQueryTimeout( final int arg1 )
        throws SQLException
    {
        mDelegate.setQueryTimeout( arg1 );
    }


    public void setRef( final int arg1, final Ref arg2 )
        throws SQLException
    {
        mDelegate.setRef( arg1, arg2 );
    }


    public void setRowId( final int arg1, final RowId arg2 )
        throws SQLException
    {
        mDelegate.setRowId( arg1, arg2 );
    }


    public void setSQLXML( final int arg1, final SQLXML arg2 )
        throws SQLException
    {
        mDelegate.setSQLXML( arg1, arg2 );
    }


    public void setShort( final int arg1, final short arg2 )
        throws SQLException
    {
        mDelegate.setShort( arg1, arg2 );
    }


    public void setString( final int arg1, final String arg2 )
        throws SQLException
    {
        mDelegate.setString( arg1, arg2 );
    }


    /**
     * Times and timestamps follow the same Calendar rule as dates.
     */
    public void setTime( final int arg1, final Time arg2, final Calendar arg3 )
        throws SQLException
    {
        mDelegate.setTime( arg1, arg2, arg3 );
    }


    public void setTime( final int arg1, final Time arg2 )
        throws SQLException
    {
        mDelegate.setTime( arg1, arg2 );
    }


    public void setTimestamp( final int arg1, final Timestamp arg2, final Calendar arg3 )
        throws SQLException
    {
        mDelegate.setTimestamp( arg1, arg2, arg3 );
    }


    public void setTimestamp( final int arg1, final Timestamp arg2 )
        throws SQLException
    {
        mDelegate.setTimestamp( arg1, arg2 );
    }


    public void setURL( final int arg1, final URL arg2 )
        throws SQLException
    {
        mDelegate.setURL( arg1, arg2 );
    }


    /**
     * The int is the number of bytes to read from the stream.
     */
    public void setUnicodeStream( final int arg1, final InputStream arg2, final int arg3 )
        throws SQLException
    {
        mDelegate.setUnicodeStream( arg1, arg2, arg3 );
    }


    public Object unwrap( final Class arg1 )
        throws SQLException
    {
        return mDelegate.unwrap( arg1 );
    }

}
