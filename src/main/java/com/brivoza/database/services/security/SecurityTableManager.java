/*
 * Reads security workbench rows through a lookup service keyed only by security type and object
 * name, turning each row into a Row that holds its user, its environment and a SecurityEntry. The
 * public methods fix the type code and object, then call getEntries, which filters the fetched
 * rows in memory. getEntries tries the owners in the order user, role, *PUBLIC and returns the
 * matches of the first owner that has any, so groups are never merged. A row matches when its
 * environment is *ALL or the one asked for, and when its data item equals the requested one,
 * ignoring case, if one is requested.
 */
package com.brivoza.database.services.security;

import com.brivoza.base.util.Prototype;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.services.base.JDBBaseLookupService;
import com.brivoza.database.services.base.JDBBaseServiceKey;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.base.JDBServiceDataFactory;
import com.brivoza.database.services.base.JDBServiceKey;
import com.brivoza.database.services.base.JDBServiceSelectionFactory;
import com.brivoza.database.services.serviceobj.F00950;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the security entries of the security workbench (F00950) that apply to a user. Entries
 * of the user win over those of the user's role, which win over those for *PUBLIC; entries for
 * the environment and for *ALL environments both apply.
 */
public class SecurityTableManager
{
    /**
     * Values of the type column; the public methods pass one of them to getEntries, which the
     * selection matches exactly.
     */
    static final String ROW_SECURITY = "1";
    static final String COLUMN_SECURITY = "2";
    static final String APPLICATION_SECURITY = "3";
    static final String EXCLUSIVE_ROW_SECURITY = "4";
    static final String EXCLUSIVE_APPLICATION_SECURITY = "5";

    /**
     * Owner name of entries that apply to every user, tried last.
     */
    private static final String PUBLIC = "*PUBLIC";
    /**
     * Environment name of rows that apply in every environment; also used as the object name of
     * the exclusive row security entry.
     */
    private static final String ALL = "*ALL";

    /**
     * Key of the entries of one security type for one object.
     */
    private static class EntryKey extends JDBBaseServiceKey implements Prototype
    {
        private String mType;
        private String mObject;

        EntryKey(String type, String object)
        {
            mType = type;
            mObject = object;
        }

        public Object newCopy()
        {
            return new EntryKey(mType, mObject);
        }

        public boolean equals(Object obj)
        {
            // Both fields take part, so keys for the same object but a different type are cached
            // apart.
            return (obj instanceof EntryKey) && mType.equals(((EntryKey) obj).mType)
                && mObject.equals(((EntryKey) obj).mObject);
        }

        public int hashCode()
        {
            return mType.hashCode() * 37 + mObject.hashCode();
        }

        public String toString()
        {
            return mType + ":" + mObject;
        }
    }

    /**
     * One row, with the user and environment it is for.
     */
    private static class Row
    {
        /**
         * Trimmed, with null read as "", so the equals calls in getEntries can compare them
         * directly.
         */
        String mUser;
        String mEnvironment;
        SecurityEntry mEntry;
    }

    /**
     * User, environment and data item are not part of the selection, so one fetched result per
     * type and object serves every user and environment.
     */
    private static final JDBServiceSelectionFactory SELECTION_FACTORY =
        new JDBServiceSelectionFactory()
        {
            public JDBSelection newSelection(JDBServiceKey serviceKey)
            {
                EntryKey key = (EntryKey) serviceKey;
                JDBCompositeSelection selection = new JDBCompositeSelection();
                selection.addSelection(new JDBFieldComparison(F00950.TYPE_FIELD, JDBComparisonOp.EQ, key.mType));
                selection.addSelection(new JDBFieldComparison(F00950.OBJECT_NAME_FIELD, JDBComparisonOp.EQ, key.mObject));
                return selection;
            }
        };

    private static final JDBServiceDataFactory DATA_FACTORY =
        new JDBServiceDataFactory()
        {
            public JDBField[] getFields()
            {
                return F00950.FIELDS;
            }

            public Class getType()
            {
                return Row.class;
            }

            public Object newObject(JDBFieldMap fm) throws JDBException
            {
                Row row = new Row();
                // Flags and names are trimmed, so a value stored as "1 " still reads as granted in
                // SecurityEntry.getFlag. From and through values are kept as read.
                row.mUser = trim(fm.getString(F00950.USER_FIELD));
                row.mEnvironment = trim(fm.getString(F00950.ENVIRONMENT_FIELD));
                row.mEntry = new SecurityEntry(trim(fm.getString(F00950.DATA_ITEM_FIELD)),
                    fm.getString(F00950.FROM_VALUE_FIELD), fm.getString(F00950.THROUGH_VALUE_FIELD),
                    "1".equals(trim(fm.getString(F00950.BUSINESS_UNIT_FIELD))));
                row.mEntry.setFlagValue(SecurityEntryFlagType.VIEW, trim(fm.getString(F00950.VIEW_FIELD)));
                row.mEntry.setFlagValue(SecurityEntryFlagType.ADD, trim(fm.getString(F00950.ADD_FIELD)));
                row.mEntry.setFlagValue(SecurityEntryFlagType.CHANGE, trim(fm.getString(F00950.CHANGE_FIELD)));
                row.mEntry.setFlagValue(SecurityEntryFlagType.DELETE, trim(fm.getString(F00950.DELETE_FIELD)));
                row.mEntry.setFlagValue(SecurityEntryFlagType.RUN, trim(fm.getString(F00950.RUN_FIELD)));
                row.mEntry.setFlagValue(SecurityEntryFlagType.EXCLUSIVE, trim(fm.getString(F00950.EXCLUSIVE_FIELD)));
                return row;
            }
        };

    private JDBBaseLookupService mLookupService;

    /**
     * @param access a connection that reads the security workbench.
     * @param cache the security cache, or null.
     */
    public SecurityTableManager(JDBDatabaseAccess access, JDBServiceCache cache)
    {
        // No sort field is given, so the order of the rows, and with it which entry the exclusive
        // getters return first, is the order the lookup service returns them in.
        mLookupService = new JDBBaseLookupService(access, "Security workbench", cache,
            F00950.getInstance(), SELECTION_FACTORY, null, DATA_FACTORY, null, null, cache != null);
    }

    private static String trim(String value)
    {
        return (value == null) ? "" : value.trim();
    }

    /**
     * The entries of the type for the object that apply to the user, by precedence.
     */
    private SecurityEntry[] getEntries(String type, String object, String dataItem, String user,
                                       String environment, String role) throws JDBException
    {
        Object[] rows = mLookupService.get(new EntryKey(type, object));
        // The earliest non-null owner with any matching row wins; for example, if the user has no
        // rows and the role has two, those two are returned and *PUBLIC rows are ignored.
        String[] owners = { user, role, PUBLIC };
        for (int o = 0; o < owners.length; o++)
        {
            // A null user or role is skipped, so passing null for both leaves only *PUBLIC.
            if (owners[o] == null)
                continue;
            List entries = new ArrayList();
            for (int i = 0; i < rows.length; i++)
            {
                Row row = (Row) rows[i];
                if (row.mUser.equals(owners[o])
                    && (row.mEnvironment.equals(ALL) || row.mEnvironment.equals(environment))
                    && (dataItem == null || dataItem.equalsIgnoreCase(row.mEntry.getDataItem())))
                {
                    entries.add(row.mEntry);
                }
            }
            // Returns as soon as an owner has matches, so lower-precedence owners are not
            // consulted.
            if (!entries.isEmpty())
                return (SecurityEntry[]) entries.toArray(new SecurityEntry[entries.size()]);
        }
        // No owner had a matching row.
        return new SecurityEntry[0];
    }

    /**
     * The entry that makes row security inclusive or exclusive for everybody, or null.
     */
    public SecurityEntry getExclusiveRowSecurityEntry() throws JDBException
    {
        // With environment *ALL, the environment test can only pass for rows whose environment is
        // *ALL, and with null user and role only *PUBLIC rows count.
        SecurityEntry[] entries = getEntries(EXCLUSIVE_ROW_SECURITY, ALL, null, null, ALL, null);
        return (entries.length == 0) ? null : entries[0];
    }

    /**
     * The exclusive application security entry of the application for the user, or null.
     */
    public SecurityEntry getExclusiveApplicationSecurityEntry(String application, String user,
                                                              String environment, String role)
        throws JDBException
    {
        SecurityEntry[] entries = getEntries(EXCLUSIVE_APPLICATION_SECURITY, application, null,
            user, environment, role);
        return (entries.length == 0) ? null : entries[0];
    }

    /**
     * The row security entries of the column of the table for the user.
     */
    public SecurityEntry[] getRowSecurityEntries(JDBDatabaseObject table, JDBField field,
                                                 String user, String environment, String role)
        throws JDBException
    {
        // The column name of the field is the data item, so only entries for that column are
        // returned.
        return getEntries(ROW_SECURITY, table.getName(), field.getField(), user, environment, role);
    }

    /**
     * The column security entries of the table (or of *ALL tables) for the user.
     */
    public SecurityEntry[] getJDBCColumnSecurityEntries(String tableName, String user,
                                                        String environment, String role)
        throws JDBException
    {
        // No data item is given, so entries for every column of the table are returned.
        return getEntries(COLUMN_SECURITY, tableName, null, user, environment, role);
    }
}
