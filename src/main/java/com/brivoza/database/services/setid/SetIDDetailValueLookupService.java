/*
 * Lists the table group key values stored in F95321 for a set ID, table group, table group type
 * and pair of table group keys. It follows the validation service's pattern but leaves the key
 * value out of the selection and uses the inherited get instead of getSingle. Several rows can
 * therefore match, and all their values come back as a String array. Search keys come from this
 * class's own static dispenser of SetIDDetailKey, kept apart from the validation service's
 * dispenser.
 */
package com.brivoza.database.services.setid;

import com.brivoza.base.util.ObjectDispenser;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.services.base.JDBBaseLookupService;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.base.JDBServiceDataFactory;
import com.brivoza.database.services.base.JDBServiceKey;
import com.brivoza.database.services.base.JDBServiceSelectionFactory;
import com.brivoza.database.services.serviceobj.F95321;

/**
 * Retrieves the table group key values of Set ID detail rows in the F95321, selected by
 * set ID, table group, table group type and table group keys.
 */
public class SetIDDetailValueLookupService extends JDBBaseLookupService {
	private static final String SERVICE_NAME = "Set-ID detail value retrieval";
	
	/**
	 * Shared by all instances of this service; dispensed keys may carry fields from a previous
	 * call, so getTableGroupKeyValue resets each one.
	 */
	private static ObjectDispenser setIDDetailKeyDispenser = new ObjectDispenser(new SetIDDetailKey(),5);
	
	/**
	 * JDBServiceSelectionFactory implementation
	 */
    private static final JDBServiceSelectionFactory SELECTION_FACTORY = 
        new JDBServiceSelectionFactory() {
            // Builds five equality comparisons; the key value is deliberately not compared, which
            // lets every value under the given keys match.
            public JDBSelection newSelection(JDBServiceKey serviceKey) {
                SetIDDetailKey key = (SetIDDetailKey)serviceKey;
                JDBCompositeSelection selection = new JDBCompositeSelection();
                selection.addSelection(new JDBFieldComparison(F95321.TGSETID_FIELD,JDBComparisonOp.EQ,key.getSetID()));
                selection.addSelection(new JDBFieldComparison(F95321.TABLE_GROUP_FIELD,JDBComparisonOp.EQ,key.getTableGroup()));
                selection.addSelection(new JDBFieldComparison(F95321.TGTYPE_FIELD,JDBComparisonOp.EQ,key.getTableGroupType()));
                selection.addSelection(new JDBFieldComparison(F95321.TGKEY1_FIELD,JDBComparisonOp.EQ,key.getTableGroupKey1()));
                selection.addSelection(new JDBFieldComparison(F95321.TGKEY2_FIELD,JDBComparisonOp.EQ,key.getTableGroupKey2()));
                return selection;
            }
    };

	/**
	 * JDBServiceDataFactory implementation
	 */
    private static final JDBServiceDataFactory DATA_FACTORY =
        new JDBServiceDataFactory() {
        	// The single column fetched per row; newObject reads this same field.
        	private JDBField[] FIELDS = new JDBField[] { F95321.TGKEY_VALUE_FIELD };
        	
            public JDBField[] getFields() {
                return FIELDS;
            }

            public Class getType() {
                return String.class;
            }

            // Each matching row becomes one String holding its key value.
            public Object newObject(JDBFieldMap fm) throws JDBException {
            	return fm.getString(F95321.TGKEY_VALUE_FIELD);
            }
    };

    /**
     * SetIDDetailValueLookupService constructor.
     * 
     * @param jdbAccess
     * @param jdbCache
     */
    public SetIDDetailValueLookupService(JDBDatabaseAccess jdbAccess, JDBServiceCache jdbCache) {
        super(jdbAccess,SERVICE_NAME,jdbCache,F95321.getInstance(),
            SELECTION_FACTORY,null, DATA_FACTORY,null,null,true);
    }   

    /**
     * This method returns the values for a given Table Group Key.
     * 
     * Prototype pattern is used to construct the search key.
     * 
     * @param setID
     * @param tableGroup
     * @param tableGroupType
     * @param tableGroupKey1
     * @param tableGroupKey2
     * @throws JDBException
     */
    public String[] getTableGroupKeyValue(
    		String setID,
    		String tableGroup,
    		String tableGroupType,
			String tableGroupKey1,
			String tableGroupKey2) throws JDBException {

    	// Kept outside the try so finally can release it if getObject's result was assigned before
    	// a failure.
    	SetIDDetailKey key = null;
    	try {
        	key = (SetIDDetailKey)setIDDetailKeyDispenser.getObject();
    		key.setSetID(setID);
    		key.setTableGroup(tableGroup);
    		key.setTableGroupKey1(tableGroupKey1);
    		key.setTableGroupKey2(tableGroupKey2);
    		// Cleared because a pooled key may still hold a value from earlier use. equals and
    		// hashCode include the key value through Objects.equals and Objects.hashCode, which
    		// accept null. A leftover value would make two identical five-field queries differ as
    		// keys.
    		key.setTableGroupKeyValue(null);
    		key.setTableGroupType(tableGroupType);
    		// The cast needs super.get to return a String array here. For example, two matching
    		// rows whose values are A and B yield an array holding A and B.
    		return (String[])super.get(key);
    	}
    	finally {
    		setIDDetailKeyDispenser.releaseObject(key);
    	}
    }
}
