package com.brivoza.database.impl.physical;

import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Looks up physical tables in the JDBC metadata of a data source's connection.
 */
public class JDBTableExistence
{
    private JDBTableExistence()
    {
    }

    /**
     * Tells whether the table exists in the data source's owner or library.
     *
     * @param dataSource the data source, which names the owner or library.
     * @param connection an open connection to the data source.
     * @param tableName the unqualified table name, for example F00085A.
     */
    public static boolean isTableExist(DatabaseDataSource dataSource, Connection connection, String tableName)
        throws JDBException
    {
        ResultSet tables = null;
        try {
            // A null catalog and null types leave those filters off. JDBC treats the schema and
            // table names as patterns, so "_" or "%" in them match any character.
            tables = connection.getMetaData().getTables(null, getSchema(dataSource),
                                                         getTableName(dataSource, tableName), null);
            // The table exists when at least one row matches.
            return tables.next();
        }
        catch (SQLException e) {
            throw new JDBException(JDBErrorCode.SQL_EXCEPTION_OCCURRED, e, e.getMessage());
        }
        finally {
            if (tables != null) {
                try {
                    tables.close();
                }
                catch (SQLException e) {
                    // the answer is already known
                }
            }
        }
    }

    /**
     * Returns the owner or library that holds the data source's tables, as the JDBC metadata
     * names it, or null when the data source names none.
     */
    public static String getSchema(DatabaseDataSource dataSource)
    {
        String prefix = dataSource.getDatabasePrefix();
        // The prefix ends with one separator character. A prefix of that character alone, or one
        // starting with "null.", names no schema.
        if (prefix == null || prefix.length() <= 1 || prefix.startsWith("null.")) {
            // A null schema tells getTables not to narrow the search by schema.
            return null;
        }
        // This drops the trailing separator, so "crpdta." becomes "CRPDTA" on a database other
        // than SQL Server.
        String schema = prefix.substring(0, prefix.length() - 1);
        // SQL Server keeps the case of its names; the others store them in upper case.
        return dataSource.getDatabaseType().isSQLServer() ? schema : schema.toUpperCase();
    }

    /**
     * Returns the table name as the JDBC metadata of the data source names it.
     */
    public static String getTableName(DatabaseDataSource dataSource, String tableName)
    {
        return dataSource.getDatabaseType().isSQLServer() ? tableName : tableName.toUpperCase();
    }
}
