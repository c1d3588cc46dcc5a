/*
 * Keeps runtime properties whose values differ per thread. One shared instance maps each property
 * name to its own ThreadLocal, so a value set on one thread is seen only by that thread. Setters
 * reject names marked system-only or connection-only, and typed getters convert the stored object,
 * with unset values reading as false or 0.
 */
package com.brivoza.database.base;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JDBThreadLocalProperty
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger( JDBThreadLocalProperty.class );

    /**
     * Synchronized map read and written from any thread; first-time creation locks on the map.
     */
    private static Map sThreadLocalPropertyMap = Collections.synchronizedMap( new HashMap() );

    private static final JDBThreadLocalProperty SINGLETON = new JDBThreadLocalProperty();

    public static JDBThreadLocalProperty getInstance()
    {
        return SINGLETON;
    }

    private JDBThreadLocalProperty()
    {
    }

    public void setProperty( JDBPropertyName propertyName, Object value )
        throws JDBException
    {
        if ( sE1Logger.isDebug() )
        {
            StringBuffer msgBuf = new StringBuffer( 100 );
            msgBuf.append( "Setting thread runtime property " );
            msgBuf.append( propertyName );
            msgBuf.append( " to " );
            msgBuf.append( value );
            msgBuf.append( "." );
            sE1Logger.debug( LogUtils.SYS_JDBJ, msgBuf.toString(), null, null, null );
        }

        // Only thread-scoped names get past these two checks, and the rejection happens before any
        // map entry is created.
        if ( propertyName.isSystemOnly() )
        {
            throw new JDBException( JDBErrorCode.RUNTIME_PROPERTY_IS_SYSTEM_ONLY, propertyName );
        }

        if ( propertyName.isConnectionOnly() )
        {
            throw new JDBException( JDBErrorCode.RUNTIME_PROPERTY_IS_CONNECTION_ONLY, propertyName );

        }

        // Holding the map lock across both the lookup and the put stops two threads that set the
        // same name for the first time from each creating a ThreadLocal, where the later put would
        // discard the earlier thread's value.
        synchronized ( sThreadLocalPropertyMap )
        {
            ThreadLocalProperty property = (ThreadLocalProperty) sThreadLocalPropertyMap
                    .get( propertyName );
            if ( property != null )
            {
                // Changes the value only for the calling thread; other threads keep their own.
                property.set( value );
            }
            else
            {
                StringBuffer msgBuf = new StringBuffer( 100 );
                msgBuf.append( "JDBThreadLocalProperty.setProperty(): JDB::threadLocalProperty: " );
                msgBuf.append( propertyName );
                msgBuf.append( " Not Found. Setting the " );
                msgBuf.append( propertyName );
                msgBuf.append( " to " );
                msgBuf.append( value );
                // Logs only on the first set of each name, because later sets find the entry.
                sE1Logger.debug( LogUtils.SYS_JDBJ, msgBuf.toString(), null, null, null );

                ThreadLocalProperty catchAllPropertyObject = new ThreadLocalProperty();
                catchAllPropertyObject.set( value );
                sThreadLocalPropertyMap.put( propertyName, catchAllPropertyObject );
            }
        }
    }

    public void setBoolean( JDBPropertyName propertyName, boolean on )
        throws JDBException
    {
        if ( on )
        {
            setProperty( propertyName, Boolean.TRUE );
        }
        else
        {
            setProperty( propertyName, Boolean.FALSE );
        }
    }

    public void setInt( JDBPropertyName propertyName, int value ) throws JDBException
    {
        setProperty( propertyName, new Integer( value ) );
    }

    /**
     * Returns null when no thread has set the name yet and also when only other threads have,
     * since each thread's value starts at null.
     */
    public Object getProperty( JDBPropertyName propertyName ) throws JDBException
    {
        Object property = null;


        // A single get on the synchronized map needs no outer lock, and an entry, once created, is
        // not replaced.
        ThreadLocalProperty threadLocalObject = (ThreadLocalProperty) sThreadLocalPropertyMap
                .get( propertyName );
        if ( threadLocalObject != null )
        {
            property = threadLocalObject.get();
        }

        return property;
    }

    /**
     * Null reads as false, a Boolean as its value and a String through
     * StringUtils.stringToBoolean; any other type raises RUNTIME_PROPERTY_NOT_VALID.
     */
    public boolean getBoolean( JDBPropertyName propertyName ) throws JDBException
    {
        boolean returnValue = false;

        Object property = getProperty( propertyName );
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
            throw new JDBException( JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID, propertyName, property, property.getClass() );
        }

        return returnValue;
    }

    /**
     * Null reads as 0 and an Integer as its value; a String is parsed, so "42" gives 42 while "4x"
     * raises RUNTIME_PROPERTY_NOT_VALID, as does any other type.
     */
    public int getInt( JDBPropertyName propertyName ) throws JDBException
    {
        int returnValue = 0;
        Object property = getProperty( propertyName );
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
                throw new JDBException( JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID, propertyName, property, property.getClass() );
            }
        }
        else if ( property == null )
        {
            returnValue = 0;
        }
        else
        {
            throw new JDBException( JDBErrorCode.RUNTIME_PROPERTY_NOT_VALID, propertyName, property, property.getClass() );
        }

        return returnValue;
    }

    /**
     * Starts each thread at null, which getProperty passes through and the typed getters turn into
     * false or 0.
     */
    private static class ThreadLocalProperty extends ThreadLocal
    {
        public Object initialValue()
        {
            return null;
        }
    }

}
