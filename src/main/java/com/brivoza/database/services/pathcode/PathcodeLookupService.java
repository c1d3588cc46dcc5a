package com.brivoza.database.services.pathcode;

import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.JDBBaseLookupService;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.base.JDBServiceDataFactory;
import com.brivoza.database.services.base.JDBServiceKey;
import com.brivoza.database.services.base.JDBServiceSelectionFactory;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.Session;

/**
 * Finds the path code of an environment in the environment table F00941
 * (columns EMENHV environment, EMPATHCD path code).
 */
public class PathcodeLookupService extends JDBBaseLookupService
{
    private static final String SERVICE_NAME = "Pathcode lookup";

    static final JDBTable TABLE = new JDBTable("F00941");

    static final JDBField ENVIRONMENT_FIELD = new JDBField(TABLE, "EMENHV");

    static final JDBField PATHCODE_FIELD = new JDBField(TABLE, "EMPATHCD");

    private static final JDBServiceSelectionFactory SELECTION_FACTORY =
        new JDBServiceSelectionFactory() {
            public JDBSelection newSelection(JDBServiceKey serviceKey) {
                // Keeps rows whose environment column equals the key's name. The key must be a
                // PathcodeKey, or the cast fails.
                return new JDBFieldComparison(ENVIRONMENT_FIELD, JDBComparisonOp.EQ,
                    ((PathcodeKey) serviceKey).getName());
            }
    };

    private static final JDBServiceDataFactory DATA_FACTORY =
        new JDBServiceDataFactory() {
            private JDBField[] FIELDS = new JDBField[] { ENVIRONMENT_FIELD, PATHCODE_FIELD };

            public JDBField[] getFields() {
                return FIELDS;
            }

            public Class getType() {
                return PathcodeEntry.class;
            }

            public Object newObject(JDBFieldMap fm) throws JDBException {
                // Both columns are trimmed, so a blank-padded value such as "ABC   " comes back as
                // "ABC". A null column value throws here.
                return new PathcodeEntry(fm.getString(ENVIRONMENT_FIELD).trim(),
                    fm.getString(PATHCODE_FIELD).trim());
            }
    };

    /**
     * @param jdbAccess Connection to the system tables.
     * @param jdbCache Service cache, or null.
     */
    public PathcodeLookupService(JDBDatabaseAccess jdbAccess, JDBServiceCache jdbCache)
    {
        // Without a session or an object lookup service, cached keys are not augmented.
        this(jdbAccess, jdbCache, null, null);
    }

    /**
     * @param jdbAccess Connection to the system tables.
     * @param jdbCache Service cache, or null.
     * @param session Session of the caller; the path code does not depend on it.
     * @param ols Object lookup service the cached keys are augmented with, or null.
     */
    public PathcodeLookupService(JDBDatabaseAccess jdbAccess, JDBServiceCache jdbCache,
        Session session, ObjectLookupService ols)
    {
        // The nulls fill the sort-field slot and the other factory slot of JDBBaseLookupService;
        // RoleLookup passes a JDBSortField in the same sort slot. The last flag is always true
        // here.
        super(jdbAccess, SERVICE_NAME, jdbCache, TABLE,
            SELECTION_FACTORY, null, DATA_FACTORY, null, ols, true);
    }

    /**
     * Returns the path code entry of the environment, or null when the
     * environment is not defined.
     */
    public PathcodeEntry getPathcodeInformation(String environment) throws JDBException
    {
        // The result is cast, so the data factory must keep building PathcodeEntry objects.
        return (PathcodeEntry) getSingle(new PathcodeKey(environment));
    }

    /**
     * Returns the path code of the session's environment, or null when the
     * environment is not defined.
     *
     * @param session Session whose environment is looked up.
     * @param control Connection to the system tables.
     */
    public static String getPathcode(Session session, JDBDatabaseAccess control) throws JDBException
    {
        // Each call builds a service with no cache, so every call reads the table again. The
        // session must not be null.
        PathcodeEntry entry =
            new PathcodeLookupService(control, null).getPathcodeInformation(session.getEnvironment());
        return (entry == null) ? null : entry.getPathcode();
    }
}
