/*
 * Maps a cross reference row of F989998 to a reference to the application that owns the row. The
 * factory is stateless, so one shared instance serves every caller.
 */
package com.brivoza.database.services.spec;

import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.services.base.JDBServiceDataFactory;
import com.brivoza.database.services.serviceobj.F989998;

/**
 * Reads the application that owns a cross reference row.
 */
class AppCrossRefDataFactory implements JDBServiceDataFactory {

	static final AppCrossRefDataFactory INSTANCE = new AppCrossRefDataFactory();

	private AppCrossRefDataFactory() {
	}

	public JDBField[] getFields() {
		return new JDBField[] { F989998.OBJECT_NAME_FIELD };
	}

	public Class getType() {
		return SpecReference.class;
	}

	public Object newObject(JDBFieldMap row) throws JDBException {
		// The stored object type column is never read: the type is always APPLICATION, and only
		// the trimmed owner name comes from the row.
		return new SpecReference(SerializedSpecTable.trim(row.getString(F989998.OBJECT_NAME_FIELD)),
				SpecType.APPLICATION);
	}
}
