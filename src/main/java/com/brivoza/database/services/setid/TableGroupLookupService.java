/*
 * Finds the table group in F95311 for two table group keys and a table group type. This is the
 * reverse of the Set ID detail services, which take the table group as input. A pooled
 * TableGroupKey carries the three inputs into the inherited getSingle. SELECTION_FACTORY turns
 * that key into three equality comparisons, and DATA_FACTORY reads TABLE_GROUP_FIELD back as a
 * String.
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
import com.brivoza.database.services.serviceobj.F95311;

/**
 * This service handles the initialization and marshalling for retrieving the table groups from
 * the F95311 by table group keys and table group type.
 */
public class TableGroupLookupService extends JDBBaseLookupService {
	private static final String SERVICE_NAME = "Table group lookup";
	
	/**
	 * Static and shared across instances; keys handed out are refilled on each call because they
	 * may keep fields set by an earlier caller.
	 */
	private static ObjectDispenser keyDispenser = new ObjectDispenser(new TableGroupKey(),5);
	
	// JDBServiceSelectionFactory implementation
    private static final JDBServiceSelectionFactory SELECTION_FACTORY = 
        new JDBServiceSelectionFactory() {
            // One equality comparison per TableGroupKey field, in the same order as the key's
            // fields.
            public JDBSelection newSelection(JDBServiceKey serviceKey) {
                TableGroupKey key = (TableGroupKey)serviceKey;
                JDBCompositeSelection selection = new JDBCompositeSelection();
                selection.addSelection(new JDBFieldComparison(F95311.TGKEY1_FIELD,JDBComparisonOp.EQ,key.getTGKey1()));
                selection.addSelection(new JDBFieldComparison(F95311.TGKEY2_FIELD,JDBComparisonOp.EQ,key.getTGKey2()));
                selection.addSelection(new JDBFieldComparison(F95311.TGTYPE_FIELD,JDBComparisonOp.EQ,key.getTGType()));
                return selection;
            }
    };

	// JDBServiceDataFactory implementation
    private static final JDBServiceDataFactory DATA_FACTORY =
        new JDBServiceDataFactory() {
        	// Only the table group column is fetched; newObject below must read the same field.
        	private JDBField[] FIELDS = new JDBField[] { F95311.TABLE_GROUP_FIELD };
        	
            public JDBField[] getFields() {
                return FIELDS;
            }

            public Class getType() {
                return String.class;
            }

            public Object newObject(JDBFieldMap fm) throws JDBException {
            	return fm.getString(F95311.TABLE_GROUP_FIELD);
            }
    };

    /**
     * Constructor
     * 
     * @param jdbAccess
     * @param jdbCache
     */
    public TableGroupLookupService(JDBDatabaseAccess jdbAccess, JDBServiceCache jdbCache) {
        super(jdbAccess,SERVICE_NAME,jdbCache,F95311.getInstance(),
            SELECTION_FACTORY,null, DATA_FACTORY,null,null,true);
    }   

    /**
     * This method returns the table group for the given table group keys and type.
     * 
     * Prototype pattern is used to construct the search key.
     * 
     * @param tgKey1
     * @param tgKey2
     * @param tgType
     * @throws JDBException
     */
    public String getTableGroup(String tgKey1,String tgKey2, String tgType) throws JDBException {
    	// Declared before the try so the finally block can reach it.
    	TableGroupKey key = null;
    	try {
	    	key = (TableGroupKey)keyDispenser.getObject();
    		// All three fields are set on every call, and each setter resets the cached hash.
    		// TableGroupKey's equals and hashCode dereference all three fields, so none of the
    		// arguments may be null.
    		key.setTGKey1(tgKey1);
    		key.setTGKey2(tgKey2);
    		key.setTGType(tgType);
    		// Returns the table group of the one matching row as produced by DATA_FACTORY. For
    		// keys K1, K2 and type T, only a row holding exactly those three values qualifies.
    		return (String)super.getSingle(key);
    	}
    	finally {
    		// Runs after getSingle returns or throws, so the key always goes back to the shared
    		// dispenser.
    		keyDispenser.releaseObject(key);
    	}
    }
}
