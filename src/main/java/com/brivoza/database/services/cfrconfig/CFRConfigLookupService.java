/*
 * Fetches 21 CFR 11 configuration rows from F9500001 through the base lookup service. get packs
 * its four arguments into a ConfigKey. The base class turns that key into a selection through
 * SELECTION_FACTORY and builds the results with CFRConfigDataFactory. Keys compare by their parts,
 * so equal argument tuples share one cache entry when a cache is given. The configuration code is
 * always matched, while environment, object and path code narrow the rows only when they are
 * non-null.
 */
package com.brivoza.database.services.cfrconfig;

import com.brivoza.base.util.Prototype;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.services.base.JDBBaseLookupService;
import com.brivoza.database.services.base.JDBBaseServiceKey;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.base.JDBServiceKey;
import com.brivoza.database.services.base.JDBServiceSelectionFactory;
import com.brivoza.database.services.serviceobj.F9500001;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.Session;

import java.util.Arrays;

/**
 * Looks up the 21 CFR 11 configuration (F9500001) of a configuration code for an environment,
 * object and path code.
 */
public class CFRConfigLookupService extends JDBBaseLookupService {

    /**
     * Holds the parts in the order configuration code, environment, object name, path code;
     * SELECTION_FACTORY reads them by index, so this order must stay fixed.
     */
    private static class ConfigKey extends JDBBaseServiceKey implements Prototype {
        private String[] mParts;

        ConfigKey(String[] parts) {
            mParts = parts;
        }

        /**
         * The copy shares the same parts array instead of cloning it, so the array must not be
         * changed once a key is built.
         */
        public Object newCopy() {
            return new ConfigKey(mParts);
        }

        /**
         * Arrays.equals compares position by position and treats two nulls as equal, so two keys
         * built from the same arguments with unset parts match.
         */
        public boolean equals(Object obj) {
            return (obj instanceof ConfigKey) && Arrays.equals(mParts, ((ConfigKey) obj).mParts);
        }

        /**
         * Kept consistent with equals; Arrays.hashCode counts a null part as 0.
         */
        public int hashCode() {
            return Arrays.hashCode(mParts);
        }

        public String toString() {
            return Arrays.asList(mParts).toString();
        }
    }

    /**
     * Matches the given parts of the key; a null part is not restricted.
     */
    private static final JDBServiceSelectionFactory SELECTION_FACTORY =
        new JDBServiceSelectionFactory() {
            public JDBSelection newSelection(JDBServiceKey serviceKey) {
                String[] parts = ((ConfigKey) serviceKey).mParts;
                JDBCompositeSelection selection = new JDBCompositeSelection();
                // Unlike the other three parts, the configuration code is added with no null
                // check.
                selection.addSelection(new JDBFieldComparison(F9500001.CONFIG_CODE_FIELD, JDBComparisonOp.EQ, parts[0]));
                // A null part adds no condition, e.g. parts {C, null, P1, null} select rows with
                // code C and object P1 in any environment and path code.
                if (parts[1] != null) {
                    selection.addSelection(new JDBFieldComparison(F9500001.ENVIRONMENT_FIELD, JDBComparisonOp.EQ, parts[1]));
                }
                if (parts[2] != null) {
                    selection.addSelection(new JDBFieldComparison(F9500001.OBJECT_NAME_FIELD, JDBComparisonOp.EQ, parts[2]));
                }
                if (parts[3] != null) {
                    selection.addSelection(new JDBFieldComparison(F9500001.PATHCODE_FIELD, JDBComparisonOp.EQ, parts[3]));
                }
                return selection;
            }
        };

    /**
     * @param session the session the lookups are made for; the configuration does not depend on it.
     */
    public CFRConfigLookupService(JDBDatabaseAccess jdbAccess, JDBServiceCache jdbCache,
            Session session, ObjectLookupService objectLookupService) {
        // Caching is on only when a cache is passed, per the last argument; the session is not
        // handed to the base class.
        super(jdbAccess, "21 CFR 11 configuration lookup", jdbCache, F9500001.getInstance(),
            SELECTION_FACTORY, null, CFRConfigDataFactory.INSTANCE, null, objectLookupService,
            jdbCache != null);
    }

    /**
     * Returns the configuration entries of the code for the environment, object and path code.
     */
    public CFRConfigEntry[] get(String configCode, String environment, String objectName,
            String pathcode) throws JDBException {
        // The array order here must match the indexes SELECTION_FACTORY reads: 0 code, 1
        // environment, 2 object, 3 path code.
        return (CFRConfigEntry[]) get(new ConfigKey(new String[] { configCode, environment, objectName, pathcode }));
    }
}
