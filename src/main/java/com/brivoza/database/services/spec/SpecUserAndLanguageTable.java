package com.brivoza.database.services.spec;

import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.services.base.JDBBaseLookupService;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.serviceobj.F989999;

/**
 * Looks up a serialized spec for exactly the user and language of the key (a null part of the
 * key matches any value); used step by step by lookup sequences that fall back from the personal
 * spec to the DEFAULT one.
 */
class SpecUserAndLanguageTable extends JDBBaseLookupService {

	SpecUserAndLanguageTable(JDBDatabaseAccess databaseAccess, JDBServiceCache serviceCache) {
		// Reuses SerializedSpecTable's selection, data and key factories, so both lookups build
		// keys and rows the same way. The final flag is true only when a service cache is
		// supplied.
		super(databaseAccess, "Spec by user and language", serviceCache, F989999.getInstance(),
				SerializedSpecTable.SELECTION_FACTORY, null, SerializedSpecTable.DATA_FACTORY,
				SerializedSpecTable.KEY_FACTORY, null, serviceCache != null);
	}
}
