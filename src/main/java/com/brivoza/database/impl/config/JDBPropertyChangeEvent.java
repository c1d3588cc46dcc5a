/*
 * Carries a changed property's name and its new value to listeners, with the firing object as
 * source; only this package can create one.
 */
package com.brivoza.database.impl.config;

import com.brivoza.database.base.JDBPropertyName;

import java.util.EventObject;

public class JDBPropertyChangeEvent extends EventObject
{
    private JDBPropertyName mPropertyName = null;

    private Object mValue = null;

    JDBPropertyChangeEvent( Object source, JDBPropertyName propertyName, Object value  )
    {
        super( source );

        mPropertyName = propertyName;
        mValue = value;
    }

    public JDBPropertyName getPropertyName()
    {
        return mPropertyName;
    }

    /**
     * Assumes a Boolean value; any other type throws ClassCastException, and null throws
     * NullPointerException.
     */
    public boolean getBoolean()
    {
        return ( (Boolean) mValue ).booleanValue();
    }

    public int getInt()
    {
        return ( (Integer) mValue ).intValue();
    }

    public Object get()
    {
        return mValue;
    }
}
