/*
 * Holds one property's value for a single logical connection and resolves reads through a fallback
 * chain: the connection's own value, then the system value unless the name is connection-only,
 * then the name's default. Setting a value checks the name's scope and validation, stores it and
 * notifies the listeners registered here. Each listener is also registered with the system
 * properties for the same name, so it hears system-wide changes as well.
 */
package com.brivoza.database.impl.config;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.StringUtils;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBPropertyName;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JDBConnectionProperty
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger( JDBConnectionProperty.class );

    /**
     * Guarded by synchronizing on the list itself when listeners are added or removed and while
     * events are delivered.
     */
    private List mListeners = new LinkedList();

    private JDBPropertyName mPropertyName = null;

    private JDBSystemProperties mSystemProperties = null;

    /**
     * Null means no connection-level value, so get falls back to the system and default values.
     */
    private Object mValue = null;

    public JDBConnectionProperty( JDBPropertyName propertyName, JDBSystemProperties systemProperties )
        throws JDBException
    {
        mPropertyName = propertyName;
        mSystemProperties = systemProperties;
    }

    /**
     * The listener is added in two places, and removePropertyChangeListener undoes both.
     */
    public void addPropertyChangeListener( JDBPropertyChangeListener listener )
    {
        synchronized( mListeners )
        {
            mListeners.add( listener );
        }
        mSystemProperties.addPropertyChangeListener( mPropertyName, listener );
    }

    private void firePropertyChange()
        throws JDBException
    {
        JDBPropertyChangeEvent event = new JDBPropertyChangeEvent( this, mPropertyName, mValue );
        firePropertyChange( event );
    }

    /**
     * Listeners run in the order they were added while the list lock is held; one that throws
     * stops delivery to the rest, and its exception reaches the caller of set after the new value
     * is already stored.
     */
    private void firePropertyChange( JDBPropertyChangeEvent event )
        throws JDBException
    {
        synchronized( mListeners )
        {
            for(Iterator i = mListeners.iterator(); i.hasNext(); )
            {
                JDBPropertyChangeListener listener = (JDBPropertyChangeListener) i.next();
                listener.propertyChanged( event );
            }
        }
    }

    public Object get()
        throws JDBException
    {
        Object value = null;

        // A connection value wins over both the system and default values.
        if( mValue != null )
        {
            value = mValue;

            if ( sE1Logger.isDebug() )
            {
                StringBuffer msgBuf = new StringBuffer( 100 );
                msgBuf.append( "Using runtime property " );
                msgBuf.append( mPropertyName );
                msgBuf.append( " connection value " );
                msgBuf.append( value );
                msgBuf.append( "." );
                sE1Logger.debug( LogUtils.SYS_JDBJ, msgBuf.toString(), null, null,
                                 null );
            }

            return value;
        }

        // For connection-only names the system value is skipped even when one is configured, which
        // the later debug message reports.
        if ( !mPropertyName.isConnectionOnly() )
        {
            value = mSystemProperties.get( mPropertyName );

            // A null system value counts as unset and falls through to the default.
            if ( value != null )
            {
                return value;
            }
        }

        // The default may itself be null, which the typed getters read as false or 0.
        value = mPropertyName.getDefaultValue();

        if ( sE1Logger.isDebug() )
        {
            StringBuffer msgBuf = new StringBuffer( 100 );
            msgBuf.append( "Using runtime property " );
            msgBuf.append( mPropertyName );
            msgBuf.append( " default value " );
            msgBuf.append( value );
            msgBuf.append( "." );
            sE1Logger.debug( LogUtils.SYS_JDBJ, msgBuf.toString(), null, null, null );

            if ( mPropertyName.isConnectionOnly() )
            {
                msgBuf = new StringBuffer( 286 );
                msgBuf.append( "(Ignored any system or jdbj.ini setting for " );
                msgBuf.append( mPropertyName );
                msgBuf.append( " because it can only be set programmatically " );
                msgBuf.append( "on a specific logical connection.)" );
                sE1Logger.debug( LogUtils.SYS_JDBJ, msgBuf.toString(), null, null,
                                 null );
            }
        }

        return value;
    }

    /**
     * Null gives false, a Boolean its value and a String StringUtils.stringToBoolean; other types
     * raise RUNTIME_PROPERTY_NOT_VALID.
     */
    public boolean getBoolean()
        throws JDBException
    {
        boolean returnValue = false;

        Object property = get();

        if ( property instanceof Boolean )
        {
            returnValue = ( (Boolean) property ).booleanValue();
        }
        else if ( property instanceof String )
        {
            String propertyString = (String) property;
            returnValue = StringUtils.stringToBoolean( propertyString );
        }
        else if ( property == null )
        {
            returnValue = false;
        }
        else
        {
            JDBErrorCode errorCode = JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID;
            throw new JDBException( errorCode, mPropertyName, property, property.getClass() );
        }

        return returnValue;
    }

    /**
     * A String value is parsed, so "10" gives 10 while "ten" raises RUNTIME_PROPERTY_NOT_VALID;
     * null gives 0.
     */
    public int getInt()
        throws JDBException
    {
        int returnValue = 0;
        Object property = get();
        if ( property instanceof Integer )
        {
            returnValue = ( (Integer) property ).intValue();
        }
        else if ( property instanceof String )
        {
            try
            {
                returnValue = Integer.parseInt( (String) property );
            }
            catch ( NumberFormatException nfe )
            {
                JDBErrorCode errorCode = JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID;
                throw new JDBException( errorCode, mPropertyName, property, property.getClass() );
            }
        }
        else if ( property == null )
        {
            returnValue = 0;
        }
        else
        {
            JDBErrorCode errorCode = JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID;
            throw new JDBException( errorCode, mPropertyName, property, property.getClass() );
        }

        return returnValue;
    }

    public void removePropertyChangeListener( JDBPropertyChangeListener listener )
    {
        synchronized( mListeners )
        {
            mListeners.remove( listener );
        }
        mSystemProperties.removePropertyChangeListener( mPropertyName, listener );
    }

    public void set( Object value )
            throws JDBException
    {
        if ( sE1Logger.isDebug() )
        {
            StringBuffer msgBuf = new StringBuffer( 100 );
            msgBuf.append( "Setting connection runtime property " );
            msgBuf.append( mPropertyName );
            msgBuf.append( " to " );
            msgBuf.append( value );
            msgBuf.append( "." );
            sE1Logger.debug( LogUtils.SYS_JDBJ, msgBuf.toString(), null, null, null );
        }

        // Only names usable at connection scope pass these checks, and system-only and thread-only
        // names are rejected before validation.
        if ( mPropertyName.isSystemOnly() )
        {
            JDBErrorCode errorCode = JDBErrorCode.RUNTIME_PROPERTY_IS_SYSTEM_ONLY;
            throw new JDBException( errorCode, mPropertyName );
        }

        if ( mPropertyName.isThreadOnly() )
        {
            JDBErrorCode errorCode = JDBErrorCode.RUNTIME_PROPERTY_IS_THREAD_ONLY;
            throw new JDBException( errorCode, mPropertyName );

        }

        // The error carries the value and its class, or null twice when the value itself is null.
        if ( !mPropertyName.validate( value ) )
        {
            Object obj = value;
            if ( null != value )
            {
                obj = value.getClass();
            }

            JDBErrorCode errorCode = JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID;
            throw new JDBException( errorCode, mPropertyName, value, obj );
        }

        // Storing before firing means a listener that calls get on this property sees the new
        // value.
        mValue = value;
        firePropertyChange();
    }

    /**
     * Boxes the value and applies the same scope checks and validation as set.
     */
    public void setInt( int value )
        throws JDBException
    {
        set( new Integer( value ) );
    }

    public void setBoolean( boolean value )
        throws JDBException
    {
        if ( value )
        {
            set( Boolean.TRUE );
        }
        else
        {
            set( Boolean.FALSE );
        }
    }

}
