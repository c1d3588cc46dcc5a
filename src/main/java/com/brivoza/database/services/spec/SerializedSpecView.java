package com.brivoza.database.services.spec;

import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.util.Prototype;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.base.JDBSetSelection;
import com.brivoza.database.services.base.JDBBaseLookupService;
import com.brivoza.database.services.base.JDBBaseServiceKey;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.base.JDBServiceKey;
import com.brivoza.database.services.base.JDBServiceSelectionFactory;
import com.brivoza.database.services.serviceobj.F989999;

import java.util.Arrays;

/**
 * Primes the spec cache for a table or view: one read brings in the serialized specs of the
 * spec and of everything it refers to (its dictionary items), for the user and for DEFAULT, and
 * caches each under its own key, so building the composite table needs no further reads.
 */
class SerializedSpecView extends JDBBaseLookupService {

	/**
	 * Key of one priming read: the names of the specs and the user and language.
	 */
	private static class PrimeKey extends JDBBaseServiceKey implements Prototype {
		/**
		 * prime sorts the names and types, so the same set of references always gives an equal
		 * key.
		 */
		private String[] mNames;
		private String[] mTypes;
		private String[] mUsers;
		private String mLanguage;

		PrimeKey(String[] names, String[] types, String[] users, String language) {
			mNames = names;
			mTypes = types;
			mUsers = users;
			mLanguage = language;
		}

		public boolean isPrimable() {
			return true;
		}

		public Object newCopy() {
			// The copy shares the same arrays rather than cloning them.
			return new PrimeKey(mNames, mTypes, mUsers, mLanguage);
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof PrimeKey)) {
				return false;
			}
			PrimeKey other = (PrimeKey) obj;
			// mLanguage must not be null, or equals and hashCode throw NullPointerException.
			return Arrays.equals(mNames, other.mNames) && Arrays.equals(mTypes, other.mTypes)
				&& Arrays.equals(mUsers, other.mUsers) && mLanguage.equals(other.mLanguage);
		}

		public int hashCode() {
			// The types are left out of the hash; this stays consistent with equals, which still
			// compares them.
			return Arrays.hashCode(mNames) * 37 + Arrays.hashCode(mUsers) + mLanguage.hashCode();
		}
	}

	private static final JDBServiceSelectionFactory SELECTION_FACTORY =
		new JDBServiceSelectionFactory() {
			public JDBSelection newSelection(JDBServiceKey serviceKey) {
				PrimeKey key = (PrimeKey) serviceKey;
				JDBCompositeSelection selection = new JDBCompositeSelection();
				// Each field is matched against its own set, so the read can also return rows for
				// name and type pairs that are not in the reference list.
				selection.addSelection(new JDBSetSelection(F989999.OBJECT_NAME_FIELD, key.mNames));
				selection.addSelection(new JDBSetSelection(F989999.OBJECT_TYPE_FIELD, key.mTypes));
				selection.addSelection(new JDBSetSelection(F989999.USER_FIELD, key.mUsers));
				selection.addSelection(new JDBFieldComparison(F989999.LANGUAGE_FIELD,
						JDBComparisonOp.EQ, key.mLanguage));
				return selection;
			}
		};

	private CrossRefTable mCrossRefTable;

	SerializedSpecView(JDBDatabaseAccess databaseAccess, JDBServiceCache serviceCache) {
		super(databaseAccess, "Serialized spec view", serviceCache, F989999.getInstance(),
				SELECTION_FACTORY, null, SerializedSpecTable.DATA_FACTORY,
				SerializedSpecTable.KEY_FACTORY, null, serviceCache != null);
		mCrossRefTable = new CrossRefTable(databaseAccess, null);
	}

	/**
	 * Caches the specs of the key's spec and of the specs it refers to. Without a cache, or when
	 * the spec has no cross references, nothing is read.
	 */
	void prime(SerializedSpecKey key) throws JDBException {
		if (mServiceCache == null) {
			return;
		}
		SpecReference[] refs = mCrossRefTable.getReferences(key.getSpecReference());
		// A spec with no cross references is left to be read on its own.
		if (refs.length == 0) {
			return;
		}
		String[] names = new String[refs.length];
		// A TreeSet drops duplicate types and keeps them sorted, as the names are below.
		java.util.Set types = new java.util.TreeSet();
		for (int i = 0; i < refs.length; i++) {
			names[i] = refs[i].getName();
			types.add(refs[i].getType().toString());
		}
		Arrays.sort(names);
		// When the user is DEFAULT it is listed once, so the user set holds no duplicate.
		String[] users = SerializedSpecTable.DEFAULT_USER.equals(key.getUser())
			? new String[] { key.getUser() }
			: new String[] { key.getUser(), SerializedSpecTable.DEFAULT_USER };
		get(new PrimeKey(names, (String[]) types.toArray(new String[types.size()]), users,
				key.getLanguage()), false, true);
	}
}
