/*
 * Converts Java values into SQLObject wrappers that carry a java.sql.Types code for binding, and
 * unwraps JDBC Clob and Blob values read back from the database into a String or byte array. For a
 * String bound to a named table column, convertFromLogicalToPhysicalFormat asks
 * getOracleColumnProperties for the column's data type and character length, and pads NCHAR values
 * to that length. getOracleColumnProperties queries SYS.ALL_TAB_COLUMNS over its own thin-driver
 * connection and caches every column of the table in a static map that all instances share. The
 * instance's data source and signon choose the schema, the TNS target, the credentials and whether
 * byte arrays are bound as BLOB.
 */
package com.brivoza.database.impl.standalone;

import com.brivoza.base.datatypes.JDECalendar;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.StringUtils;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.impl.formatter.DataFormatter;
import com.brivoza.database.impl.formatter.SQLObject;
import com.brivoza.database.impl.oracle.OracleTNS;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.DatabaseSignon;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Provides default implementation to map between JDBTable data types to Sql specific data types
 * using Java SQL data type constants.
 * 
 */
class SQLObjectDataFormatter implements DataFormatter
{   
	// Statement to return the table columns for a particular table and owner.
	private static final String ORACLE_COLUMN_QUERY = "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH, CHAR_LENGTH FROM SYS.ALL_TAB_COLUMNS WHERE OWNER = ? AND TABLE_NAME = ? ORDER BY COLUMN_ID";
	/**
	 * Labels of result-set columns read from ORACLE_COLUMN_QUERY; NCHAR is compared with the
	 * DATA_TYPE value.
	 */
	private static final String DATA_TYPE = "DATA_TYPE";
	private static final String CHAR_LENGTH ="CHAR_LENGTH";
	private static final String COLUMN_NAME ="COLUMN_NAME";
	private static final String NCHAR ="NCHAR";
	
    /**
     * Cache keyed as SCHEMA*TABLE*COLUMN, where schema and table are upper-cased. The shown code
     * only adds entries and never removes them.
     */
    private static Map sOracleColumnMap;

	static {
	    sOracleColumnMap = Collections.synchronizedMap(new HashMap());
	}
	private static E1Logger sE1Logger = JdeLog.getE1Logger(SQLObjectDataFormatter.class);
	
	private DatabaseDataSource mDataSource;
	private DatabaseSignon mDatabaseSignon;
    
    /**
     * The data source decides BLOB binding and supplies the TNS name for metadata queries; the
     * signon supplies the user and password for those queries.
     */
    SQLObjectDataFormatter(DatabaseDataSource dataSource, DatabaseSignon databaseSignon)
    {
        mDataSource = dataSource;
        mDatabaseSignon = databaseSignon;
    }
    /*
     * (non-Javadoc)
     * @see com.brivoza.database.impl.formatter.DataFormatter#convertFromLogicalToPhysicalFormat(java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public Object convertFromLogicalToPhysicalFormat(Object aOWObject, Object aTableName, Object anAttrName) 
    	throws JDBException
    {
        return convertFromLogicalToPhysicalFormat(aOWObject, aTableName, anAttrName, null);
    }
    /**
     * A non-null dosource only changes which schema the column lookup uses. A null value is
     * returned with Types.NULL, and each other supported class maps to one fixed type code.
     */
    public  Object convertFromLogicalToPhysicalFormat(Object aOWObject, Object aTableName, Object anAttrName, DatabaseDataSource dosource) 
    	throws JDBException
    {
        Object dbObject = aOWObject;
        
        if (dbObject == null) {
            return new SQLObject(dbObject,Types.NULL);
        }
        
		if (dbObject instanceof String) {
			// check if we need to pad the string for NCHAR
			if (aTableName != null && anAttrName != null) {
				// Column metadata is consulted only when both names are given; otherwise the
				// string is bound as VARCHAR unchanged.
				TableColumnInfo tableColumnInfo = getOracleColumnProperties((String) aTableName, (String) anAttrName, dosource);
				if (tableColumnInfo != null) {
					if (NCHAR.equals(tableColumnInfo.getDataType())) {
						// Example: an NCHAR column with CHAR_LENGTH 10 receives "AB" padded by
						// StringUtils.pad to that length.
						dbObject = StringUtils.pad((String) dbObject, tableColumnInfo.getCharLength());
					}
				} else {
				    // A null lookup means no cached or queried entry matched. The column name is
				    // used exactly as passed, so it must match the case stored in the catalog.
				    throw new JDBException(JDBErrorCode.COLUMN_NOT_FOUND, anAttrName, aTableName);
				}
				
			}
			return new SQLObject(dbObject,Types.VARCHAR);			
		}
		if (dbObject instanceof BigDecimal)
			return new SQLObject(dbObject,Types.DECIMAL);
		if (dbObject instanceof SqlDate) 
		    return new SQLObject(dbObject,Types.DATE);
		// Timestamp is excluded so it keeps its TIMESTAMP binding below; other Date values are
		// rebuilt from their milliseconds.
		if (dbObject instanceof Date && !(dbObject instanceof Timestamp)) {			
		    Date d = (Date)dbObject;
		    dbObject = new java.sql.Date(d.getTime());
		    return new SQLObject(dbObject,Types.DATE);
		}
		if (dbObject instanceof java.sql.Date)
		    return new SQLObject(dbObject,Types.DATE);
		if (dbObject instanceof JDECalendar)
		    return new SQLObject(new java.sql.Timestamp(((JDECalendar)dbObject).getTime().getTime()),Types.TIMESTAMP);
		if (dbObject instanceof java.sql.Timestamp)
		    return new SQLObject(dbObject,Types.TIMESTAMP);
		if (dbObject instanceof byte[]) {
			// We need to determine if this is a LOB type (BLOB) or not 
			if (mDataSource.isLob()) {
				// BLOB is chosen only when the data source reports LOB support and the database is
				// AS400, Oracle or E1Oracle; otherwise the bytes fall through to LONGVARBINARY.
				if (mDataSource.getDatabaseType().isAS400() || mDataSource.getDatabaseType().isOracle() || mDataSource.getDatabaseType().isE1Oracle()) {
					return new SQLObject(dbObject,Types.BLOB);
				}	
			}
			if (dbObject != null) {
                // need to distinguish empty column and null value here!
                if (((byte[])dbObject).length==0) {
                    // A zero-length array is bound as a null value with the LONGVARBINARY type.
                    dbObject = null;
                    return new SQLObject(dbObject,Types.LONGVARBINARY);
                }
                else
                    return new SQLObject(dbObject,Types.LONGVARBINARY);
			}				
			return new SQLObject(dbObject,Types.VARBINARY);
		}	
		// Only these boxed types are accepted. Any other class, such as Float or Boolean, reaches
		// the exception below.
		if (dbObject instanceof Short)
			return new SQLObject(dbObject,Types.SMALLINT);
		if (dbObject instanceof Integer)
			return new SQLObject(dbObject,Types.INTEGER);
		if  (dbObject instanceof Long)
			return new SQLObject(dbObject,Types.BIGINT);
		if  (dbObject instanceof Double)
			return new SQLObject(dbObject,Types.DOUBLE);
		throw new JDBException(JDBErrorCode.INCORRECT_STANDALONE_CONVERSION_TO_DBFORMAT, dbObject,  dbObject.getClass()); 
    }
    
    /*
     * (non-Javadoc)
     * @see com.brivoza.database.impl.formatter.DataFormatter#convertFromPhysicalToLogicalFormat(java.lang.Object, java.lang.Object, java.lang.Object, com.brivoza.services.objectlookup.DatabaseDataSource, com.brivoza.database.base.JDBField)
     */
    public Object convertFromPhysicalToLogicalFormat(Object aDBObject, Object aTableName, Object anAttrName, DatabaseDataSource dosource, JDBField field) throws JDBException 
    {
        return convertFromPhysicalToLogicalFormat(aDBObject, aTableName, anAttrName, field);
    }
    /**
     * A Clob is read completely into a String, and an empty Clob becomes a single space. A Blob
     * becomes its bytes, and an empty Blob becomes a zero-length array. Any other object is
     * returned unchanged, and read errors are rethrown as JDBException.
     */
    public Object convertFromPhysicalToLogicalFormat(Object aDBObject, Object aTableName, Object anAttrName, JDBField field) throws JDBException 
    {
        Object owObject = aDBObject;
        try 
        {
            if (owObject instanceof java.sql.Clob) 
            {
                Clob anNClob = (java.sql.Clob)owObject;
                if (anNClob.length() > 0) {
                    owObject = anNClob.getSubString(1, (int)anNClob.length());
                }
                else {
                    owObject = " ";
                }
            }
            else if (owObject instanceof java.sql.Blob)
            {
                Blob anNclob = (java.sql.Blob)owObject;
                if (anNclob.length() > 0) {
                    owObject = anNclob.getBytes(1, (int)anNclob.length());
                }
                else {
                    owObject =new byte[0] ;
                }
            }
        }
        catch (Exception e){
            throw new JDBException(JDBErrorCode.INCORRECT_STANDALONE_CONVERSION_TO_OWFORMAT, owObject, owObject.getClass());
        }
        return owObject;
    }
    
	/**
	 * Picks the schema from the given data source, or from this instance's source when none is
	 * given. E1Oracle uses the physical database name; other types use the owner. Both are
	 * upper-cased.
	 */
	private TableColumnInfo getOracleColumnProperties(String table, String column, DatabaseDataSource dosource) throws JDBException {

	    String tableName = null;
		
		if(dosource == null)
		{
			if (mDataSource.getDatabaseType().isE1Oracle())
			{
				tableName = mDataSource.getPhysicalDatabase().toUpperCase();
			}
			else
			{
				tableName = mDataSource.getOwner().toUpperCase();
			}
		}
		else{
			if(dosource.getDatabaseType().isE1Oracle())
			{
				tableName = dosource.getPhysicalDatabase().toUpperCase();
			}
			else
			{
				tableName = dosource.getOwner().toUpperCase();
			}
		}


		String tableNameUpperCase = table.toUpperCase();
		
		// Example: schema PRODDTA, table f0101, column ABAN8 gives tableIndex "PRODDTA*F0101*" and
		// key "PRODDTA*F0101*ABAN8".
		StringBuffer hash = new StringBuffer(tableName);
		hash.append("*");
		hash.append(tableNameUpperCase);
		hash.append("*");
		String tableIndex = hash.toString();
		hash.append(column);
		String hashkey = hash.toString();

		// Check if it is already cached
		if (sOracleColumnMap.containsKey(hashkey)) {
			if (sE1Logger.isDebug()) {
				sE1Logger.debug(LogUtils.SYS_JDBJ, "Obtained Oracle table column metadata from cache for key: " + hashkey, null, null, null);
			}
			return (TableColumnInfo)sOracleColumnMap.get(hashkey);
		}

		// Not in cache then get it from the database and cache the result
		String tns = OracleTNS.getTNS(mDataSource.getDatabase());
		// On a cache miss, the connection always targets this instance's data source TNS name,
		// even when dosource chose the schema.
		StringBuffer url = new StringBuffer(150);
		url.append("jdbc:oracle:thin:@");
		url.append(tns);
		Properties properties = new Properties();
		properties.put("prefetch", "30");
		properties.put("user", mDatabaseSignon.getUser());
		properties.put("password", mDatabaseSignon.getPassword());
		properties.put("database",tns);

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = DriverManager.getConnection(url.toString(), properties);
			ps = con.prepareStatement(ORACLE_COLUMN_QUERY);
			ps.setString(1, tableName);
			ps.setString(2, tableNameUpperCase);
			rs = ps.executeQuery();
			// One query caches every column of the table, so later lookups for that table hit the
			// cache. Each entry's key combines tableIndex with the catalog's COLUMN_NAME.
			while (rs.next()) {
				TableColumnInfo entry = new TableColumnInfo(rs.getString(DATA_TYPE),rs.getInt(CHAR_LENGTH));
				sOracleColumnMap.put(tableIndex + rs.getString(COLUMN_NAME), entry);
			}
			
			if (sE1Logger.isDebug()) {
				StringBuffer buffer = new StringBuffer(286);
				buffer.append("Obtained Oracle table column metadata from database for schema: ");
				buffer.append(tableName);
				buffer.append(" table: ");
				buffer.append(tableNameUpperCase);
				sE1Logger.debug(LogUtils.SYS_JDBJ, buffer.toString(), null, null, null);
			}
			
			// Returns null when the column is absent. That miss is not cached, so each later
			// lookup for the same column queries the database again.
			return (TableColumnInfo)sOracleColumnMap.get(hashkey);	
				
		} catch (SQLException e) {
			throw new JDBException (JDBErrorCode.SQL_EXCEPTION_OCCURRED, e, e.getMessage());
		} finally {
			// Resources are closed in reverse order of opening. A close failure is rethrown and
			// replaces the method's result or its earlier exception.
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				throw new JDBException (JDBErrorCode.SQL_EXCEPTION_OCCURRED, e, e.getMessage());
			}
		}
	}


	/**
	 * Holds one column's catalog DATA_TYPE and CHAR_LENGTH; by JDBC rules, getInt reads a null
	 * CHAR_LENGTH as 0.
	 */
	private class TableColumnInfo {
		private String mDatatype;
		private int mCharlength;	

		TableColumnInfo(String datatype, int charLength) {
			mDatatype = datatype;
			mCharlength = charLength;
		}

		String getDataType() {
			return mDatatype;		
		}

		int getCharLength() {
			return mCharlength;
		}
	}
}
