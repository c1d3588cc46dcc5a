package com.brivoza.database.impl.security;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.util.CachedArrayList;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBCompositeSort;
import com.brivoza.database.base.JDBConjunctionOp;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBExistsSubquery;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBFieldSubquery;
import com.brivoza.database.base.JDBJoin;
import com.brivoza.database.base.JDBJoinSelection;
import com.brivoza.database.base.JDBKeySelection;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBRangeSelection;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.base.JDBSetSelection;
import com.brivoza.database.base.JDBSetSubquery;
import com.brivoza.database.base.JDBSort;
import com.brivoza.database.base.JDBSortField;
import com.brivoza.database.base.JDBSubquery;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.condensed.JDBCondensedAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccessDelegate;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.config.JDBConnectionProperty;
import com.brivoza.database.impl.config.JDBPropertyChangeEvent;
import com.brivoza.database.impl.config.JDBPropertyChangeListener;
import com.brivoza.database.impl.resultset.JDBColumnMaskedResultSet;
import com.brivoza.database.impl.resultset.JDBFieldSet;
import com.brivoza.database.services.security.SecurityEntry;
import com.brivoza.database.services.security.SecurityEntryFlagType;
import com.brivoza.database.services.security.SecurityTableManager;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;
import com.brivoza.system.security.Session;

import java.util.Iterator;

/**
 * This class extends a JDBCondensedAccessDelegate in order to apply the
 * security entries defined in the security tables for a specific data source.
 * When this class is linked into a JDBDataAccess object it will ensure that
 * all queries are only returning the rows the user is authorized to access and all
 * modifications of the underlying data are limited to the data values that the
 * user is authorized to modify.
 */

public class JDBSecurityAccess
    extends JDBCondensedAccessDelegate
    implements JDBCondensedAccess
{
    /**
     * E1Logger
     */
    private static E1Logger sE1Logger =
        JdeLog.getE1Logger(JDBSecurityAccess.class);

    /**
     * The property value that indicates that the property is not set.
     */
    private static final String NOT_SET = "not set";

    /**
     * The property value that indicates that exclusive application security has been overridden by the user.
     */
    private static final String ENABLED = "enabled";

    /**
     * The cached access to the application name property which is used in
     * conjunction with the SecurityTableManager to determine if exclusive
     * application security is in effect for the application and session.
     */
    private JDBConnectionProperty mApplicationName;

    /**
     * The environment that the security entries
     * need to match to be applicable.
     */
    private String mEnvironment;

    /**
     * The application user supplied security override that causes exclusive
     * application security to be in effect for a session and application.
     */
    private boolean mExclusiveApplicationSecurity;

    /**
     * Whether exclusive row security is in effect for a session.
     */
    private boolean mExclusiveRowSecurity;

    /**
     * The interface that is charged with performance a query against the
     * security tables.
     */
    private SecurityTableManager mSecurityTableManager;

    /**
     * The SpecMap associated with this secured data source.
     */
    private SpecMap mSpecMap;

    /**
     * The role that the security entries need to match to be applicable.
     */
    private String mRole;

    /**
     * The user's logon id that the security entries need to match to be applicable.
     */
    private String mUser;

    /**
     * The connection property value containing the application user supplied security override that causes exclusive
     * application security to be in effect for a session and application.
     */
    private JDBConnectionProperty mExclusiveApplicationSecurityProperty;

    /**
     * The propertyChangeListener registered with the connection properties managed by this object.
     * It forwards the propertyChanged event to the actual method instance.
     */
    private JDBPropertyChangeListener mMyPropertyChangeListener;

    private JDBCondensedAccessHandle mHandle;

    private JDBConnectionProperty mJDBCColumnSecurityProperty;

    private JDBPropertyChangeListener mJDBCColumnSecurityChangeListener;

    boolean mJDBCColumnSecurity = false;

    static Class jdbFieldClass;

    /**
     * Constructs a JDBDataAccess for the connection context provided. Security
     * data is applied according to the information contained in the passed in
     * SecurityTableManager.
     *
     * @param handle the control interface for the connection
     * @param secureDataSource the JDBDataAccess that this class will provide security services for.
     * @param securityTableManager the interface that is responsible for
     * determining if any security table entries exist for a table name.
     * @param spec the SpecMap associated with the secured data source.
     * @param mySession the session providing the user, environment and role.
     */
    public JDBSecurityAccess(
        JDBCondensedAccessHandle handle, JDBCondensedAccess secureDataSource,
        SecurityTableManager securityTableManager,
        SpecMap spec, Session mySession)
        throws JDBException
    {
        super(handle, secureDataSource);
        mSecurityTableManager = securityTableManager;
        mSpecMap = spec;

        mUser = mySession.getUser();
        mEnvironment = mySession.getEnvironment();
        mRole = mySession.getRole();

        /**
         * Determine whether exclusive row security is in effect
         */
        mHandle = handle;
        SecurityEntry exclusiveRowSecurityEntry =
            securityTableManager.getExclusiveRowSecurityEntry();

        // When no exclusive row security entry exists, exclusive row security defaults to on. Here
        // "exclusive" means denying entries add AND exclusions, and granting entries only add
        // inclusive filters when they are business unit entries.
        if (exclusiveRowSecurityEntry == null) {
            mExclusiveRowSecurity  = true;
            if (sE1Logger.isApp()) {
                StringBuffer message = new StringBuffer(286);
                message.append("No exclusive row security entries were found.  By default,");
                message.append(" exclusive row security is in effect.");
                message.append(", User = ");
                message.append(mUser);
                message.append(", Environment: ");
                message.append(mEnvironment);
                message.append(", Role:");
                message.append(mRole);
                sE1Logger.app(
                        LogUtils.SYS_JDBJ,
                        message.toString(),
                        null, null, null);
            }
        }
        else {
            // The EXCLUSIVE flag value "1" switches this session to inclusive row security; any
            // other value keeps exclusive row security. This is a string comparison, so a flag
            // value of "Y" or "true" counts as exclusive.
            mExclusiveRowSecurity =
                !exclusiveRowSecurityEntry.getFlagValue(
                     SecurityEntryFlagType.EXCLUSIVE).equals("1");
            if (sE1Logger.isApp()) {
                StringBuffer message = new StringBuffer(286);
                message.append("An exclusive row security entry was found. ");
                message.append(
                    mExclusiveRowSecurity ? "Exclusive" : " Inclusive");
                message.append(" row security is in effect.");
                message.append(", User = ");
                message.append(mUser);
                message.append(", Environment: ");
                message.append(mEnvironment);
                message.append(", Role:");
                message.append(mRole);
                sE1Logger.app(
                        LogUtils.SYS_JDBJ,
                        message.toString(),
                        null, null, null);
            }
        }

        // One listener serves both the application name property and the exclusive application
        // security property, so a change to either recomputes mExclusiveApplicationSecurity. Until
        // one of them fires, the field keeps its Java default of false, so row security is
        // applied.
        mMyPropertyChangeListener = new JDBPropertyChangeListener () {
            public void	propertyChanged(JDBPropertyChangeEvent evt)
                throws com.brivoza.database.base.JDBException {
                    checkExclusiveApplicationSecurity();
            }
        };

        /*
         * Determine whether exclusive application security is in effect.  Start by extracting the
         * application name from the connection context's properties.
         */
        mApplicationName = mHandle.getConnectionProperty(
            JDBPropertyName.APPLICATION_NAME);
        // The same listener instance is registered here and at the next registration; close() must
        // remove it from both properties.
        mApplicationName.addPropertyChangeListener(
            mMyPropertyChangeListener);
        /*
         * Start monitoring any changes to the application name, or flag that
         * indicates that you want to override the usual application security check.
         */

        mExclusiveApplicationSecurityProperty = mHandle.getConnectionProperty(
            JDBPropertyName.EXCLUSIVE_APPLICATION_SECURITY);
        mExclusiveApplicationSecurityProperty.addPropertyChangeListener(
            mMyPropertyChangeListener);

        // listener for jdbcolumnsecurity
        mJDBCColumnSecurityChangeListener = new JDBPropertyChangeListener () {
            // Column security follows the JDBC_COLUMN_SECURITY property only through change
            // events. The field starts false, so no masking or clause checks happen until the
            // property fires a change.
            public void	propertyChanged(JDBPropertyChangeEvent evt)
                throws com.brivoza.database.base.JDBException {
                    mJDBCColumnSecurity = mJDBCColumnSecurityProperty.getBoolean();
            }
        };

        mJDBCColumnSecurityProperty = mHandle.getConnectionProperty(
            JDBPropertyName.JDBC_COLUMN_SECURITY);
        mJDBCColumnSecurityProperty.addPropertyChangeListener(
            mJDBCColumnSecurityChangeListener);
    }

    /**
     * Closes the delegate and its enclosed delegates.  No further
     * operations may be performed on the delegate after this method
     * is executed.
     *
     * @throws JDBException an abnormal condition was detected
     */
    public void close ()
        throws JDBException
    {
        // The listeners are removed before super.close() so that later property changes on the
        // shared connection no longer reach this closed delegate.
        mApplicationName.removePropertyChangeListener(
            mMyPropertyChangeListener);
        mExclusiveApplicationSecurityProperty.removePropertyChangeListener(
            mMyPropertyChangeListener);

        mJDBCColumnSecurityProperty.removePropertyChangeListener(
            mJDBCColumnSecurityChangeListener);

        super.close();
    }

    /**
     * Executes a select operation on the data source
     * and returns the number of rows in the data source which conform to the
     * select parameters provided and which had the "Select" security flag
     * True for the user's security entry.
     *
     * @param params the JDBSelectParameters specifying how the
     * select is to be performed.
     *
     * @return The number of rows in the resulting JDBResultSet
     * that conform to the query represented by the JDBSelectParameter.
     *
     * @throws JDBException for all payload processing related exceptions:
     * invalid specifications, invalid configurations, an abnormal condition
     * communicating with the database or an internal error.
     */
    public long count (JDBSelectParameters params)
        throws JDBException
    {

        // If JDBCColumnSecurity == true then call process routines, otherwise don't

        if(mJDBCColumnSecurity) {
            // query JDBC Column Security table for current user or *ALL
            // get array of JDBFields from JDBCompositeTableDDInfo for all masked columns, then...
            // check ORDER BY & WHERE clauses for JDBCSec objects and throw exception
            JDBField[] fields = null;

            // Column security is checked before the row security filter is merged in. This way
            // only the caller's own WHERE, sort and join clauses are scanned, and a violation
            // throws before any query is sent.
            fields =
                processJDBCColumnSecurity(
                    params.getDatabaseObjects(),
                    params.getCompositeTableSpecs(mSpecMap));
            // A null or empty result means no column of these tables is masked for this user, so
            // no clause restrictions apply.
            if(fields != null && fields.length > 0) {
                JDBFieldSet fldSet = new JDBFieldSet(fields, true);

                // need to ensure masked fields aren't in selection clause
                if(params.getSelection() != null &&
                   doesWhereClauseHaveColumnSecurity(params.getSelection(), fldSet)) {
                    // Filtering or sorting on a masked column could reveal its values through
                    // which rows are returned or their order, even if the column itself is masked.
                    // Such requests are rejected outright.
                    throw new JDBException(JDBErrorCode.COLUMN_SECURITY_VIOLATION);
                }
                // same for ORDER BY
                if(params.getSort() != null &&
                   doesSortHaveColumnSecurity(params.getSort(), fldSet)) {
                    throw new JDBException(JDBErrorCode.COLUMN_SECURITY_VIOLATION);
                }
                if(params.getJoin() != null &&
                   doesJoinHaveColumnSecurity(params.getJoin(), fldSet)) {
                    throw new JDBException(JDBErrorCode.COLUMN_SECURITY_VIOLATION);
                }
                if(params.getSimpleJoinSelection() != null &&
                   doesSimpleJoinHaveColumnSecurity(params.getSimpleJoinSelection(), fldSet)) {
                    throw new JDBException(JDBErrorCode.COLUMN_SECURITY_VIOLATION);
                }

            }
        }

        // These specs are read again after the column check. The row filter needs one entry per
        // database object, in the same order as params.getDatabaseObjects().
        JDBCompositeTableDDInfo[] dDInfo =
            params.getCompositeTableSpecs(mSpecMap);

        JDBSelection selection =
            processSelection(
                    params.getDatabaseObjects(),
                    null,
                    params.getSelection(),
                    SecurityEntryFlagType.VIEW,
                    dDInfo);
        // The caller's parameters are changed in place. After this call they carry the
        // security-merged selection, not the original one.
        params.setSelection(selection);
        return super.count(params);
    }

    /**
     * Executes a delete operation on the data source.  Only the data which
     * resides in the data source and conforms to the delete parameters is
     * deleted.
     *
     * @param params the JDBDeleteParameters specifying how the
     * delete is to be performed.
     *
     * @return the number of data elements successfully deleted.
     *
     * @throws JDBException for all payload processing related exceptions:
     * invalid specifications, invalid configurations, an abnormal condition
     * communicating with the database or an internal error.
     */
    public long delete (JDBDeleteParameters params)
        throws JDBException
    {


        // Delete works on a single table, so the single spec and object are wrapped in one-element
        // arrays to fit processSelection, whose arrays must line up index by index.
        JDBCompositeTableDDInfo dDInfo =
                params.getCompositeTableSpecs(mSpecMap);
        // The DELETE flag is used, so only rows the user may delete can match the delete's filter.
        JDBSelection selection =
            processSelection(new JDBDatabaseObject[] {params.getDatabaseObject()},
            null,
            params.getSelection(),
            SecurityEntryFlagType.DELETE, new JDBCompositeTableDDInfo[] {dDInfo} );
        params.setSelection(selection);
        return super.delete(params);
    }

    /**
     * Executes an insert operation on the specified data source.  Data is
     * inserted into the delegate using the Field map provided.
     *
     * @param params the JDBInsertParameters specifying how the
     * insert is to be performed.
     *
     * @return the number of data elements successfully modified.
     *
     * @throws JDBException for all payload processing related exceptions:
     * invalid Field map, invalid configurations, an abnormal condition
     * communicating with the database or an internal error.
     */
    public long insert (JDBInsertParameters params)
        throws JDBException
    {

        JDBFieldMap[] fields = null;
        JDBDatabaseObject database =
            params.getDatabaseObject();
        fields =
            params.getFieldAssignment();
        // Two insert forms are handled. With explicit field maps, each new row's values are
        // checked directly and an exception rejects the insert. With a subquery, the source query
        // is filtered instead, so only permitted rows are copied.
        if (fields != null) {
            JDBCompositeTableDDInfo dDInfo =
                    params.getCompositeTableSpecs(mSpecMap);
            // Each map is checked in order. The first map that fails throws, and nothing is passed
            // on to super.insert.
            processNewData(database, fields, SecurityEntryFlagType.ADD, dDInfo);
        }
        else {
            /*
             * The Insert method expects a query to be submitted.  In order to
             * determine which records should be inserted an additional
             * request to the data source is needed.
             */
            JDBSelectParameters subquery =
                params.getSubquery();

            // The first pass applies the target table's ADD entries to the subquery's selection,
            // restricted to the subquery's fields, so copied rows must be ones the user may add to
            // the target.
            JDBSelection selection =
                processSelection(new JDBDatabaseObject[] {database},
                subquery.getFields(),
                subquery.getSelection(),
                SecurityEntryFlagType.ADD,
                new JDBCompositeTableDDInfo[] {params.getCompositeTableSpecs(mSpecMap)});

            // The second pass filters the ADD-restricted selection by the VIEW entries of the
            // subquery's own source table. The result is that a row is copied only if the user may
            // both read it and add it.
            selection =
                processSelection(new JDBDatabaseObject[] {subquery.getDatabaseObject()},
                null, selection, SecurityEntryFlagType.VIEW, subquery.getCompositeTableSpecs(mSpecMap));

            // The combined selection replaces the subquery's selection, so super.insert runs the
            // secured query.
            subquery.setSelection (selection);
        }
        return super.insert(params);
    }

    /**
     * Executes a select operation on the data source and returns the resulting
     * data records.
     *
     * @param params the JDBSelectParameters specifying how the
     * select is to be performed.
     *
     * @return the JDBResultSet containing the resulting data. The
     * JDBResultSet obtained from this method must be closed using the
     * JDBResultSet.close method.
     *
     * @throws JDBException for all payload processing related exceptions:
     * invalid specifications, invalid configurations, an abnormal condition
     * communicating with the database or an internal error.
     */
    public JDBResultSet select (JDBSelectParameters params)
        throws JDBException
    {
        /*
         * Determine if the WHERE clause, sort or joins reference fields that
         * are masked by column security.
         */
        JDBField[] fields = null;
        // This is the same column security gate as count(). The masked fields found here are kept
        // in "fields" so the result set below can be masked with the same list.
        if (mJDBCColumnSecurity) {
            fields =
                processJDBCColumnSecurity(
                    params.getDatabaseObjects(),
                    params.getCompositeTableSpecs(mSpecMap));
            if(fields != null && fields.length > 0) {
                JDBFieldSet fldSet = new JDBFieldSet(fields, true);

                // need to ensure masked fields aren't in selection clause
                if(params.getSelection() != null &&
                    doesWhereClauseHaveColumnSecurity(params.getSelection(), fldSet)) {
                    throw new JDBException(JDBErrorCode.COLUMN_SECURITY_VIOLATION);
                }
                // same for ORDER BY
                if(params.getSort() != null &&
                   doesSortHaveColumnSecurity(params.getSort(), fldSet)) {
                    throw new JDBException(JDBErrorCode.COLUMN_SECURITY_VIOLATION);
                }
                if(params.getJoin() != null &&
                   doesJoinHaveColumnSecurity(params.getJoin(), fldSet)) {
                    throw new JDBException(JDBErrorCode.COLUMN_SECURITY_VIOLATION);
                }
                if(params.getSimpleJoinSelection() != null &&
                   doesSimpleJoinHaveColumnSecurity(params.getSimpleJoinSelection(), fldSet)) {
                    throw new JDBException(JDBErrorCode.COLUMN_SECURITY_VIOLATION);
                }
            }
        }

        /*
         * The records returned to the caller of the select method will
         * exclude the rows for which the user doesn't have a security entry
         * applicable to the row and which has the "Select" security flag
         * set to true.
         */
        JDBSelection selection =
            processSelection(
                params.getDatabaseObjects(),
                null,
                params.getSelection(),
                SecurityEntryFlagType.VIEW,
                params.getCompositeTableSpecs(mSpecMap));
        params.setSelection(selection);
        // Row security has already narrowed the query by the time it runs. Column masking is
        // applied afterwards to the rows that come back.
        JDBResultSet resultSet = super.select(params);

        // mask the columns secured by column security
        if(mJDBCColumnSecurity && fields != null && fields.length > 0) {
            // Masked columns are still fetched, but the wrapper hides their values from the
            // caller. Only clauses that reference them are refused above.
            JDBResultSet colMaskedRS = new JDBColumnMaskedResultSet(resultSet, fields);
            resultSet = colMaskedRS;
        }
        return(resultSet);
    }

    /**
     * Executes an update operation on the data source.
     *
     * @param params the JDBUpdateParameters specifying how the
     * update is to be performed.
     *
     * @return the number of data elements successfully modified.
     *
     * @throws JDBException for all payload processing related exceptions:
     * invalid JDBUpdateParameters, invalid configurations, an abnormal
     * condition communicating with the database or an internal error.
     */
    public long update (JDBUpdateParameters params)
        throws JDBException
    {
        JDBDatabaseObject database =
            params.getDatabaseObject();

        // Only rows that pass the CHANGE entries can be updated. The new values themselves are not
        // checked against row security here, unlike insert.
        JDBSelection selection =
            processSelection(new JDBDatabaseObject[] {database},
            null,
            params.getSelection(),
            SecurityEntryFlagType.CHANGE,
            new JDBCompositeTableDDInfo[] {params.getCompositeTableSpecs(mSpecMap)} );
        params.setSelection(selection);

        return super.update(params);
    }

    /**
     * Determine if exclusive application security is in effect.
     */
    private void checkExclusiveApplicationSecurity()
        throws JDBException
    {
        // get the value stored in the connection properties.
        String exclusiveSecurity =
            (String) mExclusiveApplicationSecurityProperty.get();

        String appName = (String) mApplicationName.get();

        // NOT_SET.equals is used so that a null property value safely falls through to the final
        // else branch.
        if (NOT_SET.equals(exclusiveSecurity)) {

            if (sE1Logger.isApp()) {
                StringBuffer message = new StringBuffer(286);
                message.append("Checking exclusive application security");
                message.append(", User = ");
                message.append(mUser);
                message.append(", Environment: ");
                message.append(mEnvironment);
                message.append(", Role:");
                message.append(mRole);
                sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        message.toString(),
                        null, null, null);
            }

            // Without an application name no table lookup is possible, so exclusive application
            // security is off.
            if (appName != null) {
                SecurityEntry securityEntry =
                    mSecurityTableManager.getExclusiveApplicationSecurityEntry(
                        appName, mUser, mEnvironment, mRole);
                if (securityEntry != null) {
                    // The RUN flag of the matching entry decides the mode. When it is true, every
                    // row security check in this class is skipped.
                    mExclusiveApplicationSecurity =
                        securityEntry.getFlag (
                            SecurityEntryFlagType.RUN);
                    if (sE1Logger.isApp()) {
                        StringBuffer message = new StringBuffer(286);
                        message.append("Exclusive application security entry found ");
                        message.append(", User = ");
                        message.append(mUser);
                        message.append(", Environment: ");
                        message.append(mEnvironment);
                        message.append(", Role:");
                        message.append(mRole);
                        message.append(".  Exclusive application ");
                        message.append("security is ");
                        message.append(
                            mExclusiveApplicationSecurity ? "in" : "not in");
                        message.append(" effect.");
                        sE1Logger.debug(
                                LogUtils.SYS_JDBJ,
                                message.toString(),
                                null, null, null);
                    }
                }
                else {
                    // An absent entry means normal row security applies.
                    mExclusiveApplicationSecurity = false;
                    if (sE1Logger.isApp()) {
                        StringBuffer message = new StringBuffer(286);
                        message.append("No exclusive application security ");
                        message.append("entry was found ");
                        message.append(", User = ");
                        message.append(mUser);
                        message.append(", Environment: ");
                        message.append(mEnvironment);
                        message.append(", Role:");
                        message.append(mRole);
                        message.append(".  Exclusive application ");
                        message.append("security is not in effect.");
                        sE1Logger.debug(
                                LogUtils.SYS_JDBJ,
                                message.toString(),
                                null, null, null);
                    }
                }
            }
            else {
                mExclusiveApplicationSecurity = false;
                if (sE1Logger.isApp()) {
                    StringBuffer message = new StringBuffer(286);
                    message.append("No application name is specified. ");
                    message.append(" Exclusive application security is ");
                    message.append("not in effect.");
                    message.append(", User = ");
                    message.append(mUser);
                    message.append(", Environment: ");
                    message.append(mEnvironment);
                    message.append(", Role:");
                    message.append(mRole);
                    sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        message.toString(),
                        null, null, null);
                }
            }
        }
        else if (ENABLED.equals(exclusiveSecurity)) {
            // The override turns off all row security for this session and application without
            // consulting the tables.
            mExclusiveApplicationSecurity = true;

            if (sE1Logger.isApp()) {
                StringBuffer message = new StringBuffer(286);
                message.append("Exclusive application security is in effect. ");
                message.append("No security table check was done as the user supplied the override");
                message.append(", User = ");
                message.append(mUser);
                message.append(", Environment: ");
                message.append(mEnvironment);
                message.append(", Role:");
                message.append(mRole);
                sE1Logger.app(
                        LogUtils.SYS_JDBJ,
                        message.toString(),
                        null, null, null);
            }
        }
        else {
            // Exclusive security check is disabled, do not check security table entries.
            mExclusiveApplicationSecurity = false;
            if (sE1Logger.isApp()) {
                StringBuffer message = new StringBuffer(286);
                message.append("Exclusive application security is not in effect. ");
                message.append("No security table check was done as the user supplied the override");
                message.append(", User = ");
                message.append(mUser);
                message.append(", Environment: ");
                message.append(mEnvironment);
                message.append(", Role:");
                message.append(mRole);
                sE1Logger.debug(
                        LogUtils.SYS_JDBJ,
                        message.toString(),
                        null, null, null);
            }
        }
    }

    /**
     * Returns an Iterator instance that can be used to iterate sequentially
     * through all the security column names for the DatabaseObject defined within
     * the CompositeTableDDInfo instance provided.
     *
     * @param info a CompositeTableDDInfo instance which contains
     * all the data dictionary information about the database field
     * defined within a table context.
     *
     * @return an Iterator that can be used to iterate sequentially through all
     * the security column names for the DatabaseObject defined within the
     * CompositeTableDDInfo instance provided.
     */
    private Iterator fieldIterator (JDBCompositeTableDDInfo info)
        throws JDBException
    {
        // Only the columns listed as security columns for the table are checked, not every column.
        // A table with none adds no row filter and no insert check.
        return info.getTableInfo().getSecColumns().iterator();
    }

    /**
     * Returns the data dictionary default value for the field
     * defined within the CompositeTableDDInfo instance provided.
     *
     * @param info the CompositeTableDDInfo specification that provides the
     * list of field definitions for a table.
     * @param field the field whose default value is returned.
     *
     * @return the data dictionary default value of the field, or a single
     * blank if no default value is defined.
     */
    private String getDataDictionaryDefaultValue(
        JDBCompositeTableDDInfo info, JDBField field)
        throws JDBException
    {
        // When an insert omits a field, its stored value will be the data dictionary default.
        // Security is therefore checked against that default.
        String defaultValue =
            info.getDDInfo(field.getField()).getDfltValue();
        // Null and empty defaults both become a single blank. This matches how empty String values
        // are normalised below, so both compare against security ranges the same way.
        if (defaultValue == null || defaultValue.length() == 0) {
            defaultValue = " ";
        }
        return defaultValue;
    }

    /**
     * Examines each piece of data that is about to be added to the secured
     * data source as defined by the array of JDBFieldMaps provided. Checks
     * each row security entry for an entry on the secured table (which is
     * defined by the JDBDatabaseObject provided) to make sure that the rows
     * satisfy the row security entries required for the requested security
     * flag to be True. In the case of exclusive row security
     * the value added to the secured data source must fail all row
     * security entries which have the security flag set to false for an
     * insert to be permitted.  Otherwise an exception will be thrown indicating
     * that the rows cannot be inserted into the secured data source.
     *
     * @param database the JDBDatabaseObject for the delegate
     * @param fields the value list for the JDBFields
     * @param info the CompositeTableDDInfo that
     * contains data dictionary information about the fields that may be subject to
     * row security.
     * @param flagType the security flag to apply the row security entries
     * against the new row definition.
     *
     * @throws JDBException: when the row security entries for the table
     * in question fail to satisfy the security requirements imposed on the
     * user and table.
     */
    private void processNewData(
        JDBDatabaseObject database, JDBFieldMap[] fields,
        SecurityEntryFlagType flagType, JDBCompositeTableDDInfo info)
        throws JDBException
    {
        // Each row is checked independently. An empty array checks nothing, and the first failing
        // row throws.
        for (int i = 0; i < fields.length; i++) {
            processNewData(database, fields[i], flagType, info);
        }
    }

    /**
     * Examines a piece of data that is about to be added to the secured
     * data source as defined by the JDBFieldMap provided. Checks
     * each row security entry for an entry on the secured table (which is
     * defined by the JDBDatabaseObject provided) to make sure that the rows
     * satisfy the row security entries required for the requested security
     * flag to be True. In the case of exclusive row security
     * the value saved to the secured data source must fail all row
     * security entries which have the security flag set to false for an
     * insert to be permitted.  Otherwise an exception will be thrown indicating
     * that the rows cannot be inserted into the secured data source.
     *
     * @param database the JDBDatabaseObject for the delegate
     * @param fields the value list for the JDBFields
     * @param info the CompositeTableDDInfo that
     * contains data dictionary information about the fields that may be subject to
     * row security.
     * @param flagType the security flag to apply the row security entries
     * against the data.
     *
     * @throws JDBException: when the row security entries for the table
     * in question fail to satisfy the security requirements imposed on the
     * user and table.
     */
    private void processNewData(
        JDBDatabaseObject database,
        JDBFieldMap fields, SecurityEntryFlagType flagType,
        JDBCompositeTableDDInfo info)
        throws JDBException
    {
        // The application-level override wins over all row security entries.
        if (mExclusiveApplicationSecurity) {
            // There is no need to do row security checks if exclusive application
            // security is in effect.
            return;
        }

        boolean accessGranted = false;
        boolean securityEntryFound = false;

        /*
         * Collect the fields supplied in the field map so their values can be
         * looked up by field.
         */
        JDBField field = null;
        // The supplied fields are indexed in a set so each security column can be looked up by
        // field. Security columns missing from the map fall back to the dictionary default.
        JDBFieldSet fldSet = new JDBFieldSet(true);
        JDBFieldMetaData metaData = fields.getFieldMetaData();
        int count = metaData.getFieldCount();
        for(int i = 0; i < count; i++) {
        	field = metaData.getField(i);
        	fldSet.addField(field);
        }
        Iterator fieldIterator = fieldIterator(info);
        while (fieldIterator.hasNext()) {
            // The field is built on the secured table, so security entries are looked up per table
            // and column.
            field =
                new JDBField(
                    (JDBTable) database, (String) fieldIterator.next());
            SecurityEntry[] securityEntries =
                mSecurityTableManager.getRowSecurityEntries(
                    database, field, mUser, mEnvironment, mRole);
            for (int i = 0; i < securityEntries.length; i++) {
                securityEntryFound = true;
                /*
                 * Where, Rab or row Df default type
                 */
                securityEntries[i].updateRowSecurityEntryForRAZRAB(info);
                securityEntries[i].updateRowSecurityEntryForBLANKS(info);
                boolean entryGranted =
                    securityEntries[i].getFlag (flagType);
                if (sE1Logger.isApp()) {
                    StringBuffer message = new StringBuffer(286);
                    message.append("Found security entry for ");
                    message.append(field);
                    message.append(", flag ");
                    message.append(flagType);
                    message.append(" = ");
                    message.append(entryGranted);
                    message.append(".");
                    message.append(", User = ");
                    message.append(mUser);
                    message.append(", Environment: ");
                    message.append(mEnvironment);
                    message.append(", Role:");
                    message.append(mRole);
                    sE1Logger.app(
                            LogUtils.SYS_JDBJ,
                            message.toString(),
                            null, null, null);
                }
                boolean businessUnitSecurity =
                    securityEntries[i].isBusinessUnitSecurity();
                // In exclusive mode, a granting entry that is not business unit security proves
                // nothing on its own, so the loop moves to the next entry. In other cases the row
                // passes this column only if its value lies in the entry's range.
                if (entryGranted == true) {
                    accessGranted = true;
                    /*
                     * The access is granted if at least one row security
                     * entry has the requested security flag set.  If not,
                     * because there is at least one entry look at the next
                     * field since the entry found represents a "selected for"
                     * grant and if another such a grant is granted for another
                     * field the operation is allowed.
                     */
                    if ((mExclusiveRowSecurity == true) &&
                        (businessUnitSecurity == false)) {
                        /*
                         * You need a second row security entry with the access
                         * granted.
                         */
                        continue;
                    }
                    else {
                        JDBField searchField =
                            fldSet.get(field);
                        if (searchField != null) {
                            Object value = fields.getValue(searchField);
                            // An empty String is compared as a single blank, the same form used
                            // for dictionary defaults.
                            if (  value instanceof java.lang.String
                                && value.toString().length() == 0)
                                value = " ";
                            if (securityEntries[i].isInRange(value) == true) {
                                // A value in range of a granting entry clears this column, so the
                                // remaining entries for the column are not examined.
                                break;
                            }
                        }
                        else {
                            /*
                             * The field isn't being specified for the insert.
                             * The data dictionary default should be used.
                             */
                            String defaultValue =
                                getDataDictionaryDefaultValue(info, field);
                            if (securityEntries[i].isInRange(
                                    defaultValue) == true) {
                                break;
                            }
                        }
                    }
                }
                else if (mExclusiveRowSecurity == true) {
                    /*
                     * The value has to fail all inclusive row security
                     * entries for the insert to be successfully processed.
                     */
                    Object value = null;
                    JDBField searchField = fldSet.get(field);
                    if (searchField != null) {
                        value = fields.getValue(searchField);
                        if (  value instanceof java.lang.String
                            && value.toString().length() == 0)
                            value = " ";
                        // A null value cannot match a deny range, so it passes this entry.
                        if (value != null &&
                            securityEntries[i].isInRange(value) == true) {
                            throw new JDBException (
                                JDBErrorCode.VALUE_NOT_VALID_FOR_FIELD,
                                value, field);
                        }
                    }
                    else {
                        /*
                         * Still need to do the security entry check
                         * using the field default value.
                         */
                        String defaultValue =
                            getDataDictionaryDefaultValue(info, field);
                        if (securityEntries[i].isInRange(defaultValue) == true) {
                            throw new JDBException (
                                JDBErrorCode.VALUE_NOT_VALID_FOR_FIELD,
                                defaultValue, field);
                        }
                    }
                }
                /*
                 * The access is denied. If the access was denied for all of the
                 * inclusive row security entries in effect and there is no
                 * exclusive row security then an exception will be thrown
                 * indicating that an access problem occurred when the security
                 * entry check low down and exited the loop.
                 */
                if (  ((mExclusiveRowSecurity == true) && (businessUnitSecurity == false))
                    || i != securityEntries.length -1)
                    continue;
                Object value = null;
                JDBField searchField = fldSet.get(field);
                if (searchField != null) {
                    value = fields.getValue(searchField);
                }
                else {
                    // Any value that lies in no granted range is reported. For an omitted field
                    // the default, not null, appears in the error.
                    value = getDataDictionaryDefaultValue(info, field);
                }
                throw new JDBException(
                    JDBErrorCode.VALUE_NOT_VALID_FOR_FIELD,
                    value, field);
            }
        }
        /*
         * Do a check on the state of the security entries.  If security
         * entries were found but none of them granted access then an
         * exception will be thrown indicating that record processing
         * can't continue.
         */
        if ((mExclusiveRowSecurity == false) &&
                (accessGranted == false && securityEntryFound == true)) {
            throw new JDBException (
                JDBErrorCode.NO_VALID_SECURITY_ENTRIES);
        }
    }

    /**
     * Modifies, if needed, the filter that will be applied to a data source-operation
     * in accordance with the user security defined within the row security tables.
     * Checks each row security entry on the secured tables (which are
     * defined by the JDBDatabaseObjects provided) so that rows that fail
     * the row security tests are excluded. In the case of inclusive row
     * security only rows that get past the granting entries are returned;
     * in the case of exclusive row security AND predicates are used to
     * exclude the rows of the denying entries.
     *
     * @param database the JDBDatabaseObjects denoting the database objects to
     * perform the selection upon.
     * @param fields an array of JDBFields that will be applied
     * to the data source as a selection.
     * @param selection JDBSelection to apply to the data accesses so that rows
     * which fail the access permissions implied by the row security tables are
     * not included in the data set.
     * @param flagType the security flag to apply the row security entries
     * against the data.
     * @param info the CompositeTableDDInfo for each database object.
     *
     * @return the user supplied JDBSelection merged together with
     * the user security settings defined within the row security tables.
     *
     * @throws JDBException: when the row security for the table in question
     * fail to satisfy the security requirements imposed on the user and table.
     */
    private JDBSelection processSelection(
        JDBDatabaseObject[] database,
        JDBField[] fields, JDBSelection selection,
        SecurityEntryFlagType flagType, JDBCompositeTableDDInfo[] info)
        throws JDBException
    {
        // With the application override in effect, the caller's selection is returned unchanged,
        // including a null one.
        if (mExclusiveApplicationSecurity) {
            /*
             * There is no need to do row security checks if exclusive application
             * security is in effect.
             */
            return (selection);
        }

        // One JDBSecuritySelection collects the predicates for all tables and columns, so the
        // restrictions from every secured column end up in the same merged filter.
        JDBSecuritySelection dataSecurity =  new JDBSecuritySelection();
        boolean accessGranted = false;
        boolean securityEntryFound = false;
        boolean mergedSelection = false;

        for (int i = 0; i < database.length; i++) {
            Iterator fieldIterator =
                fieldIterator(info[i]);
            while (fieldIterator.hasNext()) {
                // The grant bookkeeping is reset for each column. The no-valid-entry rule below
                // therefore applies column by column, not to the query as a whole.
                accessGranted = false;
                securityEntryFound = false;
                JDBField field =
                    new JDBField((JDBTable) database[i],
                    (String) fieldIterator.next());
                SecurityEntry[] securityEntries =
                    mSecurityTableManager.getRowSecurityEntries(
                        database[i], field, mUser, mEnvironment, mRole);
                for (int j = 0; j < securityEntries.length; j++) {
                    securityEntryFound = true;
                    boolean businessUnitSecurity =
                        securityEntries[j].isBusinessUnitSecurity();

                    /*
                     * Where, Rab or row DF default type
                     */
                    securityEntries[j].updateRowSecurityEntryForRAZRAB(info[i]);
                    securityEntries[j].updateRowSecurityEntryForBLANKS(info[i]);

                    boolean entryGranted = securityEntries[j].getFlag (flagType);
                    if (sE1Logger.isApp()) {
                        StringBuffer message = new StringBuffer(286);
                        message.append("Found security entry for ");
                        message.append(field);
                        message.append(", flag ");
                        message.append(flagType);
                        message.append(" = ");
                        message.append(entryGranted);
                        message.append(".");
                        message.append(", User = ");
                        message.append(mUser);
                        message.append(", Environment: ");
                        message.append(mEnvironment);
                        message.append(", Role:");
                        message.append(mRole);
                        sE1Logger.app(
                                LogUtils.SYS_JDBJ,
                                message.toString(),
                                null, null, null);
                    }

                    if (entryGranted == true) {
                        /*
                         * The access is granted if at least one row security
                         * entry has the requested security flag for true on the
                         * entry.  If it is true then the result set is marked
                         * as potentially containing usable rows (the
                         * accessGranted flag being set to true.
                         */
                        accessGranted = true;
                        // Granting entries become inclusive predicates in inclusive mode and for
                        // business unit entries. In exclusive mode, other granting entries add no
                        // filter at all.
                        if ((mExclusiveRowSecurity == false) ||
                            (businessUnitSecurity == true)) {
                            dataSecurity.addInclusiveSelection(
                                field, securityEntries[j]);
                        }

                    }
                    else if (mExclusiveRowSecurity == true) {
                        /*
                         * The access is denied because this security entry is
                         * marked as En. Apply an "And" selection so this row
                         * is not returned as part of the query.
                         */
                        dataSecurity.addSelection(
                            field,
                            securityEntries[j], true, JDBConjunctionOp.AND);
                    }

                    // In inclusive or business unit mode, predicates are merged into the selection
                    // after the last entry of each column. This chains one column's restrictions
                    // onto the result of the previous merge.
                    if (((mExclusiveRowSecurity == false) ||
                        (businessUnitSecurity == true)) &&
                            (j == securityEntries.length-1)) {
                        selection =
                            dataSecurity.mergeSelection(selection);
                            mergedSelection = true;
                    }
                }
                // In inclusive mode, a column that has entries but no granting one makes the whole
                // operation fail, rather than returning an empty result.
                if ((mExclusiveRowSecurity == false)
                    && (accessGranted == false)
                    && (securityEntryFound == true)) {
                    throw new JDBException (
                        JDBErrorCode.NO_VALID_SECURITY_ENTRIES);
                }
            }
        }

        // If at least one merge already happened, the collected predicates are already part of the
        // selection.
        if (mergedSelection == true) {
            return selection;
        }
        // Otherwise, for example in exclusive mode where only AND predicates were added, or when
        // no entries exist, the collected predicates are merged once here.
        return selection = dataSecurity.mergeSelection(selection);
    }


    /**
     * Returns one array of JDBFields representing the columns that are
     * masked within column security.
     *
     * @param database
     *            a JDBDatabaseObject denoted the database object to perform
     *            the selection upon.
     * @param info
     *            a CompositeTableDDInfo that contains data dictionary
     *            information about the fields that may be subject to row
     *            security.
     *
     * @return a JDBField array representing the database object with column
     * security that are masked, or null if no column is masked.
     *
     * @throws JDBException
     *             when the security tables for the table in question fail to
     *             satisfy the security requirements imposed on the user and
     *             table.
     */
    private JDBField[] processJDBCColumnSecurity(
        JDBDatabaseObject[] database,
        JDBCompositeTableDDInfo[] info)
        throws JDBException
    {
        CachedArrayList returnFields = null;

        for (int i = 0; i < database.length; i++) {
            // Table-specific entries and "*ALL" entries are both loaded for each table.
            // CheckJDBCColumnSecurity decides which of them apply to each column.
            SecurityEntry[] jdbColumnSecurityEntries =
                mSecurityTableManager.getJDBCColumnSecurityEntries(
                    database[i].getName(), mUser, mEnvironment, mRole);

            /*
             * Entries that apply to all tables
             */
            SecurityEntry[] allColumnSecurityEntries =
                mSecurityTableManager.getJDBCColumnSecurityEntries(
                    "*ALL",
                    mUser, mEnvironment, mRole);

            // Tables without any column security entry are skipped, so their columns are never
            // masked.
            if (  (jdbColumnSecurityEntries.length > 0)
                ||(allColumnSecurityEntries.length > 0)) {

                // All columns of the table are checked here, not only the row security columns.
                Iterator fieldIterator =
                    info[i].getTableInfo().getColumns().iterator();

                while (fieldIterator.hasNext()) {
                    JDBField field =
                        new JDBField((JDBTable) database[i],
                        (String) fieldIterator.next());

                    CachedArrayList keepFields =
                        CheckJDBCColumnSecurity (jdbColumnSecurityEntries,
                                              allColumnSecurityEntries, field);

                    if (keepFields != null && keepFields.size() > 0) {
                        if (returnFields == null) {
                            // The element class is stored in a static field on first use. This
                            // lets getCachedArray produce a JDBField[] that can be cast below.
                            returnFields =
                                new CachedArrayList((jdbFieldClass == null ? (jdbFieldClass = classForName("com.brivoza.database.base.JDBField")) : jdbFieldClass));
                        }
                        /*
                         * Specifying the columns we are excluding to simplify
                         * use as a filter.
                         */
                        returnFields.addAll(keepFields);
                    }
                }
            }
        }

        // The method returns null rather than an empty array when nothing is masked. Callers test
        // for both cases.
        if (returnFields != null) {
            return (JDBField[])returnFields.getCachedArray();
        }

        return null;
    }


    /**
     * This method returns a list holding just this field when it is masked, or null when it is
     * visible. Only an entry whose VIEW flag is false masks the field. A granting entry does not
     * end the search, so a table-specific grant does not override a denying "*ALL" entry.
     */
    private CachedArrayList CheckJDBCColumnSecurity(
                        SecurityEntry[] jdbColumnSecurityEntries,
                        SecurityEntry[] allColumnSecurityEntries,
                        JDBField field)
        throws JDBException
    {
        CachedArrayList returnFields = null;

        /**
         * If you have a security entry then check the view flag
         * if the view flag is false then you have access denied
         * to the field then add it to the array.  If it is true
         * the search goes on.
         */
        boolean securityEntryFound = false;

        /* Check for the table specific entries first then check for
         * the entries that apply to all tables.
         */
        for (int i=0; i < 2; i++) {
            if (securityEntryFound)
                break;

            SecurityEntry[] securityEntries = null;
            if (i == 0)
                securityEntries =jdbColumnSecurityEntries;
            else
                securityEntries =allColumnSecurityEntries;

            for (int j=0; (!securityEntryFound && j < securityEntries.length); j++) {
                String bOName = field.getField();

                // Column names are matched against the entry's data item without regard to case. A
                // field without a name never matches.
                if (bOName == null || !bOName.equalsIgnoreCase(securityEntries[j].getDataItem()))
                    continue;

                boolean accessGranted =
                    securityEntries[j].getFlag (
                        SecurityEntryFlagType.VIEW);

                if (sE1Logger.isApp()) {
                    StringBuffer message = new StringBuffer(286);
                    message.append("Found Column Security entry for ");
                    message.append(field);
                    message.append(", flag ");
                    message.append(SecurityEntryFlagType.VIEW);
                    message.append(" = ");
                    message.append(accessGranted);
                    message.append(".");
                    message.append(", User = ");
                    message.append(mUser);
                    message.append(", Environment: ");
                    message.append(mEnvironment);
                    message.append(", Role:");
                    message.append(mRole);
                    sE1Logger.app(
                        LogUtils.SYS_JDBJ,
                        message.toString(),
                        null, null, null);
                }

                if (accessGranted == false) {
                    if (returnFields == null) {
                        returnFields =
                            new CachedArrayList((jdbFieldClass == null ? (jdbFieldClass = classForName("com.brivoza.database.base.JDBField")) : jdbFieldClass));
                    }

                    returnFields.add(field);
                    securityEntryFound = true;
                    break;
                }
            }
        }
        return returnFields;
    }

    /**
     * Scans the where clause for conditions involving masked fields.
     *
     * @param selection a JDBSelection to be scanned.
     * @param fldSet a Set that contains the masked fields
     *
     * @return true if the selection references a masked field; false otherwise.
     *
     * @throws JDBException if the selection implementation is not supported.
     */
    private boolean doesWhereClauseHaveColumnSecurity(JDBSelection selection, JDBFieldSet fldSet) throws JDBException {
        // This method returns true as soon as any predicate in the tree references a masked field.
        // A null selection or a null set counts as not referencing one.
        boolean cs = false;
        if(selection == null || fldSet == null) {
            return cs;
        }
        if(selection instanceof JDBFieldComparison) {
            JDBFieldComparison comp = (JDBFieldComparison)selection;
            // look at the LHS field
            cs = fldSet.contains(comp.getField());
            // The right-hand side matters only when it is another field, because a literal cannot
            // expose a masked column.
            if (! cs) {
                // look at the conditional value if field
                if(!comp.rhsIsLiteral()) {
                    Object obj = comp.getRHSElement();
                    if(obj instanceof JDBField) {
                        cs = fldSet.contains((JDBField)obj);
                    }
                }
            }
        }
        else if (selection instanceof JDBCompositeSelection) {
            Iterator it = ((JDBCompositeSelection)selection).selections();
            JDBSelection sel = null;
            // Nested selections are searched recursively, and the search stops at the first hit.
            while((it.hasNext()) && !cs) {
                sel = (JDBSelection)it.next();
                cs = doesWhereClauseHaveColumnSecurity(sel, fldSet);
            }
        }
        else if(selection instanceof JDBKeySelection) {
            // scan the field list
            JDBKeySelection ksel = (JDBKeySelection)selection;
            JDBFieldMetaData metaData = ksel.getValues().getFieldMetaData();
            int count = metaData.getFieldCount();
            JDBField keyField= null;
            for(int i = 0; i < count && (!cs); i++) {
                keyField = metaData.getField(i);
                cs = fldSet.contains(keyField);
            }
        }
        else if(selection instanceof JDBSetSelection) {
            JDBSetSelection ssel = (JDBSetSelection)selection;
            cs = fldSet.contains(ssel.getField());
        }
        else if(selection instanceof JDBRangeSelection) {
            JDBRangeSelection rsel =(JDBRangeSelection)selection;
            cs = fldSet.contains(rsel.getField());
        }
        else if(selection instanceof JDBExistsSubquery) {
            JDBExistsSubquery esq = (JDBExistsSubquery)selection;
            // Both the subquery's projected fields and its own WHERE clause are searched, because
            // either could expose a masked column.
            JDBSubquery sq = esq.getSubquery();
            // examine subquery clauses
            JDBField[] fields = sq.getFields();
            if(fields != null) {
                int count = fields.length;
                for(int i = 0; i < count && (!cs); i++) {
                    cs = fldSet.contains(fields[i]);
                }
            }
            if(! cs) { // examine selection
                cs = doesWhereClauseHaveColumnSecurity(sq.getSelection(), fldSet);
            }
        }
        else if(selection instanceof JDBFieldSubquery) {
            JDBFieldSubquery fsq = (JDBFieldSubquery)selection;
            cs = fldSet.contains(fsq.getField());
            if(! cs) {
                // examine subquery clauses
                JDBSubquery sq = fsq.getSubquery();
                JDBField[] fields = sq.getFields();
                if(fields != null) {
                    int count = fields.length;
                    for(int i = 0; i < count && (!cs); i++) {
                        cs = fldSet.contains(fields[i]);
                    }
                }
                if(! cs) { // examine selection
                    cs = doesWhereClauseHaveColumnSecurity(sq.getSelection(), fldSet);
                }
            }
        }
        else if(selection instanceof JDBSetSubquery) {
            JDBSetSubquery fsq = (JDBSetSubquery)selection;
            // look at the LHS field
            cs = fldSet.contains(fsq.getField());
            if(! cs) {
                // examine subquery clauses
                JDBSubquery sq = fsq.getSubquery();
                JDBField[] fields = sq.getFields();
                if(fields != null) {
                    int count = fields.length;
                    for(int i = 0; i < count && (!cs); i++) {
                        cs = fldSet.contains(fields[i]);
                    }
                }
                if(!cs) { // examine selection
                    cs = doesWhereClauseHaveColumnSecurity(sq.getSelection(), fldSet);
                }
            }
        }
        else {
            // An unrecognised selection type is rejected rather than assumed harmless, so any new
            // selection class must be added here.
            throw new JDBException(JDBErrorCode.INVALID_JDBSELECTION_IMPLEMENTATION, selection.getClass());
        }
        return cs;
    }


    /**
     * Scans the Order by clause for masked fields.
     *
     * @param sort a JDBSort to be scanned.
     * @param fldSet a Set that contains the masked fields
     *
     * @return true if the sort references a masked field; false otherwise.
     *
     *
     * @throws JDBException if the sort implementation is not supported.
     */
    private boolean doesSortHaveColumnSecurity(JDBSort sort, JDBFieldSet fldSet) throws JDBException {
        boolean cs = false;
        if(sort == null) {
            return cs;
        }

        // Composite sorts are searched recursively. Any other sort type throws, for the same
        // reason as the unrecognised selection types above.
        if(sort instanceof JDBSortField) {
            JDBSortField sortField = (JDBSortField)sort;
            if(fldSet.contains(sortField.getField()))
                cs = true;
        }
        else if(sort instanceof JDBCompositeSort) {
            Iterator it = ((JDBCompositeSort)sort).sorts();
            JDBSort subSort = null;
            while((it.hasNext()) && !cs) {
                subSort = (JDBSort)it.next();
                cs = doesSortHaveColumnSecurity(subSort, fldSet);
            }
        }
        else {
            throw new JDBException(JDBErrorCode.INVALID_JDBSORT_IMPLEMENTATION, sort.getClass());
        }
        return cs;
    }

    /**
     * Scans the Join clause for conditions involving masked fields.
     *
     * @param join a JDBJoin to be scanned.
     * @param fldSet a Set that contains the masked fields
     *
     * @return true if the join references a masked field; false otherwise.
     *
     *
     * @throws JDBException if an error condition found.
     */
    private boolean doesJoinHaveColumnSecurity(JDBJoin join, JDBFieldSet fldSet) throws JDBException {
        boolean cs = false;
        if(join == null) {
            return cs;
        }
        // Only the join's selections are examined; the join has no other field references here.
        if(join.getJoinSelections() != null) {
            cs = doesSimpleJoinHaveColumnSecurity(join.getJoinSelections(), fldSet);
        }
        return cs;
    }

    /**
     * Scans the Simple Join Selection clause for conditions involving masked fields.
     *
     * @param simpleJoinSelection a JDBJoinSelection[] to be scanned.
     * @param fldSet a Set that contains the masked fields
     *
     * @return true if a join selection references a masked field; false otherwise.
     *
     * @throws JDBException if an error condition found.
     */
    private boolean doesSimpleJoinHaveColumnSecurity(JDBJoinSelection[] simpleJoinSelection, JDBFieldSet fldSet) throws JDBException {
        boolean cs = false;
        if(simpleJoinSelection == null) {
            return cs;
        }

        JDBField field = null;
        JDBField fld2 = null;
        int count = simpleJoinSelection.length;
        // Both sides of each join condition are checked, and either side being masked counts as a
        // violation. Null sides are skipped.
        for(int i = 0; i < count && (!cs); i++) {
            if(simpleJoinSelection[i].getField() != null) {
                field = simpleJoinSelection[i].getField();
                cs = fldSet.contains(field);
            }
            if(! cs) {
                if(simpleJoinSelection[i].getRHSField() != null) {
                    fld2 = simpleJoinSelection[i].getRHSField();
                    cs = fldSet.contains(fld2);
                }
            }
        }
        return cs;
    }

    /**
     * The lookup is done at runtime, so a missing JDBField class would surface here on first use
     * rather than at load time.
     */
    static Class classForName(String s) {
        Class<?> cls;
        try {
            cls = Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            // The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError,
            // with the cause kept, so callers need no extra throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
        return cls;
    }

}
