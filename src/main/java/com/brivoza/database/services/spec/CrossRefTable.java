/*
 * Keeps the cross reference rows of F989998 behind the generic update service. A CrossRefKey names
 * an owning spec and, optionally, one referenced spec. SELECTION_FACTORY turns that key into a
 * match on the owner's name and type, plus the referenced name and type when one is given. The
 * data factory rebuilds the referenced SpecReference from each row, and the assignment factory
 * writes both pairs. putSpec, deleteSpec and getReferences all build keys and go through that one
 * selection, so their checks, reads and deletes match the same rows.
 */
package com.brivoza.database.services.spec;

import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.util.Prototype;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.services.base.JDBBaseServiceKey;
import com.brivoza.database.services.base.JDBBaseUpdateService;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.base.JDBServiceDataFactory;
import com.brivoza.database.services.base.JDBServiceFieldAssignmentFactory;
import com.brivoza.database.services.base.JDBServiceKey;
import com.brivoza.database.services.base.JDBServiceSelectionFactory;
import com.brivoza.database.services.serviceobj.F989998;

/**
 * The cross references of the serialized specs, table F989998: for each spec, the specs it
 * refers to (a table its dictionary items, and itself).
 */
class CrossRefTable extends JDBBaseUpdateService {

	/**
	 * Key of one cross reference.
	 */
	private static class CrossRefKey extends JDBBaseServiceKey implements Prototype {
		/**
		 * mReferenced may be null, meaning every cross reference of mSpec. mSpec is dereferenced
		 * in equals and hashCode, so it must not be null.
		 */
		private SpecReference mSpec;
		private SpecReference mReferenced;

		CrossRefKey(SpecReference spec, SpecReference referenced) {
			mSpec = spec;
			mReferenced = referenced;
		}

		public Object newCopy() {
			return new CrossRefKey(mSpec, mReferenced);
		}

		public boolean equals(Object obj) {
			return (obj instanceof CrossRefKey) && mSpec.equals(((CrossRefKey) obj).mSpec)
				&& (mReferenced == null ? ((CrossRefKey) obj).mReferenced == null
					: mReferenced.equals(((CrossRefKey) obj).mReferenced));
		}

		/**
		 * A null referenced spec adds 0, so key (A, null) hashes to A.hashCode() * 37, consistent
		 * with equals treating two null referenced specs as equal.
		 */
		public int hashCode() {
			return mSpec.hashCode() * 37 + (mReferenced == null ? 0 : mReferenced.hashCode());
		}

		public String toString() {
			return mSpec + "->" + mReferenced;
		}
	}

	/**
	 * Selects the cross references of the key's spec, or only the one to its referenced spec.
	 */
	private static final JDBServiceSelectionFactory SELECTION_FACTORY =
		new JDBServiceSelectionFactory() {
			public JDBSelection newSelection(JDBServiceKey serviceKey) {
				CrossRefKey key = (CrossRefKey) serviceKey;
				JDBCompositeSelection selection = new JDBCompositeSelection();
				SerializedSpecTable.addNameAndType(selection, key.mSpec,
						F989998.OBJECT_NAME_FIELD, F989998.OBJECT_TYPE_FIELD);
				// With no referenced spec the selection stops at the owner and matches all of its
				// rows, which is how deleteSpec and getReferences use it.
				if (key.mReferenced != null) {
					selection.addSelection(new JDBFieldComparison(F989998.REF_OBJECT_NAME_FIELD,
							JDBComparisonOp.EQ, key.mReferenced.getName()));
					selection.addSelection(new JDBFieldComparison(F989998.REF_OBJECT_TYPE_FIELD,
							JDBComparisonOp.EQ, key.mReferenced.getType().toString()));
				}
				return selection;
			}
		};

	/**
	 * Builds the referenced spec of a row.
	 */
	private static final JDBServiceDataFactory DATA_FACTORY = new JDBServiceDataFactory() {
		public JDBField[] getFields() {
			return new JDBField[] { F989998.REF_OBJECT_NAME_FIELD, F989998.REF_OBJECT_TYPE_FIELD };
		}

		public Class getType() {
			return SpecReference.class;
		}

		public Object newObject(JDBFieldMap row) throws JDBException {
			return new SpecReference(
					SerializedSpecTable.trim(row.getString(F989998.REF_OBJECT_NAME_FIELD)),
					SerializedSpecTable.toSpecType(
							SerializedSpecTable.trim(row.getString(F989998.REF_OBJECT_TYPE_FIELD))));
		}
	};

	private static final JDBServiceFieldAssignmentFactory ASSIGNMENT_FACTORY =
		new JDBServiceFieldAssignmentFactory() {
			public JDBFieldMap newFieldAssignment(Object value) throws JDBException {
				SpecReference referenced = (SpecReference) value;
				JDBFieldAssignment assignment = new JDBFieldAssignment();
				assignment.addField(F989998.REF_OBJECT_NAME_FIELD, referenced.getName());
				assignment.addField(F989998.REF_OBJECT_TYPE_FIELD, referenced.getType().toString());
				return assignment;
			}

			// The keyed form adds the owner's name and type, taken from the key, to the two
			// referenced columns filled by the one-argument form, so the row carries all four
			// columns.
			public JDBFieldMap newFieldAssignment(Object serviceKey, Object value)
					throws JDBException {
				SpecReference spec = ((CrossRefKey) serviceKey).mSpec;
				JDBFieldAssignment assignment = (JDBFieldAssignment) newFieldAssignment(value);
				assignment.addField(F989998.OBJECT_NAME_FIELD, spec.getName());
				assignment.addField(F989998.OBJECT_TYPE_FIELD, spec.getType().toString());
				return assignment;
			}
		};

	/**
	 * serviceCache may be null; deleteSpec checks for that before refreshing it.
	 */
	CrossRefTable(JDBDatabaseAccess databaseAccess, JDBServiceCache serviceCache) {
		super(databaseAccess, "Spec cross references", serviceCache, F989998.getInstance(),
				SELECTION_FACTORY, null, DATA_FACTORY, null, null, serviceCache != null,
				ASSIGNMENT_FACTORY, null);
	}

	/**
	 * Deletes all cross references of the spec; a wildcard name deletes those of every match.
	 */
	void deleteSpec(SpecReference specRef) throws JDBException {
		// The delete goes straight to the database access with a key whose referenced spec is
		// null, so every row owned by specRef (or by each wildcard match) is removed. The cache,
		// when present, is then refreshed.
		getDatabaseAccess().delete(getDatabaseObject(),
				SELECTION_FACTORY.newSelection(new CrossRefKey(specRef, null)));
		if (mServiceCache != null) {
			mServiceCache.refresh();
		}
	}

	/**
	 * Records that the spec refers to the referenced spec. An existing cross reference is
	 * written again only with putIfPresent.
	 */
	void putSpec(SpecReference specRef, SpecReference referencedRef, boolean putIfPresent)
			throws JDBException {
		CrossRefKey key = new CrossRefKey(specRef, referencedRef);
		// Without putIfPresent, a count on the exact (spec, referenced) selection skips the write
		// when such a row exists. For example, putSpec(A, B, false) called twice returns on the
		// second call once the count finds 1.
		if (!putIfPresent
				&& getDatabaseAccess().count(getDatabaseObject(), SELECTION_FACTORY.newSelection(key)) > 0) {
			return;
		}
		// The key carries the owner, which the assignment factory needs to fill the owner columns.
		put(key, referencedRef);
	}

	/**
	 * Returns the specs the spec refers to.
	 */
	SpecReference[] getReferences(SpecReference specRef) throws JDBException {
		// The key without a referenced spec selects all of specRef's rows. The data factory turns
		// each row into its referenced SpecReference.
		return (SpecReference[]) get(new CrossRefKey(specRef, null));
	}
}
