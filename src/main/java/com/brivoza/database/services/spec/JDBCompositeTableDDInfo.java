package com.brivoza.database.services.spec;

import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.TableInfo;

import java.io.Serializable;
import java.util.Vector;

/**
 * A table spec together with the data dictionary spec of each of its columns, in column order.
 * It is stored as the COMPOSITE_TABLE spec of the table.
 */
public class JDBCompositeTableDDInfo implements Serializable {

	private TableInfo mTableInfo;
	
	/**
	 * Index i holds the dictionary spec of column i of the table; a slot may be null.
	 */
	private DDInfo[] mDDInfos;

	public JDBCompositeTableDDInfo(TableInfo tableInfo, DDInfo[] ddInfos) {
		mTableInfo = tableInfo;
		mDDInfos = ddInfos;
	}

	public TableInfo getTableInfo() {
		return mTableInfo;
	}

	/**
	 * Returns the dictionary spec of the named column, or null if the table has no such column.
	 */
	public DDInfo getDDInfo(String fieldName) {
		Vector columns = mTableInfo.getColumns();
		// Stops at the shorter of the column list and the array, so a column with no matching slot
		// gives null, like an unknown name.
		for (int i = 0; i < columns.size() && i < mDDInfos.length; i++) {
			// Columns are compared by their text, case-sensitively.
			if (columns.elementAt(i).toString().equals(fieldName)) {
				return mDDInfos[i];
			}
		}
		return null;
	}
}
