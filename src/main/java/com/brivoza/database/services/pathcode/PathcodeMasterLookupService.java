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

/**
 * Reads the master record of a path code from the path code table F00942
 * (columns EMPATHCD path code, EMRLS release, EMXMLP XML specs flag, 'Y' or '1'
 * when set).
 */
public class PathcodeMasterLookupService extends JDBBaseLookupService
{
    private static final String SERVICE_NAME = "Pathcode master lookup";

    static final JDBTable TABLE = new JDBTable("F00942");

    static final JDBField PATHCODE_FIELD = new JDBField(TABLE, "EMPATHCD");

    static final JDBField RELEASE_FIELD = new JDBField(TABLE, "EMRLS");

    static final JDBField XML_FIELD = new JDBField(TABLE, "EMXMLP");

    private static final JDBServiceSelectionFactory SELECTION_FACTORY =
        new JDBServiceSelectionFactory() {
            public JDBSelection newSelection(JDBServiceKey serviceKey) {
                // Uses the same PathcodeKey class as the environment service, but matches the
                // key's name against the path code column.
                return new JDBFieldComparison(PATHCODE_FIELD, JDBComparisonOp.EQ,
                    ((PathcodeKey) serviceKey).getName());
            }
    };

    private static final JDBServiceDataFactory DATA_FACTORY =
        new JDBServiceDataFactory() {
            private JDBField[] FIELDS = new JDBField[] { PATHCODE_FIELD, RELEASE_FIELD, XML_FIELD };

            public JDBField[] getFields() {
                return FIELDS;
            }

            public Class getType() {
                return PathcodeMasterEntry.class;
            }

            public Object newObject(JDBFieldMap fm) throws JDBException {
                // The flag column may be null. It is then treated as blank, so the flag is not
                // set.
                String xml = fm.getString(XML_FIELD);
                xml = (xml == null) ? "" : xml.trim();
                // Only an exact "Y" or "1", after trimming, sets the flag. A lower-case "y" does
                // not, unlike SecurityEntry.getFlag. The path code and release columns are trimmed
                // without a null check.
                return new PathcodeMasterEntry(fm.getString(PATHCODE_FIELD).trim(),
                    fm.getString(RELEASE_FIELD).trim(),
                    xml.equals("Y") || xml.equals("1"));
            }
    };

    /**
     * @param jdbAccess Connection to the system tables.
     * @param jdbCache Service cache, or null.
     */
    public PathcodeMasterLookupService(JDBDatabaseAccess jdbAccess, JDBServiceCache jdbCache)
    {
        // Unlike the environment service, this one takes no object lookup service. The last flag
        // is always true.
        super(jdbAccess, SERVICE_NAME, jdbCache, TABLE,
            SELECTION_FACTORY, null, DATA_FACTORY, null, null, true);
    }

    /**
     * Returns the master record of the path code, or null when the path code
     * is not defined.
     */
    public PathcodeMasterEntry getPathcodeInformation(String pathcode) throws JDBException
    {
        return (PathcodeMasterEntry) getSingle(new PathcodeKey(pathcode));
    }
}
