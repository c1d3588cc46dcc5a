/*
 * Key shared by the pathcode lookup services, wrapping one environment or path code name that the
 * selection factories read through getName; equality, hashing and copies all go by that name.
 */
package com.brivoza.database.services.pathcode;

import com.brivoza.database.services.base.JDBBaseServiceKey;

/**
 * Key of the pathcode services: an environment or a path code name.
 */
class PathcodeKey extends JDBBaseServiceKey
{
    private String mName;

    PathcodeKey(String name)
    {
        mName = name;
    }

    String getName()
    {
        return mName;
    }

    public boolean equals(Object obj)
    {
        // equals and hashCode both dereference mName, so a key needs a non-null name.
        return (obj instanceof PathcodeKey) && mName.equals(((PathcodeKey) obj).mName);
    }

    public int hashCode()
    {
        return mName.hashCode();
    }

    public Object newCopy()
    {
        return new PathcodeKey(mName);
    }

    public String toString()
    {
        return mName;
    }
}
