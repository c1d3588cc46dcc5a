package com.brivoza.database.services.spec;

import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.services.base.JDBServiceKey;
import com.brivoza.database.services.base.JDBServiceSelectionFactory;
import com.brivoza.database.services.serviceobj.F989998;

/**
 * Selects the cross reference rows owned by the spec of a SerializedSpecKey (its object ID),
 * with a LIKE when the name holds a wildcard.
 */
class CrossRefSelectByOIDSelectionFactory implements JDBServiceSelectionFactory {

	static final CrossRefSelectByOIDSelectionFactory INSTANCE =
		new CrossRefSelectByOIDSelectionFactory();

	private CrossRefSelectByOIDSelectionFactory() {
	}

	public JDBSelection newSelection(JDBServiceKey serviceKey) {
		JDBCompositeSelection selection = new JDBCompositeSelection();
		// Only the key's reference is used; its user, language and personal flag do not narrow the
		// selection. Any other key class fails the cast.
		SerializedSpecTable.addNameAndType(selection,
				((SerializedSpecKey) serviceKey).getSpecReference(),
				F989998.OBJECT_NAME_FIELD, F989998.OBJECT_TYPE_FIELD);
		return selection;
	}
}
