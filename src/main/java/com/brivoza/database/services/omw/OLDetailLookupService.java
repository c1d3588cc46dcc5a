/*
 * Checks the object librarian table F9861 for rows that match an object name, path code and status
 * exactly. isOMWTable builds a DetailKey. The base lookup service turns it into a three-condition
 * selection through SELECTION_FACTORY and maps each row to its object name through DATA_FACTORY.
 * The method then reports whether any row came back. When a cache is given, keys with equal parts
 * share results.
 */
package com.brivoza.database.services.omw;

import com.brivoza.base.util.Prototype;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBDatabaseAccess;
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
import com.brivoza.database.services.serviceobj.F9861;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.Session;

import java.util.Arrays;

/**
 * Looks up the object librarian details (F9861): whether an object is checked in to a path code
 * with a given status.
 */
public class OLDetailLookupService extends JDBBaseLookupService {

    /**
     * Parts are object name, path code and status, at the indexes SELECTION_FACTORY reads.
     */
    private static class DetailKey extends JDBBaseServiceKey implements Prototype {
        private String[] mParts;

        DetailKey(String objectName, String pathcode, String status) {
            mParts = new String[] { objectName, pathcode, status };
        }

        public Object newCopy() {
            // Unlike ConfigKey, the copy gets a fresh array holding the same three strings.
            return new DetailKey(mParts[0], mParts[1], mParts[2]);
        }

        /**
         * Equal when all three parts are equal position by position, with nulls counted as equal
         * to nulls.
         */
        public boolean equals(Object obj) {
            return (obj instanceof DetailKey) && Arrays.equals(mParts, ((DetailKey) obj).mParts);
        }

        public int hashCode() {
            return Arrays.hashCode(mParts);
        }

        public String toString() {
            return Arrays.asList(mParts).toString();
        }
    }

    private static final JDBServiceSelectionFactory SELECTION_FACTORY =
        new JDBServiceSelectionFactory() {
            public JDBSelection newSelection(JDBServiceKey serviceKey) {
                // All three conditions are always added, so no part is left unrestricted, in
                // contrast to the null handling in CFRConfigLookupService.
                String[] parts = ((DetailKey) serviceKey).mParts;
                JDBCompositeSelection selection = new JDBCompositeSelection();
                selection.addSelection(new JDBFieldComparison(F9861.OBJECT_NAME_FIELD, JDBComparisonOp.EQ, parts[0]));
                selection.addSelection(new JDBFieldComparison(F9861.PATHCODE_FIELD, JDBComparisonOp.EQ, parts[1]));
                selection.addSelection(new JDBFieldComparison(F9861.STATUS_FIELD, JDBComparisonOp.EQ, parts[2]));
                return selection;
            }
        };

    private static final JDBServiceDataFactory DATA_FACTORY =
        new JDBServiceDataFactory() {
            // isOMWTable uses only how many rows come back, so a single column is fetched.
            private JDBField[] FIELDS = new JDBField[] { F9861.OBJECT_NAME_FIELD };

            public JDBField[] getFields() {
                return FIELDS;
            }

            public Class getType() {
                return String.class;
            }

            // Each row becomes its object name string, matching the type getType reports.
            public Object newObject(JDBFieldMap fm) throws JDBException {
                return fm.getString(F9861.OBJECT_NAME_FIELD);
            }
        };

    /**
     * @param session the session the lookups are made for; the details do not depend on it.
     */
    public OLDetailLookupService(JDBDatabaseAccess jdbAccess, JDBServiceCache jdbCache,
            Session session, ObjectLookupService objectLookupService) {
        // Caching is enabled only when a cache is passed; the session is not forwarded.
        super(jdbAccess, "Object librarian detail lookup", jdbCache, F9861.getInstance(),
            SELECTION_FACTORY, null, DATA_FACTORY, null, objectLookupService, jdbCache != null);
    }

    /**
     * Tells whether the table is checked in to the path code with the status.
     */
    public boolean isOMWTable(String tableName, String pathcode, String statusCode) throws JDBException {
        // get returns one object name per matching row; any non-empty result means true, e.g. one
        // matching row gives length 1 > 0.
        return get(new DetailKey(tableName, pathcode, statusCode)).length > 0;
    }
}
