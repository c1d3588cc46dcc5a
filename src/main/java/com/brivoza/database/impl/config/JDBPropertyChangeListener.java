/*
 * Callback invoked each time a watched property's value changes.
 */
package com.brivoza.database.impl.config;

import com.brivoza.database.base.JDBException;

public interface JDBPropertyChangeListener
{
    public void propertyChanged( JDBPropertyChangeEvent event )
        throws JDBException;
}
