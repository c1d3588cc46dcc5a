package com.brivoza.database.services.role;

import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.util.Prototype;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.base.JDBSortField;
import com.brivoza.database.services.base.JDBBaseLookupService;
import com.brivoza.database.services.base.JDBBaseServiceKey;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.base.JDBServiceDataFactory;
import com.brivoza.database.services.base.JDBServiceKey;
import com.brivoza.database.services.base.JDBServiceSelectionFactory;
import com.brivoza.database.services.serviceobj.F95921;
import com.brivoza.services.objectlookup.ObjectLookupService;

import java.util.Arrays;

/**
 * Looks up the roles of a user in the role relationships table F95921, ordered by role.
 */
public class RoleLookup extends JDBBaseLookupService {

    private static final String SERVICE_NAME = "Role lookup";

    /**
     * The key parts are user, date and role. A null date or role widens the selection rather than
     * matching null. Arrays.equals compares the parts element by element.
     */
    private static class RoleKey extends JDBBaseServiceKey implements Prototype {
        private Object[] mParts;

        RoleKey(String user, SqlDate date, String role) {
            mParts = new Object[] { user, date, role };
        }

        public Object newCopy() {
            return new RoleKey((String) mParts[0], (SqlDate) mParts[1], (String) mParts[2]);
        }

        public boolean equals(Object obj) {
            return (obj instanceof RoleKey) && Arrays.equals(mParts, ((RoleKey) obj).mParts);
        }

        public int hashCode() {
            return Arrays.hashCode(mParts);
        }

        public String toString() {
            return Arrays.asList(mParts).toString();
        }
    }

    /**
     * The user's relationships, limited to the role when one is given and to those in effect on
     * the date when one is given.
     */
    private static final JDBServiceSelectionFactory SELECTION_FACTORY =
        new JDBServiceSelectionFactory() {
            public JDBSelection newSelection(JDBServiceKey serviceKey) {
                Object[] parts = ((RoleKey) serviceKey).mParts;
                JDBCompositeSelection selection = new JDBCompositeSelection();
                selection.addSelection(new JDBFieldComparison(F95921.USER_FIELD, JDBComparisonOp.EQ, parts[0]));
                // With a date, a row is kept only when effective date <= date <= expiration date,
                // both ends inclusive. For example, date 15 keeps a row expiring on 15 but drops
                // one expiring on 14.
                if (parts[1] != null) {
                    selection.addSelection(new JDBFieldComparison(F95921.EFFECTIVE_DATE_FIELD, JDBComparisonOp.LE, parts[1]));
                    selection.addSelection(new JDBFieldComparison(F95921.EXPIRATION_DATE_FIELD, JDBComparisonOp.GE, parts[1]));
                }
                // With a role, at most that role's relationships remain, so the result has zero or
                // more entries.
                if (parts[2] != null) {
                    selection.addSelection(new JDBFieldComparison(F95921.ROLE_FIELD, JDBComparisonOp.EQ, parts[2]));
                }
                return selection;
            }
        };

    private static final JDBServiceDataFactory DATA_FACTORY =
        new JDBServiceDataFactory() {
            private JDBField[] FIELDS = new JDBField[] { F95921.ROLE_FIELD, F95921.FUTURE_ROLE1_FIELD };

            public JDBField[] getFields() {
                return FIELDS;
            }

            public Class getType() {
                return RoleInformation.class;
            }

            public Object newObject(JDBFieldMap fm) throws JDBException {
                // Values are not trimmed.
                return new RoleInformation(fm.getString(F95921.ROLE_FIELD), fm.getString(F95921.FUTURE_ROLE1_FIELD));
            }
        };

    public RoleLookup(JDBDatabaseAccess jdbAccess, JDBServiceCache jdbCache,
            ObjectLookupService objectLookupService) {
        // Sorting on the role column gives the documented order. Caching is on only when a cache
        // is given.
        super(jdbAccess, SERVICE_NAME, jdbCache, F95921.getInstance(), SELECTION_FACTORY,
            new JDBSortField(F95921.ROLE_FIELD), DATA_FACTORY, null, objectLookupService, jdbCache != null);
    }

    /**
     * Returns the roles of the user, ordered by role.
     *
     * @param user the user.
     * @param environment the environment signed on to; the relationships do not depend on it.
     * @param date only relationships in effect on this date, or all when null.
     * @param roleCode only this role, or all when null.
     */
    public RoleInformation[] getRoleInformation(String user, String environment, SqlDate date,
            String roleCode) throws JDBException {
        // The environment is not part of the key, so one user, date and role share a single result
        // in every environment.
        return (RoleInformation[]) get(new RoleKey(user, date, roleCode));
    }
}
