package com.brivoza.database.services.abfullname;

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
import com.brivoza.database.services.serviceobj.F0092;
import com.brivoza.database.services.serviceobj.F0111;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.Session;

/**
 * Looks up a user's address book number in the user profiles (F0092) and the full name kept
 * for that number on the first line of the who's who (F0111).
 */
public class ABFullNameLookupService extends JDBBaseLookupService {

    /**
     * Key of one value: the user, or the address book number.
     */
    private static class ValueKey extends JDBBaseServiceKey implements Prototype {
        /**
         * Must not be null: equals and hashCode dereference it. getABNumber and getFullName check
         * for null before building a key.
         */
        private Object mValue;

        ValueKey(Object value) {
            mValue = value;
        }

        /**
         * The copy holds the same value reference as this key.
         */
        public Object newCopy() {
            return new ValueKey(mValue);
        }

        public boolean equals(Object obj) {
            return (obj instanceof ValueKey) && mValue.equals(((ValueKey) obj).mValue);
        }

        public int hashCode() {
            return mValue.hashCode();
        }

        public String toString() {
            return String.valueOf(mValue);
        }
    }

    /**
     * Selects the F0092 rows whose user field equals the key's value.
     */
    private static final JDBServiceSelectionFactory USER_SELECTION_FACTORY =
        new JDBServiceSelectionFactory() {
            public JDBSelection newSelection(JDBServiceKey serviceKey) {
                return new JDBFieldComparison(F0092.USER_FIELD, JDBComparisonOp.EQ, ((ValueKey) serviceKey).mValue);
            }
        };

    private static final JDBServiceDataFactory USER_DATA_FACTORY =
        new JDBServiceDataFactory() {
            // No key factory is passed and ValueKey is not primable, so these services never
            // prime, and each select reads only these fields.
            private JDBField[] FIELDS = new JDBField[] { F0092.ADDRESS_NUMBER_FIELD };

            public JDBField[] getFields() {
                return FIELDS;
            }

            public Class getType() {
                return ABNumberInformation.class;
            }

            public Object newObject(JDBFieldMap fm) throws JDBException {
                return new ABNumberInformation(fm.getValue(F0092.ADDRESS_NUMBER_FIELD));
            }
        };

    private static final JDBServiceSelectionFactory NAME_SELECTION_FACTORY =
        new JDBServiceSelectionFactory() {
            public JDBSelection newSelection(JDBServiceKey serviceKey) {
                JDBCompositeSelection selection = new JDBCompositeSelection();
                selection.addSelection(new JDBFieldComparison(F0111.ADDRESS_NUMBER_FIELD, JDBComparisonOp.EQ, ((ValueKey) serviceKey).mValue));
                selection.addSelection(new JDBFieldComparison(F0111.LINE_FIELD, JDBComparisonOp.EQ, 0));
                return selection;
            }
        };

    private static final JDBServiceDataFactory NAME_DATA_FACTORY =
        new JDBServiceDataFactory() {
            private JDBField[] FIELDS = new JDBField[] { F0111.FULL_NAME_FIELD };

            public JDBField[] getFields() {
                return FIELDS;
            }

            public Class getType() {
                return FullNameInformation.class;
            }

            public Object newObject(JDBFieldMap fm) throws JDBException {
                // The name is trimmed and a null name stays null; for example "ABC   " becomes
                // "ABC".
                String name = fm.getString(F0111.FULL_NAME_FIELD);
                return new FullNameInformation(name == null ? null : name.trim());
            }
        };

    private JDBBaseLookupService mFullNameLookup;

    /**
     * @param session the session the lookups are made for; the values do not depend on it.
     */
    public ABFullNameLookupService(JDBDatabaseAccess jdbAccess, JDBServiceCache jdbCache,
            Session session, ObjectLookupService objectLookupService) {
        // No sort and no key factory are given. cacheResults is jdbCache != null, so with no cache
        // every call reads the database.
        super(jdbAccess, "Address book number lookup", jdbCache, F0092.getInstance(),
            USER_SELECTION_FACTORY, null, USER_DATA_FACTORY, null, objectLookupService, jdbCache != null);
        mFullNameLookup = new JDBBaseLookupService(jdbAccess, "Full name lookup", jdbCache,
            F0111.getInstance(), NAME_SELECTION_FACTORY, null, NAME_DATA_FACTORY, null,
            objectLookupService, jdbCache != null);
    }

    /**
     * Returns the user's address book number, or null if the user has no profile.
     */
    public ABNumberInformation getABNumber(String user) throws JDBException {
        // A null user returns null before a ValueKey with a null value could be built.
        if (user == null) {
            return null;
        }
        // getSingle takes the first item, so if several profile rows match the user, only the
        // first row's number is used.
        return (ABNumberInformation) getSingle(new ValueKey(user));
    }

    /**
     * Returns the user's full name, or null if it is not known.
     */
    public FullNameInformation getFullName(String user) throws JDBException {
        ABNumberInformation abNumber = getABNumber(user);
        // Returns null both when there is no profile and when the profile's number is null.
        if (abNumber == null || abNumber.getAddressNumber() == null) {
            return null;
        }
        return (FullNameInformation) mFullNameLookup.getSingle(new ValueKey(abNumber.getAddressNumber()));
    }
}
