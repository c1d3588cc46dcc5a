/*
 * Binds lists of SQL values onto a JDBC PreparedStatement and, when app-level logging is on, logs
 * the statement text with its values. The two bulk bindObject methods walk a List or a
 * JDBFieldMap. They log each value either as a numbered "ParamN" line or by splicing it into the
 * SQL text in place of the next "?", then pass each value with its JDBC type to the per-value
 * binder. That binder picks a setter by java.sql.Types code and handles nulls, blank padding and
 * LOB choices according to its flags. Logging settings are read once from configuration when the
 * class loads.
 */
package com.brivoza.database.impl.sql;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.impl.config.JDBConfig;
import com.brivoza.database.impl.formatter.SQLObject;
import com.brivoza.database.impl.physical.JDBPreparedStatement;
import com.brivoza.database.impl.physical.PreparedStatementDecorator;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Handles setting up of JDBC objects on a PreparedStatement.
 */
class SQLBind
{

    private static E1Logger sE1Logger = JdeLog.getE1Logger(SQLBind.class);

    /**
     * Section and key names looked up in the JDBC configuration for the logging options below.
     */
    private static final String LOGS_SECTION = "JDBj-LOGS";
    private static final String JDBC_INLINE = "sqlValInLine";
    private static final String JDBC_DELIMIT = "sqlValDeLimiter";
    private static final String JDBC_QUOTECHAR = "sqlValQuoteChar";
    /**
     * Field defaults; the quote character becomes "'" only when the lookup below returns its
     * default, and it stays null if an earlier lookup throws.
     */
    private static boolean bIsJdbcSqlValInLineOn = false;
    private static String sJdbcSqlValDeLimiter = null;
    private static String sJdbcSqlValQuoteChar = null;

    private static JDBException sJdbException = null;
    private static JDBConfig sConfig = JDBConfig.getInstance();

    /**
     * The three lookups run in order, so if one throws, it and the ones after it keep their field
     * defaults; the exception is kept in sJdbException rather than failing class loading.
     */
    static 
    {
    	try 
    	{
    	    bIsJdbcSqlValInLineOn = sConfig.getBooleanConfigValue(LOGS_SECTION, 
    	    		                                              JDBC_INLINE,false);
    	    sJdbcSqlValDeLimiter  = sConfig.getConfigValue(LOGS_SECTION, 
    	    		                                              JDBC_DELIMIT,null);
    	    sJdbcSqlValQuoteChar  = sConfig.getConfigValue(LOGS_SECTION,
    	    		                                              JDBC_QUOTECHAR,"'");
    	} 
        catch (JDBException e)
        {
        	sJdbException = e;
        }
    }

    private SQLBind()
    {
    }

    /**
     * bindObject(StringBuffer sqlBuf,List s,PreparedStatement ps) - This method
     * appends the values of s to a string buffer representation of SQL
     * statement(used for debugging). It also binds these values on a prepared
     * statement for run time
     * 
     * @param sql
     *            A string buffer representation of the sql query.
     * @param s
     *            List of SQL objects.
     * @param ps
     *            Prepared statement.
     * @throws SQLException
     */
    static void bindObject(StringBuffer sql, List s, PreparedStatement ps, boolean isOracle, 
    		               boolean isSybase, boolean isDB2, DatabaseDataSource dds)
            throws SQLException
    {
        // JDBC parameter indices start at 1, so bindIndex runs 1, 2, 3 while the iterator starts
        // at the list's first element.
        int bindIndex = 1;
        if (sE1Logger.isApp())
        {
        	// In inline mode the SQL text is logged once at the end with values filled in, so the
        	// plain text and the header line are logged here only when inline mode is off.
        	if(!bIsJdbcSqlValInLineOn)
        	{
              sE1Logger.app(LogUtils.SYS_JDBJ, sql.toString(), null, null, null);
              sE1Logger.app(LogUtils.SYS_JDBJ, " SQL statement parameter marker values are : ", null, null, null);
        	}
        }
        SQLObject _sqlObj = null;
        int index = 0;
        for (Iterator iterator = s.iterator(); iterator.hasNext(); index++)
        {
            _sqlObj = (SQLObject) iterator.next();
            Object val = _sqlObj.getValue();
           
            if (sE1Logger.isApp())
            {
            	if(bIsJdbcSqlValInLineOn)
            	{
            		// Each value replaces the first "?" still in the buffer, so values fill
            		// markers left to right. Example: "A = ? AND B = ?" becomes "A = v1 AND B = ?"
            		// and then "A = v1 AND B = v2", where vN is each object's toString with the
            		// configured quote character, followed by the delimiter when one is set.
            		int position = sql.indexOf("?");
                	if( position!=-1 )
                    {
                		String valInLine=_sqlObj.toString(sJdbcSqlValQuoteChar);
        	            // This edits the caller's StringBuffer itself, so after the call it holds
        	            // the filled-in text rather than the original SQL.
        	            sql.deleteCharAt(position);
        	            sql.insert(position, valInLine);
        	            if(sJdbcSqlValDeLimiter != null)
        	            {
        	              sql.insert(position+valInLine.length(), sJdbcSqlValDeLimiter);
        	            }
                    }	
            	}
            	else
            	{
                  StringBuffer buffer = new StringBuffer(100);
                  buffer.append(" Param");
                  buffer.append(bindIndex);
                  buffer.append(" : ");
                  buffer.append(_sqlObj);
                  buffer.append(",");
                  sE1Logger.app(LogUtils.SYS_JDBJ, buffer.toString(), null, null, null);
            	}
            }

            // isOracle, isSybase and isDB2 go positionally to the private overload as useRTRIM,
            // useClobForClobStrings and formOfUseOn, and temporary LOBs are off on this path.
            bindObject(bindIndex++, val, _sqlObj.getJDBCType(), ps,
                       isOracle, isSybase, isDB2, dds);

        }
        // Logs the SQL once with its markers replaced by values, only when inline mode is on.
        if (sE1Logger.isApp())
        {
            if(bIsJdbcSqlValInLineOn)
            {
            	sE1Logger.app(LogUtils.SYS_JDBJ, sql.toString(), null, null, null);
            }
        }

    }

    /**
     * bindObject(StringBuffer sqlBuf, JDBFieldMap s,int size
     * ,PreparedStatement ps) - This method appends the values of s to a string 
     * buffer representation of SQL statement(used for debugging).It also binds 
     * these values on a prepared statement for run time
     * 
     * @param sqlBuf
     *            A string buffer representation of the sql query.
     * @param s
     *            JDBFieldMap of SQL objects.
     * @param size
     *            Size of field map.
     * @param ps
     *            Prepared statement.
     * @throws JDBException
     * @throws SQLException
     */
    static void bindObject(StringBuffer sql, JDBFieldMap s, int size,
            PreparedStatement ps, boolean isOracle, boolean isSybase, 
            boolean isDB2, DatabaseDataSource dds) throws JDBException,
            SQLException
    {
        if (sE1Logger.isApp())
        {
          if(!bIsJdbcSqlValInLineOn)
          {
            sE1Logger.app(LogUtils.SYS_JDBJ, sql.toString(), null, null, null);
            sE1Logger.app(LogUtils.SYS_JDBJ, " SQL statement parameter marker values are : ",
                          null, null, null);
          }
        }
        SQLObject _sqlObj;
        Object val;
        // i is the 1-based JDBC parameter index while the field map is read 0-based, so parameter
        // i takes map entry i - 1; size comes from the caller and is not checked against the map
        // here.
        for (int i = 1; i <= size; i++)
        {
            _sqlObj = (SQLObject) s.getValue(i - 1);
            val = _sqlObj.getValue();
            if (sE1Logger.isApp())
            {
            	if(bIsJdbcSqlValInLineOn)
            	{
            		int position = sql.indexOf("?");
                	if( position!=-1 )
                    {
                		String valInLine=_sqlObj.toString(sJdbcSqlValQuoteChar);
        	            sql.deleteCharAt(position);
        	            sql.insert(position, valInLine);
        	            if(sJdbcSqlValDeLimiter != null)
        	            {
        	              sql.insert(position+valInLine.length(), sJdbcSqlValDeLimiter);
        	            }
        	        }
            	}
            	else
            	{
                  StringBuffer buffer = new StringBuffer(100);
                  buffer.append(" Param");
                  buffer.append(i);
                  buffer.append(" : ");
                  buffer.append(_sqlObj);
                  buffer.append(",");
                  sE1Logger.app(LogUtils.SYS_JDBJ, buffer.toString(), null, null, null);
            	}
            }
            // Same positional flag mapping, with useTempLobs fixed to false, as the List overload.
            bindObject(i, val, _sqlObj.getJDBCType(), ps,
            		   isOracle, isSybase, isDB2, dds);
        }

        if (sE1Logger.isApp())
        {
        	if(bIsJdbcSqlValInLineOn)
            {
        	  sE1Logger.app(LogUtils.SYS_JDBJ, sql.toString(), null, null, null);
            }
        }
    }

    /**
     * bindObject(int index,Object val,int dataType,PreparedStatement stmt) -
     * This method binds a value,data type pair to a prepared statement.
     * 
     * @param index
     *            bind variable index
     * @param val
     *            variable value
     * @param dataType
     *            variable data type
     * @param prep
     * @throws SQLException
     */
    static void bindObject(int index, Object val, int dataType,
            PreparedStatement prep, boolean useTempLobs,
            boolean useRTRIM,
            /* use setString for CLOB strings instead of a character stream */
            boolean useClobForClobStrings,
            boolean formOfUseOn,
            DatabaseDataSource dds)
            throws SQLException
    {
        // The Types code, not the runtime class of val, picks the setter, and val must be the
        // matching wrapper or array type, e.g. a Long for BIGINT; any other class fails the cast
        // with ClassCastException.
        switch (dataType)
        {
        case Types.BIGINT:
            // Primitive setters unbox val, so a null value is bound through setNull instead.
            if (val != null)
            {
                prep.setLong(index, ((Long) val).longValue());
            }
            else
            {
                prep.setNull(index, Types.BIGINT);
            }
            break;

        case Types.TINYINT:
            if (val != null)
            {
                prep.setByte(index, ((Byte) val).byteValue());
            }
            else
            {
                prep.setNull(index, Types.TINYINT);
            }
            break;

        case Types.LONGVARBINARY:
            {
                int binLen = 0;
                ByteArrayInputStream x = null;
                if (val != null)
                {
                    binLen = ((byte[]) val).length;
                    x = new ByteArrayInputStream((byte[]) val);
                }
                // A null array binds a null stream with length 0; otherwise the length is the
                // array's byte count.
                prep.setBinaryStream(index, x, binLen);
            }
            break;

        case Types.BINARY:
            // Fall thru
        case Types.VARBINARY:
            // The value is passed as is, so a null array reaches setBytes unchanged.
            byte[] bytes = (byte[]) val;
            prep.setBytes(index, bytes);
            break;

        case Types.LONGVARCHAR:
            // SQL Server without form-of-use takes the whole string through setString; every other
            // case streams it, with the length counted in chars, e.g. "abc" streams 3.
            if (!formOfUseOn && dds.getDatabaseType().isSQLServer())
            {
                prep.setString(index, (String) val);
            }
            else
            {
                int charLen = 0;
                StringReader x = null;
                if (val != null)
                {
                    charLen = ((String) val).length();
                    x = new StringReader((String) val);
                }
                prep.setCharacterStream(index, x, charLen);
            }
            break;

        case Types.BIT:
            if (val != null)
            {
                prep.setBoolean(index, ((Boolean) val).booleanValue());
            }
            else
            {
                prep.setNull(index, Types.BIT);
            }
            break;

        case Types.BLOB:
            // Temporary LOB mode expects val to already be an Oracle BLOB and unwraps any
            // decorating statements to reach the driver's OraclePreparedStatement; otherwise val
            // is a byte array streamed like LONGVARBINARY.
            if (useTempLobs)
            {
                ((OraclePreparedStatement)PreparedStatementDecorator.unwindDelegates(prep)).setBLOB(index,(BLOB)val);
            }
            else
            {
                int blobLen = 0;
                ByteArrayInputStream x = null;
                if (val != null)
                {
                    blobLen = ((byte[]) val).length;
                    x = new ByteArrayInputStream((byte[]) val);
                }
                prep.setBinaryStream(index, x, blobLen);
            }
            break;

        case Types.CHAR:
        case Types.VARCHAR:
            if (val != null && ((String)val).length() == 1 && ((String)val).charAt(0)=='\0')
            {
                // a single NUL character is bound as a blank
                val = " ";
            }
            // Without RTRIM, empty strings are bound as they are; with it, both "" and a single
            // NUL become " ", and prep must be a JDBPreparedStatement for the casts below.
            if (!useRTRIM)
            {
                prep.setString(index, (String) val);
            }
            else
            {
                if (val != null && ((String) val).length() == 0)
                {
                    val = " ";
                }
                // Form-of-use marks the parameter before setString; otherwise setFixedCHAR does
                // the binding instead of setString.
                if (formOfUseOn)
                {
                    ((JDBPreparedStatement)prep).setFormOfUse(index);
                    prep.setString(index, (String) val);
                }
                else
                {
                    ((JDBPreparedStatement)prep).setFixedCHAR(index, (String) val);
                }
            }
            break;

        case Types.CLOB:
            // CLOBs take one of three routes: an Oracle CLOB object with temporary LOBs (marked
            // NCHAR first when form-of-use is on), a plain setString when clob-string binding is
            // chosen, or a character stream whose length is the string's char count.
            if (useTempLobs)
            {
              if (formOfUseOn)
              {
                  ((OraclePreparedStatement)PreparedStatementDecorator.unwindDelegates(prep)).setFormOfUse(index, OraclePreparedStatement.FORM_NCHAR);
              }
              ((OraclePreparedStatement)PreparedStatementDecorator.unwindDelegates(prep)).setCLOB(index, (CLOB)val);
            }
            else if ((useClobForClobStrings))
            {
                prep.setString(index, (String)val);
            }
            else
            {
                int clobLen = 0;
                StringReader x = null;
                if (val != null)
                {
                    clobLen = ((String) val).length();
                    x = new StringReader((String) val);
                }

                prep.setCharacterStream(index, x, clobLen);
            }

            break;

        case Types.DATE:
            // DATE, TIME, DECIMAL/NUMERIC, ARRAY and REF pass val straight to their setters, so
            // null goes through without setNull.
            Date dt = (Date)val;
            prep.setDate(index, dt);
            break;

        case Types.TIME:
            prep.setTime(index, (Time) val);
            break;

        case Types.TIMESTAMP:
          // only sets Timestamp as UTC (GMT) if value is not null
          if (val!=null)
          {
            // Non-null timestamps are bound with the shared UTC calendar, so the driver interprets
            // them in UTC rather than in the JVM's default zone.
            prep.setTimestamp(index, (Timestamp) val, SQLPhysicalConnection.UTC_CALENDAR);
          }
          else
          {
            prep.setNull(index, Types.TIMESTAMP);
          }
          break;

        case Types.INTEGER:
            if (val != null)
            {
                prep.setInt(index, ((Integer) val).intValue());
            }
            else
            {
                prep.setNull(index, Types.INTEGER);
            }
            break;

        case Types.SMALLINT:
            if (val != null)
            {
                prep.setShort(index, ((Short) val).shortValue());
            }
            else
            {
                prep.setNull(index, Types.SMALLINT);
            }
            break;

        case Types.DECIMAL:
        case Types.NUMERIC:
            BigDecimal bg = (BigDecimal) val;
            prep.setBigDecimal(index, bg);
            break;

        case Types.REAL:
            if (val != null)
            {
                prep.setFloat(index, ((Float) val).floatValue());
            }
            else
            {
                prep.setNull(index, Types.REAL);
            }
            break;

        case Types.DOUBLE:
            if (val != null)
            {
                prep.setDouble(index, ((Double) val).doubleValue());
            }
            else
            {
                prep.setNull(index, Types.DOUBLE);
            }
            break;

        case Types.ARRAY:
            prep.setArray (index, (Array)val);
            break;
        case Types.REF:
            prep.setRef (index, (Ref)val);
            break;
        default:
            if (val != null)
            {
                // Other type codes go to setObject with the code as target type; a null value is
                // bound through setString(index, null) instead.
                prep.setObject(index, val, dataType);
            }
            else
            {
                prep.setString(index, null);
            }
            break;
        }
    }

    /**
     * bindObject(int index,Object val,int dataType,PreparedStatement stmt) -
     * This method binds a value,data type pair to a prepared statement
     * without temporary LOBs.
     * 
     * @param index
     *            bind variable index
     * @param val
     *            variable value
     * @param dataType
     *            variable data type
     * @param prep
     * @throws SQLException
     */
    private static void bindObject(int index, Object val, int dataType,
            PreparedStatement prep, boolean useRTRIM,
            boolean useClobForClobStrings,
            boolean formOfUseOn,
            DatabaseDataSource dds) throws SQLException
    {
        // Delegates with useTempLobs fixed to false, so the bulk binders never take the Oracle
        // BLOB/CLOB object branches.
        bindObject(index, val, dataType, prep,
        		  /*useTempLobs*/ false, useRTRIM, useClobForClobStrings,
        		  formOfUseOn, dds);
    }
}
