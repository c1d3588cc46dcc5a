/*
 * Names a database table by its upper-cased name, so equality and hashing ignore the case the
 * caller used.
 */
package com.brivoza.database.base;

public class JDBTable implements JDBDatabaseObject
{
    private String mName;

    public JDBTable( String name )
    {
        if ( null == name )
        {
            throw new NullPointerException( "name" );
        }
        // Upper-casing here stores both "orders" and "Orders" as "ORDERS", which makes them equal
        // and keeps hashCode consistent with equals.
        mName = name.toUpperCase();
    }

    public boolean equals( Object obj )
    {
        if ( obj == this )
        {
            return true;
        }

        if ( !(obj instanceof JDBTable) )
        {
            return false;
        }
        JDBTable objTable = (JDBTable) obj;

        return mName.equals( objTable.mName );
    }

    public String getName()
    {
        return mName;
    }

    public int hashCode()
    {
        int hash = 17;
        hash = 37 * hash + mName.hashCode();
        return hash;
    }

    public String toString()
    {
        return mName;
    };
}
