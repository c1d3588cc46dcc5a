package com.brivoza.database.impl.stub;

import com.brivoza.base.util.Chain;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBIndexMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.database.impl.condensed.JDBCondensedAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccessBase;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.resultset.JDBFilteredResultSet;
import com.brivoza.database.impl.resultset.JDBLocalResultSet;
import com.brivoza.system.security.SecurityToken;
import java.util.prefs.Preferences;

import java.util.LinkedList;
import java.util.List;

/**
 * This is a read-only access over the system Preferences tree. Every write, count, transaction and
 * existence check throws OPERATION_NOT_SUPPORT_BY_STUB.
 */
public class JDBStubAccess extends JDBCondensedAccessBase implements JDBCondensedAccess
{
    /**
     * @param handle provides access to the owner of this class
     */
    public JDBStubAccess(JDBCondensedAccessHandle handle, JDBCondensedAccess access)
    {
        // The second argument is ignored, so this constructor behaves exactly like the
        // single-argument one.
        super(handle);
    }
    
    public JDBStubAccess(JDBCondensedAccessHandle handle)
    {
        super(handle);
    }
    
    /* (non-Javadoc)
     * @see com.brivoza.database.impl.condensed.JDBCondensedAccessBase#trace(com.brivoza.base.util.Chain)
     */
    public void trace(Chain chain)
    {
        super.trace(chain);
    }
    
    public void close() throws JDBException
    {
    }
    
    public long count(JDBSelectParameters parms) throws JDBException
    {
        throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORT_BY_STUB);
    }
 
    /**
     * Delete is not supported by the stub.
     * @param parms
     * @return never returns
     * @throws JDBException always
     */
    public long delete(JDBDeleteParameters parms) throws JDBException
    {
        throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORT_BY_STUB);
    }

    /**
     * Insert is not supported by the stub.
     * @param parms
     * @return never returns
     * @throws JDBException always
     */
    public long insert(JDBInsertParameters parms) throws JDBException
    {
        throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORT_BY_STUB);
    }

    /**
     * Select entries from the system preferences tree
     * @param parms
     * @return A JDBResultSet object containing selected data.
     *         The result set can be empty.
     * @throws JDBException
     */
    public JDBResultSet select(JDBSelectParameters parms) throws JDBException
    {
        // Use local result set
        JDBLocalResultSet resultSet;
        
        // Build a list of match entry 
        List entryList = new LinkedList();

        // Get required table.columns or table.* from parameters
        JDBDatabaseObject dbObj = parms.getDatabaseObject();
        JDBField fields[] = parms.getFields();
        
        // The database object is assumed to be a JDBTable; any other object type makes this cast
        // fail.
        String table = ((JDBTable)dbObj).getName();

        // Build path
        Preferences rootNode = Preferences.systemRoot();
        // Each table maps to the node /com/brivoza/database/<table>. Each child node of that
        // node is one row, and the child's keys are the column names.
        String path = "/com/brivoza/database/"+table;     

        // Get table path
        try
        {
                    // Preferences.node creates missing nodes, so a table with no data yields an
                    // empty row list instead of an error.
                    Preferences tableNode = rootNode.node(path);
                    String entryKeys[] = tableNode.childrenNames();

                    // For each entry, read the table entry and add into entryList
                    for (int i=0;i<entryKeys.length;i++)
                    {
                        // Create a JDBFieldAssignment for it
                        JDBFieldAssignment entry = new JDBFieldAssignment();
                        Preferences node = tableNode.node(entryKeys[i]);
                        String keys[] = node.keys();
                        
                        String value = null;
                        for (int j=0;j< keys.length; j++)
                        {
                            value = node.get(keys[j], "");                                            
                            // Every value is read as a String, and the string's length is used as
                            // the field size.
                            entry.addField(keys[j],value,value.length(),value.getClass());
                        }
                        // A child node without any keys is skipped, not returned as an empty row.
                        if (keys.length>0) entryList.add(entry);
                    }
        
        }
        catch (Exception e)
        {
            // Any preferences failure is wrapped unchanged into a JDBException.
            throw new JDBException(e);
        }
        
        // Convert list to array
        int size = entryList.size();
        if (size > 0)
        {
            JDBFieldAssignment records[] = new JDBFieldAssignment[size];
            for (int i=0;i<size;i++)
            {
                records[i] = (JDBFieldAssignment)entryList.get(i);
            }
            // Build a result set.
            resultSet = new JDBLocalResultSet(records[0].getFieldMetaData(),records,true);

            // Metadata comes from the first row only, so every row is expected to carry the same
            // keys. The filtered set then narrows the result to the requested fields.
            return new JDBFilteredResultSet(resultSet,fields,true);
        }
        else
        {
            // When nothing matches, an empty unfiltered result set is returned, so the requested
            // fields are not applied.
            return new JDBLocalResultSet();
        }
    }

    /**
     * Update is not supported by the stub.
     * @param parms
     * @return never returns
     * @throws JDBException always
     */
    public long update(JDBUpdateParameters parms) throws JDBException
    {
        throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORT_BY_STUB);
    }

    /**
     * Transactions are not supported by the stub.
     * 
     * @return never returns
     * @throws JDBException always
     */
    public JDBTransaction getTransaction() throws JDBException
    {
        throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORT_BY_STUB);
    }
    
    /* (non-Javadoc)
     * @see com.brivoza.database.impl.condensed.JDBCondensedAccess#getIndexInfo(com.brivoza.database.base.JDBDatabaseObject)
     */
    public JDBIndexMap getIndexInfo(JDBDatabaseObject dbObj) throws JDBException
    {
        // No index information exists for preference data, so both overloads return null rather
        // than throwing.
        return null;
    }

    public JDBIndexMap getIndexInfo(JDBDatabaseObject dbObj,boolean includeIfNoDataspy) throws JDBException
    {
        return null;
    }
 
    public SecurityToken getToken() throws JDBException
    {
        // The stub has no security context, so asking for a token always fails.
        throw new JDBException(JDBErrorCode.NO_TOKEN_AVAILABLE);
    }

    public boolean doesTableExist(JDBDatabaseObject dbObj) throws JDBException
    {
        throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORT_BY_STUB);
    }

}
