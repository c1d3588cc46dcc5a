package com.brivoza.database.services.ocm;

import com.brivoza.database.services.base.JDBServiceKey;

/**
 * Cache key of an OCM data source lookup: the data source, by name. Entries under such keys
 * hold the DatabaseDataSource found for it.
 */
public class DataSourceKey implements JDBServiceKey
{
    private final String dataSourceName;

    public DataSourceKey(String dataSourceName)
    {
        this.dataSourceName = dataSourceName;
    }

    /**
     * The copy holds the same name; a String cannot change, so sharing it is enough.
     */
    public Object newCopy()
    {
        return new DataSourceKey(dataSourceName);
    }

    /**
     * A data source key stands alone: it is not primed and has no partial keys.
     */
    public boolean isPrimable()
    {
        return false;
    }

    public boolean isPartialOf(JDBServiceKey pServiceKey)
    {
        return false;
    }

    public JDBServiceKey[] getPartials()
    {
        return new JDBServiceKey[0];
    }

    /**
     * A null name equals only another null name, and hashCode maps null to 0, so equal keys always
     * hash alike.
     */
    public boolean equals(Object o)
    {
        return o instanceof DataSourceKey
            && (dataSourceName == null ? ((DataSourceKey) o).dataSourceName == null
                : dataSourceName.equals(((DataSourceKey) o).dataSourceName));
    }

    public int hashCode()
    {
        return dataSourceName == null ? 0 : dataSourceName.hashCode();
    }

    public String toString()
    {
        return "DataSourceKey(" + dataSourceName + ")";
    }
}
