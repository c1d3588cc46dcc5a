package com.brivoza.database.services.spec;

import com.brivoza.base.spec.PObject;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.services.base.JDBBaseUpdateService;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.base.JDBServiceDataFactory;
import com.brivoza.database.services.base.JDBServiceFieldAssignmentFactory;
import com.brivoza.database.services.base.JDBServiceKey;
import com.brivoza.database.services.base.JDBServiceKeyFactory;
import com.brivoza.database.services.base.JDBServiceSelectionFactory;
import com.brivoza.database.services.serviceobj.F989999;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads, writes and deletes serialized specs in the serialized objects table F989999. A row
 * belongs to one spec, user and language; specs that are not personal are kept for the user
 * DEFAULT, and a read for another user falls back to them.
 */
class SerializedSpecTable extends JDBBaseUpdateService {

	static final String DEFAULT_USER = "DEFAULT";

	/**
	 * The only types toSpecType can map a stored type string back to; a row whose type is not
	 * listed here reads back with a null type.
	 */
	private static final SpecType[] SPEC_TYPES = {
		SpecType.TABLE, SpecType.COMPOSITE_TABLE, SpecType.DICT, SpecType.VIEW,
		SpecType.APPLICATION, SpecType.BLC, SpecType.BSFN, SpecType.BSFNUBE_DSTR, SpecType.ER,
		SpecType.NER, SpecType.TER, SpecType.MANIFEST, SpecType.PO_DSTR, SpecType.REPORT,
		SpecType.TABLE_DSTR
	};

	/**
	 * Selects the rows of a SerializedSpecKey; null parts of the key are not restricted.
	 */
	static final JDBServiceSelectionFactory SELECTION_FACTORY = new JDBServiceSelectionFactory() {
		public JDBSelection newSelection(JDBServiceKey serviceKey) {
			SerializedSpecKey key = (SerializedSpecKey) serviceKey;
			JDBCompositeSelection selection = new JDBCompositeSelection();
			// A null spec reference adds no name or type condition, so with a null user and
			// language as well the selection matches every row of the table.
			addNameAndType(selection, key.getSpecReference(),
					F989999.OBJECT_NAME_FIELD, F989999.OBJECT_TYPE_FIELD);
			if (key.getUser() != null) {
				selection.addSelection(new JDBFieldComparison(F989999.USER_FIELD,
						JDBComparisonOp.EQ, key.getUser()));
			}
			if (key.getLanguage() != null) {
				selection.addSelection(new JDBFieldComparison(F989999.LANGUAGE_FIELD,
						JDBComparisonOp.EQ, key.getLanguage()));
			}
			return selection;
		}
	};

	/**
	 * Builds the PObject of a row.
	 */
	static final JDBServiceDataFactory DATA_FACTORY = new JDBServiceDataFactory() {
		public JDBField[] getFields() {
			return F989999.FIELDS;
		}

		public Class getType() {
			return PObject.class;
		}

		public Object newObject(JDBFieldMap row) throws JDBException {
			// The stored name is trimmed before use. The blob column may come back as a
			// java.sql.Blob or as a byte array, and toBytes accepts both.
			return PObject.fromSerialized(trim(row.getString(F989999.OBJECT_NAME_FIELD)),
					toBytes(row.getValue(F989999.BLOB_FIELD)));
		}
	};

	/**
	 * Builds the key of a row.
	 */
	static final JDBServiceKeyFactory KEY_FACTORY = new JDBServiceKeyFactory() {
		public Class getType() {
			return SerializedSpecKey.class;
		}

		public JDBServiceKey newKey(JDBFieldMap row) throws JDBException {
			// Every column is trimmed, so a key read from a row compares equal to a key built from
			// caller strings without trailing spaces. An unknown type string gives a null type.
			return new SerializedSpecKey(
					new SpecReference(trim(row.getString(F989999.OBJECT_NAME_FIELD)),
							toSpecType(trim(row.getString(F989999.OBJECT_TYPE_FIELD)))),
					trim(row.getString(F989999.USER_FIELD)),
					trim(row.getString(F989999.LANGUAGE_FIELD)));
		}
	};

	private static final JDBServiceFieldAssignmentFactory ASSIGNMENT_FACTORY =
		new JDBServiceFieldAssignmentFactory() {
			public JDBFieldMap newFieldAssignment(Object value) throws JDBException {
				// The PObject is passed as the first argument with a null value, which the
				// two-argument form treats as an update of the blob only.
				return newFieldAssignment(value, null);
			}

			/**
			 * With a key, the whole row; without one (an update), the blob only.
			 */
			public JDBFieldMap newFieldAssignment(Object serviceKey, Object value)
					throws JDBException {
				JDBFieldAssignment assignment = new JDBFieldAssignment();
				// With a null value, serviceKey holds the PObject itself, not a key.
				PObject po = (PObject) ((value == null) ? serviceKey : value);
				if (value != null) {
					SerializedSpecKey key = (SerializedSpecKey) serviceKey;
					assignment.addField(F989999.OBJECT_NAME_FIELD, key.getSpecReference().getName());
					assignment.addField(F989999.OBJECT_TYPE_FIELD,
							key.getSpecReference().getType().toString());
					assignment.addField(F989999.USER_FIELD, key.getUser());
					assignment.addField(F989999.LANGUAGE_FIELD, key.getLanguage());
				}
				try {
					assignment.addField(F989999.BLOB_FIELD, po.getSerialized());
				}
				catch (IOException e) {
					throw new JDBException(JDBErrorCode.INTERNAL_ERROR, e, po.getName());
				}
				return assignment;
			}
		};

	SerializedSpecTable(JDBDatabaseAccess databaseAccess, JDBServiceCache serviceCache) {
		super(databaseAccess, "Serialized spec table", serviceCache, F989999.getInstance(),
				SELECTION_FACTORY, null, DATA_FACTORY, KEY_FACTORY, null, serviceCache != null,
				ASSIGNMENT_FACTORY, null);
	}

	/**
	 * Adds the conditions on name (a LIKE for a wildcard name) and type of a spec reference.
	 */
	static void addNameAndType(JDBCompositeSelection selection, SpecReference ref,
			JDBField nameField, JDBField typeField) {
		if (ref == null) {
			return;
		}
		String name = ref.getName();
		// The name must not be null. A name with '%' anywhere is matched with LIKE, so "AB%"
		// selects every name starting with "AB"; any other name must match exactly.
		selection.addSelection(new JDBFieldComparison(nameField,
				name.indexOf('%') >= 0 ? JDBComparisonOp.LIKE : JDBComparisonOp.EQ, name));
		// A null type leaves the type open, so one name can match rows of several spec types.
		if (ref.getType() != null) {
			selection.addSelection(new JDBFieldComparison(typeField, JDBComparisonOp.EQ,
					ref.getType().toString()));
		}
	}

	static String trim(String value) {
		return (value == null) ? null : value.trim();
	}

	static SpecType toSpecType(String name) {
		for (int i = 0; i < SPEC_TYPES.length; i++) {
			// A null or unknown name falls through to null rather than throwing.
			if (SPEC_TYPES[i].toString().equals(name)) {
				return SPEC_TYPES[i];
			}
		}
		return null;
	}

	static byte[] toBytes(Object blob) throws JDBException {
		if (blob instanceof Blob) {
			try {
				// Blob positions start at 1, so this reads the whole value from its first byte.
				return ((Blob) blob).getBytes(1, (int) ((Blob) blob).length());
			}
			catch (SQLException e) {
				throw new JDBException(e);
			}
		}
		// Any other value is cast as it is: null stays null, and a value of another type throws
		// ClassCastException.
		return (byte[]) blob;
	}

	private static String language(String language) {
		// A missing language is written and read as an empty string, so null and "" address the
		// same rows in getSpec and putSpec.
		return (language == null) ? "" : language;
	}

	Object getSpec(SpecReference specRef, String user, String language) throws JDBException {
		return getSpec(specRef, user, language, false);
	}

	/**
	 * Returns the PObject of the spec, or null. A composite table spec is read for the user
	 * DEFAULT only; any other spec falls back to DEFAULT when the user has none.
	 */
	Object getSpec(SpecReference specRef, String user, String language, boolean composite)
			throws JDBException {
		String rowUser = (composite || user == null) ? DEFAULT_USER : user;
		Object po = getSingle(new SerializedSpecKey(specRef, rowUser, language(language)));
		// The second read is skipped when the first already used DEFAULT, since it would repeat
		// the same key.
		if (po == null && !DEFAULT_USER.equals(rowUser)) {
			po = getSingle(new SerializedSpecKey(specRef, DEFAULT_USER, language(language)));
		}
		return po;
	}

	/**
	 * Stores the spec, replacing a stored copy. It is kept for the user only when it is a
	 * personal spec, else for DEFAULT.
	 */
	void putSpec(SpecReference specRef, String user, String language, PObject po,
			boolean updateCache, boolean composite, boolean personalSpecs) throws JDBException {
		// A personal row is written only when personalSpecs is set, the spec is not composite and
		// a user is given; every other case overwrites the shared DEFAULT row.
		String rowUser = (personalSpecs && !composite && user != null) ? user : DEFAULT_USER;
		put(new SerializedSpecKey(specRef, rowUser, language(language)), po, false, updateCache);
	}

	/**
	 * Deletes the rows of the spec for the user and language; a null user or language deletes
	 * them for every user or language.
	 */
	void deleteSpec(SpecReference specRef, String user, String language) throws JDBException {
		// The language is passed as given, not through language(), so null here means every
		// language, unlike in getSpec and putSpec.
		deleteRows(new SerializedSpecKey(specRef, user, language));
	}

	/**
	 * For a composite table spec, deletes the DEFAULT user's rows.
	 */
	void deleteSpec(SpecReference specRef, String user, String language, boolean composite)
			throws JDBException {
		deleteRows(new SerializedSpecKey(specRef, composite ? DEFAULT_USER : user, language));
	}

	void deleteSpec(SpecReference specRef, String user, String language, boolean composite,
			boolean personalSpecs) throws JDBException {
		// Uses the same user rule as putSpec, so it targets the user row putSpec would have
		// written for these arguments.
		deleteRows(new SerializedSpecKey(specRef,
				(personalSpecs && !composite && user != null) ? user : DEFAULT_USER, language));
	}

	private void deleteRows(SerializedSpecKey key) throws JDBException {
		// The cache is refreshed after the delete, so a read that refills it does not find the
		// deleted rows.
		getDatabaseAccess().delete(getDatabaseObject(), SELECTION_FACTORY.newSelection(key));
		if (mServiceCache != null) {
			mServiceCache.refresh(key);
		}
	}

	/**
	 * Returns the specs stored under a (wildcard) reference, each once.
	 */
	SpecReference[] getSpecReferences(SpecReference specRef) throws JDBException {
		List refs = new ArrayList();
		// DISTINCT on name and type, since one spec can have rows for several users and languages;
		// the null user and language leave both open.
		JDBResultSet rs = getDatabaseAccess().selectDistinct(getDatabaseObject(),
				new JDBField[] { F989999.OBJECT_NAME_FIELD, F989999.OBJECT_TYPE_FIELD },
				SELECTION_FACTORY.newSelection(new SerializedSpecKey(specRef, null, null)), null);
		try {
			JDBFieldMap row;
			while ((row = rs.fetchNext()) != null) {
				refs.add(new SpecReference(trim(row.getString(F989999.OBJECT_NAME_FIELD)),
						toSpecType(trim(row.getString(F989999.OBJECT_TYPE_FIELD)))));
			}
		}
		finally {
			// Closed in finally so the result set is released even when a row fails to convert.
			rs.close();
		}
		return (SpecReference[]) refs.toArray(new SpecReference[refs.size()]);
	}
}
