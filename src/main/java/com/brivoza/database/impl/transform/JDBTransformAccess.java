package com.brivoza.database.impl.transform;

import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.as400.AS400FormattingSupport;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessDelegate;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.formatter.JDBDataFormatter;
import com.brivoza.database.impl.formatter.JDBFormattingDatabaseSupport;
import com.brivoza.database.impl.formatter.SQLObject;
import com.brivoza.database.impl.oracle.OracleFormattingSupport;
import com.brivoza.database.impl.sqlserver.SQLServerFormattingSupport;
import com.brivoza.database.impl.udb.UDBFormattingSupport;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;
import com.brivoza.services.objectlookup.ObjectLookupService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The transform layer of a connection with specs. The composite table spec of each table gives
 * its SQL name, the prefix of its physical columns and the data dictionary item of each column:
 * logical fields become physical columns, values are converted to the physical form of their
 * item, a row to insert gets the default value of every column it does not name, and the rows
 * read are converted back to their logical form.
 * <p>
 * On an AS/400 data source without LOB support, binary values longer than the base table column
 * are chained into F98BLOB through the raw physical connection.
 */
public class JDBTransformAccess extends JDBPhysicalAccessDelegate implements JDBPhysicalAccess
{
    /**
     * That is 30 * 1000 = 30000 bytes. A longer binary value is split; one of exactly 30000 bytes
     * stays whole in the row.
     */
    private static final int MAX_AS400_BLOB_SIZE = 30 * 1000;

    private SpecMap mSpecMap;
    private DatabaseDataSource mDataSource;
    private JDBPhysicalAccess mPhysicalConnection;
    private JDBFormattingDatabaseSupport mFormattingSupport;
    private JDBDataFormatter mDataFormatter;
    private JDBChainedBinaryAccess mChainedBinaryAccess;
    private SpecTransform mTransform = new SpecTransform();

    /**
     * @param delegate the access to hand the physical operations to.
     * @param physicalConnection the physical connection, used to read table metadata and the
     * F98BLOB overflow table.
     */
    public JDBTransformAccess(JDBCondensedAccessHandle handle,
                              JDBPhysicalAccess delegate,
                              SpecMap specMap,
                              DatabaseDataSource dataSource,
                              JDBPhysicalAccess physicalConnection,
                              boolean currencyEnvironment,
                              ObjectLookupService objectLookupService)
        throws JDBException
    {
        super(handle, delegate);
        mSpecMap = specMap;
        mDataSource = dataSource;
        mPhysicalConnection = physicalConnection;
        // A database type with no formatting support throws here, so no access is built for it.
        mFormattingSupport = getFormattingSupport(dataSource.getDatabaseType());
        mDataFormatter = new JDBDataFormatter(dataSource, mFormattingSupport, currencyEnvironment);
        mChainedBinaryAccess = new JDBChainedBinaryAccess(physicalConnection, dataSource, mFormattingSupport);
    }

    /**
     * Returns the formatting capabilities of the vendor of a database type.
     */
    static JDBFormattingDatabaseSupport getFormattingSupport(DatabaseType type) throws JDBException
    {
        if (type.isOracle() || type.isE1Oracle()) {
            return OracleFormattingSupport.getInstance();
        }
        else if (type.isSQLServer()) {
            return SQLServerFormattingSupport.getInstance();
        }
        else if (type.isUDB()) {
            return UDBFormattingSupport.getInstance();
        }
        else if (type.isAS400()) {
            return AS400FormattingSupport.getInstance();
        }
        throw new JDBException(JDBErrorCode.INVALID_DATASOURCE_TYPE, type, null);
    }

    @Override
    public JDBResultSet select(JDBSelectParameters parameters) throws JDBException
    {
        // The logical parameters are still needed below to convert the rows read back to their
        // logical form.
        JDBSelectParameters physical = mTransform.transformSelect(parameters);
        JDBResultSet resultSet = super.select(physical);
        if (parameters.getUnionSubqueries() != null) {
            // The columns of a union come from several tables, so they are handed on as read.
            return resultSet;
        }
        // A second scope over the same logical tables is made for reading back, which fetches the
        // specs again.
        Scope scope = (Scope) mTransform.newScope(parameters.getDatabaseObjects());
        JDBField[] logicalFields = parameters.getFields();
        // For null fields this uses the same getAllFields as SpecTransform.getSelectedFields, so
        // the read-back fields line up with the columns selected.
        if (logicalFields == null) {
            logicalFields = scope.getAllFields();
        }
        DDInfo[] ddInfos = new DDInfo[logicalFields.length];
        for (int i = 0; i < logicalFields.length; i++) {
            // A field with no column name gets no data dictionary item, and its entry stays null.
            ddInfos[i] = logicalFields[i].getField() == null ? null : scope.getDDInfo(logicalFields[i]);
        }
        // There is one formatter per table, and all of them are the connection's formatter.
        JDBDataFormatter[] formatters = new JDBDataFormatter[scope.mTableInfos.length];
        for (int i = 0; i < formatters.length; i++) {
            formatters[i] = mDataFormatter;
        }
        try {
            return new JDBTransformResultSet(resultSet, scope.mDataSources, mChainedBinaryAccess, scope.mTableInfos,
                                             ddInfos, logicalFields, parameters.isMultipleTables(), formatters,
                                             mFormattingSupport.supportsSpecialColumns());
        }
        catch (JDBException e) {
            // The result set read from the delegate is closed if wrapping it fails, so it is not
            // left open.
            resultSet.close();
            throw e;
        }
    }

    @Override
    public long count(JDBSelectParameters parameters) throws JDBException
    {
        // A count returns no rows, so nothing needs converting back.
        return super.count(mTransform.transformSelect(parameters));
    }

    /**
     * Inserts the rows, each completed with the default values of the columns it does not name.
     * A binary value too long for its AS/400 column keeps its first part in the row and the rest
     * goes to F98BLOB.
     */
    @Override
    public long insert(JDBInsertParameters parameters) throws JDBException
    {
        JDBInsertParameters physical = mTransform.transformInsert(parameters);
        // An insert from a subquery gets no default values and no binary split.
        if (physical.getSubquery() != null) {
            return super.insert(physical);
        }
        Scope scope = (Scope) mTransform.newScope(new JDBDatabaseObject[] { parameters.getDatabaseObject() });
        JDBFieldMap[] rows = physical.getFieldAssignment();
        JDBFieldMap[] logicalRows = parameters.getFieldAssignment();
        // Entry i holds the part of row i that goes to F98BLOB, or null when that row has none.
        byte[][] overflow = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            JDBFieldAssignment row = (JDBFieldAssignment) rows[i];
            // splitBlob reads physical value i for logical field i. The logical fields must
            // therefore keep their positions at the front of the physical row after the defaults
            // are added.
            addDefaultValues(scope, logicalRows[i], row);
            overflow[i] = splitBlob(scope, logicalRows[i], row);
        }
        // All base rows are inserted before any chain is written; each chain is given its physical
        // row and the key fields of the table.
        long count = super.insert(physical);
        for (int i = 0; i < rows.length; i++) {
            if (overflow[i] != null) {
                mChainedBinaryAccess.insert(scope.mTableInfos[0].getTableSQLName(), rows[i],
                                            scope.getKeyDDInfos(), scope.getKeyFields(), overflow[i]);
            }
        }
        return count;
    }

    @Override
    public long update(JDBUpdateParameters parameters) throws JDBException
    {
        JDBUpdateParameters physical = mTransform.transformUpdate(parameters);
        Scope scope = (Scope) mTransform.newScope(new JDBDatabaseObject[] { parameters.getDatabaseObject() });
        // Only a table with a chained column and a plain assignment can have a chained value
        // changed here. The overflow passed on may be null when the new value fits in the row.
        if (scope.hasChainedBlob() && parameters.getFieldAssignment() != null) {
            byte[] overflow = splitBlob(scope, parameters.getFieldAssignment(),
                                        (JDBFieldAssignment) physical.getFieldAssignment());
            // The chains of the rows to update are replaced before their base rows change.
            mChainedBinaryAccess.update(physical, scope.getKeyDDInfos(), scope.getKeyFields(),
                                        scope.mTableInfos[0], overflow);
        }
        return super.update(physical);
    }

    @Override
    public long delete(JDBDeleteParameters parameters) throws JDBException
    {
        JDBDeleteParameters physical = mTransform.transformDelete(parameters);
        Scope scope = (Scope) mTransform.newScope(new JDBDatabaseObject[] { parameters.getDatabaseObject() });
        // The chains are removed first, while the selection still matches their base rows.
        if (scope.hasChainedBlob()) {
            mChainedBinaryAccess.delete(physical, scope.getKeyDDInfos(), scope.getKeyFields(), scope.mTableInfos[0]);
        }
        return super.delete(physical);
    }

    /**
     * Adds to the physical row every column of the table that the logical row does not name,
     * with the default value of its data dictionary item.
     */
    private void addDefaultValues(Scope scope, JDBFieldMap logicalRow, JDBFieldAssignment physicalRow)
        throws JDBException
    {
        // The row's fields may name the table or not, so they are matched by column name.
        JDBFieldMetaData metaData = logicalRow.getFieldMetaData();
        // The set holds bare column names, so a qualified and an unqualified field for the same
        // column count as the same column.
        Set given = new HashSet();
        for (int i = 0; i < metaData.getFieldCount(); i++) {
            given.add(metaData.getField(i).getField());
        }
        Vector columns = scope.mTableInfos[0].getColumns();
        for (int i = 0; i < columns.size(); i++) {
            // The spec's columns are unqualified names of the single table at index 0.
            JDBField column = new JDBField(columns.elementAt(i).toString());
            if (!given.contains(column.getField())) {
                physicalRow.addField(mTransform.getPhysicalField(scope, column),
                    mDataFormatter.convertDefaultValues(scope.mTableInfos[0], scope.getDDInfo(column)));
            }
        }
    }

    /**
     * Cuts a binary value too long for its chained AS/400 column down to the column size in the
     * physical row and returns the rest, or null when nothing is chained.
     */
    private byte[] splitBlob(Scope scope, JDBFieldMap logicalRow, JDBFieldAssignment physicalRow)
        throws JDBException
    {
        if (!scope.hasChainedBlob()) {
            return null;
        }
        JDBFieldMetaData metaData = logicalRow.getFieldMetaData();
        for (int i = 0; i < metaData.getFieldCount(); i++) {
            JDBField field = metaData.getField(i);
            Object value = logicalRow.getValue(i);
            // At most one value per row is split: the first oversized binary value found.
            if (mChainedBinaryAccess.isAS400BinaryObject(scope.getDDInfo(field)) && value instanceof byte[]
                && ((byte[]) value).length > MAX_AS400_BLOB_SIZE) {
                String table = scope.mTableInfos[0].getTableSQLName();
                Map segments = mChainedBinaryAccess.getBaseAndOverflowBlobSegments(table, (byte[]) value);
                // The physical value is changed in place to the base segment, so the row that is
                // inserted or updated carries only the first part. The segments are keyed by the
                // table's SQL name and by "F98BLOB".
                SQLObject base = (SQLObject) physicalRow.getValue(i);
                base.setValue(segments.get(table));
                return (byte[]) segments.get("F98BLOB");
            }
        }
        return null;
    }

    /**
     * The specs of the tables of one select, subquery or write.
     */
    private class Scope
    {
        private JDBDatabaseObject[] mLogicalTables;
        private JDBCompositeTableDDInfo[] mSpecs;
        private TableInfo[] mTableInfos;
        private DatabaseDataSource[] mDataSources;
        private JDBFieldMetaData[] mMetaData = null;

        /**
         * A spec error caused by a JDBException is rethrown as that exception; any other spec
         * error is wrapped. Every table in the scope uses the connection's one data source.
         */
        Scope(JDBDatabaseObject[] logicalTables) throws JDBException
        {
            mLogicalTables = logicalTables;
            mSpecs = new JDBCompositeTableDDInfo[logicalTables.length];
            mTableInfos = new TableInfo[logicalTables.length];
            mDataSources = new DatabaseDataSource[logicalTables.length];
            for (int i = 0; i < logicalTables.length; i++) {
                try {
                    mSpecs[i] = (JDBCompositeTableDDInfo) mSpecMap.getSpec(
                        new SpecReference(logicalTables[i].getName(), SpecType.COMPOSITE_TABLE));
                }
                catch (SpecException e) {
                    if (e.getCause() instanceof JDBException) {
                        throw (JDBException) e.getCause();
                    }
                    throw new JDBException(e);
                }
                mTableInfos[i] = mSpecs[i].getTableInfo();
                mDataSources[i] = mDataSource;
            }
        }

        int getTableLocation(JDBField logicalField) throws JDBException
        {
            return JDBTransformColumnName.getTableLocation(mTableInfos, logicalField);
        }

        DDInfo getDDInfo(JDBField logicalField) throws JDBException
        {
            return mSpecs[getTableLocation(logicalField)].getDDInfo(logicalField.getField());
        }

        /**
         * Returns the physical metadata of the tables, read once, for the full column check.
         */
        JDBFieldMetaData[] getMetaData() throws JDBException
        {
            // The metadata is read only when the full check asks for it, then kept for the life of
            // the scope; JDBDatabaseMetaDataMap also caches it across scopes.
            if (mMetaData == null) {
                mMetaData = new JDBFieldMetaData[mTableInfos.length];
                for (int i = 0; i < mTableInfos.length; i++) {
                    mMetaData[i] = JDBDatabaseMetaDataMap.getMetaData(mDataSource, mTableInfos[i].getTableSQLName(),
                                                                      mPhysicalConnection);
                }
            }
            return mMetaData;
        }

        /**
         * Returns every column of every table, qualified by its table when there are several.
         */
        JDBField[] getAllFields()
        {
            Vector fields = new Vector();
            for (int i = 0; i < mTableInfos.length; i++) {
                // The instance counts earlier tables with the same logical name, so a table used
                // twice can be told apart: tables A, B, A get instances 0, 0, 1.
                int instance = 0;
                for (int j = 0; j < i; j++) {
                    if (mLogicalTables[j].getName().equals(mLogicalTables[i].getName())) {
                        instance++;
                    }
                }
                Vector columns = mTableInfos[i].getColumns();
                for (int c = 0; c < columns.size(); c++) {
                    String column = columns.elementAt(c).toString();
                    // A single table gives unqualified fields; with several tables, each field
                    // names its table and instance.
                    fields.add(mTableInfos.length == 1 ? new JDBField(column)
                               : new JDBField(new JDBTable(mLogicalTables[i].getName()), column, instance));
                }
            }
            return (JDBField[]) fields.toArray(new JDBField[fields.size()]);
        }

        /**
         * Tells whether the single table of a write has a column chained into F98BLOB.
         */
        boolean hasChainedBlob()
        {
            // A vendor that is not a candidate for chaining never chains, whatever the column
            // types.
            if (!mFormattingSupport.isCandidateForChaining()) {
                return false;
            }
            Vector columns = mTableInfos[0].getColumns();
            for (int i = 0; i < columns.size(); i++) {
                // Columns without a data dictionary item are skipped.
                DDInfo ddInfo = mSpecs[0].getDDInfo(columns.elementAt(i).toString());
                if (ddInfo != null && mChainedBinaryAccess.isAS400BinaryObject(ddInfo)) {
                    return true;
                }
            }
            return false;
        }

        JDBField[] getKeyFields() throws JDBException
        {
            Vector keys = mTableInfos[0].getPrimaryKeys();
            JDBField[] fields = new JDBField[keys.size()];
            for (int i = 0; i < fields.length; i++) {
                // Key fields are mapped like any other field, including the column check when it
                // is full.
                fields[i] = mTransform.getPhysicalField(this, new JDBField(keys.elementAt(i).toString()));
            }
            return fields;
        }

        DDInfo[] getKeyDDInfos()
        {
            Vector keys = mTableInfos[0].getPrimaryKeys();
            DDInfo[] ddInfos = new DDInfo[keys.size()];
            for (int i = 0; i < ddInfos.length; i++) {
                ddInfos[i] = mSpecs[0].getDDInfo(keys.elementAt(i).toString());
            }
            return ddInfos;
        }
    }

    private class SpecTransform extends JDBParameterTransform
    {
        protected Object newScope(JDBDatabaseObject[] logicalTables) throws JDBException
        {
            return new Scope(logicalTables);
        }

        protected JDBTable getPhysicalTable(Object scope, int index)
        {
            return new JDBTable(((Scope) scope).mTableInfos[index].getTableSQLName());
        }

        /**
         * The column is checked against the physical table only with the full spec consistency
         * check.
         */
        protected JDBField getPhysicalField(Object scope, JDBField logicalField) throws JDBException
        {
            Scope s = (Scope) scope;
            // The property is read on every field mapping. Null or "full" means the full check
            // against the physical metadata. Any other value is passed on as it is, with no
            // metadata.
            String validation = (String) getHandle().getConnectionProperty(JDBPropertyName.SPEC_CONSISTENCY_CHECK).get();
            boolean full = validation == null || validation.equals("full");
            return JDBTransformColumnName.createColName(s.mDataSources, s.mTableInfos, logicalField,
                                                        full ? s.getMetaData() : null,
                                                        mFormattingSupport.supportsSpecialColumns(), validation);
        }

        protected Object getPhysicalValue(Object scope, JDBField logicalField, Object logicalValue)
            throws JDBException
        {
            Scope s = (Scope) scope;
            // The value is converted with the spec of the table the field resolves to, so a
            // qualified field in a join uses its own table's item.
            return mDataFormatter.convertFromLogicalToPhysicalFormat(
                logicalValue, s.mTableInfos[s.getTableLocation(logicalField)], s.getDDInfo(logicalField));
        }

        /**
         * A select of all fields reads the columns of the specs, in spec order.
         */
        protected JDBField[] getSelectedFields(Object scope, JDBField[] logicalFields) throws JDBException
        {
            // Null is replaced before mapping, so the physical select lists the spec columns
            // explicitly, in the order select() uses to read them back.
            return super.getSelectedFields(scope, logicalFields == null ? ((Scope) scope).getAllFields() : logicalFields);
        }
    }
}
