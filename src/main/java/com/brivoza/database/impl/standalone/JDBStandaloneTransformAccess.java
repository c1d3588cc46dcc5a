package com.brivoza.database.impl.standalone;

import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessDelegate;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.formatter.DataFormatter;
import com.brivoza.database.impl.transform.JDBParameterTransform;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.DatabaseSignon;

/**
 * The transform layer of a standalone connection, which has no specs: tables and columns keep
 * their names, columns of a select over several tables are qualified by the aliases T0, T1, ...,
 * and values are converted to <code>SQLObject</code>s by their Java type. On an Oracle data
 * source a string compared with or written to a column is checked against that column, so NCHAR
 * columns get their blank padding.
 */
public class JDBStandaloneTransformAccess extends JDBPhysicalAccessDelegate implements JDBPhysicalAccess
{
    private DatabaseDataSource mDataSource;
    private DataFormatter mDataFormatter;
    private StandaloneTransform mTransform = new StandaloneTransform();

    public JDBStandaloneTransformAccess(JDBCondensedAccessHandle handle,
                                        JDBPhysicalAccess delegate,
                                        DatabaseDataSource dataSource,
                                        DatabaseSignon databaseSignon,
                                        ObjectLookupService objectLookupService)
    {
        super(handle, delegate);
        mDataSource = dataSource;
        // The formatter's column lookup opens its own connection with this signon's user and
        // password, apart from the delegate's connection.
        mDataFormatter = new SQLObjectDataFormatter(dataSource, databaseSignon);
    }

    @Override
    public JDBResultSet select(JDBSelectParameters parameters) throws JDBException
    {
        JDBResultSet resultSet = super.select(mTransform.transformSelect(parameters));
        // Parameters go down in physical form and the rows that come back are wrapped to convert
        // each value to logical form.
        return new JDBSimplePhysicalToLogicalResultSet(resultSet, mDataFormatter, mDataSource);
    }

    @Override
    public long count(JDBSelectParameters parameters) throws JDBException
    {
        // Count shares the select transform but returns a number, so no result conversion is
        // needed.
        return super.count(mTransform.transformSelect(parameters));
    }

    @Override
    public long insert(JDBInsertParameters parameters) throws JDBException
    {
        return super.insert(mTransform.transformInsert(parameters));
    }

    @Override
    public long update(JDBUpdateParameters parameters) throws JDBException
    {
        return super.update(mTransform.transformUpdate(parameters));
    }

    @Override
    public long delete(JDBDeleteParameters parameters) throws JDBException
    {
        return super.delete(mTransform.transformDelete(parameters));
    }

    /**
     * Column metadata for the NCHAR check is read only from Oracle.
     */
    private boolean isOracle()
    {
        return mDataSource.getDatabaseType().isOracle() || mDataSource.getDatabaseType().isE1Oracle();
    }

    /**
     * The scope is the array of table names.
     */
    private class StandaloneTransform extends JDBParameterTransform
    {
        protected Object newScope(JDBDatabaseObject[] logicalTables)
        {
            // Position i of the scope array is the name of table i, which getPhysicalTable relies
            // on.
            String[] names = new String[logicalTables.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = logicalTables[i].getName();
            }
            return names;
        }

        protected JDBTable getPhysicalTable(Object scope, int index)
        {
            return new JDBTable(((String[]) scope)[index]);
        }

        protected JDBField getPhysicalField(Object scope, JDBField logicalField) throws JDBException
        {
            return JDBStandaloneTransformColumnName.createColName((String[]) scope, logicalField);
        }

        protected Object getPhysicalValue(Object scope, JDBField logicalField, Object logicalValue)
            throws JDBException
        {
            String[] names = (String[]) scope;
            // Without Oracle or a column name there is no metadata to check, so table and column
            // are passed as null and no lookup query runs.
            if (!isOracle() || logicalField.getField() == null) {
                return mDataFormatter.convertFromLogicalToPhysicalFormat(logicalValue, null, null);
            }
            // With one table the scope name is used; with several, the field's own database object
            // names its table.
            String table = names.length == 1 ? names[0] : logicalField.getDatabaseObject().getName();
            return mDataFormatter.convertFromLogicalToPhysicalFormat(logicalValue, table, logicalField.getField());
        }

        /**
         * Rows keep their fields and convert each value as it is read.
         */
        protected JDBFieldMap getPhysicalRow(Object scope, JDBFieldMap logicalRow)
        {
            // On other databases the array is withheld, so the row map skips the column lookup as
            // well.
            return new JDBSimpleLogicalToPhysicalFieldMap(logicalRow, mDataSource, mDataFormatter,
                                                          isOracle() ? (String[]) scope : null);
        }
    }
}
